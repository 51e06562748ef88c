/*
 * Appends small tagged records to a media file through SemExtendedFormat.addData. Each record has
 * a key string and an integer type code that match the KeyName and DataType constants. Each insert
 * method turns its payload into bytes with the platform default charset. An IOException is only
 * logged, so callers never see a write failure.
 */
package com.samsung.android.spacear.camera.util;

import android.content.Context;
import android.util.Log;

import com.samsung.android.media.SemExtendedFormat;
import com.samsung.android.spacear.common.util.Util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

public class SemExtendedFormatUtils {
    private final static String TAG = "SemExtendedFormatUtils";

    public static final class DataType {
        /**
         * The comments give the hex form; the insert methods pass these decimal values as literals
         * rather than through the constants.
         */
        public static final int HIGHLIGHT_VIDEO_DATA = 2224; // 0x8B0
        public static final int IMAGE_UTC_DATA = 2561; // 0xA01
        public static final int MOBILE_COUNTRY_CODE_DATA = 2721; // 0xAA1
        public static final int STICKER_MODE_INFO = 2864; // 0xB30
    }

    public static final class KeyName {
        public static final String IMAGE_UTC_DATA = "Image_UTC_Data";
        public static final String MOBILE_COUNTRY_CODE_DATA = "MCC_Data";
        public static final String STICKER_MODE_INFO = "Camera_Sticker_Info";
        public static final String HIGHLIGHT_VIDEO_DATA = "HighlightVideo_Data";
    }

    public static void insertMobileCountryCodeDataToSEF(Context context, File file) {
        try {
            String mcc = Util.getMcc(context);
            // A null country code skips the write entirely, so no MCC record is added.
            if (mcc != null) {
                SemExtendedFormat.addData(file, "MCC_Data",
                        mcc.getBytes(Charset.defaultCharset()), 2721, 1);
            }
        } catch (IOException e) {
            Log.e(TAG, "error while addSEFData in insertMobileCountryCodeDataToSEF");
        }
    }

    public static void insertStickerModeInfoToSEF(File file) {
        try {
            File sefFile = new File(file.getPath());
            SemExtendedFormat.addData(sefFile, "Camera_Sticker_Info",
                    "Camera_Sticker_Info".getBytes(Charset.defaultCharset()), 2864, 1);
        } catch (IOException e) {
            Log.e(TAG, "error while addSEFData in Sticker");
        }
    }

    public static void insertUTCToSEF(File file, long time) {
        try {
            // The time is stored as decimal text, e.g. time 12345 becomes the five bytes of
            // "12345".
            SemExtendedFormat.addData(file, "Image_UTC_Data",
                    String.valueOf(time).getBytes(Charset.defaultCharset()), 2561, 1);
        } catch (IOException e) {
            Log.e(TAG, "error while addSEFData in insertUTCToSEF");
        }
    }
}
