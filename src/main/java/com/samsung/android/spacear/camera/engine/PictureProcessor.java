/*
 * Saves captured JPEG pictures off the calling thread, registers them in the media database and
 * reports the result on the UI thread. process() bundles the buffer, target directory, preview
 * size, capture time and content orientation into a PictureSavingTask. It queues that task on a
 * one-thread executor, so saves run one at a time in submission order. initialize() must run
 * before process(), and release() waits up to 60 seconds for queued saves before dropping the
 * executor. Each task records its output in the engine's shared LastContentData and then tells the
 * generic event listener whether the save succeeded.
 */
package com.samsung.android.spacear.camera.engine;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.SemSystemProperties;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Size;

import com.samsung.android.spacear.camera.interfaces.CameraContext;
import com.samsung.android.spacear.camera.interfaces.CameraSettings;
import com.samsung.android.spacear.camera.util.ExifUtil;
import com.samsung.android.spacear.camera.util.ImageUtils;
import com.samsung.android.spacear.camera.util.SemExtendedFormatUtils;
import com.samsung.android.spacear.camera.util.StorageUtils;
import com.samsung.android.spacear.common.manager.ArLocationManager;
import com.samsung.android.spacear.common.util.Util;
import com.sec.android.app.TraceWrapper;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class PictureProcessor {
    private static final String TAG = "PictureProcessor";
    private final CameraContext mCameraContext;
    private final CameraSettings mCameraSettings;
    private final ContentResolver mContentResolver;
    /**
     * Null before initialize() and after release(); in that state the two count getters return 0
     * and process() logs and discards the picture.
     */
    private ThreadPoolExecutor mExecutor;
    private final CommonEngine mEngine;

    PictureProcessor(CommonEngine engine) {
        this.mEngine = engine;
        this.mCameraContext = engine.getCameraContext();
        this.mCameraSettings = this.mCameraContext.getCameraSettings();
        this.mContentResolver = this.mCameraContext.getContext().getContentResolver();
    }

    // MediaStore entries are addressed by relative path instead of the absolute file path
    private static void replaceDataFieldToRelativePath(ContentValues values) {
        values.remove("_data");
        values.put("relative_path", "DCIM/AR Canvas");
    }

    /**
     * With a single worker thread this is 0 or 1; together with getQueuedTaskCount() it tells
     * callers whether any save is still outstanding.
     */
    int getActiveCount() {
        ThreadPoolExecutor threadPoolExecutor = this.mExecutor;
        if (threadPoolExecutor != null) {
            return threadPoolExecutor.getActiveCount();
        }
        return 0;
    }

    long getQueuedTaskCount() {
        ThreadPoolExecutor threadPoolExecutor = this.mExecutor;
        if (threadPoolExecutor != null) {
            return (long) threadPoolExecutor.getQueue().size();
        }
        return 0;
    }

    void initialize() {
        // One core thread, one maximum thread and an unbounded queue mean execute() never rejects
        // while the pool is running and tasks run strictly first in, first out. The 60 second
        // keep-alive does not stop the core thread, because core timeout is not enabled.
        this.mExecutor = new ThreadPoolExecutor(1, 1, 60, TimeUnit.SECONDS, new LinkedBlockingQueue());
    }

    void process(ByteBuffer pictureData, Size previewSize, long dateTaken) {
        if (this.mExecutor == null) {
            Log.e(TAG, "PictureProcessor.process : cannot execute.");
            return;
        }
        // The directory and orientation are read here on the caller's thread, so a task saves to
        // the storage chosen at capture time even if settings change before it runs.
        this.mExecutor.execute(new PictureSavingTask(pictureData, getPictureSavingDirectory(), previewSize, dateTaken, this.mEngine.getOrientationForContent()));
    }

    void release() {
        // shutdown() lets queued tasks finish but refuses new ones. awaitTermination blocks the
        // caller and returns false if the tasks are not done within 60 seconds; that result is
        // only logged. The executor is nulled in every case, so later process() calls are refused.
        this.mExecutor.shutdown();
        try {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("PictureProcessor.release : ");
            stringBuilder.append(this.mExecutor.awaitTermination(60, TimeUnit.SECONDS));
            Log.v(TAG, stringBuilder.toString());
        } catch (InterruptedException e) {
            Log.e(TAG, "PictureProcessor.release : awaitTermination interrupted.");
        }
        this.mExecutor = null;
    }

    private String getPictureSavingDirectory() {
        // While recording, pictures go to the recording's storage rather than the storage in the
        // settings.
        if (this.mCameraContext.isRecording()) {
            return ImageUtils.getMediaSavingDir(this.mEngine.getRecordingManager().getRecordingStorage());
        }
        return ImageUtils.getMediaSavingDir(this.mCameraSettings.getStorage());
    }

    /**
     * One instance per picture. mFileName, mFilePath, mTitle and mUri start null and are filled as
     * run() proceeds, and later steps read them. The steps must therefore run in the order
     * saveJpegImage, then tempInsertToDB or insertToDB, then updateToDB.
     */
    private class PictureSavingTask implements Runnable {
        private int mOrientation;
        /**
         * After EXIF is written, this buffer is replaced with the file's bytes read back, so
         * LastContentData and the Uri write receive the picture with its EXIF tags.
         */
        private ByteBuffer mPicture;
        private final String mDirectory;
        private final long mDateTaken;
        private String mFileName;
        private String mFilePath;
        private Size mSize;
        private final int mStorage;
        private String mTitle;
        private Uri mUri;

        PictureSavingTask(ByteBuffer dataToSave, String directory, Size preview, long dateTaken, int orientation) {
            this.mPicture = dataToSave;
            this.mDirectory = directory;
            this.mDateTaken = dateTaken;
            this.mOrientation = orientation;
            this.mSize = preview;
            // Captured when the task is built on the caller's thread. Both inserts in
            // tempInsertToDB use it, whereas insertToDB reads the storage setting again at insert
            // time.
            this.mStorage = PictureProcessor.this.mCameraSettings.getStorage();
            this.mFileName = null;
            this.mFilePath = null;
            this.mTitle = null;
            this.mUri = null;
        }

        public void run() {
            LastContentData lastContentData = (LastContentData) PictureProcessor.this.mEngine.getLastContentData();
            boolean saved;
            // A null picture skips writing any file, goes straight to the database step when a row
            // exists to update or insert, and is reported as saved.
            if (this.mPicture == null) {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                    if (this.mUri != null) {
                        updateToDB(new ContentValues());
                    }
                } else {
                    insertToDB(new ContentValues());
                }
                saved = true;
            } else {
                saved = saveJpegImage();
            }
            // On failure LastContentData is left unchanged and only the failure callback is
            // posted.
            if (!saved) {
                PictureProcessor.this.mEngine.postToUiThread(() -> {
                    if (PictureProcessor.this.mEngine.getGenericEventListener() != null) {
                        PictureProcessor.this.mEngine.getGenericEventListener().onPictureSavingFailed();
                    }
                });
                return;
            }
            // Above Q the content Uris were already stored in LastContentData by tempInsertToDB,
            // so the Uri is not passed here.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                lastContentData.updateLastContentData(this.mPicture, this.mFilePath, this.mOrientation);
            } else {
                lastContentData.updateLastContentData(this.mPicture, this.mFilePath, this.mOrientation, this.mUri);
            }
            PictureProcessor.this.mEngine.postToUiThread(() -> {
                if (PictureProcessor.this.mEngine.getGenericEventListener() != null) {
                    PictureProcessor.this.mEngine.getGenericEventListener().onPictureSaved(lastContentData, false);
                }
            });
        }

        private void addExifForPreviewPicture(String path, long date, int deviceOrientation) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("addExifForPreviewPicture");
            stringBuilder.append(" - start");
            Log.v(PictureProcessor.TAG, stringBuilder.toString());
            try {
                // Opens the written JPEG, sets the tags and rewrites the file with
                // saveAttributes(). Width and height come from the engine's fixed surface size,
                // not from the JPEG data. If an IOException occurs, no tags are saved and the file
                // stays as written.
                ExifInterface exifInterface = new ExifInterface(path);
                exifInterface.setAttribute("Make", "samsung");
                exifInterface.setAttribute("Model", SemSystemProperties.get("ro.product.model"));
                exifInterface.setAttribute("Software", SemSystemProperties.get("ro.build.PDA"));
                String widthString = Integer.toString(PictureProcessor.this.mEngine.getFixedSurfaceSize().getWidth());
                String heightString = Integer.toString(PictureProcessor.this.mEngine.getFixedSurfaceSize().getHeight());
                exifInterface.setAttribute("ImageWidth", widthString);
                exifInterface.setAttribute("ImageLength", heightString);
                exifInterface.setAttribute("PixelXDimension", widthString);
                exifInterface.setAttribute("PixelYDimension", heightString);
                exifInterface.setAttribute("XResolution", "72/1");
                exifInterface.setAttribute("YResolution", "72/1");
                exifInterface.setAttribute("Orientation", Integer.toString(ExifUtil.convertToExifOrientation(deviceOrientation)));
                String timeString = ExifUtil.convertToExifDateFormat(date);
                exifInterface.setAttribute("DateTime", timeString);
                exifInterface.setAttribute("DateTimeOriginal", timeString);
                exifInterface.setAttribute("DateTimeDigitized", timeString);
                exifInterface.setAttribute("ExifVersion", "0220");
                exifInterface.setAttribute("ColorSpace", "1");
                exifInterface.setAttribute("YCbCrPositioning", "1");
                Location location = ArLocationManager.getInstance(PictureProcessor.this.mCameraContext.getContext()).getCurrentLocation(true);
                // The test is strictly greater than zero, so a latitude of -33.9 gives "S" and a
                // latitude of exactly 0.0 also gives "S"; longitude follows the same rule with "E"
                // and "W".
                exifInterface.setAttribute("GPSLatitudeRef", location.getLatitude() > 0.0d ? "N" : "S");
                exifInterface.setAttribute("GPSLatitude", ExifUtil.convertToExifLocation(location.getLatitude()));
                exifInterface.setAttribute("GPSLongitudeRef", location.getLongitude() > 0.0d ? "E" : "W");
                exifInterface.setAttribute("GPSLongitude", ExifUtil.convertToExifLocation(location.getLongitude()));
                exifInterface.saveAttributes();
            } catch (IOException e) {
                Log.e(PictureProcessor.TAG, "Could not save exif tags - " + e.getMessage());
            }
            stringBuilder = new StringBuilder();
            stringBuilder.append("addExifForPreviewPicture");
            stringBuilder.append(" - end");
            Log.v(PictureProcessor.TAG, stringBuilder.toString());
        }

        private void insertToDB(ContentValues values) {
            TraceWrapper.traceBegin("InsertToDB");
            Log.i("SpaceARPerformance", "Capture - InsertToDB : Start[" + System.currentTimeMillis() + "]");
            ExifInterface exif = null;
            try {
                // Reads back the EXIF just written, so orientation and size stored in the row
                // match the file. If reading fails, exif stays null, the earlier mOrientation and
                // mSize are kept, and setContentValues falls back to the current location for
                // coordinates.
                exif = new ExifInterface(this.mFilePath);
                this.mOrientation = ExifUtil.convertExifOrientationToMediaOrientation(exif.getAttributeInt("Orientation", -1));
                this.mSize = new Size(Integer.parseInt(exif.getAttribute("ImageWidth")), Integer.parseInt(exif.getAttribute("ImageLength")));
            } catch (IOException e) {
                Log.e(PictureProcessor.TAG, "Could not read exif tags : " + e);
            }
            setContentValues(values, exif);
            // A null Uri is only logged; run() still reports the picture as saved.
            this.mUri = PictureProcessor.this.mContentResolver.insert(StorageUtils.getContentUri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PictureProcessor.this.mCameraSettings.getStorage()), values);
            if (this.mUri == null) {
                Log.e(PictureProcessor.TAG, "InsertToDB : fileUri is null");
            }
            Log.i("SpaceARPerformance", "Capture - InsertToDB : End[" + System.currentTimeMillis() + "]");
            TraceWrapper.traceEnd();
        }

        private boolean saveJpegImage() {
            TraceWrapper.traceBegin("SaveJpegImage");
            Log.i("SpaceARPerformance", "Capture - SaveJpegImage : Start[" + System.currentTimeMillis() + "]");
            boolean returnValue = false;
            // The name is built from the capture time plus ".jpg", and Util may change it if that
            // name already exists in the directory. mFilePath is the final path below Q and the
            // value stored in the "_data" column on every version.
            this.mFileName = Util.regenerateFileNameIfExists(this.mDirectory, ImageUtils.createFileName(this.mDateTaken) + ".jpg");
            this.mFilePath = this.mDirectory + "/" + this.mFileName;
            this.mTitle = Util.getFileNameWithoutExtension(this.mFileName);
            // The temporary copy lives in app-private storage under a dot-prefixed name, so it is
            // kept apart from the media directory.
            String tempFilleName = ".temp_" + this.mFileName;
            String path = PictureProcessor.this.mCameraContext.getContext().getFilesDir().getAbsolutePath();
            String tempJpegFilePath = path + "/" + tempFilleName;
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                // Above Q the picture goes through a temporary file: write it, add EXIF, read it
                // back into the buffer and delete it. Then a pending row is created, and the
                // buffer is written through the row's Uri. The result of writeImage is ignored on
                // this path; success is decided by writeImageToUri.
                ImageUtils.writeImage(path, tempFilleName, this.mDateTaken, this.mPicture);
                addExifForPreviewPicture(tempJpegFilePath, this.mDateTaken, this.mOrientation);
                this.mPicture = Util.convertFileToByteBuffer(new File(tempJpegFilePath));
                Util.deleteFile(tempJpegFilePath);
                tempInsertToDB(new ContentValues());
                returnValue = ImageUtils.writeImageToUri(PictureProcessor.this.mContentResolver, this.mUri, this.mPicture);
            } else {
                returnValue = ImageUtils.writeImage(this.mDirectory, this.mFileName, this.mDateTaken, this.mPicture);
                addExifForPreviewPicture(this.mFilePath, this.mDateTaken, this.mOrientation);
                this.mPicture = Util.convertFileToByteBuffer(new File(this.mFilePath));
            }
            Log.i("SpaceARPerformance", "Capture - SaveJpegImage : End[" + System.currentTimeMillis() + "]");
            TraceWrapper.traceEnd();
            ((LastContentData) PictureProcessor.this.mEngine.getLastContentData()).clearCaptureData();
            if (!returnValue) {
                Log.e(PictureProcessor.TAG, "SaveJpegImage : failed to writing image to file.");
                return false;
            } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                updateToDB(new ContentValues());
                return true;
            } else {
                insertToDB(new ContentValues());
                return true;
            }
        }

        /**
         * Used for the pending insert above Q. Besides filling the row, it adds UTC time and
         * mobile country code data to the file at mFilePath.
         */
        private void setContentValues(ContentValues values) {
            values.put("title", this.mTitle);
            values.put("_display_name", this.mFileName);
            values.put("datetaken", Long.valueOf(this.mDateTaken));
            // "datetaken" stays in milliseconds while "date_modified" is in seconds; for example
            // 1700000000123 ms becomes 1700000000.
            values.put("date_modified", Long.valueOf(this.mDateTaken / 1000));
            values.put("mime_type", "image/jpeg");
            values.put("media_type", Integer.valueOf(1));
            values.put("_data", StorageUtils.replaceSDStoragePath(this.mFilePath, StorageUtils.STORAGE_PATH_TYPE_FOR_DB_ACCESS));
            File photo = new File(this.mFilePath);
            SemExtendedFormatUtils.insertUTCToSEF(photo, this.mDateTaken);
            SemExtendedFormatUtils.insertMobileCountryCodeDataToSEF(PictureProcessor.this.mCameraContext.getContext(), photo);
        }

        private void setContentValues(ContentValues values, ExifInterface exif) {
            values.put("title", this.mTitle);
            values.put("_display_name", this.mFileName);
            values.put("datetaken", Long.valueOf(this.mDateTaken));
            values.put("date_modified", Long.valueOf(this.mDateTaken / 1000));
            values.put("mime_type", "image/jpeg");
            values.put("_data", StorageUtils.replaceSDStoragePath(this.mFilePath, StorageUtils.STORAGE_PATH_TYPE_FOR_DB_ACCESS));
            Size size = this.mSize;
            if (size != null) {
                values.put("width", Integer.valueOf(size.getWidth()));
                values.put("height", Integer.valueOf(this.mSize.getHeight()));
            }
            values.put("orientation", Integer.valueOf(this.mOrientation));
            float[] latLong = new float[2];
            // getLatLong returns false when the file has no GPS tags; in that case, or without
            // exif, the current location is used instead.
            if (exif == null || !exif.getLatLong(latLong)) {
                Location currentLocation = ArLocationManager.getInstance(PictureProcessor.this.mCameraContext.getContext()).getCurrentLocation(true);
                values.put("latitude", Double.valueOf(currentLocation.getLatitude()));
                values.put("longitude", Double.valueOf(currentLocation.getLongitude()));
            } else {
                values.put("latitude", Float.valueOf(latLong[0]));
                values.put("longitude", Float.valueOf(latLong[1]));
            }
            // File.length() gives 0 if no file exists at mFilePath.
            values.put("_size", Long.valueOf(new File(this.mFilePath).length()));
        }

        private void tempInsertToDB(ContentValues values) {
            TraceWrapper.traceBegin("tempInsertToDB");
            Log.i("SpaceARPerformance", "Capture - tempInsertToDB : Start[" + System.currentTimeMillis() + "]");
            setContentValues(values);
            values.put("is_pending", Integer.valueOf(1));
            // Makes two inserts. The first goes into the DB_SEC_MEDIA_URI table with "_data" and
            // the pending flag. Its row id becomes "group_id" of the second insert into the
            // MediaStore images table, which carries a relative path instead of "_data". Both Uris
            // are stored in a freshly cleared LastContentData.
            Uri readingUri = PictureProcessor.this.mContentResolver.insert(StorageUtils.getContentUri(ImageUtils.DB_SEC_MEDIA_URI, this.mStorage), values);
            values.put("group_id", Long.valueOf(ContentUris.parseId(readingUri)));
            PictureProcessor.replaceDataFieldToRelativePath(values);
            this.mUri = PictureProcessor.this.mContentResolver.insert(StorageUtils.getContentUri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, this.mStorage), values);
            LastContentData lastContentData = (LastContentData) PictureProcessor.this.mEngine.getLastContentData();
            lastContentData.clear();
            lastContentData.setContentUriForReading(readingUri);
            lastContentData.setContentUriForWriting(this.mUri);
            if (this.mUri == null) {
                Log.e(PictureProcessor.TAG, "tempInsertToDB : fileUri is null");
            }
            Log.i("SpaceARPerformance", "Capture - tempInsertToDB : End[" + System.currentTimeMillis() + "]");
            TraceWrapper.traceEnd();
        }

        private void updateToDB(ContentValues values) {
            long start = System.currentTimeMillis();
            TraceWrapper.traceBegin("UpdateToDB");
            Log.i("SpaceARPerformance", "Capture - UpdateToDB : Start[" + start + "]");
            // Setting "is_pending" to 0 on mUri makes the pending item visible. No other column is
            // changed by the callers shown, because they pass empty values.
            values.put("is_pending", Integer.valueOf(0));
            PictureProcessor.this.mContentResolver.update(this.mUri, values, null, null);
            Log.i("SpaceARPerformance", "Capture - UpdateToDB : End[" + System.currentTimeMillis() + "] [" + (System.currentTimeMillis() - start) + "]");
            TraceWrapper.traceEnd();
        }
    }
}
