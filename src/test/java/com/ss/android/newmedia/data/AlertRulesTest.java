/*
 * Checks when an Alert counts as valid, and how an AppNotice schedules its alarm, posts its
 * notification and acts on a click, using Robolectric's shadow alarm and notification managers.
 * alert() parses JSON into an Alert. start() runs NotifyService on one intent, as the system would
 * when an alarm or click fires.
 */
package com.ss.android.newmedia.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ss.android.newmedia.NotifyService;
import com.ss.android.newmedia.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Which alerts may show, and when notices come and what their intents do */
@RunWith(RobolectricTestRunner.class)
public class AlertRulesTest {
    final Context mApp = RuntimeEnvironment.getApplication();

    static Alert alert(String json) throws Exception {
        return Alert.parse(new JSONObject(json));
    }

    /**
     * Creates the service and delivers the intent with flags 0 and start id 1.
     */
    static void start(Intent intent) {
        Robolectric.buildService(NotifyService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void alertOpensAnAppOrAUrlUntilItExpires() throws Exception {
        long future = System.currentTimeMillis() / 1000 + 3600;
        // expire_time is in seconds, here an hour ahead. An alert with a package is valid; one
        // with only a message is not.
        assertTrue(alert("{message:'m',package:'com.example.cars',expire_time:" + future + "}").isValid());
        assertFalse(alert("{message:'m'}").isValid());
    }

    @Test
    public void noticeAlarmComesAtItsDayTimeAndAnExpiredOnePostsNothingThoughItsClickStillActs() throws Exception {
        AlarmManager am = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        long now = System.currentTimeMillis();
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String past = fmt.format(new Date(now - 1000));
        // A notice whose fixed time is a second in the past schedules no alarm.
        AppNotice.parse(new JSONObject("{id:1,content:'c',time:'" + past + "'}")).setAlarm(mApp, am, now, now, fmt);
        assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());

        // day_time is 60 seconds. expire_time 1 lies long in the past, in seconds.
        AppNotice expired = AppNotice.parse(new JSONObject("{id:2,content:'c',action_url:'http://a.example/',day_time:60,expire_time:1}"));
        expired.setAlarm(mApp, am, now, now - 1000, fmt);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        // Consistent with day_time counted from the fourth argument of setAlarm: (now - 1000) + 60
        // * 1000 = now + 59000.
        assertEquals(now + 59000, alarm.triggerAtTime);
        // Neither the expired notice's own alarm nor an alarm uri for id 3 posts a notification.
        start(shadowOf(alarm.operation).getSavedIntent());
        start(new Intent(mApp, NotifyService.class).setData(Uri.parse("sample://app.example/alarm/3")));
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

        // Shown before it expired, the notice's click still opens its url.
        expired.showNotification(mApp, nm);
        // The notification is tagged with the notice id "2". Running its click intent through the
        // service starts an activity on the action url.
        start(shadowOf(shadowOf(nm).getNotification("2", R.id.notify_app_notice).contentIntent).getSavedIntent());
        assertEquals("http://a.example/", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }
}
