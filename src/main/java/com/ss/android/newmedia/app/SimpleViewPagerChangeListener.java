package com.ss.android.newmedia.app;

import android.support.v4.view.ViewPager;

/**
 * Page change listener with empty callbacks, which also reports a drag past the first page: a drag
 * that ends without the pager moving while it rests on page 0.
 */
public class SimpleViewPagerChangeListener implements ViewPager.OnPageChangeListener {

    private int mState = ViewPager.SCROLL_STATE_IDLE;
    private int mPosition = 0;
    private int mOffsetPixels = 0;

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        mPosition = position;
        mOffsetPixels = positionOffsetPixels;
    }

    public void onPageSelected(int position) {
    }

    public void onPageScrollStateChanged(int state) {
        if (mState == ViewPager.SCROLL_STATE_DRAGGING && state == ViewPager.SCROLL_STATE_IDLE
                && mPosition == 0 && mOffsetPixels == 0) {
            onOverScrollLeft();
        }
        mState = state;
    }

    public void onOverScrollLeft() {
    }
}
