/*
 * Runs on the IntentService worker thread: it reads the named cache file, hands the map to
 * AudioCacheService, then broadcasts the outcome locally. Every broadcast carries FILENAME and
 * MERGE_AND_DELETE, so the receiver can tell which file and which request it answers. Only LOADED
 * means a map was stored.
 */
package com.nordeto.innaalbumtop;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/*******************************************************************************
 * Reads cache file FILENAME into a cache map, stores the map with
 * AudioCacheService.putCacheMap and reports LOADED, FILE_NOT_FOUND or ERROR
 * to AudioCacheService. MERGE_AND_DELETE is passed back as it came.
 *******************************************************************************/

public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.nordeto.innaalbumtop.extra.FILENAME");
        // LOADED is the default and stays only if the read and putCacheMap both return normally.
        String action = "com.nordeto.innaalbumtop.AudioCacheLoader.broadcast.LOADED";
        try {
            // Stored before LOADED is sent, so the receiver finds the map.
            AudioCacheService.putCacheMap(filename, AudioCacheMap.read(this, filename));
        } catch (FileNotFoundException e) {
            // A missing file is reported apart from other failures; any other exception, such as
            // an unknown status name or a truncated file, gives ERROR.
            action = "com.nordeto.innaalbumtop.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (Exception e) {
            // An unreadable file
            action = "com.nordeto.innaalbumtop.AudioCacheLoader.broadcast.ERROR";
        }
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.nordeto.innaalbumtop.extra.FILENAME", filename);
        // False when the start intent had no such extra.
        broadcastIntent.putExtra("com.nordeto.innaalbumtop.extra.MERGE_AND_DELETE",
            intent.getBooleanExtra("com.nordeto.innaalbumtop.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
