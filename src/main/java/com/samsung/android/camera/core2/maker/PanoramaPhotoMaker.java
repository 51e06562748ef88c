/*
 * Produces panorama photos from a YUV preview stream. Each preview frame passes through a one-node
 * chain into the panorama node and is then forwarded to the app's preview callback. The panorama
 * node reports guidance events, a thumbnail, stitching progress and finally a JPEG capture result;
 * the event callbacks are relayed to the panorama event callback held by the callback manager.
 * processPicture feeds that JPEG into a picture chain of EXIF, converter, XMP injector and Sef
 * nodes, and the chain's output file is copied to the URI stored by takeStitchingPicture.
 * initializeMaker must build the nodes before preview frames or capture calls arrive; the preview
 * lock and the picture lock guard the two node groups against releaseMaker.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.net.Uri;
import android.os.Handler;
import android.util.Pair;
import android.util.Size;
import android.util.SizeF;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.MakerPrivateKey;
import com.samsung.android.camera.core2.MakerPublicKey;
import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.callbackutil.BufferCallbackForwarder;
import com.samsung.android.camera.core2.callbackutil.CallbackForwarder;
import com.samsung.android.camera.core2.callbackutil.CallbackHelper;
import com.samsung.android.camera.core2.container.SessionConfig;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.exception.StorageNotEnoughException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureRequest;
import com.samsung.android.camera.core2.node.ConverterNode;
import com.samsung.android.camera.core2.node.ExifManageNode;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.node.NodeChain;
import com.samsung.android.camera.core2.node.NodeFactory;
import com.samsung.android.camera.core2.node.SefNode;
import com.samsung.android.camera.core2.node.XMPInjectorNode;
import com.samsung.android.camera.core2.node.panorama.PanoramaNodeBase;
import com.samsung.android.camera.core2.node.panorama.PanoramaNodeMeta;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.FileUtils;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageFile;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;
import com.samsung.android.camera.core2.util.JpegUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

class PanoramaPhotoMaker extends PhotoMakerBase {
    private static final CLog.Tag PANORAMA_PHOTO_TAG = new CLog.Tag(PanoramaPhotoMaker.class.getSimpleName());
    /**
     * Passed with the stitching repeating key in setRepeatingKey to set the rate of the preview
     * callback stream.
     */
    private static final PublicMetadata.FrameRate PREVIEW_CB_FRAME_RATE = PublicMetadata.FrameRate.RATIO_4_OVER_5;
    /**
     * Given to the panorama node as its maxFrameCount in initializeMaker.
     */
    private static final int MAX_FRAME_COUNT = 5000;

    /**
     * Created in initializeMaker and set to null in releaseMaker; every method that dereferences
     * it assumes the maker has been initialized.
     */
    private PanoramaNodeBase mPanoramaNode;
    private ConverterNode mConverterNode;
    private ExifManageNode mExifManageNode;
    /**
     * Trigger chain for preview frames whose only node is mPanoramaNode; read under
     * mPreviewProcessLock.
     */
    private NodeChain<Image, Image> mPreviewNodeChain;
    private XMPInjectorNode mXMPInjectorNode;
    private SefNode mSefNode;
    /**
     * Written by takeStitchingPicture and read later, on the output port callback, as the
     * destination of the finished file.
     */
    private Uri mResultUri;

    /**
     * Divisors used by getImageScaleRate: 320 for 4:3 picture sizes and 256 for every other ratio.
     */
    private static final int BASE_SCALED_WIDTH_RATIO_4_3 = 320;
    private static final int BASE_SCALED_WIDTH_RATIO_16_9 = 256;

    /**
     * Each picture-chain node error callback in this class (converter, EXIF, Sef, XMP injector)
     * reports the same ERROR_UNKNOWN code, so the listener cannot tell which stage failed.
     */
    private final ConverterNode.NodeCallback mConverterNodeCallback = new ConverterNode.NodeCallback() {
        @Override
        public void onError() {
            postErrorCallback(PanoramaNodeMeta.ERROR_UNKNOWN);
        }
    };

    private final ExifManageNode.NodeCallback mExifManageNodeCallback = new ExifManageNode.NodeCallback() {
        @Override
        public void onError() {
            postErrorCallback(PanoramaNodeMeta.ERROR_UNKNOWN);
        }
    };

    /**
     * Relays panorama node events to the app. Each handler looks up the panorama event callback
     * when the event fires, so an event that arrives while no callback is registered is dropped.
     */
    private final PanoramaNodeBase.NodeCallback mPanoramaNodeCallback = new PanoramaNodeBase.NodeCallback() {
        @Override
        public void onPanoramaLivePreviewData(byte[] payload) {
            Optional.ofNullable(mMakerCallbackManager.getPanoramaEventCallback()).ifPresent(callback ->
                    callback.onLivePreviewData(payload, mCamDevice));
        }

        @Override
        public void onPanoramaUIImageData(byte[] payload) {
            Optional.ofNullable(mMakerCallbackManager.getPanoramaEventCallback()).ifPresent(callback ->
                    callback.onUIImageData(payload, mCamDevice));
        }

        @Override
        public void onPanoramaRectChanged(Point rectPos) {
            Optional.ofNullable(mMakerCallbackManager.getPanoramaEventCallback()).ifPresent(callback ->
                    callback.onRectChanged(rectPos.x, rectPos.y, mCamDevice));
        }

        @Override
        public void onPanoramaNotify(int flag) {
            // Flags other than the three handled constants fall to default and are not reported.
            Optional.ofNullable(mMakerCallbackManager.getPanoramaEventCallback()).ifPresent(callback -> {
                // 0: captured, 1: captured with max frames, 2: moving too fast
                switch (flag) {
                    case PanoramaNodeMeta.NOTIFY_CAPTURED:
                        callback.onCaptured(mCamDevice);
                        break;
                    case PanoramaNodeMeta.NOTIFY_CAPTURED_MAX_FRAMES:
                        callback.onCapturedMaxFrames(mCamDevice);
                        break;
                    case PanoramaNodeMeta.NOTIFY_MOVE_SLOWLY:
                        callback.onMoveSlowly(mCamDevice);
                        break;
                    default:
                        break;
                }
            });
        }

        @Override
        public void onPanoramaDirectionChanged(int direction) {
            Optional.ofNullable(mMakerCallbackManager.getPanoramaEventCallback()).ifPresent(callback ->
                    callback.onDirectionChanged(direction, mCamDevice));
        }

        @Override
        public void onPanoramaError(int errorCode) {
            Optional.ofNullable(mMakerCallbackManager.getPanoramaEventCallback()).ifPresent(callback ->
                    callback.onError(errorCode, mCamDevice));
        }

        @Override
        public void onPanoramaCaptureResult(final PanoramaNodeBase.PanoramaCaptureResult captureResult) {
            // The stitched JPEG leaves the panorama node here and enters the EXIF/XMP/Sef picture
            // chain through processPicture.
            processPicture(captureResult);
        }

        @Override
        public void onPanoramaThumbnailData(DirectBuffer payload, Size size) {
            // Wraps the node's direct buffer as a YUV_420_888 image whose stride info is built
            // from the size alone, so the buffer is treated as unpadded rows of exactly width
            // bytes.
            CallbackHelper.ThumbnailCallbackHelper.onThumbnailTaken(PANORAMA_PHOTO_TAG, mThumbnailCallback,
                    ImageBuffer.wrap(payload, new ImageInfo(size, ImageFormat.YUV_420_888, 0L, null,
                            new ImageInfo.StrideInfo(size, size.getWidth(), size.getHeight()))), mCamDevice);
        }

        @Override
        public void onPanoramaProgressStitching(int progress) {
            // The node's 0 to 100 progress is scaled into 0 to 95 and truncated: progress 50 gives
            // 50 / 100 * 95 = 47.5, reported as 47; progress 100 gives 95.
            Optional.ofNullable(mMakerCallbackManager.getPanoramaEventCallback()).ifPresent(callback -> {
                // Stitching is reported up to 95; 100 is sent once the result file is saved
                callback.onProgressStitching((int)(progress / 100.0F * 95.0F), mCamDevice);
            });
        }
    };

    private final SefNode.NodeCallback mSefNodeCallback = new SefNode.NodeCallback() {
        @Override
        public void onError() {
            postErrorCallback(PanoramaNodeMeta.ERROR_UNKNOWN);
        }
    };

    private final XMPInjectorNode.NodeCallback mXMPInjectorNodeCallback = new XMPInjectorNode.NodeCallback() {
        @Override
        public void onError() {
            postErrorCallback(PanoramaNodeMeta.ERROR_UNKNOWN);
        }
    };

    /**
     * Runs when the Sef node emits the final file. The order is progress 100, copy of the temp
     * file into mResultUri, then onCaptureResult. The copy happens inside ifPresent, so with no
     * panorama event callback registered the file is not copied to the URI either.
     */
    private final Node.OutputPort.PortDataCallback<ImageFile> mOutPortPictureCallback = (imageFile, extras) -> {
        Optional.ofNullable(mMakerCallbackManager.getPanoramaEventCallback()).ifPresent(callback -> {
            callback.onProgressStitching(100, mCamDevice);
            FileUtils.saveFromFileToUri(mContext, imageFile.toPath(), mResultUri);
            callback.onCaptureResult(mResultUri, mCamDevice);
        });
    };

    public PanoramaPhotoMaker(Handler mMakerHandler, Context context) {
        // Preview and first uncompressed picture callbacks both use YUV_420_888, and the public AE
        // mode setting is ignored; createMakerRequestBuilder sets AE mode ON in the preview
        // builder.
        super(mMakerHandler, context);
        mMainPreviewCbImageFormat = ImageFormat.YUV_420_888;
        mFirstUnCompPicCbImageFormat = ImageFormat.YUV_420_888;
        mIgnoredPublicSettingList.add(MakerPublicKey.REQUEST_CONTROL_AE_MODE);
        // A frame is handled only when lockIfFlagEnabled returns true; otherwise it is neither
        // processed nor forwarded. The panorama chain sees the frame before the app's preview
        // callback does. Holding the preview lock for both steps keeps releaseMaker from nulling
        // mPreviewNodeChain during a frame.
        mCamDeviceMainPreviewCallback = (image, target) -> {
            if (mPreviewProcessLock.lockIfFlagEnabled()) {
                try {
                    mPreviewNodeChain.process(image);
                    CallbackHelper.PreviewCallbackHelper.onPreviewFrame(PANORAMA_PHOTO_TAG, mMainPreviewCallback, image, mCamDevice);
                } finally {
                    mPreviewProcessLock.unlock();
                }
            }
        };
        // The main preview callback stream is requested with both the picture and stitching stream
        // options.
        mMainPreviewCbOption = CamDevice.STREAM_OPTION_PICTURE | CamDevice.STREAM_OPTION_STITCHING;
    }

    @Override
    protected SessionConfig.PreviewCbConfigCollector createPreviewCbConfig(CamCapability camCapability) {
        // The preview callback stream is sized from the first compressed picture size, not from a
        // preview size, and no second config is passed.
        return new SessionConfig.PreviewCbConfigCollector(new SessionConfig.ImageCbConfig(mMainPreviewCbImageFormat, mFirstCompPicCbImgSizeConfig.getSize(), mMainPreviewCbOption), null);
    }

    @Override
    protected void setRepeatingKey(CamCapability camCapability) {
        super.setRepeatingKey(camCapability);
        // Besides the keys enabled by the base class, this turns on the stitching key at
        // PREVIEW_CB_FRAME_RATE.
        mRepeatingModeManager.enableRepeatingKey(PhotoMakerBase.PhotoMakerRepeatingModeManager.REPEATING_KEY_STITCHING_MAKER,
                PREVIEW_CB_FRAME_RATE, true);
    }

    @Override
    protected synchronized void preparePreviewBufferCallbackForwarder() {
        try {
            // Buffers are sized as padded NV21 for the picture callback size, the same sizing
            // setMainPreviewCallback uses, so both paths prepare matching forwarder buffers. The
            // IllegalArgumentException is rethrown as InvalidOperationException.
            prepareBufferCallbackForwarder(mMainPreviewCallback, mMainPreviewBufferForwarderRef,
                    ImageUtils.getPaddedNV21BufferSize(mFirstCompPicCbImgSizeConfig.getSize()), 2, 0);
        } catch (IllegalArgumentException e) {
            throw new InvalidOperationException("prepareBufferCallbackForwarder fail", e);
        }
    }

    @Override
    public synchronized int takeStitchingPicture(Uri resultUri) throws CamAccessException {
        CLog.v(PANORAMA_PHOTO_TAG, "takeStitchingPicture");
        int result = -1;

        ConditionChecker.checkNotNull(resultUri, "resultUri");
        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);

        mPictureProcessLock.lock();
        try {
            result = mCamDevice.applySettings();
            mResultUri = resultUri;
            mPanoramaNode.startCapture();
            mConverterNode.setOutputObj(Node.PORT_TYPE_PICTURE_FILE, ImageFile.wrap(new File(mContext.getFilesDir(), "panorama_temp.jpg"), null));
        } catch (StorageNotEnoughException e) {
            // Lack of storage is reported through the panorama error callback instead of being
            // thrown; the lock is still released in finally.
            postErrorCallback(PanoramaNodeMeta.ERROR_NOT_ENOUGH_STORAGE);
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("takeStitchingPicture fail", e);
        } finally {
            mPictureProcessLock.unlock();
        }
        return result;
    }

    @Override
    public synchronized void cancelTakePicture() {
        CLog.i(PANORAMA_PHOTO_TAG, "cancelTakePicture");
        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);

        // Only delegates to the panorama node and needs a CONNECTED session; stopTakePicture below
        // follows the same pattern with stopCapture.
        mPanoramaNode.cancelCapture();
    }

    @Override
    public synchronized void stopTakePicture() {
        CLog.i(PANORAMA_PHOTO_TAG, "stopTakePicture");
        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);

        mPanoramaNode.stopCapture();
    }

    /**
     * Runs only when the picture lock's flag is enabled; otherwise it posts ERROR_UNKNOWN. It
     * waits up to 3 seconds for the latest repeating capture result, which supplies metadata for
     * both the EXIF configuration and the JPEG's ImageInfo. On timeout it posts an error and
     * returns, and the finally block still unlocks.
     */
    private void processPicture(final PanoramaNodeBase.PanoramaCaptureResult captureResult) {
        if (mPictureProcessLock.lockIfFlagEnabled()) {
            try {
                TotalCaptureResult latestRepeatingCaptureResult;
                try {
                    latestRepeatingCaptureResult = mLatestRepeatingCaptureResult.get(3, TimeUnit.SECONDS);
                } catch (TimeoutException e) {
                    CLog.e(PANORAMA_PHOTO_TAG, "processPicture fail - can't get latestCaptureResult, " + e);
                    postErrorCallback(PanoramaNodeMeta.ERROR_UNKNOWN);
                    return;
                }
                JpegUtils.ExternalJpegMetadata extJpegMetadata = new JpegUtils.ExternalJpegMetadata();
                // The JPEG orientation comes from the panorama node's result, not from a device
                // setting.
                extJpegMetadata.extOrientation = captureResult.jpegOrientation;
                extJpegMetadata.shotType = 1;
                ExifManageNode.ExifConfiguration config = new ExifManageNode.ExifConfiguration();
                config.writeType = 100;
                // Combines the repeating capture result, the AE compensation step, the available
                // apertures and the external metadata into the JPEG metadata the EXIF node will
                // write.
                config.jpegMetadata = JpegUtils.loadJpegMetadata(new ImageInfo(captureResult.jpegSize, ImageFormat.JPEG,
                                0, latestRepeatingCaptureResult, ImageInfo.StrideInfo.EMPTY_STRIDE_INFO),
                        new JpegUtils.CamCapability(mCamDevice.getCamCapability().getControlAeCompensationStep(),
                                mCamDevice.getCamCapability().getLensInfoAvailableApertures()), extJpegMetadata, false);
                mExifManageNode.setExifConfiguration(config);

                // The injector is switched on or off for every picture because the node persists
                // across captures. A result without a cropped size therefore never reuses the XMP
                // configuration from an earlier panorama.
                if (captureResult.croppedSize != null) {
                    // The vertical flag is passed as 1 for a vertical panorama and 0 otherwise.
                    mXMPInjectorNode.setXMPConfiguration(new XMPInjectorNode.XMPConfiguration(captureResult.croppedSize,
                            captureResult.fullSize, captureResult.isVertical ? 1 : 0));
                    mXMPInjectorNode.setActivate(true);
                } else {
                    mXMPInjectorNode.setActivate(false);
                }

                // Setting the EXIF node's input starts the picture chain (EXIF, converter to file,
                // XMP injector, Sef). The finished file comes back asynchronously through
                // mOutPortPictureCallback, not from this call.
                Node.set(mExifManageNode.INPUTPORT_PICTURE, ImageBuffer.wrap(captureResult.jpegData, new ImageInfo(captureResult.jpegSize,
                        ImageFormat.JPEG, 0, latestRepeatingCaptureResult, ImageInfo.StrideInfo.EMPTY_STRIDE_INFO)), ExtraBundle.obtain(
                        ExtraBundle.SEF_CONTROL_PROCESS, new Pair<>(1, new HashMap<>())));
            } finally {
                mPictureProcessLock.unlock();
            }
        } else {
            CLog.e(PANORAMA_PHOTO_TAG, "processPicture fail - pictureProcess is not enabled");
            postErrorCallback(PanoramaNodeMeta.ERROR_UNKNOWN);
        }
    }

    /**
     * Does nothing when no panorama event callback is registered.
     */
    private void postErrorCallback(final int errorCode) {
        Optional.ofNullable(mMakerCallbackManager.getPanoramaEventCallback()).ifPresent(callback ->
                callback.onError(errorCode, mCamDevice));
    }

    /**
     * Divides the picture width by a base width picked by aspect ratio, using integer division.
     * Example: 1440x1080 matches 4:3, giving 1440 / 320 = 4; 1920x1080 does not, giving 1920 / 256
     * = 7.5, truncated to 7.
     */
    private int getImageScaleRate() {
        int scaleRate;
        if (ImageUtils.compareRatio(ImageUtils.getRatio(mFirstCompPicCbImgSizeConfig.getSize()), 1.3333334F)) {
            scaleRate = mFirstCompPicCbImgSizeConfig.getSize().getWidth() / BASE_SCALED_WIDTH_RATIO_4_3;
        } else {
            scaleRate = mFirstCompPicCbImgSizeConfig.getSize().getWidth() / BASE_SCALED_WIDTH_RATIO_16_9;
        }
        return scaleRate;
    }

    /**
     * For each axis, computes 360 divided by the lens view angle for the picture aspect ratio,
     * times 1.5, truncated. Example: a horizontal angle of 65 gives 360 / 65 * 1.5 ≈ 8.3, so 8; a
     * vertical angle of 50 gives 10.8, so 10. If either angle is zero or negative the result is
     * 0x0, and initializeMaker rejects that.
     */
    private Size getMaxImageRate() {
        final CamCapability camCapability = mCamDevice.getCamCapability();
        final float ratio = (float) mFirstCompPicCbImgSizeConfig.getSize().getWidth() / mFirstCompPicCbImgSizeConfig.getSize().getHeight();
        final SizeF sizeF = new SizeF(camCapability.getSamsungLensInfoHorizontalViewAngle(ratio),
                camCapability.getSamsungLensInfoVerticalViewAngle(ratio));
        final Size size;
        if (0 < sizeF.getWidth() && 0 < sizeF.getHeight())
            size = new Size((int) (360 / sizeF.getWidth() * 1.5f), (int) (360 / sizeF.getHeight() * 1.5f));
         else size = new Size(0, 0);

        CLog.v(PANORAMA_PHOTO_TAG, "horizontal max rate: %d, vertical max rate: %d", size.getWidth(), size.getHeight());
        return size;
    }

    @Override
    public synchronized int setMainPreviewCallback(MakerInterface.PreviewCallback previewCallback, Handler handler) throws CamAccessException {
        CLog.i(PANORAMA_PHOTO_TAG, "setMainPreviewCallback(%s)", Integer.toHexString(System.identityHashCode(previewCallback)));
        mMainPreviewCallback = BufferCallbackForwarder.PreviewBufferCallbackForwarder.newInstance(CallbackForwarder.PreviewCallbackForwarder.newInstance(
                previewCallback, Optional.ofNullable(handler).orElse(getEventHandler())));

        if (getCamDeviceSessionState().compareState(MakerUtils.CamDeviceSessionState.CONNECTED)) {
            try {
                prepareBufferCallbackForwarder(mMainPreviewCallback, mMainPreviewBufferForwarderRef,
                        ImageUtils.getPaddedNV21BufferSize(mFirstCompPicCbImgSizeConfig.getSize()), 2, 0);
            } catch (IllegalArgumentException e) {
                CLog.e(PANORAMA_PHOTO_TAG, "setMainPreviewCallback - IllegalArgumentException: " + e.getMessage());
                throw new InvalidOperationException("prepareBufferCallbackForwarder fail", e);
            }
            return applyRepeatingKey(MakerRepeatingModeManager.REPEATING_KEY_MAIN_PREVIEW_CALLBACK, previewCallback != null);
        } else {
            mRepeatingModeManager.enableRepeatingKey(MakerRepeatingModeManager.REPEATING_KEY_MAIN_PREVIEW_CALLBACK, previewCallback != null);
            return -1;
        }
    }

    @Override
    protected synchronized void createMakerRequestBuilder() throws CamAccessException {
        // With no device, this only logs and creates no builders.
        if (mCamDevice == null) {
            CLog.e(PANORAMA_PHOTO_TAG, "createMakerRequestBuilder fail - mCamDevice is null");
        } else {
            // Both the preview and picture builders use the still-capture template; only the
            // preview builder gets AE mode ON.
            createRequestBuilder(mCamDevice, mPreviewRequestBuilderMap, CameraDevice.TEMPLATE_STILL_CAPTURE, null);
            SemCaptureRequest.set(mPreviewRequestBuilderMap, mCamDevice.getId(), CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
            createRequestBuilder(mCamDevice, mPictureRequestBuilderMap, CameraDevice.TEMPLATE_STILL_CAPTURE, null);
        }
    }

    @Override
    protected HashMap<MakerPrivateKey<?>, Callable<Object>> getPrivateSettingExecutionMapToGet() {
        // Built once: the base class map plus panorama keys whose lambdas call mPanoramaNode when
        // executed, so the node must exist when a value is read.
        if (null == mPrivateSettingExecutionMapToGet) {
            mPrivateSettingExecutionMapToGet = super.getPrivateSettingExecutionMapToGet();
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.DEVICE_ORIENTATION, () -> mPanoramaNode.getDeviceOrientation());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.ENABLE_MOTION_STITCHING, () -> mPanoramaNode.getMotionStitchingEnable());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.PANORAMA_HORIZONTAL_VIEW_ANGLE_FACTOR, () -> mPanoramaNode.getHorizontalViewAngleFactor());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.PANORAMA_VERTICAL_VIEW_ANGLE_FACTOR, () -> mPanoramaNode.getVerticalViewAngleFactor());
        }
        return mPrivateSettingExecutionMapToGet;
    }

    @Override
    protected HashMap<MakerPrivateKey<?>, Consumer<Object>> getPrivateSettingExecutionMapToSet() {
        // Built once on first use, like the getter map. Orientation and motion stitching values
        // are cast to Integer and Boolean when applied, so values of another type fail at that
        // point.
        if (null == mPrivateSettingExecutionMapToSet) {
            mPrivateSettingExecutionMapToSet = super.getPrivateSettingExecutionMapToSet();
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.DEVICE_ORIENTATION, value -> mPanoramaNode.setDeviceOrientation((Integer) value));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.ENABLE_MOTION_STITCHING, value -> mPanoramaNode.setMotionStitchingEnable((Boolean) value));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.PANORAMA_HORIZONTAL_VIEW_ANGLE_FACTOR, value -> {});
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.PANORAMA_VERTICAL_VIEW_ANGLE_FACTOR, value -> {});
        }
        return mPrivateSettingExecutionMapToSet;
    }

    @Override
    protected void initializeMaker() {
        CLog.i(PANORAMA_PHOTO_TAG, "initializeMaker E");
        final CamCapability camCapability = mCamDevice.getCamCapability();

        Size maxImageRate = getMaxImageRate();
        if (0 >= maxImageRate.getWidth() || 0 >= maxImageRate.getHeight()) {
            throw new InvalidOperationException(String.format(Locale.UK, "initializeMaker is failed - " +
                    "get invalid max imageRate with pictureSize %s", mFirstCompPicCbImgSizeConfig.getSize()));
        }

        // Picks the available JPEG thumbnail size that best matches the picture size's ratio; a
        // null or empty result aborts initialization.
        Size thumbnailSize = ImageUtils.getNearestSizeInRatio(mFirstCompPicCbImgSizeConfig.getSize(),
                camCapability.getJpegAvailableThumbnailSizes());
        if (thumbnailSize == null || 1 > thumbnailSize.getWidth() || 1 > thumbnailSize.getHeight()) {
            throw new InvalidOperationException(String.format(Locale.UK, "initializeMaker is failed - " +
                    "can't find thumbnailSize which corresponds with pictureSize %s", mFirstCompPicCbImgSizeConfig.getSize()));
        }

        int sensorOrientation = camCapability.getSensorOrientation();
        int lensFacing = camCapability.getLensFacing();
        int scaleRate = getImageScaleRate();

        PanoramaNodeBase.PanoramaInitParam panoramaNodeParam = new PanoramaNodeBase.PanoramaInitParam();
        panoramaNodeParam.context = mContext;
        panoramaNodeParam.maxHorizontalRate = maxImageRate.getWidth();
        panoramaNodeParam.maxVerticalRate = maxImageRate.getHeight();
        panoramaNodeParam.scaleRate = scaleRate;
        panoramaNodeParam.cameraOrientation = sensorOrientation;
        panoramaNodeParam.lensFacing = lensFacing;
        panoramaNodeParam.maxFrameCount = MAX_FRAME_COUNT;
        // Both view angles are queried for the picture size's aspect ratio, as in getMaxImageRate.
        panoramaNodeParam.verticalViewAngle = camCapability.getSamsungLensInfoVerticalViewAngle(ImageUtils.getRatio(mFirstCompPicCbImgSizeConfig.getSize()));
        panoramaNodeParam.horizontalViewAngle = camCapability.getSamsungLensInfoHorizontalViewAngle(ImageUtils.getRatio(mFirstCompPicCbImgSizeConfig.getSize()));
        panoramaNodeParam.previewSize = mFirstCompPicCbImgSizeConfig.getSize();
        panoramaNodeParam.thumbnailSize = thumbnailSize;
        // The cache directory is the files directory, where takeStitchingPicture also places
        // panorama_temp.jpg.
        panoramaNodeParam.cacheDir = mContext.getFilesDir();

        mPreviewProcessLock.lock();
        try {
            mPanoramaNode = NodeFactory.create(PanoramaNodeBase.class, panoramaNodeParam, mPanoramaNodeCallback);
            // The panorama node is the only node in mPreviewNodeChain, registered for the preview
            // port that matches the trigger key.
            mPanoramaNode.initialize(true);

            NodeChain.Key<Image, Image> triggerKey = new NodeChain.Key<Image, Image>(1, Node.PORT_TYPE_PREVIEW) {/* Empty Class */};
            mPreviewNodeChain = new NodeChain<>(triggerKey);
            mPreviewNodeChain.addNode(mPanoramaNode, PanoramaNodeBase.class, Node.PORT_TYPE_PREVIEW);
        } finally {
            mPreviewProcessLock.unlock();
        }

        mPictureProcessLock.lock();
        try {
            mExifManageNode = new ExifManageNode(mExifManageNodeCallback);
            mExifManageNode.initialize(true);

            mConverterNode = new ConverterNode(mConverterNodeCallback);
            mConverterNode.initialize(true);
            // The converter takes an in-memory picture and outputs a picture file, which lets the
            // XMP and Sef nodes work on files.
            mConverterNode.setPortType(Node.PORT_TYPE_PICTURE, Node.PORT_TYPE_PICTURE_FILE);

            mXMPInjectorNode = new XMPInjectorNode(mXMPInjectorNodeCallback);
            mXMPInjectorNode.initialize(true);

            mSefNode = new SefNode(mSefNodeCallback);
            mSefNode.initialize(true);

            // Links the chain in order: EXIF output to converter, converter file to XMP injector,
            // injector file to Sef.
            Node.connectPort(mExifManageNode.OUTPUTPORT_PICTURE, mConverterNode.INPUTPORT_PICTURE);
            Node.connectPort(mConverterNode.OUTPUTPORT_PICTURE_FILE, mXMPInjectorNode.INPUTPORT_PICTURE_FILE);
            Node.connectPort(mXMPInjectorNode.OUTPUTPORT_PICTURE_FILE, mSefNode.INPUTPORT_PICTURE_FILE);
            // Sef is the last node, so its output file triggers the save to mResultUri.
            Node.setOutputPortDataCallback(mSefNode.OUTPUTPORT_PICTURE_FILE, mOutPortPictureCallback);
        } finally {
            mPictureProcessLock.unlock();
        }

        CLog.i(PANORAMA_PHOTO_TAG, "initializeMaker X");
    }

    @Override
    protected void releaseMaker() {
        CLog.i(PANORAMA_PHOTO_TAG, "releaseMaker");

        mPreviewProcessLock.lock();
        try {
            if (mPanoramaNode != null) {
                mPanoramaNode.release();
                mPanoramaNode = null;
            }

            if (mPreviewNodeChain != null) {
                mPreviewNodeChain.release();
                mPreviewNodeChain = null;
            }
        } finally {
            mPreviewProcessLock.unlock();
        }

        mPictureProcessLock.lock();
        try {
            if (mExifManageNode != null) {
                mExifManageNode.release();
                mExifManageNode = null;
            }
            if (mConverterNode != null) {
                mConverterNode.release();
                mConverterNode = null;
            }
            if (mXMPInjectorNode != null) {
                mXMPInjectorNode.release();
                mXMPInjectorNode = null;
            }
            if (mSefNode != null) {
                mSefNode.release();
                mSefNode = null;
            }
        } finally {
            mPictureProcessLock.unlock();
        }
    }

    @Override
    protected int getMakerIndex() {
        return MAKER_INDEX_PANORAMA;
    }

    @Override
    protected CLog.Tag getMakerTag() {
        return PANORAMA_PHOTO_TAG;
    }

    @Override
    protected SessionConfig.DepthCbConfigCollector createDepthCbConfig() {
        return null;
    }

    @Override
    protected SessionConfig.PicCbConfigCollector createFirstPicCbConfig() {
        return null;
    }

    @Override
    protected SessionConfig.PicCbConfigCollector createSecondPicCbConfig() {
        return null;
    }

    @Override
    protected SessionConfig.PicCbConfigCollector createThirdPicCbConfig() {
        return null;
    }
}
