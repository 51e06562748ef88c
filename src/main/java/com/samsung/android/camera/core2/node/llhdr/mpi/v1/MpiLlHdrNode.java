/*
 * Runs a native low-light HDR merge over a burst of camera frames and returns one merged image.
 * Each frame given to processPicture is described by an ExtraCaptureInfo built from its capture
 * result, the camera capability and the bundle, with defaults for missing keys. That description
 * goes to the native side together with the frame, its valid region and its face rectangles. The
 * first frame of a burst also sends sensor info, shooting mode, capture setup and the effect mask.
 * When the input count reaches the maximum, the merge is requested and wrapped with the first
 * frame's capture result and any debug info posted through a native callback. The callbacks and
 * the init command are set up in onInitialized, and reconfigure resends init.
 */
package com.samsung.android.camera.core2.node.llhdr.mpi.v1;

import android.graphics.Rect;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.util.Rational;
import android.util.Size;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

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
import com.samsung.android.camera.core2.node.llhdr.LlHdrNodeBase;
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

public class MpiLlHdrNode extends LlHdrNodeBase {
    private static final CLog.Tag MPI_LLHDR_V1_TAG = new CLog.Tag("V1/" + MpiLlHdrNode.class.getSimpleName());
    /**
     * Fallbacks for frames whose result lacks the WDR sensitivity or WDR exposure time keys; each
     * fills both entries of a two-element array.
     */
    private static final int DEFAULT_SENSOR_WDR_SENSITIVITY = 99;
    private static final long DEFAULT_SENSOR_WDR_EXPOSURE_TIME = 9999999L;
    private final NodeCallback mNodeCallback;
    /**
     * Forwards the integer posted by the native side, with the bundle of the most recent
     * processPicture call; that bundle is still null if no picture has been processed yet.
     */
    private final NativeNode.NativeCallback mLlHdrProgressCallback = new NativeNode.NativeCallback<Integer, Void, Void>(1) {
        @Override
        public void onPostEventFromNative(@Nullable Integer innPerMille, @Nullable Void o, @Nullable Void o2) {
            mNodeCallback.onProgress(mLastBundle, innPerMille);
        }
    };
    /**
     * Keeps the latest debug info posted by the native side; processPicture attaches it to the
     * merged image at the end of a burst.
     */
    private final NativeNode.NativeCallback mLlHdrDebugInfoCallback = new NativeNode.NativeCallback<byte[], Void, Void>(2) {
        @Override
        public void onPostEventFromNative(@Nullable byte[] inDebugInfoBuffer, @Nullable Void o, @Nullable Void o2) {
            if (inDebugInfoBuffer != null) {
                CLog.i(MPI_LLHDR_V1_TAG, "LlHdrDebugInfoNativeCallback: debugInfo size=" + inDebugInfoBuffer.length);
                // Copies into a new array so the stored value does not keep a reference to the
                // array handed over by the callback.
                mDebugInfo = new byte[inDebugInfoBuffer.length];
                System.arraycopy(inDebugInfoBuffer, 0, mDebugInfo, 0, inDebugInfoBuffer.length);
            } else {
                CLog.i(MPI_LLHDR_V1_TAG, "LlHdrDebugInfoNativeCallback: debugInfo is null.");
                mDebugInfo = null;
            }
        }
    };
    private int mLensFacing;
    private ExtraBundle mLastBundle;
    /**
     * True when more than one scaler flip mode is advertised; only then does setFaceInfo check the
     * per-frame flip mode.
     */
    private boolean mAvailableFlipMode;
    /**
     * Replaced on every processPicture call by the capability carried in the bundle.
     */
    private CamCapability mCamCapability;
    private byte[] mDebugInfo = null;
    // 1-based index of the lowest EV picture, 0 when no extra image is kept
    private int mLowestEvNum = 0;
    /**
     * Copy of the frame whose count equals mLowestEvNum; it is put into the bundle with the merged
     * result.
     */
    private DirectBuffer mLowEvImage;
    /**
     * 0 when the valid region covers the whole picture and 1 otherwise; it is reported in the
     * bundle of the final frame.
     */
    private int mCaptureType;
    /**
     * Capture result of the first frame of the burst; it is taken and cleared when the merge is
     * requested.
     */
    @Nullable
    private TotalCaptureResult mRepresentingCaptureResult;

    /**
     * Requires a non-null callback; the native init command is not sent here but in onInitialized.
     */
    public MpiLlHdrNode(LlHdrInitParam initParam, NodeCallback nodeCallback) {
        super(1110100, MPI_LLHDR_V1_TAG, true);
        ConditionChecker.checkNotNull(nodeCallback, "callback");
        mAvailableFlipMode = initParam.camCapability.getSamsungScalerFlipAvailableModes().length > 1;
        mCamCapability = initParam.camCapability;
        mLensFacing = initParam.camCapability.getLensFacing();
        mNodeCallback = nodeCallback;
    }

    @Override
    public void reconfigure(@NonNull Object initParam) {
        super.reconfigure(initParam);
        LlHdrInitParam privateParam = (LlHdrInitParam) initParam;
        CLog.i(MPI_LLHDR_V1_TAG, "reconfigure - %s", privateParam);
        mAvailableFlipMode = privateParam.camCapability.getSamsungScalerFlipAvailableModes().length > 1;
        mCamCapability = privateParam.camCapability;
        mLensFacing = privateParam.camCapability.getLensFacing();
        nativeCall(NATIVE_COMMAND_INIT, mLensFacing);
    }

    private static final NativeNode.Command<Void> NATIVE_COMMAND_INIT = new NativeNode.Command<Void>(100, // command id
            Integer.class // lensFacing
    ) {
    };

    /**
     * Sends sensor info, then the shooting mode (0 when the result has none), then the capture
     * setup, in that order; it is called only for the first frame of a burst.
     */
    private void prepareCapture(int maxInputCount, int mode, Size anyPictureSize, ExtraCaptureInfo extraCaptureInfo, Integer shootingMode) {
        CLog.i(MPI_LLHDR_V1_TAG, "prepareCapture: cameraId=%s, sensorName=%s", extraCaptureInfo.cameraId, extraCaptureInfo.sensorName);
        nativeCall(NATIVE_COMMAND_SET_CAMERA_SENSOR_INFO, extraCaptureInfo.cameraId, extraCaptureInfo.sensorName);
        nativeCall(NATIVE_COMMAND_SET_SHOOTING_MODE, shootingMode != null ? shootingMode : 0);
        nativeCall(NATIVE_COMMAND_PREPARE_CAPTURE, maxInputCount, mode, anyPictureSize);
    }

    /**
     * Returns an Integer, but prepareCapture ignores it.
     */
    private static final NativeNode.Command<Integer> NATIVE_COMMAND_PREPARE_CAPTURE = new NativeNode.Command<Integer>(101, // command id
            Integer.class, // max capture count
            Integer.class, // capture mode
            Size.class // any picture size
    ) {
    };

    /**
     * Returns null for every frame except the last, and also after calling onError on any failure;
     * the last frame gets the merged buffer.
     */
    @Nullable
    @Override
    public ImageBuffer processPicture(ImageBuffer picture, ExtraBundle extraBundle) {
        CLog.i(MPI_LLHDR_V1_TAG, "processPicture E");
        try {
            ImageInfo imageInfo = picture.getImageInfo();
            TotalCaptureResult result = imageInfo.getCaptureResult();
            Rect validRect = SemCaptureResult.get(result, SemCaptureResult.SCALER_VALID_IMAGE_REGION);
            // Without a usable region the whole picture is treated as valid, so mCaptureType
            // becomes 0.
            if (ImageUtils.isInvalidRect(validRect)) {
                CLog.i(MPI_LLHDR_V1_TAG, "processPicture: Valid Image Region is null or invalid. so, it made by input picture size.");
                validRect = new Rect(0, 0, imageInfo.getSize().getWidth(), imageInfo.getSize().getHeight());
            }
            CLog.i(MPI_LLHDR_V1_TAG, "processPicture: Current Count=%d/%d, Picture Size=%s, Valid Image Region=%s",
                    getCurrentCount(), getMaxInputCount(), imageInfo.getSize(), validRect);
            ExtraCaptureInfo extraCaptureInfo = new ExtraCaptureInfo();
            // Example: a 4000x3000 picture with a 4000x3000 valid region gives 0, while a
            // 4000x2250 region gives 1.
            if (validRect.width() == imageInfo.getSize().getWidth() && validRect.height() == imageInfo.getSize().getHeight()) {
                mCaptureType = 0;
            } else {
                mCaptureType = 1;
            }
            extraCaptureInfo.captureType = mCaptureType;

            // Later lines dereference this capability without a null check, so the bundle must
            // carry it.
            mCamCapability = extraBundle.get(ExtraBundle.INFO_CAMCAPABILITY);

            extraCaptureInfo.hdrMode = Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.CONTROL_LIVE_HDR_MODE)).orElse(0);
            extraCaptureInfo.iso = Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.SENSOR_WDR_SENSITIVITY)).orElse(new int[]{DEFAULT_SENSOR_WDR_SENSITIVITY, DEFAULT_SENSOR_WDR_SENSITIVITY});
            int brightnessValue = Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.CONTROL_BRIGHTNESS_VALUE)).orElse(0);
            // Uses SENSOR_CAPTURE_EV minus 1280 when present, otherwise the brightness value,
            // which is itself 0 when absent; for example, a capture EV of 1500 gives 220.
            extraCaptureInfo.brightnessValue = Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.SENSOR_CAPTURE_EV))
                    .map(evValue -> evValue - (1280)).orElse(brightnessValue);
            // Only set when present; otherwise the ExtraCaptureInfo default stays.
            Optional.ofNullable(SemCaptureResult.get(result, CaptureResult.SENSOR_EXPOSURE_TIME)).ifPresent(it -> extraCaptureInfo.exposureTime = it.intValue());

            Rational stepValue = mCamCapability.getControlAeCompensationStep();
            // Converts the compensation index into EV with float math, so there is no integer
            // truncation; for example, index 2 with step 1/3 gives about 0.667.
            extraCaptureInfo.exposureCompensation = Optional.ofNullable(SemCaptureResult.get(result, CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION))
                    .map(evValue -> (float) evValue * stepValue.getNumerator() / stepValue.getDenominator())
                    .orElse(0.0f);
            extraCaptureInfo.shutterSpeed = Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.SENSOR_WDR_EXPOSURE_TIME))
                    .orElse(new long[]{DEFAULT_SENSOR_WDR_EXPOSURE_TIME, DEFAULT_SENSOR_WDR_EXPOSURE_TIME});

            Integer sensorStreamType = null;
            // Only sensors with crop support pass a stream type; otherwise null selects the active
            // array size.
            if (mCamCapability.getSamsungFeatureSensorCropAvailable()) {
                sensorStreamType = SemCaptureResult.get(result, SemCaptureResult.SENSOR_STREAM_TYPE);
            }
            Rect activeSize = mCamCapability.getSensorInfoActiveArraySize(sensorStreamType);
            // The vendor crop region is preferred over the standard one; both may be absent.
            Rect cropRegion = Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.SCALER_CROP_REGION))
                    .orElse(SemCaptureResult.get(result, CaptureResult.SCALER_CROP_REGION));
            // Example: an active width of 4000 with a crop width of 2000 gives 2.0; without a crop
            // region the ratio is 1.0.
            extraCaptureInfo.zoomRatio = Optional.ofNullable(cropRegion)
                    .map(it -> activeSize.width() / (float) it.width()).orElse(1.0f);
            extraCaptureInfo.sensorGyroState = Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.SENSOR_GYRO_STATE)).orElse(-1);

            extraCaptureInfo.jpegOrientation = Optional.ofNullable(SemCaptureResult.get(result, CaptureResult.JPEG_ORIENTATION)).orElse(0);

            String runningPhysicalId = SemCaptureResult.get(result, SemCaptureResult.CONTROL_RUNNING_PHYSICAL_ID);
            CLog.i(MPI_LLHDR_V1_TAG, "processPicture: runningPhysicalId=%s", runningPhysicalId);
            // Falls back to the capability's own camera id when no running physical id is
            // reported, and to the sensor name "UNKNOWN".
            extraCaptureInfo.cameraId = Optional.ofNullable(runningPhysicalId).orElse(mCamCapability.getCameraId());
            extraCaptureInfo.sensorName = Optional.ofNullable(mCamCapability.getSamsungSensorInfoSensorName(extraCaptureInfo.cameraId)).orElse("UNKNOWN");
            CLog.i(MPI_LLHDR_V1_TAG, "processPicture: cameraId=%s, sensorName=%s", extraCaptureInfo.cameraId, extraCaptureInfo.sensorName);

            extraCaptureInfo.faceToneWeight = Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.CONTROL_FACE_TONE_WEIGHT)).orElse(-1);
            // Only the second element is used, and only when the array has more than one element;
            // otherwise the field keeps its default.
            Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.CONTROL_SCENE_DETECTION_INFO)).filter(it -> it.length > 1).ifPresent(it -> extraCaptureInfo.sceneDetectionInfo = it[1]);

            ImageInfo.StrideInfo strideInfo = imageInfo.getStrideInfo();
            extraCaptureInfo.rowStride = strideInfo.getRowStride();
            extraCaptureInfo.heightSlice = strideInfo.getHeightSlice();
            CLog.i(MPI_LLHDR_V1_TAG, "processPicture: rowStride=%d, heightSlice=%d", extraCaptureInfo.rowStride, extraCaptureInfo.heightSlice);
            extraCaptureInfo.processType = Optional.ofNullable(extraBundle.get(ExtraBundle.PROCESSOR_INFO_PROCESS_TYPE)).orElse(ExtraBundle.PROCESS_TYPE_IMMEDIATE_PROCESS);
            CLog.i(MPI_LLHDR_V1_TAG, "processPicture: processType=%d", extraCaptureInfo.processType);

            // The per-burst setup runs on the first frame, before that frame's input data is sent.
            if (getCurrentCount() == 1) {
                mRepresentingCaptureResult = result;
                mLowestEvNum = 0;
                setEffectType(extraBundle);

                prepareCapture(getMaxInputCount(),
                        PublicMetadata.getDsMode(SemCaptureResult.get(result, SemCaptureResult.CONTROL_DYNAMIC_SHOT_HINT)),
                        imageInfo.getSize(),
                        extraCaptureInfo,
                        SemCaptureResult.get(result, SemCaptureResult.CONTROL_SHOOTING_MODE));

                // Picks the first index holding the smallest EV, since the comparison is strict,
                // then adds one to match the 1-based frame count; for example, {0, -2, -4, -4}
                // gives index 2, so mLowestEvNum is 3.
                if (PublicMetadata.getDsExtraInfoNeedStarEffect(Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.CONTROL_DYNAMIC_SHOT_EXTRA_INFO)).orElse(0))) {
                    float[] evList = mCamCapability.getSamsungControlLlHdrEvCompensationList();
                    for (int i = 0, length = evList.length; i < length; i++) {
                        if (evList[i] < evList[mLowestEvNum]) {
                            mLowestEvNum = i;
                        }
                    }
                    mLowestEvNum++;
                    CLog.i(MPI_LLHDR_V1_TAG, "processPicture: LowestEvNum = %d", mLowestEvNum);
                }
            }

            // Face info is sent for every frame, before its input data.
            setFaceInfo(result, activeSize);

            // Remembered for the progress callback, which reports against the latest bundle.
            mLastBundle = extraBundle;
            CLog.v(MPI_LLHDR_V1_TAG, "processPicture: " + extraCaptureInfo);
            // A native result greater than 0 is treated as failure.
            if (nativeCall(NATIVE_COMMAND_SET_INPUT_DATA, picture, validRect, extraCaptureInfo) > 0) {
                CLog.e(MPI_LLHDR_V1_TAG, "processPicture X: failed to set input data");
                mNodeCallback.onError(extraBundle);
                return null;
            }
        } catch (InvalidOperationException e) {
            CLog.e(MPI_LLHDR_V1_TAG, "processPicture X: fail - " + e);
            mNodeCallback.onError(extraBundle);
            return null;
        }

        // Runs only after the native side accepted the frame; the whole picture is copied into a
        // new direct buffer, and rewind makes the copy start at position 0.
        if (getCurrentCount() == mLowestEvNum) {
            mLowEvImage = DirectBuffer.allocate(picture.capacity());
            picture.rewind();
            picture.get(mLowEvImage);
        }

        if (isMaxInputCount()) {
            // The representing result is cleared before the merge, so a failed merge does not
            // leave it set for the next burst.
            TotalCaptureResult remakerCaptureResult = mRepresentingCaptureResult;
            mRepresentingCaptureResult = null;
            DirectBuffer llhdr = nativeCall(NATIVE_COMMAND_MAKE_LLHDR);

            if (llhdr == null) {
                CLog.e(MPI_LLHDR_V1_TAG, "processPicture X: failed to make hdr");
                mNodeCallback.onError(extraBundle);
                return null;
            }
            // Wraps with the last frame's image info, then sets the capture result of the first
            // frame on it.
            ImageBuffer llhdrBuffer = ImageBuffer.wrap(llhdr, picture.getImageInfo());
            llhdrBuffer.getImageInfo().setCaptureResult(remakerCaptureResult);
            extraBundle.put(ExtraBundle.INFO_CAPTURE_TYPE, mCaptureType);
            CLog.i(MPI_LLHDR_V1_TAG, "processPicture: CaptureType %d", mCaptureType);
            // May be null when the native side posted no debug info.
            llhdrBuffer.getImageInfo().setExtraDebugInfoApp4(mDebugInfo);
            // The extra image is added only when the star effect chose a frame; resetting to 0
            // keeps the next burst from reusing the index.
            if (mLowestEvNum != 0) {
                mLowestEvNum = 0;
                extraBundle.put(ExtraBundle.MULTI_PICTURE_DATA_EXTRA_IMAGE, mLowEvImage);
            }
            CLog.i(MPI_LLHDR_V1_TAG, "processPicture X");
            return llhdrBuffer;
        } else {
            CLog.i(MPI_LLHDR_V1_TAG, "processPicture X");
            return null;
        }
    }

    /**
     * Returns an Integer status that processPicture checks.
     */
    private static final NativeNode.Command<Integer> NATIVE_COMMAND_SET_INPUT_DATA = new NativeNode.Command<Integer>(102, // command id
            DirectBuffer.class, // picture
            Rect.class, // Valid Active region
            ExtraCaptureInfo.class // additional data
    ) {
    };

    /**
     * Sends face bounds, the crop region and the active array rectangle; when the result has no
     * face list, nothing is sent for this frame.
     */
    public void setFaceInfo(TotalCaptureResult totalCaptureResult, @NonNull Rect sensorActiveRect) {
        CLog.i(MPI_LLHDR_V1_TAG, "setFaceInfo");
        Face[] faces = SemCaptureResult.get(totalCaptureResult, CaptureResult.STATISTICS_FACES);
        if (faces == null) {
            CLog.w(MPI_LLHDR_V1_TAG, "faces is null");
            return;
        }
        boolean isFlipH = false;
        // The bounds are mirrored only when flip support is advertised and the frame's flip mode
        // equals 1.
        if (mAvailableFlipMode) {
            if (Objects.equals(SemCaptureResult.get(totalCaptureResult, SemCaptureResult.SCALER_FLIP_MODE), 1)) {
                isFlipH = true;
            }
        }
        Rect[] rectArray = new Rect[faces.length];
        CLog.i(MPI_LLHDR_V1_TAG, "setFaceInfo: face num=" + faces.length);
        for (int i = 0, length = rectArray.length; i < length; i++) {
            rectArray[i] = faces[i].getBounds();
            if (isFlipH) {
                // The flip uses the active array size as the reference frame for the face
                // coordinates.
                CalculationUtils.convertRectToHorizontalFlippedRect(rectArray[i], new Size(sensorActiveRect.width(), sensorActiveRect.height()));
            }
        }

        // May be null when neither crop region key is present; it is passed on as is.
        Rect cropRegion = Optional.ofNullable(SemCaptureResult.get(totalCaptureResult, SemCaptureResult.SCALER_CROP_REGION))
                .orElse(SemCaptureResult.get(totalCaptureResult, CaptureResult.SCALER_CROP_REGION));

        nativeCall(NATIVE_COMMAND_SET_FACE_INFO, rectArray, cropRegion, sensorActiveRect);
    }

    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_FACE_INFO = new NativeNode.Command<Void>(103, // command id
            Rect[].class, // face bounds
            Rect.class, // crop region
            Rect.class // sensor active size
    ) {
    };

    /**
     * Builds the effect bit mask from the maker private keys; without those keys the mask sent is
     * 0.
     */
    public void setEffectType(ExtraBundle extraBundle) {
        int maskBit = 0;
        ConcurrentHashMap<MakerPrivateKey, Object> makerKeys = extraBundle.get(ExtraBundle.CONTROL_MAKER_PRIVATE_KEYS);
        if (makerKeys != null) {
            int mode = Optional.ofNullable((Integer) makerKeys.get(MakerPrivateKey.FILTER_MODE)).orElse(0);
            CLog.i(MPI_LLHDR_V1_TAG, "setEffectType: FILTER_MODE value=" + mode);
            // Face retouching is on unless BEAUTY_EFFECT_IGNORE is true; for example, with ignore
            // false and the basic filter mode, the mask is FACE_RETOUCHING | BASIC_FILTER.
            boolean beautyIgnored = Optional.ofNullable((Boolean) makerKeys.get(MakerPrivateKey.BEAUTY_EFFECT_IGNORE)).orElse(false);
            CLog.i(MPI_LLHDR_V1_TAG, "setEffectType: BEAUTY_EFFECT_IGNORE value=" + beautyIgnored);
            if (!beautyIgnored) {
                maskBit |= MultiFrameNodeBase.EffectType.FACE_RETOUCHING.getMaskBit();
            }
            // The filter modes are mutually exclusive, so at most one filter bit is added.
            if (mode == PrivateMetadata.FILTER_MODE_BASIC) {
                maskBit |= MultiFrameNodeBase.EffectType.BASIC_FILTER.getMaskBit();
            } else if (mode == PrivateMetadata.FILTER_MODE_USER_GENERATED) {
                maskBit |= MultiFrameNodeBase.EffectType.MY_FILTER.getMaskBit();
            }
        }
        nativeCall(NATIVE_COMMAND_SET_EFFECT_TYPE, maskBit);
    }

    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_EFFECT_TYPE = new NativeNode.Command<Void>(107, // command id
            Integer.class // effect type
    ) {
    };

    /**
     * Takes no arguments and returns the merged buffer, or null on failure.
     */
    private static final NativeNode.Command<DirectBuffer> NATIVE_COMMAND_MAKE_LLHDR = new NativeNode.Command<DirectBuffer>(104 // command id
    ) {
    };

    /**
     * Sent by prepareCapture before the shooting mode and the capture setup.
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_CAMERA_SENSOR_INFO = new NativeNode.Command<Void>(105, // command id
            String.class, // camera Id
            String.class // sensor name
    ) {
    };

    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_SHOOTING_MODE = new NativeNode.Command<Void>(106, // command id
            Integer.class // shooting mode
    ) {
    };

    @Override
    protected void onInitialized(@NonNull Map<NativeNode.Command<?>, Object[]> initParams) {
        // Both callbacks are registered before the init command is sent, and the base class
        // initialization runs last.
        setNativeCallback(mLlHdrProgressCallback);
        setNativeCallback(mLlHdrDebugInfoCallback);
        nativeCall(NATIVE_COMMAND_INIT, mLensFacing);
        super.onInitialized(initParams);
    }
}
