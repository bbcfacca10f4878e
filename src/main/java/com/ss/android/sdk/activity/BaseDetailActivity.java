/*
 * Detail screen that pages through items with a ViewPager fed by a DetailAdapter the subclass
 * provides. The adapter also handles the comment button click and serves as the comment dialog's
 * PostCallback. The pager listener keeps mIndex on the selected page, and getCurrentItem uses it
 * to pick the item for sharing and commenting.
 */
package com.ss.android.sdk.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;

import com.ss.android.common.lib.AsyncMobClickTask;
import com.ss.android.newmedia.R;
import com.ss.android.newmedia.app.IToast;
import com.ss.android.newmedia.app.PopupToast;
import com.ss.android.newmedia.app.SimpleViewPagerChangeListener;
import com.ss.android.sdk.CommentDialog;
import com.ss.android.sdk.ISpipeItem;
import com.ss.android.sdk.app.DetailAdapter;

public abstract class BaseDetailActivity extends AbsDetailActivity implements IToast {

    DetailAdapter mAdapter;
    protected ViewPager mPager;
    protected int mIndex;
    PopupToast mPopupToast;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView; Android throws if a window feature is requested after
        // content is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ss_detail_activity);
        init();
    }
    
    protected abstract DetailAdapter getDetailAdapter();
    
    @Override
    protected void init() {
        mAdapter = getDetailAdapter();
        mAdapter.setCommentClickListener(mCommentListener);
        // Registers the adapter for lifecycle callbacks.
        addLifeCycleMonitor(mAdapter);

        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setOnPageChangeListener(new SimpleViewPagerChangeListener() {
            public void onOverScrollLeft() {
                showToast(0, R.string.toast_detail_scroll_first);
            }
            public void onPageSelected(int position) {
                // Logs the flip direction by comparing with the previous index, before mIndex is
                // updated. Reselecting the same position logs nothing.
                if (position > mIndex) {
                    AsyncMobClickTask.onEvent(BaseDetailActivity.this, "detail", "flip_forward");
                } else if (position < mIndex) {
                    AsyncMobClickTask.onEvent(BaseDetailActivity.this, "detail", "flip_back");
                }
                mIndex = position;
                onPageChanged(position);
            }
        });
        mPager.setAdapter(mAdapter);

        // Called last because the parent init reads getCommentCallback, which returns mAdapter,
        // and that must already be set.
        super.init();
    }
    
    final View.OnClickListener mCommentListener = new View.OnClickListener() {
        public void onClick(View v) {
            handleComment();
        }
    };
    
    @Override
    protected void onDestroy() {
        if (mPopupToast != null) {
            mPopupToast.onDestroy();
        }
        super.onDestroy();
    }
    
    protected abstract void onPageChanged(int pos);

    @Override
    public void showToast(int icon, int textId) {
        if (mPopupToast == null) {
            // Created on first use. No toast is shown if the pager view is missing.
            mPopupToast = new PopupToast(this);
        }
        View parent = mPager;
        if (parent != null) {
            mPopupToast.showToast(parent, icon, textId);
        }
    }

    @Override
    protected ISpipeItem getCurrentItem() {
        // Returns null until init has created the adapter.
        return mAdapter == null? null: mAdapter.getSpipeItem(mIndex);
    }

    @Override
    protected CommentDialog.PostCallback getCommentCallback() {
        return mAdapter;
    }

}
