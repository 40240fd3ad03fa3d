/*
 * Runnable that Podcast6931 uses to show track details from the item alone. It first closes the
 * loading dialog and clears the pending loadTask and pendingTrack.
 */
package com.mivorio.dev137436.app252888;

/**
 * Shows track details without fetched info: only the item's title and description are filled, and
 * every other field is blank.
 */
final class Podcast6931_FallbackTrackInfo implements Runnable {
    final Podcast6931 podcast;
    final AudioItem item;

    Podcast6931_FallbackTrackInfo(final Podcast6931 podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }
	
	@Override
	public final void run() {
        podcast.removeDialog(Podcast6931.DIALOG_LOADING);

        // Nulling these marks that no lookup is pending any longer.
        podcast.loadTask = null;
        podcast.pendingTrack = null;

        podcast.trackInfoTitle = this.item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = this.item.description;

        // The scroll is reset so the new text opens at its top.
        podcast.trackInfoScrollY = 0;
        podcast.trackInfoShowing = true;

        // removeDialog drops the cached dialog, so showDialog builds it again from the fields just
        // set.
        podcast.removeDialog(Podcast6931.DIALOG_TRACK_INFO);
        podcast.showDialog(Podcast6931.DIALOG_TRACK_INFO);
	}
}
