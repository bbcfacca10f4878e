/*
 * Offers a dropdown popup under the download view with two actions: download, or open the local
 * cache. onDownloadClick builds the popup on first use and shows it. Each action's listener
 * dismisses the popup and drops it, so the next click builds a new one. The local-cache action
 * stores list settings in the shared app data under the current tag. It then starts FlowActivity
 * with the list type, title, hot type and tag as extras. The context, app data, tag, list and hot
 * types and handleDownload are all inherited.
 */
package com.ss.android.gallery.base.activity;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.ss.android.gallery.base.Constants;
import com.ss.android.gallery.base.R;

 public class AbsTabFlowFragment extends FlowFragment {

    protected View mDownloadView;
    protected PopupWindow mDownloadPopup;

    /**
     * Builds the popup only when none exists, which is on first use or after a listener has nulled
     * it. If no context is set yet, the method returns and nothing is shown.
     */
    void onDownloadClick() {
        if (mDownloadPopup == null) {
            if (mContext == null) {
                return;
            }

            View view = LayoutInflater.from(mContext)
                    .inflate(R.layout.download_popup_menu, null);


            View downloadView = view.findViewById(R.id.download);
            View localCacheView = view.findViewById(R.id.local_cache);
            downloadView.setOnClickListener(mDownloadListener);
            localCacheView.setOnClickListener(mLocalCacheListener);

            mDownloadPopup = new PopupWindow(mContext);
            mDownloadPopup.setContentView(view);

            // a background lets touches outside the popup dismiss it
            mDownloadPopup.setBackgroundDrawable(new BitmapDrawable());
            mDownloadPopup.setFocusable(true);
            mDownloadPopup.setTouchable(true);
            mDownloadPopup.setOutsideTouchable(true);
            mDownloadPopup.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // The popup is anchored below mDownloadView, so that view must be assigned before a click
        // arrives.
        mDownloadPopup.showAsDropDown(mDownloadView);
    }

    View.OnClickListener mDownloadListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Dropping the reference after dismissing means the next click builds a fresh popup.
            if (mDownloadPopup != null) {
                mDownloadPopup.dismiss();
                mDownloadPopup = null;
            }

            handleDownload();
        }

    };


     View.OnClickListener mLocalCacheListener = new View.OnClickListener() {

         @Override
         public void onClick(View v) {
             if (mDownloadPopup != null) {
                 mDownloadPopup.dismiss();
                 mDownloadPopup = null;
             }

             // The list data is stored under mTag before the activity starts, so the new screen
             // finds the local-cache list. The title depends on mListType: hot lists use
             // hot_local_cache and every other type uses recent_local_cache.
             mAppData.setListData(mTag, Constants.LIST_LOCAL_CACHE, Constants.HOT_NONE, null);
             Intent intent = new Intent(getActivity(), FlowActivity.class);
             Bundle bundle = new Bundle();
             bundle.putInt("list_type", Constants.LIST_LOCAL_CACHE);
             int titleId = R.string.recent_local_cache;
             if (mListType == Constants.LIST_HOT) {
                 titleId = R.string.hot_local_cache;
             }
             bundle.putString("title", getString(titleId));
             bundle.putInt("hot_type", mHotType);
             bundle.putString("tag", mTag);
             intent.putExtras(bundle);
             startActivity(intent);

             onEvent("enter_cache");
         }

     };
}
