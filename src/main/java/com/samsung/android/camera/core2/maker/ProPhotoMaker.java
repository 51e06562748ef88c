/*
 * Builds pro-mode photos: it sets up a YUV preview stream, a JPEG picture stream, an optional
 * RAW_SENSOR stream sized in connectCamDevice, and a YUV thumbnail stream. Preview frames go
 * through a background node chain holding the palm-detection node, and palm rectangles go out
 * through the palm detection callback. For a raw capture, the RAW image, the thumbnail and the
 * EXIF date time of the JPEG arrive through separate callbacks in any order. They are gathered per
 * sensor timestamp in RawData entries, and a complete entry is handed to DngManageNode, whose
 * output mDngPacking sends to the raw picture callback. The map and mRawCaptureCount are shared
 * across these callbacks under the map's monitor, and initializeMaker must create the nodes before
 * preview frames or raw data arrive.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Handler;
import android.util.LongSparseArray;
import android.util.Size;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.CamDeviceRequestOptions;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.MakerPrivateKey;
import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.callbackutil.CallbackHelper;
import com.samsung.android.camera.core2.container.DeviceConfiguration;
import com.samsung.android.camera.core2.container.DynamicShotInfo;
import com.samsung.android.camera.core2.container.SessionConfig;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureRequest;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.DngManageNode;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.node.NodeChain;
import com.samsung.android.camera.core2.node.palm.DmcPalmNode;
import com.samsung.android.camera.core2.node.palm.PalmNodeMeta;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;

import java.util.HashMap;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

@AnyThread
class ProPhotoMaker extends PhotoMakerBase {
    /**
     * Tag passed to every log call and callback helper in this class, so its messages can be told
     * apart from other makers.
     */
    private static final CLog.Tag PRO_PHOTO_TAG = new CLog.Tag(ProPhotoMaker.class.getSimpleName());

    /**
     * Pending DNG inputs keyed by sensor timestamp. The RAW, JPEG or thumbnail callback that
     * arrives first for a capture creates the entry, the others fill it, and mDngPacking deletes
     * it once the DNG is delivered. The map's own monitor also guards every update of
     * mRawCaptureCount.
     */
    @NonNull
    private final LongSparseArray<RawData> mTimestampToRawDataMap = new LongSparseArray();

    /**
     * RAW_SENSOR stream size, set in connectCamDevice. While it is null the first picture config
     * has no raw part, and prepareThumbnailCbConfig gets null as its reference size.
     */
    @Nullable
    private Size mRawPictureSize;
    /**
     * True when a capture's exposure is at or above the sensor maximum and the device gives no
     * shutter notification. While set, onShutter is ignored and the first onPictureTaken reports
     * the shutter with the image timestamp, then clears the flag.
     */
    private boolean mDelayedShutter;
    /**
     * Raw captures requested and not yet delivered as DNG. takeRawPicture increments it and
     * mDngPacking decrements it, and a failed raw request takes it back. The JPEG and thumbnail
     * callbacks collect data for the DNG only while it is above zero.
     */
    private volatile int mRawCaptureCount = 0;
    private DngManageNode mDngManageNode;
    private DmcPalmNode mDmcPalmNode;
    /**
     * Runs the background preview chain. It is created in initializeMaker, used by the preview
     * callback, and released and nulled in releaseMaker.
     */
    @Nullable
    private MakerUtils.BackgroundNodeChainExecutor mProBgNodeChainExecutor;

    @NonNull
    private final DmcPalmNode.NodeCallback mPalmNodeCallback = new DmcPalmNode.NodeCallback() {
        @Override
        public void onPalmRect(@NonNull Long timestamp, @NonNull Rect palmRect) {
            final CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                Optional.ofNullable(mMakerCallbackManager.getPalmDetectionEventCallback()).ifPresent(cb -> {
                    cb.onPalmDetection(timestamp, palmRect, camDevice);
                });
            }
        }
    };

    /**
     * ErrorCallback of DngManageNode
     */
    @NonNull
    private final DngManageNode.NodeCallback mDngNodeCallback = () ->
            CallbackHelper.PictureCallbackHelper.onError(PRO_PHOTO_TAG, mPictureCallback, 0, mCamDevice);

    /**
     * The dng data arrives to packing here.
     */
    @NonNull
    private final Node.OutputPort.PortDataCallback<ImageBuffer> mDngPacking =
            (dngImage, extraBundle) -> {
                // Runs when DngManageNode emits a finished DNG. If no raw picture callback is set,
                // the DNG is only logged, but the map and count bookkeeping below still runs.
                CLog.i(PRO_PHOTO_TAG, "onDataReceived : mDngPacking %s", dngImage);
                if (mRawPictureCallback == null) {
                    CLog.e(PRO_PHOTO_TAG, "onDataReceived - RawPictureCallback is null");
                } else {
                    CallbackHelper.RawPictureCallbackHelper.onPictureTaken(PRO_PHOTO_TAG, mRawPictureCallback,
                            dngImage, extraBundle, mCamDevice);
                }
                // Drop the handled entry and clear the map once no raw capture is pending.
                synchronized (mTimestampToRawDataMap) {
                    mTimestampToRawDataMap.delete(dngImage.getImageInfo().getTimestamp());
                    mRawCaptureCount--;
                    // With two raw captures in flight, the first DNG takes the count from 2 to 1
                    // and deletes only its own entry. The second takes it to 0 and clears the
                    // whole map, which also drops entries whose parts never all arrived.
                    if (mRawCaptureCount == 0) {
                        mTimestampToRawDataMap.clear();
                    }
                }
            };

    /**
     * The constructor only fixes stream formats and installs the CamDevice callbacks. Sizes come
     * from connectCamDevice and the nodes from initializeMaker.
     */
    public ProPhotoMaker(@NonNull Handler handler, @NonNull Context context) {
        super(handler, context);

        mMainPreviewCbImageFormat = ImageFormat.YUV_420_888;

        mFirstCompPicCbImageFormat = ImageFormat.JPEG;
        // The RAW_SENSOR format is configured only when mRawPictureSize is set (see
        // createFirstPicCbConfig).
        mFirstRawPicCbImageFormat = ImageFormat.RAW_SENSOR;
        mThumbnailCbImageFormat = ImageFormat.YUV_420_888;

        // CamDevice callbacks
        mCamDeviceMainPreviewCallback = (previewImage, iFlushCompletedListener) -> {
            // Frames are processed only while the preview lock's flag is enabled; otherwise the
            // frame is skipped without notice. The palm chain sees the frame before the app's
            // preview callback. mProBgNodeChainExecutor is not null-checked, so frames must come
            // after initializeMaker.
            if (mPreviewProcessLock.lockIfFlagEnabled()) {
                try {
                    mProBgNodeChainExecutor.execute(previewImage, new ExtraBundle());
                    CallbackHelper.PreviewCallbackHelper.onPreviewFrame(PRO_PHOTO_TAG, mMainPreviewCallback,
                            previewImage, mCamDevice);
                } finally {
                    // Unlocking in finally keeps the lock from staying held if the chain or the
                    // app callback throws.
                    mPreviewProcessLock.unlock();
                }
            }
        };
        // JPEG and RAW images of one capture reach onPictureTaken separately, one call per image.
        mCamDevicePictureCallback = new CamDevice.PictureCallback() {
            /**
             * First complete picture callback port and callback will be called like below.
             * onPictureTaken(JPEG) && onPictureTaken(RAW)
             */
            @Override
            public void onPictureTaken(@NonNull ImageBuffer pictureData, @NonNull ExtraBundle extraData,
                                       @NonNull CamCapability camCapability, boolean isReadyYuvThumbnail) {
                CLog.i(PRO_PHOTO_TAG, "PictureCallback onPictureTaken - pictureData %s, hasThumbnailImage %b",
                        pictureData, isReadyYuvThumbnail);

                // When picture processing is not enabled the image is not looked at, and the
                // picture callback gets an error with reason 0.
                if (!mPictureProcessLock.lockIfFlagEnabled()) {
                    CLog.e(PRO_PHOTO_TAG, "PictureCallback onPictureTaken fail - pictureProcess is not enabled");
                    CallbackHelper.PictureCallbackHelper.onError(PRO_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
                    return;
                }

                try {
                    ImageInfo imageInfo = pictureData.getImageInfo();
                    if (mDelayedShutter) {
                        // In case of onShutter is called after these callbacks.
                        CallbackHelper.PictureCallbackHelper.onShutter(PRO_PHOTO_TAG, mPictureCallback,
                                imageInfo.getTimestamp(), mCamDevice);
                        // Clearing the flag right after the first image makes the delayed shutter
                        // fire once, even though both the JPEG and the RAW of a raw capture pass
                        // through here.
                        mDelayedShutter = false;
                    }

                    switch (imageInfo.getFormat()) {
                        case ImageFormat.RAW_SENSOR:
                            // Raw data is kept until thumbnail and date time of the same capture arrive.
                            synchronized (mTimestampToRawDataMap) {
                                TotalCaptureResult captureResult = imageInfo.getCaptureResult();
                                // The key is SENSOR_TIMESTAMP from the attached capture result,
                                // which the JPEG and thumbnail paths also read, so all parts of
                                // one capture meet under the same key.
                                Long timestamp = SemCaptureResult.get(captureResult, CaptureResult.SENSOR_TIMESTAMP);
                                RawData rawTuple = mTimestampToRawDataMap.get(timestamp);
                                Size rawPictureSize;

                                // The raw size is chosen here per capture, using this result's
                                // stream type, and mirrors the rule in connectCamDevice. With the
                                // max-raw-only capability, the first listed raw size is used
                                // regardless of picture ratio.
                                if (camCapability.getSamsungFeatureMaxRawSizeOnly()) {
                                    rawPictureSize = camCapability.getRawPictureSizes().get(0);
                                } else {
                                    rawPictureSize = ImageUtils.getMaximumSizeInRatio(mFirstCompPicCbImgSizeConfig.getSize(),
                                            camCapability.getSamsungScalerAvailableJpegPictureSizes(SemCaptureResult.get(
                                                    captureResult, SemCaptureResult.SENSOR_STREAM_TYPE
                                            )));
                                }

                                // If this is the first part for the timestamp, a new entry is
                                // created. setRawData copies the buffer and tries to build the
                                // DNG, which waits until the thumbnail and date time are also
                                // present.
                                if (rawTuple == null) {
                                    rawTuple = new RawData(captureResult);
                                    rawTuple.setRawData(pictureData, rawPictureSize);
                                    mTimestampToRawDataMap.put(timestamp, rawTuple);
                                } else if (rawTuple.getCaptureResult().equals(captureResult)) {
                                    rawTuple.setRawData(pictureData, rawPictureSize);
                                } else {
                                    CLog.e(PRO_PHOTO_TAG, "PictureCallback onPictureTaken fail - can not find same capture result data from data map.");
                                    CallbackHelper.PictureCallbackHelper
                                            .onError(PRO_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
                                }
                            }
                            break;
                        case ImageFormat.JPEG:
                            // The JPEG is read for its EXIF date time only while a raw capture is
                            // pending. A plain takePicture leaves mRawCaptureCount at 0 and skips
                            // the map entirely.
                            if (mRawCaptureCount > 0) {
                                synchronized (mTimestampToRawDataMap) {
                                    TotalCaptureResult captureResult = imageInfo.getCaptureResult();
                                    Long timestamp = SemCaptureResult.get(captureResult, CaptureResult.SENSOR_TIMESTAMP);
                                    RawData rawTuple = mTimestampToRawDataMap.get(timestamp);
                                    // The DNG carries this EXIF date time from the JPEG, passed
                                    // through RawData.setDateTime to DngManageNode.setDateTime.
                                    String dateTime = ImageUtils.getExifDateTime(pictureData);

                                    // Unlike the RAW and thumbnail paths, an existing entry here
                                    // is updated without comparing capture results.
                                    if (rawTuple == null) {
                                        rawTuple = new RawData(captureResult);
                                        rawTuple.setDateTime(dateTime);
                                        mTimestampToRawDataMap.put(timestamp, rawTuple);
                                    } else {
                                        rawTuple.setDateTime(dateTime);
                                    }
                                }
                            }

                            // sendJpegThumbnail runs before the JPEG itself reaches the app's
                            // picture callback.
                            sendJpegThumbnail(pictureData);

                            CallbackHelper.PictureCallbackHelper.onPictureTaken(PRO_PHOTO_TAG, mPictureCallback,
                                    pictureData, extraData, mCamDevice);
                            break;
                        default:
                            // Any other format is only logged; no error reaches the app.
                            CLog.e(PRO_PHOTO_TAG, "PictureCallback onPictureTaken fail - unsupported pictureFormat" + imageInfo.getFormat());
                    }
                } finally {
                    mPictureProcessLock.unlock();
                }
            }

            @Override
            public void onPictureSequenceCompleted(int sequenceId, long frameNumber) {
                CLog.i(PRO_PHOTO_TAG, "PictureCallback onPictureSequenceCompleted - sequenceId %d, frameNumber %d", sequenceId, frameNumber);
            }

            @Override
            public void onError(CaptureFailure captureFailure) {
                // The CaptureFailure reason is passed on as the error code.
                CLog.i(PRO_PHOTO_TAG, "PictureCallback onError %d", captureFailure.getReason());
                CallbackHelper.PictureCallbackHelper
                        .onError(PRO_PHOTO_TAG, mPictureCallback, captureFailure.getReason(), mCamDevice);
            }

            @Override
            public void onShutter(Long timeStamp) {
                // While a delayed shutter is pending, the shutter is left to onPictureTaken, which
                // reports it with the image timestamp.
                if (mDelayedShutter) {
                    return;
                }
                CallbackHelper.PictureCallbackHelper.onShutter(PRO_PHOTO_TAG, mPictureCallback, timeStamp, mCamDevice);
            }
        };
        // Thumbnails feed only the DNG. When no raw capture is pending, the thumbnail is logged
        // and dropped here.
        mCamDeviceThumbnailCallback = (thumbnailData, camCapability) -> {
            CLog.i(PRO_PHOTO_TAG, "ThumbnailCallback onThumbnailTaken - thumbnailData " + thumbnailData);
            if (mRawCaptureCount > 0) {
                synchronized (mTimestampToRawDataMap) {
                    ImageInfo imageInfo = thumbnailData.getImageInfo();
                    TotalCaptureResult captureResult = imageInfo.getCaptureResult();
                    Long timestamp = SemCaptureResult.get(captureResult, CaptureResult.SENSOR_TIMESTAMP);

                    ImageBuffer repackedBuffer = null;
                    // Repack into packed NV21 when the buffer is not packed
                    if (!imageInfo.getStrideInfo().isPackedFormat()) {
                        ImageBuffer inputBuffer = thumbnailData;
                        // The parameter is rebound to a packed copy so the code below stores
                        // packed data. The original buffer is not released here.
                        thumbnailData = ImageBuffer
                                .allocate(ImageUtils.getNV21BufferSize(imageInfo.getSize()), null);
                        ImageUtils.convertNV21ToPackedNV21(inputBuffer, thumbnailData);
                        // Remembers the temporary copy so it can be released on both the error
                        // return and the normal exit. setThumbnailData makes its own DirectBuffer
                        // copy before that.
                        repackedBuffer = thumbnailData;
                    }

                    RawData rawTuple = mTimestampToRawDataMap.get(timestamp);
                    if (rawTuple == null) {
                        rawTuple = new RawData(captureResult);
                        // The size comes from the source image info, which the packed copy shares,
                        // since only the row layout changes.
                        rawTuple.setThumbnailData(thumbnailData, imageInfo.getSize());
                        mTimestampToRawDataMap.put(timestamp, rawTuple);
                    } else if (rawTuple.getCaptureResult().equals(captureResult)) {
                        rawTuple.setThumbnailData(thumbnailData, imageInfo.getSize());
                    } else {
                        // On a capture result mismatch nothing is stored and the picture callback
                        // gets error reason 0.
                        CLog.e(PRO_PHOTO_TAG, "ThumbnailCallback onThumbnailTaken - can not find same capture result data from data map.");
                        CallbackHelper.PictureCallbackHelper.onError(PRO_PHOTO_TAG, mPictureCallback,
                                0, mCamDevice);
                        if (repackedBuffer != null) {
                            repackedBuffer.release();
                        }
                        return;
                    }
                    if (repackedBuffer != null) {
                        repackedBuffer.release();
                    }
                }
            }
        };
    }

    @Override
    protected void prepareThumbnailCbConfig(
            @NonNull CamCapability camCapability) {
        // The thumbnail size comes from the scaler thumbnail sizes, with mRawPictureSize as the
        // reference. takePicture asks for a thumbnail only when this ends up non-null.
        mThumbnailCbImageSize = ImageUtils
                .getMinimumSizeInRatio(mRawPictureSize,
                        camCapability.getSamsungScalerAvailableThumbnailSizes());
    }

    @NonNull
    @Override
    protected SessionConfig.PreviewCbConfigCollector createPreviewCbConfig(
            @NonNull CamCapability camCapability) {
        // Only the main preview stream is configured; the second slot is null.
        return new SessionConfig.PreviewCbConfigCollector(
                new SessionConfig.ImageCbConfig(mMainPreviewCbImageFormat, mMainPreviewCbSize,
                        mMainPreviewCbOption), null);
    }

    @NonNull
    @Override
    protected SessionConfig.PicCbConfigCollector createFirstPicCbConfig() {
        // The JPEG stream is always present. The middle slot is null, and the raw slot is filled
        // only once connectCamDevice has set mRawPictureSize.
        return new SessionConfig.PicCbConfigCollector(
                new SessionConfig.ImageCbConfig(mFirstCompPicCbImageFormat,
                        mFirstCompPicCbImgSizeConfig.getSize(), mFirstCompPicCbOption),
                null, (mRawPictureSize != null) ?
                new SessionConfig.ImageCbConfig(mFirstRawPicCbImageFormat, mRawPictureSize,
                        mFirstRawPicCbOption) : null
        );
    }

    @Nullable
    @Override
    protected SessionConfig.DepthCbConfigCollector createDepthCbConfig() {
        // Pro mode configures no depth stream.
        return null;
    }

    @Nullable
    @Override
    protected SessionConfig.PicCbConfigCollector createSecondPicCbConfig() {
        // Pro mode uses only the first picture stream, so the second and third configs are null.
        return null;
    }

    @Nullable
    @Override
    protected SessionConfig.PicCbConfigCollector createThirdPicCbConfig() {
        return null;
    }

    @Override
    public synchronized void connectCamDevice(@NonNull CamDevice camDevice,
                                              @NonNull DeviceConfiguration deviceConfiguration,
                                              @NonNull MakerInterface.StateCallback callback,
                                              @NonNull Handler callbackHandler) throws CamAccessException {
        CLog.i(PRO_PHOTO_TAG, "connectCamDevice - %s, %s, %s", camDevice, deviceConfiguration,
                Integer.toHexString(System.identityHashCode(callback)));
        final CamCapability camCapability = camDevice.getCamCapability();
        // The raw size must be known before the base connect runs, because createFirstPicCbConfig
        // and prepareThumbnailCbConfig read it. With the max-raw-only capability, the first listed
        // raw size is taken.
        if (camCapability.getSamsungFeatureMaxRawSizeOnly()) {
            mRawPictureSize = camCapability.getRawPictureSizes().get(0);
        } else {
            // Raw picture size follows the ratio of the first complete picture size.
            mRawPictureSize = ImageUtils
                    .getMaximumSizeInRatio(deviceConfiguration.getFirstPicCbImgSizeConfig().getSize(),
                            camCapability.getSamsungScalerAvailableJpegPictureSizes(
                                    deviceConfiguration.getParameters().getStreamType().getValue())
                    );
        }

        // Delegates to the base connect only after mRawPictureSize is set.
        super.connectCamDevice(camDevice, deviceConfiguration, callback, callbackHandler);
    }

    @Override
    public synchronized void takePicture(@NonNull DynamicShotInfo dynamicShotInfo) throws CamAccessException {
        CLog.i(PRO_PHOTO_TAG, "takePicture - dynamicShotInfo %s runningPhysicalId %s DFovStreamType %s",
                dynamicShotInfo, mRunningPhysicalId, mDFovStreamType);

        // The session state is checked first, so a capture on an unconnected maker fails before
        // mCamDevice is used.
        getCamDeviceSessionState().checkState(
                MakerUtils.CamDeviceSessionState.CONNECTED
        );

        // Uses the running physical camera id if set, else the logical camera id. Integer.parseInt
        // throws NumberFormatException if the id is not numeric.
        mCapturePhysicalId = Integer.parseInt(Optional.ofNullable(mRunningPhysicalId)
                .orElse(mCamDevice.getCamCapability().getCameraId()));
        // Reset so a flag left by an earlier capture does not suppress this capture's onShutter.
        mDelayedShutter = false;
        final CamCapability camCapability = mCamDevice.getCamCapability();
        Long maxExposureTime = camCapability.getSensorInfoExposureTimeRange().getUpper();
        Long exposureTime = mLatestRepeatingCaptureResult.get().get(CaptureResult.SENSOR_EXPOSURE_TIME);

        // Exposure times are in nanoseconds. With a maximum of 30_000_000_000 and a latest preview
        // exposure of 30_000_000_000, the test is true, so on devices without shutter notification
        // the shutter is reported from onPictureTaken.
        if (maxExposureTime != null && exposureTime != null && exposureTime >= maxExposureTime) {
            if (!camCapability.getSamsungFeatureShutterNotificationAvailable()) {
                // Shutter is reported from onPictureTaken instead of onShutter.
                mDelayedShutter = true;
            }
        }

        CamDeviceRequestOptions.Builder builder = CamDeviceRequestOptions.createRequestOptions();

        // The dynamic-shot hints and the capture physical id are sent only when the device
        // supports dynamic-shot info. The device-info key needs its own separate capability flag.
        if (camCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
            builder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_HINT, dynamicShotInfo.getDsCondition());
            builder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_EXTRA_INFO, dynamicShotInfo.getDsExtraInfo());

            if (camCapability.getSamsungFeatureDynamicShotDeviceInfoAvailable()) {
                builder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_DEVICE_INFO, dynamicShotInfo.getDsDeviceInfo());
            }
            builder.put(SemCaptureRequest.CONTROL_CAPTURE_PHYSICAL_ID, mCapturePhysicalId);
            // Whether the request also targets preview is read from the dynamic-shot extra info.
            builder.setPreview(PublicMetadata.getDsExtraInfoNeedPreviewTarget(dynamicShotInfo.getDsExtraInfo()));
        }

        // A JPEG-only request that leaves mRawCaptureCount unchanged, so the JPEG callback does
        // not store a date time for a DNG.
        builder.setPicture(CamDeviceRequestOptions.PictureRequestType.FIRST_COMP, true);
        // A thumbnail is requested only when prepareThumbnailCbConfig found a size.
        builder.setThumbnail(mThumbnailCbImageSize != null);

        try {
            mCamDevice.takePicture(builder.build());
        } catch (CamDeviceException e) {
            // CamDeviceException from the device is wrapped in InvalidOperationException.
            throw new InvalidOperationException("takePicture fail", e);
        }
    }

    @Override
    public synchronized void takeRawPicture() throws CamAccessException {
        CLog.v(PRO_PHOTO_TAG, "takeRawPicture");

        mCapturePhysicalId = Integer.parseInt(Optional.ofNullable(mRunningPhysicalId)
                .orElse(mCamDevice.getCamCapability().getCameraId()));

        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);
        try {
            synchronized (mTimestampToRawDataMap) {
                // Incremented before the request is sent, so callbacks that arrive quickly already
                // see a pending raw capture. It is done under the map's monitor, like the
                // decrement in mDngPacking.
                mRawCaptureCount++;
            }
            final CamCapability camCapability = mCamDevice.getCamCapability();
            Long maxExposureTime = camCapability.getSensorInfoExposureTimeRange().getUpper();
            Long exposureTime = mLatestRepeatingCaptureResult.get().get(CaptureResult.SENSOR_EXPOSURE_TIME);
            // Same delayed-shutter rule as in takePicture.
            if (maxExposureTime != null && exposureTime != null && exposureTime >= maxExposureTime) {
                if (!camCapability.getSamsungFeatureShutterNotificationAvailable()) {
                    // Shutter is reported from onPictureTaken instead of onShutter.
                    mDelayedShutter = true;
                }
            }

            CamDeviceRequestOptions.Builder builder = CamDeviceRequestOptions.createRequestOptions();
            // Only the physical id is added here; no dynamic-shot hints are sent for raw captures.
            if (camCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
                builder.put(SemCaptureRequest.CONTROL_CAPTURE_PHYSICAL_ID, mCapturePhysicalId);
            }
            builder.setPicture(CamDeviceRequestOptions.PictureRequestType.FIRST_COMP, true);
            builder.setPicture(CamDeviceRequestOptions.PictureRequestType.FIRST_RAW, true);
            // Always requested, whatever mThumbnailCbImageSize is, because dngCreate waits for a
            // thumbnail buffer.
            builder.setThumbnail(true);

            mCamDevice.takePicture(builder.build());
        } catch (CamDeviceException e) {
            synchronized (mTimestampToRawDataMap) {
                // Takes back the increment so a failed request does not keep JPEG and thumbnail
                // collection enabled or hold off the map clear in mDngPacking.
                mRawCaptureCount--;
            }
            throw new InvalidOperationException("takeRawPicture fail", e);
        }
    }

    @Override
    public synchronized void cancelTakePicture() throws CamAccessException {
        CLog.i(PRO_PHOTO_TAG, "cancelTakePicture");
        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);

        // Cleared before the capture-state check, so it is reset even when that check throws.
        mDelayedShutter = false;

        // 1 is the capturing state of CamDevice
        if (mCamDevice.getCaptureState() != 1) {
            throw new IllegalStateException("camDevice is not in CAPTURING state");
        }
        try {
            // Cancelling restarts the repeating preview; it does not touch the raw map or
            // mRawCaptureCount.
            mCamDevice.restartPreviewRepeating();
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("cancelTakePicture fail", e);
        }
    }

    @Nullable
    @Override
    protected HashMap<MakerPrivateKey<?>, Callable<Object>> getPrivateSettingExecutionMapToGet() {
        // Built once, on top of the base map. Each getter reads mDmcPalmNode when it is called, so
        // it uses whatever palm node initializeMaker created.
        if (mPrivateSettingExecutionMapToGet == null) {
            mPrivateSettingExecutionMapToGet = super.getPrivateSettingExecutionMapToGet();

            mPrivateSettingExecutionMapToGet.put(
                    MakerPrivateKey.DEVICE_ORIENTATION,
                    () -> mDmcPalmNode.getDeviceOrientation()
            );
            mPrivateSettingExecutionMapToGet.put(
                    MakerPrivateKey.ENABLE_PALM_DETECTION,
                    () -> mDmcPalmNode.isActivated()
            );
            mPrivateSettingExecutionMapToGet.put(
                    MakerPrivateKey.PALM_DETECTION_INTERVAL,
                    () -> mDmcPalmNode.getInterval()
            );
            mPrivateSettingExecutionMapToGet.put(
                    MakerPrivateKey.PALM_DETECTION_MODE,
                    () -> mDmcPalmNode.getMode()
            );
        }

        return mPrivateSettingExecutionMapToGet;
    }

    @Nullable
    @Override
    protected HashMap<MakerPrivateKey<?>, Consumer<Object>> getPrivateSettingExecutionMapToSet() {
        if (mPrivateSettingExecutionMapToSet == null) {
            // Values are cast from Object, so DEVICE_ORIENTATION needs an Integer,
            // ENABLE_PALM_DETECTION a Boolean and PALM_DETECTION_INTERVAL a Long, or a
            // ClassCastException is thrown.
            mPrivateSettingExecutionMapToSet = super.getPrivateSettingExecutionMapToSet();

            mPrivateSettingExecutionMapToSet.put(
                    MakerPrivateKey.DEVICE_ORIENTATION,
                    (deviceOrientation) -> mDmcPalmNode.setDeviceOrientation((int) deviceOrientation)
            );
            // true selects MODE_ACTIVE and false selects MODE_OFF. There is no direct setter for
            // PALM_DETECTION_MODE; it goes through the repeating-key map.
            mPrivateSettingExecutionMapToSet.put(
                    MakerPrivateKey.ENABLE_PALM_DETECTION,
                    (state) -> mDmcPalmNode.setMode( ((boolean) state) ? PalmNodeMeta.MODE_ACTIVE : PalmNodeMeta.MODE_OFF)
            );
            mPrivateSettingExecutionMapToSet.put(
                    MakerPrivateKey.PALM_DETECTION_INTERVAL,
                    (delay) -> mDmcPalmNode.setInterval((long) delay)
            );
        }

        return mPrivateSettingExecutionMapToSet;
    }

    @Nullable
    @Override
    protected HashMap<MakerPrivateKey<?>, ApplyRepeatingKeyExecutor<Object, Integer>> getApplyRepeatingKeyExecutionMap() {
        if (mApplyRepeatingKeyExecutionMap == null) {
            mApplyRepeatingKeyExecutionMap = super.getApplyRepeatingKeyExecutionMap();

            // Both palm keys drive the same repeating key, REPEATING_KEY_PALM_DETECTION.
            // ENABLE_PALM_DETECTION passes its boolean through unchanged.
            mApplyRepeatingKeyExecutionMap.put(
                    MakerPrivateKey.ENABLE_PALM_DETECTION,
                    (Object state) -> applyRepeatingKey(PhotoMakerRepeatingModeManager.REPEATING_KEY_PALM_DETECTION,
                            (boolean) state)
            );

            // The mode is applied to the palm node first, and the value setMode returns becomes
            // the repeating-key value.
            mApplyRepeatingKeyExecutionMap.put(
                    MakerPrivateKey.PALM_DETECTION_MODE,
                    (Object mode) -> applyRepeatingKey(PhotoMakerRepeatingModeManager.REPEATING_KEY_PALM_DETECTION,
                            mDmcPalmNode.setMode((int) mode))
            );
        }

        return mApplyRepeatingKeyExecutionMap;
    }

    @Override
    protected void initializeMaker() {
        CLog.i(PRO_PHOTO_TAG, "initializeMaker E");
        // Nodes are created while holding the process locks.
        mPreviewProcessLock.lock();
        try {
            mPictureProcessLock.lock();
            final CamCapability camCapability = mCamDevice.getCamCapability();
            try {
                mDngManageNode = new DngManageNode(mDngNodeCallback);
                mDngManageNode.initialize(true);

                // The DNG output is wired to mDngPacking before any raw capture can push data into
                // the input port.
                Node.setOutputPortDataCallback(mDngManageNode.OUTPUTPORT_PICTURE, mDngPacking);
            } finally {
                mPictureProcessLock.unlock();
            }

            // The palm node is sized to mMainPreviewCbSize, so the preview size must be set before
            // this runs. It also receives the lens facing and sensor orientation.
            mDmcPalmNode = new DmcPalmNode(mMainPreviewCbSize,
                    camCapability.getLensFacing(),
                    camCapability.getSensorOrientation(),
                    mPalmNodeCallback);

            // The chain takes ImageBuffer background-preview frames and produces nothing (Void).
            NodeChain proBgNodeChain =
                    new NodeChain<>(
                            new NodeChain.Key<ImageBuffer, Void>(
                                    2, Node.PORT_TYPE_BACKGROUND_PREVIEW
                            ) {
                            });

            proBgNodeChain.addNode(mDmcPalmNode, DmcPalmNode.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            // The executor is built over the chain with the preview size; the preview callback
            // feeds it each frame.
            mProBgNodeChainExecutor = new MakerUtils.BackgroundNodeChainExecutor(proBgNodeChain, mMainPreviewCbSize);

        } finally {
            mPreviewProcessLock.unlock();
        }
        CLog.i(PRO_PHOTO_TAG, "initializeMaker X");
    }

    @Override
    protected void releaseMaker() {
        CLog.i(PRO_PHOTO_TAG, "releaseMaker");
        // Nodes are torn down under the same locks and in the same order as initializeMaker, so no
        // callback is using a node while it is released.
        mPreviewProcessLock.lock();
        try {
            mPictureProcessLock.lock();
            try {
                if (mDngManageNode != null) {
                    mDngManageNode.release();
                    mDngManageNode = null;
                }
            } finally {
                mPictureProcessLock.unlock();
            }
            if (mProBgNodeChainExecutor != null) {
                mProBgNodeChainExecutor.release();
                mProBgNodeChainExecutor = null;
            }
            // The palm node is dropped only after the executor holding its chain has been
            // released.
            mDmcPalmNode = null;
        } finally {
            mPreviewProcessLock.unlock();
        }

        // The map is cleared under its own monitor after the locks are released, so partial
        // entries do not survive into a later session.
        synchronized (mTimestampToRawDataMap) {
            mTimestampToRawDataMap.clear();
        }
    }

    @NonNull
    @Override
    protected CLog.Tag getMakerTag() {
        return PRO_PHOTO_TAG;
    }

    @Override
    protected int getMakerIndex() {
        return MAKER_INDEX_PRO;
    }

    /**
     * Collects the RAW buffer, thumbnail and date time of one capture in any order, and each
     * setter tries to build the DNG. As an inner class it uses the outer mDngManageNode and
     * mCamDevice.
     */
    private class RawData {
        @NonNull
        private TotalCaptureResult mCaptureResult;
        @Nullable
        private DirectBuffer mRawBuffer = null;
        @Nullable
        private DirectBuffer mThumbnailBuffer = null;
        @Nullable
        private Size mThumbnailSize = null;
        @Nullable
        private Size mRawSize = null;
        @Nullable
        private String mDatetime = null;

        RawData(@NonNull TotalCaptureResult result) {
            mCaptureResult = result;
        }

        private void dngCreate() {
            // All three parts must be present. The sizes are not checked because they are set
            // together with their buffers.
            if (mDatetime != null && mRawBuffer != null && mThumbnailBuffer != null) {
                // Metadata, thumbnail and date time are given to the node before the raw input is
                // pushed, so they are in place when the input arrives.
                mDngManageNode.loadDngMetadata(mCaptureResult, mCamDevice.getCamCapability(), mRawSize);
                mDngManageNode.setThumbnailBuffer(mThumbnailBuffer, mThumbnailSize,
                        mCaptureResult.get(CaptureResult.JPEG_THUMBNAIL_SIZE));
                mDngManageNode.setDateTime(mDatetime);

                ImageBuffer inDngBuffer = ImageBuffer.wrap(mRawBuffer,
                        new ImageInfo(mRawSize, ImageFormat.RAW_SENSOR, 0L, mCaptureResult,
                                ImageInfo.StrideInfo.EMPTY_STRIDE_INFO));

                Node.set(mDngManageNode.INPUTPORT_PICTURE, inDngBuffer);
                // The entry's own copies are released once handed to the node. The entry stays in
                // the map until mDngPacking deletes it.
                mRawBuffer.release();
                mThumbnailBuffer.release();
            } else {
                CLog.v(PRO_PHOTO_TAG, "Every field has not filled yet.");
            }
        }

        TotalCaptureResult getCaptureResult() {
            return mCaptureResult;
        }

        void setRawData(@NonNull DirectBuffer rawData, @NonNull Size rawSize) {
            // Stores a private copy, so the entry does not depend on the callback's buffer after
            // the callback returns.
            mRawBuffer = DirectBuffer.copyFrom(rawData);
            mRawSize = rawSize;

            dngCreate();
        }

        void setThumbnailData(@NonNull DirectBuffer thumbData, @NonNull Size thumbSize) {
            // Copied for the same reason as the raw buffer. The thumbnail callback then releases
            // its temporary packed buffer.
            mThumbnailBuffer = DirectBuffer.copyFrom(thumbData);
            mThumbnailSize = thumbSize;

            dngCreate();
        }

        void setDateTime(@NonNull String dateTime) {
            // The date time is a plain string and needs no copy; it is the last part the JPEG path
            // supplies.
            mDatetime = dateTime;

            dngCreate();
        }
    }
}
