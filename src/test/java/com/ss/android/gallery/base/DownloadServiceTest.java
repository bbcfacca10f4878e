package com.ss.android.gallery.base;

import static com.ss.android.gallery.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.ss.android.common.pulltorefresh.PullToRefreshListView;
import com.ss.android.common.util.DigestUtils;
import com.ss.android.gallery.TestServer;
import com.ss.android.gallery.base.activity.FlowActivity;
import com.ss.android.gallery.base.data.Picture;
import com.ss.android.gallery.ppmm.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import standin.StandInServer;

/**
 * Background download of the next pictures of a list, against the stand-in serving 30 pictures.
 * Full images are held at a gate the tests open.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    final Application mApp = RuntimeEnvironment.getApplication();
    @Rule
    public TestServer mServer = new TestServer(30);
    ServiceController<DownloadService> mService;
    /**
     * Starts with no permits, so each image request without "w" blocks until a test releases one;
     * for example release(3) lets exactly three such requests through, in order.
     */
    final Semaphore mGate = new Semaphore(0);
    /**
     * Counts requests whose file did not exist and were answered 503; the retry test expects
     * exactly four of them.
     */
    final AtomicInteger mFailed = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        // Storage starts mounted; storageLossDropsTheQueue switches it to removed while a download
        // is held at the gate.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The server's own image context is removed first so that the gated handler below answers
        // that path instead.
        mServer.server.http.removeContext("/pictures/image/");
        mServer.server.on("/pictures/image/", (ex, p) -> {
            // The file is the request path after the prefix, so /pictures/image/ppmm/picture3.png
            // maps to folder/ppmm/picture3.png.
            File file = new File(mServer.folder, ex.getRequestURI().getPath().substring("/pictures/image/".length()));
            // Requests carrying a "w" parameter are served at once; only the others wait for a
            // permit.
            if (!p.containsKey("w"))
                mGate.acquire();
            if (file.isFile()) {
                StandInServer.send(ex, 200, "image/png", Files.readAllBytes(file.toPath()));
            } else {
                // A file that does not exist, such as "missing" in the retry test, gets a 503 so
                // the service sees a failed download.
                mFailed.incrementAndGet();
                StandInServer.send(ex, 503, "text/plain", "busy".getBytes());
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        // Many permits are released first so that a worker blocked inside the handler can return;
        // otherwise the join below would wait its full five seconds on a request that is never
        // answered.
        mGate.release(1000);
        if (mService != null) {
            // The worker is read before destroy and joined after it, so it has ended, or five
            // seconds have passed, before the next test sets up its server.
            Thread worker = mService.get().mThread;
            mService.destroy();
            if (worker != null)
                worker.join(5000);
        }
        // mTodoList is static and Robolectric keeps static fields between tests, so it is cleared
        // here by hand.
        DownloadService.mTodoList = null;
    }

    void startService(Intent intent) {
        // Start id 1 is used here; the cancel test later hands the notification's intent to
        // onStartCommand with start id 2.
        mService = Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
    }

    /** Launches the app and runs the download service it asked for. */
    MainActivity launch() throws Exception {
        MainActivity main = mServer.launch();
        Intent intent;
        // Launching may start other services first; started-service intents are taken in order
        // until the DownloadService one.
        do {
            intent = shadowOf(mApp).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(DownloadService.class.getName()));
        startService(intent);
        // With 20 as the download number, a popup download of the 30 pictures stores exactly
        // picture0 to picture19.
        AppData.inst().setDownloadNumber(20);
        return main;
    }

    /** The tab's download popup. */
    View popup(MainActivity main, String tab) {
        main.getSupportFragmentManager().findFragmentByTag(tab).getView().findViewById(R.id.download).performClick();
        // The popup's content is taken from the latest popup window the application opened.
        return shadowOf(mApp).getLatestPopupWindow().getContentView();
    }

    View popup(MainActivity main) {
        return popup(main, "recent");
    }

    /** The popup's download on mobile data, confirmed. */
    void download(MainActivity main, String tab) {
        popup(main, tab).findViewById(R.id.download).performClick();
        // On mobile data the download asks for confirmation; its message must be
        // hint_confirm_download, and the positive button starts the download.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(mApp.getString(R.string.hint_confirm_download), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    void download(MainActivity main) {
        download(main, "recent");
    }

    static int count(FlowActivity activity) {
        return TestServer.count(((PullToRefreshListView) activity.findViewById(R.id.list0)).getAdapterView());
    }

    Notification notification(int id) {
        return shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    String url(String name) {
        return mServer.server.host() + "/pictures/image/ppmm/" + name + ".png";
    }

    boolean stored(String name) {
        // A picture counts as stored when the image cache holds the entry named by the MD5 hex of
        // its full image URL.
        return new ImageManager(mApp).isImageDownloaded(DigestUtils.md5Hex(url(name)));
    }

    int storedCount() {
        int n = 0;
        // Checks picture0 to picture29, the 30 pictures the rule created.
        for (int i = 0; i < 30; i++)
            n += stored("picture" + i) ? 1 : 0;
        return n;
    }

    /** The active network becomes the given one; the broadcast tells of the one that changed. */
    void networkChange(NetworkInfo active, NetworkInfo changed) {
        // The active network is set before the broadcast so that a receiver asking the
        // connectivity manager sees the new state; idling the main looper delivers the broadcast.
        shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(active);
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, changed));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until every row of the list shows its picture. */
    static void waitForPictures(FlowActivity activity) throws Exception {
        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.list0)).getAdapterView();
        List<ImageView> images = new ArrayList<ImageView>();
        for (int i = 0; i < count(activity); i++)
            images.add((ImageView) list.getAdapter().getView(i, null, list).findViewById(R.id.imageview));
        waitFor(() -> images.stream().allMatch(image -> image.getDrawable().getIntrinsicWidth() != 100)); // default_image is 100 wide
    }

    @Test
    public void popupDownloadStoresTheNextPicturesForOfflineReading() throws Exception {
        MainActivity main = launch();
        // This test opens the gate wide at once, so none of its downloads ever wait.
        mGate.release(1000);
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = cm.getActiveNetworkInfo();
        // With no active network the popup's download shows only a toast and no confirmation
        // dialog.
        shadowOf(cm).setActiveNetworkInfo(null);
        popup(main).findViewById(R.id.download).performClick();
        assertEquals(mApp.getString(R.string.hint_network_not_avail), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        shadowOf(cm).setActiveNetworkInfo(mobile);
        // the local cache list, opened from the popup, has nothing yet
        popup(main).findViewById(R.id.local_cache).performClick();
        FlowActivity local = Robolectric.buildActivity(FlowActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, count(local));

        download(main);
        waitFor(() -> notification(R.id.notify_download_done) != null);
        assertEquals(20, storedCount());
        assertTrue(stored("picture19") && !stored("picture20"));
        Notification done = notification(R.id.notify_download_done);
        assertEquals(mApp.getString(R.string.notify_download_done, 20), text(done));
        Intent open = shadowOf(done.contentIntent).getSavedIntent();
        assertEquals(FlowActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(Constants.LIST_LOCAL_CACHE, open.getIntExtra("list_type", 0));
        // the open list is refreshed
        waitFor(() -> count(local) == 20);

        // the hot list's done notification opens the hot offline list
        TestServer.tab(main, "hot");
        download(main, "hot");
        // The hot download posts a new Notification object under the same id, so the wait compares
        // against the earlier one.
        waitFor(() -> notification(R.id.notify_download_done) != done);
        open = shadowOf(notification(R.id.notify_download_done).contentIntent).getSavedIntent();
        assertEquals(Constants.HOT_WEEK, open.getIntExtra("hot_type", 0));
        assertEquals(mApp.getString(R.string.hot_local_cache), open.getStringExtra("title"));

        // started with no network, the app opens the stored pictures at once
        mService.destroy();
        mService = null;
        mServer.stop();
        shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        main = mServer.restart();
        assertEquals(main.getString(R.string.tip_for_starting_local_cache_at_startup), ShadowToast.getTextOfLatestToast());
        Intent cache = shadowOf(main).getNextStartedActivity();
        assertEquals(Constants.LIST_LOCAL_CACHE, cache.getIntExtra("list_type", 0));
        FlowActivity offline = Robolectric.buildActivity(FlowActivity.class, cache).setup().get();
        waitFor(() -> count(offline) == 20);
        // each row shows its stored picture, though most thumbnails were never fetched
        waitForPictures(offline);
    }

    @Test
    public void lostNetworkIsShownAndTappingTheNotificationCancelsTheRest() throws Exception {
        MainActivity main = launch();
        download(main);
        // Waits until the first full image request is blocked at the gate, so the download is
        // known to be running.
        waitFor(() -> mGate.hasQueuedThreads());
        // A second popup download while one is running only shows the "downloading" toast.
        popup(main).findViewById(R.id.download).performClick();
        assertEquals(mApp.getString(R.string.downloading), ShadowToast.getTextOfLatestToast());
        // Three permits: three pictures stored while the fourth request waits, which gives the 3
        // of 20 progress text.
        mGate.release(3);
        // three stored, the fourth on its way
        waitFor(() -> storedCount() == 3 && mGate.hasQueuedThreads());
        final String progress = mApp.getString(R.string.notify_downloading, 3, 20);
        waitFor(() -> progress.equals(text(notification(R.id.notify_downloading))));
        // mobile data goes while Wi-Fi stays: the fifth follows
        networkChange(ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, State.CONNECTED),
                ShadowNetworkInfo.newInstance(DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, false, State.DISCONNECTED));
        mGate.release(1);
        waitFor(() -> storedCount() == 4 && mGate.hasQueuedThreads());
        // Now no network at all; the fifth request is then released, and the notification switches
        // to waiting for network at 5 of 20.
        networkChange(null, null);
        mGate.release(1);
        final String waiting = mApp.getString(R.string.notify_download_wait_network, 5, 20);
        waitFor(() -> notification(R.id.notify_downloading) != null
                && waiting.equals(text(notification(R.id.notify_downloading))));

        // Sending the notification's intent starts the service with it; Robolectric does not
        // deliver it, so the test passes that intent to onStartCommand with start id 2.
        notification(R.id.notify_downloading).contentIntent.send();
        mService.get().onStartCommand(shadowOf(mApp).getNextStartedService(), 0, 2);
        assertNull(notification(R.id.notify_downloading));
        // the worker has dropped the rest: the network's return brings nothing more
        waitFor(() -> queue().isEmpty());
        assertEquals(5, storedCount());
        assertNull(notification(R.id.notify_download_done));
    }

    /** What the worker has left to download, read while it waits. */
    List<Picture> queue() {
        synchronized (DownloadService.mLock) {
            // The queue is copied while holding the service's lock so the worker cannot change it
            // during the copy.
            return new ArrayList<Picture>(mService.get().mThread.mList);
        }
    }

    /** The service as the app starts it, without its screens. */
    void startBare() {
        // Initialises app data and marks the service as explicitly started, as the app does,
        // without launching any activity.
        AppData.inst().tryInit(mApp);
        DownloadService.setExplicitStarted(true);
        startService(new Intent(mApp, DownloadService.class));
    }

    List<Picture> pictures(String... names) {
        List<Picture> list = new ArrayList<Picture>();
        for (String name : names) {
            // Only the URL is set, which is all the download and the stored check use here.
            Picture picture = new Picture();
            picture.mUrl = url(name);
            list.add(picture);
        }
        return list;
    }

    @Test
    public void aNewListReplacesTheQueue() throws Exception {
        startBare();
        DownloadService.notifyDownloadList(pictures("picture0", "picture1", "picture2", "picture3"), Constants.LIST_RECENT, Constants.HOT_NONE);
        // Waits until picture0 is held at the gate before the second list is sent, so one picture
        // of the first list is in flight when it is replaced.
        waitFor(() -> mGate.hasQueuedThreads());
        DownloadService.notifyDownloadList(pictures("picture10", "picture11"), Constants.LIST_RECENT, Constants.HOT_NONE);
        mGate.release(100);
        waitFor(() -> notification(R.id.notify_download_done) != null);
        // The done notification counts only the two pictures of the new list, though three end up
        // stored.
        assertEquals(mApp.getString(R.string.notify_download_done, 2), text(notification(R.id.notify_download_done)));
        // the picture in flight is finished, the rest of the old list dropped
        assertTrue(stored("picture0") && stored("picture10") && stored("picture11"));
        assertEquals(3, storedCount());
    }

    @Test
    public void aNetworkErrorIsRetriedOnceThenSkipped() throws Exception {
        startBare();
        // The gate is opened before the list is sent, so only the missing file's 503s decide what
        // happens.
        mGate.release(100);
        DownloadService.notifyDownloadList(pictures("missing", "picture0"), Constants.LIST_RECENT, Constants.HOT_NONE);
        // two tries, and the item redone once with two more
        waitFor(() -> mFailed.get() == 4);
        waitFor(() -> notification(R.id.notify_download_done) != null);
        // Still exactly four after the done notification: the missing picture was tried no more,
        // and picture0 after it was stored.
        assertEquals(4, mFailed.get());
        assertTrue(stored("picture0"));
    }

    @Test
    public void storageLossDropsTheQueue() throws Exception {
        startBare();
        DownloadService.notifyDownloadList(pictures("picture0", "picture1", "picture2"), Constants.LIST_RECENT, Constants.HOT_NONE);
        waitFor(() -> mGate.hasQueuedThreads());
        // Storage goes away while picture0 is held at the gate; once released, only that picture
        // is stored.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        mGate.release(100);
        // reported under the done notification's id
        waitFor(() -> notification(R.id.notify_download_done) != null);
        assertEquals(mApp.getString(R.string.notify_download_sdcard_not_avail), text(notification(R.id.notify_download_done)));
        // nothing of the old list is left for when storage comes back
        assertTrue(queue().isEmpty());
        assertEquals(1, storedCount());
    }
}
