/*
 * Background service that loads, expands and saves a playlist, handling one queued intent at a
 * time on the IntentService worker thread and reporting each outcome through local broadcasts.
 * Every step writes a PlaylistStatus both to the status field and to a private SharedPreferences
 * file, so the static getStatus helpers can answer from any component even when the service is not
 * running. A successful load or expansion is kept in the static currentPlaylist, which EXPAND and
 * SAVE then read, so a LOAD or setCurrentPlaylist has to come first. CANCEL is handled on the main
 * thread in onStartCommand, where it reaches into the loader and expander that the worker is
 * using.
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

public class Audio472459_PlaylistManager
  extends IntentService {
  /**
   * Volatile because onStartCommand and onDestroy read these on the main thread while
   * onHandleIntent replaces them on the worker thread. The loader field is reused for both loading
   * and saving.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Static, so the playlist outlives this service instance. It is replaced only after a successful
   * load or expansion and is read by EXPAND and SAVE.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcaster;
  /**
   * Set by a CANCEL intent and never reset, so it affects every intent this instance handles
   * afterwards.
   */
  private volatile boolean cancelled;
  /**
   * In-memory copy of the last status written by setStatus. Broadcasts read it, so it must be set
   * before each broadcast.
   */
  private volatile PlaylistStatus status = null;

  public Audio472459_PlaylistManager() {
    super("Audio472459_PlaylistManager");
    this.status = PlaylistStatus.UNKNOWN;
  }

  public static String getActionPrefix() {
    return "com.nordeto.innaalbumtop.Audio472459.PlaylistManager.";
  }

  /**
   * A MAX_AGE of 0 turns off the staleness check in loadPlaylist, which needs a positive maxAge.
   * Without the extra, onHandleIntent would fall back to 86400000.
   */
  static Intent createLoadIntent(Context context, String fileName) {
    Intent intent = new Intent("com.nordeto.innaalbumtop.Audio472459.PlaylistManager.action.LOAD", null, context, Audio472459_PlaylistManager.class);
    intent.putExtra("com.nordeto.innaalbumtop.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.nordeto.innaalbumtop.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Reads the persisted status rather than the field, so it works from any Context while no
   * service instance is at hand. It returns UNKNOWN if nothing has been stored yet.
   */
  static PlaylistStatus getStatus(ContextWrapper wrapper) {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = wrapper.getSharedPreferences("com.nordeto.innaalbumtop.Audio472459.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return playlistStatus;
  }

  static boolean isExpanding(ContextWrapper wrapper) {
    return getStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
    PlaylistStatus playlistStatus = getStatus(wrapper);
    if ((playlistStatus != PlaylistStatus.LOADING) && (playlistStatus != PlaylistStatus.EXPANDING)) {
      return false;
    }
    return true;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  static boolean isSavingOrExpanding(ContextWrapper wrapper) {
    PlaylistStatus playlistStatus = getStatus(wrapper);
    if ((playlistStatus != PlaylistStatus.SAVING) && (playlistStatus != PlaylistStatus.EXPANDING)) {
      return false;
    }
    return true;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // The broadcaster must exist before onHandleIntent runs, since every outcome is reported
    // through it.
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // The loader is not switched to CANCELLED while the status is SAVING, so a save in progress keeps
    // its mode.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && (this.loader.isLoading() || this.loader.isSaving())) {
      this.loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // CANCEL is checked here, on the main thread, before super queues the intent. Left to
    // onHandleIntent, it would only be seen after the running load or expansion had finished.
    if ((intent != null) && ("com.nordeto.innaalbumtop.Audio472459.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      // The CANCEL intent is still passed on to super below, and onHandleIntent ignores it.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent serviceIntent) {
    if (serviceIntent != null) {
      String strAction = serviceIntent.getAction();
      String strFileName;
      long maxAge;
      if ("com.nordeto.innaalbumtop.Audio472459.PlaylistManager.action.LOAD".equals(strAction)) {
        // LOADING is persisted before the file name is checked, so getStatus reports the load
        // while it runs.
        setStatus(PlaylistStatus.LOADING);
        strFileName = serviceIntent.getStringExtra("com.nordeto.innaalbumtop.PlaylistManager.extra.FILENAME");
        maxAge = serviceIntent.getLongExtra("com.nordeto.innaalbumtop.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((strFileName == null) || ("".equals(strFileName))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(strFileName, null);
          return;
        }
        Intent intent;
        Playlist playlist = loadPlaylist(strFileName, maxAge);
        // Cancellation wins over the result, so even a loaded playlist is dropped. The expander
        // test also covers an expansion cancelled earlier in this same service instance.
        if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled()))) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(strFileName, null);
        } else if (playlist != null) {
          if (playlist != null) {
            intent = new Intent();
            intent.setAction("com.nordeto.innaalbumtop.Audio472459.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before the broadcast is sent, so receivers calling getCurrentPlaylist see the
            // new playlist.
            currentPlaylist = playlist;
            intent.putExtra("com.nordeto.innaalbumtop.PlaylistManager.extra.FILENAME", strFileName);
            intent.putExtra("com.nordeto.innaalbumtop.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcaster.sendBroadcast(intent);
          }
        } else {
           intent = new Intent();
          intent.setAction("com.nordeto.innaalbumtop.Audio472459.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          // Carries the status left by loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING.
          intent.putExtra("com.nordeto.innaalbumtop.PlaylistManager.extra.STATUS", this.status.name());
          intent.putExtra("com.nordeto.innaalbumtop.PlaylistManager.extra.FILENAME", strFileName);
          this.broadcaster.sendBroadcast(intent);
        }
      } else if ("com.nordeto.innaalbumtop.Audio472459.PlaylistManager.action.EXPAND".equals(strAction)) {
        Playlist expandedPlaylist = null;
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion works on whatever playlist is current at this moment.
        Playlist originalPlaylist = currentPlaylist;
        if ((originalPlaylist == null)) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String oldPlaylistId = originalPlaylist.id;
        // Each id names a string-array resource, and the four arrays are passed to expand in this
        // order.
        int filesResId = serviceIntent.getIntExtra("com.nordeto.innaalbumtop.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = serviceIntent.getIntExtra("com.nordeto.innaalbumtop.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = serviceIntent.getIntExtra("com.nordeto.innaalbumtop.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = serviceIntent.getIntExtra("com.nordeto.innaalbumtop.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        boolean saveAfter = false;
        String strSaveFileName = serviceIntent.getStringExtra("com.nordeto.innaalbumtop.PlaylistManager.extra.FILENAME");
        // a missing file name still requests the save, which then reports ERROR_SAVING
        if (!"".equals(strSaveFileName)) {
            saveAfter = serviceIntent.getBooleanExtra("com.nordeto.innaalbumtop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
        }
        if (this.cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, originalPlaylist.id);
        } else if (originalPlaylist != null) {
          Resources r = getResources();
          if (r != null) {
            // Stored in the field before expanding, so a CANCEL arriving during the expansion can
            // reach this expander.
            this.expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
            if(this.expander != null) {
                String[] files = r.getStringArray(filesResId);
                String[] titles = r.getStringArray(titlesResId);
                String[] descriptions = r.getStringArray(descriptionsResId);
                String[] trackTypes = r.getStringArray(trackTypesResId);
                Playlist.PlaylistExpander playlistExpander = this.expander;
                // carry the playing settings of the original playlist over to the expanded one
                playlistExpander.repeatMode = originalPlaylist.repeatMode;
                playlistExpander.startIndex = originalPlaylist.startIndex;
                playlistExpander.shuffleMode = originalPlaylist.shuffleMode;
                playlistExpander.startPosition = originalPlaylist.startPosition;
                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        // Checked after expand returns, so a cancelled expansion reports CANCELLED_EXPANDING with
        // the old id whatever expand produced.
        if ((this.expander != null) && (this.expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, oldPlaylistId);
        } else if (expandedPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService is told about the expanded playlist before currentPlaylist is replaced by
          // it.
          AudioService.onPlaylistExpanded(expandedPlaylist);
          if (expandedPlaylist != null) {
            Intent intent = new Intent();
            intent.setAction("com.nordeto.innaalbumtop.Audio472459.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expandedPlaylist;
            intent.putExtra("com.nordeto.innaalbumtop.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            this.broadcaster.sendBroadcast(intent);
          }
          // Saving starts only after currentPlaylist and the receivers have the expanded playlist,
          // and savePlaylist sends its own SAVED or error broadcast.
          if (saveAfter) {
            savePlaylist(expandedPlaylist, strSaveFileName);
          }
        } else if (!this.cancelled) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, oldPlaylistId);
        }
      } else if ("com.nordeto.innaalbumtop.Audio472459.PlaylistManager.action.SAVE"
                .equals(strAction)) {
              // savePlaylist writes SAVING again or ERROR_SAVING, so this first write only covers
              // the time before it runs.
              setStatus(PlaylistStatus.SAVING);
              savePlaylist(currentPlaylist, serviceIntent.getStringExtra("com.nordeto.innaalbumtop.PlaylistManager.extra.FILENAME"));
      } else if ("com.nordeto.innaalbumtop.Audio472459.PlaylistManager.action.CANCEL".equals(strAction));
    }
  }


  /**
   * Returns null when opening is cancelled or fails, the file is stale or not found, or reading
   * throws. Each case except cancellation sets its own status.
   */
  private Playlist loadPlaylist(String fileName, long maxAge) {
    Playlist playlist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null) {
      try {

         // The clock is read before loading, so the time spent reading the file does not add to
         // the age.
         long now = System.currentTimeMillis();
         this.loader.load(this, fileName);
         if ((this.loader.isCancelled()) || (this.loader.hasFailed())) {
          // A cancelled load sets no status here; onHandleIntent sees the cancellation and writes
          // CANCELLED_LOADING.
          if (this.loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
          return playlist;
        }

        // With maxAge 86400000 and timestamp 90000000 ms before now, age 90000000 exceeds maxAge
        // and the file is STALE.
        long age = now - this.loader.timestamp;
        // with a positive maxAge, files saved in the future or longer ago than maxAge are stale
        if ((maxAge > 0L) && ((age < 0L) || (age > maxAge))) {
          setStatus(PlaylistStatus.STALE);
          return null;
        }

        playlist = this.loader.createPlaylist(this);
         setStatus(PlaylistStatus.FRESH);
         // AudioService learns of the playlist here, before onHandleIntent makes it current and
         // broadcasts it.
         AudioService.onPlaylistLoaded(playlist);
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }


  /**
   * Writes the field first and then commits synchronously, so the broadcasts that follow and
   * getStatus callers on other threads both see the new value once this returns.
   */
  private void setStatus(PlaylistStatus newStatus) {
    this.status = newStatus;
    SharedPreferences prefs = getSharedPreferences("com.nordeto.innaalbumtop.Audio472459.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * Receivers get the current status name plus whichever of the file name and playlist id is
   * non-null, so callers must set the status first.
   */
  private void broadcastError(String fileName, String playlistId) {
    Intent intent = new Intent();
    intent.setAction("com.nordeto.innaalbumtop.Audio472459.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.nordeto.innaalbumtop.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null) {
      intent.putExtra("com.nordeto.innaalbumtop.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      intent.putExtra("com.nordeto.innaalbumtop.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcaster.sendBroadcast(intent);
  }

  private void savePlaylist(Playlist playlist, String fileName) {
    // Fails before any loader is created; for example, a SAVE with no current playlist gives
    // ERROR_SAVING.
    if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // Replaces the field so that a CANCEL during the save reaches this loader, while onDestroy
    // leaves it alone as long as the status is SAVING.
    this.loader = new Playlist.PlaylistLoader(playlist);
    if (this.loader != null) {
      try {
        this.loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("com.nordeto.innaalbumtop.Audio472459.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordeto.innaalbumtop.PlaylistManager.extra.FILENAME", fileName);
        this.broadcaster.sendBroadcast(intent);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
      }
    }
  }
}
