package com.ss.android.newmedia.data;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ss.android.common.util.Logger;
import com.ss.android.common.util.StringUtils;
import com.ss.android.newmedia.BaseAppData;
import com.ss.android.newmedia.NotifyService;
import com.ss.android.newmedia.R;

import org.json.JSONObject;

import java.text.SimpleDateFormat;

/**
 * A notice from the server shown in the status bar at a set time: "time" is a date
 * ("yyyy-MM-dd HH:mm:ss"), else "day_time" seconds after today's midnight. The alarm and the
 * notification's click both come back to NotifyService as intents carrying the notice under
 * BaseAppData.BUNDLE_DATA, with data urls .../alarm/ID and .../notify/ID.
 */
public class AppNotice {
    static final String ALARM_URL = "sample://app.example/alarm/";
    static final String NOTIFY_URL = "sample://app.example/notify/";

    int mId;
    String mTitle;
    String mContent;
    String mActionUrl;
    String mPackage;
    String mTime;
    long mDayTime;
    long mExpireTime;
    String mJson;

    public static AppNotice parse(JSONObject json) {
        AppNotice notice = new AppNotice();
        notice.load(json);
        return notice;
    }

    void load(JSONObject json) {
        mJson = json.toString();
        mId = json.optInt("id");
        mTitle = json.optString("title");
        mContent = json.optString("content");
        mActionUrl = json.optString("action_url");
        mPackage = json.optString("package");
        mTime = json.optString("time");
        mDayTime = json.optLong("day_time");
        mExpireTime = json.optLong("expire_time");
    }

    /**
     * Reads the notice an alarm or notification intent carries; an alarm of an expired notice
     * gives false.
     */
    public boolean decode(Intent intent, boolean alarm) {
        try {
            load(new JSONObject(intent.getStringExtra(BaseAppData.BUNDLE_DATA)));
        } catch (Exception e) {
            Logger.w("AppNotice", "bad notice intent: " + e);
            return false;
        }
        return !alarm || mExpireTime <= 0 || mExpireTime * 1000 > System.currentTimeMillis();
    }

    Intent makeIntent(Context context, String url) {
        Intent intent = new Intent(context, NotifyService.class);
        intent.setData(Uri.parse(url + mId));
        intent.putExtra(BaseAppData.BUNDLE_DATA, mJson);
        return intent;
    }

    /**
     * Sets the alarm for this notice; a time already past sets none.
     */
    public void setAlarm(Context context, AlarmManager am, long curTime, long baseTime, SimpleDateFormat fmt) {
        long time = baseTime + mDayTime * 1000;
        if (!StringUtils.isEmpty(mTime)) {
            try {
                time = fmt.parse(mTime).getTime();
            } catch (Exception e) {
                Logger.w("AppNotice", "bad notice time " + mTime);
                return;
            }
        }
        if (time < curTime) {
            return;
        }
        PendingIntent pi = PendingIntent.getService(context, mId, makeIntent(context, ALARM_URL), 0);
        am.set(AlarmManager.RTC_WAKEUP, time, pi);
    }

    public void showNotification(Context context, NotificationManager nm) {
        String title = StringUtils.isEmpty(mTitle) ? context.getString(R.string.app_notice_title) : mTitle;
        Notification n = new Notification.Builder(context)
                .setSmallIcon(R.drawable.icon)
                .setTicker(context.getString(R.string.app_notice_ticker))
                .setContentTitle(title)
                .setContentText(mContent)
                .setContentIntent(PendingIntent.getService(context, mId, makeIntent(context, NOTIFY_URL), 0))
                .setAutoCancel(true)
                .getNotification();
        nm.notify(String.valueOf(mId), R.id.notify_app_notice, n);
    }

    public void fireAction(Context context) {
        Alert.openAction(context, mPackage, mActionUrl);
    }
}
