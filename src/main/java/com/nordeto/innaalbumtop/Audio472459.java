/*
 * Binds AlbumActivity to Audio472459_PlaylistManager through that manager's static methods, and
 * creates four helpers, each given this screen and, except for the error task, the tapped track.
 * The fields are package-visible so those helpers can write them. Its playlist file is
 * Audio472459.playlist.
 */
package com.nordeto.innaalbumtop;

import android.app.Service;
import android.content.Intent;

/**
 * The album screen of Audio472459: its tracks come from Audio472459_PlaylistManager.
 */
public class Audio472459 extends AlbumActivity {
    // Written by the screen's helpers
    String statusMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    boolean trackInfoShown;

    @Override Class<? extends Service> managerClass() { return Audio472459_PlaylistManager.class; }
    @Override String managerPrefix() { return Audio472459_PlaylistManager.getActionPrefix(); }
    @Override Intent createLoadIntent(String fileName) { return Audio472459_PlaylistManager.createLoadIntent(this, fileName); }
    @Override Playlist getCurrentPlaylist() { return Audio472459_PlaylistManager.getCurrentPlaylist(); }
    @Override void setCurrentPlaylist(Playlist playlist) { Audio472459_PlaylistManager.setCurrentPlaylist(playlist); }

    @Override Picker.ResultListener createPickerListener(AudioItem item) { return new Audio472459$16(this, item); }
    @Override TrackInfoListener createTrackInfoListener(AudioItem item) { return new Audio472459$17(this, item); }
    @Override Runnable createNoTagDataTask(AudioItem item) { return new Audio472459$18(this, item); }
    @Override Runnable createErrorTask() { return new Audio472459$19(this); }

    /**
     * Six fields, in order title, artist, album, genre, comment, description; showTrackInfo drops
     * the null or empty ones, and only these fields reach dialog 2.
     */
    @Override String[] trackInfoLines() {
        return new String[] { infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription };
    }
}
