/*
 * Marks one URL as downloaded in a cache file and writes that file, on the IntentService worker
 * thread. It takes the map from AudioCacheService if one is held, else reads the file, and a file
 * that does not exist yet gives an empty map. The broadcast repeats every extra of the start
 * intent, so the receiver gets KEY, PATH and AUDIO_CACHE_FILENAME back.
 */
package com.nordeto.innaalbumtop;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.nordeto.innaalbumtop.CacheItem.CacheStatus;

import java.io.FileNotFoundException;

/*******************************************************************************
 * SET_DOWNLOADED marks KEY as downloaded to PATH in cache file
 * AUDIO_CACHE_FILENAME, which is not the current one, and saves that file.
 * It reports SAVED or ERROR to AudioCacheService, with the extras of its
 * start intent.
 *******************************************************************************/

public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it must enter the foreground at once.
        startForeground(2, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored and no broadcast is sent.
        if (!"com.nordeto.innaalbumtop.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        final String filename = intent.getStringExtra("com.nordeto.innaalbumtop.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.nordeto.innaalbumtop.extra.KEY");
        String action = "com.nordeto.innaalbumtop.AudioCacheUpdater.broadcast.ERROR";
        try {
            // The map in memory is the newest. Without one, the file is read; a file that does
            // not exist yet starts empty.
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap == null) {
                try {
                    cacheMap = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    cacheMap = new AudioCacheMap(null);
                }
            }
            // May delete an older file that this key pointed to.
            cacheMap.setPath(key, intent.getStringExtra("com.nordeto.innaalbumtop.extra.PATH"));
            cacheMap.setCompleted(key, true);
            // Status comes last, so a listener hearing DOWNLOADED already finds isCached true for
            // the key.
            cacheMap.setStatus(key, CacheStatus.DOWNLOADED);
            cacheMap.write(this, filename);
            action = "com.nordeto.innaalbumtop.AudioCacheUpdater.broadcast.SAVED";
        } catch (Exception e) {
            // An unreadable or unwritable cache file
        }
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies all extras of the start intent into the broadcast.
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
