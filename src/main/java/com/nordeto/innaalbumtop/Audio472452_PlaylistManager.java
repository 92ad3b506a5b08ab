/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast carrying the file name, playlist id or status.
 * Every step records a PlaylistStatus both in a volatile field and in private SharedPreferences,
 * so other components can poll it through readStatus and the is… helpers. The static
 * currentPlaylist is shared state: a successful LOAD sets it, EXPAND reads it and replaces it, and
 * SAVE writes it out. CANCEL is acted on in onStartCommand on the main thread, which flags the
 * running loader or expander; the worker checks those flags once loading or expanding returns.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio472452_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives a single service instance and is reachable from other classes through
	 * setCurrentPlaylist and getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread and read by onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced for each load or save, and reached from the main thread by onStartCommand and
	 * onDestroy to cancel work.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by CANCEL, and nothing here resets it, so it stays true for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;
		
	public Audio472452_PlaylistManager() {
		super("Audio472452_PlaylistManager");
	}
	
	/**
	 * Matches the prefix of the action and broadcast names below, not the extra keys, which use a
	 * shorter prefix.
	 */
	public static String getPrefix() {
		return "com.nordeto.innaalbumtop.Audio472452.PlaylistManager.";
	}

	/**
	 * With a max age of 0, loadPlaylist skips the age check; onHandleIntent uses one day only when
	 * the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent("com.nordeto.innaalbumtop.Audio472452.PlaylistManager.action.LOAD", null, context, Audio472452_PlaylistManager.class);
		intent.putExtra("com.nordeto.innaalbumtop.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.nordeto.innaalbumtop.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);	// 0 disables the age check
		return intent;
	}
	
	/**
	 * Returns a playlist only on success, with status FRESH. Otherwise it returns null with status
	 * ERROR_LOADING, STALE or NOT_FOUND.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the age is measured from when the request started.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				// A cancel returns null without touching the status, which the caller then sets to
				// CANCELLED_LOADING; a failure is ERROR_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				if (maxAgeMillis > 0) {
					// Example: with maxAgeMillis 86400000 and a timestamp two days old, the age is
					// 172800000, which is greater, so the result is STALE. A timestamp in the
					// future gives a negative age and is also STALE.
					long ageMillis = now - loader.timestamp;
					if (ageMillis < 0 || ageMillis > maxAgeMillis) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				playlist = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService hears about the playlist before the caller sets currentPlaylist and
				// broadcasts.
				AudioService.onPlaylistLoaded(playlist);
			}
			catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * On success the status ends as SAVED and PLAYLIST_SAVED is broadcast. An invalid argument or
	 * an IOException leaves ERROR_SAVING and sends an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so while the status is SAVING, onDestroy sees this saving
			// loader and leaves it running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.nordeto.innaalbumtop.Audio472452.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.nordeto.innaalbumtop.PlaylistManager.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(intent);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}
	
	/**
	 * commit writes synchronously on the worker thread, so the stored value is in place before the
	 * next step broadcasts.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.nordeto.innaalbumtop.Audio472452.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Falls back to UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.nordeto.innaalbumtop.Audio472452.PlaylistManager", MODE_PRIVATE);
		if (prefs != null  &&  prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));	
		}
		return status;
	}
	
	/**
	 * Puts the current status field into the extra, so callers set the status before calling. A
	 * null file name or id is left out of the intent.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.nordeto.innaalbumtop.Audio472452.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.nordeto.innaalbumtop.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			intent.putExtra("com.nordeto.innaalbumtop.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			intent.putExtra("com.nordeto.innaalbumtop.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Like the other is… helpers, it reads the stored status and not the field, so callers need
	 * only a context, not this service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager. IntentService calls onCreate before any
		// onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this); 
	}

	@Override
    public void onDestroy() {
		// Marks a pending or running load as cancelled. A loader is left alone while the status is
		// SAVING, so an interrupted save is not cut short through its mode.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	
	@SuppressWarnings("boxing")
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.nordeto.innaalbumtop.Audio472452.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is stored before the file name is checked, so isLoadingOrExpanding
				// briefly reports true even for a request that is then rejected.
				setStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra("com.nordeto.innaalbumtop.PlaylistManager.extra.FILENAME");
				
				long maxAgeMillis = intent.getLongExtra("com.nordeto.innaalbumtop.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);	// one day
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}

				final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
				// A CANCEL that arrives during the load makes loadPlaylist return null. This
				// branch then reports CANCELLED_LOADING instead of PLAYLIST_NOT_LOADED.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				if (playlist != null) {	//  success
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.nordeto.innaalbumtop.Audio472452.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set only on success, so a failed load keeps the previous current playlist.
					currentPlaylist = playlist;
					broadcastIntent.putExtra("com.nordeto.innaalbumtop.PlaylistManager.extra.FILENAME", fileName);
					broadcastIntent.putExtra("com.nordeto.innaalbumtop.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				else {
					// the status set while loading is reported unchanged
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.nordeto.innaalbumtop.Audio472452.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.nordeto.innaalbumtop.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.nordeto.innaalbumtop.PlaylistManager.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}	// LOAD
			else if ("com.nordeto.innaalbumtop.Audio472452.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs a current playlist from an earlier successful load or from
				// setCurrentPlaylist.
				final Playlist plain = currentPlaylist;
				if (plain != null) {
					Playlist expanded = null;
					final String playlistId = plain.id;
					// All four ids must name string-array resources; Resources.getStringArray
					// throws Resources.NotFoundException for an id that names none, including the
					// default 0.
					final int filesResId = intent.getIntExtra("com.nordeto.innaalbumtop.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.nordeto.innaalbumtop.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int captionsResId = intent.getIntExtra("com.nordeto.innaalbumtop.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.nordeto.innaalbumtop.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					final String fileName = intent.getStringExtra("com.nordeto.innaalbumtop.PlaylistManager.extra.FILENAME");
					// Only an empty-string file name suppresses saving here. A null name with the
					// flag set goes on to savePlaylist, which reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.nordeto.innaalbumtop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plain.id);
					}
					else if (plain != null) {						
						final Resources resources = getResources();
						if (resources != null) {
							// The expander starts from the id and name, and the title, subtitle,
							// description and cover are copied over so the expanded playlist keeps
							// them.
							expander = new Playlist.PlaylistExpander(plain.id, plain.name);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] captions = resources.getStringArray(captionsResId);
					   			final String[] trackTypeNames = resources.getStringArray(trackTypesResId);   			
				   				expander.title = plain.title;
				   				expander.subtitle = plain.subtitle;
				   				expander.description = plain.description;
				   				expander.cover = plain.cover;
					   			expanded = expander.expand(files, titles, captions, trackTypeNames).build();
							}
						}
					}
					// expander.cancel from onStartCommand or onDestroy during the expand leads
					// here.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						if (expanded != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// Receives the expanded playlist, before currentPlaylist is replaced.
							AudioService.onPlaylistExpanded(expanded);
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.nordeto.innaalbumtop.Audio472452.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							if (expanded != null) {
								currentPlaylist = expanded;
								broadcastIntent.putExtra("com.nordeto.innaalbumtop.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							if (saveAfterExpanding) {
								savePlaylist(expanded, fileName);
							}
						}
						else if (!cancelled) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else {
					// There is no current playlist, so the error carries neither a file name nor
					// an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.nordeto.innaalbumtop.Audio472452.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist sets SAVING again and ends with SAVED or ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.nordeto.innaalbumtop.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.nordeto.innaalbumtop.Audio472452.PlaylistManager.action.CANCEL".equals(action)) {
				// none - handled using startService/onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent joins the worker queue, so a CANCEL reaches a
		// loader or expander that is still running.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.nordeto.innaalbumtop.Audio472452.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();					
				}
				stopSelf();
			}
		}
		// The superclass also queues CANCEL, which onHandleIntent then ignores.
		return super.onStartCommand(intent, flags, startId);
	}
}
