/*
 * Feeds the RAW_SENSOR frames of a multi-frame night capture into a native engine and returns one
 * YUV_420_888 result built from them. processPicture skips frames that are not RAW and hands each
 * RAW frame to processPictureInternal. On the first frame of a capture, processPictureInternal
 * sends one-time settings and the prepare-capture call. On every frame it sends face rectangles
 * and per-frame metadata together with the image. Processing runs when the max input count is
 * reached or when a null picture asks to stop, and the returned native buffer is wrapped as the
 * result. Native callbacks store debug and result info in fields that are attached to that result,
 * and they report progress against the last bundle. mIsFirstInputFrame is reset on init, on
 * reconfigure and after each processing run, so the next capture repeats its setup.
 */
package com.samsung.android.camera.core2.node.superNight.mpi.v2;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.ColorSpaceTransform;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.LensShadingMap;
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
import com.samsung.android.camera.core2.node.superNight.SuperNightNodeBase;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.CalculationUtils;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public class MpiSuperNightNode extends SuperNightNodeBase {
    private static final CLog.Tag MPI_SUPER_NIGHT_V2_TAG = new CLog.Tag("v2/" + MpiSuperNightNode.class.getSimpleName());
    /**
     * Each command pairs a native command id with its argument types, and the type argument is
     * what nativeCall returns for it. PREPARE_CAPTURE and SET_INPUT_DATA give an Integer status,
     * PROCESS_SUPER_NIGHT gives the output DirectBuffer, and the rest give nothing.
     */
    private static final Command<Void> NATIVE_COMMAND_INIT = new Command<Void>(100, Integer.class) {};
    private static final Command<Integer> NATIVE_COMMAND_PREPARE_CAPTURE = new Command<Integer>(101, Integer.class, Size[].class, ExtraCaptureInfo.class) {};
    private static final Command<Integer> NATIVE_COMMAND_SET_INPUT_DATA = new Command<Integer>(102, DirectBuffer.class, ExtraCaptureInfo.class, Long.class) {};
    private static final Command<Void> NATIVE_COMMAND_SET_FACE_INFO = new Command<Void>(103, Rect[].class) {};
    private static final Command<Void> NATIVE_COMMAND_SET_FLIP_MODE = new Command<Void>(104, Integer.class) {};
    private static final Command<Void> NATIVE_COMMAND_SET_ACTIVE_ARRAY = new Command<Void>(105, Rect.class) {};
    private static final Command<Void> NATIVE_COMMAND_SET_BAYER_TYPE = new Command<Void>(106, Integer.class) {};
    private static final Command<Void> NATIVE_COMMAND_SET_SHOT_MODE = new Command<Void>(107, Integer.class) {};
    private static final Command<Void> NATIVE_COMMAND_SET_SHOOTING_MODE = new Command<Void>(108, Integer.class) {};
    private static final Command<DirectBuffer> NATIVE_COMMAND_PROCESS_SUPER_NIGHT = new Command<DirectBuffer>(109) {};
    private static final Command<Void> NATIVE_COMMAND_SET_DEVICE_STATE = new Command<Void>(110, Long.class) {};
    private static final Command<Void> NATIVE_COMMAND_SET_OVER_HEAT_LEVEL = new Command<Void>(111, Integer.class) {};
    private static final Command<Void> NATIVE_COMMAND_SET_CAMERA_CLIENT = new Command<Void>(112, Integer.class) {};
    /**
     * Fallbacks fill both entries of the two-element WDR exposure time and WDR sensitivity arrays
     * when the capture result lacks those keys.
     */
    private static final long DEFAULT_SENSOR_WDR_EXPOSURE_TIME = 9999999L;
    private static final int DEFAULT_SENSOR_WDR_SENSITIVITY = 99;
    /**
     * Fixed capacity of the lens shading gain buffer sent with every frame. A map with more gain
     * factors than this is not copied, and the buffer stays all zero.
     */
    private static final int MFP3_MAX_LENS_GAIN_COUNT = 884;
    /**
     * A ColorSpaceTransform holds a 3x3 matrix, so it has nine elements.
     */
    private static final int DEFAULT_CCM_LENGTH = 9;
    private final NodeCallback mNodeCallback;
    /**
     * Set only by the native callbacks. The latest values are attached to the result of the next
     * processing run; a null event clears them.
     */
    private byte[] mDebugInfo = null;
    private byte[] mResultInfo = null;
    /**
     * Chosen on the first frame of each capture. It sets the output size, stride and format info,
     * and is sent to native as the second prepare-capture resolution.
     */
    private Size mResultCaptureSize;
    /**
     * Bundle of the frame that triggered processing. It is stored before the process command so
     * progress events raised during that run are reported against it. It stays null until the
     * first run.
     */
    private ExtraBundle mLastBundle;
    private ImageInfo mLastPictureImageInfo = null;
    /**
     * True means the next frame fed to native must first send the one-time capture settings and
     * PREPARE_CAPTURE.
     */
    private boolean mIsFirstInputFrame = true;
    /**
     * True when the camera reports more than one scaler flip mode. Only then are face rectangles
     * mirrored for flipped frames.
     */
    private boolean mAvailableFlipMode;
    private CamCapability mCamCapability;
    private int mLensFacing;

    /*****************************************************************************************************
     *           Bridge between Java and Native, using NativeNode.Command and NativeNode.NativeCallback
     ****************************************************************************************************/
    private final NativeNode.NativeCallback mMpiSuperNightDebugInfoNativeCallback = new NativeNode.NativeCallback<byte[], Void, Void>(1) {
        @Override
        public void onPostEventFromNative(byte[] event, Void obj1, Void obj2) {
            // event : debugInfo
            if (event != null) {
                CLog.i(MPI_SUPER_NIGHT_V2_TAG, "SuperNightDebugInfoNativeCallback: debugInfo size=" + event.length);
                // Copies the event into a new array owned by this node. It is later handed to the
                // result ImageInfo as app4 debug info.
                mDebugInfo = new byte[event.length];
                System.arraycopy(event, 0, mDebugInfo, 0, event.length);
            } else {
                CLog.i(MPI_SUPER_NIGHT_V2_TAG, "SuperNightDebugInfoNativeCallback: debugInfo is null.");
                mDebugInfo = null;
            }
        }
    };

    /**
     * Forwards native progress using mLastBundle, so a progress event that arrives before any
     * processing run reports against a null bundle.
     */
    private final NativeNode.NativeCallback mMpiSuperNightProgressNativeCallback = new NativeNode.NativeCallback<Integer, Void, Void>(2) {
        @Override
        public void onPostEventFromNative(Integer progress, Void obj1, Void obj2) {
            mNodeCallback.onProgress(mLastBundle, progress);
        }
    };

    /**
     * Stores native result info, which processPicture puts into the bundle as
     * NIGHT_INFO_PROCESS_RESULT when it is not null.
     */
    private final NativeNode.NativeCallback mMpiSuperNightResultInfoNativeCallback = new NativeNode.NativeCallback<byte[], Void, Void>(3) {
        @Override
        public void onPostEventFromNative(byte[] event, Void obj1, Void obj2) {
            // event : ResultInfo
            if (event != null) {
                CLog.i(MPI_SUPER_NIGHT_V2_TAG, "MpiSuperNightResultInfoNativeCallback: ResultInfo size=" + event.length);
                mResultInfo = new byte[event.length];
                System.arraycopy(event, 0, mResultInfo, 0, event.length);
            } else {
                CLog.i(MPI_SUPER_NIGHT_V2_TAG, "MpiSuperNightResultInfoNativeCallback: ResultInfo is null.");
                mResultInfo = null;
            }
        }
    };

    /**
     * Takes the flip capability and lens facing from the init param. Native init happens later, in
     * onInitialized, not here.
     */
    public MpiSuperNightNode(SuperNightInitParam initParam, SuperNightNodeBase.NodeCallback callback) {
        super(2710200, MPI_SUPER_NIGHT_V2_TAG, true);
        ConditionChecker.checkNotNull(callback, "callback");
        mAvailableFlipMode = initParam.camCapability.getSamsungScalerFlipAvailableModes().length > 1;
        mCamCapability = initParam.camCapability;
        mLensFacing = initParam.camCapability.getLensFacing();
        mNodeCallback = callback;
    }

    @Override
    public void reconfigure(Object param) {
        super.reconfigure(param);

        SuperNightInitParam initParam = (SuperNightInitParam) param;
        CLog.i(MPI_SUPER_NIGHT_V2_TAG, "reconfigure - %s", initParam);
        mAvailableFlipMode = initParam.camCapability.getSamsungScalerFlipAvailableModes().length > 1;
        mCamCapability = initParam.camCapability;
        mLensFacing = initParam.camCapability.getLensFacing();

        // A reconfigure starts a fresh capture: the next frame resends setup, and native is
        // re-initialised with the current lens facing.
        mIsFirstInputFrame = true;
        nativeCall(NATIVE_COMMAND_INIT, mLensFacing);
    }

    /**
     * Feeds one RAW frame and its metadata to native. It returns false after reporting onError
     * when native rejects the input or an InvalidOperationException is thrown; otherwise it
     * returns true.
     */
    private boolean processPictureInternal(ImageBuffer picture, ExtraBundle bundle) {
        // Kept in a field because processPicture later builds the result ImageInfo from the last
        // frame fed.
        final TotalCaptureResult result = (mLastPictureImageInfo = picture.getImageInfo()).getCaptureResult();
        try {
            final Rect validImgRegion = SemCaptureResult.get(result, SemCaptureResult.SCALER_VALID_IMAGE_REGION);
            CLog.i(MPI_SUPER_NIGHT_V2_TAG, "processPicture: Current Count=%d/%d, ImageInfo=%s, validImgRegion=%s", getCurrentCount(), getMaxInputCount(), mLastPictureImageInfo.toSimpleString(), validImgRegion);

            final ExtraCaptureInfo extraCaptureInfo = new ExtraCaptureInfo();
            //prepare SuperNightProcess
            Integer streamType = null;
            // Stream type is read only when sensor crop is supported. Otherwise null is passed,
            // and the capability lookup returns its default active array.
            if (mCamCapability.getSamsungFeatureSensorCropAvailable()) {
                streamType = SemCaptureResult.get(result, SemCaptureResult.SENSOR_STREAM_TYPE);
            }
            final Rect rect = mCamCapability.getSensorInfoActiveArraySize(streamType);
            final Rect cropRegion = Optional.ofNullable(SemCaptureResult.get(result,
                    SemCaptureResult.SCALER_CROP_REGION)).orElse(SemCaptureResult.get(result, CaptureResult.SCALER_CROP_REGION));
            final Float zoomRatio = SemCaptureResult.get(result, SemCaptureResult.SCALER_ZOOM_RATIO);
            // A reported zoom ratio in [0.5, 1.0) is used as is. Otherwise the ratio is active
            // width over crop width, e.g. 4000 / 2000 = 2.0. With neither value, zoomRatio keeps
            // its default.
            if ((zoomRatio != null) && (zoomRatio < 1.0f) && (zoomRatio >= 0.5f)) {
                extraCaptureInfo.zoomRatio = zoomRatio;
            } else if (cropRegion != null) {
                extraCaptureInfo.zoomRatio = (float) rect.width() / (float) cropRegion.width();
            }
            extraCaptureInfo.ev = Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.SENSOR_CAPTURE_EV)).orElse(0);

            // Set value for the 1st capture
            if (mIsFirstInputFrame) {
                mIsFirstInputFrame = false;
                final int dsHint;
                CLog.i(MPI_SUPER_NIGHT_V2_TAG, "processPicture: 1st capture");

                // The bundle may request a result size different from the input. Without one, the
                // output matches the input frame size.
                mResultCaptureSize = Optional.ofNullable(bundle.get(ExtraBundle.INFO_RESULT_CAPTURE_SIZE)).orElse(mLastPictureImageInfo.getSize());
                CLog.i(MPI_SUPER_NIGHT_V2_TAG, "processPicture: ResultCaptureSize = " + mResultCaptureSize);
                String physicalId = Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.CONTROL_RUNNING_PHYSICAL_ID))
                        .orElse(mCamCapability.getCameraId());
                extraCaptureInfo.cameraId = physicalId;
                extraCaptureInfo.sensorName = Optional.ofNullable(mCamCapability.getSamsungSensorInfoSensorName(physicalId)).orElse("UNKNOWN");
                CLog.i(MPI_SUPER_NIGHT_V2_TAG, "processPicture: physicalId=%s, sensorName=%s", extraCaptureInfo.cameraId, extraCaptureInfo.sensorName);

                dsHint = SemCaptureResult.get(result, SemCaptureResult.CONTROL_DYNAMIC_SHOT_HINT);
                final int dsMode = PublicMetadata.getDsMode(dsHint);
                CLog.d(MPI_SUPER_NIGHT_V2_TAG, "processPicture: dsMode = 0x%X", dsMode);
                nativeCall(NATIVE_COMMAND_SET_SHOT_MODE, dsMode);

                // Read device state only if current target device supporting foldable
                if (mCamCapability.getSamsungFeatureFoldable()) {
                    long deviceState = Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.CONTROL_DEVICE_STATE)).orElse(Long.valueOf(0));
                    CLog.d(MPI_SUPER_NIGHT_V2_TAG, "processPicture: deviceState = 0x%X", deviceState);
                    nativeCall(NATIVE_COMMAND_SET_DEVICE_STATE, deviceState);
                }

                int shootingMode = Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.CONTROL_SHOOTING_MODE)).orElse(0);
                CLog.d(MPI_SUPER_NIGHT_V2_TAG, "processPicture: shootingMode = %d", shootingMode);
                nativeCall(NATIVE_COMMAND_SET_SHOOTING_MODE, shootingMode);

                extraCaptureInfo.rawSensorInfo = Optional.ofNullable(mCamCapability.getRawSensorInfo()).orElse(new int[]{0, 0});
                // Row stride and height slice are taken from the first frame only and passed with
                // PREPARE_CAPTURE.
                final ImageInfo.StrideInfo strideInfo = mLastPictureImageInfo.getStrideInfo();
                extraCaptureInfo.rowStride = strideInfo.getRowStride();
                extraCaptureInfo.heightSlice = strideInfo.getHeightSlice();

                CLog.i(MPI_SUPER_NIGHT_V2_TAG, "processPicture: rowStride=%d, heightSlice=%d", extraCaptureInfo.rowStride, extraCaptureInfo.heightSlice);

                final Integer flipMode = SemCaptureResult.get(result, SemCaptureResult.SCALER_FLIP_MODE);
                if (flipMode != null) {
                    nativeCall(NATIVE_COMMAND_SET_FLIP_MODE, flipMode);
                }

                nativeCall(NATIVE_COMMAND_SET_ACTIVE_ARRAY, rect);
                final Integer bayerType = mCamCapability.getSensorInfoColorFilterArrangement(physicalId);
                CLog.i(MPI_SUPER_NIGHT_V2_TAG, "processPicture: bayerType = " + bayerType);
                if (bayerType != null) {
                    nativeCall(NATIVE_COMMAND_SET_BAYER_TYPE, bayerType);
                }

                int overHeatLevel = Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.CONTROL_OVER_HEAT_HINT)).orElse(0);
                CLog.i(MPI_SUPER_NIGHT_V2_TAG, "processPicture: overHeatLevel = 0x%X", overHeatLevel);
                nativeCall(NATIVE_COMMAND_SET_OVER_HEAT_LEVEL, overHeatLevel);

                int cameraClient = Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.CONTROL_CAMERA_CLIENT)).orElse(0);
                CLog.i(MPI_SUPER_NIGHT_V2_TAG, "processPicture: cameraClient = 0x%X", cameraClient);
                nativeCall(NATIVE_COMMAND_SET_CAMERA_CLIENT, cameraClient);

                // Index 0 is the input frame size and index 1 is the output size.
                Size[] inputResolution = {mLastPictureImageInfo.getSize(), mResultCaptureSize};

                final int maxInputCount = getMaxInputCount();
                int dsPicCount;
                // In dual bokeh night mode, the sub count taken from the hint is removed from the
                // frames native expects, e.g. max 10 with sub count 3 gives 7. Other modes expect
                // the full max input count.
                if (PublicMetadata.isDualBokehNightDsMode(dsMode)) {
                    dsPicCount = PublicMetadata.getDsPicSubCount(dsHint);
                    dsPicCount = maxInputCount - dsPicCount;
                } else {
                    dsPicCount = maxInputCount;
                }
                nativeCall(NATIVE_COMMAND_PREPARE_CAPTURE, dsPicCount, inputResolution, extraCaptureInfo);
            }

            // Set SAT Face Info
            setFaceInfo(result, rect);

            // Face info has just been sent for this frame. The four AWB gains are copied in R,
            // G-even, G-odd, B order and stay all zero when the result has no gains.
            float[] awbGain = new float[4];
            Optional.ofNullable(SemCaptureResult.get(result, CaptureResult.COLOR_CORRECTION_GAINS)).ifPresent(it -> it.copyTo(awbGain, 0));
            extraCaptureInfo.awbGain = awbGain;

            // The 3x3 color matrix is flattened row by row into doubles. It stays nine zeros when
            // the transform is missing.
            double[] ccm = new double[DEFAULT_CCM_LENGTH];
            Optional.ofNullable(SemCaptureResult.get(result, CaptureResult.COLOR_CORRECTION_TRANSFORM)).ifPresent(colorSpaceTransform -> {
                Rational[] sSensorCCM = new Rational[DEFAULT_CCM_LENGTH];
                colorSpaceTransform.copyElements(sSensorCCM, 0);
                for (int i = 0; i < DEFAULT_CCM_LENGTH; ++i) {
                    ccm[i] = sSensorCCM[i].doubleValue();
                }
            });
            CLog.i(MPI_SUPER_NIGHT_V2_TAG, "ccm " + Arrays.toString(ccm));
            extraCaptureInfo.ccm = ccm;
            extraCaptureInfo.drcGain = Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.SENSOR_DRC_RATIO)).orElse(0);
            extraCaptureInfo.iso = Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.SENSOR_WDR_SENSITIVITY)).orElse(new int[]{DEFAULT_SENSOR_WDR_SENSITIVITY, DEFAULT_SENSOR_WDR_SENSITIVITY});
            extraCaptureInfo.brightnessValue = Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.CONTROL_BRIGHTNESS_VALUE)).orElse(0);
            extraCaptureInfo.exposureTime = Optional.ofNullable(SemCaptureResult.get(result, CaptureResult.SENSOR_EXPOSURE_TIME)).orElse(0L);
            extraCaptureInfo.shutterSpeed = Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.SENSOR_WDR_EXPOSURE_TIME)).orElse(new long[]{DEFAULT_SENSOR_WDR_EXPOSURE_TIME, DEFAULT_SENSOR_WDR_EXPOSURE_TIME});
            // Compensation in EV is the step count times the step size, e.g. 3 × 1/3 = 1.0. It is
            // 0 when the result has no compensation value.
            Rational controlAeCompensationStep = mCamCapability.getControlAeCompensationStep();
            // ev = (value * rational.getNumerator() / rational.getDenominator())
            extraCaptureInfo.exposureCompensation = Optional.ofNullable(SemCaptureResult.get(result, CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION))
                    .map(value -> value * controlAeCompensationStep.getNumerator() / (float) controlAeCompensationStep.getDenominator()).orElse(0f);
            extraCaptureInfo.cropRegion = cropRegion;
            extraCaptureInfo.jpegOrientation = Optional.ofNullable(SemCaptureResult.get(result, CaptureResult.JPEG_ORIENTATION)).orElse(0);
            extraCaptureInfo.sensorGyroState = Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.SENSOR_GYRO_STATE)).orElse(-1);
            extraCaptureInfo.noiseIndex = Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.CONTROL_NOISE_INDEX)).orElse(-1f);
            extraCaptureInfo.sensorGain = Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.SENSOR_CAPTURE_TOTAL_GAIN)).orElse(0);
            extraCaptureInfo.blackLevel = Optional.ofNullable(SemCaptureResult.get(result, CaptureResult.SENSOR_DYNAMIC_BLACK_LEVEL)).orElse(new float[]{0f, 0f, 0f, 0f});

            // Layout: [0] shading map mode, [1] gain factor count, [2] columns, [3] rows. The gain
            // buffer is always allocated at full capacity, so native gets a fixed-size array even
            // when nothing is copied.
            extraCaptureInfo.lensShadingMapInfo = new int[4];
            extraCaptureInfo.lensShadingMapInfo[0] = Optional.ofNullable(SemCaptureResult.get(result, CaptureResult.STATISTICS_LENS_SHADING_MAP_MODE)).orElse(0);// ShadingMapMode
            extraCaptureInfo.lensShadingMap = new float[MFP3_MAX_LENS_GAIN_COUNT];
            if (extraCaptureInfo.lensShadingMapInfo[0] > 0) {
                final LensShadingMap lensShadingMap = SemCaptureResult.get(result, CaptureResult.STATISTICS_LENS_SHADING_CORRECTION_MAP);
                if (lensShadingMap != null) {
                    extraCaptureInfo.lensShadingMapInfo[1] = lensShadingMap.getGainFactorCount();// LensShadingMapSize
                    extraCaptureInfo.lensShadingMapInfo[2] = lensShadingMap.getColumnCount();
                    extraCaptureInfo.lensShadingMapInfo[3] = lensShadingMap.getRowCount();
                    CLog.v(MPI_SUPER_NIGHT_V2_TAG, "lensShadingMapInfo= %d %d %d %d", extraCaptureInfo.lensShadingMapInfo[0], extraCaptureInfo.lensShadingMapInfo[1], extraCaptureInfo.lensShadingMapInfo[2], extraCaptureInfo.lensShadingMapInfo[3]);
                    // Gains are copied only when the count is between 1 and the buffer capacity. A
                    // larger count still goes to native in lensShadingMapInfo[1], while the buffer
                    // stays zero.
                    if (extraCaptureInfo.lensShadingMapInfo[1] > 0 && extraCaptureInfo.lensShadingMapInfo[1] <= MFP3_MAX_LENS_GAIN_COUNT) {
                        lensShadingMap.copyGainFactors(extraCaptureInfo.lensShadingMap, 0);
                        CLog.i(MPI_SUPER_NIGHT_V2_TAG, "lensShadingMap= %f %f %f %f", extraCaptureInfo.lensShadingMap[0], extraCaptureInfo.lensShadingMap[1], extraCaptureInfo.lensShadingMap[2], extraCaptureInfo.lensShadingMap[3]);
                    }
                } else {
                    CLog.v(MPI_SUPER_NIGHT_V2_TAG, "lensShadingMap is null %d/%d", getCurrentCount(), getMaxInputCount());
                    extraCaptureInfo.lensShadingMapInfo[1] = 0;
                }
            } else {
                // (lensShadingMapMode == 0) means "OFF MODE"
                CLog.v(MPI_SUPER_NIGHT_V2_TAG, "lensShadingMapMode= %d", extraCaptureInfo.lensShadingMapInfo[0]);
                extraCaptureInfo.lensShadingMapInfo[1] = 0;// LensShadingMapSize
            }

            CLog.v(MPI_SUPER_NIGHT_V2_TAG, "processPicture: " + extraCaptureInfo);

            // Any non-zero status means native refused the frame. The capture is reported as an
            // error and no further result is produced for this frame.
            if (nativeCall(NATIVE_COMMAND_SET_INPUT_DATA, picture, extraCaptureInfo, mLastPictureImageInfo.getTimestamp()) != 0) {
                CLog.e(MPI_SUPER_NIGHT_V2_TAG, "processPicture X: failed to set input data");
                mNodeCallback.onError(bundle);
                return false;
            }
        } catch (InvalidOperationException e) {
            CLog.e(MPI_SUPER_NIGHT_V2_TAG, "processPicture X: fail - " + e);
            mNodeCallback.onError(bundle);
            return false;
        }
        return true;
    }

    /**
     * Returns non-RAW pictures unchanged. It returns null while frames are still being collected
     * or after a failure, and the YUV result once processing runs. A null picture means stop:
     * processing runs on whatever frames were already fed.
     */
    @Override
    public ImageBuffer processPicture(ImageBuffer picture, ExtraBundle bundle) {
        boolean isDoStop = false;
        if (picture != null && picture.getImageInfo().getFormat() != ImageFormat.RAW_SENSOR) {
            CLog.i(MPI_SUPER_NIGHT_V2_TAG, "processPicture skip - not RAW format : " + picture.getImageInfo().getFormat());
            return picture;
        }

        if (picture != null) {
            CLog.i(MPI_SUPER_NIGHT_V2_TAG, "processPicture E: currentCount = " + getCurrentCount());
            // Objects.equals treats a missing PROCESS_FAIL_INFO as not equal to 2, so such frames
            // are fed normally.
            if (Objects.equals(bundle.get(ExtraBundle.PROCESS_FAIL_INFO), Integer.valueOf(2))) {
                // The frame is not input, but processing still runs once the max input count is reached.
                CLog.i(MPI_SUPER_NIGHT_V2_TAG, "processPicture: processPictureInternal skip");
                if (!isMaxInputCount()) {
                    CLog.i(MPI_SUPER_NIGHT_V2_TAG, "processPicture X");
                    return null;
                }
            } else {
                if (!processPictureInternal(picture, bundle)) {
                    return null;
                }
            }
        } else {
            CLog.i(MPI_SUPER_NIGHT_V2_TAG, "processPicture E: currentCount = %d and now Stop capture", getCurrentCount());
            isDoStop = true;
        }

        // Processing starts only when the max count is reached or on a stop request; every other
        // frame just accumulates in native.
        if (!isMaxInputCount() && !isDoStop) {
            CLog.i(MPI_SUPER_NIGHT_V2_TAG, "processPicture X");
            return null;
        }

        // Reset before processing so the next capture's first frame resends setup, even if
        // processing below fails.
        mIsFirstInputFrame = true;
        mLastBundle = bundle;

        DirectBuffer directBuffer = nativeCall(NATIVE_COMMAND_PROCESS_SUPER_NIGHT);
        if (directBuffer == null) {
            CLog.e(MPI_SUPER_NIGHT_V2_TAG, "processPicture X: failed to make super night");
            mNodeCallback.onError(bundle);
            return null;
        }
        // This is null only when a stop arrives before any frame has been fed to
        // processPictureInternal since the node was created.
        if (mLastPictureImageInfo == null) {
            CLog.e(MPI_SUPER_NIGHT_V2_TAG, "processPicture X: failed because picture image info is null.");
            mNodeCallback.onError(bundle);
            return null;
        }

        // The result copies the last input's ImageInfo, then replaces size and stride with the
        // result capture size, sets YUV format and attaches the native debug info.
        final ImageInfo resultImageInfo = new ImageInfo(mLastPictureImageInfo);
        resultImageInfo.setStrideInfo(new ImageInfo.StrideInfo(mResultCaptureSize));
        resultImageInfo.setSize(mResultCaptureSize);
        resultImageInfo.setFormat(ImageFormat.YUV_420_888);
        resultImageInfo.setExtraDebugInfoApp4(mDebugInfo);

        final ImageBuffer resultBuffer = ImageBuffer.wrap(directBuffer, resultImageInfo);

        // Sets the bundle's capture type to 3. Result info is attached only if native delivered
        // some during this node's lifetime.
        bundle.put(ExtraBundle.INFO_CAPTURE_TYPE, 3);
        Optional.ofNullable(mResultInfo).ifPresent(it -> bundle.put(ExtraBundle.NIGHT_INFO_PROCESS_RESULT, it));

        CLog.i(MPI_SUPER_NIGHT_V2_TAG, "processPicture X");
        return resultBuffer;
    }

    /**
     * Sends face bounds from the capture result to native. When flip is supported and the frame's
     * flip mode is 1, each rectangle is mirrored horizontally within the active array size, with
     * the bounds array entries changed in place. A null face list sends nothing, while an empty
     * list sends an empty array.
     */
    public void setFaceInfo(TotalCaptureResult result, Rect activeRegion) {
        Face[] faces = SemCaptureResult.get(result, CaptureResult.STATISTICS_FACES);
        if (faces == null) {
            CLog.w(MPI_SUPER_NIGHT_V2_TAG, "setFaceInfo: faces is null");
            return;
        }
        boolean isFlippedByCamera = mAvailableFlipMode && Objects.equals(SemCaptureResult.get(result, SemCaptureResult.SCALER_FLIP_MODE), Integer.valueOf(1));
        Rect[] satFacesArray = new Rect[faces.length];
        CLog.i(MPI_SUPER_NIGHT_V2_TAG, "setFaceInfo: face num=" + faces.length);
        for (int i = 0; i < faces.length; ++i) {
            satFacesArray[i] = faces[i].getBounds();
            if (isFlippedByCamera) {
                CalculationUtils.convertRectToHorizontalFlippedRect(satFacesArray[i], new Size(activeRegion.width(), activeRegion.height()));
            }
        }
        nativeCall(NATIVE_COMMAND_SET_FACE_INFO, (Object[]) satFacesArray);
    }

    /**
     * Callbacks are registered before NATIVE_COMMAND_INIT, so native events from this point on
     * reach the handlers. First-frame state is reset so the first picture triggers setup.
     */
    @Override
    protected void onInitialized(Map<NativeNode.Command<?>, Object[]> params) {
        setNativeCallback(mMpiSuperNightProgressNativeCallback);
        setNativeCallback(mMpiSuperNightDebugInfoNativeCallback);
        setNativeCallback(mMpiSuperNightResultInfoNativeCallback);

        mIsFirstInputFrame = true;
        nativeCall(NATIVE_COMMAND_INIT, mLensFacing);

        super.onInitialized(params);
    }
}
