/*
 * Collects a burst of RAW_SENSOR frames and feeds each one, with its capture metadata, to a native
 * super night engine through numbered native commands. When the base class reports the maximum
 * input count, it runs the native processing and wraps the returned buffer as a YUV_420_888 image
 * of the result capture size. The first frame of each burst does one-time native setup: flip mode,
 * active array, and capture preparation with sizes and camera id. The mIsFirstInputFrame flag
 * tracks this and is reset on init, on reconfigure and when a burst reaches its final frame.
 * Native callbacks store debug info, which is later attached to the result, and forward progress
 * to the node callback. Non-RAW frames pass through unchanged, and failures call onError and
 * return null.
 */
package com.samsung.android.camera.core2.node.superNight.arcsoft.v3;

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

public class ArcSuperNightNode extends SuperNightNodeBase {

    private static final CLog.Tag ARC_SUPER_NIGHT_V3_TAG = new CLog.Tag("V3/"+ArcSuperNightNode.class.getSimpleName());

    /**
     * Element count of a 3x3 color correction matrix; COLOR_CORRECTION_TRANSFORM is copied into an
     * array of this length, one Rational per element.
     */
    private static final int DEFAULT_CCM_LENGTH = 9;
    /**
     * Fallback written into both entries of the two-element shutter speed array when
     * SENSOR_WDR_EXPOSURE_TIME is absent from the capture result.
     */
    private static final long DEFAULT_SENSOR_WDR_EXPOSURE_TIME = 9999999L;
    /**
     * Fallback written into both entries of the two-element ISO array when SENSOR_WDR_SENSITIVITY
     * is absent.
     */
    private static final int DEFAULT_SENSOR_WDR_SENSITIVITY = 99;

    /**
     * Filled only by the debug info native callback and attached to the result as app4 extra debug
     * info; it is not cleared between bursts, so a result carries whatever the latest callback
     * delivered.
     */
    private byte[] mDebugInfo = null;

    /**
     * Image info of the latest frame that went through processPictureInternal; the result image
     * info is copied from it, so the result keeps that frame's capture result. Frames skipped
     * through PROCESS_FAIL_INFO do not update it.
     */
    private ImageInfo mLastPictureImageInfo = null;
    /**
     * Bundle of the latest processed frame, passed to onProgress by the progress callback; it is
     * null until the first frame sets it.
     */
    private ExtraBundle mLastBundle;

    private boolean mIsFirstInputFrame = true;
    /**
     * True when the scaler offers more than one flip mode; only then are face rectangles
     * flip-compensated in setFaceInfo.
     */
    private boolean mAvailableFlipMode;
    /**
     * Set from the init param, then replaced on the first frame of each burst by the bundle's
     * INFO_CAMCAPABILITY.
     */
    private CamCapability mCamCapability;
    private int mLensFacing;
    /**
     * Output size of the result image; taken from the first frame's bundle, or from that frame's
     * own size when the bundle has none.
     */
    private Size mResultCaptureSize;
    private final SuperNightNodeBase.NodeCallback mNodeCallback;

    /**
     * Native event with id 1: copies the delivered debug bytes into a new array owned by this
     * node, or clears the stored info when native posts null.
     */
    private final NativeNode.NativeCallback<byte[], Void, Void> mArcSuperNightDebugInfoNativeCallback =
            new NativeNode.NativeCallback<>(1) {
                @Override
                public void onPostEventFromNative(byte[] debugInfo, Void arg2, Void arg3) {
                    if (Objects.nonNull(debugInfo)) {
                        CLog.i(ARC_SUPER_NIGHT_V3_TAG, "SuperNightDebugInfoNativeCallback: debugInfo size=" + debugInfo.length);
                        mDebugInfo = new byte[debugInfo.length];
                        System.arraycopy(debugInfo, 0, mDebugInfo, 0, debugInfo.length);
                    } else {
                        CLog.i(ARC_SUPER_NIGHT_V3_TAG, "SuperNightDebugInfoNativeCallback: debugInfo is null.");
                        mDebugInfo = null;
                    }
                }
            };

    /**
     * Native event with id 2: forwards the progress value together with the latest frame's bundle.
     */
    private final NativeNode.NativeCallback<Integer, Void, Void> mArcSuperNightProgressNativeCallback =
            new NativeNode.NativeCallback<>(2) {
                @Override
                public void onPostEventFromNative(Integer progress, Void arg2, Void arg3) {
                    mNodeCallback.onProgress(mLastBundle, progress);
                }
            };

    /**
     * Commands 100 to 107, each with its argument classes. The Integer results of SET_INPUT_DATA
     * and SET_TUNING_BUFFER are treated as failure when nonzero. PROCESS_SUPER_NIGHT returns the
     * result buffer, or null on failure.
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_INIT = new NativeNode.Command<>(100, Integer.class) {};
    private static final NativeNode.Command<Integer> NATIVE_COMMAND_PREPARE_CAPTURE = new NativeNode.Command<>(101,
            Integer.class, Size[].class, ExtraCaptureInfo.class) {};
    private static final NativeNode.Command<Integer> NATIVE_COMMAND_SET_INPUT_DATA = new NativeNode.Command<>(102,
            DirectBuffer.class, ExtraCaptureInfo.class) {};
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_FACE_INFO = new NativeNode.Command<>(103,
            Rect[].class, Integer.class) {};
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_FLIP_MODE = new NativeNode.Command<>(104, Integer.class) {};
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_ACTIVE_ARRAY = new NativeNode.Command<>(105, Rect.class) {};
    private static final NativeNode.Command<Integer> NATIVE_COMMAND_SET_TUNING_BUFFER = new NativeNode.Command<>(106,
            byte[].class) {};
    private static final NativeNode.Command<DirectBuffer> NATIVE_COMMAND_PROCESS_SUPER_NIGHT = new NativeNode.Command<>(107) {};

    /**
     * Rejects a null callback, then derives flip availability, capability and lens facing from the
     * init param.
     */
    public ArcSuperNightNode(SuperNightNodeBase.SuperNightInitParam initParam, NodeCallback callback) {
        super(2700300, ARC_SUPER_NIGHT_V3_TAG, true);
        ConditionChecker.checkNotNull(callback, "callback");
        mAvailableFlipMode = initParam.camCapability.getSamsungScalerFlipAvailableModes().length > 1;
        mCamCapability = initParam.camCapability;
        mLensFacing = initParam.camCapability.getLensFacing();
        mNodeCallback = callback;
    }

    @Override
    public void reconfigure(Object currentInitParam) {
        super.reconfigure(currentInitParam);
        SuperNightNodeBase.SuperNightInitParam initParam = ((SuperNightNodeBase.SuperNightInitParam) currentInitParam);
        CLog.i(ARC_SUPER_NIGHT_V3_TAG, "reconfigure - %s", initParam);
        mAvailableFlipMode = initParam.camCapability.getSamsungScalerFlipAvailableModes().length > 1;
        mCamCapability = initParam.camCapability;
        mLensFacing = initParam.camCapability.getLensFacing();

        mIsFirstInputFrame = true;

        // Call init
        nativeCall(NATIVE_COMMAND_INIT, mLensFacing);
    }

    /**
     * Hands one frame to native and returns true only if native accepts both the input data and
     * the ISP tuning buffer. The order is: first-frame setup, face info, metadata gathering, input
     * data, then tuning buffer. Each failure path calls onError before returning false.
     */
    private boolean processPictureInternal(ImageBuffer picture, ExtraBundle extra) {
        mLastPictureImageInfo = picture.getImageInfo();
        TotalCaptureResult totalCaptureResult = mLastPictureImageInfo.getCaptureResult();
        try {
            Rect validImageRegion = SemCaptureResult.get(totalCaptureResult,
                    SemCaptureResult.SCALER_VALID_IMAGE_REGION);
            CLog.i(ARC_SUPER_NIGHT_V3_TAG,
                    "processPicture: Current Count=%d/%d, ImageInfo=%s, validImgRegion=%s",
                    getCurrentCount(),
                    getMaxInputCount(),
                    mLastPictureImageInfo.toSimpleString(),
                    validImageRegion);

            Integer captureOrientation = SemCaptureResult.get(totalCaptureResult, CaptureResult.JPEG_ORIENTATION);

            ExtraCaptureInfo captureExtra = new ExtraCaptureInfo();

            // The sensor stream type is read only when the sensor crop feature is available;
            // otherwise null is passed when looking up the active array.
            Integer sensorStreamType = mCamCapability.getSamsungFeatureSensorCropAvailable()
                    ? SemCaptureResult.get(totalCaptureResult, SemCaptureResult.SENSOR_STREAM_TYPE) : null;
            Rect activeArraySize = mCamCapability.getSensorInfoActiveArraySize(sensorStreamType);

            // One-time setup per burst; the flag is cleared first, so later frames in the same
            // burst skip this block.
            if (mIsFirstInputFrame) {
                mIsFirstInputFrame = false;

                CLog.i(ARC_SUPER_NIGHT_V3_TAG, "processPicture: 1st capture");
                mResultCaptureSize = Optional
                        .ofNullable(extra.get(ExtraBundle.INFO_RESULT_CAPTURE_SIZE))
                        .orElse(mLastPictureImageInfo.getSize());
                mCamCapability = extra.get(ExtraBundle.INFO_CAMCAPABILITY);
                String runningPhysicalCameraId = SemCaptureResult.get(totalCaptureResult,
                        SemCaptureResult.CONTROL_RUNNING_PHYSICAL_ID);
                CLog.i(ARC_SUPER_NIGHT_V3_TAG, "processPicture: runningPhysicalId=%s", runningPhysicalCameraId);
                // Prefers the running physical camera id from the result and falls back to the
                // capability's camera id; the sensor name lookup uses whichever id was chosen.
                captureExtra.cameraId = Optional.ofNullable(runningPhysicalCameraId)
                        .orElse(mCamCapability.getCameraId());
                captureExtra.sensorName = Optional.ofNullable(
                        mCamCapability.getSamsungSensorInfoSensorName(captureExtra.cameraId))
                        .orElse("UNKNOWN");
                CLog.i(ARC_SUPER_NIGHT_V3_TAG, "processPicture: physicalId=%s, sensorName=%s",
                        captureExtra.cameraId, captureExtra.sensorName);

                // The flip mode is sent only when the result carries it.
                Optional.ofNullable(SemCaptureResult.get(totalCaptureResult, SemCaptureResult.SCALER_FLIP_MODE))
                        .ifPresent(mode -> nativeCall(NATIVE_COMMAND_SET_FLIP_MODE, mode));

                nativeCall(NATIVE_COMMAND_SET_ACTIVE_ARRAY, activeArraySize);

                // Prefers the vendor crop region key and falls back to the standard
                // SCALER_CROP_REGION.
                captureExtra.cropRegion = Optional
                        .ofNullable(SemCaptureResult.get(totalCaptureResult,
                                SemCaptureResult.SCALER_CROP_REGION))
                        .orElse(SemCaptureResult.get(totalCaptureResult, CaptureResult.SCALER_CROP_REGION));
                captureExtra.jpegOrientation = captureOrientation;

                // Sizes are passed in order: the input frame size first, then the result size.
                Size[] imageSize = {mLastPictureImageInfo.getSize(), mResultCaptureSize};
                nativeCall(NATIVE_COMMAND_PREPARE_CAPTURE, getMaxInputCount()*2, imageSize, captureExtra);
            }

            // Face info is sent for every frame, before that frame's input data, and is mapped
            // onto the input frame size.
            setFaceInfo(totalCaptureResult,
                    new Size(mLastPictureImageInfo.getSize().getWidth(), mLastPictureImageInfo.getSize().getHeight()),
                    activeArraySize,
                    captureOrientation);

            // Four gains in RGGB order; they stay all zero when COLOR_CORRECTION_GAINS is missing.
            float awbGains[] = new float[4];
            Optional.ofNullable(SemCaptureResult.get(totalCaptureResult,
                            CaptureResult.COLOR_CORRECTION_GAINS))
                    .ifPresent(vector -> vector.copyTo(awbGains, 0));
            captureExtra.awbGain = awbGains;

            // The matrix stays all zero when no transform is reported; otherwise each of the 9
            // Rationals is converted to a double.
            final double[] ccm = new double[DEFAULT_CCM_LENGTH];
            Optional.ofNullable(SemCaptureResult.get(totalCaptureResult,
                            CaptureResult.COLOR_CORRECTION_TRANSFORM))
                    .ifPresent(transform -> {
                        final Rational[] tmpCcm = new Rational[DEFAULT_CCM_LENGTH];
                        transform.copyElements(tmpCcm, 0);
                        for (int ii = 0; ii < DEFAULT_CCM_LENGTH; ii++) {
                            ccm[ii] = tmpCcm[ii].doubleValue();
                        }
                    });
            CLog.i(ARC_SUPER_NIGHT_V3_TAG, "ccm " + Arrays.toString(ccm));
            captureExtra.ccm = ccm;

            captureExtra.drcGain = Optional.ofNullable(SemCaptureResult.get(totalCaptureResult,
                            SemCaptureResult.SENSOR_DRC_RATIO))
                    .orElse(0);

            captureExtra.iso = Optional.ofNullable(
                            SemCaptureResult.get(totalCaptureResult, SemCaptureResult.SENSOR_WDR_SENSITIVITY))
                    .orElse(new int[]{DEFAULT_SENSOR_WDR_SENSITIVITY, DEFAULT_SENSOR_WDR_SENSITIVITY});

            captureExtra.brightnessValue = Optional.ofNullable(SemCaptureResult.get(totalCaptureResult,
                            SemCaptureResult.CONTROL_BRIGHTNESS_VALUE))
                    .orElse(0); // 0 if unavailable

            captureExtra.exposureTime = Optional.ofNullable(SemCaptureResult.get(totalCaptureResult,
                            CaptureResult.SENSOR_EXPOSURE_TIME))
                    .orElse(0L);

            captureExtra.shutterSpeed = Optional.ofNullable(SemCaptureResult.get(totalCaptureResult,
                            SemCaptureResult.SENSOR_WDR_EXPOSURE_TIME))
                    .orElse(new long[]{DEFAULT_SENSOR_WDR_EXPOSURE_TIME, DEFAULT_SENSOR_WDR_EXPOSURE_TIME});

            Rational aeCompensationStep = mCamCapability.getControlAeCompensationStep();
            // Converts the compensation index to EV as index times step. For example, index 3 with
            // a step of 1/3 gives 3 * 1 / 3 = 1.0; it is 0.0 when the key is absent.
            captureExtra.exposureCompensation = Optional
                    .ofNullable(SemCaptureResult.get(totalCaptureResult,
                            CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION))
                    .map(compensation -> (float) compensation * aeCompensationStep.getNumerator()
                            / aeCompensationStep.getDenominator())
                    .orElse(0.0f);

            // The crop region is read again for each frame, because the first-frame block only
            // runs once per burst.
            Rect lastCropRegion = Optional
                    .ofNullable(SemCaptureResult.get(totalCaptureResult, SemCaptureResult.SCALER_CROP_REGION))
                    .orElse(SemCaptureResult.get(totalCaptureResult, CaptureResult.SCALER_CROP_REGION));
            Float zoomRatio = SemCaptureResult.get(totalCaptureResult, SemCaptureResult.SCALER_ZOOM_RATIO);
            // Ratios from 0.5 up to, but not including, 1.0 are taken as reported. Otherwise the
            // ratio is the active array width divided by the crop width; for example, 4000 / 2000
            // gives 2.0. When both the ratio and the crop are missing, zoomRatio is left unset.
            if (Objects.nonNull(zoomRatio) && (zoomRatio < 1.0f && zoomRatio >= 0.5f)) {
                captureExtra.zoomRatio = zoomRatio;
            } else {
                if (Objects.nonNull(lastCropRegion)) {
                    captureExtra.zoomRatio = (float) activeArraySize.width() / (float) lastCropRegion.width();
                }
            }

            // Needed on every frame: captureExtra is new per frame, and the earlier assignment
            // runs only in the first-frame block.
            captureExtra.jpegOrientation = captureOrientation;

            captureExtra.sensorGyroState = Optional.ofNullable(SemCaptureResult.get(totalCaptureResult,
                            SemCaptureResult.SENSOR_GYRO_STATE))
                    .orElse(-1);

            // Set before the native input call, so progress events posted after this point report
            // this frame's bundle.
            mLastBundle = extra;
            CLog.v(ARC_SUPER_NIGHT_V3_TAG, "processPicture: " + captureExtra);

            if (nativeCall(NATIVE_COMMAND_SET_INPUT_DATA, picture, captureExtra) != 0) {
                CLog.e(ARC_SUPER_NIGHT_V3_TAG, "processPicture X: failed to set input data");
                mNodeCallback.onError(extra);
                return false;
            }

            // A missing tuning buffer fails the frame even though its input data was already
            // handed to native.
            byte[] ispTuningBuffer = SemCaptureResult.get(totalCaptureResult,
                    SemCaptureResult.CONTROL_ISP_TUNING_META_FOR_RAW);
            if (ispTuningBuffer == null) {
                CLog.i(ARC_SUPER_NIGHT_V3_TAG, "processPicture X: failed because tuning buffer is null");
                mNodeCallback.onError(extra);
                return false;
            }

            if (nativeCall(NATIVE_COMMAND_SET_TUNING_BUFFER, ispTuningBuffer) != 0) {
                CLog.e(ARC_SUPER_NIGHT_V3_TAG, "processPicture X: failed tuning buffer");
                mNodeCallback.onError(extra);
                return false;
            }
        } catch (InvalidOperationException e) {
            CLog.e(ARC_SUPER_NIGHT_V3_TAG, "processPicture X: fail - " + e);
            mNodeCallback.onError(extra);
            return false;
        }
        return true;
    }

    @Override
    public ImageBuffer processPicture(ImageBuffer picture, ExtraBundle extra) {
        if (picture.getImageInfo().getFormat() != ImageFormat.RAW_SENSOR) {
            CLog.i(ARC_SUPER_NIGHT_V3_TAG, "processPicture skip - not RAW format : " + picture.getImageInfo().getFormat());
            return picture;
        }

        CLog.i(ARC_SUPER_NIGHT_V3_TAG, "processPicture E: currentCount = " + getCurrentCount());

        // When PROCESS_FAIL_INFO is 2, this frame is not sent to native. If the count has reached
        // the maximum anyway, processing still goes on, so the burst can complete from the frames
        // already given.
        if (Objects.equals(extra.get(ExtraBundle.PROCESS_FAIL_INFO), Integer.valueOf(2))) {
            CLog.i(ARC_SUPER_NIGHT_V3_TAG, "processPicture: processPictureInternal skip");
            if (!isMaxInputCount()) {
                CLog.i(ARC_SUPER_NIGHT_V3_TAG, "processPicture X");
                return null;
            }
        } else if (!processPictureInternal(picture, extra)) {
            return null;
        }

        // The flag is reset before the native processing call, so the next burst repeats the
        // first-frame setup even if this processing fails.
        if (isMaxInputCount()) {
            mIsFirstInputFrame = true;
            DirectBuffer result = nativeCall(NATIVE_COMMAND_PROCESS_SUPER_NIGHT);
            if (result == null) {
                CLog.e(ARC_SUPER_NIGHT_V3_TAG, "processPicture X: failed to make hdr");
                mNodeCallback.onError(extra);
                return null;
            }

            if (mLastPictureImageInfo == null) {
                CLog.e(getNodeTag(), "processPicture X: failed because picture image info is null");
                mNodeCallback.onError(extra);
                return null;
            }

            // The result info starts as a copy of the last frame's info; its format, size and
            // stride are then switched to YUV_420_888 at the result capture size.
            ImageInfo hdrImageInfo = new ImageInfo(mLastPictureImageInfo);
            hdrImageInfo.setFormat(ImageFormat.YUV_420_888);
            hdrImageInfo.setSize(mResultCaptureSize);
            hdrImageInfo.setStrideInfo(new ImageInfo.StrideInfo(mResultCaptureSize));

            ImageBuffer hdrBuffer = ImageBuffer.wrap(result, hdrImageInfo);
            // The result carries the last processed frame's capture result and the latest native
            // debug info.
            hdrBuffer.getImageInfo().setCaptureResult(mLastPictureImageInfo.getCaptureResult());
            hdrBuffer.getImageInfo().setExtraDebugInfoApp4(mDebugInfo);
            CLog.i(ARC_SUPER_NIGHT_V3_TAG, "processPicture X");

            return hdrBuffer;
        }

        CLog.i(ARC_SUPER_NIGHT_V3_TAG, "processPicture X");
        return null;
    }

    /**
     * Maps face bounds from active-array coordinates onto the picture, compensating for horizontal
     * flip, then sends them with the orientation. Without a faces key it returns and sends
     * nothing; an empty faces array still sends an empty array.
     */
    public void setFaceInfo(
            android.hardware.camera2.TotalCaptureResult captureResult,
            Size pictureSize,
            Rect activeArraySize,
            Integer jpegOrientation) {
        CLog.i(ARC_SUPER_NIGHT_V3_TAG, "setFaceInfo");
        Face[] faces = SemCaptureResult.get(captureResult, CaptureResult.STATISTICS_FACES);
        if (faces == null) {
            CLog.w(ARC_SUPER_NIGHT_V3_TAG, "setFaceInfo: faces is null");
            return;
        }
        // Treated as flipped only when flip modes are available and the result's flip mode equals
        // 1.
        boolean isHorizontallyFlipped = mAvailableFlipMode
                ? Objects.equals(SemCaptureResult.get(captureResult,
                        SemCaptureResult.SCALER_FLIP_MODE),
                Integer.valueOf(1))
                : false;
        Rect[] faceRects = new Rect[faces.length];
        Rect cropRegion = Optional
                .ofNullable(SemCaptureResult.get(captureResult,
                        SemCaptureResult.SCALER_CROP_REGION))
                .orElse(SemCaptureResult.get(captureResult, CaptureResult.SCALER_CROP_REGION));
        CLog.i(ARC_SUPER_NIGHT_V3_TAG, "setFaceInfo: face num=" + faces.length);
        for (int i = 0; i < faceRects.length; i++) {
            faceRects[i] = faces[i].getBounds();

            // The flip is undone in active-array coordinates, before the rectangle is converted to
            // image coordinates.
            if (isHorizontallyFlipped) {
                // Compensate flip
                CalculationUtils.convertRectToHorizontalFlippedRect(faceRects[i],
                        new Size(activeArraySize.width(), activeArraySize.height()));
            }
            CalculationUtils.convertRectActiveArrayBaseToImageBase(faceRects[i], pictureSize,
                    activeArraySize, cropRegion);
        }
        nativeCall(NATIVE_COMMAND_SET_FACE_INFO, faceRects, jpegOrientation);
    }

    @Override
    protected void onInitialized(Map<NativeNode.Command<?>, Object[]> initParams) {
        setNativeCallback(mArcSuperNightDebugInfoNativeCallback);
        mIsFirstInputFrame = true;

        setNativeCallback(mArcSuperNightProgressNativeCallback);
        nativeCall(NATIVE_COMMAND_INIT, mLensFacing);

        super.onInitialized(initParams);
    }
}
