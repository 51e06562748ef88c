/*
 * Gathers a burst of raw frames, passes each to a native super-resolution engine along with
 * metadata read from its capture result, and once the burst ends asks the engine for one merged
 * YUV_420_888 image. A burst ends when the input count reaches its maximum or when the caller
 * passes a null image. The first frame of each burst triggers one-time setup (raw type, prepare,
 * shot mode, crop info) and supplies the capture result attached to the output. Native callbacks
 * report progress against the latest bundle and hand over debug info that is attached to the
 * output. Initialization and reconfigure register callbacks or reset burst state and send the init
 * command with the lens facing.
 */
package com.samsung.android.camera.core2.node.superResolutionRaw.arcsoft.v1;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.ColorSpaceTransform;
import android.hardware.camera2.params.LensShadingMap;
import android.hardware.camera2.params.RggbChannelVector;
import android.util.Rational;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.container.ExtraCaptureInfo;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.NativeNode;
import com.samsung.android.camera.core2.node.superResolutionRaw.SuperResolutionRawNodeBase;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;

/**
 * SuperResolution node using Arcsoft library.
 */
public class ArcSuperResolutionRawNode extends SuperResolutionRawNodeBase {
    /**
     * Log tag with a "v1/" prefix, used for every log here and passed to the base constructor.
     */
    private static final CLog.Tag ARC_SUPER_RESOLUTION_RAW_V1_TAG = new CLog.Tag("v1/" + ArcSuperResolutionRawNode.class.getSimpleName());

    // For NativeFunction
    private static final NativeNode.Command<Void> NATIVE_COMMAND_INIT = new NativeNode.Command<Void>(100,
            Integer.class) {};
    /**
     * {@link Command} that will request the Super-resolution to prepare the process.
     * <p>Input Arguments
     * <ul>
     *     <li>{@link Integer} - input count</li>
     *     <li>{@link Size}[] - input size / result size</li>
     *     <li>{@link ExtraCaptureInfo} - additional capture information (e.g. I.S.O)</li>
     * </ul>
     *
     * <p>Returns
     * <ul>
     *     <li>{@link Integer} - Process result (0: Success)</li>
     * </ul>
     *
     * @see #NATIVE_COMMAND_SET_INPUT_DATA
     * @see #NATIVE_COMMAND_MAKE_SUPERRESOLUTION
     */
    private static final NativeNode.Command<Integer> NATIVE_COMMAND_PREPARE_CAPTURE = new NativeNode.Command<Integer>(101,
            Integer.class, Size[].class, ExtraCaptureInfo.class) {};

    /**
     * {@link Command} that will signal the Super-resolution to process:
     * <p>Input Arguments
     * <ul>
     *     <li>{@link DirectBuffer} - image data</li>
     *     <li>{@link ExtraCaptureInfo} - additional capture information (e.g. I.S.O)</li>
     * </ul>
     *
     * <p>Returns
     * <ul>
     *     <li>{@link Integer} - Process result (0: Success)</li>
     * </ul>
     *
     * @see #NATIVE_COMMAND_PREPARE_CAPTURE
     * @see #NATIVE_COMMAND_MAKE_SUPERRESOLUTION
     */
    private static final NativeNode.Command<Integer> NATIVE_COMMAND_SET_INPUT_DATA = new NativeNode.Command<Integer>(102,
            DirectBuffer.class, ExtraCaptureInfo.class) {};

    /**
     * {@link Command} that will make a result of super-resolution buffer.
     *
     * <p>Input Arguments
     * <ul>
     *     <li>None</li>
     * </ul>
     *
     * <p>Returns
     * <ul>
     *     <li>{@link DirectBuffer} - Result of super-resolution</li>
     * </ul>
     *
     * @see #NATIVE_COMMAND_PREPARE_CAPTURE
     * @see #NATIVE_COMMAND_SET_INPUT_DATA
     */
    private static final NativeNode.Command<DirectBuffer> NATIVE_COMMAND_MAKE_SUPERRESOLUTION = new NativeNode.Command<DirectBuffer>(103) {};

    /**
     * Sent once per burst, on its first frame, with the scaler crop region and the base image
     * coordinates.
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_CROPINFO = new NativeNode.Command<Void>(104,
            Rect.class, Rect.class) {}; // reqCrop, baseCoord

    /**
     * Sent once per burst with the dynamic shot hint and the eight-entry special-scene AE
     * statistics.
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_SHOTMODE = new NativeNode.Command<Void>(105,
            Integer.class, int[].class) {}; // ShotMode, special scene AE

    /**
     * Sent for every frame, just before its input data, with the WDR sensitivity pair and the EV
     * compensation; the second argument is declared as primitive int.
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_EXTRA_CAPTURE_INFO = new NativeNode.Command<Void>(106,
            int[].class, int.class) {}; // ISO , EV Compensation

    /**
     * Sent on the first frame only, and only when the capability returns a non-null color filter
     * arrangement.
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_RAW_TYPE = new NativeNode.Command<Void>(107,
            Integer.class) {};

    /**
     * Sent for every frame; it falls back to 0 when the over-heat hint is missing.
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_OVER_HEAT_LEVEL = new NativeNode.Command<Void>(108,
            Integer.class) {};

    /**
     * Sent for every frame as a primitive float; it falls back to -1.0f when the noise index key
     * is missing.
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_NOISE_INDEX = new NativeNode.Command<Void>(109,
            float.class) {};

    /**
     * Fixed length of the lens shading gain buffer sent to native; gain factors are copied only
     * when their count is between 1 and this value.
     */
    private static final int MAX_LENS_GAIN_COUNT = 884;
    /**
     * Fallback for both entries of the WDR sensitivity pair, used for the prepare/input info and
     * for the per-frame ISO command.
     */
    protected static final int DEFAULT_SENSOR_WDR_SENSITIVITY = 99;
    /**
     * Fallback for both entries of the WDR exposure time pair when the key is missing.
     */
    private static final long DEFAULT_SENSOR_WDR_EXPOSURE_TIME = 9999999L;
    /**
     * Nine entries hold the 3x3 color correction transform, copied as doubles.
     */
    private static final int DEFAULT_CCM_LENGTH = 9;

    /**
     * Set from the init param, replaced on reconfigure and again on every frame from the bundle's
     * INFO_CAMCAPABILITY.
     */
    private CamCapability mCamCapability;
    private final NodeCallback mNodeCallback;
    /**
     * Capture result of the current burst's first frame; it becomes the output's capture result
     * and is cleared when the output is made.
     */
    private TotalCaptureResult mRepresentingCaptureResult;
    /**
     * Latest debug info from the native callback, attached to the output image; null when native
     * delivered null.
     */
    private byte[] mDebugInfo = null;
    /**
     * Image info of the most recent non-null frame; the output image info is built from a copy of
     * it.
     */
    private ImageInfo mLastPictureImageInfo = null;
    /**
     * Fixed on each burst's first frame; the output size and stride come from this field.
     */
    private Size mResultCaptureSize;
    /**
     * False until the current burst's one-time setup has run; cleared when the burst ends, on
     * reconfigure and on initialization.
     */
    private boolean mIsFirstInputFrameProcessed = false;
    /**
     * Bundle of the most recent frame; progress events from native are reported against it.
     */
    private ExtraBundle mLastBundle;

    /**
     * Native callback with id 1 that forwards progress values to the node callback.
     */
    private final NativeNode.NativeCallback<Integer, Void, Void> mArcSrProgressNativeCallback
            = new NativeNode.NativeCallback<Integer, Void, Void>(1) {
        @Override
        public void onPostEventFromNative(Integer progress, Void v0, Void v1) {
            mNodeCallback.onProgress(mLastBundle, progress); // arg1: progress
        }
    };

    /**
     * Native callback with id 2 that receives the debug info block produced by the engine.
     */
    private final NativeNode.NativeCallback<byte[], Void, Void> mArcSrDebugInfoNativeCallback
            = new NativeNode.NativeCallback<byte[], Void, Void>(2) {
        @Override
        public void onPostEventFromNative(byte[] debugInfo, Void v0, Void v1) {
            if (debugInfo != null) {
                CLog.i(ARC_SUPER_RESOLUTION_RAW_V1_TAG, "SrDebugInfoNativeCallback: debugInfo size="
                        + debugInfo.length);
                // Holds its own copy, so later changes to the array that native passed in do not
                // alter the stored info.
                mDebugInfo = new byte[debugInfo.length];
                System.arraycopy(debugInfo, 0, mDebugInfo, 0, debugInfo.length);
            } else {
                CLog.i(ARC_SUPER_RESOLUTION_RAW_V1_TAG, "SrDebugInfoNativeCallback: debugInfo is null.");
                // A null block clears any earlier debug info, so the output then carries none.
                mDebugInfo = null;
            }
        }
    };

    public ArcSuperResolutionRawNode(SuperResolutionRawInitParam initParam, NodeCallback callback) {
        super(4000100, ARC_SUPER_RESOLUTION_RAW_V1_TAG, true);
        // Only the tag constant and the callback are checked for null here.
        ConditionChecker.checkNotNull(ARC_SUPER_RESOLUTION_RAW_V1_TAG, "nodeTag");
        ConditionChecker.checkNotNull(callback, "callback");

        mCamCapability = initParam.camCapability;
        mNodeCallback = callback;
    }

    /**
     * Send capturedImage to the native library.
     * If capture condition is right, make and return super-resolution buffer.
     *
     * @param capturedImage captured image (null stops the capture)
     * @param extra {@link ExtraBundle}
     * @return captured Image (If super-resolution could be created now return that result or return null.)
     */
    @Override
    public ImageBuffer processPicture(ImageBuffer capturedImage, ExtraBundle extra) {
        // Set when a null image asks to end the burst before the maximum count is reached.
        boolean isForcedCaptureBreak = false;
        DirectBuffer srDirectBuf = null;

        if (capturedImage != null) {
            CLog.i(ARC_SUPER_RESOLUTION_RAW_V1_TAG, "processPicture E: currentCount = " + getCurrentCount());
            try {
                // Stored before any native call so the output can be built even when the burst
                // ends with a null image.
                mLastPictureImageInfo = capturedImage.getImageInfo();
                TotalCaptureResult result = mLastPictureImageInfo.getCaptureResult();
                @SuppressWarnings("unchecked")
                Rect validImgRegion = SemCaptureResult.get(result,
                        SemCaptureResult.SCALER_VALID_IMAGE_REGION);

                CLog.i(ARC_SUPER_RESOLUTION_RAW_V1_TAG, "processPicture: Current Count=%d/%d, ImageInfo=%s, validImgRegion=%s",
                        getCurrentCount(), getMaxInputCount(),
                        mLastPictureImageInfo.toSimpleString(), validImgRegion);

                // The over-heat hint is sent before this frame's input data, so the engine applies
                // it to this frame.
                final Integer overHeatLevel = Optional.ofNullable(
                    SemCaptureResult.get(result, SemCaptureResult.CONTROL_OVER_HEAT_HINT))
                    .orElse(0);
                CLog.i(ARC_SUPER_RESOLUTION_RAW_V1_TAG, "processPicture: overHeatLevel = 0x%X", overHeatLevel);
                nativeCall(NATIVE_COMMAND_SET_OVER_HEAT_LEVEL, overHeatLevel);

                // The per-frame capability drives the camera id, sensor name, crop availability,
                // active array size and raw type lookups below.
                mCamCapability = extra.get(ExtraBundle.INFO_CAMCAPABILITY);

                // A fresh info object per frame; on the first frame it also goes to the prepare
                // command.
                ExtraCaptureInfo extraInfo = new ExtraCaptureInfo();
                extraInfo.iso = Optional.ofNullable(
                    SemCaptureResult.get(result, SemCaptureResult.SENSOR_WDR_SENSITIVITY))
                    .orElse(new int[]{DEFAULT_SENSOR_WDR_SENSITIVITY, DEFAULT_SENSOR_WDR_SENSITIVITY});
                extraInfo.shutterSpeed = Optional.ofNullable(
                    SemCaptureResult.get(result, SemCaptureResult.SENSOR_WDR_EXPOSURE_TIME))
                    .orElse(new long[]{DEFAULT_SENSOR_WDR_EXPOSURE_TIME,
                            DEFAULT_SENSOR_WDR_EXPOSURE_TIME});
                extraInfo.brightnessValue = Optional.ofNullable(
                    SemCaptureResult.get(result, SemCaptureResult.CONTROL_BRIGHTNESS_VALUE))
                    .orElse(0);
                extraInfo.drcGain = Optional.ofNullable(
                    SemCaptureResult.get(result, SemCaptureResult.SENSOR_DRC_RATIO))
                    .orElse(0);
                extraInfo.processType = Optional.ofNullable(
                        extra.get(ExtraBundle.PROCESSOR_INFO_PROCESS_TYPE))
                        .orElse(ExtraBundle.PROCESS_TYPE_IMMEDIATE_PROCESS);
                // The physical id is used as is (possibly null) for the raw type lookup, but falls
                // back to the logical camera id for extraInfo.cameraId.
                String physicalId = SemCaptureResult.get(result, SemCaptureResult.CONTROL_RUNNING_PHYSICAL_ID);
                extraInfo.cameraId = Optional.ofNullable(physicalId).orElse(mCamCapability.getCameraId());
                extraInfo.sensorName = Optional.ofNullable(mCamCapability.getSamsungSensorInfoSensorName(extraInfo.cameraId))
                    .orElse("UNKNOWN");
                CLog.i(ARC_SUPER_RESOLUTION_RAW_V1_TAG, "processPicture: runningPhysicalId=%s , sensorName : %s", 
                        physicalId, extraInfo.sensorName);
                // 70 is the shot mode sent when the dynamic shot hint is missing.
                Integer shotMode = Optional.ofNullable(
                    SemCaptureResult.get(result, SemCaptureResult.CONTROL_DYNAMIC_SHOT_HINT))
                    .orElse(70);
                // The stream type is read only when sensor crop is supported; otherwise null is
                // passed to the active array lookup.
                Integer streamType = mCamCapability.getSamsungFeatureSensorCropAvailable() ?
                    SemCaptureResult.get(result, SemCaptureResult.SENSOR_STREAM_TYPE) : null;
                Rect sensorActiveArea = mCamCapability.getSensorInfoActiveArraySize(streamType);
                // The vendor crop region is preferred, with the standard SCALER_CROP_REGION as
                // fallback.
                Rect scalerCropRegion = Optional.ofNullable(
                    SemCaptureResult.get(result,SemCaptureResult.SCALER_CROP_REGION))
                    .orElse(SemCaptureResult.get(result, CaptureResult.SCALER_CROP_REGION));
                // Zoom is active array width over crop width, e.g. 4000 / 2000 gives 2.0; with no
                // crop region it is 1.0.
                extraInfo.zoomRatio = Optional.ofNullable(scalerCropRegion)
                    .map(s -> ((float)sensorActiveArea.width()) / s.width())
                    .orElse(1.0f);
                // Only the second entry is used, and only when the array has at least two entries;
                // otherwise the field is left untouched.
                Optional.ofNullable(
                    SemCaptureResult.get(result, SemCaptureResult.CONTROL_SCENE_DETECTION_INFO))
                    .filter(r -> r.length > 1)
                    .ifPresent(r -> extraInfo.sceneDetectionInfo = r[1]);

                // Row stride and height slice describe the input buffer layout the engine reads.
                ImageInfo.StrideInfo strideInfo = mLastPictureImageInfo.getStrideInfo();
                extraInfo.rowStride = strideInfo.getRowStride();
                extraInfo.heightSlice = strideInfo.getHeightSlice();
                CLog.i(ARC_SUPER_RESOLUTION_RAW_V1_TAG, "processPicture: rowStride=%d, heightSlice=%d"
                        , extraInfo.rowStride, extraInfo.heightSlice);

                // Eight zeros stand in when the special-scene AE statistics are missing.
                final int[] DEFAULT_AE_STATS = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
                @SuppressWarnings("unchecked")
                int[] specialSceneAE = Optional.ofNullable(
                    SemCaptureResult.get(result, SemCaptureResult.STATISTICS_SPECIAL_SCENE_AE))
                    .orElse(DEFAULT_AE_STATS);

                extraInfo.sensorGain = Optional.ofNullable(
                    SemCaptureResult.get(result, SemCaptureResult.SENSOR_CAPTURE_TOTAL_GAIN))
                    .orElse(0);

                // Four gains in R, even G, odd G, B order as copied from RggbChannelVector; all
                // zero if the key is missing.
                float[] awbGain = new float[4];
                Optional.ofNullable(
                    SemCaptureResult.get(result, CaptureResult.COLOR_CORRECTION_GAINS))
                    .ifPresent(r -> r.copyTo(awbGain, 0));
                extraInfo.awbGain = awbGain;
                CLog.i(ARC_SUPER_RESOLUTION_RAW_V1_TAG, "awbGain= %f %f %f %f", awbGain[0], awbGain[1], awbGain[2], awbGain[3]);

                // The transform is copied row-major into Rationals and converted, e.g. 3/2 becomes
                // 1.5; all zero if the key is missing.
                double[] ccm = new double[DEFAULT_CCM_LENGTH];
                Optional.ofNullable(
                    SemCaptureResult.get(result, CaptureResult.COLOR_CORRECTION_TRANSFORM))
                    .ifPresent(r -> {
                        Rational[] rational = new Rational[DEFAULT_CCM_LENGTH];
                        r.copyElements(rational, 0);
                        for (int i=0; i < ccm.length; i++) {
                            ccm[i] = rational[i].doubleValue();
                        }
                    });
                CLog.i(ARC_SUPER_RESOLUTION_RAW_V1_TAG, "ccm " + Arrays.toString(ccm));
                extraInfo.ccm = ccm;

                // Slot 0 is the shading map mode; slots 1 to 3 are filled only when a map is
                // available.
                extraInfo.lensShadingMapInfo = new int[4]; // mode, gain factor count, colCount, rowCount
                extraInfo.lensShadingMapInfo[0] = Optional.ofNullable(
                    SemCaptureResult.get(result, CaptureResult.STATISTICS_LENS_SHADING_MAP_MODE))
                    .orElse(0);
                // Always allocated at full length, so native gets a fixed-size buffer; unused
                // entries stay zero.
                extraInfo.lensShadingMap = new float[MAX_LENS_GAIN_COUNT];
                // A mode above 0 means shading correction was on for this frame, so the map is
                // read.
                if (extraInfo.lensShadingMapInfo[0] > 0) {
                    LensShadingMap lensShadingMap = SemCaptureResult.get(result,
                            CaptureResult.STATISTICS_LENS_SHADING_CORRECTION_MAP);
                    if (lensShadingMap != null) {
                        extraInfo.lensShadingMapInfo[1] = lensShadingMap.getGainFactorCount();
                        extraInfo.lensShadingMapInfo[2] = lensShadingMap.getColumnCount();
                        extraInfo.lensShadingMapInfo[3] = lensShadingMap.getRowCount();
                        CLog.v(ARC_SUPER_RESOLUTION_RAW_V1_TAG, "lensShadingMapInfo= %d %d %d %d",
                                extraInfo.lensShadingMapInfo[0], extraInfo.lensShadingMapInfo[1],
                                extraInfo.lensShadingMapInfo[2], extraInfo.lensShadingMapInfo[3]);

                        // A map has 4 x columns x rows gain factors, e.g. a 16 x 12 map has 768
                        // and is copied; larger counts leave the buffer zero.
                        if (extraInfo.lensShadingMapInfo[1] > 0 && extraInfo.lensShadingMapInfo[1] <= MAX_LENS_GAIN_COUNT) {
                            lensShadingMap.copyGainFactors(extraInfo.lensShadingMap,0);
                            CLog.v(ARC_SUPER_RESOLUTION_RAW_V1_TAG, "lensShadingMap= %f %f %f %f",
                                    extraInfo.lensShadingMap[0], extraInfo.lensShadingMap[1],
                                    extraInfo.lensShadingMap[2], extraInfo.lensShadingMap[3]);
                        }
                    } else {
                        CLog.v(ARC_SUPER_RESOLUTION_RAW_V1_TAG, "lensShadingMap is null %d/%d", getCurrentCount(), getMaxInputCount());
                        // A gain count of 0 tells native that the buffer holds no gains.
                        extraInfo.lensShadingMapInfo[1] = 0;
                    }

                } else {
                    CLog.v(ARC_SUPER_RESOLUTION_RAW_V1_TAG, "lensShadingMapMode= %d", extraInfo.lensShadingMapInfo[0]);
                    // With the mode off, the gain count is forced to 0 whatever the map holds.
                    extraInfo.lensShadingMapInfo[1] = 0;
                }

                // Four zero black levels are used when the dynamic black level is missing.
                float[] dynamicBlackLevel = new float[] {0.0f, 0.0f, 0.0f, 0.0f};
                extraInfo.blackLevel = Optional.ofNullable(
                    SemCaptureResult.get(result, CaptureResult.SENSOR_DYNAMIC_BLACK_LEVEL))
                    .orElse(dynamicBlackLevel);

                // One-time setup runs here, before the first SET_INPUT_DATA below; its order is
                // raw type, prepare, shot mode, then crop info.
                if (!mIsFirstInputFrameProcessed) {
                    mIsFirstInputFrameProcessed = true;
                    CLog.i(ARC_SUPER_RESOLUTION_RAW_V1_TAG, "processPicture: 1st capture");

                    // The first frame's result represents the whole burst in the output.
                    mRepresentingCaptureResult = result;

                    Integer rawType = mCamCapability.getSensorInfoColorFilterArrangement(physicalId);
                    CLog.i(ARC_SUPER_RESOLUTION_RAW_V1_TAG, "processPicture: RawType = " + rawType);
                    if (rawType != null) {
                        nativeCall(NATIVE_COMMAND_SET_RAW_TYPE, rawType);
                    }
                    // Raw sensor info is set only in the first frame's info object, which is also
                    // the one passed to prepare.
                    extraInfo.rawSensorInfo = Optional.ofNullable(mCamCapability.getRawSensorInfo())
                        .orElse(new int[]{0, 0});

                    // The bundle's result size wins; otherwise the output keeps the input frame
                    // size.
                    mResultCaptureSize = Optional.ofNullable(
                        extra.get(ExtraBundle.INFO_RESULT_CAPTURE_SIZE))
                        .orElse(capturedImage.getImageInfo().getSize());
                    CLog.i(ARC_SUPER_RESOLUTION_RAW_V1_TAG, "processPicture: ResultCaptureSize = " + mResultCaptureSize);
                    // Index 0 is the input size and index 1 the result size, as the prepare
                    // command expects.
                    Size[] sizes = {mLastPictureImageInfo.getSize(), mResultCaptureSize};
                    nativeCall(NATIVE_COMMAND_PREPARE_CAPTURE,
                            getMaxInputCount(), sizes, extraInfo);

                    nativeCall(NATIVE_COMMAND_SET_SHOTMODE, shotMode, specialSceneAE);

                    Rect baseInfo = Optional.ofNullable(SemCaptureResult.get(
                            result, SemCaptureResult.SCALER_BASE_IMAGE_COORDINATES))
                        .orElse(new Rect(0, 0, 0, 0));
                    CLog.i(ARC_SUPER_RESOLUTION_RAW_V1_TAG, "processPicture(1st): cropRegion=%s , baseInfo=%s", scalerCropRegion, baseInfo);
                    nativeCall(NATIVE_COMMAND_SET_CROPINFO, scalerCropRegion, baseInfo);
                }

                // EV and ISO are sent for every frame, not only the first, so each frame's
                // exposure reaches the engine.
                int evCompensation = Optional.ofNullable(
                    SemCaptureResult.get(result, SemCaptureResult.SENSOR_CAPTURE_EV))
                    .orElse(0);
                int[] captureIso = Optional.ofNullable(
                    SemCaptureResult.get(result, SemCaptureResult.SENSOR_WDR_SENSITIVITY))
                    .orElse(new int[]{DEFAULT_SENSOR_WDR_SENSITIVITY, DEFAULT_SENSOR_WDR_SENSITIVITY});
                nativeCall(NATIVE_COMMAND_SET_EXTRA_CAPTURE_INFO, captureIso, evCompensation);

                // Updated before the input is sent, so progress events for this frame refer to
                // this bundle.
                mLastBundle = extra;

                float noiseIndex = Optional.ofNullable(
                    SemCaptureResult.get(result, SemCaptureResult.CONTROL_NOISE_INDEX)).orElse(-1.0f);
                nativeCall(NATIVE_COMMAND_SET_NOISE_INDEX, noiseIndex);

                CLog.v(ARC_SUPER_RESOLUTION_RAW_V1_TAG, "processPicture: " + extraInfo);
                // Only a positive return counts as failure; zero or negative lets the frame count
                // toward the burst.
                int retVal = nativeCall(NATIVE_COMMAND_SET_INPUT_DATA, capturedImage, extraInfo);
                if (retVal > 0) {
                    CLog.e(ARC_SUPER_RESOLUTION_RAW_V1_TAG, "processPicture X: picture buffer fail");
                    mNodeCallback.onError(extra);
                    return null;
                }
            } catch (InvalidOperationException e) {
                // Any native command failure aborts this frame, reports the error and returns
                // null.
                CLog.e(ARC_SUPER_RESOLUTION_RAW_V1_TAG, "processPicture X: fail - " + e);
                mNodeCallback.onError(extra);
                return null;
            }
        } else {
            // No input is sent; control goes straight to building the result from the frames given
            // so far.
            isForcedCaptureBreak = true;
            CLog.i(ARC_SUPER_RESOLUTION_RAW_V1_TAG, "processPicture E: currentCount = %d and now Stop capture",
                        getCurrentCount());
        }

        // isMaxInputCount comes from the base class; the burst also ends on a stop request.
        if (isForcedCaptureBreak || isMaxInputCount()) {
            // Cleared before the make call, so the next frame starts a new burst's setup even if
            // making fails.
            mIsFirstInputFrameProcessed = false;
            // The first frame's result is taken locally and the field cleared, so it is not
            // carried into the next burst.
            TotalCaptureResult result = mRepresentingCaptureResult;

            mRepresentingCaptureResult = null;

            // Asks the engine to merge the frames it has received; a null buffer is treated as
            // failure.
            srDirectBuf = nativeCall(NATIVE_COMMAND_MAKE_SUPERRESOLUTION);
            if (srDirectBuf != null) {
                // Null only if no non-null frame has ever been handled by this node, e.g. a stop
                // before any input.
                if (mLastPictureImageInfo == null) {
                    CLog.e(ARC_SUPER_RESOLUTION_RAW_V1_TAG, "processPicture X: failed because picture image info is null.");
                    mNodeCallback.onError(extra);
                    return null;
                }

                Size resultCaptureSize = Optional.ofNullable(
                    extra.get(ExtraBundle.INFO_RESULT_CAPTURE_SIZE))
                    .orElse(mLastPictureImageInfo.getSize());
                CLog.i(ARC_SUPER_RESOLUTION_RAW_V1_TAG, "processPicture: ResultCaptureSize = " + resultCaptureSize);

                // The output info copies the last frame's info, then overrides capture result,
                // stride, size, format and debug info.
                ImageInfo info = new ImageInfo(mLastPictureImageInfo);
                info.setCaptureResult(result);
                // Stride and size follow the result size fixed on the burst's first frame, not the
                // input size.
                info.setStrideInfo(new ImageInfo.StrideInfo(mResultCaptureSize));
                info.setSize(mResultCaptureSize);
                // The merged output is YUV_420_888, whatever the input format was.
                info.setFormat(ImageFormat.YUV_420_888);
                info.setExtraDebugInfoApp4(mDebugInfo);
                capturedImage = ImageBuffer.wrap(srDirectBuf, info);

                // Tags the bundle with capture type 3 for later stages.
                extra.put(ExtraBundle.INFO_CAPTURE_TYPE, 3);
            } else {
                CLog.e(ARC_SUPER_RESOLUTION_RAW_V1_TAG, "processPicture X: failed to make super resolution");
                mNodeCallback.onError(extra);
                return null;
            }

            CLog.i(ARC_SUPER_RESOLUTION_RAW_V1_TAG, "processPicture X");
            return capturedImage;
        } else {
            CLog.i(ARC_SUPER_RESOLUTION_RAW_V1_TAG, "processPicture X");
            // Intermediate frames return null, meaning the burst still needs more input.
            return null;
        }
    }

    /**
     * Calls the base first, then clears burst state and sends the init command again for the new
     * capability's lens facing; param must be a SuperResolutionRawInitParam.
     */
    @Override
    public void reconfigure(Object param) {
        super.reconfigure(param);

        SuperResolutionRawInitParam initParam = (SuperResolutionRawInitParam) param;
        CLog.i(ARC_SUPER_RESOLUTION_RAW_V1_TAG, "reconfigure - %s", initParam);
        mCamCapability = initParam.camCapability;
        mIsFirstInputFrameProcessed = false;

        nativeCall(NATIVE_COMMAND_INIT, mCamCapability.getLensFacing());
    }

    /**
     * Registers both native callbacks before the init command, resets the burst flag, initializes
     * the engine with the lens facing, then hands the init map to the base.
     */
    @Override
    protected void onInitialized(Map<Command<?>, Object[]> initMap) {
        setNativeCallback(mArcSrProgressNativeCallback);
        setNativeCallback(mArcSrDebugInfoNativeCallback);
        mIsFirstInputFrameProcessed = false;

        nativeCall(NATIVE_COMMAND_INIT, mCamCapability.getLensFacing());
        super.onInitialized(initMap);
    }
}
