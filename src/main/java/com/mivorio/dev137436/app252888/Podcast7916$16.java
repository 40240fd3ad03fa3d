package com.mivorio.dev137436.app252888;

final class Podcast7916$16 implements TrackInfoListener {
    Podcast7916$16(Podcast7916 podcast7916, AudioItem audioItem) {
        this.podcast = podcast7916;
        this.item = audioItem;
    }

    final Podcast7916 podcast;
    final AudioItem item;

    /**
     * Removes dialog 3 and shows dialog 2 with the track's details. With no track info, artist,
     * album and year are set to empty strings so they are not left from an earlier track.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.podcast.removeDialog(3);
        Podcast7916.clearTrackInfo(this.podcast);
        this.podcast.trackTitle = this.item.title;
        if (trackInfo != null) {
            this.podcast.trackArtist = trackInfo.artist;
            this.podcast.trackAlbum = trackInfo.album;
            this.podcast.trackYear = trackInfo.year;
        } else {
            this.podcast.trackArtist = "";
            this.podcast.trackAlbum = "";
            this.podcast.trackYear = "";
        }
        this.podcast.trackShoutcast = "";
        this.podcast.trackDescription = this.item.description;
        Podcast7916.updateTrackInfoView(this.podcast);
        this.podcast.trackShowing = true;
        Podcast7916.prepareTrackInfoDialog(this.podcast);
        this.podcast.showDialog(2);
    }
}
