package com.wellaren.fragment;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test helper: Robolectric has no MediaStore, so this provider answers content://media/external/
 * {images,audio,video}/media from an in-memory table each, with real selection and sort order.
 */
public class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase db;
    /** Every cursor handed out, so a test can see that its callers closed them. */
    final List<Cursor> cursors = new CopyOnWriteArrayList<>();

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database, so a provider set up for each test starts with
        // empty tables.
        db = SQLiteDatabase.create(null);
        for (String table : new String[]{"images", "audio", "video"})
            db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY, _data TEXT, bucket_id INTEGER,"
                    + " bucket_display_name TEXT, title TEXT, duration INTEGER, album_id INTEGER, date_added INTEGER)");
        return true;
    }

    private static String table(Uri uri) {
        return uri.getPathSegments().get(1);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // The cursor stays open for the caller to close; keeping it lets a test check that it was
        // closed.
        Cursor cursor = db.query(table(uri), projection, selection, args, null, null, sortOrder);
        cursors.add(cursor);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // SQLiteDatabase.insert returns -1 when the row is not added, and that -1 then ends the
        // returned URI.
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
