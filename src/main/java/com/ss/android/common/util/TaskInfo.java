package com.ss.android.common.util;

/**
 * Cancel flag shared between the one who starts a task and the worker that checks it.
 */
public class TaskInfo {
    private volatile boolean mCanceled = false;

    public void setCanceled() {
        mCanceled = true;
    }

    public boolean isCanceled() {
        return mCanceled;
    }
}
