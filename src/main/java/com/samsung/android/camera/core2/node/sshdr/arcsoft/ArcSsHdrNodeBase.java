/*
 * Merges a fixed number of frames into one single-shot HDR picture through a sequence of native
 * commands. processPicture runs once per frame. On the first frame it keeps the capture result,
 * builds an ExtraCaptureInfo, prepares the native session and sends face rectangles. On every
 * frame it sends WDR sensitivities, JPEG orientation and that frame's EV, runs a subclass hook,
 * and submits the image region. Only the call that reaches the maximum input count asks native
 * code for the merged buffer and returns it. Earlier calls return null. Native callbacks
 * registered at initialization forward progress and store debug info. Subclasses supply the init
 * command, which runs on initialization and again on reconfigure.
 */
package com.samsung.android.camera.core2.node.sshdr.arcsoft;

import android.graphics.Rect;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.container.ExtraCaptureInfo;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.NativeNode;
import com.samsung.android.camera.core2.node.sshdr.SsHdrNodeBase;
import com.samsung.android.camera.core2.util.BufferInfo;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.CalculationUtils;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * An {@link SsHdrNodeBase} class implementation for Arcsoft.
 */
public abstract class ArcSsHdrNodeBase extends SsHdrNodeBase {
    /**
     * Used for both entries of the WDR sensitivity array when the result lacks that key.
     */
    protected static final int DEFAULT_SENSOR_WDR_SENSITIVITY = 222;
    /**
     * These are fallback EVs indexed by frame: the first frame gets 0 and the second gets -2.
     */
    protected static final int[] DEFAULT_SENSOR_SSHDR_EV = new int[]{0, -2};
    /**
     * Filled by the debug info callback and attached to the merged output.
     */
    protected byte[] mDebugInfo = null;
    private boolean mAvailableFlipMode;
    /**
     * Receives progress and error reports for the bundle being processed.
     */
    protected final NodeCallback mNodeCallback;
    protected int mLensFacing;
    protected CamCapability mCamCapability;
    /**
     * Holds the first frame's capture result, which is attached to the merged output and then
     * cleared.
     */
    protected TotalCaptureResult mRepresentingCaptureResult;
    /**
     * Taken from the first frame's picture size and used as the merged output size.
     */
    protected Size mResultSize;
    /**
     * Reset to 0 on each first frame and published in the bundle with the result.
     */
    protected int mCaptureType;

    public ArcSsHdrNodeBase(int nodeId, CLog.Tag nodeTag, SsHdrInitParam initParam, NodeCallback callback) {
        super(nodeId, nodeTag, true);
        ConditionChecker.checkNotNull(nodeTag, "nodeTag");
        ConditionChecker.checkNotNull(callback, "callback");
        mAvailableFlipMode = initParam.camCapability.getSamsungScalerFlipAvailableModes().length > 1;
        mCamCapability = initParam.camCapability;
        mLensFacing = initParam.camCapability.getLensFacing();
        mNodeCallback = callback;
    }



    @Override
    public void reconfigure(Object initParam) {
        super.reconfigure(initParam);
        SsHdrInitParam sshdrInitParam = (SsHdrInitParam) initParam;
        CLog.i(getNodeTag(), "reconfigure - %s", sshdrInitParam);
        mAvailableFlipMode = sshdrInitParam.camCapability.getSamsungScalerFlipAvailableModes().length > 1;
        mCamCapability = sshdrInitParam.camCapability;
        mLensFacing = sshdrInitParam.camCapability.getLensFacing();

        nativeCallCommandInit();
    }

    protected static final NativeNode.Command<Void> NATIVE_COMMAND_INIT =
            new NativeNode.Command<Void>(100, Integer.class) {
            };

    /**
     * Receives the maximum input count, the result size and the first frame's extra info. Its
     * return value is not checked.
     */
    protected static final NativeNode.Command<Integer> NATIVE_COMMAND_PREPARE_CAPTURE =
            new NativeNode.Command<Integer>(101, Integer.class, Size.class, ExtraCaptureInfo.class) {
            };

    /**
     * A positive return value is treated as failure by processPicture.
     */
    protected static final NativeNode.Command<Integer> NATIVE_COMMAND_SET_INPUT_DATA =
            new NativeNode.Command<Integer>(102, BufferInfo.class, Rect.class) {
            };

    protected static final NativeNode.Command<Void> NATIVE_COMMAND_SET_FACE_INFO =
            new NativeNode.Command<Void>(103, (Class<?>)Rect[].class) {
            };

    protected static final NativeNode.Command<Void> NATIVE_COMMAND_SET_EXTRA_CAPTURE_INFO =
            new NativeNode.Command<Void>(104, int[].class, Integer.class, Integer.class) {
            };

    /**
     * Takes no arguments and returns the merged buffer, or null on failure.
     */
    protected static final NativeNode.Command<DirectBuffer> NATIVE_COMMAND_MAKE_SSHDR =
            new NativeNode.Command<DirectBuffer>(105) {
            };

    /**
     * Runs from onInitialized after the callbacks are registered, and again from reconfigure.
     */
    protected abstract void nativeCallCommandInit();

    protected void prepareCapture(int maxInputCount, Size resultSize, ExtraCaptureInfo extraInfo) {
        CLog.i(getNodeTag(), "prepareCapture");
        nativeCall(NATIVE_COMMAND_PREPARE_CAPTURE, maxInputCount, resultSize, extraInfo);
    }

    /**
     * This per-frame hook does nothing by default. It runs after the extra capture info and before
     * the input data is submitted.
     */
    protected void nativeCallSpecificCommand(CaptureResult captureResult) {}

    /**
     * Read by the progress callback, so reported progress belongs to the latest frame handed to
     * native code.
     */
    protected ExtraBundle mLastBundle;
    private final NativeNode.NativeCallback mArcSsHdrProgressNativeCallback = new NativeNode.NativeCallback<Integer,
            Void, Void>(1) {
        @Override
        public void onPostEventFromNative(Integer progressRate, Void arg2, Void arg3) {
            // Forwards the native progress rate together with the bundle stored by processPicture.
            mNodeCallback.onProgress(mLastBundle, progressRate);
        }
    };

    private final NativeNode.NativeCallback mArcLSsHdrDebugInfoNativeCallback = new NativeNode.NativeCallback<byte[], Void, Void>(2) {
        @Override
        public void onPostEventFromNative(byte[] debugInfo, Void arg1, Void arg2) {
            if (debugInfo != null) {
                CLog.i(getNodeTag(), "SsHdrDebugInfoNativeCallback: debugInfo size=" + debugInfo.length);
                // Copies the debug info into an array owned by this node. A null event clears any
                // earlier info.
                mDebugInfo = new byte[debugInfo.length];
                System.arraycopy(debugInfo, 0, mDebugInfo, 0, debugInfo.length);
            } else {
                CLog.i(getNodeTag(), "SsHdrDebugInfoNativeCallback: debugInfo is null.");
                mDebugInfo = null;
            }
        }
    };


    @Override
    public ImageBuffer processPicture(ImageBuffer inputBuffer, ExtraBundle extraBundle) {
        CLog.i(getNodeTag(), "processPicture E");
        // Declared outside the try block because the output stride decision after merging still
        // needs it.
        boolean useValidImageRegion;
        try {
            ImageInfo imageInfo = inputBuffer.getImageInfo();
            TotalCaptureResult captureResult = imageInfo.getCaptureResult();
            Rect validImageRegion = SemCaptureResult.get(captureResult, SemCaptureResult.SCALER_VALID_IMAGE_REGION);
            ImageInfo.StrideInfo strideInfo;
            // A missing or invalid region falls back to the whole picture and keeps the picture's
            // own stride.
            if (ImageUtils.isInvalidRect(validImageRegion)) {
                useValidImageRegion = false;
                CLog.i(getNodeTag(), "processPicture: Valid Image Region is null or invalid. so, it made by input picture size.");
                validImageRegion = new Rect(0, 0, imageInfo.getSize().getWidth(), imageInfo.getSize().getHeight());
                strideInfo = imageInfo.getStrideInfo();
            } else {
                // The region counts as a crop only when its size differs. For example, a 4000x3000
                // picture with a 4000x2250 region gives true and a stride built from 4000x2250.
                useValidImageRegion = imageInfo.getSize().getWidth() != validImageRegion.width() || imageInfo.getSize().getHeight() != validImageRegion.height();
                strideInfo = useValidImageRegion ? new ImageInfo.StrideInfo(new Size(validImageRegion.width(), validImageRegion.height())) : imageInfo.getStrideInfo();
            }

            // The buffer keeps the full picture size, while the stride may come from the cropped
            // region.
            BufferInfo input = new BufferInfo(inputBuffer, imageInfo.getSize(), strideInfo);
            CLog.i(getNodeTag(), "processPicture: Current Count=%d/%d, Picture Size=%s, Valid Image Region=%s, useValidImageRegion=%b",
                    getCurrentCount(), getMaxInputCount(), imageInfo.getSize(), validImageRegion, useValidImageRegion);
            // One-time setup runs only for the first frame of each set.
            if (getCurrentCount() == 1) {
                CLog.i(getNodeTag(), "processPicture: 1st capture");

                mRepresentingCaptureResult = captureResult;
                // For this set, the capability is replaced by the one carried in the first frame's
                // bundle.
                mCamCapability = extraBundle.get(ExtraBundle.INFO_CAMCAPABILITY);

                ExtraCaptureInfo extraInfo = new ExtraCaptureInfo();

                String runningPhysicalId = SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_RUNNING_PHYSICAL_ID);
                CLog.i(getNodeTag(), "processPicture: runningPhysicalId=%s", runningPhysicalId);
                extraInfo.cameraId = Optional.ofNullable(runningPhysicalId).orElse(mCamCapability.getCameraId());
                extraInfo.sensorName = Optional.ofNullable(mCamCapability.getSamsungSensorInfoSensorName(extraInfo.cameraId)).orElse("UNKNOWN");
                CLog.i(getNodeTag(), "processPicture: cameraId=%s, sensorName=%s", extraInfo.cameraId, extraInfo.sensorName);

                // The second entry of the scene detection array is used only when the array has
                // more than one entry.
                Optional.ofNullable(SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_SCENE_DETECTION_INFO))
                        .filter(sceneDetection -> sceneDetection.length > 1)
                        .ifPresent(sceneDetection -> extraInfo.sceneDetectionInfo = sceneDetection[1]);

                // This value is logged here and not sent anywhere.
                Integer dsExtraInfo = Optional.ofNullable(SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_DYNAMIC_SHOT_EXTRA_INFO)).orElse(0);
                CLog.i(getNodeTag(), "processPicture: dsExtraInfo=0x%X", dsExtraInfo);

                mCaptureType = 0;

                mResultSize = imageInfo.getSize();
                extraInfo.captureType = mCaptureType;

                ImageInfo.StrideInfo strideInfoTmp = imageInfo.getStrideInfo();
                extraInfo.rowStride = strideInfoTmp.getRowStride();
                extraInfo.heightSlice = strideInfoTmp.getHeightSlice();
                CLog.i(getNodeTag(), "processPicture: rowStride=%d, heightSlice=%d", extraInfo.rowStride, extraInfo.heightSlice);
                CLog.v(getNodeTag(), "processPicture: " + extraInfo);
                // The native session must be prepared before face info and any frame data are
                // sent.
                prepareCapture(getMaxInputCount(), mResultSize, extraInfo);

                Integer streamType = null;
                if (mCamCapability.getSamsungFeatureSensorCropAvailable()) {
                    streamType = SemCaptureResult.get(captureResult,
                            SemCaptureResult.SENSOR_STREAM_TYPE);
                }

                // Faces are mapped to the valid region's size, not to the full picture.
                setFaceInfo(captureResult, new Size(validImageRegion.width(), validImageRegion.height()), mCamCapability.getSensorInfoActiveArraySize(streamType));
            }

            int[] wdrSensitivities = Optional.ofNullable(SemCaptureResult.get(captureResult, SemCaptureResult.SENSOR_WDR_SENSITIVITY))
                    .orElse(new int[]{DEFAULT_SENSOR_WDR_SENSITIVITY, DEFAULT_SENSOR_WDR_SENSITIVITY});
            Integer jpegOrientation = SemCaptureResult.get(captureResult, CaptureResult.JPEG_ORIENTATION);
            // The EV is chosen by frame position, so the second frame uses evs[1], or -2 when the
            // key is absent.
            Integer sensorSshdrEv = Optional.ofNullable(SemCaptureResult.get(captureResult, SemCaptureResult.SENSOR_SSHDR_EV))
                    .map(evs -> evs[getCurrentCount() - 1])
                    .orElseGet(() -> DEFAULT_SENSOR_SSHDR_EV[getCurrentCount() - 1]);
            nativeCall(NATIVE_COMMAND_SET_EXTRA_CAPTURE_INFO, wdrSensitivities, jpegOrientation, sensorSshdrEv);

            nativeCallSpecificCommand(captureResult);

            // Stored before submitting input, so progress events raised during the call carry this
            // frame's bundle.
            mLastBundle = extraBundle;
            int result = nativeCall(NATIVE_COMMAND_SET_INPUT_DATA, input, validImageRegion);
            // Zero or negative results continue; any positive result aborts this frame with an
            // error report.
            if (result > 0) {
                CLog.e(getNodeTag(), "processPicture X: failed to set input data");
                mNodeCallback.onError(extraBundle);
                return null;
            }
        } catch (InvalidOperationException e) {
            CLog.e(getNodeTag(), "processPicture X: fail - " + e);
            mNodeCallback.onError(extraBundle);
            return null;
        }

        // Merging starts only on the frame that fills the input count.
        if (isMaxInputCount()) {
            TotalCaptureResult totalCaptureResult = mRepresentingCaptureResult;
            // Cleared so the next set starts without the previous frame's result.
            mRepresentingCaptureResult = null;

            DirectBuffer outputBuffer = nativeCall(NATIVE_COMMAND_MAKE_SSHDR);
            if (outputBuffer == null) {
                CLog.e(getNodeTag(), "processPicture X: failed to make hdr");
                mNodeCallback.onError(extraBundle);
                return null;
            }
            // The output info copies the last frame's info and then takes the first frame's size.
            ImageInfo outputImageInfo = new ImageInfo(inputBuffer.getImageInfo());
            outputImageInfo.setSize(mResultSize);
            // The stride is rebuilt from the result size only for capture type 2 with a cropped
            // region; otherwise the copied stride stays.
            if (mCaptureType == 2 && useValidImageRegion) {
                outputImageInfo.setStrideInfo(new ImageInfo.StrideInfo(mResultSize));
            }

            // The capture type is published in the bundle for later stages.
            extraBundle.put(ExtraBundle.INFO_CAPTURE_TYPE, mCaptureType);
            CLog.i(getNodeTag(), "processPicture: CaptureType %d, ResultSize %s, StrideInfo %s", mCaptureType, mResultSize.toString(), outputImageInfo.getStrideInfo().toString());

            ImageBuffer output = ImageBuffer.wrap(outputBuffer, outputImageInfo);
            // The merged picture carries the first frame's capture result rather than the last
            // one's.
            output.getImageInfo().setCaptureResult(totalCaptureResult);
            output.getImageInfo().setExtraDebugInfoApp4(mDebugInfo);
            CLog.i(getNodeTag(), "processPicture X");
            return output;
        }

        CLog.i(getNodeTag(), "processPicture X");
        // Intermediate frames produce no output buffer.
        return null;
    }

    public void setFaceInfo(TotalCaptureResult captureResult, Size imageSize, Rect sensorArraySize) {
        CLog.i(getNodeTag(), "setFaceInfo");
        final Face[] realFaces = SemCaptureResult.get(captureResult, CaptureResult.STATISTICS_FACES);
        // Without face statistics no face command is sent for this set.
        if (realFaces == null) {
            CLog.w(getNodeTag(), "setFaceInfo: faces is null");
            return;
        }

        // Treats the picture as horizontally flipped only when flip modes are available and the
        // result reports mode 1.
        boolean isHorizontalFlipped = mAvailableFlipMode && Objects.equals(SemCaptureResult.get(captureResult, SemCaptureResult.SCALER_FLIP_MODE), 1);

        Rect[] targetFaces = new Rect[realFaces.length];
        // The vendor crop region is preferred, and the standard crop region is the fallback.
        Rect crop = Optional.ofNullable(SemCaptureResult.get(captureResult, SemCaptureResult.SCALER_CROP_REGION)).orElseGet(() -> SemCaptureResult.get(captureResult, CaptureResult.SCALER_CROP_REGION));
        CLog.i(getNodeTag(), "setFaceInfo: face num=" + realFaces.length);
        for (int i = 0; i < realFaces.length; i++) {
            targetFaces[i] = realFaces[i].getBounds();
            if (isHorizontalFlipped)
                CalculationUtils.convertRectToHorizontalFlippedRect(targetFaces[i], new Size(sensorArraySize.width(), sensorArraySize.height()));
            CalculationUtils.convertRectActiveArrayBaseToImageBase(targetFaces[i], imageSize, sensorArraySize, crop);
        }

        // Sends all converted face rectangles in a single native call.
        nativeCall(NATIVE_COMMAND_SET_FACE_INFO, (Object[])targetFaces);
    }

    @Override
    protected void onInitialized(Map<NativeNode.Command<?>, Object[]> builtInCommandList) {
        // Both callbacks are registered before the init command, so native events raised during
        // init can reach them.
        setNativeCallback(mArcSsHdrProgressNativeCallback);
        setNativeCallback(mArcLSsHdrDebugInfoNativeCallback);
        nativeCallCommandInit();
        super.onInitialized(builtInCommandList);
    }
}
