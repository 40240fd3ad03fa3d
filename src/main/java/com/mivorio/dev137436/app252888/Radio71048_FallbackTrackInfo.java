/*
 * Fills the shared trackInfo fields of a Radio71048 from the item alone and opens its track info
 * dialog. Every detail field is set to an empty string, so nothing from an earlier track is left
 * behind.
 */
package com.mivorio.dev137436.app252888;

final class Radio71048_FallbackTrackInfo
	implements Runnable
{

	/**
	 * Same result as Radio71048_TrackInfoListener without track details: only title and
	 * description are filled, other fields empty.
	 */
	@Override
	public final void run()
	{
		radio.removeDialog(Radio71048.TRACK_INFO_PROGRESS_DIALOG_ID);
		radio.clearTrackInfo();
		radio.trackInfoScrollY = 0;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.showingTrackInfo = true;
		// Removing the dialog before showing it makes the activity build it again from the fields
		// just set, instead of reusing the last instance.
		radio.removeDialog(Radio71048.TRACK_INFO_DIALOG_ID);
		radio.showDialog(Radio71048.TRACK_INFO_DIALOG_ID);
	}

	private final Radio71048 radio;
	private final AudioItem item;

	Radio71048_FallbackTrackInfo(Radio71048 radio, AudioItem item)
	{
		super();
		this.radio = radio;
		this.item = item;
	}
}
