/*
 * Hot tab whose title opens a popup menu for choosing weekly or monthly hot lists. Switching types
 * saves the current list in app data under the old type, restores any cached list for the new
 * type, resets paging and loading state, and then shows the cache or starts a new query when none
 * exists.
 */
package com.ss.android.gallery.base.activity;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ss.android.gallery.base.Constants;
import com.ss.android.gallery.base.R;
import com.ss.android.gallery.base.data.PictureRef;
import com.ss.android.newmedia.feedback.FeedbackActivity;

import java.util.ArrayList;

public class TabHotFragment extends AbsTabFlowFragment {
	protected View mFeedbackView;

	TextView mTitleView;
	View mTitleLayout;
	PopupWindow mPopup;
	LayoutInflater mInflater;
	
	@Override
	protected int getLayoutResource() {
		return R.layout.tab_hot_fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		View titlebar = view.findViewById(R.id.title_bar);
		mTitleLayout = titlebar.findViewById(R.id.title_layout);
		mTitleView = (TextView) titlebar.findViewById(R.id.title);
		mFeedbackView = titlebar.findViewById(R.id.feedback);
		// mDownloadView is an inherited field, filled in here from this layout's title bar.
		mDownloadView = titlebar.findViewById(R.id.download);

		EVENT_ID = "hot_tab";

		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mInflater = LayoutInflater.from(mContext);
		updateTitle();
		mTitleLayout.setSelected(false);
		mTitleLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPopupMenu();
			}
			
		});
		
		mFeedbackView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onFeedbackClick();
			}
			
		});
		mDownloadView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onDownloadClick();
				
			}
			
		});
	}
	
	void onFeedbackClick() {
		if (mContext != null) {
			Intent i = new Intent(mContext, FeedbackActivity.class);
			i.putExtra("key_appkey", mAppData.getAppContext().getFeedbackAppKey());
			mContext.startActivity(i);
			
			onEvent("feedback_button");
		}
	}
	
	@Override
	protected String getTitle() {
		// HOT_WEEK gives the weekly title, and any other value gives the monthly one.
		return (mHotType == Constants.HOT_WEEK) ? getString(R.string.title_hot_week) :getString(R.string.title_hot_month);
	}
	
	void updateTitle() {
		if (isViewValid() && mTitleView != null) {
			mTitleView.setText(getTitle());
		}
	}
	
	void showPopupMenu() {
		// The title stays selected while the popup is open, and the dismiss listener clears it
		// again.
		mTitleLayout.setSelected(true);
		// The popup is built once and then reused on later taps.
		if (mPopup == null) {
			mPopup = new PopupWindow(mContext);
			mPopup.setAnimationStyle(0);

			View popView = mInflater.inflate(R.layout.hot_popup_menu, null);
			mPopup.setContentView(popView);
			// PopupWindow needs a background drawable before outside touches and the back key will
			// close it.
			mPopup.setBackgroundDrawable(new BitmapDrawable());
			
			View hot_week = popView.findViewById(R.id.hot_week);
			View hot_month = popView.findViewById(R.id.hot_month);

			hot_week.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					changeHotType(Constants.HOT_WEEK);
					onEvent("weekly_hot");
				}
				
			});
			
			hot_month.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					changeHotType(Constants.HOT_MONTH);
					onEvent("monthly_hot");
				}
				
			});
			
			mPopup.setFocusable(true);
			mPopup.setTouchable(true); 
			mPopup.setOutsideTouchable(true);
			mPopup.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT,  
			                    ViewGroup.LayoutParams.WRAP_CONTENT);
			mPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
				
				@Override
				public void onDismiss() {
					mTitleLayout.setSelected(false);
				}
			});
		}
		mPopup.showAsDropDown(mTitleLayout);
	}

	void changeHotType(int hot_type) {
		// The popup closes on every choice, even when the chosen type is already shown.
		if (mPopup != null) {
			mPopup.dismiss();
		}
		if (hot_type != mHotType) {
			// The current items are copied into a new list before they are cached under the old
			// hot type, so the cache does not share the list object held by mData.
			ArrayList<PictureRef> list = new ArrayList<PictureRef>();
			if (mData.size() > 0) {
				list.addAll(mData);
			}
			mAppData.setListData(mTag, mListType, mHotType, list);
			mHotType = hot_type;
			updateTitle();
			
			// Bumps the query id and clears the loading and pull-to-refresh flags before the new
			// type's data is shown.
			++mQueryId;
			mIsLoading = false;
			mIsPullingToRefresh = false;
			mProgressBar.setVisibility(View.GONE);
			mHasMore = true;
			mData = mAppData.getListData(mTag, mListType, mHotType);
			if (mData == null) {
				mData = new ArrayList<PictureRef>();
			}
			// Paging continues from the end of the restored list, so 12 cached items make the next
			// page start at offset 12.
			mOffset = mData.size();
			onRefreshDataReceivedHook();
			onPullRefreshComplete();
			doHideNotify();
			// With nothing cached, the fragment is marked as just initialised and queries from
			// scratch; otherwise the cached list is shown right away.
			if (mData.size() == 0) {
				mJustInited = true;
				queryData();
			} else {
				refresh(mData);
			}
			// A non-empty cached list shorter than QUERY_COUNT_FOR_HOT is taken as the complete
			// result, so no further page is requested.
			if (mData.size() > 0 && mData.size() < Constants.QUERY_COUNT_FOR_HOT) {
				mHasMore = false;
			}
		}
	}
}
