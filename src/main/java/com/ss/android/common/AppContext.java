package com.ss.android.common;

import android.content.Context;

/**
 * What the app data needs to know about the running application.
 */
public interface AppContext {
    String getAppName();

    String getVersion();

    String getChannel();

    String getFeedbackAppKey();

    Context getContext();
}
