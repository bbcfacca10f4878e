/*
 * Single-target asynchronous loader: it plugs into AbsAsyncLoader by supplying a node type that
 * holds one target object per request. The background work and the delivery of results both go to
 * a LoaderProxy. The base class's last type parameter is V, so onLoaded receives the single bound
 * target.
 */
package com.ss.android.common.load;

public class AsyncLoader<K, T, E, V, R> extends AbsAsyncLoader<K, T, E, V, R, V> {

    private final LoaderProxy<K, T, E, V, R> mProxy;
    
    public AsyncLoader(LoaderProxy<K, T, E, V, R> proxy) {
        // Default sizing is a capacity of 20 and 3 workers, the same defaults the capacity-only
        // constructor uses for workers.
        this(20, 3, proxy);
    }
    
    public AsyncLoader(int capacity, LoaderProxy<K, T, E, V, R> proxy) {
        this(capacity, 3, proxy);
    }
    
    public AsyncLoader(int capacity, int max_worker, LoaderProxy<K, T, E, V, R> proxy) {
        super(capacity, max_worker);
        mProxy = proxy;
    }
    
    @Override
    protected AbsNode makeNode() {
        return new Node();
    }
    
    @Override
    protected R doInBackground(K key, T request, E extra) {
        return mProxy.doInBackground(key, request, extra);
    }

    @Override
    protected void onLoaded(K key, T request, E extra, V view, R data) {
        mProxy.onLoaded(key, request, extra, view, data);
    }
    
    class Node extends AbsNode {
        
        /**
         * Volatile so a target bound on one thread is seen by another thread reading it. A later
         * bindObj replaces the earlier target, so getObj returns only the last one bound.
         */
        volatile V obj;

        Node() {
        }

        @Override
        void bindObj(V obj) {
            this.obj = obj;
        }

        @Override
        V getObj() {
            return obj;
        }
    }
    
    public interface LoaderProxy<K, T, E, V, R> {
        public R doInBackground(K key, T request, E extra);
        public void onLoaded(K key, T request, E extra, V obj, R data);
    }
}
