package com.jaldetor.pocketgrib.rangsgshhs;

import java.util.Hashtable;
import java.util.LinkedList;

/**
 * Map of at most maxSize entries that evicts in insertion order. get does not change that order.
 */
public class SimpleCache<S, T> {
    private LinkedList<S> list;
    private Hashtable<S, T> table;
    private long maxSize;

    public void clear() {
        list.clear();
        table.clear();
    }

    public Object put(S key, T value) {
        // When the cache is full, the oldest inserted key is removed before the new one is added.
        // Hashtable rejects null keys and values. A key already held keeps its place in the order.
        if (table.containsKey(key))
            return table.put(key, value);
        if (list.size() == maxSize)
            table.remove(list.removeFirst());
        list.add(key);
        return table.put(key, value);
    }
    public Object get(Object key) {
        return table.get(key);
    }
    public long size() {
        return list.size();
    }
    public long maxSize() {
        return maxSize;
    }

    SimpleCache() {
        list = new LinkedList<S>();
        table = new Hashtable<S, T>(64);
        maxSize = 64;
    }
    public SimpleCache(int maxSize) {
        list = new LinkedList<S>();
        table = new Hashtable<S, T>(maxSize);
        this.maxSize = maxSize;
    }
}
