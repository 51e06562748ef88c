/*
 * Defines the column names of the files table and the CREATE TABLE statement that DatabaseHelper
 * runs on creation and on upgrade. Core2Provider uses ID to build row selections and logs DATA on
 * insert and update.
 */
package com.samsung.android.camera.core2.database.tables;

/**
 * Column names and schema of the files table
 */

public class FilesTable {

    /**
     * Same value as DatabaseHelper.FILES_TABLE_NAME; the schema and the upgrade's DROP use this
     * constant, so the two must match.
     */
    public static final String FILES_TABLE_NAME = "files";

    // Column name
    public static final String ID = "_id";
    /**
     * Declared INTEGER in the schema, as are SEC_MEDIA_ID, GROUP_ID, SIZE, the three date columns,
     * MEDIA_TYPE, WIDTH, HEIGHT and IS_DRM.
     */
    public static final String MEDIA_ID = "media_id";
    public static final String SEC_MEDIA_ID = "sec_media_id";
    /**
     * A TEXT column whose value Core2Provider logs on insert and update.
     */
    public static final String DATA = "_data";
    public static final String VOLUME_NAME = "volume_name";
    public static final String TITLE = "title";
    public static final String DISPLAY_NAME = "_display_name";
    /**
     * Stored as TEXT, unlike MEDIA_ID, SEC_MEDIA_ID and GROUP_ID, which are INTEGER.
     */
    public static final String BUCKET_ID = "bucket_id";
    public static final String BUCKET_DISPLAY_NAME = "bucket_display_name";
    public static final String GROUP_ID = "group_id";
    public static final String SIZE = "_size";
    public static final String DATETIME = "datetime";
    public static final String DATETAKEN = "datetaken";
    public static final String DATE_MODIFIED = "date_modified";
    /**
     * LATITUDE and LONGITUDE are the only DOUBLE columns.
     */
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    /**
     * Defaults to 0 when an insert omits it; SEF_FILE_TYPE is the only other column with a
     * default.
     */
    public static final String ORIENTATION = "orientation";
    public static final String MEDIA_TYPE = "media_type";
    public static final String SEF_FILE_TYPE = "sef_file_type";
    public static final String MIME_TYPE = "mime_type";
    public static final String WIDTH = "width";
    public static final String HEIGHT = "height";
    public static final String IS_DRM = "is_drm";


    // Table information
    public static final String FILES_TABLE_FORMAT =
            "CREATE TABLE IF NOT EXISTS "
                    + FILES_TABLE_NAME
                    + "("
                    + ID + " INTEGER PRIMARY KEY AUTOINCREMENT"
                    + "," + MEDIA_ID + " INTEGER"
                    + "," + SEC_MEDIA_ID + " INTEGER"
                    + "," + DATA + " TEXT"
                    + "," + VOLUME_NAME + " TEXT"
                    + "," + TITLE + " TEXT"
                    + "," + DISPLAY_NAME + " TEXT"
                    + "," + BUCKET_ID + " TEXT"
                    + "," + BUCKET_DISPLAY_NAME + " TEXT"
                    + "," + GROUP_ID + " INTEGER"
                    + "," + SIZE + " INTEGER"
                    + "," + DATETIME + " INTEGER"
                    + "," + DATETAKEN + " INTEGER"
                    + "," + DATE_MODIFIED + " INTEGER"
                    + "," + LATITUDE + " DOUBLE"
                    + "," + LONGITUDE + " DOUBLE"
                    + "," + ORIENTATION + " INTEGER DEFAULT 0"
                    + "," + MEDIA_TYPE + " INTEGER"
                    + "," + SEF_FILE_TYPE + " INTEGER DEFAULT 0"
                    + "," + MIME_TYPE + " TEXT"
                    + "," + WIDTH + " INTEGER"
                    + "," + HEIGHT + " INTEGER"
                    + "," + IS_DRM + " INTEGER  "
                    + ")";
}
