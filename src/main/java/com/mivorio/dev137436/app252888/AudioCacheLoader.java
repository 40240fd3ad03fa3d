/*
 * Runs as a background AudioCacheWorker, not in the foreground. work reads the named file into a
 * new map, registers that map and returns the answer name that the base class broadcasts.
 */
package com.mivorio.dev137436.app252888;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file (extra FILENAME) into a new map, registers it with AudioCacheService under
 * that name and broadcasts LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends AudioCacheWorker {
    public AudioCacheLoader() {
        super("AudioCacheLoader", false);
    }

    @Override
    String work(Intent request) throws IOException {
        String fileName = request.getStringExtra(EXTRA_FILENAME);
        try {
            AudioCacheService.registerCache(fileName, read(fileName));
        } catch (FileNotFoundException e) {
            return "FILE_NOT_FOUND";
        }
        return "LOADED";
    }
}
