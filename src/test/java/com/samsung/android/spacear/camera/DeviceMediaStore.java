package com.samsung.android.spacear.camera;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

/** The device's media store in tests: one table of media rows, queried with the app's own selections. */
public class DeviceMediaStore extends ContentProvider {
    private SQLiteDatabase db;

    static void install() {
        Robolectric.setupContentProvider(DeviceMediaStore.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, mime_type TEXT,"
                + " datetaken INTEGER, orientation INTEGER, width INTEGER, height INTEGER, bucket_display_name TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // content://media/external/images/media, .../video/media or .../file
        String kind = uri.getPathSegments().get(1);
        String where = kind.equals("images") ? "mime_type LIKE 'image/%'"
                : kind.equals("video") ? "mime_type LIKE 'video/%'" : "1";
        return db.query("files", projection, where + (selection == null ? "" : " AND (" + selection + ")"),
                args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert("files", null, values));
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
