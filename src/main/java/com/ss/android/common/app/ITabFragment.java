package com.ss.android.common.app;

/**
 * Fragment in an AbsTabActivity that wants to know when its tab becomes current or stops being
 * current.
 */
public interface ITabFragment {
    void onTabSelected();

    void onTabUnSelected();
}
