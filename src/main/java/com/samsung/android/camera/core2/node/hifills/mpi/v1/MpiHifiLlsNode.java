/*
 * Feeds a burst of frames to a native multi-frame merge and returns the merged image once the last
 * frame arrives. The constructor and reconfigure take the lens facing and flip support from the
 * capability. onInitialized registers the progress and debug-info native callbacks and then sends
 * the init command. On the first frame, processPicture picks the capture type and result size,
 * prepares the native side and sends capture metadata; on every frame it sends face boxes and the
 * pixel data. When the input count reaches its maximum, it asks for the merged buffer and wraps it
 * with the latest metadata; any native failure calls onError and yields null.
 */
package com.samsung.android.camera.core2.node.hifills.mpi.v1;

import android.graphics.Rect;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.container.ExtraCaptureInfo;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.NativeNode;
import com.samsung.android.camera.core2.node.hifills.HifiLlsNodeBase;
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

public class MpiHifiLlsNode extends HifiLlsNodeBase {
    /**
     * Fallbacks used for both array slots when the WDR exposure time or WDR sensitivity result is
     * absent.
     */
    private static final long DEFAULT_SENSOR_WDR_EXPOSURE_TIME = 9999999L;
    private static final int DEFAULT_SENSOR_WDR_SENSITIVITY = 99;
    private static final CLog.Tag MPI_HIFILLS_V1_TAG = new CLog.Tag("V1/" + MpiHifiLlsNode.class.getSimpleName());
    /**
     * Each command pairs a native command id with the argument types it sends; the generic
     * parameter is the type nativeCall returns for it.
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_INIT =
            new NativeNode.Command<Void>(100, Integer.class) {};
    private static final NativeNode.Command<Integer> NATIVE_COMMAND_PREPARE_CAPTURE =
            new NativeNode.Command<Integer>(101, Integer.class, Integer.class, Size.class) {};
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_EXTRA_CAPTURE_INFO =
            new NativeNode.Command<Void>(102, ExtraCaptureInfo.class) {};
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_FACE_INFO = new NativeNode.Command<Void>(103,
            Rect[].class, Rect.class, Rect.class) {};
    private static final NativeNode.Command<Integer> NATIVE_COMMAND_SET_INPUT_DATA =
            new NativeNode.Command<Integer>(104, DirectBuffer.class, Rect.class) {};
    private static final NativeNode.Command<DirectBuffer> NATIVE_COMMAND_MAKE_HIFILLS =
            new NativeNode.Command<DirectBuffer>(105) {};
    private byte[] mDebugInfo = null;
    /**
     * Forwards native progress events to the node callback, tagged with mLastBundle, which
     * processPicture sets just before it sends each frame's input data.
     */
    private final NativeNode.NativeCallback mMpiHifiProgressNativeCallback =
            new NativeNode.NativeCallback<Integer, Void, Void>(1) {
        @Override
        public void onPostEventFromNative(Integer progress, Void aVoid, Void aVoid2) {
            mNodeCallback.onProgress(mLastBundle, progress);
        }
    };
    /**
     * Keeps its own copy of the native array for use when the result is built; a null report
     * clears any earlier debug info, so the result then carries null.
     */
    private final NativeNode.NativeCallback mMpiHifiDebugInfoNativeCallback =
            new NativeNode.NativeCallback<byte[], Void, Void>(2) {
        @Override
        public void onPostEventFromNative(byte[] data, Void aVoid, Void aVoid2) {
            if (data != null) {
                CLog.i(MPI_HIFILLS_V1_TAG, "HifiDebugInfoNativeCallback: debugInfo size=" + data.length);
                mDebugInfo = new byte[data.length];
                System.arraycopy(data, 0, mDebugInfo, 0, data.length);
            } else {
                CLog.i(MPI_HIFILLS_V1_TAG, "HifiDebugInfoNativeCallback: debugInfo is null.");
                mDebugInfo = null;
            }
        }
    };
    /**
     * True only when the capability lists more than one scaler flip mode; setFaceInfo checks it
     * before reading the result's flip mode.
     */
    private boolean mAvailableFlipMode;
    /**
     * 0 when the valid region fills the frame, 1 when it is smaller, 2 for single bokeh. It is set
     * on the first frame and read when the merged result is built.
     */
    private int mCaptureType;
    private CamCapability mCamCapability;
    private final NodeCallback mNodeCallback;
    private int mLensFacing;
    /**
     * Size of the merged output: the full frame, or the valid region for capture type 2.
     */
    private Size mResultSize;
    private ExtraBundle mLastBundle;

    /**
     * Only the callback is null-checked; a null initParam or capability throws on the first
     * dereference. The native init command is not sent here but in onInitialized.
     */
    public MpiHifiLlsNode(HifiLlsInitParam initParam, NodeCallback cb) {
        super(1700100, MPI_HIFILLS_V1_TAG, true);

        ConditionChecker.checkNotNull(cb, "callback");
        mAvailableFlipMode = initParam.camCapability
                .getSamsungScalerFlipAvailableModes().length > 1;
        mCamCapability = initParam.camCapability;
        mLensFacing = initParam.camCapability.getLensFacing();
        mNodeCallback = cb;
    }

    /**
     * The cast requires a HifiLlsInitParam. The same fields as in the constructor are re-read, and
     * init is re-sent with the new lens facing.
     */
    @Override
    public void reconfigure(Object initParam) {
        super.reconfigure(initParam);
        HifiLlsInitParam param = (HifiLlsInitParam) initParam;
        CLog.i(MPI_HIFILLS_V1_TAG, "reconfigure - %s", param);
        mAvailableFlipMode = param.camCapability
                .getSamsungScalerFlipAvailableModes().length > 1;
        mCamCapability = param.camCapability;
        mLensFacing = param.camCapability.getLensFacing();
        nativeCall(NATIVE_COMMAND_INIT, mLensFacing);
    }

    /**
     * Returns the native status; processPicture treats any value other than 0 as failure.
     */
    private int prepareCapture(int maxInputNum, int dynamicShotMode, Size captureSize) {
        CLog.i(MPI_HIFILLS_V1_TAG, "prepareCapture: maxInputNum=" + maxInputNum
                + ", dynamicConditionMode=" + dynamicShotMode);
        int dynamicConditionMode = 0;

        // Translate the dynamic shot mode into the native condition mode; unsupported modes use 0
        switch (dynamicShotMode) {
            // These three modes keep condition mode 0 without logging the warning that the default
            // case logs.
            case PublicMetadata.CONTROL_DS_MODE_HIFI_PICK:
            case PublicMetadata.CONTROL_DS_MODE_HIFI_MERGE_OIS:
            case PublicMetadata.CONTROL_DS_MODE_HIFI_MERGE_ZSL:
                break;
            case PublicMetadata.CONTROL_DS_MODE_HIFI_MERGE_DEBLUR:
                dynamicConditionMode = 11;
                break;
            case PublicMetadata.CONTROL_DS_MODE_HIFI_MERGE_SR:
                dynamicConditionMode = 3;
                break;
            case PublicMetadata.CONTROL_DS_MODE_HIFI_MERGE_FLASH:
                dynamicConditionMode = 15;
                break;
            default:
                CLog.w(MPI_HIFILLS_V1_TAG, "[WARNING] prepareCapture: dynamicConditionMode(" + dynamicShotMode +
                        ") is not supported.");
                break;
        }
        return nativeCall(NATIVE_COMMAND_PREPARE_CAPTURE, maxInputNum, dynamicConditionMode, captureSize);
    }

    /**
     * When the result has no face list, this returns without sending any face info for the frame.
     */
    public void setFaceInfo(Rect activeArraySize, TotalCaptureResult result) {
        CLog.i(MPI_HIFILLS_V1_TAG, "setFaceInfo");
        Face[] faces = SemCaptureResult.get(result, CaptureResult.STATISTICS_FACES);

        if (faces == null) {
            CLog.w(MPI_HIFILLS_V1_TAG, "setFaceInfo: faces is null");
            return;
        }

        // Objects.equals treats a missing flip-mode result as not flipped, so a null value needs
        // no separate check.
        boolean isFlipMode = mAvailableFlipMode && Objects.equals(SemCaptureResult.get(
                result, SemCaptureResult.SCALER_FLIP_MODE),
                Integer.valueOf(1));

        CLog.i(MPI_HIFILLS_V1_TAG, "setFaceInfo: face num=" + faces.length);
        Rect[] fdArray = new Rect[faces.length];

        for (int i = 0; i < fdArray.length; i++) {
            fdArray[i] = faces[i].getBounds();

            // The return value is not used, so the conversion acts on the rect it is given, with
            // the active array as the frame size.
            if (isFlipMode) {
                CalculationUtils.convertRectToHorizontalFlippedRect(fdArray[i],
                        new Size(activeArraySize.width(), activeArraySize.height()));
            }
        }

        // The vendor crop region is preferred and the standard key is used as fallback; orElse
        // reads the fallback even when the vendor value exists, and the result is null if both are
        // missing.
        Rect cropRegion = Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.SCALER_CROP_REGION))
                .orElse(SemCaptureResult.get(result, CaptureResult.SCALER_CROP_REGION));
        nativeCall(NATIVE_COMMAND_SET_FACE_INFO, fdArray, cropRegion, activeArraySize);
    }

    /**
     * Returns null for every frame before the last and on any failure; only the frame that reaches
     * the maximum count yields an image.
     */
    @Override
    public ImageBuffer processPicture(ImageBuffer picture, ExtraBundle bundle) {
        CLog.i(MPI_HIFILLS_V1_TAG, "processPicture E");
        TotalCaptureResult totalCaptureResult;

        try {
            ImageInfo imageInfo = picture.getImageInfo();
            totalCaptureResult = imageInfo.getCaptureResult();

            // The stream type is looked up only when sensor crop is supported, otherwise null is
            // passed to the active-array lookup.
            Integer sensorStreamType = mCamCapability.getSamsungFeatureSensorCropAvailable() ?
                    SemCaptureResult.get(totalCaptureResult, SemCaptureResult.SENSOR_STREAM_TYPE) :
                    null;
            Rect sensorInfoActiveArraySize = mCamCapability.getSensorInfoActiveArraySize(sensorStreamType);
            Rect validImageRegion =
                    SemCaptureResult.get(totalCaptureResult, SemCaptureResult.SCALER_VALID_IMAGE_REGION);

            // For example, a 4000x3000 picture with no usable region gets Rect(0, 0, 4000, 3000),
            // so it counts as full-frame below.
            if (ImageUtils.isInvalidRect(validImageRegion)) {
                CLog.i(MPI_HIFILLS_V1_TAG, "processPicture: " + "Valid Image Region is null or invalid. so, it " +
                        "made by input picture size.");
                validImageRegion = new Rect(0, 0, imageInfo.getSize().getWidth(), imageInfo.getSize().getHeight());
            }

            CLog.i(MPI_HIFILLS_V1_TAG, "processPicture: Current Count=%d/%d, Picture Size=%s, Valid Image Region=%s",
                    getCurrentCount(), getMaxInputCount(), imageInfo.getSize(), validImageRegion);

            // Per-burst setup runs only on the frame where the count is 1; later frames reuse
            // mCaptureType, mResultSize and the capability chosen here.
            if (getCurrentCount() == 1) {
                // For this burst, the capability from the bundle replaces the one given at
                // construction or reconfigure.
                mCamCapability = bundle.get(ExtraBundle.INFO_CAMCAPABILITY);

                ExtraCaptureInfo eci = new ExtraCaptureInfo();

                // For example, a 4000x2250 valid region inside a 4000x3000 frame gives type 1,
                // while a 4000x3000 region gives type 0.
                if (validImageRegion.width() == imageInfo.getSize().getWidth() &&
                        validImageRegion.height() == imageInfo.getSize().getHeight()) {
                    mCaptureType = 0;
                } else {
                    mCaptureType = 1;
                }

                int dsExtraInfo = Optional.ofNullable(SemCaptureResult.get(totalCaptureResult,
                        SemCaptureResult.CONTROL_DYNAMIC_SHOT_EXTRA_INFO)).orElse(0);
                CLog.i(MPI_HIFILLS_V1_TAG, "processPicture: dsExtraInfo=0x%X", dsExtraInfo);

                // Single bokeh overrides the type to 2 and shrinks the output to the valid region,
                // so the 4000x2250 case above yields a 4000x2250 result.
                if (PublicMetadata.getDsExtraInfoNeedSingleBokeh(dsExtraInfo)) {
                    mResultSize = new Size(validImageRegion.width(), validImageRegion.height());
                    mCaptureType = 2;
                } else {
                    mResultSize = imageInfo.getSize();
                }

                eci.captureType = mCaptureType;

                // The native side is prepared for the full burst count and the chosen output size
                // before any input data is sent.
                int result = prepareCapture(getMaxInputCount(),
                        PublicMetadata.getDsMode(SemCaptureResult.get(totalCaptureResult,
                                SemCaptureResult.CONTROL_DYNAMIC_SHOT_HINT)),
                        mResultSize);

                if (result != 0) {
                    CLog.e(MPI_HIFILLS_V1_TAG, "processPicture X: failed to prepare capture");
                    mNodeCallback.onError(bundle);
                    return null;
                }

                // Each missing metadata value gets a fixed default, so the capture info is sent
                // even when the result lacks these keys.
                eci.hdrMode = Optional.ofNullable(SemCaptureResult.get(totalCaptureResult,
                        SemCaptureResult.CONTROL_LIVE_HDR_MODE)).orElse(0);
                eci.iso = Optional.ofNullable(SemCaptureResult.get(totalCaptureResult,
                        SemCaptureResult.SENSOR_WDR_SENSITIVITY)).orElse(new int[]{DEFAULT_SENSOR_WDR_SENSITIVITY,
                        DEFAULT_SENSOR_WDR_SENSITIVITY});
                eci.brightnessValue = Optional.ofNullable(SemCaptureResult.get(totalCaptureResult,
                        SemCaptureResult.CONTROL_BRIGHTNESS_VALUE)).orElse(0);
                // Exposure time has no default; the field keeps whatever ExtraCaptureInfo starts
                // with when the key is absent.
                Optional.ofNullable(SemCaptureResult.get(totalCaptureResult,
                        CaptureResult.SENSOR_EXPOSURE_TIME)).ifPresent(v -> eci.exposureTime = v.intValue());
                eci.shutterSpeed = Optional.ofNullable(SemCaptureResult.get(totalCaptureResult,
                        SemCaptureResult.SENSOR_WDR_EXPOSURE_TIME)).orElse(new long[]{DEFAULT_SENSOR_WDR_EXPOSURE_TIME,
                        DEFAULT_SENSOR_WDR_EXPOSURE_TIME});
                // The zoom ratio is the active array width over the crop width, e.g. 4000 / 2000 =
                // 2.0. It is 1.0 when neither crop region key is present.
                eci.zoomRatio = Optional.ofNullable(Optional.ofNullable(SemCaptureResult.get(totalCaptureResult,
                        SemCaptureResult.SCALER_CROP_REGION)).orElse(SemCaptureResult.get(totalCaptureResult,
                        CaptureResult.SCALER_CROP_REGION))).map(cropRegion -> (float) sensorInfoActiveArraySize
                        .width() / cropRegion.width()).orElse(1.0f);
                eci.sensorGyroState = Optional.ofNullable(SemCaptureResult.get(totalCaptureResult,
                        SemCaptureResult.SENSOR_GYRO_STATE)).orElse(-1);
                eci.noiseIndex = Optional.ofNullable(SemCaptureResult.get(totalCaptureResult,
                        SemCaptureResult.CONTROL_NOISE_INDEX)).orElse(-1.f);

                String runningPhysicalId = SemCaptureResult.get(totalCaptureResult,
                        SemCaptureResult.CONTROL_RUNNING_PHYSICAL_ID);
                CLog.i(MPI_HIFILLS_V1_TAG, "processPicture: runningPhysicalId=%s", runningPhysicalId);
                // The running physical id is preferred over the logical camera id; the sensor name
                // lookup then uses whichever id was chosen.
                eci.cameraId = Optional.ofNullable(runningPhysicalId).orElse(mCamCapability.getCameraId());
                eci.sensorName = Optional.ofNullable(mCamCapability.getSamsungSensorInfoSensorName(eci.cameraId))
                        .orElse("UNKNOWN");

                CLog.i(MPI_HIFILLS_V1_TAG, "processPicture: cameraId=%s, sensorName=%s", eci.cameraId, eci
                        .sensorName);

                // Stride and slice height come from the first frame only and are sent once with
                // the rest of the capture info.
                ImageInfo.StrideInfo si = imageInfo.getStrideInfo();
                eci.rowStride = si.getRowStride();
                eci.heightSlice = si.getHeightSlice();

                CLog.i(MPI_HIFILLS_V1_TAG, "processPicture: rowStride=%d, heightSlice=%d", eci.rowStride, eci
                        .heightSlice);
                CLog.v(MPI_HIFILLS_V1_TAG, "processPicture: " + eci);
                nativeCall(NATIVE_COMMAND_SET_EXTRA_CAPTURE_INFO, eci);
            }

            // Face info is sent for every frame, before that frame's pixel data.
            setFaceInfo(sensorInfoActiveArraySize, totalCaptureResult);
            // Set before the input call so progress events raised while this frame is being
            // consumed report this frame's bundle.
            mLastBundle = bundle;

            int result = nativeCall(NATIVE_COMMAND_SET_INPUT_DATA, picture, validImageRegion);

            if (result != 0) {
                CLog.e(MPI_HIFILLS_V1_TAG, "processPicture X: failed to set input data");
                mNodeCallback.onError(bundle);
                return null;
            }
        } catch (InvalidOperationException e) {
            CLog.e(MPI_HIFILLS_V1_TAG, "processPicture X: fail - " + e);
            mNodeCallback.onError(bundle);
            return null;
        }

        // Checked only after the current frame's input was accepted, so the merge is requested
        // exactly when the last frame has gone in.
        if (isMaxInputCount()) {
            DirectBuffer buffer = nativeCall(NATIVE_COMMAND_MAKE_HIFILLS);

            if (buffer == null) {
                CLog.e(MPI_HIFILLS_V1_TAG, "processPicture X: failed to make hifi lls");
                mNodeCallback.onError(bundle);
                return null;
            }

            // Starts from a copy of the last picture's info and sets the result size; only type 2
            // gets stride info recomputed, because its size differs from the input frame.
            ImageInfo imageInfo = new ImageInfo(picture.getImageInfo());
            imageInfo.setSize(mResultSize);
            if (mCaptureType == 2) {
                imageInfo.setStrideInfo(new ImageInfo.StrideInfo(mResultSize));
            }
            // Downstream readers of the bundle see the capture type used for this merge.
            bundle.put(ExtraBundle.INFO_CAPTURE_TYPE, mCaptureType);

            CLog.i(MPI_HIFILLS_V1_TAG, "processPicture: CaptureType %d, ResultSize %s, StrideInfo %s",
                    mCaptureType, mResultSize.toString(), imageInfo.getStrideInfo().toString());

            ImageBuffer resultBuffer = ImageBuffer.wrap(buffer, imageInfo);
            // The merged image carries the last frame's capture result and whatever debug info
            // native code last reported.
            resultBuffer.getImageInfo().setCaptureResult(totalCaptureResult);
            resultBuffer.getImageInfo().setExtraDebugInfoApp4(mDebugInfo);

            CLog.i(MPI_HIFILLS_V1_TAG, "processPicture X");
            return resultBuffer;
        }

        CLog.i(MPI_HIFILLS_V1_TAG, "processPicture X");
        return null;
    }

    /**
     * Both callbacks are registered before the init command, so any event posted from native code
     * during init already has a handler; the superclass step runs last.
     */
    @Override
    protected void onInitialized(Map<NativeNode.Command<?>, Object[]> initParams) {
        setNativeCallback(mMpiHifiProgressNativeCallback);
        setNativeCallback(mMpiHifiDebugInfoNativeCallback);
        nativeCall(NATIVE_COMMAND_INIT, mLensFacing);
        super.onInitialized(initParams);
    }
}
