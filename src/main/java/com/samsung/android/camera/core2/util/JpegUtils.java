/*
 * Builds the values to be written into a JPEG's metadata from a capture result, the image's
 * ImageInfo, camera capabilities and optional externally supplied values. loadJpegMetadata reads
 * each capture-result key and writes it into a JpegMetadata only when it is present, so fields
 * that are never found keep their defaults, mostly MIN_VALUE sentinels. The steps run in a fixed
 * order, and later ones, such as the external orientation, overwrite values set earlier. Stitching
 * shots skip the exposure-related keys, and metering modes pass through meteringConverter before
 * they are stored.
 */
package com.samsung.android.camera.core2.util;

import android.hardware.camera2.CaptureResult;
import android.location.Location;
import android.os.SystemClock;
import android.util.Rational;

import androidx.annotation.NonNull;

import com.samsung.android.camera.core2.local.vendorkey.SemCameraMetadata;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

public class JpegUtils {

    private static final CLog.Tag TAG = new CLog.Tag(JpegUtils.class.getSimpleName());

    /**
     * Camera-level values that do not change per capture; only the last entry of
     * availableApertures is read, as the maximum aperture.
     */
    public static class CamCapability {

        private Rational aeCompensationStep;
        private float[] availableApertures;

        public CamCapability(@NonNull Rational aeCompensationStep, float[] availableApertures) {
            ConditionChecker.checkDenominator(aeCompensationStep, "aeCompensationStep");
            this.aeCompensationStep = aeCompensationStep;
            this.availableApertures = availableApertures;
        }

        public Rational getAeCompensationStep() {
            return aeCompensationStep;
        }

        public float[] getAvailableApertures() {
            return availableApertures;
        }
    }

    /**
     * Values from outside the capture result; each field starts at a sentinel meaning not set, and
     * loadJpegMetadata copies a field only when it passes the same test hasValidJpegMeta uses for
     * it.
     */
    public static class ExternalJpegMetadata {

        public static final int SHOT_TYPE_NORMAL = 0;
        public static final int SHOT_TYPE_STITCHING = 1;

        /**
         * Source-only marker for ints that hold SHOT_TYPE_NORMAL or SHOT_TYPE_STITCHING; it adds
         * no runtime check.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface ShotType {
        }

        public int extOrientation = Integer.MIN_VALUE;
        public long cityID = Long.MIN_VALUE;
        public int weather = Integer.MIN_VALUE;
        public @ShotType int shotType = SHOT_TYPE_NORMAL;

        public boolean hasValidJpegMeta() {

            // True when at least one field holds a real value: an orientation of 0 counts as set,
            // while city id and weather must be positive.
            return extOrientation >= 0 || cityID > 0 || weather > 0;
        }
    }

    public static JpegMetadata loadJpegMetadata(ImageInfo imageInfo,
            CamCapability camCapability, ExternalJpegMetadata extJpegMeta, boolean addThumb) {
        CaptureResult result = imageInfo.getCaptureResult();
        // Without a capture result nothing can be filled in, so the caller gets null rather than
        // an empty JpegMetadata.
        if (result == null) {
            CLog.w(TAG, "result is null");
            return null;
        }

        JpegMetadata metadata = new JpegMetadata();

        // A missing extJpegMeta is treated as a normal shot.
        @ExternalJpegMetadata.ShotType int shotType = ExternalJpegMetadata.SHOT_TYPE_NORMAL;
        if (extJpegMeta != null) {
            shotType = extJpegMeta.shotType;
        }

        // This orientation is replaced further down whenever extJpegMeta carries an orientation of
        // 0 or more.
        Optional.ofNullable(SemCaptureResult.get(result, CaptureResult.JPEG_ORIENTATION))
                .ifPresent(orientation -> metadata.orientation = orientation);

        // jpeg time info
        long timeStamp = SemCaptureResult.get(result, CaptureResult.SENSOR_TIMESTAMP);
        // Wall-clock time minus time since boot gives the wall-clock time of boot in milliseconds;
        // adding the sensor timestamp converted from nanoseconds yields the capture time, which
        // holds when that timestamp counts from boot. E.g. boot at wall time W and a timestamp of
        // 5,000,000,000 ns give W plus 5000 ms.
        long system_current_time = System.currentTimeMillis() - SystemClock.elapsedRealtime();

        final String DATE_PATTERN = "yyyy:MM:dd HH:mm:ss";
        // The colon-separated date form used by EXIF, formatted in the default time zone;
        // Locale.UK keeps the digits the same on any device locale.
        metadata.time = new SimpleDateFormat(DATE_PATTERN,
                Locale.UK).format(new Date(system_current_time + (timeStamp / 1000000)));

        Optional.ofNullable(SemCaptureResult.get(result, CaptureResult.CONTROL_AWB_MODE))
                .ifPresent(awbMode -> metadata.whiteBalanceMode = awbMode);

        Optional.ofNullable(SemCaptureResult.get(result, CaptureResult.FLASH_STATE))
                .ifPresent(flashMode -> metadata.flashMode = flashMode);

        // Stitched shots skip exposure time, ISO, aperture, brightness and exposure compensation,
        // leaving those fields at their sentinels.
        if (ExternalJpegMetadata.SHOT_TYPE_STITCHING != shotType) {
            // Nanoseconds become the denominator of 1/x seconds, rounded down: 10,000,000 ns gives
            // 100, i.e. 1/100 s. Zero is filtered out first so the division never sees it.
            Optional.ofNullable(SemCaptureResult.get(result, CaptureResult.SENSOR_EXPOSURE_TIME))
                    .filter(value -> value != 0)
                    .ifPresent(exposureTime -> metadata.exposureTime = CalculationUtils.divide(
                            1000000000L, exposureTime, BigDecimal.ROUND_DOWN).intValue());

            Optional.ofNullable(SemCaptureResult.get(result, CaptureResult.SENSOR_SENSITIVITY))
                    .ifPresent(iso -> metadata.iso = iso);

            Optional.ofNullable(SemCaptureResult.get(result, CaptureResult.LENS_APERTURE))
                    .ifPresent(lensAperture -> {
                        CLog.i(TAG, "lensAperture = " + lensAperture);
                        // fnum is the f-number passed with 100 to CalculationUtils.multiply and
                        // truncated; aperture uses 2*log2(f-number), the APEX aperture value, so
                        // f/2.0 gives 2.0 before the same scaling.
                        metadata.fnum = Objects.requireNonNull(
                                CalculationUtils.multiply(lensAperture, 100)).intValue();
                        metadata.aperture = Objects.requireNonNull(
                                CalculationUtils.multiply(2 * Math.log(lensAperture) / Math.log(2), 100)).intValue();
                    });

            // Read directly from the result instead of through SemCaptureResult.get.
            Optional.ofNullable(result.get(SemCaptureResult.CONTROL_BRIGHTNESS_VALUE))
                    .ifPresent(brightness -> metadata.brightness = brightness);

            // Exposure compensation needs the step size from camCapability, so it is skipped when
            // camCapability is null.
            if (camCapability != null) {
                Rational aeCompensationStep = camCapability.getAeCompensationStep();
                Optional.ofNullable(SemCaptureResult.get(result, CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION))
                        .ifPresent(exposureCompensation -> {
                            CLog.i(TAG, "aeCompensationStep = %d / %d, exposureCompensation = %s",
                                    aeCompensationStep.getNumerator(),
                                    aeCompensationStep.getDenominator(),
                                    exposureCompensation);
                            // Steps times step size gives the value in EV: 3 steps at 1/3 give
                            // 1.0. A non-positive denominator leaves the sentinel.
                            if (aeCompensationStep.getDenominator() > 0) {
                                metadata.exposureCompensation = (float) exposureCompensation *
                                        aeCompensationStep.getNumerator() / aeCompensationStep.getDenominator();
                            }
                        });
            }
        }

        // jpeg zoom ratio
        Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.SCALER_ZOOM_RATIO))
                .ifPresent(zoomRatio -> {
                    // Ratios from 0.5 up to but not including 1 are doubled before scaling, so 0.5
                    // gives 100 and 0.75 gives 150, the same as ratios 1.0 and 1.5; any other
                    // ratio is scaled by 100, e.g. 3.0 gives 300.
                    if (zoomRatio >= 0.5f && zoomRatio < 1) {
                        metadata.zoomRatio = (int) (zoomRatio * 200);
                    } else {
                        metadata.zoomRatio = (int) (zoomRatio * 100);
                    }
                });

        // jpeg focal length
        Optional.ofNullable(SemCaptureResult.get(result, CaptureResult.LENS_FOCAL_LENGTH))
                .ifPresent(focalLength -> {
                    CLog.i(TAG, "lensFocalLength = " + focalLength);
                    // Stored as the focal length passed with 100 to CalculationUtils.multiply and
                    // truncated to int.
                    metadata.focalLength = Objects.requireNonNull(
                            CalculationUtils.multiply(focalLength, 100)).intValue();
                });

        Optional.ofNullable(SemCaptureResult.get(result, CaptureResult.CONTROL_SCENE_MODE))
                .ifPresent(sceneMode -> metadata.sceneCaptureType = sceneMode);

        // The raw mode is not stored; meteringConverter maps it and also reads the live HDR key
        // from the same result.
        Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.CONTROL_METERING_MODE))
                .ifPresent(meteringMode -> metadata.meteringMode = meteringConverter(result, meteringMode));

        // jpeg max aperture
        if (camCapability != null) {
            float[] availableApertures = camCapability.getAvailableApertures();
            // log(N squared)/log 2 equals 2*log2(N), so a last entry of 2.0 gives 200 after
            // scaling by 100 and truncation. An empty array leaves the sentinel.
            if (availableApertures.length > 0) {
                metadata.maxAperture = (int) (
                        (Math.log(Math.pow(availableApertures[availableApertures.length - 1], 2))
                                / Math.log(2)) * 100);
            }
        }

        // jpeg unique id
        Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.JPEG_IMAGE_UNIQUE_ID))
                .ifPresent(uniqueId -> {
                    CLog.i(TAG, "jpeg image unique id = " + uniqueId);
                    metadata.uniqueId = uniqueId;
                });

        Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.LENS_INFO_FOCAL_LENGTH_IN_35MM_FILM))
                .ifPresent(focalLengthIn35mm -> metadata.focalLengthIn35mm = focalLengthIn35mm);

        // jpeg gps
        Location jpegGpsLocation = SemCaptureResult.get(result, CaptureResult.JPEG_GPS_LOCATION);
        // Only latitude and longitude are taken; without a location both stay 0.
        if (jpegGpsLocation != null) {
            CLog.v(TAG, "jpegGpsLocation = " + jpegGpsLocation);
            metadata.latitude = jpegGpsLocation.getLatitude();
            metadata.longitude = jpegGpsLocation.getLongitude();
        } else {
            CLog.i(TAG, "jpegGpsLocation is null");
        }

        // extra debug info app 4
        byte[] jpegImgDebugInfo = SemCaptureResult.get(result, SemCaptureResult.JPEG_IMAGE_DEBUG_INFO_APP4);
        int jpegImgDebugInfoSize = jpegImgDebugInfo != null ? jpegImgDebugInfo.length : 0;
        byte[] solutionDebugInfo = imageInfo.getExtraDebugInfoApp4();
        int solutionDebugInfoSize = solutionDebugInfo != null ? solutionDebugInfo.length : 0;
        // The capture result's debug block and the bytes gathered in ImageInfo are joined into one
        // array, capture result first: blocks of 10 and 4 bytes give 14, with the ImageInfo bytes
        // starting at offset 10.
        int debugInfoApp4Size = jpegImgDebugInfoSize + solutionDebugInfoSize;

        CLog.d(TAG, "jpegImgDebugInfoSize(%d) + solutionDebugInfoSize(%d) = debugInfoApp4Size(%d)",
                jpegImgDebugInfoSize, solutionDebugInfoSize, debugInfoApp4Size);

        // When both sources are absent or empty, debugInfoApp4 stays null.
        if (debugInfoApp4Size > 0) {
            byte[] debugInfoApp4 = new byte[debugInfoApp4Size];

            int offset = 0;
            if (jpegImgDebugInfo != null) {
                System.arraycopy(jpegImgDebugInfo, 0, debugInfoApp4, offset, jpegImgDebugInfo.length);
                offset += jpegImgDebugInfo.length;
            }
            if (solutionDebugInfo != null) {
                System.arraycopy(solutionDebugInfo, 0, debugInfoApp4, offset, solutionDebugInfo.length);
            }
            metadata.debugInfoApp4 = debugInfoApp4;
        }

        // extra debug info app 5
        Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.JPEG_IMAGE_DEBUG_INFO_APP5))
                .filter(debugInfoApp5 -> debugInfoApp5.length > 0)
                .ifPresent(debugInfoApp5 -> metadata.debugInfoApp5 = debugInfoApp5);

        // input external metadata
        Optional.ofNullable(extJpegMeta)
                .filter(inputMeta -> inputMeta.extOrientation >= 0)
                .ifPresent(inputMeta -> metadata.orientation = inputMeta.extOrientation);

        // External city id and weather are copied only when positive, so their sentinels never
        // reach the metadata.
        Optional.ofNullable(extJpegMeta)
                .filter(inputMeta -> inputMeta.cityID > 0)
                .ifPresent(inputMeta -> metadata.cityID = inputMeta.cityID);

        Optional.ofNullable(extJpegMeta)
                .filter(inputMeta -> inputMeta.weather > 0)
                .ifPresent(inputMeta -> metadata.weather = inputMeta.weather);

        // Size
        Optional.ofNullable(imageInfo.getSize())
                .ifPresent(jpegSize -> {
                    CLog.i(TAG, "jpegSize : " + jpegSize.getWidth() + ", " + jpegSize.getHeight());
                    // Dimensions come from ImageInfo's size, not from the capture result; without
                    // a size they stay 0.
                    metadata.jpegWidth = jpegSize.getWidth();
                    metadata.jpegHeight = jpegSize.getHeight();
                });

        // Thumbnail dimensions are set only when addThumb is true; otherwise they stay 0.
        if (addThumb) {
            Optional.ofNullable(SemCaptureResult.get(result, CaptureResult.JPEG_THUMBNAIL_SIZE))
                    .ifPresent(jpegThumbSize -> {
                        CLog.v(TAG, "jpegThumbSize = " + jpegThumbSize);
                        metadata.jpegThumbnailWidth = jpegThumbSize.getWidth();
                        metadata.jpegThumbnailHeight = jpegThumbSize.getHeight();
                    });
        } else {
            CLog.w(TAG, "addThumbnail false");
        }

        return metadata;
    }

    // Metering modes 4, 5 and 6 are reported as 1; with live HDR on, all other modes are reported as 5
    private static int meteringConverter(CaptureResult result, int meteringMode){
        // Live HDR counts as on only when the key equals CONTROL_LIVE_HDR_MODE_ON; a missing key
        // compares unequal and counts as off.
        boolean liveHdrMode = Objects.equals(SemCaptureResult.get(result,
                SemCaptureResult.CONTROL_LIVE_HDR_MODE), SemCameraMetadata.CONTROL_LIVE_HDR_MODE_ON);
        // This check runs first, so with live HDR on the three weighted modes still fall through
        // to the next test.
        if (liveHdrMode &&
                !Objects.equals(meteringMode, SemCameraMetadata.CONTROL_METERING_MODE_WEIGHTED_CENTER) &&
                !Objects.equals(meteringMode, SemCameraMetadata.CONTROL_METERING_MODE_WEIGHTED_SPOT) &&
                !Objects.equals(meteringMode, SemCameraMetadata.CONTROL_METERING_MODE_WEIGHTED_MATRIX)) {
            return 5;
        }
        if (Objects.equals(meteringMode, SemCameraMetadata.CONTROL_METERING_MODE_WEIGHTED_CENTER) ||
                Objects.equals(meteringMode, SemCameraMetadata.CONTROL_METERING_MODE_WEIGHTED_SPOT) ||
                Objects.equals(meteringMode, SemCameraMetadata.CONTROL_METERING_MODE_WEIGHTED_MATRIX)) {
            return 1;
        }
        // With live HDR off, a mode outside the three weighted ones passes through unchanged.
        return meteringMode;
    }

    /**
     * Holder for the values to write; loadJpegMetadata overwrites a field only when it finds a
     * value, so unset int fields keep Integer.MIN_VALUE, the location stays 0 and the sizes stay
     * 0.
     */
    public static class JpegMetadata {

        private String time = null;
        private String uniqueId = null;
        private byte[] debugInfoApp4;
        private byte[] debugInfoApp5;
        private double latitude = 0;
        private double longitude = 0;
        private long cityID = Long.MIN_VALUE;
        private int maxAperture = Integer.MIN_VALUE;
        private int jpegWidth = 0;
        private int jpegHeight = 0;
        private int orientation = Integer.MIN_VALUE;
        private int jpegThumbnailWidth = 0;
        private int jpegThumbnailHeight = 0;
        private int whiteBalanceMode = Integer.MIN_VALUE;
        private int flashMode = Integer.MIN_VALUE;

        private int weather = Integer.MIN_VALUE;
        private int exposureTime = Integer.MIN_VALUE;
        private int iso = Integer.MIN_VALUE;
        private int fnum = Integer.MIN_VALUE;
        private int aperture = Integer.MIN_VALUE;
        private int focalLength = Integer.MIN_VALUE;
        private int focalLengthIn35mm = Integer.MIN_VALUE;
        private int sceneCaptureType = Integer.MIN_VALUE;
        private int meteringMode = Integer.MIN_VALUE;
        /**
         * Float.MIN_VALUE is the smallest positive float, not a negative number, so an unset
         * compensation is a tiny positive value.
         */
        private float exposureCompensation = Float.MIN_VALUE;
        private int brightness = Integer.MIN_VALUE;
        /**
         * Zoom defaults to 1 rather than a sentinel, so a missing ratio stores 1 while a present
         * ratio of 1.0 stores 100.
         */
        private int zoomRatio = 1;

        public JpegMetadata() {
            // nothing to do here
        }

        /**
         * Stores the values as given, with no checks or unit conversion; the arrays are kept by
         * reference.
         */
        public JpegMetadata(String time, String uniqueId, byte[] debugInfoApp4, byte[] debugInfoApp5,
                byte[] extraDebugInfo, double latitude, double longitude, long cityID, int maxAperture,
                int jpegWidth, int jpegHeight, int orientation, int jpegThumbnailWidth, int jpegThumbnailHeight,
                int whiteBalanceMode, int flashMode,
                int weather, int exposureTime, int iso,
                int fnum, int aperture, int focalLength, int focalLengthIn35mm, int sceneCaptureType,
                int meteringMode, float exposureCompensation, int brightness, int zoomRatio) {
            this.time = time;
            this.uniqueId = uniqueId;
            this.debugInfoApp4 = debugInfoApp4;
            this.debugInfoApp5 = debugInfoApp5;
            this.latitude = latitude;
            this.longitude = longitude;
            this.cityID = cityID;
            this.maxAperture = maxAperture;
            this.jpegWidth = jpegWidth;
            this.jpegHeight = jpegHeight;
            this.orientation = orientation;
            this.jpegThumbnailWidth = jpegThumbnailWidth;
            this.jpegThumbnailHeight = jpegThumbnailHeight;
            this.whiteBalanceMode = whiteBalanceMode;
            this.flashMode = flashMode;
            this.weather = weather;
            this.exposureTime = exposureTime;
            this.iso = iso;
            this.fnum = fnum;
            this.aperture = aperture;
            this.focalLength = focalLength;
            this.focalLengthIn35mm = focalLengthIn35mm;
            this.sceneCaptureType = sceneCaptureType;
            this.meteringMode = meteringMode;
            this.exposureCompensation = exposureCompensation;
            this.brightness = brightness;
            this.zoomRatio = zoomRatio;
        }
    }
}
