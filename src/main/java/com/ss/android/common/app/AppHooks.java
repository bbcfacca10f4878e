package com.ss.android.common.app;

import android.app.Activity;
import android.content.Context;

/**
 * Hooks the application registers so that every AbsFragmentActivity initialises the app data on
 * create and reports resume and pause.
 */
public class AppHooks {
    public interface InitHook {
        void tryInit(Context context);
    }

    public interface ActivityLifeCycleHook {
        void onActivityResumed(Activity activity);

        void onActivityPaused(Activity activity);
    }

    private static InitHook mInitHook;
    private static ActivityLifeCycleHook mActivityHook;

    public static void setInitHook(InitHook hook) {
        mInitHook = hook;
    }

    public static InitHook getInitHook() {
        return mInitHook;
    }

    public static void setActivityHook(ActivityLifeCycleHook hook) {
        mActivityHook = hook;
    }

    public static ActivityLifeCycleHook getActivityHook() {
        return mActivityHook;
    }
}
