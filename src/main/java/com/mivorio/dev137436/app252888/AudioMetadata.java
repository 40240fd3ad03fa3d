/*
 * Filled in one step by readTags, which asks the retriever for four keys. extractMetadata returns
 * null for a missing key, so every field holds either a tag's text or null.
 */
package com.mivorio.dev137436.app252888;

import android.media.MediaMetadataRetriever;

/**
 * An audio file's tags; a null field is a tag the file does not have.
 */
public class AudioMetadata {

    public String title;
    public String artist;
    public String album;
    public String year;

    /** Reads the tags from a retriever that has its data source set. */
    void readTags(MediaMetadataRetriever retriever) {
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        // The year is kept as the tag's text, not as a number.
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
