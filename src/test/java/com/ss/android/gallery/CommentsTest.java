/*
 * Drives the comment flow end to end against the TestServer rule. Comments are seeded through the
 * server API, then the test opens a picture's detail screen, signs in, binds a second platform and
 * posts twice. On the comments screen it checks hot and time order, paging, diggs, burys and a
 * reply, and finally a post made while the first page is still loading. The helpers shown, send
 * and action wrap reading the list, sending from the newest dialog and tapping a quick-action
 * item.
 */
package com.ss.android.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ss.android.common.R;
import com.ss.android.gallery.base.activity.ExhibitionActivity2;
import com.ss.android.gallery.ppmm.activity.MainActivity;
import com.ss.android.sdk.CommentDialog;
import com.ss.android.sdk.activity.CommentActivity;
import com.ss.android.sdk.app.SpipeData;
import com.ss.android.sdk.data.CommentItem;
import com.ss.android.sdk.data.PlatformItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import signin.PlatformSignInActivity;

/** Writing comments on the detail screen and the comments screen: orders, pages, votes, reply. */
@RunWith(RobolectricTestRunner.class)
public class CommentsTest {
    /**
     * The rule supplies the server; pictures().get(0) is the item every comment here goes to.
     */
    @Rule
    public TestServer mServer = new TestServer(3);

    /**
     * Reads TestServer.count(list) positions through getItemAtPosition, so the result is the
     * adapter's CommentItems in display order, copied into a new list.
     */
    static List<CommentItem> shown(ListView list) {
        List<CommentItem> items = new ArrayList<CommentItem>();
        for (int i = 0; i < TestServer.count(list); i++) {
            items.add((CommentItem) list.getItemAtPosition(i));
        }
        return items;
    }

    /**
     * Works on the most recently shown dialog, so a comment dialog must already be open when this
     * is called.
     */
    static void send(String text) {
        CommentDialog dialog = (CommentDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.ss_share_text)).setText(text);
        dialog.findViewById(R.id.ss_share_btn).performClick();
    }

    /** Taps the comment, then the quick action's item: 0 digg, 1 bury, 2 reply. Returns the popup. */
    static PopupWindow action(ListView list, int position, int action) {
        // The child index equals the adapter position only while the list is scrolled to the top,
        // which holds for the short positions used here.
        list.performItemClick(list.getChildAt(position), position, position);
        // The quick action opens as a popup window, found through the application's shadow.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ViewGroup) popup.getContentView().findViewById(R.id.tracks)).getChildAt(action).performClick();
        return popup;
    }

    @Test
    public void postOnDetailThenBrowseVoteAndReplyOnCommentsScreen() throws Exception {
        // 20 comments of another user on the newest picture, the 4th digged by a third user
        String key = mServer.pictures().get(0).getItemKey();
        // login returns a session key, passed as session_key to act as that user.
        String other = TestServer.login("qq_weibo", "other user", "other user");
        for (int i = 0; i < 20; i++) {
            // 20 seeds plus the two comments posted below make 22, so the comments screen shows a
            // first page of 20 and loads the last 2 through "more".
            TestServer.api("/2/data/post_message/", "item", key, "text", "seed " + i, "session_key", other);
        }
        String third = TestServer.login("qq_weibo", "third", "third");
        // Id 4 is the fourth seed, "seed 3"; its one digg puts it first in hot order.
        TestServer.api("/2/data/comment_action/", "comment_id", "4", "action", "digg", "session_key", third);

        MainActivity main = mServer.launch();
        mServer.waitForPictures(main).performItemClick(null, 0, 0);
        ExhibitionActivity2 detail = Robolectric.buildActivity(ExhibitionActivity2.class,
                shadowOf(main).getNextStartedActivity()).setup().get();

        // no session: the comment button signs in through the stand-in, then opens the dialog
        detail.findViewById(R.id.start_comment).performClick();
        // The comment button first started a login; the dialog appears only once this sign-in
        // completes.
        TestServer.signIn(detail);

        final CommentDialog dialog = (CommentDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // a tap on an unbound platform signs in to it, which binds it to the same user
        final View row = ((ViewGroup) dialog.findViewById(R.id.ss_platform_list)).getChildAt(1);
        row.performClick();
        Intent auth = shadowOf(detail).getNextStartedActivity();
        PlatformSignInActivity platform = Robolectric.buildActivity(PlatformSignInActivity.class, auth).create().get();
        // Hands the platform sign-in result back to the detail screen, as the system would when
        // that activity finishes.
        shadowOf(detail).receiveResult(auth, shadowOf(platform).getResultCode(), shadowOf(platform).getResultIntent());
        TestServer.waitFor(() -> ((PlatformItem) row.getTag()).mLogin);
        assertEquals("sina_weibo user", SpipeData.instance().getUserName());
        // Whitespace-only text is refused with a toast and the dialog stays open.
        send("   ");
        assertEquals(detail.getString(R.string.ss_error_empty_content), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        send("first comment");
        // The dialog closes only after the post succeeds, so waiting for that orders the two posts
        // on the server.
        TestServer.waitFor(() -> !dialog.isShowing());
        // The session now exists, so the button opens the dialog directly and no sign-in is
        // needed.
        detail.findViewById(R.id.start_comment).performClick();
        send("second comment");
        TestServer.waitFor(() -> !dialog.isShowing());

        // the page's comment preview opens the comments screen, hot order first
        detail.findViewById(R.id.ss_comment_count).performClick();
        Intent commentsIntent = shadowOf(detail).getNextStartedActivity();
        assertEquals(CommentActivity.class.getName(), commentsIntent.getComponent().getClassName());
        CommentActivity comments = Robolectric.buildActivity(CommentActivity.class, commentsIntent).setup().get();
        final ListView list = (ListView) comments.findViewById(R.id.ss_list);
        // Hot order: "seed 3", the only comment with a digg, comes first, then the two new
        // comments newest first; 20 of the 22 comments make the first page.
        TestServer.waitFor(() -> shown(list).size() == 20);
        assertEquals("seed 3", shown(list).get(0).mContent);
        assertEquals("second comment", shown(list).get(1).mContent);
        assertEquals("first comment", shown(list).get(2).mContent);
        // The next page holds the 2 remaining comments, the last being "seed 0", the oldest seed.
        comments.findViewById(R.id.ss_more).performClick();
        TestServer.waitFor(() -> shown(list).size() == 22);
        assertEquals("seed 0", shown(list).get(21).mContent);

        // by time, newest first
        comments.findViewById(R.id.ss_comment_sort).performClick();
        // Switching the sort reloads from the first page, so the list drops back to 20 items.
        TestServer.waitFor(() -> shown(list).size() == 20);
        assertEquals("second comment", shown(list).get(0).mContent);
        assertEquals("first comment", shown(list).get(1).mContent);

        // digg the first comment: its count rises; a second vote on it is refused
        final CommentItem first = shown(list).get(1);
        action(list, 1, 0);
        // The count rises locally at once; the poll below waits until the server's hot order,
        // asked for a single comment, starts with this one.
        assertEquals(1, first.mDiggCount);
        TestServer.waitFor(() -> TestServer.api("/2/data/comments/", "item", key, "sort", "hot", "offset", "0", "count", "1")
                .getJSONArray("comments").getJSONObject(0).getInt("id") == first.mId);
        // A second digg is not sent: the popup's digg item shows the already-digged text with
        // count 1, and the bury that follows leaves both counts unchanged.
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
        // The reply is the newest comment, so it leads the time-ordered list.
        assertEquals("@other user thanks", shown(list).get(0).mContent);

        // a comment sent while the first page is still loading: time order, and loading is over
        try (ServerSocket silent = TestServer.silence()) {
            CommentActivity again = Robolectric.buildActivity(CommentActivity.class, commentsIntent).setup().get();
            // The new screen's first load connects to the silent socket and gets no answer, so it
            // stays pending.
            Socket load = silent.accept();
            // Once that load has connected, the API host points at the working server again, so
            // the comment post below reaches it.
            System.setProperty("ss.api_host", mServer.server.host());
            again.findViewById(R.id.ss_write_comment).performClick();
            send("while loading");
            final ListView timeOrder = (ListView) again.findViewById(R.id.ss_list);
            // The sent comment alone fills the list; the progress bar is hidden and the sort
            // toggle shown although the load never answered.
            TestServer.waitFor(() -> shown(timeOrder).size() == 1);
            assertEquals(View.GONE, again.findViewById(R.id.top_progress).getVisibility());
            assertEquals(View.VISIBLE, again.findViewById(R.id.ss_comment_sort).getVisibility());
            // Closing the pending connection ends the stalled load before the listening socket is
            // closed.
            load.close();
        }
    }
}
