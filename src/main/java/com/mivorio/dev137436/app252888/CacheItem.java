/*
 * Holds one item's cache state as plain fields; being Serializable, it can be written out and read
 * back whole.
 */
package com.mivorio.dev137436.app252888;

import android.content.Context;

import java.io.Serializable;

/**
 * What the audio cache knows of one remote file: its status, whether the downloaded file is kept,
 * the name it is stored under and the playback position saved for it.
 */
public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Download and playback states of a cached item; the labels are R.array.cache_status_labels in this order. */
    public enum CacheStatus {
        /**
         * getLabel indexes the label array by ordinal, so adding or reordering constants needs the
         * same change in that array.
         */
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED;

        /** The status line's text for this status. */
        public String getLabel(Context context) {
            return context.getResources().getStringArray(R.array.cache_status_labels)[ordinal()];
        }
    }

    public CacheStatus status = CacheStatus.NONE;
    public boolean retained;
    public String fileName;
    /**
     * -1 marks no saved position.
     */
    int progress = -1;
    String tempPath;

    /** An item that stands for no entry. */
    static CacheItem empty() {
        return new CacheItem();
    }
}
