/*
 * Each method passes its tag and message straight to the android.util.Log call of the same level,
 * with no filtering.
 */
package com.ss.android.common.util;

import android.util.Log;

/**
 * Log front end of the app's code.
 */
public class Logger {
    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
