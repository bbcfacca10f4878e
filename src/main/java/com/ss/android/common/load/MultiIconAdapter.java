/*
 * List adapter base that shows bitmaps in ImageViews, using an LRUWeakCache when it can and
 * otherwise queuing a MultiAsyncLoader job keyed by K, so several views waiting on one key share
 * one load. bindImage is the entry point: it tags the view with its key, then uses the cache, a
 * default image, or an async load with a placeholder. Background work tries loadImageLocal, then
 * loadImageRemote while the network flag is up. onImageLoaded caches the result and fills only
 * views still tagged with that key. As a LifeCycleMonitor it pauses, resumes and stops the loader
 * along with the hosting activity.
 */
package com.ss.android.common.load;

import android.graphics.Bitmap;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ss.android.common.app.LifeCycleMonitor;

import java.util.Set;

public abstract class MultiIconAdapter<K, E> extends BaseAdapter implements LifeCycleMonitor {

    protected final int mDefaultRes;
    protected final int mLoadingRes;
    protected LRUWeakCache<K, Bitmap> mImageCache;
    protected MultiAsyncLoader<K, String, E, ImageView, Bitmap> mImageLoader;
    protected MultiAsyncLoader.LoaderProxy<K, String, E, ImageView, Bitmap> mProxy;
    /**
     * Volatile because doInBackground reads it on loader threads while setNetworkStatus writes it;
     * when false, both remote loading and new async loads are skipped.
     */
    protected volatile boolean mNetworkUp = true;
    /**
     * Set by onResume and cleared by onStop; it decides whether loaded bitmaps enter the cache
     * through put or through putWeak.
     */
    protected boolean mActive;
    
    public MultiIconAdapter(int default_res, int loading_res) {
        mDefaultRes = default_res;
        mLoadingRes = loading_res;
        // init must run before the loader is built, because the loader takes mProxy, which would
        // still be null otherwise.
        init();
        mImageCache = new LRUWeakCache<K, Bitmap>();
        mImageLoader = new MultiAsyncLoader<K, String, E, ImageView, Bitmap>(mProxy);
    }
    
    public MultiIconAdapter(int default_res, int loading_res, int cacheCapacity) {
        mDefaultRes = default_res;
        mLoadingRes = loading_res;
        init();
        mImageCache = new LRUWeakCache<K, Bitmap>(cacheCapacity);
        mImageLoader = new MultiAsyncLoader<K, String, E, ImageView, Bitmap>(mProxy);
    }
    
    public MultiIconAdapter(int default_res, int loading_res, int cacheCapacity, int loaderCapacity, int maxLoaderWorker) {
        mDefaultRes = default_res;
        mLoadingRes = loading_res;
        init();
        mImageCache = new LRUWeakCache<K, Bitmap>(cacheCapacity);
        mImageLoader = new MultiAsyncLoader<K, String, E, ImageView, Bitmap>(loaderCapacity, maxLoaderWorker, mProxy);
    }
    
    private void init() {
        mProxy = new MultiAsyncLoader.LoaderProxy<K, String, E, ImageView, Bitmap>() {
            @Override
            public Bitmap doInBackground(K key, String request, E extra) {
                Bitmap bm = loadImageLocal(key, request, extra);
                // A local miss falls through to the remote loader only while the network is marked
                // up; otherwise null is returned and onImageLoaded leaves the views on a fallback.
                if (bm == null && mNetworkUp) {
                    bm = loadImageRemote(key, request, extra);
                }
                return bm;
            }
            
            @Override
            public void onLoaded(K key, String request, E extra, Set<ImageView> images, Bitmap bm) {
                onImageLoaded(key, request, extra, images, bm);
            }
        };
    }
    
    public void setNetworkStatus(boolean up) {
        mNetworkUp = up;
    }
    
    protected abstract Bitmap loadImageLocal(K key, String url, E extra);
    
    protected abstract Bitmap loadImageRemote(K key, String url, E extra);
    
    protected void onImageLoaded(K key, String url, E extra, Set<ImageView> images, Bitmap bm) {
        // Null results are not cached, so a later bindImage for the same key tries the load again.
        if (bm != null) {
            if (mActive) {
                mImageCache.put(key, bm);
            } else {
                mImageCache.putWeak(key, bm);
            }
        }
        if (images == null || images.size() == 0) {
            bindImageHook(key, url, extra, null, bm);
        } else {
            for (ImageView image : images) {
                // 确保tag仍然是当前key，gridview可能会重用convertview
                boolean boundToKey = false;
                // Views are recycled: a view queued for key A and later rebound to key B is still
                // in A's set, but its tag is now B, so A's bitmap is skipped for it.
                Object objTag = image.getTag();
                if (objTag != null && key.equals(objTag)) {
                    boundToKey = true;
                }
                if (boundToKey) {
                    if (bm == null) {
                        // 重置为默认图
                        if (mLoadingRes > 0) {
                            image.setImageResource(mDefaultRes);
                        }
                    } else {
                        image.setImageBitmap(bm);
                    }
                    bindImageHook(key, url, extra, image, bm);
                }
            }
        }
    }
    
    /**
     * Empty extension point, called once a view has its image or fallback; the view is null when
     * no view was waiting, and the bitmap is null when none is available.
     */
    protected void bindImageHook(K key, String url, E extra, ImageView image, Bitmap bm) {
        
    }
    
    protected void bindImage(K key, String url, E extra, ImageView image) {
        // cache tag
        image.setTag(key);
        // The tag is set before any branch, even for a null key, so a late result for this view's
        // previous key is rejected in onImageLoaded.
        if (key == null) {
            image.setImageResource(mDefaultRes);
            bindImageHook(key, url, extra, image, null);
            return;
        }
        // try cache first
        Bitmap bm = mImageCache.get(key);
        if (bm != null) {
            image.setImageBitmap(bm);
            bindImageHook(key, url, extra, image, bm);
        } else {
            // With no network, or a null or empty url, there is nothing to fetch, so the default
            // image is shown at once; a cache hit above still wins even when offline.
            if (!mNetworkUp || url == null || url.length() <= 0) {
                image.setImageResource(mDefaultRes);
                bindImageHook(key, url, extra, image, null);
            } else {
                // then, try async load
                mImageLoader.loadData(key, url, extra, image);
                // set fallback
                if (mLoadingRes > 0)
                    image.setImageResource(mLoadingRes);
                else
                    image.setImageResource(mDefaultRes);
            }
        }
    }
    
    @Override
    public void onDestroy() {
        // Full teardown clears the cache and stops the loader, whereas onStop only releases the
        // cache and pauses the loader so that onResume can continue it.
        mImageCache.clear();
        mImageLoader.stop();
    }

    @Override
    public void onStop() {
        // Clearing mActive first means bitmaps arriving after the stop are stored with putWeak.
        mActive = false;
        mImageCache.release();
        mImageLoader.pause();
    }

    @Override
    public void onResume() {
        mActive = true;
        mImageLoader.resume();
    }
    
    @Override
    public void onPause() {
        
    }
    
    public void resetLoader() {
        // The same loader call that notifyDataSetChanged makes before every refresh.
        mImageLoader.invalidate();
    }
    
    public void releaseCache(boolean all) {
        // When true, the cache is cleared as onDestroy does; when false, release is called as
        // onStop does.
        if (all) {
            mImageCache.clear();
        } else {
            mImageCache.release();
        }
    }
    
    @Override
    public void notifyDataSetChanged() {
        // The loader is invalidated before the base notification makes the list rebind rows
        // through bindImage.
        mImageLoader.invalidate();
        super.notifyDataSetChanged();
    }
}
