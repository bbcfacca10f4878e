/*
 * Exercises the favourites tab against the TestServer rule. The server first holds two favourites
 * for a sina_weibo account while the device has none. The test favours a picture locally, syncs
 * through login and then checks the account entry on the more tab, before and after logout.
 */
package com.ss.android.gallery;

import static com.ss.android.gallery.TestServer.count;
import static com.ss.android.gallery.TestServer.list;
import static com.ss.android.gallery.TestServer.tab;
import static com.ss.android.gallery.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.ss.android.common.R;
import com.ss.android.gallery.base.activity.ExhibitionActivity2;
import com.ss.android.gallery.base.data.Picture;
import com.ss.android.gallery.base.db.PictureDBManager;
import com.ss.android.gallery.ppmm.activity.MainActivity;
import com.ss.android.sdk.activity.AccountActivity;
import com.ss.android.sdk.activity.LoginActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The favor tab, its sync through a login, and the account entry of the more tab. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {
    @Rule
    public TestServer mServer = new TestServer(3);
    /**
     * Application context, used for the local picture database and to format expected strings.
     */
    final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * Assumes the view is a TextView.
     */
    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void favorSyncThroughLoginThenLogout() throws Exception {
        // The server holds the 2nd and 3rd picture as favorites of the sign-in stand-in's weibo account.
        String session = TestServer.login("sina_weibo", "sina_weibo_10001", "sina_weibo user");
        // subList(1, 3) covers the 2nd and 3rd pictures, two favourites in all, none of them the
        // newest picture that is favoured locally.
        for (Picture picture : mServer.pictures().subList(1, 3)) {
            TestServer.api("/2/data/item_action/", "session_key", session, "action", "favorite", "tag", "ppmm",
                    "item_id", String.valueOf(picture.mId));
        }
        MainActivity activity = mServer.launch();
        final Fragment favor = tab(activity, "favor");
        // Before anything is favoured locally the tab shows its empty view.
        waitFor(() -> favor.getView().findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);

        // favor the newest picture on its detail screen
        tab(activity, "recent");
        mServer.waitForPictures(activity).performItemClick(null, 0, 0);
        Intent detailIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExhibitionActivity2.class.getName(), detailIntent.getComponent().getClassName());
        ExhibitionActivity2 detail = Robolectric.buildActivity(ExhibitionActivity2.class, detailIntent).setup().get();
        detail.findViewById(R.id.favor).performClick();
        detail.finish();
        // The favour is stored asynchronously, so the test waits until the local database lists a
        // favoured "ppmm" picture.
        waitFor(() -> !PictureDBManager.getInstance(mContext).queryByFavor("ppmm", true).isEmpty());

        final Fragment favorTab = tab(activity, "favor");
        waitFor(() -> count(list(favorTab)) == 1);
        assertEquals(View.GONE, favorTab.getView().findViewById(R.id.empty_view).getVisibility());

        // no session: sync opens login; the stand-in platform signs in
        final View sync = favorTab.getView().findViewById(R.id.sync_favor);
        sync.performClick();
        // Sync needs a session, so the click started a login that signIn completes.
        TestServer.signIn(activity);

        final TextView notify = (TextView) favorTab.getView().findViewById(R.id.notify);
        // The server's two favourites are new to the device, so the hint counts 2 and the list
        // grows from 1 to 3.
        waitFor(() -> text(notify).equals(mContext.getString(R.string.fav_hint_sync_number, 2)));
        waitFor(() -> count(list(favorTab)) == 3);
        // A second sync finds nothing new and shows the "none" hint.
        sync.performClick();
        waitFor(() -> text(notify).equals(mContext.getString(R.string.fav_hint_sync_none)));

        // the more tab names the user; logging out there makes its entry ask for login again
        Fragment more = tab(activity, "more");
        final View entry = more.getView().findViewById(R.id.account_entry);
        // The entry shows the name of the signed-in user.
        assertEquals("sina_weibo user", text(entry));
        more.getView().findViewById(R.id.account).performClick();
        Intent accountIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AccountActivity.class.getName(), accountIntent.getComponent().getClassName());
        final AccountActivity account = Robolectric.buildActivity(AccountActivity.class, accountIntent).setup().get();
        assertEquals("sina_weibo user", text(account.findViewById(R.id.username)));
        account.findViewById(R.id.logout).performClick();
        // Logout asks for confirmation first; the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> account.isFinishing());
        // After logout the entry falls back to the login prompt, and tapping it opens
        // LoginActivity instead of the account screen.
        assertEquals(mContext.getString(R.string.ss_click_to_login), text(entry));
        more.getView().findViewById(R.id.account).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
