/*
 * Variant of the asynchronous loader whose nodes collect every target bound to a request in a set,
 * so one background load for a key can be delivered to several targets at once. Work and delivery
 * go through its own LoaderProxy, which receives a Set of targets instead of a single one.
 */
package com.ss.android.common.load;

import java.util.HashSet;
import java.util.Set;

public class MultiAsyncLoader<K, T, E, V, R> extends AbsAsyncLoader<K, T, E, V, R, Set<V>> {
    
    private final LoaderProxy<K, T, E, V, R> mProxy;
    
    public MultiAsyncLoader(LoaderProxy<K, T, E, V, R> proxy) {
        this(20, 3, proxy);
    }
    
    public MultiAsyncLoader(int capacity, LoaderProxy<K, T, E, V, R> proxy) {
        this(capacity, 3, proxy);
    }
    
    public MultiAsyncLoader(int capacity, int max_worker, LoaderProxy<K, T, E, V, R> proxy) {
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
    protected void onLoaded(K key, T request, E extra, Set<V> objs, R data) {
        mProxy.onLoaded(key, request, extra, objs, data);
    }
    
    class Node extends AbsNode {
        
        /**
         * A HashSet, so binding the same target twice keeps a single entry.
         */
        HashSet<V> objs;

        Node() {
            objs = new HashSet<V>();
        }

        @Override
        void bindObj(V obj) {
            objs.add(obj);
        }

        @Override
        Set<V> getObj() {
            // Returns the live set rather than a copy, so targets bound later to this node show up
            // in it.
            return objs;
        }
    }
    
    public interface LoaderProxy<K, T, E, V, R> {
        public R doInBackground(K key, T request, E extra);
        public void onLoaded(K key, T request, E extra, Set<V> objs, R data);
    }
}
