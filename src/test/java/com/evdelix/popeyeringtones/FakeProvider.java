package com.evdelix.popeyeringtones;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/**
 * The device's media store or contacts, as a test gives them: query answers the rows set here and
 * update keeps what it was asked to write.
 */
public class FakeProvider extends ContentProvider {

    public static MatrixCursor rows;
    public static ContentValues updated;
    public static String[] updatedArgs;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        rows.moveToPosition(-1);
        return rows;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        updated = values;
        updatedArgs = selectionArgs;
        return 1;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
