package com.nordeto.innaalbumtop;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/*******************************************************************************
 * Writes the cache map of cache file FILENAME, as stored with
 * AudioCacheService.putCacheMap, to that file and reports SAVED or ERROR to
 * AudioCacheService.
 *******************************************************************************/

public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }
    /**
     * The notification that AudioCacheSaver and AudioCacheUpdater show while they run. The channel
     * is the one AudioCacheService creates, and that service starts them.
     */
    static Notification foregroundNotification(Context context) {
        // Uses the audio_cache channel, so it appears only once AudioCacheService has created that
        // channel.
        return new NotificationCompat.Builder(context, "audio_cache")
            .setContentTitle(context.getString(R.string.status_downloading))
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setShowWhen(false)
            .build();
    }
    /**
     * The notification id 1 and AudioCacheUpdater's 2 differ, so the two can be in the foreground
     * at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it must enter the foreground at once. The id
        // differs from AudioCacheService's, so stopping here leaves that notification alone.
        startForeground(1, foregroundNotification(this));
        // IntentService queues the intent here and stops itself once the queue is empty.
        return super.onStartCommand(intent, flags, startId);
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.nordeto.innaalbumtop.extra.FILENAME");
        // ERROR stays unless a stored map exists and the write returns normally.
        String action = "com.nordeto.innaalbumtop.AudioCacheSaver.broadcast.ERROR";
        // Null when AudioCacheService holds no map for that name; then nothing is written.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        if (cacheMap != null) {
            try {
                cacheMap.write(this, filename);
                action = "com.nordeto.innaalbumtop.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) { }
        }
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.nordeto.innaalbumtop.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
