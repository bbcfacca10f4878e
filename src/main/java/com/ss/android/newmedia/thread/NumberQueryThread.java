/*
 * Runs one tag-count query on its own thread and parses the answer into its own fields. It then
 * sends itself as the message object to a NumberQueryHandler, which reads those fields on the
 * receiving thread. Each run sends exactly one message, and MSG_OK only when the whole answer has
 * parsed.
 */
package com.ss.android.newmedia.thread;

import android.net.Uri;

import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.newmedia.AbsConstants;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asks how many pictures each tag got since a time. The parameter lists the tags with their last
 * seen time in seconds, e.g. "gif__0___car__1400".
 */
public class NumberQueryThread extends Thread {
    private final NumberQueryHandler mHandler;
    private final String mParam;
    /**
     * Package-private so the handler can read them; they are written in run before sendMessage and
     * read only after the handler receives the message.
     */
    int mHours;
    int mNumber;
    String[] mTags;
    int[] mUpdateNumbers;

    public NumberQueryThread(NumberQueryHandler handler, String paramTimestamp) {
        mHandler = handler;
        mParam = paramTimestamp;
    }

    @Override
    public void run() {
        boolean ok = false;
        try {
            // Uri.encode leaves letters, digits and underscores as they are, so a parameter like
            // the example goes out unchanged.
            String url = AbsConstants.getApiHost() + "/pictures/number?tags=" + Uri.encode(mParam);
            JSONObject json = new JSONObject(NetworkUtils.executeGet(8192, url));
            if ("success".equals(json.getString("message"))) {
                JSONObject data = json.getJSONObject("data");
                mHours = data.getInt("hours");
                mNumber = data.getInt("number");
                JSONArray tags = data.getJSONArray("tags");
                JSONArray counts = data.getJSONArray("counts");
                mTags = new String[tags.length()];
                // Both arrays are sized by "tags". "counts" needs at least as many entries, or
                // getInt throws and the run ends as MSG_ERROR with mHours, mNumber and part of
                // mTags already set.
                mUpdateNumbers = new int[tags.length()];
                for (int i = 0; i < mTags.length; i++) {
                    mTags[i] = tags.getString(i);
                    mUpdateNumbers[i] = counts.getInt(i);
                }
                ok = true;
            }
        } catch (Exception e) {
            Logger.w("NumberQueryThread", "query number failed: " + e);
        }
        mHandler.sendMessage(mHandler.obtainMessage(ok ? NumberQueryHandler.MSG_OK : NumberQueryHandler.MSG_ERROR, this));
    }
}
