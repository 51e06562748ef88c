/*
 * Turns a dynamic-shot request into one multi-picture camera capture whose pictures are fed, one
 * by one, to the picture processors. takeProcessingPicture and takePostProcessingPicture check the
 * session, the shot info and (for post processing) the processor, then takeSequencePicture builds
 * a Sequence and one request option per main picture, and records the capture's sequence id and
 * the Sequence together under mCurrentPictureProcessLock. The multi-picture callback built in the
 * constructor finds the Sequence by the capture's sequence id and turns each picture into the
 * Sequence's next ProcessRequest for PictureProcessorManager. JPEGs outside a post-process
 * sequence go straight to the picture callback, and capture failures become error requests.
 * initializeMaker creates the intelligent guide node and releaseMaker releases it and empties the
 * basket collectors.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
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
import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.callbackutil.CallbackHelper;
import com.samsung.android.camera.core2.container.DeviceConfiguration;
import com.samsung.android.camera.core2.container.DynamicShotInfo;
import com.samsung.android.camera.core2.container.PicCbImgSizeConfig;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureRequest;
import com.samsung.android.camera.core2.node.NodeFactory;
import com.samsung.android.camera.core2.node.intelligentGuide.IntelligentGuideNodeBase;
import com.samsung.android.camera.core2.processor.ProcessRequest;
import com.samsung.android.camera.core2.processor.ProcessRequestImpl;
import com.samsung.android.camera.core2.processor.ProcessResult;
import com.samsung.android.camera.core2.processor.manager.PictureProcessorManager;
import com.samsung.android.camera.core2.processor.manager.ProcessorManagerInterface;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.ImageBuffer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of the photo makers whose pictures go through the picture processors: a processing picture
 * is taken as a sequence of captures, and each captured YUV picture becomes the next request of
 * the sequence for the immediate (IPP) or post (PPP) processor. JPEG pictures go to the picture
 * callback as they are.
 */
public abstract class ProcessingPhotoMakerBase extends PhotoMakerBase {
    /**
     * Computed once, when the object is built, and used by every log and callback call of this
     * class.
     */
    private final CLog.Tag PROCESSING_PHOTO_BASE_TAG = getMakerTag();
    /**
     * Guards mCurrentPictureSequenceId and mCurrentPictureProcessSequence.
     */
    protected final Object mCurrentPictureProcessLock = new Object();
    /**
     * -1 means no capture has been started, so a picture carrying a real sequence id before the
     * first capture finds no sequence.
     */
    protected int mCurrentPictureSequenceId = -1;
    /**
     * Left in place after its pictures arrive; takeSequencePicture replaces it only once it is
     * null or reports isInvalid.
     */
    protected ProcessRequest.Sequence<ImageBuffer> mCurrentPictureProcessSequence;
    /**
     * True while an immediate-process sequence is being captured.
     */
    protected volatile boolean mIsIPPCapturing;
    /**
     * Created in initializeMaker and released and set to null in releaseMaker.
     */
    protected IntelligentGuideNodeBase mIntelligentGuideNode;
    /**
     * The private settings a sequence carries to the processors (CONTROL_MAKER_PRIVATE_KEYS).
     */
    protected final ConcurrentHashMap<MakerPrivateKey<?>, Object> mMakerPrivateKeys = new ConcurrentHashMap<>();
    /**
     * Nothing in this class adds entries; releaseMaker empties the map.
     */
    protected final Map<Integer, BasketCollector> mBasketCollectorMap = new ConcurrentHashMap<>();

    /**
     * Hands the post processor's events on to the picture callback.
     */
    protected final ProcessorManagerInterface.PostProcessCallback mPostProcessCallback =
            new ProcessorManagerInterface.PostProcessCallback() {
        // Each method only forwards to CallbackHelper with the current mCamDevice; the result and
        // sequence id arguments are not used, so events of any sequence reach the same
        // mPictureCallback.
        @Override
        public void onProcessProgress(ProcessResult<ImageBuffer> result, int progress) {
            CallbackHelper.PictureCallbackHelper.onProgress(PROCESSING_PHOTO_BASE_TAG, mPictureCallback, progress, mCamDevice);
        }

        @Override
        public void onProcessCompleted(ProcessResult<ImageBuffer> result, File resultFile) {
            CallbackHelper.PictureCallbackHelper.onPostProcessingPictureTaken(PROCESSING_PHOTO_BASE_TAG, mPictureCallback,
                    resultFile, mCamDevice);
        }

        @Override
        public void onProcessError(int sequenceId) {
            CallbackHelper.PictureCallbackHelper.onPostProcessingError(PROCESSING_PHOTO_BASE_TAG, mPictureCallback, mCamDevice);
        }

        @Override
        public void onDraftPictureSaved(int sequenceId, Uri uri, File imageFile) {
            CallbackHelper.PictureCallbackHelper.onDraftPostProcessingPictureTaken(PROCESSING_PHOTO_BASE_TAG, mPictureCallback,
                    uri, imageFile, mCamDevice);
        }

        @Override
        public void onRequestCollectionCompleted(int sequenceId) {
            CallbackHelper.PictureCallbackHelper.onPostProcessingFrameCollectionCompleted(PROCESSING_PHOTO_BASE_TAG,
                    mPictureCallback, mCamDevice);
        }

        @Override
        public void onRequestCollectionStopped(int sequenceId) {
            CallbackHelper.PictureCallbackHelper.onPostProcessingFrameCollectionStopped(PROCESSING_PHOTO_BASE_TAG,
                    mPictureCallback, mCamDevice);
        }
    };

    private final IntelligentGuideNodeBase.NodeCallback mIntelligentGuideNodeCallback = new IntelligentGuideNodeBase.NodeCallback() {
        @Override
        public void onEventResult(int event) {
            // Read once into a local so the null check and the callback see the same device;
            // events arriving while no device is set are dropped.
            CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                // When the callback manager has no guide event listener, the event is discarded.
                Optional.ofNullable(mMakerCallbackManager.getIntelligentGuideEventCallback())
                        .ifPresent(callback -> callback.onIntelligentEvent(event, camDevice));
            }
        }
    };

    protected ProcessingPhotoMakerBase(Handler eventHandler, Context context) {
        super(eventHandler, context);
        // Assigned here, so the field holds this sequence-routing callback from construction
        // onward.
        mCamDeviceMultiPictureCallback = new CamDevice.MultiPictureCallback() {
            @Override
            public void onError(CaptureFailure captureFailure, int requestIndex, int requestListSize) {
                // A failure whose sequence id is not the current one finds no sequence and is
                // ignored.
                ProcessRequest.Sequence<ImageBuffer> sequence = getCurrentSequence(captureFailure.getSequenceId());
                if (sequence == null) {
                    return;
                }
                // The Sequence builds the error request from the failure reason; if it returns
                // null, nothing is processed and the caller hears no error.
                ProcessRequest<ImageBuffer> errorRequest = sequence.errorRequest(captureFailure.getReason(),
                        String.format(Locale.UK, "%s : onError sequenceId %d, requestIndex %d/%d, reason %d",
                                getMakerTag(), captureFailure.getSequenceId(), requestIndex, requestListSize,
                                captureFailure.getReason()));
                if (errorRequest != null) {
                    // The processor receives the error request first, then the caller is told with
                    // the same failure reason.
                    PictureProcessorManager.getInstance().process(errorRequest);
                    CallbackHelper.PictureCallbackHelper.onError(PROCESSING_PHOTO_BASE_TAG, mPictureCallback,
                            captureFailure.getReason(), mCamDevice);
                }
            }

            // Depth pictures are ignored here.
            @Override
            public void onPictureDepth(ImageBuffer pictureData, CamCapability camCapability) {
            }

            @Override
            public void onShutter(Long timestamp) {
                CallbackHelper.PictureCallbackHelper.onShutter(PROCESSING_PHOTO_BASE_TAG, mPictureCallback, timestamp, mCamDevice);
            }

            @Override
            public void onPictureSequenceCompleted(int sequenceId, long frameNumber) {
                CLog.i(PROCESSING_PHOTO_BASE_TAG, "onPictureSequenceCompleted - sequenceId %d", sequenceId);
                // Ends the immediate-process capture state; for a post-process sequence the flag
                // was already false.
                mIsIPPCapturing = false;
            }

            @Override
            public void onPictureTaken(ImageBuffer pictureData, CamCapability camCapability, boolean hasThumbnailImage,
                                       int requestIndex, int requestListSize) {
                // A picture without a capture result is taken to belong to the current sequence,
                // so it always matches; any other picture must carry the current sequence id.
                ProcessRequest.Sequence<ImageBuffer> sequence = getCurrentSequence(
                        pictureData.getImageInfo().getCaptureResult() == null ? mCurrentPictureSequenceId
                                : pictureData.getImageInfo().getCaptureResult().getSequenceId());
                // The JPEG of a post-process sequence is its draft picture; other JPEGs go to the caller as they are.
                boolean draft = pictureData.getImageInfo().getFormat() == ImageFormat.JPEG;
                // Example: a JPEG from an immediate-process sequence, or any JPEG when no sequence
                // matches, goes to sendPictureData with a fresh ExtraBundle and never reaches the
                // processor.
                if (draft && (sequence == null || sequence.getProcessType() != ProcessRequest.ProcessType.POST_PROCESS)) {
                    sendPictureData(PROCESSING_PHOTO_BASE_TAG, mPictureCallback, pictureData, ExtraBundle.obtain());
                    return;
                }
                // Pictures of an unknown sequence are dropped, and so is every picture while
                // lockIfFlagEnabled returns false.
                if (sequence == null || !mPictureProcessLock.lockIfFlagEnabled()) {
                    return;
                }
                try {
                    // The draft JPEG of a post-process sequence becomes a DRAFT_IMAGE request and
                    // every other picture a RESOURCE_IMAGE request of the same Sequence.
                    ProcessRequest<ImageBuffer> request = sequence.nextRequest(draft ? ProcessRequest.Usage.DRAFT_IMAGE
                            : ProcessRequest.Usage.RESOURCE_IMAGE, pictureData, camCapability);
                    // A null request is reported as error 0, except when the Sequence is already
                    // in error, so one failure is not reported twice.
                    if (request != null) {
                        PictureProcessorManager.getInstance().process(request);
                    } else if (!sequence.isError()) {
                        CallbackHelper.PictureCallbackHelper.onError(PROCESSING_PHOTO_BASE_TAG, mPictureCallback, 0, mCamDevice);
                    }
                } finally {
                    // In finally, so the lock is released even when processing throws.
                    mPictureProcessLock.unlock();
                }
            }
        };
    }

    /**
     * Returns the Sequence only for the id the current capture was started with; any other id is
     * logged and gives null.
     */
    private ProcessRequest.Sequence<ImageBuffer> getCurrentSequence(int sequenceId) {
        synchronized (mCurrentPictureProcessLock) {
            if (sequenceId != mCurrentPictureSequenceId) {
                CLog.e(PROCESSING_PHOTO_BASE_TAG, "sequenceId %d is not the current sequence %d",
                        sequenceId, mCurrentPictureSequenceId);
                return null;
            }
            return mCurrentPictureProcessSequence;
        }
    }

    @Override
    protected void initializeMaker() {
        super.initializeMaker();
        CamCapability camCapability = mCamDevice.getCamCapability();
        // Runs after the parent's initialization and builds the guide node from the preview
        // callback size, the lens facing, the sensor orientation and the context.
        IntelligentGuideNodeBase.IntelligentGuideInitParam initParam = new IntelligentGuideNodeBase.IntelligentGuideInitParam();
        initParam.previewSize = mMainPreviewCbSize;
        initParam.lensFacing = camCapability.getLensFacing();
        initParam.sensorOrientation = camCapability.getSensorOrientation();
        initParam.context = mContext;
        // The node reports its events through mIntelligentGuideNodeCallback.
        mIntelligentGuideNode = NodeFactory.create(IntelligentGuideNodeBase.class, initParam, mIntelligentGuideNodeCallback);
    }

    @Override
    protected void releaseMaker() {
        super.releaseMaker();
        // The node may be null when initializeMaker never ran; setting it to null afterwards makes
        // a second release do nothing.
        Optional.ofNullable(mIntelligentGuideNode).ifPresent(node -> node.release());
        mIntelligentGuideNode = null;
        mBasketCollectorMap.clear();
    }

    @Override
    protected void prepareFirstPicCbConfig(CamCapability camCapability, DeviceConfiguration deviceConfiguration) {
        super.prepareFirstPicCbConfig(camCapability, deviceConfiguration);
        // The RAW stream choice is made right after the parent's first picture callback
        // configuration.
        prepareRawPicCbConfig(camCapability, deviceConfiguration);
    }

    /**
     * Makers that capture RAW pictures choose their raw streams here (see setRawPicCbConfig).
     */
    protected void prepareRawPicCbConfig(CamCapability camCapability, DeviceConfiguration deviceConfiguration) {
    }

    /**
     * Uses the raw stream configurations in order for the first, second and third raw picture
     * streams; a stream without a configuration stays off.
     */
    protected void setRawPicCbConfig(CamCapability camCapability, List<CamCapabilityContainer.RawStreamConfig> rawStreamConfigs) {
        // Three slots, one per raw stream; a slot without a configuration stays null.
        PicCbImgSizeConfig[] configs = new PicCbImgSizeConfig[3];
        // Example: two configurations fill slots 0 and 1 and leave slot 2 null; configurations
        // past the third are ignored, and a null list leaves all three null.
        for (int i = 0; i < configs.length && rawStreamConfigs != null && i < rawStreamConfigs.size(); i++) {
            CamCapabilityContainer.RawStreamConfig rawStreamConfig = rawStreamConfigs.get(i);
            configs[i] = new PicCbImgSizeConfig(rawStreamConfig.getSize(), String.valueOf(rawStreamConfig.getDeviceId()));
        }
        mFirstRawPicCbImgSizeConfig = configs[0];
        mSecondRawPicCbImgSizeConfig = configs[1];
        mThirdRawPicCbImgSizeConfig = configs[2];
        // Format 0 marks a raw stream without a configuration as off.
        mFirstRawPicCbImageFormat = configs[0] != null ? ImageFormat.RAW_SENSOR : 0;
        mSecondRawPicCbImageFormat = configs[1] != null ? ImageFormat.RAW_SENSOR : 0;
        mThirdRawPicCbImageFormat = configs[2] != null ? ImageFormat.RAW_SENSOR : 0;
    }

    protected void sendPictureData(CLog.Tag tag, MakerInterface.PictureCallback pictureCallback,
                                   ImageBuffer pictureData, ExtraBundle extraBundle) {
        // A null bundle is replaced with a fresh one, so the callback always gets a bundle.
        CallbackHelper.PictureCallbackHelper.onPictureTaken(tag, pictureCallback, pictureData,
                extraBundle == null ? ExtraBundle.obtain() : extraBundle, mCamDevice);
    }

    protected void checkDynamicShotInfoForProcessingPicture(DynamicShotInfo dynamicShotInfo) {
        ConditionChecker.checkNotNull(dynamicShotInfo, "dynamicShotInfo");
        // A shot condition whose processing mode is 0 is refused, so only conditions with a
        // processing mode start a sequence.
        if (PublicMetadata.getDsMode(dynamicShotInfo.getDsCondition()) == 0) {
            throw new IllegalArgumentException("dynamicShotInfo has no processing mode - " + dynamicShotInfo);
        }
    }

    /**
     * @throws InvalidOperationException the post processor is not bound (bindMakerService)
     */
    protected void checkPostProcessorState() {
        // Checked before the post-process callback is set and before any capture starts.
        if (!PictureProcessorManager.getInstance().isPPPInitialized()) {
            throw new InvalidOperationException("post processor is not initialized - call bindMakerService first");
        }
    }

    protected int startBurstPictureRepeatingInternal(CamDeviceRequestOptions requestOptions) throws CamAccessException {
        // A device failure becomes an unchecked InvalidOperationException, while
        // CamAccessException passes through as it is.
        try {
            return mCamDevice.startBurstPictureRepeating(requestOptions);
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("startBurstPictureRepeating fail", e);
        }
    }

    protected int stopBurstPictureRepeatingInternal() throws CamAccessException {
        // Same wrapping as startBurstPictureRepeatingInternal.
        try {
            return mCamDevice.stopBurstPictureRepeating();
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("stopBurstPictureRepeating fail", e);
        }
    }

    /**
     * Puts what every request of the sequence needs to know into it, before its first capture.
     */
    protected void initializeSequence(ProcessRequest.Sequence sequence) {
        sequence.set(ExtraBundle.INFO_CAMCAPABILITY, mCamDevice.getCamCapability());
    }

    @Override
    public synchronized void takeProcessingPicture(DynamicShotInfo dynamicShotInfo) throws CamAccessException {
        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);
        checkDynamicShotInfoForProcessingPicture(dynamicShotInfo);
        // No result file is passed here; takePostProcessingPicture passes one.
        takeSequencePicture(dynamicShotInfo, null);
    }

    @Override
    public synchronized void takePostProcessingPicture(DynamicShotInfo dynamicShotInfo, File resultFile) throws CamAccessException {
        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);
        checkDynamicShotInfoForProcessingPicture(dynamicShotInfo);
        ConditionChecker.checkNotNull(resultFile, "resultFile");
        checkPostProcessorState();
        // Registered before the capture starts, so processor events of this sequence reach
        // mPostProcessCallback.
        PictureProcessorManager.getInstance().setPostProcessCallback(mPostProcessCallback);
        takeSequencePicture(dynamicShotInfo, resultFile);
    }

    /**
     * Captures the main pictures of the dynamic shot as one multi-picture request; a post-process
     * sequence also takes the compressed draft picture and its thumbnail with the first capture.
     */
    private void takeSequencePicture(DynamicShotInfo dynamicShotInfo, File postModeFile) throws CamAccessException {
        synchronized (mCurrentPictureProcessLock) {
            // A new sequence is refused while the current one is still valid; both public callers
            // are synchronized, so two takes cannot pass this check at once.
            if (mCurrentPictureProcessSequence != null && !mCurrentPictureProcessSequence.isInvalid()) {
                throw new InvalidOperationException("previous sequence is not finished");
            }
        }
        // The result size comes from the first compressed picture configuration and is null when
        // none is set.
        Size resultSize = mFirstCompPicCbImgSizeConfig != null ? mFirstCompPicCbImgSizeConfig.getSize() : null;
        ProcessRequest.Sequence<ImageBuffer> sequence = new ProcessRequestImpl.Sequence<>(mPictureEncodeFormat,
                resultSize, postModeFile, dynamicShotInfo, mMakerPrivateKeys, false);
        initializeSequence(sequence);

        int dsCondition = dynamicShotInfo.getDsCondition();
        // At least one main picture: a condition that reports 0 main pictures still captures one.
        int dsMainCount = Math.max(PublicMetadata.getDsPicMainCount(dsCondition), 1);
        boolean postProcess = sequence.getProcessType() == ProcessRequest.ProcessType.POST_PROCESS;

        CamDeviceRequestOptions.Builder builder = CamDeviceRequestOptions.createRequestOptions();
        if (mCamDevice.getCamCapability().getSamsungFeatureDynamicShotInfoAvailable()) {
            builder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_HINT, dsCondition);
            builder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_EXTRA_INFO, dynamicShotInfo.getDsExtraInfo());
        }
        builder.put(CaptureRequest.CONTROL_CAPTURE_INTENT, CaptureRequest.CONTROL_CAPTURE_INTENT_STILL_CAPTURE);
        List<CamDeviceRequestOptions> requestOptions = new ArrayList<>();
        for (int i = 0; i < dsMainCount; i++) {
            // Stream options are set again on each pass because clearStreamOption runs after each
            // build.
            builder.setPreview(true);
            builder.setPicture(CamDeviceRequestOptions.PictureRequestType.FIRST_UN_COMP, true);
            // Example: a post-process shot with 3 main pictures gives request 0 preview,
            // uncompressed, compressed and thumbnail (when a thumbnail size is set), and requests
            // 1 and 2 only preview and uncompressed.
            if (i == 0 && postProcess) {
                builder.setPicture(CamDeviceRequestOptions.PictureRequestType.FIRST_COMP, true);
                builder.setThumbnail(mThumbnailCbImageSize != null);
            }
            requestOptions.add(builder.build());
            builder.clearStreamOption();
        }

        try {
            synchronized (mCurrentPictureProcessLock) {
                // Capture and assignment happen under the lock, so a picture that arrives early
                // waits in getCurrentSequence until both the id and the Sequence are set.
                mIsIPPCapturing = !postProcess;
                mCurrentPictureSequenceId = mCamDevice.takeMultiPicture(requestOptions);
                mCurrentPictureProcessSequence = sequence;
            }
        } catch (CamDeviceException e) {
            // On failure only the capture flag is reset; the previous id and Sequence stay as they
            // were.
            mIsIPPCapturing = false;
            throw new InvalidOperationException("takeProcessingPicture fail", e);
        }
    }

    /**
     * The pictures one sequence collects before processing: count pictures of the main format,
     * and per request index further items of other formats (for example depth or raw).
     */
    protected static class BasketCollector {
        private final int mFormat;
        private final int mCount;
        /**
         * For each request index, a list of {format, count} pairs; the list is created on first
         * use of that index.
         */
        private final Map<Integer, List<int[]>> mItemListMap = new ConcurrentHashMap<>();

        public BasketCollector(int format, int count) {
            mFormat = format;
            mCount = count;
        }

        /**
         * Returns this so calls can be chained, for example new BasketCollector(format,
         * 3).addItemList(0, otherFormat, 1).addItemList(1, otherFormat, 1).
         */
        public BasketCollector addItemList(int index, int format, int count) {
            mItemListMap.computeIfAbsent(index, key -> new ArrayList<>()).add(new int[]{format, count});
            return this;
        }

        @Override
        public String toString() {
            // The items figure counts request indices, not the pairs listed under them.
            return String.format(Locale.UK, "BasketCollector(format 0x%X, count %d, items %d)",
                    mFormat, mCount, mItemListMap.size());
        }
    }
}
