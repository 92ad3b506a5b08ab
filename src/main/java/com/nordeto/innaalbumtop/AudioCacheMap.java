/*
 * Keeps, per URL, a CacheItem with a path, a status, a progress value and a completed flag, and
 * writes or reads the whole set as a file in the app's private files. Setters create an entry on
 * first use, while getters never do and fall back to an empty item. Status changes go to
 * statusListener, and replaced files are deleted and reported to deleteListener, both while the
 * map's lock is held. mergeFrom and write work from copies, so no second lock is held during a
 * merge or a file write.
 */
package com.nordeto.innaalbumtop;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.nordeto.innaalbumtop.CacheItem.CacheStatus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/*******************************************************************************
 * The cached items of one cache file, keyed by URL. The map is used from the
 * main thread and from the helper services' worker threads, so every access
 * is synchronized.
 *******************************************************************************/

public class AudioCacheMap
{
    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean deleted);
    }

    // A map standing for no map
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    // Told of every status change
    public AudioCacheApi.StatusListener statusListener;
    // Told of every cached file that the map deletes
    public DeleteListener deleteListener;
    /**
     * LinkedHashMap keeps the order in which keys were first added. write emits items in that
     * order and read restores it, and replacing a key keeps its place.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }
    // Returns the item for the key, creating it if it is new.
    private CacheItem item(String key) {
        // Not synchronized itself; every caller is a synchronized method, so the lock is already
        // held.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }
    public synchronized void setStatus(String key, CacheStatus status) {
        boolean isNew = !items.containsKey(key);
        CacheItem item = item(key);
        // The first status of a new key is always reported, even if it equals the new item's
        // default. After that, only real changes are reported. For example, setting DOWNLOADED
        // twice gives one call.
        if (isNew || item.status != status) {
            item.status = status;
            if (statusListener != null) statusListener.onStatusChanged(key, status);
        }
    }
    public synchronized CacheStatus getStatus(String key) {
        // An unknown key gives the empty item's status and adds no entry.
        return getCacheItem(key).status;
    }
    public synchronized void setProgress(String key, int percent) {
        // Stored as given, with no range check; creates the entry if needed.
        item(key).progress = percent;
    }
    public synchronized void setCompleted(String key, boolean isCompleted) {
        item(key).completed = isCompleted;
    }
    /**
     * A path that replaces another whose file exists deletes that file, and the deleteListener is
     * told the result.
     */
    public synchronized void setPath(String key, String path) {
        CacheItem item = item(key);
        String oldPath = item.path;
        // Null is stored as an empty path.
        item.path = (path != null) ? path : "";
        File oldFile = new File(oldPath);
        // Deletes only when the old path is non-empty, differs from the new one and exists. For
        // example, /a.mp3 replaced by /b.mp3 deletes /a.mp3 and reports the key, /a.mp3 and the
        // delete result. Setting the same path again does nothing.
        if (oldPath.length() > 0 && !oldPath.equals(item.path) && oldFile.exists()) {
            boolean deleted = oldFile.delete();
            if (deleteListener != null) deleteListener.onDeleteResult(key, oldPath, deleted);
        }
    }
    // True if the map has an entry for the key
    public synchronized boolean isLoaded(String key) {
        return items.containsKey(key);
    }
    // True if the key's download is complete and has a path
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        // Checks only the stored flags; whether the file still exists is not looked at.
        return item != null && item.completed && item.path.length() > 0;
    }
    public synchronized String getCachePath(String key) {
        return getCacheItem(key).path;
    }
    // Returns the item, or an empty item if the key has none
    public synchronized CacheItem getCacheItem(String key) {
        CacheItem item = items.get(key);
        // A present item is returned itself, not a copy, so changes to it change the map.
        return (item != null) ? item : CacheItem.empty();
    }
    // The directory of the cached audio files, in the app's part of external storage
    public String getCacheDir() {
        // Needs no lock, since it reads no map state. The directory is only named here, not
        // created.
        return new File(Environment.getExternalStorageDirectory(),
            "Android/data/com.nordeto.innaalbumtop/files/audio").getPath();
    }
    // The cache directory plus the URL's last path segment
    public String createDownloadPath(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        if (name == null) name = Integer.toHexString(url.hashCode());
        return new File(getCacheDir(), name).getPath();
    }
    private synchronized List<CacheItem> copyItems() {
        List<CacheItem> copies = new ArrayList<>();
        // Copied under the lock, so callers can iterate or write the result without holding it.
        for (CacheItem item : items.values()) copies.add(item.copy());
        return copies;
    }
    /**
     * Copies the entries of another map into this one. They are the newer ones, so they replace
     * entries with the same key.
     */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) return;
        // Copied first, so the two maps are never locked together.
        List<CacheItem> copies = other.copyItems();
        synchronized (this) {
            // Merged entries reach neither statusListener nor deleteListener. For example, this
            // map holding k as pending and the other holding k as downloaded leaves the other's
            // copy of k here.
            for (CacheItem item : copies) items.put(item.key, item);
        }
    }
    /**************************************************************************
     * Writes the map to a cache file in the app's private files.
     *************************************************************************/
    public void write(Context context, String filename) throws IOException {
        // A snapshot: changes made after the copy are not in the file.
        List<CacheItem> list = copyItems();
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
            context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            // Format: item count, then for each item the key, path, status name, progress and
            // completed flag; read must use this exact order.
            out.writeInt(list.size());
            for (CacheItem item : list) {
                out.writeUTF(item.key);
                out.writeUTF(item.path);
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
                out.writeBoolean(item.completed);
            }
        }
    }
    /**************************************************************************
     * Reads a map from a cache file in the app's private files. A missing file
     * throws FileNotFoundException, an unknown status IllegalArgumentException.
     *************************************************************************/
    public static AudioCacheMap read(Context context, String filename) throws IOException {
        // No listeners are set on the new map; entries go straight into items, so nothing is
        // reported while reading.
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
            context.openFileInput(filename)))) {
            // A count of zero or less gives an empty map, and a file that ends early throws
            // EOFException.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = new CacheItem(in.readUTF());
                item.path = in.readUTF();
                item.status = CacheStatus.valueOf(in.readUTF());
                item.progress = in.readInt();
                item.completed = in.readBoolean();
                map.items.put(item.key, item);
            }
        }
        return map;
    }
}
