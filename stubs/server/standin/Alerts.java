package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Properties;

/**
 * Stand-in for the alert part of the server. Each FOLDER/alert/NAME.properties is one in-app
 * alert (kind=alert: title, message, latency, action_url, package, expire_time) or one status bar
 * notice (kind=notice: title, content, time or day_time, action_url, package, expire_time), with
 * app_name naming the app it is for (none: every app). Ids are the file's place in name order.
 */
class Alerts {
    static void register(final StandInServer s) {
        final File dir = new File(s.root, "alert");
        s.on("/2/app/alert/", (ex, p) -> {
            JSONArray alerts = new JSONArray();
            JSONArray notices = new JSONArray();
            File[] files = dir.listFiles((d, name) -> name.endsWith(".properties"));
            if (files != null) {
                Arrays.sort(files);
                for (int i = 0; i < files.length; i++) {
                    Properties prop = new Properties();
                    try (Reader in = new InputStreamReader(new FileInputStream(files[i]), StandardCharsets.UTF_8)) {
                        prop.load(in);
                    }
                    String app = prop.getProperty("app_name");
                    if (app != null && !app.equals(p.get("app_name"))) {
                        continue;
                    }
                    boolean notice = "notice".equals(prop.getProperty("kind"));
                    JSONObject item = new JSONObject().put(notice ? "id" : "rule_id", i + 1);
                    for (String key : prop.stringPropertyNames()) {
                        if (!key.equals("kind") && !key.equals("app_name")) {
                            String v = prop.getProperty(key).trim();
                            item.put(key, v.matches("-?\\d+") ? (Object) Long.parseLong(v) : v);
                        }
                    }
                    (notice ? notices : alerts).put(item);
                }
            }
            JSONObject data = new JSONObject().put("alerts", alerts).put("notices", notices);
            StandInServer.json(ex, StandInServer.success(data));
        });
    }
}
