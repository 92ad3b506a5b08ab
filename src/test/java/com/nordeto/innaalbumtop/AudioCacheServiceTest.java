package com.nordeto.innaalbumtop;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.nordeto.innaalbumtop.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/** The jobs of AudioCacheService, driven as the host drives it, with HTTP from 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Shared start of every action, extra and broadcast name the service uses, e.g. P +
     * "extra.FROM_URI".
     */
    private static final String P = "com.nordeto.innaalbumtop.";
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * The server's pool threads add to this list while the test thread reads it, so it needs a
     * list that is safe to share between threads.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Counted down after every flushed chunk, so it opens on the first flush. The cancel test
     * waits on it to know the slow body is already being sent.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    private HttpServer server;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // The maps in memory are static, so they would outlive a test.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        // Must come before Host.listen below, so the receiver is registered on a fresh
        // LocalBroadcastManager and not on one left from an earlier test.
        Host.reset();
        // Audio is served as audio/mpeg, *.html as text/html, /slow/* as 1 MiB in 8 KiB steps.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each exchange runs on its own pool thread, so a slow body sleeping between chunks does
        // not hold up the server's dispatcher.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            boolean slow = path.startsWith("/slow/");
            // A slow path sends one zeroed 8192-byte buffer 128 times, 1,048,576 bytes in all. Any
            // other path gets the text from body(path), e.g. "audio of /song.mp3".
            byte[] body = slow ? new byte[8192] : body(path);
            exchange.getResponseHeaders().set("Content-Type",
                path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The declared length is the exact total, 128 × 8192 for slow paths and body.length
            // otherwise, so the client knows the size before the first byte arrives.
            exchange.sendResponseHeaders(200, slow ? 128 * body.length : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < (slow ? 128 : 1); i++) {
                    out.write(body);
                    out.flush();
                    slowStarted.countDown();
                    // 128 chunks × 50 ms is about 6.4 s, well inside runUntil's 10 s limit and
                    // long enough to cancel the download part way through.
                    if (slow) Thread.sleep(50);
                }
            } catch (InterruptedException e) {
                // An interrupt during the sleep ends the body early and sets the flag again for
                // the pool thread.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        // Only these seven broadcast names are recorded, in the order they arrive.
        Host.listen(broadcasts, P + "AudioCache.broadcast.", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
            "ERROR", "SAVED", "LOADED", "DELETED");
        // Host keeps this instance by class, so later starts of AudioCacheService reach this same
        // object unless it stops itself.
        service = Host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once, so a slow body still being written does not hold
        // up the next test.
        server.stop(0);
    }

    private static byte[] body(String path) {
        // The body depends on the path, so a cached file shows which request filled it.
        return ("audio of " + path).getBytes(UTF_8);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    private static Intent action(String name) {
        // The component is named explicitly because Host.deliver finds the service class from it.
        return new Intent(RuntimeEnvironment.getApplication(), AudioCacheService.class)
            .setAction(P + "AudioCache.action." + name);
    }

    private List<Intent> sent(String name) {
        // Keeps the order of arrival, so get(0) is the first broadcast of that name.
        return broadcasts.stream().filter(i -> i.getAction().equals(P + "AudioCache.broadcast." + name))
            .collect(Collectors.toList());
    }

    private CacheStatus status(String url) {
        return service.getCacheItem(url).status;
    }

    /** Hands the recorded starts to their services without waiting for IntentService workers. */
    private static void startWithoutWaiting() {
        // Each start is taken off the recorded queue here, so a later runStartedServices cannot
        // deliver it a second time.
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = application.getNextStartedService()) != null) Host.deliver(intent);
    }

    @Test
    public void downloadCachesFileSavesAfterLastAndAnswersAlreadyInCache() throws Exception {
        service.setCurrentFile("songs");
        String url = url("song.mp3");
        Host.start(action("DOWNLOAD").putExtra(P + "extra.FROM_URI", url));
        // The notification is put up during the start itself, before any looper has run.
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        // Waits for SAVED, not DOWNLOADED, so that the map file read back below is already on
        // disk.
        Host.runUntil(() -> !sent("SAVED").isEmpty());
        String path = service.getCachePath(url);
        // The cached file is named after the URL's last segment, here <cacheDir>/song.mp3.
        assertEquals(new File(service.cache.getCacheDir(), "song.mp3").getPath(), path);
        assertArrayEquals(body("/song.mp3"), Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheStatus.DOWNLOADED, status(url));
        assertTrue(service.isCached(url));
        assertEquals(url, sent("DOWNLOADING").get(0).getStringExtra(P + "extra.FROM_URI"));
        assertEquals(path, sent("DOWNLOADED").get(0).getStringExtra(P + "extra.TO_PATH"));
        // Reading "songs" from disk shows that the save went to the file chosen by setCurrentFile.
        assertTrue(AudioCacheMap.read(context, "songs").isCached(url));
        assertTrue(shadowOf(service).isForegroundStopped());

        // Asked again, the cached file is the answer: no request, and no notification is left up.
        Host.start(action("DOWNLOAD").putExtra(P + "extra.FROM_URI", url));
        Host.runStartedServices();
        assertEquals(path, sent("ALREADY_IN_CACHE").get(0).getStringExtra(P + "extra.TO_PATH"));
        // Still one request only, so the second DOWNLOAD was answered without going to the
        // network.
        assertEquals(Arrays.asList("/song.mp3"), requests);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlAnswerAndUnreachableUrlEndInErrorWithMessage() throws Exception {
        service.setCurrentFile("errors");
        String html = url("page.html");
        String unreachable;
        // Binding port 0 and closing the socket at the end of the block leaves a local port with
        // no listener, so the connection fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            unreachable = "http://127.0.0.1:" + closed.getLocalPort() + "/gone.mp3";
        }
        // Both go into one queue and fail in that order, so below the first error is the HTML page
        // and the second is the unreachable URL.
        service.queueDownload(html);
        service.queueDownload(unreachable);
        Host.runUntil(() -> status(html) == CacheStatus.ERROR && status(unreachable) == CacheStatus.ERROR);
        // The cache file "errors" is new, so its load adds an error with no file.
        List<Intent> errors = sent("ERROR").stream()
            .filter(i -> !i.getStringExtra(P + "extra.FILE").isEmpty()).collect(Collectors.toList());
        assertEquals(2, errors.size());
        assertEquals(html, errors.get(0).getStringExtra(P + "extra.FILE"));
        String message = errors.get(0).getStringExtra(P + "extra.ERROR_MESSAGE");
        // The message also serves as the assertion text, so a failure shows what the service
        // reported.
        assertTrue(message, message.contains("text/html"));
        assertEquals(unreachable, errors.get(1).getStringExtra(P + "extra.FILE"));
        assertFalse(errors.get(1).getStringExtra(P + "extra.ERROR_MESSAGE").isEmpty());
        // Neither failure leaves a file, partial or empty, in the cache directory.
        assertEquals(0, new File(service.cache.getCacheDir()).list().length);
        assertFalse(service.isCached(html) || service.isCached(unreachable));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelEndsRunningAndQueuedDownloadsLeavingNoFile() throws Exception {
        service.setCurrentFile("cancel");
        // Runs the start that setCurrentFile asked for, so startWithoutWaiting below hands over
        // only the two downloads.
        Host.runStartedServices();
        String running = url("slow/long.mp3");
        String queued = url("short.mp3");
        service.queueDownload(running);
        service.queueDownload(queued);
        // Robolectric's host would wait for each download to end, so the starts are handed over
        // here and the downloader's worker runs the first while the second waits behind it.
        startWithoutWaiting();
        // Returns once the first 8 KiB chunk has been flushed, i.e. the slow download is under
        // way.
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Waits until the download notification shows progress above 0, so the cancel comes during
        // the transfer and not before it.
        Host.runUntil(() -> {
            Notification shown = shadowOf(manager).getNotification(R.id.audio_download_notification);
            return shown != null && shown.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
        });
        // The running download is stopped part way through; the queued one is dropped before it is
        // requested.
        service.cancelDownload(running);
        service.cancelDownload(queued);
        // The cancel calls asked for new starts; they are handed over the same way, without
        // waiting for the worker.
        startWithoutWaiting();
        Host.runUntil(() -> status(running) == CacheStatus.CANCELLED && status(queued) == CacheStatus.CANCELLED);
        // short.mp3 was never requested, so the queued download was dropped before it ran.
        assertEquals(Arrays.asList("/slow/long.mp3"), requests);
        // The partly written slow file is gone as well.
        assertEquals(0, new File(service.cache.getCacheDir()).list().length);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /** A host with no network up. */
    @Implements(NetworkChecker.class)
    public static class Offline {
        @Implementation
        protected static boolean isAvailable() {
            return false;
        }
    }

    @Test
    @Config(shadows = Offline.class)
    public void deleteRemovesCachedFileAndBroadcastsDeleted() throws Exception {
        String url = url("old.mp3");
        // Builds a cached entry by hand: a file at the path the cache would pick, its recorded
        // path, the completed flag and DOWNLOADED status.
        File file = new File(service.cache.createDownloadPath(url));
        // The cache directory may not exist yet in a fresh test.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body("/old.mp3"));
        service.cache.setPath(url, file.getPath());
        service.setCompleted(url, true);
        service.setStatus(url, CacheStatus.DOWNLOADED);
        Host.start(action("DELETE").putExtra(P + "extra.FROM_URI", url));
        Host.runUntil(() -> !sent("DELETED").isEmpty());
        assertEquals(file.getPath(), sent("DELETED").get(0).getStringExtra(P + "extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isCached(url));
        // The entry stays in the map after the delete, but its status goes back to READY.
        assertEquals(CacheStatus.READY, status(url));
    }

    @Test
    public void saveCacheWritesCurrentMapAndLoadCacheReadsItBack() throws Exception {
        // A load of a file that does not exist sends exactly one ERROR.
        Host.start(action("LOAD_CACHE").putExtra(P + "extra.FILENAME", "missing"));
        Host.runStartedServices();
        assertEquals(1, sent("ERROR").size());
        service.setCurrentFile("saved");
        // Runs the load that setCurrentFile asked for before entries are added to the map.
        Host.runStartedServices();
        service.setStatus("a", CacheStatus.DOWNLOADED);
        Host.start(action("SAVE_CACHE"));
        Host.runStartedServices();
        // SAVE_CACHE with no FILENAME writes the current file, and SAVED names it.
        assertEquals("saved", sent("SAVED").get(0).getStringExtra(P + "extra.FILENAME"));
        assertTrue(AudioCacheMap.read(context, "saved").isLoaded("a"));
        // A change made after the saver wrote the file, before its result came, is saved later.
        Host.start(action("SAVE_CACHE"));
        // Delivers the start and then runs only the saver's worker looper, so the file is written
        // but its result is still waiting on the main looper.
        Service saver = Host.deliver(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        shadowOf((Looper) ReflectionHelpers.getField(saver, "mServiceLooper")).idle();
        // The change must fall in a later millisecond than the write, or it counts as saved.
        Thread.sleep(2);
        service.setStatus("during", CacheStatus.QUEUED);
        Host.runStartedServices();
        // Two saves so far, from the starts at 238 and 243. The change at 247 is not written yet.
        assertEquals(2, sent("SAVED").size());
        // This ONLY_IF_CHANGED save does write, because "during" changed after the last write.
        // That makes three SAVED broadcasts.
        Host.start(action("SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true));
        Host.runStartedServices();
        assertTrue(AudioCacheMap.read(context, "saved").isLoaded("during"));
        // ONLY_IF_CHANGED saves only after a change; one in the save's millisecond counts as saved.
        Host.start(action("SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true));
        Host.runStartedServices();
        // Still three: nothing changed since the last write, so this save wrote nothing.
        assertEquals(3, sent("SAVED").size());
        // Moves the next change past the millisecond of the last save, so ONLY_IF_CHANGED sees it.
        Thread.sleep(2);
        service.setStatus("b", CacheStatus.QUEUED);
        Host.start(action("SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true));
        Host.runStartedServices();
        assertEquals(4, sent("SAVED").size());
        assertTrue(AudioCacheMap.read(context, "saved").isLoaded("b"));

        // A map holding only "c" now replaces the "saved" file on disk.
        AudioCacheMap onDisk = new AudioCacheMap(null);
        onDisk.setStatus("c", CacheStatus.DOWNLOADED);
        onDisk.write(context, "saved");
        // LOAD_CACHE with no FILENAME reloads the current file. "a" surviving shows the file is
        // merged into memory, not swapped in.
        Host.start(action("LOAD_CACHE"));
        Host.runStartedServices();
        assertEquals("saved", sent("LOADED").get(0).getStringExtra(P + "extra.FILENAME"));
        assertTrue(service.isLoaded("c") && service.isLoaded("a"));

        // Another file is loaded into memory beside the current one, and can be loaded again.
        onDisk.write(context, "other");
        Host.start(action("LOAD_CACHE").putExtra(P + "extra.FILENAME", "other"));
        Host.runStartedServices();
        assertEquals("other", sent("LOADED").get(1).getStringExtra(P + "extra.FILENAME"));
        onDisk.setStatus("d", CacheStatus.QUEUED);
        onDisk.write(context, "other");
        // Loading "other" again picks up "d", which was added on disk after the first load.
        Host.start(action("LOAD_CACHE").putExtra(P + "extra.FILENAME", "other"));
        Host.runStartedServices();
        assertTrue(AudioCacheService.getCacheMap("other").isLoaded("d"));
        // "d" went into the map for "other" only, not into the current map.
        assertFalse(service.isLoaded("d"));
    }

    @Test
    public void switchingCacheFilesSavesTheOldOneAndLoadsTheNewOne() throws Exception {
        // "b" exists on disk before the test switches to it.
        AudioCacheMap b = new AudioCacheMap(null);
        b.setStatus("in-b", CacheStatus.DOWNLOADED);
        b.write(context, "b");
        // The first file chosen keeps the entries made before it.
        service.setStatus("before-a", CacheStatus.QUEUED);
        service.setCurrentFile("a");
        String url = url("a.mp3");
        service.queueDownload(url);
        // Waits for both the cached entry and a save of "a".
        Host.runUntil(() -> service.isCached(url) && !sent("SAVED").isEmpty());
        // With "a" gone from disk, the later switch back to "a" can only be answered from memory.
        context.deleteFile("a");
        // Switching writes "a" again (checked below) and loads "b" in the background.
        service.setCurrentFile("b");
        Host.runUntil(() -> service.isLoaded("in-b"));
        assertFalse(service.isLoaded(url));
        assertTrue(AudioCacheMap.read(context, "a").isCached(url));
        // No looper runs before the checks, so the map for "a" kept in memory answers at once.
        service.setCurrentFile("a");
        assertTrue(service.isCached(url) && service.isLoaded("before-a"));
        assertFalse(service.isLoaded("in-b"));
    }

    @Test
    public void loadAndMergeTakesInAnotherFileDeletesItAndSkipsItLater() throws Exception {
        // "from-old" has a path and the completed flag, so once merged it counts as cached.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setPath("from-old", "/old/path.mp3");
        old.setCompleted("from-old", true);
        old.write(context, "old");
        service.setCurrentFile("current");
        Host.runStartedServices();
        service.setStatus("from-current", CacheStatus.QUEUED);
        service.loadAndMerge("old");
        // The merge ends by deleting the file it took in.
        Host.runUntil(() -> !context.getFileStreamPath("old").exists());
        assertEquals("old", sent("LOADED").get(0).getStringExtra(P + "extra.FILENAME"));
        assertTrue(service.isCached("from-old") && service.isLoaded("from-current"));
        // The current map is the same object after the merge, and no separate map named "old" is
        // kept.
        assertSame(service.cache, AudioCacheService.getCacheMap("current"));
        assertNull(AudioCacheService.getCacheMap("old"));
        // Writing "old" again and merging again asks for no service start, since that name was
        // already merged.
        old.write(context, "old");
        service.loadAndMerge("old");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
    }

    @Test
    public void downloadOwnedByAnotherCacheFileIsRecordedThereByTheUpdater() throws Exception {
        // Runs the load of "owner" before the download is queued into it.
        service.setCurrentFile("owner");
        Host.runStartedServices();
        String url = url("owned.mp3");
        service.queueDownload(url);
        // The switch comes before the download runs, so the result belongs to a map that is no
        // longer current.
        service.setCurrentFile("other");
        // DOWNLOADED goes out only when AudioCacheUpdater reports SAVED.
        Host.runUntil(() -> !sent("DOWNLOADED").isEmpty());
        // The current map "other" gets no entry for the URL.
        assertFalse(service.isLoaded(url));
        AudioCacheMap owner = AudioCacheMap.read(context, "owner");
        // The owner's file on disk records the download, and the file it points to exists.
        assertTrue(owner.isCached(url) && new File(owner.getCachePath(url)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
        // Switching back shows the URL as cached in "owner".
        service.setCurrentFile("owner");
        assertTrue(service.isCached(url));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void bindingHandsOutTheServiceAnsweringFromTheCurrentMap() {
        // onBind returns a LocalBinder, and getService returns the running instance itself.
        AudioCacheService bound = ((LocalBinder<AudioCacheService>)
            service.onBind(new Intent(context, AudioCacheService.class))).getService();
        assertSame(service, bound);
        // Written straight into service.cache, the current map, so the bound service's answers
        // show it.
        service.cache.setPath("cached", "/x/cached.mp3");
        service.setCompleted("cached", true);
        assertTrue(bound.isLoaded("cached") && bound.isCached("cached"));
        assertEquals("/x/cached.mp3", bound.getCachePath("cached"));
        assertEquals("/x/cached.mp3", bound.getCacheItem("cached").path);
        assertFalse(bound.isLoaded("unknown") || bound.isCached("unknown"));
        // An unknown URL gives "" as its path, and getCacheItem returns an item whose path is "".
        assertEquals("", bound.getCachePath("unknown"));
        assertEquals("", bound.getCacheItem("unknown").path);
    }
}
