/*
 * Turns a RecommendThread's message into one onBannerReceived call on the thread that created the
 * handler. It holds the listener weakly, so a pending answer doesn't keep the listener alive, and
 * the message is dropped once the listener is gone.
 */
package com.ss.android.newmedia.thread;

import android.os.Handler;
import android.os.Message;

import com.ss.android.newmedia.data.Banner;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Hands a RecommendThread's result to its listener on the thread that made the handler.
 */
public class RecommendHandler extends Handler {
    private final WeakReference<RecommendListener> mListenerRef;

    public RecommendHandler(RecommendListener listener) {
        mListenerRef = new WeakReference<RecommendListener>(listener);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void handleMessage(Message msg) {
        RecommendListener listener = mListenerRef.get();
        if (listener == null) {
            return;
        }
        boolean successful = msg.what == RecommendThread.MSG_OK;
        // On failure both the text and the list are passed as null, so listeners may read them
        // only when successful is true.
        String jsonStr = successful ? msg.getData().getString(RecommendThread.BUNDLE_JSON) : null;
        listener.onBannerReceived(successful, jsonStr, successful ? (List<Banner>) msg.obj : null);
    }
}
