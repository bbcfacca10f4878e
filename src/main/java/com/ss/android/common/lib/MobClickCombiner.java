/*
 * Wraps MobclickAgent so every analytics call goes through one class. Session and error calls pass
 * straight through. onEvent first logs the app name and version stored by setAppName, then
 * forwards the event. Those stored values appear only in that log line and read null until
 * setAppName runs.
 */
package com.ss.android.common.lib;

import android.app.Activity;
import android.content.Context;

import com.mobclick.android.MobclickAgent;
import com.ss.android.common.util.Logger;

/**
 * Single entry to the analytics agent; events carry the app name and version set at init.
 */
public class MobClickCombiner {
    private static String mAppName;
    private static String mVersion;

    public static void setAppName(String appName, String version, Context context) {
        mAppName = appName;
        mVersion = version;
    }

    public static void onError(Activity activity) {
        MobclickAgent.onError(activity);
    }

    public static void onResume(Activity activity) {
        MobclickAgent.onResume(activity);
    }

    public static void onPause(Activity activity) {
        MobclickAgent.onPause(activity);
    }

    public static void onEvent(Context context, String event, String label) {
        Logger.v("MobClickCombiner", mAppName + " " + mVersion + " event " + event + " " + label);
        MobclickAgent.onEvent(context, event, label);
    }
}
