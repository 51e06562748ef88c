/*
 * Turns camera preview frames and captured pictures into app output, running face alignment, face
 * landmark, palm, human-tracking and facial-attribute analysis and an optional beauty filter on
 * the way. initializeMaker creates the nodes and wires them into two foreground preview chains and
 * two background chains. Each preview frame goes through one foreground/background pair, chosen by
 * the beauty node's face retouch level. takePicture asks the device for an uncompressed picture
 * when picture beauty is needed, which then flows beauty node to JPEG node to mEncodeJpeg;
 * otherwise it asks for a device JPEG that is passed straight on. Node events reach the app
 * through the maker callback manager, and private setting keys reach the nodes through three
 * lazily built maps, while the preview and picture process locks order node use against setup and
 * teardown.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.Face;
import android.media.Image;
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
import com.samsung.android.camera.core2.container.RelightTransformData;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureRequest;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.node.NodeChain;
import com.samsung.android.camera.core2.node.NodeFactory;
import com.samsung.android.camera.core2.node.beauty.BeautyNodeBase;
import com.samsung.android.camera.core2.node.faceAlignment.FaceAlignmentNodeBase;
import com.samsung.android.camera.core2.node.faceLandmark.FaceLandmarkNodeBase;
import com.samsung.android.camera.core2.node.facialAttribute.FacialAttributeNodeBase;
import com.samsung.android.camera.core2.node.humanTracking.HumanTrackingNodeBase;
import com.samsung.android.camera.core2.node.jpeg.JpegNodeBase;
import com.samsung.android.camera.core2.node.palm.DmcPalmNode;
import com.samsung.android.camera.core2.node.palm.PalmNodeMeta;
import com.samsung.android.camera.core2.processor.ProcessRequest;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;

import java.util.HashMap;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

/**
 * The node fields are null until initializeMaker runs and null again after releaseMaker. The
 * preview callback, takePicture, setDeviceOrientation and the setting lambdas dereference them
 * without null checks, so those must only run between the two calls.
 */
class StickerPhotoMaker extends ProcessingPhotoMakerBase {
    private static final CLog.Tag STICKER_PHOTO_TAG = new CLog.Tag(StickerPhotoMaker.class.getSimpleName());

    private BeautyNodeBase mBeautyNode;
    private JpegNodeBase mJpegNode;
    private DmcPalmNode mDmcPalmNode;
    private FaceAlignmentNodeBase mFaceAlignmentNode;
    private FaceLandmarkNodeBase mFaceLandmarkNode;
    private FacialAttributeNodeBase mFacialAttributeNode;
    private HumanTrackingNodeBase mHumanTrackingNode;

    /**
     * Last preview brighten level that the beauty node reported as result type 1. It stays 0 until
     * such a report arrives, and initializeSequence copies it into every new sequence.
     * releaseMaker does not reset it, so a value carries over a release and a later
     * re-initialization.
     */
    private int mBeautyPreviewBrighten = 0;

    /**
     * Foreground chain holding only the beauty node. The preview callback uses it while the face
     * retouch level is above 0, and publishes its output as the preview frame.
     */
    private NodeChain<Image, Image> mPreviewNodeChain;
    /**
     * Foreground chain for a retouch level of 0 or below, with human tracking followed by facial
     * attribute. Its output image is what gets published in that case.
     */
    private NodeChain<Image, Image> mPreviewNodeChain2;
    /**
     * Background executor paired with mPreviewNodeChain. Its chain feeds face alignment, face
     * landmark, palm and human tracking and produces no output image.
     */
    private MakerUtils.BackgroundNodeChainExecutor mStickerBgNodeChainExecutor;
    /**
     * Paired with mPreviewNodeChain2. It runs the same nodes as the first background chain minus
     * human tracking, which chain 2 already runs in the foreground, so each frame reaches human
     * tracking through one chain in either branch.
     */
    private MakerUtils.BackgroundNodeChainExecutor mStickerBgNodeChainExecutor2;

    /**
     * Forwards beauty node events. Errors become picture errors with code 0, the preview brighten
     * level is cached for later sequences, and software face detection results go to the app's
     * listener.
     */
    private final BeautyNodeBase.NodeCallback mBeautyNodeCallback = new BeautyNodeBase.NodeCallback() {
        @Override
        public void onError() {
            CallbackHelper.PictureCallbackHelper.onError(STICKER_PHOTO_TAG,
                    mPictureCallback, 0, mCamDevice);
        }

        @Override
        public void onPreviewProcessResult(int resultType, Object data) {
            // result type 1 carries the preview brighten level
            if (resultType == 1) {
                // Unchecked cast: for result type 1, data must be an Integer or this throws
                // ClassCastException, and a null throws NullPointerException on unboxing.
                mBeautyPreviewBrighten = (int) data;
            }
        }

        @Override
        public void onSwFaceDetection(Face[] faces) {
            // Reads mCamDevice once into a local so the null check and the forwarded call see the
            // same device even if the field changes between them. The event is dropped when no
            // device is set or no listener is registered.
            CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                Optional.ofNullable(mMakerCallbackManager.getSwFaceDetectionEventCallback())
                        .ifPresent(it -> it.onSwFaceDetection(faces, camDevice));
            }
        }

        @Override
        public void onRelightData(RelightTransformData[] relightTransformList) {
        }
    };

    /**
     * Last stage of the uncompressed picture path. It receives the JPEG that mJpegNode encoded
     * from the beauty-processed YUV and passes it with its extra bundle to the picture callback.
     */
    private final Node.OutputPort.PortDataCallback<ImageBuffer> mEncodeJpeg = (imageBuffer, extraBundle) -> {
        CLog.v(STICKER_PHOTO_TAG, "onDataReceived : mEncodeJpeg " + imageBuffer);
        sendPictureData(STICKER_PHOTO_TAG, mPictureCallback, imageBuffer, extraBundle);
    };

    private final FaceAlignmentNodeBase.NodeCallback mFaceAlignmentNodeCallback =
            new FaceAlignmentNodeBase.NodeCallback() {
                @Override
                public void onFaceAlignmentData(byte[] faceAlignmentData) {
                    // Same snapshot-and-drop pattern as onSwFaceDetection. The raw alignment bytes
                    // are forwarded unchanged together with the device.
                    CamDevice camDevice = mCamDevice;
                    if (camDevice != null) {
                        Optional.ofNullable(mMakerCallbackManager.getFaceAlignmentEventCallback())
                                .ifPresent(it -> it.onFaceAlignmentData(faceAlignmentData, camDevice));
                    }
                }
            };

    private final FaceLandmarkNodeBase.NodeCallback mFaceLandmarkNodeCallback =
            new FaceLandmarkNodeBase.NodeCallback() {
                @Override
                public void onFaceLandmarkData(byte[] faceLandmarkData) {
                    // Landmark bytes are forwarded unchanged, and only when a device and a
                    // listener are both present.
                    CamDevice camDevice = mCamDevice;
                    if (camDevice != null) {
                        Optional.ofNullable(mMakerCallbackManager.getFaceLandmarkEventCallback())
                                .ifPresent(it -> it.onFaceLandmarkData(faceLandmarkData, camDevice));
                    }
                }
            };

    private final FacialAttributeNodeBase.NodeCallback mFacialAttributeCallback =
            new FacialAttributeNodeBase.NodeCallback() {
                @Override
                public void onError(int errorCode) {
                    // Node errors go to the facial attribute listener with the node's own code,
                    // not to the picture callback.
                    CamDevice camDevice = mCamDevice;
                    if (camDevice != null) {
                        Optional.ofNullable(mMakerCallbackManager.getFacialAttributeEventCallback())
                                .ifPresent(it -> it.onError(errorCode, camDevice));
                    }
                }

                @Override
                public void onFacialAttributeResult(long timestamp, byte[] result) {
                    // The result keeps the node's timestamp so the listener can match it to a
                    // frame.
                    CamDevice camDevice = mCamDevice;
                    if (camDevice != null) {
                        Optional.ofNullable(mMakerCallbackManager.getFacialAttributeEventCallback())
                                .ifPresent(it -> it.onFacialAttributeResult(timestamp, result, camDevice));
                    }
                }
            };

    private final HumanTrackingNodeBase.NodeCallback mHumanTrackingNodeCallback =
            new HumanTrackingNodeBase.NodeCallback() {
                @Override
                public void onHumanTrackingData(byte[] exifBuffer, Rect[] detectedFaces, Rect[] detectedBodies) {
                    CamDevice camDevice = mCamDevice;
                    if (camDevice != null) {
                        // The counts are logged before the listener check, so detectedFaces and
                        // detectedBodies must be non-null whenever a device is set, even with no
                        // listener registered.
                        CLog.i(STICKER_PHOTO_TAG, "onHumanTrackingData - face num=%d, body num=%d",
                                detectedFaces.length, detectedBodies.length);
                        Optional.ofNullable(mMakerCallbackManager.getHumanTrackingEventCallback())
                                .ifPresent(it -> it.onHumanTrackingData(exifBuffer, detectedFaces, detectedBodies, camDevice));
                    }
                }
            };

    /**
     * Reports JPEG node events on the picture and thumbnail callbacks. Errors always use code 0
     * and not the node's own error value.
     */
    private final JpegNodeBase.NodeCallback mJpegNodeCallback = new JpegNodeBase.NodeCallback() {
        @Override
        public void onError(int error) {
            CallbackHelper.PictureCallbackHelper.onError(STICKER_PHOTO_TAG,
                    mPictureCallback, 0, mCamDevice);
        }

        // Maps encoder progress 0..100 onto 90..100 with integer division. For example, 0 gives
        // 90, 55 gives 5 + 90 = 95, and 100 gives 100.
        @Override
        public void onProgress(int progress) {
            // jpeg encoding covers the last 10 percent of the progress
            CallbackHelper.PictureCallbackHelper.onProgress(STICKER_PHOTO_TAG,
                    mPictureCallback, progress / 10 + 90,
                    mCamDevice);
        }

        @Override
        public void onThumbnail(DirectBuffer directBuffer, int format, Size size) {
            // Wraps the encoder's thumbnail buffer in an ImageInfo built from its size and format.
            // The stride info takes the width and height directly, so a 320x240 thumbnail gets 320
            // and 240.
            CallbackHelper.ThumbnailCallbackHelper.onThumbnailTaken(STICKER_PHOTO_TAG,
                    mThumbnailCallback, ImageBuffer.wrap(directBuffer,
                            new ImageInfo(size, format, 0, null,
                                    new ImageInfo.StrideInfo(size,
                                            size.getWidth(),
                                            size.getHeight()))), mCamDevice);
        }
    };

    /**
     * Forwards each palm rectangle with its frame timestamp, using the same snapshot-and-drop
     * pattern as the other node callbacks.
     */
    private final DmcPalmNode.NodeCallback mPalmNodeCallback = new DmcPalmNode.NodeCallback() {
        @Override
        public void onPalmRect(Long timestamp, Rect palmRect) {
            CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                Optional.ofNullable(mMakerCallbackManager.getPalmDetectionEventCallback())
                        .ifPresent(it -> it.onPalmDetection(timestamp, palmRect, camDevice));
            }
        }
    };

    /**
     * StickerPhotoMaker Constructor.
     *
     * @param handler thread handler.
     * @param context context.
     */
    public StickerPhotoMaker(Handler handler, Context context) {
        super(handler, context);

        // The compressed outputs are JPEG and the uncompressed ones YUV_420_888. These match the
        // two formats that onPictureTaken handles: YUV goes into the beauty node and JPEG is
        // passed through.
        mMainPreviewCbImageFormat = ImageFormat.YUV_420_888;
        mFirstCompPicCbImageFormat = ImageFormat.JPEG;
        mFirstUnCompPicCbImageFormat = ImageFormat.YUV_420_888;
        mSecondCompPicCbImageFormat = ImageFormat.JPEG;
        mSecondUnCompPicCbImageFormat = ImageFormat.YUV_420_888;
        mThirdCompPicCbImageFormat = ImageFormat.JPEG;
        mThirdUnCompPicCbImageFormat = ImageFormat.YUV_420_888;
        mThumbnailCbImageFormat = ImageFormat.YUV_420_888;
        mPreviewUpdateByHal = false;

        // mCamDeviceMainPreviewCallback for StickerPhotoMaker.
        mCamDeviceMainPreviewCallback = (previewImage, cameraId) -> {
            // A frame is processed only when lockIfFlagEnabled returns true. Otherwise it is
            // skipped entirely, including the app's preview callback. initializeMaker and
            // releaseMaker hold this lock while they create or clear the nodes and chains used
            // below.
            if (mPreviewProcessLock.lockIfFlagEnabled()) {
                try {
                    // Preview data callback process
                    int beautyFaceRetouchLevel = mBeautyNode.getBeautyFaceRetouchLevel();
                    CLog.v(STICKER_PHOTO_TAG, "MainPreviewCallback onPreviewFrame - " +
                            "beautyFaceRetouchLevel=%d", beautyFaceRetouchLevel);
                    // A retouch level above 0 (e.g. 3) sends the frame to the beauty chain and the
                    // four-node background chain. A level of 0 sends it to the tracking/attribute
                    // chain and the three-node background chain.
                    if (beautyFaceRetouchLevel > 0) {
                        mStickerBgNodeChainExecutor.execute(
                                previewImage, new ExtraBundle());

                        // The foreground chain's returned image, not previewImage, is what
                        // producePreviewFrame publishes.
                        producePreviewFrame(mPreviewNodeChain.process(
                                previewImage));
                    } else {
                        mStickerBgNodeChainExecutor2.execute(
                                previewImage, new ExtraBundle());

                        producePreviewFrame(mPreviewNodeChain2.process(
                                previewImage));
                    }
                    // The extra preview frame and the app's preview callback both get the original
                    // previewImage rather than the chain output.
                    produceExtraPreviewFrame(previewImage);
                    CallbackHelper.PreviewCallbackHelper.onPreviewFrame(STICKER_PHOTO_TAG,
                            mMainPreviewCallback, previewImage, mCamDevice);
                } finally {
                    mPreviewProcessLock.unlock();
                }
            }
        };

        // mCamDevicePictureCallback for StickerPhotoMaker.
        mCamDevicePictureCallback = new CamDevice.PictureCallback() {
            @Override
            public void onError(CaptureFailure failure) {
                CLog.i(STICKER_PHOTO_TAG,
                        "PictureCallback onError %d",
                        failure.getReason());

                // Passes the capture failure reason on as the error code, unlike the node errors,
                // which report 0.
                CallbackHelper.PictureCallbackHelper.onError(STICKER_PHOTO_TAG,
                        mPictureCallback, failure.getReason(), mCamDevice);
            }

            @Override
            public void onPictureSequenceCompleted(int sequenceId, long frameNumber) {
                CLog.i(STICKER_PHOTO_TAG,
                        "PictureCallback onPictureSequenceCompleted - sequenceId %d, frameNumber %d",
                        sequenceId, frameNumber);
            }

            @Override
            public void onPictureTaken(ImageBuffer pictureData, ExtraBundle pictureExtraBundle,
                                       CamCapability cameraId, boolean hasThumbnailImage) {
                CLog.i(STICKER_PHOTO_TAG,
                        "PictureCallback onPictureTaken - pictureData %s, hasThumbnailImage %b",
                        pictureData, hasThumbnailImage);

                // When the picture lock's flag is not enabled, the picture is not processed and
                // the caller gets an error with code 0 instead.
                if (mPictureProcessLock.lockIfFlagEnabled()) {
                    try {
                        // Picture data callback process
                        ImageInfo info = pictureData.getImageInfo();
                        switch (info.getFormat()) {
                            case ImageFormat.YUV_420_888:
                                // YUV capture, which takePicture requests when picture beauty is
                                // needed. The JPEG node is configured from this picture's
                                // ImageInfo before the data enters the beauty node, whose picture
                                // output initializeMaker connected to the JPEG node, so the
                                // encoded result comes back through mEncodeJpeg.
                                mJpegNode.setCompressConfiguration(
                                        new JpegNodeBase.CompressConfiguration(cameraId, info));
                                Node.set(mBeautyNode.INPUTPORT_PICTURE, pictureData, pictureExtraBundle);
                                break;
                            case ImageFormat.JPEG:
                                // Device JPEG: a thumbnail is derived from the JPEG only when the
                                // device did not deliver one with it.
                                if (!hasThumbnailImage) {
                                    sendJpegThumbnail(pictureData);
                                }
                                CallbackHelper.PictureCallbackHelper.onPictureTaken(STICKER_PHOTO_TAG,
                                        mPictureCallback, pictureData, pictureExtraBundle,
                                        mCamDevice);
                                break;
                            // Any other format is logged and dropped, and the picture callback
                            // gets neither data nor an error.
                            default:
                                CLog.e(STICKER_PHOTO_TAG,
                                        "PictureCallback onPictureTaken fail - unsupported pictureFormat" +
                                                info.getFormat());
                                break;
                        }
                    } finally {
                        mPictureProcessLock.unlock();
                    }
                } else {
                    CLog.e(STICKER_PHOTO_TAG, "PictureCallback onPictureTaken fail - pictureProcess is not enabled");
                    CallbackHelper.PictureCallbackHelper.onError(STICKER_PHOTO_TAG,
                            mPictureCallback, 0, mCamDevice);
                }
            }

            @Override
            public void onShutter(Long timestamp) {
                // The shutter timestamp is forwarded as is, for both capture formats.
                CallbackHelper.PictureCallbackHelper.onShutter(STICKER_PHOTO_TAG,
                        mPictureCallback, timestamp, mCamDevice);
            }
        };
    }

    @Override
    public synchronized void takePicture(DynamicShotInfo dynamicShotInfo) throws CamAccessException {
        CLog.i(STICKER_PHOTO_TAG, "takePicture - dynamicShotInfo %s runningPhysicalId %s DFovStreamType %s",
                dynamicShotInfo, mRunningPhysicalId, mDFovStreamType);
        // The session must be CONNECTED. Everything below also reads mCamDevice and mBeautyNode
        // without null checks.
        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);

        // The physical id falls back to the logical camera id when no physical camera is running.
        // Either string must parse as an integer, or parseInt throws NumberFormatException.
        mCapturePhysicalId = Integer.parseInt(
                Optional.ofNullable(mRunningPhysicalId).orElse(mCamDevice.getCamCapability().getCameraId()));

        // Dynamic shot hints, the capture physical id and the preview-target flag are added only
        // when the capability reports dynamic shot info. The device-info hint additionally needs
        // its own capability flag.
        CamDeviceRequestOptions.Builder builder = CamDeviceRequestOptions.createRequestOptions();
        CamCapability camCapability = mCamDevice.getCamCapability();
        if (camCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
            builder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_HINT, dynamicShotInfo.getDsCondition());
            builder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_EXTRA_INFO, dynamicShotInfo.getDsExtraInfo());
            if (camCapability.getSamsungFeatureDynamicShotDeviceInfoAvailable()) {
                builder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_DEVICE_INFO, dynamicShotInfo.getDsDeviceInfo());
            }
            builder.put(SemCaptureRequest.CONTROL_CAPTURE_PHYSICAL_ID, mCapturePhysicalId);
            // Whether the request also targets preview is derived from the dynamic shot extra info
            // value.
            builder.setPreview(PublicMetadata.getDsExtraInfoNeedPreviewTarget(dynamicShotInfo.getDsExtraInfo()));
        }

        // Picture beauty needs uncompressed input that this maker filters and encodes itself.
        // Otherwise the device's compressed JPEG is used, and a device thumbnail is requested only
        // when a thumbnail size is configured. setThumbnail is not called in the uncompressed
        // branch.
        if (mBeautyNode.needPictureBeauty()) {
            builder.setPictureRequestOption(
                    getPicType(PictureDataInfo.PicFormat.UN_COMP),
                    PictureDataInfo.PicFormat.UN_COMP, true);
        } else {
            builder.setPictureRequestOption(
                    getPicType(PictureDataInfo.PicFormat.COMP),
                    PictureDataInfo.PicFormat.COMP, true);

            builder.setThumbnail(mThumbnailCbImageSize != null);
        }

        // Device failures are rethrown as InvalidOperationException with the original exception
        // kept as the cause.
        try {
            mCamDevice.takePicture(builder.build());
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("takePicture fail", e);
        }
    }

    @Override
    protected void onPreviewResult(CaptureResult result, CamCapability cameraId) {
        // Beauty properties are updated only once the beauty node exists and is initialized, so
        // results arriving before initializeMaker or after releaseMaker are ignored for it.
        if (mBeautyNode != null && mBeautyNode.isInitialized()) {
            Integer lightCondition = SemCaptureResult.get(result, SemCaptureResult.CONTROL_LIGHT_CONDITION);
            if (lightCondition != null) {
                // A light condition of 16 or higher turns the LLS property on: 16 gives true and
                // 15 gives false. A missing key leaves the property unchanged.
                mBeautyNode.setLLSProperty(16 <= lightCondition);
            }

            int[] wdrSensitivity = SemCaptureResult.get(result, SemCaptureResult.SENSOR_WDR_SENSITIVITY);
            if (wdrSensitivity != null) {
                // Only the first element of the WDR sensitivity array is used as the ISO property,
                // and an empty array would throw ArrayIndexOutOfBoundsException.
                mBeautyNode.setIsoProperty(wdrSensitivity[0]);
            }
        }

        // The landmark node receives the latest repeating result only while it is activated. A
        // null or inactive node is skipped without error.
        Optional.ofNullable(mFaceLandmarkNode).filter(Node::isActivated)
                .ifPresent(n -> n.setLatestRepeatingCaptureResult(result));
    }

    @Override
    protected void initializeSequence(ProcessRequest.Sequence sequence) {
        super.initializeSequence(sequence);

        // Stamps each new sequence with the last brighten level from onPreviewProcessResult, so a
        // capture uses the value that was current when its sequence was created.
        sequence.set(ExtraBundle.BEAUTY_CONTROL_PREVIEW_BRIGHTEN, mBeautyPreviewBrighten);
    }

    @Override
    protected HashMap<MakerPrivateKey<?>, Callable<Object>> getPrivateSettingExecutionMapToGet() {
        // The map is built once, on the first call, from the base class map plus the keys below.
        // Later calls return the same instance. Each getter reads its node field when invoked, so
        // it throws NullPointerException if called before initializeMaker or after releaseMaker.
        if (mPrivateSettingExecutionMapToGet == null) {
            mPrivateSettingExecutionMapToGet = super.getPrivateSettingExecutionMapToGet();

            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.BEAUTY_EFFECT_IGNORE,
                    () -> mBeautyNode.getBeautyEffectIgnore());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.BEAUTY_EYE_ENLARGE_LEVEL,
                    () -> mBeautyNode.getEyeEnlargementLevel());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.BEAUTY_FACE_RETOUCH_LEVEL,
                    () -> mBeautyNode.getBeautyFaceRetouchLevel());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.BEAUTY_RELIGHT_DIRECTION,
                    () -> mBeautyNode.getRelightDirection());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.BEAUTY_RELIGHT_LEVEL,
                    () -> mBeautyNode.getRelightLevel());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.BEAUTY_SLIM_FACE_LEVEL,
                    () -> mBeautyNode.getSlimFaceLevel());
            // Orientation is read back from the beauty node only, although setDeviceOrientation
            // writes the same degree to five nodes.
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.DEVICE_ORIENTATION,
                    () -> mBeautyNode.getDeviceOrientation());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.ENABLE_BEAUTY_BYPASS,
                    () -> mBeautyNode.getBeautyBypass());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.ENABLE_BEAUTY_STR,
                    () -> mBeautyNode.getBeautyStrEnable());
            // The enable keys for the analysis nodes report the node's current activation state
            // rather than a stored setting value.
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.ENABLE_FACE_ALIGNMENT,
                    () -> mFaceAlignmentNode.isActivated());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.ENABLE_FACE_LANDMARK,
                    () -> mFaceLandmarkNode.isActivated());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.ENABLE_FACIAL_ATTRIBUTE,
                    () -> mFacialAttributeNode.isActivated());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.ENABLE_HUMAN_TRACKING,
                    () -> mHumanTrackingNode.isActivated());
            // Palm detection reports activation here, while PALM_DETECTION_MODE below returns the
            // node's mode value.
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.ENABLE_PALM_DETECTION,
                    () -> mDmcPalmNode.isActivated());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.ENABLE_RELIGHT_BEAUTY,
                    () -> mBeautyNode.getRelightEnabled());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.ENABLE_SMART_BEAUTY,
                    () -> mBeautyNode.getSmartBeautyEnable());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.ENABLE_SW_FACE_DETECTION,
                    () -> mBeautyNode.getFaceDetectionEnable());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.FACE_ALIGNMENT_TYPE,
                    () -> mFaceAlignmentNode.getFaceAlignmentType());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.FACE_LANDMARK_MODE,
                    () -> mFaceLandmarkNode.getFaceLandmarkMode());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.FACE_LANDMARK_TYPE,
                    () -> mFaceLandmarkNode.getFaceLandmarkType());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.FACIAL_ATTRIBUTE_EXPRESSION_MODE,
                    () -> mFacialAttributeNode.getFacialExpressionMode());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.FACIAL_ATTRIBUTE_INTERVAL,
                    () -> mFacialAttributeNode.getInterval());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.HUMAN_TRACKING_MODE,
                    () -> mHumanTrackingNode.getModeConfig());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.PALM_DETECTION_INTERVAL,
                    () -> mDmcPalmNode.getInterval());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.PALM_DETECTION_MODE,
                    () -> mDmcPalmNode.getMode());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.SMART_BEAUTY_LEVEL,
                    () -> mBeautyNode.getSmartBeautyLevel());
        }

        return mPrivateSettingExecutionMapToGet;
    }

    @Override
    protected HashMap<MakerPrivateKey<?>, Consumer<Object>> getPrivateSettingExecutionMapToSet() {
        // Built once like the getter map. Each value is cast to the type shown, so a wrong type
        // throws ClassCastException at the cast, before the node is touched.
        if (mPrivateSettingExecutionMapToSet == null) {
            mPrivateSettingExecutionMapToSet = super.getPrivateSettingExecutionMapToSet();

            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.BEAUTY_EFFECT_IGNORE,
                    (value) -> mBeautyNode.setBeautyEffectIgnore((Boolean) value));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.BEAUTY_EYE_ENLARGE_LEVEL,
                    (value) -> mBeautyNode.setEyeEnlargementLevel((Integer) value));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.BEAUTY_FACE_RETOUCH_LEVEL,
                    (value) -> mBeautyNode.setBeautyFaceRetouchLevel((Integer) value));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.BEAUTY_RELIGHT_DIRECTION,
                    (value) -> mBeautyNode.setRelightDirection((Point) value));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.BEAUTY_RELIGHT_LEVEL,
                    (value) -> mBeautyNode.setRelightLevel((Integer) value));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.BEAUTY_SLIM_FACE_LEVEL,
                    (value) -> mBeautyNode.setSlimFaceLevel((Integer) value));
            // Routed through setDeviceOrientation so every orientation-aware node gets the same
            // degree.
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.DEVICE_ORIENTATION,
                    (value) -> setDeviceOrientation((Integer) value));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.ENABLE_BEAUTY_BYPASS,
                    (value) -> mBeautyNode.setBeautyBypass((Boolean) value));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.ENABLE_BEAUTY_STR,
                    (value) -> mBeautyNode.setBeautyStrEnable((Boolean) value));
            // Enabling or disabling an analysis node reinitializes it with the flag. The second
            // argument is false for alignment and landmark and true for facial attribute and human
            // tracking.
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.ENABLE_FACE_ALIGNMENT,
                    (value) -> mFaceAlignmentNode.initializeNode((Boolean) value, false));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.ENABLE_FACE_LANDMARK,
                    (value) -> mFaceLandmarkNode.initializeNode((Boolean) value, false));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.ENABLE_FACIAL_ATTRIBUTE,
                    (value) -> mFacialAttributeNode.initializeNode((Boolean) value, true));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.ENABLE_HUMAN_TRACKING,
                    (value) -> mHumanTrackingNode.initializeNode((Boolean) value, true));
            // The boolean is mapped to MODE_ACTIVE or MODE_OFF. PALM_DETECTION_MODE has no entry
            // here and is applied through the repeating-key map instead.
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.ENABLE_PALM_DETECTION,
                    (value) -> mDmcPalmNode.setMode((Boolean) value ? PalmNodeMeta.MODE_ACTIVE : PalmNodeMeta.MODE_OFF));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.ENABLE_RELIGHT_BEAUTY,
                    (value) -> mBeautyNode.setRelightEnabled((Boolean) value));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.ENABLE_SMART_BEAUTY,
                    (value) -> mBeautyNode.setSmartBeautyEnable((Boolean) value));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.ENABLE_SW_FACE_DETECTION,
                    (value) -> mBeautyNode.setFaceDetectionEnable((Boolean) value));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.FACE_ALIGNMENT_TYPE,
                    (value) -> mFaceAlignmentNode.setFaceAlignmentType((Integer) value));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.FACIAL_ATTRIBUTE_EXPRESSION_MODE,
                    (value) -> mFacialAttributeNode.setFacialExpressionMode((Boolean) value));
            // Intervals must be Long values: passing an Integer throws ClassCastException.
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.FACIAL_ATTRIBUTE_INTERVAL,
                    (value) -> mFacialAttributeNode.setInterval((Long) value));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.FACE_LANDMARK_TYPE,
                    (value) -> mFaceLandmarkNode.setFaceLandmarkType((Integer) value));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.FACE_LANDMARK_MODE,
                    (value) -> mFaceLandmarkNode.setFaceLandmarkMode((Integer) value));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.HUMAN_TRACKING_MODE,
                    (value) -> mHumanTrackingNode.setModeConfig((Integer) value));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.PALM_DETECTION_INTERVAL,
                    (value) -> mDmcPalmNode.setInterval((Long) value));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.SMART_BEAUTY_LEVEL,
                    (value) -> mBeautyNode.setSmartBeautyLevel((Integer) value));
        }

        return mPrivateSettingExecutionMapToSet;
    }

    @Override
    protected HashMap<MakerPrivateKey<?>, MakerBase.ApplyRepeatingKeyExecutor<Object, Integer>> getApplyRepeatingKeyExecutionMap() {
        // Built lazily like the other two maps. Each entry decides whether its repeating request
        // key is on and returns applyRepeatingKey's result.
        if (mApplyRepeatingKeyExecutionMap == null) {
            mApplyRepeatingKeyExecutionMap = super.getApplyRepeatingKeyExecutionMap();

            // Beauty level changes recompute needPreviewBeauty and use it both to switch preview
            // frame production and to set the live beauty repeating key. The same pattern repeats
            // for the face retouch, slim face and smart beauty levels.
            mApplyRepeatingKeyExecutionMap.put(MakerPrivateKey.BEAUTY_EYE_ENLARGE_LEVEL, (value) -> {
                enableProducePreviewFrame(mBeautyNode.needPreviewBeauty());
                return applyRepeatingKey(PhotoMakerBase.PhotoMakerRepeatingModeManager.REPEATING_KEY_LIVE_BEAUTY,
                        mBeautyNode.needPreviewBeauty());
            });
            mApplyRepeatingKeyExecutionMap.put(MakerPrivateKey.BEAUTY_FACE_RETOUCH_LEVEL, (value) -> {
                enableProducePreviewFrame(mBeautyNode.needPreviewBeauty());
                return applyRepeatingKey(PhotoMakerBase.PhotoMakerRepeatingModeManager.REPEATING_KEY_LIVE_BEAUTY,
                        mBeautyNode.needPreviewBeauty());
            });
            mApplyRepeatingKeyExecutionMap.put(MakerPrivateKey.BEAUTY_SLIM_FACE_LEVEL, (value) -> {
                enableProducePreviewFrame(mBeautyNode.needPreviewBeauty());
                return applyRepeatingKey(PhotoMakerBase.PhotoMakerRepeatingModeManager.REPEATING_KEY_LIVE_BEAUTY,
                        mBeautyNode.needPreviewBeauty());
            });
            // The enable keys unbox the value directly, so a null value throws
            // NullPointerException and a non-Boolean throws ClassCastException.
            mApplyRepeatingKeyExecutionMap.put(MakerPrivateKey.ENABLE_FACE_ALIGNMENT,
                    (value) -> applyRepeatingKey(PhotoMakerBase.PhotoMakerRepeatingModeManager.REPEATING_KEY_FACE_ALIGNMENT, (boolean) value));
            mApplyRepeatingKeyExecutionMap.put(MakerPrivateKey.ENABLE_FACE_LANDMARK,
                    (value) -> applyRepeatingKey(PhotoMakerBase.PhotoMakerRepeatingModeManager.REPEATING_KEY_FACE_LANDMARK, (boolean) value));
            mApplyRepeatingKeyExecutionMap.put(MakerPrivateKey.ENABLE_FACIAL_ATTRIBUTE,
                    (value) -> applyRepeatingKey(PhotoMakerBase.PhotoMakerRepeatingModeManager.REPEATING_KEY_FACIAL_ATTRIBUTE, (boolean) value));
            mApplyRepeatingKeyExecutionMap.put(MakerPrivateKey.ENABLE_HUMAN_TRACKING,
                    (value) -> applyRepeatingKey(PhotoMakerBase.PhotoMakerRepeatingModeManager.REPEATING_KEY_HUMAN_TRACKING, (boolean) value));
            mApplyRepeatingKeyExecutionMap.put(MakerPrivateKey.ENABLE_PALM_DETECTION,
                    (value) -> applyRepeatingKey(PhotoMakerBase.PhotoMakerRepeatingModeManager.REPEATING_KEY_PALM_DETECTION, (boolean) value));
            mApplyRepeatingKeyExecutionMap.put(MakerPrivateKey.ENABLE_RELIGHT_BEAUTY,
                    (value) -> applyRepeatingKey(PhotoMakerBase.PhotoMakerRepeatingModeManager.REPEATING_KEY_RELIGHT_BEAUTY, (boolean) value));
            mApplyRepeatingKeyExecutionMap.put(MakerPrivateKey.ENABLE_SW_FACE_DETECTION,
                    (value) -> applyRepeatingKey(PhotoMakerBase.PhotoMakerRepeatingModeManager.REPEATING_KEY_SW_FACE_DETECTION, (boolean) value));
            mApplyRepeatingKeyExecutionMap.put(MakerPrivateKey.PALM_DETECTION_MODE, (value) -> {
                // The mode value goes to setMode(int), and its boolean return, not the raw value,
                // decides whether the palm repeating key is on.
                boolean mode = mDmcPalmNode.setMode((int) value);
                return applyRepeatingKey(PhotoMakerBase.PhotoMakerRepeatingModeManager.REPEATING_KEY_PALM_DETECTION, mode);
            });
            mApplyRepeatingKeyExecutionMap.put(MakerPrivateKey.SMART_BEAUTY_LEVEL, (value) -> {
                enableProducePreviewFrame(mBeautyNode.needPreviewBeauty());
                return applyRepeatingKey(PhotoMakerBase.PhotoMakerRepeatingModeManager.REPEATING_KEY_LIVE_BEAUTY, mBeautyNode.needPreviewBeauty());
            });
        }

        return mApplyRepeatingKeyExecutionMap;
    }

    /**
     * Fans one degree value out to the beauty, palm, face alignment, face landmark and human
     * tracking nodes; the facial attribute node is not updated. None of the five fields is
     * null-checked, so all must be set.
     */
    private void setDeviceOrientation(int degree) {
        mBeautyNode.setDeviceOrientation(degree);
        mDmcPalmNode.setDeviceOrientation(degree);
        mFaceAlignmentNode.setDeviceOrientation(degree);
        mFaceLandmarkNode.setDeviceOrientation(degree);
        mHumanTrackingNode.setDeviceOrientation(degree);
    }

    @Override
    protected void initializeMaker() {
        // Base initialization runs before any node here exists; mCamDevice and mMainPreviewCbSize
        // are read below.
        super.initializeMaker();
        CLog.i(STICKER_PHOTO_TAG, "initializeMaker E");
        // The preview lock is taken before the picture lock, the same order releaseMaker uses, so
        // the two methods never each hold one lock while waiting for the other.
        mPreviewProcessLock.lock();
        try {
            // The picture lock covers only the picture path setup: the beauty and JPEG nodes and
            // the connection between them.
            mPictureProcessLock.lock();
            CamCapability camCapability = mCamDevice.getCamCapability();
            try {
                mBeautyNode = NodeFactory.create(BeautyNodeBase.class,
                        new BeautyNodeBase.BeautyInitParam(mMainPreviewCbSize, camCapability), mBeautyNodeCallback);
                mBeautyNode.initialize(true, true);
                mJpegNode = NodeFactory.create(JpegNodeBase.class, mJpegNodeCallback);
                mJpegNode.initialize(true, true);
                // The beauty picture output feeds the JPEG node, whose output goes to mEncodeJpeg.
                // This is the YUV capture path that onPictureTaken starts.
                Node.connectPort(mBeautyNode.OUTPUTPORT_PICTURE, mJpegNode.INPUTPORT_PICTURE);
                Node.setOutputPortDataCallback(mJpegNode.OUTPUTPORT_PICTURE, mEncodeJpeg);
            } finally {
                mPictureProcessLock.unlock();
            }
            // Preview beauty is enabled after the picture lock is released but while the preview
            // lock is still held.
            mBeautyNode.setPreviewBeautyEnable(true);

            mHumanTrackingNode = NodeFactory.create(HumanTrackingNodeBase.class,
                    new HumanTrackingNodeBase.HumanTrackingInitParam(mMainPreviewCbSize, camCapability),
                    mHumanTrackingNodeCallback);

            mFacialAttributeNode = NodeFactory.create(FacialAttributeNodeBase.class, mMainPreviewCbSize,
                    mFacialAttributeCallback);

            mPreviewNodeChain = new NodeChain<Image, Image>(
                    new NodeChain.Key<Image, Image>(1, Node.PORT_TYPE_PREVIEW) {
                    });
            mPreviewNodeChain.addNode(mBeautyNode, BeautyNodeBase.class, Node.PORT_TYPE_PREVIEW);

            mPreviewNodeChain2 = new NodeChain<Image, Image>(
                    new NodeChain.Key<Image, Image>(2, Node.PORT_TYPE_PREVIEW) {
                    });

            // Human tracking runs before facial attribute in this chain.
            mPreviewNodeChain2.addNode(mHumanTrackingNode, HumanTrackingNodeBase.class, Node.PORT_TYPE_PREVIEW);
            mPreviewNodeChain2.addNode(mFacialAttributeNode, FacialAttributeNodeBase.class, Node.PORT_TYPE_PREVIEW);

            mFaceAlignmentNode = NodeFactory.create(FaceAlignmentNodeBase.class,
                    new FaceAlignmentNodeBase.FaceAlignmentInitParam(mMainPreviewCbSize, camCapability),
                    mFaceAlignmentNodeCallback);
            mFaceLandmarkNode = NodeFactory.create(FaceLandmarkNodeBase.class,
                    new FaceLandmarkNodeBase.FaceLandmarkInitParam(mMainPreviewCbSize, camCapability),
                    mFaceLandmarkNodeCallback);
            // The palm node is constructed directly with lens facing and sensor orientation rather
            // than through NodeFactory.
            mDmcPalmNode = new DmcPalmNode(mMainPreviewCbSize, camCapability.getLensFacing(),
                    camCapability.getSensorOrientation(), mPalmNodeCallback);
            // Background chain 1 takes ImageBuffer input with no output (Void) and runs alignment,
            // landmark, palm and human tracking.
            NodeChain<ImageBuffer, Void> stickerBgNodeChain = new NodeChain<>(
                    new NodeChain.Key<ImageBuffer, Void>(3,
                            Node.PORT_TYPE_BACKGROUND_PREVIEW) {
                    });

            stickerBgNodeChain.addNode(mFaceAlignmentNode, FaceAlignmentNodeBase.class,
                    Node.PORT_TYPE_BACKGROUND_PREVIEW);
            stickerBgNodeChain.addNode(mFaceLandmarkNode, FaceLandmarkNodeBase.class,
                    Node.PORT_TYPE_BACKGROUND_PREVIEW);
            stickerBgNodeChain.addNode(mDmcPalmNode, DmcPalmNode.class,
                    Node.PORT_TYPE_BACKGROUND_PREVIEW);
            stickerBgNodeChain.addNode(mHumanTrackingNode, HumanTrackingNodeBase.class,
                    Node.PORT_TYPE_BACKGROUND_PREVIEW);
            mStickerBgNodeChainExecutor = new MakerUtils.BackgroundNodeChainExecutor(
                    stickerBgNodeChain, mMainPreviewCbSize);

            // Background chain 2 omits human tracking, which preview chain 2 runs in the
            // foreground.
            NodeChain<ImageBuffer, Void> stickerBgNodeChain2 = new NodeChain<>(
                    new NodeChain.Key<ImageBuffer, Void>(4,
                            Node.PORT_TYPE_BACKGROUND_PREVIEW) {
                    });

            stickerBgNodeChain2.addNode(mFaceAlignmentNode, FaceAlignmentNodeBase.class,
                    Node.PORT_TYPE_BACKGROUND_PREVIEW);
            stickerBgNodeChain2.addNode(mFaceLandmarkNode, FaceLandmarkNodeBase.class,
                    Node.PORT_TYPE_BACKGROUND_PREVIEW);
            stickerBgNodeChain2.addNode(mDmcPalmNode, DmcPalmNode.class,
                    Node.PORT_TYPE_BACKGROUND_PREVIEW);
            mStickerBgNodeChainExecutor2 = new MakerUtils.BackgroundNodeChainExecutor(
                    stickerBgNodeChain2, mMainPreviewCbSize);

            // The facial attribute node receives CUSTOM_FA output from three producers on a single
            // input port: alignment, landmark and tracking.
            Node.connectPort(mFaceAlignmentNode.OUTPUTPORT_CUSTOM_FA, mFacialAttributeNode.INPUTPORT_CUSTOM_FA);
            Node.connectPort(mFaceLandmarkNode.OUTPUTPORT_CUSTOM_FA, mFacialAttributeNode.INPUTPORT_CUSTOM_FA);
            Node.connectPort(mHumanTrackingNode.OUTPUTPORT_CUSTOM_FA, mFacialAttributeNode.INPUTPORT_CUSTOM_FA);
        } finally {
            mPreviewProcessLock.unlock();
        }
        CLog.i(STICKER_PHOTO_TAG, "initializeMaker X");
    }

    @Override
    protected void releaseMaker() {
        // Base release runs first. The locks are then taken in the same preview-then-picture order
        // as initializeMaker, so neither process callback is inside its locked section while
        // fields are cleared.
        super.releaseMaker();
        CLog.i(STICKER_PHOTO_TAG, "releaseMaker");

        mPreviewProcessLock.lock();
        try {
            mPictureProcessLock.lock();
            try {
                // The beauty and JPEG nodes are released and nulled under the picture lock, which
                // onPictureTaken also holds while it uses them.
                if (mBeautyNode != null) {
                    mBeautyNode.release();
                    mBeautyNode = null;
                }

                if (mJpegNode != null) {
                    mJpegNode.release();
                    mJpegNode = null;
                }
            } finally {
                mPictureProcessLock.unlock();
            }
            // Each chain and executor is released and nulled behind a null check, so these steps
            // do not throw when releaseMaker runs twice or before initializeMaker.
            if (mPreviewNodeChain != null) {
                mPreviewNodeChain.release();
                mPreviewNodeChain = null;
            }

            if (mPreviewNodeChain2 != null) {
                mPreviewNodeChain2.release();
                mPreviewNodeChain2 = null;
            }

            if (mStickerBgNodeChainExecutor != null) {
                mStickerBgNodeChainExecutor.release();
                mStickerBgNodeChainExecutor = null;
            }
            if (mStickerBgNodeChainExecutor2 != null) {
                mStickerBgNodeChainExecutor2.release();
                mStickerBgNodeChainExecutor2 = null;
            }

            // The remaining node fields are only set to null; this method does not call release on
            // them.
            mDmcPalmNode = null;
            mFaceAlignmentNode = null;
            mFaceLandmarkNode = null;
            mFacialAttributeNode = null;
            mHumanTrackingNode = null;
        } finally {
            mPreviewProcessLock.unlock();
        }
    }

    @Override
    protected CLog.Tag getMakerTag() {
        return STICKER_PHOTO_TAG;
    }

    @Override
    protected int getMakerIndex() {
        return MAKER_INDEX_STICKER;
    }
}
