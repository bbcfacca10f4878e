/*
 * Fills GalleryListFragment's hooks with a pull-to-refresh ListView of thumbnails. A pull calls
 * onPullRefresh, and reaching the footer calls onScrollToBottom, which shows the footer and
 * queries the next page. The base's hooks answer with footer visibility, adapter refreshes and
 * scroll positions. ImageAdapter copies mData on each notifyDataSetChanged and loads thumbnails
 * through an AsyncLoader into an LRU weak cache, keyed by the md5 of the URL. onResume resumes the
 * loader, onStop releases the cache and pauses the loader, and onDestroy cancels mTaskInfo and
 * stops the loader.
 */
package com.ss.android.gallery.base.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ss.android.common.load.AsyncLoader;
import com.ss.android.common.load.LRUWeakCache;
import com.ss.android.common.pulltorefresh.PullToRefreshBase;
import com.ss.android.common.pulltorefresh.PullToRefreshListView;
import com.ss.android.common.util.BitmapUtils;
import com.ss.android.common.util.DigestUtils;
import com.ss.android.common.util.Logger;
import com.ss.android.gallery.base.AppData;
import com.ss.android.gallery.base.Constants;
import com.ss.android.gallery.base.R;
import com.ss.android.gallery.base.data.Picture;
import com.ss.android.gallery.base.data.PictureRef;

import java.util.ArrayList;
import java.util.List;

/**
 * The picture list: thumbnails of mData one under another, pulled down to fetch newer pictures,
 * loading the next page when scrolled to its end.
 */
public class FlowFragment extends GalleryListFragment {

    protected PullToRefreshListView mPullToRefresh;
    protected ListView mListView;
    protected View mFooter;
    protected ImageAdapter mAdapter;

    /**
     * A subclass may return another layout, which must hold the same ids that onCreateView looks
     * up.
     */
    protected int getLayoutResource() {
        return R.layout.flow_fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResource(), container, false);
        mNotifyView = (TextView) view.findViewById(R.id.notify);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        mPullToRefresh = (PullToRefreshListView) view.findViewById(R.id.list0);
        mPullToRefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh() {
                onPullRefresh();
            }
        });
        mListView = mPullToRefresh.getAdapterView();
        View footer = inflater.inflate(R.layout.list_footer, mListView, false);
        mFooter = footer.findViewById(R.id.result_footer);
        // Added as not selectable, so taps on the footer reach no item click and positions stay
        // within mItems. It is added here, before setAdapter in doOnActivityCreated, as older
        // ListView versions require.
        mListView.addFooterView(footer, null, false);
        // Hidden until showLoadMore(true).
        mFooter.setVisibility(View.GONE);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                startGallery(mAdapter.mItems.get(position));
            }
        });
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView v, int scrollState) {
            }

            // Called on every scroll step while the footer is visible, so the mHasMore and
            // mIsLoading checks are what keep onScrollToBottom from repeating.
            @Override
            public void onScroll(AbsListView v, int first, int visible, int total) {
                // total counts the footer, so the end is reached when the footer shows
                if (mHasMore && !mIsLoading && total > 1 && first + visible >= total)
                    onScrollToBottom();
            }
        });
        return view;
    }

    public void onScrollToBottom() {
        showLoadMore(true);
        queryData();
    }

    @Override
    protected void doOnActivityCreated() {
        // The adapter exists only from here on, which is why onResume, onStop and onDestroy check
        // it for null.
        mAdapter = new ImageAdapter();
        mListView.setAdapter(mAdapter);
    }

    @Override
    protected void showLoadMore(boolean show) {
        mFooter.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void refresh(List<PictureRef> itemList) {
        // itemList is not used; the adapter's notifyDataSetChanged copies mData itself.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onRefreshDataReceivedHook() {
        mAdapter.notifyDataSetChanged();
        // After a refresh, the list jumps back to its first item.
        mListView.setSelection(0);
    }

    @Override
    protected void onPullRefreshComplete() {
        mPullToRefresh.onRefreshComplete();
    }

    @Override
    protected void onGalleryResultHook() {
        mAdapter.notifyDataSetChanged();
        // A negative mPendingIndex leaves the scroll position as it is.
        if (mPendingIndex >= 0)
            mListView.setSelection(mPendingIndex);
    }

    @Override
    public void scrollToTop() {
        if (isViewValid() && mData.size() > 0)
            mListView.setSelection(0);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAdapter != null)
            mAdapter.mLoader.resume();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mAdapter != null) {
            // Cached bitmaps are let go while the fragment is stopped; the loader stays paused
            // until onResume.
            mAdapter.mCache.release();
            mAdapter.mLoader.pause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mTaskInfo != null)
            mTaskInfo.setCanceled();
        if (mAdapter != null)
            mAdapter.mLoader.stop();
    }

    /**
     * Rows of thumbnails. A thumbnail is read from the image cache, downloaded into it first when
     * missing; its key (the md5 of its URL) tags the image view, so a recycled row drops a late
     * result.
     */
    protected class ImageAdapter extends BaseAdapter implements AsyncLoader.LoaderProxy<String, String, Void, ImageView, Bitmap> {
        /**
         * Holds at most 24 decoded thumbnails.
         */
        final LRUWeakCache<String, Bitmap> mCache = new LRUWeakCache<String, Bitmap>(24);
        /**
         * This adapter is the loader's proxy: doInBackground makes each bitmap and onLoaded
         * receives it.
         */
        final AsyncLoader<String, String, Void, ImageView, Bitmap> mLoader =
                new AsyncLoader<String, String, Void, ImageView, Bitmap>(32, 3, this);
        /**
         * Screen width is the decode limit: BitmapUtils halves a 4000 px wide image to 2000, since
         * halving again to 1000 would fall below a 1080 px screen.
         */
        final int mWidth = getResources().getDisplayMetrics().widthPixels;
        /** What the list shows: mData as of the last notifyDataSetChanged. */
        List<PictureRef> mItems = new ArrayList<PictureRef>();

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused; its image is reset below.
            if (convertView == null)
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_for_flow_list, parent, false);
            ImageView image = (ImageView) convertView.findViewById(R.id.imageview);
            // the offline list holds pictures whose full image is stored, not their thumbnails
            Picture item = mItems.get(position).mItem;
            String url = mListType == Constants.LIST_LOCAL_CACHE ? item.mUrl : item.getThumbnail();
            // One key names the cache entry, the image file and the view's tag.
            String key = DigestUtils.md5Hex(url);
            // Tagged before loading so onLoaded can tell whether the row still shows this URL.
            image.setTag(key);
            Bitmap bm = mCache.get(key);
            if (bm != null) {
                image.setImageBitmap(bm);
            } else {
                // The placeholder also clears a recycled row's old picture while the load runs.
                image.setImageResource(R.drawable.default_image);
                mLoader.loadData(key, url, null, image);
            }
            return convertView;
        }

        @Override
        public Bitmap doInBackground(String key, String url, Void extra) {
            try {
                // Downloads only when the file is not on disk yet. mTaskInfo is passed along, and
                // onDestroy cancels it.
                if (!mImageManager.isImageDownloaded(key))
                    AppData.downloadImage(mContext, true, AppData.MAX_IMAGE_SIZE, url, mImageManager.getImageDir(key),
                            mImageManager.getImageName(key), null, mTaskInfo);
                return BitmapUtils.getBitmapFromSD(mImageManager.getImagePath(key), mWidth);
            } catch (Exception e) {
                Logger.w("FlowFragment", "load thumbnail " + url + " failed: " + e);
                // A null result leaves the placeholder in the row.
                return null;
            }
        }

        @Override
        public void onLoaded(String key, String url, Void extra, ImageView image, Bitmap bm) {
            if (bm == null)
                return;
            mCache.put(key, bm);
            // The bitmap is cached even when the row has moved on to another key, so scrolling
            // back finds it.
            if (key.equals(image.getTag()))
                image.setImageBitmap(bm);
        }

        @Override
        public void notifyDataSetChanged() {
            mLoader.invalidate();
            // mItems is replaced by a fresh copy here, so getView and item clicks see mData only
            // as of this call.
            mItems = new ArrayList<PictureRef>(mData);
            super.notifyDataSetChanged();
        }
    }
}
