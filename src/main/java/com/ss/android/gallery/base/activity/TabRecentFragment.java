/*
 * Recent tab whose title bar has buttons for recommendations and downloads, and which scrolls to
 * the top when the bar itself is tapped. It listens to the shared app data for recommendation
 * changes and shows a "new" mark when fresh recommendations exist and the host activity can
 * display them.
 */
package com.ss.android.gallery.base.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ss.android.common.lib.AsyncMobClickTask;
import com.ss.android.gallery.base.R;
import com.ss.android.newmedia.recommend.OnRecommendChangeListener;
import com.ss.android.newmedia.recommend.ShowRecommendListener;

public class TabRecentFragment extends AbsTabFlowFragment implements OnRecommendChangeListener {
	protected TextView mTitleTextView;
	protected boolean mCanShowRecommend = false;
	protected View mRecommendView;
	protected View mRecommendNew;

	@Override
	protected int getLayoutResource() {
		return R.layout.tab_recent_fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		View titlebar = view.findViewById(R.id.title_bar);
		mTitleTextView = (TextView) titlebar.findViewById(R.id.title);
		mRecommendView = titlebar.findViewById(R.id.recommend);
		mDownloadView = titlebar.findViewById(R.id.download);
		mRecommendNew = titlebar.findViewById(R.id.recommend_new);
		
		mRecommendView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onRecommendClick();
			}
		});
		
		mDownloadView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onDownloadClick();

			}

		});
		
		titlebar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				scrollToTop();
			}

		});
		// The listener lives as long as the view: added here and removed in onDestroyView.
		mAppData.addRecommendListener(this);
		
		EVENT_ID = "new_tab";
		return view;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mAppData.removeRecommendListener(this);
	}

	@Override
	protected void doOnActivityCreated() {
		super.doOnActivityCreated();

		// The recommend button is shown only when the host activity implements
		// ShowRecommendListener, as MainTabActivity does.
		if (mContext instanceof ShowRecommendListener) {
			mCanShowRecommend = true;
		}
		if (mCanShowRecommend) {
			mRecommendView.setVisibility(View.VISIBLE);
		} else {
			mRecommendView.setVisibility(View.GONE);
		}
		// Reads the flag now, so a recommendation that arrived before this view existed still
		// shows its mark.
		onRecommendStatusChanged(mAppData.hasNewRecommend());
		mAppData.tweakTabTitle(mTitleTextView, mTag);
	}

	void onRecommendClick() {
		if (mContext instanceof ShowRecommendListener) {
			// Clearing the flag and notifying every listener hides this fragment's own mark
			// through onRecommendStatusChanged.
			mAppData.setHasNewRecommend(false);
			mAppData.notifyRecommendChangeListeners();
			((ShowRecommendListener) mContext).showRecommend();
			AsyncMobClickTask.onEvent(mContext, "recommend", "enter");
		}
	}

	@Override
	public void onRecommendStatusChanged(boolean hasNew) {
		// Calls that come in while the view is invalid change nothing; the mark shows only when
		// recommendations can be shown and are new.
		if (isViewValid()) {
			if (mCanShowRecommend && hasNew) {
				mRecommendNew.setVisibility(View.VISIBLE);
			} else {
				mRecommendNew.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	protected boolean getInitFromLocal() {
		return true;
	}
}
