package com.ss.android.gallery.base;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.ss.android.common.AppContext;
import com.ss.android.common.app.AppHooks;
import com.ss.android.common.util.Logger;
import com.ss.android.common.update.UpdateHelper;
import com.ss.android.newmedia.BaseAppData;

/**
 * The app's AppContext. On create it makes the app data (getAppData), makes it the BaseAppData
 * instance and registers the hooks through which every AbsFragmentActivity initialises it and
 * reports resume and pause to it.
 */
public abstract class BaseApplication extends Application implements AppContext, AppHooks.InitHook {
    protected final String mAppName;
    protected final String mFeedbackAppKey;
    protected String mVersion = "";
    protected String mChannel = "local";

    /**
     * sdkAppId names the app to the sign-in SDK, which the sign-in stand-in does not need.
     */
    public BaseApplication(String appName, String sdkAppId, String feedbackAppKey) {
        mAppName = appName;
        mFeedbackAppKey = feedbackAppKey;
    }

    protected abstract BaseAppData getAppData();

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            PackageManager pm = getPackageManager();
            mVersion = pm.getPackageInfo(getPackageName(), 0).versionName;
            ApplicationInfo ai = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = ai.metaData;
            // The channel is named in the manifest's meta-data; builds without it are "local".
            if (meta != null && meta.get(getString(R.string.meta_umeng_channel)) != null) {
                mChannel = String.valueOf(meta.get(getString(R.string.meta_umeng_channel)));
            }
        } catch (Exception e) {
            Logger.w("BaseApplication", "can not read package info: " + e);
        }
        BaseAppData data = getAppData();
        BaseAppData.setInstance(data);
        AppHooks.setInitHook(this);
        AppHooks.setActivityHook(data);
        UpdateHelper.init(this);
    }

    @Override
    public void tryInit(Context context) {
        BaseAppData.inst().tryInit(context);
    }

    @Override
    public String getAppName() {
        return mAppName;
    }

    @Override
    public String getVersion() {
        return mVersion;
    }

    @Override
    public String getChannel() {
        return mChannel;
    }

    @Override
    public String getFeedbackAppKey() {
        return mFeedbackAppKey;
    }

    @Override
    public Context getContext() {
        return this;
    }
}
