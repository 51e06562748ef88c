package com.samsung.android.spacear.camera.util;

import android.media.ExifInterface;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Converts values to and from their EXIF forms.
 */
public class ExifUtil {

    /**
     * Returns the EXIF orientation tag for a rotation in degrees (0, 90, 180, 270).
     */
    public static int convertToExifOrientation(int degrees) {
        switch ((degrees % 360 + 360) % 360) {
            case 90:
                return ExifInterface.ORIENTATION_ROTATE_90;
            case 180:
                return ExifInterface.ORIENTATION_ROTATE_180;
            case 270:
                return ExifInterface.ORIENTATION_ROTATE_270;
            default:
                return ExifInterface.ORIENTATION_NORMAL;
        }
    }

    /**
     * Returns the rotation in degrees for an EXIF orientation tag.
     */
    public static int convertExifOrientationToMediaOrientation(int exifOrientation) {
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * Returns the EXIF date form "yyyy:MM:dd HH:mm:ss" of a time in milliseconds.
     */
    public static String convertToExifDateFormat(long timeMillis) {
        return new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(new Date(timeMillis));
    }

    /**
     * Returns a GPS coordinate as EXIF rationals "d/1,m/1,s/1000"; the sign goes in the Ref tag.
     */
    public static String convertToExifLocation(double coordinate) {
        double value = Math.abs(coordinate);
        int degrees = (int) value;
        value = (value - degrees) * 60;
        int minutes = (int) value;
        int seconds = (int) Math.round((value - minutes) * 60 * 1000);
        return degrees + "/1," + minutes + "/1," + seconds + "/1000";
    }
}
