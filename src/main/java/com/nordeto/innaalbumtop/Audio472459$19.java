/*
 * Ends a track-info lookup that failed: the progress dialog is removed and a long toast is shown,
 * with no track-info dialog.
 */
package com.nordeto.innaalbumtop;

import android.widget.Toast;

final class Audio472459$19
  implements Runnable
{

  Audio472459$19(Audio472459 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(AlbumActivity.DIALOG_GETTING_TRACK_INFO);
    // Dialog 3 is removed first.
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  final Audio472459 activity;
}
