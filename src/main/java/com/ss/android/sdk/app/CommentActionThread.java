/*
 * Sends one action on a comment from a background thread. The comment id and the action string go
 * to the comment_action endpoint through callSessionApi, which adds the session when there is one.
 * A failure becomes a SpipeData error code. If a handler was given, it receives MSG_OK or
 * MSG_ERROR with that code in arg1 and the comment in obj.
 */
package com.ss.android.sdk.app;

import android.content.Context;
import android.os.Handler;

import com.ss.android.common.util.Logger;
import com.ss.android.sdk.data.CommentItem;

import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends the user's "digg" or "bury" on a comment. With a handler, tells it MSG_OK or MSG_ERROR
 * (error code in arg1), the comment in obj.
 */
public class CommentActionThread extends Thread {
    static final String TAG = "CommentActionThread";

    public static final int MSG_OK = 5;
    public static final int MSG_ERROR = 6;

    final Context mContext;
    final Handler mHandler;
    final String mAction;
    final CommentItem mItem;

    public CommentActionThread(Context context, Handler handler, String action, CommentItem item) {
        mContext = context;
        mHandler = handler;
        mAction = action;
        mItem = item;
    }

    @Override
    public void run() {
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("comment_id", String.valueOf(mItem.mId)));
        params.add(new BasicNameValuePair("action", mAction));
        // Stays 0 unless the call throws, and 0 is what selects MSG_OK below.
        int error = 0;
        try {
            SpipeData.callSessionApi("/2/data/comment_action/", params);
        } catch (Exception e) {
            Logger.w(TAG, mAction + " failed: " + e);
            error = SpipeData.getErrorCode(mContext, e);
        }
        // With a null handler the action is sent and no result is reported.
        if (mHandler != null) {
            mHandler.obtainMessage(error == 0 ? MSG_OK : MSG_ERROR, error, 0, mItem).sendToTarget();
        }
    }
}
