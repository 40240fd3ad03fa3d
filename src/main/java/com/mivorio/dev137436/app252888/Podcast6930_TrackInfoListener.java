/*
 * Takes a TrackInfo lookup result for one item and shows it in Podcast6930's track info dialog. It
 * closes the spinner and clears the pending task and item. Title and description come from the
 * item, and artist, album and year from the result. The dialog is then rebuilt.
 */
package com.mivorio.dev137436.app252888;

final class Podcast6930_TrackInfoListener
  implements TrackInfoListener
{
  final Podcast6930 activity;
  final AudioItem item;

  Podcast6930_TrackInfoListener(Podcast6930 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(Podcast6930.DIALOG_STATUS_SPINNER);
    this.activity.currentMetadataTask = null;
    this.activity.pendingTrackItem = null;
    this.activity.trackInfoTitle = this.item.title;
    // A null result blanks artist, album and year, so values from an earlier track aren't shown.
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // The shoutcast text is always blanked on this path; nothing in TrackInfo feeds it.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.showingTrackInfo = true;
    this.activity.trackInfoScrollY = 0;
    // Discarding the cached dialog makes showDialog build it again from these fields.
    this.activity.removeDialog(Podcast6930.DIALOG_TRACK_INFO);
    this.activity.showDialog(Podcast6930.DIALOG_TRACK_INFO);
  }
}
