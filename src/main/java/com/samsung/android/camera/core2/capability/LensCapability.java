/*
 * Exposes lens and sensor values of a logical camera, read from its characteristics and vendor
 * keys, and derives view angles from them. Most getters fill a field on their first call and
 * return that field afterwards. Array values that can be absent are replaced by empty arrays, and
 * the aperture and focal length arrays are sorted ascending in place before caching. Overloads
 * taking a camera id read the matching entry of the physical characteristics map without caching,
 * and fall back to the logical camera when the id is not in the map. View angle methods map an
 * image ratio to a table slot through getViewAngleIndex, and the vertical angle uses the smallest
 * focal length.
 */
package com.samsung.android.camera.core2.capability;

import android.hardware.camera2.CameraCharacteristics;
import android.util.SizeF;

import com.samsung.android.camera.core2.CamCapabilityContainer;
import com.samsung.android.camera.core2.local.vendorkey.SemCameraCharacteristics;
import com.samsung.android.camera.core2.util.CLog;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;

public class LensCapability {

    private static final CLog.Tag TAG = new CLog.Tag(LensCapability.class.getSimpleName());

    private final CameraCharacteristics mCameraCharacteristics;
    private Map<String, CameraCharacteristics> mPhysicalCameraCharacteristicsMap;
    /**
     * Cached values below are filled on first use. A field that stays null because its key is
     * absent makes the lookup repeat on later calls.
     */
    private Integer mLensFacing = null;
    private float[] mLensInfoAvailableApertures = null;
    private float[] mLensInfoAvailableFocalLengths = null;
    private int[] mLensInfoAvailableOpticalStabilization = null;
    /**
     * Vendor table of horizontal view angles, indexed by the slot from getViewAngleIndex.
     */
    private float[] mLensInfoHorizontalViewAngles = null;
    private Float mLensInfoMinimumFocusDistance = null;
    private Boolean mLensInfoVariableLensApertureAvailable = null;
    private float[] mLensPoseRotation = null;
    private float[] mLensPoseTranslation = null;
    private int[] mSamsungLensInfoAvailableOpticalStabilizationOperationModes = null;
    private CamCapabilityContainer.FocusLensInfo mLensInfoFocusLensInfo = null;
    private SizeF mSensorInfoPhysicalSize = null;

    public LensCapability(CameraCharacteristics cameraCharacteristics, Map<String, CameraCharacteristics> physicalCameraCharacteristicsMap) {
        mCameraCharacteristics = cameraCharacteristics;
        mPhysicalCameraCharacteristicsMap = physicalCameraCharacteristicsMap;
    }

    public Integer getLensFacing() {
        if (mLensFacing == null) {
            mLensFacing = mCameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
        }
        return mLensFacing;
    }

    public float[] getLensInfoAvailableApertures() {
        if (mLensInfoAvailableApertures == null) {
            float[] lensInfoAvailableApertures = mCameraCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES);
            if (lensInfoAvailableApertures == null) {
                lensInfoAvailableApertures = new float[0];
            } else {
                // Sorted in place, so the cached array is ascending and index 0 holds the smallest
                // aperture value. Every caller receives this same array.
                Arrays.sort(lensInfoAvailableApertures);
            }
            mLensInfoAvailableApertures = lensInfoAvailableApertures;
        }
        return mLensInfoAvailableApertures;
    }

    /**
     * When the id is found in the physical map, that camera's array is returned as read, neither
     * sorted nor replaced when absent, so it can be null. A null or unmapped id falls back to the
     * sorted logical array.
     */
    public float[] getLensInfoAvailableApertures(String reprocessSourceCameraId) {
        float[] ret = null;

        CameraCharacteristics lensCharacteristics = (reprocessSourceCameraId != null) ?
                mPhysicalCameraCharacteristicsMap.get(reprocessSourceCameraId) : null;
        if (lensCharacteristics != null) {
            ret = lensCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES);
        } else {
            ret = getLensInfoAvailableApertures();
        }

        return ret;
    }

    public float[] getLensInfoAvailableFocalLengths() {
        if (mLensInfoAvailableFocalLengths == null) {
            float[] lensInfoAvailableFocalLengths = mCameraCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
            if (lensInfoAvailableFocalLengths == null) {
                lensInfoAvailableFocalLengths = new float[0];
            } else {
                // Ascending order makes index 0 the shortest focal length, which
                // getSamsungLensInfoVerticalViewAngle relies on.
                Arrays.sort(lensInfoAvailableFocalLengths);
            }
            mLensInfoAvailableFocalLengths = lensInfoAvailableFocalLengths;
        }
        return mLensInfoAvailableFocalLengths;
    }

    public int[] getLensInfoAvailableOpticalStabilization() {
        if (mLensInfoAvailableOpticalStabilization == null) {
            // An absent key becomes an empty array, so the result is never null.
            mLensInfoAvailableOpticalStabilization = Optional.ofNullable(
                    mCameraCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION)
            ).orElse(new int[0]);
        }
        return mLensInfoAvailableOpticalStabilization;
    }

    public Float getLensInfoMinimumFocusDistance() {
        if (mLensInfoMinimumFocusDistance == null) {
            // Left null when the key is absent, so the returned Float may be null.
            mLensInfoMinimumFocusDistance = mCameraCharacteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
        }
        return mLensInfoMinimumFocusDistance;
    }

    public Boolean getLensInfoVariableLensApertureAvailable() {
        if (mLensInfoVariableLensApertureAvailable == null) {
            // True only when more than one aperture is listed, for example {1.5, 2.4}. An empty or
            // single-value array gives false.
            mLensInfoVariableLensApertureAvailable = getLensInfoAvailableApertures().length > 1;
        }
        return mLensInfoVariableLensApertureAvailable;
    }

    public float[] getLensPoseRotation() {
        if (mLensPoseRotation == null) {
            float[] lensPoseRotation = mCameraCharacteristics.get(CameraCharacteristics.LENS_POSE_ROTATION);
            // An absent pose is cached as an empty array rather than null.
            if (lensPoseRotation == null) {
                lensPoseRotation = new float[0];
            }
            mLensPoseRotation = lensPoseRotation;
        }
        return mLensPoseRotation;
    }

    public float[] getLensPoseTranslation() {
        if (mLensPoseTranslation == null) {
            float[] lensPoseTranslation = mCameraCharacteristics.get(CameraCharacteristics.LENS_POSE_TRANSLATION);
            if (lensPoseTranslation == null) {
                lensPoseTranslation = new float[0];
            }
            mLensPoseTranslation = lensPoseTranslation;
        }
        return mLensPoseTranslation;
    }

    public int[] getSamsungLensInfoAvailableOpticalStabilizationOperationModes() {
        if (mSamsungLensInfoAvailableOpticalStabilizationOperationModes == null) {
            mSamsungLensInfoAvailableOpticalStabilizationOperationModes = Optional.ofNullable(
                    SemCameraCharacteristics.get(mCameraCharacteristics,
                            SemCameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION_OPERATION_MODES)
            ).orElse(new int[0]);
        }
        return mSamsungLensInfoAvailableOpticalStabilizationOperationModes;
    }

    public CamCapabilityContainer.FocusLensInfo getLensInfoFocusLensInfo() {
        if (mLensInfoFocusLensInfo == null) {
            // The vendor value is decoded by FocusLensInfo.unMarshal. If that returns null, the
            // decode runs again on the next call.
            mLensInfoFocusLensInfo = CamCapabilityContainer.FocusLensInfo.unMarshal(
                    SemCameraCharacteristics.get(mCameraCharacteristics, SemCameraCharacteristics.LENS_INFO_FOCUS_LENS_INFO)
            );
        }
        return mLensInfoFocusLensInfo;
    }

    public float getSamsungLensInfoHorizontalViewAngle(float imageRatioValue) {
        float horizontalViewAngle = 0f;
        // An unsupported ratio gives -1, which skips the table, logs an error and returns 0.
        int viewAngleIndex = getViewAngleIndex(imageRatioValue);

        if (viewAngleIndex >= 0) {
            if (mLensInfoHorizontalViewAngles == null) {
                // The table is loaded on the first request with a supported ratio. If the key is
                // absent it stays null and this method returns 0.
                mLensInfoHorizontalViewAngles = SemCameraCharacteristics.get(mCameraCharacteristics, SemCameraCharacteristics.LENS_INFO_HORIZONTAL_VIEW_ANGLES);
            }
            if (mLensInfoHorizontalViewAngles != null) {
                float[] values = mLensInfoHorizontalViewAngles;
                if (values != null) {
                    // The table needs an entry at the slot index; for a 16:9 ratio that is
                    // values[0].
                    horizontalViewAngle = values[viewAngleIndex];
                }
            }
            return horizontalViewAngle;
        }
        CLog.e(TAG, "getSamsungLensInfoHorizontalViewAngle is fail - imageRatio %.3f is not supported", imageRatioValue);
        return 0f;
    }

    public SizeF getSensorInfoPhysicalSize() {
        if (mSensorInfoPhysicalSize == null) {
            mSensorInfoPhysicalSize = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        }
        return mSensorInfoPhysicalSize;
    }

    /**
     * Computes the vertical angle as 2*atan(h/(2f)), where h is the sensor height reduced for
     * cropping and f is the smallest focal length. It expects the physical size and at least one
     * focal length to be present.
     */
    public float getSamsungLensInfoVerticalViewAngle(float imageRatio) {
        float verticalViewAngle;
        if (getViewAngleIndex(imageRatio) >= 0) {
            SizeF sensorSize = getSensorInfoPhysicalSize();
            float sensorImageRatio = sensorSize.getWidth() / sensorSize.getHeight();
            float imageSensorHeight = sensorSize.getHeight();
            float comparedImageRatioLimitThreshold = 0.02f;
            // A wider image than the sensor is cropped vertically
            if (imageRatio > sensorImageRatio && Math.abs(imageRatio - sensorImageRatio) >= comparedImageRatioLimitThreshold) {
                // Height shrinks by the ratio of the two aspect ratios. For a 6.4 x 4.8 sensor
                // (1.333) and a 16:9 image, 4.8 * 1.333 / 1.778 = 3.6. Ratios within 0.02 of the
                // sensor's, or narrower ones such as 1:1, keep the full height.
                imageSensorHeight *= sensorImageRatio / imageRatio;
            }
            float tanHalfVerticalViewAngle = imageSensorHeight / (2 * getLensInfoAvailableFocalLengths()[0]);
            // Continuing the example with f = 4.0: 3.6 / 8 = 0.45, atan gives 0.4229 rad, doubled
            // to 0.8457 rad, about 48.5 degrees.
            verticalViewAngle = (float) Math.toDegrees((float) Math.atan(tanHalfVerticalViewAngle) * 2);
        } else {
            String errorString = "getSamsungLensInfoVerticalViewAngle is fail - imageRatio %.3f is not supported";
            CLog.e(TAG, errorString, imageRatio);
            verticalViewAngle = 0f;
        }
        return verticalViewAngle;
    }

    // Maps an image ratio to its slot in the view angle table: 16:9, 4:3, 1:1, 37:18, 19:9
    private int getViewAngleIndex(float imageRatio) {
        // Ratios are compared within 0.02 and the first match wins. 1.78 maps to slot 0, while 2.0
        // is more than 0.02 from both 37:18 (2.056) and 19:9 (2.111) and gives -1.
        float comparedRatioLimitThreshold = 0.02f;
        if (Math.abs(((float) 16 / (float) 9) - imageRatio) < comparedRatioLimitThreshold) {
            return 0;
        } else if (Math.abs(((float) 4 / (float) 3) - imageRatio) < comparedRatioLimitThreshold) {
            return 1;
        } else if (Math.abs((float) 1 - imageRatio) < comparedRatioLimitThreshold) {
            return 2;
        } else if (Math.abs(((float) 37 / (float) 18) - imageRatio) < comparedRatioLimitThreshold) {
            return 3;
        } else if (Math.abs(((float) 19 / (float) 9) - imageRatio) < comparedRatioLimitThreshold) {
            return 4;
        } else {
            return -1;
        }
    }

    /**
     * Computes the diagonal field of view in degrees as 2*atan(d/(2f)), from the sensor diagonal d
     * and the first listed focal length. Both are read on every call without caching.
     */
    public float getSamsungLensInfoFoV() {
        SizeF sensorSize;
        float[] focalLengths;
        float FoV;
        float diagonalSensorSize;
        focalLengths = SemCameraCharacteristics.get(
                mCameraCharacteristics,
                CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS
        );
        sensorSize = SemCameraCharacteristics.get(
                mCameraCharacteristics,
                CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE
        );

        // A missing size or missing focal lengths return 0 instead of an angle.
        if (sensorSize == null || focalLengths == null || focalLengths.length < 1) {
            return 0;
        }

        diagonalSensorSize = (float) Math.sqrt(
                (sensorSize.getWidth() * sensorSize.getWidth())
                        + (sensorSize.getHeight() * sensorSize.getHeight())
        );

        // For a 6.4 x 4.8 sensor, d = 8.0; with f = 4.0, atan(8.0 / 8.0) is 45 degrees, doubled to
        // 90.
        FoV = (float) Math.toDegrees(
                Math.atan(diagonalSensorSize / (2f * focalLengths[0])) * 2f
        );

        return FoV;
    }

    /**
     * A null id returns 0 without consulting the logical camera, whereas an id missing from the
     * physical map falls back to getSamsungLensInfoFoV(). Otherwise the same diagonal formula runs
     * on the physical camera's values.
     */
    public float getSamsungLensInfoFoV(String reprocessSourceCameraId) {
        CameraCharacteristics lensCharacteristics;
        SizeF sensorSize;
        float[] focalLengths;
        float FoV;
        float diagonalSensorSize;

        if (reprocessSourceCameraId == null) {
            return 0f;
        } else {
            lensCharacteristics = mPhysicalCameraCharacteristicsMap.get(reprocessSourceCameraId);
            if (lensCharacteristics == null) {
                return getSamsungLensInfoFoV();
            }
        }

        focalLengths = SemCameraCharacteristics.get(
                lensCharacteristics,
                CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS
        );
        sensorSize = SemCameraCharacteristics.get(
                lensCharacteristics,
                CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE
        );

        // Gives the same zero result when the physical camera lacks a size or focal lengths.
        if (sensorSize == null || focalLengths == null || focalLengths.length < 1) {
            return 0;
        }

        diagonalSensorSize = (float) Math.sqrt(
                (sensorSize.getWidth() * sensorSize.getWidth())
                        + (sensorSize.getHeight() * sensorSize.getHeight())
        );

        FoV = (float) Math.toDegrees(
                Math.atan(diagonalSensorSize / (2f * focalLengths[0])) * 2f
        );

        return FoV;
    }
}
