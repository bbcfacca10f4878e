package com.ss.android.newmedia.recommend;

/**
 * Told when the "new banners" flag of the app data changes.
 */
public interface OnRecommendChangeListener {
    public void onRecommendStatusChanged(boolean hasNew);
}
