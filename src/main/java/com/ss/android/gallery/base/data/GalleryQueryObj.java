package com.ss.android.gallery.base.data;

import java.util.List;

/**
 * One list query and, once GalleryQueryThread has run, its result in mData. Ranks bound the recent
 * list (newer than mMinRank, older than mMaxRank, 0 for none); the hot list pages by mOffset.
 */
public class GalleryQueryObj {
    public final int mReqId;
    public final String mUrlHeader;
    public final String mTag;
    public List<Picture> mData;
    public final long mMinRank;
    public final long mMaxRank;
    public final int mOffset;
    public final int mCount;
    public final int mListType;
    public final int mHotType;
    public final int mExtra;

    public GalleryQueryObj(int reqId, String urlHeader, String tag, List<Picture> data, long minRank,
            long maxRank, int offset, int count, int listType, int hotType, int extra) {
        mReqId = reqId;
        mUrlHeader = urlHeader;
        mTag = tag;
        mData = data;
        mMinRank = minRank;
        mMaxRank = maxRank;
        mOffset = offset;
        mCount = count;
        mListType = listType;
        mHotType = hotType;
        mExtra = extra;
    }
}
