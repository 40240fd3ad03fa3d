/*
 * Receives the tags read from a file or an asset, in one call.
 */
package com.mivorio.dev137436.app252888;

/**
 * Told, on the UI thread, a file's or an asset's tags (the comment as its description); all null
 * when the file could not be read.
 */
public interface MetadataListener {
    void onMetadata(String title, String album, String artist, String year, String description);
}
