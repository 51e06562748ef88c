/*
 * Runs a native face restoration engine on a captured picture and returns the same buffer it was
 * given. onInitialized registers the debug-info callback and runs INIT with the lens facing.
 * processPicture then reads per-capture metadata, sends the orientation, flip, ISO, brightness,
 * shooting mode, dynamic-shot mode and camera type, and finally runs PROCESS on the buffer. Debug
 * info that the engine posts back is held in mDebugInfo and attached to the image after a
 * successful PROCESS. reconfigure swaps in a new camera capability and re-runs INIT; processing
 * failures go to NodeCallback.onError and yield null.
 */
package com.samsung.android.camera.core2.node.faceRestoration.arcsoft.v1;

import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.NativeNode;
import com.samsung.android.camera.core2.node.faceRestoration.FaceRestorationNodeBase;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;

import java.util.Map;
import java.util.Optional;

public class ArcFaceRestorationNode extends FaceRestorationNodeBase {

    private static final CLog.Tag ARC_FACE_RESTORATION_V1_TAG =
            new CLog.Tag("V1/" + ArcFaceRestorationNode.class.getSimpleName());

    /**
     * Native command ids run from 100 to 105. Each one declares the argument types sent with it
     * and the type read back; INIT takes the lens facing and replies with success.
     */
    private static final NativeNode.Command<Boolean> NATIVE_COMMAND_INIT =
            new NativeNode.Command<Boolean>(100, Integer.class) {
            };
    /**
     * Takes the image buffer, its stride info and its size. processPicture treats any reply other
     * than Boolean.TRUE as failure.
     */
    private static final NativeNode.Command<Boolean> NATIVE_COMMAND_PROCESS =
            new NativeNode.Command<Boolean>(101, DirectBuffer.class,
                    ImageInfo.StrideInfo.class, Size.class) {
            };
    /**
     * Takes the converted object orientation and whether the capture was flipped.
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_ORIENTATION =
            new NativeNode.Command<Void>(102, Integer.class, Boolean.class) {
            };
    /**
     * Takes ISO, brightness value and shooting mode, in that order.
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_PROPERTY_INFO =
            new NativeNode.Command<Void>(103, int.class, int.class, int.class) {
            };
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_DS_MODE =
            new NativeNode.Command<Void>(104, int.class) {
            };
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_CAMERA_TYPE =
            new NativeNode.Command<Void>(105, int.class) {
            };

    /**
     * Checked non-null in the constructor. It receives onError when processing fails; this class
     * never calls onProgress.
     */
    private final FaceRestorationNodeBase.NodeCallback mNodeCallback;
    /**
     * Holds the result of ImageUtils.getObjectOrientation and stays 0 until setDeviceOrientation
     * is called.
     */
    private int mDeviceOrientation;
    /**
     * Read from the current capability and refreshed by reconfigure, so INIT and
     * setDeviceOrientation use the active camera.
     */
    private int mLensFacing;
    private int mSensorOrientation;

    private CamCapability mCamCapability;
    /**
     * Filled by the native callback and cleared once it has been attached to a successfully
     * processed picture.
     */
    private byte[] mDebugInfo = null;

    // Keeps a copy of the debug info delivered by the native engine
    private final NativeNode.NativeCallback mArcFaceRestorationDebugInfoNativeCallback =
            new NativeNode.NativeCallback<byte[], Void, Void>(1) {
                @Override
                public void onPostEventFromNative(byte[] byteArray, Void arg2, Void arg3) {
                    // A null payload clears any earlier debug info instead of keeping it.
                    if (byteArray != null) {
                        int debugInfoSize = byteArray.length;
                        CLog.i(ARC_FACE_RESTORATION_V1_TAG, "ArcFaceRestorationDebugInfoNativeCallback: debugInfo size= " + debugInfoSize);
                        mDebugInfo = new byte[byteArray.length];
                        System.arraycopy(byteArray, 0, mDebugInfo, 0, debugInfoSize);
                    } else {
                        CLog.i(ARC_FACE_RESTORATION_V1_TAG, "ArcFaceRestorationDebugInfoNativeCallback: debugInfo is null.");
                        mDebugInfo = null;
                    }
                }
            };

    /**
     * camCapability must be non-null, because its lens facing and sensor orientation are read
     * right away; only callback is checked explicitly.
     */
    public ArcFaceRestorationNode(CamCapability camCapability,
                                  FaceRestorationNodeBase.NodeCallback callback) {
        super(3800100, ARC_FACE_RESTORATION_V1_TAG, true);
        CLog.i(ARC_FACE_RESTORATION_V1_TAG, "ArcFaceRestorationNode");
        ConditionChecker.checkNotNull(callback, "callback");
        mCamCapability = camCapability;
        mLensFacing = mCamCapability.getLensFacing();
        mSensorOrientation = mCamCapability.getSensorOrientation();

        mNodeCallback = callback;
    }

    /**
     * Replaces the capability and re-runs INIT with the new lens facing. mDeviceOrientation keeps
     * its old value until setDeviceOrientation is called again.
     */
    @Override
    public void reconfigure(CamCapability physicalCameraCapability) {
        CLog.i(ARC_FACE_RESTORATION_V1_TAG, "reconfigure - %s", physicalCameraCapability);
        mCamCapability = physicalCameraCapability;
        mLensFacing = mCamCapability.getLensFacing();
        mSensorOrientation = mCamCapability.getSensorOrientation();
        nativeCall(NATIVE_COMMAND_INIT, mLensFacing);
    }


    /**
     * Combines the device rotation with the cached lens facing and sensor orientation, so the
     * result depends on which capability was set last.
     */
    @Override
    public void setDeviceOrientation(int degrees) {
        mDeviceOrientation = ImageUtils.getObjectOrientation(degrees, mLensFacing, mSensorOrientation);
    }

    /**
     * Returns null for null input, a missing size, a failed PROCESS or an
     * InvalidOperationException; only the last two also call onError. All setter commands run
     * before PROCESS, so the engine sees this capture's settings.
     */
    @Override
    protected ImageBuffer processPicture(ImageBuffer originBuffer, ExtraBundle extraBundle) {
        CLog.i(ARC_FACE_RESTORATION_V1_TAG, "processPicture E");
        if (originBuffer == null) {
            return null;
        }
        try {
            ImageInfo imageInfo = originBuffer.getImageInfo();
            Size pictureSize = imageInfo.getSize();
            if (pictureSize == null) {
                CLog.i(ARC_FACE_RESTORATION_V1_TAG, "processPicture X: failed because pictureSize is null");
                return null;
            }

            TotalCaptureResult totalCaptureResult = imageInfo.getCaptureResult();
            // A missing flip mode reads as 0. Only the low two bits count: a value of 2 gives (2 &
            // 3) != 0, so flipped is true, while 4 gives false.
            int value = Optional.ofNullable(SemCaptureResult.get(totalCaptureResult, SemCaptureResult.SCALER_FLIP_MODE)).orElse(0);
            CLog.d(ARC_FACE_RESTORATION_V1_TAG, "processPicture SemCaptureResult.SCALER_FLIP_MODE value=" + value);

            nativeCall(NATIVE_COMMAND_SET_ORIENTATION, mDeviceOrientation, (value & 0x03) != 0);

            // Each missing metadata entry defaults to 0 instead of failing on unboxing.
            int exposureValue = Optional.ofNullable(SemCaptureResult.get(totalCaptureResult, CaptureResult.SENSOR_SENSITIVITY)).orElse(0);
            int brightnessValue = Optional.ofNullable(SemCaptureResult.get(totalCaptureResult, SemCaptureResult.CONTROL_BRIGHTNESS_VALUE)).orElse(0);
            int shootingModeValue = Optional.ofNullable(SemCaptureResult.get(totalCaptureResult, SemCaptureResult.CONTROL_SHOOTING_MODE)).orElse(0);
            nativeCall(NATIVE_COMMAND_SET_PROPERTY_INFO, exposureValue, brightnessValue, shootingModeValue);

            // The raw dynamic-shot condition is mapped through PublicMetadata.getDsMode before it
            // is sent.
            int dsMode = PublicMetadata.getDsMode(Optional.ofNullable(SemCaptureResult.get(
                    totalCaptureResult, SemCaptureResult.CONTROL_DYNAMIC_SHOT_CONDITION)).orElse(0));
            nativeCall(NATIVE_COMMAND_SET_DS_MODE, dsMode);
            int cameraType = Optional.ofNullable(SemCaptureResult.get(totalCaptureResult, SemCaptureResult.CONTROL_CAMERA_TYPE)).orElse(0);
            nativeCall(NATIVE_COMMAND_SET_CAMERA_TYPE, cameraType);
            CLog.i(ARC_FACE_RESTORATION_V1_TAG, "processPicture iso = %d, bv = %d, shootingMode = %d, dsMode = 0x%X, cameraType = %d",
                    exposureValue, brightnessValue, shootingModeValue, dsMode, cameraType);

            ImageInfo.StrideInfo strideInfo = imageInfo.getStrideInfo();
            CLog.i(ARC_FACE_RESTORATION_V1_TAG, "processPicture rowStride = %d, heightSlice = %d", strideInfo.getRowStride(), strideInfo.getHeightSlice());
            // Boolean.TRUE.equals treats a null reply the same as false.
            if (!Boolean.TRUE.equals(nativeCall(NATIVE_COMMAND_PROCESS, originBuffer, strideInfo, pictureSize))) {
                CLog.e(ARC_FACE_RESTORATION_V1_TAG, "processPicture X: native process failed");
                mNodeCallback.onError(extraBundle);
                return null;
            }
            // Attaches whatever debug info the engine posted, which may be null. Clearing it
            // afterwards keeps it from being reused for the next picture.
            originBuffer.getImageInfo().setExtraDebugInfoApp4(mDebugInfo);
            mDebugInfo = null;
        } catch (InvalidOperationException e) {
            CLog.e(ARC_FACE_RESTORATION_V1_TAG, "processPicture X: fail - " + e);
            mNodeCallback.onError(extraBundle);
            return null;
        }

        CLog.i(ARC_FACE_RESTORATION_V1_TAG, "processPicture X");
        return originBuffer;
    }

    /**
     * The callback is registered before INIT so that debug info posted from then on is captured.
     * If INIT replies false, initialization is aborted by throwing before super.onInitialized
     * runs.
     */
    @Override
    protected void onInitialized(Map<NativeNode.Command<?>, Object[]> map) {
        setNativeCallback(mArcFaceRestorationDebugInfoNativeCallback);
        if (!nativeCall(NATIVE_COMMAND_INIT, mLensFacing)) {
            throw new InvalidOperationException("onInitialized fail - init lib fail");
        }
        CLog.i(ARC_FACE_RESTORATION_V1_TAG, "onInitialized");
        super.onInitialized(map);
    }

}
