package com.ss.android.gallery.base.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.ss.android.common.util.Logger;
import com.ss.android.gallery.base.data.Picture;
import com.ss.android.gallery.base.data.TagData;
import com.ss.android.gallery.base.db.PictureDBManager;
import com.ss.android.sdk.app.SpipeData;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Brings the user's favorites of a tag from the server into the database. Unless fullSync is set,
 * only the favorites made since the tag's last sync are asked for. It posts message 10 with the
 * number of newly favored pictures in arg1, or message 11 with an error code in arg1
 * (SpipeData.ERROR_NO_CONNECTION 12, ERROR_NETWORK_TIMEOUT 13, ERROR_NETWORK_ERROR 14, or another).
 */
public class FavoritesThread extends Thread {

    static final String TAG = "FavoritesThread";

    public static final int MSG_SYNC_OK = 10;
    public static final int MSG_SYNC_ERROR = 11;

    final Context mContext;
    final Handler mHandler;
    final String mTag;
    final boolean mFullSync;

    public FavoritesThread(Context context, Handler handler, String tag, boolean fullSync) {
        mContext = context.getApplicationContext();
        mHandler = handler;
        mTag = tag;
        mFullSync = fullSync;
    }

    @Override
    public void run() {
        PictureDBManager db = PictureDBManager.getInstance(mContext);
        long since = 0;
        if (!mFullSync) {
            for (TagData tag : db.getTagList(0)) {
                if (mTag.equals(tag.mTag)) {
                    since = tag.mSyncFavorTime;
                }
            }
        }
        Message msg;
        try {
            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair("tag", mTag));
            params.add(new BasicNameValuePair("min_time", String.valueOf(since)));
            JSONObject data = SpipeData.callSessionApi("/2/data/favorites/", params);
            JSONArray array = data.getJSONArray("favorites");
            List<Picture> list = new ArrayList<Picture>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                Picture picture = GalleryQueryThread.parsePicture(obj);
                picture.mFavorTimeStamp = obj.optLong("favor_time");
                list.add(picture);
            }
            int number = db.insertFavorList(list);
            db.updateTagSyncTime(mTag, data.optLong("sync_time"));
            msg = mHandler.obtainMessage(MSG_SYNC_OK, number, 0);
        } catch (Exception e) {
            Logger.w(TAG, "sync favorites failed: " + e);
            msg = mHandler.obtainMessage(MSG_SYNC_ERROR, SpipeData.getErrorCode(mContext, e), 0);
        }
        mHandler.sendMessage(msg);
    }
}
