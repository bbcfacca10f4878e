/*
 * Shows a swipeable pager over a picture list handed over through AppData, with favor, download,
 * share, comment and similar-tag actions for the current page. init reads the intent extras, takes
 * the list and start index from AppData and calls the base init, after which ImageAdapter builds
 * the pages. Each picture passes two AsyncLoader stages: one finds or downloads its file,
 * reporting progress through publishProgress and a UI Handler, and the other decodes a
 * screen-width bitmap into a small LRU weak cache; GIF lists skip decoding. Nearing the list end
 * runs queryData, whose result is appended in onDataReceived, and back hands the list and page to
 * the caller.
 */
package com.ss.android.gallery.base.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ss.android.common.imagezoom.ImageViewTouch;
import com.ss.android.common.lib.AsyncMobClickTask;
import com.ss.android.common.load.AsyncLoader;
import com.ss.android.common.load.LRUWeakCache;
import com.ss.android.common.util.BitmapUtils;
import com.ss.android.common.util.DigestUtils;
import com.ss.android.common.util.IDownloadPublisher;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.TaskInfo;
import com.ss.android.common.util.UIUtils;
import com.ss.android.gallery.base.AppData;
import com.ss.android.gallery.base.Constants;
import com.ss.android.gallery.base.ImageManager;
import com.ss.android.gallery.base.R;
import com.ss.android.gallery.base.data.GalleryQueryObj;
import com.ss.android.gallery.base.data.Picture;
import com.ss.android.gallery.base.data.PictureRef;
import com.ss.android.gallery.base.db.PictureDBManager;
import com.ss.android.gallery.base.thread.GalleryQueryHandler;
import com.ss.android.gallery.base.thread.GalleryQueryListener;
import com.ss.android.gallery.base.thread.GalleryQueryThread;
import com.ss.android.gallery.base.view.gif.FileOnlyGifDecoder;
import com.ss.android.gallery.base.view.gif.FileOnlyGifView;
import com.ss.android.sdk.SpipeCore;
import com.ss.android.sdk.activity.BaseDetailActivity;
import com.ss.android.sdk.app.DetailAdapter;
import com.ss.android.sdk.data.ItemSummary;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * As GalleryQueryListener it takes page results in onDataReceived, and as
 * IDownloadPublisher<String> it takes download progress in publishProgress, which forwards it to
 * mProgressHandler so the bars are updated on that handler's thread.
 */
public class ExhibitionActivity2 extends BaseDetailActivity implements
        GalleryQueryListener, IDownloadPublisher<String> {
    protected static final String TAG = "ExhibitionActivity";

    AppData mAppData;

    protected TaskInfo mTaskInfo;

    protected String mTitle;

    protected String mTag;

    protected List<PictureRef> mData;

    protected PictureDBManager mDBManager;

    protected ImageManager mImageManager;

    protected TextView mTitleView;

    protected View mTitleBar;

    protected View mTitleBarShadow;

    protected View mBackView;

    protected View mToolbar;

    protected View mCommentView;

    protected View mDownloadView;

    protected ImageView mFavorView;

    protected View mShareView;

    private View mSimilarView;

    int mImageMargin;

    /**
     * Page changes counted while on a mobile connection; reaching 5 shows the data-usage alert,
     * and -1 means the user chose never to be asked, a choice that is also stored in AppData.
     */
    protected int mCounterUnderGPRS = 0;

    /**
     * Built with this activity and handed to each GalleryQueryThread started by queryData.
     */
    GalleryQueryHandler mHandler = new GalleryQueryHandler(this);

    int mOffset = 0;

    /**
     * Base URL for paging queries; it comes from the url_header extra, or from
     * GalleryQueryThread.getRecentUrl for the tag when that extra is empty.
     */
    private String mUrlHeader;

    /**
     * mHasMore and mIsLoading gate queryData: no new query starts while one is running, after a
     * page came back empty, or when the list type does not page.
     */
    private boolean mHasMore = true;

    private boolean mIsLoading = false;

    public static String BUNDLE_NAME = "name";

    public static String BUNDLE_PROGRESS = "progress";

    /**
     * GIF mode is on when the is_gif extra is set or the tag equals gif; it switches pages to
     * FileOnlyGifView and turns full mode off in the adapter.
     */
    boolean mIsGif = false;

    private int mListType;

    private int mHotType;

    /**
     * Display width in pixels; it sets the page image width in setImageLayout and the decode width
     * in loadBitmap.
     */
    private int mScreenWidth;

    private int mScreenHeight;

    /**
     * Created in getDetailAdapter; refresh, handleFavor, onPageChanged and the progress handler
     * all go through it.
     */
    private ImageAdapter mImageAdapter;

    boolean mNetworkUp = true;

    @Override
    protected void init() {
        mDBManager = PictureDBManager.getInstance(this);
        mImageManager = new ImageManager(this);
        // A stored counter of 0 or more restarts at 1, while a stored -1 (the never choice in
        // onPageChanged) is kept so the alert stays off; for example a stored 3 becomes 1.
        mCounterUnderGPRS = AppData.inst().getCounterUnderGPRS();
        if (mCounterUnderGPRS >= 0)
            mCounterUnderGPRS = 1;

        mAppData = AppData.inst();

        // The shadow is tracked only if the layout shows it; when hidden it is set to null, so
        // toggleBars never makes it visible.
        mTitleBarShadow = findViewById(R.id.title_bar_shadow);
        if (mTitleBarShadow != null
                && mTitleBarShadow.getVisibility() != View.VISIBLE) {
            mTitleBarShadow = null;
        }

        mTitleBar = findViewById(R.id.title_bar);
        mBackView = mTitleBar.findViewById(R.id.back);
        mBackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mToolbar = findViewById(R.id.tool_bar);
        mCommentView = findViewById(R.id.start_comment);
        mDownloadView = findViewById(R.id.download);
        mFavorView = (ImageView) findViewById(R.id.favor);
        mShareView = findViewById(R.id.share);

        mCommentView.setOnClickListener(mCommentListener);
        mDownloadView.setOnClickListener(mDownloadListener);
        mFavorView.setOnClickListener(mFavorListener);
        mShareView.setOnClickListener(mShareListener);

        mScreenWidth = getResources().getDisplayMetrics().widthPixels;
        mScreenHeight = getResources().getDisplayMetrics().heightPixels;
        mScreenHeight = mScreenHeight * 2 / 3;

        mImageMargin = getResources().getDimensionPixelOffset(
                R.dimen.image_margin);

        Intent intent = getIntent();
        Bundle bundle = null;
        if (intent != null) bundle = intent.getExtras();
        // Without extras there is nothing to show, so the activity closes.
        if (bundle == null) {
            finish();
        } else {
            mTitle = bundle.getString("title");
            mTag = bundle.getString("tag");
            mUrlHeader = bundle.getString("url_header");
            if (StringUtils.isEmpty(mUrlHeader))
                mUrlHeader = GalleryQueryThread.getRecentUrl(mTag);

            mOffset = bundle.getInt("offset");

            mIndex = bundle.getInt("index");
            mListType = bundle.getInt("list_type", 0);
            mHotType = bundle.getInt("hot_type", Constants.HOT_NONE);

            mIsGif = bundle.getBoolean("is_gif");
            if ("gif".equals(mTag)) mIsGif = true;

            // The list comes from AppData keyed by tag, list type and hot type; only recent and
            // feed lists can fetch further pages, so mHasMore starts false for every other type.
            mData = mAppData.getListData(mTag, mListType, mHotType);
            mHasMore = (mListType == Constants.LIST_RECENT || mListType == Constants.LIST_FEED);
            // An empty or missing list ends the activity, since the pager needs at least one
            // picture.
            if (mData == null || mData.size() == 0) {
                finish();
            } else {
                mTitleView = (TextView) mTitleBar.findViewById(R.id.title);
                mTitleView.setText(mTitle);
                mAppData.tweakDetailTitle(mTitleView, mTag, mListType);

                // The similar button is shown only for feed lists, where showSimilar can open the
                // current picture's tag.
                mSimilarView = mTitleBar.findViewById(R.id.btn_similar);
                if (mListType == Constants.LIST_FEED) {
                    mSimilarView.setVisibility(View.VISIBLE);
                    mSimilarView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showSimilar();
                        }
                    });
                } else {
                    mSimilarView.setVisibility(View.GONE);
                }

                if (mData == null)
                    mData = new ArrayList<PictureRef>();

                // A stored index outside the list falls back to the first picture, e.g. index 7
                // with 5 items becomes 0.
                if (mIndex < 0 || mIndex >= mData.size())
                    mIndex = 0;

                // mData and mIndex are settled before super.init; refresh below acts only once
                // mImageAdapter exists, which getDetailAdapter creates.
                super.init();

                // The list is known to be non-empty at this point, so this takes the refresh
                // branch, which moves the pager to mIndex.
                if (mData == null || mData.size() == 0) {
                    queryData();
                } else {
                    refresh();
                }
            }
        }
    }

    @Override
    protected boolean showSlideHint() {
        // Returns true on the very first visit, marking the full-mode hint as shown, and otherwise
        // true only while the slide hint has not been shown; with both flags already set the
        // result is false.
        boolean show = false;
        if (!mAppData.getFullModeHintShowed()) {
            show = true;
            mAppData.saveFullModeHintShowed(this, true);
        }
        return show ? true : mAppData.getSlideHintShowed() ? false
                : true;
    }

    /**
     * Handle click on favor btn
     */
    public View.OnClickListener mFavorListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            handleFavor(v);
        }
    };

    /**
     * Toggles the favored flag of the picture at mIndex, reports it to SpipeCore, stores it
     * through the DB manager, swaps the button icon with a matching toast and tells the adapter;
     * only a change to favored sends the analytics event. The view is cast to ImageView, so it
     * must be the favor button.
     */
    void handleFavor(View view) {
        if (mData != null && mIndex >= 0 && mIndex < mData.size()) {
            Picture p = mData.get(mIndex).mItem;
            p.mIsFavored = !p.mIsFavored;
            if (p.mIsFavored) {
                AsyncMobClickTask.onEvent(this, "xiangping", "favorite");
            }
            SpipeCore.markFavorite(this, p, p.mIsFavored);
            mDBManager.updateFavor(p);

            ImageView image = (ImageView) view;
            if (!p.mIsFavored) {
                image.setImageResource(R.drawable.icon_collect);
                showToast(R.drawable.ic_toast_unfav, R.string.toast_unfavored);
            } else {
                image.setImageResource(R.drawable.icon_collect_pressed);
                showToast(R.drawable.ic_toast_fav, R.string.toast_favored);
            }

            mImageAdapter.onFavorChanged(p.getItemKey(), p.mIsFavored);
        }
    }

    /**
     * Handle click on download btn
     */
    public View.OnClickListener mDownloadListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            handleDownload();
        }
    };

    void handleDownload() {
        if (mData != null && mIndex >= 0 && mIndex < mData.size()) {
            Picture p = mData.get(mIndex).mItem;
            String url = p.mUrl;
            // The key is the MD5 hex of the picture URL, the same key the image cache and loaders
            // use; a null key skips the whole action.
            String key = DigestUtils.md5Hex(url);
            if (key != null) {
                AsyncMobClickTask.onEvent(this, "detail", "download");

                // A failure while reporting the download to SpipeCore is ignored so that the copy
                // to storage below still runs.
                try {
                    SpipeCore.sendDownload(this, p);
                } catch (Exception e) {
                }

                mImageManager.saveCacheToSdcard(this, key, url);
            }
        }
    }

    /**
     * handle click on share btn
     */
    public View.OnClickListener mShareListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            handleShare();
        }
    };

    @Override
    protected void handleSystemShare() {
        // Shares text built from the share string with the description and share URL, empty
        // strings taking the place of nulls, and attaches the image only when its cached file
        // exists.
        if (mData != null && mIndex >= 0 && mIndex < mData.size()) {
            Picture p = mData.get(mIndex).mItem;
            AsyncMobClickTask.onEvent(this, "xiangping", "system_share");

            Intent it = new Intent(Intent.ACTION_SEND);
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            String desc = p.mDesc;
            if (desc == null)
                desc = "";
            String shareUrl = p.mShareUrl;
            if (shareUrl == null)
                shareUrl = "";
            String message = String.format(getString(R.string.share), desc,
                    shareUrl);
            it.putExtra(Intent.EXTRA_TEXT, message);
            it.setType("text/plain");
            // The cached file is passed through makeCopyWithSuffix and that copy is attached; any
            // error in this block just leaves a text-only share.
            try {
                String key = DigestUtils.md5Hex(p.mUrl);
                String path = mImageManager.getImagePath(key);
                File f = new File(path);
                if (f.isFile()) {
                    String newpath = mImageManager.makeCopyWithSuffix(key,
                            p.mUrl);
                    if (newpath != null) {
                        it.putExtra(Intent.EXTRA_STREAM,
                                Uri.fromFile(new File(newpath)));
                    }
                }
            } catch (Exception ex) {
                // ignored
            }
            Intent newIt = Intent.createChooser(it,
                    getResources().getString(R.string.title_share));
            newIt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(newIt);
        }
    }

    protected void onEvent(String labelName) {
        AsyncMobClickTask.onEvent(this, "detail", labelName);
    }

    void showSimilar() {
        // Works from the pager's current item rather than mIndex; it returns quietly for a missing
        // picture, an empty tag or the __all__ tag, and otherwise opens the tag list, using the
        // GIF variant when this screen or the tag is GIF.
        if (mListType == Constants.LIST_FEED && mPager != null) {
            int index = mPager.getCurrentItem();
            if (mData == null || index < 0 || index >= mData.size())
                return;

            Picture item = mData.get(index).mItem;
            if (item == null)
                return;
            String tag = item.mTag;
            if (StringUtils.isEmpty(tag))
                return;
            if ("__all__".equals(tag))
                return;

            AsyncMobClickTask.onEvent(this, "recommend_tab", tag
                    + "_similar_button");

            String title = mAppData.getTagVerbose(this, tag);
            if (StringUtils.isEmpty(title))
                title = getString(R.string.app_name);

            Intent intent;
            if (mIsGif || "gif".equals(tag)) {
                intent = new Intent(this, TabedTagGifListActivity.class);
            } else {
                intent = new Intent(this, TabedTagActivity.class);
            }
            Bundle bundle = new Bundle();
            bundle.putString("title", title);
            bundle.putString("tag", tag);
            bundle.putString("url_header",
                    GalleryQueryThread.getRecentUrl(tag));
            bundle.putString("hot_url_header",
                    GalleryQueryThread.getHotUrl(tag));
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    /**
     * handle click on comment btn
     */
    protected View.OnClickListener mCommentListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            handleComment();
        }
    };

    @Override
    protected void onPageChanged(int position) {
        setFavorStatus(position);
        if (mImageAdapter != null)
            mImageAdapter.handlePageChange(position);
        onPageChanged();
    }

    protected void onPageChanged() {
        // Counts a page change only when a network is up, it is not Wi-Fi, the alert has not been
        // shown and the user has not chosen never. Starting from 1, the fourth counted change
        // reaches 5 and shows the alert.
        if (!NetworkUtils.isNetworkAvailable(this))
            return;
        if (NetworkUtils.isWifi(this))
            return;

        if (AppData.inst().isAlertForGPRSShown())
            return;
        if (mCounterUnderGPRS < 0)
            return;

        mCounterUnderGPRS++;
        if (mCounterUnderGPRS >= 5) {
            // The shown flag is set before the dialog opens, so later page changes return early at
            // the check above whichever button is pressed.
            AppData.inst().setAlertForGPRSShown(true);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.alert_under_gprs));
            builder.setPositiveButton(
                    getString(R.string.aug_option_continue),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onEvent("network_alert_goon");
                            mCounterUnderGPRS = 0;
                        }
                    });
            builder.setNegativeButton(getString(R.string.aug_option_never),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onEvent("network_alert_cancel");
                            // Never stores -1, so init keeps the counter disabled on later visits
                            // too.
                            mCounterUnderGPRS = -1;
                            AppData.inst().setCounterUnderGPRS(
                                    mCounterUnderGPRS);
                        }
                    });
            // Touches outside the dialog do not dismiss it, so the user answers with one of the
            // two buttons or the back key.
            builder.show().setCanceledOnTouchOutside(false);
        }

    }

    @Override
    public void onBackPressed() {
        // With a list and a pager present, the list, which may have grown through paging, goes
        // back to AppData and the current page index is returned as the result so the caller can
        // sync its position.
        if (mData != null && !mData.isEmpty() && mPager != null) {
            mAppData.setListData(mTag, mListType, mHotType, mData);
            Intent i = new Intent();
            int index = mPager.getCurrentItem();
            i.putExtra("index", index);
            setResult(RESULT_OK, i);
        }
        super.onBackPressed();
    }

    protected void setFavorStatus(int position) {
        // Shows the favored state of the picture at position; when the list is missing or mIndex
        // is out of range, the pressed icon is shown instead.
        if (mData != null && mIndex >= 0 && mIndex < mData.size()) {
            if (!mData.get(position).mItem.mIsFavored) {
                mFavorView.setImageResource(R.drawable.icon_collect);
            } else {
                mFavorView.setImageResource(R.drawable.icon_collect_pressed);
            }
        } else {
            mFavorView.setImageResource(R.drawable.icon_collect_pressed);
        }
    }

    protected void queryData() {
        // Fetches the next page for recent and feed lists, using the rank of the last loaded
        // picture as the cursor and asking for QUERY_COUNT items; other list types just mark that
        // no more data exists.
        if (!mHasMore || mIsLoading)
            return;

        if (mListType == Constants.LIST_RECENT || mListType == Constants.LIST_FEED) {
            if (mData == null || mData.isEmpty())
                return;
            // mIsLoading is raised before the thread starts and cleared in onDataReceived, so
            // repeated buffer calls start only one query at a time.
            mIsLoading = true;
            long max_rank = mData.get(mData.size() - 1).mItem.mRank;
            GalleryQueryObj query = new GalleryQueryObj(0, mUrlHeader, mTag,
                    null, 0L, max_rank, 0, Constants.QUERY_COUNT, mListType,
                    0, 0);
            Thread thread = new GalleryQueryThread(this, mHandler, query);
            thread.start();
        } else {
            mHasMore = false;
        }
    }

    /**
     * Bound to the thread that builds the activity, the main thread, so the progress bars change
     * there; each message carries the name and percentage packed by publishProgress.
     */
    private Handler mProgressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            String name = bundle.getString(BUNDLE_NAME);
            int progress = bundle.getInt(BUNDLE_PROGRESS);
            mImageAdapter.processProgress(progress, name);
        }
    };

    @Override
    public void publishProgress(int progress, String extra) {
        // Packs the progress and the extra string into a message for mProgressHandler;
        // processProgress matches that string against each page's fileName.
        Message msg = mProgressHandler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_NAME, extra);
        bundle.putInt(BUNDLE_PROGRESS, progress);
        msg.setData(bundle);
        mProgressHandler.sendMessage(msg);
    }

    @Override
    public void onDataReceived(boolean successful, GalleryQueryObj query) {
        // Called when the GalleryQueryThread started by queryData finishes, and mIsLoading drops
        // on any result. A failed query leaves mHasMore as it was, an empty page sets it false,
        // and otherwise only what getCleanList returns from the new page is appended, after which
        // the cover is picked again and the pager refreshed.
        mIsLoading = false;
        if (successful) {
            mHasMore = true;

            List<PictureRef> data = mAppData.getPictureData(query.mData);
            if (data.size() == 0) {
                mHasMore = false;
            } else {
                if (data.size() == 0)
                    mHasMore = false;

                List<PictureRef> cleanData = mAppData.getCleanList(mData, data);
                if (cleanData != null && cleanData.size() > 0) {
                    mData.addAll(cleanData);
                    mAppData.pickCover(mTag);

                    refresh();
                }
            }
        }
    }

    void refresh() {
        // Reloads the pages, clamps mIndex into the list and moves the pager there; before
        // mImageAdapter exists it does nothing.
        if (mImageAdapter != null) {
            mImageAdapter.notifyDataSetChanged();
            if (mIndex < 0 || mIndex >= mData.size()) {
                mIndex = 0;
            }
            mPager.setCurrentItem(mIndex);
            setFavorStatus(mIndex);
        }
    }

    /**
     * Views of one page plus the picture it shows: pos is the list index, key the MD5 of the URL
     * and fileName the cached file name used to match progress. The full_* and originPage fields
     * are set only when full mode is allowed.
     */
    private static class ViewHolder {
        public ImageView image;

        public TextView mDescView;

        public FileOnlyGifView mGifView;

        ProgressBar mProgressBar;

        ProgressBar full_progress;

        View mProgressLayout;

        View retryContainer;

        View imageContainer;

        View originPage;

        View full_layout;

        View full_view;

        ImageView full_image;

        View full_progress_view;

        View full_retry;

        int pos;

        String key;

        String fileName;

        /**
         * The three show methods switch between exclusive states (loading, retry, image), and
         * allow_full applies the same state to the full-mode copy, whose fields are null
         * otherwise; progress bars restart at 0 each time loading is shown.
         */
        void showProgress(boolean allow_full) {
            imageContainer.setVisibility(View.GONE);
            retryContainer.setVisibility(View.GONE);
            mProgressLayout.setVisibility(View.VISIBLE);
            mProgressBar.setProgress(0);
            if (allow_full) {
                full_image.setVisibility(View.GONE);
                full_retry.setVisibility(View.GONE);
                full_progress_view.setVisibility(View.VISIBLE);
                full_progress.setProgress(0);
            }
        }

        void showRetry(boolean allow_full) {
            mProgressLayout.setVisibility(View.GONE);
            retryContainer.setVisibility(View.VISIBLE);
            imageContainer.setVisibility(View.GONE);
            if (allow_full) {
                full_progress_view.setVisibility(View.GONE);
                full_retry.setVisibility(View.VISIBLE);
                full_image.setVisibility(View.GONE);
            }
        }

        void showImage(boolean allow_full, Bitmap bm) {
            mProgressLayout.setVisibility(View.GONE);
            retryContainer.setVisibility(View.GONE);
            imageContainer.setVisibility(View.VISIBLE);
            // The same bitmap goes into both the normal and the full-mode image views.
            image.setImageBitmap(bm);
            if (allow_full) {
                full_progress_view.setVisibility(View.GONE);
                full_retry.setVisibility(View.GONE);
                full_image.setVisibility(View.VISIBLE);
                full_image.setImageBitmap(bm);
            }
        }
    }

    @Override
    protected DetailAdapter getDetailAdapter() {
        // Full-mode permission and the larger cache and worker settings come from AppData for the
        // current tag.
        boolean allowFullMode = mAppData.allowFullMode(mTag);
        boolean increaseCacheAndWorkers = mAppData
                .increaseCacheAndWorkers(mTag);
        mImageAdapter = new ImageAdapter(this, mIsGif, allowFullMode,
                increaseCacheAndWorkers);
        return mImageAdapter;
    }

    /**
     * Pager adapter and first loader stage: as LoaderProxy it maps a key and URL to a local file
     * path, which onLoaded passes on to mDecodeLoader or the GIF view. Async results find their
     * page by comparing the key with the tag that bindView puts on each page's image view.
     */
    class ImageAdapter extends DetailAdapter implements
            AsyncLoader.LoaderProxy<String, String, Void, View, String> {

        /**
         * Decoded bitmaps keyed by URL MD5; holds 3 entries, or 8 when the tag asks for more.
         */
        LRUWeakCache<String, Bitmap> mCache;

        /**
         * mLoader resolves files (key and URL to path) and mDecodeLoader turns a path into a
         * bitmap; bindView and buffer check isInQueue on the decode loader so a key already
         * waiting for decoding is not queued again.
         */
        AsyncLoader<String, String, Void, View, String> mLoader;

        AsyncLoader<String, String, String, View, Bitmap> mDecodeLoader;

        /**
         * Second stage: decodes the file path produced by the first stage and reports to
         * onBitmapLoaded with the same key and view.
         */
        AsyncLoader.LoaderProxy<String, String, String, View, Bitmap> mDecodeProxy = new AsyncLoader.LoaderProxy<String, String, String, View, Bitmap>() {
            @Override
            public Bitmap doInBackground(String key, String url,
                    String filePath) {
                return loadBitmap(filePath);
            }

            @Override
            public void onLoaded(String key, String url, String filePath,
                    View obj, Bitmap data) {
                onBitmapLoaded(key, url, obj, data);
            }
        };

        final boolean mGifMode;

        final boolean mAllowFullMode;

        public ImageAdapter(Context context, boolean isGif, boolean allowFullMode,
                boolean increaseCacheAndWorkers) {
            super(context);
            mGifMode = isGif;
            // Full mode is never used for GIF lists, whatever AppData allows.
            mAllowFullMode = !mGifMode && allowFullMode;

            // Cache size and decode workers are 3 and 1 by default, 8 and 2 when
            // increaseCacheAndWorkers is set; the file loader is built with 16 and 3 in every
            // case.
            int cacheSize = 3;
            int workers = 1;
            if (increaseCacheAndWorkers) {
                cacheSize = 8;
                workers = 2;
            }
            mCache = new LRUWeakCache<String, Bitmap>(cacheSize);
            mLoader = new AsyncLoader<String, String, Void, View, String>(16,
                    3, this);
            mDecodeLoader = new AsyncLoader<String, String, String, View, Bitmap>(
                    16, workers, mDecodeProxy);

            // mFullMode is set to true by its field declaration before this body runs, so with
            // full mode allowed the title and tool bars are hidden from the start.
            if (mAllowFullMode) {
                toggleBars();
            }
        }

        @Override
        public String doInBackground(String key, String url, Void obj) {
            String filePath = loadLocalOrRemote(key, url);
            return filePath;
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Picture getSpipeItem(int position) {
            return mData.get(position).mItem;
        }

        @Override
        protected View getDetailView(int position, View convertView,
                ViewGroup parent) {
            // Pages in this adapter are built by the overload that also receives pageView; this
            // one fails loudly if reached.
            throw new UnsupportedOperationException("should not be called");
        }

        @Override
        protected View getPageView(View pageView) {
            // The normal page is the detail_page child, and the full-mode view lies beside it in
            // the same page (left hidden when full mode is off).
            return pageView.findViewById(R.id.detail_page);
        }

        @Override
        protected View getDetailView(int position, View convertView,
                ViewGroup parent, View pageView) {
            ViewHolder holder;
            // The holder is built once per inflated view and kept in its tag; the full-mode views
            // are looked up in pageView, the enclosing page, not in convertView.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.item_for_exhibition_gallery2, null);
                holder = new ViewHolder();
                holder.mGifView = (FileOnlyGifView) convertView
                        .findViewById(R.id.gifview);
                holder.image = (ImageView) convertView
                        .findViewById(R.id.imageview);
                holder.mDescView = (TextView) convertView
                        .findViewById(R.id.desc);

                holder.retryContainer = convertView
                        .findViewById(R.id.retry_container);
                holder.imageContainer = convertView
                        .findViewById(R.id.imageview_container);

                holder.image.setOnClickListener(mImageListener);
                holder.retryContainer.setOnClickListener(mRetryListener);

                holder.mProgressLayout = convertView
                        .findViewById(R.id.progress_bar_container);
                holder.mProgressBar = (ProgressBar) convertView
                        .findViewById(R.id.progress_bar);

                if (mAllowFullMode) {
                    holder.originPage = pageView.findViewById(R.id.detail_page);
                    View v = pageView.findViewById(R.id.fullmode_view);
                    holder.full_view = v;
                    holder.full_layout = v
                            .findViewById(R.id.fullmode_layout);
                    holder.full_image = (ImageView) v
                            .findViewById(R.id.fullmode_image);

                    holder.full_layout.setOnClickListener(mFullModeListener);
                    holder.full_progress_view = v
                            .findViewById(R.id.fullmode_progress_view);
                    holder.full_progress = (ProgressBar) v
                            .findViewById(R.id.fullmode_progress);
                    holder.full_retry = v.findViewById(R.id.fullmode_retry);
                    holder.full_retry.setOnClickListener(mRetryListener);
                }

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The MD5 of the URL is the key for the cache, both loaders and the view tags, and it
            // is recomputed on every bind.
            Picture picture = mData.get(position).mItem;
            String url = picture.mUrl;
            String key = DigestUtils.md5Hex(url);

            if (StringUtils.isEmpty(picture.mDesc)) {
                holder.mDescView.setVisibility(View.GONE);
            } else {
                holder.mDescView.setVisibility(View.VISIBLE);
                holder.mDescView.setText(picture.mDesc);
            }

            // GIF pages hide the static image and attach a new parse listener bound to this
            // holder; other pages size the image, and the full-mode image, from the picture's
            // dimensions and show the full or normal layer according to mFullMode.
            if (mGifMode) {
                holder.mGifView.setVisibility(View.VISIBLE);
                holder.image.setVisibility(View.GONE);
                holder.mGifView.setParsedListener(new GifProgressListener(
                        holder));
            } else {
                holder.mGifView.setVisibility(View.GONE);
                holder.image.setVisibility(View.VISIBLE);
                setImageLayout(holder.image, picture);
                if (mAllowFullMode) {
                    setImageLayout(holder.full_image, picture);
                    // The full-mode image is cleared so a reused page does not show the previous
                    // picture while loading.
                    holder.full_image.setImageDrawable(null);
                    if (mFullMode) {
                        holder.full_view.setVisibility(View.VISIBLE);
                        holder.originPage.setVisibility(View.INVISIBLE);
                    } else {
                        holder.full_view.setVisibility(View.INVISIBLE);
                        holder.originPage.setVisibility(View.VISIBLE);
                    }
                }
            }

            // Every bind starts in the loading state; bindView below switches to the image at once
            // on a cache hit.
            holder.showProgress(mAllowFullMode);

            holder.key = key;
            holder.fileName = mImageManager.getImageName(key);
            holder.pos = position;

            // buffer runs before this page's own load, so it may start the next query and prefetch
            // the two following pictures first.
            buffer(position);
            bindView(key, url, convertView);

            return convertView;
        }

        private void setImageLayout(ImageView image, Picture picture) {
            // Sizes an image view to screen width minus both margins, with height scaled to keep
            // the picture's aspect ratio; fixed_width is always true, so the picture's own width
            // never caps w. Example: a 720 px screen with 10 px margins gives w = 700, and a
            // 1400x1000 picture gets h = 1000 / (1400 / 700) = 500.
            int width = picture.mWidth;
            int height = picture.mHeight;
            boolean fixed_width = true;

            int w = mScreenWidth - 2 * mImageMargin;
            if (!fixed_width && w > width)
                w = width;
            int h = (int) (height / (width * 1.0 / w));

            image.setMaxWidth(w);
            image.setMaxHeight(h);
            if (fixed_width) {
                image.setMinimumWidth(w);
                image.setMinimumHeight(h);
            }
            // Existing layout params are edited in place; a view without params gets new ones.
            ViewGroup.LayoutParams lp = image.getLayoutParams();
            if (lp != null) {
                lp.width = w;
                lp.height = h;
            } else {
                lp = new ViewGroup.LayoutParams(w, h);
            }
            image.setLayoutParams(lp);
        }

        void bindView(String key, String url, View view) {
            // Tags both image and GIF views with the key first, since async callbacks use that tag
            // to find this page. A null key or empty URL shows retry, a cached bitmap is shown at
            // once, and otherwise the file stage starts unless a decode for this key is already
            // queued.
            ViewHolder holder = (ViewHolder) view.getTag();
            holder.image.setTag(key);
            holder.mGifView.setTag(key);
            if (key == null) {
                holder.showRetry(mAllowFullMode);
            } else if (mGifMode) {
                bindGifView(key, url, view);
            } else {
                // check bitmap cache
                Bitmap bm = mCache.get(key);
                if (bm != null) {
                    holder.showImage(mAllowFullMode, bm);
                } else {
                    // need to load image
                    if (url != null && url.length() > 0) {
                        holder.showProgress(mAllowFullMode);
                        if (!mDecodeLoader.isInQueue(key)) {
                            mLoader.loadData(key, url, null, view);
                        }
                    } else {
                        holder.showRetry(mAllowFullMode);
                    }
                }
            }
        }

        void bindGifView(String key, String url, View view) {
            // GIF files are not cached in memory, so each bind starts the file loader again
            // whenever a URL exists; the progress layout stays until GifProgressListener reports
            // the parse.
            ViewHolder holder = (ViewHolder) view.getTag();
            holder.imageContainer.setVisibility(View.GONE);
            if (url != null && url.length() > 0) {
                holder.mProgressBar.setProgress(0);
                holder.mProgressLayout.setVisibility(View.VISIBLE);
                holder.retryContainer.setVisibility(View.GONE);

                mLoader.loadData(key, url, null, view);
            } else {
                holder.mProgressLayout.setVisibility(View.GONE);
                holder.retryContainer.setVisibility(View.VISIBLE);
            }

        }

        @Override
        protected void unbindDetailView(View view) {
            // Clearing the tags stops late loader callbacks from matching this view, and dropping
            // the drawables releases its bitmaps; the GIF view is stopped.
            ViewHolder holder = (ViewHolder) view.getTag();
            if (FileOnlyGifDecoder.mPauseDebug) {
                Log.e("unbindView", "" + holder.mGifView.mId);
            }
            holder.image.setTag(null);
            holder.image.setImageDrawable(null);

            if (mAllowFullMode) {
                holder.full_image.setImageDrawable(null);
            }

            holder.mGifView.setTag(null);
            holder.mGifView.stop();
        }

        public View.OnClickListener mRetryListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleRetry();
            }
        };

        public View.OnClickListener mImageListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With full mode allowed a tap toggles it; otherwise it opens the zoomable
                // full-size dialog and logs the event.
                if (mAllowFullMode) {
                    switchFullMode();
                } else {
                    showFullImage();

                    ExhibitionActivity2.this.onEvent("click_big");
                }
            }
        };

        public View.OnClickListener mFullModeListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchFullMode();
            }
        };

        void handleRetry() {
            // Rebinds each live page whose key matches the current picture, which restarts loading
            // for it; pages holding other keys are left alone.
            int i = mPager.getCurrentItem();
            if (mData != null && i >= 0 && i < mData.size()) {
                Picture item = mData.get(i).mItem;
                String key = DigestUtils.md5Hex(item.mUrl);
                if (key != null) {
                    for (View view : detailViews()) {
                        if (view != null) {
                            Object tag = view.getTag();
                            if (tag != null && tag instanceof ViewHolder) {
                                ViewHolder holder = (ViewHolder) tag;
                                if (key.equals(holder.key)) {
                                    bindView(key, item.mUrl, view);
                                }
                            }
                        }
                    }// end for
                }
            }
        }

        void toggleBars() {
            // Hides the title bar, tool bar and shadow in full mode and shows them otherwise.
            if (mFullMode) {
                mTitleBar.setVisibility(View.GONE);
                mToolbar.setVisibility(View.GONE);
                if (mTitleBarShadow != null) {
                    mTitleBarShadow.setVisibility(View.GONE);
                }
            } else {
                mTitleBar.setVisibility(View.VISIBLE);
                mToolbar.setVisibility(View.VISIBLE);
                if (mTitleBarShadow != null) {
                    mTitleBarShadow.setVisibility(View.VISIBLE);
                }
            }
        }

        boolean mActive = true;

        /**
         * Starts true, so when full mode is allowed pages open with the bars hidden and the
         * full-mode layer on top.
         */
        boolean mFullMode = true;

        void switchFullMode() {
            // Flips the mode and updates the bars and every live page; it is reached only when
            // full mode is allowed, so each holder's full_view and originPage are set.
            mFullMode = !mFullMode;
            toggleBars();

            for (View view : detailViews()) {
                ViewHolder holder = (ViewHolder) view.getTag();
                if (mFullMode) {
                    holder.full_view.setVisibility(View.VISIBLE);
                    holder.originPage.setVisibility(View.INVISIBLE);
                } else {
                    holder.full_view.setVisibility(View.INVISIBLE);
                    holder.originPage.setVisibility(View.VISIBLE);
                }
            }
        }

        void showFullImage() {
            // Shows the current picture in a zoomable dialog. A cached bitmap is used only when it
            // is at least 50 px wider than the picture's stated width, otherwise the downloaded
            // file is decoded in full; e.g. stated width 600 and cached width 640 is below 650, so
            // the file is loaded again. Without a bitmap a toast reports the failure.
            int i = mPager.getCurrentItem();
            if (mData != null && i >= 0 && i < mData.size()) {
                Picture item = mData.get(i).mItem;
                String key = DigestUtils.md5Hex(item.mUrl);
                if (key != null) {
                    Bitmap bm = mCache.get(key);
                    if (bm != null) {
                        int w = bm.getWidth();
                        if (w < (item.mWidth + 50)) {
                            bm = null;
                        }
                    }
                    if (bm == null) {
                        if (mImageManager.isImageDownloaded(key)) {
                            String path = mImageManager.getImagePath(key);
                            bm = loadFullImage(path, key, item.mUrl);
                        }
                    }
                    if (bm == null) {
                        UIUtils.displayToast(ExhibitionActivity2.this,
                                R.string.failed_to_show_full_image);
                    } else {
                        final Dialog d = new Dialog(ExhibitionActivity2.this,
                                android.R.style.Theme_NoTitleBar);
                        // The dialog closes by back or outside touch, and a tap on the image
                        // dismisses it too.
                        d.setCancelable(true);
                        d.setCanceledOnTouchOutside(true);
                        d.setContentView(R.layout.full_image);
                        ImageViewTouch image = (ImageViewTouch) d
                                .findViewById(R.id.full_image);
                        image.setImageBitmapReset(bm, 0, true);
                        Logger.v(TAG, "full image "
                                + bm.getWidth() + " " + bm.getHeight());
                        image.setMyOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                d.dismiss();
                            }
                        });
                        d.show();
                    }
                }
            }
        }

        Bitmap loadFullImage(String path, String key, String url) {
            // Decodes the whole file as RGB_565, re-encodes it as JPEG at quality 80 and decodes
            // those bytes again with inPurgeable, so the result comes from an in-memory byte
            // array. The first bitmap is recycled, and any Throwable, out-of-memory errors
            // included, gives null.
            Logger.v(TAG, "try to load full bitmap "
                    + key + " " + url);
            Bitmap bitmap = null;
            try {
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inPreferredConfig = Bitmap.Config.RGB_565;
                Bitmap bm = BitmapFactory.decodeFile(path, o);
                if (bm != null) {
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    bm.compress(Bitmap.CompressFormat.JPEG, 80, os);
                    bm.recycle();
                    byte[] data = os.toByteArray();
                    os.close();
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inPurgeable = true;
                    opts.inPreferredConfig = Bitmap.Config.RGB_565;
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length,
                            opts);
                }
            } catch (Throwable t) {
                Logger.w(TAG, "failed to load full bitmap "
                        + key + " " + url);
            }

            return bitmap;
        }

        public void processProgress(int progress, String name) {
            // Caps progress at 100 and updates the bars of every live page whose file name equals
            // name; pages for other files are untouched.
            if (progress > 100) {
                progress = 100;
            }
            for (View view : detailViews()) {
                if (view != null) {
                    Object tag = view.getTag();
                    if (tag != null && tag instanceof ViewHolder) {
                        ViewHolder holder = (ViewHolder) tag;
                        if (name.equals(holder.fileName)) {
                            holder.mProgressBar.setProgress(progress);
                            if (mAllowFullMode) {
                                holder.full_progress.setProgress(progress);
                            }
                        }
                    }
                }
            }// end for
        }

        protected void buffer(int position) {

            // Starts the next query once position is within the last five items; with 20 items,
            // positions 15 to 19 trigger, since position must exceed 14.
            if (mHasMore && position > (mData.size() - 6)
                    && !mIsLoading) {
                queryData();
            }

            // Prefetches position + 2, then position + 1, skipping indexes past the end, null keys
            // and, for static images, keys already cached or waiting for decoding.
            for (int pos = position + 2; pos > position; pos--) {
                if (mData.size() <= pos)
                    continue;

                Picture p = mData.get(pos).mItem;
                String url = p.mUrl;
                String key = DigestUtils.md5Hex(url);
                if (key == null)
                    continue;

                if (!mGifMode) {
                    Bitmap bm = mCache.get(key);
                    if (bm != null || mDecodeLoader.isInQueue(key)) {
                        continue; // already in cache or queue
                    }
                }

                // check if key in tags or not
                boolean found = false;
                // A key bound to a live page is loaded by bindView with that view, so only unbound
                // keys are queued here with a null view; onLoaded later decodes them only if they
                // are near the current page.
                for (View view : detailViews()) {
                    ViewHolder holder = (ViewHolder) view.getTag();
                    Object tag = holder.image.getTag();
                    if (tag != null && key.equals(tag)) {
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    // not in cache && not in queue && not in tags
                    mLoader.loadData(key, url, null, null);
                }
            }
        }

        String loadLocalOrRemote(String key, String url) {
            // Returns the cached path when the file exists; otherwise downloads into the key's
            // directory and name, capped at MAX_IMAGE_SIZE with this activity as progress
            // publisher, and checks again. Null means unavailable, and exceptions are logged and
            // also give null.
            try {
                if (mImageManager.isImageDownloaded(key)) {
                    String path = mImageManager.getImagePath(key);
                    return path;
                }

                String dir = mImageManager.getImageDir(key);
                String name = mImageManager.getImageName(key);
                boolean downloaded = AppData.downloadImage(mContext, false,
                        AppData.MAX_IMAGE_SIZE, url, dir, name, ExhibitionActivity2.this, mTaskInfo);
                if (downloaded) {
                    if (mImageManager.isImageDownloaded(key)) {
                        String path = mImageManager.getImagePath(key);
                        return path;
                    }
                }
            } catch (Exception e) {
                Logger.d(TAG, "loadLocalOrRemote exception: " + e);
            }

            return null;
        }

        Bitmap loadBitmap(String path) {
            // Loads the file sized for screen width, scales it down to screen width when it is
            // over 150 px wider, or wider and over 4000 px tall, then re-encodes it as JPEG 80 and
            // decodes it as purgeable RGB_565; any Throwable gives null.
            Bitmap bitmap = null;
            try {
                Bitmap bm = BitmapUtils.getBitmapFromSD(path, mScreenWidth);

                if (bm == null) {
                    return null;
                }

                int width = mScreenWidth;
                int w = bm.getWidth();
                int h = bm.getHeight();

                // With a 720 px screen: 900x1200 is over 870 wide and becomes 720x960; 800x5000 is
                // within 870 but taller than 4000, so it becomes 720x4500; 800x3000 is kept as is.
                if (w > (width + 150) || (w > width && h > 4000)) {
                    h = (int) (width * 1.0f * h / w);
                    Bitmap bm1 = Bitmap.createScaledBitmap(bm,
                            width, h, true);
                    bm.recycle();
                    bm = bm1;
                    if (bm == null) {
                        return null;
                    }
                }

                ByteArrayOutputStream os = new ByteArrayOutputStream();
                bm.compress(Bitmap.CompressFormat.JPEG, 80, os);
                bm.recycle();
                byte[] data = os.toByteArray();
                os.close();
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inPurgeable = true;
                opts.inPreferredConfig = Bitmap.Config.RGB_565;
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length,
                        opts);
            } catch (Throwable e) {
                Logger.w(TAG, "failed to load bitmap "
                        + path);
            }

            return bitmap;
        }

        int isNearBy(String url) {
            // Returns the list index of url within two pages before and after the current item, or
            // -1. Example: current 10 in a 12 item list checks 8 to 11, and current 0 checks 0 to
            // 2.
            int pos = -1;
            int index = mPager.getCurrentItem();
            int start = index - 2;
            if (start < 0)
                start = 0;
            int end = index + 3;
            if (end > mData.size())
                end = mData.size();
            for (int i = start; i < end; i++) {
                PictureRef ref = mData.get(i);
                if (url != null && url.equals(ref.mItem.mUrl)) {
                    pos = i;
                    break;
                }
            }
            return pos;
        }

        @Override
        public void onLoaded(String key, String url, Void obj, View v,
                String path) {
            // File stage result; found means some live page shows this key. GIF files go to the
            // view only when found. For images, a null path shows retry on the matching page, and
            // a path is decoded only for a shown or nearby picture, so prefetches that drifted out
            // of range are not decoded.
            boolean found = false;
            for (View view : detailViews()) {
                ViewHolder holder = (ViewHolder) view.getTag();
                Object tag = holder.image.getTag();
                if (tag != null && key.equals(tag)) {
                    found = true;
                    break;
                }
            }

            if (mGifMode) {
                if (found) {
                    onGifFileDownloaded(key, path, v);
                }
            } else {
                if (path == null) {
                    if (found) {
                        onBitmapLoaded(key, url, v, null);
                    }
                } else {
                    boolean near = false;
                    if (!found) {
                        near = isNearBy(url) >= 0;
                    }
                    if (found || near) {
                        mDecodeLoader.loadData(key, url, path, v);
                    }
                }
            }
        }

        void onBitmapLoaded(String key, String url, View v, Bitmap bm) {
            // Runs after decoding and does nothing once the activity is destroyed. Matching pages
            // show the bitmap, or retry when it is null, and a bitmap enters the cache only if a
            // page shows it or it lies within two pages of the current one.
            if (ExhibitionActivity2.this.isDestroyed())
                return;

            boolean found = false;
            for (View view : detailViews()) {
                ViewHolder holder = (ViewHolder) view.getTag();
                Object tag = holder.image.getTag();
                boolean matched = tag != null && key.equals(tag);
                if (matched) {
                    found = true;
                    if (bm == null) {
                        holder.showRetry(mAllowFullMode);
                    } else {
                        holder.showImage(mAllowFullMode, bm);
                    }
                }
            }

            if (bm != null) {
                int pos = isNearBy(url);
                int index = mPager.getCurrentItem();
                int w = bm.getWidth();
                int h = bm.getHeight();
                // Size in KB at 2 bytes per pixel, as decoded with RGB_565; e.g. 720x960 gives
                // 1350K. It is used only for the log line.
                int size = (w * h * 2 / 1024);
                Logger.v(TAG,
                        "onBitmapLoaded: " + index + " " + pos + " " + size + "K " + w
                                + " x " + h);
                boolean near = pos >= 0;
                if (found || near) {
                    mCache.put(key, bm);
                }
            }
        }

        void onGifFileDownloaded(String key, String path, View v) {
            // Matches pages by the image view's tag, which bindView sets to the same key as the
            // GIF view's. A null path shows retry; otherwise the GIF view gets the file and the
            // progress layout stays until the parse listener runs.
            for (View view : detailViews()) {
                ViewHolder holder = (ViewHolder) view.getTag();
                Object tag = holder.image.getTag();
                boolean matched = tag != null && key.equals(tag);
                if (matched) {
                    if (path == null) {
                        holder.mProgressLayout.setVisibility(View.GONE);
                        holder.retryContainer.setVisibility(View.VISIBLE);
                        holder.imageContainer.setVisibility(View.GONE);
                    } else {
                        holder.retryContainer.setVisibility(View.GONE);
                        holder.mGifView.setFilePath(path);
                    }
                }
            }
        }

        /**
         * Moves a page from loading to image or retry once its GIF has been parsed; each change is
         * posted through the GIF view so it runs on the UI thread.
         */
        class GifProgressListener implements FileOnlyGifView.OnGifParsedListener {

            ViewHolder holder;

            GifProgressListener(ViewHolder holder) {
                this.holder = holder;
            }

            @Override
            public void onGifParsed(boolean successful) {
                if (!successful) {
                    holder.mGifView.post(new Runnable() {
                        @Override
                        public void run() {
                            holder.mProgressLayout.setVisibility(View.GONE);
                            holder.retryContainer.setVisibility(View.VISIBLE);
                            holder.imageContainer.setVisibility(View.GONE);
                        }
                    });
                } else {
                    holder.mGifView.post(new Runnable() {
                        @Override
                        public void run() {
                            holder.mProgressLayout.setVisibility(View.GONE);
                            holder.retryContainer.setVisibility(View.GONE);
                            holder.imageContainer.setVisibility(View.VISIBLE);
                        }
                    });
                    // Only the page at mIndex starts playing after parsing; the others wait for
                    // handlePageChange.
                    if (holder.pos == mIndex) {
                        holder.mGifView.post(new Runnable() {
                            @Override
                            public void run() {
                                holder.mGifView.resume();
                            }
                        });
                    }
                }
            } // end void onGifParsed

        }

        void handlePageChange(int position) {
            // In GIF mode plays the GIF on the page at position and pauses every other live page;
            // static lists are unaffected.
            if (mGifMode) {
                for (View view : detailViews()) {
                    final ViewHolder holder = (ViewHolder) view.getTag();
                    final FileOnlyGifView gifView = holder.mGifView;
                    if (gifView != null) {
                        if (holder.pos == position) {
                            if (FileOnlyGifDecoder.mPauseDebug) {
                                Log.e("SlideTo", "" + gifView.mId);
                            }
                            gifView.post(new Runnable() {
                                @Override
                                public void run() {
                                    gifView.resume();
                                }
                            });
                        } else {
                            gifView.post(new Runnable() {
                                @Override
                                public void run() {
                                    gifView.pause();
                                }
                            });
                        }
                    }
                }
            }
        }

        void pauseAllGif() {
            for (View view : detailViews()) {
                final ViewHolder holder = (ViewHolder) view.getTag();
                final FileOnlyGifView gifView = holder.mGifView;
                if (gifView != null) {
                    gifView.post(new Runnable() {
                        @Override
                        public void run() {
                            gifView.pause();
                        }
                    });
                }
            }
        }

        void resumeCurrentGif() {
            // Resumes only the page whose position equals mIndex; the rest stay paused from
            // onStop.
            for (View view : detailViews()) {
                final ViewHolder holder = (ViewHolder) view.getTag();
                final FileOnlyGifView gifView = holder.mGifView;
                if (gifView != null && holder.pos == mIndex) {
                    gifView.post(new Runnable() {
                        @Override
                        public void run() {
                            gifView.resume();
                        }
                    });
                }
            }
        }

        void stopAllGif() {
            // Stops run directly here, while pause and resume elsewhere are posted to the view.
            for (View view : detailViews()) {
                final ViewHolder holder = (ViewHolder) view.getTag();
                final FileOnlyGifView gifView = holder.mGifView;
                if (gifView != null) {
                    gifView.stop();
                }
            }
        }

        @Override
        public void onDestroy() {
            // Clears the cache and stops both loaders so no more work is started for this screen;
            // GIF pages are stopped as well.
            super.onDestroy();

            mCache.clear();
            mLoader.stop();
            mDecodeLoader.stop();

            if (mGifMode) {
                stopAllGif();
            }
        }

        @Override
        public void onStop() {
            super.onStop();

            // Resets the static id counters of the GIF view and decoder, clears the bitmap cache
            // and pauses both loaders, which onResume resumes.
            FileOnlyGifView.ID_INDEX = 0;
            FileOnlyGifDecoder.ID_INDEX = 0;

            mCache.clear();
            mLoader.pause();
            mDecodeLoader.pause();

            if (mGifMode) {
                pauseAllGif();
            }
        }

        @Override
        public void onResume() {
            super.onResume();

            mLoader.resume();
            mDecodeLoader.resume();

            if (mGifMode) {
                resumeCurrentGif();
            }
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        @Override
        public void onPause() {
            super.onPause();
        }

        @Override
        protected void onSummaryLoaded(String key, ItemSummary summary) {
            // Applies fetched counts to the item on any live page with the given key: digg, bury
            // and comment counts only ever increase, the favorite count is taken as given, and the
            // item is saved through updateCount. Example: a stored digg count of 10 stays 10 when
            // the summary reports 8.
            if (summary == null)
                return;
            if (mIsDestroyed)
                return;

            // 数字类信息更新
            int diggCount = summary.mDiggCount;
            int buryCount = summary.mBuryCount;
            int favorCount = summary.mFavoriteCount;
            int commentCount = summary.mCommentCount;

            for (View view : detailViews()) {
                if (view != null) {
                    Object tag = view.getTag();
                    if (tag != null && tag instanceof ViewHolder) {
                        ViewHolder holder = (ViewHolder) tag;
                        PictureRef ref = mData.get(holder.pos);
                        Picture item = ref.mItem;

                        String itemKey = item.getItemKey();
                        if (key.equals(itemKey)) {
                            if (item.mDiggCount < diggCount)
                                item.mDiggCount = diggCount;
                            if (item.mBuryCount < buryCount)
                                item.mBuryCount = buryCount;
                            if (item.mCommentCount < commentCount)
                                item.mCommentCount = commentCount;
                            item.mFavoriteCount = favorCount;
                            mDBManager.updateCount(item);
                        }
                    }
                }
            } // end update each view
        }
    }
}
