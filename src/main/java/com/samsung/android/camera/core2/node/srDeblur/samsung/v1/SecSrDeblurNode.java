/*
 * Runs one native deblur and super-resolution pass over a single picture and gives back the same
 * buffer. processPicture reads the picture's capture result and the camera capability into an
 * SrDeblurInitParam, then issues one native command with the buffer, that parameter object and the
 * stride info. The parameters include the run hint, physical camera id, ISO, zoom ratio, face
 * rectangles mapped to picture coordinates, the first AF region, scene AE data, preset index and
 * 3A extra info. A native failure is only logged. The capability stored by the constructor or
 * reconfigure is the fallback when the bundle carries none.
 */
package com.samsung.android.camera.core2.node.srDeblur.samsung.v1;

import android.graphics.Rect;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.MeteringRectangle;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.NativeNode;
import com.samsung.android.camera.core2.node.srDeblur.SrDeblurNodeBase;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.CalculationUtils;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public class SecSrDeblurNode extends SrDeblurNodeBase {
    private final static CLog.Tag SEC_SRDEBLUR_V1_TAG = new CLog.Tag(SecSrDeblurNode.class.getSimpleName());
    private CamCapability mCapability;
    /**
     * The command takes the direct buffer, the init parameters and the stride info, and returns
     * whether native processing succeeded.
     */
    private static final NativeNode.Command<Boolean> NATIVE_COMMAND_PROCESS_SR_DEBLUR = new NativeNode.Command<Boolean>(1, DirectBuffer.class, SrDeblurInitParam.class, ImageInfo.StrideInfo.class) {};

    public SecSrDeblurNode(CamCapability camCapability, NodeCallback callback) {
        super(3100100, SEC_SRDEBLUR_V1_TAG, true);
        mCapability = camCapability;
    }

    @Override
    public void reconfigure(CamCapability camCapability) {
        mCapability = camCapability;
    }

    @Override
    public synchronized ImageBuffer processPicture(ImageBuffer inputBuffer, ExtraBundle extraBundle) {
        CLog.i(SEC_SRDEBLUR_V1_TAG, "processPicture E");

        TotalCaptureResult captureResult = inputBuffer.getImageInfo().getCaptureResult();
        // A capability carried in the bundle wins over the stored one.
        CamCapability camCapability = Optional.ofNullable(extraBundle.get(ExtraBundle.INFO_CAMCAPABILITY)).orElseGet(() -> mCapability);
        // SR-Deblur init parameter.
        SrDeblurInitParam srDeblurInitParam = new SrDeblurInitParam();
        srDeblurInitParam.pictureSize = inputBuffer.getImageInfo().getSize();
        // When the capture result has no dynamic shot hint, the run type falls back to 0.
        srDeblurInitParam.runType = Optional.ofNullable(SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_DYNAMIC_SHOT_HINT)).orElse(0);

        String runningPhysicalId = SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_RUNNING_PHYSICAL_ID);
        CLog.i(SEC_SRDEBLUR_V1_TAG, "processPicture: runningPhysicalId=%s", runningPhysicalId);
        // Uses the running physical camera id when the result reports one, otherwise the
        // capability's camera id.
        srDeblurInitParam.cameraType = Optional.ofNullable(runningPhysicalId).orElse(mCapability.getCameraId());
        srDeblurInitParam.iso = Optional.ofNullable(SemCaptureResult.get(captureResult, CaptureResult.SENSOR_SENSITIVITY)).orElse(0);

        final boolean sensorCropAvailable = camCapability.getSamsungFeatureSensorCropAvailable();
        // The stream type selects the active array only when sensor crop is available; otherwise
        // null is passed.
        final Rect sensorArraySize = camCapability.getSensorInfoActiveArraySize(sensorCropAvailable ? SemCaptureResult.get(captureResult, SemCaptureResult.SENSOR_STREAM_TYPE) : null);
        // The vendor crop region is preferred, and the standard crop region is the fallback.
        Rect cropRegion = Optional.ofNullable(SemCaptureResult.get(captureResult, SemCaptureResult.SCALER_CROP_REGION)).orElseGet(() -> SemCaptureResult.get(captureResult, CaptureResult.SCALER_CROP_REGION));
        // The derived zoom is active width divided by crop width, so a 4000-wide array with a
        // 2000-wide crop gives 2.0. With no crop region it is 0f.
        float zoomRatio = Optional.ofNullable(cropRegion).map(c -> (float)sensorArraySize.width() / c.width()).orElse(0f);
        // A zoom ratio reported in the result takes precedence over the derived value.
        srDeblurInitParam.zoomRatio = Optional.ofNullable(SemCaptureResult.get(captureResult, SemCaptureResult.SCALER_ZOOM_RATIO)).orElse(zoomRatio);
        Face[] faces = SemCaptureResult.get(captureResult, CaptureResult.STATISTICS_FACES);
        if (faces != null) {
            // Without a crop region the faces are not mapped, so they go to native code in
            // active-array coordinates.
            if (cropRegion != null) {
                boolean isHorizontalFlipped = false;
                int[] modes = camCapability.getSamsungScalerFlipAvailableModes();
                // Flip is considered only when the capability lists more than one flip mode.
                boolean availableFlipMode = modes.length > 1;
                if (availableFlipMode) {
                    isHorizontalFlipped = Objects.equals(SemCaptureResult.get(captureResult, SemCaptureResult.SCALER_FLIP_MODE), 1);
                }
                for (final Face aFace : faces) {
                    if (isHorizontalFlipped) {
                        // Mirroring happens within the full active array, before the crop mapping
                        // below.
                        CalculationUtils.convertRectToHorizontalFlippedRect(aFace.getBounds(), new Size(sensorArraySize.width(), sensorArraySize.height()));
                    }
                    // Maps each face's bounds from active-array coordinates into picture
                    // coordinates, using the crop region and the picture size.
                    CalculationUtils.convertRectActiveArrayBaseToImageBase(aFace.getBounds(), inputBuffer.getImageInfo().getSize(), sensorArraySize, cropRegion);
                }
            }
        }

        // This may be null when the result has no face statistics.
        srDeblurInitParam.faces = faces;
        srDeblurInitParam.dsExtraInfo = Optional.ofNullable(SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_DYNAMIC_SHOT_EXTRA_INFO)).orElse(0);

        MeteringRectangle[] afRegion = SemCaptureResult.get(captureResult, CaptureResult.CONTROL_AF_REGIONS);
        // Only the first AF region is used, and the value is null when there is none.
        srDeblurInitParam.focusRegion = (afRegion != null && afRegion.length > 0) ? afRegion[0].getRect() : null;

        srDeblurInitParam.specialSceneAe = SemCaptureResult.get(captureResult, SemCaptureResult.STATISTICS_SPECIAL_SCENE_AE);

        srDeblurInitParam.personalPresetIndex = 0;
        // The preset index stays 0 unless the personal preset feature is reported.
        if (mCapability.getSamsungFeaturePersonalPreset()) {
            srDeblurInitParam.personalPresetIndex = Optional.ofNullable(SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_PERSONAL_PRESET_INDEX)).orElse(0);
        }

        if (mCapability.getSamsungFeature3aExtraInfoAvailable()) {
            srDeblurInitParam.personalizeParams = SemCaptureResult.get(captureResult, SemCaptureResult.STATISTICS_3A_EXTRA_INFO);
        }

        // The picture's own stride info is sent unchanged.
        ImageInfo.StrideInfo strideInfo = inputBuffer.getImageInfo().getStrideInfo();
        boolean isProcessed = nativeCall(NATIVE_COMMAND_PROCESS_SR_DEBLUR,
                inputBuffer, srDeblurInitParam, strideInfo);

        // A failed native run is only logged, and the unchanged input buffer is still returned
        // below.
        if (!isProcessed) CLog.e(SEC_SRDEBLUR_V1_TAG, "processPicture: Sr deblur processing was failed.");

        CLog.i(SEC_SRDEBLUR_V1_TAG, "processPicture X");
        return inputBuffer;
    }

    @Override
    protected void onDeinitialized() {
        super.onDeinitialized();
    }

    @Override
    protected void onInitialized(Map<NativeNode.Command<?>, Object[]> commandMap) {
        super.onInitialized(commandMap);
    }
}
