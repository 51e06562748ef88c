/*
 * Stand-in for the device's media provider: MediaStore (authority "media") and Samsung's face of the same
 * files table (authority "secmedia", content://secmedia/media). Robolectric has neither. Rows live in one
 * SQLite table with MediaStore's usual columns, and others added as the callers' values name them; images/video
 * URIs list the rows of their MIME type; a row's bucket is its folder. A row's file is its _data path, or, for a row given relative_path and _display_name,
 * that path under external storage (then stored as _data); openFile opens it.
 */
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.Set;

public class MediaProvider extends ContentProvider {
    private SQLiteDatabase db;
    private final Set<String> columns = new HashSet<>();

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
        columns.add("_id");
        addColumns(new String[]{"_data", "_display_name", "title", "mime_type", "media_type", "relative_path",
                "bucket_display_name", "datetaken", "date_added", "date_modified", "width", "height", "orientation",
                "duration", "_size", "is_pending"});
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues given) {
        ContentValues values = new ContentValues(given);
        if (!values.containsKey("_data") && values.containsKey("relative_path") && values.containsKey("_display_name")) {
            File file = new File(new File(Environment.getExternalStorageDirectory(),
                    values.getAsString("relative_path")), values.getAsString("_display_name"));
            values.put("_data", file.getAbsolutePath());
        }
        if (values.containsKey("_data") && !values.containsKey("bucket_display_name")) {
            values.put("bucket_display_name", new File(values.getAsString("_data")).getParentFile().getName());
        }
        addColumns(values.keySet().toArray(new String[0]));
        return ContentUris.withAppendedId(uri, db.insert("files", null, values));
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        if (projection != null) addColumns(projection);
        return db.query("files", projection, where(uri, selection), args, null, null, sortOrder);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
        addColumns(values.keySet().toArray(new String[0]));
        return db.update("files", values, where(uri, selection), args);
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] args) {
        return db.delete("files", where(uri, selection), args);
    }

    @Override
    public String getType(Uri uri) {
        try (Cursor c = query(uri, new String[]{"mime_type"}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path;
        try (Cursor c = query(uri, new String[]{"_data"}, null, null, null)) {
            path = c.moveToFirst() ? c.getString(0) : null;
        }
        if (path == null) throw new FileNotFoundException("No file for " + uri);
        File file = new File(path);
        if (mode.contains("w")) file.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    /** The caller's selection, narrowed to the row the URI names and to the MIME type of an images/video URI. */
    private static String where(Uri uri, String selection) {
        StringBuilder where = new StringBuilder(selection == null ? "1" : "(" + selection + ")");
        String last = uri.getLastPathSegment();
        if (last != null && last.matches("\\d+")) where.append(" AND _id=").append(last);
        if (uri.getPathSegments().contains("images")) where.append(" AND mime_type LIKE 'image/%'");
        if (uri.getPathSegments().contains("video")) where.append(" AND mime_type LIKE 'video/%'");
        return where.toString();
    }

    private void addColumns(String[] names) {
        for (String name : names) {
            if (name.matches("\\w+") && columns.add(name)) db.execSQL("ALTER TABLE files ADD COLUMN " + name);
        }
    }
}
