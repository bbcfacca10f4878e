package com.ss.android.common.load;

import android.widget.BaseAdapter;

import com.ss.android.common.app.LifeCycleMonitor;

/**
 * Adapter that loads its items' data through a MultiAsyncLoader, which calls back the subclass's
 * doInBackground and onLoaded, keeps results in mCache and follows the host's life cycle.
 */
public abstract class MultiLoadingAdapter<K, T, E, V, R> extends BaseAdapter
        implements LifeCycleMonitor, MultiAsyncLoader.LoaderProxy<K, T, E, V, R> {

    protected final LRUWeakCache<K, R> mCache;
    protected final MultiAsyncLoader<K, T, E, V, R> mLoader;
    private boolean mDestroyed = false;

    public MultiLoadingAdapter(int cacheCapacity, int loaderCapacity, int maxWorker) {
        mCache = new LRUWeakCache<K, R>(cacheCapacity);
        mLoader = new MultiAsyncLoader<K, T, E, V, R>(loaderCapacity, maxWorker, this);
    }

    public boolean isDestroyed() {
        return mDestroyed;
    }

    public void resetLoader() {
        mLoader.invalidate();
    }

    @Override
    public void onResume() {
        mLoader.resume();
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
        mCache.release();
        mLoader.pause();
    }

    @Override
    public void onDestroy() {
        mDestroyed = true;
        mCache.clear();
        mLoader.stop();
    }
}
