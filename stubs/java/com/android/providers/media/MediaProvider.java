/*
 * Stand-in for the device's media provider: MediaStore (authority "media") and Samsung's face of the same
 * files table (authority "secmedia", content://secmedia/media). Robolectric has neither. Rows live in one
 * SQLite table with MediaStore's usual columns, and others added as the callers' values name them; images/video
 * URIs list the rows of their MIME type; a row's bucket is its folder (bucket_id: the hash of its lower-cased path). A row's file is its _data path, or, for a row given relative_path and _display_name,
 * that path under external storage (then stored as _data, the file made with the row, named ".pending-<expiry>-<name>"
 * while the row is pending and renamed when it is published); openFile opens it.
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
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class MediaProvider extends ContentProvider {
    private SQLiteDatabase db;
    private final Set<String> columns = new HashSet<>();

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, bucket_id INTEGER)");
        columns.add("_id");
        columns.add("bucket_id");
        addColumns(new String[]{"_data", "_display_name", "title", "mime_type", "media_type", "relative_path",
                "bucket_display_name", "datetaken", "date_added", "date_modified", "width", "height", "orientation",
                "duration", "_size", "is_pending"});
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues given) {
        ContentValues values = new ContentValues(given);
        if (!values.containsKey("_data") && values.containsKey("relative_path") && values.containsKey("_display_name")) {
            // A pending item's file carries the pending prefix until it is published
            String name = values.getAsString("_display_name");
            if (Integer.valueOf(1).equals(values.getAsInteger("is_pending"))) {
                name = ".pending-" + (System.currentTimeMillis() / 1000 + 7 * 24 * 3600) + "-" + name;
            }
            File file = new File(new File(Environment.getExternalStorageDirectory(),
                    values.getAsString("relative_path")), name);
            values.put("_data", file.getAbsolutePath());
            try {
                // The item's file is made with its row, as MediaStore does
                file.getParentFile().mkdirs();
                file.createNewFile();
            } catch (IOException e) {
                throw new IllegalStateException("Cannot create " + file, e);
            }
        }
        if (values.containsKey("_data") && !values.containsKey("bucket_display_name")) {
            values.put("bucket_display_name", new File(values.getAsString("_data")).getParentFile().getName());
        }
        if (values.containsKey("_data") && !values.containsKey("bucket_id")) {
            values.put("bucket_id", new File(values.getAsString("_data")).getParent().toLowerCase(Locale.US).hashCode());
        }
        addColumns(values.keySet().toArray(new String[0]));
        return ContentUris.withAppendedId(uri, db.insert("files", null, values));
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        if (projection != null) addColumns(projection);
        return db.query("files", projection, where(uri, selection), args(uri, args), null, null, sortOrder);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
        addColumns(values.keySet().toArray(new String[0]));
        if (Integer.valueOf(0).equals(values.getAsInteger("is_pending"))) publish(uri, selection, args);
        return db.update("files", values, where(uri, selection), args(uri, args));
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] args) {
        return db.delete("files", where(uri, selection), args(uri, args));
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

    /** Published items lose the pending prefix: their files are renamed to the display name. */
    private void publish(Uri uri, String selection, String[] args) {
        try (Cursor c = db.query("files", new String[]{"_id", "_data"}, where(uri, selection), args(uri, args), null, null, null)) {
            while (c.moveToNext()) {
                File file = new File(c.getString(1));
                if (!file.getName().startsWith(".pending-")) continue;
                File published = new File(file.getParentFile(), file.getName().replaceFirst("^\\.pending-\\d+-", ""));
                file.renameTo(published);
                ContentValues data = new ContentValues();
                data.put("_data", published.getAbsolutePath());
                db.update("files", data, "_id=?", new String[]{c.getString(0)});
            }
        }
    }

    /** The caller's selection, narrowed to the row the URI names and to the MIME type of an images/video URI. */
    private static String where(Uri uri, String selection) {
        StringBuilder where = new StringBuilder(selection == null ? "1" : "(" + selection + ")");
        if (id(uri) != null) where.append(" AND _id=?");
        if (uri.getPathSegments().contains("images")) where.append(" AND mime_type LIKE 'image/%'");
        if (uri.getPathSegments().contains("video")) where.append(" AND mime_type LIKE 'video/%'");
        return where.toString();
    }

    /** The caller's selection arguments, then the id the URI names. */
    private static String[] args(Uri uri, String[] args) {
        if (id(uri) == null) return args;
        String[] given = args == null ? new String[0] : args, all = Arrays.copyOf(given, given.length + 1);
        all[given.length] = id(uri);
        return all;
    }

    private static String id(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+") ? last : null;
    }

    private void addColumns(String[] names) {
        for (String name : names) {
            if (name.matches("\\w+") && columns.add(name)) db.execSQL("ALTER TABLE files ADD COLUMN " + name);
        }
    }
}
