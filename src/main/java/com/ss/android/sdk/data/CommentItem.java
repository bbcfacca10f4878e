/*
 * Holds one comment as the server lists it, filled by extractFields from one JSON object. Each
 * field is read with an opt getter, so a missing key leaves a default (0, false, an empty string
 * or null) instead of throwing.
 */
package com.ss.android.sdk.data;

import org.json.JSONObject;

/**
 * One comment on an item, as the server lists it. key is the commented item's key.
 */
public class CommentItem {
    public String key;
    public long mId;
    public String mUserName;
    public String mAvatar;
    public boolean mVerified;
    public String mPlatform;
    public String mContent;
    /** In seconds. */
    public long mPushlishTime;
    public int mDiggCount;
    public int mBuryCount;
    public int mUserDigg;
    public int mUserBury;

    public void extractFields(JSONObject obj) {
        mId = obj.optLong("id");
        mUserName = obj.optString("user_name", null);
        // isNull is true both for an absent key and for an explicit JSON null, and either case
        // leaves mAvatar null.
        mAvatar = obj.isNull("avatar_url") ? null : obj.optString("avatar_url");
        mVerified = obj.optBoolean("user_verified");
        mPlatform = obj.optString("platform", null);
        // Unlike user_name and platform, a missing text gives an empty string rather than null.
        mContent = obj.optString("text");
        mPushlishTime = obj.optLong("create_time");
        mDiggCount = obj.optInt("digg_count");
        mBuryCount = obj.optInt("bury_count");
        mUserDigg = obj.optInt("user_digg");
        mUserBury = obj.optInt("user_bury");
    }
}
