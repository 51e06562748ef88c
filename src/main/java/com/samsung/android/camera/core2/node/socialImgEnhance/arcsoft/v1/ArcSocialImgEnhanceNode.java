/*
 * Runs a multi-frame enhancement in a native engine: frames are passed to native code one by one,
 * and when the last expected frame arrives, the engine's output buffer becomes the result picture.
 * onInitialized registers the progress and debug-info callbacks and sends init; reconfigure
 * re-reads the capability and sends init again. In processPicture, the first frame prepares the
 * capture with size, stride and scene data and sends face rectangles through setFaceInfo. Each
 * frame that gets that far then sends its exposure info and pixel data. Progress and errors go to
 * the supplied NodeCallback together with the bundle of the latest frame.
 */
package com.samsung.android.camera.core2.node.socialImgEnhance.arcsoft.v1;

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
import com.samsung.android.camera.core2.node.socialImgEnhance.SocialImgEnhanceNodeBase;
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

public class ArcSocialImgEnhanceNode extends SocialImgEnhanceNodeBase {

    private static final CLog.Tag ARC_SIE_V1_TAG = new CLog.Tag("V1/" + ArcSocialImgEnhanceNode.class.getSimpleName());

    /**
     * Event ids that the native side uses to pick one of the two native callbacks.
     */
    private static final int NATIVE_CALLBACK_PROGRESS = 1;
    private static final int NATIVE_CALLBACK_DEBUG_INFO = 2;
    /**
     * Command ids 100 to 105 with their argument types. Init is sent at initialization and at
     * reconfigure. Prepare and face info are sent on the first frame. Extra info and input data
     * are sent on every frame, in that order. Make is sent once, after the last frame.
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_INIT =
            new NativeNode.Command<Void>(100, Integer.class) {};
    private static final NativeNode.Command<Integer> NATIVE_COMMAND_PREPARE_CAPTURE =
            new NativeNode.Command<Integer>(101, Integer.class, Size.class,
                    ExtraCaptureInfo.class) {};
    /**
     * Returns an Integer; processPicture treats any value above zero as failure, and zero or a
     * negative value as success.
     */
    private static final NativeNode.Command<Integer> NATIVE_COMMAND_SET_INPUT_DATA =
            new NativeNode.Command<Integer>(102, DirectBuffer.class, Rect.class) {};
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_FACE_INFO =
            new NativeNode.Command<Void>(103, Rect[].class) {};
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_EXTRA_CAPTURE_INFO =
            new NativeNode.Command<Void>(104, int[].class, Integer.class, Integer.class) {};
    /**
     * Takes no arguments and returns the enhanced image buffer; null means the native side
     * produced nothing.
     */
    private static final NativeNode.Command<DirectBuffer> NATIVE_COMMAND_MAKE_SIE =
            new NativeNode.Command<DirectBuffer>(105) {};

    /**
     * Fills both entries of the WDR sensitivity array when a frame's result lacks that key.
     */
    private static final int DEFAULT_SENSOR_WDR_SENSITIVITY = 222;

    /**
     * Debug info last received from native code, attached to the output picture; it is kept until
     * the next debug-info event replaces it.
     */
    private byte[] mDebugInfo = null;

    /**
     * Forwards native progress together with mLastBundle, the bundle of the frame most recently
     * handed to native code.
     */
    private final NativeNode.NativeCallback mArcSocialImgEnhanceProgressNativeCallback =
                                    new NativeNode.NativeCallback<Integer,Void,Void>(NATIVE_CALLBACK_PROGRESS) {
        @Override
        public void onPostEventFromNative(Integer res, Void arg2, Void arg3) {
            mNodeCallback.onProgress(mLastBundle, res);
        }
    };

    /**
     * Copies the received array into a new one of the same length, so later changes to the
     * native-supplied array do not reach mDebugInfo; a null event clears the stored info, so the
     * next output carries none.
     */
    private final NativeNode.NativeCallback mArcSocialImgEnhanceDebugInfoNativeCallback =
            new NativeNode.NativeCallback<byte[], Void, Void>(NATIVE_CALLBACK_DEBUG_INFO) {
                @Override
                public void onPostEventFromNative(byte[] res, Void arg2, Void arg3) {
                    if(res != null) {
                        int debugInfoSize = res.length;
                        CLog.i(ARC_SIE_V1_TAG, "mArcSocialImgEnhanceDebugInfoNativeCallback: debugInfo size = " + debugInfoSize);
                        mDebugInfo = new byte[debugInfoSize];
                        System.arraycopy(res, 0, mDebugInfo, 0, debugInfoSize);
                    }
                    else {
                        CLog.i(ARC_SIE_V1_TAG, "mArcSocialImgEnhanceDebugInfoNativeCallback: debugInfo is null.");
                        mDebugInfo = null;
                    }
                }
            };

    private final NodeCallback mNodeCallback;

    private int mLensFacing;
    private CamCapability mCamCapability;

    /**
     * True when the capability lists more than one flip mode; only then does setFaceInfo check the
     * frame's flip mode.
     */
    private boolean mAvailableFlipMode;

    /**
     * Capture result of the first frame; it becomes the capture result of the output and is
     * cleared once output is made.
     */
    private TotalCaptureResult mRepresentingCaptureResult;

    private ExtraBundle mLastBundle;

    /**
     * Output size, chosen on the first frame: the valid region size for single bokeh, otherwise
     * the full picture size.
     */
    private Size mResultSize;

    /**
     * Uses node id 3600100. A null callback is rejected through ConditionChecker. Native init is
     * not sent here but from onInitialized, which then uses mLensFacing as set below.
     */
    public ArcSocialImgEnhanceNode(SocialImgEnhanceParam initParam, NodeCallback callback) {
        super(3600100, ARC_SIE_V1_TAG, true);
        ConditionChecker.checkNotNull(callback, "callback");
        mAvailableFlipMode = initParam.camCapability.getSamsungScalerFlipAvailableModes().length > 1;
        mCamCapability = initParam.camCapability;
        mLensFacing = initParam.camCapability.getLensFacing();
        mNodeCallback = callback;
    }

    /**
     * Refreshes the same fields as the constructor, then sends init again, because the native side
     * only holds the lens facing from the last init.
     */
    @Override
    public void reconfigure(Object initParam) {
        super.reconfigure(initParam);

        SocialImgEnhanceParam param = (SocialImgEnhanceParam) initParam;
        CLog.i(ARC_SIE_V1_TAG, "reconfigure - %s", param);
        mAvailableFlipMode = param.camCapability.getSamsungScalerFlipAvailableModes().length > 1;
        mCamCapability = param.camCapability;
        mLensFacing = param.camCapability.getLensFacing();
        nativeCall(NATIVE_COMMAND_INIT, mLensFacing);
    }

    private void prepareCapture(int maxInputCount, Size resultSize, ExtraCaptureInfo captureInfo) {
        CLog.i(ARC_SIE_V1_TAG, "prepareCapture");
        nativeCall(NATIVE_COMMAND_PREPARE_CAPTURE, maxInputCount, resultSize, captureInfo);
    }

    /**
     * Returns null for every frame except the last, and for every failure, after reporting the
     * failure through onError.
     */
    @Override
    protected ImageBuffer processPicture(ImageBuffer picture, ExtraBundle extraBundle) {
        CLog.i(ARC_SIE_V1_TAG, "processPicture E");
        Rect validImageRegion;
        try {
            ImageInfo imageInfo = picture.getImageInfo();
            TotalCaptureResult totalCaptureResult = imageInfo.getCaptureResult();
            validImageRegion = SemCaptureResult.get(totalCaptureResult, SemCaptureResult.SCALER_VALID_IMAGE_REGION);
            // Falls back to the whole picture when the region is missing or invalid; for example,
            // a 4000x3000 picture gives Rect(0, 0, 4000, 3000).
            if (ImageUtils.isInvalidRect(validImageRegion)) {
                CLog.i(ARC_SIE_V1_TAG, "processPicture: Valid Image Region is null or invalid. so it made by input picture size");
                Size inputPictureSize = imageInfo.getSize();
                if (inputPictureSize == null) {
                    CLog.e(ARC_SIE_V1_TAG, "processPicture X: failed because pictureSize is null");
                    return null;
                }
                validImageRegion = new Rect(0, 0, inputPictureSize.getWidth(), inputPictureSize.getHeight());
            }
            CLog.i(ARC_SIE_V1_TAG, "processPicture: Current Count = %d/%d, Picture Size = %s, Valid Image Region = %s",
                    getCurrentCount(), getMaxInputCount(), imageInfo.getSize(), validImageRegion);

            // First frame only: records the representing result and sends prepare and face info,
            // both of which the later frames rely on.
            if (getCurrentCount() == 1) {
                CLog.i(ARC_SIE_V1_TAG, "processPicture: 1st capture");
                mRepresentingCaptureResult = totalCaptureResult;
                // The capability carried in the bundle replaces the one from the constructor or
                // reconfigure, and all later calls in this capture use it.
                mCamCapability = extraBundle.get(ExtraBundle.INFO_CAMCAPABILITY);
                ExtraCaptureInfo captureInfo = new ExtraCaptureInfo();
                String runningCameraId = SemCaptureResult.get(totalCaptureResult, SemCaptureResult.CONTROL_RUNNING_PHYSICAL_ID);
                CLog.i(ARC_SIE_V1_TAG, "processPicture: runningPhysicalId = %s", runningCameraId);
                // The running physical id is preferred over the capability's own id; the sensor
                // name is then looked up for that id and falls back to "UNKNOWN".
                captureInfo.cameraId = Optional.ofNullable(runningCameraId).orElse(mCamCapability.getCameraId());
                captureInfo.sensorName = Optional.ofNullable(mCamCapability.getSamsungSensorInfoSensorName(captureInfo.cameraId)).orElse("UNKNOWN");
                CLog.i(ARC_SIE_V1_TAG, "processPicture: cameraId = %s, sensorName = %s",
                        captureInfo.cameraId, captureInfo.sensorName);
                // Only the second element of the scene detection array is used, and only when the
                // array has more than one element.
                Optional.ofNullable(SemCaptureResult.get(totalCaptureResult, SemCaptureResult.CONTROL_SCENE_DETECTION_INFO))
                        .filter(sdInfo -> sdInfo.length > 1)
                        .ifPresent(sdInfo -> captureInfo.sceneDetectionInfo = sdInfo[1]);
                if (imageInfo.getSize() == null) {
                    CLog.e(ARC_SIE_V1_TAG, "processPicture X: failed because pictureSize is null");
                    return null;
                }
                // 0 when the valid region covers the whole picture, 1 when it is cropped
                captureInfo.captureType = (validImageRegion.width() == imageInfo.getSize().getWidth()
                                && validImageRegion.height() == imageInfo.getSize().getHeight())
                        ? 0
                        : 1;

                // A missing dynamic shot extra info counts as 0. When it asks for single bokeh,
                // captureType becomes 2 and the output shrinks to the valid region: a 3000x3000
                // region in a 4000x3000 picture first gives captureType 1, then 2, with
                // mResultSize 3000x3000.
                int dsExtraInfo = Optional.ofNullable(SemCaptureResult.get(totalCaptureResult, SemCaptureResult.CONTROL_DYNAMIC_SHOT_EXTRA_INFO)).orElse(0);
                CLog.i(ARC_SIE_V1_TAG, "processPicture: dsExtraInfo = 0x%X", dsExtraInfo);

                if (PublicMetadata.getDsExtraInfoNeedSingleBokeh(dsExtraInfo)) {
                    mResultSize = new Size(validImageRegion.width(), validImageRegion.height());
                    captureInfo.captureType = 2;
                }
                else {
                    mResultSize = picture.getImageInfo().getSize();
                }

                // Row stride and height slice tell the native side how rows are laid out in the
                // buffer, which can differ from the picture width and height.
                ImageInfo.StrideInfo strideInfo = imageInfo.getStrideInfo();

                captureInfo.rowStride = strideInfo.getRowStride();
                captureInfo.heightSlice = strideInfo.getHeightSlice();
                captureInfo.processType = PublicMetadata.getDsMode(SemCaptureResult.get(totalCaptureResult, SemCaptureResult.CONTROL_DYNAMIC_SHOT_HINT));
                CLog.i(ARC_SIE_V1_TAG, "processPicture: rowStride = %d, heightSlice = %d", captureInfo.rowStride, captureInfo.heightSlice);
                CLog.v(ARC_SIE_V1_TAG, "processPicture: " + captureInfo);
                // Prepare is sent before the face info and before any input data of the capture.
                prepareCapture(getMaxInputCount(), mResultSize, captureInfo);

                // streamType stays null unless sensor crop is available, so the active array size
                // is then looked up with null.
                Integer streamType = null;
                if (mCamCapability.getSamsungFeatureSensorCropAvailable()) {
                    streamType = SemCaptureResult.get(totalCaptureResult, SemCaptureResult.SENSOR_STREAM_TYPE);
                }
                // Faces are mapped into the valid region size, not the full picture size, so they
                // line up with the region passed as input.
                setFaceInfo(totalCaptureResult, new Size(validImageRegion.width(), validImageRegion.height()),
                        mCamCapability.getSensorInfoActiveArraySize(streamType));
            }

            // Per-frame data: a missing WDR value becomes {222, 222}, while orientation and EV are
            // passed on even when null.
            int[] sensorWdrSensitivity = Optional.ofNullable(SemCaptureResult.get(totalCaptureResult, SemCaptureResult.SENSOR_WDR_SENSITIVITY))
                    .orElse(new int[]{ DEFAULT_SENSOR_WDR_SENSITIVITY, DEFAULT_SENSOR_WDR_SENSITIVITY });
            Integer jpegOrientation = SemCaptureResult.get(totalCaptureResult, CaptureResult.JPEG_ORIENTATION);
            Integer sensorCaptureEv = SemCaptureResult.get(totalCaptureResult, SemCaptureResult.SENSOR_CAPTURE_EV);

            CLog.i(ARC_SIE_V1_TAG, "captureEv = %d", sensorCaptureEv);
            nativeCall(NATIVE_COMMAND_SET_EXTRA_CAPTURE_INFO, sensorWdrSensitivity, jpegOrientation, sensorCaptureEv);
            // Set before input data is sent, so progress events from here on carry this frame's
            // bundle.
            mLastBundle = extraBundle;
            if (nativeCall(NATIVE_COMMAND_SET_INPUT_DATA, picture, validImageRegion) > 0){
                CLog.e(ARC_SIE_V1_TAG, "processPicture X: failed to set input data");
                mNodeCallback.onError(extraBundle);
                return null;
            }
        }
        catch (InvalidOperationException e) {
            CLog.e(ARC_SIE_V1_TAG, "processPicture X: fail - " + e);
            mNodeCallback.onError(extraBundle);
            return null;
        }

        // Reached on the last expected frame. The first frame's capture result is taken and the
        // field cleared before make is sent.
        if(isMaxInputCount()){
            TotalCaptureResult lastPictureCaptureResult = mRepresentingCaptureResult;
            mRepresentingCaptureResult = null;

            DirectBuffer socialImgEnhance = nativeCall(NATIVE_COMMAND_MAKE_SIE);

            if (socialImgEnhance == null) {
                CLog.e(ARC_SIE_V1_TAG, "processPicture X: failed to make socialImgEnhance");
                mNodeCallback.onError(extraBundle);
                return null;
            }
            // Copies the info of the last input frame, then overrides the size with mResultSize
            // and the capture result with the first frame's. It also attaches mDebugInfo, which
            // may be null.
            ImageInfo imageInfo = new ImageInfo(picture.getImageInfo());
            imageInfo.setSize(mResultSize);
            ImageBuffer lastImageBuffer = ImageBuffer.wrap(socialImgEnhance, imageInfo);
            lastImageBuffer.getImageInfo().setCaptureResult(lastPictureCaptureResult);
            lastImageBuffer.getImageInfo().setExtraDebugInfoApp4(mDebugInfo);

            CLog.i(ARC_SIE_V1_TAG, "lastPicture processPicture X");
            return lastImageBuffer;
        } else {
            CLog.i(ARC_SIE_V1_TAG, "processPicture X");

            return null;
        }
    }

    /**
     * Reads face bounds in active array coordinates. If flip mode 1 is set, it mirrors them across
     * the active sensor size, then maps them into picture coordinates using the crop region.
     * Without a faces array it returns before any native call; an empty array is still sent.
     */
    public void setFaceInfo(TotalCaptureResult totalCaptureResult,
                                   Size pictureSize, Rect currentSensorSize) {
        CLog.i(ARC_SIE_V1_TAG, "setFaceInfo");
        boolean horizontalFlip = false;
        if(mAvailableFlipMode){
            // flip mode 1 is a horizontal flip
            horizontalFlip = Objects.equals(SemCaptureResult.get(totalCaptureResult, SemCaptureResult.SCALER_FLIP_MODE), Integer.valueOf(1));
        }
        Face[] faceBounds = SemCaptureResult.get(totalCaptureResult, CaptureResult.STATISTICS_FACES);
        if (faceBounds == null) {
            return;
        }
        int faceNum = faceBounds.length;
        Rect[] faceRects = new Rect[faceNum];

        // The crop region from the vendor key is preferred, with the standard capture result key
        // as fallback.
        Rect cropRegion = Optional.ofNullable(SemCaptureResult.get(totalCaptureResult, SemCaptureResult.SCALER_CROP_REGION))
                .orElse(SemCaptureResult.get(totalCaptureResult, CaptureResult.SCALER_CROP_REGION));
        CLog.i(ARC_SIE_V1_TAG, "setFaceInfo : face num = " + faceBounds.length);

        int activeSensorWidth = currentSensorSize.width();
        int activeSensorHeight = currentSensorSize.height();

        // The conversion helpers' return values are unused; the rectangles in faceRects are what
        // get sent.
        for(int i = 0; i < faceNum; i++) {
            faceRects[i] = faceBounds[i].getBounds();
            if(horizontalFlip){
                CalculationUtils.convertRectToHorizontalFlippedRect(faceRects[i],
                        new Size(activeSensorWidth, activeSensorHeight));
            }
            CalculationUtils.convertRectActiveArrayBaseToImageBase(faceRects[i], pictureSize, currentSensorSize, cropRegion);
        }
        nativeCall(NATIVE_COMMAND_SET_FACE_INFO, (Object[]) faceRects);
    }

    /**
     * Both callbacks are registered before init is sent, and the base class initialization runs
     * last.
     */
    @Override
    protected void onInitialized(Map<NativeNode.Command<?>, Object[]> initParams) {
        setNativeCallback(mArcSocialImgEnhanceProgressNativeCallback);
        setNativeCallback(mArcSocialImgEnhanceDebugInfoNativeCallback);
        nativeCall(NATIVE_COMMAND_INIT, mLensFacing);
        super.onInitialized(initParams);
    }
}
