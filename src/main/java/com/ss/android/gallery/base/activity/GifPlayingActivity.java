/*
 * Plays one GIF entry full screen. It takes the entry from mData at the index given in the
 * launching intent, shows its description and favorite state, and hands the GIF's file path to
 * FileOnlyGifView. play looks for the file under the MD5 of its URL, and if it is missing a
 * DownloadFile task fetches it, drives the progress bar and calls handleLoaded at the end. The
 * downloading flag keeps retry and onResume from starting a second download while one runs. retry
 * deletes the stored file and calls play again, which forces a fresh download.
 */
package com.ss.android.gallery.base.activity;

import android.content.Intent;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ss.android.common.util.DigestUtils;
import com.ss.android.common.util.IDownloadPublisher;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.UIUtils;
import com.ss.android.gallery.base.AppData;
import com.ss.android.gallery.base.R;
import com.ss.android.gallery.base.data.Picture;
import com.ss.android.gallery.base.view.gif.FileOnlyGifView;
import com.ss.android.sdk.SpipeView;

import java.io.File;

public class GifPlayingActivity extends DetailActivity {
    protected static final String TAG = "GifInSingleViewActivity";

    ProgressBar mProgressBar;
    View mProgressLayout;
    FileOnlyGifView mGifView;
    SpipeView mSpipeView;
    public TextView mDescView;
    String mKey;
    String mUrl;
    
    boolean mLocalAsync = false;
    boolean mPbVisible = false;
    boolean mJustCreated = true;
    /**
     * Set by play when a download starts and cleared in onPostExecute, whether the download worked
     * or failed.
     */
    boolean downloading = false;
    boolean mPbInited = false;
    DownloadFile mDownload;

    /**
     * Hides the progress overlay once the view finishes parsing, whether or not parsing succeeded.
     */
    FileOnlyGifView.OnGifParsedListener mGifListener = new FileOnlyGifView.OnGifParsedListener() {
        @Override
        public void onGifParsed(boolean success) {
            mProgressLayout.setVisibility(View.GONE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mJustCreated = true;
        // Has to run before setContentView, or the window feature request is rejected.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.gif_playing_activity);
        init();
    }

    private ImageView mRefreshImageView;

    @Override
    protected void init() {
        super.init();
        mTag = "gif";
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        mTitle = bundle.getString("title");
        // Bundle.getInt returns 0 when the key is absent. Out-of-range values are caught by the
        // bounds checks in init and play.
        mIndex = bundle.getInt("index");
        if (StringUtils.isEmpty(mTitle)) {
            mTitle = getString(R.string.app_name);
        }
        mTitleView = (TextView) findViewById(R.id.title);
        mTitleView.setText(mTitle);
        mRefreshImageView = (ImageView) findViewById(R.id.refresh);
        mRefreshImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retry();
            }
        });
        mGifView = (FileOnlyGifView) findViewById(R.id.gifview);
        mGifView.setParsedListener(mGifListener);
        mProgressLayout = findViewById(R.id.progress_bar_container);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        mDescView = (TextView) findViewById(R.id.desc);
        mSpipeView = (SpipeView) findViewById(R.id.sdk_view);

        // The SDK view is bound only for a valid index, and hidden otherwise.
        if (mData != null && mIndex >= 0 && mIndex < mData.size()) {
            Picture f = mData.get(mIndex).mItem;
            mSpipeAdapter.bindView(mSpipeView, f);
        } else {
            mSpipeView.setVisibility(View.GONE);
        }

        play();
    }

    /**
     * Assumes mIndex is valid. The only shown caller, play, has already checked it.
     */
    void updateFavor() {              
        if (!mData.get(mIndex).mItem.mIsFavored) {
            mFavorView.setImageResource(R.drawable.icon_collect);
        } else {
            mFavorView.setImageResource(R.drawable.icon_collect_pressed);
        }
    }
    
    void play() {
        if (mData == null || mIndex < 0 || mIndex >= mData.size()) {
            return;
        }
        updateFavor();
        Picture f = mData.get(mIndex).mItem;
        if (StringUtils.isEmpty(f.mDesc)) {
            mDescView.setVisibility(View.GONE);
        } else {
            mDescView.setText(f.mDesc);
        }
        // Built once per activity. The vertical ClipDrawable with bottom gravity reveals the
        // loading image from the bottom up as progress rises.
        if (!mPbInited) {
            Drawable pgDrawable = getResources().getDrawable(
                    R.drawable.bg_loading_in_progress);
            ClipDrawable progress = new ClipDrawable(pgDrawable,
                    Gravity.BOTTOM, ClipDrawable.VERTICAL);
            mProgressBar.setProgressDrawable(progress);
            mProgressBar.setBackgroundDrawable(getResources().getDrawable(
                    R.drawable.bg_loading));
            mPbInited = true;
        }
        mProgressLayout.setVisibility(View.VISIBLE);
        mProgressBar.setProgress(0);
        mUrl = f.mUrl;
        mKey = DigestUtils.md5Hex(mUrl);
        // Returns the file path when the GIF is already stored, or null, in which case the
        // download path below is taken.
        Object result = loadLocal(mKey, mUrl, null);
        if (result != null) {
            mProgressBar.setProgress(99);
            handleLoaded(result);
        } else {
            downloading = true;
            DownloadFile download = new DownloadFile();
            download.execute(mUrl);
            // Kept so that onDestroy can cancel the task.
            mDownload = download;
        }
    }
    
    /**
     * Returns a path only when external storage is available and the file exists at the key's
     * path. Otherwise it returns null.
     */
    protected Object loadLocal(String key, String url, Void arg) {
        String path = mImageManager.getImagePath(key);
        if (mImageManager.isSdcardAvailable()) {
            File file = new File(path);
            if (file.exists()) {
                return path;
            }
        }
        return null;
    }
    
    protected void handleLoaded(Object result) {
        // Ignores anything but a String, so a null result from loadLocal changes nothing.
        if (result instanceof String) {
            String filepath = (String) result;
            if (mGifView.getVisibility() != View.VISIBLE) {
                mGifView.setVisibility(View.VISIBLE);
            }
            mGifView.setFilePath(filepath);
        }
    }

    protected void retry() {
        if (downloading) {
            UIUtils.displayToast(this, R.string.downloading_in_progress);
        } else {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {}
            // Deleting the stored file makes play's loadLocal miss, so the GIF is downloaded
            // again.
            String path = mImageManager.getImagePath(mKey);
            if (mImageManager.isSdcardAvailable()) {
                File file = new File(path);
                if (file.exists()) {
                    file.delete();
                }
            }
            mGifView.setVisibility(View.GONE);
            mGifView.stop();
            play();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mGifView != null) {
            mGifView.stop();
        }
        // A download still running ends without touching this screen's views.
        if (mDownload != null) {
            mDownload.cancel(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!mJustCreated) {
            // A returning activity replays the GIF, unless a download is still running, in which
            // case onPostExecute will show it.
            if (!downloading) {
                play();
            }
        } else {
            mJustCreated = false;
        }
    }

    private class DownloadFile extends AsyncTask<String, Integer, String> implements IDownloadPublisher<String> {

        @Override
        public void publishProgress(int progress, String tag) {
            // Bridges the download publisher callback to the AsyncTask's own publishProgress, so
            // onProgressUpdate runs on the UI thread. The tag is ignored.
            publishProgress(progress);
        }

        @Override
        protected String doInBackground(String... params) {
            String dir = mImageManager.getImageDir(mKey);
            String name = mImageManager.getImageName(mKey);
            String url = params[0];
      
            try {
                // The limit is 10 MiB. The empty string only marks success;
                // onPostExecute treats null as failure and any non-null value as done.
                AppData.downloadImage(AppData.MAX_IMAGE_SIZE, url, dir, name, this, mTaskInfo);
                return "";
            } catch (Exception httpEx) {}
            return null;
        }

        @Override
        public void onProgressUpdate(Integer... args) {
            // The overlay is made visible once per download. mPbVisible is reset in onPostExecute.
            if (!mPbVisible) {
                mProgressBar.setVisibility(View.VISIBLE);
                mProgressLayout.setVisibility(View.VISIBLE);
                mPbVisible = true;
            }
            mProgressBar.setProgress(args[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The flags are reset before the outcome is handled. On success the file is looked up
            // again. If it is missing, handleLoaded receives null and does nothing.
            mPbVisible = false;
            downloading = false;
            if (result == null) {
                mProgressLayout.setVisibility(View.GONE);
                UIUtils.displayToast(GifPlayingActivity.this, R.string.downloading_failed);
            } else {
                handleLoaded(loadLocal(mKey, mUrl, null));
            }
        }
    }
}
