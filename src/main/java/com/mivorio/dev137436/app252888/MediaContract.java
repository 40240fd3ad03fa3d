/*
 * Gives the authority and the content URI through which the YouTube screens reach MediaProvider.
 * The URI's path "media" is the one path MediaProvider's matcher accepts.
 */
package com.mivorio.dev137436.app252888;

import android.net.Uri;

/**
 * The videos that MediaProvider keeps for the YouTube screens. A row has the columns _id,
 * channel_id, video_id, title, description, pubdate, thumb, link and last_update.
 */
public final class MediaContract {
    public static final String AUTHORITY = "com.mivorio.dev137436.app252888.provider.Media";

    private MediaContract() {
    }

    /** The table of videos, one row per channel and video. */
    public static final class Media {
        /**
         * Matches only this exact path. A URI with an id appended fails MediaProvider's checkUri.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/media");

        private Media() {
        }
    }
}
