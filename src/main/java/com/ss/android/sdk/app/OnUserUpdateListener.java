package com.ss.android.sdk.app;

/**
 * Told when the user's information (the user name) was fetched again; error is one of the
 * SpipeData.ERROR_ codes when bSuccess is false.
 */
public interface OnUserUpdateListener {
    void onUserUpdate(boolean bSuccess, int error);
}
