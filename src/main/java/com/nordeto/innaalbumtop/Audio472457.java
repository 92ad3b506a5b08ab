/*
 * Binds AlbumActivity to Audio472457_PlaylistManager through that manager's static methods, and
 * creates four helpers, each given this screen and, except for the error task, the tapped track.
 * The fields are package-visible so those helpers can write them. Its playlist file is
 * Audio472457.playlist.
 */
package com.nordeto.innaalbumtop;

import android.app.Service;
import android.content.Intent;

/**
 * The album screen of Audio472457: its tracks come from Audio472457_PlaylistManager.
 */
public class Audio472457 extends AlbumActivity {
    // Written by the screen's helpers
    String statusMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoNotes;
    String infoFileName;
    boolean showingTrackInfo;

    @Override Class<? extends Service> managerClass() { return Audio472457_PlaylistManager.class; }
    @Override String managerPrefix() { return Audio472457_PlaylistManager.getActionPrefix(); }
    @Override Intent createLoadIntent(String fileName) { return Audio472457_PlaylistManager.createLoadIntent(this, fileName); }
    @Override Playlist getCurrentPlaylist() { return Audio472457_PlaylistManager.getCurrentPlaylist(); }
    @Override void setCurrentPlaylist(Playlist playlist) { Audio472457_PlaylistManager.setCurrentPlaylist(playlist); }

    @Override Picker.ResultListener createPickerListener(AudioItem item) { return new Audio472457$16(this, item); }
    @Override TrackInfoListener createTrackInfoListener(AudioItem item) { return new Audio472457$17(this, item); }
    @Override Runnable createNoTagDataTask(AudioItem item) { return new Audio472457$18(this, item); }
    @Override Runnable createErrorTask() { return new Audio472457$19(this); }

    /**
     * Six fields, in order title, artist, album, genre, notes, file name; showTrackInfo drops the
     * null or empty ones, and only these fields reach dialog 2.
     */
    @Override String[] trackInfoLines() {
        return new String[] { infoTitle, infoArtist, infoAlbum, infoGenre, infoNotes, infoFileName };
    }
}
