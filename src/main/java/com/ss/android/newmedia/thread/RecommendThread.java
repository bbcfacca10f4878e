/*
 * Fetches the recommended banners off the UI thread and posts exactly one message to the given
 * handler. On success that is MSG_OK, with the parsed Banner list as obj and the data object's
 * text in the bundle; on any failure it is MSG_ERROR with neither. getScreenType and getBannerUrl
 * build the query, and RecommendHandler unpacks the message.
 */
package com.ss.android.newmedia.thread;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;

import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.newmedia.AbsConstants;
import com.ss.android.newmedia.data.Banner;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches the banners (and tags) the server recommends for this app and screen type.
 */
public class RecommendThread extends Thread {
    static final String TAG = "RecommendThread";
    static final int MSG_OK = 10;
    static final int MSG_ERROR = 11;
    /**
     * Bundle key under which run stores the data object's text and RecommendHandler reads it back.
     */
    static final String BUNDLE_JSON = "json";

    final Handler mHandler;
    final String mAppName;
    final String mScreenType;

    public RecommendThread(Handler handler, String appName, String screenType) {
        super(TAG);
        mHandler = handler;
        mAppName = appName;
        mScreenType = screenType;
    }

    /**
     * "android_" and the density bucket of the screen, which picks the banner icon size.
     */
    public static String getScreenType(Activity activity) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        String bucket;
        // Each bucket covers every density up to its constant, and everything above DENSITY_HIGH
        // is "xhdpi". Example: densityDpi 200 gives "android_hdpi", and 320 gives "android_xhdpi".
        if (dm.densityDpi <= DisplayMetrics.DENSITY_LOW) {
            bucket = "ldpi";
        } else if (dm.densityDpi <= DisplayMetrics.DENSITY_MEDIUM) {
            bucket = "mdpi";
        } else if (dm.densityDpi <= DisplayMetrics.DENSITY_HIGH) {
            bucket = "hdpi";
        } else {
            bucket = "xhdpi";
        }
        return "android_" + bucket;
    }

    public static String getBannerUrl(String appName, String screenType) throws Exception {
        // Both values are URL-encoded as UTF-8; a null app name or screen type makes encode throw,
        // which run turns into MSG_ERROR.
        return AbsConstants.getApiHost() + "/2/data/banners/?app_name=" + URLEncoder.encode(appName, "UTF-8")
                + "&screen_type=" + URLEncoder.encode(screenType, "UTF-8");
    }

    @Override
    public void run() {
        Message msg = mHandler.obtainMessage(MSG_ERROR);
        try {
            String response = NetworkUtils.executeGet(204800, getBannerUrl(mAppName, mScreenType));
            JSONObject json = new JSONObject(response);
            // A non-"success" answer, or a missing "data" or "banners", leaves the message as
            // MSG_ERROR.
            if ("success".equals(json.getString("message"))) {
                JSONObject data = json.getJSONObject("data");
                JSONArray array = data.getJSONArray("banners");
                List<Banner> banners = new ArrayList<Banner>();
                for (int i = 0; i < array.length(); i++) {
                    banners.add(Banner.parse(array.getJSONObject(i)));
                }
                msg.what = MSG_OK;
                msg.obj = banners;
                // The whole data object, tags included, is stored as text; BaseRecommendFragment
                // parses its tags from it.
                msg.getData().putString(BUNDLE_JSON, data.toString());
            }
        } catch (Exception e) {
            Logger.w(TAG, "get banners failed: " + e);
        }
        mHandler.sendMessage(msg);
    }
}
