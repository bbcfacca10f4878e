/*
 * Keeps a list of half-hour slots and turns it into one repeating daily alarm that starts this
 * service. init stores the slots in the notify_service preferences as a comma-joined string, and
 * scheduleAlarm reads that string back, so init must run before any alarm can be set. Each start
 * either passes an app notice intent to BaseAppData or runs a NumberQueryThread whose handler is
 * given this service as its listener. onNumberObtained then notifies and re-arms the alarm, so
 * each alarm leads to the next.
 */
package com.ss.android.newmedia;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.ss.android.common.R;
import com.ss.android.common.util.Logger;
import com.ss.android.newmedia.thread.NumberQueryHandler;
import com.ss.android.newmedia.thread.NumberQueryListener;
import com.ss.android.newmedia.thread.NumberQueryThread;

import java.util.Calendar;

/**
 * Daily notice of new pictures. The schedule holds half-hour slots of the day (0..47, 40 is
 * 20:00); at the next slot the alarm starts this service, which asks the server how many new
 * pictures there are, shows a notification when there are any and sets the alarm again.
 */
public class NotifyService extends Service implements NumberQueryListener {
    static final String TAG = "NotifyService";

    static final String SP_NOTIFY = "notify_service";
    static final String KEY_SCHEDULE = "schedule";

    /**
     * Keeps the schedule for the alarms to come; a null schedule turns the notice off.
     */
    public static void init(Context context, String appName, String channel, int[] schedule) {
        // Slots are joined with commas, e.g. {16, 40} becomes "16,40"; a null schedule leaves the
        // string empty, which scheduleAlarm reads as off.
        StringBuilder sb = new StringBuilder();
        if (schedule != null) {
            for (int slot : schedule) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(slot);
            }
        }
        // commit writes synchronously, so a scheduleAlarm call right after this sees the new
        // schedule.
        SharedPreferences.Editor editor = context.getSharedPreferences(SP_NOTIFY, Context.MODE_PRIVATE).edit();
        editor.putString(KEY_SCHEDULE, sb.toString());
        editor.commit();
        if (schedule == null) {
            // The PendingIntent is built the same way as the one scheduleAlarm sets (same service,
            // request code 0), so the alarm that is already pending is the one removed.
            getAlarmManager(context).cancel(getAlarmIntent(context));
        }
    }

    /**
     * Sets the alarm to the earliest slot of the schedule still to come, today or tomorrow.
     */
    public static void scheduleAlarm(Context context) {
        String schedule = context.getSharedPreferences(SP_NOTIFY, Context.MODE_PRIVATE).getString(KEY_SCHEDULE, "");
        // No schedule stored: no alarm is set.
        if (schedule.length() == 0) {
            return;
        }
        long now = System.currentTimeMillis();
        // Today's midnight in the default time zone; each slot is an offset from it.
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        long next = Long.MAX_VALUE;
        for (String slot : schedule.split(",")) {
            Calendar time = (Calendar) midnight.clone();
            // A slot counts half hours: 40 × 30 = 1200 minutes, which is 20:00.
            time.add(Calendar.MINUTE, Integer.parseInt(slot) * 30);
            // A slot at or before now moves to tomorrow. With "16,40" at 21:00, both go to
            // tomorrow and next is tomorrow 08:00. At 10:00, 08:00 goes to tomorrow and 20:00
            // stays today, so next is today 20:00.
            if (time.getTimeInMillis() <= now) {
                time.add(Calendar.DAY_OF_MONTH, 1);
            }
            next = Math.min(next, time.getTimeInMillis());
        }
        Logger.v(TAG, "notify alarm at " + next);
        // AlarmManager.set replaces an earlier alarm with a matching PendingIntent, so at most one
        // notice alarm is pending.
        getAlarmManager(context).set(AlarmManager.RTC_WAKEUP, next, getAlarmIntent(context));
    }

    static AlarmManager getAlarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    static PendingIntent getAlarmIntent(Context context) {
        return PendingIntent.getService(context, 0, new Intent(context, NotifyService.class), 0);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An app notice's alarm or click (AppNotice intents carry a data url).
        if (intent != null && intent.getData() != null) {
            // Data-carrying intents are handled at once, and only this start is stopped through
            // startId.
            BaseAppData.inst().onAppNoticeIntentReceived(this, intent);
            stopSelf(startId);
            // Not restarted if killed; the next alarm starts the service again.
            return START_NOT_STICKY;
        }
        String timestamp = BaseAppData.inst().getTimestampOfTags();
        // The service stays running until onNumberObtained calls stopSelf.
        new NumberQueryThread(new NumberQueryHandler(this), timestamp).start();
        return START_NOT_STICKY;
    }

    @Override
    public void onNumberObtained(boolean successful, int hours, int number, String[] tags, int[] updateNumbers) {
        // Only a successful query with a positive count notifies; hours, tags and updateNumbers
        // are not read here.
        if (successful && number > 0) {
            Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            // The fixed id R.id.notify makes a newer count replace the earlier notification
            // instead of adding one.
            Notification n = new Notification.Builder(this)
                    .setSmallIcon(R.drawable.icon)
                    .setTicker(getString(R.string.app_notify_ticker))
                    .setContentTitle(getString(R.string.app_notify_title))
                    .setContentText(String.format(getString(R.string.app_notify_content), number))
                    .setContentIntent(PendingIntent.getActivity(this, 0, intent, 0))
                    .setAutoCancel(true)
                    .getNotification();
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(R.id.notify, n);
        }
        // Re-armed on success and on failure alike, so a failed query does not end the daily
        // chain.
        scheduleAlarm(this);
        stopSelf();
    }
}
