/*
 * Receives the outcome of a StreamMetadataTask for one item on behalf of Podcast6930. Figures go
 * to showTrackInfo. Any error falls back to a dialog built from the item's own title and
 * description.
 */
package com.mivorio.dev137436.app252888;

final class Podcast6930_StreamStatsListener
  implements StreamMetadataTask.StreamListener
{
  final Podcast6930 activity;
  final AudioItem item;

  Podcast6930_StreamStatsListener(Podcast6930 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onStats(ListenerStats stats)
  {
    // The item travels with the listener, so the figures are shown for the item the task was
    // started for.
    this.activity.showTrackInfo(this.item, stats);
  }

  /**
   * The fallback runs synchronously inside this call, whatever the error code.
   */
  @Override
  public final void onError(String streamUrl, int code)
  {
    // Only these two codes keep the stream URL as lastBadHtml; other error codes are ignored.
    if ((code == StreamMetadataTask.ERROR_BAD_FIGURES) || (code == StreamMetadataTask.ERROR_NOT_A_STATUS_PAGE))
      this.activity.lastBadHtml = streamUrl;
    // Without the figures the dialog shows the item's title and description.
    new Podcast6930_FallbackTrackInfo(this.activity, this.item).run();
  }
}
