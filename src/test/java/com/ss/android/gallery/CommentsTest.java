package com.ss.android.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ss.android.common.R;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.gallery.base.activity.ExhibitionActivity2;
import com.ss.android.gallery.ppmm.activity.MainActivity;
import com.ss.android.sdk.CommentDialog;
import com.ss.android.sdk.activity.CommentActivity;
import com.ss.android.sdk.activity.LoginActivity;
import com.ss.android.sdk.app.SpipeData;
import com.ss.android.sdk.data.CommentItem;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import signin.PlatformSignInActivity;

/** Writing comments on the detail screen and the comments screen: orders, pages, votes, reply. */
@RunWith(RobolectricTestRunner.class)
public class CommentsTest {
    TestServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = TestServer.start(3);
    }

    @After
    public void tearDown() throws Exception {
        mServer.stop();
        TestServer.resetApp();
    }

    static JSONObject api(String path, String... keyValues) throws Exception {
        List<BasicNameValuePair> p = new ArrayList<BasicNameValuePair>();
        for (int i = 0; i < keyValues.length; i += 2) {
            p.add(new BasicNameValuePair(keyValues[i], keyValues[i + 1]));
        }
        return SpipeData.callApi(SpipeData.getApiUrl(path), p);
    }

    static String login(String name) throws Exception {
        return api("/2/user/login/", "platform", "qq_weibo", "uid", name, "access_token", "t", "user_name", name)
                .getString("session_key");
    }

    static List<CommentItem> shown(ListView list) {
        List<CommentItem> items = new ArrayList<CommentItem>();
        for (int i = 0; i < list.getCount() - list.getFooterViewsCount(); i++) {
            items.add((CommentItem) list.getItemAtPosition(i));
        }
        return items;
    }

    static void send(String text) {
        CommentDialog dialog = (CommentDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.ss_share_text)).setText(text);
        dialog.findViewById(R.id.ss_share_btn).performClick();
    }

    /** Taps the comment, then the quick action's item: 0 digg, 1 bury, 2 reply. Returns the popup. */
    static PopupWindow action(ListView list, int position, int action) {
        list.performItemClick(list.getChildAt(position), position, position);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ViewGroup) popup.getContentView().findViewById(R.id.tracks)).getChildAt(action).performClick();
        return popup;
    }

    @Test
    public void postOnDetailThenBrowseVoteAndReplyOnCommentsScreen() throws Exception {
        // 20 comments of another user on the newest picture, the 4th digged by a third user
        JSONArray pictures = new JSONObject(NetworkUtils.executeGet(100000, mServer.server.host() + "/pictures/recent?tag=ppmm&count=20"))
                .getJSONArray("data");
        String key = pictures.getJSONObject(0).getString("id") + "ppmm";
        String other = login("other user");
        for (int i = 0; i < 20; i++) {
            api("/2/data/post_message/", "item", key, "text", "seed " + i, "session_key", other);
        }
        api("/2/data/comment_action/", "comment_id", "4", "action", "digg", "session_key", login("third"));

        MainActivity main = mServer.launch();
        mServer.waitForPictures(main).performItemClick(null, 0, 0);
        ExhibitionActivity2 detail = Robolectric.buildActivity(ExhibitionActivity2.class,
                shadowOf(main).getNextStartedActivity()).setup().get();

        // no session: the comment button signs in through the stand-in, then opens the dialog
        detail.findViewById(R.id.start_comment).performClick();
        Intent loginIntent = shadowOf(detail).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), loginIntent.getComponent().getClassName());
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
        ((ViewGroup) login.findViewById(R.id.ss_accounts_container)).getChildAt(0).performClick();
        Intent authIntent = shadowOf(login).getNextStartedActivity();
        PlatformSignInActivity auth = Robolectric.buildActivity(PlatformSignInActivity.class, authIntent).create().get();
        shadowOf(login).receiveResult(authIntent, shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
        TestServer.waitFor(() -> login.isFinishing());
        shadowOf(detail).receiveResult(loginIntent, Activity.RESULT_OK, null);

        final CommentDialog dialog = (CommentDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        send("   ");
        assertEquals(detail.getString(R.string.ss_error_empty_content), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        send("first comment");
        TestServer.waitFor(() -> !dialog.isShowing());
        detail.findViewById(R.id.start_comment).performClick();
        send("second comment");
        TestServer.waitFor(() -> !dialog.isShowing());

        // the page's comment preview opens the comments screen, hot order first
        detail.findViewById(R.id.ss_comment_count).performClick();
        Intent commentsIntent = shadowOf(detail).getNextStartedActivity();
        assertEquals(CommentActivity.class.getName(), commentsIntent.getComponent().getClassName());
        CommentActivity comments = Robolectric.buildActivity(CommentActivity.class, commentsIntent).setup().get();
        final ListView list = (ListView) comments.findViewById(R.id.ss_list);
        TestServer.waitFor(() -> shown(list).size() == 20);
        assertEquals("seed 3", shown(list).get(0).mContent);
        assertEquals("second comment", shown(list).get(1).mContent);
        assertEquals("first comment", shown(list).get(2).mContent);
        comments.findViewById(R.id.ss_more).performClick();
        TestServer.waitFor(() -> shown(list).size() == 22);
        assertEquals("seed 0", shown(list).get(21).mContent);

        // by time, newest first
        comments.findViewById(R.id.ss_comment_sort).performClick();
        TestServer.waitFor(() -> shown(list).size() == 20);
        assertEquals("second comment", shown(list).get(0).mContent);
        assertEquals("first comment", shown(list).get(1).mContent);

        // digg the first comment: its count rises; a second vote on it is refused
        final CommentItem first = shown(list).get(1);
        action(list, 1, 0);
        assertEquals(1, first.mDiggCount);
        TestServer.waitFor(() -> api("/2/data/comments/", "item", key, "sort", "hot", "offset", "0", "count", "1")
                .getJSONArray("comments").getJSONObject(0).getInt("id") == first.mId);
        PopupWindow popup = action(list, 1, 0);
        assertEquals(comments.getString(R.string.ss_action_digg_exist, 1),
                ((TextView) ((ViewGroup) popup.getContentView().findViewById(R.id.tracks)).getChildAt(0)).getText().toString());
        action(list, 1, 1);
        assertEquals(1, first.mDiggCount);
        assertEquals(0, first.mBuryCount);

        // reply to the other user: the dialog starts with "@name"
        action(list, 2, 2);
        final CommentDialog reply = (CommentDialog) ShadowDialog.getLatestDialog();
        EditText text = (EditText) reply.findViewById(R.id.ss_share_text);
        assertEquals("@other user", text.getText().toString().trim());
        text.append(" thanks");
        reply.findViewById(R.id.ss_share_btn).performClick();
        TestServer.waitFor(() -> !reply.isShowing());
        assertEquals("@other user thanks", shown(list).get(0).mContent);
    }
}
