/*
 * Failure path of a track info request: it closes the waiting dialog and shows a long toast,
 * leaving the activity's track fields as they were.
 */
package com.nordeto.innaalbumtop;

import android.widget.Toast;

final class Audio472455$19 implements Runnable {
	final Audio472455 activity;

	Audio472455$19(Audio472455 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(AlbumActivity.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
