/*
 * Shows a pull-to-refresh list of GIF entries, each row with a thumbnail, a description and a
 * favorite count, and asks for more data when the list is scrolled to its end. onCreateView wires
 * the list, the footer and the listeners, and doOnActivityCreated builds ImageAdapter once
 * resources can be read. ImageAdapter renders rows from the shared mData list and gets thumbnails
 * through an AsyncLoader. A cache miss shows a placeholder and queues loadImage on a worker, and
 * onLoaded sets the bitmap only if the view's tag still holds that key. The fragment's lifecycle
 * callbacks pause, resume and tear down the adapter's loader and cache.
 */
package com.ss.android.gallery.base.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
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
import com.ss.android.common.load.LoadingActivity;
import com.ss.android.common.pulltorefresh.PullToRefreshBase;
import com.ss.android.common.pulltorefresh.PullToRefreshListView;
import com.ss.android.common.util.BitmapUtils;
import com.ss.android.common.util.DigestUtils;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.TaskInfo;
import com.ss.android.common.util.UIUtils;
import com.ss.android.gallery.base.AppData;
import com.ss.android.gallery.base.R;
import com.ss.android.gallery.base.data.Picture;
import com.ss.android.gallery.base.data.PictureRef;
import com.ss.android.gallery.base.thread.GalleryQueryListener;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class GifListFragment extends GalleryListFragment implements GalleryQueryListener{
	
    public static String TAG = "GifListFragment";

	ListView mContainer0;
	PullToRefreshListView mPullToRefresh;
	private ImageAdapter mImageAdapter0;
	/**
	 * Fallback thumbnail bounds in pixels. doOnActivityCreated replaces both with dimension
	 * resources before loadLocal decodes anything with them.
	 */
	private int mImageMaxWidth = 100;
	private int mImageMaxHeight = 65;
	private ResultFooter mFooter;
	boolean mNetworkUp = true;
	/**
	 * Lets the first onResume skip resuming the adapter's loader, which has not been paused at
	 * that point.
	 */
	boolean mJustCreated = true;
	public boolean mCalculating = false;
	
	protected int getLayoutResource() {
		return R.layout.gif_list_fragment;
	}
    
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(getLayoutResource(), container, false);
		mNotifyView = (TextView) v.findViewById(R.id.notify);
		
		// ===============================================
		// main listview
		// ===============================================
		mPullToRefresh = (PullToRefreshListView)v.findViewById(R.id.list0);
		mPullToRefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener(){

			@Override
			public void onRefresh() {
				onPullRefresh();
			}});
		mContainer0 = mPullToRefresh.getAdapterView();
		View footer = inflater.inflate(R.layout.list_footer, null, false);
		mFooter = new ResultFooter(footer.findViewById(R.id.result_footer));
		// The footer is added here, before setAdapter runs in doOnActivityCreated, because
		// ListView on older platform versions rejects footers added after an adapter is set. The
		// false argument makes it unselectable, and it starts hidden.
		mContainer0.addFooterView(footer, null, false);
		mFooter.hide();
		mContainer0.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent,
					View view,
					int position, long id) {
				startGallery(mData.get(position));
			}
		});
		mContainer0.setOnScrollListener(new AbsListView.OnScrollListener(){
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount){
				// Loads the next page once the last item, which is the footer that totalItemCount
				// includes, becomes visible. The check totalItemCount > 1 skips a list holding
				// little more than the footer, and mIsLoading blocks repeat queries. Example:
				// first=5, visible=5, total=10 gives lastItem=10, which equals total, so the
				// footer is shown and queryData runs.
				if (mHasMore && totalItemCount > 1 && !mIsLoading) {
					int lastItem = firstVisibleItem + visibleItemCount;
					if(totalItemCount == lastItem){
						mFooter.show();
						queryData();
					}
				}
			}
		});
		
		mProgressBar = (ProgressBar)v.findViewById(R.id.progress_bar);
		return v;
	}

	@Override
	protected void doOnActivityCreated() {
		// Read here rather than in field initializers, because getResources needs the fragment to
		// be attached.
		mImageMaxWidth = getResources().getDimensionPixelSize(R.dimen.gif_item_width);
		mImageMaxHeight = getResources().getDimensionPixelSize(R.dimen.gif_item_height);

		// The adapter keeps its own reference to the list. Its notifyDataSetChanged reassigns it
		// from mData, so a replaced list is picked up.
		mImageAdapter0 = new ImageAdapter(mContext, mData);
		
		mContainer0.setAdapter(mImageAdapter0);
	}
	   
	   @Override
	    protected boolean isGifList() {
			return true;
		}

	@Override
	protected void onRefreshDataReceivedHook() {

		mImageAdapter0.notifyDataSetChanged();
	}
	
	@Override
	protected void onPullRefreshComplete() {
		mPullToRefresh.onRefreshComplete();
	}

	@Override
	protected void showLoadMore(boolean shown) {
		if (shown) {
			mFooter.show();
		} else {
			mFooter.hide();
		}
	}
	
	@Override
	protected void refresh(List<PictureRef> data) {
		mImageAdapter0.notifyDataSetChanged();
		// Only a refresh started by a pull gets its header collapsed and its flag cleared here.
		// Loads triggered by scrolling leave the pull-to-refresh state alone.
		if(mIsPullingToRefresh) {
			mPullToRefresh.onRefreshComplete();
			mIsPullingToRefresh = false;	
		}
	}

	class ResultFooter {

		private View mView;

		public ResultFooter(View view) {

			mView = view;
		}

		public void show() {
			mView.setVisibility(View.VISIBLE);
		}

		public void hide() {
			mView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!mJustCreated) {
			mImageAdapter0.onResume();
		} else {
			mJustCreated = false;
		}
	}

	@Override
	protected void onGalleryResultHook() {
		mImageAdapter0.notifyDataSetChanged();
		// A negative mPendingIndex means there is no row to move to. Otherwise the list jumps to
		// that position after the rebind.
		if (mPendingIndex >= 0) {
			mContainer0.setSelection(mPendingIndex);
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Pauses the loader and drops cached bitmaps while the fragment is not visible. onResume
		// resumes the loader, except on the first resume.
		mImageAdapter0.onStop();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Guarded because the adapter is created only in doOnActivityCreated, which may not have
		// run before destruction.
		if(mImageAdapter0 != null) {
			mImageAdapter0.onDestroy();
		}
	}
	
    @Override
	public void scrollToTop() {
	    // Skipped when the view is gone or the list is empty, since there is no row to select.
	    if (isViewValid() && mData.size() > 0) {
	        mContainer0.setSelection(0);
	    }
	}
	
	/**
	 * Cached on each row view through setTag, so a recycled row skips the findViewById lookups.
	 */
	private static class ViewHolder {
		public ImageView image;
		public View layout;
		public TextView favor;
		public TextView desc;
	}
	
	class ImageAdapter extends BaseAdapter
	implements
	    LoadingActivity.LifeCycleMoniter,
		 AsyncLoader.LoaderProxy<String, String, Void, ImageView, Bitmap> {
		/**
		 * Chooses how onLoaded stores results. It uses strong cache entries while active and weak
		 * ones after onStop.
		 */
		boolean mActive = true;
		final int mDefaultImage = R.drawable.default_image;
		TaskInfo mTaskInfo;
		LRUWeakCache<String,Bitmap> mCache; 
		List<PictureRef> data; 
		private final Context mContext;
		AsyncLoader<String, String, Void, ImageView, Bitmap> mLoader;
		public ImageAdapter(Context context, List<PictureRef> data) {
			mContext = context;
			this.data = data;
			mTaskInfo = new TaskInfo();
			mCache = new LRUWeakCache<String,Bitmap>(16);
			// This adapter is the loader's proxy, so the loader calls doInBackground on its
			// workers and onLoaded with the result.
			mLoader = new AsyncLoader<String, String, Void, ImageView, Bitmap>(
					32,
					3,
					this);
		}

		/**
		 * Runs off the UI thread, so it may block on disk or network access inside loadImage.
		 */
		public Bitmap doInBackground(String key, String url, Void arg) {
			return loadImage(key, url);
		}



		public int getCount() {
			return data.size();
		}

		/**
		 * Returns null. The item click listener reads mData by position itself instead.
		 */
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).
						inflate(R.layout.item_for_gif_list, null);
				holder = new ViewHolder();
				holder.layout = convertView;
				holder.image = (ImageView)convertView.findViewById(R.id.imageview);
				holder.desc = (TextView)convertView.findViewById(R.id.desc);
				holder.favor = (TextView)convertView.findViewById(R.id.favor);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Picture item = data.get(position).mItem;
			String url = item.getThumbnail();
			// The MD5 hex of the thumbnail URL is the key for both the in-memory cache and the
			// on-disk file that loadImage looks up.
			String key = DigestUtils.md5Hex(url);
			
			holder.desc.setText(item.mDesc);
			if (item.mFavoriteCount > 0) {
				holder.favor.setText(String.valueOf(item.mFavoriteCount));
				holder.favor.setVisibility(View.VISIBLE);
			} else {
				holder.favor.setVisibility(View.GONE);
			}
			bindView(key, url, holder.image);
			return convertView;
		}

		void bindView(String key, String url, ImageView target) {
			// The tag is set first, so an onLoaded arriving late for a recycled view sees a
			// different key and leaves the new image alone.
			target.setTag(key);
	        if (key == null) {
	            target.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	            target.setImageResource(mDefaultImage);
	        } else {	
	            Bitmap bm = mCache.get(key);
	            if (bm != null) {
	                target.setScaleType(ImageView.ScaleType.CENTER_CROP);
	                target.setImageBitmap(bm);
	            } else {
	                target.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	                target.setImageResource(mDefaultImage);
	                // A download is queued only while mNetworkUp is set and the URL is non-empty.
	                // Otherwise the placeholder stays until the row is bound again.
	                if (mNetworkUp && url != null && url.length() > 0) {
	                	mLoader.loadData(key, url, null, target);
	                }
	            }
	        }
		}
		
		/**
		 * Decodes the file within mImageMaxWidth by mImageMaxHeight, then re-encodes it as JPEG at
		 * quality 80. It decodes that again as a purgeable RGB_565 bitmap, which uses 2 bytes per
		 * pixel instead of 4. The intermediate bitmap is recycled once its bytes are compressed. A
		 * null decode returns null.
		 */
		Bitmap loadLocal(String path) throws Exception {
			Bitmap bm = BitmapUtils.getBitmapFromSD(path, 
					mImageMaxWidth, mImageMaxHeight);
			if (bm == null) {
				return null;
			} 
			ByteArrayOutputStream baout = new ByteArrayOutputStream();
			bm.compress(Bitmap.CompressFormat.JPEG, 80, baout);
			bm.recycle();
			byte[] data = baout.toByteArray();
			baout.close();
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inPurgeable = true;
			opts.inPreferredConfig = Bitmap.Config.RGB_565;
			bm = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
			return bm;
		}
		
		Bitmap loadBitmap(String image) {
			try {
				final int maxWidth = 150;
				Bitmap bm = BitmapUtils.getBitmapFromSD(image, maxWidth);
				if (bm == null) {
					return null;
				} 
				int width = (int)UIUtils.dip2Px(mContext, 100);
				int height = (int)UIUtils.dip2Px(mContext, 65);
				int bmWidth = bm.getWidth();
				int bmHeight = bm.getHeight();
				
				int suitHeight = (int)(width*1.0f*bmHeight/bmWidth);
				if (suitHeight > height) {
					Matrix m = new Matrix();
					float ratio = bmWidth*1.0f/width;
					m.postScale(ratio, ratio);
					Bitmap bm2 = Bitmap.createBitmap(bm, 0, 0, bmWidth, (int)(height*ratio), m, true);
					bm.recycle();
					bm = bm2;
				} else {
					Matrix m = new Matrix();
					float ratio = bmHeight*1.0f/height;
					m.postScale(ratio, ratio);
					Bitmap bm2 = Bitmap.createBitmap(bm, 0, 0, (int)(width*ratio), bmHeight, m, true);
					bm.recycle();
					bm = bm2;
				}
				
				ByteArrayOutputStream baout = new ByteArrayOutputStream();
				bm.compress(Bitmap.CompressFormat.JPEG, 80, baout);
				bm.recycle();
				byte[] data = baout.toByteArray();
				baout.close();
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inPurgeable = true;
				opts.inPreferredConfig = Bitmap.Config.RGB_565;
				bm = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
				return bm;

			} catch (Throwable tr) {
				Logger.w(TAG, "failed to load bitmap " + image);
				return null;
			}
		}

		/**
		 * A file already stored under the key is decoded directly. Otherwise the image is
		 * downloaded into that key's dir and name and then read back. A null key, a failed
		 * download or any Throwable yields null, so onLoaded leaves the placeholder in place.
		 */
		Bitmap loadImage(String key, String url) {
			Bitmap bitmap = null;
			if(key == null) {
				return null; 
			}
			
			try {
				String dir = mImageManager.getImageDir(key);
				String name = mImageManager.getImageName(key);
				String path = mImageManager.getImagePath(key);
				if (mImageManager.isImageDownloaded(key)) {
					bitmap = loadLocal(path);
				} else {
					// The size limit is 10 MiB.
					boolean result = AppData.downloadImage(mContext, true, AppData.MAX_IMAGE_SIZE, url, dir, name, 
							null, mTaskInfo);
					if (!result) {
						bitmap = null;
					} else if (mImageManager.isImageDownloaded(key)) {
						bitmap = loadLocal(path);
					}
				}
			} catch (Throwable tr) {
				Logger.w("GifListActivity", "failed to load bitmap " + url + " " + tr);
				bitmap = null;
			}
			return bitmap;
		}

		public void onLoaded(String key, String url, Void arg, 
				ImageView target, Bitmap bitmap) {
			boolean sameKey = false;
			Object tag = target.getTag();
			// Tells whether the view still shows this key, which is false if it was rebound to
			// another row while loading.
			if (null != tag && key.equals(tag)) {
				sameKey = true;
			}
			if (bitmap != null) {
				if (sameKey) {
				    target.setScaleType(ImageView.ScaleType.CENTER_CROP);
				    target.setImageBitmap(bitmap);  
				} 
				// The bitmap is cached even when its view has moved on, so the row hits the cache
				// when it is bound again.
				if (mActive) {
					mCache.put(key, bitmap);
				} else {
					mCache.putWeak(key, bitmap);
				}
			}
		}
		
		public void onDestroy() {
			// Marks the shared TaskInfo passed to downloadImage as canceled, then empties the
			// cache and stops the loader.
			mTaskInfo.setCanceled();
			mCache.clear();
			mLoader.stop();
		}

		public void onStop() {
			// Clearing mActive first makes any loads that finish after this go into weak cache
			// entries.
			mActive = false;
			mCache.shrink(8);
			mCache.clear();
			mLoader.pause();
		}

		public void onResume() {
			mActive = true;
			mLoader.resume();
		}

		public void onPause() {}
		
		public void notifyDataSetChanged() {
			// Invalidates the loader before rebinding, so rows are redrawn against the current
			// mData.
			mLoader.invalidate();
			data = mData;
			super.notifyDataSetChanged();
		}
	}
}
