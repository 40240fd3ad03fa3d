/*
 * Fills Podcast6930's track info fields from the item alone and opens its track info dialog.
 * Before that it closes the status spinner and drops the pending metadata task and item. The
 * stream listener runs it on its error path.
 */
package com.mivorio.dev137436.app252888;

final class Podcast6930_FallbackTrackInfo
  implements Runnable
{
  final Podcast6930 activity;
  final AudioItem item;

  Podcast6930_FallbackTrackInfo(Podcast6930 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  /**
   * Fallback that shows only title and description. Other fields are cleared so values from a
   * previous track don't appear.
   */
  @Override
  public final void run()
  {
    this.activity.removeDialog(Podcast6930.DIALOG_STATUS_SPINNER);
    // Nulling the task and item marks that no lookup is pending any longer.
    this.activity.currentMetadataTask = null;
    this.activity.pendingTrackItem = null;
    // The scroll is reset so the new text opens at its top.
    this.activity.trackInfoScrollY = 0;
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.showingTrackInfo = true;
    // removeDialog discards the cached dialog, so showDialog builds it again from the fields set
    // above.
    this.activity.removeDialog(Podcast6930.DIALOG_TRACK_INFO);
    this.activity.showDialog(Podcast6930.DIALOG_TRACK_INFO);
  }
}
