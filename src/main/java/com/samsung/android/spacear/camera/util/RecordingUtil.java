/*
 * File and formatting helpers for video recording. They build the save directory and the temporary
 * or time-named video paths, delete empty or temporary files, rename the finished file, and format
 * elapsed seconds for display. makeHighLightVideoFile embeds a highlight metadata file into the
 * finished video and then removes that file and its folder. Both video-path creators rely on
 * createVideoDirectory and give null when it fails.
 */
package com.samsung.android.spacear.camera.util;

import android.graphics.Paint;
import android.util.Log;

import com.samsung.android.media.SemExtendedFormat;
import com.samsung.android.spacear.common.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

public class RecordingUtil {
    private static final String TAG = "RecordingUtil";
    private static float DEFAULT_PADDING = 1.0f;
    private static int SECONDS_IN_A_MINUTE = 60;
    /**
     * Computed at class initialisation from SECONDS_IN_A_MINUTE, so it must stay declared after
     * that field; the result is 3600.
     */
    private static int SECONDS_IN_AN_HOUR = (SECONDS_IN_A_MINUTE * 60);

    private RecordingUtil() {
    }

    public static void cleanupFile(String fileName) {
        // A null name is ignored; a failed delete is silent.
        if (fileName != null && new File(fileName).delete()) {
            Log.v(TAG, "temp video file deleted");
        }
    }

    /**
     * For example, 3725 seconds gives 3725 / 3600 = 1 hour, 62 % 60 = 2 minutes and 5 seconds, so
     * "01:02:05".
     */
    public static String convertToHMSFormat(int seconds) {
        return String.format(Locale.getDefault(), "%02d:%02d:%02d", new Object[]{Integer.valueOf(seconds / SECONDS_IN_AN_HOUR), Integer.valueOf((seconds / SECONDS_IN_A_MINUTE) % SECONDS_IN_A_MINUTE), Integer.valueOf(seconds % SECONDS_IN_A_MINUTE)});
    }

    /**
     * Minutes wrap at 60 and hours are dropped, so 3725 seconds gives "02:05".
     */
    public static String convertToMSFormat(int seconds) {
        return String.format(Locale.getDefault(), "%02d:%02d", new Object[]{Integer.valueOf((seconds / SECONDS_IN_A_MINUTE) % SECONDS_IN_A_MINUTE), Integer.valueOf(seconds % SECONDS_IN_A_MINUTE)});
    }

    public static String createTempVideoFile(int storageType) {
        String videoDir = createVideoDirectory(storageType);
        if (videoDir != null) {
            // The file name is the value of Util.getCurrentTimeInMillis() with no extension.
            return videoDir + "/" + Util.getCurrentTimeInMillis();
        }
        Log.e(TAG, "recording directory make fail");
        return null;
    }

    public static String createVideoDirectory(int storageType) {
        Log.v(TAG, "createVideoDirectory");
        String videoDir = ImageUtils.getMediaSavingDir(storageType);
        File file = new File(videoDir);
        // Succeeds when the folder already exists or can be created; otherwise returns null.
        if (file.exists() || file.mkdirs()) {
            return videoDir;
        }
        Log.e(TAG, "directory is not made");
        return null;
    }

    public static String createVideoFile(int storageType) {
        String videoDir = createVideoDirectory(storageType);
        if (videoDir != null) {
            // The name is fixed, so every call for the same storage type gives the same path.
            return videoDir + "/temp_video";
        }
        Log.e(TAG, "recording directory make fail");
        return null;
    }

    public static void makeHighLightVideoFile(String videofilePath) {
        File metaFile = new File("/data/media/0/DCIM/.metadata/HighLight.meta");
        if (metaFile.exists()) {
            File videoFile = new File(videofilePath);
            try {
                // A negative result from addData counts as failure; the key string and the numeric
                // arguments are passed through unchanged.
                if (SemExtendedFormat.addData(videoFile, "HighlightVideo_Data", metaFile, 2224, 4096) >= 0) {
                    Log.d(TAG, "Success to make SEF file");
                } else {
                    Log.e(TAG, "Fail to make SEF file");
                }
            } catch (IOException e) {
                Log.e(TAG, "Fail to make SEF file");
            }
            // The metadata file is deleted whether or not embedding succeeded.
            if (!metaFile.delete()) {
                Log.e(TAG, "Fail to meta.delete");
            }
        }
        File metaFilePath = new File("/data/media/0/DCIM/.metadata");
        // File.delete removes a directory only when it is empty, so this fails if other files
        // remain there.
        if (metaFilePath.exists() && !metaFilePath.delete()) {
            Log.e(TAG, "Fail to metaFilePath.delete");
        }
    }

    public static boolean renameVideoFile(String mSrcFile, String mDestFile) {
        Log.v(TAG, "mDestFile : " + mDestFile);
        Log.v(TAG, "mSrcFile : " + mSrcFile);
        if (mDestFile == null || mSrcFile == null) {
            return false;
        }
        // Returns false on a null argument or when the rename fails.
        return new File(mSrcFile).renameTo(new File(mDestFile));
    }

    public static void validateFile(String fileName) {
        if (fileName != null) {
            File file = new File(fileName);
            // File.length is 0 for a missing file too, but then delete fails and nothing is
            // logged.
            if (file.length() == 0 && file.delete()) {
                Log.v(TAG, "Empty video file deleted");
            }
        }
    }

    /**
     * Measures each digit 0 to 9 on its own and returns the widest, so a counter drawn at that
     * width per digit does not shift as digits change.
     */
    private static float getMaxNumericStringWidth(float fontSize) {
        Paint paint = new Paint();
        paint.setTextSize(fontSize);
        paint.setAntiAlias(true);
        float[] textWidth = new float[10];
        for (int i = 0; i < 10; i++) {
            textWidth[i] = paint.measureText("0123456789", i, i + 1);
        }
        Arrays.sort(textWidth);
        return textWidth[9];
    }
}
