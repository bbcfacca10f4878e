/*
 * Posts a comment on a background thread. The item key, the text and the platforms joined by
 * commas go to the post_message endpoint through callSessionApi, which adds the session when there
 * is one. The returned data is parsed into a CommentItem that is tagged with the item's key and
 * sent as MSG_POST_OK in obj. Any failure in the request or in parsing sends MSG_POST_ERROR with
 * the error code in arg1 and no obj. The handler must not be null.
 */
package com.ss.android.sdk.app;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.ss.android.common.util.Logger;
import com.ss.android.sdk.ISpipeItem;
import com.ss.android.sdk.data.CommentItem;

import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * Posts a comment on an item (also sent on to the chosen platforms) and hands the handler either
 * MSG_POST_OK with the new CommentItem, or MSG_POST_ERROR with a
 * SpipeData error code in arg1.
 */
public class PostMessageThread extends Thread {
    static final String TAG = "PostMessageThread";

    public static final int MSG_POST_OK = 1;
    public static final int MSG_POST_ERROR = 2;

    final Context mContext;
    final Handler mHandler;
    final List<String> mPlatforms;
    final String mText;
    final ISpipeItem mItem;

    public PostMessageThread(Context context, Handler handler, List<String> platforms, String text, ISpipeItem item) {
        mContext = context;
        mHandler = handler;
        mPlatforms = platforms;
        mText = text;
        mItem = item;
    }

    @Override
    public void run() {
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("item", mItem.getItemKey()));
        params.add(new BasicNameValuePair("text", mText));
        // For example a list of sina_weibo and qzone_sns is sent as "sina_weibo,qzone_sns", and an
        // empty list is sent as an empty string.
        params.add(new BasicNameValuePair("platforms", TextUtils.join(",", mPlatforms)));
        try {
            CommentItem comment = new CommentItem();
            comment.extractFields(SpipeData.callSessionApi("/2/data/post_message/", params));
            // The posted item's key replaces whatever key the parsed answer left on the comment.
            comment.key = mItem.getItemKey();
            mHandler.obtainMessage(MSG_POST_OK, comment).sendToTarget();
        } catch (Exception e) {
            Logger.w(TAG, "post message failed: " + e);
            // On failure arg2 is 0 and obj is null, so the receiver reads only arg1.
            mHandler.obtainMessage(MSG_POST_ERROR, SpipeData.getErrorCode(mContext, e), 0).sendToTarget();
        }
    }
}
