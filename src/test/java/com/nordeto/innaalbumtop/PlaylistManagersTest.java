/*
 * Runs one set of tests against each of six playlist manager classes, each started as the host
 * starts an IntentService. A manager's action and broadcast names use a prefix built from its
 * class name, while extras share one prefix. The managers name some static methods differently, so
 * the test reaches them by reflection and tries each known name in turn. Tests send EXPAND, LOAD,
 * SAVE and CANCEL intents through Host or call onHandleIntent directly. They then check the
 * ordered broadcast names, the status reader and the current playlist, which is cleared before
 * each test.
 */
package com.nordeto.innaalbumtop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** The six playlist managers, each started as the host starts an IntentService. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Extras share one prefix across all managers; actions and broadcasts do not.
     */
    private static final String EXTRA = "com.nordeto.innaalbumtop.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // name = "{0}" puts the manager class into each test's name.
        return Arrays.asList(new Object[][] {
            { Audio471013_PlaylistManager.class }, { Audio472452_PlaylistManager.class },
            { Audio472455_PlaylistManager.class }, { Audio472457_PlaylistManager.class },
            { Audio472459_PlaylistManager.class }, { Audio472461_PlaylistManager.class } });
    }

    private final Class<? extends Service> manager;
    private final String prefix;
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();

    public PlaylistManagersTest(Class<? extends Service> manager) {
        this.manager = manager;
        // For example Audio472452_PlaylistManager gives
        // "com.nordeto.innaalbumtop.Audio472452.PlaylistManager.".
        prefix = "com.nordeto.innaalbumtop."
            + manager.getSimpleName().replace("_PlaylistManager", ".PlaylistManager.");
    }

    @Before
    public void listen() {
        Host.reset();
        // Receivers must register after reset, on the fresh broadcast manager.
        Host.listen(broadcasts, prefix + "broadcast.", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
            "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR");
        // The current playlist is set through a static method, so it is cleared here to keep it
        // from carrying over from an earlier test.
        setCurrentPlaylist(null);
    }

    private void setCurrentPlaylist(Playlist playlist) {
        ReflectionHelpers.callStaticMethod(manager, "setCurrentPlaylist",
            ClassParameter.from(Playlist.class, playlist));
    }

    private Playlist currentPlaylist() {
        return ReflectionHelpers.callStaticMethod(manager, "getCurrentPlaylist");
    }

    private Object statusReader(String... names) {
        // Names are tried in order. getDeclaredMethod checks for a static method taking a
        // ContextWrapper before it is called, and a missing name moves on to the next one.
        for (String name : names) {
            try {
                manager.getDeclaredMethod(name, ContextWrapper.class);
                return ReflectionHelpers.callStaticMethod(manager, name,
                    ClassParameter.from(ContextWrapper.class, context));
            } catch (NoSuchMethodException e) {
                // The managers name their readers differently.
            }
        }
        // None of the given names exists on this manager.
        throw new AssertionError("no status reader");
    }

    private PlaylistStatus status() {
        return (PlaylistStatus) statusReader("readStatus", "getStatus");
    }

    private Intent intent(String action) {
        // The explicit component lets Host.deliver find the manager class.
        return new Intent(prefix + "action." + action, null, context, manager);
    }

    private Intent loadIntent(String fileName) {
        // The manager builds its own load intent, so the action and extras are exactly its own.
        return ReflectionHelpers.callStaticMethod(manager, "createLoadIntent",
            ClassParameter.from(Context.class, context), ClassParameter.from(String.class, fileName));
    }

    private Intent expandIntent(String fileName) {
        // The resource arrays give the tracks, and SAVE_AFTER_EXPANDING makes one start both
        // expand and save.
        return intent("EXPAND")
            .putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
            .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
            .putExtra(EXTRA + "FILENAME", fileName)
            .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        // Strips the prefix, e.g. "...PlaylistManager.broadcast.PLAYLIST_SAVED" becomes
        // "broadcast.PLAYLIST_SAVED".
        for (Intent intent : broadcasts) actions.add(intent.getAction().substring(prefix.length()));
        return actions;
    }

    private static Playlist withMetadata() {
        // Every field gets a value that is not a default, so any value carried into the expanded
        // playlist can be traced back to this one.
        Playlist playlist = new Playlist("album", "Album");
        playlist.title = "title"; playlist.subtitle = "subtitle"; playlist.description = "description";
        playlist.cover = "cover"; playlist.coverArt = "coverArt"; playlist.version = "version";
        playlist.style = "style"; playlist.author = "author"; playlist.category = "category";
        playlist.genre = "genre"; playlist.location = "location"; playlist.mode = "mode";
        playlist.format = "format"; playlist.options = "options"; playlist.repeatMode = 1;
        playlist.startIndex = 2; playlist.shuffleMode = 3; playlist.startPosition = 4;
        return playlist;
    }

    @Test
    public void expandsFromTheArraysSavesAndLoadsBack() throws Exception {
        Playlist plain = withMetadata();
        setCurrentPlaylist(plain);
        Host.start(expandIntent("album.playlist"));
        // One EXPAND start gives two broadcasts, the expansion and then the save.
        assertEquals(Arrays.asList("broadcast.PLAYLIST_EXPANDED", "broadcast.PLAYLIST_SAVED"), actions());
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist expanded = currentPlaylist();
        assertEquals("album", expanded.id);
        assertEquals(3, expanded.tracks.size());
        // The expanded playlist is also handed to AudioService as the same object.
        assertSame(expanded, AudioService.playlist);
        AudioItem second = expanded.tracks.get(1);
        assertEquals("Track Two", second.title);
        assertEquals("The second track", second.description);
        assertEquals("http://localhost/album/track02.mp3", second.url);
        assertEquals("audio/mpeg", second.type);
        // Each manager carries its own part of the old metadata, and no other value.
        int carried = 0;
        // Walks Playlist's public fields except tracks and name. A field that is not null and not
        // 0 or 0L must equal the original's value, and at least three such fields must be found.
        for (java.lang.reflect.Field field : Playlist.class.getFields()) {
            if (field.getName().equals("tracks") || field.getName().equals("name")) continue;
            Object value = field.get(expanded);
            if (value != null && !value.equals(0) && !value.equals(0L)) {
                assertEquals(field.getName(), field.get(plain), value);
                carried++;
            }
        }
        assertTrue(carried >= 3);

        broadcasts.clear();
        // Cleared so that the next load can only come from the saved file.
        setCurrentPlaylist(null);
        Host.start(loadIntent("album.playlist"));
        assertEquals(Arrays.asList("broadcast.PLAYLIST_LOADED"), actions());
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals("Track Three", currentPlaylist().tracks.get(2).title);
        assertEquals(expanded.title, currentPlaylist().title);
        assertSame(currentPlaylist(), AudioService.playlist);
    }

    @Test
    public void loadReportsMissingStaleAndUnnamedFiles() throws Exception {
        Host.start(loadIntent("missing.playlist"));
        assertEquals(Arrays.asList("broadcast.PLAYLIST_NOT_LOADED"), actions());
        // A missing file sends PLAYLIST_NOT_LOADED with status NOT_FOUND.
        assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));

        new Playlist.PlaylistLoader(withMetadata()).save(context, "old.playlist");
        // The 5 ms wait makes the file older than the 1 ms MAX_AGE_MILLISECS, so the load is STALE
        // and sets no playlist.
        Thread.sleep(5);
        Host.start(loadIntent("old.playlist").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals(PlaylistStatus.STALE, status());
        assertNull(currentPlaylist());

        Host.start(loadIntent(""));
        // Index 2 follows NOT_LOADED and the stale load's broadcast; an empty name gives ERROR.
        assertEquals(prefix + "broadcast.ERROR", broadcasts.get(2).getAction());
        assertEquals(PlaylistStatus.ERROR_LOADING, status());

        // A file that is not a playlist fails the load without an exception.
        try (OutputStream out = context.openFileOutput("bad.playlist", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        Host.start(loadIntent("bad.playlist"));
        assertEquals("ERROR_LOADING", broadcasts.get(3).getStringExtra(EXTRA + "STATUS"));
        // The loading flag is cleared again after the failure.
        assertFalse((Boolean) statusReader("isLoadingOrExpanding", "isLoading"));
    }

    @Test
    public void saveAndExpandNeedACurrentPlaylist() {
        // With no current playlist, EXPAND ends in ERROR_EXPANDING and SAVE in ERROR_SAVING, and
        // each sends ERROR.
        Host.start(intent("EXPAND"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        Host.start(intent("SAVE").putExtra(EXTRA + "FILENAME", "album.playlist"));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        assertEquals(Arrays.asList("broadcast.ERROR", "broadcast.ERROR"), actions());

        setCurrentPlaylist(withMetadata());
        // With a playlist set, the same SAVE writes the file.
        Host.start(intent("SAVE").putExtra(EXTRA + "FILENAME", "album.playlist"));
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(context.getFileStreamPath("album.playlist").exists());
    }

    @Test
    public void cancelStopsLoadAndExpandAndTheReadersSaySo() {
        // A CANCEL reaches the running service on the main thread, before its queued expansion
        // has an expander and before its queued load.
        Service service = Host.service(manager);
        // Called on the main thread with start id 100; no worker looper runs.
        service.onStartCommand(intent("CANCEL"), 0, 100);
        setCurrentPlaylist(withMetadata());
        // Runs the expansion as the worker would, after the CANCEL.
        handle(service, expandIntent(""));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertEquals(Arrays.asList("broadcast.ERROR"), actions());
        // Host.start also runs the worker, and the queued load ends cancelled.
        Host.start(loadIntent("album.playlist"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        assertFalse((Boolean) statusReader("isLoadingOrExpanding", "isLoading"));

        // A CANCEL that comes while the worker expands cancels that expansion.
        service = Host.service(manager);
        // With no CANCEL pending, this expansion finishes as EXPANDED.
        handle(service, expandIntent(""));
        assertEquals(PlaylistStatus.EXPANDED, status());
        service.onStartCommand(intent("CANCEL"), 0, 101);
        // The CANCEL sent just before cancels this expansion.
        handle(service, expandIntent(""));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertEquals("CANCELLED_EXPANDING",
            broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "STATUS"));
        // After the cancel no expanding or saving flag is left set.
        assertFalse((Boolean) statusReader("isExpanding"));
        assertFalse((Boolean) statusReader("isSavingOrExpanding", "isSaving"));
        // Cancelling the expansion leaves the current playlist in place.
        assertNotNull(currentPlaylist());
    }

    // What the service's worker thread does with a queued intent
    private static void handle(Service service, Intent intent) {
        // Calls onHandleIntent on the calling thread, then idles the main looper so that results
        // posted back are handled.
        ReflectionHelpers.callInstanceMethod(service, "onHandleIntent",
            ClassParameter.from(Intent.class, intent));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
