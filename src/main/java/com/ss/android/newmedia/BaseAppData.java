/*
 * Holds process-wide app state behind a single instance that is installed once through setInstance
 * and read back through inst. Settings are loaded from and saved to the app_setting
 * SharedPreferences, and tryInit loads them before starting analytics and the notification
 * schedule. The same object receives activity resume and pause callbacks and adds up active
 * seconds, then uses that total to decide when to show server alerts, which are kept sorted by
 * latency in a pending list. It also sets alarms for app notices, downloads images with one retry
 * on a rewritten host, and counts downloaded bytes so the cache size can be reported between
 * background scans.
 */
package com.ss.android.newmedia;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;

import com.mobclick.android.MobclickAgent;
import com.ss.android.common.AppContext;
import com.ss.android.common.app.AbsFragmentActivity;
import com.ss.android.common.app.AppHooks;
import com.ss.android.common.applog.AppLog;
import com.ss.android.common.lib.MobClickCombiner;
import com.ss.android.common.util.IDownloadPublisher;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.TaskInfo;
import com.ss.android.common.util.WeakListenerContainer;
import com.ss.android.newmedia.data.Alert;
import com.ss.android.newmedia.data.AppNotice;
import com.ss.android.newmedia.recommend.OnRecommendChangeListener;
import com.ss.android.newmedia.thread.AlertHandler;
import com.ss.android.newmedia.thread.AlertThread;
import com.ss.android.sdk.app.SpipeData;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.HttpResponseException;

/**
 * Activity lifecycle callbacks from AppHooks arrive here, so one instance must be installed before
 * activities resume.
 */
public class BaseAppData implements AppHooks.ActivityLifeCycleHook {
    static final String BUNDLE_ACTION_URL = "action_url";
    static final String BUNDLE_PACKAGE = "package";
    static final String BUNDLE_RULE_ID = "rule_id";
    public static final String BUNDLE_DATA = "data";

    protected final static String KEY_CLEAR_CACHE_TIME = "clear_cache_time";
    protected final static String KEY_NOTIFY_ENABLED = "notify_enabled";
    protected final static String KEY_NOTIFY_TIME = "server_notify_time";
    protected final static String KEY_SLIDE_HINT_SHOWED = "slide_hint_showed";
    protected final static String KEY_COMMENT_HINT_SHOWED = "comment_hint_showed";
    private final static String KEY_RECOMMEND = "recommend";

    public final static String SP_APP_SETTING = "app_setting";

    /**
     * Assigned only once by setInstance; inst throws until then.
     */
    protected static BaseAppData mInstance;

    protected long mClearCacheTime = 0;

    protected boolean mNotifyEnabled = false;
    /**
     * Notification time slot, kept by loadData in the range 0 to 47 and passed to NotifyService as
     * a one-element array.
     */
    protected int mNotifyTime = 0;
    protected long mStartingTime = 0;

    protected String mLastRecommendStr = "";

    protected boolean mHasNewRecommend = false;
    protected boolean mSlideHintShowed = false;
    protected boolean mCommentHintShowed = false;

    protected final String mDownloadDir;
    protected final AppContext mAppContext;
    protected final Context mContext;

    /**
     * Wall-clock time in ms of the last alert fetch; starting at 0 makes the first resume always
     * fetch.
     */
    private long mFetchAlertTime = 0;

    /**
     * Created with the no-argument constructor, so alert and cache callbacks run on the Looper of
     * the thread that built this object.
     */
    private final Handler mHandler = new Handler();
    /**
     * Sorted by ascending latency in onAppAlertReceived, so index 0 is always the next alert to
     * schedule and fire.
     */
    private final List<Alert> mPendingAlerts = new ArrayList<Alert>(8);
    /**
     * Foreground time in whole seconds, summed at each pause and compared with alert latencies.
     */
    private long mAppActiveTime = 0;
    /**
     * Time in ms of the last resume, reset at pause so checkAlert measures only the current
     * foreground stretch.
     */
    private long mActivityResumeTime = 0;
    /**
     * Weak reference to the resumed activity, cleared at pause; checkAlert shows nothing when it
     * is empty.
     */
    private WeakReference<Activity> mActivityRef;
    private final Runnable mAlertTask = new Runnable(){
        @Override
        public void run() {
            checkAlert();
        }

    };
    private final Object mCacheSizeLock = new Object();
    /**
     * The two ids are guarded by mCacheSizeLock; the pending id counts requests and the other is
     * the id of the last started scan, which listeners receive.
     */
    private int mPendingCacheSizeReqId = 0;
    private int mCacheSizeReqId = 0;
    private WeakReference<BaseImageManager> mImageMgrRef;
    private boolean mInited  = false;
    /**
     * Size from the last CacheSizeThread scan; getCacheSize adds the bytes downloaded since then.
     */
    private AtomicLong mCacheSize = new AtomicLong(0l);
    private boolean mCacheSizeCalulated = false;
    /**
     * Posted by CacheSizeThread so that listeners are notified on the handler's thread and not on
     * the worker.
     */
    private final Runnable mCacheSizeTask = new Runnable() {
        @Override
        public void run() {
            notifyCacheListeners();
        }
    };

    public interface CacheSizeListener {
        void onCacheSizeCalculated(int reqId, long size);
    }

    private WeakListenerContainer<CacheSizeListener> mCacheListeners = new WeakListenerContainer<CacheSizeListener>();

    /**
     * Static byte tally shared by both downloadImage overloads; CacheSizeThread resets it to 0
     * after each scan.
     */
    final static AtomicLong mDownloadSize = new AtomicLong();

    /**
     * Adds the file's length to the tally only when the download reports success and the file is
     * non-empty; errors while reading the file are ignored, but errors from the download itself
     * propagate.
     */
    public static boolean downloadImage(int maxSize, String urlStr, String path, String filename,
            IDownloadPublisher<String> publisher, TaskInfo taskInfo) throws Exception {
        File f1 = null;
        boolean ret = NetworkUtils.downloadFile(maxSize, urlStr, path, filename, publisher, taskInfo);
        if (ret) {
            try {
                f1 = new File(path, filename);
                if (f1.isFile()) {
                    long len = f1.length();
                    if (len > 0) {
                        mDownloadSize.addAndGet(len);
                    }
                }
            } catch (Exception ex) {
            }
        }

        return ret;
    }

    public static boolean downloadImage(Context ctx, boolean begin, int maxSize, String urlStr, String path, String filename,
            IDownloadPublisher<String> publisher, TaskInfo taskInfo) throws Exception {

        if (urlStr == null) {
            return false;
        }

        String realUrlStr = urlStr;
        // ret starts true, so a failure that breaks out of the loop returns false only through
        // downloaded.
        boolean ret = true;
        boolean downloaded = false;
        int retry = 0;
        do {
            try {
                long t1 = System.currentTimeMillis();

                ret = NetworkUtils.downloadFile(maxSize, realUrlStr, path, filename, publisher, taskInfo);
                if (ret) {
                    File f1 = null;
                    try {
                        f1 = new File(path, filename);
                        if (f1.isFile()) {
                            long len = f1.length();
                            if (len > 0) {
                                mDownloadSize.addAndGet(len);
                            }
                        }
                    } catch (Exception ex) {
                    }
                }
                // Image success is logged only when a context is given.
                if (ret) {
                    downloaded = true;
                    if (ctx != null) {
                        AppLog.onImageSuccess(ctx);
                        // nextInt(10) below 3 picks 3 of 10 values, so about 30% of successful
                        // loads report a timing sample.
                        Random rand = new Random();
                        int r = rand.nextInt(10);
                        if (r < 3) {
                            int type = NetworkUtils.getNetworkType(ctx).getValue();
                            // A network type value of 0 is not sampled.
                            if (type != 0) {
                                long t2 = System.currentTimeMillis();
                                AppLog.onImageSample(ctx, realUrlStr, type, t2 - t1);
                            }
                        }
                    }
                }
                break;
            } catch (Exception ex) {
                boolean failed = false;
                if (ex instanceof SocketException) {
                    failed = true;
                } else if (ex instanceof SocketTimeoutException) {
                    failed = true;
                } else if (ex instanceof HttpResponseException) {
                    failed = true;
                }
                // Without a context or a network, the loop stops quietly and the method returns
                // false instead of throwing.
                if (failed) {
                    if (ctx == null) {
                        break;
                    }
                    AppLog.onImageFailure(ctx);
                    if (!NetworkUtils.isNetworkAvailable(ctx)) {
                        break;
                    }
                    NetworkUtils.NetworkType type = NetworkUtils.getNetworkType(ctx);
                    // The event's network value stays 0 when the type is null or NONE.
                    int t = 0;
                    if (type != null && type != NetworkUtils.NetworkType.NONE) {
                        t = type.getValue();
                    }
                    AppLog.onEvent(ctx, "image", "fail", realUrlStr, t, 0, true);
                    // The second failure, or any HTTP status error, goes to the caller.
                    if (retry > 0 || ex instanceof HttpResponseException) {
                        throw ex;
                    }

                    Logger.d("BaseAppData", "failed to load image: " + realUrlStr + " " + ex);
                    // Matched against the original URL and not the rewritten one, so numbered
                    // hosts such as i12 map to the unnumbered host; a URL that does not match is
                    // retried unchanged.
                    Pattern p = Pattern.compile("^http://i[0-9]+\\.images\\.example/(.+)$");
                    Matcher m = p.matcher(urlStr);
                    if (m.matches()) {
                        realUrlStr = m.replaceFirst("http://i.images.example/$1");
                        // 如果原始url和修改后的一样，那么就不再重试
                        if (urlStr.equals(realUrlStr)) {
                            throw ex;
                        }
                    }
                    if (!urlStr.equals(realUrlStr)) {
                        Logger.v("BaseAppData", "retry image: " + urlStr + " " + realUrlStr);
                    } else {
                        Logger.v("BaseAppData", "retry image: " + realUrlStr);
                    }
                    // Reaching 1 ends the loop after the next attempt because the loop condition
                    // is retry < 2.
                    retry ++;
                } else {
                    throw ex;
                }
            }
        } while (retry < 2);
        return ret && downloaded;
    }

    /**
     * Rejects null and any second call, so the instance cannot be replaced once set.
     */
    public static void setInstance(BaseAppData data) {
        if (data == null) {
            throw new IllegalArgumentException("BaseAppData can not be null");
        }

        if (mInstance == null) {
            mInstance = data;
        } else {
            throw new IllegalStateException("BaseAppData already inited");
        }
    }

    public static BaseAppData inst() {
        if (mInstance == null) {
            throw new IllegalStateException("BaseAppData not init");
        }

        return mInstance;
    }

    /**
     * If the date format cannot be built, mFmt stays null and is passed to AppNotice.setAlarm as
     * null.
     */
    protected BaseAppData(AppContext context, String downloadDir) {
        mAppContext = context;
        mContext = mAppContext.getContext();
        mDownloadDir = downloadDir;

        try {
            mFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        } catch (Exception ex) {
        }
    }

    /**
     * loadData has to run before doInit because doInit reads mNotifyEnabled and mNotifyTime;
     * mInited keeps later calls from doing anything.
     */
    public void tryInit(Context ctx) {
        if (!mInited) {
            loadData(ctx);
            doInit(ctx);
            mInited = true;
        }
    }

    /**
     * Publishes the download directory to BaseImageManager through a static field, records the
     * start time and schedules the notification alarm only when notifications are enabled.
     */
    protected void doInit(Context ctx) {
        BaseImageManager.downloadDirName = mDownloadDir;
        mStartingTime = System.currentTimeMillis();
        String appName = getAppContext().getAppName();
        String version = getAppContext().getVersion();
        String channel = getAppContext().getChannel();

        MobClickCombiner.setAppName(appName, version, ctx);
        MobclickAgent.mUseLocationService = false;
        MobclickAgent.updateOnlineConfig(ctx);
        if (mNotifyEnabled) {
            NotifyService.init(ctx, appName, channel, new int[] {mNotifyTime});
            NotifyService.scheduleAlarm(ctx);
        }
    }

    protected void loadData(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(SP_APP_SETTING, Context.MODE_PRIVATE);
        loadData(sp);
        SpipeData.instance().loadData(ctx);
    }

    /**
     * The clear-cache time falls back to the current field value. Notifications default to
     * enabled, and a missing or out-of-range slot becomes 40, so a stored -1 or 48 both load as
     * 40.
     */
    protected void loadData(SharedPreferences sp) {
        mClearCacheTime = sp.getLong(KEY_CLEAR_CACHE_TIME, mClearCacheTime);
        mNotifyEnabled = sp.getBoolean(KEY_NOTIFY_ENABLED, true);
        mNotifyTime = sp.getInt(KEY_NOTIFY_TIME, -1);
        mLastRecommendStr = sp.getString(KEY_RECOMMEND, "");
        if (mNotifyTime < 0 || mNotifyTime >= 48) {
            mNotifyTime = 40;
        }
        mSlideHintShowed = sp.getBoolean(KEY_SLIDE_HINT_SHOWED, false);
        mCommentHintShowed = sp.getBoolean(KEY_COMMENT_HINT_SHOWED, false);
    }

    protected SharedPreferences getSharedPreferences(Context ctx) {
        return ctx.getSharedPreferences(SP_APP_SETTING, Context.MODE_PRIVATE);
    }

    /**
     * commit writes synchronously; the two hint flags are not written here, because their own save
     * methods commit them right away.
     */
    public void saveData(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(SP_APP_SETTING, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        saveData(editor);
        editor.commit();
        SpipeData.instance().saveData(ctx);
    }

    protected void saveData(SharedPreferences.Editor editor) {
        editor.putLong(KEY_CLEAR_CACHE_TIME, mClearCacheTime);
        editor.putBoolean(KEY_NOTIFY_ENABLED, mNotifyEnabled);
        editor.putInt(KEY_NOTIFY_TIME, mNotifyTime);
        editor.putString(KEY_RECOMMEND, mLastRecommendStr);
    }

    public long getStartingTime() {
        return mStartingTime;
    }

    public AppContext getAppContext() {
        if (mAppContext == null) {
            Logger.e("AppData", "appContxt not init");
            throw new IllegalStateException("appContxt not init");
        }

        return mAppContext;
    }

    public String getTimestampOfTags() {
        return "";
    }

    public String getLastRecommendStr() {
        return mLastRecommendStr;
    }

    public void setLastRecommendStr(String l) {
        mLastRecommendStr = l;
    }

    public void setHasNewRecommend(boolean b) {
        mHasNewRecommend = b;
    }

    public boolean hasNewRecommend() {
        return mHasNewRecommend;
    }

    public void setNotifyEnabled(Boolean b) {
        mNotifyEnabled = b;
    }

    public boolean getNotifyEnabled() {
        return mNotifyEnabled;
    }

    public void setNotifyTime(int time) {
        mNotifyTime = time;
    }

    public int getNotifyTime() {
        return mNotifyTime;
    }

    /**
     * Persists the new slot at once and reschedules the alarm with it, but only while
     * notifications are enabled.
     */
    public void saveNotityTime(Context ctx, int time) {
        mNotifyTime = time;
        SharedPreferences sp = ctx.getSharedPreferences(SP_APP_SETTING, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(KEY_NOTIFY_TIME, mNotifyTime);
        editor.commit();

        String appName = getAppContext().getAppName();
        String channel = getAppContext().getChannel();
        if (mNotifyEnabled) {
            NotifyService.init(ctx, appName, channel, new int[] {mNotifyTime});
            NotifyService.scheduleAlarm(ctx);
        }
    }

    public long getClearCacheTime(Context ctx) {
        return mClearCacheTime;
    }

    /**
     * Only changes the field; the value reaches storage on the next saveData.
     */
    public void saveClearCacheTime(Context ctx, long time) {
        mClearCacheTime = time;
    }

    public boolean getSlideHintShowed() {
        return mSlideHintShowed;
    }

    public void saveSlideShowed(Context ctx, boolean b) {
        mSlideHintShowed = b;
        SharedPreferences sp = getSharedPreferences(ctx);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(KEY_SLIDE_HINT_SHOWED, mSlideHintShowed);
        editor.commit();
    }

    public boolean getCommentHintShowed() {
        return mCommentHintShowed;
    }

    public void saveCommentShowed(Context ctx, boolean b) {
        mCommentHintShowed = b;
        SharedPreferences sp = getSharedPreferences(ctx);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(KEY_COMMENT_HINT_SHOWED, mCommentHintShowed);
        editor.commit();
    }

    /**
     * A three-way compare of latencies that sorts alerts in ascending order.
     */
    private final Comparator<Alert> mAlertCmp = new Comparator<Alert>() {

        @Override
        public int compare(Alert lhs, Alert rhs) {
            int lval = lhs.getLatency();
            int rval = rhs.getLatency();
            return (lval == rval ? 0 : (lval < rval ? -1 : 1));
        }

    };

    /**
     * Keeps up to 21 valid alerts, because the count check runs after the add. A non-empty result
     * replaces the whole pending list and cancels any scheduled check, and a new check is
     * scheduled only while a resumed activity is still reachable.
     */
    public void onAppAlertReceived(boolean success, List<Alert> alerts) {
        if (success && alerts != null && alerts.size() > 0) {
            int count = 0;
            List<Alert> validAlerts = new ArrayList<Alert>();
            for (Alert alert : alerts) {
                if (alert != null) {
                    if (alert.isValid()) {
                        validAlerts.add(alert);
                        count ++;
                        if (count > 20) {
                            break;
                        }
                    }
                }
            }
            Logger.v("BaseAppData", "alert count " + validAlerts.size());
            if (validAlerts.size() > 0) {
                Collections.sort(validAlerts, mAlertCmp);
                mPendingAlerts.clear();
                mHandler.removeCallbacks(mAlertTask);
                mPendingAlerts.addAll(validAlerts);
                if (mActivityRef != null) {
                    Activity a = mActivityRef.get();
                    if (a != null) {
                        scheduleAlert();
                    }
                }
            }
        }
    }

    /**
     * Starts a new AlertThread at most once every 15 minutes of wall-clock time, counted from
     * mFetchAlertTime.
     */
    public void onActivityResumed(Activity activity) {
        long t = System.currentTimeMillis();
        mActivityRef  = new WeakReference<Activity>(activity);
        mActivityResumeTime = t;
        scheduleAlert();
        // 15分钟取一次
        if (t - mFetchAlertTime > 15 * 60 * 1000l) {
            mFetchAlertTime = t;
            AlertThread t1 = new AlertThread(mContext, new AlertHandler());
            t1.start();
        }

        SpipeData.instance().onResume(activity);
    }

    /**
     * Adds the seconds spent in the paused activity to mAppActiveTime. Resumed at 0 ms and paused
     * at 12,500 ms adds 12, under one second adds 2, and a pause of a different or collected
     * activity adds a fixed 5.
     */
    public void onActivityPaused(Activity activity) {
        mHandler.removeCallbacks(mAlertTask);
        long now = System.currentTimeMillis();
        Activity a  = mActivityRef.get();
        long step = 5;
        if (a != null) {
            if (a == activity) {
                step = (now - mActivityResumeTime) / 1000;
                if (step <= 0) {
                    step = 2;
                }
            }
        }
        mAppActiveTime += step;
        mActivityResumeTime = now;
        mActivityRef.clear();
    }

    /**
     * Delay is the rest of the head alert's latency in ms, never below 5000. With latency 60 s and
     * 40 s already active, the delay is 20000; with 58 s active it would be 2000 and is raised to
     * 5000. A negative latency is treated as 0.
     */
    private void scheduleAlert() {
        if (mPendingAlerts.size() > 0) {
            Alert a1 = mPendingAlerts.get(0);
            long t = a1.getLatency();
            if (t < 0) {
                t = 0;
            }
            long delay = 5000;
            if (mAppActiveTime < t) {
                delay = (t - mAppActiveTime) * 1000;
                if (delay < 5000) {
                    delay = 5000;
                }
            }
            mHandler.postDelayed(mAlertTask, delay);
            Logger.d("BaseAppData", "schedule alert " + mPendingAlerts.size() + " with delay " + delay);
        }
    }

    /**
     * Fires at most the head alert on each run and schedules nothing more, so the remaining alerts
     * wait for the next scheduleAlert call made at resume or when new alerts arrive.
     */
    private void checkAlert() {
        Logger.v("BaseAppData", "check alert " + mPendingAlerts.size());
        if (mPendingAlerts.size() > 0 && mActivityRef != null) {
            Activity activity  = mActivityRef.get();
            if (activity != null) {
                if (activity instanceof AbsFragmentActivity) {
                    AbsFragmentActivity a = (AbsFragmentActivity)activity;
                    // An AbsFragmentActivity that is not active gets no alert, and the alert stays
                    // pending.
                    if (!a.isActive()) {
                        return;
                    }
                }
                Alert a1 = mPendingAlerts.get(0);
                long latency = a1.getLatency();
                long now = System.currentTimeMillis();
                // Seconds since resume, with at least 1 so the current stretch always counts.
                long d = (now - mActivityResumeTime) / 1000;
                if (d <= 0) {
                    d = 1;
                }

                // Caps the current stretch at 1440 seconds before it is added to the total.
                if (d > 24 * 60) {
                    d = 24 * 60;
                }

                long past_time = mAppActiveTime + d;

                Logger.d("BaseAppData", "app_alert check past time "+ mAppActiveTime + " " + d + " " + latency);

                // An alert with latency 100 fires when mAppActiveTime is 90 and the activity has
                // been resumed for 10 seconds or more.
                if (past_time >= latency) {
                    mPendingAlerts.remove(0);
                    Logger.d("BaseAppData", "fire alert " + a1.getRuleId());
                    a1.showAlert(activity);

                }
            }
        }
    }

    private SimpleDateFormat mFmt;
    /**
     * Gives each notice the current time and local midnight of today, so each one can compute its
     * own alarm time; an empty list or a missing context does nothing.
     */
    public void onAppNoticeReceived(boolean success, List<AppNotice> notices) {
        if (success && notices != null) {
            Logger.v("BaseAppData", "get app notice " + notices.size());
            if (notices.size() > 0) {
                Context ctx = mAppContext.getContext();
                if (ctx != null) {
                    GregorianCalendar calendar = new GregorianCalendar();
                    int year = calendar.get(Calendar.YEAR);
                    int month = calendar.get(Calendar.MONTH);
                    int date = calendar.get(Calendar.DAY_OF_MONTH);
                    // Building the calendar again from year, month and day alone drops the time of
                    // day, which leaves midnight.
                    calendar = new GregorianCalendar(year, month, date);
                    long base_time = calendar.getTimeInMillis();
                    long cur_time = System.currentTimeMillis();
                    AlarmManager am = (AlarmManager)(ctx.getSystemService(Context.ALARM_SERVICE));
                    for (AppNotice ap : notices) {
                        ap.setAlarm(ctx, am, cur_time, base_time, mFmt);
                    }
                }
            }
        }
    }
    /**
     * Chooses the handling by the prefix of the intent's data URI: alarm intents decode with true
     * and post a notification, notify intents decode with false and run the notice's action, and
     * any other URI is ignored.
     */
    void onAppNoticeIntentReceived(Context context, Intent intent) {
        if (context != null && intent != null) {
            String action = intent.getDataString();
            if (action != null) {
                if (action.startsWith("sample://app.example/alarm/")) {
                    AppNotice n = new AppNotice();
                    if (n.decode(intent, true)) {
                        NotificationManager nm = (NotificationManager)context
                            .getSystemService(Context.NOTIFICATION_SERVICE);
                        n.showNotification(context, nm);
                    }
                } else if (action.startsWith("sample://app.example/notify/")) {
                    AppNotice n = new AppNotice();
                    if (n.decode(intent, false)) {
                        n.fireAction(context);
                    }
                }
            }
        }
    }
    /**
     * Listeners are held in a WeakListenerContainer and are told the current mHasNewRecommend
     * value when notifyRecommendChangeListeners runs.
     */
    protected WeakListenerContainer<OnRecommendChangeListener> mRecommendListeners
        = new WeakListenerContainer<OnRecommendChangeListener>();

    public void addRecommendListener(OnRecommendChangeListener listener) {
        mRecommendListeners.addListener(listener);
    }

    public void removeRecommendListener(OnRecommendChangeListener listener) {
        mRecommendListeners.removeListener(listener);
    }

    public void notifyRecommendChangeListeners() {
        for (OnRecommendChangeListener listener : mRecommendListeners) {
            if (listener != null) {
                listener.onRecommendStatusChanged(mHasNewRecommend);
            }
        }
    }

    /**
     * Runs on the handler after a scan and reports the summed size with mCacheSizeReqId. If the
     * pending id has moved on, it adopts that id and starts another scan with the last image
     * manager that was recorded.
     */
    void notifyCacheListeners() {
        long cache = getCacheSize();

        for (CacheSizeListener listener : mCacheListeners) {
            if (listener != null) {
                listener.onCacheSizeCalculated(mCacheSizeReqId, cache);
            }
        }
        synchronized (mCacheSizeLock) {
            if (mPendingCacheSizeReqId != mCacheSizeReqId) {
                mCacheSizeReqId = mPendingCacheSizeReqId;
                BaseImageManager imgMgr = null;
                if (mImageMgrRef != null) {
                    imgMgr = mImageMgrRef.get();
                }
                if (imgMgr != null) {
                    CacheSizeThread t = new CacheSizeThread(imgMgr);
                    t.start();
                }
            }
        }
    }

    /**
     * Worker thread that scans the image cache away from the handler's thread and hands the result
     * back through mCacheSizeTask.
     */
    class CacheSizeThread extends Thread {
        final BaseImageManager mImageMgr;

        public CacheSizeThread(BaseImageManager imgMgr) {
            super("CacheSizeThread");
            mImageMgr = imgMgr;
        }

        @Override
        public void run() {
            long t1 = System.currentTimeMillis();
            long size = mImageMgr.getCacheSize();
            long t2 = System.currentTimeMillis();
            long dt = t2 - t1;
            Logger.d("BaseAppData", "calculate cache size time: " + dt);

            // Storing the new size and resetting the download tally together means getCacheSize
            // counts only bytes downloaded after this scan.
            mCacheSizeCalulated = true;
            mCacheSize.set(size);
            mDownloadSize.set(0);

            mHandler.post(mCacheSizeTask);
        }

    }

    /**
     * Before the first scan finishes, this is just the bytes downloaded so far.
     */
    public long getCacheSize() {
        return mCacheSize.get() + mDownloadSize.get();
    }

    public boolean isCacheSizeCalculated() {
        return mCacheSizeCalulated;
    }

    public void addCacheListener(CacheSizeListener listener) {
        mCacheListeners.addListener(listener);
    }

    public void removeCacheListener(CacheSizeListener listener) {
        mCacheListeners.removeListener(listener);
    }

    /**
     * A null manager returns 0 and starts nothing. Otherwise the pending id goes up by one and the
     * manager is remembered weakly. A scan starts whenever the pending id was not ahead of the
     * current id; from 0 and 0, for example, both become 1, a thread starts and 1 is returned.
     */
    public int requestCalcCacheSize(BaseImageManager imgMgr) {
        if (imgMgr == null) {
            return 0;
        }
        Logger.d("BaseAppData", "requestCalcCacheSize " + mPendingCacheSizeReqId);
        synchronized (mCacheSizeLock) {
            boolean run = mPendingCacheSizeReqId > mCacheSizeReqId;
            mPendingCacheSizeReqId++;
            mImageMgrRef = new WeakReference<BaseImageManager>(imgMgr);
            if (!run) {
                mCacheSizeReqId = mPendingCacheSizeReqId;
                CacheSizeThread t = new CacheSizeThread(imgMgr);
                t.start();
            }
            return mPendingCacheSizeReqId;
        }
    }

    /**
     * Equal to 10,485,760 bytes.
     */
    public static final int MAX_IMAGE_SIZE = 10 * 1024 * 1024;
}
