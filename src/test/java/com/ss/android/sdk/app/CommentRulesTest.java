package com.ss.android.sdk.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ss.android.gallery.base.data.Picture;
import com.ss.android.sdk.data.CommentItem;
import com.ss.android.sdk.data.CommentQueryObj;

import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/** The server's comment rules as the app's threads meet them: who may post what, and votes. */
@RunWith(RobolectricTestRunner.class)
public class CommentRulesTest {
    StandInServer mServer;
    Picture mPicture = new Picture();
    final List<Message> mMessages = new ArrayList<Message>();
    final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            mMessages.add(Message.obtain(msg));
        }
    };

    @Before
    public void setUp() throws Exception {
        mServer = StandInServer.start(new File(System.getProperty("java.io.tmpdir")), 0);
        SpipeData.instance().mSessionKey = null;
        System.setProperty("ss.api_host", mServer.host());
        mPicture.mId = 7;
        mPicture.mTag = "beauty";
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    void login(String uid) throws Exception {
        List<BasicNameValuePair> p = new ArrayList<BasicNameValuePair>();
        p.add(new BasicNameValuePair("platform", "sina_weibo"));
        p.add(new BasicNameValuePair("uid", uid));
        p.add(new BasicNameValuePair("access_token", "t" + uid));
        p.add(new BasicNameValuePair("user_name", "user " + uid));
        SpipeData.instance().mSessionKey = SpipeData.callApi(SpipeData.getApiUrl("/2/user/login/"), p).getString("session_key");
    }

    Message run(Thread thread) throws Exception {
        mMessages.clear();
        thread.start();
        thread.join();
        shadowOf(Looper.getMainLooper()).idle();
        return mMessages.get(0);
    }

    Message post(String text) throws Exception {
        return run(new PostMessageThread(RuntimeEnvironment.getApplication(), mHandler, new ArrayList<String>(), text, mPicture));
    }

    CommentQueryObj list(boolean hot) throws Exception {
        CommentQueryObj query = new CommentQueryObj(1, mPicture.getItemKey(), hot, 0, 20);
        assertEquals(CommentsThread.MSG_OK, run(new CommentsThread(RuntimeEnvironment.getApplication(), mHandler, query)).what);
        return query;
    }

    int vote(String action, CommentItem item) throws Exception {
        return run(new CommentActionThread(RuntimeEnvironment.getApplication(), mHandler, action, item)).what;
    }

    @Test
    public void onlySignedInUsersPostAndNeverEmptyText() throws Exception {
        Message msg = post("first");
        assertEquals(PostMessageThread.MSG_POST_ERROR, msg.what);
        assertEquals(SpipeData.ERROR_SESSION_EXPIRED, msg.arg1);

        login("1");
        assertEquals(PostMessageThread.MSG_POST_ERROR, post("   ").what);
        msg = post("first");
        assertEquals(PostMessageThread.MSG_POST_OK, msg.what);
        CommentItem posted = (CommentItem) msg.obj;
        assertEquals("first", posted.mContent);
        assertEquals("user 1", posted.mUserName);
        assertEquals("7beauty", posted.key);
        assertEquals(1, list(false).mTotal);
    }

    @Test
    public void oneVotePerUserPerCommentAndHotOrderFollowsDiggs() throws Exception {
        login("1");
        CommentItem older = (CommentItem) post("older").obj;
        post("newer");

        assertEquals(CommentActionThread.MSG_OK, vote("digg", older));
        assertEquals(CommentActionThread.MSG_ERROR, vote("digg", older));
        assertEquals(CommentActionThread.MSG_ERROR, vote("bury", older));
        login("2");
        assertEquals(CommentActionThread.MSG_OK, vote("bury", older));

        List<CommentItem> byTime = list(false).mData;
        assertEquals("newer", byTime.get(0).mContent);
        List<CommentItem> byHot = list(true).mData;
        CommentItem top = byHot.get(0);
        assertEquals("older", top.mContent);
        assertEquals(1, top.mDiggCount);
        assertEquals(1, top.mBuryCount);
        assertEquals(0, top.mUserDigg);
        assertEquals(1, top.mUserBury);
    }
}
