/*
 * Delivers NumberQueryThread's result on the thread that created the handler. The message object
 * is the thread itself, whose fields hold the parsed counts. The listener is held weakly, so a
 * result that arrives after the listener is gone is dropped.
 */
package com.ss.android.newmedia.thread;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/** Hands NumberQueryThread's result to its listener on the thread that created the handler. */
public class NumberQueryHandler extends Handler {
    public static final int MSG_OK = 1;
    public static final int MSG_ERROR = 2;

    private final WeakReference<NumberQueryListener> mListener;

    public NumberQueryHandler(NumberQueryListener listener) {
        mListener = new WeakReference<NumberQueryListener>(listener);
    }

    @Override
    public void handleMessage(Message msg) {
        NumberQueryListener listener = mListener.get();
        NumberQueryThread t = (NumberQueryThread) msg.obj;
        // On MSG_ERROR the thread's fields can be default values or partly set, so listeners must
        // check successful first.
        if (listener != null)
            listener.onNumberObtained(msg.what == MSG_OK, t.mHours, t.mNumber, t.mTags, t.mUpdateNumbers);
    }
}
