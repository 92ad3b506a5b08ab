package com.nordeto.innaalbumtop;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * A request for a track's info: reads the artist, album and genre tags of the item's url on a
 * worker thread, then reports to its listener there, by onStatus and onResult.
 */
final class Picker implements Runnable {
    static final int OK = 0;
    static final int UNREADABLE = -1;
    static final int NO_TAG_DATA = -3;

    interface ResultListener {
        void onResult(PickerResult result);
        void onStatus(String path, int resultCode);
    }

    private final AudioItem item;
    private final ResultListener listener;
    private volatile boolean cancelled;

    private Picker(AudioItem item, ResultListener listener) {
        this.item = item;
        this.listener = listener;
    }

    static Picker start(AudioItem item, ResultListener listener) {
        Picker picker = new Picker(item, listener);
        new Thread(picker, "Picker").start();
        return picker;
    }

    // A cancelled request tells its listener nothing more
    void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        int resultCode;
        TrackInfo info = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(item.url, new HashMap<String, String>());
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            if (artist == null && album == null && genre == null) {
                resultCode = NO_TAG_DATA;
            } else {
                resultCode = OK;
                info = new TrackInfo(artist, album, genre);
            }
        } catch (RuntimeException e) {
            resultCode = UNREADABLE;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // Newer platforms declare an IOException here; there is nothing left to free.
            }
        }
        if (cancelled) return;
        listener.onStatus(item.url, resultCode);
        listener.onResult(new PickerResult(resultCode, info));
    }
}
