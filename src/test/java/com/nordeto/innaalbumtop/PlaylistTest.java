/*
 * Checks that a playlist saved with PlaylistLoader loads back with the same fields, ids, tracks
 * and save time; that a file holding other content is marked as failed while a missing file
 * throws; and that cancelling stops both a load and an expansion. All tests write into the
 * Robolectric app's private files, and two of them reuse the name saved.playlist.
 */
package com.nordeto.innaalbumtop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

/** The rules that the managers' load, save and expand rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The Robolectric application supplies openFileOutput and the private files that save and load
     * use.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aSavedPlaylistReadsBackWholeWithItsSaveTime() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
        int i = 0;
        // Gives every public expander field a value that differs from the others. A String field
        // gets its own name, an int field gets i, and any other field gets (long) i, so the third
        // field gets 3 or 3L. A field of any other type would make set throw
        // IllegalArgumentException.
        for (Field field : Playlist.PlaylistExpander.class.getFields()) {
            i++;
            field.set(expander, field.getType() == String.class ? field.getName()
                : field.getType() == int.class ? (Object) i : (Object) (long) i);
        }
        Playlist saved = expander.expand(new String[] { "http://localhost/a/b.mp3" },
            new String[] { "B" }, new String[] { "About B" }, new String[] { "audio/mpeg" }).build();
        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(saved);
        saver.save(context, "saved.playlist");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "saved.playlist");
        Playlist loaded = loader.createPlaylist(context);
        // The time stamped at save must come back unchanged from the file.
        assertEquals(saver.timestamp, loader.timestamp);
        // Every public expander field must also exist on Playlist under the same name, or getField
        // throws NoSuchFieldException, and it must hold the same value after the round trip.
        for (Field field : Playlist.PlaylistExpander.class.getFields()) {
            Object value = Playlist.class.getField(field.getName()).get(loaded);
            assertEquals(field.getName(), field.get(expander), value);
        }
        assertEquals("id", loaded.id);
        assertEquals("name", loaded.name);
        AudioItem track = loaded.tracks.get(0);
        assertEquals("B", track.title);
        assertEquals("About B", track.description);
        assertEquals("b.mp3", track.fileName);
        assertEquals("/a/b.mp3", track.path);
    }

    @Test
    public void aFileThatIsNotAPlaylistFailsAndAMissingOneThrows() throws Exception {
        try (FileOutputStream out = context.openFileOutput("text.playlist", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // Content that is not a playlist makes load record a failure rather than throw, and
        // createPlaylist then gives null.
        loader.load(context, "text.playlist");
        assertTrue(loader.hasFailed());
        assertNull(loader.createPlaylist(context));
        try {
            new Playlist.PlaylistLoader().load(context, "missing.playlist");
            // This line runs only when load did not throw, and the catch below does not catch
            // AssertionError, so the test fails.
            throw new AssertionError("a missing file must throw");
        } catch (FileNotFoundException expected) {
            // The managers report it as NOT_FOUND.
        }
    }

    @Test
    public void cancelStopsALoadAndAnExpansion() throws Exception {
        new Playlist.PlaylistLoader(new Playlist("id", "name")).save(context, "saved.playlist");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // The mode is set before load, so the load starts out cancelled.
        loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
        loader.load(context, "saved.playlist");
        assertTrue(loader.isCancelled());
        assertNull(loader.createPlaylist(context));

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
        // Cancelling before expand still gives a Playlist from build, but it has no tracks.
        expander.cancel();
        Playlist built = expander.expand(new String[] { "http://localhost/a.mp3" },
            new String[] { "A" }, new String[] { "" }, new String[] { "" }).build();
        assertTrue(expander.isCancelled());
        assertEquals(0, built.tracks.size());
    }
}
