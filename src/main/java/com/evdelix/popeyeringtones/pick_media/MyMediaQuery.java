/*
 * Loads every image, video or audio entry from the external MediaStore on a background thread and
 * passes the results to a Listener as ItemMedia objects. The type chosen at construction picks
 * both the content URI and the column projection. doInBackground reads those columns row by row
 * into shared fields, then builds one item from them. onStart runs before the query and onDone
 * runs afterwards on the main thread with the collected list. Columns that a type doesn't read
 * keep their initial defaults; for example, an image item has an empty resolution and a duration
 * of "0".
 */
package com.evdelix.popeyeringtones.pick_media;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;

public class MyMediaQuery extends AsyncTask<Void, String, String> {
    public static final String TYPE_IMAGES = "images";
    public static final String TYPE_VIDEO = "video";
    public static final String TYPE_AUDIO = "audio";

    @Retention(value = RetentionPolicy.SOURCE)
    @StringDef(value = {TYPE_IMAGES, TYPE_VIDEO, TYPE_AUDIO})
    public @interface type {

    }

    private Cursor cursor;
    /**
     * Static, so every instance shares the last activity passed to a constructor; doInBackground
     * uses it for the content resolver.
     */
    private static Activity activity;
    /**
     * Per-row scratch values, overwritten for each cursor row and then copied into a new
     * ItemMedia; the initial values remain for fields a type never reads.
     */
    private String id = "";
    private String path = "";
    private String displayName = "";
    private String date = "";
    private String folderName = "";
    private String folderId = "";
    private String size = "0";
    private String resolution = "";
    private String duration = "0";


    private String album = "";
    private String albumId = "";
    private String artist = "";
    private String artistId = "";

    private String type;
    /**
     * Filled on the background thread and handed to onDone after the task finishes.
     */
    private ArrayList<ItemMedia> arrayList = new ArrayList<>();
    private Listener listener;

    public MyMediaQuery(Activity activity, @type String type, Listener listener) {
        MyMediaQuery.activity = activity;
        this.type = type;
        this.listener = listener;
        if (!arrayList.isEmpty()) {
            arrayList.clear();
        }
    }

    @Override
    protected void onPreExecute() {
        if (listener != null) {
            listener.onStart();
        }
        super.onPreExecute();
    }

    /**
     * The column list matches exactly the columns doInBackground reads for the same type; an
     * unknown type yields null.
     */
    private String[] getProjection(@type String type) {
        if (type.equals(TYPE_IMAGES)) {
            return new String[]{
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                    MediaStore.Images.Media.DATE_ADDED,
                    MediaStore.Images.Media.DISPLAY_NAME,
                    MediaStore.Images.Media.BUCKET_ID,
                    MediaStore.Images.Media.SIZE,
                    MediaStore.Images.Media._ID
            };
        } else if (type.equals(TYPE_VIDEO)) {
            return new String[]{
                    MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                    MediaStore.Video.Media.DATE_ADDED,
                    MediaStore.Video.Media.DISPLAY_NAME,
                    MediaStore.Video.Media.RESOLUTION,
                    MediaStore.Video.Media.BUCKET_ID,
                    MediaStore.Video.Media.SIZE,
                    MediaStore.Video.Media.DURATION,
                    MediaStore.Video.Media._ID
            };
        } else if (type.equals(TYPE_AUDIO)) {
            return new String[]{
                    MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.DATE_ADDED,
                    MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.SIZE,
                    MediaStore.Audio.Media.ALBUM,
                    MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.ALBUM_ID,
                    MediaStore.Audio.Media.ARTIST_ID,
                    MediaStore.Audio.Media.DURATION,
                    MediaStore.Audio.Media._ID
            };
        } else return null;
    }

    /**
     * Each type queries its own table on the external volume; an unknown type yields null.
     */
    private Uri getContent(@type String type) {
        return switch (type) {
            case TYPE_IMAGES -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            case TYPE_VIDEO -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            case TYPE_AUDIO -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            default -> null;
        };
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            Uri content_uri = getContent(type);
            String[] projection = getProjection(type);

            // No selection or sort order is given, so every row in the table is returned in the
            // provider's default order. If the query returns null, moveToNext throws, and the
            // catch block logs it and returns null.
            cursor = activity.getContentResolver().query(content_uri, projection, null, null, null);
            while (cursor.moveToNext()) {
                // getString is used even for numeric columns such as SIZE and DATE_ADDED, and
                // SQLite returns their text form, so a size of 2048 becomes "2048".
                if (type.equals(TYPE_IMAGES)) {
                    path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                    folderName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                    date = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED));
                    displayName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME));
                    folderId = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID));
                    size = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE));
                    id = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
                } else if (type.equals(TYPE_VIDEO)) {
                    path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                    folderName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.BUCKET_DISPLAY_NAME));
                    date = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED));
                    displayName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME));
                    resolution = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.RESOLUTION));
                    folderId = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.BUCKET_ID));
                    size = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
                    duration = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
                    id = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
                } else if (type.equals(TYPE_AUDIO)) {
                    // Audio uses TITLE as its display name and reads no folder columns, so
                    // folderName and folderId stay empty.
                    path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                    date = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_ADDED));
                    displayName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                    size = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
                    album = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
                    albumId = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
                    artist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                    artistId = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST_ID));
                    duration = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
                    id = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                }
                // Every row adds exactly one item, whatever the type; the argument order must
                // match the ItemMedia constructor.
                arrayList.add(
                        new ItemMedia(
                                id,
                                path,
                                displayName,
                                date,
                                folderName,
                                folderId,
                                size,
                                resolution,
                                duration,
                                album,
                                albumId,
                                artist,
                                artistId
                        )
                );
            }
            return "success";
        } catch (Exception e) {
            Log.e("TAG", "getMedia: " + e.getMessage());
            return null;
        } finally {
            // Runs after both success and failure so the cursor is released either way.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The result string is not checked: onDone receives the list even when the query failed, and
     * it may then be empty or partial.
     */
    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        listener.onDone(arrayList);
    }

    /**
     * Both callbacks run on the main thread, onStart before the query and onDone after it.
     */
    public interface Listener {
        void onStart();

        void onDone(ArrayList<ItemMedia> arrayList);
    }
}
