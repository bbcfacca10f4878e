package com.ss.android.common.applog;

import android.content.Context;

import com.ss.android.common.util.Logger;

import java.util.LinkedList;

/**
 * The app's own log of events and timing samples: it counts image loads and keeps the latest
 * records in memory, oldest dropped first.
 */
public class AppLog {
    private static final String TAG = "AppLog";
    static final int MAX_RECORDS = 100;

    private static final LinkedList<String> mRecords = new LinkedList<String>();
    private static int mImageSuccess;
    private static int mImageFailure;

    private static synchronized void record(String r) {
        mRecords.add(r);
        if (mRecords.size() > MAX_RECORDS) {
            mRecords.removeFirst();
        }
        Logger.v(TAG, r);
    }

    public static void onApiSample(String url, long time) {
        record("api " + url + " " + time);
    }

    public static void onImageSample(Context context, String url, int networkType, long time) {
        record("image_sample " + url + " " + networkType + " " + time);
    }

    public static synchronized void onImageSuccess(Context context) {
        mImageSuccess++;
    }

    public static void onImageFailure(Context context) {
        int failures;
        int total;
        synchronized (AppLog.class) {
            failures = ++mImageFailure;
            total = mImageSuccess + mImageFailure;
        }
        record("image_failure " + failures + "/" + total);
    }

    public static void onEvent(Context context, String category, String tag, String label, int value,
            int extValue, boolean instant) {
        record("event " + category + " " + tag + " " + label + " " + value + " " + extValue
                + (instant ? " instant" : ""));
    }
}
