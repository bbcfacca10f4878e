/*
 * Drives the main activity's recent and hot tabs under Robolectric against a TestServer rule that
 * holds 25 pictures. The tests cover paging, the new-pictures badge and pull-to-refresh, the hot
 * tab's week and month switch, and listing from storage with no network. Each test starts from the
 * activity that setUp launches through the rule. It then polls with waitFor until a list reaches
 * an expected row count, and only then asserts on the item descriptions. The list is newest first,
 * so picture0 leads the first recent page.
 */
package com.ss.android.gallery;

import static com.ss.android.gallery.TestServer.count;
import static com.ss.android.gallery.TestServer.list;
import static com.ss.android.gallery.TestServer.tab;
import static com.ss.android.gallery.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ss.android.gallery.base.R;
import com.ss.android.gallery.base.data.PictureRef;
import com.ss.android.gallery.ppmm.activity.MainActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The recent and hot tabs against the stand-in server's folder of 25 pictures, one a day. */
@RunWith(RobolectricTestRunner.class)
public class PictureListsTest {
    /**
     * JUnit runs this rule around every test, so each test gets its own server; the argument
     * matches the class comment's folder of 25 pictures.
     */
    @Rule
    public TestServer mServer = new TestServer(25);
    /**
     * Reassigned by the offline test after restart, so the list helpers then look up tabs in the
     * new activity.
     */
    MainActivity mActivity;

    @Before
    public void setUp() throws Exception {
        // Every test therefore begins with the app already started against the server.
        mActivity = mServer.launch();
    }

    static String desc(ListView list, int position) {
        // The tests identify pictures by this description, for example picture0 for the newest of
        // the initial set.
        return ((PictureRef) list.getItemAtPosition(position)).mItem.mDesc;
    }

    ListView recentList() throws Exception {
        final ListView list = list(tab(mActivity, "recent"));
        // Exactly 20 rows is the first page; with 25 pictures the other 5 are fetched only when
        // the end of the list is reached.
        waitFor(() -> count(list) == 20);
        return list;
    }

    @Test
    public void recentTabShowsNewestTwentyAndScrollingToTheEndLoadsNextPage() throws Exception {
        final ListView list = recentList();
        assertEquals("picture0", desc(list, 0));
        assertEquals("picture19", desc(list, 19));
        // Selecting index 19, the last loaded row, reaches the end of the list and fetches the
        // next page, so the count grows from 20 to 25.
        list.setSelection(19);
        waitFor(() -> count(list) == 25);
        assertEquals("picture24", desc(list, 24));
    }

    @Test
    public void badgeCountsNewPicturesAndPullFetchesThem() throws Exception {
        final ListView list = recentList();
        long now = System.currentTimeMillis();
        // Times now, now minus 1 s and now minus 2 s are newer than every initial picture, so all
        // three sort above picture0.
        for (int i = 0; i < 3; i++)
            mServer.addPicture("ppmm", now - i * 1000);
        // the recent tab's indicator is the first
        final TextView badge = (TextView) mActivity.findViewById(R.id.indicator_number);
        // asked again now and then: an answer to the launch's own query may still come in last
        final int[] tries = {0};
        waitFor(() -> {
            // The counter lives in an array so the lambda can change it; polls 0, 25, 50 and so on
            // each ask again for tab 0's count.
            if (tries[0]++ % 25 == 0)
                mActivity.queryNumber(0);
            return badge.getVisibility() == View.VISIBLE && badge.getText().toString().equals("3");
        });

        // The gesture goes to the list's parent, the view that handles the pull.
        pull((View) list.getParent());
        final TextView notify = (TextView) tab(mActivity, "recent").getView().findViewById(R.id.notify);
        // The update message is formatted with 3, the number of pictures just added.
        final String text = String.format(mActivity.getString(R.string.pattern_update), 3);
        waitFor(() -> text.equals(notify.getText().toString()));
        // The newest added picture leads and the old first picture moves down by three to index 3,
        // while the list is still cut to the first page of 20; the pull also hides the badge.
        assertEquals("picture25", desc(list, 0));
        assertEquals("picture0", desc(list, 3));
        assertEquals(20, count(list));
        assertEquals(View.GONE, badge.getVisibility());
    }

    static void pull(View view) {
        // All four events share t as their down time and are spaced 10 ms apart at x 100: down at
        // y 10, moves to 200 and 400, up at 400, a 390-pixel drag downward.
        long t = SystemClock.uptimeMillis();
        int[] ys = {10, 200, 400, 400};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < ys.length; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, actions[i], 100, ys[i], 0));
    }

    @Test
    public void hotTabSwitchesFromWeekToMonth() throws Exception {
        final ListView list = hotList();
        View hot = tab(mActivity, "hot").getView();
        // A click on the title opens a popup window; its month item is then clicked through
        // Robolectric's record of the latest popup.
        hot.findViewById(R.id.title_layout).performClick();
        shadowOf(mActivity.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.hot_month).performClick();
        // The month view lists all 25 pictures, where the week view lists 7.
        waitFor(() -> count(list) == 25);
        assertEquals(mActivity.getString(R.string.title_hot_month),
                ((TextView) hot.findViewById(R.id.title)).getText().toString());
    }

    ListView hotList() throws Exception {
        final ListView list = list(tab(mActivity, "hot"));
        // Seven rows is the week's share of the folder's one picture a day.
        waitFor(() -> count(list) == 7);
        return list;
    }

    @Test
    public void withoutNetworkTheStoredPicturesAreListed() throws Exception {
        // Both tabs are loaded first so their pictures are stored before the server stops.
        recentList();
        hotList();
        mServer.stop();
        ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info and the server stopped, the restarted app must start from
        // its stored pictures.
        shadowOf(cm).setActiveNetworkInfo(null);
        mActivity = mServer.restart();
        // The restart shows a toast saying the stored pictures are being used.
        assertEquals(mActivity.getString(R.string.tip_for_starting_local_cache_at_startup), ShadowToast.getTextOfLatestToast());
        assertEquals("picture0", desc(recentList(), 0));
        assertEquals("picture0", desc(hotList(), 0));
    }
}
