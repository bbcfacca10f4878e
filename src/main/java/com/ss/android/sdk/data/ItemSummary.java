package com.ss.android.sdk.data;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The server's counts for one item, the current user's marks on it and its first comments.
 */
public class ItemSummary {
    public int mDiggCount;
    public int mBuryCount;
    public int mFavoriteCount;
    public int mCommentCount;
    public boolean mFlagDigg;
    public boolean mFlagBury;
    public boolean mFlagFavorite;
    public final List<CommentItem> mComments = new ArrayList<CommentItem>();

    public void extractFields(String key, JSONObject data) {
        mDiggCount = data.optInt("digg_count");
        mBuryCount = data.optInt("bury_count");
        mFavoriteCount = data.optInt("favorite_count");
        mCommentCount = data.optInt("comment_count");
        mFlagDigg = data.optInt("user_digg") > 0;
        mFlagBury = data.optInt("user_bury") > 0;
        mFlagFavorite = data.optInt("user_favorite") > 0;
        JSONArray comments = data.optJSONArray("comments");
        if (comments != null) {
            for (int i = 0; i < comments.length(); i++) {
                CommentItem item = new CommentItem();
                item.extractFields(comments.optJSONObject(i));
                item.key = key;
                mComments.add(item);
            }
        }
    }
}
