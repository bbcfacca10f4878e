package com.ss.android.gallery.base.data;

/**
 * A list entry: holds the shared Picture and, strongly, the key under which AppData caches it.
 */
public class PictureRef {
    public final Picture mItem;
    public String mKey;

    public PictureRef(Picture item) {
        mItem = item;
    }
}
