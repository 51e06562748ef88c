/*
 * Builds ContentValues for captured and post-processed images, writes them to MediaStore and to
 * the core2 files table through the ContentResolver, and then tells the gallery about the result.
 * Values come from createContentValues, which calls setContentFileValues, and from
 * addContentValuesForUpdateSecMP for bokeh or beauty shots. insertMediaDB and updateMpDB wrap each
 * MediaStore write in removeSamsungCameraValue and recoverSamsungCameraValue, so the
 * device-specific columns are stripped for the call and then restored in the same ContentValues.
 * insertToDB, updateToDB and deleteToDB log start and end times and turn failures into null or
 * false instead of throwing.
 */
package com.samsung.android.camera.core2.processor;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.hardware.camera2.CaptureResult;
import android.location.Location;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Size;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.container.DraftImageFileInfo;
import com.samsung.android.camera.core2.database.DatabaseHelper;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.processor.util.DBLog;
import com.samsung.android.camera.core2.processor.util.PLog;
import com.samsung.android.camera.core2.processor.util.SDCardStorageVolumeManager;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.FileUtils;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.SEFInterface;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

public class PostProcessDBHelper {
    private static final CLog.Tag TAG = new CLog.Tag(PostProcessDBHelper.class.getSimpleName());

    public static final String MEDIA_COLUMN_DATA = MediaStore.MediaColumns.DATA;
    public static final String MEDIA_COLUMN_LATITUDE = MediaStore.Images.Media.LATITUDE;
    public static final String MEDIA_COLUMN_LONGITUDE = MediaStore.Images.Media.LONGITUDE;

    public static final String DEFAULT_SEF_FILE_TYPE = "0";
    public static final String DB_SEF_TYPE = "sef_file_type";
    public static final String PPP_SEF_FILE_TYPE = "2928"; // SEEF_FILE_TYPE_PPP
    private static final String ACTION_UPDATE_GALLERY = "android.intent.action.POSTPROCESS_COMPLETE";
    /**
     * Insert duration, in ms, from which insertToDB adds the elapsed time to its end log.
     */
    private static final long INSERT_TO_DB_TIME_MILLIS = 500;
    /**
     * 2160 hours; clearExpiredData deletes core2 rows whose DATE_TAKEN is older than now minus
     * this period.
     */
    private static final long CORE2_EXPIRATION_PERIOD = 2160 * 60 * 60 * 1000L; //90 days

    /**
     * Values written as sef_file_type by addContentValuesForUpdateSecMP; each one is written only
     * when the bokeh SEF type in the extras equals it.
     */
    private static final int DUAL_SHOT_INFO             = 2736; //SEEF type for Focal Changing's DualShot + WideSelfie
    private static final int DUAL_SHOT_ZOOMINOUT        = 2752; // SEEF type for Zoom effect's DualShot + WideSelfie
    private static final int DUAL_SHOT_ONLY             = 2768; // SEEF type for DualShot
    private static final int DUAL_SHOT_BOKEH_INFO       = 2784; //SEEF type for WideBokeh's DualShot + Bokeh + WideSelfie
    private static final int SINGLE_SHOT_BOKEH_INFO     = 2880; //SEEF type for WideBokeh's SingleShot + Bokeh + WideSelfie
    private static final int DUAL_RELIGHT_BOKEH_INFO    = 3024; //SEEF type for Relight
    private static final int SINGLE_RELIGHT_BOKEH_INFO  = 3008; //SEEF type for Relight
    private static final int FRONT_CAM_SELFIE_INFO      = 2320; //SEEF type for FrontCameraSelfie sef type

    /**
     * Fills the file-related columns. Title, name, size and _data come from destFile, while the
     * volume and bucket columns come from resultFile's location. Drafts are marked with
     * PPP_SEF_FILE_TYPE and IS_DRM 1; other images get IS_DRM 0 and no SEF type.
     */
    public static void setContentFileValues(ContentValues values,
                                            SDCardStorageVolumeManager.SDCardStorageAwareFile destFile,
                                            SDCardStorageVolumeManager.SDCardStorageAwareFile resultFile,
                                            boolean isDraftImage) {
        values.put(MediaStore.MediaColumns.TITLE, FileUtils.getFileName(destFile.path));
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, destFile.file.getName());
        values.put(MediaStore.MediaColumns.SIZE, destFile.file.length());
        values.put(MEDIA_COLUMN_DATA, destFile.path.toString());
        if (isDraftImage) {
            values.put(DB_SEF_TYPE, PPP_SEF_FILE_TYPE);
            values.put(MediaStore.MediaColumns.IS_DRM, 1);
        } else {
            values.put(MediaStore.MediaColumns.IS_DRM, 0);
        }

        if (resultFile.isSDCardStorageFile) {
            // For an SD card file the volume name is the card's filesystem UUID; if that info
            // isn't loaded, the column is left out and only an error is logged.
            if (SDCardStorageVolumeManager.isSdCardStorageVolumeInfoLoaded()) {
                values.put(MediaStore.MediaColumns.VOLUME_NAME, SDCardStorageVolumeManager.getSdCardStorageVolumeFsUuid());
            } else {
                PLog.e(TAG, "can't add \"volume_name\" to ContentValue for %s : sd card storage volume info isn't loaded",
                        resultFile.path);
            }
        } else {
            values.put(MediaStore.MediaColumns.VOLUME_NAME, MediaStore.VOLUME_EXTERNAL_PRIMARY);
        }

        // resultFile.path must have a parent directory, otherwise parentPath is null and the calls
        // below throw.
        Path parentPath = resultFile.path.getParent();
        // The bucket id is the hash of the lowercased parent path, so paths that differ only in
        // case share a bucket; for a parent ending in DCIM/Camera the display name is Camera.
        values.put(MediaStore.MediaColumns.BUCKET_ID,
                parentPath.toString().toLowerCase(Locale.US).hashCode());
        values.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
                parentPath.getFileName().toString());
    }

    public static ContentValues removeSamsungCameraValue(ContentValues orig){
        // Removes the Samsung specific columns from orig and returns a copy of the original values
        ContentValues backup = new ContentValues(orig);

        // Removal happens in place; the caller keeps using orig for the MediaStore call and later
        // passes the returned backup to recoverSamsungCameraValue.
        orig.remove("datetime");
        orig.remove(MediaStore.Files.FileColumns.MEDIA_TYPE);
        orig.remove("sef_file_type");
        orig.remove("latitude");
        orig.remove("longitude");
        orig.remove("_data");

        return backup;
    }

    public static void recoverSamsungCameraValue(ContentValues originalCV, ContentValues destinationCV){
        // Restores the Samsung specific columns removed by removeSamsungCameraValue
        Optional.ofNullable(originalCV.get("datetime"))
                .ifPresent(i -> destinationCV.put("datetime", (Integer)i));
        // Each restored value is cast to the type it is expected to hold, so a datetime stored as
        // Long or coordinates stored as Float would throw ClassCastException. Keys absent from the
        // backup stay absent.
        Optional.ofNullable(originalCV.get(MediaStore.Files.FileColumns.MEDIA_TYPE))
                .ifPresent(i -> destinationCV.put(MediaStore.Files.FileColumns.MEDIA_TYPE, (String) i));
        Optional.ofNullable(originalCV.get("sef_file_type"))
                .ifPresent(i -> {
                    // sef_file_type may hold the draft String or an Integer from
                    // addContentValuesForUpdateSecMP, so both forms are restored.
                    if (i instanceof String) {
                        destinationCV.put("sef_file_type", (String) i);
                    } else {
                        destinationCV.put("sef_file_type", (Integer) i);
                    }
                });
        Optional.ofNullable(originalCV.get("latitude"))
                .ifPresent(i -> destinationCV.put("latitude", (Double)i));
        Optional.ofNullable(originalCV.get("longitude"))
                .ifPresent(i -> destinationCV.put("longitude", (Double)i));
        Optional.ofNullable(originalCV.get("_data"))
                .ifPresent(i -> destinationCV.put("_data", (String)i));
    }

    /**
     * Builds the full set of values for one image: file columns, capture time, MIME type,
     * dimensions, orientation and GPS. overwriteSize, when non-null, replaces the reported
     * dimensions, and fileSize replaces the SIZE that setContentFileValues took from destFile's
     * length.
     */
    public static ContentValues createContentValues(SDCardStorageVolumeManager.SDCardStorageAwareFile destFile,
                                                    ImageInfo pictureInfo,
                                                    SDCardStorageVolumeManager.SDCardStorageAwareFile resultFile,
                                                    boolean isDraftImage, Size overwriteSize, int fileSize) {
        ContentValues values = new ContentValues();
        setContentFileValues(values, destFile, resultFile, isDraftImage);

        // Converts the sensor timestamp, treated as nanoseconds on the elapsedRealtime clock, to
        // wall time. Example: now 1,000,000 ms, elapsed 400,000 ms and timestamp 350,000,000,000
        // ns give 600,000 + 350,000 = 950,000 ms, which is 50 s before now.
        long captureTimeMillis = System.currentTimeMillis() - SystemClock.elapsedRealtime() +
                pictureInfo.getTimestamp() / 1000000L;
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, captureTimeMillis);
        if (isDraftImage) {
            values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, captureTimeMillis);
        }
        // add DATE Modified column and MediaType column
        values.put("date_modified", captureTimeMillis / 1000L);
        values.put(MediaStore.Files.FileColumns.MIME_TYPE, SEFInterface.getMimeType(pictureInfo.getFormat()));
        values.put(MediaStore.Images.Media.WIDTH,
                overwriteSize != null ? overwriteSize.getWidth() : pictureInfo.getSize().getWidth());
        values.put(MediaStore.Images.Media.HEIGHT,
                overwriteSize != null ? overwriteSize.getHeight() : pictureInfo.getSize().getHeight());
        values.put(MediaStore.Images.Media.ORIENTATION,
                SemCaptureResult.get(pictureInfo.getCaptureResult(), CaptureResult.JPEG_ORIENTATION));
        // MEDIA_TYPE is stored as a String, matching the String cast in recoverSamsungCameraValue.
        values.put(MediaStore.Files.FileColumns.MEDIA_TYPE, String.valueOf(MediaStore.Files.
                FileColumns.MEDIA_TYPE_IMAGE));

        Location location =
                SemCaptureResult.get(pictureInfo.getCaptureResult(), CaptureResult.JPEG_GPS_LOCATION);
        // Latitude and longitude are written only when the capture result carries a GPS location.
        if (location != null) {
            values.put(MEDIA_COLUMN_LATITUDE, location.getLatitude());
            values.put(MEDIA_COLUMN_LONGITUDE, location.getLongitude());
        }

        // overwriteSize can be not matched with image size
        values.put(MediaStore.MediaColumns.SIZE, fileSize);

        return values;
    }

    /**
     * Sets sef_file_type for bokeh and beauty shots and returns whether the image needs that
     * update. Dual bokeh is checked before single bokeh. With either flag set, the result is true
     * even when the extras' type matches none of the listed constants and nothing is written, e.g.
     * dual bokeh with SINGLE_SHOT_BOKEH_INFO. Without bokeh flags, only the beauty shooting mode
     * writes FRONT_CAM_SELFIE_INFO; any other mode returns false.
     */
    public static boolean addContentValuesForUpdateSecMP(ContentValues values, ImageInfo pictureInfo,
                                                      ExtraBundle extras) {
        // Missing metadata or extras default to 0, so the int unboxing never sees null.
        int dsExtraInfo = Optional.ofNullable(
                SemCaptureResult.get(pictureInfo.getCaptureResult(),SemCaptureResult.CONTROL_DYNAMIC_SHOT_EXTRA_INFO)).orElse(0);
        int bokehSefType = Optional.ofNullable(
                extras.get(ExtraBundle.BOKEH_INFO_SEF_TYPE)).orElse(0);

        boolean needDualBokeh = PublicMetadata.getDsExtraInfoNeedDualBokeh(dsExtraInfo);
        boolean needSingleBokeh = PublicMetadata.getDsExtraInfoNeedSingleBokeh(dsExtraInfo);
        if (needDualBokeh) {
            if (Objects.equals(bokehSefType, DUAL_SHOT_INFO)) {
                values.put(DB_SEF_TYPE, DUAL_SHOT_INFO);
            } else if (Objects.equals(bokehSefType, DUAL_SHOT_ZOOMINOUT)) {
                values.put(DB_SEF_TYPE, DUAL_SHOT_ZOOMINOUT);
            } else if (Objects.equals(bokehSefType, DUAL_SHOT_ONLY)) {
                values.put(DB_SEF_TYPE, DUAL_SHOT_ONLY);
            } else if (Objects.equals(bokehSefType, DUAL_SHOT_BOKEH_INFO)) {
                values.put(DB_SEF_TYPE, DUAL_SHOT_BOKEH_INFO);
            } else if (Objects.equals(bokehSefType, DUAL_RELIGHT_BOKEH_INFO)) { //Relight Feature
                values.put(DB_SEF_TYPE, DUAL_RELIGHT_BOKEH_INFO);
            }
        } else if (needSingleBokeh) {
            if (Objects.equals(bokehSefType, SINGLE_SHOT_BOKEH_INFO)) {
                values.put(DB_SEF_TYPE, SINGLE_SHOT_BOKEH_INFO);
            } else if (Objects.equals(bokehSefType, SINGLE_RELIGHT_BOKEH_INFO)) { //Relight Feature
                values.put(DB_SEF_TYPE, SINGLE_RELIGHT_BOKEH_INFO);
            }
        } else {
            boolean isFrontCamSelfie;
            isFrontCamSelfie = Objects.equals(SemCaptureResult.get(pictureInfo.getCaptureResult(),
                    SemCaptureResult.CONTROL_SHOOTING_MODE), PublicMetadata.CONTROL_SHOOTING_MODE_BEAUTY);
            if (isFrontCamSelfie) {
                values.put(DB_SEF_TYPE, FRONT_CAM_SELFIE_INFO);
            } else {
                return false;
            }
        }
        return true;
    }



    /**
     * Inserts through the ContentResolver and returns the new row's URI, or null when the provider
     * returns null or throws; the exception is logged, not rethrown.
     */
    public static Uri insertToDB(Context context, Uri contentUri, ContentValues values) {
        long insertTime = System.currentTimeMillis();
        DBLog.i(TAG, DBLog.QueryType.INSERT, contentUri,
                " Start: " + insertTime);

        Uri result = null;
        try {
            result = context.getContentResolver().insert(contentUri, values);
            if (result == null) {
                PLog.i(TAG, "insertToDB is failed : result uri is null");
            }
        } catch (Exception e) {
            PLog.e(TAG, "insertToDB is failed : " + e);
        }

        long diffTime = System.currentTimeMillis() - insertTime;
        // The end log includes the duration only when it reaches 500 ms.
        if (diffTime >= INSERT_TO_DB_TIME_MILLIS) {
            DBLog.i(TAG, DBLog.QueryType.INSERT, result, " End: " +
                    System.currentTimeMillis() + ", time over 500ms : " + diffTime + "ms");
        } else {
            DBLog.i(TAG, DBLog.QueryType.INSERT, result, " End: " +
                    System.currentTimeMillis());
        }

        return result;
    }


    /**
     * Returns true only when at least one row was deleted; zero rows or an exception give false.
     */
    public static boolean deleteToDB(Context context, Uri uri) {
        DBLog.i(TAG, DBLog.QueryType.DELETE, uri,
                " Start: " + System.currentTimeMillis());

        boolean result = true;
        int ret = 0;
        try {
            ret = context.getContentResolver().delete(uri, null, null);
            if (ret < 1) {
                PLog.e(TAG, "deleteToDB is failed : can't delete DB, uri %s, ret %d", uri, ret);
            }
        } catch (Exception e) {
            PLog.e(TAG, "deleteToDB is failed : " + e);
        }

        DBLog.i(TAG, DBLog.QueryType.DELETE, uri, " End: " +
                System.currentTimeMillis() + " Count: " + ret);
        if (ret <= 0) result = false;
        return result;
    }

    /**
     * Same contract as deleteToDB: true only if at least one row changed. The end log also reads
     * sef_file_type as an Integer.
     */
    public static boolean updateToDB(Context context, Uri uri, ContentValues values) {
        DBLog.i(TAG, DBLog.QueryType.UPDATE, uri,
                " Start: " + System.currentTimeMillis());

        boolean result = true;
        int ret = 0;
        try {
            ret = context.getContentResolver().update(uri, values, null, null);
            if (ret < 1) {
                PLog.e(TAG, "updateToDB is failed : can't update DB, uri %s, ret %d", uri, ret);
            }
        } catch (Exception e) {
            PLog.e(TAG, "updateToDB is failed : " + e);
        }

        DBLog.i(TAG, DBLog.QueryType.UPDATE, uri, " End: " +
                System.currentTimeMillis() + " SEF: " + values.getAsInteger(DB_SEF_TYPE) + " Count: " + ret);
        if (ret <= 0) result = false;
        return result;
    }

    /**
     * Reads the _data column of the first matching row. A null cursor, no rows, a null value or
     * any exception yields null, and try-with-resources closes the cursor.
     */
    public static Path getDataPathFromDB(Context context, Uri uri) {
        Path result = null;
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MEDIA_COLUMN_DATA},
                null, null, null)) {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    result = Paths.get(cursor.getString(0));
                }
            }
        } catch (Exception e) {
            PLog.e(TAG, "getDataPathFromDB is failed : " + e);
        }
        return result;
    }

    /**
     * Broadcasts POSTPROCESS_COMPLETE with the MediaStore id, draft id, optional core2 id, and
     * file details taken from values and from the file on disk.
     */
    public static void sendIntentToGallery(Context context, Uri mpUri, Uri secDraftUri,
                                           Uri core2Uri, ContentValues values) {
        Object filePath = values.get(MEDIA_COLUMN_DATA);
        // Without a String _data path, nothing is sent.
        if (!(filePath instanceof String)) {
            PLog.e(TAG, "sendIntentToGallery is failed : dataPath is null");
            return;
        }

        // fileSize is read from the file on disk at send time, not from the SIZE column.
        File file = new File((String)filePath);
        Intent intent = new Intent(ACTION_UPDATE_GALLERY);
        // core2Id is added only when a core2 URI is given.
        if (core2Uri != null) intent.putExtra("core2Id", ContentUris.parseId(core2Uri));

        // mpUri and secDraftUri are parsed unconditionally, so both must be non-null URIs ending
        // in an id.
        intent.putExtra("uri", mpUri);
        intent.putExtra("fileId", ContentUris.parseId(mpUri));
        intent.putExtra("secFileId", ContentUris.parseId(secDraftUri));
        intent.putExtra("filePath", file.getAbsolutePath());
        intent.putExtra("fileSize", file.length());
        intent.putExtra("mimeType", values.getAsString(MediaStore.Files.FileColumns.MIME_TYPE));
        Object objectDateModified = values.get("date_modified");
        // A Number goes through the Serializable overload and keeps its boxed type. Absent or
        // non-numeric values are skipped, so a draft's String SEF type sends no sefType.
        if (objectDateModified instanceof Number) {
            intent.putExtra("modifyTime", (Number)objectDateModified);
        }
        Object sefType = values.get(PostProcessDBHelper.DB_SEF_TYPE);
        if (sefType instanceof Number) {
            intent.putExtra("sefType", (Number) sefType);
            intent.putExtra("sefSubType", 0);
        }
        Object objectWidth = values.get(MediaStore.Images.Media.WIDTH);
        if (objectWidth instanceof Number) {
            intent.putExtra("width", (Number) objectWidth);
        }
        Object objectHeight = values.get(MediaStore.Images.Media.HEIGHT);
        if (objectHeight instanceof Number) {
            intent.putExtra("height", (Number) objectHeight);
        }

        context.sendBroadcast(intent);
        PLog.i(TAG, "sendIntentToGallery done");
    }

    /**
     * Notifies content observers registered on uri; updateCore2DB calls it after a successful
     * update.
     */
    public static void sendNotification(Context context, Uri uri) {
        context.getContentResolver().notifyChange(uri,null);
        PLog.i(TAG, "sendNotifyToGallery is done: " + uri);
    }

    /**
     * Deletes core2 rows whose DATE_TAKEN is older than CORE2_EXPIRATION_PERIOD, keeping rows
     * whose sef_file_type is 2928, the PPP_SEF_FILE_TYPE value. Only SQLiteException is caught,
     * and the logged count is 0 when it occurs.
     */
    public static void clearExpiredData(Context context) {
        long expiredTime = System.currentTimeMillis() - CORE2_EXPIRATION_PERIOD;
        String query = MediaStore.Images.ImageColumns.DATE_TAKEN + " < ? ";

        int ret = 0;
        try {
            ret = context.getContentResolver().delete(DatabaseHelper.CORE2_FILES_TABLE_URI,
                        "sef_file_type != 2928" + " AND " + query,
                        new String[] { Long.toString(expiredTime)});
        } catch (SQLiteException e) {
            PLog.e(TAG, "clearExpiredData - Unable to delete: " + e.toString());
        }
        PLog.i(TAG, "clearExpiredData - delete count: " + ret);
    }

    /**
     * Inserts the MediaStore row as pending under DCIM/Camera, grouped with the draft row's id, or
     * 0 without a draft. The device-specific columns are stripped for the call and put back
     * afterwards, while group_id, IS_PENDING and RELATIVE_PATH stay in cvForMp.
     */
    public static Uri insertMediaDB(Context context, ContentValues cvForMp,
                                    Uri mpInsertUri, Uri secDraftUri) {
        ContentValues origCV = removeSamsungCameraValue(cvForMp);
        long groupID = 0;
        if (secDraftUri != null) {
            groupID = ContentUris.parseId(secDraftUri);
        }
        PLog.i(TAG, "saveImage - group_id : " + groupID);

        cvForMp.put("group_id", groupID);
        cvForMp.put(MediaStore.MediaColumns.IS_PENDING, 1);
        cvForMp.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/Camera/");
        Uri mpUri = insertToDB(context, mpInsertUri, cvForMp);
        recoverSamsungCameraValue(origCV, cvForMp);

        return mpUri;
    }

    /**
     * Clears IS_PENDING on mpUri, or on secDraftUri when mpUri is null, and deletes that row if
     * the update fails. With both URIs null, nothing is written.
     */
    public static void updateMpDB(Context context, Uri mpUri, Uri secDraftUri, ContentValues cvForMp) {
        ContentValues origCV = removeSamsungCameraValue(cvForMp);
        cvForMp.put(MediaStore.MediaColumns.IS_PENDING, 0);
        // The filter keeps the URI only when updateToDB returned false, so the delete runs only on
        // failure.
        Optional.ofNullable((mpUri != null) ? mpUri : secDraftUri)
                .filter(uri -> !updateToDB(context, uri, cvForMp))
                .ifPresent(uri -> {
                    PLog.e(TAG, "updateMpDB is failed");
                    deleteToDB(context, uri);
                });
        recoverSamsungCameraValue(origCV, cvForMp);
    }

    /**
     * Writes the final values to the draft's core2 row and links it to the MediaStore row through
     * media_id. Success notifies observers; failure deletes the core2 row. Nothing happens without
     * a draft or a core2 URI.
     */
    public static void updateCore2DB(Context context, DraftImageFileInfo draftInfo,
                               ContentValues contentValuesForCore2, Uri mpUri) {
        if (draftInfo == null || draftInfo.core2Uri == null) return;

        // Replaces a missing SEF type, or the PPP_SEF_FILE_TYPE value that setContentFileValues
        // wrote for a draft, with DEFAULT_SEF_FILE_TYPE. This change lands in the caller's values,
        // before the copy is made.
        if (!contentValuesForCore2.containsKey(DB_SEF_TYPE) ||
                contentValuesForCore2.get(DB_SEF_TYPE) == PPP_SEF_FILE_TYPE) {
            contentValuesForCore2.put(DB_SEF_TYPE, DEFAULT_SEF_FILE_TYPE);
        }

        // MediaStore-only columns are dropped from a copy, so contentValuesForCore2 keeps them.
        ContentValues newCV = new ContentValues(contentValuesForCore2);
        newCV.remove(MediaStore.Images.Media.IS_PENDING);
        newCV.remove(MediaStore.MediaColumns.RELATIVE_PATH);


        if (mpUri != null) {
            // media_id is set only when the MediaStore insert produced a URI.
            newCV.put("media_id", ContentUris.parseId(mpUri));
        }

        if (updateToDB(context, draftInfo.core2Uri, newCV)) {
            sendNotification(context, draftInfo.core2Uri);
        } else {
            PLog.e(TAG, "updateCore2DB is failed");
            deleteToDB(context, draftInfo.core2Uri);
        }
    }
}
