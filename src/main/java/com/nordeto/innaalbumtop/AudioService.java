package com.nordeto.innaalbumtop;

/**
 * Hears from the playlist managers. The app's playback is not part of this code: it keeps the
 * playlist it was told was loaded, and lets go of it when that playlist is expanded.
 */
final class AudioService {
    static volatile Playlist loadedPlaylist;

    private AudioService() { }

    static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        if (loadedPlaylist == playlist) loadedPlaylist = null;
    }
}
