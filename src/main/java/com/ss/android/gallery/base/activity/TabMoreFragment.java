/*
 * Settings tab that refreshes the shown cache size each time the tab is selected.
 */
package com.ss.android.gallery.base.activity;

import com.ss.android.common.app.ITabFragment;

public class TabMoreFragment extends BaseSettingFragment implements ITabFragment {

	@Override
	public void onTabSelected() {
		refreshCacheSize();
	}

	@Override
	public void onTabUnSelected() {
	}


}
