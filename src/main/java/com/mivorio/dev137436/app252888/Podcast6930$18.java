package com.mivorio.dev137436.app252888;

import android.widget.Toast;

final class Podcast6930$18
  implements Runnable
{
  final Podcast6930 this$0;

  Podcast6930$18(Podcast6930 paramPodcast6930)
  {
    this.this$0 = paramPodcast6930;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
