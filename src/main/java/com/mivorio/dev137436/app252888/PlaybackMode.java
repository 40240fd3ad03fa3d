package com.mivorio.dev137436.app252888;

/**
 * How an episode that is not in the cache plays; stored by name as the DEFAULT_PLAY_MODE
 * preference.
 */
public enum PlaybackMode {
    /** Play it from its URL at once. */
    STREAM,
    /** Download it into the cache, then play the downloaded file. */
    DOWNLOAD
}
