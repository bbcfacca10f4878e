/*
 * Starts the app through a TestServer rule with three pictures and checks the four tab labels, the
 * default recent tab, the recommend dot, the exit confirmation, and that the last recommend string
 * survives a restart after the banners are gone. A second test sets Robolectric's clock to now and
 * writes six alert files, then checks when the alert and notice kinds show. Only the in-time alert
 * with a message pops up after its latency, and only this app's notice gets an alarm; running
 * NotifyService with that alarm posts a notification whose click opens its URL.
 */
package com.ss.android.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.ss.android.common.R;
import com.ss.android.gallery.ppmm.activity.MainActivity;
import com.ss.android.newmedia.BaseAppData;
import com.ss.android.newmedia.NotifyService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystem;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** The app from its launcher to the four main tabs, what it keeps for the next start, alerts. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule
    public TestServer mServer = new TestServer(3);
    final Application mApp = RuntimeEnvironment.getApplication();

    /**
     * Tab tags in indicator order; labels and StartApp both index into this array.
     */
    static final String[] TABS = {"recent", "hot", "favor", "more"};

    /** The label on each tab's indicator (Robolectric's TabHost keeps the indicators in its tab specs). */
    static String[] labels(MainActivity activity) {
        TabHost host = (TabHost) activity.findViewById(android.R.id.tabhost);
        String[] labels = new String[TABS.length];
        for (int i = 0; i < labels.length; i++) {
            // The indicator view is taken from each tab spec's shadow and its title is read.
            View indicator = shadowOf(shadowOf(host).getSpecByTag(TABS[i])).getIndicatorAsView();
            labels[i] = ((TextView) indicator.findViewById(R.id.indicator_title)).getText().toString();
        }
        return labels;
    }

    @Test
    public void launcherShowsFourTabsAndSecondStartFindsSavedSettings() throws Exception {
        // One car banner, so the first start sees a recommendation it has not seen before.
        mServer.write("banners/banners.json", "{\"banners\":[{\"name\":\"car\",\"verbose_name\":\"Cars\",\"action\":\"api\","
                + "\"action_urls\":[\"/2/data/car\"]}]}");
        final MainActivity activity = mServer.launch();
        assertEquals("[Recent, Hot, Favorites, More]", Arrays.toString(labels(activity)));
        TabHost host = (TabHost) activity.findViewById(android.R.id.tabhost);
        assertEquals("recent", host.getCurrentTabTag());
        View recent = activity.getSupportFragmentManager().findFragmentByTag("recent").getView();
        // The recent tab is the one shown after launch.
        assertTrue(recent.isShown());
        // The server's recommendations are new: the recent tab marks them.
        TestServer.waitFor(() -> recent.findViewById(R.id.recommend_new).getVisibility() == View.VISIBLE);
        // The received banner list is kept as a string that contains the banner's name.
        String recommend = BaseAppData.inst().getLastRecommendStr();
        assertTrue(recommend.contains("car"));

        // Back asks first; cancel stays.
        activity.onBackPressed();
        // Back opens the exit confirmation; the negative button closes it and the activity keeps
        // running.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.info_confirm_to_exit), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(activity.isFinishing());

        // No banners any more: what the second start knows comes from app_setting.
        new File(mServer.folder, "banners/banners.json").delete();
        // The restart finds the same recommend string although the server no longer serves
        // banners.
        MainActivity second = mServer.restart();
        assertEquals(recommend, BaseAppData.inst().getLastRecommendStr());
        assertEquals("recent", ((TabHost) second.findViewById(android.R.id.tabhost)).getCurrentTabTag());
    }

    /** Runs the alerts on Robolectric's clock, set to the time now. */
    @Test
    @Config(instrumentedPackages = "com.ss.android.newmedia")
    public void serverAlertShowsAfterItsLatencyAndNoticeAtItsTime() throws Exception {
        // Robolectric's clock would otherwise not match the wall clock that the alert times are
        // written in.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The notice time is one minute ahead, formatted to the second.
        String at = fmt.format(new Date(ShadowSystem.currentTimeMillis() + 60000));
        // The server lists the later alert first; the expired one and the one without a message never show.
        mServer.write("alert/a.properties", "kind=alert\nmessage=Try the bike gallery\naction_url=http://bikes.example/\nlatency=120\n");
        mServer.write("alert/b.properties", "kind=alert\nmessage=Try the car gallery\naction_url=http://cars.example/\nlatency=60\n");
        mServer.write("alert/c.properties", "kind=alert\nmessage=Old\naction_url=http://old.example/\nlatency=10\nexpire_time=1\n");
        mServer.write("alert/d.properties", "kind=alert\naction_url=http://empty.example/\nlatency=20\n");
        mServer.write("alert/e.properties", "kind=notice\napp_name=ppmm_gallery\ntitle=Weekend\ncontent=New pictures\n"
                + "action_url=http://weekend.example/\ntime=" + at + "\n");
        // This notice names another app_name, so no alarm is set for it.
        mServer.write("alert/f.properties", "kind=notice\napp_name=other_app\ncontent=Not for us\ntime=" + at + "\n");
        mServer.launch();
        // The latency count starts from here, just after the launch.
        long resumed = SystemClock.uptimeMillis();

        // The notice's alarm (one: the other app's is not ours) is set for its time.
        AlarmManager am = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
        final List<ShadowAlarmManager.ScheduledAlarm> notices = new ArrayList<ShadowAlarmManager.ScheduledAlarm>();
        // Notice alarms are told apart by the data set on their intent; the list is rebuilt on
        // each poll until one appears.
        TestServer.waitFor(() -> {
            notices.clear();
            for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms())
                if (shadowOf(a.operation).getSavedIntent().getData() != null)
                    notices.add(a);
            return !notices.isEmpty();
        });
        assertEquals(1, notices.size());
        // The alarm fires at the parsed time, which has whole seconds, just as the written text
        // does.
        assertEquals(fmt.parse(at).getTime(), notices.get(0).triggerAtTime);

        // The alert of latency 60 shows once the app has been in use a minute, not before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(resumed + 59000 - SystemClock.uptimeMillis()));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Try the car gallery", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posted, which starts the view intent.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://cars.example/", shadowOf(mApp).getNextStartedActivity().getDataString());

        // Its alarm fires: the notice shows in the status bar, and its click opens its url.
        Intent alarm = shadowOf(notices.get(0).operation).getSavedIntent();
        // Starting NotifyService with the alarm's intent stands in for the alarm going off.
        Robolectric.buildService(NotifyService.class, alarm).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification("5", R.id.notify_app_notice);
        assertNotNull(n);
        assertEquals("Weekend", shadowOf(n).getContentTitle().toString());
        // The notification's content intent also goes through NotifyService, which opens the
        // notice's URL.
        Robolectric.buildService(NotifyService.class, shadowOf(n.contentIntent).getSavedIntent()).create().startCommand(0, 2);
        assertEquals("http://weekend.example/", shadowOf(mApp).getNextStartedActivity().getDataString());
    }
}
