package com.ss.android.common.load;

import android.os.Handler;
import android.os.Looper;

import com.ss.android.common.util.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Queue and worker threads behind AsyncLoader and MultiAsyncLoader. A request is keyed by K; asking
 * again for a key that is queued or running only binds one more object to it. The newest request is
 * served first, and beyond the capacity the oldest waiting one is dropped. doInBackground runs on up
 * to max_worker threads; onLoaded runs on the main thread with the objects bound to the node.
 */
public abstract class AbsAsyncLoader<K, T, E, V, R, O> {

    abstract class AbsNode {
        K key;
        T request;
        E extra;

        abstract void bindObj(V obj);

        abstract O getObj();
    }

    private final int mCapacity;
    private final int mMaxWorker;
    /** Waiting nodes, newest first. */
    private final LinkedList<AbsNode> mQueue = new LinkedList<AbsNode>();
    /** Nodes taken by a worker whose result has not been delivered yet. */
    private final HashMap<K, AbsNode> mRunning = new HashMap<K, AbsNode>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private int mWorkers = 0;
    private int mBusy = 0;
    private boolean mPaused = false;
    private boolean mStopped = false;

    public AbsAsyncLoader(int capacity, int max_worker) {
        mCapacity = capacity;
        mMaxWorker = max_worker;
    }

    protected abstract AbsNode makeNode();

    protected abstract R doInBackground(K key, T request, E extra);

    protected abstract void onLoaded(K key, T request, E extra, O obj, R data);

    /**
     * obj may be null for a prefetch; it is then not bound, so earlier bound objects stay.
     */
    public synchronized void loadData(K key, T request, E extra, V obj) {
        if (mStopped)
            return;
        AbsNode node = mRunning.get(key);
        if (node == null) {
            node = findQueued(key, true);
            if (node == null) {
                node = makeNode();
                node.key = key;
            }
            node.request = request;
            node.extra = extra;
            mQueue.addFirst(node);
            while (mQueue.size() > mCapacity)
                mQueue.removeLast();
        }
        if (obj != null)
            node.bindObj(obj);
        schedule();
    }

    public synchronized boolean isInQueue(K key) {
        return mRunning.containsKey(key) || findQueued(key, false) != null;
    }

    /** Workers finish the request at hand and take no new one until resume. */
    public synchronized void pause() {
        mPaused = true;
    }

    public synchronized void resume() {
        mPaused = false;
        schedule();
    }

    /** Drops all waiting requests and any result still to come, for good. */
    public synchronized void stop() {
        mStopped = true;
        mQueue.clear();
    }

    /** Drops the waiting requests; those already running still deliver. */
    public synchronized void invalidate() {
        mQueue.clear();
    }

    private AbsNode findQueued(K key, boolean remove) {
        for (Iterator<AbsNode> it = mQueue.iterator(); it.hasNext();) {
            AbsNode node = it.next();
            if (key == null ? node.key == null : key.equals(node.key)) {
                if (remove)
                    it.remove();
                return node;
            }
        }
        return null;
    }

    private void schedule() {
        while (!mPaused && !mStopped && mWorkers < mMaxWorker && mWorkers - mBusy < mQueue.size()) {
            mWorkers++;
            new Thread("AsyncLoader") {
                @Override
                public void run() {
                    work();
                }
            }.start();
        }
    }

    private void work() {
        while (true) {
            final AbsNode node;
            synchronized (this) {
                if (mPaused || mStopped || mQueue.isEmpty()) {
                    mWorkers--;
                    return;
                }
                node = mQueue.removeFirst();
                mRunning.put(node.key, node);
                mBusy++;
            }
            R data = null;
            try {
                data = doInBackground(node.key, node.request, node.extra);
            } catch (Throwable tr) {
                Logger.w("AsyncLoader", "load " + node.key + " failed: " + tr);
            }
            final R result = data;
            synchronized (this) {
                mBusy--;
            }
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    deliver(node, result);
                }
            });
        }
    }

    private void deliver(AbsNode node, R data) {
        synchronized (this) {
            if (mRunning.get(node.key) == node)
                mRunning.remove(node.key);
            if (mStopped)
                return;
        }
        onLoaded(node.key, node.request, node.extra, node.getObj(), data);
    }
}
