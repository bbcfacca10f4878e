/*
 * Tests how insertFavorList merges favorites against a local unfavor, and which error each failed
 * FavoritesThread sync posts. mDb is the shared database instance. favored() reads it back, and
 * sync() collects the thread's messages into mMessages, which it clears before each run.
 */
package com.ss.android.gallery.base.thread;

import static com.ss.android.gallery.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ss.android.gallery.TestServer;
import com.ss.android.gallery.base.data.Picture;
import com.ss.android.gallery.base.db.PictureDBManager;
import com.ss.android.sdk.app.SpipeData;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The favorites merge rule and the failed sync outcomes (the good ones run in FavoritesTest). */
@RunWith(RobolectricTestRunner.class)
public class FavoritesThreadTest {
    @Rule
    public TestServer mServer = new TestServer(3);
    final Context mContext = RuntimeEnvironment.getApplication();
    final PictureDBManager mDb = PictureDBManager.getInstance(mContext);
    /**
     * Holds copies of the messages the sync handler received; sync() clears it before each run.
     */
    final List<Message> mMessages = new ArrayList<Message>();

    /**
     * Copies only id, tag and url and sets the favor time, so the same picture can be offered at
     * several times without changing the server's object.
     */
    static Picture favoredAt(Picture p, long time) {
        Picture copy = new Picture();
        copy.mId = p.mId;
        copy.mTag = p.mTag;
        copy.mUrl = p.mUrl;
        copy.mFavorTimeStamp = time;
        return copy;
    }

    /**
     * Scans the favorites stored under p's tag for one with p's id.
     */
    boolean favored(Picture p) {
        for (Picture f : mDb.queryByFavor(p.mTag, true))
            if (f.mId == p.mId)
                return true;
        return false;
    }

    @Test
    public void newerLocalUnfavorWinsOlderOneLoses() throws Exception {
        List<Picture> pictures = mServer.pictures();
        final Picture a = pictures.get(0);
        Picture b = pictures.get(1);
        // The value is in seconds, the unit the favor times below are compared in.
        long now = System.currentTimeMillis() / 1000;
        // insertFavorList returns how many pictures became favorites: here only a, so 1.
        assertEquals(1, mDb.insertFavorList(Arrays.asList(favoredAt(a, now - 500))));
        a.mIsFavored = false;
        mDb.updateFavor(a); // unfavored now, written by the queue worker
        // The unfavor is written off this thread, so the test polls until it lands. Otherwise the
        // next merge could run before the unfavor time exists.
        waitFor(() -> !favored(a));

        // a favorite made elsewhere before the local unfavor neither favors nor counts; b is new
        assertEquals(1, mDb.insertFavorList(Arrays.asList(favoredAt(a, now - 100), favoredAt(b, now))));
        assertFalse(favored(a));
        assertTrue(favored(b));
        // b is favored already: not counted again; a favorite made after the unfavor wins
        assertEquals(1, mDb.insertFavorList(Arrays.asList(favoredAt(a, now + 100), favoredAt(b, now + 100))));
        assertTrue(favored(a));
    }

    /**
     * Runs one FavoritesThread for tag ppmm to completion, then returns the first message it
     * posted. Message.obtain copies each message because the looper recycles the original after
     * handleMessage returns.
     */
    Message sync() throws Exception {
        mMessages.clear();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                mMessages.add(Message.obtain(msg));
            }
        };
        FavoritesThread thread = new FavoritesThread(mContext, handler, "ppmm", false);
        thread.start();
        thread.join();
        // The thread posts to the main looper, and under Robolectric those messages are delivered
        // only when the test idles it. This step must come after join so every post is queued
        // first.
        shadowOf(Looper.getMainLooper()).idle();
        return mMessages.get(0);
    }

    @Test
    public void failedSyncsReportTheirError() throws Exception {
        // Signs in through SpipeData with a qq_weibo account. The login finishes asynchronously,
        // hence the wait for a valid session.
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        Intent account = new Intent().putExtra("platform", "qq_weibo").putExtra("uid", "9")
                .putExtra("access_token", "t9").putExtra("user_name", "nine");
        SpipeData.instance().onAuthActivityResult(activity, Activity.RESULT_OK, account);
        waitFor(() -> SpipeData.instance().isSessionValid());
        // the server forgot the session (it restarted)
        mServer.stop();
        mServer.startServer();
        Message msg = sync();
        assertEquals(FavoritesThread.MSG_SYNC_ERROR, msg.what);
        assertEquals(SpipeData.ERROR_SESSION_EXPIRED, msg.arg1);

        // With the server down, the request fails and the thread reports ERROR_NETWORK_ERROR.
        mServer.stop();
        msg = sync();
        assertEquals(FavoritesThread.MSG_SYNC_ERROR, msg.what);
        assertEquals(SpipeData.ERROR_NETWORK_ERROR, msg.arg1);

        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the thread reports ERROR_NO_CONNECTION rather than a network
        // error.
        shadowOf(cm).setActiveNetworkInfo(null);
        msg = sync();
        assertEquals(FavoritesThread.MSG_SYNC_ERROR, msg.what);
        assertEquals(SpipeData.ERROR_NO_CONNECTION, msg.arg1);
    }
}
