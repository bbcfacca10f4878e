package com.ss.android.newmedia.data;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One entry of the recommend screen: an app to download, or a picture list (API) or GIF list
 * (API list) of a tag, given by one recent URL or a recent and a hot URL.
 */
public class Banner {
    public static final String ACTION_DOWNLOAD = "download";
    public static final String ACTION_API = "api";
    public static final String ACTION_API_LIST = "api_list";

    public String name;
    public String verboseName;
    public String description;
    public String iconUrl;
    public String packageName;
    public String action;
    public String[] actionUrls;

    public static Banner parse(JSONObject obj) throws Exception {
        Banner banner = new Banner();
        banner.name = obj.getString("name");
        banner.verboseName = obj.optString("verbose_name", banner.name);
        banner.description = obj.optString("description");
        banner.iconUrl = obj.optString("icon_url");
        banner.packageName = obj.optString("package_name");
        banner.action = obj.getString("action");
        JSONArray urls = obj.optJSONArray("action_urls");
        int count = urls == null ? 0 : urls.length();
        banner.actionUrls = new String[count];
        for (int i = 0; i < count; i++) {
            banner.actionUrls[i] = urls.getString(i);
        }
        return banner;
    }
}
