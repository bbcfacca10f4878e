/*
 * Favorites tab: reuses the favorite flow list with its own layout, wires the title bar's sync
 * button to handleSyncFavor, turns off pull-to-refresh and labels its analytics events
 * "favorite_tab".
 */
package com.ss.android.gallery.base.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ss.android.gallery.base.R;

public class TabFavorFragment extends FlowFavoriteFragment {

	protected View mSyncView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		View titlebar = view.findViewById(R.id.title_bar);
		mSyncView = titlebar.findViewById(R.id.sync_favor);
		mSyncView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleSyncFavor();
			}
		});

		mPullToRefresh.setPullToRefreshEnabled(false);
		// Set after super.onCreateView, so it replaces whatever label the parent may set there.
		EVENT_ID = "favorite_tab";
		return view;
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.tab_favor_fragment;
	}

}
