/*
 * Exercises the main activity's more tab: cache size and clearing, the notify box and download
 * count kept across a restart, the update check and APK download, and feedback with its answer.
 * The TestServer starts with no pictures; each test adds pictures or writes version.properties and
 * feedback.txt itself. Helpers read texts from the BaseSettingFragment's views and the latest
 * AlertDialog that Robolectric recorded. checkUpdate notes the dialog showing before the click and
 * polls until a different dialog shows a message other than the checking one, so it returns the
 * result rather than the progress dialog.
 */
package com.ss.android.gallery;

import static com.ss.android.gallery.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.ss.android.common.R;
import com.ss.android.common.update.UpdateHelper;
import com.ss.android.gallery.base.activity.BaseSettingFragment;
import com.ss.android.gallery.ppmm.activity.MainActivity;
import com.ss.android.newmedia.feedback.FeedbackActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;

/** The more tab: cache size, notify box and download count, update check, feedback. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Rule
    public TestServer mServer = new TestServer(0);
    /**
     * The application context, used for strings and system services.
     */
    final Context mContext = RuntimeEnvironment.getApplication();

    static BaseSettingFragment openMoreTab(MainActivity activity) {
        // tab returns the tab's fragment, which for more is a BaseSettingFragment.
        return (BaseSettingFragment) TestServer.tab(activity, "more");
    }

    static String text(BaseSettingFragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message(AlertDialog dialog) {
        // String.valueOf turns a null message into the text null instead of throwing, so polling
        // on it does not fail.
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    @Test
    public void cacheSizeGrowsWithPicturesAndClearsToZero() throws Exception {
        MainActivity activity = mServer.launch();
        final BaseSettingFragment more = openMoreTab(activity);
        // The empty cache is formatted as 0B.
        final String empty = mContext.getString(R.string.cache_size_fmt, "0B");
        waitFor(() -> text(more, R.id.cache_size).equals(empty));

        for (int i = 0; i < 5; i++) {
            // Five pictures, one a day going back from now.
            mServer.addPicture("ppmm", System.currentTimeMillis() - i * TestServer.DAY);
        }
        TestServer.tab(activity, "recent");
        TabHost tabs = (TabHost) activity.findViewById(android.R.id.tabhost);
        // A click on the indicator of the current recent tab refreshes its list.
        ArrayList<View> titles = new ArrayList<View>();
        // The indicator is found by its label text, and the click goes to the label's parent view.
        tabs.findViewsWithText(titles, mContext.getString(R.string.main_tab_recent), View.FIND_VIEWS_WITH_TEXT);
        ((View) titles.get(0).getParent()).performClick();
        // Waiting for the pictures to load fills the cache, so the size is no longer the empty
        // text.
        mServer.waitForPictures(activity);
        openMoreTab(activity);
        assertFalse(text(more, R.id.cache_size).equals(empty));

        more.getView().findViewById(R.id.clear).performClick();
        // Clearing asks for confirmation; the positive button clears, and the size polls back to
        // 0B.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> text(more, R.id.cache_size).equals(empty));
    }

    @Test
    public void notifyBoxAndDownloadCountSurviveRestart() throws Exception {
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        MainActivity activity = mServer.launch();
        // On by default: the alarm is set for the next 20:00 (slot 40).
        Calendar at = Calendar.getInstance();
        // The next alarm's trigger time is read as a local calendar time: hour 20, minute 0, and
        // later than now.
        at.setTimeInMillis(shadowOf(am).getNextScheduledAlarm().triggerAtTime);
        assertEquals(20, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));
        assertTrue(at.getTimeInMillis() > System.currentTimeMillis());

        BaseSettingFragment more = openMoreTab(activity);
        ((CheckBox) more.getView().findViewById(R.id.checkbox_notify)).setChecked(false);
        more.getView().findViewById(R.id.download).performClick();
        // Choosing item 4 in the download dialog shows 100 as the count.
        shadowOf(dialog()).clickOnItem(4);
        assertEquals("100", text(more, R.id.download_number));
        TestServer.tab(activity, "recent");
        assertNull(shadowOf(am).getNextScheduledAlarm());

        // Both the unchecked box and the count of 100 must come back after a restart.
        activity = mServer.restart();
        more = openMoreTab(activity);
        assertFalse(((CheckBox) more.getView().findViewById(R.id.checkbox_notify)).isChecked());
        assertEquals("100", text(more, R.id.download_number));
    }

    void writeVersion(int code) throws Exception {
        // version_name is 1. followed by code minus 1, so code 2 gives 1.1; whats_new holds
        // backslash-n escapes and extra spaces, and the expected notes show lines trimmed and the
        // blank line dropped.
        mServer.write("version.properties", "version_code=" + code + "\nversion_name=1." + (code - 1)
                + "\nwhats_new=  faster lists\\n\\n  new gifs  \n");
    }

    AlertDialog checkUpdate(BaseSettingFragment more) throws Exception {
        // The dialog from before the click is recorded so the poll can tell a new dialog from it.
        final AlertDialog checking = dialog();
        more.getView().findViewById(R.id.update).performClick();
        waitFor(() -> dialog() != checking && dialog() != null && !message(dialog()).equals(
                mContext.getString(R.string.checking_update)));
        return dialog();
    }

    @Test
    public void newerVersionShowsNotesAndDownloadsApk() throws Exception {
        // Code 2 is newer than the app, as writeVersion(1) in the next test gives no update.
        writeVersion(2);
        byte[] apk = new byte[100000];
        // The last byte marks the file, so reading 7 at index 99999 shows the whole 100000 bytes
        // arrived.
        apk[99999] = 7;
        Files.write(new File(mServer.folder, "update.apk").toPath(), apk);
        BaseSettingFragment more = openMoreTab(mServer.launch());

        AlertDialog notes = checkUpdate(more);
        assertEquals("faster lists\nnew gifs", message(notes));
        notes.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        final UpdateHelper helper = UpdateHelper.getInstance();
        // Both conditions are needed: the APK is set and the download has finished.
        waitFor(() -> helper.getUpdateReadyApk() != null && !helper.isUpdating());
        File file = helper.getUpdateReadyApk();
        assertEquals(7, Files.readAllBytes(file.toPath())[99999]);
        NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // The download-ok notification's content intent hands the APK to the package installer.
        Notification ready = shadowOf(nm).getNotification(R.id.ssl_notify_download_ok);
        Intent install = shadowOf(ready.contentIntent).getSavedIntent();
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void sameVersionSaysNoneAndStoppedServerSaysNetworkError() throws Exception {
        writeVersion(1);
        BaseSettingFragment more = openMoreTab(mServer.launch());
        // the app closed while a check runs: the answer that comes after is dropped
        more.getView().findViewById(R.id.update).performClick();
        more = openMoreTab(mServer.restart());
        // On the restarted app a fresh check with the same version code says there is no update.
        assertEquals(mContext.getString(R.string.no_update_version), message(checkUpdate(more)));

        mServer.stop();
        // With the server stopped the check ends in the network error message.
        assertEquals(mContext.getString(R.string.network_error), message(checkUpdate(more)));
    }

    @Test
    public void feedbackReachesServerAndListsAnswer() throws Exception {
        MainActivity activity = mServer.launch();
        openMoreTab(activity).getView().findViewById(R.id.feedback).performClick();
        // The feedback button starts FeedbackActivity, built from that intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), intent.getComponent().getClassName());
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();

        ((TextView) feedback.findViewById(R.id.feedback_input_text)).setText("more cats please");
        feedback.findViewById(R.id.feedback_send_button).performClick();
        final ListView sent = (ListView) feedback.findViewById(android.R.id.list);
        // Sending lists the message as the only item and empties the input box.
        waitFor(() -> sent.getAdapter().getCount() == 1);
        assertEquals("", ((TextView) feedback.findViewById(R.id.feedback_input_text)).getText().toString());
        assertEquals("more cats please", item(sent, 0));

        // an answer written for the server is listed after the message
        mServer.write("feedback.txt", "Cats are on their way.\n");
        feedback = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
        final ListView answered = (ListView) feedback.findViewById(android.R.id.list);
        waitFor(() -> answered.getAdapter().getCount() == 2);
        assertEquals("more cats please", item(answered, 0));
        assertEquals("Cats are on their way.", item(answered, 1));
    }

    static String item(ListView list, int position) {
        // getView with a null convertView inflates a new row, so this works whether or not the row
        // is on screen.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.feedback_item_text)).getText().toString();
    }
}
