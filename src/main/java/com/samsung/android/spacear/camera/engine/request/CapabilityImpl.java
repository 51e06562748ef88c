/*
 * Wraps one CamCapability and answers Capability queries from it. The constructor reads AF modes,
 * effect FPS ranges and face-detection modes once and caches the results in fields. The other
 * getters query the CamCapability on each call. Where the sensor-crop feature is available, the
 * size and active-array getters use the CamCapability overloads that take an Integer argument
 * instead of the plain ones.
 */
package com.samsung.android.spacear.camera.engine.request;

import android.graphics.Rect;
import android.hardware.camera2.CameraMetadata;
import android.util.Range;
import android.util.Size;

import androidx.annotation.NonNull;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamCapabilityContainer;
import com.samsung.android.spacear.camera.interfaces.Capability;

import java.util.List;

/**
 * Holds CamCapability, and provides an interface related to manipulation of CamCapability.
 */
class CapabilityImpl implements Capability {
    private CamCapability mCamCapability;
    /**
     * Derived from the variable range, with both ends equal to its upper bound. It is null when
     * the device lists no effect FPS ranges.
     */
    private Range<Integer> mFixedEffectFps;
    /**
     * The first listed effect AE target FPS range, or null when that list is empty.
     */
    private Range<Integer> mVariableEffectFps;
    /**
     * Set true only if the available AF modes include AUTO. CONTINUOUS_PICTURE sets
     * mIsCafSupported instead, and other modes set neither flag.
     */
    private boolean mIsAfSupported = false;
    private boolean mIsCafSupported = false;
    private boolean mIsFaceDetectionFullModeSupported = false;
    private boolean mIsFaceDetectionSimpleModeSupported = false;

    /**
     * All three checks run here, so the cached flags and ranges are fixed for the life of this
     * object.
     */
    CapabilityImpl(@NonNull CamCapability camCapability) {
        mCamCapability = camCapability;
        checkAfMode();
        checkAvailableEffectFps();
        checkFaceDetectionMode();
    }

    @Override
    public void dumpCapability() {
        mCamCapability.dumpCameraCharacteristics();
    }

    @Override
    public Range<Integer> getAvailableEffectPreviewFpsRange() {
        return mVariableEffectFps;
    }

    @Override
    public Range<Integer> getAvailableEffectRecordingFpsRange() {
        return mFixedEffectFps;
    }

    @Override
    public List<Size> getAvailableJpegPictureSizes() {
        if (mCamCapability.getSamsungFeatureSensorCropAvailable()) {
            return mCamCapability.getSamsungScalerAvailableJpegPictureSizes(
                    Integer.valueOf(0));
        } else {
            return mCamCapability.getSamsungScalerAvailableJpegPictureSizes();
        }
    }

    @Override
    public List<Size> getAvailablePreviewSizes() {
        if (mCamCapability.getSamsungFeatureSensorCropAvailable()) {
            return mCamCapability.getSamsungScalerAvailablePreviewSizes(
                    Integer.valueOf(0));
        } else {
            return mCamCapability.getSamsungScalerAvailablePreviewSizes();
        }
    }

    @Override
    public List<Size> getAvailableThumbnailSizes() {
        return mCamCapability.getSamsungScalerAvailableThumbnailSizes();
    }

    /**
     * Returns the time limit of the first video configuration whose size equals resolution and
     * whose FPS range upper bound equals effectFps, or 0 when none matches. For example, 1920x1080
     * with effectFps 30 matches a configuration of that size with range [30, 30], and equally one
     * with [24, 30], because the lower bound is not checked.
     */
    @Override
    public int getRecordingTimeLimit(Size resolution, int effectFps) {
        List<CamCapabilityContainer.VideoStreamConfig> compatibleConfigurations =
                mCamCapability.getSamsungScalerAvailableVideoConfigurations();

        for (CamCapabilityContainer.VideoStreamConfig configuration : compatibleConfigurations) {
            // getUpper returns an Integer, and comparing it with the int effectFps unboxes it, so
            // the comparison is by value.
            if (configuration.getSize().equals(resolution) &&
                    configuration.getFps().getUpper() == effectFps) {
                return configuration.getTimeLimit();
            }
        }

        // An empty configuration list also gives 0.
        return 0;
    }

    @Override
    public float getScalerAvailableMaxDigitalZoom() {
        return mCamCapability.getScalerAvailableMaxDigitalZoom();
    }

    /**
     * Unlike the maximum above, the minimum comes from the Samsung-specific zoom getter.
     */
    @Override
    public float getScalerAvailableMinDigitalZoom() {
        return mCamCapability.getSamsungScalerAvailableMinDigitalZoom();
    }

    @Override
    public Rect getSensorInfoActiveArraySize() {
        if (mCamCapability.getSamsungFeatureSensorCropAvailable()) {
            return mCamCapability
                    .getSensorInfoActiveArraySize(Integer.valueOf(0));
        } else {
            return mCamCapability.getSensorInfoActiveArraySize();
        }
    }

    @Override
    public int getSensorOrientation() {
        return mCamCapability.getSensorOrientation();
    }

    @Override
    public boolean isAfSupported() {
        return mIsAfSupported;
    }

    @Override
    public boolean isCafSupported() {
        return mIsCafSupported;
    }

    @Override
    public boolean isFaceDetectionFullModeSupported() {
        return mIsFaceDetectionFullModeSupported;
    }

    @Override
    public boolean isFaceDetectionSupported() {
        // True if either simple or full face detection is listed. isFaceDetectionFullModeSupported
        // is the stricter check.
        return mIsFaceDetectionFullModeSupported || mIsFaceDetectionSimpleModeSupported;
    }

    @Override
    public boolean isLiveHdrSupported() {
        return mCamCapability.getSamsungControlLiveHdrAvailable();
    }

    @Override
    public boolean isPhaseAfSupported() {
        return mCamCapability.getSamsungControlPafAvailable();
    }

    @Override
    public boolean isSensorCropSupported() {
        return mCamCapability.getSamsungFeatureSensorCropAvailable();
    }

    private void checkAfMode() {
        int[] modes = mCamCapability.getControlAfAvailableModes();
        // A device that lists no AF modes leaves both flags false.
        for (int mode : modes) {
            switch (mode) {
                case CameraMetadata.CONTROL_AF_MODE_AUTO:
                    mIsAfSupported = true;
                    break;
                case CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE:
                    mIsCafSupported = true;
                    break;
            }
        }
    }

    private void checkAvailableEffectFps() {
        List<Range<Integer>> fpsRanges = mCamCapability.getSamsungControlEffectAeAvailableTargetFpsRanges();
        // An empty list leaves both FPS fields null, and the two effect range getters then return
        // null.
        if (!fpsRanges.isEmpty()) {
            mVariableEffectFps = fpsRanges.get(0);
            // Pins both ends to the upper bound. For example, a first range of [15, 30] gives a
            // preview range of [15, 30] and a recording range of [30, 30].
            mFixedEffectFps = new Range<>(mVariableEffectFps.getUpper(), mVariableEffectFps.getUpper());
        }
    }

    private void checkFaceDetectionMode() {
        int[] modes = mCamCapability.getStatisticsInfoAvailableFaceDetectModes();
        for (int mode : modes) {
            switch (mode) {
                case CameraMetadata.STATISTICS_FACE_DETECT_MODE_SIMPLE:
                    mIsFaceDetectionSimpleModeSupported = true;
                    break;
                case CameraMetadata.STATISTICS_FACE_DETECT_MODE_FULL:
                    mIsFaceDetectionFullModeSupported = true;
                    break;
            }
        }
    }
}
