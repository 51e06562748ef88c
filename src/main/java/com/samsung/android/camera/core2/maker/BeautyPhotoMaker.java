/*
 * Runs a camera photo mode whose preview and pictures pass through beauty, detection and analysis
 * nodes. Each preview frame goes to a background chain of those nodes, then through a preview
 * chain holding the beauty node, then to the client. A single picture arrives either as a device
 * JPEG, which is passed straight out, or as YUV, which is fed into a chain of restoration, beauty,
 * effect, correction, scan, watermark, JPEG and HEIF nodes whose output goes to the picture
 * callback. A sequence id map tells animated bursts from normal ones. initializeMaker creates the
 * nodes that capture and settings calls use, and releaseMaker clears them.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.Face;
import android.media.Image;
import android.net.Uri;
import android.os.Handler;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamCapabilityContainer;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.CamDeviceRequestOptions;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.MakerPrivateKey;
import com.samsung.android.camera.core2.PrivateMetadata;
import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.callbackutil.CallbackHelper;
import com.samsung.android.camera.core2.container.DeviceConfiguration;
import com.samsung.android.camera.core2.container.DynamicShotInfo;
import com.samsung.android.camera.core2.container.PictureDataInfo;
import com.samsung.android.camera.core2.container.RelightTransformData;
import com.samsung.android.camera.core2.container.SessionConfig;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureRequest;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.AgifNode;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.node.NodeChain;
import com.samsung.android.camera.core2.node.NodeFactory;
import com.samsung.android.camera.core2.node.NodeFeature;
import com.samsung.android.camera.core2.node.SecEffectProcessorNode;
import com.samsung.android.camera.core2.node.SecHeifNode;
import com.samsung.android.camera.core2.node.SecSelfieCorrectionNode;
import com.samsung.android.camera.core2.node.WaterMarkNode;
import com.samsung.android.camera.core2.node.beauty.BeautyNodeBase;
import com.samsung.android.camera.core2.node.faceAlignment.FaceAlignmentNodeBase;
import com.samsung.android.camera.core2.node.faceLandmark.FaceLandmarkNodeBase;
import com.samsung.android.camera.core2.node.faceRestoration.FaceRestorationNodeBase;
import com.samsung.android.camera.core2.node.intelligentGuide.IntelligentGuideNodeBase;
import com.samsung.android.camera.core2.node.jpeg.JpegNodeBase;
import com.samsung.android.camera.core2.node.palm.DmcPalmNode;
import com.samsung.android.camera.core2.node.palm.PalmNodeMeta;
import com.samsung.android.camera.core2.node.qrCode.SaivQRCodeNode;
import com.samsung.android.camera.core2.node.sceneDetection.SceneDetectionNodeBase;
import com.samsung.android.camera.core2.node.smartScan.SmartScanNodeBase;
import com.samsung.android.camera.core2.processor.ProcessRequest;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;
import com.samsung.android.camera.core2.util.StreamConfigUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

class BeautyPhotoMaker extends ProcessingPhotoMakerBase {

    private static final CLog.Tag BEAUTY_PHOTO_TAG = new CLog.Tag(BeautyPhotoMaker.class.getSimpleName());

    private SaivQRCodeNode mSaivQRCodeNode;

    private FaceAlignmentNodeBase mFaceAlignmentNode;
    private FaceLandmarkNodeBase mFaceLandmarkNode;

    private BeautyNodeBase mBeautyNode;
    private JpegNodeBase mJpegNode;
    private SecHeifNode mHeifNode;
    private AgifNode mAgifNode;
    private FaceRestorationNodeBase mFaceRestorationNode;
    private WaterMarkNode mWaterMarkNode;
    private SmartScanNodeBase mSmartScanNode;
    private SceneDetectionNodeBase mSceneDetectionNode;
    private DmcPalmNode mDmcPalmNode;

    private SecEffectProcessorNode mEffectProcessorNode;
    private SecSelfieCorrectionNode mSelfieCorrectionNode;

    private NodeChain<Image, Image> mPreviewNodeChain;
    /**
     * Runs the background preview chain built in initializeMaker on every preview frame.
     * onPreviewResult turns it off while the capture result reports a non-zero transient action.
     */
    private MakerUtils.BackgroundNodeChainExecutor mBeautyBgNodeChainExecutor;

    /**
     * Last accepted labs capture mode. setLabsCaptureMode accepts only 0 and 2, and the getter map
     * reports this plain int rather than the enum it was set from.
     */
    private int mLabsCaptureMode = 0;

    /**
     * Maps a burst request's sequence id to the kind of burst that started it. The two start
     * methods add an entry after the request is submitted, and onBurstRequestRemoved deletes it. A
     * sequence id with no entry makes every burst callback skip both the animated and the normal
     * path. The map is read from device callbacks that do not hold the monitor of the synchronized
     * start methods, so a concurrent map is used.
     */
    private Map<Integer, BURST_MODE> mBurstSequenceIdMap = new ConcurrentHashMap<>();

    private enum BURST_MODE {
        NORMAL,
        AGIF,
    }

    /**
     * Latest preview brighten value reported by the beauty node with result kind 1, or 0 when that
     * report carried null. initializeSequence copies it into each new processing sequence.
     */
    private int mBeautyPreviewBrighten = 0;

    /**
     * Fixes the image format of each stream and installs the device callbacks. Nodes are not
     * created here but in initializeMaker, and the callbacks dereference those nodes.
     */
    public BeautyPhotoMaker(Handler mainHandler, Context context) {
        super(mainHandler, context);
        mMainPreviewCbImageFormat = ImageFormat.YUV_420_888;
        // Every picture callback uses JPEG for its compressed stream and YUV_420_888 for its
        // uncompressed one. Only the YUV path enters the processing node chain in onPictureTaken.
        mFirstCompPicCbImageFormat = ImageFormat.JPEG;
        mFirstUnCompPicCbImageFormat = ImageFormat.YUV_420_888;
        mSecondCompPicCbImageFormat = ImageFormat.JPEG;
        mSecondUnCompPicCbImageFormat = ImageFormat.YUV_420_888;
        mThirdCompPicCbImageFormat = ImageFormat.JPEG;
        mThirdUnCompPicCbImageFormat = ImageFormat.YUV_420_888;
        mThumbnailCbImageFormat = ImageFormat.YUV_420_888;
        // Left false here because the preview callback below produces preview frames itself
        // through producePreviewFrame.
        mPreviewUpdateByHal = false;

        // Handles every main preview frame. When lockIfFlagEnabled returns false, the frame is
        // skipped entirely and the client gets no callback for it. Otherwise the background chain
        // runs first on the frame. Then the preview chain's output is produced as the preview
        // frame, then the extra preview frame, and only last the client callback. The finally
        // block gives the lock back even if a node throws.
        mCamDeviceMainPreviewCallback = (image, camCapability) -> {
            if (mPreviewProcessLock.lockIfFlagEnabled()) {
                try {
                    mBeautyBgNodeChainExecutor.execute(image, new ExtraBundle());
                    producePreviewFrame(mPreviewNodeChain.process(image));
                    produceExtraPreviewFrame(image);
                    CallbackHelper.PreviewCallbackHelper.onPreviewFrame(BEAUTY_PHOTO_TAG, mMainPreviewCallback,
                            image, mCamDevice);
                } finally {
                    mPreviewProcessLock.unlock();
                }
            }
        };

        // Routes single pictures. Errors and the shutter go straight to the client picture
        // callback, while sequence completion is only logged.
        mCamDevicePictureCallback = new CamDevice.PictureCallback() {
            @Override
            public void onError(CaptureFailure failure) {
                CLog.i(BEAUTY_PHOTO_TAG, "PictureCallback onError %d", failure.getReason());
                CallbackHelper.PictureCallbackHelper.onError(BEAUTY_PHOTO_TAG, mPictureCallback,
                        failure.getReason(), mCamDevice);
            }

            @Override
            public void onPictureSequenceCompleted(int sequenceId, long frameNumber) {
                CLog.i(BEAUTY_PHOTO_TAG,
                        "PictureCallback onPictureSequenceCompleted - sequenceId %d, frameNumber %d",
                        sequenceId, frameNumber);
            }

            @Override
            public void onPictureTaken(ImageBuffer pictureData, ExtraBundle extraBundle,
                                       CamCapability camCapability, boolean hasThumbnailImage) {
                CLog.i(BEAUTY_PHOTO_TAG,
                        "PictureCallback onPictureTaken - pictureData %s, hasThumbnailImage %b",
                        pictureData, hasThumbnailImage);

                // If the picture lock is not taken, the picture is not processed, and the client
                // gets onError with reason 0 instead.
                if (mPictureProcessLock.lockIfFlagEnabled()) {
                    try {
                        ImageInfo imageInfo = pictureData.getImageInfo();
                        switch (imageInfo.getFormat()) {
                            // An uncompressed YUV picture enters the processing chain at the face
                            // restoration node. From there it passes through beauty, effect
                            // processor, selfie correction, smart scan, watermark, JPEG and HEIF
                            // in turn, as wired in initializeMaker, and the encoded result comes
                            // back through mEncodeResultCallback.
                            case ImageFormat.YUV_420_888: {
                                JpegNodeBase.CompressConfiguration configuration =
                                        new JpegNodeBase.CompressConfiguration(camCapability, imageInfo);
                                if (mEffectProcessorNode != null && mEffectProcessorNode.isActivated()) {
                                    // While the effect processor is active, the compress
                                    // configuration uses FLEX_RGBA_8888 instead of the format taken
                                    // from the image info.
                                    configuration.format = ImageFormat.FLEX_RGBA_8888;
                                }
                                // The compress configuration is set before the picture is handed
                                // to the chain below, so the JPEG node already holds it when the
                                // picture reaches that node.
                                mJpegNode.setCompressConfiguration(configuration);

                                // The dynamic shot extra info from this picture's own capture
                                // result decides whether face restoration runs for it. When the
                                // key is absent, 0 is used.
                                Integer dsExtraInfo = Optional.ofNullable(SemCaptureResult.get(
                                        imageInfo.getCaptureResult(),
                                        SemCaptureResult.CONTROL_DYNAMIC_SHOT_EXTRA_INFO)).orElse(0);
                                mFaceRestorationNode.setActivate(
                                        PublicMetadata.getDsExtraInfoNeedFaceRestoration(dsExtraInfo));
                                Node.set(mFaceRestorationNode.INPUTPORT_PICTURE, pictureData, extraBundle);
                                break;
                            }
                            // A device-compressed JPEG skips every processing node and goes
                            // straight to the client. A thumbnail is made from it only when the
                            // device did not supply one.
                            case ImageFormat.JPEG:
                                if (!hasThumbnailImage) {
                                    sendJpegThumbnail(pictureData);
                                }
                                CallbackHelper.PictureCallbackHelper.onPictureTaken(BEAUTY_PHOTO_TAG,
                                        mPictureCallback, pictureData, extraBundle, mCamDevice);
                                break;
                            default:
                                CLog.e(BEAUTY_PHOTO_TAG,
                                        "PictureCallback onPictureTaken fail - unsupported pictureFormat"
                                                + imageInfo.getFormat());
                                break;
                        }
                        // Every format, including an unsupported one logged above, is also fed to
                        // the intelligent guide node while the picture lock is still held.
                        Node.set(mIntelligentGuideNode.INPUTPORT_PICTURE, pictureData, extraBundle);
                    } finally {
                        mPictureProcessLock.unlock();
                    }
                } else {
                    CLog.e(BEAUTY_PHOTO_TAG, "PictureCallback onPictureTaken fail - pictureProcess is not enabled");
                    CallbackHelper.PictureCallbackHelper.onError(BEAUTY_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
                }
            }

            @Override
            public void onShutter(Long timeStamp) {
                CallbackHelper.PictureCallbackHelper.onShutter(BEAUTY_PHOTO_TAG, mPictureCallback,
                        timeStamp, mCamDevice);
            }
        };

        // Routes burst pictures and burst lifecycle events by the mode stored for their sequence
        // id. Animated bursts report to the AGIF event callback, and normal bursts report to the
        // burst picture callback.
        mCamDeviceBurstPictureCallback = new CamDevice.BurstPictureCallback() {
            @Override
            public void onBurstPictureTaken(ImageBuffer pictureData, CamCapability camCapability,
                                            boolean hasThumbnailImage) {
                CLog.i(BEAUTY_PHOTO_TAG,
                        "BurstPictureCallback onBurstPictureTaken - pictureData %s, hasThumbnailImage %b",
                        pictureData, hasThumbnailImage);

                // The sequence id needed to look up the burst mode comes from the capture result,
                // so a picture without a capture result is logged and dropped.
                if (pictureData.getImageInfo().getCaptureResult() != null) {
                    int sequenceId = pictureData.getImageInfo().getCaptureResult().getSequenceId();
                    BURST_MODE burstMode = mBurstSequenceIdMap.get(sequenceId);
                    // Animated burst frames go to the AGIF node, and only under the picture lock.
                    // They never reach the burst client callback. A frame that arrives while
                    // picture processing is disabled is only logged.
                    if (burstMode == BURST_MODE.AGIF) {
                        if (mPictureProcessLock.lockIfFlagEnabled()) {
                            try {
                                Node.set(mAgifNode.INPUTPORT_PICTURE, pictureData);
                            } finally {
                                mPictureProcessLock.unlock();
                            }
                        } else {
                            CLog.e(BEAUTY_PHOTO_TAG,
                                    "BurstPictureCallback onBurstPictureTaken fail - pictureProcess is not enabled");
                        }
                    } else if (burstMode == BURST_MODE.NORMAL) {
                        // A normal burst frame is a device JPEG delivered as is. A thumbnail is
                        // produced from it only when the device did not supply one.
                        if (!hasThumbnailImage) {
                            sendJpegThumbnail(pictureData);
                        }
                        CallbackHelper.BurstPictureCallbackHelper.onBurstPictureTaken(BEAUTY_PHOTO_TAG,
                                mBurstPictureCallback, pictureData, mCamDevice);
                    }
                } else {
                    CLog.e(BEAUTY_PHOTO_TAG, "BurstPictureCallback onBurstPictureTaken fail - captureResult is null");
                }
            }

            @Override
            public void onBurstRequestApplied(int sequenceId) {
                CLog.i(BEAUTY_PHOTO_TAG, "BurstPictureCallback onBurstRequestApplied - sequenceId %d", sequenceId);

                // Reports the start of the burst to the client that matches its kind. Animated
                // bursts notify the AGIF event callback only when one is registered, and normal
                // bursts notify the burst picture callback.
                BURST_MODE burstMode = mBurstSequenceIdMap.get(sequenceId);
                if (burstMode == BURST_MODE.AGIF) {
                    Optional.ofNullable(mMakerCallbackManager.getAgifEventCallback()).ifPresent(callback ->
                            callback.onAgifBurstPictureStarted(sequenceId, mCamDevice));
                } else if (burstMode == BURST_MODE.NORMAL) {
                    CallbackHelper.BurstPictureCallbackHelper.onBurstPictureStarted(BEAUTY_PHOTO_TAG,
                            mBurstPictureCallback, sequenceId, mCamDevice);
                }
            }

            @Override
            public void onBurstRequestError(CaptureFailure failure) {
                CLog.e(BEAUTY_PHOTO_TAG, "BurstPictureCallback onBurstRequestError - sequenceId %d",
                        failure.getSequenceId());
            }

            @Override
            public void onBurstRequestRemoved(int sequenceId) {
                CLog.i(BEAUTY_PHOTO_TAG, "BurstPictureCallback onBurstRequestRemoved - sequenceId %d", sequenceId);

                BURST_MODE burstMode = mBurstSequenceIdMap.get(sequenceId);
                if (burstMode == BURST_MODE.AGIF) {
                    Optional.ofNullable(mMakerCallbackManager.getAgifEventCallback()).ifPresent(callback ->
                            callback.onAgifBurstPictureCompleted(sequenceId, mCamDevice));
                } else if (burstMode == BURST_MODE.NORMAL) {
                    CallbackHelper.BurstPictureCallbackHelper.onBurstPictureCompleted(BEAUTY_PHOTO_TAG,
                            mBurstPictureCallback, sequenceId, mCamDevice);
                }
                // The entry is dropped after the completion callback has been sent. A sequence id
                // not in the map is ignored by both branches above, and removing it has no effect.
                mBurstSequenceIdMap.remove(sequenceId);
            }
        };
    }

    /**
     * Starts a repeating uncompressed burst whose frames feed the AGIF node. The capture physical
     * id is taken from the running physical id, or from the camera id when that is null, before
     * any argument check. The arguments and the session state are checked before the node is
     * prepared, so a bad call throws before anything is armed.
     */
    @Override
    public synchronized int startAgifBurstPictureRepeating(DynamicShotInfo dynamicShotInfo, Uri resultUri, int burstFps)
            throws CamAccessException {
        CLog.i(BEAUTY_PHOTO_TAG,
                "startAgifBurstPictureRepeating - %s burstFps %d runningPhysicalId %s DFovStreamType %s",
                dynamicShotInfo, burstFps, mRunningPhysicalId, mDFovStreamType);

        CamCapability capability = mCamDevice.getCamCapability();
        mCapturePhysicalId = Integer.parseInt(Optional.ofNullable(mRunningPhysicalId)
                .orElse(capability.getCameraId()));

        ConditionChecker.checkPositive(burstFps, "burstFps");
        ConditionChecker.checkNotNull(dynamicShotInfo, "dynamicShotInfo");
        ConditionChecker.checkNotNull(resultUri, "resultUri");
        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);

        // The AGIF node is prepared for at most 1000 / burstFps frames, using integer division. At
        // 10 fps that is 100 frames, at 15 fps it is 66, and any rate above 1000 yields 0.
        final int burstMaxCaptureCount = 1000 / burstFps;
        // A false return from prepareTakePicture is treated as a capture already in progress, and
        // no request is submitted.
        if (!mAgifNode.prepareTakePicture(resultUri, burstMaxCaptureCount)) {
            throw new InvalidOperationException("Agif is capturing");
        }

        CamDeviceRequestOptions.Builder optionBuilder = CamDeviceRequestOptions.createRequestOptions();
        optionBuilder.put(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
        optionBuilder.put(SemCaptureRequest.CONTROL_BURST_SHOT_FPS, burstFps);
        optionBuilder.put(SemCaptureRequest.CONTROL_CAPTURE_HINT, 2);
        if (capability.getSamsungFeatureDynamicShotInfoAvailable()) {
            optionBuilder.put(SemCaptureRequest.CONTROL_CAPTURE_PHYSICAL_ID, mCapturePhysicalId);
        }
        // Requests the preview target together with the uncompressed picture stream, whose frames
        // the AGIF node consumes. No thumbnail is requested, because the AGIF thumbnail comes from
        // mAgifNodeCallback.
        optionBuilder.setPreview(true);
        optionBuilder.setPictureRequestOption(getPicType(PictureDataInfo.PicFormat.UN_COMP),
                PictureDataInfo.PicFormat.UN_COMP, true);

        // The mode is recorded only after the request is submitted and its sequence id is known.
        // The burst callbacks look the id up to decide where frames and events go.
        int sequenceId = super.startBurstPictureRepeatingInternal(optionBuilder.build());
        mBurstSequenceIdMap.put(sequenceId, BURST_MODE.AGIF);
        return sequenceId;
    }

    /**
     * Starts a repeating compressed burst that is delivered to the burst picture callback. It
     * differs from the animated path in its capture hint value, 1 instead of 2, in the compressed
     * picture format and the optional thumbnail, and in needing no result URI and no AGIF node
     * preparation.
     */
    @Override
    public synchronized int startBurstPictureRepeating(DynamicShotInfo dynamicShotInfo, int burstFps)
            throws CamAccessException {
        CLog.i(BEAUTY_PHOTO_TAG, "startBurstPictureRepeating - %s burstFps %d runningPhysicalId %s DFovStreamType %s",
                dynamicShotInfo, burstFps, mRunningPhysicalId, mDFovStreamType);

        CamCapability capability = mCamDevice.getCamCapability();
        mCapturePhysicalId = Integer.parseInt(Optional.ofNullable(mRunningPhysicalId)
                .orElse(capability.getCameraId()));

        ConditionChecker.checkPositive(burstFps, "burstFps");
        ConditionChecker.checkNotNull(dynamicShotInfo, "dynamicShotInfo");
        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);

        CamDeviceRequestOptions.Builder optionBuilder = CamDeviceRequestOptions.createRequestOptions();
        optionBuilder.put(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
        optionBuilder.put(SemCaptureRequest.CONTROL_BURST_SHOT_FPS, burstFps);
        optionBuilder.put(SemCaptureRequest.CONTROL_CAPTURE_HINT, 1);
        if (capability.getSamsungFeatureDynamicShotInfoAvailable()) {
            optionBuilder.put(SemCaptureRequest.CONTROL_CAPTURE_PHYSICAL_ID, mCapturePhysicalId);
        }
        optionBuilder.setPreview(true);
        optionBuilder.setPictureRequestOption(getPicType(PictureDataInfo.PicFormat.COMP),
                PictureDataInfo.PicFormat.COMP, true);
        // A thumbnail stream is requested only when a thumbnail size is configured. If no
        // thumbnail arrives, onBurstPictureTaken makes one from the JPEG with sendJpegThumbnail.
        optionBuilder.setThumbnail(mThumbnailCbImageSize != null);

        int sequenceId = super.startBurstPictureRepeatingInternal(optionBuilder.build());
        mBurstSequenceIdMap.put(sequenceId, BURST_MODE.NORMAL);
        return sequenceId;
    }

    /**
     * The session state is checked first, so on a disconnected session neither the AGIF node nor
     * the burst request is stopped. Otherwise the AGIF node is stopped before the repeating burst
     * request.
     */
    @Override
    public synchronized int stopAgifBurstPictureRepeating() throws CamAccessException {
        CLog.i(BEAUTY_PHOTO_TAG, "stopAgifBurstPictureRepeating");

        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);
        mAgifNode.stopPicture();
        return super.stopBurstPictureRepeatingInternal();
    }

    /**
     * Only the burst request is stopped here. The sequence id entry stays in the map until the
     * device reports the request removed.
     */
    @Override
    public synchronized int stopBurstPictureRepeating() throws CamAccessException {
        CLog.v(BEAUTY_PHOTO_TAG, "stopBurstPictureRepeating");

        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);
        return super.stopBurstPictureRepeatingInternal();
    }

    /**
     * Forwards AGIF node events. The thumbnail goes to the thumbnail callback as a JPEG at the
     * AGIF size, while completion and progress go to the AGIF event callback only when one is
     * registered.
     */
    private final AgifNode.NodeCallback mAgifNodeCallback = new AgifNode.NodeCallback() {
        @Override
        public void onThumbnail(ByteBuffer agifThumbnail, Size agifSize) {
            CallbackHelper.ThumbnailCallbackHelper.onThumbnailTaken(BEAUTY_PHOTO_TAG, mThumbnailCallback,
                    agifThumbnail, ImageFormat.JPEG, agifSize, mCamDevice);
        }

        @Override
        public void onComplete(Uri resultUri, Size agifSize) {
            Optional.ofNullable(mMakerCallbackManager.getAgifEventCallback()).ifPresent(callback ->
                    callback.onCaptureResult(resultUri, agifSize, mCamDevice));
        }

        // Reports the node's current capture count rather than the progressCount argument.
        @Override
        public void onProgress(int progressCount) {
            Optional.ofNullable(mMakerCallbackManager.getAgifEventCallback()).ifPresent(callback ->
                    callback.onProgress(mAgifNode.getCurrentCaptureCount(), mCamDevice));
        }
    };

    /**
     * Forwards beauty node events. Errors become picture errors with reason 0, and relight data
     * and software face detection go to their event callbacks.
     */
    private final BeautyNodeBase.NodeCallback mBeautyNodeCallback = new BeautyNodeBase.NodeCallback() {
        @Override
        public void onError() {
            CallbackHelper.PictureCallbackHelper.onError(BEAUTY_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
        }

        @Override
        public void onRelightData(RelightTransformData[] relightTransformData) {
            // mCamDevice is read once into a local, so the null check and the callback use the
            // same reference even if the field changes meanwhile. The palm, face alignment, face
            // landmark, QR code and smart scan callbacks below follow the same pattern.
            CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                Optional.ofNullable(mMakerCallbackManager.getBeautyEventCallback()).ifPresent(callback ->
                        callback.onRelightData(relightTransformData, camDevice));
            }
        }

        @Override
        public void onSwFaceDetection(Face[] facesInfo) {
            CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                Optional.ofNullable(mMakerCallbackManager.getSwFaceDetectionEventCallback()).ifPresent(callback ->
                        callback.onSwFaceDetection(facesInfo, camDevice));
            }
        }

        // Only result kind 1 is handled. Its data is taken as an Integer brighten value, and null
        // is stored as 0. Any other kind is ignored, and a non-Integer payload for kind 1 throws
        // ClassCastException at the cast.
        @Override
        public void onPreviewProcessResult(int kind, Object data) {
            switch (kind) {
                case 1:
                    mBeautyPreviewBrighten = (int) Optional.ofNullable((Integer) data)
                            .orElse(0);
                    break;
            }
        }
    };

    /**
     * Sends each palm rectangle with its timestamp to the palm detection event callback, if one is
     * registered and a device is present.
     */
    private final DmcPalmNode.NodeCallback mPalmNodeCallback = new DmcPalmNode.NodeCallback() {
        @Override
        public void onPalmRect(Long timeStamp, Rect outRect) {
            CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                Optional.ofNullable(mMakerCallbackManager.getPalmDetectionEventCallback()).ifPresent(callback ->
                        callback.onPalmDetection(timeStamp, outRect, camDevice));
            }
        }
    };

    private final FaceAlignmentNodeBase.NodeCallback mFaceAlignmentNodeCallback
            = new FaceAlignmentNodeBase.NodeCallback() {

        @Override
        public void onFaceAlignmentData(byte[] faceAlignmentResult) {
            CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                Optional.ofNullable(mMakerCallbackManager.getFaceAlignmentEventCallback()).ifPresent(callback ->
                        callback.onFaceAlignmentData(faceAlignmentResult, camDevice));
            }
        }
    };

    private final FaceLandmarkNodeBase.NodeCallback mFaceLandmarkNodeCallback
            = new FaceLandmarkNodeBase.NodeCallback() {

        @Override
        public void onFaceLandmarkData(byte[] faceLandmarkResult) {
            CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                Optional.ofNullable(mMakerCallbackManager.getFaceLandmarkEventCallback()).ifPresent(callback ->
                        callback.onFaceLandmarkData(faceLandmarkResult, camDevice));
            }
        }
    };

    /**
     * Forwards JPEG encoder events. Errors are reported to the picture callback with reason 0,
     * whatever the node's error code was.
     */
    private final JpegNodeBase.NodeCallback mJpegNodeCallback = new JpegNodeBase.NodeCallback() {

        @Override
        public void onError(int errorCode) {
            CallbackHelper.PictureCallbackHelper.onError(BEAUTY_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
        }

        // Wraps the encoder's thumbnail buffer as an image buffer with timestamp 0, no capture
        // result, and stride info built from the thumbnail width and height, then hands it to the
        // thumbnail callback.
        @Override
        public void onThumbnail(DirectBuffer thumbnailImg, int thumbnailFormat, Size thumbnailWxH) {
            CallbackHelper.ThumbnailCallbackHelper.onThumbnailTaken(BEAUTY_PHOTO_TAG, mThumbnailCallback,
                    ImageBuffer.wrap(thumbnailImg, new ImageInfo(thumbnailWxH, thumbnailFormat, 0L, null,
                            new ImageInfo.StrideInfo(thumbnailWxH,
                                    thumbnailWxH.getWidth(), thumbnailWxH.getHeight()))), mCamDevice);
        }

        // Scales encoder progress into the last part of the picture progress with integer
        // division. 0 maps to 90, 55 maps to 95 and 100 maps to 100.
        @Override
        public void onProgress(int progress) {
            CallbackHelper.PictureCallbackHelper.onProgress(BEAUTY_PHOTO_TAG, mPictureCallback,
                    progress / 10 + 90, mCamDevice);
        }
    };

    /**
     * Forwards QR code results, including the cropped image, and QR errors with their own error
     * code to the QR code detection event callback.
     */
    private final SaivQRCodeNode.NodeCallback mQRCodeCallback = new SaivQRCodeNode.NodeCallback() {
        @Override
        public void onQRCodeDetected(String qrData, int[] qrPosition, Bitmap imgCrop) {
            CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                Optional.ofNullable(mMakerCallbackManager.getQRCodeDetectionEventCallback()).ifPresent(callback ->
                        callback.onQRCodeDetected(qrData, qrPosition, imgCrop, camDevice));
            }
        }

        @Override
        public void onError(int errorCode) {
            CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                Optional.ofNullable(mMakerCallbackManager.getQRCodeDetectionEventCallback()).ifPresent(callback ->
                        callback.onError(errorCode, camDevice));
            }
        }
    };

    /**
     * Passes each detected scene and the engine result array to the scene detection event callback
     * when one is registered.
     */
    private final SceneDetectionNodeBase.NodeCallback mSceneDetectionCallback
            = new SceneDetectionNodeBase.NodeCallback() {
        @Override
        public void onDetectScene(int detectedScene, long[] engineResult) {
            Optional.ofNullable(mMakerCallbackManager.getSceneDetectionEventCallback()).ifPresent(callback ->
                    callback.onSceneDetectionEvent(detectedScene, engineResult, mCamDevice));
        }
    };

    private final SecEffectProcessorNode.NodeCallback mEffectProcessorNodeCallback
            = new SecEffectProcessorNode.NodeCallback() {
        @Override
        public void onError(int errorCode) {

        }
    };

    /**
     * Mirrors the JPEG node callbacks, with the same progress scaling, thumbnail wrapping and
     * reason 0 errors. Whichever of the two encoders is enabled reports through its own callback.
     */
    private final SecHeifNode.NodeCallback mHeifNodeCallback = new SecHeifNode.NodeCallback() {
        @Override
        public void onProgress(int progress) {
            CallbackHelper.PictureCallbackHelper.onProgress(BEAUTY_PHOTO_TAG, mPictureCallback,
                    progress / 10 + 90, mCamDevice);
        }

        @Override
        public void onThumbnail(DirectBuffer thumbnailImg, int thumbnailFormat, Size thumbnailWxH) {
            CallbackHelper.ThumbnailCallbackHelper.onThumbnailTaken(BEAUTY_PHOTO_TAG, mThumbnailCallback,
                    ImageBuffer.wrap(thumbnailImg, new ImageInfo(thumbnailWxH, thumbnailFormat, 0L, null,
                            new ImageInfo.StrideInfo(thumbnailWxH,
                                    thumbnailWxH.getWidth(), thumbnailWxH.getHeight()))), mCamDevice);
        }

        @Override
        public void onError(int errorCode) {
            CallbackHelper.PictureCallbackHelper.onError(BEAUTY_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
        }
    };

    private final SecSelfieCorrectionNode.NodeCallback mSelfieCorrectionNodeCallback
            = new SecSelfieCorrectionNode.NodeCallback() {
        @Override
        public void onError(int errorCode) {

        }
    };

    /**
     * A watermark failure is reported to the picture callback as an error with reason 0, as
     * beauty, JPEG and HEIF failures are.
     */
    private final WaterMarkNode.NodeCallback mWaterMarkCallback = new WaterMarkNode.NodeCallback() {
        @Override
        public void onError() {
            CallbackHelper.PictureCallbackHelper.onError(BEAUTY_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
        }
    };

    /**
     * Face restoration progress is not forwarded. An error is turned into an
     * InvalidOperationException thrown on whichever thread invokes this callback.
     */
    private final FaceRestorationNodeBase.NodeCallback mFaceRestorationNodeCallback =
            new FaceRestorationNodeBase.NodeCallback() {
                @Override
                public void onProgress(ExtraBundle extraInfo, int progress) {

                }

                @Override
                public void onError(ExtraBundle extraInfo) {
                    throw new InvalidOperationException(
                            "FaceRestorationNodeBase.NodeCallback mFaceRestorationNodeCallback throws Error");
                }
            };

    /**
     * Receives the final encoded picture from the HEIF node's output port, the last link of the
     * picture chain, and sends it with its extra bundle to the picture callback.
     */
    private final Node.OutputPort.PortDataCallback<ImageBuffer> mEncodeResultCallback =
            (imageBuffer, extraBundle) -> {
                CLog.v(BEAUTY_PHOTO_TAG, "onDataReceived : mEncodeJpeg " + imageBuffer);
                sendPictureData(BEAUTY_PHOTO_TAG, mPictureCallback, imageBuffer, extraBundle);
            };

    /**
     * Sends whether a shape was detected, with its corner coordinates, to the smart scan event
     * callback.
     */
    private final SmartScanNodeBase.NodeCallback mSmartScanCallback = new SmartScanNodeBase.NodeCallback() {

        @Override
        public void onSmartScanResult(boolean isDetectShape, float[] corners) {
            CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                Optional.ofNullable(mMakerCallbackManager.getSmartScanEventCallback()).ifPresent(callback ->
                        callback.onSmartScanResult(isDetectShape, corners, camDevice));
            }
        }
    };

    /**
     * Builds the three picture stream configs for the first picture callback: compressed,
     * uncompressed and raw. The uncompressed stream takes its size from the compressed size
     * config, so both share one size. Only the raw size config may be null here, and
     * prepareRawPicCbConfig sets or clears it.
     */
    @Override
    protected SessionConfig.PicCbConfigCollector createFirstPicCbConfig() {
        return new SessionConfig.PicCbConfigCollector(
                new SessionConfig.ImageCbConfig(mFirstCompPicCbImageFormat,
                        mFirstCompPicCbImgSizeConfig.getSize(), mFirstCompPicCbOption),
                new SessionConfig.ImageCbConfig(mFirstUnCompPicCbImageFormat,
                        mFirstCompPicCbImgSizeConfig.getSize(), mFirstUnCompPicCbOption),
                new SessionConfig.ImageCbConfig(mFirstRawPicCbImageFormat,
                        mFirstRawPicCbImgSizeConfig != null
                                ? mFirstRawPicCbImgSizeConfig.getSize() : null, mFirstRawPicCbOption));
    }

    /**
     * Same layout for the second picture callback. When the second compressed size config is null,
     * both the compressed and the uncompressed streams get a null size, and the raw stream is
     * sized separately.
     */
    @Override
    protected SessionConfig.PicCbConfigCollector createSecondPicCbConfig() {
        return new SessionConfig.PicCbConfigCollector(
                new SessionConfig.ImageCbConfig(mSecondCompPicCbImageFormat,
                        mSecondCompPicCbImgSizeConfig != null
                                ? mSecondCompPicCbImgSizeConfig.getSize() : null, mSecondCompPicCbOption),
                new SessionConfig.ImageCbConfig(mSecondUnCompPicCbImageFormat,
                        mSecondCompPicCbImgSizeConfig != null
                                ? mSecondCompPicCbImgSizeConfig.getSize() : null, mSecondUnCompPicCbOption),
                new SessionConfig.ImageCbConfig(mSecondRawPicCbImageFormat,
                        mSecondRawPicCbImgSizeConfig != null
                                ? mSecondRawPicCbImgSizeConfig.getSize() : null, mSecondRawPicCbOption));
    }

    /**
     * Same layout for the third picture callback, with the same null handling as the second.
     */
    @Override
    protected SessionConfig.PicCbConfigCollector createThirdPicCbConfig() {
        return new SessionConfig.PicCbConfigCollector(
                new SessionConfig.ImageCbConfig(mThirdCompPicCbImageFormat,
                        mThirdCompPicCbImgSizeConfig != null
                                ? mThirdCompPicCbImgSizeConfig.getSize() : null, mThirdCompPicCbOption),
                new SessionConfig.ImageCbConfig(mThirdUnCompPicCbImageFormat,
                        mThirdCompPicCbImgSizeConfig != null
                                ? mThirdCompPicCbImgSizeConfig.getSize() : null, mThirdUnCompPicCbOption),
                new SessionConfig.ImageCbConfig(mThirdRawPicCbImageFormat,
                        mThirdRawPicCbImgSizeConfig != null
                                ? mThirdRawPicCbImgSizeConfig.getSize() : null, mThirdRawPicCbOption));
    }

    @Override
    protected void prepareRawPicCbConfig(CamCapability camCapability, DeviceConfiguration deviceConfiguration) {
        // All raw configs and formats are reset first. So when neither feature below applies,
        // setRawPicCbConfig receives an empty list, and no raw setup from an earlier session
        // survives.
        mFirstRawPicCbImgSizeConfig = null;
        mSecondRawPicCbImgSizeConfig = null;
        mThirdRawPicCbImgSizeConfig = null;

        mFirstRawPicCbImageFormat = 0;
        mSecondRawPicCbImageFormat = 0;
        mThirdRawPicCbImageFormat = 0;

        List<CamCapabilityContainer.RawStreamConfig> rawStreamConfigs = new ArrayList<>();

        // Super night raw configs are chosen only when both the lite night selfie flag and the
        // super night flag are set. Otherwise the UDC raw configs are used if that feature is
        // available.
        if (camCapability.getSamsungFeatureSupportLiteNightInSelfieMode()
                && camCapability.getSamsungFeatureSuperNightPPPAvailable()) {
            rawStreamConfigs = camCapability.getSamsungScalerAvailableSuperNightRawStreamConfigs();
        } else if (camCapability.getSamsungFeatureUdcAvailable()) {
            rawStreamConfigs = camCapability.getSamsungScalerAvailableUdcRawStreamConfigs();
        }
        // Duplicate raw stream configs are removed before they are applied.
        rawStreamConfigs = StreamConfigUtils.getDistinctRawStreamConfigs(rawStreamConfigs);

        setRawPicCbConfig(camCapability, rawStreamConfigs);
    }

    /**
     * Submits a single capture whose stream type decides how onPictureTaken handles the result.
     * The session must be connected before the capability is read.
     */
    @Override
    public synchronized void takePicture(DynamicShotInfo dynamicShotInfo) throws CamAccessException {
        CLog.i(BEAUTY_PHOTO_TAG, "takePicture - dynamicShotInfo %s runningPhysicalId %s DFovStreamType %s",
                dynamicShotInfo, mRunningPhysicalId, mDFovStreamType);

        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);

        CamCapability camCapability = mCamDevice.getCamCapability();
        mCapturePhysicalId = Integer.parseInt(Optional.ofNullable(mRunningPhysicalId)
                .orElse(camCapability.getCameraId()));

        CamDeviceRequestOptions.Builder optionBuilder = CamDeviceRequestOptions.createRequestOptions();

        // Dynamic shot keys are set only when the capability reports dynamic shot info, and the
        // device info key also needs its own capability flag. Without dynamic shot support, no
        // preview target is set and the capture physical id computed above is not put into the
        // request.
        if (camCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
            optionBuilder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_HINT, dynamicShotInfo.getDsCondition());
            optionBuilder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_EXTRA_INFO, dynamicShotInfo.getDsExtraInfo());
            if (camCapability.getSamsungFeatureDynamicShotDeviceInfoAvailable()) {
                optionBuilder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_DEVICE_INFO,
                        dynamicShotInfo.getDsDeviceInfo());
            }
            optionBuilder.put(SemCaptureRequest.CONTROL_CAPTURE_PHYSICAL_ID, mCapturePhysicalId);
            // Whether the preview target is included follows a flag in the dynamic shot extra
            // info.
            optionBuilder.setPreview(PublicMetadata.getDsExtraInfoNeedPreviewTarget(dynamicShotInfo.getDsExtraInfo()));
        }

        // The compressed picture is requested only when no node needs the pixels. That means
        // picture beauty is not needed, an encode format is set (not -1), the effect processor,
        // selfie correction and watermark nodes are inactive, and smart scan is either inactive or
        // has detected no text. Any other case requests the uncompressed picture, which
        // onPictureTaken routes through the node chain; an active watermark alone forces that
        // path.
        if ((!mBeautyNode.needPictureBeauty() && mPictureEncodeFormat != -1
                && !mEffectProcessorNode.isActivated() && !mSelfieCorrectionNode.isActivated()
                && !mWaterMarkNode.isActivated())
                && (!mSmartScanNode.isActivated() || !mSmartScanNode.isTextDetected())) {
            optionBuilder.setPictureRequestOption(getPicType(PictureDataInfo.PicFormat.COMP),
                    PictureDataInfo.PicFormat.COMP, true);
            optionBuilder.setThumbnail(mThumbnailCbImageSize != null);
        } else {
            optionBuilder.setPictureRequestOption(getPicType(PictureDataInfo.PicFormat.UN_COMP),
                    PictureDataInfo.PicFormat.UN_COMP, true);
        }

        // Device failures are rethrown as InvalidOperationException, keeping the original
        // exception as the cause.
        try {
            mCamDevice.takePicture(optionBuilder.build());
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("takePicture fail", e);
        }
    }

    /**
     * Runs on each repeating capture result and pushes values from it into the nodes that use
     * them.
     */
    @Override
    protected void onPreviewResult(CaptureResult result, CamCapability capability) {
        if (mBeautyNode != null && mBeautyNode.isInitialized()) {
            Integer lightCondition = SemCaptureResult.get(result, SemCaptureResult.CONTROL_LIGHT_CONDITION);
            if (lightCondition != null) {
                // A light condition of 16 or more sets the LLS property. 16 and 20 set it true, 15
                // sets it false, and an absent key leaves it unchanged.
                mBeautyNode.setLLSProperty(16 <= lightCondition);
            }
            int[] iso = SemCaptureResult.get(result, SemCaptureResult.SENSOR_WDR_SENSITIVITY);
            if (iso != null) {
                // Only the first element of the sensitivity array is used as the ISO property.
                mBeautyNode.setIsoProperty(iso[0]);
            }
        }

        // A missing transient action counts as 0, which keeps the background chain active, and any
        // other value deactivates it. setActivate and the log run only when the state changes. So
        // for an active chain the values 0, 3, 3, 0 turn it off once and back on once.
        if (mBeautyBgNodeChainExecutor != null) {
            final int transientAction = Optional.ofNullable(
                    SemCaptureResult.get(result, SemCaptureResult.CONTROL_TRANSIENT_ACTION)).orElse(0);
            final boolean isActive = transientAction == 0;
            if (mBeautyBgNodeChainExecutor.isActivated() != isActive) {
                CLog.i(BEAUTY_PHOTO_TAG,
                        "beautyBgNodeChainExecutor activate %b", isActive);
                mBeautyBgNodeChainExecutor.setActivate(isActive);
            }
        }

        // The remaining nodes are updated only when they exist and are activated. Scene detection,
        // QR code and smart scan preview work is enabled only while no IPP capture is running.
        Optional.ofNullable(mIntelligentGuideNode)
                .filter(Node::isActivated)
                .ifPresent(node -> node.setLatestRepeatingCaptureResult(result));

        Optional.ofNullable(mSceneDetectionNode)
                .filter(Node::isActivated)
                .ifPresent(node -> node.onRepeatingCaptureResult(result, !mIsIPPCapturing));

        Optional.ofNullable(mSaivQRCodeNode)
                .filter(Node::isActivated)
                .ifPresent(node -> node.enablePreviewDetection(!mIsIPPCapturing));

        Optional.ofNullable(mFaceLandmarkNode)
                .filter(Node::isActivated)
                .ifPresent(node -> node.setLatestRepeatingCaptureResult(result));

        Optional.ofNullable(mSmartScanNode)
                .filter(Node::isActivated)
                .ifPresent(node -> node.enablePreviewScan(!mIsIPPCapturing));
    }

    @Override
    protected void initializeSequence(ProcessRequest.Sequence sequence) {
        super.initializeSequence(sequence);

        // Stores the latest preview brighten value from the beauty node in each sequence, or 0 if
        // none has been reported yet.
        sequence.set(ExtraBundle.BEAUTY_CONTROL_PREVIEW_BRIGHTEN, mBeautyPreviewBrighten);

        // The watermark bitmap is added only when the watermark node is active and has an image.
        // The value stored is a bitmap made from the image with Bitmap.createBitmap, not the
        // node's own field.
        if (mWaterMarkNode.isActivated() && mWaterMarkNode.getWaterMarkImage() != null) {
            sequence.set(ExtraBundle.WATERMARK_DATA_BITMAP,
                    Bitmap.createBitmap(mWaterMarkNode.getWaterMarkImage()));
        }

        // Only post-process sequences with the filter effect extra info bit set ask the JPEG stage
        // to keep the original image.
        if (sequence.getProcessType() == ProcessRequest.ProcessType.POST_PROCESS
                && (sequence.getExtraInfo() & PublicMetadata.CONTROL_DS_EXTRA_INFO_MODE_FILTER_EFFECT) != 0) {
            sequence.set(ExtraBundle.JPEG_INFO_NEED_KEEP_ORIGIN_IMAGE, true);
        }

        // For UDC raw dynamic shot modes, the sensor capture EV of the latest repeating result is
        // added to the sequence. When that key is absent, nothing is stored.
        if (PublicMetadata.isUdcRawDsMode(sequence.getMode())) {
            Optional<Integer> sensorCaptureEv = Optional.ofNullable(
                    SemCaptureResult.get(mLatestRepeatingCaptureResult.get(), SemCaptureResult.SENSOR_CAPTURE_EV));

            sensorCaptureEv.ifPresent(integer ->
                    sequence.set(ExtraBundle.CONTROL_PREVIEW_SENSOR_CAPTURE_EV, integer));
        }
    }

    /**
     * Built once and cached in the field, so later calls return the same map. The base class map
     * is extended, so keys put here replace base entries with the same key. Each callable reads
     * the node field when it is called, not when the map is built, so it sees nodes that
     * initializeMaker creates later.
     */
    @Override
    protected HashMap<MakerPrivateKey<?>, Callable<Object>> getPrivateSettingExecutionMapToGet() {
        if (mPrivateSettingExecutionMapToGet == null) {
            mPrivateSettingExecutionMapToGet = super.getPrivateSettingExecutionMapToGet();

            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.BEAUTY_BRIGHTEN_LEVEL,
                    () -> mBeautyNode.getSkinBrightLevel());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.BEAUTY_EFFECT_IGNORE,
                    () -> mBeautyNode.getBeautyEffectIgnore());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.BEAUTY_EYE_ENLARGE_LEVEL,
                    () -> mBeautyNode.getEyeEnlargementLevel());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.BEAUTY_FACE_COLOR_LEVEL,
                    () -> mBeautyNode.getFaceColorLevel());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.BEAUTY_FACE_RETOUCH_LEVEL,
                    () -> mBeautyNode.getBeautyFaceRetouchLevel());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.BEAUTY_RELIGHT_DIRECTION,
                    () -> mBeautyNode.getRelightDirection());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.BEAUTY_RELIGHT_LEVEL,
                    () -> mBeautyNode.getRelightLevel());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.BEAUTY_RESHAPE_AUTO_SUPPORT,
                    () -> mBeautyNode.getReshapeAutoSupport());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.BEAUTY_RESHAPE_CHEEK_LEVEL,
                    () -> mBeautyNode.getReshapeCheekLevel());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.BEAUTY_RESHAPE_CHIN_LEVEL,
                    () -> mBeautyNode.getReshapeChinLevel());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.BEAUTY_RESHAPE_EYE_LEVEL,
                    () -> mBeautyNode.getReshapeEyeLevel());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.BEAUTY_RESHAPE_LIP_LEVEL,
                    () -> mBeautyNode.getReshapeLipLevel());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.BEAUTY_RESHAPE_NOSE_LEVEL,
                    () -> mBeautyNode.getReshapeNoseLevel());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.BEAUTY_SELFIE_TONE_MODE,
                    () -> mBeautyNode.getSelfieToneMode());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.BEAUTY_SLIM_FACE_LEVEL,
                    () -> mBeautyNode.getSlimFaceLevel());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.BEAUTY_SMOOTHNESS_LEVEL,
                    () -> mBeautyNode.getBeautySmoothnessLevel());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.DEVICE_ORIENTATION,
                    () -> mBeautyNode.getDeviceOrientation());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.ENABLE_BEAUTY_BYPASS,
                    () -> mBeautyNode.getBeautyBypass());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.ENABLE_BEAUTY_STR,
                    () -> mBeautyNode.getBeautyStrEnable());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.ENABLE_CROPPED_QR_IMG_CB,
                    () -> mSaivQRCodeNode.getCroppedQRImgCbEnable());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.ENABLE_FACE_ALIGNMENT,
                    () -> mFaceAlignmentNode.isActivated());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.ENABLE_FACE_LANDMARK,
                    () -> mFaceLandmarkNode.isActivated());
            // Reads the state from the same node that enableFaceShapeCorrection switches, chosen
            // by NodeFeature.ENABLE_SELFIE_CORRECTION.
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.ENABLE_FACE_SHAPE_CORRECTION,
                    () -> NodeFeature.ENABLE_SELFIE_CORRECTION
                            ? mSelfieCorrectionNode.isActivated() : mEffectProcessorNode.isActivated());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.ENABLE_PALM_DETECTION,
                    () -> mDmcPalmNode.isActivated());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.ENABLE_QR_CODE_DETECTION,
                    () -> mSaivQRCodeNode.isActivated());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.ENABLE_RELIGHT_BEAUTY,
                    () -> mBeautyNode.getRelightEnabled());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.ENABLE_SMART_BEAUTY,
                    () -> mBeautyNode.getSmartBeautyEnable());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.ENABLE_SW_FACE_DETECTION,
                    () -> mBeautyNode.getFaceDetectionEnable());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.ENABLE_WATERMARK,
                    () -> mWaterMarkNode.isActivated());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.FACE_ALIGNMENT_TYPE,
                    () -> mFaceAlignmentNode.getFaceAlignmentType());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.FACE_LANDMARK_MODE,
                    () -> mFaceLandmarkNode.getFaceLandmarkMode());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.FACE_LANDMARK_TYPE,
                    () -> mFaceLandmarkNode.getFaceLandmarkType());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.PALM_DETECTION_INTERVAL,
                    () -> mDmcPalmNode.getInterval());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.PALM_DETECTION_MODE,
                    () -> mDmcPalmNode.getMode());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.QR_CODE_DETECTION_INTERVAL,
                    () -> mSaivQRCodeNode.getInterval());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.QR_CODE_DETECTION_MODE,
                    () -> mSaivQRCodeNode.getQRDetectionMode());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.SCENE_DETECTION_MODE,
                    () -> mSceneDetectionNode.getSceneDetectMode());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.SMART_BEAUTY_LEVEL,
                    () -> mBeautyNode.getSmartBeautyLevel());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.SUPPORTED_SCENE_MODE,
                    () -> mSceneDetectionNode.getSupportedSceneMode());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.WATERMARK_IMAGE,
                    () -> mWaterMarkNode.getWaterMarkImage());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.WATERMARK_PADDING_POSITION,
                    () -> mWaterMarkNode.getPaddingPosition());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.SMART_SCAN_CORNER,
                    () -> mSmartScanNode.getCorners());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.SMART_SCAN_INTERVAL,
                    () -> mSmartScanNode.getInterval());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.LABS_CAPTURE_MODE,
                    () -> mLabsCaptureMode);
        }
        return mPrivateSettingExecutionMapToGet;
    }

    /**
     * Built once and cached, like the getter map. Each consumer casts the value to the type its
     * node expects, so a value of another type throws ClassCastException, and a null for a Boolean
     * or Integer key throws on unboxing.
     */
    @Override
    protected HashMap<MakerPrivateKey<?>, Consumer<Object>> getPrivateSettingExecutionMapToSet() {
        if (mPrivateSettingExecutionMapToSet == null) {
            mPrivateSettingExecutionMapToSet = super.getPrivateSettingExecutionMapToSet();
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.BEAUTY_BRIGHTEN_LEVEL,
                    value -> mBeautyNode.setSkinBrightLevel((Integer) value));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.BEAUTY_EFFECT_IGNORE,
                    value -> mBeautyNode.setBeautyEffectIgnore((Boolean) value));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.BEAUTY_EYE_ENLARGE_LEVEL,
                    value -> mBeautyNode.setEyeEnlargementLevel((Integer) value));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.BEAUTY_FACE_COLOR_LEVEL,
                    value -> mBeautyNode.setFaceColorLevel((Integer) value));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.BEAUTY_FACE_RETOUCH_LEVEL,
                    value -> mBeautyNode.setBeautyFaceRetouchLevel((Integer) value));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.BEAUTY_RELIGHT_DIRECTION,
                    value -> mBeautyNode.setRelightDirection((Point) value));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.BEAUTY_RELIGHT_LEVEL,
                    value -> mBeautyNode.setRelightLevel((Integer) value));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.BEAUTY_RESHAPE_AUTO_SUPPORT,
                    value -> mBeautyNode.setReshapeAutoSupport((Integer) value));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.BEAUTY_RESHAPE_CHEEK_LEVEL,
                    value -> mBeautyNode.setReshapeCheekLevel((Integer) value));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.BEAUTY_RESHAPE_CHIN_LEVEL,
                    value -> mBeautyNode.setReshapeChinLevel((Integer) value));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.BEAUTY_RESHAPE_EYE_LEVEL,
                    value -> mBeautyNode.setReshapeEyeLevel((Integer) value));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.BEAUTY_RESHAPE_LIP_LEVEL,
                    value -> mBeautyNode.setReshapeLipLevel((Integer) value));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.BEAUTY_RESHAPE_NOSE_LEVEL,
                    value -> mBeautyNode.setReshapeNoseLevel((Integer) value));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.BEAUTY_SLIM_FACE_LEVEL,
                    value -> mBeautyNode.setSlimFaceLevel((Integer) value));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.BEAUTY_SMOOTHNESS_LEVEL,
                    value -> mBeautyNode.setBeautySmoothnessLevel((Integer) value));
            // Device orientation is sent to six nodes through setDeviceOrientation, not only to
            // the beauty node that the getter map reads it back from.
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.DEVICE_ORIENTATION,
                    value -> setDeviceOrientation((Integer) value));
            // The key disables updating, so the flag is inverted: true stops preview frame
            // production and false restarts it.
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.DISABLE_PREVIEW_SURFACE_UPDATING,
                    value -> enableProducePreviewFrame(!(Boolean) value));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.ENABLE_BEAUTY_BYPASS,
                    value -> mBeautyNode.setBeautyBypass((Boolean) value));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.ENABLE_BEAUTY_STR,
                    value -> mBeautyNode.setBeautyStrEnable((Boolean) value));
            // Enabling face landmark, QR code, watermark or face alignment re-initializes the
            // node, with the given flag as the first initialize argument, instead of calling a
            // setter.
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.ENABLE_FACE_LANDMARK,
                    value -> mFaceLandmarkNode.initializeNode((Boolean) value, false));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.ENABLE_QR_CODE_DETECTION,
                    value -> mSaivQRCodeNode.initializeNode((Boolean) value, false));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.ENABLE_RELIGHT_BEAUTY,
                    value -> mBeautyNode.setRelightEnabled((Boolean) value));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.ENABLE_SMART_BEAUTY,
                    value -> mBeautyNode.setSmartBeautyEnable((Boolean) value));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.ENABLE_SW_FACE_DETECTION,
                    value -> mBeautyNode.setFaceDetectionEnable((Boolean) value));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.ENABLE_WATERMARK,
                    value -> mWaterMarkNode.initializeNode((Boolean) value, false));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.BEAUTY_SELFIE_TONE_MODE,
                    value -> mBeautyNode.setSelfieToneMode((Integer) value));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.ENABLE_FACE_ALIGNMENT,
                    value -> mFaceAlignmentNode.initializeNode((Boolean) value, false));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.ENABLE_FACE_SHAPE_CORRECTION,
                    value -> enableFaceShapeCorrection((Boolean) value));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.FACE_ALIGNMENT_TYPE,
                    value -> mFaceAlignmentNode.setFaceAlignmentType((Integer) value));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.FACE_LANDMARK_TYPE,
                    value -> mFaceLandmarkNode.setFaceLandmarkType((Integer) value));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.FACE_LANDMARK_MODE,
                    value -> mFaceLandmarkNode.setFaceLandmarkMode((Integer) value));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.ENABLE_CROPPED_QR_IMG_CB,
                    value -> mSaivQRCodeNode.setCroppedQRImgCbEnable((Boolean) value));
            // true selects MODE_ACTIVE and false selects MODE_OFF.
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.ENABLE_PALM_DETECTION,
                    value -> mDmcPalmNode.setMode((Boolean) value ? PalmNodeMeta.MODE_ACTIVE : PalmNodeMeta.MODE_OFF));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.PALM_DETECTION_INTERVAL,
                    value -> mDmcPalmNode.setInterval((Long) value));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.QR_CODE_DETECTION_INTERVAL,
                    value -> mSaivQRCodeNode.setInterval((Long) value));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.QR_CODE_DETECTION_MODE,
                    value -> mSaivQRCodeNode.setQRDetectionMode((Integer) value));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.SCENE_DETECTION_MODE,
                    value -> mSceneDetectionNode.setSceneDetectMode((Integer) value));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.SMART_BEAUTY_LEVEL,
                    value -> mBeautyNode.setSmartBeautyLevel((Integer) value));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.WATERMARK_IMAGE,
                    value -> mWaterMarkNode.setWaterMarkImage((Bitmap) value));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.WATERMARK_PADDING_POSITION,
                    value -> mWaterMarkNode.setPaddingPosition((Point) value));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.SMART_SCAN_CORNER,
                    value -> mSmartScanNode.setCorners((float[]) value));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.SMART_SCAN_INTERVAL,
                    value -> mSmartScanNode.setInterval((Long) value));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.LABS_CAPTURE_MODE,
                    value -> setLabsCaptureMode((PrivateMetadata.LabsCaptureMode) value));
        }
        return mPrivateSettingExecutionMapToSet;
    }

    /**
     * Maps keys to the repeating mode manager's keys. It is built once and cached like the other
     * maps, and Boolean keys pass their value straight through.
     */
    @Override
    protected HashMap<MakerPrivateKey<?>, MakerBase.ApplyRepeatingKeyExecutor<Object, Integer>>
    getApplyRepeatingKeyExecutionMap() {
        if (mApplyRepeatingKeyExecutionMap == null) {
            mApplyRepeatingKeyExecutionMap = super.getApplyRepeatingKeyExecutionMap();
            mApplyRepeatingKeyExecutionMap.put(MakerPrivateKey.ENABLE_FACE_ALIGNMENT,
                    value -> applyRepeatingKey(PhotoMakerRepeatingModeManager.REPEATING_KEY_FACE_ALIGNMENT,
                            (Boolean) value));
            mApplyRepeatingKeyExecutionMap.put(MakerPrivateKey.ENABLE_FACE_LANDMARK,
                    value -> applyRepeatingKey(PhotoMakerRepeatingModeManager.REPEATING_KEY_FACE_LANDMARK,
                            (Boolean) value));
            mApplyRepeatingKeyExecutionMap.put(MakerPrivateKey.ENABLE_QR_CODE_DETECTION,
                    value -> applyRepeatingKey(PhotoMakerRepeatingModeManager.REPEATING_KEY_QR_CODE_DETECTION,
                            (Boolean) value));
            mApplyRepeatingKeyExecutionMap.put(MakerPrivateKey.ENABLE_PALM_DETECTION,
                    value -> applyRepeatingKey(PhotoMakerRepeatingModeManager.REPEATING_KEY_PALM_DETECTION,
                            (Boolean) value));
            mApplyRepeatingKeyExecutionMap.put(MakerPrivateKey.ENABLE_RELIGHT_BEAUTY,
                    value -> applyRepeatingKey(PhotoMakerRepeatingModeManager.REPEATING_KEY_RELIGHT_BEAUTY,
                            (Boolean) value));
            mApplyRepeatingKeyExecutionMap.put(MakerPrivateKey.ENABLE_SW_FACE_DETECTION,
                    value -> applyRepeatingKey(PhotoMakerRepeatingModeManager.REPEATING_KEY_SW_FACE_DETECTION,
                            (Boolean) value));
            // The palm detection mode is applied to the palm node first, and the value that
            // setMode returns decides whether the palm detection repeating key is enabled.
            mApplyRepeatingKeyExecutionMap.put(MakerPrivateKey.PALM_DETECTION_MODE,
                    value -> applyRepeatingKey(PhotoMakerRepeatingModeManager.REPEATING_KEY_PALM_DETECTION,
                            mDmcPalmNode.setMode((Integer) value)));
            // Any scene detection mode above 0 enables its repeating key: 0 disables it and 3
            // enables it.
            mApplyRepeatingKeyExecutionMap.put(MakerPrivateKey.SCENE_DETECTION_MODE,
                    value -> applyRepeatingKey(PhotoMakerRepeatingModeManager.REPEATING_KEY_SCENE_DETECTION,
                            (Integer) value > 0));
            // The labs repeating key is enabled for any mode value above 0, so mode 2 enables it
            // and 0 disables it.
            mApplyRepeatingKeyExecutionMap.put(MakerPrivateKey.LABS_CAPTURE_MODE,
                    value -> applyRepeatingKey(PhotoMakerRepeatingModeManager.REPEATING_KEY_LABS_CAPTURE_MODE,
                            ((PrivateMetadata.LabsCaptureMode) value).getValue() > 0));
        }
        return mApplyRepeatingKeyExecutionMap;
    }

    /**
     * Forwards the orientation to the beauty, palm, face alignment, face landmark, intelligent
     * guide and scene detection nodes. The other nodes in the picture chain are not told.
     */
    private void setDeviceOrientation(int deviceOrientation) {
        mBeautyNode.setDeviceOrientation(deviceOrientation);
        mDmcPalmNode.setDeviceOrientation(deviceOrientation);
        mFaceAlignmentNode.setDeviceOrientation(deviceOrientation);
        mFaceLandmarkNode.setDeviceOrientation(deviceOrientation);
        mIntelligentGuideNode.setDeviceOrientation(deviceOrientation);
        mSceneDetectionNode.setDeviceOrientation(deviceOrientation);
    }

    /**
     * Accepts only 0 and 2. A value equal to the current mode returns before any node call. 2
     * initializes the smart scan node, 0 deinitializes it if it is initialized, and any other
     * value is logged and leaves mLabsCaptureMode unchanged. For example, starting from 0, a
     * request for 1 logs an error and stays 0, and a later request for 2 initializes smart scan
     * and stores 2.
     */
    private void setLabsCaptureMode(PrivateMetadata.LabsCaptureMode value) {
        int setValue = value.getValue();
        if (setValue == mLabsCaptureMode) {
            return;
        }
        CLog.w(BEAUTY_PHOTO_TAG, "LABS_CAPTURE_MODE : " + setValue);
        switch (setValue) {
            case 2:
                mSmartScanNode.initialize(true);
                break;
            case 0:
                if (mSmartScanNode.isInitialized())  {
                    mSmartScanNode.deinitialize();
                }
                break;
            default:
                CLog.e(BEAUTY_PHOTO_TAG, "setLabsCaptureMode - unsupported labsCaptureMode %d", setValue);
                return;
        }
        mLabsCaptureMode = setValue;
    }

    /**
     * NodeFeature.ENABLE_SELFIE_CORRECTION picks which node does face shape correction: the selfie
     * correction node when it is set, the effect processor otherwise. Enabling initializes the
     * chosen node and disabling deinitializes it, and the other node is left untouched.
     */
    private void enableFaceShapeCorrection(boolean enable) {
        if (NodeFeature.ENABLE_SELFIE_CORRECTION) {
            if (enable) {
                mSelfieCorrectionNode.initialize(true);
            } else {
                mSelfieCorrectionNode.deinitialize();
            }
        } else {
            if (enable) {
                mEffectProcessorNode.initialize(true);
                // The face shape correction effect mode is applied each time the effect processor
                // is enabled here.
                mEffectProcessorNode.setEffectMode(SecEffectProcessorNode.EFFECT_MODE_FACE_SHAPE_CORRECTION);
            } else {
                mEffectProcessorNode.deinitialize();
            }
        }
    }

    @Override
    protected int getDsExtraInfo(CaptureResult captureResult) {
        // Starts from the base class flags and only ORs in the extra post-process bit, so bits set
        // by the base are kept.
        int dsExtraInfo = super.getDsExtraInfo(captureResult);

        // Adds the extra post-process flag only when extra post-processing is needed and the
        // overheat check at low power mode L5 does not trip.
        if (isExtraPostProcessCondition() && !checkOverHeatCondition(PublicMetadata.CONTROL_OVER_HEAT_HINT_LOW_POWER_MODE_L5)) {
            dsExtraInfo |= PublicMetadata.CONTROL_DS_EXTRA_INFO_MODE_EXTRA_POST_PROCESS;
        }

        return dsExtraInfo;
    }

    /**
     * True when picture beauty is needed or when any of the effect processor, selfie correction,
     * watermark or HEIF nodes is active. The checks run in order and the first match returns. The
     * null checks make it return false before initializeMaker creates the nodes and after
     * releaseMaker clears them.
     */
    protected boolean isExtraPostProcessCondition() {
        if (mBeautyNode != null && mBeautyNode.needPictureBeauty()) {
            return true;
        }

        if (mEffectProcessorNode != null && mEffectProcessorNode.isActivated()) {
            return true;
        }

        if (mSelfieCorrectionNode != null && mSelfieCorrectionNode.isActivated()) {
            return true;
        }

        if (mWaterMarkNode != null && mWaterMarkNode.isActivated()) {
            return true;
        }

        if (mHeifNode != null && mHeifNode.isActivated()) {
            return true;
        }

        return false;
    }

    /**
     * Creates every node and wires the picture and preview chains. The preview lock is taken
     * before the picture lock, the same order releaseMaker uses, so callbacks on either path wait
     * until the nodes they use exist.
     */
    @Override
    protected void initializeMaker() {
        super.initializeMaker();

        CLog.i(BEAUTY_PHOTO_TAG, "initializeMaker E");
        mPreviewProcessLock.lock();
        try {
            mPictureProcessLock.lock();
            CamCapability camCapability = mCamDevice.getCamCapability();
            try {
                mBeautyNode = NodeFactory.create(BeautyNodeBase.class,
                        new BeautyNodeBase.BeautyInitParam(mMainPreviewCbSize, camCapability), mBeautyNodeCallback);
                mBeautyNode.initialize(true, true);

                mSmartScanNode = NodeFactory.create(SmartScanNodeBase.class,
                        mMainPreviewCbSize, mSmartScanCallback);
                mEffectProcessorNode = new SecEffectProcessorNode(camCapability,
                        mEffectProcessorNodeCallback, mContext);
                mSelfieCorrectionNode = new SecSelfieCorrectionNode(camCapability,
                        mSelfieCorrectionNodeCallback, mContext);
                mFaceAlignmentNode = NodeFactory.create(FaceAlignmentNodeBase.class,
                        new FaceAlignmentNodeBase.FaceAlignmentInitParam(mMainPreviewCbSize, camCapability),
                        mFaceAlignmentNodeCallback);
                mFaceLandmarkNode = NodeFactory.create(FaceLandmarkNodeBase.class,
                        new FaceLandmarkNodeBase.FaceLandmarkInitParam(mMainPreviewCbSize, camCapability),
                        mFaceLandmarkNodeCallback);
                mWaterMarkNode = new WaterMarkNode(
                        new WaterMarkNode.WaterMarkInitParam(camCapability), mWaterMarkCallback);
                mJpegNode = NodeFactory.create(JpegNodeBase.class, mJpegNodeCallback);
                mHeifNode = new SecHeifNode(camCapability, mHeifNodeCallback);

                mFaceRestorationNode = NodeFactory.create(FaceRestorationNodeBase.class, camCapability,
                        mFaceRestorationNodeCallback);
                try {
                    mFaceRestorationNode.initialize(false, true);
                } catch (IllegalStateException ignore) {
                    // Face restoration is optional; an initialization failure is ignored.
                }

                // A mPictureEncodeFormat of -1 passes true as the first initialize flag to the
                // HEIF node and false to the JPEG node, and any other value does the reverse. Both
                // nodes stay in the chain, which runs JPEG into HEIF.
                if (mPictureEncodeFormat == -1) {
                    mJpegNode.initialize(false, true);
                    mHeifNode.initialize(true, true);
                } else {
                    mJpegNode.initialize(true, true);
                    mHeifNode.initialize(false, true);
                }

                // The AGIF frame size is the size nearest to the first compressed picture size
                // with its width fixed at 640, and the AGIF frame rate is fixed at 30.
                Size agifOutputSize = ImageUtils.getNearestSizeWithFixedWidth(mFirstCompPicCbImgSizeConfig.getSize(), 640);
                int agifFrameRate = 30;
                mAgifNode = new AgifNode(agifOutputSize, agifFrameRate, mAgifNodeCallback, mContext);
                mAgifNode.initialize(true);

                // Set Node port
                Node.connectPort(mFaceRestorationNode.OUTPUTPORT_PICTURE, mBeautyNode.INPUTPORT_PICTURE);
                // Smart scan sits in the picture chain between selfie correction and watermark. It
                // is also added to the background preview chain below, so one node instance serves
                // both paths.
                Node.connectPort(mBeautyNode.OUTPUTPORT_PICTURE, mEffectProcessorNode.INPUTPORT_PICTURE);
                Node.connectPort(mEffectProcessorNode.OUTPUTPORT_PICTURE, mSelfieCorrectionNode.INPUTPORT_PICTURE);
                Node.connectPort(mSelfieCorrectionNode.OUTPUTPORT_PICTURE, mSmartScanNode.INPUTPORT_PICTURE);
                Node.connectPort(mSmartScanNode.OUTPUTPORT_PICTURE, mWaterMarkNode.INPUTPORT_PICTURE);
                Node.connectPort(mWaterMarkNode.OUTPUTPORT_PICTURE, mJpegNode.INPUTPORT_PICTURE);
                Node.connectPort(mJpegNode.OUTPUTPORT_PICTURE, mHeifNode.INPUTPORT_PICTURE);
                Node.setOutputPortDataCallback(mHeifNode.OUTPUTPORT_PICTURE, mEncodeResultCallback);
            } finally {
                mPictureProcessLock.unlock();
            }

            // Preview beauty and the live beauty repeating key are enabled after the picture lock
            // is given back but while the preview lock is still held, so no preview frame is
            // processed before the preview chain exists.
            mBeautyNode.setPreviewBeautyEnable(true);
            mRepeatingModeManager.enableRepeatingKey(
                    PhotoMakerRepeatingModeManager.REPEATING_KEY_LIVE_BEAUTY, true);
            enableProducePreviewFrame(true);
            // The preview chain has a single node, the beauty node on its preview port, and its
            // output becomes the produced preview frame.
            mPreviewNodeChain =
                    new NodeChain<Image, Image>(
                            new NodeChain.Key<Image, Image>(1,
                                    Node.PORT_TYPE_PREVIEW) {
                            });
            mPreviewNodeChain.addNode(mBeautyNode, BeautyNodeBase.class,
                    Node.PORT_TYPE_PREVIEW);

            mSaivQRCodeNode = new SaivQRCodeNode(mMainPreviewCbSize, mQRCodeCallback);

            mDmcPalmNode = new DmcPalmNode(mMainPreviewCbSize,
                    camCapability.getLensFacing(),
                    camCapability.getSensorOrientation(), mPalmNodeCallback);
            // The stream type used to pick the active array size is read from the picture request
            // builders only when sensor crop is available. Otherwise null is passed.
            Integer streamType = camCapability.getSamsungFeatureSensorCropAvailable()
                    ? SemCaptureRequest.get(mPictureRequestBuilderMap, mCamDevice.getId(),
                    SemCaptureRequest.SENSOR_STREAM_TYPE) : null;
            mSceneDetectionNode = NodeFactory.create(SceneDetectionNodeBase.class,
                    new SceneDetectionNodeBase.SceneDetectionInitParam(
                            mMainPreviewCbSize,
                            camCapability.getSensorInfoActiveArraySize(streamType),
                            camCapability.getLensFacing(),
                            camCapability.getSensorOrientation(),
                            mContext
                    ),
                    mSceneDetectionCallback);

            // The background chain holds seven nodes on their background preview ports, in the
            // order they are added. The executor built over it, at the main preview size, is what
            // the preview callback runs on each frame.
            NodeChain<ImageBuffer, Void> previewBgNodeChain = new NodeChain<ImageBuffer, Void>(
                    new NodeChain.Key<ImageBuffer, Void>(2,
                            Node.PORT_TYPE_BACKGROUND_PREVIEW) {
                    });
            previewBgNodeChain.addNode(mSaivQRCodeNode, SaivQRCodeNode.class,
                    Node.PORT_TYPE_BACKGROUND_PREVIEW);
            previewBgNodeChain.addNode(mFaceAlignmentNode, FaceAlignmentNodeBase.class,
                    Node.PORT_TYPE_BACKGROUND_PREVIEW);
            previewBgNodeChain.addNode(mFaceLandmarkNode, FaceLandmarkNodeBase.class,
                    Node.PORT_TYPE_BACKGROUND_PREVIEW);
            previewBgNodeChain.addNode(mDmcPalmNode, DmcPalmNode.class,
                    Node.PORT_TYPE_BACKGROUND_PREVIEW);
            previewBgNodeChain.addNode(mIntelligentGuideNode, IntelligentGuideNodeBase.class,
                    Node.PORT_TYPE_BACKGROUND_PREVIEW);
            previewBgNodeChain.addNode(mSceneDetectionNode, SceneDetectionNodeBase.class,
                    Node.PORT_TYPE_BACKGROUND_PREVIEW);
            previewBgNodeChain.addNode(mSmartScanNode, SmartScanNodeBase.class,
                    Node.PORT_TYPE_BACKGROUND_PREVIEW);

            mBeautyBgNodeChainExecutor
                    = new MakerUtils.BackgroundNodeChainExecutor(previewBgNodeChain, mMainPreviewCbSize);
        } finally {
            mPreviewProcessLock.unlock();
        }
        CLog.i(BEAUTY_PHOTO_TAG, "initializeMaker X");
    }

    /**
     * Releases the base class first, then the nodes under both locks, taken in the same order as
     * in initializeMaker. Each node is released and nulled only if it exists, so a second call, or
     * a call after a failed initialize, releases nothing twice.
     */
    @Override
    protected void releaseMaker() {
        super.releaseMaker();
        CLog.i(BEAUTY_PHOTO_TAG, "releaseMaker");

        mPreviewProcessLock.lock();
        try {
            mPictureProcessLock.lock();
            try {
                if (mAgifNode != null) {
                    mAgifNode.release();
                    mAgifNode = null;
                }
                if (mBeautyNode != null) {
                    mBeautyNode.release();
                    mBeautyNode = null;
                }
                if (mEffectProcessorNode != null) {
                    mEffectProcessorNode.release();
                    mEffectProcessorNode = null;
                }
                if (mHeifNode != null) {
                    mHeifNode.release();
                    mHeifNode = null;
                }
                if (mJpegNode != null) {
                    mJpegNode.release();
                    mJpegNode = null;
                }
                if (mSelfieCorrectionNode != null) {
                    mSelfieCorrectionNode.release();
                    mSelfieCorrectionNode = null;
                }
                if (mWaterMarkNode != null) {
                    mWaterMarkNode.release();
                    mWaterMarkNode = null;
                }
                if (mFaceRestorationNode != null) {
                    mFaceRestorationNode.release();
                    mFaceRestorationNode = null;
                }
                if (mSmartScanNode != null) {
                    mSmartScanNode.release();
                    mSmartScanNode = null;
                }
            } finally {
                mPictureProcessLock.unlock();
            }
            // The preview chain and the background executor are released under the preview lock
            // alone, after the picture lock has been given back.
            if (mPreviewNodeChain != null) {
                mPreviewNodeChain.release();
                mPreviewNodeChain = null;
            }
            if (mBeautyBgNodeChainExecutor != null) {
                mBeautyBgNodeChainExecutor.release();
                mBeautyBgNodeChainExecutor = null;
            }

            // These nodes are only cleared here and are not released one by one. The background
            // chain executor built over them is released above.
            mDmcPalmNode = null;
            mSaivQRCodeNode = null;

            mFaceAlignmentNode = null;
            mFaceLandmarkNode = null;
            mSceneDetectionNode = null;
        } finally {
            mPreviewProcessLock.unlock();
        }
    }

    @Override
    protected CLog.Tag getMakerTag() {
        return BEAUTY_PHOTO_TAG;
    }

    @Override
    protected int getMakerIndex() {
        return MAKER_INDEX_BEAUTY;
    }
}
