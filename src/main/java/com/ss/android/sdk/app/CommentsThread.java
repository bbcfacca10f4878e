/*
 * Loads one page of comments on a background thread. The query's tag id, sort order, offset and
 * count go to the comments endpoint, and each entry of the returned "comments" array becomes a
 * CommentItem. On success the total and the list are written into the same CommentQueryObj. On
 * failure only its error code is set, and mTotal and mData keep their earlier values. Either way
 * the query object itself goes to the handler, so the receiver reads both results and errors from
 * it; the handler must not be null.
 */
package com.ss.android.sdk.app;

import android.content.Context;
import android.os.Handler;

import com.ss.android.common.util.Logger;
import com.ss.android.sdk.data.CommentItem;
import com.ss.android.sdk.data.CommentQueryObj;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches the page of comments a CommentQueryObj asks for, fills in its answer and hands it to
 * the handler as MSG_OK or MSG_ERROR (with mError set).
 */
public class CommentsThread extends Thread {
    static final String TAG = "CommentsThread";

    public static final int MSG_OK = 3;
    public static final int MSG_ERROR = 4;

    /** The codes CommentActivity tells the user apart; any other code is a plain error. */
    public static final int ERROR_NO_CONNECTION = 101;
    public static final int ERROR_NETWORK_TIMEOUT = 102;
    public static final int ERROR_NETWORK_ERROR = 103;

    final Context mContext;
    final Handler mHandler;
    final CommentQueryObj mQuery;

    public CommentsThread(Context context, Handler handler, CommentQueryObj query) {
        mContext = context;
        mHandler = handler;
        mQuery = query;
    }

    @Override
    public void run() {
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("item", mQuery.mTagId));
        // mIsHot selects the "hot" order; otherwise comments are sorted by time.
        params.add(new BasicNameValuePair("sort", mQuery.mIsHot ? "hot" : "time"));
        params.add(new BasicNameValuePair("offset", String.valueOf(mQuery.mOffset)));
        params.add(new BasicNameValuePair("count", String.valueOf(mQuery.mCount)));
        boolean success = false;
        try {
            JSONObject data = SpipeData.callSessionApi("/2/data/comments/", params);
            JSONArray comments = data.getJSONArray("comments");
            List<CommentItem> list = new ArrayList<CommentItem>();
            for (int i = 0; i < comments.length(); i++) {
                CommentItem item = new CommentItem();
                item.extractFields(comments.getJSONObject(i));
                list.add(item);
            }
            // These fields are set only after every entry parsed. A missing "comments" or "total"
            // key throws a JSONException and takes the error path without touching them.
            mQuery.mTotal = data.getInt("total");
            mQuery.mData = list;
            success = true;
        } catch (Exception e) {
            Logger.w(TAG, "get comments failed: " + e);
            // The error code is stored on the query, because the handler message carries only the
            // query.
            mQuery.mError = toQueryError(SpipeData.getErrorCode(mContext, e));
        }
        mHandler.obtainMessage(success ? MSG_OK : MSG_ERROR, mQuery).sendToTarget();
    }

    /**
     * Renumbers the three network codes of SpipeData (12, 13, 14) to this class's 101, 102 and
     * 103, and passes any other code through unchanged. For example a socket timeout becomes 13 in
     * getErrorCode and then 102 here.
     */
    static int toQueryError(int error) {
        switch (error) {
        case SpipeData.ERROR_NO_CONNECTION:
            return ERROR_NO_CONNECTION;
        case SpipeData.ERROR_NETWORK_TIMEOUT:
            return ERROR_NETWORK_TIMEOUT;
        case SpipeData.ERROR_NETWORK_ERROR:
            return ERROR_NETWORK_ERROR;
        default:
            return error;
        }
    }
}
