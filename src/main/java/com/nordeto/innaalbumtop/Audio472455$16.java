/*
 * Passes picker results for one audio item to the owning activity. On a status callback, it stores
 * the error details in the activity only for the NO_TAG_DATA and UNREADABLE codes.
 */
package com.nordeto.innaalbumtop;

final class Audio472455$16 implements Picker.ResultListener {
	final Audio472455 activity;
	final AudioItem item;

	Audio472455$16(Audio472455 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(PickerResult result) {
		activity.applyPickerResult(item, result);
	}

	@Override
	public final void onStatus(String errorDetails, int resultCode) {
		// details are kept only for result codes -3 and -1
		if (resultCode == Picker.NO_TAG_DATA || resultCode == Picker.UNREADABLE) {
			activity.lastErrorDetails = errorDetails;
		}
	}
}
