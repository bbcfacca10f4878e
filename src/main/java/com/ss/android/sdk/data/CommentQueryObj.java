package com.ss.android.sdk.data;

import java.util.List;

/**
 * One request for a page of an item's comments, and its answer (mData, mTotal, or mError) as
 * CommentsThread fills them in. mReqId lets the caller drop answers to superseded requests.
 */
public class CommentQueryObj {
    public final int mReqId;
    /** the key of the commented item */
    public final String mTagId;
    public final boolean mIsHot;
    public final int mOffset;
    public final int mCount;

    public List<CommentItem> mData;
    public int mTotal;
    public int mError;

    public CommentQueryObj(int reqId, String tagId, boolean isHot, int offset, int count) {
        mReqId = reqId;
        mTagId = tagId;
        mIsHot = isHot;
        mOffset = offset;
        mCount = count;
    }
}
