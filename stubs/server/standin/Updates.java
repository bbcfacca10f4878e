package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the update and feedback part of the server. The latest version is read from
 * FOLDER/version.properties (version_code, version_name, whats_new) and its APK served from
 * FOLDER/update.apk (files, not sub-folders, which are picture tags). Feedback messages are kept in
 * memory per app key; the answers are the lines of FOLDER/feedback.txt, written by a person, dated
 * by the file's time. The list gives both, oldest first.
 */
class Updates {
    static void register(final StandInServer s) {
        s.on("/2/app/check_version/", (ex, p) -> {
            File file = new File(s.root, "version.properties");
            if (!file.isFile()) {
                StandInServer.json(ex, StandInServer.error(1));
                return;
            }
            Properties version = new Properties();
            try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                version.load(in);
            }
            JSONObject data = new JSONObject()
                    .put("version_code", Integer.parseInt(version.getProperty("version_code").trim()))
                    .put("version_name", version.getProperty("version_name", ""))
                    .put("whats_new", version.getProperty("whats_new", ""))
                    .put("download_url", s.host() + "/2/app/apk/");
            StandInServer.json(ex, StandInServer.success(data));
        });
        s.on("/2/app/apk/", (ex, p) -> {
            File apk = new File(s.root, "update.apk");
            if (!apk.isFile()) {
                StandInServer.send(ex, 404, "text/plain", new byte[0]);
                return;
            }
            StandInServer.send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk.toPath()));
        });

        final Map<String, List<JSONObject>> feedback = new HashMap<String, List<JSONObject>>();
        s.on("/2/feedback/post_message/", (ex, p) -> {
            String content = p.get("content");
            if (content == null || content.trim().isEmpty()) {
                StandInServer.json(ex, StandInServer.error(2));
                return;
            }
            long now = System.currentTimeMillis() / 1000;
            int number;
            synchronized (feedback) {
                List<JSONObject> items = feedback.computeIfAbsent(String.valueOf(p.get("appkey")), k -> new ArrayList<JSONObject>());
                items.add(new JSONObject().put("content", content).put("contact", p.get("contact"))
                        .put("timestamp", now).put("type", 0));
                number = items.size();
            }
            StandInServer.json(ex, StandInServer.success(new JSONObject().put("id", number)));
        });
        s.on("/2/feedback/list/", (ex, p) -> {
            List<JSONObject> items = new ArrayList<JSONObject>();
            synchronized (feedback) {
                items.addAll(feedback.getOrDefault(String.valueOf(p.get("appkey")), new ArrayList<JSONObject>()));
            }
            File answers = new File(s.root, "feedback.txt");
            if (answers.isFile()) {
                for (String line : Files.readAllLines(answers.toPath(), StandardCharsets.UTF_8)) {
                    if (!line.trim().isEmpty())
                        items.add(new JSONObject().put("content", line.trim())
                                .put("timestamp", answers.lastModified() / 1000).put("type", 1));
                }
            }
            items.sort(Comparator.comparingLong((JSONObject item) -> item.optLong("timestamp")));
            StandInServer.json(ex, StandInServer.success(new JSONArray(items)));
        });
    }
}
