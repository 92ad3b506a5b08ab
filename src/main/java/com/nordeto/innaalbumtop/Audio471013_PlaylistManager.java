/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts whose actions start with getActionPrefix().
 * Each step records a PlaylistStatus in the status field and in private shared preferences, so
 * other components can poll it through readStatus, isLoading and the related static checks. A
 * successful load or expand replaces the static currentPlaylist, which a later EXPAND or SAVE
 * works on, so those need an earlier LOAD or setCurrentPlaylist call. CANCEL is acted on in
 * onStartCommand on the main thread, which flags the worker's current loader or expander.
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

public class Audio471013_PlaylistManager  extends IntentService
{
    /**
     * Loader of the latest load or save, replaced for each one; onStartCommand and onDestroy read
     * it from the main thread to cancel it, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Shared by every instance and caller in the process and kept after the service is destroyed;
     * set by a successful load or expand, or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Expander of the latest EXPAND request, kept after it finishes and cancelled from the main
     * thread by onStartCommand or onDestroy.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last value written by setStatus; the error and not-loaded broadcasts
     * report this value.
     */
    private volatile PlaylistStatus status;
    /**
     * Set by a CANCEL intent in onStartCommand and read by the worker after a load and before an
     * expansion.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, which runs before any intent reaches onHandleIntent, so each broadcast
     * path can use it.
     */
    private LocalBroadcastManager broadcaster;
    
    /**
     * Returns null when the load is cancelled, fails, is stale or throws. On cancel, status stays
     * at whatever the caller set, normally LOADING; a failure is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist pl = null;
        this.loader = new Playlist.PlaylistLoader();
        
        if(this.loader != null)
        {
            try
            {
                // The time is taken before loading, so the age check measures the stored timestamp
                // against the start of the load, not its end.
                long loadTime = System.currentTimeMillis();
                this.loader.load(this, filename);
                
                if(!this.loader.isCancelled() && !this.loader.hasFailed())
                {
                    // A negative delta means the stored timestamp is later than now and counts as
                    // stale. A maxAgeMillis of 0 or less skips the check entirely.
                    long delta = loadTime - this.loader.timestamp;
                    // Example: with the intent default of 86400000 ms (24 hours), a loadTime of
                    // 200000000 and a stored timestamp of 100000000 give a delta of 100000000,
                    // which is over the limit, so the status is STALE and null is returned.
                    if(maxAgeMillis > 0L && (delta < 0L || delta > maxAgeMillis))
                    {
                        this.setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    else
                    {
                        // Only a completed, fresh load builds a Playlist; AudioService hears about
                        // it before onHandleIntent broadcasts PLAYLIST_LOADED.
                        pl = this.loader.createPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(pl);
                    }
                }
                else
                {
                    if(this.loader.hasFailed()) this.setStatus(PlaylistStatus.ERROR_LOADING);
                    return pl;
                }
            }
            catch(FileNotFoundException e)
            {
                // This catch must come before the IOException one, since FileNotFoundException is
                // its subclass; a missing file thus gets NOT_FOUND, which the caller passes on in
                // PLAYLIST_NOT_LOADED.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e)
            {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return pl;
    }
    
    public Audio471013_PlaylistManager()
    {
        // The name labels the worker thread. UNKNOWN is set only in memory; the preferences keep
        // whatever an earlier instance wrote, so readStatus can still report that value.
        super("Audio471013_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * Prefix for action names, e.g. getActionPrefix() + "action.LOAD". It is not the preferences file
     * name, which has no trailing dot.
     */
    public static String getActionPrefix()
    {
        return "com.nordeto.innaalbumtop.Audio471013.PlaylistManager.";
    }
    
    /**
     * commit() writes synchronously, so a readStatus call made right after returning sees the new
     * value; the preferences name matches readStatus and is the action prefix without its trailing
     * dot.
     */
    private void setStatus(PlaylistStatus st)
    {
        this.status = st;
        SharedPreferences prefs = this.getSharedPreferences("com.nordeto.innaalbumtop.Audio471013.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if(ed != null)
            {
                ed.putString("STATUS", st.name());
                ed.commit();
            }
        }
        
    }
    
    /**
     * Sends broadcast.ERROR with the current status name; FILENAME and PLAYLIST_ID are added only
     * when non-null, so receivers must allow for either being absent.
     */
    private void broadcastError(String fname, String plId)
    {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordeto.innaalbumtop.PlaylistManager.extra.STATUS", this.status.name());
        if(fname != null)
        {
            intent.putExtra("com.nordeto.innaalbumtop.PlaylistManager.extra.FILENAME", fname);
        }
        
        if(plId != null)
        {
            intent.putExtra("com.nordeto.innaalbumtop.PlaylistManager.extra.PLAYLIST_ID", plId);
        }
        
        this.broadcaster.sendBroadcast(intent);
    }
    
    /**
     * A null playlist or a null or empty filename is rejected with ERROR_SAVING before any loader
     * is made; otherwise a new loader wrapping the playlist replaces the loader field, so a CANCEL
     * during the save reaches it.
     */
    private void savePlaylist(Playlist pl, String filename)
    {
        if(pl == null || filename == null || "".equals(filename))
        {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
        
        // While the status is SAVING, onDestroy leaves the loader alone.
        this.setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(pl);
        
        if(this.loader == null)
        {
            return;
        }
        
        try
        {
            this.loader.save(this, filename);
            // SAVED is recorded before PLAYLIST_SAVED goes out, so a receiver that calls
            // readStatus sees it.
            this.setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.nordeto.innaalbumtop.PlaylistManager.extra.FILENAME", filename);
            this.broadcaster.sendBroadcast(intent);
        }
        catch(IOException e)
        {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
        
    }
    
    /**
     * Falls back to UNKNOWN when there is no STATUS key; stored values come from setStatus via
     * name(), so valueOf maps them back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx)
    {
        PlaylistStatus st = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences("com.nordeto.innaalbumtop.Audio471013.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS"))
        {
            st = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        
        return st;
    }
    
    static void setCurrentPlaylist(Playlist pl)
    {
        currentPlaylist = pl;
    }
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    /**
     * MAX_AGE_MILLISECS of 0 turns off the age check in loadPlaylist, so playlists loaded through
     * this intent are never STALE; an intent without the extra gets the one-day default instead.
     */
    static Intent createLoadIntent(Context ctx, String filename)
    {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, ctx, Audio471013_PlaylistManager.class);
        intent.putExtra("com.nordeto.innaalbumtop.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.nordeto.innaalbumtop.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * EXPANDING counts as loading, so this is true while either a LOAD or an EXPAND request is in
     * progress.
     */
    static boolean isLoading(ContextWrapper ctx)
    {
        PlaylistStatus st = readStatus(ctx);
        return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper ctx)
    {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus st = readStatus(ctx);
        return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
        // The loader is only flagged while it is loading or saving and never while the status is
        // SAVING, so destroying the service does not cut short a save in progress.
        if(this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isLoading() || this.loader.isSaving()))
        {
            this.loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
        }
        
        if(this.expander != null && (this.expander.isRunning() || this.expander.isPending()))
        {
            this.expander.cancel();
        }
        
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            String action = intent.getAction();
            String fname;
            if((getActionPrefix() + "action.LOAD").equals(action))
            {
                // LOADING is recorded first, so isLoading reports true while the file is read.
                this.setStatus(PlaylistStatus.LOADING);
                fname = intent.getStringExtra("com.nordeto.innaalbumtop.PlaylistManager.extra.FILENAME");
                // An absent extra means 86400000 ms, 24 hours; createLoadIntent always sets it to
                // 0.
                long maxAge = intent.getLongExtra("com.nordeto.innaalbumtop.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                
                if(fname != null && !"".equals(fname))
                {
                    Playlist pl = this.loadPlaylist(fname, maxAge);
                    Intent bcast;
                    
                    // Cancellation is checked before the null result, so a cancelled load ends
                    // with CANCELLED_LOADING in broadcast.ERROR rather than PLAYLIST_NOT_LOADED.
                    if(this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled())
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(fname, null);
                        return;
                    }
                    
                    // The broadcast carries the status loadPlaylist left, such as STALE, NOT_FOUND
                    // or ERROR_LOADING, so receivers can tell why nothing loaded.
                    if(pl == null)
                    {
                        bcast = new Intent();
                        bcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        bcast.putExtra("com.nordeto.innaalbumtop.PlaylistManager.extra.STATUS", this.status.name());
                        bcast.putExtra("com.nordeto.innaalbumtop.PlaylistManager.extra.FILENAME", fname);
                        this.broadcaster.sendBroadcast(bcast);
                    }
                    else if(pl != null)
                    {
                        bcast = new Intent();
                        bcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast is sent, so receivers
                        // that call getCurrentPlaylist get this playlist.
                        currentPlaylist = pl;
                        bcast.putExtra("com.nordeto.innaalbumtop.PlaylistManager.extra.FILENAME", fname);
                        bcast.putExtra("com.nordeto.innaalbumtop.PlaylistManager.extra.PLAYLIST_ID", pl.id);
                        this.broadcaster.sendBroadcast(bcast);
                    }
                    return;
                }
                
                // A null or empty filename skips loading; when the name was null the error
                // broadcast has no FILENAME extra.
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(fname, null);
            }
            else if((getActionPrefix() + "action.EXPAND").equals(action))
            {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist from the last successful load or expand; without
                // one the request ends in the else branch with ERROR_EXPANDING and no ids.
                Playlist playlist = getCurrentPlaylist();
                
                if(playlist != null)
                {
                    String playlistId = playlist.id;
                    // All four ids are read with getStringArray below, so each must name a
                    // string-array resource.
                    int filesResId = intent.getIntExtra("com.nordeto.innaalbumtop.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.nordeto.innaalbumtop.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.nordeto.innaalbumtop.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.nordeto.innaalbumtop.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    fname = intent.getStringExtra("com.nordeto.innaalbumtop.PlaylistManager.extra.FILENAME");
                    boolean save = false;
                    // A null filename passes this test, so save can be true; savePlaylist then
                    // rejects the null name with ERROR_SAVING.
                    if(!"".equals(fname))
                    {
                        save = intent.getBooleanExtra("com.nordeto.innaalbumtop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    
                    Playlist expanded = null;
                    String[] files;
                    String[] titles;
                    String[] descrs;
                    String[] trackTypes;
                    // A CANCEL that arrived before this point skips expansion and is reported at
                    // once; the later !cancelled check keeps it from being reported twice.
                    if(this.cancelled)
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                        expanded = null;
                    }
                    else if(playlist != null)
                    {
                        Resources res = this.getResources();
                        if(res != null)
                        {
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if(this.expander != null)
                            {
                                files = res.getStringArray(filesResId);
                                titles = res.getStringArray(titlesResId);
                                descrs = res.getStringArray(descriptionsResId);
                                trackTypes = res.getStringArray(trackTypesResId);
                                // Location, mode, format and options of the source playlist are
                                // copied onto the expander before expand runs.
                                this.expander.location = playlist.location;
                                this.expander.mode = playlist.mode;
                                this.expander.format = playlist.format;
                                this.expander.options = playlist.options;
                                expanded = this.expander.expand(files, titles, descrs, trackTypes).build();
                            }
                        }
                    }
                    
                    // An expander cancelled during expand takes precedence over any result it
                    // returned.
                    if(this.expander != null && this.expander.isCancelled())
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    else if(expanded != null)
                    {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded playlist; currentPlaylist switches
                        // to it below.
                        AudioService.onPlaylistExpanded(expanded);
                        Intent bcast;
                        if(expanded != null)
                        {
                            bcast = new Intent();
                            bcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            bcast.putExtra("com.nordeto.innaalbumtop.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            this.broadcaster.sendBroadcast(bcast);
                        }
                        
                        // Saving follows only after the expanded playlist is current and
                        // broadcast; savePlaylist then moves the status from EXPANDED to SAVING.
                        if(save)
                        {
                            this.savePlaylist(expanded, fname);
                        }
                    }
                    else if(!this.cancelled)
                    {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
                else
                {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if((getActionPrefix() + "action.SAVE").equals(action))
            {
                // SAVING is set before savePlaylist checks its input; a null current playlist or a
                // missing filename then becomes ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.nordeto.innaalbumtop.PlaylistManager.extra.FILENAME"));
            }
            else if((getActionPrefix() + "action.CANCEL").equals(action))
            {
                // Cancellation is handled in onStartCommand.
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent joins the worker queue, so
        // CANCEL takes effect while an earlier request is still running instead of waiting behind
        // it.
        if(intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction()))
        {
            this.cancelled = true;
            if(this.loader != null)
            {
                this.loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
            }
            
            if(this.expander != null)
            {
                this.expander.cancel();
            }
            
            // stopSelf() without a start id stops the service even if intents are still queued.
            this.stopSelf();
        }
        
        // The CANCEL intent is still queued here; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
