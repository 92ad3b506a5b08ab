package com.nordeto.innaalbumtop;

final class Audio472457$16
implements Picker.ResultListener {
	
	final Audio472457 activity;
	final AudioItem item;
	
	Audio472457$16(Audio472457 paramAudio472457, AudioItem paramAudioItem) {
		activity = paramAudio472457;
		item = paramAudioItem;
	}
	
	@Override
	public final void onResult(PickerResult paramPickerResult) {
		Audio472457.access$3300(activity, item, paramPickerResult);
	}
	
	@Override
	public final void onStatus(String paramString, int paramInt) {
		// Only these two codes store the message; every other status code is ignored.
		if (paramInt == -3 || paramInt == -1) {
			activity.statusMessage = paramString;
		}
	}
	
}
