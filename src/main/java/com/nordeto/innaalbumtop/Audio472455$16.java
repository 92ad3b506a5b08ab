package com.nordeto.innaalbumtop;

final class Audio472455$16 implements Picker.ResultListener {
	final Audio472455 this$0;
	final AudioItem item;

	Audio472455$16(Audio472455 audio472455, AudioItem audioItem) {
		this$0 = audio472455;
		item = audioItem;
	}

	@Override
	public final void onResult(PickerResult result) {
		Audio472455.access$3300(this$0, item, result);
	}

	@Override
	public final void onStatus(String errorDetails, int resultCode) {
		// details are kept only for result codes -3 and -1
		if (resultCode == -3 || resultCode == -1) {
			this$0.lastErrorDetails = errorDetails;
		}
	}
}
