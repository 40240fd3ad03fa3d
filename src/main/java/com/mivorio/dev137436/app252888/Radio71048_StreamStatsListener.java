/*
 * Connects a StreamMetadataTask to a Radio71048 for one item. Figures go to showTrackInfo together
 * with that item. Any error clears the track info and runs Radio71048_TrackInfoFailure, which
 * closes the progress dialog and shows a toast.
 */
package com.mivorio.dev137436.app252888;

/**
 * Forwards stream stats for the captured item to the owning Radio71048, and remembers some error
 * responses.
 */
final class Radio71048_StreamStatsListener
	implements StreamMetadataTask.StreamListener
{

	@Override
	public final void onStats(ListenerStats stats)
	{
		radio.showTrackInfo(item, stats);
	}

	@Override
	public final void onError(String streamUrl, int code)
	{
		// remember the response only for these two error codes
		if (code == StreamMetadataTask.ERROR_BAD_FIGURES || code == StreamMetadataTask.ERROR_NOT_A_STATUS_PAGE)
			radio.lastBadHtml = streamUrl;
		// The track info is cleared for every error code, whether or not the response was
		// remembered above.
		radio.clearTrackInfo();
		new Radio71048_TrackInfoFailure(radio).run();
	}

	private final Radio71048 radio;
	private final AudioItem item;

	Radio71048_StreamStatsListener(Radio71048 radio, AudioItem item)
	{
		super();
		this.radio = radio;
		this.item = item;
	}
}
