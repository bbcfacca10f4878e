/*
 * Fetches the app's alerts and notices off the UI thread and posts exactly one message to an
 * AlertHandler, which passes both lists to the app data. The message starts as MSG_ERROR and is
 * switched to MSG_OK only after both arrays have parsed. So a network error, a non-"success"
 * answer, or a missing or malformed array still sends the error message, with no lists attached.
 */
package com.ss.android.newmedia.thread;

import android.content.Context;
import android.os.Message;

import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.newmedia.AbsConstants;
import com.ss.android.newmedia.BaseAppData;
import com.ss.android.newmedia.data.Alert;
import com.ss.android.newmedia.data.AppNotice;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches the in-app alerts and the status bar notices the server has for this app.
 */
public class AlertThread extends Thread {
    static final String TAG = "AlertThread";
    /**
     * AlertHandler treats any value other than MSG_OK as a failure.
     */
    static final int MSG_OK = 10;
    static final int MSG_ERROR = 11;

    final Context mContext;
    final AlertHandler mHandler;

    public AlertThread(Context context, AlertHandler handler) {
        super(TAG);
        mContext = context;
        mHandler = handler;
    }

    @Override
    public void run() {
        // Obtained before the try block, so a message is sent in every outcome.
        Message msg = mHandler.obtainMessage(MSG_ERROR);
        try {
            String appName = BaseAppData.inst().getAppContext().getAppName();
            String url = AbsConstants.getApiHost() + "/2/app/alert/?app_name=" + URLEncoder.encode(appName, "UTF-8");
            JSONObject json = new JSONObject(NetworkUtils.executeGet(204800, url));
            // An answer whose "message" is not "success" leaves the message as MSG_ERROR; a
            // missing "message" key throws and ends the same way.
            if ("success".equals(json.getString("message"))) {
                JSONObject data = json.getJSONObject("data");
                List<Alert> alerts = new ArrayList<Alert>();
                JSONArray array = data.getJSONArray("alerts");
                for (int i = 0; i < array.length(); i++) {
                    alerts.add(Alert.parse(array.getJSONObject(i)));
                }
                List<AppNotice> notices = new ArrayList<AppNotice>();
                array = data.getJSONArray("notices");
                for (int i = 0; i < array.length(); i++) {
                    notices.add(AppNotice.parse(array.getJSONObject(i)));
                }
                msg.what = MSG_OK;
                // Alerts go first and notices second, matching AlertHandler's result[0] and
                // result[1].
                msg.obj = new Object[] {alerts, notices};
            }
        } catch (Exception e) {
            Logger.w(TAG, "get alert exception: " + e);
        }
        mHandler.sendMessage(msg);
    }
}
