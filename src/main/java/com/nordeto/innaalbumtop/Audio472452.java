/*
 * Binds AlbumActivity to Audio472452_PlaylistManager through that manager's static methods, and
 * creates four helpers, each given this screen and, except for the error task, the tapped track.
 * The fields are package-visible so those helpers can write them. The name prefix comes from the
 * manager's getPrefix.
 */
package com.nordeto.innaalbumtop;

import android.app.Service;
import android.content.Intent;

/**
 * The album screen of Audio472452: its tracks come from Audio472452_PlaylistManager.
 */
public class Audio472452 extends AlbumActivity {
    // Written by the screen's helpers
    String errorFilePath;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    boolean trackInfoReady;

    @Override Class<? extends Service> managerClass() { return Audio472452_PlaylistManager.class; }
    @Override String managerPrefix() { return Audio472452_PlaylistManager.getPrefix(); }
    @Override Intent createLoadIntent(String fileName) { return Audio472452_PlaylistManager.createLoadIntent(this, fileName); }
    @Override Playlist getCurrentPlaylist() { return Audio472452_PlaylistManager.getCurrentPlaylist(); }
    @Override void setCurrentPlaylist(Playlist playlist) { Audio472452_PlaylistManager.setCurrentPlaylist(playlist); }

    @Override Picker.ResultListener createPickerListener(AudioItem item) { return new TrackLoadListener2(this, item); }
    @Override TrackInfoListener createTrackInfoListener(AudioItem item) { return new TrackInfoApplier2(this, item); }
    @Override Runnable createNoTagDataTask(AudioItem item) { return new TrackDisplayTask2(this, item); }
    @Override Runnable createErrorTask() { return new TrackErrorTask2(this); }

    /**
     * Six fields, in order title, artist, album, genre, comment, description; showTrackInfo drops
     * the null or empty ones, and only these fields reach dialog 2.
     */
    @Override String[] trackInfoLines() {
        return new String[] { infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription };
    }
}
