package com.mobclick.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the outside analytics SDK (no registry serves it): it lets the app's calls run,
 * writes the events it is handed to the log and sends nothing anywhere.
 */
public class MobclickAgent {
    public static boolean mUseLocationService = true;

    public static void onError(Context context) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void updateOnlineConfig(Context context) {
    }

    public static void onEvent(Context context, String event, String label) {
        Log.v("MobclickAgent", event + " " + label);
    }
}
