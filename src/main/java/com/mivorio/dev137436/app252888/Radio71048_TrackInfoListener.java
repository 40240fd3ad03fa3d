/*
 * Takes the result of a track info lookup for one item and opens the track info dialog of the
 * Radio71048. Artist, album and year come from the result, and the title and description come from
 * the item.
 */
package com.mivorio.dev137436.app252888;

final class Radio71048_TrackInfoListener
	implements TrackInfoListener
{

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		radio.removeDialog(Radio71048.TRACK_INFO_PROGRESS_DIALOG_ID);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with only the item's title and description filled
		// in.
		if (trackInfo != null)
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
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
		radio.removeDialog(Radio71048.TRACK_INFO_DIALOG_ID);
		radio.showDialog(Radio71048.TRACK_INFO_DIALOG_ID);
	}

	private final Radio71048 radio;
	private final AudioItem item;

	Radio71048_TrackInfoListener(Radio71048 radio, AudioItem item)
	{
		super();
		this.radio = radio;
		this.item = item;
	}
}
