/*
 * Forwards one item's stream figures to Podcast7916.showTrackInfo. On two error codes it stores
 * the stream URL in lastBadHtml. It never shows anything on error.
 */
package com.mivorio.dev137436.app252888;

final class Podcast7916_StreamStatsListener implements StreamMetadataTask.StreamListener {
    Podcast7916_StreamStatsListener(Podcast7916 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    final Podcast7916 podcast;
    final AudioItem item;

    @Override
    public final void onStats(ListenerStats listenerStats) {
        // The item held by the listener is the one the figures are shown for.
        this.podcast.showTrackInfo(this.item, listenerStats);
    }


    @Override
    public final void onError(String streamUrl, int code) {
        // Only codes -3 and -1 update lastBadHtml; any other error code is dropped.
        if (code != StreamMetadataTask.ERROR_BAD_FIGURES && code != StreamMetadataTask.ERROR_NOT_A_STATUS_PAGE) {
            return;
        }
        // Reached only for the two accepted codes; a later error overwrites the URL kept from an
        // earlier one.
        this.podcast.lastBadHtml = streamUrl;
    }
}
