/*
 * Captures still photos and two kinds of burst, plain and animated, and runs several analysis
 * nodes on preview frames. Each capture method fills a request-options builder and sends it to the
 * device. Each burst method also records its sequence id and mode, so the burst callbacks can
 * later route frames and events by that id. Uncompressed stills pass through the watermark, JPEG
 * and HEIF nodes in turn and reach the client through the encode-result callback, while compressed
 * stills are handed to the client directly. initializeMaker builds all nodes while holding the
 * preview and picture locks, and it must run before any capture or preview processing;
 * releaseMaker tears them down under the same two locks.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.net.Uri;
import android.os.Handler;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.CamDeviceRequestOptions;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.MakerPrivateKey;
import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.callbackutil.CallbackHelper;
import com.samsung.android.camera.core2.container.DynamicShotInfo;
import com.samsung.android.camera.core2.container.PictureDataInfo;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureRequest;
import com.samsung.android.camera.core2.node.AgifNode;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.node.NodeChain;
import com.samsung.android.camera.core2.node.NodeFactory;
import com.samsung.android.camera.core2.node.SecHeifNode;
import com.samsung.android.camera.core2.node.WaterMarkNode;
import com.samsung.android.camera.core2.node.intelligentGuide.IntelligentGuideNodeBase;
import com.samsung.android.camera.core2.node.jpeg.JpegNodeBase;
import com.samsung.android.camera.core2.node.palm.DmcPalmNode;
import com.samsung.android.camera.core2.node.palm.PalmNodeMeta;
import com.samsung.android.camera.core2.node.qrCode.SaivQRCodeNode;
import com.samsung.android.camera.core2.node.sceneDetection.SceneDetectionNodeBase;
import com.samsung.android.camera.core2.processor.ProcessRequest;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

class AutoPhotoMaker extends ProcessingPhotoMakerBase {
    private static final CLog.Tag AUTO_PHOTO_TAG = new CLog.Tag(AutoPhotoMaker.class.getSimpleName());

    /**
     * Maps each burst sequence id to the mode its start method chose. The start methods write
     * entries, the burst callbacks read them, and onBurstRequestRemoved deletes them. Callbacks
     * for a sequence id with no entry match neither mode, so their frames and events are silently
     * dropped.
     */
    private Map<Integer, BURST_MODE> mBurstSequenceIdMap = new ConcurrentHashMap<>();
    private SecHeifNode mHeifNode;
    private AgifNode mAgifNode;
    private SceneDetectionNodeBase mSceneDetectionNode;
    private DmcPalmNode mDmcPalmNode;
    private SaivQRCodeNode mSaivQRCodeNode;
    private JpegNodeBase mJpegNode;
    private WaterMarkNode mWaterMarkNode;
    /**
     * Runs the preview-analysis node chain built in initializeMaker on every main preview frame
     * that gets through the preview lock.
     */
    private MakerUtils.BackgroundNodeChainExecutor mAutoBgNodeChainExecutor;

    /**
     * Tags a burst sequence id so its frames go either to the client as ordinary burst pictures
     * (NORMAL) or into the animated-image node (AGIF).
     */
    private enum BURST_MODE {
        NORMAL,
        AGIF,
    }

    public AutoPhotoMaker(Handler handler, Context context) {
        super(handler, context);
        // These fields only declare the formats the maker expects on each output; compressed
        // outputs are JPEG, and uncompressed outputs, preview and thumbnail are YUV_420_888.
        mMainPreviewCbImageFormat = ImageFormat.YUV_420_888;

        mFirstCompPicCbImageFormat = ImageFormat.JPEG;
        mFirstUnCompPicCbImageFormat = ImageFormat.YUV_420_888;
        mSecondCompPicCbImageFormat = ImageFormat.JPEG;
        mSecondUnCompPicCbImageFormat = ImageFormat.YUV_420_888;
        mThirdCompPicCbImageFormat = ImageFormat.JPEG;
        mThirdUnCompPicCbImageFormat = ImageFormat.YUV_420_888;
        mThumbnailCbImageFormat = ImageFormat.YUV_420_888;

        // A preview frame is handled only while the preview lock can be taken with its flag
        // enabled. Otherwise the frame is skipped entirely, including the client preview callback.
        mCamDeviceMainPreviewCallback = ((pictureData, captureResult) -> {
            if (mPreviewProcessLock.lockIfFlagEnabled()) {
                try {
                    // The background analysis chain sees the frame before the client preview
                    // callback does.
                    mAutoBgNodeChainExecutor.execute(pictureData, new ExtraBundle());
                    CallbackHelper.PreviewCallbackHelper.onPreviewFrame(AUTO_PHOTO_TAG, mMainPreviewCallback, pictureData,
                            mCamDevice);
                } finally {
                    // Unlocking in finally keeps the preview lock from staying held when the
                    // executor or the client callback throws.
                    mPreviewProcessLock.unlock();
                }
            }
        });

        mCamDevicePictureCallback = new CamDevice.PictureCallback() {
            @Override
            public void onError(CaptureFailure captureFailure) {
                CLog.i(AUTO_PHOTO_TAG, "PictureCallback onError %d", captureFailure.getReason());
                CallbackHelper.PictureCallbackHelper.onError(AUTO_PHOTO_TAG, mPictureCallback, captureFailure.getReason(),
                        mCamDevice);
            }

            @Override
            public void onPictureSequenceCompleted(int sequenceId, long camFrameNumber) {
                CLog.i(AUTO_PHOTO_TAG, "PictureCallback onPictureSequenceCompleted - sequenceId %d, frameNumber %d",
                        sequenceId, camFrameNumber);
            }

            @Override
            public void onPictureTaken(ImageBuffer pictureData, ExtraBundle extraBundle, CamCapability camCapability,
                                       boolean isThumbnailContained) {
                CLog.i(AUTO_PHOTO_TAG, "PictureCallback onPictureTaken - pictureData %s, hasThumbnailImage %b",
                        pictureData, isThumbnailContained);

                // The picture lock must be held while frames enter the node graph, because
                // releaseMaker nulls the nodes under this same lock.
                if (mPictureProcessLock.lockIfFlagEnabled()) {
                    try {
                        ImageInfo imageInfo = pictureData.getImageInfo();

                        switch (imageInfo.getFormat()) {
                            // An uncompressed frame enters the encode graph: watermark, then JPEG,
                            // then HEIF, then mEncodeResultCallback. The JPEG node is given a
                            // compress configuration built from this frame's info before the frame
                            // is pushed, so the encoder uses the current size and format.
                            case ImageFormat.YUV_420_888: {
                                mJpegNode.setCompressConfiguration(
                                        new JpegNodeBase.CompressConfiguration(camCapability, imageInfo));
                                Node.set(mWaterMarkNode.INPUTPORT_PICTURE, pictureData, extraBundle);
                                break;
                            }
                            case ImageFormat.JPEG: {
                                // When the JPEG carries no embedded thumbnail, sendJpegThumbnail
                                // is called to supply one before the picture itself goes to the
                                // client.
                                if (!isThumbnailContained) {
                                    sendJpegThumbnail(pictureData);
                                }
                                CallbackHelper.PictureCallbackHelper.onPictureTaken(AUTO_PHOTO_TAG, mPictureCallback,
                                        pictureData, extraBundle, mCamDevice);
                                break;
                            }
                            // An unsupported format is only logged; execution still falls through
                            // to the intelligent-guide push below.
                            default:
                                CLog.e(AUTO_PHOTO_TAG, "PictureCallback onPictureTaken fail - unsupported pictureFormat" +
                                        imageInfo.getFormat());
                        }

                        // Every picture that gets past the lock reaches the intelligent-guide
                        // node, whatever its format.
                        Node.set(mIntelligentGuideNode.INPUTPORT_PICTURE, pictureData, extraBundle);
                    } finally {
                        mPictureProcessLock.unlock();
                    }

                } else {
                    CLog.e(AUTO_PHOTO_TAG, "PictureCallback onPictureTaken fail - pictureProcess is not enabled");
                    // If the picture lock could not be taken, the frame is dropped and the client
                    // receives an error with reason 0.
                    CallbackHelper.PictureCallbackHelper.onError(AUTO_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
                }
            }

            @Override
            public void onShutter(Long timeStamp) {
                CallbackHelper.PictureCallbackHelper.onShutter(AUTO_PHOTO_TAG, mPictureCallback, timeStamp, mCamDevice);
            }
        };

        mCamDeviceBurstPictureCallback = new CamDevice.BurstPictureCallback() {

            @Override
            public void onBurstPictureTaken(ImageBuffer pictureData, CamCapability camCapability,
                                            boolean isThumbnailContained) {
                CLog.i(AUTO_PHOTO_TAG, "BurstPictureCallback onBurstPictureTaken - pictureData %s, hasThumbnailImage %b",
                        pictureData, isThumbnailContained);

                // Without a capture result there is no sequence id, so the frame cannot be matched
                // to a burst mode and is dropped before getSequenceId could fail.
                if (pictureData.getImageInfo().getCaptureResult() == null) {
                    CLog.e(AUTO_PHOTO_TAG, "BurstPictureCallback onBurstPictureTaken fail - captureResult is null");
                    return;
                }

                int sequenceId = pictureData.getImageInfo().getCaptureResult().getSequenceId();

                // AGIF frames go only into the animated-image node and never reach the client
                // burst callback. They also require the picture lock, because the node may be
                // released concurrently.
                if (Objects.equals(mBurstSequenceIdMap.get(sequenceId), BURST_MODE.AGIF)) {
                    if (mPictureProcessLock.lockIfFlagEnabled()) {
                        try {
                            Node.set(mAgifNode.INPUTPORT_PICTURE, pictureData);
                        } finally {
                            mPictureProcessLock.unlock();
                        }
                    } else {
                        CLog.e(AUTO_PHOTO_TAG, "BurstPictureCallback onBurstPictureTaken fail - pictureProcess is not enabled");
                    }

                } else if (Objects.equals(mBurstSequenceIdMap.get(sequenceId), BURST_MODE.NORMAL)) {
                    // A NORMAL burst frame follows the same thumbnail rule as a single JPEG shot.
                    if (!isThumbnailContained) {
                        sendJpegThumbnail(pictureData);
                    }
                    CallbackHelper.BurstPictureCallbackHelper.onBurstPictureTaken(AUTO_PHOTO_TAG, mBurstPictureCallback,
                            pictureData, mCamDevice);
                }
            }

            @Override
            public void onBurstRequestApplied(int sequenceId) {
                CLog.i(AUTO_PHOTO_TAG, "BurstPictureCallback onBurstRequestApplied - sequenceId %d", sequenceId);

                // The same sequence id is dispatched either to the AGIF event callback (when one
                // is registered) or to the client burst callback, depending on the recorded mode.
                if (Objects.equals(mBurstSequenceIdMap.get(sequenceId), BURST_MODE.AGIF)) {
                    Optional.ofNullable(mMakerCallbackManager.getAgifEventCallback()).ifPresent(callback ->
                            callback.onAgifBurstPictureStarted(sequenceId, mCamDevice));

                } else if (Objects.equals(mBurstSequenceIdMap.get(sequenceId), BURST_MODE.NORMAL)) {
                    CallbackHelper.BurstPictureCallbackHelper.onBurstPictureStarted(AUTO_PHOTO_TAG,
                            mBurstPictureCallback, sequenceId, mCamDevice);
                }
            }

            @Override
            public void onBurstRequestError(CaptureFailure failure) {
                CLog.e(AUTO_PHOTO_TAG, "BurstPictureCallback onBurstRequestError - sequenceId %d", failure.getSequenceId());
            }

            @Override
            public void onBurstRequestRemoved(int sequenceId) {
                CLog.i(AUTO_PHOTO_TAG, "BurstPictureCallback onBurstRequestRemoved - sequenceId %d", sequenceId);

                if (Objects.equals(mBurstSequenceIdMap.get(sequenceId), BURST_MODE.AGIF)) {
                    Optional.ofNullable(mMakerCallbackManager.getAgifEventCallback()).ifPresent(callback ->
                            callback.onAgifBurstPictureCompleted(sequenceId, mCamDevice));

                } else if (Objects.equals(mBurstSequenceIdMap.get(sequenceId), BURST_MODE.NORMAL)) {
                    CallbackHelper.BurstPictureCallbackHelper.onBurstPictureCompleted(AUTO_PHOTO_TAG, mBurstPictureCallback,
                            sequenceId, mCamDevice);
                }

                // The entry is removed after the completion callback, so that callback can still
                // look up the mode. Any frames that arrive later for this id are ignored.
                mBurstSequenceIdMap.remove(sequenceId);
            }
        };
    }

    /**
     * Forwards animated-image node events to the AGIF event callback when one is registered.
     * Thumbnails go to the thumbnail callback and are labelled JPEG.
     */
    private AgifNode.NodeCallback mAgifNodeCallback = new AgifNode.NodeCallback() {
        @Override
        public void onProgress(int progress) {
            // Progress reports the node's current capture count, not the progress value passed in.
            Optional.ofNullable(mMakerCallbackManager.getAgifEventCallback()).ifPresent(callback ->
                    callback.onProgress(mAgifNode.getCurrentCaptureCount(), mCamDevice));
        }

        @Override
        public void onComplete(Uri uri, Size size) {
            Optional.ofNullable(mMakerCallbackManager.getAgifEventCallback()).ifPresent(callback ->
                    callback.onCaptureResult(uri, size, mCamDevice));
        }

        @Override
        public void onThumbnail(ByteBuffer byteBuffer, Size agifSize) {
            CallbackHelper.ThumbnailCallbackHelper.onThumbnailTaken(AUTO_PHOTO_TAG, mThumbnailCallback,
                    byteBuffer, ImageFormat.JPEG, agifSize, mCamDevice);
        }
    };

    /**
     * mCamDevice is read once into a local, so the null check and the callback see the same device
     * even if the field changes in between.
     */
    private DmcPalmNode.NodeCallback mPalmNodeCallback = (timestamp, rect) -> {
        CamDevice camDevice = mCamDevice;
        if(camDevice != null) {
            Optional.ofNullable(mMakerCallbackManager.getPalmDetectionEventCallback()).ifPresent(callback -> {
                callback.onPalmDetection(timestamp, rect, camDevice);
            });
        }
    };

    private JpegNodeBase.NodeCallback mJpegNodeCallback = new JpegNodeBase.NodeCallback() {
        @Override
        public void onProgress(int remains) {
            // Maps the encoder's remaining value into the 90–100 range with integer division. For
            // example, remains 50 gives 95, remains 9 gives 90, and remains 100 gives 100.
            CallbackHelper.PictureCallbackHelper.onProgress(AUTO_PHOTO_TAG, mPictureCallback, 90 + (remains / 10),
                    mCamDevice);
        }

        @Override
        public void onError(int error) {
            // Encoder errors are reported to the client with reason 0; the node's error code is
            // not passed on.
            CallbackHelper.PictureCallbackHelper.onError(AUTO_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
        }

        @Override
        public void onThumbnail(DirectBuffer resultDirectBuffer, int format, Size size) {
            // The thumbnail is described as tightly packed: strides equal the width and height,
            // the timestamp is 0 and there is no capture result.
            ImageInfo imageInfo = new ImageInfo(size, format, 0L, null,
                    new ImageInfo.StrideInfo(size, size.getWidth(), size.getHeight()));
            ImageBuffer thumbnailImageBuffer = ImageBuffer.wrap(resultDirectBuffer, imageInfo);
            CallbackHelper.ThumbnailCallbackHelper.onThumbnailTaken(AUTO_PHOTO_TAG, mThumbnailCallback,
                    thumbnailImageBuffer, mCamDevice);
        }
    };

    private SecHeifNode.NodeCallback mHeifNodeCallback = new SecHeifNode.NodeCallback() {
        @Override
        public void onError(int error) {
            CallbackHelper.PictureCallbackHelper.onError(AUTO_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
        }

        @Override
        public void onProgress(int remains) {
            // Uses the same 90 + remains/10 mapping as the JPEG node, so the client sees one
            // progress scale whichever encoder runs.
            CallbackHelper.PictureCallbackHelper.onProgress(AUTO_PHOTO_TAG, mPictureCallback, 90 + (remains / 10),
                    mCamDevice);
        }

        @Override
        public void onThumbnail(DirectBuffer resultDirectBuffer, int format, Size size) {
            ImageInfo imageInfo = new ImageInfo(size, format, 0L, null,
                    new ImageInfo.StrideInfo(size, size.getWidth(), size.getHeight()));
            ImageBuffer thumbnailImageBuffer = ImageBuffer.wrap(resultDirectBuffer, imageInfo);
            CallbackHelper.ThumbnailCallbackHelper.onThumbnailTaken(AUTO_PHOTO_TAG, mThumbnailCallback,
                    thumbnailImageBuffer, mCamDevice);
        }
    };

    private WaterMarkNode.NodeCallback mWaterMarkCallback = new WaterMarkNode.NodeCallback() {
        @Override
        public void onError() {
            CallbackHelper.PictureCallbackHelper.onError(AUTO_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
        }
    };

    private SceneDetectionNodeBase.NodeCallback mSceneDetectionCallback = new SceneDetectionNodeBase.NodeCallback() {

        @Override
        public void onDetectScene(int sceneId, long[] sceneInfoArray) {
            Optional.ofNullable(mMakerCallbackManager.getSceneDetectionEventCallback())
                    .ifPresent(callback -> callback.onSceneDetectionEvent(sceneId, sceneInfoArray, mCamDevice));
        }
    };

    private SaivQRCodeNode.NodeCallback mQRCodeCallback = new SaivQRCodeNode.NodeCallback() {
        @Override
        public void onQRCodeDetected(String qrData, int[] qrPosition, Bitmap croppedQRImg) {
            // Same single-read guard on mCamDevice as the palm callback. Both detections and
            // errors are dropped while no device is set.
            CamDevice camDevice = mCamDevice;
            if(camDevice != null) {
                Optional.ofNullable(mMakerCallbackManager.getQRCodeDetectionEventCallback()).ifPresent(callback -> {
                    callback.onQRCodeDetected(qrData, qrPosition, croppedQRImg, camDevice);
                });
            }
        }

        @Override
        public void onError(int error) {
            CamDevice camDevice = mCamDevice;
            if(camDevice != null) {
                Optional.ofNullable(mMakerCallbackManager.getQRCodeDetectionEventCallback()).ifPresent(callback -> {
                    callback.onError(error, camDevice);
                });
            }
        }
    };

    /**
     * Receives the final encoded picture from the HEIF node's output port, the last stage of the
     * encode graph, and hands it to the client through sendPictureData.
     */
    private Node.OutputPort.PortDataCallback<ImageBuffer> mEncodeResultCallback = (buffer, bundle) -> {
        CLog.Tag tag = AUTO_PHOTO_TAG;
        CLog.v(tag, "onDataReceived : mEncodeJpeg " + buffer);
        sendPictureData(tag, mPictureCallback, buffer, bundle);
    };

    @Override
    public synchronized int startAgifBurstPictureRepeating(DynamicShotInfo dynamicShotInfo, Uri resultUri, int burstFps)
            throws CamAccessException {
        CLog.i(AUTO_PHOTO_TAG, "startAgifBurstPictureRepeating - %s burstFps %d runningPhysicalId %s DFovStreamType %s",
                dynamicShotInfo, burstFps, mRunningPhysicalId, mDFovStreamType);
        CamCapability camCapability = mCamDevice.getCamCapability();
        // The capture physical id is the running physical id when one is set, otherwise the camera
        // id. Either string must parse as an integer, or Integer.parseInt throws
        // NumberFormatException.
        mCapturePhysicalId = Integer.parseInt(Optional.ofNullable(mRunningPhysicalId).orElse(camCapability.getCameraId()));
        // burstFps must be positive before it is used as a divisor below, so zero never reaches
        // the division.
        ConditionChecker.checkPositive(burstFps, "burstFps");
        ConditionChecker.checkNotNull(dynamicShotInfo, "dynamicShotInfo");
        ConditionChecker.checkNotNull(resultUri, "resultUri");
        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);

        // The frame interval in milliseconds is 1000 / burstFps with integer division; for
        // example, 30 fps gives 33 ms and 7 fps gives 142 ms. A false return means an animated
        // capture is already in progress.
        if (!mAgifNode.prepareTakePicture(resultUri, 1000 / burstFps)) {
            throw new InvalidOperationException("Agif is capturing");
        }

        CamDeviceRequestOptions.Builder requestOptionsBuilder = CamDeviceRequestOptions.createRequestOptions();
        requestOptionsBuilder.put(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
        requestOptionsBuilder.put(SemCaptureRequest.CONTROL_BURST_SHOT_FPS, burstFps);
        requestOptionsBuilder.put(SemCaptureRequest.CONTROL_CAPTURE_HINT, 2);
        if (camCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
            requestOptionsBuilder.put(SemCaptureRequest.CONTROL_CAPTURE_PHYSICAL_ID, mCapturePhysicalId);
        }
        requestOptionsBuilder.setPreview(true);
        // AGIF bursts request uncompressed frames, because the animated-image node consumes raw
        // frames instead of client JPEGs.
        requestOptionsBuilder.setPictureRequestOption(getPicType(PictureDataInfo.PicFormat.UN_COMP),
                PictureDataInfo.PicFormat.UN_COMP, true);

        // The mode is recorded only after the device returns the sequence id. If starting the
        // repeating request throws, no map entry is created.
        int sequenceId = super.startBurstPictureRepeatingInternal(requestOptionsBuilder.build());
        mBurstSequenceIdMap.put(sequenceId, BURST_MODE.AGIF);

        return sequenceId;
    }

    @Override
    public synchronized int startBurstPictureRepeating(DynamicShotInfo dynamicShotInfo, int burstFps) throws
            CamAccessException {
        CLog.i(AUTO_PHOTO_TAG, "startBurstPictureRepeating - %s burstFps %d runningPhysicalId %s DFovStreamType %s",
                dynamicShotInfo, burstFps, mRunningPhysicalId, mDFovStreamType);
        CamCapability camCapability = mCamDevice.getCamCapability();
        mCapturePhysicalId = Integer.parseInt(Optional.ofNullable(mRunningPhysicalId).orElse(camCapability.getCameraId()));
        ConditionChecker.checkPositive(burstFps, "burstFps");
        ConditionChecker.checkNotNull(dynamicShotInfo, "dynamicShotInfo");
        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);

        CamDeviceRequestOptions.Builder requestOptionsBuilder = CamDeviceRequestOptions.createRequestOptions();
        requestOptionsBuilder.put(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
        requestOptionsBuilder.put(SemCaptureRequest.CONTROL_BURST_SHOT_FPS, burstFps);
        // Differs from the AGIF request in its capture-hint value, in asking for compressed
        // frames, and in requesting a thumbnail stream only when a thumbnail size is configured.
        requestOptionsBuilder.put(SemCaptureRequest.CONTROL_CAPTURE_HINT, 1);
        if (camCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
            requestOptionsBuilder.put(SemCaptureRequest.CONTROL_CAPTURE_PHYSICAL_ID, mCapturePhysicalId);
        }
        requestOptionsBuilder.setPreview(true);
        requestOptionsBuilder.setPictureRequestOption(getPicType(PictureDataInfo.PicFormat.COMP),
                PictureDataInfo.PicFormat.COMP, true);
        requestOptionsBuilder.setThumbnail(mThumbnailCbImageSize != null);

        int sequenceId = super.startBurstPictureRepeatingInternal(requestOptionsBuilder.build());
        mBurstSequenceIdMap.put(sequenceId, BURST_MODE.NORMAL);

        return sequenceId;
    }

    @Override
    public synchronized int stopAgifBurstPictureRepeating() throws CamAccessException {
        CLog.i(AUTO_PHOTO_TAG, "stopAgifBurstPictureRepeating");
        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);
        // The animated-image node is stopped before the repeating request, so it stops taking
        // frames first.
        mAgifNode.stopPicture();
        return super.stopBurstPictureRepeatingInternal();
    }

    @Override
    public synchronized int stopBurstPictureRepeating() throws CamAccessException {
        CLog.v(AUTO_PHOTO_TAG, "stopBurstPictureRepeating");
        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);
        return super.stopBurstPictureRepeatingInternal();
    }

    @Override
    public synchronized void takePicture(DynamicShotInfo dynamicShotInfo) throws CamAccessException {
        CLog.i(AUTO_PHOTO_TAG, "takePicture - dynamicShotInfo %s runningPhysicalId %s DFovStreamType %s",
                dynamicShotInfo, mRunningPhysicalId, mDFovStreamType);
        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);
        CamCapability camCapability = mCamDevice.getCamCapability();
        mCapturePhysicalId = Integer.parseInt(Optional.ofNullable(mRunningPhysicalId).orElse(camCapability.getCameraId()));

        CamDeviceRequestOptions.Builder requestOptionsBuilder = CamDeviceRequestOptions.createRequestOptions();
        // Dynamic-shot keys and the physical id are set only when the capability reports them. In
        // that case the preview target is also decided by the dynamic-shot extra info. Otherwise
        // the builder keeps its default preview setting.
        if (camCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
            requestOptionsBuilder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_HINT, dynamicShotInfo.getDsCondition());
            requestOptionsBuilder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_EXTRA_INFO, dynamicShotInfo.getDsExtraInfo());
            if (camCapability.getSamsungFeatureDynamicShotDeviceInfoAvailable()) {
                requestOptionsBuilder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_DEVICE_INFO, dynamicShotInfo.getDsDeviceInfo());
            }
            requestOptionsBuilder.put(SemCaptureRequest.CONTROL_CAPTURE_PHYSICAL_ID, mCapturePhysicalId);
            requestOptionsBuilder.setPreview(PublicMetadata.getDsExtraInfoNeedPreviewTarget(dynamicShotInfo.getDsExtraInfo()));
        }
        // -1 is the same encode-format value that makes initializeMaker give the HEIF node true
        // and the JPEG node false. Here it makes the shot uncompressed, so the frame passes
        // through the encode graph.
        if (mPictureEncodeFormat == -1) {
            requestOptionsBuilder.setPictureRequestOption(getPicType(PictureDataInfo.PicFormat.UN_COMP),
                    PictureDataInfo.PicFormat.UN_COMP, true);
        } else {
            // An active watermark also forces an uncompressed frame, because only the YUV path
            // runs through the watermark node. A thumbnail is requested only on the compressed
            // path, and only when a thumbnail size is set.
            if (mWaterMarkNode.isActivated()) {
                requestOptionsBuilder.setPictureRequestOption(getPicType(PictureDataInfo.PicFormat.UN_COMP),
                        PictureDataInfo.PicFormat.UN_COMP, true);
            }else{
                requestOptionsBuilder.setPictureRequestOption(getPicType(PictureDataInfo.PicFormat.COMP),
                        PictureDataInfo.PicFormat.COMP, true);
                requestOptionsBuilder.setThumbnail(mThumbnailCbImageSize != null);
            }
        }

        try {
            mCamDevice.takePicture(requestOptionsBuilder.build());
        } catch (CamDeviceException e) {
            // Device exceptions are rethrown as InvalidOperationException with the original
            // exception as the cause.
            throw new InvalidOperationException("takePicture fail", e);
        }
    }

    @Override
    protected void onPreviewResult(CaptureResult captureResult, CamCapability camCapability) {
        Optional.ofNullable(mIntelligentGuideNode).filter(Node::isActivated)
                .ifPresent(node -> node.setLatestRepeatingCaptureResult(captureResult));

        Optional.ofNullable(mSceneDetectionNode).filter(Node::isActivated)
                .ifPresent(node -> node.onRepeatingCaptureResult(captureResult, !mIsIPPCapturing));

        Optional.ofNullable(mSaivQRCodeNode).filter(Node::isActivated)
                .ifPresent(node -> node.enablePreviewDetection(!mIsIPPCapturing));
    }

    @Override
    protected void initializeSequence(ProcessRequest.Sequence sequence) {
        super.initializeSequence(sequence);
        // The watermark bitmap is attached to a processing sequence only when the watermark is
        // active and an image is set. Otherwise the sequence carries no watermark data.
        if (mWaterMarkNode.isActivated() && mWaterMarkNode.getWaterMarkImage() != null) {
            // pass a copy of the watermark image
            sequence.set(ExtraBundle.WATERMARK_DATA_BITMAP,
                    Bitmap.createBitmap(mWaterMarkNode.getWaterMarkImage()));
        }
    }

    @Override
    protected HashMap<MakerPrivateKey<?>, Callable<Object>> getPrivateSettingExecutionMapToGet() {
        // The getter map is built once, on the first call, by extending the base class's map, and
        // then cached in the inherited field. These lambdas read the node fields at call time, so
        // they need initializeMaker to have run.
        if (mPrivateSettingExecutionMapToGet == null) {
            mPrivateSettingExecutionMapToGet = super.getPrivateSettingExecutionMapToGet();

            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.ENABLE_CROPPED_QR_IMG_CB,
                    () -> mSaivQRCodeNode.getCroppedQRImgCbEnable());
            // The palm enable getter reports whether the node is activated, while its setter maps
            // true to MODE_ACTIVE and false to MODE_OFF.
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.ENABLE_PALM_DETECTION,
                    () -> mDmcPalmNode.isActivated());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.ENABLE_QR_CODE_DETECTION,
                    () -> mSaivQRCodeNode.isActivated());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.ENABLE_WATERMARK,
                    () -> mWaterMarkNode.isActivated());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.DEVICE_ORIENTATION,
                    () -> mDmcPalmNode.getDeviceOrientation());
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
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.SUPPORTED_SCENE_MODE,
                    () -> mSceneDetectionNode.getSupportedSceneMode());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.WATERMARK_IMAGE,
                    () -> mWaterMarkNode.getWaterMarkImage());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.WATERMARK_PADDING_POSITION,
                    () -> mWaterMarkNode.getPaddingPosition());
        }
        return mPrivateSettingExecutionMapToGet;
    }

    @Override
    protected HashMap<MakerPrivateKey<?>, Consumer<Object>> getPrivateSettingExecutionMapToSet() {
        // Built lazily and once, like the getter map. Each setter casts its Object argument, so a
        // value of the wrong type throws ClassCastException, and a null passed to a primitive cast
        // throws NullPointerException.
        if (mPrivateSettingExecutionMapToSet == null) {
            mPrivateSettingExecutionMapToSet = super.getPrivateSettingExecutionMapToSet();

            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.ENABLE_CROPPED_QR_IMG_CB,
                    (value) -> mSaivQRCodeNode.setCroppedQRImgCbEnable((Boolean)value));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.ENABLE_PALM_DETECTION,
                    (value) -> mDmcPalmNode.setMode((boolean)value? PalmNodeMeta.MODE_ACTIVE : PalmNodeMeta.MODE_OFF));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.ENABLE_QR_CODE_DETECTION,
                    (value) -> mSaivQRCodeNode.initializeNode((Boolean)value, false));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.ENABLE_WATERMARK,
                    (value) -> mWaterMarkNode.initializeNode((Boolean)value, false));
            // Device orientation goes through setDeviceOrientation, which updates three nodes,
            // rather than through a single node.
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.DEVICE_ORIENTATION,
                    (value) -> this.setDeviceOrientation((int)value));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.PALM_DETECTION_INTERVAL,
                    (value) -> mDmcPalmNode.setInterval((Long)value));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.QR_CODE_DETECTION_INTERVAL,
                    (value) -> mSaivQRCodeNode.setInterval((Long)value));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.QR_CODE_DETECTION_MODE,
                    (value) -> mSaivQRCodeNode.setQRDetectionMode((Integer)value));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.SCENE_DETECTION_MODE,
                    (value) -> mSceneDetectionNode.setSceneDetectMode((Integer)value));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.WATERMARK_IMAGE,
                    (value) -> mWaterMarkNode.setWaterMarkImage((Bitmap)value));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.WATERMARK_PADDING_POSITION,
                    (value) -> mWaterMarkNode.setPaddingPosition((Point)value));
        }
        return mPrivateSettingExecutionMapToSet;
    }

    @Override
    protected HashMap<MakerPrivateKey<?>, ApplyRepeatingKeyExecutor<Object, Integer>> getApplyRepeatingKeyExecutionMap() {
        // Maps each key to an action that switches a repeating-mode key on the repeating mode
        // manager. This map is also built once and cached.
        if (mApplyRepeatingKeyExecutionMap == null) {
            mApplyRepeatingKeyExecutionMap = super.getApplyRepeatingKeyExecutionMap();

            mApplyRepeatingKeyExecutionMap.put(MakerPrivateKey.ENABLE_PALM_DETECTION,
                    (value) -> applyRepeatingKey(PhotoMakerRepeatingModeManager.REPEATING_KEY_PALM_DETECTION, (boolean) value));
            mApplyRepeatingKeyExecutionMap.put(MakerPrivateKey.ENABLE_QR_CODE_DETECTION,
                    (value) -> applyRepeatingKey(PhotoMakerRepeatingModeManager.REPEATING_KEY_QR_CODE_DETECTION, (boolean) value));
            // setMode runs first, and its return value becomes the argument for the palm repeating
            // key.
            mApplyRepeatingKeyExecutionMap.put(MakerPrivateKey.PALM_DETECTION_MODE,
                    (value) -> applyRepeatingKey(PhotoMakerRepeatingModeManager.REPEATING_KEY_PALM_DETECTION,
                             mDmcPalmNode.setMode((int)value)));
            // Any scene-detection mode above zero turns the repeating key on; for example, 0 gives
            // false and 2 gives true.
            mApplyRepeatingKeyExecutionMap.put(MakerPrivateKey.SCENE_DETECTION_MODE,
                    (value) -> applyRepeatingKey(PhotoMakerRepeatingModeManager.REPEATING_KEY_SCENE_DETECTION,
                             (int) value > 0));
        }
        return mApplyRepeatingKeyExecutionMap;
    }

    /**
     * Sends one orientation to the scene, intelligent-guide and palm nodes. All three must already
     * exist, which means after initializeMaker.
     */
    private void setDeviceOrientation(int orientation) {
        mSceneDetectionNode.setDeviceOrientation(orientation);
        mIntelligentGuideNode.setDeviceOrientation(orientation);
        mDmcPalmNode.setDeviceOrientation(orientation);
    }

    @Override
    protected void initializeMaker() {
        super.initializeMaker();
        CLog.i(AUTO_PHOTO_TAG, "initializeMaker E");

        // The preview lock is taken first and the picture lock inside it, the same order used by
        // releaseMaker. Keeping one order in both methods avoids a deadlock between them.
        mPreviewProcessLock.lock();
        try {
            mPictureProcessLock.lock();
            CamCapability camCapability = mCamDevice.getCamCapability();
            try {
                // initialize pictureNodes
                mJpegNode = NodeFactory.create(JpegNodeBase.class, mJpegNodeCallback);
                mHeifNode = new SecHeifNode(camCapability, mHeifNodeCallback);
                // With encode format -1 the HEIF node gets true as its first initialize argument
                // and the JPEG node false; any other format reverses this. takePicture uses the
                // same -1 test.
                if (mPictureEncodeFormat == -1) {
                    mJpegNode.initialize(false, true);
                    mHeifNode.initialize(true, true);
                } else {
                    mJpegNode.initialize(true, true);
                    mHeifNode.initialize(false, true);
                }

                mWaterMarkNode = new WaterMarkNode(new WaterMarkNode.WaterMarkInitParam(camCapability),
                        mWaterMarkCallback);

                // Wires the encode graph once: watermark output to JPEG input, JPEG output to HEIF
                // input, and HEIF output to mEncodeResultCallback.
                Node.connectPort(mWaterMarkNode.OUTPUTPORT_PICTURE, mJpegNode.INPUTPORT_PICTURE);
                Node.connectPort(mJpegNode.OUTPUTPORT_PICTURE, mHeifNode.INPUTPORT_PICTURE);
                Node.setOutputPortDataCallback(mHeifNode.OUTPUTPORT_PICTURE, mEncodeResultCallback);
            } finally {
                mPictureProcessLock.unlock();
            }

            // The animated-image node is sized by ImageUtils.getNearestSizeWithFixedWidth, from
            // the first compressed picture size config with a fixed width of 640.
            mAgifNode = new AgifNode(
                    ImageUtils.getNearestSizeWithFixedWidth(mFirstCompPicCbImgSizeConfig.getSize(), 640),
                    30,
                    mAgifNodeCallback,
                    mContext);
            mAgifNode.initialize(true);

            // initialize previewNodes
            mSaivQRCodeNode = new SaivQRCodeNode(mMainPreviewCbSize, mQRCodeCallback);

            // The sensor stream type is read from the picture request only when sensor crop is
            // supported. Otherwise null is passed on when asking for the active array size.
            Integer sensorStreamType = null;
            if (camCapability.getSamsungFeatureSensorCropAvailable()) {
                sensorStreamType = SemCaptureRequest.get(mPictureRequestBuilderMap, mCamDevice.getId(),
                        SemCaptureRequest.SENSOR_STREAM_TYPE);
            }

            mSceneDetectionNode = NodeFactory.create(SceneDetectionNodeBase.class,
                    new SceneDetectionNodeBase.SceneDetectionInitParam(mMainPreviewCbSize,
                    camCapability.getSensorInfoActiveArraySize(sensorStreamType),
                    camCapability.getLensFacing(), camCapability.getSensorOrientation(), mContext),
                    mSceneDetectionCallback);

            mDmcPalmNode = new DmcPalmNode(mMainPreviewCbSize, camCapability.getLensFacing(),
                    camCapability.getSensorOrientation(), mPalmNodeCallback);

            // The chain runs its nodes on background-preview ports in the order they are added:
            // QR, scene detection, intelligent guide, palm. mIntelligentGuideNode comes from the
            // base class, which must create it before this point.
            NodeChain.Key<ImageBuffer, Void> runningKey = new NodeChain.Key<ImageBuffer, Void>(1, Node.PORT_TYPE_BACKGROUND_PREVIEW) {};
            NodeChain nodeChain = new NodeChain<>(runningKey);
            nodeChain.addNode(mSaivQRCodeNode, SaivQRCodeNode.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            nodeChain.addNode(mSceneDetectionNode, SceneDetectionNodeBase.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            nodeChain.addNode(mIntelligentGuideNode, IntelligentGuideNodeBase.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            nodeChain.addNode(mDmcPalmNode, DmcPalmNode.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);

            mAutoBgNodeChainExecutor = new MakerUtils.BackgroundNodeChainExecutor(nodeChain, mMainPreviewCbSize);
        } finally {
            mPreviewProcessLock.unlock();
        }

        CLog.i(AUTO_PHOTO_TAG, "initializeMaker X");
    }

    @Override
    protected void releaseMaker() {
        // The base class is released first, then this maker's nodes under both locks, in the same
        // lock order as initializeMaker.
        super.releaseMaker();
        CLog.i(AUTO_PHOTO_TAG,"releaseMaker");

        mPreviewProcessLock.lock();
        try {
            mPictureProcessLock.lock();
            try {
                // Each node is released and nulled only if present, so a second call, or a call
                // after a partial initialization, skips the missing ones.
                if (mAgifNode != null) {
                    mAgifNode.release();
                    mAgifNode = null;
                }
                if (mHeifNode != null) {
                    mHeifNode.release();
                    mHeifNode = null;
                }
                if (mJpegNode != null) {
                    mJpegNode.release();
                    mJpegNode = null;
                }
                if (mWaterMarkNode != null) {
                    mWaterMarkNode.release();
                    mWaterMarkNode = null;
                }
            } finally {
                mPictureProcessLock.unlock();
            }

            if (mAutoBgNodeChainExecutor != null) {
                mAutoBgNodeChainExecutor.release();
                mAutoBgNodeChainExecutor = null;
            }

            // The palm, QR and scene nodes are only set to null here, after the executor that ran
            // them has been released.
            mDmcPalmNode = null;
            mSaivQRCodeNode = null;
            mSceneDetectionNode = null;
        } finally {
            mPreviewProcessLock.unlock();
        }
    }

    @Override
    protected CLog.Tag getMakerTag() {
        return AUTO_PHOTO_TAG;
    }

    @Override
    protected int getMakerIndex() {
        // Identifies this maker to the base class by the base constant MAKER_INDEX_AUTO.
        return MAKER_INDEX_AUTO;
    }
}
