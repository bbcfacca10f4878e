/*
 * Callbacks that AbsFragmentActivity relays to each registered monitor from its matching lifecycle
 * methods.
 */
package com.ss.android.common.app;

public interface LifeCycleMonitor {
    public void onResume();
    public void onStop();
    public void onPause();
    public void onDestroy();
}
