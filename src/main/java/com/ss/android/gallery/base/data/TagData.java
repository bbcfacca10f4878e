package com.ss.android.gallery.base.data;

/** A row of the tag list: name, display name, last seen time and last favorites sync (seconds). */
public class TagData {
    public String mTag;
    public String mVerbose;
    public long mTimestamp;
    public long mSyncFavorTime;
}
