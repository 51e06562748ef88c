/*
 * Runs restoration on captured frames through a native node, choosing a path by the restoration
 * type given at construction. In the multi-raw path the first frame of a burst (re)allocates a
 * shared NV21-sized output buffer and sends flip, reference EV and prepare commands. Every frame
 * then has its capture metadata packed into an ExtraCaptureInfo and is handed to native code with
 * that same output buffer. Only after the last frame is the buffer wrapped as a YUV_420_888 image.
 * The single-YUV path processes one frame into a buffer sized like the input. Native progress
 * events are forwarded to the node callback together with the bundle of the latest frame.
 */
package com.samsung.android.camera.core2.node.udc.samsung.v1;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.ColorSpaceTransform;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.RggbChannelVector;
import android.util.Rational;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.container.ExtraCaptureInfo;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.NativeNode;
import com.samsung.android.camera.core2.node.udc.samsung.SecUdcNodeBase;
import com.samsung.android.camera.core2.util.BufferInfo;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;

public class SecUdcNode extends SecUdcNodeBase {
    private static final CLog.Tag SEC_UDC_V1_TAG = new CLog.Tag("V1/" + SecUdcNode.class.getSimpleName());
    /**
     * Number of elements in a 3x3 colour correction matrix, copied row-major from
     * ColorSpaceTransform.
     */
    private static final int DEFAULT_CCM_LENGTH = 9;
    /**
     * Fallback values that fill both entries of the two-element WDR exposure and sensitivity
     * arrays when the capture result lacks them.
     */
    private static final long DEFAULT_SENSOR_WDR_EXPOSURE_TIME = 9999999L;
    private static final int DEFAULT_SENSOR_WDR_SENSITIVITY = 99;

    /**
     * Each command pairs an integer id with the argument types nativeCall must receive, in this
     * order; the two process commands return a Boolean success flag.
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_INIT
            = new NativeNode.Command<Void>(100, Integer.class, Integer.class) {
    };
    private static final NativeNode.Command<Void> NATIVE_COMMAND_PREPARE_CAPTURE
            = new NativeNode.Command<Void>(101,
            Integer.class, Size[].class, Boolean.class) {
    };
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_BAYER_TYPE
            = new NativeNode.Command<Void>(103,
            Integer.class) {
    };
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_EXTRA_INFO
            = new NativeNode.Command<Void>(104,
            Face[].class, Integer.class, Integer.class) {
    };
    private static final NativeNode.Command<Boolean> NATIVE_COMMAND_PROCESS_MULTI_RAW_UDC
            = new NativeNode.Command<Boolean>(105,
            DirectBuffer.class, ExtraCaptureInfo.class, DirectBuffer.class) {
    };
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_FLIP_MODE
            = new NativeNode.Command<Void>(106, Integer.class) {
    };
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_REFERENCE_EV
            = new NativeNode.Command<Void>(107, Integer.class) {
    };
    private static final NativeNode.Command<byte[]> NATIVE_COMMAND_GET_DEBUG_INFO
            = new NativeNode.Command<byte[]>(108) {
    };
    private static final NativeNode.Command<Boolean> NATIVE_COMMAND_PROCESS_SINGLE_YUV_UDC
            = new NativeNode.Command<Boolean>(109,
            BufferInfo.class, DirectBuffer.class) {
    };
    private final NodeCallback mNodeCallback;
    /**
     * Forwards native progress with mLastBundle, which stays null until the first multi-raw frame
     * has finished metadata collection.
     */
    private final NativeNode.NativeCallback mSecUdcProgressNativeCallback
            = new NativeNode.NativeCallback<Integer, Void, Void>(2) {
        @Override
        public void onPostEventFromNative(Integer progress, Void extraInt, Void arg2) {
            mNodeCallback.onProgress(mLastBundle, progress);
        }
    };
    /**
     * True when the capability reports more than one scaler flip mode; only then is the flip mode
     * sent to native code.
     */
    private boolean mAvailableFlipMode;
    private ExtraBundle mLastBundle;
    private CamCapability mCamCapability;
    private int mLensFacing;
    private RestorationType mRestorationType;
    /**
     * Output buffer shared by every frame of a burst and reused across captures; it is released
     * and reallocated when the needed size changes, and released on deinitialize.
     */
    private DirectBuffer mOutputBuffer;
    /**
     * Output size for the current burst, taken from the bundle on the first frame or else from
     * that frame's size.
     */
    private Size mResultCaptureSize;
    /**
     * Size mOutputBuffer was last allocated for, compared against mResultCaptureSize to decide
     * reallocation.
     */
    private Size mOutputBufferSize;

    /**
     * The callback must be non-null, and secUdcInitParam and its capability are read at once, so
     * they must be non-null too.
     */
    public SecUdcNode(SecUdcInitParam secUdcInitParam, NodeCallback callback) {
        super(4100100, SEC_UDC_V1_TAG, true);

        ConditionChecker.checkNotNull(callback, "callback");
        mCamCapability = secUdcInitParam.camCapability;
        mRestorationType = secUdcInitParam.restorationType;
        mLensFacing = mCamCapability.getLensFacing();
        mAvailableFlipMode = mCamCapability.getSamsungScalerFlipAvailableModes().length > 1;

        mNodeCallback = callback;
    }

    @Override
    protected ImageBuffer processPicture(ImageBuffer image, ExtraBundle bundle) {
        ImageBuffer outBuffer = null;
        if (image == null) {
            CLog.e(SEC_UDC_V1_TAG, "fail - picture is null");
            mNodeCallback.onError(bundle);
            return outBuffer;
        }

        CLog.i(SEC_UDC_V1_TAG, "processPicture E");

        switch (mRestorationType) {
            case MULTI_RAW_FRAME_RESTORATION_TYPE_1:
                outBuffer = processPictureMultiRaw(image, bundle);
                break;
            case SINGLE_YUV_FRAME_RESTORATION_TYPE_1:
                outBuffer = processPictureSingleYuv(image, bundle);
                break;
            default:
                CLog.e(SEC_UDC_V1_TAG, "processPicture - unsupported restorationType :" + mRestorationType.name());
        }

        CLog.i(SEC_UDC_V1_TAG, "processPicture X");
        return outBuffer;
    }

    /**
     * Returns null for every frame before the last of the burst, and also on any failure after
     * calling onError. On the last frame it returns the wrapped output buffer.
     */
    private ImageBuffer processPictureMultiRaw(ImageBuffer image, ExtraBundle bundle) {
        ImageInfo info = image.getImageInfo();
        TotalCaptureResult result = info.getCaptureResult();
        ExtraCaptureInfo extraCaptureInfo = new ExtraCaptureInfo();

        try {
            CLog.i(SEC_UDC_V1_TAG, "processPictureMultiRaw E : Current Count = %d/%d, Picture Size = %s",
                    getCurrentCount(), getMaxInputCount(), info.getSize());

            // Burst-wide setup runs only on the first frame, so the buffer, flip mode, reference
            // EV and prepare command are fixed for the whole burst.
            if (getCurrentCount() == 1) {
                mResultCaptureSize = Optional.ofNullable(bundle.get(ExtraBundle.INFO_RESULT_CAPTURE_SIZE))
                        .orElse(info.getSize());

                CLog.i(SEC_UDC_V1_TAG, "processPictureMultiRaw : 1st capture");

                if (mOutputBuffer == null || mOutputBufferSize != mResultCaptureSize) {
                    if (mOutputBuffer != null) {
                        mOutputBuffer.release();
                    }

                    mOutputBuffer = DirectBuffer.allocate(ImageUtils.getNV21BufferSize(mResultCaptureSize));

                    CLog.i(SEC_UDC_V1_TAG, "processPictureMultiRaw allocated(" + mResultCaptureSize + ") : " + mOutputBuffer.capacity());
                    mOutputBufferSize = mResultCaptureSize;
                }

                mOutputBuffer.clear();

                // Flip mode is sent only when the capability offers a choice and the result
                // carries a value.
                if (mAvailableFlipMode) {
                    Integer flipMode = SemCaptureResult.get(result, SemCaptureResult.SCALER_FLIP_MODE);
                    Optional.ofNullable(flipMode)
                            .ifPresent(f -> nativeCall(NATIVE_COMMAND_SET_FLIP_MODE, f));
                }


                Optional.ofNullable(bundle.get(ExtraBundle.CONTROL_PREVIEW_SENSOR_CAPTURE_EV))
                        .ifPresent(f -> nativeCall(NATIVE_COMMAND_SET_REFERENCE_EV, f));

                int dsMode = PublicMetadata.getDsMode(
                        SemCaptureResult.get(result, SemCaptureResult.CONTROL_DYNAMIC_SHOT_HINT));

                CLog.i(SEC_UDC_V1_TAG, "dsMode = 0x%X ", dsMode);

                // Tells native code the number of frames to expect, the input and output sizes,
                // and whether the dynamic-shot mode is the UDC raw HDR merge mode.
                nativeCall(NATIVE_COMMAND_PREPARE_CAPTURE, getMaxInputCount(),
                        new Size[]{info.getSize(), mResultCaptureSize},
                        dsMode == PublicMetadata.CONTROL_DS_MODE_UDC_RAW_HDR_MERGE);
            }

            // The stream type is read only when sensor crop is available; otherwise null is passed
            // when looking up the active array size.
            Integer typeInteger = mCamCapability.getSamsungFeatureSensorCropAvailable() ?
                    SemCaptureResult.get(result, SemCaptureResult.SENSOR_STREAM_TYPE) : null;
            Rect sensorSize = mCamCapability.getSensorInfoActiveArraySize(typeInteger);

            String runningPhysicalCameraId = SemCaptureResult.get(result, SemCaptureResult.CONTROL_RUNNING_PHYSICAL_ID);

            CLog.i(SEC_UDC_V1_TAG, "running physical Id  : " + runningPhysicalCameraId);

            // Uses the running physical camera id when the result reports one, else the
            // capability's own camera id.
            extraCaptureInfo.cameraId =
                    Optional.ofNullable(runningPhysicalCameraId).orElse(mCamCapability.getCameraId());

            extraCaptureInfo.sensorName =
                    Optional.ofNullable(mCamCapability.getSamsungSensorInfoSensorName(extraCaptureInfo.cameraId))
                            .orElse("UNKNOWN");

            CLog.i(SEC_UDC_V1_TAG, "processPictureMultiRaw : cameraId = %s, sensorName = %s",
                    extraCaptureInfo.cameraId, extraCaptureInfo.sensorName);

            Float zoomRatio = SemCaptureResult.get(result, SemCaptureResult.SCALER_ZOOM_RATIO);
            // A reported ratio in [0.5, 1.0) is used directly. Otherwise the ratio comes from
            // active array width over crop width, e.g. 4000 / 2000 gives 2.0, and is 1.0 with no
            // crop region.
            if (zoomRatio != null && zoomRatio < 1.0f && zoomRatio >= 0.5f) {
                extraCaptureInfo.zoomRatio = zoomRatio != null ? zoomRatio : 1.0f;
            } else {
                Rect cropRegion = SemCaptureResult.get(result, CaptureResult.SCALER_CROP_REGION);
                extraCaptureInfo.zoomRatio = cropRegion != null ? (float) sensorSize.width()
                        / cropRegion.width() : 1.0f;
            }

            // Falls back to {0, 0} when the capability gives no raw sensor info.
            extraCaptureInfo.rawSensorInfo = Optional.ofNullable(mCamCapability.getRawSensorInfo()).orElse(new int[]{
                    0, 0});

            ImageInfo.StrideInfo strideInfo = image.getImageInfo().getStrideInfo();
            extraCaptureInfo.rowStride = strideInfo.getRowStride();
            extraCaptureInfo.heightSlice = strideInfo.getHeightSlice();

            // Looked up with the running physical id, which may be null; the bayer type is sent
            // only when one is found.
            Integer bayerType = mCamCapability.getSensorInfoColorFilterArrangement(runningPhysicalCameraId);
            CLog.i(SEC_UDC_V1_TAG, "processPictureMultiRaw : bayerType = " + bayerType);

            if (bayerType != null) {
                nativeCall(NATIVE_COMMAND_SET_BAYER_TYPE, bayerType);
            }

            // Missing colour temperature becomes -1 and missing flash state 0; faces may be null
            // and are passed through unchanged.
            int colorTemperature = Optional.ofNullable(SemCaptureResult.get(result,
                    SemCaptureResult.CONTROL_COLOR_TEMPERATURE)).orElse(-1);
            CLog.i(SEC_UDC_V1_TAG, "processPictureMultiRaw : colorTemperature = " + colorTemperature);

            int flashState = Optional.ofNullable(SemCaptureResult.get(result, CaptureResult.FLASH_STATE))
                    .orElse(0);
            CLog.i(SEC_UDC_V1_TAG, "processPictureMultiRaw : flashState = " + flashState);

            Face[] faces = SemCaptureResult.get(result, CaptureResult.STATISTICS_FACES);
            nativeCall(NATIVE_COMMAND_SET_EXTRA_INFO, faces, flashState, colorTemperature);

            /* AWB Gain */
            RggbChannelVector awbChannel;
            // Stays all zero when no gains are reported; otherwise copyTo fills red, green-even,
            // green-odd and blue in that order.
            float[] awbGain = new float[4];
            awbChannel = SemCaptureResult.get(result, CaptureResult.COLOR_CORRECTION_GAINS);
            Optional.ofNullable(awbChannel).ifPresent(v -> v.copyTo(awbGain, 0));

            CLog.i(SEC_UDC_V1_TAG, "awbGain[0] : %f, awbGain[1] : %f, awbGain[2] : %f, awbGain[3] : %f",
                    awbGain[0], awbGain[1], awbGain[2], awbGain[3]);

            extraCaptureInfo.awbGain = awbGain;

            /* CCM */
            double[] ccm = new double[DEFAULT_CCM_LENGTH];
            ColorSpaceTransform ccmTransform;
            ccmTransform = SemCaptureResult.get(result, CaptureResult.COLOR_CORRECTION_TRANSFORM);
            Optional.ofNullable(ccmTransform).ifPresent(cc -> {
                Rational[] ccmrt = new Rational[DEFAULT_CCM_LENGTH];
                cc.copyElements(ccmrt, 0);
                for (int row = 0; row < DEFAULT_CCM_LENGTH; row++) {
                    ccm[row] = ccmrt[row].doubleValue();
                }
            });

            CLog.i(SEC_UDC_V1_TAG, "ccm " + Arrays.toString(ccm));
            extraCaptureInfo.ccm = ccm;

            /* ISO */
            int[] iso;
            // Each of these fields falls back to a fixed default when absent from the result, so
            // native code always receives a value.
            iso = Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.SENSOR_WDR_SENSITIVITY))
                    .orElse(new int[]{DEFAULT_SENSOR_WDR_SENSITIVITY, DEFAULT_SENSOR_WDR_SENSITIVITY});
            extraCaptureInfo.iso = iso;

            /* Brightness Value */
            int brightnessValue = Optional.ofNullable(SemCaptureResult.get(result,
                    SemCaptureResult.CONTROL_BRIGHTNESS_VALUE)).orElse(0);
            extraCaptureInfo.brightnessValue = brightnessValue;

            /* Exposure time */
            long exposureTime = Optional.ofNullable(SemCaptureResult.get(result,
                    CaptureResult.SENSOR_EXPOSURE_TIME)).orElse(0L);
            extraCaptureInfo.exposureTime = exposureTime;

            /* Shutter Speed */
            long[] shutterSpeed = Optional.ofNullable(SemCaptureResult.get(result,
                    SemCaptureResult.SENSOR_WDR_EXPOSURE_TIME))
                    .orElse(new long[]{DEFAULT_SENSOR_WDR_EXPOSURE_TIME, DEFAULT_SENSOR_WDR_EXPOSURE_TIME});
            extraCaptureInfo.shutterSpeed = shutterSpeed;

            /* EV info */
            int ev = Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.SENSOR_CAPTURE_EV))
                    .orElse(0);
            extraCaptureInfo.ev = ev;

            CLog.i(SEC_UDC_V1_TAG, "processPictureMultiRaw: ev =" + ev);

            /* Crop info */
            Rect cropRegion = SemCaptureResult.get(result, CaptureResult.SCALER_CROP_REGION);
            CLog.i(SEC_UDC_V1_TAG, "processPictureMultiRaw: cropRegion=" + cropRegion);
            // With no crop region in the result, cropRegion keeps whatever ExtraCaptureInfo starts
            // with.
            if (cropRegion != null) {
                extraCaptureInfo.cropRegion = cropRegion;
            }

            /* Jpeg orientation */
            int jpegOrientation = Optional.ofNullable(SemCaptureResult.get(result, CaptureResult.JPEG_ORIENTATION))
                    .orElse(0);
            extraCaptureInfo.jpegOrientation = jpegOrientation;

            /* sensorGyroState info */
            int sensorGyroState = Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.SENSOR_GYRO_STATE))
                    .orElse(-1);
            extraCaptureInfo.sensorGyroState = sensorGyroState;

            /* noiseIndex info */
            float noiseIndex = Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.CONTROL_NOISE_INDEX))
                    .orElse(-1.f);
            extraCaptureInfo.noiseIndex = noiseIndex;

            /* sensorGain info */
            int sensorGain = Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.SENSOR_CAPTURE_TOTAL_GAIN))
                    .orElse(0);
            extraCaptureInfo.sensorGain = sensorGain;

            /* black Level info */
            float[] blackLevel = Optional.ofNullable(SemCaptureResult.get(result, CaptureResult.SENSOR_DYNAMIC_BLACK_LEVEL))
                    .orElse(new float[]{0f, 0f, 0f, 0f});
            extraCaptureInfo.blackLevel = blackLevel;

            // Set after metadata collection and before native processing, so progress reported
            // during processing refers to this frame's bundle.
            mLastBundle = bundle;

        } catch (InvalidOperationException e) {
            // A failure during setup or metadata collection reports an error and drops the frame
            // before any native processing.
            mNodeCallback.onError(bundle);
            return null;
        }

        // Every frame is processed into the same mOutputBuffer; a false result reports an error
        // and returns null.
        if (!nativeCall(NATIVE_COMMAND_PROCESS_MULTI_RAW_UDC, image, extraCaptureInfo, mOutputBuffer)) {
            CLog.e(SEC_UDC_V1_TAG, "NATIVE_COMMAND_PROCESS_MULTI_RAW_UDC is failed");
            mNodeCallback.onError(bundle);
            return null;
        }

        ImageBuffer outBuffer = null;
        // Output is built only after the last expected frame; earlier frames fall through and
        // return null.
        if (isMaxInputCount()) {
            CLog.i(SEC_UDC_V1_TAG, "make UDC outBuffer");
            if (mOutputBuffer != null) {
                // Starts from a copy of the last frame's info, then sets size and stride to the
                // result capture size, format to YUV_420_888, and attaches the native debug info.
                ImageInfo outImageInfo = new ImageInfo(info);
                outImageInfo.setStrideInfo(new ImageInfo.StrideInfo(mResultCaptureSize));
                outImageInfo.setSize(mResultCaptureSize);
                outImageInfo.setFormat(ImageFormat.YUV_420_888);

                outImageInfo.setExtraDebugInfoApp4(nativeCall(NATIVE_COMMAND_GET_DEBUG_INFO));

                outBuffer = ImageBuffer.wrap(mOutputBuffer, outImageInfo);
                outBuffer.rewind();
                // Marks the bundle with capture type 3 once the restored image is ready.
                bundle.put(ExtraBundle.INFO_CAPTURE_TYPE, 3);
            } else {
                CLog.e(SEC_UDC_V1_TAG, "processPictureMultiRaw fail - process udc fail");
                mNodeCallback.onError(bundle);
                return null;
            }
        }
        CLog.i(SEC_UDC_V1_TAG, "processPictureMultiRaw X");
        return outBuffer;
    }

    private ImageBuffer processPictureSingleYuv(ImageBuffer image, ExtraBundle bundle) {
        CLog.i(SEC_UDC_V1_TAG, "processPictureSingleYuv E");

        ImageInfo info = image.getImageInfo();

        // The buffer is reused when its capacity matches the input and otherwise released and
        // reallocated, so it always equals image.capacity().
        if (mOutputBuffer == null || mOutputBuffer.capacity() != image.capacity()) {
            if (mOutputBuffer != null) {
                mOutputBuffer.release();
            }
            mOutputBuffer = DirectBuffer.allocate(image.capacity());
            CLog.i(SEC_UDC_V1_TAG, "processPictureSingleYuv allocated("
                    + info.getStrideInfo() + ") : " + mOutputBuffer.capacity());
        }
        mOutputBuffer.clear();

        // Passes the input with its size and stride so native code can walk its rows.
        BufferInfo bufferInfo = new BufferInfo(image, info.getSize(), info.getStrideInfo());
        if (!nativeCall(NATIVE_COMMAND_PROCESS_SINGLE_YUV_UDC, bufferInfo, mOutputBuffer)) {
            CLog.e(SEC_UDC_V1_TAG, "NATIVE_COMMAND_PROCESS_SINGLE_YUV_UDC is failed");
            mNodeCallback.onError(bundle);
            return null;
        }

        // The result keeps the input's ImageInfo unchanged, since output and input share the same
        // capacity.
        ImageBuffer outBuffer = ImageBuffer.wrap(mOutputBuffer, info);
        outBuffer.rewind();
        CLog.i(SEC_UDC_V1_TAG, "processPictureSingleYuv X");
        return outBuffer;
    }

    @Override
    protected void onInitialized(Map<NativeNode.Command<?>, Object[]> initParams) {
        // The progress callback is registered before INIT is sent, so events raised during native
        // initialisation can reach it.
        setNativeCallback(mSecUdcProgressNativeCallback);
        CLog.i(SEC_UDC_V1_TAG, "initialized");
        nativeCall(NATIVE_COMMAND_INIT, mLensFacing, mRestorationType.getValue());
        super.onInitialized(initParams);
    }

    @Override
    protected void onDeinitialized() {
        // Nulling the buffer makes the next capture after reinitialisation allocate a fresh one.
        super.onDeinitialized();
        if (mOutputBuffer != null) {
            mOutputBuffer.release();
            mOutputBuffer = null;
        }
    }

    @Override
    public void reconfigure(SecUdcInitParam secUdcInitParam) {
        CLog.i(SEC_UDC_V1_TAG, "reconfigure - %s", secUdcInitParam);
        mAvailableFlipMode = secUdcInitParam.camCapability.getSamsungScalerFlipAvailableModes().length > 1;
        mCamCapability = secUdcInitParam.camCapability;
        if (mLensFacing != secUdcInitParam.camCapability.getLensFacing()) {
            mLensFacing = secUdcInitParam.camCapability.getLensFacing();
            nativeCall(NATIVE_COMMAND_INIT, mLensFacing, mRestorationType.getValue());
        }
    }
}
