/*
 * Closes Podcast6930's status spinner and shows a long toast saying the track info could not be
 * fetched; the pending task and item fields are left as they are.
 */
package com.mivorio.dev137436.app252888;

import android.widget.Toast;

final class Podcast6930_TrackInfoFailure
  implements Runnable
{
  final Podcast6930 activity;

  Podcast6930_TrackInfoFailure(Podcast6930 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(Podcast6930.DIALOG_STATUS_SPINNER);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
