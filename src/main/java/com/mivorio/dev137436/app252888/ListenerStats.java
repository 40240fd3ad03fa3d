/*
 * Holds the figures read from a stream's status page as immutable values. The listener counts, the
 * stream state and the bitrate are public final fields. The song title is behind a getter.
 */
package com.mivorio.dev137436.app252888;

/**
 * What a live stream's status page tells: the song on the air, the stream's state, its listeners
 * and its bitrate. The fields are in the page's order.
 */
public class ListenerStats {

    /**
     * Zero figures and an empty title. empty() hands out this same object every time, which is
     * what lets callers test it by identity.
     */
    private static final ListenerStats EMPTY = new ListenerStats(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** 0 when the stream is off the air. */
    public final int streamStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String songTitle;

    public ListenerStats(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
                         int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one shared instance that stands for "no figures"; callers compare it by identity. */
    public static ListenerStats empty() {
        return EMPTY;
    }

    /** The song on the air now; "" when the page names none. */
    public String getSongTitle() {
        return songTitle;
    }
}
