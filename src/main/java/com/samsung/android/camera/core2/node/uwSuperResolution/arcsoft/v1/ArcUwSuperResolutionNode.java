/*
 * Feeds a burst of frames into a native multi-frame super-resolution engine and returns one merged
 * picture. processPicture is called once per frame. The first frame of a burst stores its capture
 * result, decides the capture type and sends the prepare, shot-mode and crop commands. Every frame
 * then sends extra capture info and its pixels. When the maximum input count is reached, or a null
 * image signals stop, makeUwSuperResolution fetches the native output. It wraps that output with a
 * copy of the last frame's info and the first frame's capture result, and resets the burst state.
 * Native callbacks registered in onInitialized forward progress to the NodeCallback and store
 * debug info that is attached to the result.
 */
package com.samsung.android.camera.core2.node.uwSuperResolution.arcsoft.v1;

import android.graphics.Rect;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.container.ExtraCaptureInfo;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.uwSuperResolution.UwSuperResolutionNodeBase;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;

import java.util.Map;
import java.util.Optional;

public class ArcUwSuperResolutionNode extends UwSuperResolutionNodeBase {
    private static final CLog.Tag ARC_UW_SUPER_RESOLUTION_V1_TAG = new CLog.Tag("V1/" + ArcUwSuperResolutionNode.class.getSimpleName());

    /**
     * Used for both entries of the WDR exposure and sensitivity arrays when the capture result
     * lacks them.
     */
    private static final long DEFAULT_SENSOR_WDR_EXPOSURE_TIME = 9999999L;
    private static final int DEFAULT_SENSOR_WDR_SENSITIVITY = 99;

    private static final Command<Integer> NATIVE_COMMAND_PREPARE_CAPTURE = new Command<Integer>(101, Integer.class, Size.class, ExtraCaptureInfo.class) {
    };
    /**
     * Returns an Integer status; processPicture treats any value above zero as a failed input
     * buffer.
     */
    private static final Command<Integer> NATIVE_COMMAND_SET_INPUT_DATA = new Command<Integer>(102, DirectBuffer.class, Rect.class, ExtraCaptureInfo.class) {
    };
    /**
     * Returns the merged output buffer; makeUwSuperResolution treats null as failure.
     */
    private static final Command<DirectBuffer> NATIVE_COMMAND_MAKE_UW_SUPERRESOLUTION = new Command<DirectBuffer>(103) {
    };
    private static final Command<Integer> NATIVE_COMMAND_SET_CROPINFO = new Command<Integer>(104, Rect.class, Rect.class) {
    };
    private static final Command<Integer> NATIVE_COMMAND_SET_SHOTMODE = new Command<Integer>(105, Integer.class, int[].class) {
    };
    private static final Command<Void> NATIVE_COMMAND_SET_EXTRA_CAPTURE_INFO = new Command<Void>(106, int[].class, int.class) {
    };

    private final NodeCallback mNodeCallback;

    private CamCapability mCamCapability;
    /**
     * Image info of the most recent frame. The result reuses its size and stride, and it is null
     * only until the first frame arrives.
     */
    private ImageInfo mLastPictureImageInfo = null;
    /**
     * Set on the first frame of a burst: 0 when the valid image region covers the whole buffer, 1
     * otherwise. It is published as INFO_CAPTURE_TYPE with the result.
     */
    private int mCaptureType;
    /**
     * Marks a burst as started. It is cleared by makeUwSuperResolution, reconfigure and
     * onInitialized, so the next frame after any of them is treated as a first frame.
     */
    private boolean mIsFirstInputFrameProcessed = false;
    /**
     * Capture result of the burst's first frame, used as the capture result of the merged picture.
     */
    private TotalCaptureResult mRepresentingCaptureResult;
    private byte[] mDebugInfo = null;
    /**
     * Bundle of the latest frame, passed to progress callbacks; it is null until the first frame.
     */
    private ExtraBundle mLastBundle;

    public ArcUwSuperResolutionNode(UwSuperResolutionInitParam initParam,
                                    NodeCallback nodeCallback) {
        super(3900100, ARC_UW_SUPER_RESOLUTION_V1_TAG, true);
        ConditionChecker.checkNotNull(nodeCallback, "callback");

        mCamCapability = initParam.camCapability;
        mNodeCallback = nodeCallback;
    }

    @Override
    public ImageBuffer processPicture(ImageBuffer image, ExtraBundle extraBundle) {
        // A null image means stop: whatever frames were already fed are merged now.
        if (image == null) {
            CLog.i(getNodeTag(), "processPicture E: currentCount = %d and now Stop capture", getCurrentCount());
            return makeUwSuperResolution(extraBundle);
        }

        CLog.i(getNodeTag(), "processPicture E: currentCount = %d", getCurrentCount());
        try {
            mLastPictureImageInfo = image.getImageInfo();
            // The bundle must carry a capability, because it is used below without a null check.
            mCamCapability = extraBundle.get(ExtraBundle.INFO_CAMCAPABILITY);

            final TotalCaptureResult result = mLastPictureImageInfo.getCaptureResult();
            Rect validImageRegion = SemCaptureResult.get(result, SemCaptureResult.SCALER_VALID_IMAGE_REGION);
            // Falls back to the whole buffer; for example, a 4000x3000 picture gives
            // Rect(0,0,4000,3000), which also makes the capture type 0.
            if (ImageUtils.isInvalidRect(validImageRegion)) {
                CLog.i(getNodeTag(), "processPicture: Valid Image Region is null or invalid. so, it made by input picture size.");
                validImageRegion = new Rect(0, 0, mLastPictureImageInfo.getSize().getWidth(), mLastPictureImageInfo.getSize().getHeight());
            }

            CLog.i(getNodeTag(), "processPicture: Current Count=%d/%d, Picture Size=%s, Valid Image Region=%s",
                    getCurrentCount(), getMaxInputCount(), mLastPictureImageInfo.getSize(), validImageRegion);

            final ExtraCaptureInfo extraCaptureInfo = new ExtraCaptureInfo();

            // Missing WDR values become two-element default arrays. Brightness and DRC gain
            // default to 0, and the process type defaults to immediate processing.
            extraCaptureInfo.iso = Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.SENSOR_WDR_SENSITIVITY))
                    .orElse(new int[]{DEFAULT_SENSOR_WDR_SENSITIVITY, DEFAULT_SENSOR_WDR_SENSITIVITY});
            extraCaptureInfo.shutterSpeed = Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.SENSOR_WDR_EXPOSURE_TIME))
                    .orElse(new long[]{DEFAULT_SENSOR_WDR_EXPOSURE_TIME, DEFAULT_SENSOR_WDR_EXPOSURE_TIME});
            extraCaptureInfo.brightnessValue = Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.CONTROL_BRIGHTNESS_VALUE)).orElse(0);
            extraCaptureInfo.drcGain = Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.SENSOR_DRC_RATIO)).orElse(0);
            extraCaptureInfo.processType = Optional.ofNullable(extraBundle.get(ExtraBundle.PROCESSOR_INFO_PROCESS_TYPE)).orElse(ExtraBundle.PROCESS_TYPE_IMMEDIATE_PROCESS);

            final String runningPhysicalId = SemCaptureResult.get(result, SemCaptureResult.CONTROL_RUNNING_PHYSICAL_ID);
            // The running physical id from the result is preferred over the capability's camera
            // id, and the sensor name falls back to "UNKNOWN".
            extraCaptureInfo.cameraId = Optional.ofNullable(runningPhysicalId).orElse(mCamCapability.getCameraId());
            extraCaptureInfo.sensorName = Optional.ofNullable(mCamCapability.getSamsungSensorInfoSensorName(extraCaptureInfo.cameraId)).orElse("UNKNOWN");

            CLog.i(getNodeTag(), "processPicture: runningPhysicalId=%s , sensorName : %s", runningPhysicalId, extraCaptureInfo.sensorName);

            // The stream type is only read when sensor crop is available; otherwise the active
            // array lookup gets null.
            Integer stype = mCamCapability.getSamsungFeatureSensorCropAvailable() ?
                    SemCaptureResult.get(result, SemCaptureResult.SENSOR_STREAM_TYPE) : null;
            Rect activeArraySize = mCamCapability.getSensorInfoActiveArraySize(stype);
            final Rect scalerCropRegion = Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.SCALER_CROP_REGION))
                    .orElse(SemCaptureResult.get(result, CaptureResult.SCALER_CROP_REGION));
            // Zoom is the active array width divided by the crop width. For example, 4000 / 2000
            // gives 2.0, and a missing crop region gives 1.0.
            extraCaptureInfo.zoomRatio = Optional.ofNullable(scalerCropRegion)
                    .map(cropRegion -> (float)activeArraySize.width() / (float)cropRegion.width())
                    .orElse(1.0f);
            // Only the second element is used, and only when the array has more than one entry;
            // otherwise the field keeps its default.
            Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.CONTROL_SCENE_DETECTION_INFO))
                    .filter(sceneDetectionInfo -> sceneDetectionInfo.length > 1)
                    .ifPresent(sceneDetectionInfo -> extraCaptureInfo.sceneDetectionInfo = sceneDetectionInfo[1]);

            ImageInfo.StrideInfo strideInfo = mLastPictureImageInfo.getStrideInfo();
            extraCaptureInfo.rowStride = strideInfo.getRowStride();
            extraCaptureInfo.heightSlice = strideInfo.getHeightSlice();
            CLog.i(getNodeTag(), "processPicture: rowStride=%d, heightSlice=%d", extraCaptureInfo.rowStride, extraCaptureInfo.heightSlice);

            // One-time setup per burst, sent in the order prepare, shot mode, crop info, before
            // any frame's input data.
            if (!mIsFirstInputFrameProcessed) {
                //first image process
                mIsFirstInputFrameProcessed = true;
                CLog.i(getNodeTag(), "processPicture: 1st capture");
                mRepresentingCaptureResult = result;
                Size pictureBufferSize = mLastPictureImageInfo.getSize();

                mCaptureType = 1;
                // For example, a 4000x3000 valid region on a 4000x3000 buffer gives type 0, while
                // a 4000x2250 region gives type 1.
                if (validImageRegion.width() == pictureBufferSize.getWidth() && validImageRegion.height() == pictureBufferSize.getHeight()) {
                    mCaptureType = 0;
                }

                // The shot hint and special-scene values fall back to fixed defaults when the
                // result lacks them.
                final int dynamicShotMode = Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.CONTROL_DYNAMIC_SHOT_HINT))
                        .orElse(130);
                final int[] specialSceneAe = Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.STATISTICS_SPECIAL_SCENE_AE))
                        .orElse(new int[]{0, 0, 0, 0, 0, 0, 0, 0});

                nativeCall(NATIVE_COMMAND_PREPARE_CAPTURE, getMaxInputCount(), image.getImageInfo().getSize(), extraCaptureInfo);
                nativeCall(NATIVE_COMMAND_SET_SHOTMODE, dynamicShotMode, specialSceneAe);

                // Base coordinates default to an empty rect. The crop region sent beside them can
                // be null when neither crop key is present.
                final Rect baseCoordinates = Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.SCALER_BASE_IMAGE_COORDINATES))
                        .orElse(new Rect(0, 0, 0, 0));
                CLog.i(getNodeTag(), "processPicture(1st): cropRegion=%s , baseInfo=%s", scalerCropRegion, baseCoordinates);
                nativeCall(NATIVE_COMMAND_SET_CROPINFO, scalerCropRegion, baseCoordinates);
            }

            // Sent for every frame, before its pixels, with the capture EV defaulting to 0.
            final int captureExposureValue = Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.SENSOR_CAPTURE_EV)).orElse(0);
            nativeCall(NATIVE_COMMAND_SET_EXTRA_CAPTURE_INFO, extraCaptureInfo.iso, captureExposureValue);
            // Progress callbacks from the native side report against the bundle of the latest
            // frame that got this far.
            mLastBundle = extraBundle;

            CLog.v(getNodeTag(), "processPicture: " + extraCaptureInfo);

            // On failure the error is reported and null returned; the burst flag stays set, so the
            // next frame is not treated as a first frame.
            if (nativeCall(NATIVE_COMMAND_SET_INPUT_DATA, image, validImageRegion, extraCaptureInfo) > 0) {
                CLog.e(getNodeTag(), "processPicture X: picture buffer fail");
                mNodeCallback.onError(extraBundle);
                return null;
            }

            // Below the maximum count, the frame is kept by the native engine and null is
            // returned, meaning no output yet.
            if (isMaxInputCount()) {
                return makeUwSuperResolution(extraBundle);
            }
        } catch (InvalidOperationException e) {
            CLog.e(getNodeTag(), "processPicture X: fail - " + e);
            mNodeCallback.onError(extraBundle);
            return null;
        }
        CLog.i(getNodeTag(), "processPicture X");
        return null;
    }

    private ImageBuffer makeUwSuperResolution(ExtraBundle extraBundle) {
        // The burst state is reset before the native call, so the next frame starts a new burst
        // even when merging fails.
        mIsFirstInputFrameProcessed = false;
        // Null when stop arrives before any frame of the current burst; the result then carries no
        // capture result.
        TotalCaptureResult representingCaptureResult = mRepresentingCaptureResult;
        mRepresentingCaptureResult = null;

        DirectBuffer outputBuffer = nativeCall(NATIVE_COMMAND_MAKE_UW_SUPERRESOLUTION);
        if (outputBuffer == null) {
            CLog.e(getNodeTag(), "processPicture X: failed to make super resolution");
            mNodeCallback.onError(extraBundle);
            return null;
        }

        if(mLastPictureImageInfo == null) {
            CLog.e(getNodeTag(), "processPicture X: failed because picture image info is null.");
            mNodeCallback.onError(extraBundle);
            return null;
        }

        CLog.i(getNodeTag(), "processPicture: CaptureType %d, ResultSize %s, %s",
                mCaptureType, mLastPictureImageInfo.getSize(), mLastPictureImageInfo.getStrideInfo());
        // Copies the last frame's info, so the result has that frame's size and stride. The copy
        // then gets the first frame's capture result and the latest debug info.
        final ImageInfo resultImageInfo = new ImageInfo(mLastPictureImageInfo);
        resultImageInfo.setCaptureResult(representingCaptureResult);
        resultImageInfo.setExtraDebugInfoApp4(mDebugInfo);
        ImageBuffer resultImageBuffer = ImageBuffer.wrap(outputBuffer, resultImageInfo);
        extraBundle.put(ExtraBundle.INFO_CAPTURE_TYPE, mCaptureType);
        CLog.i(getNodeTag(), "processPicture X");
        return resultImageBuffer;
    }

    @Override
    public void reconfigure(Object initParam) {
        super.reconfigure(initParam);
        // initParam must be a UwSuperResolutionInitParam, or the cast throws ClassCastException.
        UwSuperResolutionInitParam uwSuperResolutionInitParam = (UwSuperResolutionInitParam) initParam;
        CLog.i(getNodeTag(), "reconfigure - %s", initParam);
        mCamCapability = uwSuperResolutionInitParam.camCapability;
        mIsFirstInputFrameProcessed = false;
    }

    @Override
    protected void onInitialized(Map<Command<?>, Object[]> initializeParams) {
        // Both native callbacks are registered before the base initialization runs, and the burst
        // flag is cleared for a fresh start.
        setNativeCallback(mArcUwSrProgressNativeCallback);
        setNativeCallback(mArcUwSrDebugInfoNativeCallback);
        mIsFirstInputFrameProcessed = false;
        super.onInitialized(initializeParams);
    }

    private final NativeCallback<Integer, Void, Void> mArcUwSrProgressNativeCallback =
            new NativeCallback<Integer, Void, Void>(1) {
                @Override
                public void onPostEventFromNative(Integer progressValue, Void obj2, Void useless) {
                    // The bundle may still be null if progress arrives before the first frame has
                    // been processed.
                    mNodeCallback.onProgress(mLastBundle, progressValue);
                }
            };

    private final NativeCallback<byte[], Void, Void> mArcUwSrDebugInfoNativeCallback =
            new NativeCallback<byte[], Void, Void>(2) {
                @Override
                public void onPostEventFromNative(byte[] debugInfo, Void obj2, Void useless) {
                    if (debugInfo != null) {
                        CLog.i(getNodeTag(), "UwSrDebugInfoNativeCallback: debugInfo size=" + debugInfo.length);
                        // Stores its own copy via clone(), which stays until the next debug
                        // callback and is attached to every later result.
                        mDebugInfo = debugInfo.clone();
                    } else {
                        CLog.i(getNodeTag(), "UwSrDebugInfoNativeCallback: debugInfo is null.");
                        mDebugInfo = null;
                    }
                }
            };

}
