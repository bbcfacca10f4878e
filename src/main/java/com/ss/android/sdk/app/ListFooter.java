/*
 * Shows at most one of three children of a paged list's footer: the more view, the loading view,
 * or a retry text, each found by id in the given view. Taps on more and on retry both call the
 * subclass's loadMore. The public methods only choose which child is visible, and the four error
 * variants differ only in the string put on the retry view.
 */
package com.ss.android.sdk.app;

import android.view.View;
import android.widget.TextView;

import com.ss.android.newmedia.R;

/**
 * The footer row of a paged list: "more" (tap to load the next page), "loading", or an error text
 * (tap to try again). loadMore is the subclass's.
 */
public abstract class ListFooter {
    final View mView;
    final View mMore;
    final View mLoading;
    final TextView mRetry;

    public ListFooter(View view) {
        mView = view;
        mMore = view.findViewById(R.id.ss_more);
        mLoading = view.findViewById(R.id.ss_loading);
        mRetry = (TextView) view.findViewById(R.id.ss_retry);
        // One listener serves both views, so a retry runs exactly the same load as "more".
        View.OnClickListener listener = new View.OnClickListener() {
            public void onClick(View v) {
                loadMore();
            }
        };
        mMore.setOnClickListener(listener);
        mRetry.setOnClickListener(listener);
    }

    protected abstract void loadMore();

    /**
     * Null hides the whole footer; any other view shows the footer with only that child visible.
     * For example show(mLoading) leaves mMore and mRetry gone.
     */
    void show(View shown) {
        mView.setVisibility(shown == null ? View.GONE : View.VISIBLE);
        mMore.setVisibility(shown == mMore ? View.VISIBLE : View.GONE);
        mLoading.setVisibility(shown == mLoading ? View.VISIBLE : View.GONE);
        mRetry.setVisibility(shown == mRetry ? View.VISIBLE : View.GONE);
    }

    /**
     * The text is a string resource id, and it is set before the retry view becomes visible.
     */
    void showRetry(int text) {
        mRetry.setText(text);
        show(mRetry);
    }

    public void hide() {
        show(null);
    }

    public void showMore() {
        show(mMore);
    }

    public void showLoading() {
        show(mLoading);
    }

    public void showError() {
        showRetry(R.string.ss_error_unknown);
    }

    public void showNetworkError() {
        showRetry(R.string.ss_error_network_error);
    }

    public void showNetworkTimeout() {
        showRetry(R.string.ss_error_network_timeout);
    }

    public void showNoConnection() {
        showRetry(R.string.ss_error_no_connections);
    }
}
