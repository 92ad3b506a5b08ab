package com.nordeto.innaalbumtop;

/**
 * Hears from the playlist managers. The app's playback is not part of this code: it keeps the
 * playlist it was last told of, whether loaded or expanded.
 */
final class AudioService {
    static volatile Playlist playlist;

    private AudioService() { }

    static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }
}
