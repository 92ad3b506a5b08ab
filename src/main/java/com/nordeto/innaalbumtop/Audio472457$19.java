/*
 * Closes the progress dialog and shows a long toast saying track info could not be fetched.
 */
package com.nordeto.innaalbumtop;

import android.widget.Toast;

final class Audio472457$19
implements Runnable {
	
	final Audio472457 activity;
	
	Audio472457$19(Audio472457 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(AlbumActivity.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
