/*
 * Handles taps on recommendation banners, branching on the banner's action string compared without
 * regard to case. Download banners run or fetch an app by package name and first URL. API banners
 * open a picture flow screen, and API-list banners open a GIF list screen, using the tabbed
 * variant when the banner carries more than one URL. Each tap logs a "recommend" event named after
 * the banner.
 */
package com.ss.android.gallery.base.activity;

import android.content.Intent;
import android.os.Bundle;

import com.ss.android.common.lib.AsyncMobClickTask;
import com.ss.android.common.util.ToolUtils;
import com.ss.android.gallery.base.AppData;
import com.ss.android.gallery.base.Constants;
import com.ss.android.newmedia.data.Banner;
import com.ss.android.newmedia.data.TagInfo;
import com.ss.android.newmedia.recommend.BaseRecommendFragment;

import java.util.List;

public class RecommendFragment extends BaseRecommendFragment {

	@Override
	protected void onBannerClicked(Banner info) {

		if (info.action.equalsIgnoreCase(Banner.ACTION_DOWNLOAD)) {
			onEvent(info.name);
			// The first action URL is used as the download address.
			String downloadUrl = info.actionUrls[0];
			ToolUtils.runApplication(getActivity(), info.packageName, downloadUrl);
		} else if (info.action.equalsIgnoreCase(Banner.ACTION_API)) {
			onEvent(info.name + "_list");

			// Nothing opens unless the banner has at least one URL.
			if (info.actionUrls != null && info.actionUrls.length > 0) {
				Intent intent = null;
				// One URL gives a single-list screen, and two or more give a tabbed screen whose
				// second URL is passed as hot_url_header; URLs past the second are not passed.
				if (info.actionUrls.length == 1) {
					intent = new Intent(getActivity(), FlowActivity.class);
				} else if (info.actionUrls.length > 1) {
					intent = new Intent(getActivity(), TabedTagActivity.class);
				}

				Bundle bundle = new Bundle();
				bundle.putString("title", info.verboseName);
				bundle.putString("tag", info.name);

				bundle.putString("url_header", info.actionUrls[0]);
				if (info.actionUrls.length > 1) {
					bundle.putString("hot_url_header", info.actionUrls[1]);
				}
				intent.putExtras(bundle);

				startActivity(intent);

			}
		} else if (info.action.equalsIgnoreCase(Banner.ACTION_API_LIST)) {
			onEvent(info.name + "_list");

			if (info.actionUrls != null && info.actionUrls.length > 0) {
				Intent intent = null;
				if (info.actionUrls.length == 1) {
					intent = new Intent(getActivity(), GifListActivity.class);
				} else if (info.actionUrls.length > 1) {
					intent = new Intent(getActivity(), TabedTagGifListActivity.class);
				}

				Bundle bundle = new Bundle();
				// Unlike the API branch, GIF lists are also told to use the recent list type.
				bundle.putInt("list_type", Constants.LIST_RECENT);
				bundle.putString("title", info.verboseName);
				bundle.putString("tag", info.name);

				bundle.putString("url_header", info.actionUrls[0]);
				if (info.actionUrls.length > 1) {
					bundle.putString("hot_url_header", info.actionUrls[1]);
				}
				intent.putExtras(bundle);

				startActivity(intent);

			}
		}

	}

	@Override
	protected void saveGalleryTags(List<TagInfo> tags) {
		// Tags are saved through AppData.inst(), not through the SingleAppData the activity uses.
		AppData.inst().saveGalleryTags(tags);
	}

	protected void onEvent(String labelName) {
		AsyncMobClickTask.onEvent(getActivity(), "recommend", labelName);
	}

}
