/*
 * Exposes the Core2 SQLite files table through a ContentProvider so other components can query,
 * insert, update and delete rows by content URI. Each operation matches the URI against two
 * patterns: the whole table, or one row addressed by a numeric id. For a row URI the id is folded
 * into the selection before the call reaches SQLite. The database is opened on first use, and
 * every later operation reuses that same handle. SQLite errors are caught and logged, so callers
 * get null or zero back instead of an exception.
 */
package com.samsung.android.camera.core2.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.text.TextUtils;

import com.samsung.android.camera.core2.database.tables.FilesTable;
import com.samsung.android.camera.core2.util.CLog;

import java.util.Arrays;

/**
 * Content provider for Core2 database access
 */

public final class Core2Provider extends ContentProvider {


    private static final CLog.Tag TAG = new CLog.Tag(Core2Provider.class.getSimpleName());
    /**
     * Returns NO_MATCH (-1) for any URI outside the two registered patterns, which makes
     * getTableName yield null.
     */
    private static final UriMatcher PUBLIC_URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    private DatabaseHelper mDatabaseOpenHelper;
    private SQLiteDatabase mWritableDatabase;

    static {
        PUBLIC_URI_MATCHER.addURI(DatabaseHelper.AUTHORITY, DatabaseHelper.FILES_TABLE_NAME, DatabaseHelper.FILES);
        PUBLIC_URI_MATCHER.addURI(DatabaseHelper.AUTHORITY, DatabaseHelper.FILES_TABLE_NAME + "/#", DatabaseHelper.FILES_ID);
    }

    @Override
    public boolean onCreate() {
        CLog.i(TAG, "onCreate");
        // Only the helper is built here; the database file is not opened until getWritableDatabase
        // is first called.
        mDatabaseOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String sel, String[] selArgs, String sortOrder) {
        CLog.i(TAG, "query - uri: " + uri + " sel: " + sel + " selArgs: " + Arrays.toString(selArgs));

        int matchedUriId = PUBLIC_URI_MATCHER.match(uri);
        String selection = sel;
        // A row URI such as files/7 adds _id = 7 to the caller's selection, so the query returns
        // at most that one row.
        if (matchedUriId == DatabaseHelper.FILES_ID) {
            selection = getSelectionForURI(uri, selection);
        }

        String tableName = getTableName(matchedUriId);
        if (null == tableName) {
            CLog.e(TAG, "Unable to find matched table");
        }
        Cursor c = null;
        try {
            // No GROUP BY or HAVING clauses are passed; if SQLite throws, the returned cursor
            // stays null.
            c = getWritableDatabase().query(tableName, projection, selection, selArgs, null, null, sortOrder);
        } catch (SQLiteException ex) {
            CLog.e(TAG, "Unable to query: " + ex.toString());
        }
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        CLog.i(TAG, "insert - uri: " + uri + " path: " + values.get(FilesTable.DATA));

        String tableName = getTableName(uri);
        if (null == tableName) {
            CLog.e(TAG, "Unable to find matched table");
        }

        Uri insertedUri = null;
        try {
            // SQLiteDatabase.insert returns -1 on failure, and then null is returned; otherwise
            // the new row id is appended, e.g. id 12 on .../files gives .../files/12.
            long insertedId = getWritableDatabase().insert(tableName, null, values);
            if (insertedId != -1) {
                insertedUri = Uri.withAppendedPath(uri, String.valueOf(insertedId));
            }
        } catch (SQLiteException ex) {
            CLog.e(TAG, "Unable to insert: " + ex.toString());
        }
        return insertedUri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String sel, String[] selArgs) {
        CLog.i(TAG, "update - uri: " + uri + " path: " + values.get(FilesTable.DATA) + " selArgs" + Arrays.toString(selArgs));

        int matchedUriId = PUBLIC_URI_MATCHER.match(uri);
        String selection = sel;
        if (matchedUriId == DatabaseHelper.FILES_ID) {
            selection = getSelectionForURI(uri, selection);
        }

        String tableName = getTableName(matchedUriId);
        if (null == tableName) {
            CLog.e(TAG, "Unable to find matched table");
        }
        int rows = 0;
        try {
            // The count is 0 both when nothing matched and when SQLite threw.
            rows = getWritableDatabase().update(tableName, values, selection, selArgs);
        } catch (SQLiteException ex) {
            CLog.e(TAG, "Unable to update database: " + ex.toString());
        }
        return rows;
    }

    @Override
    public int delete(Uri uri, String sel, String[] selArgs) {
        CLog.i(TAG, "delete - uri: " + uri + " selection: " + sel + " selArgs" + Arrays.toString(selArgs));

        int matchedUriId = PUBLIC_URI_MATCHER.match(uri);
        String selection = sel;
        if (matchedUriId == DatabaseHelper.FILES_ID) {
            selection = getSelectionForURI(uri, selection);
        }

        String tableName = getTableName(matchedUriId);
        int rows = 0;
        try {
            rows = getWritableDatabase().delete(tableName, selection, selArgs);
        } catch (SQLiteException ex) {
            CLog.e(TAG, "Unable to delete: " + ex.toString());
        }
        return rows;
    }

    /**
     * Narrows a selection to the row whose id ends the URI. Example: files/7 with sel "media_type
     * = 1" gives "_id = 7 AND (media_type = 1)"; the parentheses keep an OR inside sel from
     * escaping the id test. An empty sel becomes just "_id = 7", and an id of 0 leaves sel
     * unchanged.
     */
    private String getSelectionForURI(Uri uri, String sel) {
        long id = ContentUris.parseId(uri);
        String selection = sel;
        if (id > 0) {
            if (TextUtils.isEmpty(selection)) {
                selection = FilesTable.ID + " = " + id;
            } else {
                selection = FilesTable.ID + " = " + id + " AND (" + selection + ")";
            }
        }
        return selection;
    }

    /**
     * Matches the URI itself and logs the match code; insert uses this overload, while the other
     * operations pass the code they have already matched to the int overload.
     */
    private String getTableName(Uri uri) {
        int uriId = PUBLIC_URI_MATCHER.match(uri);
        CLog.i(TAG, "Uri: " + uri + " table: " + uriId);
        if ((uriId == DatabaseHelper.FILES) || (uriId == DatabaseHelper.FILES_ID)) {
            return DatabaseHelper.FILES_TABLE_NAME;
        } else {
            return null;
        }
    }

    private String getTableName(int tableIdentifier) {
        if ((tableIdentifier == DatabaseHelper.FILES) || (tableIdentifier == DatabaseHelper.FILES_ID)) {
            return DatabaseHelper.FILES_TABLE_NAME;
        } else {
            return null;
        }
    }

    /**
     * The first call may create or upgrade the database through DatabaseHelper.onCreate or
     * onUpgrade; later calls return the cached handle.
     */
    private SQLiteDatabase getWritableDatabase() {
        if (mWritableDatabase == null) {
            mWritableDatabase = mDatabaseOpenHelper.getWritableDatabase();
        }
        return mWritableDatabase;
    }
}
