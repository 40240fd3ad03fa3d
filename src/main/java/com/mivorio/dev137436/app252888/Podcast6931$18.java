package com.mivorio.dev137436.app252888;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and tells the user with a long toast.
 */
final class Podcast6931$18 implements Runnable {
    final Podcast6931 podcast;

    Podcast6931$18(final Podcast6931 context) {
        this.podcast = context;
    }
	
	@Override
	public final void run() {
        podcast.removeDialog(3);

        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
