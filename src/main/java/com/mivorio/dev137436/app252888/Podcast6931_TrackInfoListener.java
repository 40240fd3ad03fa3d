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
        podcast.removeDialog(3);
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
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = this.item.description;

        podcast.trackInfoScrollY = 0;
        podcast.trackInfoShowing = true;

        podcast.removeDialog(2);
        podcast.showDialog(2);
	}
}
