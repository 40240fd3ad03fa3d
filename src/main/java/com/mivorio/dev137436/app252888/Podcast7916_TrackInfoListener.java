package com.mivorio.dev137436.app252888;

/**
 * Takes a TrackInfo lookup result for one item and shows it in Podcast7916's track info dialog. It
 * closes the getting-track-info dialog and calls clearTrackInfo. Title and description come from
 * the item, and artist, album and year from the result. updateTrackInfoView then refreshes the
 * view before the dialog is shown.
 */
final class Podcast7916_TrackInfoListener implements TrackInfoListener {
    Podcast7916_TrackInfoListener(Podcast7916 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    final Podcast7916 podcast;
    final AudioItem item;

    /**
     * Removes dialog 3 and shows dialog 2 with the track's details. With no track info, artist,
     * album and year are set to empty strings so they are not left from an earlier track.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.podcast.removeDialog(Podcast7916.DIALOG_GETTING_TRACK_INFO);
        // clearTrackInfo runs before the assignments below, so these are the values left in place.
        this.podcast.clearTrackInfo();
        this.podcast.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.podcast.trackInfoArtist = trackInfo.artist;
            this.podcast.trackInfoAlbum = trackInfo.album;
            this.podcast.trackInfoYear = trackInfo.year;
        } else {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }
        // The shoutcast text is blanked on every result; TrackInfo doesn't supply it.
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        // Runs after all text fields are set, so the view gets the new track's values.
        this.podcast.updateTrackInfoView();
        this.podcast.showingTrackInfo = true;
        this.podcast.trackInfoScrollY = 0;
        // No removeDialog comes before this call; the view was refreshed through
        // updateTrackInfoView instead.
        this.podcast.showDialog(Podcast7916.DIALOG_TRACK_INFO);
    }
}
