/*
 * Shows the pictures favorited under one tag in a grid, loads their thumbnails, opens the detail
 * screen on a tap and syncs favorites from the server. On resume, refreshData compares the stored
 * favorite change time with the one it last loaded, and queries the database through
 * RefreshFavorite only when they differ; otherwise it just restores the selection. ImageAdapter
 * draws each cell from the shared mData list and uses an MD5 key of the thumbnail URL as both
 * cache key and view tag. It tries local storage first and downloads on a miss. A sync runs on
 * FavoritesThread and reports back through mSyncHandler, which shows a hint and bumps the change
 * time so the next refresh queries again.
 */
package com.ss.android.gallery.base.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ss.android.common.app.AbsFragment;
import com.ss.android.common.lib.AsyncMobClickTask;
import com.ss.android.common.load.MultiLoadingAdapter;
import com.ss.android.common.util.BitmapUtils;
import com.ss.android.common.util.DigestUtils;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.TaskInfo;
import com.ss.android.common.util.UIUtils;
import com.ss.android.gallery.base.AppData;
import com.ss.android.gallery.base.Constants;
import com.ss.android.gallery.base.ImageManager;
import com.ss.android.gallery.base.R;
import com.ss.android.gallery.base.data.Picture;
import com.ss.android.gallery.base.data.PictureRef;
import com.ss.android.gallery.base.db.PictureDBManager;
import com.ss.android.gallery.base.thread.FavoritesThread;
import com.ss.android.sdk.app.SpipeData;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Subclasses can swap the layout through getLayoutResource and change what happens after the
 * gallery returns through onGalleryResultHook.
 */
public class FavoriteFragment extends AbsFragment {

    static final String TAG = "FavoriteFragment";

    GridView mContainer;
    Activity mContext;

    /**
     * Replaced by the "tag" argument in onActivityCreated when one is given. The value drives the
     * database query, the analytics labels and the extras passed to the gallery.
     */
    protected String mTag = "meng";
    /**
     * The one list the adapter reads and the list handed to AppData for the detail screen. It is
     * refilled in place only in RefreshFavorite.onPostExecute.
     */
    protected ArrayList<PictureRef> mData = new ArrayList<PictureRef>();
    /**
     * Grid position returned by the detail screen, or -1 for none. It is applied as a selection
     * only when it lies in [0, getCount()).
     */
    protected int mPendingIndex = -1;
    /**
     * Favorite change time that the current mData was loaded for. A value of -1 forces the next
     * refreshData to query again.
     */
    long mRefreshedTime = -1;

    protected String EVENT_ID = "channels_list";

    TextView mNumberView;
    TextView mNotifyView;
    ImageManager mImageManager;
    TaskInfo mTaskInfo;

    private ImageAdapter mImageAdapter;
    private int mScreenWidth;

    protected static final int REQ_DETAIL = 10;
    protected static final int REQ_SYNC_FAVOR = 11;

    /**
     * Set when a sync starts and cleared in handleSyncMsg on an OK or ERROR message. It stops a
     * second FavoritesThread from starting meanwhile.
     */
    boolean mIsSyncing = false;

    /**
     * A single instance is kept so that showNotify can remove an already posted hide before
     * posting a new one.
     */
    Runnable mHideNotifyTask = new Runnable() {
        @Override
        public void run() {
            doHideNotify();
        }
    };

    /**
     * FavoritesThread reports through this Handler, so handleSyncMsg runs on the Looper of the
     * thread that built the fragment, not on the sync thread.
     */
    final Handler mSyncHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            handleSyncMsg(msg);
        }
    };

    protected int getLayoutResource() {
        return R.layout.favorite_fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResource(), container, false);
        mContainer = (GridView) view.findViewById(R.id.grid);
        View mEmptyView = view.findViewById(R.id.empty_view);
        // The GridView shows this view in place of the grid whenever the adapter reports zero
        // items.
        mContainer.setEmptyView(mEmptyView);
        mContainer.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                startGallery(position);
            }
        });
        mNumberView = (TextView) view.findViewById(R.id.number);
        mNumberView.setVisibility(View.GONE);
        mNotifyView = (TextView) view.findViewById(R.id.notify);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mContext = getActivity();
        // Passed to the image loaders as the width to decode thumbnails against.
        mScreenWidth = getResources().getDisplayMetrics().widthPixels;
        mTaskInfo = new TaskInfo();
        mImageManager = new ImageManager(mContext);

        mImageAdapter = new ImageAdapter(mContext);
        mContainer.setAdapter(mImageAdapter);

        Bundle bundle = getArguments();
        // The tag is read only after the adapter exists, which is fine because nothing is queried
        // until onResume.
        if (bundle != null && bundle.containsKey("tag")) {
            mTag = bundle.getString("tag");
        }
    }

    protected void startGallery(int index) {
        // Taps on an empty list do nothing, so no empty list is ever handed to the detail screen.
        if (mData == null || mData.isEmpty())
            return;

        AsyncMobClickTask.onEvent(mContext, "favorite_tab", mTag + "_fav_click_detail");

        Intent intent = new Intent(mContext, ExhibitionActivity2.class);
        Bundle bundle = new Bundle();
        bundle.putString("title", getString(R.string.title_favor));
        bundle.putString("tag", mTag);
        bundle.putInt("index", index);
        int listType = Constants.LIST_FAVOR;
        bundle.putInt("list_type", listType);
        // The gif flag is true only when the tag equals "gif", ignoring case.
        bundle.putBoolean("is_gif", "gif".equalsIgnoreCase(mTag));
        // The list is stored in AppData before the launch, so the position in "index" refers to
        // this same mData.
        AppData.inst().setListData(mTag, listType, 0, mData);
        intent.putExtras(bundle);
        this.startActivityForResult(intent, REQ_DETAIL);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_DETAIL) {
            // The index is cleared first, so a cancelled or empty result leaves no old selection
            // behind.
            mPendingIndex = -1;
            if (resultCode == Activity.RESULT_OK && data != null) {
                int index = data.getIntExtra("index", -1);
                // A negative index returns before the hook runs, so this path triggers no refresh.
                if (index < 0)
                    return;
                mPendingIndex = index;
            }
            Logger.v(TAG, "pendingIndex: " + mPendingIndex);
            onGalleryResultHook();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    protected void onGalleryResultHook() {
        refreshData();
    }

    protected void refreshData() {
        long changedTime = AppData.inst().getFavorChangeTime();
        // For example, a stored change time of 500 against a refreshed time of -1 starts a query
        // and records 500. A second call with no change in between takes the else branch.
        if (mRefreshedTime != changedTime) {
            mRefreshedTime = changedTime;
            RefreshFavorite rf = new RefreshFavorite();
            rf.execute();
        } else {
            // The bounds check matters because the returned index may lie past the end of the
            // current list.
            if (mPendingIndex >= 0 && mPendingIndex < mImageAdapter.getCount()) {
                mContainer.setSelection(mPendingIndex);
            }
            mImageAdapter.onResume();
        }
    }

    /**
     * The database query runs in the background. The list is replaced and the grid told of it in
     * onPostExecute, and only while the view still exists; else the next refresh queries again.
     */
    private class RefreshFavorite extends AsyncTask<Void, Void, List<PictureRef>> {
        @Override
        protected List<PictureRef> doInBackground(Void... params) {
            // This runs off the main thread. The favorited Picture rows are turned into PictureRef
            // entries by AppData before they are returned.
            PictureDBManager dbManager = PictureDBManager.getInstance(mContext);
            List<Picture> list = dbManager.queryByFavor(mTag, true);
            return AppData.inst().getPictureData(list);
        }

        @Override
        protected void onPostExecute(List<PictureRef> favoredData) {
            if (!isViewValid()) {
                mRefreshedTime = -1;
                return;
            }
            // The list is refilled before getCount is used below, so the selection bound reflects
            // the new size.
            mData.clear();
            mData.addAll(favoredData);
            mImageAdapter.resetLoader();
            mImageAdapter.onResume();
            mImageAdapter.notifyDataSetChanged();
            if (mPendingIndex >= 0 && mPendingIndex < mImageAdapter.getCount()) {
                mContainer.setSelection(mPendingIndex);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshData();
    }

    @Override
    public void onStop() {
        super.onStop();
        mImageAdapter.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The same TaskInfo goes to every download in loadRemote. Marking it cancelled here
        // signals that the fragment is gone.
        if (mTaskInfo != null) {
            mTaskInfo.setCanceled();
        }
        if (mImageAdapter != null) {
            mImageAdapter.onDestroy();
        }
    }

    private static class ViewHolder {
        public View layout;
        public ImageView image;
        public View borderDummy;
    }

    /**
     * Thumbnails are loaded through the inherited mLoader and kept in the inherited mCache, both
     * keyed by the MD5 hex of the thumbnail URL.
     */
    class ImageAdapter extends MultiLoadingAdapter<String, String, String, ImageView, Bitmap> {
        private final Context mContext;

        public ImageAdapter(Context context) {
            super(24, 32, 3);
            this.mContext = context;
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // Rows are inflated once and then reused. The ViewHolder kept in the row's tag
                // saves repeated findViewById calls.
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_for_grid, null);
                holder = new ViewHolder();
                holder.layout = convertView;
                holder.image = (ImageView) convertView.findViewById(R.id.imageview);
                holder.borderDummy = convertView.findViewById(R.id.border_dummy);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            PictureRef item = mData.get(position);
            Picture picture = item.mItem;
            final String url = picture.getThumbnail();
            // The key names the cache entry, the image view's tag and the file location in
            // ImageManager.
            final String key = DigestUtils.md5Hex(url);
            // The tag is set before binding so that onLoaded can tell whether this recycled view
            // still wants this key.
            holder.image.setTag(key);
            bindView(key, url, picture.mTag, holder.image);
            return convertView;
        }

        protected void bindView(String key, String url, String caching, ImageView image) {
            // Each bind starts from the placeholder, so a reused view never keeps the previous
            // item's picture.
            image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            image.setImageResource(R.drawable.default_image);
            if (key != null) {
                final Bitmap bm = mCache.get(key);
                if (bm != null) {
                    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    image.setImageBitmap(bm);
                } else if (url != null && url.length() > 0) {
                    mLoader.loadData(key, url, caching, image);
                }
            }
        }

        Bitmap loadBitmap(String file) {
            Bitmap bitmap = null;
            try {
                Bitmap bm = BitmapUtils.getBitmapFromSD(file, mScreenWidth);
                if (bm == null)
                    return null;
                int width = (int) (mScreenWidth * 1f / 3);
                int height = (int) UIUtils.dip2Px(mContext, 80);
                int originalWidth = bm.getWidth();
                int originalHeight = bm.getHeight();
                int expectHeight = (int) (width * 1f * originalHeight / originalWidth);
                if (expectHeight > height) {
                    Matrix matrix = new Matrix();
                    float factor = originalWidth * 1f / width;
                    matrix.postScale(factor, factor);
                    Bitmap newbm = Bitmap.createBitmap(bm, 0, 0, originalWidth,
                            (int) (height * factor), matrix, true);
                    bm.recycle();
                    bm = newbm;
                } else {
                    Matrix matrix = new Matrix();
                    float factor = originalHeight * 1f / height;
                    matrix.postScale(factor, factor);
                    Bitmap newbm = Bitmap.createBitmap(bm, 0, 0, (int) (width * factor),
                            originalHeight, matrix, true);
                    bm.recycle();
                    bm = newbm;
                }
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                bm.compress(Bitmap.CompressFormat.JPEG, 80, output);
                bm.recycle();
                byte[] array = output.toByteArray();
                output.close();

                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inPurgeable = true;
                opts.inPreferredConfig = Bitmap.Config.RGB_565;
                bitmap = BitmapFactory.decodeByteArray(array, 0, array.length, opts);
            } catch (Throwable e) {
                Logger.w(TAG, "failed to load bitmap " + file);
            }
            return bitmap;
        }

        protected Bitmap loadLocal(String key, String url, String caching) {
            // Reads the bitmap that ImageManager stores under the key, decoded against the screen
            // width. It returns null when nothing is stored.
            Bitmap bm = mImageManager.loadBitmap(key, mScreenWidth);
            return bm;
        }

        protected Bitmap loadRemote(String key, String url, String caching) {
            Bitmap bm = null;
            try {
                // The image is downloaded to the directory and file name ImageManager derives from
                // the key, then read back through loadLocal. Any exception during the download
                // returns null.
                final String dir = mImageManager.getImageDir(key);
                final String fileName = mImageManager.getImageName(key);
                AppData.downloadImage(AppData.MAX_IMAGE_SIZE, url, dir, fileName, null,
                        mTaskInfo);
            } catch (Exception e) {
                // download failed, nothing to load
                return bm;
            }
            bm = loadLocal(key, url, caching);
            return bm;
        }

        @Override
        public Bitmap doInBackground(String key, String url, String caching) {
            Bitmap bm = null;
            try {
                // The local copy is tried first, so an already downloaded thumbnail is never
                // fetched again.
                bm = loadLocal(key, url, caching);
                if (bm == null) {
                    bm = loadRemote(key, url, caching);
                }
            } catch (Throwable tr) {
                Logger.w(TAG, "load image error: " + tr);
            }
            return bm;
        }

        @Override
        public void onLoaded(String key, String url, String caching, Set<ImageView> visited,
                Bitmap result) {
            // Once the adapter reports it is destroyed, the result is neither cached nor shown.
            if (isDestroyed())
                return;
            if (key != null && result != null) {
                mCache.put(key, result);
                for (ImageView image : visited) {
                    Object tag = image.getTag();
                    // A view is updated only if its tag still equals this key. A view reused for
                    // another item in the meantime, whose tag now holds a different key, keeps its
                    // own image.
                    if (tag != null && key.equals(tag)) {
                        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        image.setImageBitmap(result);
                    }
                }
            }
        }
    }

    public void startSyncFavorList() {
        // The call is ignored without a live view or while a sync is already running.
        if (!isViewValid() || mNotifyView == null || mIsSyncing)
            return;

        mIsSyncing = true;

        String hint = getString(R.string.fav_hint_syncing);
        // The "syncing" hint does not hide itself. It stays until the result hint replaces it.
        showNotify(hint, false);
        FavoritesThread t = new FavoritesThread(getActivity(), mSyncHandler, mTag, false);
        t.start();
        AsyncMobClickTask.onEvent(mContext, EVENT_ID, "fav_sync");
    }

    public boolean isSyncing() {
        return mIsSyncing;
    }

    void handleSyncMsg(Message msg) {
        if (!isViewValid())
            return;

        switch (msg.what) {
        case FavoritesThread.MSG_SYNC_OK:
            mIsSyncing = false;

            String hint;

            // On success arg1 holds the count formatted into the hint. For example, 3 gives the
            // sync-number string filled with 3, and 0 gives the "none" string.
            if (msg.arg1 > 0) {
                String format = getString(R.string.fav_hint_sync_number);
                hint = String.format(format, msg.arg1);
            } else {
                hint = getString(R.string.fav_hint_sync_none);
            }

            showNotify(hint, true);

            if (msg.arg1 > 0) {
                // The change time is set in seconds before refreshData runs. refreshData then sees
                // a value different from mRefreshedTime and queries again.
                AppData.inst().setFavorChangeTime(System.currentTimeMillis() / 1000);
                refreshData();
            } else {
                if (mImageAdapter != null) {
                    mImageAdapter.notifyDataSetChanged();
                }
            }
            break;
        case FavoritesThread.MSG_SYNC_ERROR:
            // On error, arg1 holds the error code that handleSyncError maps to a message.
            mIsSyncing = false;
            handleSyncError(msg.arg1);
            break;
        default:
            break;
        }
    }

    void handleSyncError(int error) {
        int hintRes;
        // Only the three SpipeData network codes get their own hints. Every other code shows the
        // unknown-error text.
        switch (error) {
        case SpipeData.ERROR_NO_CONNECTION:
            hintRes = R.string.fav_hint_no_connection;
            break;
        case SpipeData.ERROR_NETWORK_TIMEOUT:
            hintRes = R.string.fav_hint_network_timeout;
            break;
        case SpipeData.ERROR_NETWORK_ERROR:
            hintRes = R.string.fav_hint_network_error;
            break;
        default:
            hintRes = R.string.fav_hint_unknown_error;
            break;
        }
        showNotify(getString(hintRes), true);
    }

    void showNotify(String text, boolean autoHide) {
        if (!isViewValid() || mNotifyView == null)
            return;

        // Removing a pending hide first stops an earlier auto-hide from hiding this new text too
        // soon.
        mNotifyView.removeCallbacks(mHideNotifyTask);

        mNotifyView.setText(text);
        mNotifyView.setVisibility(View.VISIBLE);

        if (autoHide) {
            // Auto-hidden hints disappear 3000 ms after being shown.
            mNotifyView.postDelayed(mHideNotifyTask, 3000);
        }
    }

    void doHideNotify() {
        if (!isViewValid() || mNotifyView == null)
            return;

        // This can run after the view is gone, hence the guard above.
        mNotifyView.setVisibility(View.GONE);
    }
}
