/*
 * Runs an auto-mode photo pipeline. Preview frames get live beauty and star-effect processing,
 * while a background chain of detectors (QR code, scene, intelligent guide, composition guide,
 * smart scan, palm) reads the same frames. Still YUV captures pass through beauty, star effect,
 * smart scan, watermark, JPEG and HEIF nodes before the encoded result reaches the picture
 * callback. initializeMaker builds and wires the nodes and releaseMaker tears them down, both
 * under the preview and picture locks that the camera callbacks also take. Capture requests choose
 * compressed or uncompressed output from node states, and burst results are routed by a
 * sequence-id-to-mode map.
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
import android.hardware.camera2.TotalCaptureResult;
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
import com.samsung.android.camera.core2.MakerInterface;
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
import com.samsung.android.camera.core2.node.MivezaCompositionGuideNode;
import com.samsung.android.camera.core2.node.SecHeifNode;
import com.samsung.android.camera.core2.node.WaterMarkNode;
import com.samsung.android.camera.core2.node.beauty.BeautyNodeBase;
import com.samsung.android.camera.core2.node.intelligentGuide.IntelligentGuideNodeBase;
import com.samsung.android.camera.core2.node.jpeg.JpegNodeBase;
import com.samsung.android.camera.core2.node.palm.DmcPalmNode;
import com.samsung.android.camera.core2.node.palm.PalmNodeMeta;
import com.samsung.android.camera.core2.node.qrCode.SaivQRCodeNode;
import com.samsung.android.camera.core2.node.sceneDetection.SceneDetectionNodeBase;
import com.samsung.android.camera.core2.node.smartScan.SmartScanNodeBase;
import com.samsung.android.camera.core2.node.starEffect.StarEffectNodeBase;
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
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Photo maker for auto beauty with live beauty preview.
 */
class AutoBeautyPhotoMaker extends ProcessingPhotoMakerBase {
    /**
     * Tag used for every log line and callback helper call in this maker; getMakerTag returns it
     * as well.
     */
    private static final CLog.Tag AUTO_BEAUTY_PHOTO_TAG = new CLog.Tag(AutoBeautyPhotoMaker.class.getSimpleName());

    /**
     * List of Nodes used in AutoBeautyPhotoMaker, created in initializeMaker().
     */
    private BeautyNodeBase mBeautyNode;
    /**
     * The star effect node sits in both the picture chain and the preview chain, and it stores the
     * detected light count that getDsExtraInfo reads.
     */
    private StarEffectNodeBase mStarEffectNode;
    private SmartScanNodeBase mSmartScanNode;
    private SceneDetectionNodeBase mSceneDetectionNode;
    /**
     * Palm detection runs only in the background preview chain; its mode is driven by the
     * ENABLE_PALM_DETECTION and PALM_DETECTION_MODE keys.
     */
    private DmcPalmNode mDmcPalmNode;
    /**
     * The JPEG and HEIF nodes are the last two links of the picture chain; onPictureTaken
     * initializes one of them, picked by the encode format, rather than initializeMaker.
     */
    private JpegNodeBase mJpegNode;
    private SecHeifNode mHeifNode;
    /**
     * Receives uncompressed burst frames, but only for sequences marked AGIF, and reports results
     * through mAgifNodeCallback.
     */
    private AgifNode mAgifNode;
    private WaterMarkNode mWaterMarkNode;
    private MivezaCompositionGuideNode mCompositionGuideNode;
    private SaivQRCodeNode mSaivQRCodeNode;

    /**
     * Enum to store the burst mode.
     */
    private enum BURST_MODE {
        /**
         * NORMAL bursts are forwarded frame by frame to the app's burst callback; AGIF bursts are
         * fed into the AGIF node.
         */
        NORMAL,
        AGIF;
    }

    /**
     * Map to store the sequenceId and the burstMode.
     */
    private Map<Integer, BURST_MODE> mBurstSequenceIdMap = new ConcurrentHashMap<>();

    /**
     * NodeChain for processor sequence supported by AutoBeautyPhotoMaker on preview context.<br>
     */
    private NodeChain<Image, Image> mPreviewNodeChain;

    /**
     * NodeExecutor for processor sequence supported by AutoBeautyPhotoMaker on background preview context.<br>
     *
     * @see NodeChain
     * @see MakerUtils.BackgroundNodeChainExecutor
     */
    private MakerUtils.BackgroundNodeChainExecutor mAutoBeautyBgNodeChainExecutor;
    
    /**
     * Last accepted labs capture mode. 0 turns off both star effect and smart scan, 1 selects star
     * effect and 2 selects smart scan, as handled by setLabsCaptureMode. It is written only after
     * the node switch, so the early-return check there compares against the active mode.
     */
    private int mLabsCaptureMode = 0;

    /**
     * Low EV picture kept for the star effect.
     */
    private DirectBuffer mLowEvImage;
    /**
     * True between the two star-effect frames. The first flagged YUV frame is copied into
     * mLowEvImage and not processed further, and the second one carries that copy downstream as an
     * extra image.
     */
    private boolean mLowImageCaptured = false;

    /**
     * Latest preview brighten value reported by the beauty node under key 1 of
     * onPreviewProcessResult. initializeSequence copies it into each capture sequence; it becomes
     * 0 when the node reports null.
     */
    private int mBeautyPreviewBrighten = 0;

    /**
     * Delay for re-initializing the beauty node.
     */
    private final long BEAUTY_INIT_DELAY_TIME_MILLIS = 200;

    /**
     * Bridges AGIF node events to the app's AGIF event callback. That callback may be unset, hence
     * the Optional wrapping; thumbnails go through the regular thumbnail callback as JPEG.
     */
    private final AgifNode.NodeCallback mAgifNodeCallback = new AgifNode.NodeCallback() {
        @Override
        public void onComplete(Uri resultUri, Size size) {
            Optional.ofNullable(mMakerCallbackManager.getAgifEventCallback())
                    .ifPresent(agifCallback -> agifCallback.onCaptureResult(resultUri, size, mCamDevice));
        }

        @Override
        public void onProgress(int progress) {
            // The node's progress argument is not forwarded; the app receives instead the number
            // of frames the AGIF node has captured so far.
            Optional.ofNullable(mMakerCallbackManager.getAgifEventCallback())
                    .ifPresent(agifCallback -> agifCallback.onProgress(mAgifNode.getCurrentCaptureCount(),
                            mCamDevice));
        }

        @Override
        public void onThumbnail(ByteBuffer thumbnail, Size size) {
            CallbackHelper.ThumbnailCallbackHelper.onThumbnailTaken(AUTO_BEAUTY_PHOTO_TAG, mThumbnailCallback,
                    thumbnail, ImageFormat.JPEG, size, mCamDevice);
        }
    };

    /**
     * Beauty node events. Errors become picture errors with code 0, software face results go to
     * the face detection callback, and preview brighten values are stored for capture sequences.
     */
    private final BeautyNodeBase.NodeCallback mBeautyNodeCallback = new BeautyNodeBase.NodeCallback() {
        @Override
        public void onError() {
            CallbackHelper.PictureCallbackHelper.onError(AUTO_BEAUTY_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
        }

        @Override
        public void onSwFaceDetection(final Face[] faces) {
            // Reads mCamDevice once into a local, so the null check and the forwarded device are
            // the same reference even if the field changes meanwhile.
            final CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                Optional.ofNullable(mMakerCallbackManager.getSwFaceDetectionEventCallback())
                        .ifPresent(callback -> callback.onSwFaceDetection(faces, camDevice));
            }
        }

        @Override
        public void onRelightData(RelightTransformData[] relightData) {

        }

        @Override
        public void onPreviewProcessResult(int key, Object value) {
            // key 1: preview brighten result
            if (key == 1) {
                // A null value resets the brighten level to 0. Any other value must be an Integer,
                // or the cast throws ClassCastException.
                mBeautyPreviewBrighten = (value != null) ? (Integer) value : 0;
            }
        }

    };

    private final DmcPalmNode.NodeCallback mPalmNodeCallback = new DmcPalmNode.NodeCallback() {
        @Override
        public void onPalmRect(Long timestamp, Rect roi) {
            final CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                Optional.ofNullable(mMakerCallbackManager.getPalmDetectionEventCallback())
                        .ifPresent(callback -> callback.onPalmDetection(timestamp, roi, camDevice));
            }
        }
    };

    /**
     * JPEG encoder events are mapped onto the app's picture and thumbnail callbacks; an encode
     * error is reported with code 0.
     */
    private final JpegNodeBase.NodeCallback mJpegNodeCallback = new JpegNodeBase.NodeCallback() {
        @Override
        public void onError(int error) {
            CallbackHelper.PictureCallbackHelper.onError(AUTO_BEAUTY_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
        }

        @Override
        public void onProgress(int currentPercent) {
            // Encoding is the last stage, so node progress 0..100 maps into 90..100 of the overall
            // picture progress. For example, 55 becomes 55 / 10 + 90 = 95, with integer division
            // dropping the remainder.
            CallbackHelper.PictureCallbackHelper.onProgress(AUTO_BEAUTY_PHOTO_TAG, mPictureCallback,
                    currentPercent / 10 + 90, mCamDevice);
        }

        @Override
        public void onThumbnail(DirectBuffer buffer, int imageFormat, Size imageSize) {
            // Wraps the encoded thumbnail buffer with an ImageInfo whose stride info takes the
            // image width and height, then hands it to the app thumbnail callback.
            CallbackHelper.ThumbnailCallbackHelper.onThumbnailTaken(AUTO_BEAUTY_PHOTO_TAG, mThumbnailCallback,
                    ImageBuffer.wrap(buffer, new ImageInfo(imageSize, imageFormat, 0, null,
                            new ImageInfo.StrideInfo(imageSize, imageSize.getWidth(), imageSize.getHeight()))), mCamDevice);
        }
    };

    /**
     * Packs the engine's x and y distances, rotation angle and image quality into a
     * CompositionGuideInfo for the app; the suggestion is dropped when there is no device or no
     * callback.
     */
    private final MivezaCompositionGuideNode.NodeCallback mCompositionGuideCallback = new MivezaCompositionGuideNode
            .NodeCallback() {
        @Override
        public void onSuggestion(float distanceX, float distanceY, float rotationAngle, int imageQuality) {
            CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                Optional.ofNullable(mMakerCallbackManager.getCompositionGuideEventCallback())
                        .ifPresent(compositionGuideCallback -> compositionGuideCallback.onCompositionGuideEvent(new
                                        MakerInterface.CompositionGuideEventCallback.CompositionGuideInfo(distanceX,
                                        distanceY, rotationAngle, imageQuality), camDevice));
            }
        }
    };

    /**
     * Forwards QR errors and detections, including corner points and the cropped image, to the QR
     * callback, but only while a device is attached.
     */
    private final SaivQRCodeNode.NodeCallback mQRCodeCallback = new SaivQRCodeNode.NodeCallback() {

        @Override
        public void onError(int error) {
            CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                Optional.ofNullable(mMakerCallbackManager.getQRCodeDetectionEventCallback())
                        .ifPresent(qrCodeCallback -> qrCodeCallback.onError(error, camDevice));
            }
        }

        @Override
        public void onQRCodeDetected(String qrData, int[] qrCornerPoints, Bitmap croppedQRImg) {
            CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                Optional.ofNullable(mMakerCallbackManager.getQRCodeDetectionEventCallback())
                        .ifPresent(qrCodeCallback -> qrCodeCallback.onQRCodeDetected(qrData, qrCornerPoints,
                                croppedQRImg, camDevice));
            }
        }

    };

    /**
     * Passes the detected scene id and the factor array straight to the scene detection callback
     * when one is registered.
     */
    private final SceneDetectionNodeBase.NodeCallback mSceneDetectionCallback = new SceneDetectionNodeBase
            .NodeCallback() {
        @Override
        public void onDetectScene(int sceneId, long[] sceneFactor) {
            Optional.ofNullable(mMakerCallbackManager.getSceneDetectionEventCallback())
                    .ifPresent(sceneDetectionCallback -> sceneDetectionCallback.onSceneDetectionEvent(sceneId,
                            sceneFactor, mCamDevice));
        }
    };

    /**
     * Listener of {@link SecHeifNode} callback.
     */
    private final SecHeifNode.NodeCallback mHeifNodeCallback = new SecHeifNode.NodeCallback() {

        @Override
        public void onError(int error) {
            CallbackHelper.PictureCallbackHelper.onError(AUTO_BEAUTY_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
        }

        @Override
        public void onProgress(int currentPercent) {
            // Uses the same 90..100 progress mapping as the JPEG node, since HEIF follows JPEG at
            // the end of the picture chain.
            CallbackHelper.PictureCallbackHelper.onProgress(AUTO_BEAUTY_PHOTO_TAG, mPictureCallback,
                    currentPercent / 10 + 90, mCamDevice);
        }

        @Override
        public void onThumbnail(DirectBuffer buffer, int imageFormat, Size imageSize) {
            CallbackHelper.ThumbnailCallbackHelper.onThumbnailTaken(AUTO_BEAUTY_PHOTO_TAG, mThumbnailCallback,
                    ImageBuffer.wrap(buffer, new ImageInfo(imageSize, imageFormat, 0, null,
                            new ImageInfo.StrideInfo(imageSize, imageSize.getWidth(), imageSize.getHeight()))), mCamDevice);
        }

    };

    /**
     * Reports whether a scan target was detected, together with its corner coordinates, to the
     * smart scan callback.
     */
    private final SmartScanNodeBase.NodeCallback mSmartScanCallback = new SmartScanNodeBase.NodeCallback() {
        @Override
        public void onSmartScanResult(boolean isDetected, float[] corners) {
            CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                Optional.ofNullable(mMakerCallbackManager.getSmartScanEventCallback())
                        .ifPresent(smartScanCallback -> smartScanCallback.onSmartScanResult(isDetected, corners,
                                camDevice));
            }
        }
    };
    
    private final StarEffectNodeBase.NodeCallback mStarEffectCallback = new StarEffectNodeBase.NodeCallback() {
        @Override
        public void onLightDetected(int lightNum) {
            final CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                CLog.i(AUTO_BEAUTY_PHOTO_TAG, "StarEffectCallback - onLightDetected %d, camDevice %s",
                        lightNum, camDevice);
                // Stores the count on the node itself; getDsExtraInfo later needs a count above 0
                // before it flags the star effect.
                mStarEffectNode.setDetectedLightNum(lightNum);
                Optional.ofNullable(mMakerCallbackManager.getStarEffectEventCallback())
                        .ifPresent(starEffectCallback -> starEffectCallback.onLightDetected(lightNum, camDevice));
            }
        }
    };

    /**
     * Watermark failures are surfaced as picture errors with code 0.
     */
    private final WaterMarkNode.NodeCallback mWaterMarkCallback = new WaterMarkNode.NodeCallback() {
        @Override
        public void onError() {
            CallbackHelper.PictureCallbackHelper.onError(AUTO_BEAUTY_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
        }
    };

    /**
     * Listener of the encode result from the HEIF node output port.
     */
    private final Node.OutputPort.PortDataCallback<ImageBuffer> mEncodeResultCallback = (portBuffer, extraBundle) -> {
        CLog.v(AUTO_BEAUTY_PHOTO_TAG, "onDataReceived : mEncodeJpeg " + portBuffer);
        // Receives the output of the HEIF node, the end of the picture chain wired in
        // initializeMaker, and hands it to sendPictureData for the app's picture callback.
        sendPictureData(AUTO_BEAUTY_PHOTO_TAG, mPictureCallback, portBuffer, extraBundle);
    };

    /**
     * AutoBeautyPhotoMaker constructor.
     */
    public AutoBeautyPhotoMaker(Handler prepareHandler, Context context) {
        // Sets the stream formats before any session is prepared. Compressed picture outputs are
        // JPEG; uncompressed picture, preview and thumbnail outputs are YUV_420_888, the format
        // onPictureTaken feeds into the beauty node.
        super(prepareHandler, context);
        // image format
        mMainPreviewCbImageFormat = ImageFormat.YUV_420_888;
        mSubPreviewCbImageFormat = ImageFormat.YUV_420_888;
        mFirstCompPicCbImageFormat = ImageFormat.JPEG;
        mFirstUnCompPicCbImageFormat = ImageFormat.YUV_420_888;
        mSecondCompPicCbImageFormat = ImageFormat.JPEG;
        mSecondUnCompPicCbImageFormat = ImageFormat.YUV_420_888;
        mThirdCompPicCbImageFormat = ImageFormat.JPEG;
        mThirdUnCompPicCbImageFormat = ImageFormat.YUV_420_888;
        mThumbnailCbImageFormat = ImageFormat.YUV_420_888;
        // ETC
        mPreviewUpdateByHal = false;
        // Sub preview callbacks use the RATIO_1_OVER_2 frame rate setting, and preview frames are
        // produced by this maker rather than updated by the HAL.
        mSubPreviewCbFrameRate = PublicMetadata.FrameRate.RATIO_1_OVER_2;

        // Runs for each main preview frame. lockIfFlagEnabled returns false without locking when
        // preview processing is disabled, and then the whole frame is skipped. Otherwise the order
        // is fixed: the background detectors get the raw frame first, then the preview chain
        // (beauty, then star effect) produces the displayed frame, and finally the extra preview
        // frame path and the app's preview callback see the image.
        mCamDeviceMainPreviewCallback = (image, capability) -> {
            if (mPreviewProcessLock.lockIfFlagEnabled()) {
                try {
                    mAutoBeautyBgNodeChainExecutor.execute(image, new ExtraBundle());
                    producePreviewFrame(mPreviewNodeChain.process(image));
                    produceExtraPreviewFrame(image);
                    CallbackHelper.PreviewCallbackHelper.onPreviewFrame(AUTO_BEAUTY_PHOTO_TAG, mMainPreviewCallback, image, mCamDevice);

                    // re-initialize beautyNode if it's de-initialized
                    if (mBeautyNode != null && mBeautyNode.isDeInitialized()) {
                        // If the beauty node has deinitialized itself, it is reinitialized from
                        // the preview path after the 200 ms delay. The check runs on every frame,
                        // so recovery happens on the next frame after deinitialization.
                        mBeautyNode.initialize(true, true, BEAUTY_INIT_DELAY_TIME_MILLIS);
                    }

                } finally {
                    // Unlocked in finally, so an exception in any node still releases the preview
                    // lock that initializeMaker and releaseMaker also take.
                    mPreviewProcessLock.unlock();
                }
            }
        };

        // Picture callback of CamDevice.
        mCamDevicePictureCallback = new CamDevice.PictureCallback() {
            @Override
            public void onError(CaptureFailure captureFailure) {
                CLog.i(AUTO_BEAUTY_PHOTO_TAG, "PictureCallback onError %d", captureFailure.getReason());
                // The capture failure reason is forwarded as the picture error code.
                CallbackHelper.PictureCallbackHelper.onError(AUTO_BEAUTY_PHOTO_TAG, mPictureCallback,
                        captureFailure.getReason(), mCamDevice);
            }

            @Override
            public void onPictureTaken(ImageBuffer pictureData, ExtraBundle extraData, CamCapability capability, boolean isThumbnailReceived) {
                CLog.i(AUTO_BEAUTY_PHOTO_TAG, "PictureCallback onPictureTaken - pictureData %s, hasThumbnailImage %b", pictureData, isThumbnailReceived);

                // Picture processing proceeds only while the picture lock flag is enabled.
                // Otherwise the else branch logs and reports a picture error with code 0.
                if (mPictureProcessLock.lockIfFlagEnabled()) {
                    try {
                        final ImageInfo imageInfo = pictureData.getImageInfo();
                        switch (imageInfo.getFormat()) {
                            // Compressed frames need no node processing. A thumbnail is built from
                            // the JPEG only when the device did not already deliver one, then the
                            // data goes straight to the app.
                            case ImageFormat.JPEG:
                                if (!isThumbnailReceived) {
                                    sendJpegThumbnail(pictureData);
                                }

                                CallbackHelper.PictureCallbackHelper.onPictureTaken(AUTO_BEAUTY_PHOTO_TAG, mPictureCallback,
                                        pictureData, extraData, mCamDevice);
                                break;
                            // Uncompressed frames enter the picture node chain at the beauty node;
                            // the star-effect branch below may hold back the first frame of a
                            // pair.
                            case ImageFormat.YUV_420_888:
                                final TotalCaptureResult captureResult = imageInfo.getCaptureResult();

                                // Auto beauty mode - photo
                                if (capability.getSamsungFeatureDynamicShotInfoAvailable()) {
                                    // A missing dynamic shot extra info value is treated as 0
                                    // before the star-effect flag is extracted from it.
                                    int dsExtraInfo = Optional
                                            .ofNullable(SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_DYNAMIC_SHOT_EXTRA_INFO))
                                            .orElse(0);
                                    boolean needStarEffect = PublicMetadata.getDsExtraInfoNeedStarEffect(dsExtraInfo);
                                    if (needStarEffect){
                                        // Two-frame star-effect capture. While the node is
                                        // initialized, the first flagged frame is copied into a
                                        // new direct buffer of equal capacity and kept as the low
                                        // EV image. The early return skips the node chain and the
                                        // intelligent guide input, but the finally block still
                                        // releases the picture lock. The next flagged frame finds
                                        // mLowImageCaptured true, clears it and attaches the
                                        // stored buffer as MULTI_PICTURE_DATA_EXTRA_IMAGE.
                                        if(mStarEffectNode.isInitialized() && !mLowImageCaptured) {
                                            mLowEvImage = DirectBuffer.allocate(pictureData.capacity());
                                            // Rewinds before copying so that get reads the picture
                                            // from its start.
                                            pictureData.rewind();
                                            pictureData.get(mLowEvImage);
                                            mLowImageCaptured = true;
                                            return;
                                        } else if (mLowImageCaptured && mLowEvImage != null){
                                            mLowImageCaptured = false;
                                            extraData.put(ExtraBundle.MULTI_PICTURE_DATA_EXTRA_IMAGE, mLowEvImage);
                                        }
                                    }
                                } // END OF Auto beauty mode - photo
                                // -1: HEIF encode format
                                if (mPictureEncodeFormat == -1) {
                                    if (!mHeifNode.isInitialized()) {
                                        mHeifNode.initialize(true, false);
                                    }
                                } else {
                                    if (!mJpegNode.isInitialized()) {
                                        mJpegNode.initialize(true, false);
                                    }
                                }
                                // Compress configuration is taken from the picture metadata.
                                mJpegNode.setCompressConfiguration(new JpegNodeBase.CompressConfiguration(capability, imageInfo));
                                // Entry point of the picture chain built in initializeMaker. The
                                // frame then flows through star effect, smart scan, watermark,
                                // JPEG and HEIF before mEncodeResultCallback.
                                Node.set(mBeautyNode.INPUTPORT_PICTURE, pictureData, extraData);
                                // The maker drops its reference once the buffer has been handed on
                                // in extraData, so the next star-effect pair starts with a fresh
                                // allocation.
                                if (mLowEvImage != null) {
                                    mLowEvImage = null;
                                }
                                break;
                            // Formats other than JPEG and YUV are logged and not processed, but
                            // they still reach the intelligent guide input below.
                            default:
                                CLog.e(AUTO_BEAUTY_PHOTO_TAG, "PictureCallback onPictureTaken fail - unsupported pictureFormat" + imageInfo.getFormat());
                                break;
                        }
                        // Every picture that gets here, JPEG or YUV or another format, is also
                        // handed to the intelligent guide node inherited from the base class.
                        Node.set(mIntelligentGuideNode.INPUTPORT_PICTURE, pictureData, extraData);
                    } finally {
                        mPictureProcessLock.unlock();
                    }
                } else {
                    CLog.e(AUTO_BEAUTY_PHOTO_TAG, "PictureCallback onPictureTaken fail - pictureProcess is not enabled");
                    CallbackHelper.PictureCallbackHelper.onError(AUTO_BEAUTY_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
                }
            }

            @Override
            public void onPictureSequenceCompleted(int sequenceId, long frameNumber) {
                CLog.i(AUTO_BEAUTY_PHOTO_TAG, "PictureCallback onPictureSequenceCompleted - sequenceId %d, frameNumber %d",
                        sequenceId, frameNumber);
            }

            @Override
            public void onShutter(Long timeStamp) {
                CallbackHelper.PictureCallbackHelper.onShutter(AUTO_BEAUTY_PHOTO_TAG, mPictureCallback, timeStamp, mCamDevice);
            }
        };

        // Picture callback of burst capture.
        mCamDeviceBurstPictureCallback = new CamDevice.BurstPictureCallback() {
            @Override
            public void onBurstPictureTaken(ImageBuffer pictureData, CamCapability capability, boolean isThumbnailReceived) {
                CLog.i(AUTO_BEAUTY_PHOTO_TAG, "BurstPictureCallback onBurstPictureTaken - pictureData %s, " +
                        "hasThumbnailImage %b", pictureData, isThumbnailReceived);
                // Routes a burst frame by the sequence id in its capture result. AGIF frames go to
                // the AGIF node under the picture lock, NORMAL frames go to the app with a
                // thumbnail built if needed, and ids missing from the map are ignored. Without a
                // capture result there is no id to route by, so the frame is only logged.
                final CaptureResult captureResult = pictureData.getImageInfo().getCaptureResult();
                if (captureResult != null) {
                    int sequenceId = captureResult.getSequenceId();
                    if (Objects.equals(mBurstSequenceIdMap.get(sequenceId), BURST_MODE.AGIF)) {
                        if (mPictureProcessLock.lockIfFlagEnabled()) {
                            try {
                                Node.set(mAgifNode.INPUTPORT_PICTURE, pictureData);
                            } finally {
                                mPictureProcessLock.unlock();
                            }
                        } else {
                            CLog.e(AUTO_BEAUTY_PHOTO_TAG, "BurstPictureCallback onBurstPictureTaken fail - pictureProcess is not enabled");
                        }
                    } else if (Objects.equals(mBurstSequenceIdMap.get(sequenceId), BURST_MODE.NORMAL)) {
                        if (!isThumbnailReceived) {
                            sendJpegThumbnail(pictureData);
                        }
                        CallbackHelper.BurstPictureCallbackHelper.onBurstPictureTaken(AUTO_BEAUTY_PHOTO_TAG, mBurstPictureCallback, pictureData, mCamDevice);
                    }
                } else {
                    CLog.e(AUTO_BEAUTY_PHOTO_TAG, "BurstPictureCallback onBurstPictureTaken fail - " +
                            "captureResult is null");
                }
            }

            @Override
            public void onBurstRequestError(CaptureFailure captureFailure) {
                // Burst request failures are only logged; the sequence entry stays in the map
                // until onBurstRequestRemoved.
                CLog.e(AUTO_BEAUTY_PHOTO_TAG, "BurstPictureCallback onBurstRequestError - sequenceId %d", captureFailure
                        .getSequenceId());
            }

            @Override
            public void onBurstRequestApplied(int sequenceId) {
                CLog.i(AUTO_BEAUTY_PHOTO_TAG, "BurstPictureCallback onBurstRequestApplied - sequenceId %d", sequenceId);
                // An applied request means the burst has started. AGIF sequences notify the AGIF
                // callback, and NORMAL ones notify the burst picture callback.
                if (Objects.equals(mBurstSequenceIdMap.get(sequenceId), BURST_MODE.AGIF)) {
                    Optional.ofNullable(mMakerCallbackManager.getAgifEventCallback())
                            .ifPresent(agifBurstPictureCallback -> agifBurstPictureCallback.onAgifBurstPictureStarted(sequenceId, mCamDevice));
                } else if (Objects.equals(mBurstSequenceIdMap.get(sequenceId), BURST_MODE.NORMAL)) {
                    CallbackHelper.BurstPictureCallbackHelper.onBurstPictureStarted(AUTO_BEAUTY_PHOTO_TAG, mBurstPictureCallback, sequenceId, mCamDevice);
                }
            }

            @Override
            public void onBurstRequestRemoved(int sequenceId) {
                CLog.i(AUTO_BEAUTY_PHOTO_TAG, "BurstPictureCallback onBurstRequestRemoved - sequenceId %d", sequenceId);
                if (Objects.equals(mBurstSequenceIdMap.get(sequenceId), BURST_MODE.AGIF)) {
                    Optional.ofNullable(mMakerCallbackManager.getAgifEventCallback())
                            .ifPresent(agifBurstPictureCallback -> agifBurstPictureCallback.onAgifBurstPictureCompleted(sequenceId, mCamDevice));
                } else if (Objects.equals(mBurstSequenceIdMap.get(sequenceId), BURST_MODE.NORMAL)) {
                    CallbackHelper.BurstPictureCallbackHelper.onBurstPictureCompleted(AUTO_BEAUTY_PHOTO_TAG, mBurstPictureCallback, sequenceId, mCamDevice);
                }
                // The entry is removed only after the completion callbacks, so both branches can
                // still look up the mode; any later frame with this id finds no entry and is
                // ignored.
                mBurstSequenceIdMap.remove(sequenceId);
            }
        };
    }

    /**
     * Rebuilds the raw picture callback configuration from scratch for each session. All three raw
     * size configs and formats are cleared first, so raw output appears only if the features
     * checked below supply stream configs.
     */
    @Override
    protected void prepareRawPicCbConfig(CamCapability camCapability, DeviceConfiguration configuration) {
        // Reset raw picture callback format and size.
        mFirstRawPicCbImgSizeConfig = null;
        mSecondRawPicCbImgSizeConfig = null;
        mThirdRawPicCbImgSizeConfig = null;
        mFirstRawPicCbImageFormat = 0;
        mSecondRawPicCbImageFormat = 0;
        mThirdRawPicCbImageFormat = 0;
        // Check super night support.
        List<CamCapabilityContainer.RawStreamConfig> rawStreamConfigs = new ArrayList<>();
        // Super night raw configs are added only when lite night in auto mode and super night post
        // processing are both supported; super resolution configs are added independently of that.
        if (camCapability.getSamsungFeatureSupportLiteNightInAutoMode()
                && camCapability.getSamsungFeatureSuperNightPPPAvailable()) {
            rawStreamConfigs.addAll(camCapability.getSamsungScalerAvailableSuperNightRawStreamConfigs());
        }
        if (camCapability.getSamsungFeatureRawSuperResolutionAvailable()) {
            // Super resolution raw stream configs.
            rawStreamConfigs.addAll(camCapability.getSamsungScalerAvailableSuperResolutionRawStreamConfigs());
        }
        // Both feature lists can name the same stream, so duplicates are removed before
        // setRawPicCbConfig; when neither feature is present, an empty list is passed.
        setRawPicCbConfig(camCapability, StreamConfigUtils.getDistinctRawStreamConfigs(rawStreamConfigs));
    }

    /**
     * Builds the first picture callback set from compressed, uncompressed and raw entries. The
     * uncompressed entry reuses the compressed size, so YUV and JPEG pictures share one
     * resolution. The compressed size config must be set, while a missing raw config gives a null
     * raw size.
     */
    @Override
    protected SessionConfig.PicCbConfigCollector createFirstPicCbConfig() {
        // Compressed, uncompressed and raw picture callback configuration.
        return new SessionConfig.PicCbConfigCollector(
                new SessionConfig.ImageCbConfig(mFirstCompPicCbImageFormat, mFirstCompPicCbImgSizeConfig.getSize(), mFirstCompPicCbOption),
                new SessionConfig.ImageCbConfig(mFirstUnCompPicCbImageFormat, mFirstCompPicCbImgSizeConfig.getSize(), mFirstUnCompPicCbOption),
                new SessionConfig.ImageCbConfig(mFirstRawPicCbImageFormat, mFirstRawPicCbImgSizeConfig != null ? mFirstRawPicCbImgSizeConfig.getSize() : null, mFirstRawPicCbOption));
    }

    /**
     * Same shape as the first set, but any of the size configs may be null, and then that entry
     * gets a null size.
     */
    @Override
    protected SessionConfig.PicCbConfigCollector createSecondPicCbConfig() {
        // Compressed, uncompressed and raw picture callback configuration.
        return new SessionConfig.PicCbConfigCollector(
                new SessionConfig.ImageCbConfig(mSecondCompPicCbImageFormat, mSecondCompPicCbImgSizeConfig != null ? mSecondCompPicCbImgSizeConfig.getSize() : null, mSecondCompPicCbOption),
                new SessionConfig.ImageCbConfig(mSecondUnCompPicCbImageFormat, mSecondCompPicCbImgSizeConfig != null ? mSecondCompPicCbImgSizeConfig.getSize() : null, mSecondUnCompPicCbOption),
                new SessionConfig.ImageCbConfig(mSecondRawPicCbImageFormat, mSecondRawPicCbImgSizeConfig != null ? mSecondRawPicCbImgSizeConfig.getSize() : null, mSecondRawPicCbOption));
    }

    /**
     * Third picture callback set, with the same null handling as the second.
     */
    @Override
    protected SessionConfig.PicCbConfigCollector createThirdPicCbConfig() {
        // Compressed, uncompressed and raw picture callback configuration.
        return new SessionConfig.PicCbConfigCollector(
                new SessionConfig.ImageCbConfig(mThirdCompPicCbImageFormat, mThirdCompPicCbImgSizeConfig != null ? mThirdCompPicCbImgSizeConfig.getSize() : null, mThirdCompPicCbOption),
                new SessionConfig.ImageCbConfig(mThirdUnCompPicCbImageFormat, mThirdCompPicCbImgSizeConfig != null ? mThirdCompPicCbImgSizeConfig.getSize() : null, mThirdUnCompPicCbOption),
                new SessionConfig.ImageCbConfig(mThirdRawPicCbImageFormat, mThirdRawPicCbImgSizeConfig != null ? mThirdRawPicCbImgSizeConfig.getSize() : null, mThirdRawPicCbOption));
    }

    /**
     * Starts a repeating uncompressed burst whose frames feed the AGIF node. The capture physical
     * id comes from the running physical camera, or else from the device's camera id, and is
     * parsed as an integer, so a non-numeric id throws NumberFormatException before any argument
     * check. Then the arguments and a CONNECTED session are checked. The AGIF node is prepared
     * last, and a false result becomes InvalidOperationException.
     */
    @Override
    public synchronized int startAgifBurstPictureRepeating(DynamicShotInfo dynamicShotInfo, Uri uri, int burstFps) throws CamAccessException {
        CLog.i(AUTO_BEAUTY_PHOTO_TAG, "startAgifBurstPictureRepeating - %s burstFps %d runningPhysicalId %s "
                + "DFovStreamType %s", dynamicShotInfo, burstFps, mRunningPhysicalId,
                mDFovStreamType);
        final CamCapability camCapability = mCamDevice.getCamCapability();
        mCapturePhysicalId = Integer.parseInt(Optional.ofNullable(mRunningPhysicalId).
                orElse(camCapability.getCameraId()));
        ConditionChecker.checkPositive(burstFps, "burstFps");
        ConditionChecker.checkNotNull(dynamicShotInfo, "dynamicShotInfo");
        ConditionChecker.checkNotNull(uri, "resultUri");
        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);
        // The node receives the frame interval in milliseconds by integer division, so 15 fps
        // gives 1000 / 15 = 66. burstFps has already been checked positive, so the division cannot
        // be by zero.
        if(!mAgifNode.prepareTakePicture(uri, (1000/burstFps))) {
            throw new InvalidOperationException("Agif is capturing");
        }

        CamDeviceRequestOptions.Builder requestOptionsBuilder = CamDeviceRequestOptions.createRequestOptions();

        requestOptionsBuilder.put(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
        requestOptionsBuilder.put(SemCaptureRequest.CONTROL_BURST_SHOT_FPS, burstFps);
        // This burst uses capture hint 2 where the normal burst uses 1. The physical id goes into
        // the request only when dynamic shot info is available.
        requestOptionsBuilder.put(SemCaptureRequest.CONTROL_CAPTURE_HINT, 2);
        if (camCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
            requestOptionsBuilder.put(SemCaptureRequest.CONTROL_CAPTURE_PHYSICAL_ID, mCapturePhysicalId);
        }
        requestOptionsBuilder.setPreview(true);
        // AGIF frames are requested uncompressed, and unlike the normal burst no thumbnail is
        // requested.
        requestOptionsBuilder.setPictureRequestOption(getPicType(PictureDataInfo.PicFormat.UN_COMP), PictureDataInfo.PicFormat.UN_COMP, true);

        int sequenceId = super.startBurstPictureRepeatingInternal(requestOptionsBuilder.build());
        // Registering the id lets the burst callbacks route this sequence's frames and start and
        // stop events to the AGIF node and the AGIF callback.
        mBurstSequenceIdMap.put(sequenceId, BURST_MODE.AGIF);
        return sequenceId;
    }

    /**
     * Starts a normal repeating burst of compressed pictures, delivered to the app one by one.
     * Physical id resolution and argument checks match the AGIF burst, without a URI or any
     * preparation of the AGIF node.
     */
    @Override
    public synchronized int startBurstPictureRepeating(DynamicShotInfo dynamicShotInfo, int burstFps) throws CamAccessException {
        CLog.i(AUTO_BEAUTY_PHOTO_TAG, "startBurstPictureRepeating - %s burstFps %d runningPhysicalId %s DFovStreamType %s", dynamicShotInfo, burstFps, mRunningPhysicalId, mDFovStreamType);
        final CamCapability camCapability = mCamDevice.getCamCapability();
        mCapturePhysicalId = Integer.parseInt(Optional.ofNullable(mRunningPhysicalId).orElse(camCapability.getCameraId()));
        ConditionChecker.checkPositive(burstFps, "burstFps");
        ConditionChecker.checkNotNull(dynamicShotInfo, "dynamicShotInfo");
        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);
        
        CamDeviceRequestOptions.Builder requestOptionsBuilder = CamDeviceRequestOptions.createRequestOptions();
        requestOptionsBuilder.put(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
        requestOptionsBuilder.put(SemCaptureRequest.CONTROL_BURST_SHOT_FPS, burstFps);

        requestOptionsBuilder.put(SemCaptureRequest.CONTROL_CAPTURE_HINT, 1);
        if (camCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
            requestOptionsBuilder.put(SemCaptureRequest.CONTROL_CAPTURE_PHYSICAL_ID, mCapturePhysicalId);
        }
        requestOptionsBuilder.setPreview(true);
        requestOptionsBuilder.setPictureRequestOption(getPicType(PictureDataInfo.PicFormat.COMP), PictureDataInfo.PicFormat.COMP, true);
        // A thumbnail is requested only when a thumbnail size is configured; otherwise
        // onBurstPictureTaken builds one from the JPEG through sendJpegThumbnail.
        requestOptionsBuilder.setThumbnail(mThumbnailCbImageSize != null);
        int sequenceId = super.startBurstPictureRepeatingInternal(requestOptionsBuilder.build());
        // Marking the id NORMAL sends its frames to the app's burst picture callback.
        mBurstSequenceIdMap.put(sequenceId, BURST_MODE.NORMAL);
        return sequenceId;
    }

    /**
     * Requires a CONNECTED session, then tells the AGIF node to stop before the repeating burst
     * itself is ended. If the state check fails, neither step runs.
     */
    @Override
    public synchronized int stopAgifBurstPictureRepeating() throws CamAccessException {
        CLog.i(AUTO_BEAUTY_PHOTO_TAG, "stopAgifBurstPictureRepeating");

        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);

        mAgifNode.stopPicture();

        return super.stopBurstPictureRepeatingInternal();
    }

    /**
     * Ends a normal burst; the sequence map entry is cleared later, in onBurstRequestRemoved.
     */
    @Override
    public synchronized int stopBurstPictureRepeating() throws CamAccessException {
        CLog.v(AUTO_BEAUTY_PHOTO_TAG, "stopBurstPictureRepeating");
        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);

        return super.stopBurstPictureRepeatingInternal();
    }

    /**
     * Sends a single capture request. The output format depends on whether any picture node needs
     * uncompressed input; otherwise the device's JPEG is used directly.
     */
    @Override
    public synchronized void takePicture(DynamicShotInfo dynamicShotInfo) throws CamAccessException {
        CLog.i(AUTO_BEAUTY_PHOTO_TAG, "takePicture - dynamicShotInfo %s runningPhysicalId %s DFovStreamType %s", dynamicShotInfo, mRunningPhysicalId, mDFovStreamType);
        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);

        final CamCapability camCapability = mCamDevice.getCamCapability();
        mCapturePhysicalId = Integer.parseInt(Optional.ofNullable(mRunningPhysicalId).orElse(camCapability.getCameraId()));

        CamDeviceRequestOptions.Builder requestBuilder = CamDeviceRequestOptions.createRequestOptions();

        // Every dynamic-shot key in this block depends on the device reporting dynamic shot info;
        // without it the request carries only the picture option and maybe a thumbnail.
        if (camCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
            // For high-resolution processing modes, the caller's condition and extra info are
            // replaced by the fixed hint 8 and extra info 0.
            if (PublicMetadata.isHighResolutionDsMode(dynamicShotInfo.getProcessingMode())) {
                // set dsCondition, dsExtraInfo for single remosaic shot.
                CLog.i(AUTO_BEAUTY_PHOTO_TAG, "takePicture - single remosaic shot, so set dsHint" +
                        "(0x%d) dsExtraInfo(0x%d)", 8, 0);
                requestBuilder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_HINT, 8);
                requestBuilder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_EXTRA_INFO, 0);
            } else {
                requestBuilder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_HINT, dynamicShotInfo.getDsCondition());
                requestBuilder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_EXTRA_INFO, dynamicShotInfo.getDsExtraInfo());
            }
            if (camCapability.getSamsungFeatureDynamicShotDeviceInfoAvailable()) {
                requestBuilder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_DEVICE_INFO, dynamicShotInfo.getDsDeviceInfo());
            }
            // The resolved physical id is sent along, and whether the preview target is included
            // follows the preview-target flag in the caller's dsExtraInfo. Without dynamic shot
            // support, setPreview is not called at all.
            requestBuilder.put(SemCaptureRequest.CONTROL_CAPTURE_PHYSICAL_ID, mCapturePhysicalId);

            // Determine whether need set preview target or not.
            requestBuilder.setPreview(PublicMetadata.getDsExtraInfoNeedPreviewTarget(dynamicShotInfo.getDsExtraInfo()));
        }

        // Beauty
        if (mBeautyNode.needPictureBeauty() || mPictureEncodeFormat == -1 ||
                mWaterMarkNode.isActivated() || (mSmartScanNode.isActivated() && mSmartScanNode.isTextDetected())) {
            // Uncompressed picture is needed for beauty, HEIF encoding, watermark or smart scan.
            requestBuilder.setPictureRequestOption(getPicType(PictureDataInfo.PicFormat.UN_COMP), PictureDataInfo.PicFormat.UN_COMP, true);
        } else {
            // When no beauty, HEIF, watermark or text-detecting smart scan needs the picture, the
            // compressed output goes through the JPEG case of onPictureTaken untouched. A
            // thumbnail is requested only if a thumbnail size exists.
            requestBuilder.setPictureRequestOption(getPicType(PictureDataInfo.PicFormat.COMP), PictureDataInfo.PicFormat.COMP, true);
            requestBuilder.setThumbnail(mThumbnailCbImageSize != null);
        }

        try {
            // A CamDeviceException from the device is rethrown as InvalidOperationException with
            // the original as its cause.
            mCamDevice.takePicture(requestBuilder.build());
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("takePicture fail", e);
        }
    }

    /**
     * Runs for each repeating capture result and pushes per-frame state into the nodes. Beauty
     * gets a low-light flag and an ISO value, the background chain is switched on or off by the
     * transient action, and each activated detector receives the result or an enable flag.
     */
    @Override
    protected void onPreviewResult(CaptureResult result, CamCapability capability) {
        // Auto beauty mode - preview
        if (mBeautyNode != null && mBeautyNode.isInitialized()) {
            final Integer lightCondition = SemCaptureResult.get(result, SemCaptureResult.CONTROL_LIGHT_CONDITION);
            if (lightCondition != null) {
                // A light condition of 16 or more sets the LLS property true, so 20 gives true and
                // 12 gives false; a missing key leaves the previous setting in place.
                mBeautyNode.setLLSProperty(16 <= lightCondition);
            }
            final int[] sensitivity = SemCaptureResult.get(result, SemCaptureResult.SENSOR_WDR_SENSITIVITY);
            if (null != sensitivity) {
                // Only the first sensitivity entry is used as the ISO value.
                mBeautyNode.setIsoProperty(sensitivity[0]);
            }
        }
        if (mAutoBeautyBgNodeChainExecutor != null) {
            final int transientAction = Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult
                    .CONTROL_TRANSIENT_ACTION)).orElse(0);
            // A missing transient action counts as 0, which activates the background chain; any
            // non-zero value deactivates it. setActivate is called only when the state changes, so
            // steady results cost just the comparison.
            final boolean isActivate = 0 == transientAction;
            if (mAutoBeautyBgNodeChainExecutor.isActivated() != isActivate) {
                CLog.i(AUTO_BEAUTY_PHOTO_TAG, "autoBeautyBgNodeChainExecutor activate %b ", isActivate);
                mAutoBeautyBgNodeChainExecutor.setActivate(isActivate);
            }
        }

        Optional.ofNullable(mIntelligentGuideNode).filter(Node::isActivated).ifPresent(node -> node
                .setLatestRepeatingCaptureResult(result));
        // Scene detection, smart scan and QR detection receive false for their enable or scan flag
        // while mIsIPPCapturing is set, and true otherwise.
        Optional.ofNullable(mSceneDetectionNode).filter(Node::isActivated)
                .ifPresent(node -> node.onRepeatingCaptureResult(result, !mIsIPPCapturing));
        Optional.ofNullable(mCompositionGuideNode).filter(Node::isActivated)
                .ifPresent(node -> node.onPreviewCaptureResult(result));
        Optional.ofNullable(mStarEffectNode).filter(Node::isActivated)
                .ifPresent(node -> node.onPreviewCaptureResult(result));
        Optional.ofNullable(mSmartScanNode).filter(Node::isActivated)
                .ifPresent(node -> node.enablePreviewScan(!mIsIPPCapturing));
        Optional.ofNullable(mSaivQRCodeNode).filter(Node::isActivated)
                .ifPresent(node -> node.enablePreviewDetection(!mIsIPPCapturing));
    }

    /**
     * Adds maker state to a processing sequence after the base class has filled it. This is a
     * watermark bitmap when watermarking is active and an image is set, the current preview
     * brighten level, and for post-process sequences with the filter-effect bit a flag to keep the
     * original image.
     */
    @Override
    protected void initializeSequence(ProcessRequest.Sequence sequence) {
        super.initializeSequence(sequence);
        if (mWaterMarkNode.isActivated() && mWaterMarkNode.getWaterMarkImage() != null) {
            // A bitmap made by Bitmap.createBitmap from the current watermark image is stored, so
            // the sequence keeps its own reference even if WATERMARK_IMAGE is set again later.
            sequence.set(ExtraBundle.WATERMARK_DATA_BITMAP, Bitmap.createBitmap(mWaterMarkNode.getWaterMarkImage()));
        }
        sequence.set(ExtraBundle.BEAUTY_CONTROL_PREVIEW_BRIGHTEN, mBeautyPreviewBrighten);
        if (sequence.getProcessType() == ProcessRequest.ProcessType.POST_PROCESS) {
            // Bitwise test: only the filter-effect bit of the sequence's extra info is examined,
            // and the other bits do not matter.
            if ((sequence.getExtraInfo() & PublicMetadata.CONTROL_DS_EXTRA_INFO_MODE_FILTER_EFFECT) != 0) {
                sequence.set(ExtraBundle.JPEG_INFO_NEED_KEEP_ORIGIN_IMAGE, true);
            }
        }
    }

    /**
     * Generate {@link MakerPrivateKey} executor that gets data from the nodes or the maker.
     */
    @Override
    protected HashMap<MakerPrivateKey<?>, Callable<Object>> getPrivateSettingExecutionMapToGet() {
        // Built once and cached, so later calls return the same map with the subclass entries
        // added to the base ones. Each lambda dereferences its node field at call time, so getters
        // must run between initializeMaker and releaseMaker, while those nodes exist.
        if (mPrivateSettingExecutionMapToGet == null) {
            mPrivateSettingExecutionMapToGet = super.getPrivateSettingExecutionMapToGet();

            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.BEAUTY_BRIGHTEN_LEVEL, () ->
                    mBeautyNode.getSkinBrightLevel());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.BEAUTY_EFFECT_IGNORE, () ->
                    mBeautyNode.getBeautyEffectIgnore());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.BEAUTY_EYE_ENLARGE_LEVEL, () ->
                    mBeautyNode.getEyeEnlargementLevel());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.BEAUTY_FACE_COLOR_LEVEL, () ->
                    mBeautyNode.getFaceColorLevel());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.BEAUTY_FACE_RETOUCH_LEVEL, () ->
                    mBeautyNode.getBeautyFaceRetouchLevel());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.BEAUTY_RELIGHT_DIRECTION, () ->
                    mBeautyNode.getRelightDirection());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.BEAUTY_RELIGHT_LEVEL, () ->
                    mBeautyNode.getRelightLevel());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.BEAUTY_RESHAPE_AUTO_SUPPORT, () ->
                    mBeautyNode.getReshapeAutoSupport());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.BEAUTY_RESHAPE_CHEEK_LEVEL, () ->
                    mBeautyNode.getReshapeCheekLevel());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.BEAUTY_RESHAPE_CHIN_LEVEL, () ->
                    mBeautyNode.getReshapeChinLevel());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.BEAUTY_RESHAPE_EYE_LEVEL, () ->
                    mBeautyNode.getReshapeEyeLevel());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.BEAUTY_RESHAPE_LIP_LEVEL, () ->
                    mBeautyNode.getReshapeLipLevel());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.BEAUTY_RESHAPE_NOSE_LEVEL, () ->
                    mBeautyNode.getReshapeNoseLevel());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.BEAUTY_SELFIE_TONE_MODE, () ->
                    mBeautyNode.getSelfieToneMode());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.BEAUTY_SLIM_FACE_LEVEL, () ->
                    mBeautyNode.getSlimFaceLevel());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.BEAUTY_SMOOTHNESS_LEVEL, () ->
                    mBeautyNode.getBeautySmoothnessLevel());
            // The composition guide mode is read back from the node's engine mode, which
            // setCompositionGuideMode writes.
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.COMPOSITION_GUIDE_MODE, () ->
                    mCompositionGuideNode.getEngineMode());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.DEVICE_ORIENTATION, () ->
                    mBeautyNode.getDeviceOrientation());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.ENABLE_BEAUTY_BYPASS, () ->
                    mBeautyNode.getBeautyBypass());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.ENABLE_BEAUTY_STR, () ->
                    mBeautyNode.getBeautyStrEnable());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.ENABLE_CROPPED_QR_IMG_CB, () ->
                    mSaivQRCodeNode.getCroppedQRImgCbEnable());
            // The palm and QR enable states are reported as the node's activation state, not as a
            // stored flag.
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.ENABLE_PALM_DETECTION, () ->
                    mDmcPalmNode.isActivated());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.ENABLE_QR_CODE_DETECTION, () ->
                    mSaivQRCodeNode.isActivated());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.ENABLE_RELIGHT_BEAUTY, () ->
                    mBeautyNode.getRelightEnabled());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.ENABLE_SMART_BEAUTY, () ->
                    mBeautyNode.getSmartBeautyEnable());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.ENABLE_SW_FACE_DETECTION, () ->
                    mBeautyNode.getFaceDetectionEnable());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.ENABLE_WATERMARK, () ->
                    mWaterMarkNode.isActivated());
            // The labs capture mode is the maker's own field, changed only by accepted modes in
            // setLabsCaptureMode.
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.LABS_CAPTURE_MODE, () ->
                    mLabsCaptureMode);
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.PALM_DETECTION_INTERVAL, () ->
                    mDmcPalmNode.getInterval());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.PALM_DETECTION_MODE, () ->
                    mDmcPalmNode.getMode());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.QR_CODE_DETECTION_INTERVAL, () ->
                    mSaivQRCodeNode.getInterval());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.QR_CODE_DETECTION_MODE, () ->
                    mSaivQRCodeNode.getQRDetectionMode());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.SCENE_DETECTION_MODE, () ->
                    mSceneDetectionNode.getSceneDetectMode());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.SMART_BEAUTY_LEVEL, () ->
                    mBeautyNode.getSmartBeautyLevel());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.SMART_SCAN_CORNER, () ->
                    mSmartScanNode.getCorners());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.SMART_SCAN_INTERVAL, () ->
                    mSmartScanNode.getInterval());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.SUPPORTED_SCENE_MODE, () ->
                    mSceneDetectionNode.getSupportedSceneMode());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.WATERMARK_IMAGE, () ->
                    mWaterMarkNode.getWaterMarkImage());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.WATERMARK_PADDING_POSITION, () ->
                    mWaterMarkNode.getPaddingPosition());
        }
        return mPrivateSettingExecutionMapToGet;
    }

    /**
     * Generate {@link MakerPrivateKey} executor setting data to node or mode.
     */
    @Override
    protected HashMap<MakerPrivateKey<?>, Consumer<Object>> getPrivateSettingExecutionMapToSet() {
        // Cached like the getter map. Each lambda casts the raw value to the type the node
        // expects, so a value of the wrong type fails with ClassCastException.
        if (mPrivateSettingExecutionMapToSet == null) {
            mPrivateSettingExecutionMapToSet = super.getPrivateSettingExecutionMapToSet();

            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.BEAUTY_BRIGHTEN_LEVEL, value -> {
                mBeautyNode.setSkinBrightLevel((Integer) value);
            });
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.BEAUTY_EFFECT_IGNORE, value -> {
                mBeautyNode.setBeautyEffectIgnore((Boolean) value);
            });
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.BEAUTY_EYE_ENLARGE_LEVEL, value -> {
                mBeautyNode.setEyeEnlargementLevel((Integer) value);
            });
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.BEAUTY_FACE_COLOR_LEVEL, value -> {
                mBeautyNode.setFaceColorLevel((Integer) value);
            });
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.BEAUTY_FACE_RETOUCH_LEVEL, value -> {
                mBeautyNode.setBeautyFaceRetouchLevel((Integer) value);
            });
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.BEAUTY_RELIGHT_DIRECTION, value -> {
                mBeautyNode.setRelightDirection((Point) value);
            });
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.BEAUTY_RELIGHT_LEVEL, value -> {
                mBeautyNode.setRelightLevel((Integer) value);
            });
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.BEAUTY_RESHAPE_AUTO_SUPPORT, value -> {
                mBeautyNode.setReshapeAutoSupport((Integer) value);
            });
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.BEAUTY_RESHAPE_CHEEK_LEVEL, value -> {
                mBeautyNode.setReshapeCheekLevel((Integer) value);
            });
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.BEAUTY_RESHAPE_CHIN_LEVEL, value -> {
                mBeautyNode.setReshapeChinLevel((Integer) value);
            });
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.BEAUTY_RESHAPE_EYE_LEVEL, value -> {
                mBeautyNode.setReshapeEyeLevel((Integer) value);
            });
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.BEAUTY_RESHAPE_LIP_LEVEL, value -> {
                mBeautyNode.setReshapeLipLevel((Integer) value);
            });
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.BEAUTY_RESHAPE_NOSE_LEVEL, value -> {
                mBeautyNode.setReshapeNoseLevel((Integer) value);
            });
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.BEAUTY_SELFIE_TONE_MODE, value -> {
                mBeautyNode.setSelfieToneMode((Integer) value);
            });
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.BEAUTY_SLIM_FACE_LEVEL, value -> {
                mBeautyNode.setSlimFaceLevel((Integer) value);
            });
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.BEAUTY_SMOOTHNESS_LEVEL, value -> {
                mBeautyNode.setBeautySmoothnessLevel((Integer) value);
            });
            // COMPOSITION_GUIDE_ACTIVATE toggles activation directly, while COMPOSITION_GUIDE_MODE
            // also initializes or deinitializes the engine.
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.COMPOSITION_GUIDE_ACTIVATE, value -> {
                mCompositionGuideNode.setActivate((Boolean) value);
            });
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.COMPOSITION_GUIDE_COMMAND, value -> {
                setCompositionGuideCommand((PrivateMetadata.CompositionGuideCommand) value);
            });
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.COMPOSITION_GUIDE_MODE, value -> {
                setCompositionGuideMode((PrivateMetadata.CompositionGuideMode) value);
            });
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.DEVICE_ORIENTATION, value -> {
                // Orientation goes to five nodes, not just beauty; see setDeviceOrientation.
                setDeviceOrientation((Integer) value);
            });
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.ENABLE_BEAUTY_BYPASS, value -> {
                mBeautyNode.setBeautyBypass((Boolean) value);
            });
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.ENABLE_BEAUTY_STR, value -> {
                mBeautyNode.setBeautyStrEnable((Boolean) value);
            });
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.ENABLE_CROPPED_QR_IMG_CB, value -> {
                mSaivQRCodeNode.setCroppedQRImgCbEnable((Boolean) value);
            });
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.ENABLE_PALM_DETECTION, value -> {
                // True sets the active mode and false sets the off mode. The result of setMode is
                // ignored here, unlike in the PALM_DETECTION_MODE repeating executor.
                mDmcPalmNode.setMode(((Boolean) value) ? PalmNodeMeta.MODE_ACTIVE : PalmNodeMeta.MODE_OFF);
            });
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.ENABLE_RELIGHT_BEAUTY, value -> {
                mBeautyNode.setRelightEnabled((Boolean) value);
            });
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.ENABLE_SMART_BEAUTY, value -> {
                mBeautyNode.setSmartBeautyEnable((Boolean) value);
            });
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.ENABLE_SW_FACE_DETECTION, value -> {
                mBeautyNode.setFaceDetectionEnable((Boolean) value);
            });
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.ENABLE_QR_CODE_DETECTION, value -> {
                // The QR and watermark enable values go to initializeNode, with false as the
                // second argument, rather than to a plain setter.
                mSaivQRCodeNode.initializeNode((Boolean) value, false);
            });
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.ENABLE_WATERMARK, value -> {
                mWaterMarkNode.initializeNode((Boolean) value, false);
            });
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.LABS_CAPTURE_MODE, value -> {
                setLabsCaptureMode((PrivateMetadata.LabsCaptureMode) value);
            });
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.PALM_DETECTION_INTERVAL, value -> {
                mDmcPalmNode.setInterval((Long) value);
            });
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.QR_CODE_DETECTION_INTERVAL, value -> {
                mSaivQRCodeNode.setInterval((Long) value);
            });
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.QR_CODE_DETECTION_MODE, value -> {
                mSaivQRCodeNode.setQRDetectionMode((Integer) value);
            });
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.SCENE_DETECTION_MODE, value -> {
                mSceneDetectionNode.setSceneDetectMode((Integer) value);
            });
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.SMART_BEAUTY_LEVEL, value -> {
                mBeautyNode.setSmartBeautyLevel((Integer) value);
            });
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.SMART_SCAN_CORNER, value -> {
                mSmartScanNode.setCorners((float[]) value);
            });
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.SMART_SCAN_INTERVAL, value -> {
                mSmartScanNode.setInterval((Long) value);
            });
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.WATERMARK_IMAGE, value -> {
                mWaterMarkNode.setWaterMarkImage((Bitmap) value);
            });
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.WATERMARK_PADDING_POSITION, value -> {
                mWaterMarkNode.setPaddingPosition((Point) value);
            });

        }
        return mPrivateSettingExecutionMapToSet;
    }

    /**
     * Generate {@link MakerPrivateKey} executor that apply repeating key and return is success or not.
     */
    @Override
    protected HashMap<MakerPrivateKey<?>, MakerBase.ApplyRepeatingKeyExecutor<Object, Integer>> getApplyRepeatingKeyExecutionMap() {
        // Cached like the other maps. Each executor turns a key value into an on or off flag for a
        // repeating-mode key and returns the result of applyRepeatingKey.
        if (mApplyRepeatingKeyExecutionMap == null) {
            mApplyRepeatingKeyExecutionMap = super.getApplyRepeatingKeyExecutionMap();

            mApplyRepeatingKeyExecutionMap.put(MakerPrivateKey.ENABLE_PALM_DETECTION, value ->
                    applyRepeatingKey(PhotoMakerBase.PhotoMakerRepeatingModeManager.REPEATING_KEY_PALM_DETECTION, (boolean) value));
            mApplyRepeatingKeyExecutionMap.put(MakerPrivateKey.ENABLE_QR_CODE_DETECTION, value ->
                    applyRepeatingKey(PhotoMakerBase.PhotoMakerRepeatingModeManager.REPEATING_KEY_QR_CODE_DETECTION, (boolean) value));
            mApplyRepeatingKeyExecutionMap.put(MakerPrivateKey.ENABLE_RELIGHT_BEAUTY, value ->
                    applyRepeatingKey(PhotoMakerBase.PhotoMakerRepeatingModeManager.REPEATING_KEY_RELIGHT_BEAUTY, (boolean) value));
            mApplyRepeatingKeyExecutionMap.put(MakerPrivateKey.ENABLE_SW_FACE_DETECTION, value ->
                    applyRepeatingKey(PhotoMakerBase.PhotoMakerRepeatingModeManager.REPEATING_KEY_SW_FACE_DETECTION, (boolean) value));
            // The composition guide counts as on for mode values above -1, matching
            // setCompositionGuideMode; 0 gives on and -1 gives off.
            mApplyRepeatingKeyExecutionMap.put(MakerPrivateKey.COMPOSITION_GUIDE_MODE, value ->
                    applyRepeatingKey(PhotoMakerBase.PhotoMakerRepeatingModeManager.REPEATING_KEY_COMPOSITION_GUIDE, ((PrivateMetadata.CompositionGuideMode) value)
                            .getValue() > -1));
            // The labs capture mode counts as on for values above 0, so modes 1 and 2 enable it
            // and 0 disables it.
            mApplyRepeatingKeyExecutionMap.put(MakerPrivateKey.LABS_CAPTURE_MODE, value ->
                    applyRepeatingKey(PhotoMakerBase.PhotoMakerRepeatingModeManager.REPEATING_KEY_LABS_CAPTURE_MODE,
                            ((PrivateMetadata.LabsCaptureMode)value).getValue() > 0));
            // The palm mode is written to the node here as a side effect, and the boolean that
            // setMode returns decides the repeating key.
            mApplyRepeatingKeyExecutionMap.put(MakerPrivateKey.PALM_DETECTION_MODE, value ->
                    applyRepeatingKey(PhotoMakerBase.PhotoMakerRepeatingModeManager.REPEATING_KEY_PALM_DETECTION,
                            mDmcPalmNode.setMode((int) value)));
            // Scene detection counts as on for any mode above 0.
            mApplyRepeatingKeyExecutionMap.put(MakerPrivateKey.SCENE_DETECTION_MODE, value ->
                    applyRepeatingKey(PhotoMakerBase.PhotoMakerRepeatingModeManager.REPEATING_KEY_SCENE_DETECTION, (int) value > 0));
        }
        return mApplyRepeatingKeyExecutionMap;
    }

    /**
     * Set device orientation to each nodes.
     */
    private void setDeviceOrientation(int deviceOrientation) {
        // All five nodes must exist, so this is valid only between initializeMaker and
        // releaseMaker; mIntelligentGuideNode comes from the base class.
        mBeautyNode.setDeviceOrientation(deviceOrientation);
        mSceneDetectionNode.setDeviceOrientation(deviceOrientation);
        mIntelligentGuideNode.setDeviceOrientation(deviceOrientation);
        mCompositionGuideNode.setDeviceOrientation(deviceOrientation);
        mDmcPalmNode.setDeviceOrientation(deviceOrientation);
    }

    /**
     * Execute {@link PrivateMetadata.CompositionGuideCommand}.
     */
    private void setCompositionGuideCommand(PrivateMetadata.CompositionGuideCommand command) {
        // Commands are ignored while the composition guide node is not activated.
        if (!mCompositionGuideNode.isActivated()) {
            return;
        }
        // Value 2 asks the node to check stability before it resets, value 1 resets the engine at
        // once, and any other value does nothing.
        switch (command.getValue()) {
            case 2:
                mCompositionGuideNode.checkStableToReset();
                break;
            case 1:
                mCompositionGuideNode.resetEngine();
                break;
            default:
        }
    }

    /**
     * Execute {@link PrivateMetadata.CompositionGuideMode}.
     */
    private void setCompositionGuideMode(PrivateMetadata.CompositionGuideMode mode) {
        // A mode of -1 or below means disabled. The engine mode is stored before the initialize or
        // deinitialize call: mode 0 stores 0 and initializes, and mode -1 stores -1 and
        // deinitializes.
        boolean isEnabled = mode.getValue() > -1;
        mCompositionGuideNode.setEngineMode(mode.getValue());
        if (isEnabled) {
            mCompositionGuideNode.initialize(true);
        } else {
            mCompositionGuideNode.deinitialize();
        }
    }

    /**
     * Execute {@link PrivateMetadata.LabsCaptureMode}.
     */
    private void setLabsCaptureMode(PrivateMetadata.LabsCaptureMode mode) {
        final int modeType = mode.getValue();
        // A repeated request for the active mode does nothing, so the nodes are not reinitialized.
        if (modeType == mLabsCaptureMode) {
            return;
        }
        CLog.w(getMakerTag(), "LABS_CAPTURE_MODE : " + modeType);
        // Each mode keeps at most one of star effect and smart scan initialized. 0 shuts down
        // both, 1 starts star effect and stops smart scan, and 2 does the reverse. For example,
        // switching from 1 to 2 deinitializes the star node, initializes smart scan and stores 2.
        switch (modeType) {
            case 0:
                if (mStarEffectNode.isInitialized()) {
                    mStarEffectNode.deinitialize();
                }
                if (mSmartScanNode.isInitialized()) {
                    mSmartScanNode.deinitialize();
                }
                break;
            case 1:
                mStarEffectNode.initialize(true);
                if (mSmartScanNode.isInitialized()) {
                    mSmartScanNode.deinitialize();
                }
                break;
            case 2:
                if (mStarEffectNode.isInitialized()) {
                    mStarEffectNode.deinitialize();
                }
                mSmartScanNode.initialize(true);
                break;
            default:
                CLog.e(getMakerTag(), "setLabsCaptureMode - unsupported labsCaptureMode %d", modeType);
                // Unknown values return before mLabsCaptureMode is updated, so the previous mode
                // stays recorded and the nodes are untouched.
                return;
        }
        mLabsCaptureMode = modeType;
    }

    /**
     * Add the star effect and extra post process flags to dsExtraInfo.
     */
    @Override
    protected int getDsExtraInfo(CaptureResult captureResult) {
        // Starts from the base class flags and only ORs bits in, so a flag set by the base class
        // is never cleared here.
        int dsExtraInfo = super.getDsExtraInfo(captureResult);

        // A missing dynamic shot condition counts as 0 before the mode is extracted from it.
        final int dsCondition = Optional.ofNullable(SemCaptureResult.get(captureResult,
                SemCaptureResult.CONTROL_DYNAMIC_SHOT_CONDITION)).orElse(0);
        // The star-effect bit is added only when the star node is active, has reported at least
        // one light through onLightDetected, and the dynamic-shot mode in the result is
        // LLHDR_MERGE_LZT (30). Any other mode leaves the bit clear even when lights were detected.
        if (mStarEffectNode != null && mStarEffectNode.isActivated() && mStarEffectNode.getDetectedLightNum() > 0) {
            if (Objects.equals(PublicMetadata.getDsMode(dsCondition), PublicMetadata.CONTROL_DS_MODE_LLHDR_MERGE_LZT)) {
                dsExtraInfo |= PublicMetadata.CONTROL_DS_EXTRA_INFO_MODE_STAR_EFFECT;
            }
        }

        // The extra post-process bit is set whenever beauty, watermark or HEIF needs the picture,
        // unless the overheat check at low power mode L5 reports true.
        if (isExtraPostProcessCondition() && !checkOverHeatCondition(PublicMetadata.CONTROL_OVER_HEAT_HINT_LOW_POWER_MODE_L5)) {
            dsExtraInfo |= PublicMetadata.CONTROL_DS_EXTRA_INFO_MODE_EXTRA_POST_PROCESS;
        }

        return dsExtraInfo;
    }

    /**
     * Each node is checked for null first, so before initializeMaker or after releaseMaker this
     * returns false. Any one true test is enough.
     */
    protected boolean isExtraPostProcessCondition() {
        return (mBeautyNode != null && mBeautyNode.needPictureBeauty())
                || (mWaterMarkNode != null && mWaterMarkNode.isActivated())
                || (mHeifNode != null && mHeifNode.isActivated());
    }

    @Override
    protected void initializeMaker() {
        // Builds all nodes after the base class setup. The preview lock is taken first and the
        // picture lock inside it, the same order as in releaseMaker. Callbacks that take either
        // lock therefore wait until the nodes they use are in place.
        super.initializeMaker();
        CLog.i(AUTO_BEAUTY_PHOTO_TAG, "initializeMaker E");
        mPreviewProcessLock.lock();
        try {
            mPictureProcessLock.lock();
            final CamCapability camCapability = mCamDevice.getCamCapability();
            // The picture lock covers only creation and wiring of the picture nodes; the preview
            // and background nodes are built while only the preview lock is held.
            try {
                // picture nodes
                mBeautyNode = NodeFactory.create(BeautyNodeBase.class, new BeautyNodeBase.BeautyInitParam(
                        mMainPreviewCbSize, camCapability), mBeautyNodeCallback);
                mStarEffectNode = NodeFactory.create(StarEffectNodeBase.class, mMainPreviewCbSize, mStarEffectCallback);
                mSmartScanNode = NodeFactory.create(SmartScanNodeBase.class, mMainPreviewCbSize, mSmartScanCallback);
                mJpegNode = NodeFactory.create(JpegNodeBase.class, mJpegNodeCallback);
                mHeifNode = new SecHeifNode(camCapability, mHeifNodeCallback);
                mWaterMarkNode = new WaterMarkNode(new WaterMarkNode.WaterMarkInitParam(camCapability),
                        mWaterMarkCallback);

                // picture node connection
                Node.connectPort(mBeautyNode.OUTPUTPORT_PICTURE, mStarEffectNode.INPUTPORT_PICTURE);
                Node.connectPort(mStarEffectNode.OUTPUTPORT_PICTURE, mSmartScanNode.INPUTPORT_PICTURE);
                Node.connectPort(mSmartScanNode.OUTPUTPORT_PICTURE, mWaterMarkNode.INPUTPORT_PICTURE);
                Node.connectPort(mWaterMarkNode.OUTPUTPORT_PICTURE, mJpegNode.INPUTPORT_PICTURE);
                Node.connectPort(mJpegNode.OUTPUTPORT_PICTURE, mHeifNode.INPUTPORT_PICTURE);
                Node.setOutputPortDataCallback(mHeifNode.OUTPUTPORT_PICTURE, this.mEncodeResultCallback);
            } finally {
                mPictureProcessLock.unlock();
            }

            // Preview beauty is enabled on the node and the live beauty repeating key is turned
            // on.
            mBeautyNode.setPreviewBeautyEnable(true);
            mRepeatingModeManager.enableRepeatingKey(PhotoMakerBase.PhotoMakerRepeatingModeManager.REPEATING_KEY_LIVE_BEAUTY, true);

            enableProducePreviewFrame(true);

            // Preview node chain
            mPreviewNodeChain = new NodeChain<>(new NodeChain.Key<Image, Image>(
                    1, Node.PORT_TYPE_PREVIEW) {
            });
            // The preview chain runs beauty and then star effect on each main preview frame passed
            // in by the constructor's preview callback.
            mPreviewNodeChain.addNode(mBeautyNode, BeautyNodeBase.class, Node.PORT_TYPE_PREVIEW);
            mPreviewNodeChain.addNode(mStarEffectNode, StarEffectNodeBase.class, Node.PORT_TYPE_PREVIEW);

            // AgifNode
            mAgifNode = new AgifNode(ImageUtils.getNearestSizeWithFixedWidth(
                    mFirstCompPicCbImgSizeConfig.getSize(), 640),
                    30, mAgifNodeCallback, mContext);
            // The AGIF node takes the first compressed picture size brought to the nearest size
            // with a fixed width of 640, so the first compressed size config must be set before
            // this point.
            mAgifNode.initialize(true);

            mSaivQRCodeNode = new SaivQRCodeNode(mMainPreviewCbSize, mQRCodeCallback);

            // background node chain
            Integer sensorStreamType = null;
            // The active array size is looked up for the sensor stream type from the picture
            // request map only when sensor crop is available; otherwise null is passed to those
            // lookups.
            if (camCapability.getSamsungFeatureSensorCropAvailable()) {
                sensorStreamType = SemCaptureRequest.get(mPictureRequestBuilderMap, mCamDevice.getId(), SemCaptureRequest.SENSOR_STREAM_TYPE);
            }
            mSceneDetectionNode = NodeFactory.create(SceneDetectionNodeBase.class,
                    new SceneDetectionNodeBase.SceneDetectionInitParam(mMainPreviewCbSize, camCapability
                            .getSensorInfoActiveArraySize(sensorStreamType), camCapability.getLensFacing(),
                            camCapability.getSensorOrientation(), mContext), mSceneDetectionCallback);
            mCompositionGuideNode = new MivezaCompositionGuideNode(mMainPreviewCbSize, camCapability.getLensFacing(),
                    camCapability.getSensorOrientation(), camCapability.getSensorInfoActiveArraySize(sensorStreamType),
                    mCompositionGuideCallback, mContext);
            mDmcPalmNode = new DmcPalmNode(mMainPreviewCbSize, camCapability.getLensFacing(),
                    camCapability.getSensorOrientation(), mPalmNodeCallback);

            NodeChain<ImageBuffer, Void> backgroundNodeChain = new NodeChain<>(new NodeChain.Key<ImageBuffer, Void>
                    (2, Node.PORT_TYPE_BACKGROUND_PREVIEW) {
            });
            // Background chain order is QR code, scene detection, intelligent guide, composition
            // guide, smart scan, then palm; smart scan is in the picture chain as well.
            backgroundNodeChain.addNode(mSaivQRCodeNode, SaivQRCodeNode.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            backgroundNodeChain.addNode(mSceneDetectionNode, SceneDetectionNodeBase.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            backgroundNodeChain.addNode(mIntelligentGuideNode, IntelligentGuideNodeBase.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            backgroundNodeChain.addNode(mCompositionGuideNode, MivezaCompositionGuideNode.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            backgroundNodeChain.addNode(mSmartScanNode, SmartScanNodeBase.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            backgroundNodeChain.addNode(mDmcPalmNode, DmcPalmNode.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            // The executor takes each main preview frame from the preview callback, and
            // onPreviewResult switches it on or off by the transient action.
            mAutoBeautyBgNodeChainExecutor = new MakerUtils.BackgroundNodeChainExecutor(backgroundNodeChain, mMainPreviewCbSize);
        } finally {
            mPreviewProcessLock.unlock();
        }

        CLog.i(AUTO_BEAUTY_PHOTO_TAG, "initializeMaker X");
    }

    @Override
    protected void releaseMaker() {
        // Releases nodes under the same lock order as initializeMaker, so preview and picture
        // callbacks wait while references are cleared. Each node is released only if present and
        // then set to null, so a second call skips them.
        super.releaseMaker();
        CLog.i(AUTO_BEAUTY_PHOTO_TAG, "releaseMaker");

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
                if (mHeifNode != null) {
                    mHeifNode.release();
                    mHeifNode = null;
                }
                if (mJpegNode != null) {
                    mJpegNode.release();
                    mJpegNode = null;
                }
                if (mSmartScanNode != null) {
                    mSmartScanNode.release();
                    mSmartScanNode = null;
                }
                if (mStarEffectNode != null) {
                    mStarEffectNode.release();
                    mStarEffectNode = null;
                }
                if (mWaterMarkNode != null) {
                    mWaterMarkNode.release();
                    mWaterMarkNode = null;
                }
            } finally {
                mPictureProcessLock.unlock();
            }
            if (mPreviewNodeChain != null) {
                mPreviewNodeChain.release();
                mPreviewNodeChain = null;
            }
            if (mAutoBeautyBgNodeChainExecutor != null) {
                mAutoBeautyBgNodeChainExecutor.release();
                mAutoBeautyBgNodeChainExecutor = null;
            }
            // These four nodes were only added to the background chain; here only their references
            // are cleared, after the executor that holds that chain has been released.
            mCompositionGuideNode = null;
            mDmcPalmNode = null;
            mSaivQRCodeNode = null;
            mSceneDetectionNode = null;
        } finally {
            mPreviewProcessLock.unlock();
        }
    }

    @Override
    protected CLog.Tag getMakerTag() {
        return AUTO_BEAUTY_PHOTO_TAG;
    }

    /**
     * The index for AutoBeautyPhotoMaker
     */
    @Override
    protected int getMakerIndex() {
        // Identifies this maker to the base class by the auto maker index.
        return MAKER_INDEX_AUTO;
    }

}
