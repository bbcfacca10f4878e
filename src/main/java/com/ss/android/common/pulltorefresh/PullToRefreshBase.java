/*
 * Stacks a header above a scrollable child T that the subclass creates. onInterceptTouchEvent
 * takes a gesture only once it moves down past the touch slop while isReadyForPull holds.
 * onTouchEvent then sizes the header to half the finger's travel. Releasing at or beyond the
 * header's declared height sets mRefreshing, holds the header open and calls the listener;
 * anything less collapses it. While refreshing no pull starts, until onRefreshComplete clears the
 * flag and collapses the header. setHeader derives the header's visibility, icons and label from
 * its height and mRefreshing.
 */
package com.ss.android.common.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ss.android.common.R;

/**
 * A scrollable view T under a header. Dragging down while T is at its top pulls the header out;
 * let go past the header's height and it stays, showing progress, while the listener refreshes,
 * until onRefreshComplete.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private final T mAdapterView;
    private final View mHeader;
    private final View mArrow;
    private final View mProgress;
    private final TextView mText;
    /**
     * Height declared in the header layout, read before setHeader first changes it. It is both the
     * pull distance that triggers a refresh and the height held while refreshing.
     */
    private final int mHeaderHeight;
    private final int mTouchSlop;
    private OnRefreshListener mListener;
    private boolean mEnabled = true;
    private boolean mRefreshing = false;
    private boolean mPulling = false;
    /**
     * Y at ACTION_DOWN; the pull distance is measured from here.
     */
    private float mStartY;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mHeader = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
        mArrow = mHeader.findViewById(R.id.pull_to_refresh_image);
        mProgress = mHeader.findViewById(R.id.pull_to_refresh_progress);
        mText = (TextView) mHeader.findViewById(R.id.pull_to_refresh_text);
        mHeaderHeight = mHeader.getLayoutParams().height;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        addView(mHeader);
        mAdapterView = createAdapterView(context, attrs);
        addView(mAdapterView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The header starts collapsed and hidden.
        setHeader(0);
    }

    protected abstract T createAdapterView(Context context, AttributeSet attrs);

    /** Whether T shows its very top, so that a drag down pulls the header. */
    protected abstract boolean isReadyForPull();

    public T getAdapterView() {
        return mAdapterView;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    public void setPullToRefreshEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public void onRefreshComplete() {
        mRefreshing = false;
        setHeader(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While refreshing, touches pass to T untouched, so no second pull can start before
        // onRefreshComplete.
        if (!mEnabled || mRefreshing)
            return false;
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mStartY = ev.getY();
            mPulling = false;
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE && ev.getY() - mStartY > mTouchSlop && isReadyForPull()) {
            mPulling = true;
        }
        return mPulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mPulling)
            return false;
        // Half the finger's travel: with a 100 px header the finger must move 200 px below
        // mStartY. Moving up gives 0, not a negative height.
        int distance = (int) Math.max(0, (ev.getY() - mStartY) / 2);
        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            setHeader(distance);
        } else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            mPulling = false;
            // ACTION_CANCEL never refreshes, even past the threshold; the header springs back.
            if (distance >= mHeaderHeight && ev.getAction() == MotionEvent.ACTION_UP) {
                mRefreshing = true;
                setHeader(mHeaderHeight);
                if (mListener != null)
                    mListener.onRefresh();
            } else {
                setHeader(0);
            }
        }
        return true;
    }

    /**
     * Reads mRefreshing, so callers change the flag before calling. With height 0 the header is
     * GONE.
     */
    private void setHeader(int height) {
        mHeader.getLayoutParams().height = height;
        mHeader.setVisibility(height > 0 ? View.VISIBLE : View.GONE);
        mArrow.setVisibility(mRefreshing ? View.GONE : View.VISIBLE);
        mProgress.setVisibility(mRefreshing ? View.VISIBLE : View.GONE);
        // Refreshing shows the refreshing label; otherwise the release label from mHeaderHeight
        // on, and the pull label below it.
        mText.setText(mRefreshing ? R.string.pull_to_refresh_refreshing_label
                : height >= mHeaderHeight ? R.string.pull_to_refresh_release_label : R.string.pull_to_refresh_pull_label);
        mHeader.requestLayout();
    }
}
