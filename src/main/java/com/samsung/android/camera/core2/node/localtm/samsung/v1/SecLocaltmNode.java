/*
 * Runs one native command per picture. processPicture reads many capture-result values, with
 * fallbacks, into a fresh LocaltmInitParam. It also works out a valid image region and maps face
 * rectangles from active-array to image coordinates. It then hands the buffer, region and
 * parameters to native command 1. A native callback registered in onInitialized stores debug bytes
 * in mDebugInfo, which processPicture attaches to the image info and then clears.
 */
package com.samsung.android.camera.core2.node.localtm.samsung.v1;

import android.graphics.Rect;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.NativeNode;
import com.samsung.android.camera.core2.node.localtm.LocaltmNodeBase;
import com.samsung.android.camera.core2.util.BufferInfo;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.CalculationUtils;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public class SecLocaltmNode extends LocaltmNodeBase {
    private static final CLog.Tag SEC_LOCALTM_V1_TAG = new CLog.Tag(SecLocaltmNode.class.getSimpleName());

    /**
     * The argument classes, in order BufferInfo, Rect, LocaltmInitParam, must match the arguments
     * passed to nativeCall in processPicture.
     */
    private final static NativeNode.Command<Integer> NATIVE_COMMAND_PROCEE_LOCAL_TM
            = new NativeNode.Command<Integer>(1, BufferInfo.class, Rect.class,
            LocaltmNodeBase.LocaltmInitParam.class) {
    };
    /**
     * Replaced by reconfigure. It is used only when the picture's ExtraBundle carries no
     * capability.
     */
    private CamCapability mCapability;
    /**
     * State shared between the native callback, which writes it, and processPicture, which reads
     * and clears it after each native call.
     */
    private byte[] mDebugInfo = null;
    private final NativeNode.NativeCallback mNativeDebugInfoCallback = new NativeNode.NativeCallback<byte[], Void,
            Void>(1) {
        @Override
        public void onPostEventFromNative(byte[] debugInfo, Void arg1, Void arg2) {
            // A null payload clears the field, so bytes from an earlier event are not kept.
            if (debugInfo != null) {
                CLog.i(SEC_LOCALTM_V1_TAG, "mNativeDebugInfoCallback: debugInfo size=" + debugInfo
                        .length);
                mDebugInfo = debugInfo;
            } else {
                CLog.i(SEC_LOCALTM_V1_TAG, "mNativeDebugInfoCallback: debugInfo is null.");
                mDebugInfo = null;
            }
        }
    };

    public SecLocaltmNode(CamCapability capability, NodeCallback callback) {
        // Registers the fixed node id 2400100 with native support enabled.
        super(2400100, SEC_LOCALTM_V1_TAG, true);
        mCapability = capability;
    }

    @Override
    public void reconfigure(CamCapability capability) {
        mCapability = capability;
    }

    @Override
    public synchronized ImageBuffer processPicture(ImageBuffer inBufferInfo, ExtraBundle extraBundle) {
        CLog.i(SEC_LOCALTM_V1_TAG, "processPicture E");

        /** Prepare data */
        ImageInfo imageInfo = inBufferInfo.getImageInfo();
        BufferInfo inputBufferInfo = new BufferInfo(inBufferInfo, imageInfo.getSize(),
                imageInfo.getStrideInfo());

        TotalCaptureResult captureResult = imageInfo.getCaptureResult();
        // A capability in the bundle overrides the node's one for this picture.
        CamCapability capability = Optional
                .ofNullable(extraBundle.get(ExtraBundle.INFO_CAMCAPABILITY))
                .orElse(mCapability);

        // A missing capture type counts as 0, which takes the capture-result path below.
        Integer captureType = Optional
                .ofNullable(extraBundle.get(ExtraBundle.INFO_CAPTURE_TYPE))
                .orElse(0);

        /** Capture types 1 and 3 use the whole picture as the valid region */
        Rect validImageRegion;
        // For example, a 4000x3000 picture of type 1 or 3 gets Rect(0, 0, 4000, 3000) and ignores
        // the reported region.
        if (captureType == 1 || captureType == 3) {
            validImageRegion = new Rect(0, 0, imageInfo.getSize().getWidth(),
                    imageInfo.getSize().getHeight());
        } else {
            validImageRegion = SemCaptureResult.get(captureResult,
                    SemCaptureResult.SCALER_VALID_IMAGE_REGION);

            // A missing or invalid reported region falls back to the full picture size, the same
            // as capture types 1 and 3.
            if (ImageUtils.isInvalidRect(validImageRegion)) {
                CLog.i(SEC_LOCALTM_V1_TAG, "processPicture: Valid Image Region is null or invalid. so," +
                        " it made by input picture size.");
                validImageRegion = new Rect(0, 0, imageInfo.getSize().getWidth(),
                        imageInfo.getSize().getHeight());
            }
        }

        CLog.i(SEC_LOCALTM_V1_TAG,
                "processPicture: Picture Size=%s, StrideInfo=%s, CaptureType=%d, Valid Image Region=%s",
                imageInfo.getSize(), imageInfo.getStrideInfo(),
                captureType, validImageRegion);

        /** Prepare data for local_tm */
        LocaltmInitParam initParam;
        initParam = new LocaltmInitParam();

        initParam.runType = Optional
                .ofNullable(SemCaptureResult.get(captureResult,
                        SemCaptureResult.CONTROL_DYNAMIC_SHOT_HINT))
                .orElse(0);

        // Only the second element is used. For {5, 12} sceneIndex becomes 12; a shorter or missing
        // array leaves it at -1.
        Optional.ofNullable(SemCaptureResult.get(captureResult,
                SemCaptureResult.CONTROL_SCENE_DETECTION_INFO))
                .filter(result -> result.length > 1)
                .ifPresent(result -> initParam.sceneIndex = result[1]);

        initParam.drcRatio = Optional
                .ofNullable(SemCaptureResult.get(captureResult,
                        SemCaptureResult.SENSOR_DRC_RATIO))
                .orElse(0);

        initParam.gain = Optional
                .ofNullable(SemCaptureResult.get(captureResult,
                        SemCaptureResult.SENSOR_CAPTURE_TOTAL_GAIN))
                .orElse(0);

        String runningPhysicalId
                = SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_RUNNING_PHYSICAL_ID);
        CLog.i(SEC_LOCALTM_V1_TAG, "processPicture: runningPhysicalId=%s", runningPhysicalId);
        // Falls back to the capability's camera id when the result names no running physical id.
        initParam.cameraType = Optional.ofNullable(runningPhysicalId).orElse(capability.getCameraId());

        // The stream type selects the active array size only when the capability reports sensor
        // crop support; otherwise null is passed.
        Rect activeSize = capability.getSensorInfoActiveArraySize(
                capability.getSamsungFeatureSensorCropAvailable()
                        ? SemCaptureResult.get(captureResult, SemCaptureResult.SENSOR_STREAM_TYPE)
                        : null);

        // The vendor crop region wins and the standard one is the fallback. Both can be missing,
        // leaving cropRegion null.
        Rect cropRegion = Optional
                .ofNullable(
                        SemCaptureResult.get(captureResult,
                                SemCaptureResult.SCALER_CROP_REGION))
                .orElse(SemCaptureResult.get(captureResult, CaptureResult.SCALER_CROP_REGION));

        // The active width divided by the crop width. For example, 4000 / 2000 gives 2.0. A null
        // crop gives 0.0.
        float activeZoomRatio
                = Optional.ofNullable(cropRegion).map(t -> (float) activeSize.width() / t.width())
                .orElse(0.0f);

        // The reported zoom ratio takes priority; activeZoomRatio is used only when it is absent.
        initParam.zoomRatio = Optional
                .ofNullable(SemCaptureResult.get(captureResult,
                        SemCaptureResult.SCALER_ZOOM_RATIO))
                .orElse(activeZoomRatio);

        initParam.shootingMode = Optional
                .ofNullable(SemCaptureResult.get(captureResult,
                        SemCaptureResult.CONTROL_SHOOTING_MODE))
                .orElse(0);

        /** Face related settings */
        final Face[] faces = SemCaptureResult.get(captureResult, CaptureResult.STATISTICS_FACES);

        // Faces are converted only when both faces and a crop region exist; otherwise they pass
        // through unchanged, possibly null.
        if (faces != null && cropRegion != null) {
            boolean isFlipped = false;
            int[] scalerFlipModes = capability.getSamsungScalerFlipAvailableModes();
            // The flip mode is read only when the capability lists more than one flip mode, and
            // only a value of 1 counts as flipped.
            if (scalerFlipModes.length > 1) {
                isFlipped =
                        Objects.equals(SemCaptureResult.get(captureResult,
                                        SemCaptureResult.SCALER_FLIP_MODE),
                                1);
            }

            for (Face face : faces) {
                if (isFlipped) {
                    // The flip is done in active-array space, sized by activeSize, before the
                    // crop-based mapping to image coordinates, so the mapping sees mirrored
                    // bounds.
                    CalculationUtils.convertRectToHorizontalFlippedRect(face.getBounds(),
                            new Size(activeSize.width(), activeSize.height()));
                }

                CalculationUtils.convertRectActiveArrayBaseToImageBase(face.getBounds(),
                        imageInfo.getSize(), activeSize, cropRegion);
            }
        }
        initParam.faces = faces;
        /** End of face related settings */

        initParam.ev = Optional
                .ofNullable(SemCaptureResult.get(captureResult,
                        SemCaptureResult.SENSOR_CAPTURE_EV))
                .orElse(0);

        // This and the next three blocks run only when mNodeId differs from 2400100, the id this
        // class gives its superclass. When they are skipped, specialSceneAe, personalPresetIndex,
        // personalizeParams, colorTemperature and cameraPhysicalType keep the defaults null, 0,
        // null, 0 and 0.
        initParam.specialSceneAe = (mNodeId != 2400100)
                ? SemCaptureResult
                .get(captureResult, SemCaptureResult.STATISTICS_SPECIAL_SCENE_AE) : null;

        if (mNodeId != 2400100
                && capability.getSamsungFeaturePersonalPreset()) {
            initParam.personalPresetIndex
                    = Optional
                    .ofNullable(SemCaptureResult
                            .get(captureResult, SemCaptureResult.CONTROL_PERSONAL_PRESET_INDEX))
                    .orElse(0);
        }

        if (mNodeId != 2400100
                && capability.getSamsungFeature3aExtraInfoAvailable()) {
            initParam.personalizeParams = SemCaptureResult
                    .get(captureResult, SemCaptureResult.STATISTICS_3A_EXTRA_INFO);
        }

        if (mNodeId != 2400100) {
            initParam.colorTemperature = Optional
                    .ofNullable(SemCaptureResult
                            .get(captureResult, SemCaptureResult.CONTROL_COLOR_TEMPERATURE))
                    .orElse(0);
        }

        if (mNodeId != 2400100) {
            // Missing values become -1 here, unlike the default of 0 when the block is skipped.
            initParam.cameraPhysicalType
                    = Optional
                    .ofNullable(SemCaptureResult
                            .get(captureResult, SemCaptureResult.CONTROL_CAMERA_TYPE))
                    .orElse(-1);
        }

        // Arguments follow the order declared in NATIVE_COMMAND_PROCEE_LOCAL_TM.
        nativeCall(NATIVE_COMMAND_PROCEE_LOCAL_TM, inputBufferInfo, validImageRegion, initParam);

        /** Attach debug info to input buffer info. */
        inBufferInfo.getImageInfo().setExtraDebugInfoApp4(mDebugInfo);
        // Clearing keeps this picture's debug bytes from being attached to the next picture if no
        // callback arrives for it.
        mDebugInfo = null;

        CLog.i(SEC_LOCALTM_V1_TAG, "processPicture X");
        return inBufferInfo;
    }

    @Override
    protected void onDeinitialized() {
        super.onDeinitialized();
    }

    @Override
    protected void onInitialized(Map<NativeNode.Command<?>, Object[]> initParams) {
        // Without this registration mDebugInfo would stay null and no debug info would be
        // attached. It is set before the superclass initialization runs.
        setNativeCallback(mNativeDebugInfoCallback);
        super.onInitialized(initParams);
    }
}
