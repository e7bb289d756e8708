/*
 * Builds a cut clip's file name from its title, e.g. Sea Song becomes Sea Song.mp3.
 */
package com.evdelix.popeyeringtones;

public class StorageConfiguration {

    /**
     * The cut clip's file name; ffmpeg picks the output format from its extension.
     */
    public static String getName(String title) {
        return title + ".mp3";
    }
}
