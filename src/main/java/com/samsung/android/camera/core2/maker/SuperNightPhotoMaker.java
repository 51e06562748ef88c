/*
 * Runs a night-mode photo session on the camera device. Each preview frame goes first to a
 * background node chain (scene detection, intelligent guide, palm detection) and then to the app's
 * preview callback. Captured YUV pictures are compressed by a JPEG node whose output port feeds a
 * HEIF node, and the HEIF output reaches the picture callback through mEncodeResultCallback; JPEG
 * pictures from the device are forwarded directly. initializeMaker builds these nodes and
 * releaseMaker tears them down, each holding the preview lock and then the picture lock. Private
 * settings are served by lazily built key-to-lambda maps that delegate to the nodes.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureResult;
import android.os.Handler;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.CamDeviceRequestOptions;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.MakerPrivateKey;
import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.callbackutil.CallbackHelper;
import com.samsung.android.camera.core2.container.DeviceConfiguration;
import com.samsung.android.camera.core2.container.DynamicShotInfo;
import com.samsung.android.camera.core2.container.PictureDataInfo;
import com.samsung.android.camera.core2.container.SessionConfig;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureRequest;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.node.NodeChain;
import com.samsung.android.camera.core2.node.NodeFactory;
import com.samsung.android.camera.core2.node.SecHeifNode;
import com.samsung.android.camera.core2.node.intelligentGuide.IntelligentGuideNodeBase;
import com.samsung.android.camera.core2.node.jpeg.JpegNodeBase;
import com.samsung.android.camera.core2.node.palm.DmcPalmNode;
import com.samsung.android.camera.core2.node.palm.PalmNodeMeta;
import com.samsung.android.camera.core2.node.sceneDetection.SceneDetectionNodeBase;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.StreamConfigUtils;

import java.util.HashMap;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

class SuperNightPhotoMaker extends ProcessingPhotoMakerBase {

    /**
     * Shared log tag, also passed to every CallbackHelper call so that callback logs name this
     * maker.
     */
    private static final CLog.Tag SUPER_NIGHT_PHOTO_TAG = new CLog.Tag(SuperNightPhotoMaker.class.getSimpleName());
    /**
     * The JPEG and HEIF encode nodes below are created and released under mPictureProcessLock,
     * because onPictureTaken pushes frames into them under that lock.
     */
    private JpegNodeBase mJpegNode;
    private SecHeifNode mHeifNode;
    private SceneDetectionNodeBase mSceneDetectionNode;
    private DmcPalmNode mDmcPalmNode;
    /**
     * Runs the background preview chain; it is built in initializeMaker and released in
     * releaseMaker, both under mPreviewProcessLock, which the preview callback also takes.
     */
    private MakerUtils.BackgroundNodeChainExecutor mSuperNightBgNodeChainExecutor;

    private final DmcPalmNode.NodeCallback mPalmNodeCallback = new DmcPalmNode.NodeCallback() {
        @Override
        public void onPalmRect(Long palmId, Rect palmRect) {
            // mCamDevice is read once into a local, so the null check and the forwarded device are
            // the same object even if the field changes meanwhile.
            CamDevice device = mCamDevice;
            if (device != null) {
                // If no palm detection listener is registered, Optional drops the event without
                // raising an error.
                Optional.ofNullable(mMakerCallbackManager.getPalmDetectionEventCallback())
                        .ifPresent(tagCallback -> tagCallback.onPalmDetection(palmId, palmRect, device));
            }
        }
    };

    private final JpegNodeBase.NodeCallback mJpegNodeCallback = new JpegNodeBase.NodeCallback() {
        @Override
        public void onError(int error) {
            // The node's own error code is not forwarded; the picture callback always receives 0
            // here.
            CallbackHelper.PictureCallbackHelper.onError(SUPER_NIGHT_PHOTO_TAG,
                    mPictureCallback, 0, mCamDevice);
        }

        // progress: 90 ~ 99
        @Override
        public void onProgress(int progress) {
            // Maps the node's progress onto the end of the overall capture progress with integer
            // division; for example, a node progress of 45 becomes 45 / 10 + 90 = 94.
            CallbackHelper.PictureCallbackHelper.onProgress(SUPER_NIGHT_PHOTO_TAG,
                    mPictureCallback, (progress / 10 + 90), mCamDevice);
        }

        @Override
        public void onThumbnail(DirectBuffer buffer, int format, Size size) {
            // The thumbnail is wrapped with a 0 timestamp, and its stride info is built from the
            // thumbnail's own width and height.
            CallbackHelper.ThumbnailCallbackHelper.onThumbnailTaken(SUPER_NIGHT_PHOTO_TAG,
                    mThumbnailCallback,
                    ImageBuffer.wrap(buffer, new ImageInfo(size, format, 0L, null,
                            new ImageInfo.StrideInfo(size, size.getWidth(), size.getHeight()))),
                    mCamDevice);
        }
    };

    private final SceneDetectionNodeBase.NodeCallback mSceneDetectionCallback =
            new SceneDetectionNodeBase.NodeCallback() {
        @Override
        public void onDetectScene(int sceneMode, long[] objectRoi) {
            // Forwards the scene mode and object ROI array unchanged; a missing listener is
            // skipped.
            Optional.ofNullable(mMakerCallbackManager.getSceneDetectionEventCallback())
                    .ifPresent(tagCallback -> tagCallback.onSceneDetectionEvent(sceneMode, objectRoi, mCamDevice));
        }
    };

    /**
     * Same forwarding as the JPEG node callback. Only one of the two encode nodes is set up to
     * report, depending on mPictureEncodeFormat in initializeMaker.
     */
    private final SecHeifNode.NodeCallback mHeifNodeCallback = new SecHeifNode.NodeCallback() {
        @Override
        public void onError(int error) {
            CallbackHelper.PictureCallbackHelper.onError(SUPER_NIGHT_PHOTO_TAG,
                    mPictureCallback, 0, mCamDevice);
        }

        // progress: 90 ~ 99
        @Override
        public void onProgress(int progress) {
            CallbackHelper.PictureCallbackHelper.onProgress(SUPER_NIGHT_PHOTO_TAG,
                    mPictureCallback, (progress / 10 + 90), mCamDevice);
        }

        @Override
        public void onThumbnail(DirectBuffer buffer, int format, Size size) {
            CallbackHelper.ThumbnailCallbackHelper.onThumbnailTaken(SUPER_NIGHT_PHOTO_TAG,
                    mThumbnailCallback,
                    ImageBuffer.wrap(buffer, new ImageInfo(size, format, 0L, null,
                            new ImageInfo.StrideInfo(size, size.getWidth(), size.getHeight()))),
                    mCamDevice);
        }
    };

    /**
     * Attached to the HEIF node's output port, the last stage of the JPEG→HEIF chain, so each
     * encoded picture reaches the app through sendPictureData from here.
     */
    private final Node.OutputPort.PortDataCallback<ImageBuffer> mEncodeResultCallback = (imageBuffer, extraBundle) -> {
        CLog.v(SUPER_NIGHT_PHOTO_TAG, "onDataReceived : mEncodeJpeg " + imageBuffer);
        sendPictureData(SUPER_NIGHT_PHOTO_TAG, mPictureCallback, imageBuffer, extraBundle);
    };

    public SuperNightPhotoMaker(Handler handler, Context context) {
        super(handler, context);
        // For each of the three picture callbacks, the compressed stream is JPEG and the
        // uncompressed stream is YUV_420_888; the preview and thumbnail streams are YUV as well.
        mMainPreviewCbImageFormat = ImageFormat.YUV_420_888;
        mFirstCompPicCbImageFormat = ImageFormat.JPEG;
        mFirstUnCompPicCbImageFormat = ImageFormat.YUV_420_888;
        mSecondCompPicCbImageFormat = ImageFormat.JPEG;
        mSecondUnCompPicCbImageFormat = ImageFormat.YUV_420_888;
        mThirdCompPicCbImageFormat = ImageFormat.JPEG;
        mThirdUnCompPicCbImageFormat = ImageFormat.YUV_420_888;
        mThumbnailCbImageFormat = ImageFormat.YUV_420_888;

        mCamDeviceMainPreviewCallback = ((data, characteristics) -> {
            // Frames are processed only while the preview flag is enabled. lockIfFlagEnabled gives
            // true when it has taken the lock, and the finally block releases it on every path
            // after that.
            if (mPreviewProcessLock.lockIfFlagEnabled()) {
                try {
                    // The background chain receives the frame before the app's preview callback,
                    // with a fresh ExtraBundle for each frame.
                    mSuperNightBgNodeChainExecutor.execute(data, ExtraBundle.obtain());
                    CallbackHelper.PreviewCallbackHelper.onPreviewFrame(SUPER_NIGHT_PHOTO_TAG,
                            mMainPreviewCallback, data, mCamDevice);
                } finally {
                    mPreviewProcessLock.unlock();
                }
            }
        });

        mCamDevicePictureCallback = new CamDevice.PictureCallback() {
            @Override
            public void onError(CaptureFailure failure) {
                // Device capture failures pass the failure's reason code to the picture callback.
                CLog.i(SUPER_NIGHT_PHOTO_TAG, "PictureCallback onError %d", failure.getReason());

                CallbackHelper.PictureCallbackHelper.onError(SUPER_NIGHT_PHOTO_TAG,
                        mPictureCallback, failure.getReason(), mCamDevice);
            }

            @Override
            public void onPictureSequenceCompleted(int sequenceId, long frameNumber) {
                // Only logged. The picture callback is not told when the sequence completes.
                CLog.i(SUPER_NIGHT_PHOTO_TAG,
                        "PictureCallback onPictureSequenceCompleted - sequenceId %d, frameNumber %d",
                        sequenceId, frameNumber);

            }

            @Override
            public void onPictureTaken(ImageBuffer pictureData, ExtraBundle extraData,
                                       CamCapability capability, boolean hasThumbnailImage) {
                CLog.i(SUPER_NIGHT_PHOTO_TAG,
                        "PictureCallback onPictureTaken - pictureData %s, hasThumbnailImage %b",
                        pictureData, hasThumbnailImage);
                // When picture processing is disabled, the frame is not processed and the app
                // receives an error with code 0.
                if (mPictureProcessLock.lockIfFlagEnabled()) {
                    try {
                        ImageInfo imageInfo = pictureData.getImageInfo();
                        switch (imageInfo.getFormat()) {
                            // YUV output means uncompressed pictures were requested
                            // (mPictureEncodeFormat == -1 in takePicture). The compress
                            // configuration must be set before Node.set so that it applies to this
                            // frame; the encoded result comes back later through
                            // mEncodeResultCallback.
                            case ImageFormat.YUV_420_888:
                                mJpegNode.setCompressConfiguration(new JpegNodeBase.CompressConfiguration(capability, imageInfo));
                                Node.set(mJpegNode.INPUTPORT_PICTURE, pictureData, extraData);
                                break;

                            case ImageFormat.JPEG:
                                // If the device delivered no separate thumbnail, one is derived
                                // from the JPEG before the picture itself is sent.
                                if (!hasThumbnailImage) {
                                    sendJpegThumbnail(pictureData);
                                }
                                CallbackHelper.PictureCallbackHelper.onPictureTaken(SUPER_NIGHT_PHOTO_TAG,
                                        mPictureCallback, pictureData, extraData, mCamDevice);
                                break;

                            default:
                                // An unsupported format is only logged. The picture callback gets
                                // neither data nor an error for it.
                                CLog.e(SUPER_NIGHT_PHOTO_TAG,
                                        "PictureCallback onPictureTaken fail - unsupported pictureFormat"
                                                + imageInfo.getFormat());
                                break;
                        }
                        // Runs after the switch, so the intelligent guide node receives every
                        // picture, including one of an unsupported format.
                        Node.set(mIntelligentGuideNode.INPUTPORT_PICTURE, pictureData, extraData);
                    } finally {
                        mPictureProcessLock.unlock();
                    }
                } else {
                    CLog.e(SUPER_NIGHT_PHOTO_TAG, "PictureCallback onPictureTaken fail - "
                            + "pictureProcess is not enabled");
                    CallbackHelper.PictureCallbackHelper.onError(SUPER_NIGHT_PHOTO_TAG,
                            mPictureCallback, 0, mCamDevice);
                }
            }

            @Override
            public void onShutter(Long frameNumber) {
                // Shutter events are forwarded with the frame number reported by the device.
                CallbackHelper.PictureCallbackHelper.onShutter(SUPER_NIGHT_PHOTO_TAG,
                        mPictureCallback, frameNumber, mCamDevice);
            }
        };
    }

    @Override
    protected void prepareRawPicCbConfig(CamCapability capability, DeviceConfiguration deviceConfiguration) {
        // All three raw slots are reset first, so if the capability lacks the super-night raw
        // feature, no raw streams remain from an earlier configuration.
        mFirstRawPicCbImgSizeConfig = null;
        mSecondRawPicCbImgSizeConfig = null;
        mThirdRawPicCbImgSizeConfig = null;
        mFirstRawPicCbImageFormat = 0;
        mSecondRawPicCbImageFormat = 0;
        mThirdRawPicCbImageFormat = 0;
        if (capability.getSamsungFeatureSuperNightPPPAvailable()) {
            // Duplicate raw stream configurations are removed before they are spread over the raw
            // picture slots.
            setRawPicCbConfig(capability, StreamConfigUtils.getDistinctRawStreamConfigs(
                    capability.getSamsungScalerAvailableSuperNightRawStreamConfigs()));
        }
    }

    @Override
    protected SessionConfig.PicCbConfigCollector createFirstPicCbConfig() {
        // The compressed and uncompressed streams both use the first compressed size. That size
        // config is dereferenced without a null check, so it must be set before this is called;
        // the raw size becomes null when no raw config was prepared.
        return new SessionConfig.PicCbConfigCollector(
                new SessionConfig.ImageCbConfig(mFirstCompPicCbImageFormat, mFirstCompPicCbImgSizeConfig.getSize(),
                        mFirstCompPicCbOption),
                new SessionConfig.ImageCbConfig(mFirstUnCompPicCbImageFormat, mFirstCompPicCbImgSizeConfig.getSize(),
                        mFirstUnCompPicCbOption),
                new SessionConfig.ImageCbConfig(mFirstRawPicCbImageFormat,
                        mFirstRawPicCbImgSizeConfig != null ? mFirstRawPicCbImgSizeConfig.getSize() : null,
                        mFirstRawPicCbOption));
    }

    @Override
    protected SessionConfig.PicCbConfigCollector createSecondPicCbConfig() {
        // Unlike the first slot, a missing compressed size config gives null sizes for both the
        // compressed and the uncompressed stream instead of failing.
        return new SessionConfig.PicCbConfigCollector(
                new SessionConfig.ImageCbConfig(mSecondCompPicCbImageFormat,
                        mSecondCompPicCbImgSizeConfig != null ? mSecondCompPicCbImgSizeConfig.getSize() : null,
                        mSecondCompPicCbOption),
                new SessionConfig.ImageCbConfig(mSecondUnCompPicCbImageFormat,
                        mSecondCompPicCbImgSizeConfig != null ? mSecondCompPicCbImgSizeConfig.getSize() : null,
                        mSecondUnCompPicCbOption),
                new SessionConfig.ImageCbConfig(mSecondRawPicCbImageFormat,
                        mSecondRawPicCbImgSizeConfig != null ? mSecondRawPicCbImgSizeConfig.getSize() : null,
                        mSecondRawPicCbOption));
    }

    @Override
    protected SessionConfig.PicCbConfigCollector createThirdPicCbConfig() {
        // Same null-tolerant layout as the second slot, applied to the third set of picture
        // formats and options.
        return new SessionConfig.PicCbConfigCollector(
                new SessionConfig.ImageCbConfig(mThirdCompPicCbImageFormat,
                        mThirdCompPicCbImgSizeConfig != null ? mThirdCompPicCbImgSizeConfig.getSize() : null,
                        mThirdCompPicCbOption),
                new SessionConfig.ImageCbConfig(mThirdUnCompPicCbImageFormat,
                        mThirdCompPicCbImgSizeConfig != null ? mThirdCompPicCbImgSizeConfig.getSize() : null,
                        mThirdUnCompPicCbOption),
                new SessionConfig.ImageCbConfig(mThirdRawPicCbImageFormat,
                        mThirdRawPicCbImgSizeConfig != null ? mThirdRawPicCbImgSizeConfig.getSize() : null,
                        mThirdRawPicCbOption));
    }

    @Override
    public synchronized int stopBurstPictureRepeating() throws CamAccessException {
        CLog.v(SUPER_NIGHT_PHOTO_TAG, "stopBurstPictureRepeating");

        // The session state is checked as CONNECTED before the base class stops the repeating
        // burst.
        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);

        return super.stopBurstPictureRepeatingInternal();
    }

    @Override
    public synchronized void takePicture(DynamicShotInfo dynamicShotInfo) throws CamAccessException {
        CLog.i(SUPER_NIGHT_PHOTO_TAG, "takePicture - dynamicShotInfo %s runningPhysicalId %s DFovStreamType %s",
                dynamicShotInfo, mRunningPhysicalId, mDFovStreamType);

        // The session must be CONNECTED before any request is built.
        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);
        // Uses the running physical id when one is set, otherwise the logical camera id. Either
        // one must parse as an integer, or parseInt throws NumberFormatException.
        mCapturePhysicalId = Integer.parseInt(Optional.ofNullable(mRunningPhysicalId)
                .orElse(mCamDevice.getCamCapability().getCameraId()));

        CamDeviceRequestOptions.Builder builder = CamDeviceRequestOptions.createRequestOptions();
        CamCapability capability = mCamDevice.getCamCapability();
        // The dynamic-shot keys, the capture physical id and the preview-target choice are added
        // only when the capability reports dynamic-shot support; device info additionally needs
        // its own capability flag.
        if (capability.getSamsungFeatureDynamicShotInfoAvailable()) {
            builder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_HINT, dynamicShotInfo.getDsCondition());
            builder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_EXTRA_INFO, dynamicShotInfo.getDsExtraInfo());
            if (capability.getSamsungFeatureDynamicShotDeviceInfoAvailable()) {
                builder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_DEVICE_INFO, dynamicShotInfo.getDsDeviceInfo());
            }
            builder.put(SemCaptureRequest.CONTROL_CAPTURE_PHYSICAL_ID, mCapturePhysicalId);
            // Whether the capture request also targets the preview stream is derived from the
            // dynamic-shot extra info.
            builder.setPreview(PublicMetadata.getDsExtraInfoNeedPreviewTarget(dynamicShotInfo.getDsExtraInfo()));
        }

        // -1 selects uncompressed capture, which onPictureTaken then encodes through the JPEG and
        // HEIF nodes. Any other value requests compressed pictures directly.
        if (mPictureEncodeFormat == -1) {
            builder.setPictureRequestOption(getPicType(PictureDataInfo.PicFormat.UN_COMP),
                    PictureDataInfo.PicFormat.UN_COMP, true);
        } else {
            builder.setPictureRequestOption(getPicType(PictureDataInfo.PicFormat.COMP),
                    PictureDataInfo.PicFormat.COMP, true);
            // set CallbackHelper.ThumbnailCallback's request or not
            builder.setThumbnail(mThumbnailCbImageSize != null);
        }

        try {
            mCamDevice.takePicture(builder.build());
        } catch (CamDeviceException e) {
            // Device exceptions are rethrown as InvalidOperationException, with the original kept
            // as the cause.
            throw new InvalidOperationException("takePicture fail", e);
        }
    }

    @Override
    public synchronized void stopTakePicture() throws CamAccessException {
        // The capture state is logged before the CONNECTED check, so it also appears when the
        // check rejects the call.
        CLog.i(SUPER_NIGHT_PHOTO_TAG, "stopTakePicture: captureState = " + mCamDevice.getCaptureState());

        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);

        try {
            // A capture is stopped by restarting the repeating preview request.
            mCamDevice.restartPreviewRepeating();
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("stopTakePicture fail", e);
        }
    }

    @Override
    protected void onPreviewResult(CaptureResult captureResult, CamCapability capability) {
        // Both node fields are null before initializeMaker and after releaseMaker, and the
        // Optional chains skip them in that case. They also skip nodes that are not activated.
        Optional.ofNullable(mIntelligentGuideNode)
                .filter(IntelligentGuideNodeBase::isActivated)
                .ifPresent(node -> node.setLatestRepeatingCaptureResult(captureResult));

        Optional.ofNullable(mSceneDetectionNode)
                .filter(SceneDetectionNodeBase::isActivated)
                .ifPresent(node -> node.onRepeatingCaptureResult(captureResult, !mIsIPPCapturing));
    }

    @Override
    protected HashMap<MakerPrivateKey<?>, Callable<Object>> getPrivateSettingExecutionMapToGet() {
        // Built once by extending the base class's map. The lambdas read the node fields when they
        // are invoked, not when the map is built, so they reach the nodes from the latest
        // initializeMaker and need those fields to be non-null.
        if (mPrivateSettingExecutionMapToGet == null) {
            mPrivateSettingExecutionMapToGet = super.getPrivateSettingExecutionMapToGet();
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.ENABLE_PALM_DETECTION,
                    () -> mDmcPalmNode.isActivated());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.DEVICE_ORIENTATION,
                    () -> mDmcPalmNode.getDeviceOrientation());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.PALM_DETECTION_INTERVAL,
                    () -> mDmcPalmNode.getInterval());

            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.PALM_DETECTION_MODE,
                    () -> mDmcPalmNode.getMode());

            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.SCENE_DETECTION_MODE,
                    () -> mSceneDetectionNode.getSceneDetectMode());

            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.SUPPORTED_SCENE_MODE,
                    () -> mSceneDetectionNode.getSupportedSceneMode());

        }
        return mPrivateSettingExecutionMapToGet;
    }

    @Override
    protected HashMap<MakerPrivateKey<?>, Consumer<Object>> getPrivateSettingExecutionMapToSet() {
        if (mPrivateSettingExecutionMapToSet == null) {
            mPrivateSettingExecutionMapToSet = super.getPrivateSettingExecutionMapToSet();
            // Converts the boolean setting into a palm mode: true gives MODE_ACTIVE, false gives
            // MODE_OFF.
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.ENABLE_PALM_DETECTION,
                    (isPalmEnable) -> mDmcPalmNode.setMode((boolean) isPalmEnable ? PalmNodeMeta.MODE_ACTIVE : PalmNodeMeta.MODE_OFF));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.DEVICE_ORIENTATION,
                    (deviceOrientation) -> setDeviceOrientation((int) deviceOrientation));

            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.PALM_DETECTION_INTERVAL,
                    (intervalMillis) -> mDmcPalmNode.setInterval((long) intervalMillis));

            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.SCENE_DETECTION_MODE,
                    mode -> mSceneDetectionNode.setSceneDetectMode((int) mode));

        }
        return mPrivateSettingExecutionMapToSet;
    }

    @Override
    protected HashMap<MakerPrivateKey<?>, MakerBase.ApplyRepeatingKeyExecutor<Object, Integer>> getApplyRepeatingKeyExecutionMap() {
        if (mApplyRepeatingKeyExecutionMap == null) {
            mApplyRepeatingKeyExecutionMap = super.getApplyRepeatingKeyExecutionMap();
            // The palm detection repeating key is switched directly by the boolean setting.
            mApplyRepeatingKeyExecutionMap.put(MakerPrivateKey.ENABLE_PALM_DETECTION,
                    (isPalmEnable) -> applyRepeatingKey(PhotoMakerRepeatingModeManager.REPEATING_KEY_PALM_DETECTION,
                            (boolean) isPalmEnable));

            mApplyRepeatingKeyExecutionMap.put(MakerPrivateKey.PALM_DETECTION_MODE,
                    (palmMode) -> applyRepeatingKey(PhotoMakerRepeatingModeManager.REPEATING_KEY_PALM_DETECTION,
                            mDmcPalmNode.setMode((int) palmMode)));

            mApplyRepeatingKeyExecutionMap.put(MakerPrivateKey.SCENE_DETECTION_MODE,
                    mode -> applyRepeatingKey(PhotoMakerRepeatingModeManager.REPEATING_KEY_SCENE_DETECTION,
                            (int) mode > 0));
        }
        return mApplyRepeatingKeyExecutionMap;
    }

    private void setDeviceOrientation(int orientation) {
        // Assumes initializeMaker has run: the scene detection, intelligent guide and palm node
        // fields are dereferenced without null checks.
        mSceneDetectionNode.setDeviceOrientation(orientation);
        mIntelligentGuideNode.setDeviceOrientation(orientation);
        mDmcPalmNode.setDeviceOrientation(orientation);
    }

    @Override
    protected void initializeMaker() {
        // Runs the base initialization first; mIntelligentGuideNode, used below, is not assigned
        // in this class.
        super.initializeMaker();
        CLog.i(SUPER_NIGHT_PHOTO_TAG, "initializeMaker E");
        // The preview lock is taken before the picture lock, the same nesting releaseMaker uses.
        mPreviewProcessLock.lock();
        try {
            mPictureProcessLock.lock();
            CamCapability camCapability = mCamDevice.getCamCapability();
            try {
                mJpegNode = NodeFactory.create(JpegNodeBase.class, mJpegNodeCallback);
                mHeifNode = new SecHeifNode(camCapability, mHeifNodeCallback);

                // For uncompressed capture (-1) the two encode nodes receive opposite first flags
                // from the compressed case; the second flag is true in all four initialize calls.
                if (mPictureEncodeFormat == -1) {
                    mJpegNode.initialize(false, true);
                    mHeifNode.initialize(true, true);
                } else {
                    mJpegNode.initialize(true, true);
                    mHeifNode.initialize(false, true);
                }

                // The JPEG output port feeds the HEIF input port, and only the HEIF output port
                // has a data callback, so encoded results leave the chain at the HEIF node.
                Node.connectPort(mJpegNode.OUTPUTPORT_PICTURE, mHeifNode.INPUTPORT_PICTURE);
                Node.setOutputPortDataCallback(mHeifNode.OUTPUTPORT_PICTURE, mEncodeResultCallback);
            } finally {
                mPictureProcessLock.unlock();
            }

            // The sensor stream type is read from the picture request builder only when sensor
            // crop is supported; otherwise null is passed when the active array size is looked up.
            Integer mainStreamType = camCapability.getSamsungFeatureSensorCropAvailable()
                    ? SemCaptureRequest.get(mPictureRequestBuilderMap, mCamDevice.getId(),
                    SemCaptureRequest.SENSOR_STREAM_TYPE)
                    : null;

            mSceneDetectionNode = NodeFactory.create(SceneDetectionNodeBase.class,
                    new SceneDetectionNodeBase.SceneDetectionInitParam(mMainPreviewCbSize,
                            camCapability.getSensorInfoActiveArraySize(mainStreamType),
                            camCapability.getLensFacing(),
                            camCapability.getSensorOrientation(),
                            mContext), mSceneDetectionCallback);

            mDmcPalmNode = new DmcPalmNode(mMainPreviewCbSize,
                    camCapability.getLensFacing(),
                    camCapability.getSensorOrientation(),
                    mPalmNodeCallback);

            // The background chain runs scene detection, then intelligent guide, then palm
            // detection, all on the background preview port type. The executor is sized to the
            // main preview callback size.
            NodeChain<ImageBuffer, Void> bgNodeChain = new NodeChain<>(new NodeChain.Key<ImageBuffer, Void>(
                    1, Node.PORT_TYPE_BACKGROUND_PREVIEW) {
            });
            bgNodeChain.addNode(mSceneDetectionNode, SceneDetectionNodeBase.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            bgNodeChain.addNode(mIntelligentGuideNode, IntelligentGuideNodeBase.class,
                    Node.PORT_TYPE_BACKGROUND_PREVIEW);
            bgNodeChain.addNode(mDmcPalmNode, DmcPalmNode.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            mSuperNightBgNodeChainExecutor = new MakerUtils.BackgroundNodeChainExecutor(bgNodeChain, mMainPreviewCbSize);
        } finally {
            mPreviewProcessLock.unlock();
        }
        CLog.i(SUPER_NIGHT_PHOTO_TAG, "initializeMaker X");
    }

    @Override
    protected void releaseMaker() {
        // The base class is released first, and then this maker's nodes, under the same lock
        // nesting as initializeMaker.
        super.releaseMaker();
        CLog.i(SUPER_NIGHT_PHOTO_TAG, "releaseMaker");
        mPreviewProcessLock.lock();
        try {
            mPictureProcessLock.lock();
            try {
                // Each encode node is released and its field set to null under the picture lock,
                // so later calls to releaseMaker skip it.
                if (mJpegNode != null) {
                    mJpegNode.release();
                    mJpegNode = null;
                }

                if (mHeifNode != null) {
                    mHeifNode.release();
                    mHeifNode = null;
                }
            } finally {
                mPictureProcessLock.unlock();
            }

            // The background chain executor is released under the preview lock, which the preview
            // callback holds while it uses the executor.
            if (mSuperNightBgNodeChainExecutor != null) {
                mSuperNightBgNodeChainExecutor.release();
                mSuperNightBgNodeChainExecutor = null;
            }

            // The palm and scene detection fields are set to null, so onPreviewResult's null
            // checks skip them until the next initializeMaker.
            mDmcPalmNode = null;
            mSceneDetectionNode = null;
        } finally {
            mPreviewProcessLock.unlock();
        }
    }

    @Override
    protected CLog.Tag getMakerTag() {
        return SUPER_NIGHT_PHOTO_TAG;
    }

    @Override
    protected SessionConfig.DepthCbConfigCollector createDepthCbConfig() {
        // No depth callback stream is configured for this maker.
        return null;
    }

    @Override
    protected int getMakerIndex() {
        // Identifies this maker as the super night maker among the other maker indices.
        return MAKER_INDEX_SUPER_NIGHT;
    }
}
