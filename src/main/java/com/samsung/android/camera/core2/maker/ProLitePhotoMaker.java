/*
 * Builds still pictures for the pro lite mode on top of PhotoMakerBase. It either takes a JPEG
 * straight from the camera device or, when the watermark node is active, takes an uncompressed YUV
 * picture and runs it through a watermark node and a JPEG encoder node. takePicture chooses which
 * picture stream to request, and the device picture callback set up in the constructor routes each
 * arriving picture by its format. initializeMaker must run before a picture arrives, because it
 * builds and connects the two nodes used by the YUV path and by the private watermark settings;
 * releaseMaker tears them down. mPictureProcessLock guards the nodes between these lifecycle calls
 * and picture handling, and mDelayedShutter carries a shutter decision from takePicture to the
 * picture callback.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureResult;
import android.os.Handler;
import android.util.Range;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.CamDeviceRequestOptions;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.MakerPrivateKey;
import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.callbackutil.CallbackHelper;
import com.samsung.android.camera.core2.container.DynamicShotInfo;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureRequest;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.node.NodeFactory;
import com.samsung.android.camera.core2.node.WaterMarkNode;
import com.samsung.android.camera.core2.node.jpeg.JpegNodeBase;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;

import java.util.HashMap;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

class ProLitePhotoMaker extends PhotoMakerBase {
    private static final CLog.Tag PRO_LITE_PHOTO_TAG = new CLog.Tag(ProLitePhotoMaker.class.getSimpleName());

    /**
     * Encoder fed by the watermark node's output; its encoded result leaves through mEncodeJpeg.
     * Null before initializeMaker and after releaseMaker.
     */
    private JpegNodeBase mJpegNode;
    /**
     * Maps encoder events onto the client picture and thumbnail callbacks; every encoder error is
     * reported with error code 0 rather than the encoder's own code.
     */
    private final JpegNodeBase.NodeCallback mJpegNodeCallback = new JpegNodeBase.NodeCallback() {
        @Override
        public void onError(int errorCode) {
            CallbackHelper.PictureCallbackHelper.onError(PRO_LITE_PHOTO_TAG, mPictureCallback,
                    0, mCamDevice);
        }

        @Override
        public void onProgress(int percent) {
            // Encoding fills the last tenth of the progress scale: percent / 10 uses integer
            // division, so 0 gives 90, 55 gives 95 and 100 gives 100.
            CallbackHelper.PictureCallbackHelper.onProgress(PRO_LITE_PHOTO_TAG, mPictureCallback,
                    90 + (percent / 10), mCamDevice);
        }

        @Override
        public void onThumbnail(DirectBuffer thumbnail, int format, Size size) {
            // Wraps the raw thumbnail bytes in an ImageBuffer whose info carries the given size
            // and format, a zero timestamp, and stride arguments taken from the width and height.
            CallbackHelper.ThumbnailCallbackHelper.onThumbnailTaken(PRO_LITE_PHOTO_TAG, mThumbnailCallback,
                    ImageBuffer.wrap(thumbnail, new ImageInfo(size, format, 0L, null,
                            new ImageInfo.StrideInfo(size, size.getWidth(), size.getHeight()))), mCamDevice);
        }
    };

    private WaterMarkNode mWaterMarkNode;
    /**
     * Any watermark node failure is reported to the client as a picture error with code 0.
     */
    private final WaterMarkNode.NodeCallback mWaterMarkCallback = () -> CallbackHelper.PictureCallbackHelper.onError(
            PRO_LITE_PHOTO_TAG, mPictureCallback, 0, mCamDevice);

    /**
     * End of the YUV path: the encoded JPEG from the encoder's output port is delivered to the
     * client as the taken picture, together with the bundle that travelled with it.
     */
    private final Node.OutputPort.PortDataCallback<ImageBuffer> mEncodeJpeg = (imageBuffer, extraBundle) -> {
        CLog.v(PRO_LITE_PHOTO_TAG, "onDataReceived : mEncodeJpeg " + imageBuffer);
        CallbackHelper.PictureCallbackHelper.onPictureTaken(
                PRO_LITE_PHOTO_TAG, mPictureCallback, imageBuffer, extraBundle, mCamDevice);
    };

    /**
     * Set by takePicture when the exposure is at its maximum and the device has no shutter
     * notification. While true, device shutter events are dropped and the shutter is sent from
     * onPictureTaken with the picture timestamp, after which the flag is cleared;
     * cancelTakePicture and each takePicture also reset it.
     */
    private boolean mDelayedShutter;

    public ProLitePhotoMaker(Handler handler, Context context) {
        super(handler, context);

        // Preview, uncompressed picture and thumbnail callbacks use YUV_420_888, while the
        // compressed first picture is JPEG, matching the two picture request types chosen in
        // takePicture.
        mMainPreviewCbImageFormat = ImageFormat.YUV_420_888;
        mFirstCompPicCbImageFormat = ImageFormat.JPEG;
        mFirstUnCompPicCbImageFormat = ImageFormat.YUV_420_888;
        mThumbnailCbImageFormat = ImageFormat.YUV_420_888;
        mCamDevicePictureCallback = new CamDevice.PictureCallback() {
            @Override
            public void onPictureTaken(ImageBuffer pictureData, ExtraBundle extraBundle,
                                       CamCapability previousCameraCapability, boolean pictureAvailable) {
                CLog.i(PRO_LITE_PHOTO_TAG, "PictureCallback onPictureTaken - pictureData %s, hasThumbnailImage %b",
                        pictureData, pictureAvailable);
                // Pictures are handled only while the picture process flag lets the lock be taken;
                // otherwise the client gets an error with code 0 and the picture is not forwarded.
                if (mPictureProcessLock.lockIfFlagEnabled()) {
                    try {
                        ImageInfo imageInfo = pictureData.getImageInfo();

                        // Sends the held-back shutter before the picture is dispatched, so the
                        // client still sees the shutter before the picture.
                        if (mDelayedShutter) {
                            CallbackHelper.PictureCallbackHelper.onShutter(PRO_LITE_PHOTO_TAG, mPictureCallback,
                                    imageInfo.getTimestamp(), mCamDevice);
                            mDelayedShutter = false;
                        }

                        switch (imageInfo.getFormat()) {
                            case ImageFormat.YUV_420_888:
                                // Uncompressed picture, requested when the watermark node is
                                // active: the compress configuration is set from the previous
                                // capability and this image before the buffer enters the watermark
                                // node, whose output port is connected to the encoder in
                                // initializeMaker.
                                mJpegNode.setCompressConfiguration(
                                        new JpegNodeBase.CompressConfiguration(previousCameraCapability, imageInfo));
                                Node.set(mWaterMarkNode.INPUTPORT_PICTURE, pictureData, extraBundle);
                                break;
                            case ImageFormat.JPEG:
                                // This flag is logged as hasThumbnailImage; when it is false,
                                // sendJpegThumbnail derives the thumbnail from the JPEG before the
                                // picture itself is passed on.
                                if (!pictureAvailable) {
                                    sendJpegThumbnail(pictureData);
                                }
                                CallbackHelper.PictureCallbackHelper.onPictureTaken(
                                        PRO_LITE_PHOTO_TAG, mPictureCallback, pictureData, extraBundle, mCamDevice);
                                break;
                            // Any other format is only logged; the client receives neither a
                            // picture nor an error for it.
                            default:
                                CLog.e(PRO_LITE_PHOTO_TAG, "PictureCallback onPictureTaken fail - unsupported pictureFormat" +
                                        imageInfo.getFormat());
                                break;
                        }
                    } finally {
                        // Released in finally so a throwing callback or node cannot leave the lock
                        // held and block initializeMaker or releaseMaker.
                        mPictureProcessLock.unlock();
                    }
                } else {
                    CLog.e(PRO_LITE_PHOTO_TAG, "PictureCallback onPictureTaken fail - " +
                            "pictureProcess is not enabled");
                    CallbackHelper.PictureCallbackHelper.onError(PRO_LITE_PHOTO_TAG, mPictureCallback,
                            0, mCamDevice);
                }
            }

            @Override
            public void onPictureSequenceCompleted(int seqId, long frameNumber) {
                CLog.i(PRO_LITE_PHOTO_TAG, "PictureCallback onPictureSequenceCompleted - sequenceId %d, frameNumber %d",
                        seqId, frameNumber);
            }

            @Override
            public void onShutter(Long timestamp) {
                // Dropped here because onPictureTaken sends the shutter instead when it was
                // deferred.
                if (mDelayedShutter) {
                    return;
                }
                CallbackHelper.PictureCallbackHelper.onShutter(PRO_LITE_PHOTO_TAG, mPictureCallback, timestamp, mCamDevice);
            }

            @Override
            public void onError(CaptureFailure captureFailure) {
                CLog.i(PRO_LITE_PHOTO_TAG, "PictureCallback onError %d", captureFailure.getReason());
                // Unlike node errors, a capture failure passes its own reason through as the error
                // code.
                CallbackHelper.PictureCallbackHelper.onError(PRO_LITE_PHOTO_TAG, mPictureCallback,
                        captureFailure.getReason(), mCamDevice);
            }
        };
    }

    @Override
    public synchronized void takePicture(DynamicShotInfo dynamicShotInfo) throws CamAccessException {
        CLog.i(PRO_LITE_PHOTO_TAG, "takePicture - dynamicShotInfo %s runningPhysicalId %s DFovStreamType %s",
                dynamicShotInfo, mRunningPhysicalId, mDFovStreamType);
        // Throws unless the session is connected, before any device access.
        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);
        // Uses the running physical camera id, else the logical camera id. Either is parsed as a
        // decimal int, so a non-numeric id throws NumberFormatException.
        mCapturePhysicalId = Integer.parseInt(Optional.ofNullable(mRunningPhysicalId)
                .orElse(mCamDevice.getCamCapability().getCameraId()));

        // Cleared first so a deferral from an earlier capture cannot carry over.
        mDelayedShutter = false;
        CamCapability camCapability = mCamDevice.getCamCapability();
        Range <Long> rangeExposureTime = camCapability.getSensorInfoExposureTimeRange();
        Long maxExposureTime = rangeExposureTime.getUpper();
        // Exposure of the most recent repeating result is compared with the sensor's upper limit:
        // for example, upper 1000 with current 1000 defers the shutter, while current 999 does
        // not. If either value is null the check is skipped and the shutter is delivered normally.
        Long currentExposureTime = mLatestRepeatingCaptureResult.get().get(CaptureResult.SENSOR_EXPOSURE_TIME);
        // Without shutter notification, a max-length exposure reports the shutter once the picture arrives
        if (maxExposureTime != null && currentExposureTime != null) {
            if (currentExposureTime >= maxExposureTime &&
                    !camCapability.getSamsungFeatureShutterNotificationAvailable()) {
                mDelayedShutter = true;
            }
        }

        CamDeviceRequestOptions.Builder builder = CamDeviceRequestOptions.createRequestOptions();
        // Dynamic shot keys, including the capture physical id and the preview-target choice read
        // from the extra info, are set only when the capability reports support; otherwise the
        // request carries none of them and setPreview is not called.
        if (camCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
            builder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_HINT, dynamicShotInfo.getDsCondition());
            builder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_EXTRA_INFO, dynamicShotInfo.getDsExtraInfo());

            if (camCapability.getSamsungFeatureDynamicShotDeviceInfoAvailable()) {
                builder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_DEVICE_INFO, dynamicShotInfo.getDsDeviceInfo());
            }

            builder.put(SemCaptureRequest.CONTROL_CAPTURE_PHYSICAL_ID, mCapturePhysicalId);

            boolean needPreviewTarget = PublicMetadata
                    .getDsExtraInfoNeedPreviewTarget(dynamicShotInfo.getDsExtraInfo());
            builder.setPreview(needPreviewTarget);
        }
        // An active watermark needs the uncompressed picture so the maker can stamp and encode it
        // itself; otherwise the device JPEG is used, with a thumbnail stream requested only when a
        // thumbnail size is configured.
        if (mWaterMarkNode.isActivated()) {
            builder.setPicture(CamDeviceRequestOptions.PictureRequestType.FIRST_UN_COMP, true);
        } else {
            builder.setPicture(CamDeviceRequestOptions.PictureRequestType.FIRST_COMP, true);
            builder.setThumbnail(mThumbnailCbImageSize != null);
        }

        try {
            mCamDevice.takePicture(builder.build());
        } catch (CamDeviceException e) {
            // Device failures are rethrown as InvalidOperationException with the original as
            // cause.
            throw new InvalidOperationException("takePicture fail", e);
        }
    }

    @Override
    public synchronized void cancelTakePicture() throws CamAccessException {
        CLog.i(PRO_LITE_PHOTO_TAG, "cancelTakePicture");
        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);

        // Cleared before the state check, so the flag is reset even when the cancel throws.
        mDelayedShutter = false;
        // 1 is the capturing state of the CamDevice
        if (1 != mCamDevice.getCaptureState()) {
            throw new IllegalStateException("camDevice is not in CAPTURING state");
        }
        try {
            // Cancelling means restarting the preview repeating request; a device failure becomes
            // InvalidOperationException.
            mCamDevice.restartPreviewRepeating();
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("cancelTakePicture fail", e);
        }
    }

    @Override
    protected HashMap<MakerPrivateKey<?>, Callable<Object>> getPrivateSettingExecutionMapToGet() {
        // Built once on the first call by extending the superclass map, and later calls return the
        // same map. The lambdas read mWaterMarkNode when they run, so they act on the node created
        // by the latest initializeMaker.
        if (mPrivateSettingExecutionMapToGet == null) {
            mPrivateSettingExecutionMapToGet = super.getPrivateSettingExecutionMapToGet();
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.ENABLE_WATERMARK,
                    () -> mWaterMarkNode.isActivated());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.WATERMARK_IMAGE,
                    () -> mWaterMarkNode.getWaterMarkImage());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.WATERMARK_PADDING_POSITION,
                    () -> mWaterMarkNode.getPaddingPosition());
        }
        return mPrivateSettingExecutionMapToGet;
    }

    @Override
    protected HashMap<MakerPrivateKey<?>, Consumer<Object>> getPrivateSettingExecutionMapToSet() {
        // Built once, like the getter map. Each setter casts the value to the expected type, so a
        // value of another type throws ClassCastException; enabling or disabling the watermark
        // reinitialises the node with the given flag.
        if (mPrivateSettingExecutionMapToSet == null) {
            mPrivateSettingExecutionMapToSet = super.getPrivateSettingExecutionMapToSet();
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.ENABLE_WATERMARK,
                    (value) -> mWaterMarkNode.initializeNode((Boolean) value, false));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.WATERMARK_IMAGE,
                    (value) -> mWaterMarkNode.setWaterMarkImage((Bitmap) value));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.WATERMARK_PADDING_POSITION,
                    (value) -> mWaterMarkNode.setPaddingPosition((Point) value));
        }
        return mPrivateSettingExecutionMapToSet;
    }

    @Override
    protected void initializeMaker() {
        CLog.i(PRO_LITE_PHOTO_TAG, "initializeMaker E");
        // Held while the nodes are created and wired, so onPictureTaken, which takes the same
        // lock, never sees a partly built pipeline.
        mPictureProcessLock.lock();
        try {
            mWaterMarkNode = new WaterMarkNode(
                    new WaterMarkNode.WaterMarkInitParam(mCamDevice.getCamCapability()), mWaterMarkCallback);
            // The encoder comes from the factory and is initialised with two true flags. The
            // pipeline then runs from watermark output to encoder input, and encoder output is
            // delivered through mEncodeJpeg.
            mJpegNode = NodeFactory.create(JpegNodeBase.class, mJpegNodeCallback);
            mJpegNode.initialize(true, true);
            Node.connectPort(mWaterMarkNode.OUTPUTPORT_PICTURE, mJpegNode.INPUTPORT_PICTURE);
            Node.setOutputPortDataCallback(mJpegNode.OUTPUTPORT_PICTURE, mEncodeJpeg);
        } finally {
            mPictureProcessLock.unlock();
        }
        CLog.i(PRO_LITE_PHOTO_TAG, "initializeMaker X");
    }

    @Override
    protected void releaseMaker() {
        CLog.i(PRO_LITE_PHOTO_TAG, "releaseMaker");
        // Taken so an in-progress picture finishes before the nodes go away. The null checks make
        // a second release, or one before initializeMaker, do nothing; nulling the fields marks
        // them released.
        mPictureProcessLock.lock();
        try {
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
    }

    @Override
    protected CLog.Tag getMakerTag() {
        return PRO_LITE_PHOTO_TAG;
    }

    @Override
    protected int getMakerIndex() {
        return MAKER_INDEX_PRO;
    }
}
