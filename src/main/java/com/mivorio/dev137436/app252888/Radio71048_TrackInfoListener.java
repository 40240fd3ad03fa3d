package com.mivorio.dev137436.app252888;

final class Radio71048_TrackInfoListener
	implements TrackInfoListener
{

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		if (trackinfo != null)
		{
			radio.trackInfoArtist = trackinfo.artist;
			radio.trackInfoAlbum = trackinfo.album;
			radio.trackInfoYear = trackinfo.year;
			radio.trackInfoShoutcast = "";
		} else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
			radio.trackInfoShoutcast = "";
		}
		radio.trackInfoDescription = item.description;
		radio.showingTrackInfo = true;
		radio.trackInfoScrollY = 0;
		radio.removeDialog(2);
		radio.showDialog(2);
	}

	private final Radio71048 radio;
	private final AudioItem item;

	Radio71048_TrackInfoListener(Radio71048 radio71048, AudioItem audioitem)
	{
		super();
		radio = radio71048;
		item = audioitem;
	}
}
