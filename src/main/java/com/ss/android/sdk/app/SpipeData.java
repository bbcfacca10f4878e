/*
 * Keeps the signed-in account in a lazily created singleton. The session key, user name and bound
 * platforms are read from and written to one private SharedPreferences file. Login, logout and
 * user-info requests each run on a new thread through startApi. Their results are posted to a
 * main-looper Handler, so onApiResult changes state and calls the listeners on the main thread.
 * The static callApi, callSessionApi and getErrorCode are also used by the package's worker
 * threads to reach the server and turn failures into ERROR_ codes. save does nothing until
 * loadData, onResume or onAuthActivityResult has set mContext.
 */
package com.ss.android.sdk.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.WeakListenerContainer;
import com.ss.android.newmedia.AbsConstants;
import com.ss.android.newmedia.R;
import com.ss.android.sdk.SpipeItem;
import com.ss.android.sdk.data.ItemSummary;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import signin.PlatformSignInActivity;

/**
 * The user's account on the spipe server: the session (got by signing in through one of the
 * platforms), the user name, the platforms bound to the account, and the item handed to the
 * comments screen. Login, logout and user
 * refreshes run on threads; their results come back on the main thread to the listeners.
 */
public class SpipeData {

    static final String TAG = "SpipeData";

    /** Platform names as the server knows them; PLATFORM_VERBOSE holds their display names. */
    public static final String[] PLATFORM_NAMES = {"sina_weibo", "qq_weibo", "renren_sns", "kaixin_sns", "qzone_sns"};
    /**
     * Matched by index with PLATFORM_NAMES, and LoginActivity's icon array follows the same order.
     */
    public static final int[] PLATFORM_VERBOSE = {R.string.ss_pname_weibo, R.string.ss_pname_tencent,
            R.string.ss_pname_renren, R.string.ss_pname_kaixin, R.string.ss_pname_qzone};

    /** Request code of the platform sign-in activity. */
    public static final int REQ_AUTH = 4098;

    /**
     * Passed to account listeners to say which request finished.
     */
    public static final int SOURCE_LOGIN = 0;
    public static final int SOURCE_LOGOUT = 1;
    public static final int SOURCE_USER_INFO = 2;

    /**
     * The three network codes and ERROR_UNKNOWN come from getErrorCode; other codes, such as
     * ERROR_SESSION_EXPIRED, are read from the server's error answer.
     */
    public static final int ERROR_NO_CONNECTION = 12;
    public static final int ERROR_NETWORK_TIMEOUT = 13;
    public static final int ERROR_NETWORK_ERROR = 14;
    public static final int ERROR_UNKNOWN = 18;
    public static final int ERROR_SESSION_EXPIRED = 105;

    static final String SP_SPIPE = "com.ss.spipe_setting";
    static final String KEY_SESSION = "session_key";
    static final String KEY_USER_NAME = "user_name";
    static final String KEY_PLATFORMS = "platforms";

    /**
     * Ten minutes in milliseconds, which is 600,000.
     */
    static final long USER_REFRESH_INTERVAL = 10 * 60 * 1000L;

    /**
     * Message what values that carry a request's kind through the handler to onApiResult.
     */
    static final int MSG_LOGIN = 1;
    static final int MSG_LOGOUT = 2;
    static final int MSG_USER_INFO = 3;

    /**
     * Created only inside the synchronized instance(), so concurrent first calls still get one
     * object.
     */
    private static SpipeData sInstance;

    Context mContext;
    String mSessionKey;
    String mUserName;
    /**
     * Cleared and refilled on each successful login, and cleared when the session ends.
     */
    final Set<String> mPlatforms = new HashSet<String>();
    /**
     * Changed only by a failure, so after a later success it still holds the older code.
     */
    int mLastError;
    /**
     * Starts at 0, so the first onResume with a valid session always refreshes.
     */
    long mUserRefreshTime;
    SpipeItem mSpipeItem;

    final WeakListenerContainer<OnAccountRefreshListener> mAccountListeners = new WeakListenerContainer<OnAccountRefreshListener>();
    final WeakListenerContainer<OnUserUpdateListener> mUserListeners = new WeakListenerContainer<OnUserUpdateListener>();

    /**
     * Results always arrive on the main thread, whatever thread started the request. arg1 holds
     * the error code (0 on success) and obj holds the answer's data.
     */
    final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            onApiResult(msg.what, msg.arg1, (JSONObject) msg.obj);
        }
    };

    public static synchronized SpipeData instance() {
        if (sInstance == null) {
            sInstance = new SpipeData();
        }
        return sInstance;
    }

    public boolean isSessionValid() {
        // A null or empty session key both count as logged out.
        return !StringUtils.isEmpty(mSessionKey);
    }

    public String getSessionKey() {
        return mSessionKey;
    }

    public String getUserName() {
        return mUserName;
    }

    /** Whether the platform is bound to the user's account. */
    public boolean isPlatformBound(String platform) {
        return mPlatforms.contains(platform);
    }

    /** The error code of the last failed login, logout or user refresh. */
    public int getLastError() {
        return mLastError;
    }

    public void addAccountListener(OnAccountRefreshListener listener) {
        mAccountListeners.addListener(listener);
    }

    public void removeAccountListener(OnAccountRefreshListener listener) {
        mAccountListeners.removeListener(listener);
    }

    public void addUserUpdateListener(OnUserUpdateListener listener) {
        mUserListeners.addListener(listener);
    }

    /** The item whose comments the comments screen shows. */
    public SpipeItem getSpipeItem() {
        return mSpipeItem;
    }

    public void setSpipeItem(SpipeItem item) {
        // The item's key is copied into mTagId before it is stored, and null clears the stored
        // item.
        if (item != null) {
            item.mTagId = item.getItemKey();
        }
        mSpipeItem = item;
    }

    public void loadData(Context context) {
        // The application context is kept, since it lives longer than the calling activity.
        mContext = context.getApplicationContext();
        SharedPreferences sp = context.getSharedPreferences(SP_SPIPE, Context.MODE_PRIVATE);
        mSessionKey = sp.getString(KEY_SESSION, null);
        mUserName = sp.getString(KEY_USER_NAME, null);
        // This adds to the current set rather than replacing it, and a missing key adds nothing.
        mPlatforms.addAll(sp.getStringSet(KEY_PLATFORMS, Collections.<String>emptySet()));
    }

    public void saveData(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SP_SPIPE, Context.MODE_PRIVATE).edit();
        editor.putString(KEY_SESSION, mSessionKey);
        editor.putString(KEY_USER_NAME, mUserName);
        // A copy of the live set is stored.
        editor.putStringSet(KEY_PLATFORMS, new HashSet<String>(mPlatforms));
        // commit writes synchronously on the calling thread, which is the main thread when
        // onApiResult calls save.
        editor.commit();
    }

    /**
     * Refreshes the user's information at most once every ten minutes while logged in.
     */
    public void onResume(Activity activity) {
        mContext = activity.getApplicationContext();
        long now = System.currentTimeMillis();
        // The time is stamped before the request, so a failed refresh also waits ten minutes. For
        // example, after a refresh at minute 0, onResume at minute 9 skips and at minute 11
        // refreshes.
        if (isSessionValid() && now - mUserRefreshTime > USER_REFRESH_INTERVAL) {
            mUserRefreshTime = now;
            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            // The session is added by hand here, because startApi uses callApi rather than
            // callSessionApi.
            params.add(new BasicNameValuePair(KEY_SESSION, mSessionKey));
            startApi(MSG_USER_INFO, getApiUrl("/2/user/info/"), params);
        }
    }

    /** Opens the platform's sign-in; its result comes back to onAuthActivityResult. */
    public void startAuth(Activity activity, String platform) {
        Intent intent = new Intent(activity, PlatformSignInActivity.class);
        intent.putExtra("platform", platform);
        activity.startActivityForResult(intent, REQ_AUTH);
    }

    /**
     * Logs in on the server with the account the platform gave; with a session the server binds
     * the platform to the current user instead. A cancelled sign-in is reported to the account
     * listeners as a failed login.
     */
    public void onAuthActivityResult(Activity activity, int resultCode, Intent data) {
        mContext = activity.getApplicationContext();
        // A cancelled or failed sign-in makes no server call and is reported at once, with
        // ERROR_UNKNOWN as the last error.
        if (resultCode != Activity.RESULT_OK) {
            mLastError = ERROR_UNKNOWN;
            notifyAccountRefresh(false, SOURCE_LOGIN);
            return;
        }
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        // Each extra is copied as it is; a missing extra gives a null value.
        for (String key : new String[] {"platform", "uid", "access_token", "user_name"}) {
            params.add(new BasicNameValuePair(key, data.getStringExtra(key)));
        }
        if (isSessionValid()) {
            params.add(new BasicNameValuePair(KEY_SESSION, mSessionKey));
        }
        startApi(MSG_LOGIN, getApiUrl("/2/user/login/"), params);
    }

    public void logout() {
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair(KEY_SESSION, mSessionKey));
        startApi(MSG_LOGOUT, getApiUrl("/2/user/logout/"), params);
    }

    /**
     * Runs on the caller's (background) thread. Returns null when the summary could not be had.
     */
    public ItemSummary getItemSummary(String url, long id, String tag, int itemType, int count) {
        // This blocks on the network, so it must not run on the main thread. Any failure,
        // including a malformed answer, returns null and leaves mLastError unchanged.
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("url", url));
        params.add(new BasicNameValuePair("item_id", String.valueOf(id)));
        params.add(new BasicNameValuePair("tag", tag));
        params.add(new BasicNameValuePair("item_type", String.valueOf(itemType)));
        params.add(new BasicNameValuePair("count", String.valueOf(count)));
        try {
            JSONObject data = callSessionApi("/2/data/item_summary/", params);
            ItemSummary summary = new ItemSummary();
            summary.extractFields(data);
            return summary;
        } catch (Exception e) {
            Logger.w(TAG, "get item summary failed: " + e);
            return null;
        }
    }

    public static String getApiUrl(String path) {
        return AbsConstants.getApiHost() + path;
    }

    /**
     * POSTs the parameters (GET when there are none) and returns the "data" of a successful
     * answer; an error answer throws ApiError with its code.
     */
    public static JSONObject callApi(String url, List<BasicNameValuePair> params) throws Exception {
        // Null params means a GET with no body; any list, even an empty one, means a POST.
        String response = params == null ? NetworkUtils.executeGet(1048576, url)
                : NetworkUtils.executePost(1048576, url, params);
        // A null answer becomes an IOException, which getErrorCode maps to ERROR_NETWORK_ERROR
        // when the network is up.
        if (response == null) {
            throw new IOException("no answer from " + url);
        }
        JSONObject json = new JSONObject(response);
        // Any message other than "success" is an error, whose code is read from data.code or else
        // is ERROR_UNKNOWN. For example, an error answer whose data has code 105 throws
        // ApiError(105), the session-expired code.
        if (!"success".equals(json.optString("message"))) {
            JSONObject data = json.optJSONObject("data");
            throw new ApiError(data == null ? ERROR_UNKNOWN : data.optInt("code", ERROR_UNKNOWN));
        }
        // This is null when a successful answer has no data object.
        return json.optJSONObject("data");
    }

    /** callApi on the server's path, with the user's session when there is one. */
    public static JSONObject callSessionApi(String path, List<BasicNameValuePair> params) throws Exception {
        SpipeData spipe = instance();
        if (spipe.isSessionValid()) {
            // The session is appended to the caller's list, so that list must be mutable and is
            // changed by the call.
            params.add(new BasicNameValuePair(KEY_SESSION, spipe.mSessionKey));
        }
        return callApi(getApiUrl(path), params);
    }

    /** Maps a failure of callApi to one of the ERROR_ codes. */
    public static int getErrorCode(Context context, Throwable t) {
        // ApiError is checked first, then connectivity, then the exception type. So a timeout
        // while offline reports ERROR_NO_CONNECTION, and a JSONException with the network up
        // reports ERROR_UNKNOWN.
        if (t instanceof ApiError) {
            return ((ApiError) t).mCode;
        }
        if (!NetworkUtils.isNetworkAvailable(context)) {
            return ERROR_NO_CONNECTION;
        }
        if (t instanceof SocketTimeoutException || t instanceof ConnectTimeoutException) {
            return ERROR_NETWORK_TIMEOUT;
        }
        if (t instanceof IOException) {
            return ERROR_NETWORK_ERROR;
        }
        return ERROR_UNKNOWN;
    }

    /**
     * Carries the code a server error answer reported, or ERROR_UNKNOWN when it gave none.
     */
    public static class ApiError extends Exception {
        public final int mCode;

        public ApiError(int code) {
            super("api error " + code);
            mCode = code;
        }
    }

    void startApi(final int what, final String url, final List<BasicNameValuePair> params) {
        // The context is captured before the thread starts, so later changes to mContext do not
        // affect this request.
        final Context context = mContext;
        new Thread() {
            public void run() {
                Message msg = mHandler.obtainMessage(what);
                try {
                    // On success arg1 stays 0, and on failure obj stays null; onApiResult tells
                    // the two cases apart by this. Each call gets its own thread, so concurrent
                    // requests may finish in any order.
                    msg.obj = callApi(url, params);
                } catch (Exception e) {
                    Logger.w(TAG, "api " + url + " failed: " + e);
                    msg.arg1 = getErrorCode(context, e);
                }
                mHandler.sendMessage(msg);
            }
        }.start();
    }

    void onApiResult(int what, int error, JSONObject data) {
        if (error != 0) {
            // A success leaves mLastError as it was.
            mLastError = error;
        }
        switch (what) {
        case MSG_LOGIN:
            if (error == 0) {
                // A login replaces the session, user name and platforms from the answer.
                mSessionKey = data.optString(KEY_SESSION);
                mUserName = data.optString(KEY_USER_NAME);
                mPlatforms.clear();
                JSONArray platforms = data.optJSONArray(KEY_PLATFORMS);
                for (int i = 0; i < platforms.length(); i++) {
                    mPlatforms.add(platforms.optString(i));
                }
                // Stamped as a fresh refresh, so the next onResume within ten minutes does not
                // fetch user info again.
                mUserRefreshTime = System.currentTimeMillis();
                save();
            }
            notifyAccountRefresh(error == 0, SOURCE_LOGIN);
            break;
        case MSG_LOGOUT:
            // An expired session is as good as logged out.
            if (error == 0 || error == ERROR_SESSION_EXPIRED) {
                // The session is cleared before the listeners run, so they already see the
                // logged-out state.
                clearSession();
                notifyAccountRefresh(true, SOURCE_LOGOUT);
            } else {
                notifyAccountRefresh(false, SOURCE_LOGOUT);
            }
            break;
        case MSG_USER_INFO:
            if (error == 0) {
                mUserName = data.optString(KEY_USER_NAME);
                save();
            } else if (error == ERROR_SESSION_EXPIRED) {
                clearSession();
                notifyAccountRefresh(true, SOURCE_USER_INFO);
            }
            // User listeners are called on every outcome, with false and the error code when the
            // refresh failed.
            for (OnUserUpdateListener listener : mUserListeners) {
                if (listener != null) {
                    listener.onUserUpdate(error == 0, error);
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Saving right away makes the logout persist, with a null session, a null name and an empty
     * platform set.
     */
    void clearSession() {
        mSessionKey = null;
        mUserName = null;
        mPlatforms.clear();
        save();
    }

    /**
     * Does nothing until some entry point has set mContext.
     */
    void save() {
        if (mContext != null) {
            saveData(mContext);
        }
    }

    void notifyAccountRefresh(boolean success, int source) {
        // Null entries from the container are skipped.
        for (OnAccountRefreshListener listener : mAccountListeners) {
            if (listener != null) {
                listener.onAccountRefresh(success, source);
            }
        }
    }
}
