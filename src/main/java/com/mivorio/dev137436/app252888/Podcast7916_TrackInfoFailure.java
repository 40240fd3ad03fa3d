/*
 * Handles a failed Podcast7916 track info lookup. It closes the getting-track-info dialog and
 * shows a long toast, and calls neither clearTrackInfo nor showDialog.
 */
package com.mivorio.dev137436.app252888;

import android.widget.Toast;

final class Podcast7916_TrackInfoFailure implements Runnable {
    Podcast7916_TrackInfoFailure(Podcast7916 podcast) {
        this.podcast = podcast;
    }

    final Podcast7916 podcast;

    /**
     * Removes dialog 3 and tells the user track info could not be fetched.
     */
    @Override
    public final void run() {
        this.podcast.removeDialog(Podcast7916.DIALOG_GETTING_TRACK_INFO);
        // The activity serves as the toast's Context.
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
