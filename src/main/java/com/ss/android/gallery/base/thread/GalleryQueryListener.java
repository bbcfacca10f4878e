/*
 * Receives a list query's result; successful is false when the fetch failed.
 */
package com.ss.android.gallery.base.thread;

import com.ss.android.gallery.base.data.GalleryQueryObj;

public interface GalleryQueryListener {
    public void onDataReceived(boolean successful, GalleryQueryObj obj);
}
