/*
 * Collects a burst of frames for multi-frame HDR. Each frame goes to a native engine with
 * per-frame metadata read from its capture result, and a merged image comes back once the last
 * frame arrives. processPicture drives the flow. On the first frame it keeps that frame's capture
 * result and sends effect type, sensor info, shooting mode and preparation parameters. On every
 * frame it sends face rectangles and then the input data. When the count reaches the maximum it
 * asks native code for the result. Callbacks registered in onInitialized report progress against
 * the latest bundle and deliver debug info, which is attached to the output.
 */
package com.samsung.android.camera.core2.node.mfhdr.mpi.v1;

import android.graphics.Rect;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.util.Rational;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.MakerPrivateKey;
import com.samsung.android.camera.core2.PrivateMetadata;
import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.container.ExtraCaptureInfo;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.MultiFrameNodeBase;
import com.samsung.android.camera.core2.node.NativeNode;
import com.samsung.android.camera.core2.node.mfhdr.MfHdrNodeBase;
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
import java.util.concurrent.ConcurrentHashMap;

public class MpiMfHdrNode extends MfHdrNodeBase {
    private static final CLog.Tag MPI_MFHDR_V1_TAG = new CLog.Tag("V1/" + MpiMfHdrNode.class.getSimpleName());
    /**
     * Fallbacks for when the capture result lacks WDR sensitivity or exposure time; each fills
     * both entries of a two-element array.
     */
    private static final int DEFAULT_SENSOR_WDR_SENSITIVITY = 99;
    private static final long DEFAULT_SENSOR_WDR_EXPOSURE_TIME = 9999999;

    /**
     * Each command pairs a numeric id with the classes of the arguments given to nativeCall, in
     * that order; the type parameter matches how the result is used, e.g. an Integer error code
     * for SET_INPUT_DATA and a DirectBuffer for MAKE_HDR.
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_INIT =
            new NativeNode.Command<Void>(100, Integer.class) {
            };
    /**
     * Arguments in order: max input count, dynamic condition mode, picture size.
     */
    private static final NativeNode.Command<Integer> NATIVE_COMMAND_PREPARE_CAPTURE =
            new NativeNode.Command<Integer>(101, Integer.class, Integer.class, Size.class) {
            };
    /**
     * Arguments: frame buffer, valid image region, per-frame info; processPicture treats a result
     * above zero as failure.
     */
    private static final NativeNode.Command<Integer> NATIVE_COMMAND_SET_INPUT_DATA =
            new NativeNode.Command<Integer>(102, DirectBuffer.class, Rect.class, ExtraCaptureInfo.class) {
            };
    /**
     * Arguments: face bounds array, crop region, sensor active array.
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_FACE_INFO =
            new NativeNode.Command<Void>(103, Rect[].class, Rect.class, Rect.class) {
            };
    /**
     * Takes no arguments; processPicture treats a null buffer as failure.
     */
    private static final NativeNode.Command<DirectBuffer> NATIVE_COMMAND_MAKE_HDR =
            new NativeNode.Command<DirectBuffer>(104) {
            };
    /**
     * Arguments: camera id, then sensor name.
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_CAMERA_SENSOR_INFO =
            new NativeNode.Command<Void>(105, String.class, String.class) {
            };
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_SHOOTING_MODE =
            new NativeNode.Command<Void>(106, Integer.class) {
            };
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_EFFECT_TYPE =
            new NativeNode.Command<Void>(107, Integer.class) {
            };

    /**
     * Bundle of the most recently submitted frame; the progress callback reports against it, so it
     * is null until the first frame is processed.
     */
    private ExtraBundle mLastBundle;
    private int mLensFacing;
    /**
     * Latest debug info delivered by native code; attached to the merged image as app4 debug data.
     */
    private byte[] mDebugInfo = null;
    /**
     * Recomputed on every frame, so the value written to the bundle at merge time is the last
     * frame's.
     */
    private int mCaptureType;
    /**
     * Capture result of the first frame of a burst; it becomes the capture result of the merged
     * image and is cleared at merge time.
     */
    private TotalCaptureResult mRepresentingCaptureResult;
    private CamCapability mCamCapability;
    /**
     * True when more than one scaler flip mode is reported; setFaceInfo only mirrors face
     * rectangles when this holds.
     */
    private boolean mAvailableFlipMode;
    private final MfHdrNodeBase.NodeCallback mNodeCallback;
    private final NativeNode.NativeCallback mMpiMfHdrProgressNativeCallback =
            new NativeNode.NativeCallback<Integer, Void, Void>(1) {
                @Override
                public void onPostEventFromNative(Integer what, Void arg1, Void arg2) {
                    mNodeCallback.onProgress(mLastBundle, what);
                }
            };
    private final NativeNode.NativeCallback mMpiMfHdrDebugInfoNativeCallback =
            new NativeNode.NativeCallback<byte[], Void, Void>(2) {
                @Override
                public void onPostEventFromNative(byte[] debugInfo, Void arg1, Void arg2) {
                    if (debugInfo != null) {
                        CLog.i(MPI_MFHDR_V1_TAG, "MfHdrDebugInfoNativeCallback: debugInfo size=" + debugInfo.length);
                        mDebugInfo = new byte[debugInfo.length];
                        System.arraycopy(debugInfo, 0, mDebugInfo, 0, debugInfo.length);
                    } else {
                        CLog.i(MPI_MFHDR_V1_TAG, "MfHdrDebugInfoNativeCallback: debugInfo is null.");
                        mDebugInfo = null;
                    }
                }
            };

    /**
     * Stores capability-derived state only; the native init command is sent later from
     * onInitialized. A null callback fails the checkNotNull check.
     */
    public MpiMfHdrNode(MfHdrNodeBase.MfHdrInitParam initParam, MfHdrNodeBase.NodeCallback callback) {
        super(610100, MPI_MFHDR_V1_TAG, true);
        ConditionChecker.checkNotNull(callback, "callback");
        mAvailableFlipMode = initParam.camCapability.getSamsungScalerFlipAvailableModes().length > 1;
        mCamCapability = initParam.camCapability;
        mLensFacing = initParam.camCapability.getLensFacing();
        mNodeCallback = callback;
    }

    @Override
    public void reconfigure(Object initParam) {
        super.reconfigure(initParam);
        MfHdrInitParam param = (MfHdrInitParam) initParam;
        CLog.i(MPI_MFHDR_V1_TAG, "reconfigure - %s", param);
        mAvailableFlipMode = param.camCapability.getSamsungScalerFlipAvailableModes().length > 1;
        mCamCapability = param.camCapability;
        mLensFacing = param.camCapability.getLensFacing();
        nativeCall(NATIVE_COMMAND_INIT, mLensFacing);
    }

    /**
     * Sends sensor info, then shooting mode, then the prepare command; a null shooting mode is
     * sent as 0.
     */
    private void prepareCapture(final int maxInputCount, final int dynamicConditionMode,
                                final Size pictureSize, final ExtraCaptureInfo mfHdrExtraInfo, final Integer shootingMode) {
        CLog.i(MPI_MFHDR_V1_TAG, "prepareCapture: cameraId=%s, sensorName=%s",
                mfHdrExtraInfo.cameraId, mfHdrExtraInfo.sensorName);
        nativeCall(NATIVE_COMMAND_SET_CAMERA_SENSOR_INFO,
                mfHdrExtraInfo.cameraId, mfHdrExtraInfo.sensorName);

        int shootingModeValue = (shootingMode != null) ? shootingMode : 0;
        nativeCall(NATIVE_COMMAND_SET_SHOOTING_MODE, shootingModeValue);
        nativeCall(NATIVE_COMMAND_PREPARE_CAPTURE, maxInputCount, dynamicConditionMode, pictureSize);
    }

    @Override
    public ImageBuffer processPicture(ImageBuffer picture, ExtraBundle bundle) {
        CLog.i(MPI_MFHDR_V1_TAG, "processPicture E");
        try {
            final ImageInfo inputImageInfo = picture.getImageInfo();
            TotalCaptureResult captureResult = inputImageInfo.getCaptureResult();
            Rect validHdrRegion = SemCaptureResult.get(captureResult, SemCaptureResult.SCALER_VALID_IMAGE_REGION);

            // Falls back to the full frame, e.g. a 4000x3000 picture gives Rect(0,0,4000,3000),
            // which then yields capture type 0.
            if (ImageUtils.isInvalidRect(validHdrRegion)) {
                CLog.i(MPI_MFHDR_V1_TAG, "processPicture: Valid Image Region is null or invalid. so, it made by input picture size.");
                validHdrRegion = new Rect(0, 0, inputImageInfo.getSize().getWidth(), inputImageInfo.getSize().getHeight());
            }

            CLog.i(MPI_MFHDR_V1_TAG, "processPicture: Current Count=%d/%d, Picture Size=%s, Valid Image Region=%s",
                    getCurrentCount(), getMaxInputCount(), inputImageInfo.getSize(), validHdrRegion);

            final ExtraCaptureInfo extraCaptureInfo = new ExtraCaptureInfo();

            // 0 when the valid region covers the whole picture, 1 otherwise
            if (validHdrRegion.width() == inputImageInfo.getSize().getWidth() &&
                    validHdrRegion.height() == inputImageInfo.getSize().getHeight()) {
                mCaptureType = 0;
            } else {
                mCaptureType = 1;
            }

            extraCaptureInfo.captureType = mCaptureType;

            // The capability is replaced from each frame's bundle; the AE step, sensor crop flag,
            // active array and camera id below all come from it.
            mCamCapability = bundle.get(ExtraBundle.INFO_CAMCAPABILITY);
            extraCaptureInfo.hdrMode = Optional.ofNullable(
                            SemCaptureResult.<Integer>get(captureResult, SemCaptureResult.CONTROL_LIVE_HDR_MODE))
                    .orElse(0);
            extraCaptureInfo.iso = Optional.ofNullable(
                            SemCaptureResult.<int[]>get(captureResult, SemCaptureResult.SENSOR_WDR_SENSITIVITY))
                    .orElse(new int[]{DEFAULT_SENSOR_WDR_SENSITIVITY, DEFAULT_SENSOR_WDR_SENSITIVITY});

            int defaultBrightness = Optional.ofNullable(
                            SemCaptureResult.<Integer>get(captureResult, SemCaptureResult.CONTROL_BRIGHTNESS_VALUE))
                    .orElse(0);
            // Subtracts 1280 from the capture EV, e.g. 1500 gives 220; if that key is absent the
            // brightness value is used, or 0.
            extraCaptureInfo.brightnessValue = Optional.ofNullable(
                            SemCaptureResult.<Integer>get(captureResult, SemCaptureResult.SENSOR_CAPTURE_EV))
                    .map(captureEv -> captureEv - 1280)
                    .orElse(defaultBrightness);

            // The long exposure time is narrowed with intValue; when absent the field keeps
            // whatever ExtraCaptureInfo starts with.
            Optional.ofNullable(SemCaptureResult.<Long>get(captureResult, CaptureResult.SENSOR_EXPOSURE_TIME))
                    .ifPresent(exposureTime -> extraCaptureInfo.exposureTime = exposureTime.intValue());

            // Compensation is index times step, e.g. index 3 with a 1/3 step gives 1.0; 0.0 when
            // the index is absent.
            final Rational aeCompensationStep = mCamCapability.getControlAeCompensationStep();
            extraCaptureInfo.exposureCompensation = Optional.ofNullable(
                            SemCaptureResult.<Integer>get(captureResult, CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION))
                    .map(value -> (float) value * aeCompensationStep.getNumerator() / aeCompensationStep.getDenominator())
                    .orElse(0.0f);
            extraCaptureInfo.shutterSpeed = Optional.ofNullable(
                            SemCaptureResult.<long[]>get(captureResult, SemCaptureResult.SENSOR_WDR_EXPOSURE_TIME))
                    .orElse(new long[]{DEFAULT_SENSOR_WDR_EXPOSURE_TIME, DEFAULT_SENSOR_WDR_EXPOSURE_TIME});

            // The stream type is only read when sensor crop is available; otherwise null is passed
            // when looking up the active array size.
            final Integer sensorStreamType = mCamCapability.getSamsungFeatureSensorCropAvailable()
                    ? SemCaptureResult.get(captureResult, SemCaptureResult.SENSOR_STREAM_TYPE)
                    : null;
            final Rect sensorActiveArray = mCamCapability.getSensorInfoActiveArraySize(sensorStreamType);

            // The vendor crop region wins over the standard one; the ratio is active width over
            // crop width, e.g. 4000/2000 gives 2.0, and 1.0 when neither region is present.
            extraCaptureInfo.zoomRatio = Optional.ofNullable(
                            Optional.ofNullable(SemCaptureResult.<Rect>get(captureResult, SemCaptureResult.SCALER_CROP_REGION))
                                    .orElse(SemCaptureResult.get(captureResult, CaptureResult.SCALER_CROP_REGION)))
                    .map(cropRegion -> sensorActiveArray.width() / (float) cropRegion.width())
                    .orElse(1.0f);

            // -1 marks a missing gyro state, as it does for face tone weight below.
            extraCaptureInfo.sensorGyroState =
                    Optional.ofNullable(SemCaptureResult.<Integer>get(captureResult, SemCaptureResult.SENSOR_GYRO_STATE))
                            .orElse(-1);
            extraCaptureInfo.jpegOrientation =
                    Optional.ofNullable(SemCaptureResult.<Integer>get(captureResult, CaptureResult.JPEG_ORIENTATION))
                            .orElse(0);

            final String runningPhysicalId = SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_RUNNING_PHYSICAL_ID);
            CLog.i(MPI_MFHDR_V1_TAG, "processPicture: runningPhysicalId=%s", runningPhysicalId);
            // Prefers the running physical camera id, falling back to the capability's id; the
            // sensor name is looked up for whichever id was chosen, else "UNKNOWN".
            extraCaptureInfo.cameraId = Optional.ofNullable(runningPhysicalId).orElse(mCamCapability.getCameraId());
            extraCaptureInfo.sensorName = Optional.ofNullable(mCamCapability.getSamsungSensorInfoSensorName(extraCaptureInfo.cameraId)).orElse("UNKNOWN");
            CLog.i(MPI_MFHDR_V1_TAG, "processPicture: cameraId=%s, sensorName=%s",
                    extraCaptureInfo.cameraId, extraCaptureInfo.sensorName);
            extraCaptureInfo.faceToneWeight =
                    Optional.ofNullable(SemCaptureResult.<Integer>get(captureResult, SemCaptureResult.CONTROL_FACE_TONE_WEIGHT))
                            .orElse(-1);

            // Only element 1 is used, and only when the array has more than one entry.
            Optional.ofNullable(SemCaptureResult.<long[]>get(captureResult, SemCaptureResult.CONTROL_SCENE_DETECTION_INFO))
                    .filter(sceneDetectionInfo -> sceneDetectionInfo.length > 1)
                    .ifPresent(sceneDetectionInfo -> extraCaptureInfo.sceneDetectionInfo = sceneDetectionInfo[1]);

            // Row stride and height slice give native code the buffer layout rather than just the
            // picture size.
            final ImageInfo.StrideInfo strideInfo = inputImageInfo.getStrideInfo();
            extraCaptureInfo.rowStride = strideInfo.getRowStride();
            extraCaptureInfo.heightSlice = strideInfo.getHeightSlice();
            CLog.i(MPI_MFHDR_V1_TAG, "processPicture: rowStride=%d, heightSlice=%d",
                    extraCaptureInfo.rowStride, extraCaptureInfo.heightSlice);

            // Defaults to immediate processing when the bundle carries no process type.
            extraCaptureInfo.processType = Optional.ofNullable(bundle.get(ExtraBundle.PROCESSOR_INFO_PROCESS_TYPE))
                    .orElse(ExtraBundle.PROCESS_TYPE_IMMEDIATE_PROCESS);
            CLog.i(MPI_MFHDR_V1_TAG, "processPicture: processType=%d", extraCaptureInfo.processType);

            // First-frame setup runs before this frame's input data is sent, so effect type and
            // preparation reach native code ahead of any input.
            if (getCurrentCount() == 1) {
                mRepresentingCaptureResult = captureResult;
                setEffectType(bundle);

                // The dynamic condition mode is derived from the dynamic shot hint through
                // PublicMetadata.getDsMode.
                prepareCapture(getMaxInputCount(), PublicMetadata.getDsMode(
                                SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_DYNAMIC_SHOT_HINT)),
                        inputImageInfo.getSize(), extraCaptureInfo,
                        SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_SHOOTING_MODE));
            }

            // Face info is sent for every frame, always before that frame's input data.
            setFaceInfo(captureResult, sensorActiveArray);

            // Updated before the input call, so progress events from then on report against this
            // frame's bundle.
            mLastBundle = bundle;

            CLog.v(MPI_MFHDR_V1_TAG, "processPicture: " + extraCaptureInfo);

            // Only a positive result counts as failure; zero or negative continues.
            int err = nativeCall(NATIVE_COMMAND_SET_INPUT_DATA, picture, validHdrRegion, extraCaptureInfo);
            if (err > 0) {
                CLog.e(MPI_MFHDR_V1_TAG, "processPicture X: failed to set input data");
                mNodeCallback.onError(bundle);
                return null;
            }
        } catch (InvalidOperationException e) {
            // An InvalidOperationException raised inside the block reports the error and drops the
            // frame.
            CLog.e(MPI_MFHDR_V1_TAG, "processPicture X: fail - " + e);
            mNodeCallback.onError(bundle);
            return null;
        }

        // The merge happens only once the input count reaches the maximum; exceptions from
        // MAKE_HDR here are outside the catch above.
        if (isMaxInputCount()) {
            final TotalCaptureResult captureResult = mRepresentingCaptureResult;
            // Cleared before merging so the next burst records its own first-frame result.
            mRepresentingCaptureResult = null;
            DirectBuffer directBuffer = nativeCall(NATIVE_COMMAND_MAKE_HDR);
            if (directBuffer == null) {
                CLog.e(MPI_MFHDR_V1_TAG, "processPicture X: failed to make hdr");
                mNodeCallback.onError(bundle);
                return null;
            }

            // Wraps the native output with the last input's ImageInfo, then replaces that info's
            // capture result with the first frame's.
            final ImageBuffer hdrImageBuffer = ImageBuffer.wrap(directBuffer, picture.getImageInfo());
            hdrImageBuffer.getImageInfo().setCaptureResult(captureResult);
            bundle.put(ExtraBundle.INFO_CAPTURE_TYPE, mCaptureType);
            CLog.i(MPI_MFHDR_V1_TAG, "processPicture: CaptureType %d", mCaptureType);
            hdrImageBuffer.getImageInfo().setExtraDebugInfoApp4(mDebugInfo);
            CLog.i(MPI_MFHDR_V1_TAG, "processPicture X");
            return hdrImageBuffer;
        } else {
            CLog.i(MPI_MFHDR_V1_TAG, "processPicture X");
            return null;
        }
    }

    /**
     * Returns without any native call when the result has no face list. An empty list is still
     * sent. Rectangles are mirrored horizontally within the active array only when flip modes are
     * available and this frame's flip mode equals 1.
     */
    public void setFaceInfo(TotalCaptureResult result, Rect sensorResolution) {
        CLog.i(MPI_MFHDR_V1_TAG, "setFaceInfo");
        Face[] faces = SemCaptureResult.get(result, CaptureResult.STATISTICS_FACES);
        if (faces == null) {
            CLog.w(MPI_MFHDR_V1_TAG, "setFaceInfo: faces is null");
            return;
        }

        boolean needToFlipFaceCoordinate = mAvailableFlipMode &&
                Objects.equals(SemCaptureResult.get(result, SemCaptureResult.SCALER_FLIP_MODE),
                        1);
        Rect[] faceBoundsArray = new Rect[faces.length];
        CLog.i(MPI_MFHDR_V1_TAG, "setFaceInfo: face num=" + faces.length);
        for (int index = 0; index < faceBoundsArray.length; index++) {
            faceBoundsArray[index] = faces[index].getBounds();
            if (needToFlipFaceCoordinate) {
                CalculationUtils.convertRectToHorizontalFlippedRect(
                        faceBoundsArray[index], new Size(sensorResolution.width(), sensorResolution.height()));
            }
        }
        // Same crop precedence as the zoom ratio: vendor region first, then the standard one.
        Rect cropRegion = Optional.ofNullable(SemCaptureResult.<Rect>get(result, SemCaptureResult.SCALER_CROP_REGION))
                .orElse(SemCaptureResult.get(result, CaptureResult.SCALER_CROP_REGION));
        nativeCall(NATIVE_COMMAND_SET_FACE_INFO, faceBoundsArray, cropRegion, sensorResolution);
    }

    /**
     * Builds a bit mask. Face retouching is on unless beauty is ignored, plus the basic or
     * user-generated filter bit. For example, a basic filter with beauty not ignored gives
     * FACE_RETOUCHING|BASIC_FILTER. With no maker key map, 0 is sent.
     */
    public void setEffectType(ExtraBundle bundle) {
        int effectType = 0;

        ConcurrentHashMap<String, Object> controlMakerPrivateKeys =
                (ConcurrentHashMap<String, Object>) bundle.get(ExtraBundle.CONTROL_MAKER_PRIVATE_KEYS);

        if (controlMakerPrivateKeys != null) {
            int filterMode = Optional.ofNullable((Integer) controlMakerPrivateKeys.get(MakerPrivateKey.FILTER_MODE))
                    .orElse(0);
            CLog.i(MPI_MFHDR_V1_TAG, "setEffectType: FILTER_MODE value=" + filterMode);
            boolean isBeautyEffectIgnore = Optional
                    .ofNullable((Boolean) controlMakerPrivateKeys.get(MakerPrivateKey.BEAUTY_EFFECT_IGNORE))
                    .orElse(false);
            CLog.i(MPI_MFHDR_V1_TAG, "setEffectType: BEAUTY_EFFECT_IGNORE value=" + isBeautyEffectIgnore);

            if (!isBeautyEffectIgnore) {
                effectType |= MultiFrameNodeBase.EffectType.FACE_RETOUCHING.getMaskBit();
            }

            if (filterMode == PrivateMetadata.FILTER_MODE_BASIC) {
                effectType |= MultiFrameNodeBase.EffectType.BASIC_FILTER.getMaskBit();
            } else if (filterMode == PrivateMetadata.FILTER_MODE_USER_GENERATED) {
                effectType |= MultiFrameNodeBase.EffectType.MY_FILTER.getMaskBit();
            }
        }

        nativeCall(NATIVE_COMMAND_SET_EFFECT_TYPE, effectType);
    }

    @Override
    protected void onInitialized(Map<NativeNode.Command<?>, Object[]> initParams) {
        setNativeCallback(mMpiMfHdrProgressNativeCallback);
        setNativeCallback(mMpiMfHdrDebugInfoNativeCallback);
        nativeCall(NATIVE_COMMAND_INIT, mLensFacing);
        super.onInitialized(initParams);
    }
}
