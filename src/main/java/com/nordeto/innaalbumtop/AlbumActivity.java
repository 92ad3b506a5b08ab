/*
 * Shared base of the album screens: it builds a track list above an ad banner, asks the screen's
 * playlist manager service to load the saved playlist, and fills the list when the manager
 * broadcasts back. A PLAYLIST_NOT_LOADED broadcast starts an expansion from the album's string
 * arrays, while PLAYLIST_LOADED and PLAYLIST_EXPANDED both copy the manager's current playlist
 * into the list. Tapping a row shows dialog 3 and starts a Picker with the subclass's listener.
 * applyPickerResult routes a picker result to the subclass's helpers on the UI thread. Subclasses
 * supply the manager, the helpers and the six lines that showTrackInfo joins into dialog 2.
 */
package com.nordeto.innaalbumtop;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import ads.AdBanner;

/**
 * The part that the six album screens share. A screen lists its album's tracks from its own
 * playlist manager: it loads the saved playlist, else expands it from the album's string arrays
 * and saves it. Tapping a track shows dialog 3 while a picker reads the track's info, then dialog
 * 2 with what the screen's helpers set, or a toast when the track can't be read.
 */
abstract class AlbumActivity extends Activity {
    /**
     * Dialog ids for showDialog. onCreateDialog builds a dialog only for these two and hands any
     * other id to Activity.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Kept in the same order as trackTitles, because showTracks rebuilds both from one playlist,
     * so a tapped row's position indexes this list directly.
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    private ArrayAdapter<String> trackTitles;
    private AdBanner adBanner;
    /**
     * The picker started by the last tap, or null when there is none. dismissTrackInfoRequest
     * cancels it.
     */
    private Picker trackInfoRequest;
    /**
     * Text of dialog 2. It starts empty and is rebuilt by showTrackInfo, and onCreateDialog uses
     * it when it first builds that dialog.
     */
    private String trackInfoText = "";
    /**
     * Null until onCreateDialog builds dialog 2; after that, showTrackInfo updates its message in
     * place.
     */
    private AlertDialog trackInfoDialog;
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only NOT_LOADED starts an expansion. Any other action in the filter, LOADED or
            // EXPANDED, ends in showTracks, which reads the manager's current playlist.
            if ((managerPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                expandPlaylist();
            } else {
                showTracks();
            }
        }
    };

    // The screen's playlist manager and what it is called by
    abstract Class<? extends Service> managerClass();
    /**
     * Start of the manager's action and broadcast names: it is joined with
     * broadcast.PLAYLIST_LOADED and the like for the filter, and with action.EXPAND for the
     * expansion request.
     */
    abstract String managerPrefix();
    abstract Intent createLoadIntent(String fileName);
    abstract Playlist getCurrentPlaylist();
    abstract void setCurrentPlaylist(Playlist playlist);

    // The screen's own helpers
    abstract Picker.ResultListener createPickerListener(AudioItem item);
    abstract TrackInfoListener createTrackInfoListener(AudioItem item);
    abstract Runnable createNoTagDataTask(AudioItem item);
    abstract Runnable createErrorTask();

    // The lines of dialog 2, from the fields that the screen's helpers set
    abstract String[] trackInfoLines();

    /**
     * One file per screen class; for example, Audio471013 gives Audio471013.playlist. The same
     * name is used for the load and as the file the expansion is saved to.
     */
    String playlistFileName() {
        return getClass().getSimpleName() + ".playlist";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        trackTitles = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(trackTitles);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                requestTrackInfo(tracks.get(position));
            }
        });
        adBanner = new AdBanner(this);
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        // Height 0 with weight 1 lets the list take all the height that the banner leaves.
        screen.addView(list, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        screen.addView(adBanner);
        setContentView(screen);

        IntentFilter filter = new IntentFilter();
        filter.addAction(managerPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(managerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix() + "broadcast.PLAYLIST_EXPANDED");
        // Broadcasts that carry CATEGORY_DEFAULT match only a filter that lists it, since every
        // category of an intent must be in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load is started, so the manager's first broadcast cannot come
        // while no receiver is listening.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(createLoadIntent(playlistFileName()));
    }

    @Override
    protected void onDestroy() {
        // Unregistered here so manager broadcasts stop reaching a destroyed screen; then any
        // pending picker request is cancelled.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        dismissTrackInfoRequest();
        super.onDestroy();
    }

    // Sets a new playlist as the manager's current one and expands it from the album's arrays
    private void expandPlaylist() {
        Playlist playlist = new Playlist(getClass().getSimpleName(), getTitle().toString());
        playlist.title = playlist.name;
        // Set as current before the expansion starts, because showTracks reads the manager's
        // current playlist when EXPANDED comes back.
        setCurrentPlaylist(playlist);
        Intent intent = new Intent(managerPrefix() + "action.EXPAND", null, this, managerClass());
        // The extra keys are the same PlaylistManager names for every screen, while the action
        // uses this screen's prefix. The four ids name the album's track arrays, and FILENAME with
        // SAVE_AFTER_EXPANDING makes the manager store the result, so a later start finds it
        // through the load intent.
        intent.putExtra("com.nordeto.innaalbumtop.PlaylistManager.extra.FILES_RES_ID", R.array.track_files);
        intent.putExtra("com.nordeto.innaalbumtop.PlaylistManager.extra.TITLES_RES_ID", R.array.track_titles);
        intent.putExtra("com.nordeto.innaalbumtop.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.track_descriptions);
        intent.putExtra("com.nordeto.innaalbumtop.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.track_types);
        intent.putExtra("com.nordeto.innaalbumtop.PlaylistManager.extra.FILENAME", playlistFileName());
        intent.putExtra("com.nordeto.innaalbumtop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void showTracks() {
        Playlist playlist = getCurrentPlaylist();
        // A null current playlist leaves the list as it was.
        if (playlist == null) return;
        // Both lists are cleared and refilled together, so row positions keep matching tracks.
        tracks.clear();
        tracks.addAll(playlist.tracks);
        trackTitles.clear();
        for (AudioItem track : tracks) trackTitles.add(track.title);
    }

    void requestTrackInfo(AudioItem item) {
        showDialog(DIALOG_GETTING_TRACK_INFO);
        // Each tap replaces trackInfoRequest. An earlier request is not cancelled here, only by
        // dismissTrackInfoRequest.
        trackInfoRequest = Picker.start(item, createPickerListener(item));
    }

    // Runs the screen's helper for the picker's result on the UI thread
    void applyPickerResult(AudioItem item, final PickerResult result) {
        // Picker.OK hands result.trackInfo to the screen's TrackInfoListener, NO_TAG_DATA runs the
        // no-tag task for the item, and any other code runs the error task. runOnUiThread runs the
        // work at once when already on the UI thread and posts it otherwise, so this method may be
        // called from any thread.
        if (result.resultCode == Picker.OK) {
            // Created on the calling thread and captured as final by the posted Runnable.
            final TrackInfoListener listener = createTrackInfoListener(item);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onTrackInfo(result.trackInfo);
                }
            });
        } else if (result.resultCode == Picker.NO_TAG_DATA) {
            runOnUiThread(createNoTagDataTask(item));
        } else {
            runOnUiThread(createErrorTask());
        }
    }

    void dismissTrackInfoRequest() {
        // Calling it again with no request does nothing.
        if (trackInfoRequest != null) trackInfoRequest.cancel();
        trackInfoRequest = null;
    }

    // Prepares the text of dialog 2 from the fields that the helper set
    void showTrackInfo() {
        StringBuilder text = new StringBuilder();
        for (String line : trackInfoLines()) {
            // Null or empty lines are skipped and the rest are joined with newlines. For example,
            // title A, artist null and album B give A, a newline, then B.
            if (TextUtils.isEmpty(line)) continue;
            if (text.length() > 0) text.append('\n');
            text.append(line);
        }
        // Must run before dialog 2 is first shown, since onCreateDialog reads trackInfoText only
        // when it builds the dialog.
        trackInfoText = text.toString();
        // Dialog 2 is created once, then shown again with the text of each track.
        if (trackInfoDialog != null) trackInfoDialog.setMessage(trackInfoText);
    }

    void requestRenewAds() {
        // adBanner is set in onCreate, so this works only after onCreate has run.
        adBanner.loadAd();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_GETTING_TRACK_INFO) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            // Indeterminate, so it shows no amount of progress.
            dialog.setIndeterminate(true);
            return dialog;
        }
        if (id == DIALOG_TRACK_INFO) {
            trackInfoDialog = new AlertDialog.Builder(this).setMessage(trackInfoText)
                .setPositiveButton(android.R.string.ok, null).create();
            return trackInfoDialog;
        }
        // Any other id gets Activity's default handling.
        return super.onCreateDialog(id);
    }
}
