/*
 * Shows Podcast7916's track info dialog filled only from the item. It closes the
 * getting-track-info dialog, calls clearTrackInfo, sets the fields, updates the view and shows the
 * dialog.
 */
package com.mivorio.dev137436.app252888;

final class Podcast7916_FallbackTrackInfo implements Runnable {
    Podcast7916_FallbackTrackInfo(Podcast7916 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    final Podcast7916 podcast;
    final AudioItem item;

    /**
     * Shows dialog 2 with only the item's title and description, with the other fields empty. The
     * dialog is prepared before the fields are filled, the reverse of the track info listener.
     */
    @Override
    public final void run() {
        this.podcast.removeDialog(Podcast7916.DIALOG_GETTING_TRACK_INFO);
        // clearTrackInfo comes first, so the assignments below are the values left in place.
        this.podcast.clearTrackInfo();
        this.podcast.trackInfoScrollY = 0;
        this.podcast.trackInfoTitle = this.item.title;
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        // updateTrackInfoView runs after every field is set and before showDialog, so the view
        // reads the new values.
        this.podcast.updateTrackInfoView();
        this.podcast.showingTrackInfo = true;
        // No removeDialog comes before this call; the view is refreshed through
        // updateTrackInfoView instead.
        this.podcast.showDialog(Podcast7916.DIALOG_TRACK_INFO);
    }
   
}
