/*
 * Ends a failed track info lookup: it closes the progress dialog and shows a long toast saying the
 * information could not be fetched.
 */
package com.mivorio.dev137436.app252888;

import android.widget.Toast;

final class Radio71048_TrackInfoFailure
	implements Runnable
{

	@Override
	public final void run()
	{
		radio.removeDialog(Radio71048.TRACK_INFO_PROGRESS_DIALOG_ID);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	private final Radio71048 radio;

	Radio71048_TrackInfoFailure(Radio71048 radio)
	{
		super();
		this.radio = radio;
	}
}
