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

// A background service that loads, expands and saves playlists.
public class Audio472455_PlaylistManager extends IntentService {

	/**
	 * Volatile because onStartCommand() and onDestroy() run on the main thread while
	 * onHandleIntent() runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// the playlist that is currently loaded
	private static Playlist currentPlaylist;
	
	// the object that loads the playlist from disk and saves it back
	private volatile Playlist.PlaylistLoader loader;
	
	// the object that expands the playlist
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set on the main thread by a cancel request and read by the worker; nothing here sets it back
	 * to false, so it stays set for this service instance.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;
	
	// ===========================================================
	// Public API
	// ===========================================================

	private static final String ACTION_LOAD = "com.nordeto.innaalbumtop.Audio472455.PlaylistManager.action.LOAD";
	/**
	 * Builds an explicit intent for this service, so only this class receives it.
	 */
	static Intent createLoadIntent(Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio472455_PlaylistManager.class);
		intent.putExtra(Extras.FILENAME, filename);
		
		// a maximum age of 0 means the saved playlist never counts as stale
		intent.putExtra(Extras.MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	private static final String ACTION_EXPAND = "com.nordeto.innaalbumtop.Audio472455.PlaylistManager.action.EXPAND";

	private static final String ACTION_SAVE = "com.nordeto.innaalbumtop.Audio472455.PlaylistManager.action.SAVE";

	private static final String ACTION_CANCEL = "com.nordeto.innaalbumtop.Audio472455.PlaylistManager.action.CANCEL";

	private static final String ACTION_PLAYLIST_LOADED = "com.nordeto.innaalbumtop.Audio472455.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.nordeto.innaalbumtop.Audio472455.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	private static final String ACTION_PLAYLIST_EXPANDED = "com.nordeto.innaalbumtop.Audio472455.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	private static final String ACTION_PLAYLIST_SAVED = "com.nordeto.innaalbumtop.Audio472455.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	private static final String ACTION_ERROR = "com.nordeto.innaalbumtop.Audio472455.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Every action constant starts with this, e.g. ACTION_ERROR is getActionPrefix() +
	 * "broadcast.ERROR".
	 */
	public static final String getActionPrefix() {
		return PREFIX + ".";
	}

	// prefix of broadcast intent actions and name of the status preferences
	private static final String PREFIX = "com.nordeto.innaalbumtop.Audio472455.PlaylistManager";

	// prefix of intent extras
	private static final String EXTRA_PREFIX = "com.nordeto.innaalbumtop.PlaylistManager";

	// preferences key of the persisted status
	private static final String PREFS_KEY_STATUS = "STATUS";

	public static class Extras {

		// action extras
		public static final String FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
		public static final String TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
		public static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
		public static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
		public static final String FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
		public static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
		public static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

		// broadcast extras
		public static final String PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
		public static final String STATUS = EXTRA_PREFIX + ".extra.STATUS";	// the status of the service (will correspond to PlaylistStatus)
	}

	// ===========================================================
	// General
	// ===========================================================
	
	private static final long INTERVAL_DEFAULT = 86400000L;
	
	/**
	 * Returns a playlist only when loading succeeds and the file is fresh enough; if the loader is
	 * cancelled, status stays LOADING, and if it fails without an exception, it is ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long pntIntervalMillisecs) {
		Playlist playlist = null;

		// Kept in a field so onStartCommand() and onDestroy() can cancel it from the main thread.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// measure the age of the file
				final long hlrCurrentTimeMillisecs = System.currentTimeMillis();
				// The time is read before loading, so time spent loading does not add to the
				// file's age.
				loader.load(this, filename);
				if (loader.isCancelled()) {
					// we were cancelled...
				} else if (loader.hasFailed()) {
					// loading failed
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					final long hlrLastModifiedMillisecs = loader.timestamp;
					final long hlrDeltaMillisecs = hlrCurrentTimeMillisecs - hlrLastModifiedMillisecs;
					// A max age of zero or less accepts any age. With a max age of 86400000, a
					// file modified 3600000 ms ago is fresh, while a negative delta (a
					// modification time in the future) is stale.
					if (pntIntervalMillisecs <= 0 || (hlrDeltaMillisecs >= 0 && hlrDeltaMillisecs <= pntIntervalMillisecs)) {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (final FileNotFoundException e) {
				// Must come before the IOException catch, because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	
	// returns true if this playlist manager is currently expanding files, false
	// otherwise.
	static final boolean isExpanding(ContextWrapper context) {
		// Reads the persisted status, so the answer is still available after the service stops.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	// returns true if this playlist manager is currently loading or
	// expanding files, false otherwise.
	static final boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus parStatus;

		parStatus = readStatus(context);
		return parStatus == PlaylistStatus.LOADING || parStatus == PlaylistStatus.EXPANDING;
	}
	
	// returns true if the playlist manager is currently saving or expanding files,
	// false otherwise
	static final boolean isSavingOrExpanding(ContextWrapper context) {		
		final PlaylistStatus parStatus = readStatus(context);
		return parStatus == PlaylistStatus.SAVING || parStatus == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored yet. valueOf() throws if the stored name is no longer
	 * a PlaylistStatus constant, so renaming constants breaks values already stored.
	 */
	static final PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus rvStatus;
		final SharedPreferences hlrSharedPreferences = context.getSharedPreferences(PREFIX, Context.MODE_PRIVATE);

		rvStatus = PlaylistStatus.UNKNOWN;
		if (hlrSharedPreferences != null && hlrSharedPreferences.contains(PREFS_KEY_STATUS)) {
			rvStatus = PlaylistStatus.valueOf(hlrSharedPreferences.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return rvStatus;
	}
	
	/**
	 * Static, so the playlist outlives the service instance; it is written on the worker thread.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}
	
	// ===========================================================
	// Threading
	// ===========================================================

	public Audio472455_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio472455_PlaylistManager");
	}
	
	// It's not clear exactly how clever this onDestroy() method needs to
	// be.
	@Override
	public void onDestroy() {
		// Cancel any load operation that is currently in progress,
		// unless we're saving (that should happen regardless...)
		if (status != PlaylistStatus.SAVING) {
			// Loads are cancelled only when not saving, so a save that is under way is allowed to
			// finish.
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
			}		
		}

		// Cancel any expansion operation that is currently in progress
		if (expander != null) {
			if (expander.isRunning()) {
				expander.cancel();
			} else if (expander.isPending()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	/**
	 * Runs on the worker thread and handles one intent at a time, in arrival order.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		String parFilename;
		Playlist parPlaylist;

		if (intent != null) {
			final String parAction = intent.getAction();
			Intent broadcast;

			if (ACTION_LOAD.equals(parAction)) {
				// Set before the filename is checked, so status readers see LOADING from the
				// start.
				setStatus(PlaylistStatus.LOADING);

				// parse the filename
				parFilename = intent.getStringExtra(Extras.FILENAME);

				// parse the max age
				long parMaxAge = intent.getLongExtra(Extras.MAX_AGE_MILLISECS, INTERVAL_DEFAULT);

				// A null or empty filename is reported as ERROR_LOADING. broadcastError() leaves
				// out a null filename.
				if (parFilename == null || "".equals(parFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(parFilename, null);
				} else {
					parPlaylist = this.loadPlaylist(parFilename, parMaxAge);

					// Checked before the result, so a cancelled load reports CANCELLED_LOADING
					// even if a playlist came back.
					if (cancelled || 
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(parFilename, null);
					} else if (parPlaylist != null) {
						// broadcast success
						if (parPlaylist != null) {
							broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// The current playlist is replaced only on a successful load.
							currentPlaylist = parPlaylist;

							broadcast.putExtra(Extras.FILENAME, parFilename);
							broadcast.putExtra(Extras.PLAYLIST_ID, parPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						// broadcast failure
						broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
						broadcast.putExtra(Extras.STATUS, status.name());
						broadcast.putExtra(Extras.FILENAME, parFilename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(parAction)) {
				setStatus(PlaylistStatus.EXPANDING);

				parPlaylist = currentPlaylist;
				if (parPlaylist != null) {
					// Kept because parPlaylist is reassigned to the expanded result. The error
					// broadcasts use the old id.
					final String hrcOldPlaylistId = parPlaylist.id;
					
					// get resource paths from intent
					final int parFilesResId = intent.getIntExtra(Extras.FILES_RES_ID, 0);
					final int parTitlesResId = intent.getIntExtra(Extras.TITLES_RES_ID, 0);
					final int parDescriptionsResId = intent.getIntExtra(Extras.DESCRIPTIONS_RES_ID, 0);
					final int parTrackTypesResId = intent.getIntExtra(Extras.TRACK_TYPES_RES_ID, 0);
					parFilename = intent.getStringExtra(Extras.FILENAME);
	
					// should we save the playlist after it has been expanded?
					final boolean pntSave = (!"".equals(parFilename)) && intent.getBooleanExtra(Extras.SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, parPlaylist.id);
						
						parPlaylist = null;
					} else if (parPlaylist != null) {
						final Resources hlrResources = getResources();
						if (hlrResources != null) {
							// repurpose the playlist to create a new playlist with expanded
							// content.			
							expander = new Playlist.PlaylistExpander(parPlaylist.id, parPlaylist.name);
							if (expander != null) {
								// get playlist details from resources
								final String[] hlrFiles = hlrResources.getStringArray(parFilesResId);
								final String[] hlrTitles = hlrResources.getStringArray(parTitlesResId);
								final String[] hlrDescriptions = hlrResources.getStringArray(parDescriptionsResId);
								final String[] hlrTrackTypes = hlrResources.getStringArray(parTrackTypesResId);
								
								// The expanded playlist keeps the old playlist's version, title,
								// description and style.
								expander.version = parPlaylist.version;
								expander.title = parPlaylist.title;
								expander.description = parPlaylist.description;
								expander.style = parPlaylist.style;
								
								// expand the playlist from the resource arrays
								parPlaylist = expander.expand(hlrFiles, hlrTitles, hlrDescriptions, hlrTrackTypes).build();
							} else {
								parPlaylist = null;
							}
						} else {
							parPlaylist = null;
						}
					}

					// user or system may have cancelled expansion
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, hrcOldPlaylistId);
					} else if (parPlaylist != null) {
						// broadcast and (possible) save
						setStatus(PlaylistStatus.EXPANDED);
						
						// Receives the expanded playlist.
						AudioService.onPlaylistExpanded(parPlaylist);
						
						// broadcast that the playlist was expanded
						if (parPlaylist != null) {
							broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// Replaced before the broadcast is sent, so receivers calling
							// getCurrentPlaylist() get the expanded playlist.
							currentPlaylist = parPlaylist;

							broadcast.putExtra(Extras.PLAYLIST_ID, parPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						
						// save the playlist (if the caller wishes it)
						if (pntSave) {
							// Status then moves from EXPANDED to SAVING, and then to SAVED or
							// ERROR_SAVING.
							savePlaylist(parPlaylist, parFilename);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, hrcOldPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(parAction)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or a missing filename ends in ERROR_SAVING.
				this.savePlaylist(currentPlaylist, intent.getStringExtra(Extras.FILENAME));
			} else if (ACTION_CANCEL.equals(parAction)) {
				// nothing to do here...
			} else {
				// unknown action... do nothing.
			}
		}
	}
	
	/**
	 * Needs a non-null playlist and a non-empty filename; otherwise it reports ERROR_SAVING with
	 * an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		Intent broadcast;
		
		if (playlist != null &&
			filename != null &&
			!"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces any load loader; onDestroy() leaves it running because the status is
			// SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
	    					
					// broadcast success
					broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(Extras.FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				} catch (final IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	// updates the current status and persists it in the shared preferences
	private final void setStatus(final PlaylistStatus value) {
		// update the current status
		status = value;
		
		// also update our persistent status
		final SharedPreferences hlrSharedPreferences = getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
		if (hlrSharedPreferences != null) {
			final SharedPreferences.Editor hrcEditor = hlrSharedPreferences.edit();
			if (hrcEditor != null) {
				hrcEditor.putString(PREFS_KEY_STATUS, value.name());
				// commit() writes synchronously, so the status is stored before the next step
				// runs.
				hrcEditor.commit();
			}
		}
	}
	
	// broadcast that an error occurred
	private void broadcastError(String filename, String playlistId) {
		Intent parBroadcast;
		
		parBroadcast = new Intent();
		parBroadcast.setAction(ACTION_ERROR);
		parBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was set just before this call.
		parBroadcast.putExtra(Extras.STATUS, status.name());
		if (filename != null) {
			parBroadcast.putExtra(Extras.FILENAME, filename);
		}
		if (playlistId != null) {
			parBroadcast.putExtra(Extras.PLAYLIST_ID, playlistId);
		}
	
		broadcastManager.sendBroadcast(parBroadcast);
	}

	// handles cancel requests right away, while onHandleIntent() may still be
	// busy with a load or expand operation
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while
		// onHandleIntent() is still busy.
		if (intent != null) {
			final String parAction = intent.getAction();
			if (ACTION_CANCEL.equals(parAction)) {
				cancelled = true;
	
				if (loader != null) {
					loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				
				// Leads to onDestroy(), which cancels the loader and expander again.
				stopSelf();
			}
		}

		// The cancel intent is still queued and later reaches onHandleIntent(), where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Broadcasts go only to receivers in this app's process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
}
