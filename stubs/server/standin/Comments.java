package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the server's comment API. Keeps in memory the comments posted on each item and the
 * votes on them (one digg or bury per user per comment), and lists an item's comments by hot
 * (most diggs first) or by time (newest first), a page at a time, with the total.
 *
 * /2/data/comments/       item, sort (hot|time), offset, count  -> {"total": N, "comments": [...]}
 * /2/data/post_message/   item, text; signed in                   -> the new comment
 * /2/data/comment_action/ comment_id, action (digg|bury); signed in -> {"digg_count", "bury_count"}
 */
public class Comments {
    static final int MAX_LENGTH = 140;
    static final int ERROR_EMPTY_TEXT = 1;
    static final int ERROR_NO_SUCH_COMMENT = 2;
    static final int ERROR_DUPLICATE_VOTE = 3;

    static class Comment {
        long id;
        JSONObject user;
        String text;
        long time;
        int digg;
        int bury;
        final Map<String, String> votes = new HashMap<String, String>();

        JSONObject toJson(String viewer) throws Exception {
            String vote = viewer == null ? null : votes.get(viewer);
            return new JSONObject().put("id", id).put("text", text).put("create_time", time)
                    .put("user_name", user.optString("name"))
                    .put("platform", user.optString("platform")).put("digg_count", digg).put("bury_count", bury)
                    .put("user_digg", "digg".equals(vote) ? 1 : 0).put("user_bury", "bury".equals(vote) ? 1 : 0);
        }
    }

    final Map<String, List<Comment>> mByItem = new HashMap<String, List<Comment>>();
    final Map<Long, Comment> mById = new HashMap<Long, Comment>();
    long mLastId;

    /** The comments of the running server, for the item summaries of Accounts. */
    static Comments sInstance;

    static void register(StandInServer s) {
        final Comments comments = sInstance = new Comments();
        s.on("/2/data/comments/", (ex, p) -> StandInServer.json(ex, comments.list(p)));
        s.on("/2/data/post_message/", (ex, p) -> StandInServer.json(ex, comments.post(p)));
        s.on("/2/data/comment_action/", (ex, p) -> StandInServer.json(ex, comments.action(p)));
    }

    synchronized JSONObject list(Map<String, String> p) throws Exception {
        List<Comment> all = sorted(p.get("item"), "hot".equals(p.get("sort")));
        int offset = Math.min(Integer.parseInt(p.get("offset")), all.size());
        int end = Math.min(offset + Integer.parseInt(p.get("count")), all.size());
        String viewer = Accounts.userId(p);
        JSONArray page = new JSONArray();
        for (Comment c : all.subList(offset, end)) {
            page.put(c.toJson(viewer));
        }
        return StandInServer.success(new JSONObject().put("total", all.size()).put("comments", page));
    }

    synchronized int count(String item) {
        return mByItem.getOrDefault(item, Collections.<Comment>emptyList()).size();
    }

    /** Newest first; by hot the most digged first, newest first among equals. */
    List<Comment> sorted(String item, boolean hot) {
        List<Comment> all = new ArrayList<Comment>(items(item));
        Collections.sort(all, new Comparator<Comment>() {
            public int compare(Comment a, Comment b) {
                return Long.compare(b.id, a.id);
            }
        });
        if (hot) {
            Collections.sort(all, new Comparator<Comment>() {
                public int compare(Comment a, Comment b) {
                    return b.digg - a.digg;
                }
            });
        }
        return all;
    }

    synchronized JSONObject post(Map<String, String> p) throws Exception {
        JSONObject user = Accounts.user(p);
        if (user == null) {
            return StandInServer.error(Accounts.ERROR_SESSION_EXPIRED);
        }
        String text = p.get("text") == null ? "" : p.get("text").trim();
        if (text.isEmpty() || text.length() > MAX_LENGTH) {
            return StandInServer.error(ERROR_EMPTY_TEXT);
        }
        Comment c = new Comment();
        c.id = ++mLastId;
        c.user = user;
        c.text = text;
        c.time = System.currentTimeMillis() / 1000;
        items(p.get("item")).add(c);
        mById.put(c.id, c);
        return StandInServer.success(c.toJson(Accounts.userId(p)));
    }

    synchronized JSONObject action(Map<String, String> p) throws Exception {
        String user = Accounts.userId(p);
        if (user == null) {
            return StandInServer.error(Accounts.ERROR_SESSION_EXPIRED);
        }
        Comment c = mById.get(Long.parseLong(p.get("comment_id")));
        if (c == null) {
            return StandInServer.error(ERROR_NO_SUCH_COMMENT);
        }
        if (c.votes.containsKey(user)) {
            return StandInServer.error(ERROR_DUPLICATE_VOTE);
        }
        if ("digg".equals(p.get("action"))) {
            c.digg++;
        } else {
            c.bury++;
        }
        c.votes.put(user, p.get("action"));
        return StandInServer.success(new JSONObject().put("digg_count", c.digg).put("bury_count", c.bury));
    }

    List<Comment> items(String item) {
        List<Comment> list = mByItem.get(item);
        if (list == null) {
            list = new ArrayList<Comment>();
            mByItem.put(item, list);
        }
        return list;
    }
}
