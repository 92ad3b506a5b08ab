package com.nordeto.innaalbumtop;

import android.content.Context;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id and name, its metadata and its tracks. PlaylistLoader keeps it in the app's
 * private files, and PlaylistExpander builds a new one from the album's string arrays.
 */
public class Playlist implements Serializable {
    private static final long serialVersionUID = 1L;

    public String id;
    public String name;
    public String title;
    public String subtitle;
    public String description;
    public String cover;
    public String coverArt;
    public String version;
    public String style;
    public String author;
    public String category;
    public String genre;
    public String location;
    public String mode;
    public String format;
    public String options;
    public int repeatMode;
    public int startIndex;
    public int shuffleMode;
    public long startPosition;
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Loads a playlist from, and saves one to, a file of the app's private files. The file holds
     * the time it was saved, then the playlist.
     */
    public static class PlaylistLoader {
        public enum LoadMode { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        // Set to CANCELLED from another thread to stop a load or save
        public volatile LoadMode mode = LoadMode.PENDING;
        // When the loaded or saved file was saved, in milliseconds
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() { }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException; a file that is not a
         * playlist leaves the loader failed.
         */
        public void load(Context context, String filename) throws IOException {
            if (mode == LoadMode.CANCELLED) return;
            mode = LoadMode.LOADING;
            try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
                long savedTime = in.readLong();
                Playlist read = (Playlist) in.readObject();
                // A cancel that came while reading drops what was read.
                if (mode == LoadMode.CANCELLED) return;
                timestamp = savedTime;
                playlist = read;
                mode = LoadMode.DONE;
            } catch (ObjectStreamException | EOFException | ClassNotFoundException
                | ClassCastException e) {
                mode = LoadMode.FAILED;
            } catch (IOException e) {
                mode = LoadMode.FAILED;
                throw e;
            }
        }

        public void save(Context context, String filename) throws IOException {
            if (mode == LoadMode.CANCELLED) return;
            mode = LoadMode.SAVING;
            long now = System.currentTimeMillis();
            try (ObjectOutputStream out = new ObjectOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE))) {
                out.writeLong(now);
                out.writeObject(playlist);
            } catch (IOException e) {
                mode = LoadMode.FAILED;
                throw e;
            }
            timestamp = now;
            mode = LoadMode.DONE;
        }

        // Returns the loaded playlist, or null when none was loaded
        public Playlist createPlaylist(Context context) {
            return (mode == LoadMode.DONE) ? playlist : null;
        }

        public boolean isPending() { return mode == LoadMode.PENDING; }
        public boolean isRunning() { return isLoading() || isSaving(); }
        public boolean isLoading() { return mode == LoadMode.LOADING; }
        public boolean isSaving() { return mode == LoadMode.SAVING; }
        public boolean isCancelled() { return mode == LoadMode.CANCELLED; }
        public boolean hasFailed() { return mode == LoadMode.FAILED; }
    }

    /**
     * Builds a new playlist with the given id, name and metadata, and one track for each entry
     * of the arrays handed to expand.
     */
    public static class PlaylistExpander {
        private final String id;
        private final String name;
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile boolean running;
        private volatile boolean done;
        private volatile boolean cancelled;
        public String title;
        public String subtitle;
        public String description;
        public String cover;
        public String coverArt;
        public String version;
        public String style;
        public String author;
        public String category;
        public String genre;
        public String location;
        public String mode;
        public String format;
        public String options;
        public int repeatMode;
        public int startIndex;
        public int shuffleMode;
        public long startPosition;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        // Adds a track for each file; stops at the next track once cancelled
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
            String[] trackTypes)
        {
            running = true;
            for (int i = 0; i < files.length && !cancelled; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            running = false;
            done = true;
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(id, name);
            playlist.title = title;
            playlist.subtitle = subtitle;
            playlist.description = description;
            playlist.cover = cover;
            playlist.coverArt = coverArt;
            playlist.version = version;
            playlist.style = style;
            playlist.author = author;
            playlist.category = category;
            playlist.genre = genre;
            playlist.location = location;
            playlist.mode = mode;
            playlist.format = format;
            playlist.options = options;
            playlist.repeatMode = repeatMode;
            playlist.startIndex = startIndex;
            playlist.shuffleMode = shuffleMode;
            playlist.startPosition = startPosition;
            playlist.tracks.addAll(tracks);
            return playlist;
        }

        public void cancel() { cancelled = true; }
        public boolean isCancelled() { return cancelled; }
        public boolean isPending() { return !running && !done && !cancelled; }
        public boolean isRunning() { return running; }
    }
}
