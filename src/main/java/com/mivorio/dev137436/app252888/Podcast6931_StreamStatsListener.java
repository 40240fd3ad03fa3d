/*
 * Passes a StreamMetadataTask's figures for one item to Podcast6931.showTrackInfo. On error it
 * only records the stream URL, and only for two codes. It neither closes the loading dialog nor
 * shows anything then.
 */
package com.mivorio.dev137436.app252888;

final class Podcast6931_StreamStatsListener implements StreamMetadataTask.StreamListener {
	final Podcast6931 podcast;
	final AudioItem item;

	Podcast6931_StreamStatsListener(final Podcast6931 podcast, final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onStats(ListenerStats listenerStats) {
		podcast.showTrackInfo(item, listenerStats);
	}

	@Override
	public final void onError(String streamUrl, int code) {
		// Only codes -3 and -1 record the stream URL in lastBadHtml; other error codes are
		// ignored.
		if ((code == StreamMetadataTask.ERROR_BAD_FIGURES) || (code == StreamMetadataTask.ERROR_NOT_A_STATUS_PAGE)) {
			// A later matching error overwrites the URL kept from an earlier one.
			podcast.lastBadHtml = streamUrl;
		}
	}
}
