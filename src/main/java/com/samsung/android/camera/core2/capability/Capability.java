/*
 * Wraps one CameraCharacteristics and answers typed questions about it. Most getters query the
 * characteristics on every call and return null when the key is absent. The session-key names, RAW
 * sizes and thumbnail sizes are computed on their first call and then served from fields.
 * Vendor-specific values go through SemCameraCharacteristics rather than the platform keys.
 */
package com.samsung.android.camera.core2.capability;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Size;

import com.samsung.android.camera.core2.local.vendorkey.SemCameraCharacteristics;
import com.samsung.android.camera.core2.util.ArrayUtils;
import com.samsung.android.camera.core2.util.CLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The general camera characteristics that do not belong to one of the feature, control, scaler,
 * sensor, lens or depth groups. Each value is read once and kept.
 */
public class Capability {
    private static final CLog.Tag TAG = new CLog.Tag(Capability.class.getSimpleName());
    private final CameraCharacteristics mCameraCharacteristics;
    /**
     * Each of these caches is null until its getter first runs, and is never reset after that.
     */
    private List<String> mAvailableSamsungSessionKeyNames;
    private List<Size> mRawPictureSizes;
    private List<Size> mJpegAvailableThumbnailSizes;

    public Capability(CameraCharacteristics cameraCharacteristics) {
        mCameraCharacteristics = cameraCharacteristics;
    }

    public List<String> getAvailableSamsungSessionKeyNames() {
        if (mAvailableSamsungSessionKeyNames == null) {
            List<String> names = new ArrayList<>();
            try {
                // A RuntimeException from the vendor lookup is logged, and whatever names were
                // collected so far are kept.
                List<CaptureRequest.Key<?>> keys = SemCameraCharacteristics.getAvailableSessionKeys(mCameraCharacteristics);
                if (keys != null) {
                    for (CaptureRequest.Key<?> key : keys) {
                        names.add(key.getName());
                    }
                }
            } catch (RuntimeException e) {
                CLog.w(TAG, "getAvailableSamsungSessionKeyNames - " + e);
            }
            // The list is cached even when empty, so a failed lookup is not retried on later
            // calls.
            mAvailableSamsungSessionKeyNames = Collections.unmodifiableList(names);
        }
        return mAvailableSamsungSessionKeyNames;
    }

    public Boolean getFlashInfoAvailable() {
        // These platform getters return null when the device does not report the key.
        return mCameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
    }

    public Integer getInfoSupportedHardwareLevel() {
        return mCameraCharacteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
    }

    public int[] getNoiseReductionAvailableNoiseReductionModes() {
        return mCameraCharacteristics.get(CameraCharacteristics.NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES);
    }

    public Integer getReprocessMaxCaptureStall() {
        return mCameraCharacteristics.get(CameraCharacteristics.REPROCESS_MAX_CAPTURE_STALL);
    }

    /**
     * @return the RAW_SENSOR output sizes, largest first; empty when RAW is not offered
     */
    public List<Size> getRawPictureSizes() {
        if (mRawPictureSizes == null) {
            // No configuration map, or no RAW_SENSOR output, gives an empty immutable list.
            StreamConfigurationMap map = mCameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size[] sizes = map == null ? null : map.getOutputSizes(ImageFormat.RAW_SENSOR);
            // The array is wrapped in a new ArrayList before sorting, so the list handed to
            // ArrayUtils is a separate object from the array the characteristics returned.
            mRawPictureSizes = sizes == null ? Collections.emptyList()
                    : ArrayUtils.sortSizeList(new ArrayList<>(Arrays.asList(sizes)), 0);
        }
        return mRawPictureSizes;
    }

    public int[] getRawSensorInfo() {
        // These read vendor keys through SemCameraCharacteristics rather than the platform keys.
        return SemCameraCharacteristics.get(mCameraCharacteristics, SemCameraCharacteristics.SCALER_RAW_SENSOR_INFO);
    }

    public Integer getRequestMaxNumInputStreams() {
        return mCameraCharacteristics.get(CameraCharacteristics.REQUEST_MAX_NUM_INPUT_STREAMS);
    }

    public Integer getRequestMaxNumOutputProc() {
        return mCameraCharacteristics.get(CameraCharacteristics.REQUEST_MAX_NUM_OUTPUT_PROC);
    }

    public Integer getRequestMaxNumOutputProcStalling() {
        return mCameraCharacteristics.get(CameraCharacteristics.REQUEST_MAX_NUM_OUTPUT_PROC_STALLING);
    }

    public Integer getRequestMaxNumOutputRaw() {
        return mCameraCharacteristics.get(CameraCharacteristics.REQUEST_MAX_NUM_OUTPUT_RAW);
    }

    public Boolean getRequestPartialResultAvailable() {
        // A null count gives false, and a count of 1 means a single complete result, which also
        // gives false. Only 2 or more gives true.
        Integer count = getRequestPartialResultCount();
        return count != null && count > 1;
    }

    public Integer getRequestPartialResultCount() {
        return mCameraCharacteristics.get(CameraCharacteristics.REQUEST_PARTIAL_RESULT_COUNT);
    }

    public Byte getRequestPipelineMaxDepth() {
        return mCameraCharacteristics.get(CameraCharacteristics.REQUEST_PIPELINE_MAX_DEPTH);
    }

    public List<Size> getJpegAvailableThumbnailSizes() {
        if (mJpegAvailableThumbnailSizes == null) {
            // The platform list includes a 0x0 entry meaning no thumbnail, and it stays in the
            // result.
            Size[] sizes = mCameraCharacteristics.get(CameraCharacteristics.JPEG_AVAILABLE_THUMBNAIL_SIZES);
            mJpegAvailableThumbnailSizes = sizes == null ? Collections.emptyList()
                    : ArrayUtils.sortSizeList(new ArrayList<>(Arrays.asList(sizes)), 0);
        }
        return mJpegAvailableThumbnailSizes;
    }

    public byte[] getSamsungLogicalMultiCameraDualCalibration() {
        return SemCameraCharacteristics.get(mCameraCharacteristics, SemCameraCharacteristics.LOGICAL_MULTI_CAMERA_DUAL_CALIBRATION);
    }

    public String getSamsungLogicalMultiCameraMainPhysicalId() {
        return SemCameraCharacteristics.get(mCameraCharacteristics, SemCameraCharacteristics.LOGICAL_MULTI_CAMERA_MAIN_PHYSICAL_ID);
    }
}
