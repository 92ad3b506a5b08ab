/*
 * Runnable that closes the activity's track-info waiting dialog and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.nordeto.innaalbumtop;

import android.widget.Toast;

final class Audio472461$19
  implements Runnable
{
  final Audio472461 activity;

  Audio472461$19(Audio472461 activity)
  {
    this.activity = activity;
  }

  @Override
  final public void run()
  {
    this.activity.removeDialog(AlbumActivity.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
