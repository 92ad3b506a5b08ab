/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps a status both in a volatile field and in private SharedPreferences so that other
 * components can read it through the static getStatus helpers. onHandleIntent picks a branch by
 * action: LOAD goes through loadPlaylist, EXPAND builds a new playlist from four string-array
 * resources and may then call savePlaylist, and SAVE calls savePlaylist on the static current
 * playlist. Each outcome goes out as a local broadcast carrying the status name, filename or
 * playlist id. A CANCEL intent is handled in onStartCommand, which sets the cancelled flag,
 * cancels any loader or expander and stops the service.
 */
package com.nordeto.innaalbumtop;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472461_PlaylistManager extends IntentService {
    private static final String PREFS_NAME =
            "com.nordeto.innaalbumtop.Audio472461.PlaylistManager";
    private static final String ACTION_PREFIX =
            "com.nordeto.innaalbumtop.Audio472461.PlaylistManager.";
    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";

    private static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String EXTRA_PREFIX =
            "com.nordeto.innaalbumtop.PlaylistManager.extra.";
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String PREFS_KEY_STATUS =
            "STATUS";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, which fits in an int before widening; it
     * applies only when a LOAD intent has no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

    /**
     * Mirrors the last value passed to setStatus; it is volatile because onDestroy and
     * onStartCommand run on the main thread while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, by a CANCEL intent, so any LOAD or EXPAND still queued on this
     * service instance also ends as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives a single service instance; it is replaced by a successful LOAD, a
     * successful EXPAND or setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    public static String getActionPrefix() { return ACTION_PREFIX; }
    public Audio472461_PlaylistManager() { super("Audio472461_PlaylistManager"); }

    /**
     * Returns UNKNOWN when the key was never written; otherwise the stored name, which setStatus
     * always writes as an enum name(), is turned back into the constant.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null && sp.contains(PREFS_KEY_STATUS)) {
            result = PlaylistStatus.valueOf(
                    sp.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Builds an explicit intent aimed at this service; LOAD intents built some other way without
     * the max-age extra get the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio472461_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * The field is updated first, then commit() writes the preference synchronously, so a
     * getStatus call made after this returns already sees the new value.
     */
    private void setStatus(PlaylistStatus s) {
        this.status = s;

        SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_STATUS, s.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * EXPANDING counts as loading here, and isSaving below counts it as saving too.
     */
    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus s = getStatus(wrapper);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus s = getStatus(wrapper);
        return s == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus s = getStatus(wrapper);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is not marked cancelled while the status is SAVING, so destroying the service
        // does not mark an in-progress save as cancelled.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isLoading() || loader.isSaving())) {
            loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) { i.putExtra(EXTRA_FILENAME, filename); }
        if (playlistId != null) { i.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Loads the file and then checks its age. Example: with maxAgeMillisecs 86,400,000 and a
     * stored timestamp 90,000,000 ms before now, the age exceeds the limit, so the status becomes
     * STALE and null is returned. A timestamp in the future gives a negative age and is also
     * STALE, and a max age of 0 accepts any age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (null == loader) { return result; }

        boolean fileExceptionOccurred = false,
                ioExceptionOccurred = false;

        try {
            // Taken before load so the age is measured from the moment the request started.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.hasFailed()) {
                long age = now - loader.timestamp;
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    result = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears about the new playlist before the caller sends the LOADED
                    // broadcast.
                    AudioService.onPlaylistLoaded(result);
                }
            } else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException fileNotFoundEx) {
            fileExceptionOccurred = true;
        } catch (IOException ioEx) {
            ioEx.printStackTrace();
            ioExceptionOccurred = true;
        }

        // If the loader is cancelled, no status is set here, the caller's LOADING remains, and
        // the result is null.
        if (fileExceptionOccurred) { setStatus(PlaylistStatus.NOT_FOUND); }
        else if (ioExceptionOccurred) { setStatus(PlaylistStatus.ERROR_LOADING); }

        return result;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise the
     * playlist is wrapped in a new loader stored in the field, the one onDestroy and a CANCEL
     * intent act on, and then saved.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (null == loader) { return; }

        boolean exceptionOccurred = false;
        try {
            loader.save(this, filename);
        } catch (IOException ioEx) {
            ioEx.printStackTrace();
            exceptionOccurred = true;
        }

        if (exceptionOccurred) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVED);
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_SAVED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(i);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) { return; }

        final String action = intent.getAction();

        // LOADING is set before the filename is checked, so isLoading reports true for the whole
        // request.
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMillisecs = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

            // Cancellation can come from the CANCEL flag or from the loader or expander having
            // been cancelled elsewhere, such as in onDestroy; both cases report CANCELLED_LOADING.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            } else if ((loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Status here is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
            if (playlist == null) {
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_STATUS, status.name());
                i.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(i);
                return;
            }

            if (playlist != null) {
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // The shared playlist is replaced only after a successful load, so failures leave
                // the previous one in place.
                currentPlaylist = playlist;
                i.putExtra(EXTRA_FILENAME, filename);
                i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(i);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Taking a local copy means that a setCurrentPlaylist call during expansion does not
            // change the source; pid keeps its id for the error broadcasts below.
            Playlist p = currentPlaylist;

            if (p == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String pid = p.id;

            int filesResId =
                    intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId =
                    intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename forces no save. A null filename still reads the flag, and if that
            // flag is true, savePlaylist then rejects the null name with ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename)
                    ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

            Playlist expandedPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, p.id);
                return;
            } else {
                Resources res = getResources();
                if (res != null) {
                    // The constructor takes only the id and name, so the other metadata is copied
                    // from the source playlist onto the expander before expand runs.
                    expander = new Playlist.PlaylistExpander(p.id, p.name);
                    if (expander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        Playlist.PlaylistExpander e = expander;
                        e.author = p.author;
                        e.genre = p.genre;
                        e.description = p.description;
                        e.coverArt = p.coverArt;
                        expandedPlaylist = e.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Cancellation is checked before the null result, so a cancelled expansion reports
            // CANCELLED_EXPANDING instead of ERROR_EXPANDING.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, pid);
                return;
            } else if (expandedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, pid);
                return;
            }

            // EXPANDED is set and AudioService is told before the broadcast; an optional save that
            // follows overwrites this status with SAVING and then SAVED or ERROR_SAVING.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);

            if (expandedPlaylist != null) {
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = expandedPlaylist;
                i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                broadcastManager.sendBroadcast(i);
            }

            if (saveAfterExpanding) { savePlaylist(expandedPlaylist, filename); }
        } else if (ACTION_SAVE.equals(action)) {
            // SAVING is set here before validation, and savePlaylist sets it again once the inputs
            // pass.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before an intent is queued, so CANCEL takes
        // effect while the worker is busy. The intent is still passed to super and later reaches
        // onHandleIntent, where no branch matches it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
