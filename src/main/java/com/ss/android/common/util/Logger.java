package com.ss.android.common.util;

import android.util.Log;

/**
 * Log front end: messages below the current level are dropped.
 */
public class Logger {
    private static int mLevel = Log.VERBOSE;

    public static void setLogLevel(int level) {
        mLevel = level;
    }

    public static boolean debug() {
        return mLevel <= Log.DEBUG;
    }

    public static void v(String tag, String msg) {
        if (mLevel <= Log.VERBOSE) {
            Log.v(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (mLevel <= Log.DEBUG) {
            Log.d(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (mLevel <= Log.WARN) {
            Log.w(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (mLevel <= Log.ERROR) {
            Log.e(tag, msg);
        }
    }
}
