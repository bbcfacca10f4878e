package com.ss.android.common.applog;

import android.content.Context;

import com.ss.android.common.util.Logger;

/**
 * The app's own log of events and timing samples, written to the log; image loads are counted so
 * that a failure tells how many of all loads failed.
 */
public class AppLog {
    private static final String TAG = "AppLog";

    private static int mImageSuccess;
    private static int mImageFailure;

    public static void onApiSample(String url, long time) {
        Logger.v(TAG, "api " + url + " " + time);
    }

    public static void onImageSample(Context context, String url, int networkType, long time) {
        Logger.v(TAG, "image_sample " + url + " " + networkType + " " + time);
    }

    public static synchronized void onImageSuccess(Context context) {
        mImageSuccess++;
    }

    public static synchronized void onImageFailure(Context context) {
        mImageFailure++;
        Logger.v(TAG, "image_failure " + mImageFailure + "/" + (mImageSuccess + mImageFailure));
    }

    public static void onEvent(Context context, String category, String tag, String label, int value,
            int extValue, boolean instant) {
        Logger.v(TAG, "event " + category + " " + tag + " " + label + " " + value + " " + extValue
                + (instant ? " instant" : ""));
    }
}
