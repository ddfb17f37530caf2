/*
 * Contract for a key-value store of cached items, whose changes in state are reported to a
 * listener set through setListener.
 */
package com.mivorio.dev245803.app720197;

/**
 * Key-value store of cached items.
 */
public interface CacheStore {
    /**
     * Notified when the state of an item in the store changes.
     */
    interface Listener {
        /**
         * Receives the key of the changed item and its new cache state.
         */
        void onItemChanged(String key, CacheItem.CacheState type);
    }

    boolean contains(String key);

    void setListener(Listener listener);

    boolean isDownloaded(String key);

    void putInt(String key, int number);

    String getName();

    /**
     * Takes both a number and a cache state for one key, where putInt and putItem each take only
     * one.
     */
    void putTyped(String key, int number, CacheItem.CacheState downloadType);

    void putItem(String key, CacheItem.CacheState downloadType);

    void putString(String key, String value);

    void putBoolean(String key, boolean value);

    String getString(String key);

    int getInt(String key);

    String getUrl(String key);

    String getFileName(String key);

    CacheItem getItem(String key);

    CacheItem.CacheState getType(String key);
}
