package com.ss.android.gallery.base.data;

import android.content.Context;

import com.ss.android.gallery.base.R;
import com.ss.android.sdk.SpipeCore;
import com.ss.android.sdk.SpipeItem;

import java.lang.ref.WeakReference;

/**
 * A picture of a list: its image in three sizes (url, middle, thumbnail), counts and the user's
 * own state (favored, digg, bury). mRank orders the recent list; it is the picture's time.
 */
public class Picture extends SpipeItem {
    /** Size of the full image (url). */
    public int mWidth;
    public int mHeight;
    /** Size of the thumbnail. */
    public int mImageWidth;
    public int mImageHeight;
    public String mUrl;
    public String mMiddle;
    public String mThumbnail;
    public String mShareUrl;
    public String mDesc;
    public long mTimeStamp;
    public long mRank;
    public int mGifMark;
    public int mCommentCount;
    public int mDiggCount;
    public int mBuryCount;
    public int mFavoriteCount;
    public boolean mIsFavored;
    public long mFavorTimeStamp;
    public boolean mFlagDigg;
    public boolean mFlagBury;
    /** The key AppData caches this picture under; held weakly, see AppData.getPictureData. */
    public WeakReference<String> mRefKey;

    public Picture() {
        super(SpipeCore.ItemType.PICTURE);
    }

    public String getKey() {
        return mRefKey == null ? null : mRefKey.get();
    }

    public String getThumbnail() {
        return mThumbnail == null || mThumbnail.length() == 0 ? mUrl : mThumbnail;
    }

    @Override
    public String getDataUrl() {
        return mShareUrl;
    }

    @Override
    public String getDefaultComment(Context context) {
        return context.getString(R.string.default_comment_prefix);
    }

    @Override
    public String getQuickShareContent(Context context) {
        return String.format(context.getString(R.string.share_at_xiangping), mDesc == null ? "" : mDesc,
                mShareUrl == null ? "" : mShareUrl);
    }
}
