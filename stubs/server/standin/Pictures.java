package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Picture lists of the stand-in server, computed from the served folder: every sub-folder is a tag
 * and holds its pictures. A picture's time (and rank) is its file's modification time in seconds,
 * its id a hash of tag and name, its size read with javax.imageio; its comment, digg, bury and
 * favorite counts are those that Comments and Accounts hold from what they were sent. Hot lists
 * rank the pictures of the last week or month by how often their full image was fetched here.
 *
 * GET /pictures/recent?tag&count[&min_rank|&max_rank]  newest first, newer than min_rank / older than max_rank
 * GET /pictures/hot?tag&hot_type&offset&count          hot_type 1 all time, 2 week, 3 month; 4-6 the same over all tags
 * GET /pictures/number?tags=ppmm__1400___gif__0        pictures per tag newer than the given time
 * GET /pictures/image/TAG/NAME[?w=WIDTH]               the file, or a PNG scaled to WIDTH
 */
public class Pictures {
    static final int THUMB_WIDTH = 200;
    static final int MIDDLE_WIDTH = 480;

    /** Fetches of each full image, by "tag/name". */
    static final Map<String, Integer> sViews = new ConcurrentHashMap<String, Integer>();
    /** Image sizes by path and modification time. */
    static final Map<String, int[]> sSizes = new ConcurrentHashMap<String, int[]>();

    public static class Entry {
        public String tag;
        public File file;
        public long time;
        public int id;
    }

    static void register(final StandInServer s) {
        s.on("/pictures/recent", new StandInServer.Handler() {
            @Override
            public void handle(HttpExchange ex, Map<String, String> p) throws Exception {
                long min = num(p, "min_rank", 0), max = num(p, "max_rank", 0);
                List<Entry> list = list(s.root, p.get("tag"));
                for (Iterator<Entry> it = list.iterator(); it.hasNext();) {
                    Entry e = it.next();
                    if ((min > 0 && e.time <= min) || (max > 0 && e.time >= max))
                        it.remove();
                }
                answer(s, ex, list, 0, (int) num(p, "count", 20));
            }
        });
        s.on("/pictures/hot", new StandInServer.Handler() {
            @Override
            public void handle(HttpExchange ex, Map<String, String> p) throws Exception {
                int type = (int) num(p, "hot_type", 1);
                long days = new long[] {30, 0, 7}[type % 3];
                long since = System.currentTimeMillis() / 1000 - days * 86400;
                List<Entry> list = list(s.root, type >= 4 ? null : p.get("tag"));
                for (Iterator<Entry> it = list.iterator(); it.hasNext();) {
                    if (days > 0 && it.next().time < since)
                        it.remove();
                }
                list.sort(Comparator.comparingInt((Entry e) -> -views(e)).thenComparingLong(e -> -e.time));
                answer(s, ex, list, (int) num(p, "offset", 0), (int) num(p, "count", 20));
            }
        });
        s.on("/pictures/number", new StandInServer.Handler() {
            @Override
            public void handle(HttpExchange ex, Map<String, String> p) throws Exception {
                JSONArray tags = new JSONArray(), counts = new JSONArray();
                int number = 0;
                long newest = 0;
                for (String pair : p.get("tags").split("___")) {
                    String[] tagTime = pair.split("__");
                    int count = 0;
                    for (Entry e : list(s.root, tagTime[0])) {
                        if (e.time > Long.parseLong(tagTime[1])) {
                            count++;
                            newest = Math.max(newest, e.time);
                        }
                    }
                    tags.put(tagTime[0]);
                    counts.put(count);
                    number += count;
                }
                long hours = newest == 0 ? 0 : (System.currentTimeMillis() / 1000 - newest) / 3600;
                StandInServer.json(ex, StandInServer.success(new JSONObject()
                        .put("hours", hours).put("number", number).put("tags", tags).put("counts", counts)));
            }
        });
        s.on("/pictures/image/", new StandInServer.Handler() {
            @Override
            public void handle(HttpExchange ex, Map<String, String> p) throws Exception {
                String[] parts = ex.getRequestURI().getPath().substring("/pictures/image/".length()).split("/");
                File file = parts.length == 2 && !parts[0].startsWith(".") && !parts[1].startsWith(".")
                        ? new File(new File(s.root, parts[0]), parts[1]) : null;
                if (file == null || !file.isFile()) {
                    StandInServer.send(ex, 404, "text/plain", "no such picture".getBytes());
                } else if (p.containsKey("w")) {
                    StandInServer.send(ex, 200, "image/png", scaled(file, Integer.parseInt(p.get("w"))));
                } else {
                    sViews.merge(parts[0] + "/" + parts[1], 1, Integer::sum);
                    String type = Files.probeContentType(file.toPath());
                    StandInServer.send(ex, 200, type == null ? "application/octet-stream" : type,
                            Files.readAllBytes(file.toPath()));
                }
            }
        });
    }

    static long num(Map<String, String> p, String name, long def) {
        String v = p.get(name);
        return v == null || v.isEmpty() ? def : Long.parseLong(v);
    }

    static int views(Entry e) {
        return sViews.getOrDefault(e.tag + "/" + e.file.getName(), 0);
    }

    /** The pictures of a tag (all tags for null), newest first. */
    public static List<Entry> list(File root, String tag) {
        List<Entry> list = new ArrayList<Entry>();
        File[] dirs = root.listFiles();
        for (File dir : dirs == null ? new File[0] : dirs) {
            File[] files = dir.listFiles();
            if (files == null || dir.getName().startsWith(".") || (tag != null && !tag.equals(dir.getName())))
                continue;
            for (File f : files) {
                if (f.isFile() && size(f) != null) {
                    Entry e = new Entry();
                    e.tag = dir.getName();
                    e.file = f;
                    e.time = f.lastModified() / 1000;
                    e.id = (e.tag + "/" + f.getName()).hashCode() & 0x7fffffff;
                    list.add(e);
                }
            }
        }
        list.sort(Comparator.comparingLong((Entry e) -> -e.time).thenComparing(e -> e.file.getName()));
        return list;
    }

    /** Width and height read from the image header; null for a file that is no image. */
    static int[] size(File f) {
        String key = f.getPath() + "@" + f.lastModified();
        int[] size = sSizes.get(key);
        if (size == null) {
            try (ImageInputStream in = ImageIO.createImageInputStream(f)) {
                Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
                if (!readers.hasNext())
                    return null;
                ImageReader reader = readers.next();
                reader.setInput(in);
                size = new int[] {reader.getWidth(0), reader.getHeight(0)};
                reader.dispose();
            } catch (Exception e) {
                return null;
            }
            sSizes.put(key, size);
        }
        return size;
    }

    public static JSONObject json(String host, Entry e) throws Exception {
        int[] size = size(e.file);
        int thumbWidth = Math.min(THUMB_WIDTH, size[0]);
        String url = host + "/pictures/image/" + e.tag + "/" + e.file.getName();
        String name = e.file.getName();
        JSONObject counts = Accounts.counts(e.tag + "/" + e.id, null);
        return new JSONObject().put("id", e.id).put("tag", e.tag).put("url", url)
                .put("middle", url + "?w=" + MIDDLE_WIDTH).put("thumbnail", url + "?w=" + THUMB_WIDTH)
                .put("share_url", url).put("desc", name.substring(0, Math.max(name.lastIndexOf('.'), 0)))
                .put("width", size[0]).put("height", size[1])
                .put("image_width", thumbWidth).put("image_height", size[1] * thumbWidth / size[0])
                .put("timestamp", e.time).put("rank", e.time)
                .put("gif_mark", name.toLowerCase().endsWith(".gif") ? 1 : 0)
                .put("comment_count", Comments.sInstance.count(e.id + e.tag))
                .put("digg_count", counts.get("digg_count")).put("bury_count", counts.get("bury_count"))
                .put("favorite_count", counts.get("favorite_count"));
    }

    static void answer(StandInServer s, HttpExchange ex, List<Entry> list, int offset, int count) throws Exception {
        JSONArray data = new JSONArray();
        for (int i = offset; i < list.size() && i < offset + count; i++)
            data.put(json(s.host(), list.get(i)));
        StandInServer.json(ex, StandInServer.success(data));
    }

    /** The image scaled down to width (never up), as PNG. */
    static byte[] scaled(File file, int width) throws Exception {
        BufferedImage src = ImageIO.read(file);
        int w = Math.min(width, src.getWidth());
        int h = Math.max(1, src.getHeight() * w / src.getWidth());
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        out.getGraphics().drawImage(src.getScaledInstance(w, h, Image.SCALE_SMOOTH), 0, 0, null);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(out, "png", bytes);
        return bytes.toByteArray();
    }
}
