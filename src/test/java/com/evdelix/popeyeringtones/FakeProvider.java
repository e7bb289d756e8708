/*
 * Tests set rows before the app queries and read last, updated and updatedArgs afterwards; because
 * these fields are static, they carry over between tests unless reset.
 */
package com.evdelix.popeyeringtones;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/**
 * The device's media store or contacts, as a test gives them: query answers a new cursor over the
 * rows set here, kept as last, and update keeps what it was asked to write.
 */
public class FakeProvider extends ContentProvider {

    public static MatrixCursor rows;
    public static MatrixCursor last;
    public static ContentValues updated;
    public static String[] updatedArgs;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Answers with a fresh copy each time, so the app can close it without closing rows, and
        // last lets a test check that the close happened. Every value is copied as a string, e.g.
        // a size of 12345 becomes "12345".
        last = new MatrixCursor(rows.getColumnNames());
        // Rewinds first, because the previous query left rows at its end. Projection, selection
        // and order are ignored, so every row comes back as it was added.
        for (rows.moveToPosition(-1); rows.moveToNext(); ) {
            MatrixCursor.RowBuilder row = last.newRow();
            for (int i = 0; i < rows.getColumnCount(); i++) {
                row.add(rows.getString(i));
            }
        }
        return last;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        updated = values;
        updatedArgs = selectionArgs;
        // Always reports one changed row.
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
