package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;

/**
 * Stand-in for the banner API. Banners and tags come from FOLDER/banners/banners.json, read on
 * every request, e.g.
 * {"banners":[{"name":"car","verbose_name":"Cars","action":"api","icon":"car.png",
 *   "action_urls":["/2/data/...recent","/2/data/...hot"]}], "tags":[{"name":"car","verbose_name":"Cars"}]}
 * An "icon" file name becomes an "icon_url"; action URLs starting with "/" get this server's host,
 * other relative ones (an APK name) point at the file in FOLDER/banners/, served at /banners/.
 */
class Banners {

    static void register(final StandInServer s) {
        final File dir = new File(s.root, "banners");
        s.on("/2/data/banners/", (ex, params) -> {
            File file = new File(dir, "banners.json");
            JSONObject in = file.isFile() ? new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"))
                    : new JSONObject();
            JSONArray banners = new JSONArray();
            JSONArray list = in.optJSONArray("banners");
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject banner = new JSONObject(list.getJSONObject(i).toString());
                Object icon = banner.remove("icon");
                if (icon != null) {
                    banner.put("icon_url", s.host() + "/banners/" + icon);
                }
                JSONArray urls = banner.optJSONArray("action_urls");
                for (int j = 0; urls != null && j < urls.length(); j++) {
                    String url = urls.getString(j);
                    if (url.startsWith("/")) {
                        urls.put(j, s.host() + url);
                    } else if (!url.startsWith("http")) {
                        urls.put(j, s.host() + "/banners/" + url);
                    }
                }
                banners.put(banner);
            }
            JSONObject data = new JSONObject();
            data.put("banners", banners);
            data.put("tags", in.has("tags") ? in.getJSONArray("tags") : new JSONArray());
            StandInServer.json(ex, StandInServer.success(data));
        });
        s.on("/banners/", (ex, params) -> {
            File file = new File(dir, new File(ex.getRequestURI().getPath()).getName());
            if (!file.isFile()) {
                StandInServer.send(ex, 404, "text/plain", new byte[0]);
                return;
            }
            String name = file.getName();
            String type = name.endsWith(".png") ? "image/png"
                    : name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
            StandInServer.send(ex, 200, type, Files.readAllBytes(file.toPath()));
        });
    }
}
