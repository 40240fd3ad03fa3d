package com.mivorio.dev137436.app252888;

final class Podcast7916$17 implements Runnable {
    Podcast7916$17(Podcast7916 podcast7916, AudioItem audioItem) {
        this.podcast = podcast7916;
        this.item = audioItem;
    }

    final Podcast7916 podcast;
    final AudioItem item;

    /**
     * Shows dialog 2 with only the item's title and description, with the other fields empty. The
     * dialog is prepared before the fields are filled, the reverse of the track info listener.
     */
    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        Podcast7916.clearTrackInfo(this.podcast);
        Podcast7916.prepareTrackInfoDialog(this.podcast);
        this.podcast.trackTitle = this.item.title;
        this.podcast.trackArtist = "";
        this.podcast.trackAlbum = "";
        this.podcast.trackYear = "";
        this.podcast.trackShoutcast = "";
        this.podcast.trackDescription = this.item.description;
        Podcast7916.updateTrackInfoView(this.podcast);
        this.podcast.trackShowing = true;
        this.podcast.showDialog(2);
    }
   
}
