/*
 * Holds the gallery app's process-wide state on top of the shared base data object: saved
 * preferences such as the background download count and hint flags, in-memory picture lists keyed
 * by tag and list kind, tag covers and tag descriptions. Server tag info is written to the picture
 * database through saveGalleryTags, and getTimestampOfTags reads it back to build a request
 * string. Pictures from different lists are merged in getPictureData into one shared instance per
 * tag and id, so counts and favorite state stay consistent everywhere. Pull-to-refresh and
 * background-download listeners are held weakly and notified in registration order by the notify
 * methods.
 */
package com.ss.android.gallery.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.ss.android.common.AppContext;
import com.ss.android.common.util.DigestUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.WeakListenerContainer;
import com.ss.android.gallery.base.data.Picture;
import com.ss.android.gallery.base.data.PictureRef;
import com.ss.android.gallery.base.data.TagData;
import com.ss.android.gallery.base.db.PictureDBManager;
import com.ss.android.newmedia.BaseAppData;
import com.ss.android.newmedia.data.TagInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class AppData extends BaseAppData {

    /**
     * Public constant not read in this class.
     */
    public static final int CHOICE_COUNT = 5;

    public static final int CHOICE_STEP = 20;

    protected static final String KEY_DOWNLOAD_NUMBER = "download_number";
    protected static final String KEY_COUNTER_UNDER_GPRS = "counter_under_gprs";
    protected static final String KEY_FULLMODE_HINT_SHOWED = "fullmode_hint_showed";
    /**
     * -1 means not yet chosen; getDownloadNumber replaces any value of 0 or below with the
     * default.
     */
    protected int mDownloadNumber = -1;
    /**
     * Callers compare this stamp to decide whether a cached favorites list is stale.
     */
    protected long mFavorChangeTime = 0; // 最近一次影响favor list的改变（add/delete favor）的时间stamp
    protected int mCounterUnderGPRS = 0;
    protected boolean mAlertForGPRSShown = false;
    protected boolean mFullModeHintShowed = false;

    protected static final String PREFIX_RECENT = "_recent_";
    protected static final String PREFIX_HOT_HISTORY = "_hot_history_";
    protected static final String PREFIX_HOT_WEEK = "_hot_week_";
    protected static final String PREFIX_HOT_MONTH = "_hot_month_";
    protected static final String PREFIX_FAVOR = "_favor_";
    protected static final String PREFIX_FEED = "_feed_";
    protected static final String PREFIX_ALL_HOT_HISTORY = "_all_hot_history_";
    protected static final String PREFIX_ALL_HOT_WEEK = "_all_hot_week_";
    protected static final String PREFIX_ALL_HOT_MONTH = "_all_hot_month_";
    protected static final String PREFIX_LOCAL_CACHE = "_local_cache_";

    /**
     * Maps a tag to the MD5 hex of the thumbnail chosen as its cover; memory only, never persisted
     * here.
     */
    protected final Map<String, String> mCoverMap = new HashMap<String, String>();

    /**
     * Canonical Picture per tag plus id; keys are held weakly, so an entry survives only while
     * some other object strongly holds the same key string.
     */
    protected WeakHashMap<String, Picture> mPictureMap = new WeakHashMap<String, Picture>();

    /**
     * Cached picture lists keyed by the prefix plus tag strings from buildDataKey.
     */
    protected HashMap<String, List<PictureRef>> mDataMap = new HashMap<String, List<PictureRef>>();

    /**
     * Set once getTagVerbose has merged database descriptions into mTagMap, so the database is
     * read at most once.
     */
    protected boolean mTagMapLoaded = false;
    protected HashMap<String, String> mTagMap = new HashMap<String, String>();

    public static interface OnPullToRefreshListener {
        public void onPullToRefreshed(int tab, int micro);
    }

    protected WeakListenerContainer<OnPullToRefreshListener> mOnPullToRefreshListeners = new WeakListenerContainer<OnPullToRefreshListener>();

    public static interface OnDownloadInBackgroundListener {
        public void onDownloadInBackgroundFinished();
    }

    protected WeakListenerContainer<OnDownloadInBackgroundListener> mOnDownloadInBackgroundListeners = new WeakListenerContainer<OnDownloadInBackgroundListener>();

    protected AppData(AppContext context, String downloadDir) {
        super(context, downloadDir);
    }

    /**
     * Throws rather than returning null, so any call before the app creates an AppData (or after
     * it created a different subclass of the base) fails immediately.
     */
    public static AppData inst() {
        if ((mInstance == null) || !(mInstance instanceof AppData)) {
            throw new IllegalStateException("AppData not init or invalid");
        }

        return (AppData) mInstance;
    }

    @Override
    protected void doInit(Context context) {
        super.doInit(context);

        // The download service is started only for an Activity context, and is flagged as
        // explicitly started before the intent is sent.
        if (context instanceof Activity) {
            DownloadService.setExplicitStarted(true);
            Intent serviceIntent = new Intent(context, DownloadService.class);
            context.startService(serviceIntent);
        }
    }

    @Override
    protected void loadData(SharedPreferences sp) {
        super.loadData(sp);

        mDownloadNumber = sp.getInt(KEY_DOWNLOAD_NUMBER, -1);
        mCounterUnderGPRS = sp.getInt(KEY_COUNTER_UNDER_GPRS, 0);

        // Read here but written only by saveFullModeHintShowed, which commits it on its own
        // instead of through saveData.
        mFullModeHintShowed = sp.getBoolean(KEY_FULLMODE_HINT_SHOWED, false);
    }

    protected void saveData(SharedPreferences.Editor editor) {
        super.saveData(editor);

        // The full-mode hint flag is not written here, since saveFullModeHintShowed commits it
        // directly.
        editor.putInt(KEY_DOWNLOAD_NUMBER, mDownloadNumber);
        editor.putInt(KEY_COUNTER_UNDER_GPRS, mCounterUnderGPRS);
    }

    public String getCover(String tag) {
        return mCoverMap.get(tag);
    }

    public void setCover(String tag, String cover) {
        mCoverMap.put(tag, cover);
    }

    /**
     * Needs the recent list for the tag to be cached already; with no cached list or an empty one
     * the cover is left unchanged.
     */
    public void pickCover(String tag) {
        List<PictureRef> dataList = getListData(tag, Constants.LIST_RECENT, 0);
        if ((dataList == null) || (dataList.size() <= 0)) {
            return;
        }

        Picture picture = dataList.get(0).mItem;
        String thumbnail = picture.getThumbnail();
        String cover = DigestUtils.md5Hex(thumbnail);
        setCover(tag, cover);
    }

    public void saveSettings(Context context) {
        // Writes to the "app_setting" file instead of the editor passed to saveData, and commits
        // synchronously.
        SharedPreferences sp = context.getSharedPreferences("app_setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(KEY_DOWNLOAD_NUMBER, mDownloadNumber);
        editor.putBoolean("notify_enabled", mNotifyEnabled);
        editor.commit();
    }

    public void setDownloadNumber(int downloadNumber) {
        mDownloadNumber = downloadNumber;
    }

    public int getDownloadNumber() {
        // With DOWNLOAD_IN_BACKGROUND_COUNT at 20, an unset or non-positive value becomes 60 and
        // anything above 100 is cut to 100; the clamped value is stored back.
        if (mDownloadNumber <= 0) {
            mDownloadNumber = Constants.DOWNLOAD_IN_BACKGROUND_COUNT * 3;
        }

        if (mDownloadNumber > (Constants.DOWNLOAD_IN_BACKGROUND_COUNT * 5)) {
            mDownloadNumber = (Constants.DOWNLOAD_IN_BACKGROUND_COUNT * 5);
        }

        return mDownloadNumber;
    }

    public int getCounterUnderGPRS() {
        return mCounterUnderGPRS;
    }

    public void setCounterUnderGPRS(int counterUnderGPRS) {
        this.mCounterUnderGPRS = counterUnderGPRS;
    }

    public boolean isAlertForGPRSShown() {
        return mAlertForGPRSShown;
    }

    public void setAlertForGPRSShown(boolean alertForGPRSShown) {
        this.mAlertForGPRSShown = alertForGPRSShown;
    }

    public boolean getFullModeHintShowed() {
        return mFullModeHintShowed;
    }

    public void saveFullModeHintShowed(Context context, boolean fullModeHintShowed) {
        mFullModeHintShowed = fullModeHintShowed;
        SharedPreferences sp = getSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(KEY_FULLMODE_HINT_SHOWED, mFullModeHintShowed);
        editor.commit();
    }

    public void updateTagTimestamp(Context context, String tag) {
        PictureDBManager dbManager = PictureDBManager.getInstance(context);
        // Stored in seconds, not milliseconds.
        dbManager.updateTagTimestamp(tag, (System.currentTimeMillis() / 1000));
    }

    @Override
    public String getTimestampOfTags() {
        PictureDBManager dbManager = PictureDBManager.getInstance(mContext);

        // Tags without a recorded timestamp go in first, so the timestamp query that follows
        // overwrites any tag present in both.
        List<TagData> tagList_NO_TIMESTAMP = dbManager.getTagList(-1);
        if (tagList_NO_TIMESTAMP == null) {
            tagList_NO_TIMESTAMP = new ArrayList<TagData>();
        }

        Map<String, TagData> tagList = new HashMap<String, TagData>();
        for (TagData data : tagList_NO_TIMESTAMP) {
            if (!StringUtils.isEmpty(data.mTag)) {
                tagList.put(data.mTag, data);
            }
        }

        List<TagData> tagList_TIMESTAMP = dbManager.getTagTimestamp();
        if (tagList_TIMESTAMP == null) {
            tagList_TIMESTAMP = new ArrayList<TagData>();
        }

        for (TagData data : tagList_TIMESTAMP) {
            if (!StringUtils.isEmpty(data.mTag)) {
                tagList.put(data.mTag, data);
            }
        }

        // Subclasses can override filterTags to drop tags; the default keeps every merged entry in
        // HashMap order.
        List<TagData> selectedTags = filterTags(tagList);

        boolean first = true;
        StringBuilder sb = new StringBuilder();
        for (TagData data : selectedTags) {
            long timestamp = data.mTimestamp;
            // Negative timestamps are sent as 0. For example tag "gif" with 120 and tag "car" with
            // -5 give "gif__120___car__0", though pair order follows the map and is not fixed.
            if (timestamp < 0) {
                timestamp = 0;
            }

            if (!first) {
                sb.append("___");
            }
            first = false;

            sb.append(data.mTag).append("__").append(timestamp);
        }

        return sb.toString();
    }

    protected List<TagData> filterTags(Map<String, TagData> tagList) {
        if (tagList == null) {
            return new ArrayList<TagData>();
        }

        return new ArrayList<TagData>(tagList.values());
    }

    public void saveGalleryTags(List<TagInfo> tags) {
        if ((tags == null) || tags.isEmpty()) {
            return;
        }

        List<TagData> tagList = new ArrayList<TagData>();
        for (TagInfo info : tags) {
            // Tags with empty names are skipped entirely; a tag with an empty description is still
            // inserted but does not replace the cached description.
            if (StringUtils.isEmpty(info.mName)) {
                continue;
            }

            if (!StringUtils.isEmpty(info.mVerbose)) {
                mTagMap.put(info.mName, info.mVerbose);
            }

            TagData data = new TagData();
            data.mTag = info.mName;
            data.mVerbose = info.mVerbose;
            // New tags start at timestamp 0.
            data.mTimestamp = 0;
            tagList.add(data);
        }
        // Avoids a database call when every tag was skipped.
        if (tagList.size() == 0) {
            return;
        }
        PictureDBManager dbManager = PictureDBManager.getInstance(mContext);
        dbManager.insertTags(tagList);
    }

    public long getFavorChangeTime() {
        return mFavorChangeTime;
    }

    public void setFavorChangeTime(long favorChangeTime) {
        mFavorChangeTime = favorChangeTime;
    }

    public void setListData(String tag, int listType, int hotType, List<PictureRef> dataList) {
        String key = buildDataKey(tag, listType, hotType);
        if (key == null) {
            return;
        }

        // Stores the caller's list itself, so later changes to that list show up in the cache.
        mDataMap.put(key, dataList);
    }

    public List<PictureRef> getListData(String tag, int listType, int hotType) {
        String key = buildDataKey(tag, listType, hotType);
        if (key == null) {
            return null;
        }

        List<PictureRef> list = mDataMap.get(key);
        if (list != null) {
            // Returns a copy so callers can add or remove items without touching the cached list.
            return new ArrayList<PictureRef>(list);
        }
        return null;
    }

    /**
     * Returns null for an empty tag, for an unknown list type, or for LIST_HOT with a hot type
     * outside the six cases; for LIST_HOT with HOT_WEEK and tag "gif" the key is "_hot_week_gif".
     * hotType is ignored for every other list type.
     */
    protected String buildDataKey(String tag, int listType, int hotType) {
        if (StringUtils.isEmpty(tag)) {
            return null;
        }

        String prefix = null;
        if (listType == Constants.LIST_LOCAL_CACHE) {
            prefix = PREFIX_LOCAL_CACHE;
        } else if (listType == Constants.LIST_RECENT) {
            prefix = PREFIX_RECENT;
        } else if (listType == Constants.LIST_FAVOR) {
            prefix = PREFIX_FAVOR;
        } else if (listType == Constants.LIST_FEED) {
            prefix = PREFIX_FEED;
        } else if (listType == Constants.LIST_HOT) {
            switch (hotType) {
                case Constants.HOT_HISTORY: {
                    prefix = PREFIX_HOT_HISTORY;
                    break;
                }
                case Constants.HOT_MONTH: {
                    prefix = PREFIX_HOT_MONTH;
                    break;
                }
                case Constants.HOT_WEEK: {
                    prefix = PREFIX_HOT_WEEK;
                    break;
                }
                case Constants.HOT_ALL_HISTORY: {
                    prefix = PREFIX_ALL_HOT_HISTORY;
                    break;
                }
                case Constants.HOT_ALL_MONTH: {
                    prefix = PREFIX_ALL_HOT_MONTH;
                    break;
                }
                case Constants.HOT_ALL_WEEK: {
                    prefix = PREFIX_ALL_HOT_WEEK;
                    break;
                }
            }
        }

        String key = null;
        if (prefix != null) {
            key = prefix + tag;
        }
        return key;
    }

    /**
     * @param pictures 当前基于tag的条目
     * @return 按picture映射的List
     */
    public List<PictureRef> getPictureData(List<Picture> pictures) {
        List<PictureRef> out = new ArrayList<PictureRef>(pictures == null ? 0 : pictures.size());
        if ((pictures == null) || pictures.isEmpty()) {
            return out;
        }

        // The key is tag text directly followed by id, so tag "ab" with id 1 and tag "a" with id
        // "b1" would share a key.
        for (Picture item : pictures) {
            String key = item.mTag + item.mId;
            Picture old = mPictureMap.get(key);
            if (old == null) {
                // New pictures become the canonical instance; the ref carries the same key string
                // that the map uses, and the Picture keeps only a weak link to it.
                item.mRefKey = new WeakReference<String>(key);
                mPictureMap.put(key, item);
                PictureRef ref = new PictureRef(item);
                ref.mKey = key;
                out.add(ref);
            } else {
                // An already known picture is refreshed from the new copy and returned instead of
                // it, so every list shares one object.
                updatePictureFields(old, item);
                key = old.getKey();
                // Rebuilds the key when the canonical picture no longer has one.
                if (key == null) {
                    key = item.mTag + item.mId;
                    old.mRefKey = new WeakReference<String>(key);
                }
                PictureRef ref = new PictureRef(old);
                ref.mKey = key;
                out.add(ref);
            }
        }

        return out;
    }

    private void updatePictureFields(Picture out, Picture temp) {
        if ((out == null) || (temp == null)) {
            return;
        }

        // Bury and digg counts and the favored flag only move upward: a zero count or false flag
        // in the new copy does not clear what the canonical picture already has.
        if (temp.mBuryCount > 0) {
            out.mBuryCount = temp.mBuryCount;
        }
        if (temp.mDiggCount > 0) {
            out.mDiggCount = temp.mDiggCount;
        }
        // All fields from here on are copied without condition, including null or zero values.
        out.mFavoriteCount = temp.mFavoriteCount;
        if (temp.mIsFavored) {
            out.mIsFavored = temp.mIsFavored;
        }
        out.mWidth = temp.mWidth;
        out.mHeight = temp.mHeight;
        out.mImageWidth = temp.mImageWidth;
        out.mImageHeight = temp.mImageHeight;
        out.mUrl = temp.mUrl;
        out.mMiddle = temp.mMiddle;
        out.mThumbnail = temp.mThumbnail;
        out.mShareUrl = temp.mShareUrl;
        out.mTimeStamp = temp.mTimeStamp;
        out.mCommentCount = temp.mCommentCount;
        out.mDesc = temp.mDesc;
        out.mRank = temp.mRank;
        out.mGifMark = temp.mGifMark;
    }

    /**
     * @param oldList 原有条目
     * @param newList 新增条目
     * @return 有效的新增条目
     */
    public List<PictureRef> getCleanList(List<PictureRef> oldList, List<PictureRef> newList) {
        List<PictureRef> out = new ArrayList<PictureRef>();
        if ((newList == null) || newList.isEmpty()) {
            return out;
        }

        if (oldList == null) {
            oldList = new ArrayList<PictureRef>();
        }

        Map<String, PictureRef> map = new HashMap<String, PictureRef>();
        for (PictureRef ref : oldList) {
            String key = ref.mItem.mTag + ref.mItem.mId;
            map.put(key, ref);
        }

        for (PictureRef ref : newList) {
            String key = ref.mItem.mTag + ref.mItem.mId;
            if (!map.containsKey(key)) {
                map.put(key, ref);
                out.add(ref);
            }
        }
        return out;
    }

    public void addOnPullToRefreshListener(OnPullToRefreshListener l) {
        mOnPullToRefreshListeners.addListener(l);
    }

    public void removeOnPullToRefreshListener(OnPullToRefreshListener l) {
        mOnPullToRefreshListeners.removeListener(l);
    }

    public void notifyOnPullToRefreshed(int tab, int micro) {
        // Listeners whose weak reference has been cleared can appear as null and are skipped.
        for (OnPullToRefreshListener l : mOnPullToRefreshListeners) {
            if (l != null) {
                l.onPullToRefreshed(tab, micro);
            }
        }
    }

    public Intent getDownloadNotificationIntent(Context context, int listType, int hotType) {
        return null;
    }

    public void addOnDownloadInBackgroundListener(OnDownloadInBackgroundListener l) {
        mOnDownloadInBackgroundListeners.addListener(l);
    }

    public void removeOnDownloadInBackgroundListener(OnDownloadInBackgroundListener l) {
        mOnDownloadInBackgroundListeners.removeListener(l);
    }

    public void notifyDownloadInBackgroundFinished() {
        for (OnDownloadInBackgroundListener l : mOnDownloadInBackgroundListeners) {
            if (l != null) {
                l.onDownloadInBackgroundFinished();
            }
        }
    }

    /**
     * The first call loads up to 1000 tags from the database but never overwrites descriptions
     * already placed by saveGalleryTags; later calls only read the map.
     */
    public String getTagVerbose(Context context, String tag) {
        if (!mTagMapLoaded) {
            List<TagData> tempList = PictureDBManager.getInstance(context).getTagList(1000);
            for (TagData item : tempList) {
                if (StringUtils.isEmpty(item.mTag) || StringUtils.isEmpty(item.mVerbose)) {
                    continue;
                }

                if (!mTagMap.containsKey(item.mTag)) {
                    mTagMap.put(item.mTag, item.mVerbose);
                }
            }
            mTagMapLoaded = true;
        }

        String verbose = mTagMap.get(tag);
        return verbose;
    }

    // 允许开启全屏的条目
    public boolean allowFullMode(String tag) {
        return false;
    }

    public void tweakDetailTitle(TextView txtTitle, String tag, int listType) {
    }

    public void tweakTabTitle(TextView txtTitle, String tag) {
    }

    // 缓存可以增加worker数量
    public boolean increaseCacheAndWorkers(String tag) {
        return false;
    }
}
