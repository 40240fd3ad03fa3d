/*
 * Takes a TrackInfo lookup result for one item and shows it in Podcast6931's track info dialog. It
 * clears the loading dialog and the pending lookup state, fills the track info fields and then
 * rebuilds the dialog. Every field is reassigned, so nothing is carried over from the previous
 * track.
 */
package com.mivorio.dev137436.app252888;

final class Podcast6931_TrackInfoListener implements TrackInfoListener {
    final Podcast6931 podcast;
    final AudioItem item;

    Podcast6931_TrackInfoListener(final Podcast6931 podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
        // The loading dialog closes and the pending state is cleared before any field is set.
        podcast.removeDialog(Podcast6931.DIALOG_LOADING);
        podcast.loadTask = null;
        podcast.pendingTrack = null;

        podcast.trackInfoTitle = this.item.title;
        // With no track info, artist, album and year are blanked. Title and description always
        // come from the item.
        if (null != trackInfo) {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        } else {
        	podcast.trackInfoArtist = "";
        	podcast.trackInfoAlbum = "";
        	podcast.trackInfoYear = "";
        }
        // The shoutcast text is blanked on every result; TrackInfo doesn't supply it.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = this.item.description;

        // The scroll is reset so the dialog opens at the top of the new text.
        podcast.trackInfoScrollY = 0;
        podcast.trackInfoShowing = true;

        // Discarding the cached dialog makes showDialog build it again from these fields.
        podcast.removeDialog(Podcast6931.DIALOG_TRACK_INFO);
        podcast.showDialog(Podcast6931.DIALOG_TRACK_INFO);
	}
}
