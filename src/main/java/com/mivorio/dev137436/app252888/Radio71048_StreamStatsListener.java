package com.mivorio.dev137436.app252888;

/**
 * Forwards stream stats for the captured item to the owning Radio71048, and remembers some error
 * responses.
 */
final class Radio71048_StreamStatsListener
	implements StreamMetadataTask.StreamListener
{

	@Override
	public final void onStats(ListenerStats listenerstats)
	{
		radio.showTrackInfo(item, listenerstats);
	}

	@Override
	public final void onError(String s, int i)
	{
		// remember the response only for these two error codes
		if (i == -3 || i == -1)
			radio.lastBadHtml = s;
		radio.clearTrackInfo();
		new Radio71048_TrackInfoFailure(radio).run();
	}

	private final Radio71048 radio;
	private final AudioItem item;

	Radio71048_StreamStatsListener(Radio71048 radio71048, AudioItem audioitem)
	{
		super();
		radio = radio71048;
		item = audioitem;
	}
}
