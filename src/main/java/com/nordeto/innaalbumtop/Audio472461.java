/*
 * Binds AlbumActivity to Audio472461_PlaylistManager through that manager's static methods, and
 * creates four helpers, each given this screen and, except for the error task, the tapped track.
 * The fields are package-visible so those helpers can write them. Its playlist file is
 * Audio472461.playlist.
 */
package com.nordeto.innaalbumtop;

import android.app.Service;
import android.content.Intent;

/**
 * The album screen of Audio472461: its tracks come from Audio472461_PlaylistManager.
 */
public class Audio472461 extends AlbumActivity {
    // Written by the screen's helpers
    String pickerMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoPath;
    boolean infoLoaded;

    @Override Class<? extends Service> managerClass() { return Audio472461_PlaylistManager.class; }
    @Override String managerPrefix() { return Audio472461_PlaylistManager.getActionPrefix(); }
    @Override Intent createLoadIntent(String fileName) { return Audio472461_PlaylistManager.createLoadIntent(this, fileName); }
    @Override Playlist getCurrentPlaylist() { return Audio472461_PlaylistManager.getCurrentPlaylist(); }
    @Override void setCurrentPlaylist(Playlist playlist) { Audio472461_PlaylistManager.setCurrentPlaylist(playlist); }

    @Override Picker.ResultListener createPickerListener(AudioItem item) { return new Audio472461$16(this, item); }
    @Override TrackInfoListener createTrackInfoListener(AudioItem item) { return new Audio472461$17(this, item); }
    @Override Runnable createNoTagDataTask(AudioItem item) { return new Audio472461$18(this, item); }
    @Override Runnable createErrorTask() { return new Audio472461$19(this); }

    /**
     * Six fields, in order title, artist, album, genre, comment, path; showTrackInfo drops the
     * null or empty ones, and only these fields reach dialog 2.
     */
    @Override String[] trackInfoLines() {
        return new String[] { infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath };
    }
}
