package com.nordeto.innaalbumtop;

import android.widget.Toast;

final class Audio472455$19 implements Runnable {
	final Audio472455 this$0;

	Audio472455$19(Audio472455 audio472455) {
		this$0 = audio472455;
	}

	@Override
	public final void run() {
		// Only dialog 3 is dismissed. No track fields change.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
