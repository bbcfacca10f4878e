package com.ss.android.gallery.base;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.ss.android.common.util.DigestUtils;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.TaskInfo;
import com.ss.android.common.util.ToolUtils;
import com.ss.android.gallery.base.data.Picture;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

public class DownloadService extends Service {

    final static String TAG = "DownloadService";
    
    /**
     * When true, only Wi-Fi counts as a usable network; volatile because the worker and the
     * connectivity callback read it from different threads.
     */
    static volatile boolean mWifiOnly = false;

    public static void setWifiOnly(boolean enable) {
        mWifiOnly = enable;
    }

    /**
     * Set in onCreate so the static helpers can reach the live service without keeping it alive;
     * both helpers do nothing when it is unset or cleared.
     */
    static WeakReference<DownloadService> mInstanceRef;

    public static boolean isDownloading() {
        boolean ret = false;
        if (mInstanceRef != null) {
            DownloadService inst = mInstanceRef.get();
            if (inst != null) {
                ret = inst.isDownloadingInProgress();
            }
        }
        return ret;
    }

    /**
     * Only cancels the worker; the thread itself calls stopSelf when it exits.
     */
    public static void onQuit() {
        if (mInstanceRef != null) {
            DownloadService inst = mInstanceRef.get();
            if (inst != null) {
                inst.cancelTask();
            }
        }
    }

    final static int MAX_NUM =  1000;

    /**
     * Boolean extra carried by the ongoing notification's PendingIntent; handleCommand reads it as
     * a request to drop the pending list.
     */
    static final String BUNDLE_CANCEL_DOWNLOAD = "cancel_download";

    /**
     * For MSG_DOWNLOADING and MSG_DOWNLOAD_WAIT_NETWORK, arg1 is the current index and arg2 the
     * list length; for MSG_DOWNLOAD_DONE, arg1 is the length.
     */
    static final int MSG_DOWNLOADING = 1;
    static final int MSG_DOWNLOAD_DONE = 2;
    static final int MSG_DOWNLOAD_SDCARD_NOT_AVAIL = 3;
    static final int MSG_DOWNLOAD_WAIT_NETWORK = 4;

    /**
     * Guards mTodoList and its type fields; the worker waits on it, and producers notify it after
     * changing the list or the network state.
     */
    static final Object mLock = new Object();
    /**
     * The worker spots a new batch only by reference inequality with its own mList, so producers
     * assign a fresh list here rather than changing the current one.
     */
    static ArrayList<Picture> mTodoList = new ArrayList<Picture>();
    
    static int mListType;
    static int mHotType;
    
    static int mTodoListType;
    static int mTodoHotType;

    /**
     * Null or empty input is ignored, so this can never clear a pending batch; otherwise the items
     * are copied into a new list, and notifyAll wakes a waiting worker to adopt it.
     */
    public static void notifyDownloadList(List<Picture> list,
            int listType, int hotType) {
        if (list == null || list.size() == 0) {
            return;
        }
        synchronized (mLock) {
            mTodoList = new ArrayList<Picture>();
            mTodoList.addAll(list);
            mTodoListType = listType;
            mTodoHotType = hotType;
            mLock.notifyAll();
        }
    }

    /**
     * Without this flag a plain start request stops the service at once; onDestroy resets it.
     */
    static boolean mExplicitStarted = false;

    public static void setExplicitStarted(boolean enable) {
        mExplicitStarted = enable;
    }

    static boolean mAddedHeavy = false;
    static boolean mAddedComic = false;
    static boolean mAddedMeng = false;
    static boolean mAddedGif = false;

    static WeakReference<AppData> mAppDataRef;

    NotificationManager mNm;
    Notification mNotification;
    Handler mHandler;

    DownloadThread mThread = null;

    /**
     * mIndex points at the next item to fetch, and mRetryIndex holds the last index re-queued
     * after a network error, so a failing item is retried at most once in a row.
     */
    class DownloadThread extends Thread {

        /**
         * Set by cancel from another thread and checked at the top of each pass and again before
         * waiting.
         */
        volatile boolean mCanceled = false;
        int mIndex = 0;
        int mRetryIndex = -1;
        ImageManager mImageManager;
        ArrayList<Picture> mList;
        TaskInfo mTask;

        public DownloadThread() {
            super("DownloadThread");
            mImageManager = new ImageManager(DownloadService.this);
            mList = new ArrayList<Picture>();
            mTask = new TaskInfo();
        }

        /**
         * When doWork returns, the thread stops the service unless onDestroy has already set
         * mStoped.
         */
        @Override
        public  void run() {
            mDownloading = true;
            try {
                doWork();
            } catch (Exception e) {
                Logger.d(TAG, "download exception " + e);
            }
            mDownloading = false;
            if (!mStoped) {
                stopSelf();
            }
        }

        /**
         * Each pass makes one decision under mLock: adopt a changed batch, take the next item if
         * network and storage allow, or else post status messages and wait. The download itself
         * runs outside the lock, so producers are not blocked during network I/O.
         */
        void doWork() {
            while (!mCanceled) {
                Picture item = null;
                boolean available = mImageManager.isSdcardWritable();
                final boolean demand;
                int len;
                synchronized (mLock) {
                    // Adopting restarts at index 0 and posts progress with arg1 0 and arg2 the
                    // length. The empty list set by a cancel intent is adopted the same way, with
                    // length 0 and no message, which drops the rest of the old batch.
                    if (mTodoList != null && mList != mTodoList) {
                        mList = mTodoList;
                        mListType = mTodoListType;
                        mHotType = mTodoHotType;
                        mIndex = 0;
                        len = mList.size();
                        // notify UI
                        if (len > 0) {
                            Message msg = mHandler.obtainMessage(MSG_DOWNLOADING, 0, len);
                            mHandler.sendMessage(msg);
                        }
                    } else {
                        len = mList.size();
                    }
                    // Precedence gives wifi || (!wifiOnly && anyNetwork): Wi-Fi always qualifies,
                    // and other networks qualify only when Wi-Fi-only mode is off.
                    demand = mWifiUp || !mWifiOnly && mNetworkUp;
                    if (demand && available && mIndex < len) {
                        mDownloading = true;
                        item = mList.get(mIndex);
                        mIndex += 1;
                    } else {
                        // notify only when got something new
                        if (mIndex > 0 && mIndex >= len) {
                            Message msg = mHandler.obtainMessage(MSG_DOWNLOAD_DONE);
                            msg.arg1 = len;
                            mHandler.sendMessage(msg);
                            mList.clear();
                            mIndex = 0;
                            mRetryIndex = -1;
                            len = 0;
                        }

                        // Without writable storage the batch is abandoned, with a notice only if
                        // items remained, and it is cleared so the notice does not repeat on later
                        // wakeups.
                        if (!available) {
                            if (len > 0 && mIndex < len) {
                                mHandler.sendEmptyMessage(MSG_DOWNLOAD_SDCARD_NOT_AVAIL);
                            }
                            // be quiet to avoid re-notify, when get predownlods again
                            mList.clear();
                            mIndex = 0;
                            mRetryIndex = -1;
                            len = 0;
                        }

                        // notify
                        if (mIndex < len && !demand) {
                            Message msg = mHandler.obtainMessage(MSG_DOWNLOAD_WAIT_NETWORK);
                            msg.arg1 = mIndex;
                            msg.arg2 = len;
                            mHandler.sendMessage(msg);
                        }

                        // pause
                        if (mIndex >= len) {
                            mDownloading = false;
                        }

                        // cancel sets mCanceled and notifies under this same lock, so a cancel
                        // cannot fall between this check and the wait. Any wakeup just starts a
                        // new pass that re-evaluates everything.
                        try {
                            if (!mCanceled)
                                mLock.wait();
                        } catch (Exception e) {
                            // just eat it
                        }
                    }
                }

                if (item != null) {
                    try {
                        // Files are keyed by the MD5 hex of the URL; an image already on disk is
                        // skipped with no progress message.
                        final String fname = DigestUtils.md5Hex(item.mUrl);
                        if (fname != null && !mImageManager.isImageDownloaded(fname)) {
                            // mIndex was already advanced when the item was taken, so the item's
                            // own index is one less.
                            int index = mIndex - 1;
                            Message msg = mHandler.obtainMessage(MSG_DOWNLOADING, index, len);
                            mHandler.sendMessage(msg);
                            Logger.v(TAG, "pre download " + item.mUrl + " " + fname);
                            String path = mImageManager.getImageDir(fname);
                            String name = mImageManager.getImageName(fname);
                            boolean done = false;
                            // limit max size 10M
                            final int LIMIT = 1024 * 1024 * 10;
                            boolean neterr = false;
                            // A false result or an I/O error, timeouts included, leads to the
                            // second attempt; any other exception ends the attempts at once and
                            // does not count as a network error.
                            int tries = 2;
                            for (int i = 0; i < tries; i++) {
                                try {
                                    done = AppData.downloadImage(LIMIT, item.mUrl, path, name, null, mTask);
                                    if (done) {
                                        break;
                                    }
                                } catch (SocketTimeoutException ste) {
                                    neterr = true;
                                } catch (IOException ioe) {
                                    neterr = true;
                                } catch (Exception e) {
                                    neterr = false;
                                    Logger.v(TAG, "download item exception " + mIndex + " " + item.mUrl + " " + e);
                                    break;
                                }
                            }
                            if (!done && neterr) {
                                Thread.sleep(3000);
                                // Example: index 3 fails with mIndex 4 and mRetryIndex -1, so
                                // mIndex goes back to 3 and mRetryIndex becomes 3. If the retry
                                // fails too, mIndex 4 equals 3 + 1, so the item is skipped.
                                if (mIndex > 0 && mIndex != mRetryIndex + 1) {
                                    mIndex -= 1; // redo
                                    mRetryIndex = mIndex;
                                }
                            }
                        }
                    } catch (Exception e) {
                        Logger.v(TAG, "pre download exception " + item.mUrl + " " + e);
                    }
                }
            }
        }

        /**
         * mTask is marked first so a transfer in progress can stop; the flag is then set and the
         * thread woken under the lock, and repeated calls notify only once.
         */
        public void cancel() {
            mTask.setCanceled();
            synchronized (mLock) {
                if (!mCanceled) {
                    mCanceled = true;
                    mLock.notify();
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent i) {
        throw new UnsupportedOperationException();
    }

    /**
     * Publishes the instance, reads the network state once, and registers a receiver that keeps
     * mWifiUp and mNetworkUp current. The Handler is created here on the main thread, so the
     * worker's messages and all notification work run there.
     */
    @Override
    public void onCreate() {
        mInstanceRef = new WeakReference<DownloadService>(this);
        mAppDataRef = new WeakReference<AppData>(AppData.inst());
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        mWifiUp = isWifiAvail(info);
        mNetworkUp = isNetworkAvail(info);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mNetworkStateReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    try {
                        NetworkInfo info = cm.getActiveNetworkInfo();
                        onNetworkChange(info);
                    } catch (Exception e) {
                        Log.w(TAG, "receive connectivity exception: " + e);
                    }
                }
            }
        };
        registerReceiver(mNetworkStateReceiver, filter);
        mReceiverOn = true;

        mNm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mHandler = new Handler() {
            public void handleMessage(Message msg) {
                DownloadService.this.handleMsg(msg);
            }
        };
    }

    /**
     * Unregisters the receiver only if it was registered, and sets mStoped so the exiting thread
     * does not call stopSelf.
     */
    @Override
    public void onDestroy() {
        if (mThread != null) {
            mThread.cancel();
            mThread = null;
        }
        if (mReceiverOn) {
            mReceiverOn = false;
            unregisterReceiver(mNetworkStateReceiver);
        }
        mExplicitStarted = false;
        mStoped = true;
    }

    volatile boolean mStoped;

    @Override
    public void onStart(Intent intent, int startId) {
        handleCommand(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleCommand(intent);
        return START_NOT_STICKY;
    }

    /**
     * A cancel intent swaps in an empty list, which the worker adopts as a new batch, and removes
     * the ongoing notification. Any other intent starts the worker once, and only after
     * setExplicitStarted(true); without that flag the service stops itself.
     */
    void handleCommand(Intent intent) {
        // check message
        boolean cancel = false;
        if (intent != null && intent.getBooleanExtra(BUNDLE_CANCEL_DOWNLOAD, false)) {
            cancel = true;
        }
        if (cancel) {
            synchronized (mLock) {
                mTodoList = new ArrayList<Picture>();
                mLock.notify();
            }
            if (mNm != null) {
                mNm.cancel(R.id.notify_downloading);
            }
        } else if (!mExplicitStarted) {
            stopSelf();
        } else if (mThread == null) {
            mThread = new DownloadThread();
            mThread.start();
        }
    }

    BroadcastReceiver mNetworkStateReceiver;

    boolean mReceiverOn = false;

    volatile boolean mDownloading = false;

    boolean isDownloadingInProgress() {
        return mDownloading;
    }

    /**
     * Clearing mThread lets a later start command create a fresh worker.
     */
    void cancelTask() {
        if (mThread != null) {
            mThread.cancel();
            mThread = null;
        }
    }

    /**
     * Progress and waiting notices reuse one ongoing notification object and first remove any
     * earlier done notice. Done and storage notices are posted under the done id and drop the
     * cached object, so the next batch builds a new one.
     */
    void handleMsg(Message msg) {
        switch (msg.what) {
        case MSG_DOWNLOADING:
        case MSG_DOWNLOAD_WAIT_NETWORK: {
            mNm.cancel(R.id.notify_download_done);

            if (mNotification == null) {
                final String ticker = getString(R.string.notify_start_download);
                mNotification = new Notification(android.R.drawable.stat_sys_download, ticker,
                        System.currentTimeMillis());
            }
            final String title = getString(R.string.app_name);
            String format = getString(R.string.notify_downloading);
            if (msg.what == MSG_DOWNLOAD_WAIT_NETWORK) {
                format = getString(R.string.notify_download_wait_network);
            }
            // arg1 and arg2 fill the format's placeholders in that order, which for the worker's
            // messages means the index and then the length.
            final String content = String.format(format, msg.arg1, msg.arg2);
            Intent intent = new Intent(this, DownloadService.class);
            intent.putExtra(BUNDLE_CANCEL_DOWNLOAD, true);
            // Tapping the ongoing notification sends the cancel extra back to this service through
            // handleCommand.
            PendingIntent pi = PendingIntent.getService(this, 0, intent, 0);
            mNotification.setLatestEventInfo(this, title, content, pi);
            mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
            mNm.notify(R.id.notify_downloading, mNotification);
            break;
        }
        case MSG_DOWNLOAD_DONE: {
            mNm.cancel(R.id.notify_downloading);
            mNotification = null;
            String ticker = getString(R.string.notify_ticker_download_done);
            Notification noti = new Notification(R.drawable.status_icon, ticker,
                    System.currentTimeMillis());
            String title = getString(R.string.app_name);
            String content = String.format(getString(R.string.notify_download_done), msg.arg1);
            Intent intent = getLaunchIntent(true);
            if (intent == null) {
                intent = new Intent();
            }
            // FLAG_UPDATE_CURRENT makes an existing matching PendingIntent take the extras of this
            // newer intent.
            PendingIntent pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            noti.setLatestEventInfo(this, title, content, pi);
            noti.flags |= Notification.FLAG_AUTO_CANCEL;
            mNm.notify(R.id.notify_download_done, noti);
            if (mAppDataRef != null) {
                AppData data = mAppDataRef.get();
                data.notifyDownloadInBackgroundFinished();
            }
            break;
        }
        case MSG_DOWNLOAD_SDCARD_NOT_AVAIL: {
            mNm.cancel(R.id.notify_downloading);
            mNotification = null;
            String ticker = getString(R.string.notify_ticker_download_canceled);
            Notification noti = new Notification(R.drawable.status_icon, ticker,
                    System.currentTimeMillis());
            String title = getString(R.string.app_name);
            String content = getString(R.string.notify_download_sdcard_not_avail);
            Intent intent = getLaunchIntent(false);
            if (intent == null) {
                intent = new Intent();
            }
            PendingIntent pi = PendingIntent.getActivity(this, 0, intent, 0);
            noti.setLatestEventInfo(this, title, content, pi);
            noti.flags |= Notification.FLAG_AUTO_CANCEL;
            mNm.notify(R.id.notify_download_done, noti);
            break;
        }
        default:
            break;
        }
    }

    /**
     * When asked, the app-specific intent for the finished batch's types comes first; otherwise
     * the package's launch intent is used. The result can be null, and callers replace that with
     * an empty Intent.
     */
    Intent getLaunchIntent(boolean local_cache) {
        Intent intent = null;
        if (local_cache && mAppDataRef != null) {
            AppData data = mAppDataRef.get();
            intent = data.getDownloadNotificationIntent(this, mListType, mHotType);
            if (intent != null) {
                return intent;
            }
        }
        try {
            intent = ToolUtils.getLaunchIntentForPackage(this, getPackageName());
        } catch (Exception e) {
            Logger.w(TAG, "can not get launch intent: " + e);
        }
        return intent;
    }

    volatile boolean mNetworkUp;
    volatile boolean mWifiUp;

    boolean isWifiAvail(NetworkInfo info) {
        return (info != null && info.isAvailable()
                && ConnectivityManager.TYPE_WIFI == info.getType());
    }

    boolean isNetworkAvail(NetworkInfo info) {
        return info != null && info.isAvailable();
    }

    /**
     * Runs on the main thread from the receiver. It wakes the worker only when the new state meets
     * the download rule; losing the network wakes nothing and simply leaves a waiting worker
     * paused.
     */
    void onNetworkChange(NetworkInfo info) {
        mWifiUp = isWifiAvail(info);
        mNetworkUp = isNetworkAvail(info);
        Logger.d(TAG, "network status change, network up: " + mNetworkUp);
        synchronized (mLock) {
            boolean demand = mWifiUp || !mWifiOnly && mNetworkUp;
            if (demand) {
                mLock.notify();
            }
        }
    }

}
