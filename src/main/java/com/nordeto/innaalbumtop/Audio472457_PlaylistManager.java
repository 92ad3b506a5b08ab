/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one intent at a
 * time. It reports each step twice: as a status name committed to shared preferences, which the
 * static helpers read from any component, and as a local broadcast. LOAD reads a file and, on
 * success, publishes the playlist in the static currentPlaylist. EXPAND and SAVE read that field,
 * so a LOAD or setCurrentPlaylist must come first. CANCEL is caught in onStartCommand on the main
 * thread, which flags the running loader and expander before the worker checks them.
 */
package com.nordeto.innaalbumtop;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472457_PlaylistManager extends IntentService
{
  protected static final String TAG = "Audio472457_PlaylistManager";
  /**
   * Set in onCreate, so it exists before any intent reaches onHandleIntent.
   */
  private android.support.v4.content.LocalBroadcastManager broadcaster;

  // playlist and playlist data associated data
  private static Playlist currentPlaylist = null;

  /**
   * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
   * hence volatile; replaced for each load and save.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;

  /**
   * Set only by a CANCEL in onStartCommand, and checked by the worker after loading and before
   * expanding.
   */
  private volatile boolean cancelled;

  /**
   * Copy of the last status passed to setStatus; broadcasts and onDestroy use it, while the static
   * helpers read the preferences copy.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio472457_PlaylistManager()
  {
    super(TAG);
  }


  /**
   * Passes a max age of 0, which turns off the staleness check in loadPlaylist, so the file is
   * loaded however old it is.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent loadPlaylistIntent = new Intent(PLAYLIST_ACTION_LOAD, null, context, Audio472457_PlaylistManager.class);
    loadPlaylistIntent.putExtra(PLAYLIST_EXTRA_FILENAME, fileName);
    loadPlaylistIntent.putExtra(PLAYLIST_EXTRA_MAX_AGE, 0L);
    return loadPlaylistIntent;
  }

  /**
   * Returns null when the file is missing, stale, failed, cancelled or unreadable; the status
   * tells which. On cancel the status is left as the caller set it; hasFailed is ERROR_LOADING.
   */
  private Playlist loadPlaylist(String fileName, long maxPlaylistAgeMillisec)
  {
    Playlist playlist = null;
    // Kept in the field so a CANCEL or onDestroy on the main thread can flag this load.
    loader = new Playlist.PlaylistLoader();
    if (loader != null)
    {
      try
      {
        // try to load the playlist from a file
        long now = System.currentTimeMillis();
        loader.load(this, fileName);

        if (loader.isCancelled() == false && loader.hasFailed() == false)
        {
          // Example: with a max age of 86,400,000 ms and a file stamped 90,000,000 ms before now,
          // age exceeds the limit and the result is STALE and null; a timestamp in the future
          // gives a negative age and is stale too.
          long age = now - loader.timestamp;
          // the file is too old
          if (maxPlaylistAgeMillisec > 0 &&
            (age < 0 || age > maxPlaylistAgeMillisec))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            playlist = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService gets the playlist here, before onHandleIntent stores it in
            // currentPlaylist and broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
          }
        }
        else if (loader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException e)
      {
        // FileNotFoundException is a subclass of IOException, so this catch must stay before the
        // next one to keep NOT_FOUND apart from ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;

  }

  /**
   * Returns UNKNOWN when no status was ever stored; a stored name that matches no PlaylistStatus
   * constant makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences settings = context.getSharedPreferences(PLAYLIST_PREFS_NAME, Context.MODE_PRIVATE);

    if (settings != null && settings.contains(STATUS_KEY))
    {
      String statusName = settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
      status = PlaylistStatus.valueOf(statusName);
    }
    return status;

  }

  public static String getActionPrefix() {
    return PLAYLIST_ACTION_PREFIX;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return (readStatus(context) == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus currentStatus = readStatus(context);
    return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus currentStatus = readStatus(context);

    return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // cancel the loader, unless we're in the middle of saving a file
    if (status != PlaylistStatus.SAVING)
    {
      if (loader != null)
      {
        // set the cancelled flags in the loader
        if (loader.isLoading() || loader.isSaving())
        {
          loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
        }
      }
    }
    if (expander != null)
    {
      if (expander.isPending() || expander.isRunning())
      {
        expander.cancel();
      }
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if (PLAYLIST_ACTION_LOAD.equals(action))
      {
        // Stored before the file is read, so isLoadingOrExpanding reports true for the whole load.
        setStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra(PLAYLIST_EXTRA_FILENAME);

        // Without the extra the limit is MAX_AGE_DEFAULT, one day; createLoadIntent sets 0.
        final long maxPlaylistAgeMillisec = intent.getLongExtra(PLAYLIST_EXTRA_MAX_AGE, MAX_AGE_DEFAULT);
        if (filename != null && !"".equals(filename))
        {
          final Playlist playlist = loadPlaylist(filename, maxPlaylistAgeMillisec);
          // Any of three flags counts as a cancel: the service flag from CANCEL, the loader's
          // mode, or a cancelled expander left from earlier work. A cancel wins even over a loaded
          // playlist, which is then neither stored nor announced.
          if (cancelled ||
            (loader !=null && loader.isCancelled()) ||
            (expander != null && expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else
          {
            if (playlist == null)
            {
              // The status extra lets receivers tell a stale, missing or failed file apart.
              final Intent messageIntent = new Intent();
              messageIntent.setAction(PLAYLIST_BROADCAST_NOT_LOADED);
              messageIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
              messageIntent.putExtra(PLAYLIST_BROADCAST_EXTRA_STATUS, this.status.name());
              messageIntent.putExtra(PLAYLIST_BROADCAST_EXTRA_FILENAME, filename);
              broadcaster.sendBroadcast(messageIntent);
            }
            else
            {
              if (playlist != null)
              {
                Intent messageIntent = new Intent();
                messageIntent.setAction(PLAYLIST_BROADCAST_LOADED);
                messageIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

                // Stored before the broadcast, so a receiver calling getCurrentPlaylist gets the
                // new playlist.
                Audio472457_PlaylistManager.currentPlaylist = playlist;

                messageIntent.putExtra(PLAYLIST_BROADCAST_EXTRA_FILENAME, filename);
                messageIntent.putExtra(PLAYLIST_BROADCAST_EXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(messageIntent);
              }
            }
          }
        }
        else
        {
          // A null or empty filename lands here; a null one is left out of the error broadcast.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if (PLAYLIST_ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);

        final Playlist playlistToExpand = currentPlaylist;
        if (playlistToExpand == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
        else
        {
          final String playlistId = playlistToExpand.id;

          // All four ids must be supplied: the default 0 names no resource, and getStringArray
          // throws Resources.NotFoundException for it.
          final int filesResId = intent.getIntExtra(PLAYLIST_EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(PLAYLIST_EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(PLAYLIST_EXTRA_TRACK_TYPES_RES_ID, 0);

          final String saveFilename = intent.getStringExtra(PLAYLIST_EXTRA_FILENAME);
          // Saving needs the flag and a filename other than the empty string; a null filename
          // passes this test and is rejected later by savePlaylist with ERROR_SAVING.
          final boolean save = ("".equals(saveFilename)) ? false : intent.getBooleanExtra(PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING, false);

          // create the playlist
          final Playlist playlist;
          // A CANCEL that arrived before this point skips the expansion and reports
          // CANCELLED_EXPANDING with the playlist id.
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistToExpand.id);
            playlist = null;
          }
          else if (playlistToExpand != null)
          {
            final Resources resources = getResources();
            if (resources != null)
            {
              // Stored in the field before expanding so onStartCommand or onDestroy can cancel it
              // while expand runs.
              expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
              if (expander != null)
              {
                final String[] files = resources.getStringArray(filesResId);
                final String[] titles = resources.getStringArray(titlesResId);
                final String[] descriptions = resources.getStringArray(descriptionsResId);
                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                // carry the details of the source playlist over to the expanded one
                final Playlist.PlaylistExpander currentExpander = expander;
                currentExpander.title = playlistToExpand.title;
                currentExpander.author = playlistToExpand.author;
                currentExpander.description = playlistToExpand.description;
                currentExpander.category = playlistToExpand.category;
                playlist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                playlist = null;
              }
            }
            else
            {
              playlist = null;
            }
          }
          else
          {
            playlist = null;
          }

          // the expansion may have been cancelled meanwhile
          if (expander !=null)
          {
            if (expander.isCancelled())
            {
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, playlistId);
              return;
            }
          }

          if (playlist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);

            // AudioService receives the expanded playlist, before currentPlaylist is replaced by
            // it.
            AudioService.onPlaylistExpanded(playlist);

            // notify listeners that the playlist is ready and save
            if (playlist != null)
            {
              Intent messageIntent = new Intent();
              messageIntent.setAction(PLAYLIST_BROADCAST_EXPANDED);
              messageIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

              // Replaced before the broadcast, as in the load path, so receivers read the expanded
              // playlist.
              Audio472457_PlaylistManager.currentPlaylist = playlist;
              messageIntent.putExtra(PLAYLIST_BROADCAST_EXTRA_PLAYLIST_ID, playlist.id);

              broadcaster.sendBroadcast(messageIntent);
            }

            if (save)
            {
              // Runs after the EXPANDED broadcast, so the status then moves on to SAVING and ends
              // at SAVED or ERROR_SAVING.
              savePlaylist(playlist, saveFilename);
            }
          }
          else if (!cancelled)
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
      }
      else if (PLAYLIST_ACTION_SAVE.equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        final Playlist playlist = currentPlaylist;
        savePlaylist(playlist, intent.getStringExtra(PLAYLIST_EXTRA_FILENAME));
      }
      else if (PLAYLIST_ACTION_CANCEL.equals(action))
      {
        // doesn't do anything, intercepted in start command
      }
    }
  }

  private void savePlaylist(Playlist playlist, String filename)
  {
    // A null playlist, or a null or empty filename, skips the write and falls through to
    // ERROR_SAVING and an error broadcast.
    if (playlist != null && filename != null && !"".equals(filename))
    {
      setStatus(PlaylistStatus.SAVING);

      // The saving loader replaces the field; onDestroy leaves it alone while the status is
      // SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null)
      {
        return;
      }
      try
      {
        loader.save(this, filename);

        setStatus(PlaylistStatus.SAVED);

        Intent messageIntent = new Intent();
        messageIntent.setAction(PLAYLIST_BROADCAST_SAVED);
        messageIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        // This key holds the same string as PLAYLIST_BROADCAST_EXTRA_FILENAME, so receivers read
        // the filename the same way for every broadcast.
        messageIntent.putExtra(PLAYLIST_EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(messageIntent);
        // The return skips the error report below; an IOException from save falls through to it.
        return;
      } catch (IOException e)
      {
        e.printStackTrace();
      }
    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }



  /**
   * Runs on the main thread before the intent is queued, so a CANCEL can reach work already
   * running on the worker; the CANCEL intent is still passed on and then ignored in
   * onHandleIntent.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent !=null)
    {
      final String action = intent.getAction();
      if (PLAYLIST_ACTION_CANCEL.equals(action))
      {
        // handled here instead of being queued, so that running work can be stopped
        cancelled = true;
        if (loader != null)
        {
          loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
        }
        if (expander != null)
        {
          expander.cancel();
        }
        stopSelf();
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * commit writes synchronously, so a readStatus from another component right after sees the new
   * value.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    SharedPreferences settings = getSharedPreferences(PLAYLIST_PREFS_NAME, Context.MODE_PRIVATE);
    if (settings !=null)
    {
      SharedPreferences.Editor editor = settings.edit();
      if (editor !=null)
      {
        editor.putString(STATUS_KEY, status.name());
        editor.commit();
      }
    }
  }

  /**
   * The status extra is the status the caller has just set; filename and playlist id are added
   * only when non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent messageIntent = new Intent();
    messageIntent.setAction(PLAYLIST_BROADCAST_ERROR);
    messageIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
    messageIntent.putExtra(PLAYLIST_BROADCAST_EXTRA_STATUS, this.status.name());
    if (filename != null)
    {
      messageIntent.putExtra(PLAYLIST_BROADCAST_EXTRA_FILENAME, filename);
    }
    if (playlistId !=null)
    {
      messageIntent.putExtra(PLAYLIST_BROADCAST_EXTRA_PLAYLIST_ID, playlistId);
    }

    broadcaster.sendBroadcast(messageIntent);

  }

  private static final String PLAYLIST_ACTION_PREFIX = "com.nordeto.innaalbumtop.Audio472457.PlaylistManager.";
  private static final String PLAYLIST_EXTRA_PREFIX = "com.nordeto.innaalbumtop.PlaylistManager.";
  private static final String PLAYLIST_ACTION_LOAD = PLAYLIST_ACTION_PREFIX + "action.LOAD";
  private static final String PLAYLIST_ACTION_EXPAND = PLAYLIST_ACTION_PREFIX + "action.EXPAND";
  private static final String PLAYLIST_ACTION_SAVE = PLAYLIST_ACTION_PREFIX + "action.SAVE";
  private static final String PLAYLIST_ACTION_CANCEL = PLAYLIST_ACTION_PREFIX + "action.CANCEL";

  private static final String PLAYLIST_BROADCAST_LOADED = PLAYLIST_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String PLAYLIST_BROADCAST_NOT_LOADED = PLAYLIST_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String PLAYLIST_BROADCAST_EXPANDED= PLAYLIST_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String PLAYLIST_BROADCAST_SAVED= PLAYLIST_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  private static final String PLAYLIST_BROADCAST_ERROR = PLAYLIST_ACTION_PREFIX + "broadcast.ERROR";

  public static final String PLAYLIST_EXTRA_FILENAME = PLAYLIST_EXTRA_PREFIX + "extra.FILENAME";
  public static final String PLAYLIST_EXTRA_MAX_AGE = PLAYLIST_EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
  private static final String PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

  private static final String PLAYLIST_EXTRA_FILES_RES_ID = PLAYLIST_EXTRA_PREFIX + "extra.FILES_RES_ID";
  private static final String PLAYLIST_EXTRA_TITLES_RES_ID = PLAYLIST_EXTRA_PREFIX + "extra.TITLES_RES_ID";
  private static final String PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  private static final String PLAYLIST_EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

  private static final String PLAYLIST_BROADCAST_EXTRA_FILENAME = PLAYLIST_EXTRA_PREFIX + "extra.FILENAME";
  private static final String PLAYLIST_BROADCAST_EXTRA_STATUS = PLAYLIST_EXTRA_PREFIX + "extra.STATUS";

  private static final String PLAYLIST_BROADCAST_EXTRA_PLAYLIST_ID = PLAYLIST_EXTRA_PREFIX + "extra.PLAYLIST_ID";

  public static final String PLAYLIST_PREFS_NAME = "com.nordeto.innaalbumtop.Audio472457.PlaylistManager";
  public static final String STATUS_KEY = "STATUS";

  /**
   * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; the int product fits before widening to long.
   */
  public static final long MAX_AGE_DEFAULT = 24 * 60 * 60 * 1000;
}
