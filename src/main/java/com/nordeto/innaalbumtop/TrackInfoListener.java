package com.nordeto.innaalbumtop;

/**
 * Shows the track info that a picker found; null when there is none.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
