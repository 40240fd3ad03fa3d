/*
 * One of the listener forms StreamMetadataTask accepts; onPostExecute calls it with the parsed
 * stats, or with null.
 */
package com.mivorio.dev137436.app252888;

/**
 * Told, on the UI thread, what a live stream's status page says; null when it could not be read.
 */
public interface StreamMetadataListener {
    void onStreamMetadata(ListenerStats stats);
}
