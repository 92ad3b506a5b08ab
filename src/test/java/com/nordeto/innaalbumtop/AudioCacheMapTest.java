package com.nordeto.innaalbumtop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.nordeto.innaalbumtop.CacheItem.CacheStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the cache rests on: merge, path replacement, status reports, the cache file. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void mergeFromTakesCopiesOfTheOtherEntriesOverOwnOnes() {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setPath("both", "/mine.mp3");
        map.setCompleted("both", true);
        map.setStatus("mine", CacheStatus.DOWNLOADED);
        AudioCacheMap other = new AudioCacheMap(null);
        other.setStatus("both", CacheStatus.QUEUED);
        other.setPath("both", "/other.mp3");
        other.setStatus("theirs", CacheStatus.ERROR);
        map.mergeFrom(other);
        assertEquals(CacheStatus.QUEUED, map.getStatus("both"));
        assertEquals("/other.mp3", map.getCachePath("both"));
        assertFalse(map.isCached("both"));
        assertEquals(CacheStatus.DOWNLOADED, map.getStatus("mine"));
        assertEquals(CacheStatus.ERROR, map.getStatus("theirs"));
        other.setStatus("both", CacheStatus.CANCELLED);
        assertEquals(CacheStatus.QUEUED, map.getStatus("both"));
    }

    @Test
    public void replacingPathDeletesOldFileAndReportsItAndStatusChangesAreReported() throws Exception {
        List<String> reports = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap((key, path, deleted) ->
            reports.add(key + " " + new File(path).getName() + " " + deleted));
        map.statusListener = (key, status) -> reports.add(key + " " + status);
        File dir = Files.createTempDirectory("cache").toFile();
        File first = new File(dir, "first.mp3");
        Files.write(first.toPath(), new byte[] { 1 });
        map.setStatus("k", CacheStatus.QUEUED);
        map.setStatus("k", CacheStatus.QUEUED);
        map.setPath("k", first.getPath());
        map.setPath("k", first.getPath());
        map.setPath("k", new File(dir, "second.mp3").getPath());
        map.setPath("k", new File(dir, "third.mp3").getPath());
        // A path whose file cannot be deleted, a directory with a file in it, reports false.
        File full = new File(dir, "full");
        assertTrue(new File(full, "file").mkdirs());
        map.setPath("k", full.getPath());
        map.setPath("k", first.getPath());
        map.setStatus("k", CacheStatus.DOWNLOADING);
        assertFalse(first.exists());
        assertEquals(Arrays.asList("k QUEUED", "k first.mp3 true", "k full false", "k DOWNLOADING"),
            reports);
    }

    @Test
    public void cacheFileReadsBackWhatWasWrittenAndMissingFileIsNotFound() throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setStatus("http://h/a.mp3", CacheStatus.DOWNLOADED);
        map.setPath("http://h/a.mp3", "/c/a.mp3");
        map.setCompleted("http://h/a.mp3", true);
        map.setProgress("http://h/a.mp3", 100);
        map.setStatus("http://h/b.mp3", CacheStatus.ERROR);
        map.write(context, "cache");
        AudioCacheMap read = AudioCacheMap.read(context, "cache");
        CacheItem a = read.getCacheItem("http://h/a.mp3");
        assertEquals(Arrays.asList("http://h/a.mp3", "/c/a.mp3", CacheStatus.DOWNLOADED, 100, true),
            Arrays.asList(a.key, a.path, a.status, a.progress, a.completed));
        assertEquals(CacheStatus.ERROR, read.getStatus("http://h/b.mp3"));
        assertFalse(read.isCached("http://h/b.mp3"));
        assertThrows(FileNotFoundException.class, () -> AudioCacheMap.read(context, "none"));
    }
}
