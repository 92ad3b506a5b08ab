package com.nordeto.innaalbumtop;

/**
 * What a picker found for a track: Picker.OK with its info, Picker.NO_TAG_DATA, or
 * Picker.UNREADABLE.
 */
public class PickerResult {
    public final int resultCode;
    public final TrackInfo trackInfo;

    PickerResult(int resultCode, TrackInfo trackInfo) {
        this.resultCode = resultCode;
        this.trackInfo = trackInfo;
    }
}
