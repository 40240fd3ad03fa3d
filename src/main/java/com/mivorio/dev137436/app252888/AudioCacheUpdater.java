/*
 * A foreground worker that changes one item and saves it straight away.
 */
package com.mivorio.dev137436.app252888;

import android.content.Intent;

import java.io.IOException;

/**
 * Records a download that finished for a cache file other than the current one (action
 * SET_DOWNLOADED): marks KEY downloaded in the map of AUDIO_CACHE_FILENAME, registered or read
 * from its file, saves that file and broadcasts SAVED or ERROR.
 */
public class AudioCacheUpdater extends AudioCacheWorker {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater", true);
    }

    @Override
    String work(Intent request) throws IOException {
        // These two extras use their own names, not EXTRA_FILENAME.
        String fileName = request.getStringExtra("com.mivorio.dev137436.app252888.extra.AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra("com.mivorio.dev137436.app252888.extra.KEY");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        if (map == null) {
            // The map is taken from the registry first, then from the file, and a new empty map is
            // used when neither exists; registering it lets later requests for the same file share
            // it.
            map = getFileStreamPath(fileName).exists() ? read(fileName) : new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
            AudioCacheService.registerCache(fileName, map);
        }
        // Retained is set first so the item has a file to delete if it is evicted later; setStatus
        // tells a listener only if the registered map has one.
        map.setRetained(key, true);
        map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
        write(fileName, map);
        return "SAVED";
    }
}
