package com.ss.android.gallery.base.thread;

import android.os.Handler;
import android.os.Message;

import com.ss.android.gallery.base.data.GalleryQueryObj;

import java.lang.ref.WeakReference;

/**
 * Hands GalleryQueryThread's result to its listener on the thread that created the handler. The
 * listener is held weakly, so a closed screen is not kept alive by a query in flight.
 */
public class GalleryQueryHandler extends Handler {
    public static final int MSG_OK = 1;
    public static final int MSG_ERROR = 2;

    private final WeakReference<GalleryQueryListener> mListener;

    public GalleryQueryHandler(GalleryQueryListener listener) {
        mListener = new WeakReference<GalleryQueryListener>(listener);
    }

    @Override
    public void handleMessage(Message msg) {
        GalleryQueryListener listener = mListener.get();
        if (listener != null)
            listener.onDataReceived(msg.what == MSG_OK, (GalleryQueryObj) msg.obj);
    }
}
