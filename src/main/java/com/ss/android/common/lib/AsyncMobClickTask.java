/*
 * Queues analytics events on one daemon thread. Each event becomes an AsyncMobClickTask whose run
 * forwards the event and label to MobClickCombiner.onEvent. Tasks run one at a time in the order
 * they were submitted. Only the application context is kept, so a queued task does not hold the
 * caller's activity.
 */
package com.ss.android.common.lib;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Hands analytics events to one background thread so the caller (usually the UI thread) never
 * waits on the agent.
 */
public class AsyncMobClickTask implements Runnable {
    private static final ExecutorService mExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "AsyncMobClickTask");
            // A daemon thread does not keep the process from exiting.
            t.setDaemon(true);
            return t;
        }
    });

    private final Context mContext;
    private final String mEvent;
    private final String mLabel;

    AsyncMobClickTask(Context context, String event, String label) {
        mContext = context.getApplicationContext();
        mEvent = event;
        mLabel = label;
    }

    public static void onEvent(Context context, String event, String label) {
        mExecutor.execute(new AsyncMobClickTask(context, event, label));
    }

    @Override
    public void run() {
        MobClickCombiner.onEvent(mContext, mEvent, mLabel);
    }
}
