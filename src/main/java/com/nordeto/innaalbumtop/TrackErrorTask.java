/*
 * Closes the getting-track-info dialog on an Audio471013 and shows a long toast that track info is
 * unavailable.
 */
package com.nordeto.innaalbumtop;

import android.widget.Toast;

final class TrackErrorTask implements Runnable
{
	final Audio471013 audio;
	
	TrackErrorTask (Audio471013 audio)
	{
		this.audio = audio;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(AlbumActivity.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
