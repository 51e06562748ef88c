/*
 * Creates and versions the core2.db SQLite database and publishes the authority, URI match codes
 * and table name that Core2Provider uses to route requests. SQLiteOpenHelper calls onCreate for a
 * new database and onUpgrade when the stored version is below DB_VERSION. Both paths run the files
 * table schema from FilesTable inside a transaction.
 */
package com.samsung.android.camera.core2.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.samsung.android.camera.core2.database.tables.FilesTable;
import com.samsung.android.camera.core2.util.CLog;

/**
 * Database creator and updater
 */

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final CLog.Tag TAG = new CLog.Tag(DatabaseHelper.class.getSimpleName());

    /**
     * Raising this value makes existing databases run onUpgrade; onUpgrade rejects any target
     * version other than this one.
     */
    private static final int DB_VERSION = 3;
    private static final String CORE2_DATABASE_NAME = "core2.db";

    public static final String AUTHORITY = "com.samsung.android.camera.core2";
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    /**
     * Match codes registered in Core2Provider: FILES for the whole table, FILES_ID for a single
     * row addressed by numeric id.
     */
    public static final int FILES = 1;
    public static final int FILES_ID = 2;

    /**
     * Must stay equal to FilesTable.FILES_TABLE_NAME, because the provider reads and writes by
     * this name while the schema and the upgrade DROP use the other constant.
     */
    public static final String FILES_TABLE_NAME = "files";
    public static final Uri CORE2_FILES_TABLE_URI = Uri.withAppendedPath(AUTHORITY_URI, FILES_TABLE_NAME);

    public DatabaseHelper(Context context) {
        super(context, CORE2_DATABASE_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        CLog.i(TAG, "onCreate");
        // If execSQL throws, the transaction ends without being marked successful, so it is rolled
        // back and the error is only logged.
        try {
            db.beginTransaction();
            db.execSQL(FilesTable.FILES_TABLE_FORMAT);
            db.setTransactionSuccessful();
        } catch (SQLiteException ex) {
            CLog.e(TAG, "Error happened during executing SQL: " + ex.toString());
        } finally {
            db.endTransaction();
        }
    }


    /**
     * When app was updated, that's going to update needed database of Core2
     *
     * @param db         instance of database
     * @param oldVersion current version of database
     * @param newVersion wanted version for upgrade
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        CLog.i(TAG, "onUpgrade E - from: " + oldVersion + " to: " + newVersion);

        // The target version must equal DB_VERSION, and the stored version may not exceed it;
        // either violation throws IllegalArgumentException.
        int databaseVersion = getDatabaseVersion();
        if (newVersion != databaseVersion) {
            CLog.e(TAG, "Illegal update request. Got " + newVersion + ", expected " + databaseVersion);
            throw new IllegalArgumentException();
        } else if (oldVersion > newVersion) {
            CLog.e(TAG, "Illegal update request: can't downgrade from " + oldVersion + " to " + newVersion + ". Did you forget to wipe data?");
            throw new IllegalArgumentException();
        }

        // Updating table based on version number increment
        int version = oldVersion;

        // Any database older than version 3, e.g. stored version 2, has its files table dropped
        // and rebuilt, so every row saved before the upgrade is lost.
        if (version < 3) {
            try {
                db.beginTransaction();
                db.execSQL("DROP TABLE IF EXISTS " + FilesTable.FILES_TABLE_NAME + ";");
                db.execSQL(FilesTable.FILES_TABLE_FORMAT);
                CLog.i(TAG, "onUpgrade - drop and create table");
                db.setTransactionSuccessful();
            } catch (SQLiteException ex) {
                CLog.e(TAG, "Error happened during executing SQL: " + ex.toString());
            } finally {
                db.endTransaction();
            }
            version = 3;
        }
        CLog.i(TAG, "onUpgrade X - version upgrade to " + version + "is done");
    }


    private int getDatabaseVersion() {
        CLog.i(TAG, "Database version :", DB_VERSION);
        return DB_VERSION;
    }

}
