/*
 * A foreground worker that looks the map up by file name in AudioCacheService's registry and
 * serializes it over that file. Nothing registered under the name throws IOException, which the
 * base class answers with ERROR.
 */
package com.mivorio.dev137436.app252888;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under extra FILENAME to that file and
 * broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends AudioCacheWorker {
    public AudioCacheSaver() {
        super("AudioCacheSaver", true);
    }

    @Override
    String work(Intent request) throws IOException {
        String fileName = request.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        if (map == null) {
            throw new IOException("No cache registered as " + fileName);
        }
        // The map replaces the whole file, since write opens it in private mode.
        write(fileName, map);
        return "SAVED";
    }
}
