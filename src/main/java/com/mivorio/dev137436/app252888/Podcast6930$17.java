package com.mivorio.dev137436.app252888;

final class Podcast6930$17
  implements Runnable
{
  final Podcast6930 this$0;
  final AudioItem val$item;

  Podcast6930$17(Podcast6930 paramPodcast6930, AudioItem paramAudioItem)
  {
    this.this$0 = paramPodcast6930;
    this.val$item = paramAudioItem;
  }

  /**
   * Fallback that shows only title and description. Other fields are cleared so values from a
   * previous track don't appear.
   */
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.currentMetadataTask = null;
    this.this$0.pendingTrackItem = null;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.showingTrackInfo = true;
    this.this$0.removeDialog(2);
    this.this$0.showDialog(2);
  }
}
