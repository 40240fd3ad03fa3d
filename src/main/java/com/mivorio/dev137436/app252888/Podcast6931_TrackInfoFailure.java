/*
 * Runnable for a failed Podcast6931 lookup. loadTask and pendingTrack are left set, so the pending
 * state survives the failure.
 */
package com.mivorio.dev137436.app252888;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and tells the user with a long toast.
 */
final class Podcast6931_TrackInfoFailure implements Runnable {
    final Podcast6931 podcast;

    Podcast6931_TrackInfoFailure(final Podcast6931 podcast) {
        this.podcast = podcast;
    }
	
	@Override
	public final void run() {
        podcast.removeDialog(Podcast6931.DIALOG_LOADING);

        // The activity serves as the toast's Context.
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
