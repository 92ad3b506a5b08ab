/*
 * Keeps an in-memory map of cached audio items for the current cache file and coordinates helper
 * services that download files, load and save cache files, and mark finished downloads in other
 * cache files. Requests arrive as onStartCommand intents or as public AudioCacheApi calls. Each
 * one either changes the current AudioCacheMap directly or starts a helper service, whose results
 * return as local broadcasts to the four inner receivers registered in onCreate. Those receivers
 * update item statuses, which statusBroadcaster stamps and rebroadcasts. They also release the
 * foreground notification once activeDownloads reaches zero, saving first if anything changed
 * since the last save. Cache maps are also kept per file name in a static map, so a map stays
 * reachable by name across file switches and after this instance is destroyed.
 */
package com.nordeto.innaalbumtop;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.nordeto.innaalbumtop.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/*******************************************************************************
 * An AudioCache service that downloads audio files, and stores information
 * about the cached files in a cache map that is saved to and loaded from
 * cache files.
 * The work is done by helper services, which report back to this service
 * via local broadcasts:
 *      com.nordeto.innaalbumtop.FileDownloader
 *      com.nordeto.innaalbumtop.AudioCacheLoader
 *      com.nordeto.innaalbumtop.AudioCacheSaver
 *      com.nordeto.innaalbumtop.AudioCacheUpdater
 *******************************************************************************/

public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * Name of the cache file whose map is held in cache. It stays empty until setCurrentFile first
     * runs. It is sent with each download and cancel request as the owning file, and
     * FileDownloader broadcasts return it so the receiver can tell whether an event belongs to the
     * current file.
     */
    private String currentFile = "";
    // String pendingFile - file to load when saving is finished
    private String pendingFile = "";
    // String loadingFile - file currently loading
    private String loadingFile;
    // String savingFile - file currently saving
    private String savingFile;
    // number of downloads the foreground notification is kept for
    private int activeDownloads;
    // long lastChangeTime - the time when any cached file status was last changed
    private long lastChangeTime;
    // long lastSaveTime - the time when the last completed save of the cache was started
    private long lastSaveTime;
    // long savingStartTime - the time when the save of savingFile was started
    private long savingStartTime;
    // Set<String> pendingDownloads - keys requested for download and not finished yet
    private Set<String> pendingDownloads;
    // FileDownloaderReceiver downloaderReceiver - receives FileDownloader broadcasts
    private FileDownloaderReceiver downloaderReceiver;
    // AudioCacheLoaderReceiver loaderReceiver - receives AudioCacheLoader broadcasts
    private AudioCacheLoaderReceiver loaderReceiver;
    // AudioCacheSaverReceiver saverReceiver - receives AudioCacheSaver broadcasts
    private AudioCacheSaverReceiver saverReceiver;
    // AudioCacheUpdaterReceiver updaterReceiver - receives AudioCacheUpdater broadcasts
    private AudioCacheUpdaterReceiver updaterReceiver;
    // Application's notification manager
    private NotificationManager notificationManager;
    // Notification template
    private NotificationCompat.Builder notificationBuilder;
    // AudioCacheMap.DeleteListener deleteListener - reports the result of deleting a cached file
    private AudioCacheMap.DeleteListener deleteListener =
        new AudioCacheMap.DeleteListener() {
            // Turns the deletion result that AudioCacheMap reports into either a DELETED broadcast
            // or an ERROR broadcast whose message is formatted with the file path.
            @Override public void onDeleteResult(String key, String path, boolean deleted) {
                if (deleted) broadcastDeleted(key, path);
                else broadcastErrorMessage(key,
                    getString(R.string.unable_to_delete_file, path));
            }
        };
    // AudioCacheMap cache - the current instance of cached items
    AudioCacheMap cache = new AudioCacheMap(deleteListener);
    // AudioCacheApi.StatusListener statusBroadcaster - local broadcast listener
    private AudioCacheApi.StatusListener statusBroadcaster =
        new AudioCacheApi.StatusListener() {
            // Every status change stamps lastChangeTime, which hasUnsavedChanges compares with
            // lastSaveTime, so any change makes the next saveIfChanged start a save. The change is
            // then broadcast locally as the status name plus the item key, and passed on to
            // statusListener when one is set.
            @Override public void onStatusChanged(String key, CacheStatus status) {
                lastChangeTime = System.currentTimeMillis();
                Intent intent = new Intent();
                intent.setAction("com.nordeto.innaalbumtop.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.nordeto.innaalbumtop.extra.STATUS", status.name());
                intent.putExtra("com.nordeto.innaalbumtop.extra.FILE", key);
                localBroadcastManager.sendBroadcast(intent);
                if (statusListener != null) statusListener.onStatusChanged(key, status);
            }
        };
    // AudioCacheApi.StatusListener statusListener - external service broadcast listener
    private AudioCacheApi.StatusListener statusListener;
    // In-memory cache map for each cache file that is loaded
    private static Map<String, AudioCacheMap> cacheMaps;
    // LocalBroadcastManager localBroadcastManager - communicates locally
    LocalBroadcastManager localBroadcastManager;
    /**************************************************************************
     * Stores or removes the cache map kept in memory for a cache file
     *************************************************************************/
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        // A null or empty file name is ignored, and a null map removes the entry for that name.
        // The static ConcurrentHashMap is created on first use. Because it is static, the stored
        // maps outlive any single service instance within the process.
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                // Storing under an existing name replaces the earlier map for that file.
                if (cacheMap != null) cacheMaps.put(filename, cacheMap);
                else cacheMaps.remove(filename);
            }
        }
    }
    /**
     * Returns null for a null or empty name, before any map has been stored, or when no map is
     * stored under that name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        return (filename != null && filename.length() > 0 && cacheMaps != null) ?
            cacheMaps.get(filename) : null;
    }
    /**
     * Both times come from System.currentTimeMillis. lastSaveTime is the start of the last
     * completed save, not its end. For example, with a change at 1000, a save started at 1200 and
     * another change at 1300 during the save, SAVED sets lastSaveTime to 1200, so 1300 > 1200
     * still reports unsaved changes.
     */
    private boolean hasUnsavedChanges() {
        // Returns true if cached items have changed since the last save.
        return lastChangeTime > lastSaveTime;
    }
    /**
     * The builder is made once and reused by startDownload and the PROGRESS handler, which only
     * change its text and progress before each build. Its "audio_cache" channel is created in
     * onCreate on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // Returns the notification builder, creating it if necessary.
        if (notificationBuilder == null) {
            // Only-alert-once keeps the frequent progress updates from alerting again, and ongoing
            // keeps the user from dismissing the notification while downloads run.
            notificationBuilder = new NotificationCompat
                .Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }
    /**************************************************************************
     * Starts saving the current cache map to the given cache file.
     *************************************************************************/
    private void saveCache(String saveFile) {
        // The current map is passed by reference. startSaving also stores it under saveFile in the
        // static map before the saver starts.
        startSaving(saveFile, cache);
    }
    private void addPendingDownload(String key) {
        // Add a key to the set of pending downloads, creating it if necessary.
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        // An ArraySet keeps one entry per key, so adding a key that is already pending changes
        // nothing. The receivers set the field back to null when the set empties.
        pendingDownloads.add(key);
    }
    void broadcastError() {
        // Tell listeners there was an unspecified error.
        Intent intent = new Intent();
        // Generic error: the FILE extra is empty and no message is attached, so listeners cannot
        // tell which item failed.
        intent.setAction("com.nordeto.innaalbumtop.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordeto.innaalbumtop.extra.FILE", "");
        // Sent through the LocalBroadcastManager obtained in onCreate, so this and every other
        // broadcast helper must not run before onCreate.
        localBroadcastManager.sendBroadcast(intent);
    }
    /**************************************************************************
     * Starts loading a cache file in AudioCacheLoader, unless that file is
     * already loading.
     *************************************************************************/
    void startLoading(String loadFile) {
        // Null or empty names are ignored. A request for the file already named in loadingFile is
        // dropped, so repeated requests do not start a second loader for the same file. The loader
        // receiver clears loadingFile when LOADED, CANCELLED, FILE_NOT_FOUND or ERROR arrives for
        // it.
        if (loadFile != null && loadFile.length() > 0) {
            if (!loadFile.equals(loadingFile)) {
                Intent serviceIntent = new Intent(AudioCacheService.this,
                    AudioCacheLoader.class);
                serviceIntent.putExtra("com.nordeto.innaalbumtop.extra.FILENAME", loadFile);
                // loadingFile is recorded before startService, so a request made before the result
                // arrives is dropped as a duplicate.
                loadingFile =  loadFile;
                startService(serviceIntent);
                // A load that was waiting in pendingFile has now started, so it must not be
                // started again when a save ends.
                if (loadFile.equals(pendingFile)) pendingFile = "";
            }
        }
    }
    /**************************************************************************
     * Sets the progress of an item in the current cache map.
     * 
     * @param key the item key.
     * @param percent the progress.
     *************************************************************************/
    public void setProgress(String key, int percent) {
        // Each of these setters does nothing once onDestroy has set cache to null.
        if (cache != null) cache.setProgress(key, percent);
    }
    /**************************************************************************
     * Sets the status of an item in the current cache map.
     * 
     * @param key the item key.
     * @param status the new status.
     *************************************************************************/
    public void setStatus(String key, CacheStatus status) {
        // The change goes through the map, which reports it to statusBroadcaster, so it is
        // broadcast and marks the cache as changed.
        if (cache != null) cache.setStatus(key, status);
    }
    void broadcastDownloaded(String fromUrl, String toPath) {
        // Tell listeners that a file was downloaded.
        Intent intent = new Intent();
        intent.setAction("com.nordeto.innaalbumtop.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordeto.innaalbumtop.extra.FROM_URI", fromUrl);
        intent.putExtra("com.nordeto.innaalbumtop.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**************************************************************************
     * Sets an item to completed or not, without setting its status.
     * 
     * @param key the item key.
     * @param isCompleted true (completed) or false (not completed).
     *************************************************************************/
    public void setCompleted(String key, boolean isCompleted) {
        // Only the completed flag changes here, so no status broadcast is expected from this call.
        if (cache != null) cache.setCompleted(key, isCompleted);
    }
    // Starts a download in FileDownloader and shows the download notification
    public boolean startDownload(String fromUrl, boolean overwrite, boolean autoplay,
        PendingIntent autoplayIntent)
    {
        // Returns true when the download was started, is already pending or is not needed. It
        // returns false when there is no cache map, the URL is null or empty, or no network is
        // available; in those cases nothing is changed.
        if (isPendingDownload(fromUrl))
            // This file is already queued for download
            return true;
        if (cache != null && fromUrl != null && fromUrl.length() > 0) {
            // Without overwrite, an item that is already cached and whose file still exists is set
            // to READY and announced with ALREADY_IN_CACHE plus its path. Nothing is downloaded
            // and activeDownloads is not touched.
            if (!overwrite && cache.isCached(fromUrl)) {
                // See if this file can avoid a download request.
                String cachePath = cache.getCachePath(fromUrl);
                File cachedFile = new File(cachePath);
                if (cachedFile.exists()) {
                    cache.setStatus(fromUrl, CacheStatus.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.nordeto.innaalbumtop.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.nordeto.innaalbumtop.extra.FROM_URI", fromUrl);
                    intent.putExtra("com.nordeto.innaalbumtop.extra.TO_PATH", cachePath);
                    localBroadcastManager.sendBroadcast(intent);
                    // No need to actually download the file.
                    return true;
                }
                // The cached file is missing, so it is downloaded again.
            }
            // Network availability is checked before any state changes, so a refused request
            // leaves the notification, the counter and the item status as they were.
            if (NetworkChecker.isAvailable()) {
                Notification notification =
                    getNotificationBuilder().setContentText("").build();
                // activeDownloads counts downloads that keep the foreground notification. Each
                // increment here is matched by the decrement in the DOWNLOADED, CANCELLED or ERROR
                // handling, or in the updater receiver, and the notification is dropped when the
                // count reaches zero.
                activeDownloads++;
                // Every download uses the same notification id, so a second download replaces the
                // shown notification instead of adding one.
                startForeground(R.id.audio_download_notification, notification);
                // QUEUED is set before the request goes out, which is the state cancelDownload
                // accepts before the downloader reports DOWNLOADING.
                cache.setStatus(fromUrl, CacheStatus.QUEUED);
                // Create the cache directory if it doesn't exist.
                File file = new File(cache.getCacheDir());
                // mkdirs returns false when the directory already exists, so its result is not
                // checked.
                file.mkdirs();
                // The download path is stored on the item first, so TO_PATH below reads the same
                // path back through getCachePath.
                String savePath = cache.createDownloadPath(fromUrl);
                cache.setPath(fromUrl, savePath);
                Intent serviceIntent = new Intent(AudioCacheService.this,
                    FileDownloader.class);
                serviceIntent.putExtra("com.nordeto.innaalbumtop.extra.FROM_URI", fromUrl);
                serviceIntent.putExtra("com.nordeto.innaalbumtop.extra.TO_PATH", cache.getCachePath(fromUrl));
                serviceIntent.putExtra("com.nordeto.innaalbumtop.extra.ACCEPT_HEADER", "audio/*");
                serviceIntent.putExtra("com.nordeto.innaalbumtop.extra.AUTOPLAY", autoplay);
                // The current file name travels with the request as its owner and comes back in
                // every FileDownloader broadcast as AUDIO_CACHE_FILENAME.
                serviceIntent.putExtra("com.nordeto.innaalbumtop.extra.AUDIO_CACHE_FILENAME", currentFile);
                // The request time is passed on with the download; cancelDownload sends a
                // timestamp the same way.
                serviceIntent.putExtra("com.nordeto.innaalbumtop.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    serviceIntent.putExtra("com.nordeto.innaalbumtop.extra.AUTOPLAY_INTENT", autoplayIntent);
                // FileDownloader is always sent false for OVERWRITE. The overwrite argument only
                // decides whether the already-cached shortcut above is skipped.
                serviceIntent.putExtra("com.nordeto.innaalbumtop.extra.OVERWRITE", false);
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                serviceIntent.putStringArrayListExtra(
                    "com.nordeto.innaalbumtop.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                startService(serviceIntent);
                // The key is added after startService. Broadcasts arrive later on the main thread,
                // so the DOWNLOADING handler finds the key pending and does not count the download
                // a second time.
                addPendingDownload(fromUrl);
                return true;
            }
        }
        return false;
    }
    
    
    
    // AudioCacheSaverReceiver - received from AudioCacheSaver broadcaster
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * All three branches act only when the broadcast names savingFile, so results of saves
         * this service no longer tracks are ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.nordeto.innaalbumtop.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String saveFile = intent.getStringExtra("com.nordeto.innaalbumtop.extra.FILENAME");
                // A null extra never matches, and neither does a save for a different file.
                if (saveFile != null && saveFile.equals(savingFile)) {
                    // The time the save started, compared with lastChangeTime in
                    // hasUnsavedChanges, so changes made while it ran still count as unsaved.
                    lastSaveTime = savingStartTime;
                    // Listeners receive the saver's result again as this service's own SAVED
                    // broadcast, with the same file name.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.nordeto.innaalbumtop.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.nordeto.innaalbumtop.extra.FILENAME",
                        saveFile);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    // Clearing savingFile lets the next save of the same file start; startSaving
                    // skips a file while its name is in savingFile.
                    savingFile = "";
                    // If a load is waiting in pendingFile, it is started now that the save is
                    // finished, then the wait is cleared.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoading(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.nordeto.innaalbumtop.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.nordeto.innaalbumtop.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // A cancelled save leaves lastSaveTime unchanged, so the changes still count
                    // as unsaved.
                    broadcastCancelled(filename);
                    savingFile = "";
                    // Continue loading.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoading(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.nordeto.innaalbumtop.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.nordeto.innaalbumtop.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // A failed save is reported without a message, and lastSaveTime stays as it
                    // was, so a later saveIfChanged tries again.
                    broadcastError();
                    savingFile = "";
                    // Continue loading.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoading(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }
    /**
     * Every branch acts only when the event's owner is the current file or the current map has the
     * key loaded. Downloads owned by another file that this map has never loaded are handed to
     * AudioCacheUpdater only when they finish.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        // Receives broadcasts from FileDownloader about the state of a download
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String filename =
                intent.getStringExtra("com.nordeto.innaalbumtop.extra.AUDIO_CACHE_FILENAME");
            // This is true only when the download was requested while the same cache file was
            // current. A download requested under another file is still handled here if its key is
            // loaded in the current map.
            final boolean isCurrentOwnerFile =
                filename != null && filename.equals(currentFile);
            if ("com.nordeto.innaalbumtop.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUrl = intent.getStringExtra("com.nordeto.innaalbumtop.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0
                    && (isCurrentOwnerFile || cache.isLoaded(fromUrl)))
                {
                    final String savePath = intent.getStringExtra("com.nordeto.innaalbumtop.extra.TO_PATH");
                    // The DOWNLOADING status goes through the map, so it is rebroadcast and stamps
                    // lastChangeTime.
                    cache.setStatus(fromUrl, CacheStatus.DOWNLOADING);
                    // A download started elsewhere also becomes pending and is counted here. Its
                    // DOWNLOADED, CANCELLED or ERROR broadcast then decrements activeDownloads.
                    if (!isPendingDownload(fromUrl)) activeDownloads++;
                    // Adding the key again is harmless because the set keeps one entry per key.
                    addPendingDownload(fromUrl);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.nordeto.innaalbumtop.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.nordeto.innaalbumtop.extra.FROM_URI", fromUrl);
                    broadcastIntent.putExtra("com.nordeto.innaalbumtop.extra.TO_PATH", savePath);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            // Without a non-empty URL nothing here happens. That includes the hand-off to
            // AudioCacheUpdater below.
            if ("com.nordeto.innaalbumtop.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.nordeto.innaalbumtop.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (isCurrentOwnerFile || cache.isLoaded(fromUrl)) {
                        String toPath = intent.getStringExtra("com.nordeto.innaalbumtop.extra.TO_PATH");
                        // The item is already marked completed when the DOWNLOADED status change
                        // is broadcast.
                        cache.setCompleted(fromUrl, true);
                        cache.setStatus(fromUrl, CacheStatus.DOWNLOADED);
                        // Start playing the new file if that was requested.
                        if (intent.getBooleanExtra("com.nordeto.innaalbumtop.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent =
                                intent.getParcelableExtra("com.nordeto.innaalbumtop.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                // A PendingIntent that was cancelled before the download ended is
                                // ignored, and autoplay simply does not happen.
                                try { autoplayIntent.send(); }
                                catch (PendingIntent.CanceledException e) { }
                            }
                        }
                        // The notification is released only for downloads of the
                        // current cache file or downloads requested here.
                        boolean wasPending = isCurrentOwnerFile || isPendingDownload(fromUrl);
                        // No longer a pending download.
                        if (pendingDownloads != null) {
                            // The set is dropped when empty, so isPendingDownload returns false
                            // early until the next download is added.
                            pendingDownloads.remove(fromUrl);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUrl, toPath);
                        // For example, with two downloads started, activeDownloads is 2. The first
                        // DOWNLOADED brings it to 1 and keeps the notification. The second brings
                        // it to 0, saves if anything changed, and removes the notification with
                        // stopForeground(true).
                        if (wasPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                // The count is clamped at zero, so extra decrements cannot leave
                                // it negative for later increments.
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This runs whether or not the key was handled above, so another owner's cache
                    // file is marked even when the current map also holds the key.
                    if (!isCurrentOwnerFile) {
                        // The download belongs to another cache file, so
                        // AudioCacheUpdater marks it as downloaded in that file.
                        String toPath = intent.getStringExtra("com.nordeto.innaalbumtop.extra.TO_PATH");
                        if (filename != null && filename.length() > 0
                            && fromUrl != null && fromUrl.length() > 0
                            && toPath != null && toPath.length() > 0)
                        {
                            Intent serviceIntent = new Intent(
                                "com.nordeto.innaalbumtop.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);
                            // All extras of the downloader broadcast are copied, including the
                            // autoplay PendingIntent and timestamp, and the key, path and file
                            // name are then set explicitly.
                            if (intent != null) serviceIntent.putExtras(intent.getExtras());
                            // Autoplay has already started above when the key is loaded here.
                            if (cache.isLoaded(fromUrl))
                                serviceIntent.putExtra("com.nordeto.innaalbumtop.extra.AUTOPLAY", false);
                            serviceIntent.putExtra("com.nordeto.innaalbumtop.extra.AUDIO_CACHE_FILENAME", filename);
                            serviceIntent.putExtra("com.nordeto.innaalbumtop.extra.KEY", fromUrl);
                            serviceIntent.putExtra("com.nordeto.innaalbumtop.extra.PATH", toPath);
                            // Started as a foreground service; its SAVED, CANCELLED or ERROR reply
                            // goes to AudioCacheUpdaterReceiver.
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            } else if ("com.nordeto.innaalbumtop.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUrl = intent.getStringExtra("com.nordeto.innaalbumtop.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0
                    && (isCurrentOwnerFile || cache.isLoaded(fromUrl)))
                {
                    // Missing progress extras read as 0, which gives an empty bar with a maximum
                    // of zero.
                    long bytes = intent.getLongExtra("com.nordeto.innaalbumtop.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.nordeto.innaalbumtop.extra.TOTAL_BYTES", 0);
                    // This is the filename to be displayed in the notification, not the URL.
                    String toPath = intent.getStringExtra("com.nordeto.innaalbumtop.extra.TO_PATH");
                    String toFile = "";
                    if (toPath != null) {
                        // Only the last path segment is shown. For example,
                        // "/data/app/files/song.mp3" gives "song.mp3". A backslash is used only
                        // when there is no slash, and a path with neither separator is shown
                        // whole.
                        int sepIndex = toPath.lastIndexOf('/');
                        if (sepIndex < 0) sepIndex = toPath.lastIndexOf('\\');
                        if (sepIndex >= 0) toFile = toPath.substring(sepIndex + 1);
                        else toFile = toPath;
                    }
                    // The bar is determinate, with the total as maximum and the received bytes as
                    // progress. For example, 1,250,000 of 5,000,000 bytes draws a bar one quarter
                    // full.
                    Notification notification =
                        getNotificationBuilder().setContentText(toFile).setProgress(
                            (int)totalBytes, (int)bytes, false).build();
                    // Notifying with the foreground notification's id updates it in place instead
                    // of posting a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.nordeto.innaalbumtop.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.nordeto.innaalbumtop.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0
                    && (isCurrentOwnerFile || cache.isLoaded(fromUrl)))
                {
                    // CANCELLED is set on the item even when the download is neither owned here
                    // nor pending, but the counter changes only in the case below.
                    cache.setStatus(fromUrl, CacheStatus.CANCELLED);
                    // Only downloads owned by the current file or requested here were counted in
                    // activeDownloads, so only they are subtracted.
                    if (isCurrentOwnerFile || isPendingDownload(fromUrl)) {
                        // No longer a pending download.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUrl);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // The save runs before stopForeground, while the service is still in
                            // the foreground.
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.nordeto.innaalbumtop.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUrl = intent.getStringExtra("com.nordeto.innaalbumtop.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0
                    && (isCurrentOwnerFile || cache.isLoaded(fromUrl)))
                {
                    // The item is marked ERROR first, so listeners already see the failed status
                    // when the error broadcast arrives.
                    cache.setStatus(fromUrl, CacheStatus.ERROR);
                    // Pass on the error message if there is one.
                    String errorMessage = intent.getStringExtra("com.nordeto.innaalbumtop.extra.ERROR_MESSAGE");
                    // The downloader's message is passed on with the URL when present; otherwise
                    // only the generic error is broadcast.
                    if (errorMessage != null && errorMessage.length() > 0)
                        broadcastErrorMessage(fromUrl, errorMessage);
                    else broadcastError();
                    // Same release rule as for CANCELLED: only a download counted in
                    // activeDownloads decrements it.
                    if (isCurrentOwnerFile || isPendingDownload(fromUrl)) {
                        // No longer a pending download.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUrl);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sent both when a deletion through the cache map succeeds and when deleteCachedFile's
     * background task succeeds.
     */
    void broadcastDeleted(String fromUrl, String toPath) {
        // Notify the UI that an audio file deletion is finished successfully.
        Intent intent = new Intent();
        intent.setAction("com.nordeto.innaalbumtop.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordeto.innaalbumtop.extra.FROM_URI", fromUrl);
        intent.putExtra("com.nordeto.innaalbumtop.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A file that an earlier merge found missing is skipped using the flag that markNotFound
     * stored in preferences under "notfound_" plus the name. The current file is skipped as well.
     * The loader is started with MERGE_AND_DELETE, so its LOADED broadcast makes the loaded map
     * current with this map's entries merged in, and the file is deleted.
     */
    public void loadAndMerge(String filename) {
        // Loads another cache file to merge it into the current one, unless
        // that file is known to be gone.
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                // The preferences file "AudioCacheService" is private to the app and shared with
                // markNotFound.
                SharedPreferences preferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (preferences != null)
                    notFound = preferences.getBoolean("notfound_" + filename, false);
            }
            if (!notFound && !filename.equals(currentFile)) {
                Intent serviceIntent = new Intent(AudioCacheService.this,
                    AudioCacheLoader.class);
                serviceIntent.putExtra("com.nordeto.innaalbumtop.extra.FILENAME", filename);
                serviceIntent.putExtra("com.nordeto.innaalbumtop.extra.MERGE_AND_DELETE", true);
                // Unlike startLoading, loadingFile is not set here, so a merge load does not block
                // or cancel a normal load of another file.
                startService(serviceIntent);
            }
        }
    }

    // Remembers that a cache file no longer exists, so loadAndMerge skips it.
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    // apply writes in the background, so the flag is visible to the next in-memory
                    // read at once even before it reaches disk.
                    editor.apply();
                }
            }
        }
    }

    /**
     * The first argument goes into the FILE extra; callers here pass an item key or URL, not a
     * cache file name.
     */
    void broadcastErrorMessage(String filename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.nordeto.innaalbumtop.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordeto.innaalbumtop.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.nordeto.innaalbumtop.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Empty names are ignored and switching to the current file does nothing. The first switch
     * keeps the entries made while no file was current by merging them into the new file's map. A
     * later switch first stores the current map under the old name and starts saving it, so the
     * old file's map stays in memory and on disk.
     */
    public void setCurrentFile(String filename) {
        // Switch to another cache file. If it has no cache map in memory yet,
        // a new one is created and the file is loaded.
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFile)) return;
                // A null or empty currentFile means no file has been current yet.
                if (currentFile == null || currentFile.length() <= 0) {
                    // This is the first cache file: keep the entries
                    // created when there was no current cache file.
                    switchToFile(filename, true);
                    return;
                }
                // Keep the current cache map in memory and save it.
                putCacheMap(currentFile, cache);
                // The save runs in AudioCacheSaver while this service already works on the new
                // file's map; the saved map is the one just stored under the old name.
                saveCache(currentFile);
            }
            // Also reached when cache is null; the switch then starts without merging or saving
            // anything.
            switchToFile(filename, false);
        }
    }

    /**
     * Null keys and the cleared set both return false.
     */
    boolean isPendingDownload(String key) {
        // Returns true if a request has been made to download a file
        // but the file is not finished downloading.
        return pendingDownloads != null && key != null &&
            pendingDownloads.contains(key);
    }

    /**
     * Same as a DOWNLOAD intent without OVERWRITE or AUTOPLAY: a cached file that exists is
     * reused, and nothing plays when the download ends.
     */
    public boolean queueDownload(String fromUrl) {
        // Do NOT overwrite existing cache files.
        return startDownload(fromUrl, false, false, null);
    }

    /**
     * Only an item that is QUEUED or DOWNLOADING gets a cancel request. The outcome comes back
     * later as a FileDownloader CANCELLED broadcast, which sets the status and releases the
     * counter.
     */
    public void cancelDownload(String fromUrl) {
        if (cache != null && fromUrl != null && fromUrl.length() > 0) {
            CacheStatus status = cache.getStatus(fromUrl);
            // For other states, or when the item has no status, nothing is sent.
            if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
                Intent serviceIntent = new Intent("com.nordeto.innaalbumtop.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
                serviceIntent.putExtra("com.nordeto.innaalbumtop.extra.FROM_URI", fromUrl);
                serviceIntent.putExtra("com.nordeto.innaalbumtop.extra.TIMESTAMP", System.currentTimeMillis());
                serviceIntent.putExtra("com.nordeto.innaalbumtop.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(serviceIntent);
            }
        }
    }

    /**
     * Returns false when there is no map, the URL is empty or the item is not cached. It returns
     * true in every other case, even when the path is empty or the file is already gone. When the
     * file exists, the returned true only means the deletion was started; its result arrives later
     * through the callback.
     */
    public boolean deleteCachedFile(final String fromUrl) {
        if (cache != null && fromUrl != null && fromUrl.length() > 0 &&
            cache.isCached(fromUrl)) {
            final String path = cache.getCachePath(fromUrl);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // Delete the file in the background and then update the item.
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onFileDeleted(boolean deleted) {
                            if (deleted) {
                                cache.setCompleted(fromUrl, false);
                                cache.setStatus(fromUrl, CacheStatus.READY);
                                broadcastDeleted(fromUrl, path);
                            } else broadcastErrorMessage(fromUrl, getString(
                                R.string.unable_to_delete_file, path));
                        }
                    });
                    // The path was captured in a final local, so the callback reports the same
                    // path even if the item's path changes meanwhile.
                    deleteTask.execute(path);
                    return true;
                } else {
                    // The file already doesn't exist, but the status may need correction.
                    cache.setCompleted(fromUrl, false);
                    // A missing file is treated as already deleted, but no DELETED broadcast is
                    // sent in this case.
                    cache.setStatus(fromUrl, CacheStatus.READY);
                }
            }
            // Also reached for a cached item with an empty path, where nothing is changed.
            return true;
        }
        return false;
    }

    // Returns the cache item, or an empty item if there is no cache map
    public CacheItem getCacheItem(String fromUrl) {
        // With no map, for example after onDestroy, an empty item is returned instead of null.
        return (cache != null) ? cache.getCacheItem(fromUrl) : CacheItem.empty();
    }
    public boolean isLoaded(String fromUrl) {
        // False when there is no map.
        return (cache != null) && cache.isLoaded(fromUrl);
    }
    public boolean isCached(String fromUrl) {
        // False when there is no map.
        return (cache != null) ? cache.isCached(fromUrl) : false;
    }
    // Returns the path of the cached file for the url
    public String getCachePath(String fromUrl) {
        // Returns an empty string when there is no map.
        return (cache != null) ? cache.getCachePath(fromUrl) : "";
    }

    /**************************************************************************
     * Events
     *************************************************************************/
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder that holds this service, so bound clients call the
        // AudioCacheApi methods directly on the main thread.
        return (new LocalBinder<>(this));
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper and receiver registration below depends on this manager, so it is
        // set first.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager =
            (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. There the channel is created with low
        // importance, hidden on the lock screen, and with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Create the cache map if there is no real one yet.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteListener);
        }
        // Hooking the listener makes every status change on the map broadcast and stamp
        // lastChangeTime.
        cache.statusListener = statusBroadcaster;
        // Start listening for downloaded file progress and availability.
        if (downloaderReceiver == null) {
            final IntentFilter intentFilter =
                new IntentFilter("com.nordeto.innaalbumtop.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.nordeto.innaalbumtop.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.nordeto.innaalbumtop.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.nordeto.innaalbumtop.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.nordeto.innaalbumtop.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(
                    downloaderReceiver, intentFilter);
        }
        if (saverReceiver == null) {
            // Start listening for save events.
            final IntentFilter intentFilter =
                new IntentFilter("com.nordeto.innaalbumtop.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.nordeto.innaalbumtop.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.nordeto.innaalbumtop.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // savingFile starts empty, so the first save of any file is not skipped as a
                // duplicate.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            // Start listening for load events.
            final IntentFilter intentFilter =
                new IntentFilter("com.nordeto.innaalbumtop.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.nordeto.innaalbumtop.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.nordeto.innaalbumtop.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.nordeto.innaalbumtop.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // loadingFile starts empty, so the first load of any file is not dropped as a
                // duplicate.
                loadingFile = "";
            }
        }
        // These replies come from AudioCacheUpdater, which is started for downloads owned by other
        // cache files.
        if (updaterReceiver == null) {
            // Start listening for cache update events that mark downloaded files
            // in other cache files.
            final IntentFilter updaterFilter =
                new IntentFilter("com.nordeto.innaalbumtop.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.nordeto.innaalbumtop.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.nordeto.innaalbumtop.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(
                    updaterReceiver, updaterFilter);
        }
    }
    @Override
    public void onDestroy() {
        // Receivers are unregistered before cache is cleared, so no broadcast reaches a handler
        // after the map is gone.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Pending changes are saved while cache is still set. startSaving also stores the map
        // under currentFile in the static map.
        saveIfChanged();
        if (cache != null) {
            // The map may stay in the static map after this instance ends, so its listeners are
            // detached to stop it from calling back into this destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind instead of onBind when clients bind
        // again after all have unbound.
        return true;
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each action is read from the intent. Unknown actions, START and SET_ITEM change nothing.
        final String action = intent.getAction();
        if (action.equals("com.nordeto.innaalbumtop.AudioCache.action.START")) {
            // Nothing to do; the service is already created.
        } else if (action.equals("com.nordeto.innaalbumtop.AudioCache.action.SAVE_CACHE")) {
            // Save to the given file, or to the current file if none is given.
            String saveFile = intent.getStringExtra("com.nordeto.innaalbumtop.extra.FILENAME");
            // With no FILENAME extra, the current file is used. If both are empty, startSaving
            // ignores the empty name and nothing is saved.
            if ((saveFile == null || saveFile.length() <= 0) && currentFile != null
                && currentFile.length() > 0) saveFile = currentFile;
            // With ONLY_IF_CHANGED, the save is skipped unless lastChangeTime is newer than
            // lastSaveTime.
            final boolean onlyIfChanged =
                intent.getBooleanExtra("com.nordeto.innaalbumtop.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) saveCache(saveFile);
        } else if (action.equals("com.nordeto.innaalbumtop.AudioCache.action.LOAD_CACHE")) {
            // Load a cache file, or the current file if none is given.
            String loadFile = intent.getStringExtra("com.nordeto.innaalbumtop.extra.FILENAME");
            // Falls back to currentFile like SAVE_CACHE. startLoading ignores an empty name and
            // drops a load already in progress.
            if ((loadFile == null || loadFile.length() <= 0) && currentFile != null
                && currentFile.length() > 0) loadFile = currentFile;
            startLoading(loadFile);
        } else if (action.equals("com.nordeto.innaalbumtop.AudioCache.action.SET_ITEM")) {
            // Not handled.
        } else if (action.equals("com.nordeto.innaalbumtop.AudioCache.action.DOWNLOAD")) {
            final String fromUrl = intent.getStringExtra("com.nordeto.innaalbumtop.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.nordeto.innaalbumtop.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.nordeto.innaalbumtop.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent =
                intent.getParcelableExtra("com.nordeto.innaalbumtop.extra.AUTOPLAY_INTENT");
            // The boolean result is not used for intents. A refused request, for example with no
            // network, is not reported back.
            startDownload(fromUrl, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.nordeto.innaalbumtop.AudioCache.action.DELETE")) {
            String fromUrl = intent.getStringExtra("com.nordeto.innaalbumtop.extra.FROM_URI");
            // The result is not used; a deletion that cannot start is not reported for intents.
            deleteCachedFile(fromUrl);
        }
        // Not sticky: if the process is killed, the system does not restart the service with a
        // null intent.
        return START_NOT_STICKY;
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    /**
     * Sent when a save or a normal load of the tracked file is cancelled.
     */
    void broadcastCancelled(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.nordeto.innaalbumtop.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.nordeto.innaalbumtop.extra.FILENAME",
            filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    /**
     * Sent for merge loads, for loads of the current file and for loads of other files, always
     * with the loaded file's name.
     */
    void broadcastLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.nordeto.innaalbumtop.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.nordeto.innaalbumtop.extra.FILENAME",
            filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    /**************************************************************************
     * Makes the cache map of the given file the current one. If there is no
     * cache map for the file in memory, a new one is created and the file is
     * loaded.
     *************************************************************************/
    private void switchToFile(String filename, boolean merge) {
        // merge: true to copy the entries of the current cache map into the
        // cache map of the new file.
        AudioCacheMap cacheMap = getCacheMap(filename);
        if (cacheMap == null) {
            // Create a new cache; with merge it takes the entries of the current one.
            AudioCacheMap previous = cache;
            cache = new AudioCacheMap(deleteListener);
            // With merge false the new map starts empty until the load completes, and the previous
            // map is kept only if it was stored in the static map.
            if (merge && previous != null) cache.mergeFrom(previous);
            cache.statusListener = statusBroadcaster;
            AudioCacheService.putCacheMap(filename, cache);
            startLoading(filename);
        } else {
            // Use the existing cache.
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = statusBroadcaster;
            // The identity check avoids merging a map into itself when the loaded file's map is
            // already current.
            if (merge && cache != null && cacheMap != cache)
                cacheMap.mergeFrom(cache);
            cache = cacheMap;
        }
        // currentFile changes only after the map is chosen, so the putCacheMap calls above and in
        // setCurrentFile still see the old name.
        currentFile = filename;
    }
    /**************************************************************************
     * Save the current cache if there are unsaved changes.
     *************************************************************************/
    private void saveIfChanged() {
        // Saves to currentFile. Nothing is saved while no file is current, because startSaving
        // ignores an empty name.
        if (hasUnsavedChanges()) {
            startSaving(currentFile, cache);
        }
    }
    /**
     * The parameter hides the cache field, so the map passed in is the one saved. A save is
     * skipped while the same file name is still saving, even if another map is passed.
     */
    private void startSaving(String saveFile, AudioCacheMap cache) {
        // Save a cache map to a file in AudioCacheSaver, unless that file is
        // already being saved.
        if (saveFile != null && saveFile.length() > 0) {
            if (cache != null) {
                if (!saveFile.equals(savingFile)) {
                    Intent serviceIntent = new Intent(
                        AudioCacheService.this, AudioCacheSaver.class);
                    // The map is stored under the file name so it can be reached by that name
                    // while AudioCacheSaver writes it.
                    putCacheMap(saveFile, cache);
                    serviceIntent.putExtra("com.nordeto.innaalbumtop.extra.FILENAME", saveFile);
                    savingFile = saveFile;
                    // This start time becomes lastSaveTime when SAVED arrives, so changes made
                    // during the save stay unsaved.
                    savingStartTime = System.currentTimeMillis();
                    ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                }
            }
        }
    }
    /***********************************************************************
     * Cache loader and updater broadcast listeners.
     *********************************************************************/
    
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        // Receives broadcasts from AudioCacheLoader about a load
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.nordeto.innaalbumtop.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.nordeto.innaalbumtop.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // The flag comes back from the loader as it was sent, true only for requests
                    // from loadAndMerge.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.nordeto.innaalbumtop.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Merge the current cache into the loaded cache, make that
                        // the current cache, and delete the loaded file.
                        if (filename != null && filename.length() > 0
                            && !filename.equals(currentFile)) {
                            // Nothing happens if no map was stored under the loaded name.
                            AudioCacheMap oldCache = getCacheMap(filename);
                            if (oldCache != null) {
                                oldCache.deleteListener = deleteListener;
                                oldCache.statusListener = statusBroadcaster;
                                // The current entries are merged into the loaded map, which then
                                // becomes current and is stored under currentFile; the loaded
                                // file's own name is then forgotten.
                                if (oldCache != cache && cache != null)
                                    oldCache.mergeFrom(cache);
                                cache = oldCache;
                                putCacheMap(currentFile, cache);
                                // The file is resolved through getFileStreamPath, which places the
                                // name in the app's private files directory.
                                File oldFile = getFileStreamPath(filename);
                                String oldAbsPath = oldFile.getAbsolutePath();
                                if (oldFile.exists()) {
                                    // The deletion runs in the background, and its result is
                                    // ignored; the name is marked not found whether or not the
                                    // file is removed.
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onFileDeleted(boolean deleted) { }
                                    });
                                    deleteTask.execute(oldAbsPath);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null)
                                    cacheMaps.remove(filename);
                                // Stamping the change makes the next saveIfChanged write the
                                // merged entries to currentFile. For example, a change at 1000 and
                                // a last save started at 900 give unsaved changes.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else if (filename.equals(currentFile)) {
                        // Finishes the switch: the map stored under the file name becomes current,
                        // with entries added while it loaded merged in.
                        switchToFile(filename, true);
                        if (filename.equals(pendingFile)) pendingFile = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    } else {
                        // Another file's map is now in memory, ready for a switch to that file.
                        broadcastLoaded(filename);
                        // loadingFile is cleared only if it names this file; another load still in
                        // progress stays tracked.
                        if (filename.equals(loadingFile)) loadingFile = "";
                    }
                }
            } else if ("com.nordeto.innaalbumtop.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.nordeto.innaalbumtop.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    // A cancelled load is forwarded only for the tracked file and leaves the
                    // current map unchanged.
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.nordeto.innaalbumtop.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.nordeto.innaalbumtop.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.nordeto.innaalbumtop.extra.MERGE_AND_DELETE", false);
                // For a merge load, the missing file is marked so loadAndMerge does not request it
                // again; markNotFound ignores a null name.
                if (mergeAndDelete) {
                    // Don't try to merge this file again.
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        // A missing file for a normal load is reported as a generic error.
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.nordeto.innaalbumtop.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.nordeto.innaalbumtop.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.nordeto.innaalbumtop.extra.MERGE_AND_DELETE", false);
                // Errors of merge loads are dropped without a broadcast and without marking the
                // file, so a later loadAndMerge tries it again.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }
    /**
     * AudioCacheUpdater is started only for downloads owned by another cache file. Its replies are
     * matched by item key; a key still pending here releases the foreground count as the
     * FileDownloader handlers do.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        // Receives broadcasts from AudioCacheUpdater when a download has been
        // marked in another cache file.
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.nordeto.innaalbumtop.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String fromUrl = intent.getStringExtra("com.nordeto.innaalbumtop.extra.KEY");
                if (fromUrl != null && fromUrl.length() > 0) {
                    final String toPath = intent.getStringExtra("com.nordeto.innaalbumtop.extra.PATH");
                    // The AUTOPLAY flag was forced to false when the key was loaded in the current
                    // map, so the item does not start playing a second time here.
                    if (intent.getBooleanExtra("com.nordeto.innaalbumtop.extra.AUTOPLAY", false)) {
                        // Start playing the new file if that was requested.
                        PendingIntent autoplayIntent =
                            intent.getParcelableExtra("com.nordeto.innaalbumtop.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try { autoplayIntent.send(); }
                            catch (PendingIntent.CanceledException e) { }
                        }
                    }
                    // A pending key is one that this service counted, so it is removed and
                    // activeDownloads is decremented. For example, with one active download, the
                    // count reaches 0, a save starts if needed and the notification is removed.
                    if (isPendingDownload(fromUrl)) {
                        // This download was queued.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUrl);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUrl, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // Just refresh the list.
                        broadcastDownloaded(fromUrl, toPath);
                    }
                }
            } else if ("com.nordeto.innaalbumtop.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String fromUrl = intent.getStringExtra("com.nordeto.innaalbumtop.extra.KEY");
                if (fromUrl != null && fromUrl.length() > 0) {
                    // A cancelled update releases only a key this service counted; nothing is
                    // broadcast.
                    if (isPendingDownload(fromUrl)) {
                        // This download was queued.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUrl);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.nordeto.innaalbumtop.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String fromUrl = intent.getStringExtra("com.nordeto.innaalbumtop.extra.KEY");
                if (fromUrl != null && fromUrl.length() > 0) {
                    // A failed update releases only a key this service counted, and no error is
                    // broadcast.
                    if (isPendingDownload(fromUrl)) {
                        // This download was queued.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUrl);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
