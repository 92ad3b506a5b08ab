package com.nordeto.innaalbumtop;

/*******************************************************************************
 * One entry of an AudioCacheMap: the URL of an audio file (key), the path of
 * its cached copy, its status, download progress and whether it is complete.
 *******************************************************************************/

public class CacheItem
{
    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String key = "";
    public String path = "";
    public CacheStatus status = CacheStatus.READY;
    public int progress;
    public boolean completed;

    public CacheItem(String key) {
        if (key != null) this.key = key;
    }
    // An item that is not in any cache map
    public static CacheItem empty() {
        return new CacheItem("");
    }
    CacheItem copy() {
        CacheItem item = new CacheItem(key);
        item.path = path;
        item.status = status;
        item.progress = progress;
        item.completed = completed;
        return item;
    }
}
