/*
 * Runs one list request off the UI thread. run builds the URL from the query, parses the JSON
 * reply with parsePicture, writes the pictures to PictureDBManager and fills the query's mData. It
 * then posts the same query to GalleryQueryHandler as MSG_OK, or as MSG_ERROR when the reply is
 * not a success or anything throws. getRecentUrl and getHotUrl build the prefixes a query carries
 * as mUrlHeader.
 */
package com.ss.android.gallery.base.thread;

import android.content.Context;
import android.net.Uri;

import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.gallery.base.Constants;
import com.ss.android.gallery.base.data.GalleryQueryObj;
import com.ss.android.gallery.base.data.Picture;
import com.ss.android.gallery.base.db.PictureDBManager;
import com.ss.android.newmedia.AbsConstants;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches one page of a picture list, stores it in the database (the offline copy) and hands the
 * query, with mData filled, to the handler.
 */
public class GalleryQueryThread extends Thread {
    static final String TAG = "GalleryQueryThread";

    private final Context mContext;
    private final GalleryQueryHandler mHandler;
    private final GalleryQueryObj mQuery;

    public GalleryQueryThread(Context context, GalleryQueryHandler handler, GalleryQueryObj query) {
        // The application context keeps this thread from holding an Activity while the request
        // runs.
        mContext = context.getApplicationContext();
        mHandler = handler;
        mQuery = query;
    }

    /** The tag's newest pictures; a query adds count and a min_rank or max_rank bound. */
    public static String getRecentUrl(String tag) {
        // The prefix already holds the encoded tag as its query string, so run appends further
        // parameters with &.
        return AbsConstants.getApiHost() + "/pictures/recent?tag=" + Uri.encode(tag);
    }

    /** The tag's hot list; a query adds hot_type, offset and count. */
    public static String getHotUrl(String tag) {
        return AbsConstants.getApiHost() + "/pictures/hot?tag=" + Uri.encode(tag);
    }

    @Override
    public void run() {
        boolean ok = false;
        try {
            // Example: a hot query with header H, count 20, hot type 1 and offset 40 becomes
            // H&count=20&hot_type=1&offset=40.
            StringBuilder url = new StringBuilder(mQuery.mUrlHeader).append("&count=").append(mQuery.mCount);
            if (mQuery.mListType == Constants.LIST_HOT)
                url.append("&hot_type=").append(mQuery.mHotType).append("&offset=").append(mQuery.mOffset);
            // A rank of 0 means no bound, so a first recent page sends neither min_rank nor
            // max_rank.
            if (mQuery.mMinRank > 0)
                url.append("&min_rank=").append(mQuery.mMinRank);
            if (mQuery.mMaxRank > 0)
                url.append("&max_rank=").append(mQuery.mMaxRank);
            JSONObject json = new JSONObject(NetworkUtils.executeGet(1 << 20, url.toString()));
            // Any other message leaves ok false and mData unchanged, so the handler gets
            // MSG_ERROR.
            if ("success".equals(json.getString("message"))) {
                JSONArray data = json.getJSONArray("data");
                List<Picture> list = new ArrayList<Picture>();
                for (int i = 0; i < data.length(); i++)
                    list.add(parsePicture(data.getJSONObject(i)));
                PictureDBManager db = PictureDBManager.getInstance(mContext);
                // a first hot page is the whole new list: the stored one goes
                if (mQuery.mListType == Constants.LIST_HOT && mQuery.mOffset == 0)
                    db.deleteHot(mQuery.mTag, mQuery.mHotType);
                db.insertList(list, mQuery.mListType, mQuery.mHotType);
                mQuery.mData = list;
                ok = true;
            }
        } catch (Exception e) {
            Logger.w(TAG, "query " + mQuery.mUrlHeader + " failed: " + e);
        }
        // Exactly one message is sent per run, and in both cases it carries the query object
        // itself.
        mHandler.sendMessage(mHandler.obtainMessage(
                ok ? GalleryQueryHandler.MSG_OK : GalleryQueryHandler.MSG_ERROR, mQuery));
    }

    /** A picture as the server lists it. */
    public static Picture parsePicture(JSONObject o) {
        // The opt getters give 0 or an empty string for a missing field, so an absent thumbnail
        // becomes empty and Picture.getThumbnail falls back to mUrl.
        Picture p = new Picture();
        p.mId = o.optLong("id");
        p.mTag = o.optString("tag");
        p.mUrl = o.optString("url");
        p.mMiddle = o.optString("middle");
        p.mThumbnail = o.optString("thumbnail");
        p.mShareUrl = o.optString("share_url");
        p.mDesc = o.optString("desc");
        p.mWidth = o.optInt("width");
        p.mHeight = o.optInt("height");
        p.mImageWidth = o.optInt("image_width");
        p.mImageHeight = o.optInt("image_height");
        p.mTimeStamp = o.optLong("timestamp");
        p.mRank = o.optLong("rank");
        p.mGifMark = o.optInt("gif_mark");
        p.mCommentCount = o.optInt("comment_count");
        p.mDiggCount = o.optInt("digg_count");
        p.mBuryCount = o.optInt("bury_count");
        p.mFavoriteCount = o.optInt("favorite_count");
        return p;
    }
}
