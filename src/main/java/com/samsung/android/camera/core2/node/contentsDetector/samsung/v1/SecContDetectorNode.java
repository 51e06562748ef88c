/*
 * Runs a native content-detection pass on a captured picture. Each processPicture call first
 * pushes shot context to the native node through three set commands (sensor identity, noise index,
 * then dynamic shot hint and shooting mode), and only after that issues the process command with
 * the buffer and a region to analyse. The capability comes from the extra bundle when present,
 * otherwise from the one given at construction or the last reconfigure. A null native result is
 * reported as error -1 through the callback and returned as null; otherwise the native buffer is
 * wrapped in a new ImageBuffer.
 */
package com.samsung.android.camera.core2.node.contentsDetector.samsung.v1;

import android.graphics.Rect;
import android.hardware.camera2.TotalCaptureResult;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.NativeNode;
import com.samsung.android.camera.core2.node.contentsDetector.ContDetectorNodeBase;
import com.samsung.android.camera.core2.util.BufferInfo;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;

import java.util.Map;
import java.util.Optional;

/**
 * SecContDetectorV1 Node class
 */
public class SecContDetectorNode extends ContDetectorNodeBase {

    private static final CLog.Tag SEC_CONTDETECTOR_V1_TAG
            = new CLog.Tag("V1/" + SecContDetectorNode.class.getSimpleName());

    // Native Command definition
    private static final NativeNode.Command<DirectBuffer> NATIVE_COMMAND_PROCESS_CONT_DETECTOR =
            new NativeNode.Command<DirectBuffer>(100, BufferInfo.class, Rect.class) {};
    /**
     * Each command declares its argument classes, and processPicture passes values in the same
     * order: two Strings, one Float, then two Integers. The process command above takes a
     * BufferInfo and a Rect and returns a DirectBuffer.
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_CAMERA_SENSOR_INFO =
            new NativeNode.Command<Void>(101, String.class, String.class) {};
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_CAMERA_NOISE_INDEX =
            new NativeNode.Command<Void>(102, Float.class) {};
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_CAMERA_SHOT_INFO =
            new NativeNode.Command<Void>(103, Integer.class, Integer.class) {};


    /**
     * Replaced on reconfigure, and used only when the extra bundle carries no capability for the
     * picture.
     */
    private CamCapability mCapability;
    /**
     * Invoked only when the process command returns null.
     */
    private final NodeCallback mNodeCallback;

    public SecContDetectorNode(CamCapability camCapability, NodeCallback callback) {
        // The true flag gives this node a native side, which every nativeCall in processPicture
        // depends on.
        super(3300100, SEC_CONTDETECTOR_V1_TAG, true);
        mCapability = camCapability;
        mNodeCallback = callback;
    }

    @Override
    public void reconfigure(CamCapability camCapability) {
        mCapability = camCapability;
    }

    @Override
    public ImageBuffer processPicture(ImageBuffer buffer, ExtraBundle extraBundle) {
        CLog.i(SEC_CONTDETECTOR_V1_TAG, "processPicture E");

        final ImageInfo imageInfo = buffer.getImageInfo();

        // Describes the input buffer to the native side together with its size and stride layout.
        final BufferInfo bufInfo = new BufferInfo(buffer, imageInfo.getSize(), imageInfo.getStrideInfo());

        final TotalCaptureResult captureResult = imageInfo.getCaptureResult();

        // A capability in the bundle takes priority for this picture without replacing
        // mCapability.
        CamCapability capability = Optional.ofNullable(
                extraBundle.get(ExtraBundle.INFO_CAMCAPABILITY)).orElse(mCapability);

        // Prefers the physical id reported in the capture result and falls back to the
        // capability's camera id; the chosen id is also the key for the sensor-name lookup.
        String cameraId = Optional.ofNullable(SemCaptureResult.get(captureResult,
                SemCaptureResult.CONTROL_RUNNING_PHYSICAL_ID)).orElse(capability.getCameraId());

        // Falls back to "UNKNOWN" so the native command always receives a non-null sensor name.
        String sensorName = Optional.ofNullable(capability.getSamsungSensorInfoSensorName(cameraId))
                .orElse("UNKNOWN");
        CLog.i(SEC_CONTDETECTOR_V1_TAG, "processPicture: cameraId=%s, sensorName=%s", cameraId, sensorName);
        nativeCall(NATIVE_COMMAND_SET_CAMERA_SENSOR_INFO, cameraId, sensorName);

        // Defaults to 0f when the result gives no value.
        Float noiseIndex = Optional.ofNullable(SemCaptureResult.get(captureResult,
                SemCaptureResult.CONTROL_NOISE_INDEX)).orElse(0f);
        CLog.i(SEC_CONTDETECTOR_V1_TAG, "processPicture: noiseIndex=%f", noiseIndex);
        nativeCall(NATIVE_COMMAND_SET_CAMERA_NOISE_INDEX, noiseIndex);

        // Unlike the values above, these two get no fallback and are forwarded exactly as
        // SemCaptureResult.get returns them.
        Integer dynamicShotCondition = SemCaptureResult.get(captureResult,
                SemCaptureResult.CONTROL_DYNAMIC_SHOT_HINT);
        Integer shootingMode = SemCaptureResult.get(captureResult,
                SemCaptureResult.CONTROL_SHOOTING_MODE);
        CLog.i(SEC_CONTDETECTOR_V1_TAG, "processPicture: dynamicShotCondition=0x%X, shootingMode=%d",
                dynamicShotCondition, shootingMode);
        nativeCall(NATIVE_COMMAND_SET_CAMERA_SHOT_INFO, dynamicShotCondition, shootingMode);

        // A missing capture type becomes 0, which takes the valid-region branch below.
        Integer captureType = Optional.ofNullable(
                extraBundle.get(ExtraBundle.INFO_CAPTURE_TYPE)).orElse(0);

        Rect validImageRegion;

        // capture types 1 and 3 use the whole picture instead of the valid image region
        if (captureType == 1 || captureType == 3) {
            validImageRegion = new Rect(0, 0, imageInfo.getSize().getWidth(), imageInfo.getSize().getHeight());
        } else {
            // Any other capture type uses the region the capture result reports.
            validImageRegion = SemCaptureResult.get(captureResult, SemCaptureResult.SCALER_VALID_IMAGE_REGION);

            // Example: with no usable region for a 4000x3000 picture, the region becomes Rect(0,
            // 0, 4000, 3000), the same as the full-picture branch.
            if(ImageUtils.isInvalidRect(validImageRegion)) {
                CLog.i(SEC_CONTDETECTOR_V1_TAG, "processPicture: Valid Image Region is null or invalid. so, it made by input picture size.");
                validImageRegion = new Rect(0, 0, imageInfo.getSize().getWidth(), imageInfo.getSize().getHeight());
            }
        }

        CLog.i(SEC_CONTDETECTOR_V1_TAG, "processPicture: Picture Size=%s, StrideInfo=%s, CaptureType=%d, Valid Image Region=%s",
                imageInfo.getSize(), imageInfo.getStrideInfo(), captureType, validImageRegion);

        // A null result is the only failure signal checked here.
        final DirectBuffer out = nativeCall(NATIVE_COMMAND_PROCESS_CONT_DETECTOR, bufInfo, validImageRegion);
        if (out == null) {
            CLog.e(SEC_CONTDETECTOR_V1_TAG, "processPicture X: failed to process contents detector.");
            mNodeCallback.onError(-1);
            return null;
        }

        // The output pairs the native buffer with a new ImageInfo built from the input's info, so
        // it carries the input picture's image information rather than values from the native
        // side.
        final ImageBuffer outBuffer = ImageBuffer.wrap(out, new ImageInfo(buffer.getImageInfo()));

        CLog.i(SEC_CONTDETECTOR_V1_TAG, "processPicture X");
        return outBuffer;
    }

    @Override
    protected void onInitialized(Map<NativeNode.Command<?>, Object[]> commands) {
        super.onInitialized(commands);
    }
}
