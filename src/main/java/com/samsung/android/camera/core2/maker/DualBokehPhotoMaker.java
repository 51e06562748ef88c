/*
 * Builds dual-camera bokeh photos from a logical camera with one main and one sub physical camera.
 * At connect it picks the two physical ids, an optional night raw stream, and the stream sizes and
 * raw slots that the prepare and create overrides turn into session stream configs. A processing
 * capture queues one request per main frame. YUV pictures then pass through a bokeh node, a JPEG
 * node and a SEF node, and the final buffer goes to the picture callback. Preview frames feed a
 * background chain of palm and scene detection nodes. Node fields are built and released under the
 * preview and picture process locks, and the current capture sequence is guarded by
 * mCurrentPictureProcessLock.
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
import com.samsung.android.camera.core2.CamCapabilityContainer;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.CamDeviceRequestOptions;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.MakerPrivateKey;
import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.callbackutil.CallbackHelper;
import com.samsung.android.camera.core2.callbackutil.CallbackHelper.PictureCallbackHelper;
import com.samsung.android.camera.core2.container.DeviceConfiguration;
import com.samsung.android.camera.core2.container.DynamicShotInfo;
import com.samsung.android.camera.core2.container.PicCbImgSizeConfig;
import com.samsung.android.camera.core2.container.SessionConfig;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureRequest;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.node.NodeChain;
import com.samsung.android.camera.core2.node.NodeFactory;
import com.samsung.android.camera.core2.node.SefNode;
import com.samsung.android.camera.core2.node.dualBokeh.DualBokehDummyNode;
import com.samsung.android.camera.core2.node.dualBokeh.DualBokehNodeBase;
import com.samsung.android.camera.core2.node.jpeg.JpegNodeBase;
import com.samsung.android.camera.core2.node.palm.DmcPalmNode;
import com.samsung.android.camera.core2.node.sceneDetection.SceneDetectionNodeBase;
import com.samsung.android.camera.core2.processor.ProcessRequest;
import com.samsung.android.camera.core2.processor.ProcessRequestImpl;
import com.samsung.android.camera.core2.util.ArrayUtils;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.FileUtils;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageFile;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;
import com.samsung.android.camera.core2.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

class DualBokehPhotoMaker extends ProcessingPhotoMakerBase {

    /**
     * Log tag, also passed to every callback helper call so that forwarded events carry this
     * maker's tag.
     */
    private static final CLog.Tag DUAL_BOKEH_PHOTO_TAG = new CLog.Tag(DualBokehPhotoMaker.class.getSimpleName());

    /**
     * Keys into mRawStreamPicTypeMap. Each key names what a raw stream carries, and the map value
     * says which raw picture slot was given to it.
     */
    private static final int RAW_STREAM_USAGE_CONFIDENCE_DATA = 1;
    private static final int RAW_STREAM_USAGE_NIGHT = 2;

    /**
     * Temporary file in the app files directory, created in initializeMaker and deleted in
     * releaseMaker.
     */
    private ImageFile mTempSef;

    /**
     * Main id plus at most one sub id, ordered with StringUtils.NumComparator; used as the
     * physical-id set for the combined picture request builder.
     */
    private Set<String> mDualBokehIds;
    private String mMainPhysicalId;
    /**
     * Set in connectCamDevice to the first physical id in the capability list that differs from
     * the main id.
     */
    private String mSubPhysicalId;

    /**
     * First night raw config listed by the capability, or null when bokeh night is not available;
     * read by prepareRawPicCbConfig and by the night branch of the request loop.
     */
    private CamCapabilityContainer.RawStreamConfig mSuperNightRawStreamConfig;
    /**
     * Cleared and refilled on each prepareRawPicCbConfig, so it only ever describes the current
     * configuration's raw slots.
     */
    private final Map<Integer, CamDeviceRequestOptions.PictureRequestType> mRawStreamPicTypeMap = new HashMap<>();

    /**
     * Background preview nodes created in initializeMaker and set to null in releaseMaker; the
     * private-setting getters and setters reach them through these fields.
     */
    private DmcPalmNode mDmcPalmNode;
    private SceneDetectionNodeBase mSceneDetectionNode;

    /**
     * Runs the palm and scene detection chain on main preview frames; see
     * mCamDeviceMainPreviewCallback.
     */
    private MakerUtils.BackgroundNodeChainExecutor mDualBokehBgNodeChainExecutor;

    /**
     * Head of the picture chain: it takes YUV pictures on its input port, and its output port is
     * wired to the JPEG node.
     */
    private DualBokehNodeBase mDualBokehNode;

    private JpegNodeBase mJpegNode;
    private SefNode mSefNode;
    /**
     * Taken from the configuration's first picture size at connect. It is the ratio target for
     * every picture stream size choice and is stamped on the final output buffer.
     */
    private Size mResultPictureSize;

    private class DualBokehNodeCallback implements DualBokehNodeBase.NodeCallback {

        @Override
        public void onProgress(ExtraBundle extraBundle, int progress) {
            // Maps node progress into the last tenth of the overall range with integer division: 0
            // gives 90, 55 gives 95, 100 gives 100.
            PictureCallbackHelper.onProgress(DUAL_BOKEH_PHOTO_TAG, mPictureCallback, progress / 10 + 90, mCamDevice);
        }

        /**
         * SEF data from the bokeh node is ignored here; SEF output comes from mSefNode instead.
         */
        @Override
        public void onSefData(Map<Integer, byte[]> sefData) {

        }

        @Override
        public void onError(int errorType) {
            // Only error types 1 and 2 reach the picture callback, always with reason 0; any other
            // type is dropped silently.
            if (errorType == 1 || errorType == 2) {
                PictureCallbackHelper.onError(DUAL_BOKEH_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
            }
        }
    }

    private class JpegNodeCallback implements JpegNodeBase.NodeCallback {

        @Override
        public void onError(int error) {
            PictureCallbackHelper.onError(DUAL_BOKEH_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
        }

        @Override
        public void onProgress(int progress) {
            // Same scaling as the bokeh node progress: 37 becomes 93.
            PictureCallbackHelper.onProgress(DUAL_BOKEH_PHOTO_TAG, mPictureCallback, progress / 10 + 90, mCamDevice);
        }

        @Override
        public void onThumbnail(DirectBuffer thumbnail, int format, Size size) {
            // The thumbnail is wrapped with timestamp 0 and no capture result before it is sent to
            // the thumbnail callback.
            ImageInfo thumbnailInfo = new ImageInfo(size, format, 0L, null,
                    new ImageInfo.StrideInfo(size, size.getWidth(), size.getHeight()));
            CallbackHelper.ThumbnailCallbackHelper.onThumbnailTaken(DUAL_BOKEH_PHOTO_TAG, mThumbnailCallback,
                    ImageBuffer.wrap(thumbnail, thumbnailInfo), mCamDevice);
        }
    }

    private final DmcPalmNode.NodeCallback mPalmNodeCallback = new DmcPalmNode.NodeCallback() {
        @Override
        public void onPalmRect(Long timestamp, Rect palmRect) {
            // Reads mCamDevice once so that the null check and the callback use the same reference
            // even if the field changes meanwhile.
            CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                // If no palm detection callback is registered, the event is dropped.
                Optional.ofNullable(mMakerCallbackManager.getPalmDetectionEventCallback()).ifPresent(callback -> {
                    callback.onPalmDetection(timestamp, palmRect, camDevice);
                });
            }
        }
    };

    private final DualBokehNodeBase.NodeCallback mDualBokehNodeCallback = new DualBokehNodeCallback();
    private final JpegNodeBase.NodeCallback mJpegNodeCallback = new JpegNodeCallback();
    private final SceneDetectionNodeBase.NodeCallback mSceneDetectionCallback = new SceneDetectionNodeBase.NodeCallback() {
        @Override
        public void onDetectScene(int sceneDetectionMode, long[] sceneInfo) {
            // The scene event is logged and forwarded only when a scene detection callback is
            // registered.
            Optional.ofNullable(mMakerCallbackManager.getSceneDetectionEventCallback()).ifPresent(callback -> {
                CLog.d(DUAL_BOKEH_PHOTO_TAG, "onDetectScene : sceneIndex=" + sceneDetectionMode + ", sceneInfo=" + Arrays.toString(sceneInfo));
                callback.onSceneDetectionEvent(sceneDetectionMode, sceneInfo, mCamDevice);
            });
        }
    };

    private final SefNode.NodeCallback mSefNodeCallback = new SefNode.NodeCallback() {
        @Override
        public void onError() {
            // A SEF failure is reported to the picture callback with reason 0.
            PictureCallbackHelper.onError(DUAL_BOKEH_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
        }
    };

    public DualBokehPhotoMaker(Handler wemHandler, Context context) {
        super(wemHandler, context);

        // The uncompressed picture streams are YUV because they feed the bokeh node. The
        // compressed first stream is JPEG and goes straight to the app in takePicture.
        mMainPreviewCbImageFormat = ImageFormat.YUV_420_888;
        mFirstCompPicCbImageFormat = ImageFormat.JPEG;
        mFirstUnCompPicCbImageFormat = ImageFormat.YUV_420_888;
        mSecondUnCompPicCbImageFormat = ImageFormat.YUV_420_888;
        mPictureDepthCbImageFormat = ImageFormat.DEPTH16;
        mThumbnailCbImageFormat = ImageFormat.YUV_420_888;

        mCamDeviceMainPreviewCallback = (image, wherefrom) -> {
            // Preview frames are dropped while the preview lock flag is disabled. The unlock in
            // finally releases the lock even if the executor throws.
            if (mPreviewProcessLock.lockIfFlagEnabled()) {
                try {
                    mDualBokehBgNodeChainExecutor.execute(image, new ExtraBundle());
                } finally {
                    mPreviewProcessLock.unlock();
                }
            }
        };
        mCamDevicePictureCallback = new CamDevice.PictureCallback() {
            @Override
            public void onShutter(Long timeStamp) {
                PictureCallbackHelper.onShutter(DUAL_BOKEH_PHOTO_TAG, mPictureCallback, timeStamp, mCamDevice);
            }

            @Override
            public void onPictureSequenceCompleted(int sequenceId, long frameNumber) {
                CLog.i(DUAL_BOKEH_PHOTO_TAG, "PictureCallback onPictureSequenceCompleted - sequenceId %d, frameNumber %d", sequenceId, frameNumber);
            }

            @Override
            public void onError(CaptureFailure failure) {
                CLog.i(DUAL_BOKEH_PHOTO_TAG, "PictureCallback onError %d", failure.getReason());
                // The capture failure reason is passed through unchanged as the error code.
                PictureCallbackHelper.onError(DUAL_BOKEH_PHOTO_TAG, mPictureCallback, failure.getReason(), mCamDevice);
            }

            @Override
            public void onPictureTaken(ImageBuffer pictureData, ExtraBundle extraBundle, CamCapability camCapability, boolean hasReceivedThumbnail) {
                CLog.i(DUAL_BOKEH_PHOTO_TAG, "PictureCallback onPictureTaken - pictureData %s, hasThumbnailImage %b", pictureData, hasReceivedThumbnail);
                // A picture that arrives while picture processing is disabled is not processed; an
                // error with reason 0 is reported instead.
                if (mPictureProcessLock.lockIfFlagEnabled()) {
                    try {
                        ImageInfo pictureInfo = pictureData.getImageInfo();
                        switch (pictureInfo.getFormat()) {
                            case ImageFormat.YUV_420_888:
                                // The maximum YUV input count is the main frame count from the
                                // result's dynamic shot hint plus one. For example, a main count
                                // of 3 stores 4.
                                int yuvIdx = PublicMetadata.getDsPicMainCount(SemCaptureResult.get(pictureInfo.getCaptureResult(),
                                        SemCaptureResult.CONTROL_DYNAMIC_SHOT_HINT)) + 1;
                                extraBundle.put(ExtraBundle.MULTI_PICTURE_INFO_MAX_YUV_INPUT_COUNT, yuvIdx);
                                // The compress configuration is set before the frame enters the
                                // bokeh node, so the JPEG stage downstream has it when the bokeh
                                // output arrives.
                                mJpegNode.setCompressConfiguration(new JpegNodeBase.CompressConfiguration(camCapability, pictureInfo));
                                Node.set(mDualBokehNode.INPUTPORT_PICTURE, pictureData, extraBundle);
                                break;
                            case ImageFormat.JPEG:
                                // A JPEG from the compressed stream skips the node chain. A
                                // thumbnail is derived from it only if the device did not already
                                // deliver one.
                                if (!hasReceivedThumbnail) {
                                    sendJpegThumbnail(pictureData);
                                }

                                PictureCallbackHelper.onPictureTaken(DUAL_BOKEH_PHOTO_TAG, mPictureCallback, pictureData, extraBundle, mCamDevice);
                                break;
                            default:
                                // Unsupported formats are only logged; no error callback is sent.
                                CLog.e(DUAL_BOKEH_PHOTO_TAG, "PictureCallback onPictureTaken fail - unsupported pictureFormat" + pictureInfo.getFormat());
                                break;
                        }
                    } finally {
                        mPictureProcessLock.unlock();
                    }
                } else {
                    CLog.e(DUAL_BOKEH_PHOTO_TAG, "PictureCallback onPictureTaken fail - pictureProcess is not enabled");
                    PictureCallbackHelper.onError(DUAL_BOKEH_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
                }
            }
        };
    }

    @Override
    protected void prepareFirstPicCbConfig(CamCapability camCapability, DeviceConfiguration configuration) {
        Integer streamType = configuration.getParameters().getStreamType().getValue();
        // Limits the result size to the main camera's tetra first JPEG sizes in the same aspect
        // ratio. requireNonNull throws if no size is returned.
        Size maxSize =
                ImageUtils.getLimitedMaximumSizeInRatio(mResultPictureSize, camCapability.getSamsungScalerAvailableTetraFirstJpegPictureSizes(mMainPhysicalId, streamType));
        mFirstCompPicCbImgSizeConfig = new PicCbImgSizeConfig(Objects.requireNonNull(maxSize), null);
    }

    @Override
    protected void prepareSecondPicCbConfig(CamCapability camCapability, DeviceConfiguration configuration) {
        // Prefers the nearest sub JPEG size in the result's ratio. With no sub JPEG sizes, it
        // falls back to the largest in-ratio tetra size listed for the sub physical id.
        if (!camCapability.getSamsungScalerAvailableSubJpegPictureSizes().isEmpty()) {
            Size subJpegSize = ImageUtils.getNearestSizeInRatio(mResultPictureSize, camCapability.getSamsungScalerAvailableSubJpegPictureSizes());
            mSecondCompPicCbImgSizeConfig = new PicCbImgSizeConfig(subJpegSize, null, null);
        } else {
            Integer streamType = configuration.getParameters().getStreamType().getValue();

            Size maxSize =
                    ImageUtils.getMaximumSizeInRatio(mResultPictureSize, camCapability.getSamsungScalerAvailableTetraFirstJpegPictureSizes(mSubPhysicalId, streamType));
            mSecondCompPicCbImgSizeConfig = new PicCbImgSizeConfig(maxSize, null, null);
        }
    }

    @Override
    protected void prepareDepthCbConfig(CamCapability camCapability) {
        // Sizes are queried for the main physical id. A format of 0 or an empty list leaves the
        // depth size null, which turns depth off in takePicture and in processing captures.
        List<Size> imageSizes = camCapability.getSamsungDepthAvailableDepthSizes(mMainPhysicalId, mPictureDepthCbImageFormat);
        if (mPictureDepthCbImageFormat == 0 || imageSizes.isEmpty()) {
            // Depth format is not supported on current logical camera
            mPictureDepthCbImageSize = null;
            CLog.i(DUAL_BOKEH_PHOTO_TAG, "mPictureDepthCbImageSize is null");
            return;
        }

        mPictureDepthCbImageSize = ArrayUtils.getMaxSize(imageSizes);

        CLog.i(DUAL_BOKEH_PHOTO_TAG, "mPictureDepthCbImageSize is " + mPictureDepthCbImageSize);
    }

    @Override
    protected void prepareRawPicCbConfig(CamCapability camCapability, DeviceConfiguration configuration) {
        // Everything is reset first so a raw slot from an earlier configuration cannot survive a
        // reconfiguration that no longer needs it.
        mFirstRawPicCbImgSizeConfig = null;
        mSecondRawPicCbImgSizeConfig = null;

        mFirstRawPicCbImageFormat = 0;
        mSecondRawPicCbImageFormat = 0;
        mRawStreamPicTypeMap.clear();

        List<Size> imageSizes = camCapability.getSamsungDepthAvailableDepthSizes(mMainPhysicalId, mPictureDepthCbImageFormat);
        // Confidence data takes the first raw slot at the largest depth size, and this uses the
        // same test as prepareDepthCbConfig.
        if (mPictureDepthCbImageFormat != 0 && !imageSizes.isEmpty()) {
            //Depth is enabled on current logical camera
            mFirstRawPicCbImageFormat = ImageFormat.RAW_SENSOR;
            mFirstRawPicCbImgSizeConfig = new PicCbImgSizeConfig(ArrayUtils.getMaxSize(imageSizes), null);
            mRawStreamPicTypeMap.put(RAW_STREAM_USAGE_CONFIDENCE_DATA, CamDeviceRequestOptions.PictureRequestType.FIRST_RAW);
        }

        // Night raw uses the first slot when depth left it free, otherwise the second. With both
        // depth and night, confidence maps to FIRST_RAW and night to SECOND_RAW.
        Optional.ofNullable(mSuperNightRawStreamConfig).ifPresent(superNightRawStreamConfig -> {
            // The night stream's physical id is the decimal string of its device id, so it can be
            // compared with mMainPhysicalId.
            String physicalId = Integer.toString(superNightRawStreamConfig.getDeviceId());
            if (mFirstRawPicCbImgSizeConfig == null) {
                mFirstRawPicCbImageFormat = ImageFormat.RAW_SENSOR;
                mFirstRawPicCbImgSizeConfig = new PicCbImgSizeConfig(superNightRawStreamConfig.getSize(), physicalId);
                mRawStreamPicTypeMap.put(RAW_STREAM_USAGE_NIGHT, CamDeviceRequestOptions.PictureRequestType.FIRST_RAW);
            } else if (mSecondRawPicCbImgSizeConfig == null) {
                mSecondRawPicCbImageFormat = ImageFormat.RAW_SENSOR;
                mSecondRawPicCbImgSizeConfig = new PicCbImgSizeConfig(superNightRawStreamConfig.getSize(), physicalId);
                mRawStreamPicTypeMap.put(RAW_STREAM_USAGE_NIGHT, CamDeviceRequestOptions.PictureRequestType.SECOND_RAW);
            }
        });
    }

    @Override
    protected SessionConfig.PreviewCbConfigCollector createPreviewCbConfig(CamCapability camCapability) {
        // Only the main preview callback stream is configured; the second slot is null.
        return new SessionConfig.PreviewCbConfigCollector(
                new SessionConfig.ImageCbConfig(mMainPreviewCbImageFormat, mMainPreviewCbSize, mMainPreviewCbOption),
                null);
    }

    @Override
    protected SessionConfig.PicCbConfigCollector createFirstPicCbConfig() {
        // The first raw stream belongs to the main camera unless it carries night raw, in which
        // case it uses the night config's physical id.
        String physicalIdForFirstRawCb = mMainPhysicalId;
        if (mRawStreamPicTypeMap.get(RAW_STREAM_USAGE_CONFIDENCE_DATA) == null && mFirstRawPicCbImgSizeConfig != null) {
            physicalIdForFirstRawCb = mFirstRawPicCbImgSizeConfig.getPhysicalId();
        }

        // The uncompressed first stream reuses the compressed stream's size. The raw slot uses the
        // depth callback option when it carries confidence data, otherwise the first raw option.
        return new SessionConfig.PicCbConfigCollector(
                new SessionConfig.ImageCbConfig(mFirstCompPicCbImageFormat, mFirstCompPicCbImgSizeConfig.getSize(), mFirstCompPicCbOption, mMainPhysicalId),
                new SessionConfig.ImageCbConfig(mFirstUnCompPicCbImageFormat, mFirstCompPicCbImgSizeConfig.getSize(), mFirstUnCompPicCbOption, mMainPhysicalId),
                new SessionConfig.ImageCbConfig(
                        mFirstRawPicCbImageFormat,
                        (mFirstRawPicCbImgSizeConfig != null) ? mFirstRawPicCbImgSizeConfig.getSize() : null,
                        (mRawStreamPicTypeMap.get(RAW_STREAM_USAGE_CONFIDENCE_DATA) != null) ? mPictureDepthCbOption : mFirstRawPicCbOption,
                        physicalIdForFirstRawCb));
    }

    @Override
    protected SessionConfig.PicCbConfigCollector createSecondPicCbConfig() {
        // No compressed stream on the sub camera. The sub YUV stream uses the second compressed
        // size, and the raw slot has a null size and the main id when no second raw config exists.
        return new SessionConfig.PicCbConfigCollector(
                null,
                new SessionConfig.ImageCbConfig(mSecondUnCompPicCbImageFormat, mSecondCompPicCbImgSizeConfig.getSize(), mSecondUnCompPicCbOption, mSubPhysicalId),
                new SessionConfig.ImageCbConfig(
                        mSecondRawPicCbImageFormat,
                        mSecondRawPicCbImgSizeConfig != null ? mSecondRawPicCbImgSizeConfig.getSize() : null,
                        mSecondRawPicCbOption,
                        mSecondRawPicCbImgSizeConfig != null ? mSecondRawPicCbImgSizeConfig.getPhysicalId() : mMainPhysicalId));
    }

    @Override
    protected SessionConfig.PicCbConfigCollector createThirdPicCbConfig() {
        return null;
    }

    @Override
    protected SessionConfig.ImageCbConfig createThumbnailCbConfig() {
        return new SessionConfig.ImageCbConfig(mThumbnailCbImageFormat, mThumbnailCbImageSize, mThumbnailCbOption, mMainPhysicalId);
    }

    @Override
    protected SessionConfig.DepthCbConfigCollector createDepthCbConfig() {
        // Only the picture depth slot is set, on the main physical id; the first slot stays null.
        return new SessionConfig.DepthCbConfigCollector(
                null,
                new SessionConfig.ImageCbConfig(mPictureDepthCbImageFormat, mPictureDepthCbImageSize, mPictureDepthCbOption, mMainPhysicalId));
    }

    @Override
    public synchronized void connectCamDevice(CamDevice camDevice, DeviceConfiguration configuration, MakerInterface.StateCallback stateCallback, Handler wemHandler)
            throws CamAccessException {
        CamCapability camCapability = camDevice.getCamCapability();
        // A fresh id set on each connect, so ids from an earlier device do not carry over.
        mDualBokehIds = new TreeSet<>(new StringUtils.NumComparator());

        mResultPictureSize = configuration.getFirstPicCbImgSizeConfig().getSize();
        // A failure to read the main physical id is rethrown as IllegalArgumentException, with the
        // HAL message added.
        try {
            mMainPhysicalId = camCapability.getSamsungLogicalMultiCameraMainPhysicalId();
            mDualBokehIds.add(mMainPhysicalId);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Null MainPhysicalId received from HAL with error -" + e.getMessage());
        }

        // Takes the first non-main id and stops, so at most one sub id joins the set.
        for (String physicalCameraId : camCapability.getPhysicalCameraIds()) {
            if (!Objects.equals(physicalCameraId, mMainPhysicalId)) {
                mSubPhysicalId = physicalCameraId;
                mDualBokehIds.add(mSubPhysicalId);
                break;
            }
        }

        // Reset before the lookup so a night config from an earlier connect is never reused.
        mSuperNightRawStreamConfig = null;
        if (camCapability.getSamsungFeatureBokehNightAvailable()) {
            mSuperNightRawStreamConfig =
                    camCapability.getSamsungScalerAvailableSuperNightRawStreamConfigs().stream().findFirst().orElse(null);
        }

        CLog.i(DUAL_BOKEH_PHOTO_TAG, "DualBokehIds : %s MainId : %s SubId : %s", mDualBokehIds, mMainPhysicalId, mSubPhysicalId);

        // The ids, result size and night config are all set before the base connect runs. The
        // prepare and create overrides read them.
        super.connectCamDevice(camDevice, configuration, stateCallback, wemHandler);
        CLog.i(DUAL_BOKEH_PHOTO_TAG,
                "connectCamDevice : ResultPictureSize=%s, FirstCompPicCbImgSizeConfig=%s SecondCompPicCbImgSizeConfig=%s",
                mResultPictureSize, mFirstCompPicCbImgSizeConfig, mSecondCompPicCbImgSizeConfig);
    }

    @Override
    public synchronized void takePicture(DynamicShotInfo dynamicShotInfo) throws CamAccessException {
        // Single-shot capture: one request for the compressed JPEG, plus depth and thumbnail when
        // those streams were sized.
        CLog.i(DUAL_BOKEH_PHOTO_TAG, "takePicture - dynamicShotInfo %s runningPhysicalId %s DFovStreamType %s", dynamicShotInfo, mRunningPhysicalId, mDFovStreamType);

        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);

        CamCapability camCapability = mCamDevice.getCamCapability();
        // Uses the running physical id, or the logical camera id when there is none.
        // Integer.parseInt throws NumberFormatException on a non-numeric id.
        mCapturePhysicalId = Integer.parseInt(Optional.ofNullable(mRunningPhysicalId).orElse(camCapability.getCameraId()));

        CamDeviceRequestOptions.Builder builder = CamDeviceRequestOptions.createRequestOptions();

        if (camCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
            builder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_HINT, dynamicShotInfo.getDsCondition());
            builder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_EXTRA_INFO, dynamicShotInfo.getDsExtraInfo());
            if (camCapability.getSamsungFeatureDynamicShotDeviceInfoAvailable()) {
                builder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_DEVICE_INFO, dynamicShotInfo.getDsDeviceInfo());
            }
            builder.put(SemCaptureRequest.CONTROL_CAPTURE_PHYSICAL_ID, mCapturePhysicalId);
            // The preview target is added only when dynamic shot info is supported; otherwise
            // preview stays at the builder default.
            builder.setPreview(PublicMetadata.getDsExtraInfoNeedPreviewTarget(dynamicShotInfo.getDsExtraInfo()));
        }

        builder.setPicture(CamDeviceRequestOptions.PictureRequestType.FIRST_COMP, true);
        builder.setPicDepth(mPictureDepthCbImageSize != null);
        builder.setThumbnail(mThumbnailCbImageSize != null);

        try {
            mCamDevice.takePicture(builder.build());
        } catch (CamDeviceException e) {
            // Device failures reach the caller as InvalidOperationException, keeping the cause.
            throw new InvalidOperationException("takePicture fail", e);
        }
    }

    @Override
    public synchronized void takeProcessingPicture(DynamicShotInfo dynamicShotInfo) throws CamAccessException {
        CLog.i(DUAL_BOKEH_PHOTO_TAG, "takeProcessingPicture - dynamicShotInfo %s runningPhysicalId %s DFovStreamType %s", dynamicShotInfo, mRunningPhysicalId, mDFovStreamType);
        try {
            // An invalid dynamic shot info is turned into InvalidOperationException before the
            // session state is checked.
            checkDynamicShotInfoForProcessingPicture(dynamicShotInfo);
        } catch (IllegalArgumentException e) {
            throw new InvalidOperationException(e);
        }

        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);

        // A null output file marks this as a normal processing capture, not a post-process one.
        takeProcessingPictureInternal(dynamicShotInfo, null);
    }

    @Override
    public synchronized void takePostProcessingPicture(DynamicShotInfo dynamicShotInfo, File resultOutputFile) throws CamAccessException {
        CLog.i(DUAL_BOKEH_PHOTO_TAG, "takePostProcessingPicture - dynamicShotInfo %s runningPhysicalId %s DFovStreamType %s", dynamicShotInfo, mRunningPhysicalId, mDFovStreamType);
        try {
            // Argument failures, including a null result file, are rethrown as
            // InvalidOperationException before the post-processor and session state checks.
            ConditionChecker.checkNotNull(resultOutputFile, "resultFile");
            checkDynamicShotInfoForProcessingPicture(dynamicShotInfo);
        } catch (IllegalArgumentException e) {
            throw new InvalidOperationException(e);
        }
        checkPostProcessorState();
        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);

        takeProcessingPictureInternal(dynamicShotInfo, resultOutputFile);
    }

    private void takeProcessingPictureInternal(DynamicShotInfo dynamicShotInfo, File postModeFile) throws CamAccessException {
        CLog.i(DUAL_BOKEH_PHOTO_TAG, "takeProcessingPictureInternal - dynamicShotInfo %s isPostMode %b runningPhysicalId %s DFovStreamType %s",
                dynamicShotInfo, postModeFile != null, mRunningPhysicalId, mDFovStreamType);
        mCapturePhysicalId = Integer.parseInt(Optional.ofNullable(mRunningPhysicalId).orElse(mCamDevice.getCamCapability().getCameraId()));

        // A new sequence is refused while the current one does not yet report isInvalid().
        synchronized (mCurrentPictureProcessLock) {
            // check previous sequence
            Optional.ofNullable(mCurrentPictureProcessSequence).ifPresent(currentPictureProcessSequence -> {
                if (!currentPictureProcessSequence.isInvalid()) {
                    throw new InvalidOperationException("previous sequence is not finished");
                }
            });
        }

        List<CamDeviceRequestOptions> requestOptions = new ArrayList<>();

        // Frame counts and mode flags come from the dynamic shot condition. The sub count is
        // raised to at least 1, so a sub count of 0 still allows one sub frame in the night
        // branch.
        int dsCondition = dynamicShotInfo.getDsCondition();
        int dsExtraInfo = dynamicShotInfo.getDsExtraInfo();
        long dsDeviceInfo = dynamicShotInfo.getDsDeviceInfo();
        int dsMode = PublicMetadata.getDsMode(dsCondition);
        int dsMainCount = PublicMetadata.getDsPicMainCount(dsCondition);
        int dsSubCount = Math.max(PublicMetadata.getDsPicSubCount(dsCondition), 1);
        boolean modeNeedSeparatedCompPic = PublicMetadata.getDsModeNeedSeparatedCompPic(dsMode);
        boolean extraInfoNeedPreviewTarget = PublicMetadata.getDsExtraInfoNeedPreviewTarget(dsExtraInfo);

        CLog.i(DUAL_BOKEH_PHOTO_TAG, "takeProcessingPictureInternal - PictureDepthCbImageSize = " + mPictureDepthCbImageSize + ", BrightnessValue = " + mMakerCallbackManager
                .getBrightnessValue());

        // Depth is requested only when a depth stream exists and brightness is not negative. A
        // brightness of -1 turns depth off even on a depth-capable camera.
        boolean needDepth = mPictureDepthCbImageSize != null && mMakerCallbackManager.getBrightnessValue() >= 0;
        ProcessRequest.Sequence sequence =
                new ProcessRequestImpl.Sequence<>(mPictureEncodeFormat, mResultPictureSize, postModeFile, dynamicShotInfo, mMakerPrivateKeys, needDepth);

        CLog.i(DUAL_BOKEH_PHOTO_TAG, "takeProcessingPictureInternal - " + sequence);

        if (sequence.needDepth()) {
            // The sequence's basket is keyed by its id. It gathers YUV frames up to the total
            // process count, plus one DEPTH16 item at index 0 and one RAW_SENSOR item at index 1.
            mBasketCollectorMap.put(sequence.getId(), new BasketCollector(ImageFormat.YUV_420_888, sequence.getTotalProcessCount())
                    .addItemList(0, ImageFormat.DEPTH16, 1)
                    .addItemList(1, ImageFormat.RAW_SENSOR, 1));
        }

        if (sequence.getProcessType() == ProcessRequest.ProcessType.POST_PROCESS) {
            // In post-process mode with a separated compressed picture, the condition sent to the
            // device is the original value plus one; the decoded counts above still use the
            // original value.
            if (modeNeedSeparatedCompPic) {
                dsCondition++;
                CLog.i(DUAL_BOKEH_PHOTO_TAG, "takeProcessingPictureInternal dsCondition increasing - 0x%X", dsCondition);
            }
        }

        // One builder is reused for every frame. The vendor keys are put once here, and
        // clearStreamOption runs after each build so stream flags do not leak into the next
        // request.
        CamDeviceRequestOptions.Builder builder = CamDeviceRequestOptions.createRequestOptions();
        if (mCamDevice.getCamCapability().getSamsungFeatureDynamicShotInfoAvailable()) {
            builder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_HINT, dsCondition);
            builder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_EXTRA_INFO, dsExtraInfo);
            if (mCamDevice.getCamCapability().getSamsungFeatureDynamicShotDeviceInfoAvailable()) {
                builder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_DEVICE_INFO, dsDeviceInfo);
            }
            builder.put(SemCaptureRequest.CONTROL_CAPTURE_PHYSICAL_ID, mCapturePhysicalId);
        }

        boolean isMainSuperNight;
        // One request per main frame. Frame 0 also carries the depth raw stream and depth, and in
        // post-process mode it also carries the thumbnail and compressed picture.
        for (int i = 0; i < dsMainCount; i++) {
            if (i == 0) {
                builder.setPreview(extraInfoNeedPreviewTarget);
                CamDeviceRequestOptions.PictureRequestType type = mRawStreamPicTypeMap.get(RAW_STREAM_USAGE_CONFIDENCE_DATA);
                if (sequence.needDepth() && type != null) {
                    builder.setPicture(type, true);
                    builder.setPicDepth(true);
                }

                if (sequence.getProcessType() == ProcessRequest.ProcessType.POST_PROCESS) {
                    builder.setThumbnail(true);
                    builder.setPicture(CamDeviceRequestOptions.PictureRequestType.FIRST_COMP, true);

                    // With a separated compressed picture, frame 0's compressed, thumbnail and
                    // depth request is added as a request of its own. Three main frames then give
                    // four requests.
                    if (modeNeedSeparatedCompPic) {
                        requestOptions.add(builder.build());
                        builder.clearStreamOption();
                    }
                }
            }


            CamDeviceRequestOptions.PictureRequestType pictureRequestType = mRawStreamPicTypeMap.get(RAW_STREAM_USAGE_NIGHT);
            // Night branch: each frame requests the night raw slot. The un-compressed stream comes
            // from the sub camera when night raw is on the main camera, otherwise from the main
            // camera, and only for the first dsSubCount frames.
            if (sequence.getProcessType() == ProcessRequest.ProcessType.POST_PROCESS
                    && PublicMetadata.isDualBokehNightDsMode(dsMode)
                    && pictureRequestType != null) {
                isMainSuperNight =
                        Objects.equals(mMainPhysicalId, Integer.toString(mSuperNightRawStreamConfig.getDeviceId()));

                builder.setPreview(extraInfoNeedPreviewTarget);

                builder.setPicture(pictureRequestType, true);
                builder.setPicture(isMainSuperNight ? CamDeviceRequestOptions.PictureRequestType.SECOND_UN_COMP : CamDeviceRequestOptions.PictureRequestType.FIRST_UN_COMP,
                        i < dsSubCount);
            } else {
                // Normal branch: main YUV on every frame, sub YUV on frame 0 only. Three main
                // frames give three main YUV pictures and one sub YUV picture.
                builder.setPreview(extraInfoNeedPreviewTarget);
                builder.setPicture(CamDeviceRequestOptions.PictureRequestType.FIRST_UN_COMP, true);
                builder.setPicture(CamDeviceRequestOptions.PictureRequestType.SECOND_UN_COMP, i == 0);
            }

            requestOptions.add(builder.build());
            builder.clearStreamOption();
        }

        try {
            // The sequence id and the sequence are set together under the lock that the check
            // above reads. If takeMultiPicture throws, neither is replaced.
            synchronized (mCurrentPictureProcessLock) {
                mCurrentPictureSequenceId = mCamDevice.takeMultiPicture(requestOptions);
                mCurrentPictureProcessSequence = sequence;
            }
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("takeProcessingPictureInternal fail", e);
        }
    }

    @Override
    protected synchronized void createMakerRequestBuilder() throws CamAccessException {
        // Without a device, no request builders are created and the method returns after logging.
        if (mCamDevice == null) {
            CLog.e(DUAL_BOKEH_PHOTO_TAG, "createMakerRequestBuilder fail - mCamDevice is null");
            return;
        }
        // Picture builders are made for the main camera alone, the sub camera alone, and both ids
        // together; the preview builder has no physical id set.
        createRequestBuilder(mCamDevice, mPictureRequestBuilderMap, 2, new TreeSet<>(Collections.singleton(mMainPhysicalId)));
        createRequestBuilder(mCamDevice, mPictureRequestBuilderMap, 2, new TreeSet<>(Collections.singleton(mSubPhysicalId)));
        createRequestBuilder(mCamDevice, mPreviewRequestBuilderMap, 1, null);
        createRequestBuilder(mCamDevice, mPictureRequestBuilderMap, 2, mDualBokehIds);
    }

    @Override
    protected HashMap<MakerPrivateKey<?>, Callable<Object>> getPrivateSettingExecutionMapToGet() {
        // Built once from the base map and then cached. The lambdas read the node fields only when
        // called, so they use whichever nodes initializeMaker last created.
        if (mPrivateSettingExecutionMapToGet == null) {
            mPrivateSettingExecutionMapToGet = super.getPrivateSettingExecutionMapToGet();

            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.DEVICE_ORIENTATION, (Callable<Object>) () -> mDmcPalmNode.getDeviceOrientation());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.ENABLE_PALM_DETECTION, (Callable<Object>) () -> mDmcPalmNode.isActivated());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.PALM_DETECTION_INTERVAL, (Callable<Object>) () -> mDmcPalmNode.getInterval());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.PALM_DETECTION_MODE, (Callable<Object>) () -> mDmcPalmNode.getMode());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.SCENE_DETECTION_MODE, (Callable<Object>) () -> mSceneDetectionNode.getSceneDetectMode());
        }

        return mPrivateSettingExecutionMapToGet;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected HashMap<MakerPrivateKey<?>, Consumer<Object>> getPrivateSettingExecutionMapToSet() {
        if (mPrivateSettingExecutionMapToSet == null) {
            mPrivateSettingExecutionMapToSet = super.getPrivateSettingExecutionMapToSet();

            // Orientation is fanned out to the bokeh, palm and scene nodes through
            // setDeviceOrientation.
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.DEVICE_ORIENTATION, (Consumer<Object>) value -> setDeviceOrientation((Integer) value));
            // The boolean enable flag is turned into one of two palm mode values before it is
            // passed to the palm node.
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.ENABLE_PALM_DETECTION, (Consumer<Object>) value -> mDmcPalmNode.setMode((boolean) value ? 0x02 : 0x00));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.PALM_DETECTION_INTERVAL, (Consumer<Object>) value -> mDmcPalmNode.setInterval((Long) value));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.SCENE_DETECTION_MODE, (Consumer<Object>) value -> mSceneDetectionNode.setSceneDetectMode((Integer) value));
        }

        return mPrivateSettingExecutionMapToSet;
    }

    @Override
    protected HashMap<MakerPrivateKey<?>, MakerBase.ApplyRepeatingKeyExecutor<Object, Integer>> getApplyRepeatingKeyExecutionMap() {
        if (mApplyRepeatingKeyExecutionMap == null) {
            // Cached like the setting maps. Palm mode is applied through whatever setMode returns,
            // and scene detection counts as enabled for any mode above 0: 0 is off, 3 is on.
            mApplyRepeatingKeyExecutionMap = super.getApplyRepeatingKeyExecutionMap();

            mApplyRepeatingKeyExecutionMap.put(MakerPrivateKey.ENABLE_PALM_DETECTION,
                    (MakerBase.ApplyRepeatingKeyExecutor<Object, Integer>) value ->
                            applyRepeatingKey(PhotoMakerBase.PhotoMakerRepeatingModeManager.REPEATING_KEY_PALM_DETECTION, (boolean) value));
            mApplyRepeatingKeyExecutionMap.put(MakerPrivateKey.PALM_DETECTION_MODE,
                    (MakerBase.ApplyRepeatingKeyExecutor<Object, Integer>) value ->
                            applyRepeatingKey(PhotoMakerBase.PhotoMakerRepeatingModeManager.REPEATING_KEY_PALM_DETECTION, mDmcPalmNode.setMode((int) value)));
            mApplyRepeatingKeyExecutionMap.put(MakerPrivateKey.SCENE_DETECTION_MODE,
                            (MakerBase.ApplyRepeatingKeyExecutor<Object, Integer>) value ->
                                    applyRepeatingKey(PhotoMakerBase.PhotoMakerRepeatingModeManager.REPEATING_KEY_SCENE_DETECTION, (int) value > 0));
        }

        return mApplyRepeatingKeyExecutionMap;
    }

    private void setDeviceOrientation(int orientation) {
        mDualBokehNode.setDeviceOrientation(orientation);
        mDmcPalmNode.setDeviceOrientation(orientation);
        mSceneDetectionNode.setDeviceOrientation(orientation);
    }

    @Override
    protected int getDsExtraInfo(CaptureResult captureResult) {
        // Always sets the dual bokeh bit (bit 16) on top of the base extra info. Example: a base
        // value of 0x5 gives 0x10005.
        return super.getDsExtraInfo(captureResult) | PublicMetadata.CONTROL_DS_EXTRA_INFO_MODE_DUAL_BOKEH;
    }

    @Override
    protected int getMakerIndex() {
        return MAKER_INDEX_DUAL_BOKEH;
    }

    @Override
    protected CLog.Tag getMakerTag() {
        return DUAL_BOKEH_PHOTO_TAG;
    }

    @Override
    protected void initializeMaker() {
        super.initializeMaker();
        CLog.i(DUAL_BOKEH_PHOTO_TAG, "initializeMaker E");
        // The preview lock is taken before the picture lock, the same order releaseMaker uses. The
        // picture lock is taken inside the preview try, so the preview unlock always runs.
        mPreviewProcessLock.lock();
        try {
            mPictureProcessLock.lock();
            CamCapability camCapability = mCamDevice.getCamCapability();
            try {
                // The temp file lives in the app files directory and is wrapped without extra
                // info.
                File tempSefFile = FileUtils.createFile(new File(mContext.getFilesDir(), "dual_bokeh_temp.jpg"));
                mTempSef = ImageFile.wrap(tempSefFile, null);
                mDualBokehNode = NodeFactory.create(DualBokehNodeBase.class, new DualBokehNodeBase.DualBokehInitParam(3, camCapability, mContext),
                        mDualBokehNodeCallback);
                // A dummy bokeh node is created but not initialized.
                if (!(mDualBokehNode instanceof DualBokehDummyNode)) {
                    mDualBokehNode.initialize(true, true);
                }

                mJpegNode = NodeFactory.create(JpegNodeBase.class, mJpegNodeCallback);
                mJpegNode.initialize(true, true);

                mSefNode = new SefNode(mSefNodeCallback);
                mSefNode.initialize(true);

                // Picture chain: bokeh output goes to JPEG input, JPEG output goes to SEF input,
                // and SEF output is delivered through mOutPortPictureCallback.
                Node.connectPort(mDualBokehNode.OUTPUTPORT_PICTURE, mJpegNode.INPUTPORT_PICTURE);
                Node.connectPort(mJpegNode.OUTPUTPORT_PICTURE, mSefNode.INPUTPORT_PICTURE);
                Node.setOutputPortDataCallback(mSefNode.OUTPUTPORT_PICTURE, mOutPortPictureCallback);
            } finally {
                mPictureProcessLock.unlock();
            }

            mDmcPalmNode = new DmcPalmNode(mMainPreviewCbSize, camCapability.getLensFacing(), camCapability.getSensorOrientation(), mPalmNodeCallback);

            // With sensor crop available, the sensor stream type is read from the picture request
            // builder for this device id. Otherwise it is null, and that is what the active array
            // size lookup receives.
            Integer sensorStreamType = camCapability.getSamsungFeatureSensorCropAvailable()
                    ? SemCaptureRequest.get(mPictureRequestBuilderMap, mCamDevice.getId(), SemCaptureRequest.SENSOR_STREAM_TYPE)
                    : null;

            mSceneDetectionNode = NodeFactory.create(SceneDetectionNodeBase.class,
                    new SceneDetectionNodeBase.SceneDetectionInitParam(
                            mMainPreviewCbSize,
                            camCapability.getSensorInfoActiveArraySize(sensorStreamType),
                            camCapability.getLensFacing(),
                            camCapability.getSensorOrientation(),
                            mContext
                    ),
                    mSceneDetectionCallback);

            // The empty braces make an anonymous subclass, so the ImageBuffer and Void type
            // arguments stay in its generic superclass, where reflection can read them.
            NodeChain<ImageBuffer, Void> backgroundNodeChain = new NodeChain<ImageBuffer, Void>(new NodeChain.Key<ImageBuffer, Void>(3, Node.PORT_TYPE_BACKGROUND_PREVIEW) {
            });

            // Palm detection is added before scene detection on the background preview port.
            backgroundNodeChain.addNode(mDmcPalmNode, DmcPalmNode.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            backgroundNodeChain.addNode(mSceneDetectionNode, SceneDetectionNodeBase.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);

            mDualBokehBgNodeChainExecutor = new MakerUtils.BackgroundNodeChainExecutor(backgroundNodeChain, mMainPreviewCbSize);
        } finally {
            mPreviewProcessLock.unlock();
        }
        CLog.i(DUAL_BOKEH_PHOTO_TAG, "initializeMaker X");
    }

    @Override
    protected void onPreviewResult(CaptureResult captureResult, CamCapability camCapability) {
        // Preview results reach scene detection only while the node exists and is activated. The
        // second argument is true when no IPP capture is running.
        Optional.ofNullable(mSceneDetectionNode)
                .filter(Node::isActivated)
                .ifPresent(node -> node.onRepeatingCaptureResult(captureResult, !mIsIPPCapturing));
    }

    @Override
    protected void releaseMaker() {
        // The base release runs first, then the same lock order as initializeMaker.
        super.releaseMaker();
        CLog.i(DUAL_BOKEH_PHOTO_TAG, "releaseMaker");

        mPreviewProcessLock.lock();
        try {
            mPictureProcessLock.lock();
            try {
                // Each picture node is released and set to null, so the null checks make a
                // repeated release harmless.
                if (mDualBokehNode != null) {
                    mDualBokehNode.release();
                    mDualBokehNode = null;
                }

                if (mJpegNode != null) {
                    mJpegNode.release();
                    mJpegNode = null;
                }

                if (mSefNode != null) {
                    mSefNode.release();
                    mSefNode = null;
                }

                if (mTempSef != null) {
                    mTempSef.delete();
                    mTempSef = null;
                }
            } finally {
                mPictureProcessLock.unlock();
            }

            // The background executor is released first, and then the palm and scene node
            // references are dropped without a release call of their own.
            if (mDualBokehBgNodeChainExecutor != null) {
                mDualBokehBgNodeChainExecutor.release();
                mDualBokehBgNodeChainExecutor = null;
            }

            mDmcPalmNode = null;
            mSceneDetectionNode = null;
        } finally {
            mPreviewProcessLock.unlock();
        }
    }

    /**
     * End of the picture chain. The buffer is relabelled as JPEG at the result picture size before
     * it goes to the app.
     */
    private final Node.OutputPort.PortDataCallback<ImageBuffer> mOutPortPictureCallback = (imageBuffer, extraBundle) -> {
        CLog.v(DUAL_BOKEH_PHOTO_TAG, "onDataReceived : mOutPortPictureCallback " + imageBuffer);
        imageBuffer.getImageInfo().setFormat(ImageFormat.JPEG);
        imageBuffer.getImageInfo().setSize(mResultPictureSize);
        PictureCallbackHelper.onPictureTaken(DUAL_BOKEH_PHOTO_TAG, mPictureCallback, imageBuffer, extraBundle, mCamDevice);
    };

}
