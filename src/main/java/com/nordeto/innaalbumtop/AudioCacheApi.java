/*
 * Declares the callback through which AudioCacheMap reports status changes. The map calls it while
 * holding its own lock, on whichever thread changed the status.
 */
package com.nordeto.innaalbumtop;

import com.nordeto.innaalbumtop.CacheItem.CacheStatus;

/*******************************************************************************
 * The API of the audio cache, implemented by AudioCacheService.
 *******************************************************************************/

public interface AudioCacheApi
{
    // Told of every status change of a cached item; key is the item's URL.
    interface StatusListener {
        void onStatusChanged(String key, CacheStatus status);
    }
}
