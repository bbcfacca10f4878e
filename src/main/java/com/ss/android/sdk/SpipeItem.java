package com.ss.android.sdk;

/**
 * Base of the items the app shows: the server knows an item by its type, tag and id.
 */
public abstract class SpipeItem implements ISpipeItem {

    public final SpipeCore.ItemType mItemType;
    public String mTag;
    public long mId;
    /**
     * The item key (id followed by tag) under which the server keeps the item's comments. Set by
     * SpipeData.setSpipeItem, which hands the item to the comments screen.
     */
    public String mTagId;

    protected SpipeItem(SpipeCore.ItemType type) {
        mItemType = type;
    }

    public SpipeCore.ItemType getItemType() {
        return mItemType;
    }

    public long getId() {
        return mId;
    }

    public String getTag() {
        return mTag;
    }

    public String getItemKey() {
        return String.valueOf(mId) + mTag;
    }
}
