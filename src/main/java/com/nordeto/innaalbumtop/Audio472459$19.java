package com.nordeto.innaalbumtop;

import android.widget.Toast;

final class Audio472459$19
  implements Runnable
{

  Audio472459$19(Audio472459 audioactivity)
  {
    this$0 = audioactivity;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // Dialog 3 is removed first; 1 is Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }

  final Audio472459 this$0;
}
