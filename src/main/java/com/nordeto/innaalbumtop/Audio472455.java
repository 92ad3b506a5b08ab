/*
 * Binds AlbumActivity to Audio472455_PlaylistManager through that manager's static methods, and
 * creates four helpers, each given this screen and, except for the error task, the tapped track.
 * The fields are package-visible so those helpers can write them. Its playlist file is
 * Audio472455.playlist.
 */
package com.nordeto.innaalbumtop;

import android.app.Service;
import android.content.Intent;

/**
 * The album screen of Audio472455: its tracks come from Audio472455_PlaylistManager.
 */
public class Audio472455 extends AlbumActivity {
    // Written by the screen's helpers
    String lastErrorDetails;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackUrl;
    boolean trackInfoShown;

    @Override Class<? extends Service> managerClass() { return Audio472455_PlaylistManager.class; }
    @Override String managerPrefix() { return Audio472455_PlaylistManager.getActionPrefix(); }
    @Override Intent createLoadIntent(String fileName) { return Audio472455_PlaylistManager.createLoadIntent(this, fileName); }
    @Override Playlist getCurrentPlaylist() { return Audio472455_PlaylistManager.getCurrentPlaylist(); }
    @Override void setCurrentPlaylist(Playlist playlist) { Audio472455_PlaylistManager.setCurrentPlaylist(playlist); }

    @Override Picker.ResultListener createPickerListener(AudioItem item) { return new Audio472455$16(this, item); }
    @Override TrackInfoListener createTrackInfoListener(AudioItem item) { return new Audio472455$17(this, item); }
    @Override Runnable createNoTagDataTask(AudioItem item) { return new Audio472455$18(this, item); }
    @Override Runnable createErrorTask() { return new Audio472455$19(this); }

    /**
     * Six fields, in order title, artist, album, genre, comment, url; showTrackInfo drops the null
     * or empty ones, and only these fields reach dialog 2.
     */
    @Override String[] trackInfoLines() {
        return new String[] { trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackUrl };
    }
}
