/*
 * A playlist row asks this by key for the item's status and saved position, and listeners hear of
 * each change.
 */
package com.mivorio.dev137436.app252888;

/**
 * What a playlist needs of the audio cache to draw each row: the item's status and saved position.
 */
public interface CacheController {
    CacheItem.CacheStatus getStatus(String key);

    /** The saved playback position in ms, or a negative value for none. */
    int getDownloadProgress(String key);

    /** Told of every change to an item of the cache. */
    interface CacheStatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }
}
