/*
 * Loads avatar bitmaps into ImageViews from URLs, keyed by the MD5 hex of each URL. bindAvatar
 * either shows a cached bitmap or shows the default resource and queues a background load.
 * loadAvatar runs through the loader proxy: it reuses the image file for the key or downloads it
 * when missing and the network flag allows, then decodes it and optionally rounds it.
 * onAvatarLoaded caches the result and applies it to views whose tag still matches the key.
 * resume, pause and stop drive the async loader, and stop also cancels the shared TaskInfo.
 */
package com.ss.android.newmedia;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.ss.android.common.load.LRUWeakCache;
import com.ss.android.common.load.MultiAsyncLoader;
import com.ss.android.common.util.BitmapUtils;
import com.ss.android.common.util.DigestUtils;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.TaskInfo;

import java.io.File;
import java.util.Set;

public class AvatarLoader {
    public static final int MAX_SIZE = 40 * 1024;

    final static String TAG = "AvatarLoader";

    final int mDefaultAvatar;
    final int mMaxDimen;
    final int mRadius;
    final TaskInfo mTaskInfo;
    final BaseImageManager mImageMgr;

    LRUWeakCache<String, Bitmap> mAvatarCache;
    MultiAsyncLoader.LoaderProxy<String, String, Void, ImageView, Bitmap> mAvatarProxy;
    MultiAsyncLoader<String, String, Void, ImageView, Bitmap> mAvatarLoader;
    /**
     * Read by loadAvatar during background loads; when false, only images already on disk can
     * load.
     */
    volatile boolean mNetworkUp;
    /**
     * Cleared by stop; while it is false, finished loads are neither cached nor shown.
     */
    boolean mAlive;
    boolean mActive;

    public AvatarLoader(int defaultAvatar, TaskInfo taskInfo, BaseImageManager imageMgr, int maxDimen) {
        this(defaultAvatar, taskInfo, imageMgr, maxDimen, 0);
    }

    public AvatarLoader(int defaultAvatar, TaskInfo taskInfo, BaseImageManager imageMgr, int maxDimen, int radius) {
        mDefaultAvatar = defaultAvatar;
        mMaxDimen = maxDimen;
        mTaskInfo = taskInfo;
        mImageMgr = imageMgr;
        // A negative radius is clamped to zero, so -5 becomes 0 and loadAvatar skips rounding.
        if (radius < 0)
            mRadius = 0;
        else
            mRadius = radius;

        mAvatarCache = new LRUWeakCache<String, Bitmap>(32);
        mAvatarProxy = new MultiAsyncLoader.LoaderProxy<String, String, Void, ImageView, Bitmap>() {
            @Override
            public Bitmap doInBackground(String key, String data, Void args) {
                return loadAvatar(key, data);
            }

            @Override
            public void onLoaded(String key, String url, Void args, Set<ImageView> views, Bitmap icon) {
                onAvatarLoaded(key, url, views, icon);
            }
        };
        mAvatarLoader = new MultiAsyncLoader<String, String, Void, ImageView, Bitmap>(16, 2, mAvatarProxy);

        mNetworkUp = true;
        mAlive = true;
        mActive = true;
    }

    public void setNetworkUp(boolean flag) {
        mNetworkUp = flag;
    }

    public void bindAvatar(ImageView view, String url) {
        if (view != null) {
            String key = DigestUtils.md5Hex(url);
            // Tagging the view with the key lets onAvatarLoaded skip the view if it was rebound to
            // another URL before the load finished.
            view.setTag(key);
            if (key == null) {
                view.setImageResource(mDefaultAvatar);
            } else {
                Bitmap bm = mAvatarCache.get(key);
                if (bm != null) {
                    view.setImageBitmap(bm);
                } else {
                    // The default image stays until the load completes; onLoaded receives every
                    // view waiting on this key as a set.
                    view.setImageResource(mDefaultAvatar);
                    mAvatarLoader.loadData(key, url, null, view);
                }
            }
        }
    }

    Bitmap loadAvatar(String key, String url) {
        Bitmap bm = null;
        try {
            String path = mImageMgr.getImagePath(key);
            boolean downloaded = false;
            // A file already at the key's path is reused, so the network is used only for missing
            // images.
            File f = new File(path);
            if(f.isFile()) downloaded = true;

            if (!downloaded && mNetworkUp) {
                String dir = mImageMgr.getImageDir(key);
                String name = mImageMgr.getImageName(key);
                downloaded = BaseAppData.downloadImage(-1, url, dir, name, null, mTaskInfo);
            }

            if (downloaded) {
                // mMaxDimen bounds both the width and the height of the decoded bitmap.
                bm = BitmapUtils.getBitmapFromSD(path, mMaxDimen, mMaxDimen);
                if (bm != null) {
                    if (mRadius > 0) {
                        bm = mImageMgr.makeRoundedBitmap(bm, mRadius);
                    }
                }
            }
        } catch (Exception e) {
            Logger.d(TAG, "loadAvatar exception " + e);
            return null;
        } catch (Throwable e) {
            return null;
        }
        return bm;
    }

    void onAvatarLoaded(String key, String url, Set<ImageView> views, Bitmap bm) {
        if (mAlive && key != null && views != null && bm != null) {
            if (bm != null) {
                mAvatarCache.put(key, bm);
            }
            for (ImageView view : views) {
                // Views whose tag changed since binding are skipped, so a recycled view never
                // shows a stale avatar.
                if (key.equals(view.getTag())) {
                    view.setImageBitmap(bm);
                }
            }
        }
    }

    public void resume() {
        // Undoes stop, so later results are cached and shown again.
        mAlive = true;
        mActive = true;
        mAvatarLoader.resume();
    }

    public void pause() {
        mActive = false;
        mAvatarLoader.pause();
        // Shrinks the cache while paused; dropped entries are loaded again by the next bindAvatar.
        mAvatarCache.shrink(8);
    }

    public void stop() {
        mAlive = false;
        mAvatarLoader.stop();
        // Marks as canceled the TaskInfo that is passed to every downloadImage call.
        if (mTaskInfo != null) {
            mTaskInfo.setCanceled();
        }
    }
}
