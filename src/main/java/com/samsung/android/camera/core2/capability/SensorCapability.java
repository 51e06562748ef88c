/*
 * Wraps one logical camera's CameraCharacteristics and returns sensor and statistics values from
 * it, mixing standard framework keys with vendor keys read through SemCameraCharacteristics.get.
 * Most getters query the characteristics once and keep the result in a matching field, so later
 * calls return the stored object. The vendor exposure range, sensitivity range and physical-type
 * getters query again on every call. Caching depends on the field being null, so a key the device
 * does not report keeps returning null and is looked up again each time. Only the color filter
 * overload that takes a physical id reads the physical-camera map.
 */
package com.samsung.android.camera.core2.capability;

import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.BlackLevelPattern;
import android.hardware.camera2.params.ColorSpaceTransform;
import android.util.Range;
import android.util.Size;

import com.samsung.android.camera.core2.local.vendorkey.SemCameraCharacteristics;
import com.samsung.android.camera.core2.util.ArrayUtils;

import java.util.Map;
import java.util.Optional;

public class SensorCapability {
    /**
     * Every getter reads from this, except the physical-id overload when its map lookup finds an
     * entry.
     */
    private final CameraCharacteristics mCameraCharacteristics;
    /**
     * Read only by getSensorInfoColorFilterArrangement(String), which needs this map to be
     * non-null whenever it is given a non-null id.
     */
    private Map<String, CameraCharacteristics> mPhysicalCameraCharacteristicsMap;

    /**
     * Null in any cache field means not yet fetched or not reported. Each field is set only by its
     * own getter and is never reset afterwards.
     */
    private Rect mSamsungSensorInfoCropActiveArraySize = null;
    private Rect mSamsungSensorInfoFullActiveArraySize = null;
    private BlackLevelPattern mSensorBlackLevelPattern = null;
    private BlackLevelPattern mSamsungSensorBlackLevelPattern = null;
    private ColorSpaceTransform mSensorCalibrationTransform1 = null;
    private ColorSpaceTransform mSensorCalibrationTransform2 = null;
    private ColorSpaceTransform mSensorColorTransform1 = null;
    private ColorSpaceTransform mSensorColorTransform2 = null;
    private ColorSpaceTransform mSensorForwardMatrix1 = null;
    private ColorSpaceTransform mSensorForwardMatrix2 = null;
    private Rect mSensorInfoActiveArraySize = null;
    private Integer mSensorInfoColorFilterArrangement = null;
    private Range<Long> mSensorInfoExposureTimeRange = null;
    private Long mSensorInfoMaxFrameDuration = null;
    private Size mSensorInfoPixelArraySize = null;
    private Integer mSensorInfoWhiteLevel = null;
    private Integer mSamsungSensorInfoWhiteLevel = null;
    private Integer mSensorOrientation = null;
    private Integer mSensorReferenceIlluminant1 = null;
    private Byte mSensorReferenceIlluminant2 = null;
    private int[] mStatisticsInfoAvailableFaceDetectModes = null;
    private Integer mStatisticsInfoMaxFaceCount = null;

    /**
     * Stores both references as given. No characteristic is read until a getter is called.
     */
    public SensorCapability(CameraCharacteristics characteristics, Map<String, CameraCharacteristics> physicalCameraCharacteristicsMap) {
        mCameraCharacteristics = characteristics;
        mPhysicalCameraCharacteristicsMap = physicalCameraCharacteristicsMap;
    }

    /**
     * Comes from the vendor key and is cached apart from the standard-key pattern, so callers can
     * read both side by side.
     */
    public BlackLevelPattern getSamsungSensorBlackLevelPattern() {
        if (mSamsungSensorBlackLevelPattern == null) {
            mSamsungSensorBlackLevelPattern = SemCameraCharacteristics.get(mCameraCharacteristics,
                    SemCameraCharacteristics.SENSOR_BLACK_LEVEL_PATTERN);
        }
        return mSamsungSensorBlackLevelPattern;
    }

    /**
     * Vendor crop rectangle, fetched once and then reused. getSensorInfoActiveArraySize reads the
     * standard key into its own field.
     */
    public Rect getSamsungSensorInfoCropActiveArraySize() {
        if (mSamsungSensorInfoCropActiveArraySize == null) {
            mSamsungSensorInfoCropActiveArraySize = SemCameraCharacteristics.get(mCameraCharacteristics,
                    SemCameraCharacteristics.SENSOR_INFO_CROP_ACTIVE_ARRAY_SIZE);
        }

        return mSamsungSensorInfoCropActiveArraySize;
    }

    public Rect getSamsungSensorInfoFullActiveArraySize() {
        if (mSamsungSensorInfoFullActiveArraySize == null) {
            mSamsungSensorInfoFullActiveArraySize = SemCameraCharacteristics.get(mCameraCharacteristics,
                    SemCameraCharacteristics.SENSOR_INFO_FULL_ACTIVE_ARRAY_SIZE);
        }
        return mSamsungSensorInfoFullActiveArraySize;
    }

    public BlackLevelPattern getSensorBlackLevelPattern() {
        if (mSensorBlackLevelPattern == null) {
            mSensorBlackLevelPattern = mCameraCharacteristics.get(
                    CameraCharacteristics.SENSOR_BLACK_LEVEL_PATTERN);
        }
        return mSensorBlackLevelPattern;
    }

    public ColorSpaceTransform getSensorCalibrationTransform1() {
        if (mSensorCalibrationTransform1 == null) {
            mSensorCalibrationTransform1 = mCameraCharacteristics.get(
                    CameraCharacteristics.SENSOR_CALIBRATION_TRANSFORM1);

        }
        return mSensorCalibrationTransform1;
    }

    public ColorSpaceTransform getSensorCalibrationTransform2() {
        if (mSensorCalibrationTransform2 == null) {
            mSensorCalibrationTransform2 = mCameraCharacteristics.get(
                    CameraCharacteristics.SENSOR_CALIBRATION_TRANSFORM2);
        }
        return mSensorCalibrationTransform2;
    }

    public ColorSpaceTransform getSensorColorTransform1() {
        if (mSensorColorTransform1 == null) {
            mSensorColorTransform1 = mCameraCharacteristics.get(
                    CameraCharacteristics.SENSOR_COLOR_TRANSFORM1);
        }
        return mSensorColorTransform1;
    }

    public ColorSpaceTransform getSensorColorTransform2() {
        if (mSensorColorTransform2 == null) {
            mSensorColorTransform2 = mCameraCharacteristics.get(
                    CameraCharacteristics.SENSOR_COLOR_TRANSFORM2);
        }
        return mSensorColorTransform2;
    }

    public ColorSpaceTransform getSensorForwardMatrix1() {
        if (mSensorForwardMatrix1 == null) {
            mSensorForwardMatrix1 = mCameraCharacteristics.get(
                    CameraCharacteristics.SENSOR_FORWARD_MATRIX1);
        }
        return mSensorForwardMatrix1;
    }

    public ColorSpaceTransform getSensorForwardMatrix2() {
        if (mSensorForwardMatrix2 == null) {
            mSensorForwardMatrix2 = mCameraCharacteristics.get(
                    CameraCharacteristics.SENSOR_FORWARD_MATRIX2);
        }
        return mSensorForwardMatrix2;
    }

    /**
     * Standard-key active array rectangle. The vendor crop and full active array getters read
     * different keys into separate caches.
     */
    public Rect getSensorInfoActiveArraySize() {
        if (mSensorInfoActiveArraySize == null) {
            mSensorInfoActiveArraySize = mCameraCharacteristics.get(
                    CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        }
        return mSensorInfoActiveArraySize;
    }

    public Integer getSensorInfoColorFilterArrangement() {
        if (mSensorInfoColorFilterArrangement == null) {
            mSensorInfoColorFilterArrangement = mCameraCharacteristics.get(
                    CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT);

        }
        return mSensorInfoColorFilterArrangement;
    }

    /**
     * Reads one physical sensor's color filter arrangement straight from its characteristics and
     * caches nothing. If physicalId is null or has no map entry, it returns the logical camera's
     * cached value instead, so the result does not show which source answered.
     */
    public Integer getSensorInfoColorFilterArrangement(String physicalId) {
        CameraCharacteristics characteristics = null;
        // A null id skips the map entirely, so the map is touched only when an id is given.
        if (physicalId != null) {
            characteristics = mPhysicalCameraCharacteristicsMap.get(physicalId);
        }

        return characteristics != null ?
                characteristics.get(
                        CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT)
                : getSensorInfoColorFilterArrangement();
    }

    /**
     * Re-reads the vendor exposure array on each call and converts it with
     * ArrayUtils.convertLongArrayToRange. getSensorInfoExposureTimeRange, by contrast, caches its
     * standard-key range.
     */
    public Range<Long> getSamsungSensorInfoExposureTimeRange() {
        return ArrayUtils.convertLongArrayToRange(SemCameraCharacteristics.get(mCameraCharacteristics,
                        SemCameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE));
    }

    /**
     * Vendor lookup that is repeated on every call, with no cache field behind it.
     */
    public Integer getSamsungSensorInfoPhysicalType() {
        return SemCameraCharacteristics.get(mCameraCharacteristics,
                SemCameraCharacteristics.SENSOR_INFO_PHYSICAL_TYPE);
    }

    public Range<Long> getSensorInfoExposureTimeRange() {
        if (mSensorInfoExposureTimeRange == null) {
            mSensorInfoExposureTimeRange = mCameraCharacteristics.get(
                    CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
        }
        return mSensorInfoExposureTimeRange;
    }

    public Long getSensorInfoMaxFrameDuration() {
        if (mSensorInfoMaxFrameDuration == null) {
            mSensorInfoMaxFrameDuration = mCameraCharacteristics.get(
                    CameraCharacteristics.SENSOR_INFO_MAX_FRAME_DURATION);
        }
        return mSensorInfoMaxFrameDuration;
    }

    public Size getSensorInfoPixelArraySize() {
        if (mSensorInfoPixelArraySize == null) {
            mSensorInfoPixelArraySize = mCameraCharacteristics.get(
                    CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE);
        }
        return mSensorInfoPixelArraySize;
    }

    /**
     * Like the vendor exposure range, this array is re-read and converted on each call.
     */
    public Range<Integer> getSamsungSensorInfoSensitivityRange() {
        return ArrayUtils.convertIntArrayToRange(SemCameraCharacteristics.get(mCameraCharacteristics,
                        SemCameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE));
    }

    public Integer getSensorInfoWhiteLevel() {
        if (mSensorInfoWhiteLevel == null) {
            mSensorInfoWhiteLevel = mCameraCharacteristics.get(
                    CameraCharacteristics.SENSOR_INFO_WHITE_LEVEL);
        }
        return mSensorInfoWhiteLevel;
    }

    /**
     * Vendor white level, kept apart from the standard-key value that getSensorInfoWhiteLevel
     * caches.
     */
    public Integer getSamsungSensorInfoWhiteLevel() {
        if (mSamsungSensorInfoWhiteLevel == null) {
            mSamsungSensorInfoWhiteLevel = SemCameraCharacteristics.get(mCameraCharacteristics,
                    SemCameraCharacteristics.SENSOR_INFO_WHITE_LEVEL);
        }
        return mSamsungSensorInfoWhiteLevel;
    }

    public Integer getSensorOrientation() {
        if (mSensorOrientation == null) {

            mSensorOrientation = mCameraCharacteristics.get(
                    CameraCharacteristics.SENSOR_ORIENTATION);
        }
        return mSensorOrientation;
    }

    public Integer getSensorReferenceIlluminant1() {
        if (mSensorReferenceIlluminant1 == null) {
            mSensorReferenceIlluminant1 = mCameraCharacteristics.get(
                    CameraCharacteristics.SENSOR_REFERENCE_ILLUMINANT1);
        }
        return mSensorReferenceIlluminant1;
    }

    public Byte getSensorReferenceIlluminant2() {
        if (mSensorReferenceIlluminant2 == null) {
            mSensorReferenceIlluminant2 = mCameraCharacteristics.get(
                    CameraCharacteristics.SENSOR_REFERENCE_ILLUMINANT2);
        }
        return mSensorReferenceIlluminant2;
    }

    /**
     * Unlike the other cached getters, this one stores an empty array when the key is absent. It
     * therefore never returns null and queries the characteristics at most once.
     */
    public int[] getStatisticsInfoAvailableFaceDetectModes() {
        if (mStatisticsInfoAvailableFaceDetectModes == null) {
            int[] faceDetectModes = mCameraCharacteristics.get(
                    CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES);
            mStatisticsInfoAvailableFaceDetectModes = Optional.ofNullable(faceDetectModes)
                    .orElse(new int[0]);
        }
        // The cached array itself is returned, so every caller shares this one instance.
        return mStatisticsInfoAvailableFaceDetectModes;
    }

    public Integer getStatisticsInfoMaxFaceCount() {
        if (mStatisticsInfoMaxFaceCount == null) {
            mStatisticsInfoMaxFaceCount = mCameraCharacteristics.get(
                    CameraCharacteristics.STATISTICS_INFO_MAX_FACE_COUNT);
        }
        return mStatisticsInfoMaxFaceCount;
    }

}
