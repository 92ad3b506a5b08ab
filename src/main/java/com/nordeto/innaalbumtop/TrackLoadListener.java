/*
 * Passes picker results for one AudioItem to Audio471013.applyPickerResult.
 */
package com.nordeto.innaalbumtop;

final class TrackLoadListener implements Picker.ResultListener
{
	final Audio471013 audio;
	final AudioItem item;
	
	TrackLoadListener (Audio471013 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult (PickerResult result)
	{
		audio.applyPickerResult (item, result);
	}
	
	@Override
	public final void onStatus (String path, int error)
	{
		// Only NO_TAG_DATA and UNREADABLE record the failing path in errorFilePath; other codes
		// are ignored.
		switch (error)
		{
		
			case Picker.NO_TAG_DATA:
			case Picker.UNREADABLE:
			{
				audio.errorFilePath = path;
				return;
			}
		}
	}
}
