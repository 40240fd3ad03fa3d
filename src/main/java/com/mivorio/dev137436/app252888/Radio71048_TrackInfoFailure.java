package com.mivorio.dev137436.app252888;

import android.widget.Toast;

final class Radio71048_TrackInfoFailure
	implements Runnable
{

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG; dialog 3 is removed first.
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}

	private final Radio71048 radio;

	Radio71048_TrackInfoFailure(Radio71048 radio)
	{
		super();
		this.radio = radio;
	}
}
