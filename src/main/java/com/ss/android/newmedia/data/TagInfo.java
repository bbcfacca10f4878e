package com.ss.android.newmedia.data;

import org.json.JSONObject;

/**
 * A picture tag and the name it is shown under, as sent with the banners.
 */
public class TagInfo {
    public String mName;
    public String mVerbose;

    public static TagInfo parse(JSONObject obj) {
        TagInfo info = new TagInfo();
        info.mName = obj.optString("name");
        info.mVerbose = obj.optString("verbose_name");
        return info;
    }
}
