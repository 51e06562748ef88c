/*
 * Feeds a burst of camera frames, one per processPicture call, to a native super-resolution engine
 * and returns the merged image once the burst ends. The work runs as native commands: init with
 * the lens facing at initialization or reconfigure, a setup on the burst's first frame, input data
 * for each frame, and a final merge call. Metadata from each frame's capture result is packed into
 * an ExtraCaptureInfo before it is sent. Two native callbacks run alongside: one forwards progress
 * to the NodeCallback with the latest bundle, and the other stores debug bytes that are attached
 * to the output. The first-frame flag and the first frame's capture result are the shared burst
 * state, and the end of a burst resets both.
 */
package com.samsung.android.camera.core2.node.superResolution.arcsoft;

import android.graphics.Rect;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.container.ExtraCaptureInfo;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.NativeNode;
import com.samsung.android.camera.core2.node.superResolution.SuperResolutionNodeBase;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;

import java.util.Map;
import java.util.Optional;

public class ArcSuperResolutionNodeBase extends SuperResolutionNodeBase {
    /** capture type for super resolution node */
    protected int mCaptureType;
    /**
     * Used for both entries of the WDR sensitivity array when the capture result lacks that key.
     */
    protected static final int DEFAULT_SENSOR_WDR_SENSITIVITY = 99;
    /**
     * Used for both entries of the WDR exposure time array when the capture result lacks that key.
     */
    private static final long DEFAULT_SENSOR_WDR_EXPOSURE_TIME = 9999999;

    /**
     * Each command gives its numeric id, its return type and its argument types in the order
     * nativeCall must pass them. INIT takes the lens facing.
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_INIT =
            new NativeNode.Command<Void>(100, Integer.class) {
            };

    /**
     * Sent once per burst with the max input count, the picture size and the first frame's
     * metadata. Its return value is not used.
     */
    private static final NativeNode.Command<Integer> NATIVE_COMMAND_PREPARE_CAPTURE =
            new NativeNode.Command<Integer>(101, Integer.class, Size.class, ExtraCaptureInfo.class) {
            };

    /**
     * Sent for every frame. processPicture treats a return value above zero as a failure.
     */
    private static final NativeNode.Command<Integer> NATIVE_COMMAND_SET_INPUT_DATA =
            new NativeNode.Command<Integer>(102, DirectBuffer.class, Rect.class, ExtraCaptureInfo.class) {
            };
    /**
     * Takes no arguments and returns the merged buffer. processPicture treats null as a failure.
     */
    private static final NativeNode.Command<DirectBuffer> NATIVE_COMMAND_MAKE_SUPERRESOLUTION =
            new NativeNode.Command<DirectBuffer>(103) {
            };

    /**
     * Sent on the first frame with the crop region and the base image coordinates.
     */
    private static final NativeNode.Command<Integer> NATIVE_COMMAND_SET_CROPINFO =
            new NativeNode.Command<Integer>(104, Rect.class, Rect.class) {
            };

    private static final NativeNode.Command<Integer> NATIVE_COMMAND_SET_SHOTMODE =
            new NativeNode.Command<Integer>(105, Integer.class, int[].class) {
            };

    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_OVER_HEAT_LEVEL =
            new NativeNode.Command<Void>(107, Integer.class) {
            };

    /**
     * Replaced on reconfigure and on every frame from the bundle's INFO_CAMCAPABILITY, so the
     * constructor's value serves only until then.
     */
    private CamCapability mCamCapability;
    /**
     * Image info of the latest frame. It is never cleared, and the merged output reuses it.
     */
    private ImageInfo mLastPictureImageInfo = null;
    /**
     * Filled by the debug-info callback and attached to every result. It keeps its last value
     * across bursts until the callback fires again.
     */
    private byte[] mDebugInfo = null;
    /**
     * Tells whether the current burst has been set up. It is reset after the merge, on
     * initialization and on reconfigure, so the next frame starts a new burst.
     */
    private boolean mIsFirstInputFrameProcessed = false;
    /**
     * Bundle of the latest frame, passed along with the progress that the native side reports.
     */
    private ExtraBundle mLastBundle;
    private final NativeNode.NativeCallback mArcSrProgressNativeCallback
            = new NativeNode.NativeCallback<Integer, Void, Void>(1) {
        @Override
        public void onPostEventFromNative(Integer progress, Void arg2, Void arg3) {
            mNodeCallback.onProgress(mLastBundle, progress);
        }
    };

    private final NativeNode.NativeCallback mArcSrDebugInfoNativeCallback
            = new NativeNode.NativeCallback<byte[], Void, Void>(2) {
        @Override
        public void onPostEventFromNative(byte[] debugInfo, Void arg2, Void arg3) {
            if (debugInfo != null) {
                CLog.i(getNodeTag(), "SrDebugInfoNativeCallback: debugInfo size=" + debugInfo.length);
                // Keeps a private copy instead of holding the array passed in.
                mDebugInfo = new byte[debugInfo.length];
                System.arraycopy(debugInfo, 0, mDebugInfo, 0, debugInfo.length);
            } else {
                CLog.i(getNodeTag(), "SrDebugInfoNativeCallback: debugInfo is null.");
                mDebugInfo = null;
            }
        }
    };

    private final NodeCallback mNodeCallback;
    /**
     * Capture result of the burst's first frame. It becomes the capture result of the merged
     * output and is then cleared.
     */
    private TotalCaptureResult mRepresentingCaptureResult;

    public ArcSuperResolutionNodeBase(int nodeId, CLog.Tag nodeTag,
            SuperResolutionNodeBase.SuperResolutionInitParam superResolutionInitParam,
            SuperResolutionNodeBase.NodeCallback callback) {
        super(nodeId, nodeTag, true);

        // superResolutionInitParam is read without a check, so it must not be null.
        ConditionChecker.checkNotNull(nodeTag, "nodeTag");
        ConditionChecker.checkNotNull(callback, "callback");

        mCamCapability = superResolutionInitParam.camCapability;
        mNodeCallback = callback;
    }

    /**
     * Each non-null image adds one frame and returns null until isMaxInputCount reports true. A
     * null image ends the burst early. When the burst ends, the merged buffer is returned, or null
     * after onError is called.
     */
    @Override
    public ImageBuffer processPicture(ImageBuffer image, ExtraBundle bundle) {
        boolean useImmediately = false;
        if (image != null) {
            CLog.i(getNodeTag(), "processPicture E: currentCount = " + getCurrentCount());

            try {
                mLastPictureImageInfo = image.getImageInfo();
                TotalCaptureResult result = mLastPictureImageInfo.getCaptureResult();

                android.graphics.Rect validImgRegion
                        = SemCaptureResult.get(result, SemCaptureResult.SCALER_VALID_IMAGE_REGION);
                // Falls back to the full picture. For example, a 4000x3000 frame gives
                // Rect(0,0,4000,3000), which also makes mCaptureType 0 on the first frame.
                if (ImageUtils.isInvalidRect(validImgRegion)) {
                    CLog.i(getNodeTag(), "processPicture: Valid Image Region is null or invalid. "
                            + "so, it made by input picture size.");
                    validImgRegion = new Rect(0, 0, mLastPictureImageInfo.getSize().getWidth(), mLastPictureImageInfo.getSize().getHeight());
                }
                CLog.i(getNodeTag(), "processPicture: Current Count=%d/%d, Picture Size=%s, Valid Image Region=%s",
                        getCurrentCount(), getMaxInputCount(), mLastPictureImageInfo.getSize(), validImgRegion);

                // The bundle must hold INFO_CAMCAPABILITY, because the camera id, the sensor name
                // and the active array size below all read from it.
                mCamCapability = bundle.get(ExtraBundle.INFO_CAMCAPABILITY);
                ExtraCaptureInfo extraCaptureInfo = new ExtraCaptureInfo();
                // Defaults to 0 when the hint is absent, and it is sent on every frame before the
                // frame data.
                int overHeatLevel = Optional
                        .ofNullable(SemCaptureResult.get(result, SemCaptureResult.CONTROL_OVER_HEAT_HINT))
                        .orElse(0);

                CLog.i(getNodeTag(), "processPicture: overHeatLevel = 0x%X", overHeatLevel);
                nativeCall(NATIVE_COMMAND_SET_OVER_HEAT_LEVEL, overHeatLevel);

                extraCaptureInfo.iso = Optional
                        .ofNullable(SemCaptureResult.get(result, SemCaptureResult.SENSOR_WDR_SENSITIVITY))
                        .orElse(new int[]{
                            DEFAULT_SENSOR_WDR_SENSITIVITY,
                            DEFAULT_SENSOR_WDR_SENSITIVITY
                        });
                extraCaptureInfo.shutterSpeed = Optional
                        .ofNullable(SemCaptureResult.get(result, SemCaptureResult.SENSOR_WDR_EXPOSURE_TIME))
                        .orElse(new long[]{
                            DEFAULT_SENSOR_WDR_EXPOSURE_TIME,
                            DEFAULT_SENSOR_WDR_EXPOSURE_TIME
                        });
                extraCaptureInfo.brightnessValue = Optional
                        .ofNullable(SemCaptureResult.get(result, SemCaptureResult.CONTROL_BRIGHTNESS_VALUE))
                        .orElse(0);
                extraCaptureInfo.drcGain = Optional
                        .ofNullable(SemCaptureResult.get(result, SemCaptureResult.SENSOR_DRC_RATIO))
                        .orElse(0);
                // Defaults to immediate processing when the bundle has no process type.
                extraCaptureInfo.processType = Optional
                        .ofNullable(bundle.get(ExtraBundle.PROCESSOR_INFO_PROCESS_TYPE))
                        .orElse(ExtraBundle.PROCESS_TYPE_IMMEDIATE_PROCESS);

                String runningPhysicalId = SemCaptureResult
                        .get(result, SemCaptureResult.CONTROL_RUNNING_PHYSICAL_ID);
                // Prefers the physical camera reported in the result, and otherwise uses the
                // capability's camera id.
                extraCaptureInfo.cameraId = Optional
                        .ofNullable(runningPhysicalId)
                        .orElse(mCamCapability.getCameraId());
                extraCaptureInfo.sensorName = Optional
                        .ofNullable(mCamCapability.getSamsungSensorInfoSensorName(extraCaptureInfo.cameraId))
                        .orElse("UNKNOWN");
                CLog.i(getNodeTag(), "processPicture: runningPhysicalId=%s , sensorName : %s",
                        runningPhysicalId, extraCaptureInfo.sensorName);
                // Defaults to 70 when the result has no dynamic shot hint. The value is only sent
                // on the first frame.
                int dynamicShotMode =
                        Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.CONTROL_DYNAMIC_SHOT_HINT
                        )).orElse(70);

                Integer streamType = null;
                // The stream type picks the active array size only when sensor crop is available;
                // otherwise null is passed.
                if (mCamCapability.getSamsungFeatureSensorCropAvailable()) {
                    streamType = SemCaptureResult.get(result, SemCaptureResult.SENSOR_STREAM_TYPE);
                }

                Rect activeArraySize = mCamCapability.getSensorInfoActiveArraySize(streamType);
                // The vendor crop region is preferred, with the standard SCALER_CROP_REGION as the
                // fallback. Both may be absent, which leaves cropRegion null.
                Rect cropRegion = Optional.ofNullable(
                        SemCaptureResult.get(result, SemCaptureResult.SCALER_CROP_REGION))
                        .orElse(
                        SemCaptureResult.get(result, CaptureResult.SCALER_CROP_REGION));

                // Zoom is the active array width divided by the crop width: 4000 / 2000 gives 2.0.
                // With no crop region the zoom is 1.
                extraCaptureInfo.zoomRatio = Optional.ofNullable(cropRegion)
                        .map(rect -> (float) activeArraySize.width() / rect.width())
                        .orElse(1.f);

                // Only the second element is used, and only when the array has at least two
                // entries; otherwise the field keeps its default.
                Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.CONTROL_SCENE_DETECTION_INFO))
                        .filter(sceneInfo -> sceneInfo.length > 1)
                        .ifPresent(sceneInfo -> extraCaptureInfo.sceneDetectionInfo = sceneInfo[1]);

                ImageInfo.StrideInfo strideInfo = mLastPictureImageInfo.getStrideInfo();
                extraCaptureInfo.rowStride = strideInfo.getRowStride();
                extraCaptureInfo.heightSlice = strideInfo.getHeightSlice();
                CLog.i(getNodeTag(), "processPicture: rowStride=%d, heightSlice=%d",
                        extraCaptureInfo.rowStride, extraCaptureInfo.heightSlice);

                // Defaults to eight zeros when the result lacks this statistic. It is sent only
                // with the first frame's shot mode.
                int[] histogram = Optional
                    .ofNullable(SemCaptureResult.get(result, SemCaptureResult.STATISTICS_SPECIAL_SCENE_AE))
                    .orElse(new int[]{0, 0, 0, 0, 0, 0, 0, 0});

                // Runs once per burst, before any input data is sent: it records the representing
                // result, decides the capture type, and sends prepare, shot mode and crop info in
                // that order.
                if (!mIsFirstInputFrameProcessed) {
                    mIsFirstInputFrameProcessed = true;
                    CLog.i(getNodeTag(), "processPicture: 1st capture");
                    mRepresentingCaptureResult = result;
                    Size imageSize = mLastPictureImageInfo.getSize();
                    if ((validImgRegion.width() == imageSize.getWidth())
                            && (validImgRegion.height() == imageSize.getHeight())) {
                        // valid image region covers the whole picture
                        mCaptureType = 0;
                    } else {
                        // valid image region is only a part of the picture
                        mCaptureType = 1;
                    }

                    nativeCall(NATIVE_COMMAND_PREPARE_CAPTURE,
                            getMaxInputCount(),
                            image.getImageInfo().getSize(),
                            extraCaptureInfo);
                    nativeCall(NATIVE_COMMAND_SET_SHOTMODE,
                            dynamicShotMode,
                            histogram
                    );

                    Rect baseImageInfo = Optional
                        .ofNullable(
                          SemCaptureResult.get(result, SemCaptureResult.SCALER_BASE_IMAGE_COORDINATES))
                        .orElse(new Rect(0, 0, 0, 0));
                    CLog.i(getNodeTag(), "processPicture(1st): cropRegion=%s , baseInfo=%s",
                      cropRegion, baseImageInfo);
                    // cropRegion is passed as it is and can be null. The base coordinates default
                    // to an empty rect.
                    nativeCall(NATIVE_COMMAND_SET_CROPINFO,
                      cropRegion,
                      baseImageInfo);
                }
                // Runs on every frame, after the first-frame setup and before the frame data is
                // sent.
                nativeCallSpecificCommand(result);
                // Stored here so that progress reported from this point on carries this frame's
                // bundle.
                mLastBundle = bundle;
                CLog.v(getNodeTag(), "processPicture: " + extraCaptureInfo);

                int inputCount = nativeCall(NATIVE_COMMAND_SET_INPUT_DATA,
                        image,
                        validImgRegion,
                        extraCaptureInfo);
                // Any positive count is reported through onError, and null is returned for this
                // frame.
                if (inputCount > 0) {
                    CLog.e(getNodeTag(), "processPicture X: picture buffer fail");
                    mNodeCallback.onError(bundle);
                    return null;
                }
            } catch (InvalidOperationException e) {
                CLog.e(getNodeTag(), "processPicture X: fail - " + e);
                mNodeCallback.onError(bundle);
                return null;
            }
        } else {
            CLog.i(getNodeTag(), "processPicture E: currentCount = %d and now Stop capture",
                    getCurrentCount());
            useImmediately = true;
        }

        // Returns null while more frames are expected. Only a full burst or a null image goes on
        // to the merge.
        if (!isMaxInputCount() && !useImmediately) {
            CLog.i(getNodeTag(), "processPicture X");
            return null;
        }

        // Reset before merging, so the next frame starts a new burst even if the merge fails.
        mIsFirstInputFrameProcessed = false;

        // Read and cleared here, so the next burst's first frame sets a fresh one.
        TotalCaptureResult representingCaptureResult = mRepresentingCaptureResult;
        mRepresentingCaptureResult = null;

        DirectBuffer result = nativeCall(NATIVE_COMMAND_MAKE_SUPERRESOLUTION);
        if (result == null) {
            CLog.e(getNodeTag(), "processPicture X: failed to make super resolution");
            mNodeCallback.onError(bundle);
            return null;
        }

        // Null only when no frame has been processed since the node was created, for example when
        // a null image arrives first.
        if (mLastPictureImageInfo == null) {
            CLog.e(getNodeTag(), "processPicture X: failed because picture image info is null.");
            mNodeCallback.onError(bundle);
            return null;
        }

        // The output takes its size and stride from the last frame's image info, while its capture
        // result is the first frame's.
        final ImageBuffer resultImageBuffer = ImageBuffer.wrap(result, mLastPictureImageInfo);
        resultImageBuffer.getImageInfo().setCaptureResult(representingCaptureResult);

        bundle.put(ExtraBundle.INFO_CAPTURE_TYPE, mCaptureType);
        CLog.i(getNodeTag(), "processPicture: CaptureType %d, ResultSize %s, %s",
                mCaptureType,
                mLastPictureImageInfo.getSize(),
                mLastPictureImageInfo.getStrideInfo());

        // Attaches the debug bytes last delivered by the native callback, which may be null.
        resultImageBuffer.getImageInfo().setExtraDebugInfoApp4(mDebugInfo);

        CLog.i(getNodeTag(), "processPicture X");
        return resultImageBuffer;
    }

    /**
     * The callbacks are registered before INIT so that native events raised after it reach them.
     * The base class initialization runs last.
     */
    @Override
    protected void onInitialized(Map<NativeNode.Command<?>, Object[]> initParams) {
        setNativeCallback(mArcSrProgressNativeCallback);
        setNativeCallback(mArcSrDebugInfoNativeCallback);

        mIsFirstInputFrameProcessed = false;
        nativeCall(NATIVE_COMMAND_INIT, mCamCapability.getLensFacing());

        super.onInitialized(initParams);
    }

    @Override
    public void reconfigure(Object initParam) {
        // The base reconfigure runs first. initParam must be a SuperResolutionInitParam, or the
        // cast throws ClassCastException.
        super.reconfigure(initParam);
        SuperResolutionInitParam superResolutionInitParam = (SuperResolutionInitParam) initParam;
        CLog.i(getNodeTag(), "reconfigure - %s", superResolutionInitParam);
        mCamCapability = superResolutionInitParam.camCapability;

        // Clearing the flag makes the next frame set up a new burst against the new capability.
        mIsFirstInputFrameProcessed = false;
        nativeCall(NATIVE_COMMAND_INIT, mCamCapability.getLensFacing());
    }

    /**
     * Does nothing here. Subclasses can override it to send extra per-frame native commands based
     * on the capture result.
     */
    protected void nativeCallSpecificCommand(CaptureResult result) {

    }
}
