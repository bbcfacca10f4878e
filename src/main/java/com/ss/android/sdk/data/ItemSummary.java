/*
 * Parses the server's summary of one item. extractFields copies the four counters and the
 * favourite flag, then turns each element of the optional comments array into a CommentItem and
 * appends it to mComments.
 */
package com.ss.android.sdk.data;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The server's counts for one item, whether the current user favored it, and its first comments.
 */
public class ItemSummary {
    public int mDiggCount;
    public int mBuryCount;
    public int mFavoriteCount;
    public int mCommentCount;
    public boolean mFlagFavorite;
    /**
     * extractFields only appends to this list and never clears it, so a second call on the same
     * object adds the comments again.
     */
    public final List<CommentItem> mComments = new ArrayList<CommentItem>();

    public void extractFields(JSONObject data) {
        mDiggCount = data.optInt("digg_count");
        mBuryCount = data.optInt("bury_count");
        mFavoriteCount = data.optInt("favorite_count");
        mCommentCount = data.optInt("comment_count");
        // Any positive user_favorite counts as favoured; a missing key reads as 0 and gives false.
        mFlagFavorite = data.optInt("user_favorite") > 0;
        JSONArray comments = data.optJSONArray("comments");
        // Without a comments array the list is left as it was.
        if (comments != null) {
            for (int i = 0; i < comments.length(); i++) {
                CommentItem item = new CommentItem();
                item.extractFields(comments.optJSONObject(i));
                mComments.add(item);
            }
        }
    }
}
