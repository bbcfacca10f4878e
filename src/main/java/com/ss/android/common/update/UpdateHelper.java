/*
 * Checks the server for the app's latest version and downloads its APK. init builds the one shared
 * instance. checkUpdate sends the app name, channel and installed version code, and stores the
 * reply's version fields under the instance lock. isCurrentVersionOut and the getters read those
 * fields back. startDownload snapshots the url, version and file name, then runs download on a
 * worker thread, which writes the APK to the app's external "update" folder while updating a
 * progress notification, and then posts a ready or failed notification.
 */
package com.ss.android.common.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ss.android.common.AppContext;
import com.ss.android.common.R;
import com.ss.android.common.util.FileDownloader;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.NotificationBuilder;
import com.ss.android.newmedia.AbsConstants;

import org.json.JSONObject;

import java.io.File;

/**
 * Asks the server for the latest version of the app, downloads its APK in the background with a
 * progress notification, and offers the downloaded APK for installing.
 */
public class UpdateHelper {
    static final String TAG = "UpdateHelper";

    /**
     * 50 MiB, passed to FileDownloader as the size limit for the APK.
     */
    static final int MAX_APK_BYTES = 50 * 1024 * 1024;

    /**
     * Null until init runs, so getInstance returns null before then.
     */
    private static UpdateHelper sInstance;

    private final Context mContext;
    private final String mAppName;
    private final String mChannel;
    private final NotificationManager mNotificationManager;
    /**
     * Stays 0 when package info cannot be read; any server version code above 0 then counts as
     * newer.
     */
    private int mVersionCode;

    /**
     * These four are written together by checkUpdate inside synchronized (this) and read through
     * synchronized getters, so readers see one reply's values.
     */
    private int mLastVersionCode;
    private String mLastVersion;
    private String mWhatsNew;
    private String mDownloadUrl;
    /**
     * Volatile because the download thread clears it while isUpdating reads it without the lock.
     */
    private volatile boolean mUpdating = false;

    private UpdateHelper(AppContext appContext) {
        // The application context is kept, so the long-lived instance holds no activity.
        mContext = appContext.getContext().getApplicationContext();
        mAppName = appContext.getAppName();
        mChannel = appContext.getChannel();
        mNotificationManager = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            mVersionCode = mContext.getPackageManager()
                    .getPackageInfo(mContext.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            Logger.w(TAG, "no package info: " + e);
        }
    }

    /**
     * A second call replaces the instance, and any state it held.
     */
    public static synchronized void init(AppContext appContext) {
        sInstance = new UpdateHelper(appContext);
    }

    public static synchronized UpdateHelper getInstance() {
        return sInstance;
    }

    /**
     * Blocking; returns false when the server can't be reached or answers with an error.
     */
    public boolean checkUpdate() {
        // App name and channel are URL-encoded; the version code is a plain int.
        String url = AbsConstants.getApiHost() + "/2/app/check_version/?app_name=" + Uri.encode(mAppName)
                + "&channel=" + Uri.encode(mChannel) + "&version_code=" + mVersionCode;
        try {
            String response = NetworkUtils.executeGet(8192, url);
            if (response == null) {
                return false;
            }
            JSONObject json = new JSONObject(response);
            // Any reply whose message is not "success" counts as a failed check and leaves the
            // stored fields as they were.
            if (!"success".equals(json.optString("message"))) {
                Logger.w(TAG, "check version error: " + response);
                return false;
            }
            // getJSONObject and getInt throw when "data" or "version_code" is missing, and the
            // catch turns that into false; the optString fields become "" instead.
            JSONObject data = json.getJSONObject("data");
            synchronized (this) {
                mLastVersionCode = data.getInt("version_code");
                mLastVersion = data.optString("version_name");
                mWhatsNew = data.optString("whats_new");
                mDownloadUrl = data.optString("download_url");
            }
            return true;
        } catch (Exception e) {
            Logger.w(TAG, "check version exception: " + e);
            return false;
        }
    }

    public boolean isUpdating() {
        return mUpdating;
    }

    public synchronized boolean isCurrentVersionOut() {
        // Stays false until a check stores a version code greater than the installed one.
        return mLastVersionCode > mVersionCode;
    }

    public synchronized String getLastVersion() {
        return mLastVersion;
    }

    public synchronized String getWhatsNew() {
        return mWhatsNew;
    }

    /**
     * The notes come one item a line; lines are trimmed and blank ones dropped.
     */
    public static String parseWhatsNew(String whatsNew) {
        StringBuilder sb = new StringBuilder();
        // Example: " fix a \n\n  fix b " becomes "fix a\nfix b".
        for (String line : whatsNew.split("\n")) {
            line = line.trim();
            if (line.length() > 0) {
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(line);
            }
        }
        return sb.toString();
    }

    File getApkDir() {
        return mContext.getExternalFilesDir("update");
    }

    synchronized String getApkName() {
        // Example: app name "gallery" with version code 120 gives "gallery_120.apk", so the file
        // name changes with each new version.
        return mAppName + "_" + mLastVersionCode + ".apk";
    }

    /**
     * The APK of the latest version when it has been downloaded whole, else null.
     */
    public File getUpdateReadyApk() {
        File file = new File(getApkDir(), getApkName());
        return file.isFile() ? file : null;
    }

    public void cancelNotifyAvai() {
        mNotificationManager.cancel(R.id.ssl_notify_update_avail);
    }

    public void cancelNotifyReady() {
        mNotificationManager.cancel(R.id.ssl_notify_download_ok);
    }

    /**
     * Downloads the APK of the latest version on a background thread, showing its progress in the
     * status bar; when done, a notification offers to install it.
     */
    public synchronized void startDownload() {
        // A call while a download is running does nothing.
        if (mUpdating) {
            return;
        }
        mUpdating = true;
        // Copied under the lock so a checkUpdate during the download cannot change the url,
        // version or file name it uses.
        final String url = mDownloadUrl;
        final String version = mLastVersion;
        final String name = getApkName();
        new Thread("UpdateDownload") {
            public void run() {
                download(url, version, name);
                mUpdating = false;
            }
        }.start();
    }

    void download(String url, final String version, String name) {
        final String title = mContext.getString(R.string.ssl_update_title);
        final String ticker = String.format(mContext.getString(R.string.ssl_notify_download_fmt), version);
        final PendingIntent empty = PendingIntent.getActivity(mContext, 0, new Intent(), 0);
        final NotificationBuilder builder = new NotificationBuilder(mContext);
        FileDownloader.IDownloadMonitor<String> monitor = new FileDownloader.IDownloadMonitor<String>() {
            // Starts at -1 so the first callback, even at 0%, posts a notification.
            int mLastPercent = -1;

            @Override
            public void onProgressChange(String object, int total, int current) {
                // Multiplied as long so large files do not overflow int: 30,000,000 bytes times
                // 100 exceeds Integer.MAX_VALUE. With total 20,000,000 and current 5,000,000 the
                // result is 25.
                int percent = total > 0 ? (int) (current * 100L / total) : 0;
                // The notification is posted only when the whole percent changes, at most 101
                // times per download.
                if (percent != mLastPercent) {
                    mLastPercent = percent;
                    Notification n = builder.getNotification(android.R.drawable.stat_sys_download,
                            null, ticker, title, percent + "%", percent, empty);
                    mNotificationManager.notify(R.id.ssl_notify_downloading, n);
                }
            }
        };
        File dir = getApkDir();
        boolean ok = FileDownloader.downloadFile(mContext, MAX_APK_BYTES, name, url,
                dir.getPath(), name, monitor, null);
        // The progress notification is removed before the result notification is posted.
        mNotificationManager.cancel(R.id.ssl_notify_downloading);

        Notification n;
        if (ok) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(new File(dir, name)),
                    "application/vnd.android.package-archive");
            // NEW_TASK is set on the installer intent because it is started from a notification,
            // outside any activity's task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            n = new Notification.Builder(mContext)
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setTicker(mContext.getString(R.string.ssl_notify_ready_ticker))
                    .setContentTitle(title)
                    .setContentText(String.format(mContext.getString(R.string.ssl_notify_ready_fmt), version))
                    .setContentIntent(PendingIntent.getActivity(mContext, 0, intent, 0))
                    .setAutoCancel(true)
                    .getNotification();
            // Posted under the id that cancelNotifyReady removes.
            mNotificationManager.notify(R.id.ssl_notify_download_ok, n);
        } else {
            String fail = mContext.getString(R.string.ssl_download_fail);
            n = new Notification.Builder(mContext)
                    .setSmallIcon(android.R.drawable.stat_notify_error)
                    .setTicker(fail).setContentTitle(title).setContentText(fail)
                    .setContentIntent(empty)
                    .setAutoCancel(true)
                    .getNotification();
            mNotificationManager.notify(R.id.ssl_notify_download_fail, n);
        }
    }
}
