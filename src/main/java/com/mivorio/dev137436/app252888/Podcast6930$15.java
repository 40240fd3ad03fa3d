package com.mivorio.dev137436.app252888;

final class Podcast6930$15
  implements StreamMetadataTask.StreamListener
{
  final Podcast6930 this$0;
  final AudioItem val$item;

  Podcast6930$15(Podcast6930 paramPodcast6930, AudioItem paramAudioItem)
  {
    this.this$0 = paramPodcast6930;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onStats(ListenerStats paramListenerStats)
  {
    this.this$0.showTrackInfo(this.val$item, paramListenerStats);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 keep the message as lastBadHtml; other error codes are ignored.
    if ((paramInt == -3) || (paramInt == -1))
      this.this$0.lastBadHtml = paramString;
    // Without the figures the dialog shows the item's title and description.
    new Podcast6930$17(this.this$0, this.val$item).run();
  }
}
