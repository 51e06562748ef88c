/*
 * Drives a still-capture camera mode that streams preview through image-processing nodes and
 * delivers bursts of pictures described by a dynamic-shot condition. Each preview frame first goes
 * to a background node chain (palm, scene and event detection), then through a beauty node chain
 * whose output becomes the produced preview frame. takeSTPicture builds one capture request per
 * main picture, sends them as a single multi-picture capture, and records the returned sequence
 * id, its process sequence and a fresh frame counter together under mCurrentPictureProcessLock.
 * The picture callbacks check incoming images against that sequence id, route YUV frames either to
 * post-processing or straight to the client, and report completion once the counter reaches its
 * target. initializeMaker must run before preview frames or private settings reach the nodes, and
 * releaseMaker drops them again.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.media.Image;
import android.os.Handler;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.CamDeviceRequestOptions;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.MakerPrivateCommand;
import com.samsung.android.camera.core2.MakerPrivateKey;
import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.callbackutil.CallbackHelper;
import com.samsung.android.camera.core2.container.DeviceConfiguration;
import com.samsung.android.camera.core2.container.DynamicShotInfo;
import com.samsung.android.camera.core2.container.PictureDataInfo;
import com.samsung.android.camera.core2.container.RelightTransformData;
import com.samsung.android.camera.core2.container.SlowMotionEvent;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureRequest;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.node.NodeChain;
import com.samsung.android.camera.core2.node.NodeFactory;
import com.samsung.android.camera.core2.node.SrcbEventFinderNode;
import com.samsung.android.camera.core2.node.beauty.BeautyNodeBase;
import com.samsung.android.camera.core2.node.palm.DmcPalmNode;
import com.samsung.android.camera.core2.node.palm.PalmNodeMeta;
import com.samsung.android.camera.core2.node.sceneDetection.SceneDetectionNodeBase;
import com.samsung.android.camera.core2.processor.ProcessRequest;
import com.samsung.android.camera.core2.processor.ProcessRequestImpl;
import com.samsung.android.camera.core2.processor.manager.PictureProcessorManager;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public class STPhotoMaker extends ProcessingPhotoMakerBase {
    private static final CLog.Tag ST_PHOTO_TAG = new CLog.Tag(STPhotoMaker.class.getSimpleName());

    /**
     * Read from the device capability on every connect; together with mStpSupportYuvCaptureOnly it
     * decides whether takeSTPicture asks for a first compressed picture.
     */
    private boolean mDynamicShotInfoAvailable;

    /**
     * The four node fields are created in initializeMaker and set to null in releaseMaker; the
     * private-setting lambdas below dereference them when called, so those settings only work
     * while the maker is initialized.
     */
    private BeautyNodeBase mBeautyNode;
    private DmcPalmNode mDmcPalmNode;
    private SceneDetectionNodeBase mSceneDetectionNode;
    private SrcbEventFinderNode mSrcbEventFinderNode;
    /**
     * Holds only the beauty node; its output image, not the raw frame, is what producePreviewFrame
     * receives.
     */
    private NodeChain<Image, Image> mPreviewNodeChain;
    /**
     * Runs the palm, scene-detection and event-finder nodes on each preview frame, sized to the
     * main preview callback size.
     */
    private MakerUtils.BackgroundNodeChainExecutor mSTBgNodeChainExecutor;
    /**
     * Replaced by each takeSTPicture under mCurrentPictureProcessLock; both picture callbacks
     * advance it once per counted picture to detect when the whole burst has arrived.
     */
    private STFrameCountInfo mSTFrameCountInfo;

    /**
     * When true, the first compressed picture and the thumbnail get format UNKNOWN and
     * takeSTPicture never requests a first compressed picture.
     */
    private boolean mStpSupportYuvCaptureOnly;

    public STPhotoMaker(Handler handler, Context context) {
        super(handler, context);
        // Preview and both uncompressed picture callbacks are set up as YUV; the compressed and
        // thumbnail formats are left to connectCamDevice, which knows the device capability.
        mMainPreviewCbImageFormat = ImageFormat.YUV_420_888;
        mFirstUnCompPicCbImageFormat = ImageFormat.YUV_420_888;
        mSecondUnCompPicCbImageFormat = ImageFormat.YUV_420_888;
        mPreviewUpdateByHal = false;

        // Runs for each main preview frame; everything inside needs the nodes from
        // initializeMaker, which the preview process lock guards.
        mCamDeviceMainPreviewCallback = (previewFrame, camCapability) -> {

            // When the lock's flag is off the frame is skipped entirely, with no node processing
            // and no client callback, rather than waiting for the lock.
            if (mPreviewProcessLock.lockIfFlagEnabled()) {
                try {
                    // The background detectors see the original frame before the beauty chain
                    // touches it, each call with a new empty ExtraBundle.
                    mSTBgNodeChainExecutor.execute(previewFrame, new ExtraBundle());

                    Image nodeOut = mPreviewNodeChain.process(previewFrame);
                    producePreviewFrame(nodeOut);
                    // The extra preview output and the client's preview callback below both
                    // receive the unprocessed frame, while only the main produced preview carries
                    // the beauty result.
                    produceExtraPreviewFrame(previewFrame);

                    CallbackHelper.PreviewCallbackHelper.onPreviewFrame(ST_PHOTO_TAG, mMainPreviewCallback, previewFrame, mCamDevice);
                } finally {
                    mPreviewProcessLock.unlock();
                }
            }
        };

        // Single-picture path: every event is forwarded to the ST picture callback and no
        // post-processing request is made.
        mCamDevicePictureCallback = new CamDevice.PictureCallback() {

            @Override
            public void onError(CaptureFailure captureFailure) {
                CallbackHelper.STPictureCallbackHelper.onError(ST_PHOTO_TAG
                        , mMakerCallbackManager.getSTPictureCallback(), captureFailure.getReason(), mCamDevice);
            }

            @Override
            public void onPictureSequenceCompleted(int sequenceId, long frameNumber) {
                CLog.i(ST_PHOTO_TAG, "PictureCallback onPictureSequenceCompleted - sequenceId %d, frameNumber %d"
                        , sequenceId, frameNumber);
                CallbackHelper.STPictureCallbackHelper.onPictureSequenceCompleted(ST_PHOTO_TAG
                        , mMakerCallbackManager.getSTPictureCallback(), sequenceId, frameNumber, mCamDevice);
            }

            @Override
            public void onPictureTaken(ImageBuffer pictureData, ExtraBundle extraBundle
                    , CamCapability camCapability, boolean hasThumbnailImage) {
                CLog.i(ST_PHOTO_TAG, "PictureCallback onPictureTaken - pictureData %s, hasThumbnailImage %b", pictureData, hasThumbnailImage);
                CallbackHelper.STPictureCallbackHelper.onPictureTaken(ST_PHOTO_TAG
                        , mMakerCallbackManager.getSTPictureCallback(), pictureData, extraBundle, mCamDevice);
                // Each delivered picture advances the shared counter; onPictureTakeCompleted fires
                // only on the call that makes the count equal the expected total.
                if (mSTFrameCountInfo.checkSTFrameCollection()) {
                    CallbackHelper.STPictureCallbackHelper.onPictureTakeCompleted(ST_PHOTO_TAG
                            , mMakerCallbackManager.getSTPictureCallback(), mCamDevice);
                }
            }

            @Override
            public void onShutter(Long timestamp) {
                CallbackHelper.STPictureCallbackHelper.onShutter(ST_PHOTO_TAG
                        , mMakerCallbackManager.getSTPictureCallback(), timestamp, mCamDevice);
            }
        };

        // Multi-picture path used by takeSTPicture; each event is matched against the sequence id
        // that takeSTPicture stored.
        mCamDeviceMultiPictureCallback = new CamDevice.MultiPictureCallback() {
            @Override
            public void onError(CaptureFailure captureFailure, int requestIndex, int requestListSize) {
                CLog.e(ST_PHOTO_TAG, "MultiPictureCallback onError - reason %d", captureFailure.getReason());

                ProcessRequest.Sequence<ImageBuffer> currentPictureProcessSequence;
                // The sequence id and its process sequence are read together under the same lock
                // takeSTPicture writes them with, so a failure from an older capture cannot be
                // paired with the newer sequence.
                synchronized (mCurrentPictureProcessLock) {
                    if (captureFailure.getSequenceId() != mCurrentPictureSequenceId) {
                        CLog.e(ST_PHOTO_TAG, "MultiPictureCallback onError - sequenceId %d is not equal with current sequence %d"
                                , captureFailure.getSequenceId(), mCurrentPictureSequenceId);
                        // Failures of a sequence that is no longer current are only logged; the
                        // client is not notified.
                        return;
                    }

                    currentPictureProcessSequence = mCurrentPictureProcessSequence;
                }

                // The message records sequence, frame number, request position and reason for the
                // post-processor; reason is passed as the error code.
                ProcessRequest<ImageBuffer> errorRequest
                        = currentPictureProcessSequence.errorRequest(captureFailure.getReason()
                        , String.format(Locale.UK
                                , "%s : getting onError sequenceId %d, frameNumber %d, requestIndex %d/%d, reason %d"
                                , getMakerTag(), captureFailure.getSequenceId(), captureFailure.getFrameNumber()
                                , requestIndex, requestListSize, captureFailure.getReason()));

                // A null error request means the sequence produced none, and then neither the
                // processor nor the client is told about this failure.
                if (errorRequest != null) {
                    PictureProcessorManager.getInstance().process(errorRequest);
                    CallbackHelper.STPictureCallbackHelper.onError(ST_PHOTO_TAG, mMakerCallbackManager.getSTPictureCallback(), captureFailure.getReason(), mCamDevice);
                }
            }

            @Override
            public void onPictureDepth(ImageBuffer pictureData, CamCapability camCapability) {
                // Nothing to do.
            }

            @Override
            public void onPictureSequenceCompleted(int sequenceId, long frameNumber) {
                CLog.i(ST_PHOTO_TAG, "MultiPictureCallback onPictureSequenceCompleted - sequenceId %d, frameNumber %d", sequenceId, frameNumber);

                CallbackHelper.STPictureCallbackHelper.onPictureSequenceCompleted(ST_PHOTO_TAG
                        , mMakerCallbackManager.getSTPictureCallback(), sequenceId, frameNumber, mCamDevice);
            }

            @Override
            public void onPictureTaken(ImageBuffer pictureData, CamCapability camCapability
                    , boolean hasThumbnailImage, int requestIndex, int requestListSize) {
                CLog.i(ST_PHOTO_TAG,
                        "MultiPictureCallback onPictureTaken - pictureData %s, hasThumbnailImage %b, requestIndex %d, requestListSize %d, picType %s"
                        , pictureData, hasThumbnailImage, requestIndex, requestListSize, pictureData.getImageInfo().getPicType());

                ImageInfo imageInfo = pictureData.getImageInfo();
                TotalCaptureResult captureResult = imageInfo.getCaptureResult();
                MakerInterface.STPictureCallback stPictureCallback = mMakerCallbackManager.getSTPictureCallback();

                // Every picture reaching this path must carry a capture result; a missing one
                // throws NullPointerException here.
                int pictureSequenceId = Objects.requireNonNull(captureResult).getSequenceId();

                ProcessRequest.Sequence<ImageBuffer> currentPictureProcessSequence;
                synchronized (mCurrentPictureProcessLock) {
                    // A picture from a stale sequence is reported to the client as an error with
                    // reason 0 and is not counted toward completion.
                    if (pictureSequenceId != mCurrentPictureSequenceId) {
                        CLog.e(ST_PHOTO_TAG, "MultiPictureCallback onPictureTaken - sequenceId %d is not equal with current sequence %d"
                                , pictureSequenceId, mCurrentPictureSequenceId);
                        CallbackHelper.STPictureCallbackHelper.onError(ST_PHOTO_TAG, stPictureCallback, 0, mCamDevice);
                        return;
                    }

                    currentPictureProcessSequence = mCurrentPictureProcessSequence;
                }

                // Both dynamic-shot values fall back to 0 when the result lacks the vendor key,
                // which makes them non-processing values for the check in the YUV case.
                int dsHint = Optional.ofNullable(SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_DYNAMIC_SHOT_HINT))
                        .orElse(0);
                int dsExtraInfo = Optional.ofNullable(SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_DYNAMIC_SHOT_EXTRA_INFO))
                        .orElse(0);

                CLog.i(ST_PHOTO_TAG, "MultiPictureCallback onPictureTaken - frameNumber: %d, timeStamp: %d, dsHint: 0x%X, dsExtraInfo: 0x%X"
                        , captureResult.getFrameNumber(), imageInfo.getTimestamp(), dsHint, dsExtraInfo);

                // JPEG pictures go straight to the client, YUV pictures are split between
                // post-processing and direct delivery, and any other format is only logged and not
                // counted.
                switch (imageInfo.getFormat()) {
                    case ImageFormat.JPEG : {
                        // When picture processing is disabled the sequence is failed through
                        // processSTErrorRequest and the break skips the frame count, so completion
                        // is not reported for this burst.
                        if(!mPictureProcessLock.lockIfFlagEnabled()) {
                            processSTErrorRequest(currentPictureProcessSequence, imageInfo.getFormat());
                            break;
                        }

                        try {
                            CallbackHelper.STPictureCallbackHelper.onPictureTaken(ST_PHOTO_TAG
                                    , stPictureCallback, pictureData, ExtraBundle.obtain(), mCamDevice);

                            // The JPEG is counted only after the client callback returns, still
                            // inside the lock.
                            if (mSTFrameCountInfo.checkSTFrameCollection()) {
                                CallbackHelper.STPictureCallbackHelper.onPictureTakeCompleted(ST_PHOTO_TAG
                                        , mMakerCallbackManager.getSTPictureCallback(), mCamDevice);
                            }
                        } finally {
                            mPictureProcessLock.unlock();
                        }
                        break;
                    }

                    case ImageFormat.YUV_420_888: {
                        // Even if DS_PROCESSING_MODE, Let it pass through unprocessed picture that is drawn by the request without post processing request.
                        if (PublicMetadata.isDsProcessingMode(dsHint, dsExtraInfo) && !Objects.equals(imageInfo.getPicType(), PictureDataInfo.PicType.SECOND)) {
                            if (mPictureProcessLock.lockIfFlagEnabled()) {
                                try {
                                    ProcessRequest<ImageBuffer> processRequest
                                            = currentPictureProcessSequence.nextRequest(ProcessRequest.Usage.RESOURCE_IMAGE, pictureData, camCapability);

                                    if (processRequest != null) {
                                        PictureProcessorManager.getInstance().process(processRequest);
                                    } else {
                                        CLog.e(ST_PHOTO_TAG, "MultiPictureCallback onPictureTaken - nextRequest is null");
                                        // If the sequence is already in error, the client was told
                                        // earlier, so no second error is sent.
                                        if (!currentPictureProcessSequence.isError()) {
                                            CallbackHelper.STPictureCallbackHelper.onError(ST_PHOTO_TAG, stPictureCallback, 0, mCamDevice);
                                        }
                                        // This break leaves the switch after the finally block
                                        // unlocks, so the rejected image is not counted toward
                                        // completion.
                                        break;
                                    }
                                } finally {
                                    mPictureProcessLock.unlock();
                                }
                            } else {
                                // Processing disabled while the burst is running: the sequence is
                                // failed, but the code below still counts the frame.
                                processSTErrorRequest(currentPictureProcessSequence, imageInfo.getFormat());
                            }
                        } else {
                            // Unprocessed picture
                            CallbackHelper.STPictureCallbackHelper.onUnProcessedPictureTaken(ST_PHOTO_TAG, stPictureCallback, pictureData, ExtraBundle.obtain(), mCamDevice);
                        }

                        // Reached for both processed and unprocessed YUV pictures, so each of them
                        // counts as one frame of the burst.
                        if (mSTFrameCountInfo.checkSTFrameCollection()) {
                            CallbackHelper.STPictureCallbackHelper.onPictureTakeCompleted(ST_PHOTO_TAG
                                    , mMakerCallbackManager.getSTPictureCallback(), mCamDevice);
                        }
                        break;
                    }
                    // Pictures of other formats neither reach the client nor advance the frame
                    // counter.
                    default:
                        CLog.w(ST_PHOTO_TAG, "unsupported format(" + imageInfo.getFormat() + ").");
                        break;
                }
            }

            @Override
            public void onShutter(Long timestamp) {
                CallbackHelper.STPictureCallbackHelper.onShutter(ST_PHOTO_TAG
                        , mMakerCallbackManager.getSTPictureCallback(), timestamp, mCamDevice);
            }
        };
    }

    /**
     * Picks the compressed-picture and thumbnail formats from the capability before the base
     * connect runs; YUV-only devices get UNKNOWN for both, others get JPEG and YUV.
     */
    @Override
    public synchronized void connectCamDevice(
            CamDevice camDevice
            , DeviceConfiguration deviceConfiguration
            , MakerInterface.StateCallback stateCallback
            , Handler stateCallbackHandler)
            throws CamAccessException {
        CamCapability camCapability = camDevice.getCamCapability();
        mDynamicShotInfoAvailable = camCapability.getSamsungFeatureDynamicShotInfoAvailable();
        mStpSupportYuvCaptureOnly = camCapability.getSamsungFeatureStpSupportYuvCaptureOnly();
        mFirstCompPicCbImageFormat = mStpSupportYuvCaptureOnly ? ImageFormat.UNKNOWN : ImageFormat.JPEG;
        mThumbnailCbImageFormat = mStpSupportYuvCaptureOnly ? ImageFormat.UNKNOWN : ImageFormat.YUV_420_888;
        super.connectCamDevice(camDevice, deviceConfiguration, stateCallback, stateCallbackHandler);
    }

    @Override
    public void takeProcessingPicture(DynamicShotInfo dynamicShotInfo) {
        // Always throws; only takeSTPicture triggers captures in this maker.
        throw new UnsupportedOperationException("MakerInterface variants cannot support takeProcessingPicture");
    }

    @Override
    public void takePostProcessingPicture(DynamicShotInfo dynamicShotInfo, File resultFile) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support takePostProcessingPicture");
    }

    /**
     * Synchronized so two calls cannot interleave building requests and replacing the current
     * sequence, id and counter.
     */
    @Override
    public synchronized void takeSTPicture(DynamicShotInfo dynamicShotInfo
            , File resultFile, int extraInfo, int captureMode)
            throws CamAccessException {
        CLog.i(ST_PHOTO_TAG, "takeSTPicture - dynamicShotInfo %s, runningPhysicalId %s, extraInfo %d captureMode %d ", dynamicShotInfo, mRunningPhysicalId, extraInfo, captureMode);

        // Fails before any request is built unless the session is connected.
        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);

        CamCapability camCapability = mCamDevice.getCamCapability();
        // Uses the running physical id when one is set, otherwise the logical camera id; a
        // non-numeric id makes Integer.parseInt throw NumberFormatException.
        mCapturePhysicalId = Integer.parseInt(Optional.ofNullable(mRunningPhysicalId).orElse(camCapability.getCameraId()));

        int dsCondition = dynamicShotInfo.getDsCondition();
        int dsExtraInfo = dynamicShotInfo.getDsExtraInfo();
        long dsDeviceInfo = dynamicShotInfo.getDsDeviceInfo();
        // The dynamic-shot mode and the number of main pictures are both decoded from dsCondition;
        // the count becomes the number of capture requests built below.
        int dsMode = PublicMetadata.getDsMode(dsCondition);
        int dsPicMainCount = PublicMetadata.getDsPicMainCount(dsCondition);
        CLog.i(ST_PHOTO_TAG, "dsMode : 0x%X dsPicCnt : %d dsExtraInfo 0x%X dsDeviceInfo 0x%X"
                , dsMode, dsPicMainCount, dsExtraInfo, dsDeviceInfo);

        CamDeviceRequestOptions.Builder requestOptionsBuilder = CamDeviceRequestOptions.createRequestOptions();
        // The dynamic-shot hint, extra info, optional device info and capture physical id are put
        // once and stay in the builder for every request in the loop.
        if (camCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
            requestOptionsBuilder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_HINT, dsCondition);
            requestOptionsBuilder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_EXTRA_INFO, dsExtraInfo);
            if (camCapability.getSamsungFeatureDynamicShotDeviceInfoAvailable()) {
                requestOptionsBuilder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_DEVICE_INFO, dsDeviceInfo);
            }
            requestOptionsBuilder.put(SemCaptureRequest.CONTROL_CAPTURE_PHYSICAL_ID, mCapturePhysicalId);
        }

        /* check previewTargetRequest */
        boolean previewTargetRequest = PublicMetadata.getDsExtraInfoNeedPreviewTarget(dsExtraInfo);

        /* check firstCompPicRequest */
        boolean firstCompPicRequest = mDynamicShotInfoAvailable && !mStpSupportYuvCaptureOnly;

        /* check secondUnCompPicRequest */
        boolean secondUnCompPicRequest
                = mSecondCompPicCbImgSizeConfig != null
                && captureMode != 1;

        // One process sequence covers the whole burst; it takes the encode format, the first
        // compressed picture size, the current private keys, and a depth flag that is true only
        // when a depth callback size is configured.
        int pictureFormat = mPictureEncodeFormat;
        Size pictureSize = mFirstCompPicCbImgSizeConfig.getSize();
        ConcurrentHashMap makerPrivateKeys = mMakerPrivateKeys;
        boolean needDepth = (mPictureDepthCbImageSize != null);
        ProcessRequest.Sequence<ImageBuffer> processRequestSequence
                = new ProcessRequestImpl.Sequence<>(pictureFormat, pictureSize, null
                , dynamicShotInfo, makerPrivateKeys, needDepth);

        // The user's exposure compensation, or 0 when unset, is added on top of the per-frame HDR
        // offsets.
        int aeCompensation = (int) Optional.ofNullable(
                getPublicSetting(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION)).orElse(0);

        int totalFrameCount = 0;
        List<CamDeviceRequestOptions> cdroList = new ArrayList<>();
        // Builds one request per main picture; with a count of 0 the list is empty and the
        // counter's total is 0, or 1 in processing mode.
        for (int i = 0; i < dsPicMainCount; i++) {
            // In the two HDR modes each frame takes its EV step from the capability list by index;
            // an index past the end of the list gets 0 steps, leaving only the user's
            // compensation.
            if (PublicMetadata.isMfHdrDsMode(dsMode)) {
                float aeCompensationSteps = 0F;
                if (camCapability.getSamsungControlMfHdrEvCompensationList().length - 1 >= i) {
                    aeCompensationSteps = camCapability.getSamsungControlMfHdrEvCompensationList()[i];
                }

                // Steps times the reciprocal plus the user value, truncated toward zero: steps
                // -2.0, reciprocal 3 and user 1 give (int)(-6 + 1) = -5; steps 0.5 with reciprocal
                // 3 and user 0 give (int)1.5 = 1.
                requestOptionsBuilder.put(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION
                        , (int) (aeCompensationSteps * camCapability.getControlAeCompensationStepReciprocal() + aeCompensation));
            } else if (PublicMetadata.isLlHdrDsMode(dsMode)) {
                float aeCompensationSteps = 0F;
                if (camCapability.getSamsungControlLlHdrEvCompensationList().length - 1 >= i) {
                    aeCompensationSteps = camCapability.getSamsungControlLlHdrEvCompensationList()[i];
                }

                requestOptionsBuilder.put(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION
                        , (int) (aeCompensationSteps * camCapability.getControlAeCompensationStepReciprocal() + aeCompensation));
            }

            // The first compressed picture and its thumbnail are requested only on the first
            // request of the burst, and only when dynamic-shot info is available and the device is
            // not YUV-only.
            if (i == 0 && firstCompPicRequest) {
                requestOptionsBuilder.setPicture(CamDeviceRequestOptions.PictureRequestType.FIRST_COMP, true);

                // For thumbnail request
                requestOptionsBuilder.setThumbnail(true);
            }

            // Every request gets the first uncompressed target, a preview target when the extra
            // info asks for one, and a second uncompressed target only when a second size is
            // configured and captureMode is not 1.
            requestOptionsBuilder.setPreview(previewTargetRequest);
            requestOptionsBuilder.setPicture(CamDeviceRequestOptions.PictureRequestType.FIRST_UN_COMP, true);
            requestOptionsBuilder.setPicture(CamDeviceRequestOptions.PictureRequestType.SECOND_UN_COMP, secondUnCompPicRequest);

            CamDeviceRequestOptions camDeviceRequestOption = requestOptionsBuilder.build();
            // Adds the picture targets of this request to the expected total; for three requests
            // with two picture targets each, the total is 6.
            totalFrameCount += camDeviceRequestOption.getRequestedPictureTargetCnt();
            cdroList.add(camDeviceRequestOption);
            // Clears the targets chosen in this iteration so the first request's compressed and
            // thumbnail targets are not carried into later requests.
            requestOptionsBuilder.clearStreamOption();
        }

        try {
            synchronized (mCurrentPictureProcessLock) {
                // The sequence id, its process sequence and the new counter are stored under the
                // lock the picture callbacks read with, so a callback never sees an id paired with
                // another burst's sequence.
                mCurrentPictureSequenceId = mCamDevice.takeMultiPicture(cdroList);
                mCurrentPictureProcessSequence = processRequestSequence;

                boolean processingMode = PublicMetadata.isDsProcessingMode(dsCondition, dsExtraInfo);
                // Processing mode makes the counter expect one extra picture callback, so six
                // requested targets need seven callbacks to complete.
                mSTFrameCountInfo = new STFrameCountInfo(totalFrameCount, processingMode);
            }
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("takeSTPicture fail", e);
        }
    }

    /**
     * Forwards each preview result to the scene detector while it is active, and feeds light
     * condition and ISO to the beauty node while it is initialized.
     */
    @Override
    protected void onPreviewResult(CaptureResult previewResult, CamCapability camCapability) {
        Optional.ofNullable(mSceneDetectionNode).filter(Node::isActivated)
                .ifPresent(sceneDetectionNode -> sceneDetectionNode.onRepeatingCaptureResult(previewResult, true));

        // The field is copied to a local so a concurrent releaseMaker setting it to null cannot
        // affect the checks and calls below.
        BeautyNodeBase beautyNode = mBeautyNode;
        if (beautyNode != null && beautyNode.isInitialized()) {
            Integer lightCondition = SemCaptureResult.get(previewResult, SemCaptureResult.CONTROL_LIGHT_CONDITION);
            if (lightCondition != null) {
                // A light condition of 16 or more turns the property on: 20 gives true, 15 gives
                // false; a missing value leaves the property unchanged.
                beautyNode.setLLSProperty(16 <= lightCondition);
            }

            int[] wdrSensitivitys = SemCaptureResult.get(previewResult, SemCaptureResult.SENSOR_WDR_SENSITIVITY);
            if (wdrSensitivitys != null) {
                // Only the first entry of the sensor's WDR sensitivity array is used as ISO.
                int iso = wdrSensitivitys[0];
                beautyNode.setIsoProperty(iso);
            }
        }
    }

    /**
     * Returns a new one-element list on each call, so callers may change it freely.
     */
    @Override
    protected final ArrayList<MakerPrivateCommand> getAvailableMakerPrivateCommandsInternal() {
        return new ArrayList<>(Arrays.asList(
                MakerPrivateCommand.REQUEST_SLOWMOTION_EVENT_RESULT));
    }

    /**
     * Only the slow-motion result request is handled; every other command throws, and a handled
     * command always returns -1.
     */
    @Override
    protected int setPrivateCommandInternal(MakerPrivateCommand privateCommand) {
        switch (privateCommand.getID()) {
            case REQUEST_SLOWMOTION_EVENT_RESULT:
                mSrcbEventFinderNode.requestEventFinderResult();
                break;
            default:
                throw new UnsupportedOperationException(String.format(Locale.UK
                        , "privateCommand: %s is not supported in %s"
                        , privateCommand.toString(), this.getClass().getSimpleName()));
        }
        return -1;
    }

    /**
     * Built once and cached on first use; the base map is extended with entries that read the live
     * node fields when invoked.
     */
    @Override
    protected HashMap<MakerPrivateKey<?>, Callable<Object>> getPrivateSettingExecutionMapToGet() {
        if (mPrivateSettingExecutionMapToGet == null) {
            mPrivateSettingExecutionMapToGet = super.getPrivateSettingExecutionMapToGet();

            // Device orientation is read back from the beauty node alone, while the setter below
            // updates all four nodes.
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.DEVICE_ORIENTATION
                    , () -> mBeautyNode.getDeviceOrientation());

            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.BEAUTY_BRIGHTEN_LEVEL
                    , () -> mBeautyNode.getSkinBrightLevel());

            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.BEAUTY_EFFECT_IGNORE
                    , () -> mBeautyNode.getBeautyEffectIgnore());

            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.BEAUTY_EYE_ENLARGE_LEVEL
                    , () -> mBeautyNode.getEyeEnlargementLevel());

            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.BEAUTY_FACE_COLOR_LEVEL
                    , () -> mBeautyNode.getFaceColorLevel());

            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.BEAUTY_FACE_RETOUCH_LEVEL
                    , () -> mBeautyNode.getBeautyFaceRetouchLevel());

            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.BEAUTY_RELIGHT_DIRECTION
                    , () -> mBeautyNode.getRelightDirection());

            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.BEAUTY_RELIGHT_LEVEL
                    , () -> mBeautyNode.getRelightLevel());

            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.BEAUTY_RESHAPE_AUTO_SUPPORT
                    , () -> mBeautyNode.getReshapeAutoSupport());

            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.BEAUTY_RESHAPE_CHEEK_LEVEL
                    , () -> mBeautyNode.getReshapeCheekLevel());

            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.BEAUTY_RESHAPE_CHIN_LEVEL
                    , () -> mBeautyNode.getReshapeChinLevel());

            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.BEAUTY_RESHAPE_EYE_LEVEL
                    , () -> mBeautyNode.getReshapeEyeLevel());

            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.BEAUTY_RESHAPE_LIP_LEVEL
                    , () -> mBeautyNode.getReshapeLipLevel());

            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.BEAUTY_RESHAPE_NOSE_LEVEL
                    , () -> mBeautyNode.getReshapeNoseLevel());

            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.BEAUTY_SLIM_FACE_LEVEL
                    , () -> mBeautyNode.getSlimFaceLevel());

            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.BEAUTY_SMOOTHNESS_LEVEL
                    , () -> mBeautyNode.getBeautySmoothnessLevel());

            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.ENABLE_BEAUTY_BYPASS
                    , () -> mBeautyNode.getBeautyBypass());

            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.ENABLE_BEAUTY_STR
                    , () -> mBeautyNode.getBeautyStrEnable());

            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.ENABLE_RELIGHT_BEAUTY
                    , () -> mBeautyNode.getRelightEnabled());

            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.ENABLE_SMART_BEAUTY
                    , () -> mBeautyNode.getSmartBeautyEnable());

            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.ENABLE_SW_FACE_DETECTION
                    , () -> mBeautyNode.getFaceDetectionEnable());

            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.SMART_BEAUTY_LEVEL
                    , () -> mBeautyNode.getSmartBeautyLevel());

            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.BEAUTY_SELFIE_TONE_MODE
                    , () -> mBeautyNode.getSelfieToneMode());

            // Palm detection reports as enabled when its node is activated.
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.ENABLE_PALM_DETECTION
                    , () -> mDmcPalmNode.isActivated());

            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.PALM_DETECTION_INTERVAL
                    , () -> mDmcPalmNode.getInterval());

            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.PALM_DETECTION_MODE
                    , () -> mDmcPalmNode.getMode());

            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.SCENE_DETECTION_MODE
                    , () -> mSceneDetectionNode.getSceneDetectMode());

            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.SUPPORTED_SCENE_MODE
                    , () -> mSceneDetectionNode.getSupportedSceneMode());

            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.ENABLE_SLOWMOTION_EVENT_DETECT
                    , () -> mSrcbEventFinderNode.isActivated());

            // This mode key reads back whether the event finder is initialized, which matches the
            // setter that initializes or releases it through enableEventDetection.
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.SLOWMOTION_EVENT_DETECT_MODE
                    , () -> mSrcbEventFinderNode.isEventFinderNodeInitialized());
        }

        return mPrivateSettingExecutionMapToGet;
    }

    /**
     * Built once and cached like the getter map; each lambda casts the incoming value to the type
     * the node expects, so a value of the wrong type throws ClassCastException.
     */
    @Override
    protected HashMap<MakerPrivateKey<?>, Consumer<Object>> getPrivateSettingExecutionMapToSet() {
        if (mPrivateSettingExecutionMapToSet == null) {
            mPrivateSettingExecutionMapToSet = super.getPrivateSettingExecutionMapToSet();

            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.BEAUTY_BRIGHTEN_LEVEL
                    , (value) -> mBeautyNode.setSkinBrightLevel((Integer) value));

            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.BEAUTY_EFFECT_IGNORE
                    , (value) -> mBeautyNode.setBeautyEffectIgnore((Boolean) value));

            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.BEAUTY_EYE_ENLARGE_LEVEL
                    , (value) -> mBeautyNode.setEyeEnlargementLevel((Integer) value));

            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.BEAUTY_FACE_COLOR_LEVEL
                    , (value) -> mBeautyNode.setFaceColorLevel((Integer) value));

            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.BEAUTY_FACE_RETOUCH_LEVEL
                    , (value) -> mBeautyNode.setBeautyFaceRetouchLevel((Integer) value));

            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.BEAUTY_RELIGHT_DIRECTION
                    , (value) -> mBeautyNode.setRelightDirection((Point) value));

            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.BEAUTY_RELIGHT_LEVEL
                    , (value) -> mBeautyNode.setRelightLevel((Integer) value));

            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.BEAUTY_RESHAPE_AUTO_SUPPORT
                    , (value) -> mBeautyNode.setReshapeAutoSupport((Integer) value));

            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.BEAUTY_RESHAPE_CHEEK_LEVEL
                    , (value) -> mBeautyNode.setReshapeCheekLevel((Integer) value));

            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.BEAUTY_RESHAPE_CHIN_LEVEL
                    , (value) -> mBeautyNode.setReshapeChinLevel((Integer) value));

            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.BEAUTY_RESHAPE_EYE_LEVEL
                    , (value) -> mBeautyNode.setReshapeEyeLevel((Integer) value));

            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.BEAUTY_RESHAPE_LIP_LEVEL
                    , (value) -> mBeautyNode.setReshapeLipLevel((Integer) value));

            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.BEAUTY_RESHAPE_NOSE_LEVEL
                    , (value) -> mBeautyNode.setReshapeNoseLevel((Integer) value));

            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.BEAUTY_SELFIE_TONE_MODE
                    , (value) -> mBeautyNode.setSelfieToneMode((Integer) value));

            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.BEAUTY_SLIM_FACE_LEVEL
                    , (value) -> mBeautyNode.setSlimFaceLevel((Integer) value));

            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.BEAUTY_SMOOTHNESS_LEVEL
                    , (value) -> mBeautyNode.setBeautySmoothnessLevel((Integer) value));

            // Orientation is fanned out to every node through setDeviceOrientation instead of a
            // single node.
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.DEVICE_ORIENTATION
                    , (deviceOrientation) -> setDeviceOrientation((Integer) deviceOrientation));

            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.ENABLE_BEAUTY_BYPASS
                    , (value) -> mBeautyNode.setBeautyBypass((Boolean) value));

            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.ENABLE_BEAUTY_STR
                    , (value) -> mBeautyNode.setBeautyStrEnable((Boolean) value));

            // The boolean is mapped to a palm mode: true gives MODE_ACTIVE, false gives MODE_OFF.
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.ENABLE_PALM_DETECTION
                    , (enable) -> mDmcPalmNode.setMode(((boolean) enable) ? PalmNodeMeta.MODE_ACTIVE : PalmNodeMeta.MODE_OFF));

            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.ENABLE_RELIGHT_BEAUTY
                    , (value) -> mBeautyNode.setRelightEnabled((Boolean) value));

            // Enabling slow-motion detection initializes the node with the given flag and true as
            // second argument, while the separate mode key below initializes or releases the event
            // finder itself.
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.ENABLE_SLOWMOTION_EVENT_DETECT
                    , (value) -> mSrcbEventFinderNode.initializeNode((Boolean) value, true));

            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.ENABLE_SMART_BEAUTY
                    , (value) -> mBeautyNode.setSmartBeautyEnable((Boolean) value));

            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.ENABLE_SW_FACE_DETECTION
                    , (value) -> mBeautyNode.setFaceDetectionEnable((Boolean) value));

            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.PALM_DETECTION_INTERVAL
                    , (time) -> mDmcPalmNode.setInterval((Long) time));

            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.SCENE_DETECTION_MODE
                    , (mode) -> mSceneDetectionNode.setSceneDetectMode((Integer) mode));

            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.SLOWMOTION_EVENT_DETECT_MODE
                    , (value) -> enableEventDetection((Boolean) value));

            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.SMART_BEAUTY_LEVEL
                    , (value) -> mBeautyNode.setSmartBeautyLevel((Integer) value));
        }
        return mPrivateSettingExecutionMapToSet;
    }

    /**
     * Maps some private keys to repeating-mode keys so that changing them can switch the matching
     * repeating behavior on or off.
     */
    @Override
    protected HashMap<MakerPrivateKey<?>, MakerBase.ApplyRepeatingKeyExecutor<Object, Integer>> getApplyRepeatingKeyExecutionMap() {
        if (mApplyRepeatingKeyExecutionMap == null) {
            mApplyRepeatingKeyExecutionMap = super.getApplyRepeatingKeyExecutionMap();

            mApplyRepeatingKeyExecutionMap.put(MakerPrivateKey.ENABLE_PALM_DETECTION
                    , (value) -> applyRepeatingKey(PhotoMakerBase.PhotoMakerRepeatingModeManager.REPEATING_KEY_PALM_DETECTION
                            , (boolean) value));

            mApplyRepeatingKeyExecutionMap.put(MakerPrivateKey.ENABLE_RELIGHT_BEAUTY
                    , (value) -> applyRepeatingKey(PhotoMakerBase.PhotoMakerRepeatingModeManager.REPEATING_KEY_RELIGHT_BEAUTY
                            , (boolean) value));

            mApplyRepeatingKeyExecutionMap.put(MakerPrivateKey.ENABLE_SLOWMOTION_EVENT_DETECT
                    , (value) -> applyRepeatingKey(PhotoMakerBase.PhotoMakerRepeatingModeManager.REPEATING_KEY_EVENT_DRIVEN
                            , (boolean) value));

            mApplyRepeatingKeyExecutionMap.put(MakerPrivateKey.ENABLE_SW_FACE_DETECTION
                    , (value) -> applyRepeatingKey(PhotoMakerBase.PhotoMakerRepeatingModeManager.REPEATING_KEY_SW_FACE_DETECTION
                            , (boolean) value));

            // The palm mode is first applied to the node, and the value setMode returns becomes
            // the on/off flag for the palm repeating key.
            mApplyRepeatingKeyExecutionMap.put(MakerPrivateKey.PALM_DETECTION_MODE
                    , (value) -> applyRepeatingKey(PhotoMakerBase.PhotoMakerRepeatingModeManager.REPEATING_KEY_PALM_DETECTION
                            , mDmcPalmNode.setMode((int) value)));

            // Any scene mode above 0 turns the scene-detection repeating key on; 0 or a negative
            // mode turns it off.
            mApplyRepeatingKeyExecutionMap.put(MakerPrivateKey.SCENE_DETECTION_MODE
                    , (value) -> applyRepeatingKey(PhotoMakerBase.PhotoMakerRepeatingModeManager.REPEATING_KEY_SCENE_DETECTION
                            , (int) value > 0));
        }

        return mApplyRepeatingKeyExecutionMap;
    }

    /**
     * Requires all four nodes, so it only works between initializeMaker and releaseMaker.
     */
    private void setDeviceOrientation(int deviceOrientation) {
        mDmcPalmNode.setDeviceOrientation(deviceOrientation);
        mSceneDetectionNode.setDeviceOrientation(deviceOrientation);
        mSrcbEventFinderNode.setDeviceOrientation(deviceOrientation);
        mBeautyNode.setDeviceOrientation(deviceOrientation);
    }

    @Override
    protected void initializeMaker() {
        // The base initialization runs first, so the camera device, preview callback size and
        // request builder map used below are in place.
        super.initializeMaker();

        CLog.i(ST_PHOTO_TAG, "initializeMaker E");
        // The preview lock keeps the preview callback out while the nodes and chains are being
        // replaced.
        mPreviewProcessLock.lock();
        try {
            CamCapability camCapability = mCamDevice.getCamCapability();

            mRepeatingModeManager.enableRepeatingKey(
                    PhotoMakerBase.PhotoMakerRepeatingModeManager.REPEATING_KEY_MAIN_PREVIEW_CALLBACK_ONLY, true);

            // Turns on production of preview frames, so producePreviewFrame in the preview
            // callback has an effect.
            enableProducePreviewFrame(true);

            // The beauty node is sized to the main preview callback and is initialized and enabled
            // for preview at once, because every preview frame passes through it.
            mBeautyNode = NodeFactory.create(BeautyNodeBase.class
                    , new BeautyNodeBase.BeautyInitParam(mMainPreviewCbSize, camCapability, true)
                    , mBeautyNodeCallback);
            mBeautyNode.initialize(true, true);
            mBeautyNode.setPreviewBeautyEnable(true);

            mDmcPalmNode = new DmcPalmNode(mMainPreviewCbSize, camCapability.getLensFacing()
                    , camCapability.getSensorOrientation(), mPalmNodeCallback, true);

            mSrcbEventFinderNode = new SrcbEventFinderNode(mMainPreviewCbSize
                    , camCapability.getLensFacing(), camCapability.getSensorOrientation()
                    , mSrcbEventFinderNodeCallback);

            Integer sensorStreamType = null;
            // The sensor stream type is read from the picture request only when sensor crop is
            // supported; otherwise null is passed when asking for the active array size.
            if (camCapability.getSamsungFeatureSensorCropAvailable()) {
                sensorStreamType = SemCaptureRequest.get(mPictureRequestBuilderMap, mCamDevice.getId()
                        , SemCaptureRequest.SENSOR_STREAM_TYPE);
            }

            mSceneDetectionNode = NodeFactory.create(SceneDetectionNodeBase.class,
                    new SceneDetectionNodeBase.SceneDetectionInitParam(mMainPreviewCbSize
                            , camCapability.getSensorInfoActiveArraySize(sensorStreamType), camCapability.getLensFacing()
                            , camCapability.getSensorOrientation(), mContext), mSceneDetectionCallback);

            // Preview chain whose single beauty node turns each Image into the Image that is
            // shown.
            mPreviewNodeChain = new NodeChain<>(new NodeChain.Key<Image, Image>(1, Node.PORT_TYPE_PREVIEW){});
            mPreviewNodeChain.addNode(mBeautyNode, BeautyNodeBase.class, Node.PORT_TYPE_PREVIEW);

            // The background chain has no output; palm, scene and event-finder nodes are added in
            // that order and are driven by the executor from the preview callback.
            NodeChain backgroundNodeChain = new NodeChain<>(new NodeChain.Key<ImageBuffer, Void>(2, Node.PORT_TYPE_BACKGROUND_PREVIEW){});
            backgroundNodeChain.addNode(mDmcPalmNode, DmcPalmNode.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            backgroundNodeChain.addNode(mSceneDetectionNode, SceneDetectionNodeBase.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            backgroundNodeChain.addNode(mSrcbEventFinderNode, SrcbEventFinderNode.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            mSTBgNodeChainExecutor = new MakerUtils.BackgroundNodeChainExecutor(backgroundNodeChain, mMainPreviewCbSize);
        } finally {
            mPreviewProcessLock.unlock();
        }
        CLog.i(ST_PHOTO_TAG, "initializeMaker X");
    }

    /**
     * The base release runs first; the node cleanup below holds the preview lock so a preview
     * frame in progress finishes before the nodes go away.
     */
    @Override
    protected void releaseMaker() {
        super.releaseMaker();

        CLog.i(ST_PHOTO_TAG, "releaseMaker");

        mPreviewProcessLock.lock();
        try {
            // Each part is released only when set, so calling this twice or before initializeMaker
            // is harmless.
            if (mBeautyNode != null) {
                mBeautyNode.release();
                mBeautyNode = null;
            }

            if (mPreviewNodeChain != null) {
                mPreviewNodeChain.release();
                mPreviewNodeChain = null;
            }

            if (mSTBgNodeChainExecutor != null) {
                mSTBgNodeChainExecutor.release();
                mSTBgNodeChainExecutor = null;
            }

            // The three background nodes are only set to null here, after the executor that runs
            // their chain has been released.
            mDmcPalmNode = null;
            mSceneDetectionNode = null;
            mSrcbEventFinderNode = null;
        } finally {
            mPreviewProcessLock.unlock();
        }
    }

    @Override
    protected CLog.Tag getMakerTag() {
        return ST_PHOTO_TAG;
    }

    /**
     * The front index is returned only when a device is connected and reports front lens facing;
     * no device, or any other facing, gives the rear index.
     */
    @Override
    protected int getMakerIndex() {
        // lens facing 0 is the front camera
        if (mCamDevice != null && Objects.equals(mCamDevice.getCamCapability().getLensFacing()
                , Integer.valueOf(CameraCharacteristics.LENS_FACING_FRONT))) {
            return MAKER_INDEX_ST_FRONT;
        }

        return MAKER_INDEX_ST_REAR;
    }

    /**
     * Beauty errors go to the plain picture callback with reason 0, relight data and software face
     * detection go to their own event callbacks, and preview process results are ignored.
     */
    private final BeautyNodeBase.NodeCallback mBeautyNodeCallback = new BeautyNodeBase.NodeCallback() {

        @Override
        public void onError() {
            CallbackHelper.PictureCallbackHelper.onError(ST_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
        }

        @Override
        public void onPreviewProcessResult(int processId, Object result) {
            // not used
        }

        @Override
        public void onRelightData(RelightTransformData[] relightTransformData) {
            // The device is copied to a local and checked for null so events arriving after
            // disconnect are dropped.
            CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                Optional.ofNullable(mMakerCallbackManager.getBeautyEventCallback())
                        .ifPresent(callback -> callback.onRelightData(relightTransformData, camDevice));
            }
        }

        @Override
        public void onSwFaceDetection(Face[] face) {
            CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                Optional.ofNullable(mMakerCallbackManager.getSwFaceDetectionEventCallback())
                        .ifPresent(callback -> callback.onSwFaceDetection(face, camDevice));
            }
        }
    };

    /**
     * Palm rectangles are forwarded with their timestamp, only while a device is connected and an
     * event callback is registered.
     */
    private final DmcPalmNode.NodeCallback mPalmNodeCallback = new DmcPalmNode.NodeCallback() {

        @Override
        public void onPalmRect(final Long timestamp, Rect rect) {
            CamDevice camDevice = mCamDevice;
            if (camDevice != null) {

                Optional.ofNullable(mMakerCallbackManager.getPalmDetectionEventCallback())
                        .ifPresent(callback -> callback.onPalmDetection(timestamp, rect, camDevice));
            }
        }
    };

    /**
     * Scene results are forwarded with the scene index and its info array when a scene detection
     * callback is registered.
     */
    private final SceneDetectionNodeBase.NodeCallback mSceneDetectionCallback = new SceneDetectionNodeBase.NodeCallback() {

        @Override
        public void onDetectScene(int command, long[] result) {
            Optional.ofNullable(mMakerCallbackManager.getSceneDetectionEventCallback())
                    .ifPresent(callback -> {
                        CLog.d(ST_PHOTO_TAG, "onDetectScene : sceneIndex=" + command + ", sceneInfo=" + Arrays.toString(result));
                        callback.onSceneDetectionEvent(command, result, mCamDevice);
                    });
        }
    };

    /**
     * Slow-motion event results are forwarded only while a device is connected and a callback is
     * registered.
     */
    private final SrcbEventFinderNode.NodeCallback mSrcbEventFinderNodeCallback = new SrcbEventFinderNode.NodeCallback() {

        @Override
        public void onEventFinderResult(SlowMotionEvent[] result) {
            CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                Optional.ofNullable(mMakerCallbackManager.getSlowMotionEventDetectionEventCallback())
                        .ifPresent(callback -> callback.onEventDetectionResult(result, camDevice));
            }
        }
    };

    /**
     * Fails the given sequence when an image arrives while picture processing is disabled; the
     * message names the image format.
     */
    private void processSTErrorRequest(ProcessRequest.Sequence<ImageBuffer> errorSequence, int format) {
        ProcessRequest<ImageBuffer> errorRequest
                = errorSequence.errorRequest(0, String.format(Locale.UK
                , "%s : was disconnected but getting image(%s)", getMakerTag(), ImageUtils.toImageFormatString(format)));
        // A null error request means the sequence produced none, so neither the processor nor the
        // client is notified a second time.
        if (errorRequest == null) {
            return;
        }

        CLog.e(ST_PHOTO_TAG, "processStErrorRequest - pictureProcess is not enabled");
        PictureProcessorManager.getInstance().process(errorRequest);
        CallbackHelper.STPictureCallbackHelper.onError(ST_PHOTO_TAG, mMakerCallbackManager.getSTPictureCallback(), 0, mCamDevice);
    }

    /**
     * Counts picture callbacks of one burst against the expected total; each takeSTPicture creates
     * a new instance.
     */
    private static class STFrameCountInfo {
        private final int totalFrameCount;
        private int currentFrameCount;

        public STFrameCountInfo(int captureCount, boolean processingMode) {
            // With 4 captures the total is 4, or 5 in processing mode.
            this.totalFrameCount = processingMode ? captureCount + 1: captureCount;
            // processing mode expects one more picture callback
        }

        public boolean checkSTFrameCollection() {
            // Check if all stFrames are collected or not.
            currentFrameCount++;
            CLog.i(ST_PHOTO_TAG, "addSTFrameCount - currentFrameCount: %d, totalFrameCount: %d"
                    , currentFrameCount, totalFrameCount);

            // True only on the call where the count equals the total; with a total of 5 the fifth
            // call returns true and any later call returns false again.
            return (currentFrameCount == totalFrameCount);
        }
    }

    /**
     * Runs only while the preview lock's flag is enabled, and holds the lock so starting or
     * stopping the event finder cannot overlap preview processing of the same node.
     */
    private void enableEventDetection(boolean enable) {
        if (mPreviewProcessLock.lockIfFlagEnabled()) {
            try {
                CLog.d(ST_PHOTO_TAG, "enableEventDetection : " + enable);
                if(enable) {
                    mSrcbEventFinderNode.initEventFinderNode();
                } else {
                    mSrcbEventFinderNode.releaseEventFinder();
                }
            } finally {
                mPreviewProcessLock.unlock();
            }
        }
    }
}
