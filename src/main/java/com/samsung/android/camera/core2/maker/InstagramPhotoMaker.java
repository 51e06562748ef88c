/*
 * Builds a camera maker that runs a preview and record repeating session and takes still pictures.
 * Uncompressed YUV captures pass through a beauty node and then a JPEG encoder node before the
 * encoded image reaches the picture callback. Compressed JPEG captures go straight to the
 * callback. Device session callbacks run under the maker's monitor, join initialization, move the
 * session state, and on failure, close or disconnect release the nodes and drop the device
 * reference. Full record capture results store the running physical id and dynamic-FOV stream type
 * that takePicture reads, and fan metadata out to the maker callback manager.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.os.Handler;
import android.util.Size;
import android.view.Surface;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.CamDeviceRequestCnt;
import com.samsung.android.camera.core2.CamDeviceRequestOptions;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.MakerPrivateKey;
import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.callbackutil.CallbackForwarder;
import com.samsung.android.camera.core2.callbackutil.CallbackHelper.PictureCallbackHelper;
import com.samsung.android.camera.core2.callbackutil.CallbackHelper.ThumbnailCallbackHelper;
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
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.node.NodeFactory;
import com.samsung.android.camera.core2.node.beauty.BeautyNodeBase;
import com.samsung.android.camera.core2.node.jpeg.JpegNodeBase;
import com.samsung.android.camera.core2.processor.manager.PictureProcessorManager;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;
import com.sec.android.app.TraceWrapper;

import java.util.HashMap;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

public class InstagramPhotoMaker extends ProcessingPhotoMakerBase {
    /**
     * Tag for every log line and callback-helper call in this maker; getMakerTag also returns it
     * to the base class.
     */
    private static final CLog.Tag INSTAGRAM_PHOTO_TAG = new CLog.Tag(InstagramPhotoMaker.class.getSimpleName());

    /**
     * Created in initializeMaker and set to null in releaseMaker. Its needPictureBeauty result
     * decides in takePicture whether a YUV or a JPEG picture is requested. Its picture output port
     * feeds mJpegNode.
     */
    private BeautyNodeBase mBeautyNode;
    /**
     * Encoder node fed by the beauty node's picture output; its own output port delivers to
     * mEncodeResultCallback.
     */
    private JpegNodeBase mJpegNode;

    /**
     * Only onError does anything here; preview process results, relight data and software face
     * detection from the beauty node are dropped.
     */
    private final BeautyNodeBase.NodeCallback mBeautyNodeCallback = new BeautyNodeBase.NodeCallback() {
        @Override
        public void onError() {
            // The node supplies no reason, so the picture error is reported with reason 0.
            PictureCallbackHelper.onError(INSTAGRAM_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
        }

        @Override
        public void onPreviewProcessResult(int processorId, Object result) {
        }

        @Override
        public void onRelightData(RelightTransformData[] data) {
        }

        @Override
        public void onSwFaceDetection(Face[] faces) {
        }
    };

    /**
     * Last stage of the YUV path: the encoded JPEG from the JPEG node's output port, with its
     * bundle, goes through sendPictureData to the picture callback.
     */
    private final Node.OutputPort.PortDataCallback<ImageBuffer> mEncodeResultCallback = (encodeJpeg, bundle) -> {
        CLog.v(INSTAGRAM_PHOTO_TAG, "onDataReceived : mEncodeJpeg " + encodeJpeg);
        sendPictureData(INSTAGRAM_PHOTO_TAG, mPictureCallback, encodeJpeg, bundle);
    };

    private final JpegNodeBase.NodeCallback mJpegNodeCallback = new JpegNodeBase.NodeCallback() {
        @Override
        public void onError(int errorCode) {
            // The node's errorCode is not forwarded; the client sees reason 0, the same as a
            // beauty node error.
            PictureCallbackHelper.onError(INSTAGRAM_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
        }

        @Override
        public void onProgress(int progress) {
            // Node progress is squeezed into the range starting at 90 by integer division: 50
            // gives 5, reported as 95; 59 also gives 95; 0 gives 90.
            int progressLevelPerNode = progress / 10;
            PictureCallbackHelper.onProgress(INSTAGRAM_PHOTO_TAG, mPictureCallback,
                    progressLevelPerNode + 90, mCamDevice);
        }

        @Override
        public void onThumbnail(DirectBuffer thumbnail, int thumbnailFormat, Size size) {
            // The raw thumbnail buffer is wrapped with an ImageInfo built from the given size and
            // format, and stride info built from the same width and height, before it reaches the
            // thumbnail callback.
            ThumbnailCallbackHelper.onThumbnailTaken(INSTAGRAM_PHOTO_TAG, mThumbnailCallback,
                    ImageBuffer.wrap(thumbnail, new ImageInfo(size, thumbnailFormat, 0, null,
                            new ImageInfo.StrideInfo(size, size.getWidth(), size.getHeight()))),
                    mCamDevice);
        }
    };

    //*******************************************************************************************
    // Constructor
    //*******************************************************************************************

    public InstagramPhotoMaker(Handler mgrHandler, Context context) {
        super(mgrHandler, context);

        // Each of the first, second and third picture streams uses JPEG when compressed and
        // YUV_420_888 when uncompressed; thumbnails are YUV_420_888.
        mFirstCompPicCbImageFormat = ImageFormat.JPEG;
        mFirstUnCompPicCbImageFormat = ImageFormat.YUV_420_888;
        mSecondCompPicCbImageFormat = ImageFormat.JPEG;
        mSecondUnCompPicCbImageFormat = ImageFormat.YUV_420_888;
        mThirdCompPicCbImageFormat = ImageFormat.JPEG;
        mThirdUnCompPicCbImageFormat = ImageFormat.YUV_420_888;
        mThumbnailCbImageFormat = ImageFormat.YUV_420_888;

        // Receives picture events from the device and routes each picture by format: to the node
        // chain or straight to the client.
        mCamDevicePictureCallback = new CamDevice.PictureCallback() {
            @Override
            public void onError(CaptureFailure failure) {
                CLog.i(INSTAGRAM_PHOTO_TAG, "PictureCallback onError %d", failure.getReason());
                // Unlike node errors, the capture failure's own reason is passed on to the client.
                PictureCallbackHelper.onError(INSTAGRAM_PHOTO_TAG, mPictureCallback, failure.getReason(), mCamDevice);
            }

            @Override
            public void onShutter(Long timeStamp) {
                PictureCallbackHelper.onShutter(INSTAGRAM_PHOTO_TAG, mPictureCallback, timeStamp, mCamDevice);
            }

            @Override
            public void onPictureTaken(ImageBuffer pictureData, ExtraBundle extraBundle, CamCapability camCapability, boolean hasThumbnailImage) {
                CLog.i(INSTAGRAM_PHOTO_TAG, "PictureCallback onPictureTaken - pictureData %s, hasThumbnailImage %b", pictureData, hasThumbnailImage);
                // Pictures are processed only when lockIfFlagEnabled succeeds; initializeMaker and
                // releaseMaker hold the same lock while they create or release the nodes. The
                // finally block unlocks even if a node call throws.
                if (mPictureProcessLock.lockIfFlagEnabled()) {
                    try {
                        ImageInfo pictureInfo = pictureData.getImageInfo();
                        switch (pictureInfo.getFormat()) {
                            case ImageFormat.YUV_420_888: {
                                // The encoder's compression configuration is set from this
                                // picture's info before the picture enters the beauty node. The
                                // JPEG node must be configured before the beauty output reaches
                                // it.
                                mJpegNode.setCompressConfiguration(new JpegNodeBase.CompressConfiguration(camCapability, pictureInfo));
                                Node.set(mBeautyNode.INPUTPORT_PICTURE, pictureData, extraBundle);
                                break;
                            }
                            case ImageFormat.JPEG: {
                                // When the device produced no thumbnail, one is sent from the JPEG
                                // itself before the picture is delivered.
                                if (!hasThumbnailImage) {
                                    sendJpegThumbnail(pictureData);
                                }
                                PictureCallbackHelper.onPictureTaken(INSTAGRAM_PHOTO_TAG, mPictureCallback, pictureData, extraBundle, mCamDevice);
                                break;
                            }
                            default: {
                                // Other formats are only logged; no picture and no error callback
                                // go out for them.
                                CLog.e(INSTAGRAM_PHOTO_TAG, "PictureCallback onPictureTaken fail - unsupported pictureFormat" + pictureInfo.getFormat());
                                break;
                            }
                        }
                    } finally {
                        mPictureProcessLock.unlock();
                    }
                } else {
                    // When the flag is off, the picture is not processed and the client gets an
                    // error with reason 0.
                    CLog.e(INSTAGRAM_PHOTO_TAG, "PictureCallback onPictureTaken fail - pictureProcess is not enabled");
                    PictureCallbackHelper.onError(INSTAGRAM_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
                }
            }

            @Override
            public void onPictureSequenceCompleted(int captureSequenceId, long lastFrameNumber) {
                // Only logged; the picture callback is not notified of sequence completion.
                CLog.i(INSTAGRAM_PHOTO_TAG, "PictureCallback onPictureSequenceCompleted - sequenceId %d, frameNumber %d",
                        captureSequenceId, lastFrameNumber);
            }
        };

        // Each state handler synchronizes on the maker, so it is serialized with the synchronized
        // methods such as takePicture and startRecordRepeating. IllegalStateException from a state
        // check is logged, not rethrown.
        mCamDeviceSessionStateCallback = new CamDevice.SessionStateCallback() {
            @Override
            public void onConfigured() {
                synchronized (InstagramPhotoMaker.this) {
                    CLog.i(INSTAGRAM_PHOTO_TAG, "[CAMFWKPI] onConfigured E " + this);
                    try {
                        // If a move to CONNECTED is not allowed, this throws, and callback
                        // registration, thumbnail setup and the state change are all skipped.
                        getCamDeviceSessionState().checkTransitState(MakerUtils.CamDeviceSessionState.CONNECTED);
                        // Device callbacks are registered before the state becomes CONNECTED, so
                        // they are in place once checkState(CONNECTED) lets takePicture or
                        // startRecordRepeating proceed.
                        mCamDevice.setMainPreviewCallback(mCamDeviceMainPreviewCallback);
                        mCamDevice.setPictureCallback(mCamDevicePictureCallback);
                        mCamDevice.setMultiPictureCallback(mCamDeviceMultiPictureCallback);
                        mCamDevice.setThumbnailCallback(mCamDeviceThumbnailCallback);

                        CamCapability capability = mCamDevice.getCamCapability();

                        // The thumbnail size is the requested thumbnail size if one is set,
                        // otherwise the first compressed picture size, matched to the nearest
                        // supported JPEG thumbnail size of the same ratio. With no match, 0x0 is
                        // written to the picture builders, which in Camera2 means no embedded JPEG
                        // thumbnail.
                        Size thumbnailSize = null;
                        if (mThumbnailCbImageSize != null) {
                            thumbnailSize = ImageUtils.getNearestSizeInRatio(mThumbnailCbImageSize,
                                    capability.getJpegAvailableThumbnailSizes());
                        } else {
                            thumbnailSize = ImageUtils.getNearestSizeInRatio(mFirstCompPicCbImgSizeConfig.getSize(),
                                    capability.getJpegAvailableThumbnailSizes());
                        }
                        CLog.i(TAG, "Jpeg thumbnail size: " + thumbnailSize);
                        SemCaptureRequest.set(mPictureRequestBuilderMap, mCamDevice.getId(), CaptureRequest.JPEG_THUMBNAIL_SIZE,
                                thumbnailSize == null ? new Size(0, 0) : thumbnailSize);

                        // Initialization is joined before the state becomes CONNECTED, so
                        // mBeautyNode and mJpegNode exist by the time pictures can be taken.
                        joinInitializeMakerThread();
                        setCamDeviceSessionState(MakerUtils.CamDeviceSessionState.CONNECTED);

                        if (capability.getSamsungFeatureDynamicShotInfoAvailable()) {
                            // A pause is submitted only when none was submitted before or the
                            // earlier one has finished, so repeated configuration does not queue
                            // duplicates. onDeviceClosed resumes PPP under the same capability
                            // check.
                            if (mPausePppTaskFuture == null || mPausePppTaskFuture.isDone()) {
                                mPausePppTaskFuture = mPausePppThreadPool.submit(() ->
                                        PictureProcessorManager.getInstance().pausePPP());
                            }
                        }
                    } catch (IllegalStateException e) {
                        CLog.e(INSTAGRAM_PHOTO_TAG, "onConfigured - " + e);
                    }
                    CLog.i(INSTAGRAM_PHOTO_TAG, "[CAMFWKPI] onConfigured X " + this);
                }
            }

            @Override
            public void onConfigureFailed() {
                synchronized (InstagramPhotoMaker.this) {
                    CLog.i(INSTAGRAM_PHOTO_TAG, "onConfigureFailed E");
                    try {
                        // The initialize thread is joined first so that releaseMaker does not run
                        // while initializeMaker is still creating nodes.
                        joinInitializeMakerThread();
                        setCamDeviceSessionState(MakerUtils.CamDeviceSessionState.CONNECT_FAILED);

                        TraceWrapper.traceBegin(INSTAGRAM_PHOTO_TAG + "-releaseMaker");
                        releaseMaker();
                        TraceWrapper.traceEnd();

                        // After this, mCamDevice is null; takePicture and startRecordRepeating
                        // rely on the session-state check failing before they touch it.
                        mCamDevice = null;
                    } catch (IllegalStateException e) {
                        CLog.e(INSTAGRAM_PHOTO_TAG, "onConfigureFailed - " + e);
                    }
                    CLog.i(INSTAGRAM_PHOTO_TAG, "onConfigureFailed X");
                }
            }

            @Override
            public void onReady() {
                synchronized (InstagramPhotoMaker.this) {
                    CLog.i(INSTAGRAM_PHOTO_TAG, "onReady E " + this);
                    try {
                        joinInitializeMakerThread();
                        // The maker state callback may be unset; it is only notified when present.
                        Optional.ofNullable(mMakerStateCallback).ifPresent(
                                callback -> callback.onCamDeviceReady(InstagramPhotoMaker.this, mCamDevice));
                    } catch (IllegalStateException e) {
                        CLog.e(INSTAGRAM_PHOTO_TAG, "onReady - " + e);
                    }
                    CLog.i(INSTAGRAM_PHOTO_TAG, "onReady X " + this);
                }
            }

            @Override
            public void onSurfacePrepared(Surface surface) {
            }

            @Override
            public void onDeviceClosed() {
                synchronized (InstagramPhotoMaker.this) {
                    CLog.i(INSTAGRAM_PHOTO_TAG, "onDeviceClosed E " + this);
                    try {
                        joinInitializeMakerThread();
                        setCamDeviceSessionState(MakerUtils.CamDeviceSessionState.DEVICE_CLOSED);

                        // Capability is read here, while mCamDevice is still set, to decide
                        // whether to undo the pausePPP from onConfigured.
                        if (mCamDevice.getCamCapability().getSamsungFeatureDynamicShotInfoAvailable()) {
                            PictureProcessorManager.getInstance().resumePPP();
                        }

                        TraceWrapper.traceBegin(INSTAGRAM_PHOTO_TAG + "-releaseMaker");
                        releaseMaker();
                        TraceWrapper.traceEnd();

                        // The main preview buffer forwarder is released after the nodes and before
                        // the device reference is dropped.
                        releaseBufferCallbackForwarder(mMainPreviewCallback, mMainPreviewBufferForwarderRef);
                        mCamDevice = null;
                    } catch (IllegalStateException e) {
                        CLog.e(INSTAGRAM_PHOTO_TAG, "onDeviceClosed - " + e);
                    }
                    CLog.i(INSTAGRAM_PHOTO_TAG, "onDeviceClosed X " + this);
                }
            }

            @Override
            public void onDisconnected() {
                synchronized (InstagramPhotoMaker.this) {
                    CLog.i(INSTAGRAM_PHOTO_TAG, "onDisconnected E " + this);
                    try {
                        joinInitializeMakerThread();
                        setCamDeviceSessionState(MakerUtils.CamDeviceSessionState.DISCONNECTED);

                        // The state is read back after being set, and teardown runs only if it
                        // really is DISCONNECTED; otherwise the nodes and the device reference are
                        // kept.
                        if (getCamDeviceSessionState() == MakerUtils.CamDeviceSessionState.DISCONNECTED) {
                            TraceWrapper.traceBegin(INSTAGRAM_PHOTO_TAG + "-releaseMaker");
                            releaseMaker();
                            TraceWrapper.traceEnd();

                            releaseBufferCallbackForwarder(mMainPreviewCallback, mMainPreviewBufferForwarderRef);
                            mCamDevice = null;
                        }
                    } catch (IllegalStateException e) {
                        CLog.e(INSTAGRAM_PHOTO_TAG, "onDisconnected - " + e);
                    }
                    CLog.i(INSTAGRAM_PHOTO_TAG, "onDisconnected X " + this);
                }
            }
        };
    }

    //*******************************************************************************************
    // Override Methods
    //*******************************************************************************************

    @Override
    protected void prepareSurfaceConfig(DeviceConfiguration deviceConfig) {
        super.prepareSurfaceConfig(deviceConfig);
        // The first recorder surface comes from the device configuration. When the device supports
        // video preview callbacks, the record bit is OR-ed into that stream's option.
        setFirstRecorderSurface(deviceConfig.getFirstRecorderSurface());
        if (mCamDevice.getCamCapability().getSamsungFeatureVideoPreviewCb()) {
            mFirstRecordSurfaceOption = mFirstRecordSurfaceOption | CamDevice.STREAM_OPTION_RECORD;
        }
    }

    @Override
    protected void prepareSecondPicCbConfig(CamCapability camCapability, DeviceConfiguration deviceConfig) {
        // With a null config, or a config without a physical id, the option stays plain
        // STREAM_OPTION_PICTURE. A non-numeric physical id makes parseInt throw
        // NumberFormatException.
        mSecondCompPicCbImgSizeConfig = deviceConfig.getSecondPicCbImgSizeConfig();
        mSecondCompPicCbOption = CamDevice.STREAM_OPTION_PICTURE;
        // The physical camera id goes into the upper 16 bits of the option
        Optional.ofNullable(mSecondCompPicCbImgSizeConfig)
                .filter(config -> config.getPhysicalId() != null)
                .ifPresent(config -> mSecondCompPicCbOption = mSecondCompPicCbOption | Integer.parseInt(config.getPhysicalId()) << CamDevice.STREAM_OPTION_PHYSICAL_ID_BIT_SHIFT_CNT);
        // The uncompressed second picture stream uses the same option, physical id bits included,
        // as the compressed one.
        mSecondUnCompPicCbOption = mSecondCompPicCbOption;
    }

    @Override
    protected SessionConfig.SurfaceConfigCollector createSurfaceConfig(DeviceConfiguration deviceConfig) {
        // The session uses the main preview surface, the first recorder surface, nothing in the
        // third slot, and the preview extra surface.
        return new SessionConfig.SurfaceConfigCollector(
                new SessionConfig.PreviewSurfaceConfig(getMainPreviewSurface(), mMainPreviewSurfaceOption,
                        getMainPreviewSurfaceSize(), deviceConfig.getMainPreviewSurfaceSource()),
                new SessionConfig.SurfaceConfig(getFirstRecorderSurface(), mFirstRecordSurfaceOption),
                null,
                new SessionConfig.PreviewExtraSurfaceConfig(getPreviewExtraSurface(), mPreviewExtraSurfaceOption, mPreviewUpdateByHal)
        );
    }

    @Override
    protected SessionConfig.PreviewCbConfigCollector createPreviewCbConfig(CamCapability camCapability) {
        // No preview callback streams are configured, in line with setMainPreviewCallback and
        // setSubPreviewCallback throwing.
        return null;
    }

    @Override
    protected SessionConfig.DepthCbConfigCollector createDepthCbConfig() {
        return null;
    }

    @Override
    protected SessionConfig.BuilderConfig createBuilderConfig() {
        // Passes all three builder maps that createMakerRequestBuilder fills; onConfigured later
        // writes the thumbnail size into the picture map.
        return new SessionConfig.BuilderConfig(mPreviewRequestBuilderMap, mPictureRequestBuilderMap, mRecordRequestBuilderMap);
    }

    @Override
    protected void setRepeatingKey(CamCapability camCapability) {
        super.setRepeatingKey(camCapability);
        // The first record surface repeating key is enabled only when a recorder surface exists;
        // startRecordRepeating reads its repeat count.
        mRepeatingModeManager.enableRepeatingKey(MakerRepeatingModeManager.REPEATING_KEY_FIRST_RECORD_SURFACE, getFirstRecorderSurface() != null);
    }

    @Override
    public synchronized int startRecordRepeating() throws CamAccessException {
        CLog.v(INSTAGRAM_PHOTO_TAG, "startRecordRepeating");

        // Throws unless connected, so mCamDevice is not dereferenced on a closed or failed
        // session.
        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);

        try {
            // Repeat counts for the first record surface and the main preview come from the
            // repeating mode manager. The device's return value is passed back unchanged, and a
            // CamDeviceException is wrapped in InvalidOperationException.
            return mCamDevice.startRecordRepeating(CamDeviceRequestCnt.create()
                            .setFirstRecordRequestCnt(mRepeatingModeManager.getRepeatingCount(MakerRepeatingModeManager.RepeatingMode.FIRST_RECORD_SURFACE))
                            .setMainPreviewRequestCnt(mRepeatingModeManager.getRepeatingCount(MakerRepeatingModeManager.RepeatingMode.PREVIEW_SURFACE))
                            .build(),
                    mCamDeviceRecordStateCallback);
        } catch (CamDeviceException e) {
            CLog.e(INSTAGRAM_PHOTO_TAG, "startRecordRepeating fail: " + e.getMessage());
            throw new InvalidOperationException("startRecordRepeating fail", e);
        }
    }

    @Override
    public synchronized void takePicture(DynamicShotInfo dynamicShotInfo) throws CamAccessException {
        CLog.i(INSTAGRAM_PHOTO_TAG, "takePicture - dynamicShotInfo %s runningPhysicalId %s DFovStreamType %s",
                dynamicShotInfo, mRunningPhysicalId, mDFovStreamType);

        // Throws unless connected; mCamDevice and mBeautyNode are used without null checks below.
        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);

        CamCapability capability = mCamDevice.getCamCapability();
        // The capture physical id is the running physical id last seen in a record capture result,
        // or the camera id if none has arrived yet. A non-numeric id makes parseInt throw
        // NumberFormatException.
        mCapturePhysicalId = Integer.parseInt(Optional.ofNullable(mRunningPhysicalId).orElse(capability.getCameraId()));

        CamDeviceRequestOptions.Builder builder = CamDeviceRequestOptions.createRequestOptions();
        // Dynamic shot hints, extra info, optional device info and the capture physical id are
        // added only on devices that report dynamic shot support. Whether the preview target is
        // included also depends on the extra info.
        if (capability.getSamsungFeatureDynamicShotInfoAvailable()) {
            builder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_HINT, dynamicShotInfo.getDsCondition());
            builder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_EXTRA_INFO, dynamicShotInfo.getDsExtraInfo());
            if (capability.getSamsungFeatureDynamicShotDeviceInfoAvailable()) {
                builder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_DEVICE_INFO, dynamicShotInfo.getDsDeviceInfo());
            }
            builder.put(SemCaptureRequest.CONTROL_CAPTURE_PHYSICAL_ID, mCapturePhysicalId);
            builder.setPreview(PublicMetadata.getDsExtraInfoNeedPreviewTarget(dynamicShotInfo.getDsExtraInfo()));
        }

        // When beauty is needed, an uncompressed picture is requested so onPictureTaken sends the
        // YUV through the beauty and JPEG nodes. Otherwise a JPEG is requested, with a thumbnail
        // stream only if a thumbnail size was set; without one, onPictureTaken builds the
        // thumbnail from the JPEG.
        if (mBeautyNode.needPictureBeauty()) {
            builder.setPictureRequestOption(getPicType(PictureDataInfo.PicFormat.UN_COMP), PictureDataInfo.PicFormat.UN_COMP, true);
        } else {
            builder.setPictureRequestOption(getPicType(PictureDataInfo.PicFormat.COMP), PictureDataInfo.PicFormat.COMP, true);
            builder.setThumbnail(mThumbnailCbImageSize != null);
        }

        try {
            mCamDevice.takePicture(builder.build());
        } catch (CamDeviceException e) {
            // Device failures reach the caller as InvalidOperationException, with the original
            // exception as the cause.
            throw new InvalidOperationException("takePicture fail", e);
        }
    }

    @Override
    public int setMainPreviewCallback(MakerInterface.PreviewCallback callback, Handler handler) {
        // Logged and then thrown, so callers must not route main preview frames through this
        // maker.
        CLog.w(INSTAGRAM_PHOTO_TAG, "InstagramPhotoMaker variants cannot support setMainPreviewCallback");
        throw new UnsupportedOperationException(
                "InstagramPhotoMaker variants cannot support setMainPreviewCallback");
    }

    /**
     * Set by setRecordStateCallback; until then the record state events below are only logged.
     */
    private MakerInterface.RecordStateCallback mRecordStateCallback;

    private final CamDevice.RecordStateCallback mCamDeviceRecordStateCallback = new CamDevice.RecordStateCallback() {
        @Override
        public void onRecordRequestApplied(int sequenceId) {
            CLog.v(INSTAGRAM_PHOTO_TAG, "onRecordRequestApplied - sequenceId " + sequenceId);
            // mCamDevice is read once into a local, because the session handlers set the field to
            // null. The null check and the forwarded argument therefore see the same value.
            CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                Optional.ofNullable(mRecordStateCallback)
                        .ifPresent(callback -> callback.onRecordRequestApplied(sequenceId, camDevice));
            }
        }

        @Override
        public void onRecordRequestError(CaptureFailure failure) {
            CLog.w(INSTAGRAM_PHOTO_TAG, "onRecordRequestError - sequenceId " + failure.getSequenceId());
            CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                Optional.ofNullable(mRecordStateCallback)
                        .ifPresent(callback -> callback.onRecordRequestError(failure.getSequenceId(), camDevice));
            }
        }

        @Override
        public void onRecordRequestRemoved(int sequenceId) {
            CLog.v(INSTAGRAM_PHOTO_TAG, "onRecordRequestRemoved - sequenceId " + sequenceId);
            CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                Optional.ofNullable(mRecordStateCallback)
                        .ifPresent(callback -> callback.onRecordRequestRemoved(sequenceId, camDevice));
            }
        }

        @Override
        public void onRecordCaptureResult(TotalCaptureResult result, CamCapability capability) {
            // Every full record result is kept as the latest repeating capture result before any
            // feature checks.
            mLatestRepeatingCaptureResult.set(result);

            // The running physical id is tracked only on devices with second or third picture
            // configs or dynamic shot. It is updated and logged only when it changes, and
            // takePicture parses it into the capture physical id.
            if (capability.getSamsungFeatureSecondPictureConfigAvailable()
                    || capability.getSamsungFeatureThirdPictureConfigAvailable()
                    || capability.getSamsungFeatureDynamicShotInfoAvailable()) {
                String runningPhysicalId = SemCaptureResult.get(result,
                        SemCaptureResult.CONTROL_RUNNING_PHYSICAL_ID);
                if (!Objects.equals(runningPhysicalId, mRunningPhysicalId)) {
                    mRunningPhysicalId = runningPhysicalId;
                    CLog.i(INSTAGRAM_PHOTO_TAG, "onRecordCaptureResult runningPhysicalId %s ", runningPhysicalId);
                }
            }

            if (capability.getSamsungFeatureDynamicFovAvailable()) {
                // The dynamic-FOV stream type is stored and logged only when it changes;
                // takePicture logs the current value.
                Integer dFovStreamType = SemCaptureResult.get(result, SemCaptureResult.SENSOR_STREAM_TYPE);
                if (!Objects.equals(dFovStreamType, mDFovStreamType)) {
                    mDFovStreamType = dFovStreamType;
                    CLog.i(INSTAGRAM_PHOTO_TAG, "onRecordCaptureResult dFovStreamType %s ", dFovStreamType);
                }
            }

            Long timeStamp = result.get(CaptureResult.SENSOR_TIMESTAMP);

            // AE, AF, touch AE and DOF info come from either full or partial results, depending on
            // usePartialCaptureResult. When partial results are used, onRecordPartialCaptureResult
            // sends them instead.
            if (!usePartialCaptureResult()) {
                mMakerCallbackManager.sendAeInfoCallback(mCamDevice, timeStamp, result);
                mMakerCallbackManager.sendAfInfoCallback(mCamDevice, timeStamp, result);
                mMakerCallbackManager.sendTouchAeStateCallback(mCamDevice, timeStamp, result);

                if (capability.getSamsungControlPafAvailable()) {
                    mMakerCallbackManager.sendDofMultiInfoCallback(mCamDevice, timeStamp, result);
                }
            }

            // These callbacks go out for every full record result, whatever
            // usePartialCaptureResult returns.
            mMakerCallbackManager.sendObjectTrackingInfoCallback(mCamDevice, timeStamp, result);
            mMakerCallbackManager.sendExposureTimeCallback(mCamDevice, timeStamp, result);
            mMakerCallbackManager.sendSensorSensitivityCallback(mCamDevice, timeStamp, result);
            mMakerCallbackManager.sendLensInfoCallback(mCamDevice, timeStamp, result);
            mMakerCallbackManager.sendLensDirtyDetectCallback(mCamDevice, timeStamp, result);
            mMakerCallbackManager.sendBrightnessValueCallback(mCamDevice, timeStamp, result);
            mMakerCallbackManager.sendEvCompensationValueCallback(mCamDevice, timeStamp, result);
            mMakerCallbackManager.sendFaceDetectionInfoCallback(mCamDevice, timeStamp, result);

            if (capability.getSamsungControlLiveHdrAvailable()) {
                mMakerCallbackManager.sendLiveHdrStateCallback(mCamDevice, timeStamp, result);
            }

            if (capability.getSamsungFeatureDynamicShotInfoAvailable()) {
                // The dynamic shot callback also carries extra info derived from this result by
                // getDsExtraInfo.
                mMakerCallbackManager.sendDynamicShotInfoCallback(mCamDevice, timeStamp, result, getDsExtraInfo(result));
            }

            mMakerCallbackManager.sendLightConditionCallback(mCamDevice, timeStamp, result);

            if (capability.getSamsungFeatureSuperSlowMotionAvailable()
                    || capability.getSamsungFeatureFrcSsmAvailable()) {
                mMakerCallbackManager.sendSuperSlowMotionInfoCallback(mCamDevice, timeStamp, result);
            }

            // getMakerIndex returns MAKER_INDEX_INSTAGRAM_PHOTO, so the maker-index clause holds
            // only if that constant equals MAKER_INDEX_SINGLE_BOKEH; the other clauses depend on
            // capability.
            if (capability.getSamsungFeatureBokehAvailable()
                    || capability.getSamsungFeatureBokehSpecialEffectAvailable()
                    || Objects.equals(getMakerIndex(), MAKER_INDEX_SINGLE_BOKEH)
                    || capability.getSamsungFeatureVideoBokehAvailable()) {
                mMakerCallbackManager.sendBokehInfoCallback(mCamDevice, timeStamp, result);
            }
        }

        @Override
        public void onRecordPartialCaptureResult(CaptureResult result, CamCapability capability) {
            // Mirror of the full-result branch: these four callbacks are sent here only when
            // partial results are in use.
            if (usePartialCaptureResult()) {
                Long timeStamp = result.get(CaptureResult.SENSOR_TIMESTAMP);
                mMakerCallbackManager.sendAeInfoCallback(mCamDevice, timeStamp, result);
                mMakerCallbackManager.sendAfInfoCallback(mCamDevice, timeStamp, result);
                mMakerCallbackManager.sendTouchAeStateCallback(mCamDevice, timeStamp, result);

                if (capability.getSamsungControlPafAvailable()) {
                    mMakerCallbackManager.sendDofMultiInfoCallback(mCamDevice, timeStamp, result);
                }
            }
        }
    };

    @Override
    public void setRecordStateCallback(
            MakerInterface.RecordStateCallback callback, Handler handler) {
        CLog.v(INSTAGRAM_PHOTO_TAG, "setRecordStateCallback - " + callback);
        // The client callback is wrapped in a forwarder that delivers on the given handler, or on
        // the maker's event handler when the handler is null.
        mRecordStateCallback = CallbackForwarder.RecordStateCallbackForwarder
                .newInstance(callback, Optional.ofNullable(handler).orElse(getEventHandler()));
    }

    @Override
    public int setSubPreviewCallback(MakerInterface.PreviewCallback callback, Handler handler) {
        // Sub preview callbacks are rejected in the same way as main preview callbacks.
        CLog.w(INSTAGRAM_PHOTO_TAG, "InstagramPhotoMaker variants cannot support setSubPreviewCallback");
        throw new UnsupportedOperationException(
                "InstagramPhotoMaker variants cannot support setSubPreviewCallback");
    }

    @Override
    protected synchronized void createMakerRequestBuilder() throws CamAccessException {
        // Without a device the builders are not created; the method logs and returns without
        // throwing.
        if (mCamDevice == null) {
            CLog.e(INSTAGRAM_PHOTO_TAG, "createMakerRequestBuilder fail - mCamDevice is null");
            return;
        }
        // Preview, picture and record builder maps are filled in that order, each with its own
        // numeric argument to createRequestBuilder.
        createRequestBuilder(mCamDevice, mPreviewRequestBuilderMap, 1, null);
        createRequestBuilder(mCamDevice, mPictureRequestBuilderMap, 2, null);
        createRequestBuilder(mCamDevice, mRecordRequestBuilderMap, 3, null);
    }

    @Override
    protected HashMap<MakerPrivateKey<?>, Callable<Object>> getPrivateSettingExecutionMapToGet() {
        // Built once on first use: the base map plus two beauty getters. The lambdas read
        // mBeautyNode when they are invoked, so they act on whichever node is current at that
        // time.
        if (mPrivateSettingExecutionMapToGet == null) {
            mPrivateSettingExecutionMapToGet = super.getPrivateSettingExecutionMapToGet();
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.BEAUTY_FACE_RETOUCH_LEVEL,
                    () -> mBeautyNode.getBeautyFaceRetouchLevel());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.DEVICE_ORIENTATION,
                    () -> mBeautyNode.getDeviceOrientation());
        }
        return mPrivateSettingExecutionMapToGet;
    }

    @Override
    protected HashMap<MakerPrivateKey<?>, Consumer<Object>> getPrivateSettingExecutionMapToSet() {
        if (mPrivateSettingExecutionMapToSet == null) {
            mPrivateSettingExecutionMapToSet = super.getPrivateSettingExecutionMapToSet();
            // Values are cast to Integer, so a value of any other type throws ClassCastException
            // when the setter runs.
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.BEAUTY_FACE_RETOUCH_LEVEL,
                    value -> mBeautyNode.setBeautyFaceRetouchLevel((Integer) value));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.DEVICE_ORIENTATION,
                    value -> mBeautyNode.setDeviceOrientation((Integer) value));
        }
        return mPrivateSettingExecutionMapToSet;
    }

    @Override
    protected <T> void setPrivateSettingInternal(MakerPrivateKey<T> privateKey, T value) {
        // ENABLE_INTELLIGENT_GUIDE is matched by name and ignored here; every other key goes to
        // the base implementation.
        if (privateKey.getName().equals(MakerPrivateKey.ENABLE_INTELLIGENT_GUIDE.getName())) {
            return;
        }
        super.setPrivateSettingInternal(privateKey, value);
    }

    @Override
    protected void initializeMaker() {
        // Base initialization runs first. The nodes are then created under the picture-process
        // lock, so onPictureTaken cannot run against a half-built chain.
        super.initializeMaker();
        CLog.i(INSTAGRAM_PHOTO_TAG, "initializeMaker E");

        mPictureProcessLock.lock();
        CamCapability capability = mCamDevice.getCamCapability();
        try {
            // The beauty node is created with the main preview callback size and the device
            // capability.
            mBeautyNode = NodeFactory.create(BeautyNodeBase.class,
                    new BeautyNodeBase.BeautyInitParam(mMainPreviewCbSize, capability, true), mBeautyNodeCallback);
            mBeautyNode.initialize(true, true);

            mJpegNode = NodeFactory.create(JpegNodeBase.class, mJpegNodeCallback);
            mJpegNode.initialize(true, true);

            // The beauty output is connected to the JPEG input, and the encoder output is hooked
            // to mEncodeResultCallback. Together they complete the YUV path that onPictureTaken
            // starts.
            Node.connectPort(mBeautyNode.OUTPUTPORT_PICTURE, mJpegNode.INPUTPORT_PICTURE);
            Node.setOutputPortDataCallback(mJpegNode.OUTPUTPORT_PICTURE, mEncodeResultCallback);
        } finally {
            mPictureProcessLock.unlock();
        }

        CLog.i(INSTAGRAM_PHOTO_TAG, "initializeMaker X");
    }

    @Override
    protected void releaseMaker() {
        // Called from configure failure, device close and disconnect. The null checks and nulling
        // make a second call a no-op for the nodes, and the lock keeps release from overlapping
        // picture processing.
        super.releaseMaker();
        CLog.i(INSTAGRAM_PHOTO_TAG, "releaseMaker");
        mPictureProcessLock.lock();
        try {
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
    }

    @Override
    protected CLog.Tag getMakerTag() {
        return INSTAGRAM_PHOTO_TAG;
    }

    @Override
    protected int getMakerIndex() {
        // Also compared against MAKER_INDEX_SINGLE_BOKEH in onRecordCaptureResult when deciding
        // whether to send bokeh info.
        return MAKER_INDEX_INSTAGRAM_PHOTO;
    }

    @Override
    public int getMakerType() {
        return 2;
    }
}
