package com.ss.android.gallery;

import static com.ss.android.gallery.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.ss.android.common.R;
import com.ss.android.common.pulltorefresh.PullToRefreshListView;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.gallery.base.activity.ExhibitionActivity2;
import com.ss.android.gallery.base.db.PictureDBManager;
import com.ss.android.gallery.ppmm.activity.MainActivity;
import com.ss.android.sdk.activity.AccountActivity;
import com.ss.android.sdk.activity.LoginActivity;
import com.ss.android.sdk.app.SpipeData;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import signin.PlatformSignInActivity;

/** The favor tab, its sync through a login, and the account entry of the more tab. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {
    TestServer mServer;
    Context mContext;

    @Before
    public void setUp() throws Exception {
        mServer = TestServer.start(3);
        mContext = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        mServer.stop();
        TestServer.resetApp();
    }

    /** The server holds the 2nd and 3rd picture as favorites of the sign-in stand-in's weibo account. */
    void favorOnServer() throws Exception {
        List<BasicNameValuePair> p = new ArrayList<BasicNameValuePair>();
        p.add(new BasicNameValuePair("platform", "sina_weibo"));
        p.add(new BasicNameValuePair("uid", "sina_weibo_10001"));
        p.add(new BasicNameValuePair("access_token", "t"));
        p.add(new BasicNameValuePair("user_name", "sina_weibo user"));
        String session = SpipeData.callApi(SpipeData.getApiUrl("/2/user/login/"), p).getString("session_key");
        JSONArray pictures = new JSONObject(NetworkUtils.executeGet(100000,
                mServer.server.host() + "/pictures/recent?tag=ppmm&count=20")).getJSONArray("data");
        for (int i = 1; i < 3; i++) {
            p.clear();
            p.add(new BasicNameValuePair("session_key", session));
            p.add(new BasicNameValuePair("action", "favorite"));
            p.add(new BasicNameValuePair("tag", "ppmm"));
            p.add(new BasicNameValuePair("item_id", pictures.getJSONObject(i).getString("id")));
            SpipeData.callApi(SpipeData.getApiUrl("/2/data/item_action/"), p);
        }
    }

    static Fragment tab(MainActivity activity, String tag) {
        ((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
        activity.getSupportFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    static ListView list(Fragment fragment) {
        return ((PullToRefreshListView) fragment.getView().findViewById(R.id.list0)).getAdapterView();
    }

    static int shown(Fragment fragment) {
        ListView list = list(fragment);
        return list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void favorSyncThroughLoginThenLogout() throws Exception {
        favorOnServer();
        MainActivity activity = mServer.launch();
        final Fragment favor = tab(activity, "favor");
        waitFor(() -> favor.getView().findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);

        // favor the newest picture on its detail screen
        Fragment recent = tab(activity, "recent");
        mServer.waitForPictures(activity);
        list(recent).performItemClick(null, 0, 0);
        Intent detailIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExhibitionActivity2.class.getName(), detailIntent.getComponent().getClassName());
        ExhibitionActivity2 detail = Robolectric.buildActivity(ExhibitionActivity2.class, detailIntent).setup().get();
        detail.findViewById(R.id.favor).performClick();
        detail.finish();
        waitFor(() -> !PictureDBManager.getInstance(mContext).queryByFavor("ppmm", true).isEmpty());

        final Fragment favorTab = tab(activity, "favor");
        waitFor(() -> shown(favorTab) == 1);
        assertEquals(View.GONE, favorTab.getView().findViewById(R.id.empty_view).getVisibility());

        // no session: sync opens login; the stand-in platform signs in
        final View sync = favorTab.getView().findViewById(R.id.sync_favor);
        sync.performClick();
        Intent loginIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), loginIntent.getComponent().getClassName());
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
        ((ViewGroup) login.findViewById(R.id.ss_accounts_container)).getChildAt(0).performClick();
        Intent authIntent = shadowOf(login).getNextStartedActivity();
        PlatformSignInActivity auth = Robolectric.buildActivity(PlatformSignInActivity.class, authIntent).create().get();
        shadowOf(login).receiveResult(authIntent, shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
        waitFor(() -> login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        shadowOf(activity).receiveResult(loginIntent, Activity.RESULT_OK, null);

        final TextView notify = (TextView) favorTab.getView().findViewById(R.id.notify);
        waitFor(() -> text(notify).equals(mContext.getString(R.string.fav_hint_sync_number, 2)));
        waitFor(() -> shown(favorTab) == 3);
        sync.performClick();
        waitFor(() -> text(notify).equals(mContext.getString(R.string.fav_hint_sync_none)));

        // the more tab names the user; logging out there makes its entry ask for login again
        Fragment more = tab(activity, "more");
        final View entry = more.getView().findViewById(R.id.account_entry);
        assertEquals("sina_weibo user", text(entry));
        more.getView().findViewById(R.id.account).performClick();
        Intent accountIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AccountActivity.class.getName(), accountIntent.getComponent().getClassName());
        final AccountActivity account = Robolectric.buildActivity(AccountActivity.class, accountIntent).setup().get();
        assertEquals("sina_weibo user", text(account.findViewById(R.id.username)));
        account.findViewById(R.id.logout).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> account.isFinishing());
        assertEquals(mContext.getString(R.string.ss_click_to_login), text(entry));
        more.getView().findViewById(R.id.account).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
