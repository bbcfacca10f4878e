package com.ss.android.common.load;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps up to capacity values strongly, least recently used dropped first; every value is also
 * held weakly, so a dropped value can still be found while something else keeps it alive.
 */
public class LRUWeakCache<K, V> {

    private int mCapacity;
    private final LinkedHashMap<K, V> mStrong = new LinkedHashMap<K, V>(16, 0.75f, true);
    private final HashMap<K, WeakReference<V>> mWeak = new HashMap<K, WeakReference<V>>();

    public LRUWeakCache() {
        this(16);
    }

    public LRUWeakCache(int capacity) {
        mCapacity = capacity;
    }

    public synchronized V get(K key) {
        V value = mStrong.get(key);
        if (value == null) {
            WeakReference<V> ref = mWeak.get(key);
            value = ref == null ? null : ref.get();
            if (value != null)
                put(key, value);
            else
                mWeak.remove(key);
        }
        return value;
    }

    public synchronized void put(K key, V value) {
        mStrong.put(key, value);
        mWeak.put(key, new WeakReference<V>(value));
        trim(mCapacity);
    }

    /** Holds the value weakly only, e.g. while its screen is stopped. */
    public synchronized void putWeak(K key, V value) {
        mWeak.put(key, new WeakReference<V>(value));
    }

    /** Keeps at most size values strongly; the rest stay weakly reachable. */
    public synchronized void shrink(int size) {
        trim(size);
    }

    /** Lets go of all strong references. */
    public synchronized void release() {
        mStrong.clear();
    }

    public synchronized void clear() {
        mStrong.clear();
        mWeak.clear();
    }

    private void trim(int size) {
        Iterator<Map.Entry<K, V>> it = mStrong.entrySet().iterator();
        while (mStrong.size() > size && it.hasNext()) {
            it.next();
            it.remove();
        }
    }
}
