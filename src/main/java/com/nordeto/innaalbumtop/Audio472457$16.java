/*
 * Passes picker callbacks for one audio item back to the activity, which applies each result to
 * that item.
 */
package com.nordeto.innaalbumtop;

final class Audio472457$16
implements Picker.ResultListener {
	
	final Audio472457 activity;
	final AudioItem item;
	
	Audio472457$16(Audio472457 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onResult(PickerResult result) {
		activity.applyPickerResult(item, result);
	}
	
	@Override
	public final void onStatus(String message, int code) {
		// Other status codes leave the message unchanged.
		if (code == Picker.NO_TAG_DATA || code == Picker.UNREADABLE) {
			activity.statusMessage = message;
		}
	}
	
}
