/*
 * Carries a media row's display name, duration text and file path to the screens that list and
 * play it.
 */
package com.evdelix.popeyeringtones.pick_media;

import android.net.Uri;

import java.io.File;

/**
 * One MediaStore row as MyMediaQuery reads it. Only the values that the app reads are kept.
 */
public class ItemMedia {

    private final String path, displayName, duration;

    public ItemMedia(String id, String path, String displayName, String date, String folderName,
                     String folderId, String size, String resolution, String duration, String album,
                     String albumId, String artist, String artistId) {
        this.path = path;
        this.displayName = displayName;
        this.duration = duration;
    }

    public String getDisplayName() {
        return displayName;
    }

    // The length in milliseconds.
    public String getDuration() {
        return duration;
    }

    public Uri getUri() {
        // Builds a file-scheme Uri from the stored path rather than a content Uri; a null path
        // would throw in File.
        return Uri.fromFile(new File(path));
    }
}
