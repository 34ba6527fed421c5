/*
 * Caches string values by string key in a lazily created singleton, backed by a ConcurrentHashMap
 * so reads and writes may come from several threads.
 */
package com.ralverio.companionutil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** @hide */
public class CompanionUtilStoreBaseUrl {
    private static CompanionUtilStoreBaseUrl instance = null;

    private Map<String, String> cache = new ConcurrentHashMap<>();

    private CompanionUtilStoreBaseUrl() {}

    public static CompanionUtilStoreBaseUrl getInstance() {
        if (instance == null) {
            instance = new CompanionUtilStoreBaseUrl();
        }
        return instance;
    }

    /**
     * Replaces the map rather than emptying it, so later calls see an empty cache.
     */
    protected void clear() {
        cache = new ConcurrentHashMap<>();
    }

    public String getCache(String key) {
        return cache.get(key);
    }

    /**
     * A key never set reads back as null, and a null key or value throws NullPointerException
     * because ConcurrentHashMap allows neither.
     */
    public void setCache(String key, String value) {
        cache.put(key, value);
    }
}
