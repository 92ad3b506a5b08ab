/*
 * Holds one track's fields, plus a fileName and path derived once from the url in the constructor.
 * It is Serializable with a fixed serialVersionUID.
 */
package com.nordeto.innaalbumtop;

import android.net.Uri;

import java.io.Serializable;

/**
 * One track of a playlist: its title, description, url and type, as the album's string arrays
 * give them.
 */
public class AudioItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public final String title;
    public final String description;
    public final String url;
    public final String type;
    // The url's last path segment
    public final String fileName;
    // The url's path
    public final String path;

    public AudioItem(String url, String title, String description, String type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
        Uri uri = Uri.parse(url);
        fileName = uri.getLastPathSegment();
        path = uri.getPath();
    }
}
