/*
 * Declares the callback that gets one TrackInfo, or null for a source that could not be read.
 */
package com.mivorio.dev137436.app252888;

/**
 * Told, on the UI thread, a file's or an asset's tags and facts; null when it could not be read.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
