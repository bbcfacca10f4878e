package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the server's account and item API. Keeps in memory (fresh for each server) the
 * sessions, the users, each user's favorites with the time they were made, and per item the digg,
 * bury and favorite counts, all from what it is sent. An item is "tag/id".
 *
 * /2/user/login/          platform, uid, access_token, user_name[, session_key] -> {session_key, user_name,
 *                         platform, platforms}; a valid session_key binds the platform to its user
 * /2/user/logout/         session_key
 * /2/user/info/           session_key                  -> {user_name}
 * /2/data/item_action/    item_id, tag, action (favorite|unfavorite|digg|bury|download)[, session_key]
 * /2/data/item_summary/   item_id, tag, count[, session_key] -> counts, the user's marks, first comments
 * /2/data/favorites/      session_key, tag, min_time       -> {favorites: [picture + favor_time], sync_time}
 * An unknown session answers error 105.
 */
public class Accounts {
    public static final int ERROR_SESSION_EXPIRED = 105;
    static final int ERROR_BAD_LOGIN = 1;
    static final List<String> PLATFORMS = Arrays.asList("sina_weibo", "qq_weibo", "renren_sns", "kaixin_sns", "qzone_sns");

    /** session key -> user id (platform:uid) */
    static final Map<String, String> sSessions = new HashMap<String, String>();
    /** user id -> {name, platform, platforms: {bound platform: uid}} */
    static final Map<String, JSONObject> sUsers = new HashMap<String, JSONObject>();
    /** user id -> item -> favor time (seconds) */
    static final Map<String, Map<String, Long>> sFavorites = new HashMap<String, Map<String, Long>>();
    /** item -> users (or anonymous marks) that digged / buried it */
    static final Map<String, Set<String>> sDiggs = new HashMap<String, Set<String>>();
    static final Map<String, Set<String>> sBurys = new HashMap<String, Set<String>>();
    /** item -> favorite count */
    static final Map<String, Integer> sFavoriteCounts = new HashMap<String, Integer>();

    static void register(final StandInServer s) {
        synchronized (Accounts.class) {
            for (Map<?, ?> map : Arrays.asList(sSessions, sUsers, sFavorites, sDiggs, sBurys, sFavoriteCounts))
                map.clear();
        }
        s.on("/2/user/login/", (ex, p) -> StandInServer.json(ex, login(p)));
        s.on("/2/user/logout/", (ex, p) -> StandInServer.json(ex, logout(p)));
        s.on("/2/user/info/", (ex, p) -> {
            JSONObject user = user(p);
            StandInServer.json(ex, user == null ? StandInServer.error(ERROR_SESSION_EXPIRED)
                    : StandInServer.success(new JSONObject().put("user_name", user.get("name"))));
        });
        s.on("/2/data/item_action/", (ex, p) -> StandInServer.json(ex, action(p)));
        s.on("/2/data/item_summary/", (ex, p) -> StandInServer.json(ex, summary(p)));
        s.on("/2/data/favorites/", (ex, p) -> StandInServer.json(ex, favorites(s, p)));
    }

    static synchronized String userId(Map<String, String> p) {
        String session = p.get("session_key");
        return session == null ? null : sSessions.get(session);
    }

    /** The signed-in user of the request's session_key: {name, platform}, or null. */
    public static synchronized JSONObject user(Map<String, String> p) {
        String id = userId(p);
        return id == null ? null : sUsers.get(id);
    }

    static synchronized JSONObject login(Map<String, String> p) throws Exception {
        String platform = p.get("platform"), uid = p.get("uid"), name = p.get("user_name");
        if (!PLATFORMS.contains(platform) || isEmpty(uid) || isEmpty(p.get("access_token")) || isEmpty(name)) {
            return StandInServer.error(ERROR_BAD_LOGIN);
        }
        String session = p.get("session_key"), id = userId(p);
        if (id == null) {
            id = platform + ":" + uid;
            sUsers.put(id, new JSONObject().put("name", name).put("platform", platform).put("platforms", new JSONObject()));
            session = UUID.randomUUID().toString();
            sSessions.put(session, id);
        }
        JSONObject user = sUsers.get(id);
        JSONObject platforms = user.getJSONObject("platforms").put(platform, uid);
        return StandInServer.success(new JSONObject().put("session_key", session).put("user_name", user.get("name"))
                .put("platform", user.get("platform")).put("platforms", platforms.names()));
    }

    static synchronized JSONObject logout(Map<String, String> p) throws Exception {
        String session = p.get("session_key");
        return session != null && sSessions.remove(session) != null ? StandInServer.success(new JSONObject())
                : StandInServer.error(ERROR_SESSION_EXPIRED);
    }

    static synchronized JSONObject action(Map<String, String> p) throws Exception {
        String item = p.get("tag") + "/" + p.get("item_id"), action = p.get("action");
        String id = userId(p);
        if (p.containsKey("session_key") && id == null) {
            return StandInServer.error(ERROR_SESSION_EXPIRED);
        }
        int favorites = sFavoriteCounts.getOrDefault(item, 0);
        if ("favorite".equals(action) || "unfavorite".equals(action)) {
            boolean favor = "favorite".equals(action);
            boolean changed = true;
            if (id != null) {
                Map<String, Long> mine = sFavorites.computeIfAbsent(id, k -> new HashMap<String, Long>());
                changed = favor ? mine.put(item, System.currentTimeMillis() / 1000) == null : mine.remove(item) != null;
            }
            if (changed) {
                sFavoriteCounts.put(item, Math.max(0, favorites + (favor ? 1 : -1)));
            }
        } else if ("digg".equals(action) || "bury".equals(action)) {
            Set<String> marks = ("digg".equals(action) ? sDiggs : sBurys).computeIfAbsent(item, k -> new HashSet<String>());
            // without a session every mark counts; a user marks an item once
            marks.add(id == null ? UUID.randomUUID().toString() : id);
        } else if (!"download".equals(action)) {
            return StandInServer.error(ERROR_BAD_LOGIN);
        }
        return StandInServer.success(counts(item, id));
    }

    static synchronized JSONObject counts(String item, String userId) throws Exception {
        Map<String, Long> mine = userId == null ? null : sFavorites.get(userId);
        return new JSONObject().put("digg_count", sDiggs.getOrDefault(item, Collections.<String>emptySet()).size())
                .put("bury_count", sBurys.getOrDefault(item, Collections.<String>emptySet()).size())
                .put("favorite_count", sFavoriteCounts.getOrDefault(item, 0))
                .put("user_favorite", mine != null && mine.containsKey(item) ? 1 : 0);
    }

    static JSONObject summary(Map<String, String> p) throws Exception {
        JSONObject data;
        synchronized (Accounts.class) {
            data = counts(p.get("tag") + "/" + p.get("item_id"), userId(p));
        }
        // comment count and the first comments, newest first, as the comment list gives them
        Map<String, String> query = new HashMap<String, String>(p);
        query.put("item", p.get("item_id") + p.get("tag"));
        query.put("sort", "time");
        query.put("offset", "0");
        query.put("count", p.getOrDefault("count", "5"));
        JSONObject comments = Comments.sInstance.list(query).getJSONObject("data");
        return StandInServer.success(data.put("comment_count", comments.getInt("total"))
                .put("comments", comments.getJSONArray("comments")));
    }

    static JSONObject favorites(StandInServer s, Map<String, String> p) throws Exception {
        Map<String, Long> mine;
        synchronized (Accounts.class) {
            String id = userId(p);
            if (id == null) {
                return StandInServer.error(ERROR_SESSION_EXPIRED);
            }
            mine = new HashMap<String, Long>(sFavorites.getOrDefault(id, Collections.<String, Long>emptyMap()));
        }
        long since = Long.parseLong(p.getOrDefault("min_time", "0"));
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (Pictures.Entry e : Pictures.list(s.root, p.get("tag"))) {
            Long time = mine.get(e.tag + "/" + e.id);
            if (time != null && time >= since) {
                list.add(Pictures.json(s.host(), e).put("favor_time", time));
            }
        }
        list.sort((a, b) -> Long.compare(b.optLong("favor_time"), a.optLong("favor_time")));
        return StandInServer.success(new JSONObject().put("favorites", new JSONArray(list))
                .put("sync_time", System.currentTimeMillis() / 1000));
    }

    static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
