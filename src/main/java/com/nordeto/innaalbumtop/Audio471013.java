/*
 * Binds AlbumActivity to Audio471013_PlaylistManager through that manager's static methods, and
 * creates four helpers, each given this screen and, except for the error task, the tapped track.
 * The fields are package-visible so those helpers can write them. Its playlist file is
 * Audio471013.playlist.
 */
package com.nordeto.innaalbumtop;

import android.app.Service;
import android.content.Intent;

/**
 * The album screen of Audio471013: its tracks come from Audio471013_PlaylistManager.
 */
public class Audio471013 extends AlbumActivity {
    // Written by the screen's helpers
    String errorFilePath;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    boolean trackInfoReady;

    @Override Class<? extends Service> managerClass() { return Audio471013_PlaylistManager.class; }
    @Override String managerPrefix() { return Audio471013_PlaylistManager.getActionPrefix(); }
    @Override Intent createLoadIntent(String fileName) { return Audio471013_PlaylistManager.createLoadIntent(this, fileName); }
    @Override Playlist getCurrentPlaylist() { return Audio471013_PlaylistManager.getCurrentPlaylist(); }
    @Override void setCurrentPlaylist(Playlist playlist) { Audio471013_PlaylistManager.setCurrentPlaylist(playlist); }

    @Override Picker.ResultListener createPickerListener(AudioItem item) { return new TrackLoadListener(this, item); }
    @Override TrackInfoListener createTrackInfoListener(AudioItem item) { return new TrackInfoApplier(this, item); }
    @Override Runnable createNoTagDataTask(AudioItem item) { return new TrackDisplayTask(this, item); }
    @Override Runnable createErrorTask() { return new TrackErrorTask(this); }

    /**
     * Six fields, in order title, artist, album, genre, comment, description; showTrackInfo drops
     * the null or empty ones, and only these fields reach dialog 2.
     */
    @Override String[] trackInfoLines() {
        return new String[] { infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription };
    }
}
