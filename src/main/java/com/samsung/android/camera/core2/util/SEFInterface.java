/*
 * Builds extended-format data entries and attaches them to captured image files and buffers
 * through SemExtendedFormat. The insert*ToSEF helpers turn a timestamp, the network country code
 * or ultra-wide lens correction data into SefParam entries, and return null when the data is
 * unavailable or does not apply. The file-based addData overloads choose a write option from the
 * file's extension. The buffer overload copies the image into a larger direct buffer and appends
 * every non-null entry.
 */
package com.samsung.android.camera.core2.util;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CaptureResult;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.media.SemExtendedFormat;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Objects;

public class SEFInterface {

    /**
     * Public data-type codes that other classes can pass as SefParam.dataType; the private codes
     * below are the ones the insert helpers in this class use.
     */
    public static final int FRONT_CAM_SELFIE_INFO = 2320;

    public static final int DUAL_SHOT_INFO = 2736;

    public static final int DUAL_SHOT_ZOOMINOUT = 2752;

    public static final int DUAL_SHOT_ONLY = 2768;

    public static final int DUAL_SHOT_BOKEH_INFO = 2784;

    public static final int SINGLE_SHOT_BOKEH_INFO = 2880;

    private static final int SEF_DATA_TYPE_IMAGE_UTC_DATA = 2561;

    private static final int SEF_DATA_TYPE_MCC_DATA = 2721;

    private static final int SEF_DATA_TYPE_UWD_PHOTO_EDITOR_DATA = 2912;

    private static final CLog.Tag TAG = new CLog.Tag(SEFInterface.class.getSimpleName());

    /**
     * Read once at class load from a comma-separated floating feature;
     * insertUltraLensWideDataToSEF needs at least two elements, matches element 1 against the
     * sensor type and copies elements 0 and 1 into its payload.
     */
    private static final String[] mSwLensDistortionCorrectionFeatureArray = FloatingFeatureUtils
            .getFeatureString("SEC_FLOATING_FEATURE_COMMON_CONFIG_SWLENS_DISTORTION_CORRECTION").split(",");

    /**
     * One entry to append, keyed by sefName with payload data and type code dataType; the buffer
     * addData reads only those three, and the file, descriptor and sub-info fields are not read in
     * this class.
     */
    public static class SefParam {
        public String dstFileName;

        public int dstNativeFd;

        public String sefName;

        public byte[] dataSubInfo;

        public String dataFileName;

        public byte[] data;

        public int dataType;

        public int option;

        public SefParam() {
        }

        /**
         * Defaults option to 1, the same value the buffer addData always passes.
         */
        public SefParam(String sefName, byte[] data, int dataType) {
            this(sefName, data, dataType, 1);
        }

        public SefParam(String sefName, byte[] data, int dataType, int option) {
            this.sefName = sefName;
            this.data = data;
            this.dataType = dataType;
            this.option = option;
        }

        public SefParam(String dstFileName, int dstNativeFd, String sefName, byte[] dataSubInfo,
                String dataFileName, byte[] data, int dataType, int option) {
            this.dstFileName = dstFileName;
            this.dstNativeFd = dstNativeFd;
            this.sefName = sefName;
            this.dataSubInfo = dataSubInfo;
            this.dataFileName = dataFileName;
            this.data = data;
            this.dataType = dataType;
            this.option = option;
        }
    }

    /**
     * Appends one entry to an existing file using the option chosen from its extension; an
     * IOException is logged and reported as 0 instead of being thrown.
     */
    public static int addData(File file, String keyname, byte[] data, int type) {
        try {
            return SemExtendedFormat.addData(file, keyname, data, type,
                    getOptionsByFileExtension(FileUtils.getFileExtension(file.toPath())));
        } catch (IOException e) {
            CLog.e(TAG, "addData is failed - file %s, keyName %s, dataType %d : %s",
                    file, keyname, type, e);
            return 0;
        }
    }

    @NonNull
    public static ImageBuffer addData(@NonNull ImageBuffer src, @NonNull List<SefParam> sefBufferList) {
        if (sefBufferList.isEmpty()) {
            CLog.w(TAG, "addData is failed : sefParamList is empty");
            return src;
        }
        // dataSize keeps only the return value of the last addData call, and that value becomes
        // the length of the returned slice.
        long dataSize = 0;
        int sefBufferCount = 0;
        long dataSizeSum = 0;
        long nameLengthSum = 0;
        // The first pass skips null entries and totals what the size calculation needs; two
        // entries named A and BC with 10 and 20 bytes give count 2, dataSizeSum 30 and
        // nameLengthSum 3.
        for (SefParam sefParam : sefBufferList) {
            if (sefParam != null) {
                dataSizeSum += sefParam.data.length;
                nameLengthSum += sefParam.sefName.length();
                sefBufferCount++;
                CLog.i(TAG, "addData  sefParam.sefName : " + sefParam.sefName);
            }
        }
        if (sefBufferCount == 0) {
            CLog.w(TAG, "addData is failed : sefParamList has only null entries");
            return src;
        }

        // Sized from the source capacity plus the totals above, so the entries fit after the
        // copied image; the long result is cast to int.
        int requiredBufferSize = (int)SemExtendedFormat.getRequiredBufferSize(src.capacity(), sefBufferCount, dataSizeSum,
                nameLengthSum);
        CLog.i(TAG, "addData requiredBufferSize : " + requiredBufferSize);

        ByteBuffer dstBuffer = ByteBuffer.allocateDirect(requiredBufferSize);
        // The rented buffer must be handed back with returnByteBuffer after the copy; put advances
        // dstBuffer's position past the image bytes, so the entries below are written after them.
        ByteBuffer srcBuffer = src.rentByteBuffer();
        dstBuffer.put(srcBuffer);
        src.returnByteBuffer(srcBuffer);

        // The second pass appends the non-null entries in list order and always uses option 1,
        // ignoring SefParam.option.
        for (SefParam sefParam : sefBufferList) {
            if (sefParam != null) {
                dataSize = SemExtendedFormat.addData(dstBuffer, sefParam.sefName, sefParam.data, sefParam.dataType,
                        1);
            }
        }

        // Rewinds to zero so the wrapped buffer starts at the image; the slice then keeps the
        // first dataSize bytes.
        dstBuffer.rewind();
        return ImageBuffer.wrap(dstBuffer, false, src.getImageInfo()).slice(0, (int)dataSize);
    }

    public static int addData(File file, String keyname, File dataFile, int type) {
        try {
            return SemExtendedFormat.addData(file, keyname, dataFile, type,
                    getOptionsByFileExtension(FileUtils.getFileExtension(file.toPath())));
        } catch (IOException e) {
            CLog.e(TAG, "addData is failed - file %s, keyName %s, dataFile %s, dataType %d : %s",
                    file, keyname, dataFile, type, e);
            return 0;
        }
    }

    /**
     * Stores the timestamp as decimal text, so 1234 becomes the bytes of "1234" in the default
     * charset.
     */
    public static SefParam insertUTCToSEF(long utc) {
        String utc_str = String.valueOf(utc);
        return new SefParam("Image_UTC_Data", utc_str.getBytes(Charset.defaultCharset()), SEF_DATA_TYPE_IMAGE_UTC_DATA);
    }

    /**
     * Returns null when getMcc finds no usable operator string; the buffer addData skips such null
     * entries.
     */
    @Nullable
    public static SefParam insertMobileCountryCodeDataToSEF(@NonNull Context context) {
        SefParam sefParam = null;
        String mccData = getMcc(context);
        if (mccData != null) {
            sefParam = new SefParam("MCC_Data", mccData.getBytes(Charset.defaultCharset()), SEF_DATA_TYPE_MCC_DATA);
        } else {
            CLog.w(TAG, "insertMobileCountryCodeDataToSEF - skip : MCCData is null");
        }
        return sefParam;
    }

    @Nullable
    public static SefParam insertUltraLensWideDataToSEF(@NonNull CaptureResult result, @NonNull String sensorType,
            int processedOption) {
        SefParam sefParam = null;
        if (result == null) {
            CLog.w(TAG, "insertUltraLensWideDataToSEF is failed - argument is invalid");
            return sefParam;
        }

        if (mSwLensDistortionCorrectionFeatureArray.length < 2) {
            CLog.w(TAG, "insertUltraLensWideDataToSEF is failed - featureArray is invalid : length %d",
                    mSwLensDistortionCorrectionFeatureArray.length);
            return sefParam;
        }

        Integer ultraMode = SemCaptureResult.get(result, SemCaptureResult.CONTROL_LENS_DISTORTION_CORRECTION_MODE);
        // cameraSubId is used only in the skip log below.
        String cameraSubId = SemCaptureResult.get(result, SemCaptureResult.CONTROL_RUNNING_PHYSICAL_ID);
        Float wideZoomRatio = SemCaptureResult.get(result, SemCaptureResult.SCALER_ZOOM_RATIO);

        // The payload joins feature element 0, element 1 and the zoom ratio with commas; a missing
        // zoom ratio is written as the text null by string concatenation.
        String sefData = mSwLensDistortionCorrectionFeatureArray[0] + "," + mSwLensDistortionCorrectionFeatureArray[1] +
                "," + wideZoomRatio;

        // An entry is built only when the sensor type equals element 1, bit 1 of processedOption
        // is clear, and either the mode is null or 0 or bit 0 is clear; mode 1 with
        // processedOption 1 is skipped, while mode 1 with processedOption 0 passes.
        if (Objects.equals(sensorType, mSwLensDistortionCorrectionFeatureArray[1]) &&
                (ultraMode == null || Objects.equals(ultraMode, 0) || (processedOption & 1) != 1)
                && (processedOption & 2) != 2) {
            sefParam = new SefParam("UltraWide_PhotoEditor_Data", sefData.getBytes(Charset.defaultCharset()), SEF_DATA_TYPE_UWD_PHOTO_EDITOR_DATA);
        } else {
            CLog.w(TAG, "insertUltraLensWideDataToSEF - skip : sefData %s, ultra %d, cameraId %s, sensorName %s, processedOption %d",
                    sefData, ultraMode, cameraSubId, sensorType, processedOption);
        }
        return sefParam;
    }

    @Nullable
    private static String getMcc(@NonNull Context context) {
        // requireNonNull throws NullPointerException when getSystemService gives null, instead of
        // returning null from this method.
        TelephonyManager telephonyMgr = Objects.requireNonNull(
                (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE));
        String networkOperator = telephonyMgr.getNetworkOperator();

        // The first three characters are returned only for an operator string longer than three
        // characters; a null, shorter or exactly three-character string gives null.
        return (networkOperator != null && networkOperator.length() > 3)
                ? networkOperator.substring(0, 3)
                : null;
    }

    /**
     * Maps the extension text to a local code, then the code to a write option: .mp4 gives 5,
     * .heic and .heif give 3, and anything else gives 1, including .jpg, .gif and a differently
     * cased extension such as .JPG.
     */
    private static int getOptionsByFileExtension(@NonNull String fileExtension) {
        final int UNKNOWN = -1;
        final int MP4 = 0;
        final int HEIC = 1;
        final int HEIF = 2;
        final int GIF = 3;
        final int JPG = 4;

        int extension = UNKNOWN;
        switch (fileExtension) {
            case ".mp4": extension = MP4; break;
            case ".heic": extension = HEIC; break;
            case ".heif": extension = HEIF; break;
            case ".gif": extension = GIF; break;
            case ".jpg": extension = JPG; break;
        }

        int option;
        switch (extension) {
            case MP4:
                option = 5;
                break;
            case HEIC:
            case HEIF:
                option = 3;
                break;
            default:
                option = 1;
        }
        return option;
    }

    /**
     * Only JPEG and -1 map to a MIME type; every other format returns an empty string.
     */
    public static String getMimeType(int photoFormat) {
        switch (photoFormat) {
            case ImageFormat.JPEG:
                return "image/jpeg";

            // -1 stands for a HEIC capture
            case -1:
                return "image/heic";

            case ImageFormat.PRIVATE:
            case ImageFormat.YUV_420_888:
            default:
                return "";
        }
    }
}
