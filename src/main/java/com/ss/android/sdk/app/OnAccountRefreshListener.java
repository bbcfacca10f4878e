package com.ss.android.sdk.app;

/**
 * Told when a login or logout finished; source is SpipeData.SOURCE_LOGIN, SOURCE_LOGOUT or
 * SOURCE_USER_INFO.
 */
public interface OnAccountRefreshListener {
    void onAccountRefresh(boolean bSuccess, int source);
}
