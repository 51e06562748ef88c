/*
 * Finds a food region around a seed point from preview and preview-depth frames taken once
 * autofocus settles. Setting the seed point starts a DETECT_AF sequence, and while it runs the AF
 * detector watches preview capture results. A focused AF result ends DETECT_AF and starts
 * GET_DATA, which carries that result. The first preview frame and the first depth frame stamped
 * at or after its timestamp are then fed to the depth food node, which reports regions through the
 * node callback. An unfocused result reports the node's default region instead, and still capture
 * is a separate FIRST_COMP picture request.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.PointF;
import android.hardware.camera2.CaptureResult;
import android.media.Image;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.CamDeviceRequestOptions;
import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.MakerPrivateKey;
import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.callbackutil.CallbackHelper;
import com.samsung.android.camera.core2.container.DynamicShotInfo;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureRequest;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.node.NodeChain;
import com.samsung.android.camera.core2.node.NodeFactory;
import com.samsung.android.camera.core2.node.food.FoodNodeBase;
import com.samsung.android.camera.core2.node.food.depthFood.DepthFoodNodeBase;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.NativeUtils;
import com.samsung.android.camera.core2.util.Sequencer;

import java.util.HashMap;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

/**
 * Photo maker that finds the food region around a user-selected seed point, using preview and preview depth
 */
class DepthFoodPhotoMaker extends PhotoMakerBase {

    /**
     * Shared by the maker's own logs and by the nested AF detector.
     */
    private static final CLog.Tag DEPTH_FOOD_PHOTO_TAG = new CLog.Tag(DepthFoodPhotoMaker.class.getSimpleName());

    /** Detects AF by using Capture result */
    private final AfDetector mAfDetector = new AfDetector();

    /** For food result provided timing control */
    private final Sequencer mFoodResultRegionSequencer =
            new Sequencer("FoodResultRegionSequencer",
                          "DETECT_AF",
                          "GET_DATA");

    /** Depth food node */
    private DepthFoodNodeBase mDepthFoodNode;

    /** Preview node chain */
    private NodeChain<Image, Image> mPreviewNodeChain;

    /**
     * Given to the node factory in initializeMaker, so regions come from the depth food node and
     * go to the maker's food event callback.
     */
    private final FoodNodeBase.NodeCallback mDepthFoodCallback = new FoodNodeBase.NodeCallback() {
        @Override
        public void onFoodResultRegion(int[] regions) {
            // Reads the device once, so the null check and the call use the same reference even if
            // the field changes; with no device or no registered food callback, the region is
            // dropped.
            CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                Optional.ofNullable(mMakerCallbackManager.getFoodEventCallback())
                        .ifPresent(callback ->
                                callback.onFoodResultRegion(regions, camDevice)
                        );
            }
        }
    };

    /**
     * Formats and callbacks are assigned after super(), so they replace anything the base
     * constructor set.
     */
    public DepthFoodPhotoMaker(@NonNull Handler cb, @Nullable Context context) {
        super(cb, context);

        mMainPreviewCbImageFormat = ImageFormat.YUV_420_888;
        mFirstCompPicCbImageFormat = ImageFormat.JPEG;
        mPreviewDepthCbImageFormat = 32;
        mThumbnailCbImageFormat = ImageFormat.YUV_420_888;

        // Handles the preview side of GET_DATA, running at most one matching frame through the
        // node chain, while every frame that gets the lock still goes to the app's preview
        // callback.
        mCamDeviceMainPreviewCallback = (image, errorCode) -> {
            // When the lock is not taken, the frame is neither processed nor forwarded.
            if (mPreviewProcessLock.lockIfFlagEnabled()) {
                try {
                    if (mFoodResultRegionSequencer.isValidSequence("GET_DATA", "GET_PREVIEW")) {
                        AfDetector.AfResult result = (AfDetector.AfResult)mFoodResultRegionSequencer
                                .getSequenceData("GET_DATA");

                        // Skips frames older than the focused AF result: with an AF timestamp of
                        // 1000, a frame at 990 is passed over and one at 1010 is processed.
                        if (result != null && image.getTimestamp() >= result.timeStamp) {
                            mPreviewNodeChain.process(image);

                            try {
                                // Ends the preview condition right after processing, so later
                                // frames in the same GET_DATA are not processed again.
                                mFoodResultRegionSequencer.endSequence("GET_DATA", "GET_PREVIEW");
                            } catch (IllegalArgumentException | InvalidOperationException e) {
                                CLog.w(DEPTH_FOOD_PHOTO_TAG, "onPreviewFrame - " + e);
                            }
                        }
                    }

                    CallbackHelper.PreviewCallbackHelper.onPreviewFrame(DEPTH_FOOD_PHOTO_TAG, mMainPreviewCallback, image, mCamDevice);
                } finally {
                    mPreviewProcessLock.unlock();
                }
            }
        };

        // Handles the depth side of GET_DATA: the matching depth frame is only placed on the
        // node's depth input port and is not forwarded anywhere.
        mCamDevicePreviewDepthCallback = (image, errorCode) -> {
            if (mPreviewDepthProcessLock.lockIfFlagEnabled()) {
                try {
                    if (mFoodResultRegionSequencer.isValidSequence("GET_DATA", "GET_PREVIEW_DEPTH")) {
                        AfDetector.AfResult result = (AfDetector.AfResult)mFoodResultRegionSequencer
                                .getSequenceData("GET_DATA");

                        // Uses the same rule as the preview side, so preview and depth both come
                        // from at or after the same focused moment.
                        if (result != null && image.getTimestamp() >= result.timeStamp) {
                            // Wraps the image's direct buffer instead of copying it, together with
                            // the image's size and format details.
                            Node.set(mDepthFoodNode.INPUTPORT_DEPTHMAP,
                                    ImageBuffer.wrap(
                                            NativeUtils.getDirectBufferfromImage(image),
                                            new ImageInfo(image, null)));

                            try {
                                mFoodResultRegionSequencer.endSequence("GET_DATA", "GET_PREVIEW_DEPTH");
                            } catch (IllegalArgumentException | InvalidOperationException e) {
                                CLog.w(DEPTH_FOOD_PHOTO_TAG, "onPreviewDepth - " + e);
                            }
                        }
                    }
                } finally {
                    mPreviewDepthProcessLock.unlock();
                }
            }
        };

        // Registers the preview and depth conditions under GET_DATA, and each callback above ends
        // its own condition.
        mFoodResultRegionSequencer.addCondition("GET_DATA", "GET_PREVIEW", "GET_PREVIEW_DEPTH");
        // Ties AF detection to the DETECT_AF sequence, so capture results are checked only while
        // it runs; both enabling and disabling also clear any earlier AF result.
        mFoodResultRegionSequencer.setSequenceCallback(new Sequencer.SequenceCallback() {
            @Override
            public void onSequenceStarted(String sequenceId) {
                switch (sequenceId) {
                case "DETECT_AF":
                    mAfDetector.enableDetection(true);
                    break;
                }
            }

            @Override
            public void onSequenceComplete(String sequenceId) {
                switch (sequenceId) {
                case "DETECT_AF":
                    mAfDetector.enableDetection(false);
                    break;
                }
            }
        });
    }

    @Override
    public synchronized void takePicture(@NonNull DynamicShotInfo dsInfo) throws CamAccessException {
        CLog.i(DEPTH_FOOD_PHOTO_TAG, "takePicture - dynamicShotInfo %s runningPhysicalId %s DFovStreamType %s",
                dsInfo, mRunningPhysicalId, mDFovStreamType);

        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);

        CamCapability capability = mCamDevice.getCamCapability();

        // Uses the running physical camera id if set, otherwise the logical camera id, and a
        // non-numeric id makes parseInt throw NumberFormatException.
        mCapturePhysicalId = Integer.parseInt(Optional
                .ofNullable(mRunningPhysicalId)
                .orElse(capability.getCameraId()));

        CamDeviceRequestOptions.Builder optionsBuilder = CamDeviceRequestOptions.createRequestOptions();
        // Dynamic-shot keys, the capture physical id and the preview-target choice are added only
        // when the capability reports dynamic-shot support.
        if (capability.getSamsungFeatureDynamicShotInfoAvailable()) {
            optionsBuilder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_HINT, dsInfo.getDsCondition());
            optionsBuilder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_EXTRA_INFO, dsInfo.getDsExtraInfo());
            if (capability.getSamsungFeatureDynamicShotDeviceInfoAvailable()) {
                optionsBuilder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_DEVICE_INFO, dsInfo.getDsDeviceInfo());
            }

            optionsBuilder.put(SemCaptureRequest.CONTROL_CAPTURE_PHYSICAL_ID, mCapturePhysicalId);

            optionsBuilder.setPreview(PublicMetadata.getDsExtraInfoNeedPreviewTarget(dsInfo.getDsExtraInfo()));
        }

        optionsBuilder.setPicture(CamDeviceRequestOptions.PictureRequestType.FIRST_COMP, true);
        // Thumbnail and picture-depth outputs are requested only when their callback sizes are
        // configured.
        optionsBuilder.setThumbnail(mThumbnailCbImageSize != null);
        optionsBuilder.setPicDepth(mPictureDepthCbImageSize != null);

        try {
            mCamDevice.takePicture(optionsBuilder.build());
        } catch (CamDeviceException e) {
            // Device failures come back to callers as InvalidOperationException, with the original
            // as the cause.
            throw new InvalidOperationException("takePicture fail", e);
        }
    }

    @Override
    protected void onPreviewResult(@NonNull CaptureResult result,
                                   @NonNull CamCapability capability) {
        // Since checkAfState is true only on the result that first records an AF result, this
        // branch runs at most once per DETECT_AF.
        if (mFoodResultRegionSequencer.isValidSequence("DETECT_AF") &&
                mAfDetector.checkAfState(result)) {
            AfDetector.AfResult afResult = mAfDetector.getAfResult();

            if (afResult != null) {
                switch (afResult.afState) {
                // Both focused states move on to collecting frames, and the AF result's timestamp
                // becomes the lower bound used by the frame callbacks.
                case CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED:
                case CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED:
                    // Focused: wait for preview and depth frames of this AF result
                    try {
                        mFoodResultRegionSequencer.endSequence("DETECT_AF");
                        mFoodResultRegionSequencer.startSequence("GET_DATA", afResult);
                    } catch (IllegalArgumentException | InvalidOperationException e) {
                        CLog.w(DEPTH_FOOD_PHOTO_TAG, "onPreviewResult - " + e);
                    }
                    break;
                // Any other settled state, such as NOT_FOCUSED_LOCKED or INACTIVE, means no depth
                // search runs.
                default:
                    // Not focused: report the default region instead
                    DepthFoodNodeBase depthFoodNode = mDepthFoodNode;
                    MakerInterface.FoodEventCallback foodCallback = mMakerCallbackManager.getFoodEventCallback();

                    if (depthFoodNode != null && foodCallback != null) {
                        int[] regions = depthFoodNode.getDefaultFoodResultRegion();
                        if (regions != null) {
                            foodCallback.onFoodResultRegion(regions, mCamDevice);
                        }
                    }

                    // Clears all sequences, so no frames are collected until a new seed point
                    // starts DETECT_AF again.
                    mFoodResultRegionSequencer.clearSequence();
                    break;
                }
            }
        }
    }

    @Nullable
    @Override
    protected HashMap<MakerPrivateKey<?>, Callable<Object>> getPrivateSettingExecutionMapToGet() {
        if (mPrivateSettingExecutionMapToGet == null) {
            mPrivateSettingExecutionMapToGet = super.getPrivateSettingExecutionMapToGet();

            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.FOOD_SHOT_FOCUS_POSITION, () -> mDepthFoodNode.getSeedPoint());
        }

        return mPrivateSettingExecutionMapToGet;
    }

    @Nullable
    @Override
    protected HashMap<MakerPrivateKey<?>, Consumer<Object>> getPrivateSettingExecutionMapToSet() {
        if (mPrivateSettingExecutionMapToSet == null) {
            mPrivateSettingExecutionMapToSet = super.getPrivateSettingExecutionMapToSet();

            // The value must be a PointF, or the cast throws ClassCastException.
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.FOOD_SHOT_FOCUS_POSITION, position -> setSeedPoint((PointF) position));
        }

        return mPrivateSettingExecutionMapToSet;
    }


    /**
     * Restarts the whole search for a new seed.
     */
    private void setSeedPoint(PointF point) {
        CLog.v(DEPTH_FOOD_PHOTO_TAG, "setSeedPoint - %s", point);

        mDepthFoodNode.setSeedPoint(point);

        try {
            // Clears first so that a pending GET_DATA from an earlier seed, with its older AF
            // result, cannot feed frames to the new search.
            mFoodResultRegionSequencer.clearSequence();
            mFoodResultRegionSequencer.startSequence("DETECT_AF");
        } catch (IllegalArgumentException | InvalidOperationException e) {
            CLog.e(DEPTH_FOOD_PHOTO_TAG, "setSeedPoint fail - " + e);
        }
    }

    @Override
    protected void initializeMaker() {
        CLog.i(DEPTH_FOOD_PHOTO_TAG, "initializeMaker E");

        // Both frame locks are held while the node and chain are replaced, so callbacks never see
        // a half-built pipeline; they are taken and released in the same order here and in
        // releaseMaker.
        mPreviewProcessLock.lock();
        mPreviewDepthProcessLock.lock();

        try {
            mDepthFoodNode = NodeFactory.create(DepthFoodNodeBase.class,
                    mMainPreviewCbSize, mPreviewDepthCbImageSize, mDepthFoodCallback);

            mDepthFoodNode.initialize(true);

            NodeChain.Key<Image, Image> inputKey = new NodeChain.Key<Image, Image>(1, Node.PORT_TYPE_PREVIEW){};
            mPreviewNodeChain = new NodeChain<>(inputKey);
            mPreviewNodeChain.addNode(mDepthFoodNode, DepthFoodNodeBase.class, Node.PORT_TYPE_PREVIEW);
        } finally {
            mPreviewDepthProcessLock.unlock();
            mPreviewProcessLock.unlock();
        }

        // Enables the food-maker and preview-depth repeating keys after setup, once the node that
        // consumes these frames exists.
        mRepeatingModeManager.enableRepeatingKey(PhotoMakerRepeatingModeManager.REPEATING_KEY_FOOD_MAKER, true);
        mRepeatingModeManager.enableRepeatingKey(PhotoMakerRepeatingModeManager.REPEATING_KEY_PREVIEW_DEPTH, true);

        CLog.i(DEPTH_FOOD_PHOTO_TAG, "initializeMaker X");
    }

    @Override
    protected void releaseMaker() {
        CLog.i(DEPTH_FOOD_PHOTO_TAG, "releaseMaker");

        mPreviewProcessLock.lock();
        mPreviewDepthProcessLock.lock();

        try {
            // Clears the sequences first, so no GET_DATA is left waiting on frames for a node that
            // is being released.
            mFoodResultRegionSequencer.clearSequence();

            if (mPreviewNodeChain != null) {
                mPreviewNodeChain.release();
                mPreviewNodeChain = null;
            }

            // Drops the node reference only after the chain holding it has been released.
            mDepthFoodNode = null;
        } finally {
            mPreviewDepthProcessLock.unlock();
            mPreviewProcessLock.unlock();
        }
    }

    @Override
    protected CLog.Tag getMakerTag() {
        return DEPTH_FOOD_PHOTO_TAG;
    }

    @Override
    protected int getMakerIndex() {
        return MAKER_INDEX_FOOD;
    }

    /**
     * Records the first settled AF state after an AF trigger, and only while detection is enabled.
     */
    private static class AfDetector {

        private boolean mDetectionStarted;
        private boolean mAfTriggered;

        private AfResult mAfResult;

        /**
         * For example, with detection on, a result with AF_TRIGGER_START latches the trigger,
         * results in ACTIVE_SCAN are ignored, and a later FOCUSED_LOCKED result at timestamp 5000
         * is stored and returns true; later calls return false until detection is reset.
         */
        private synchronized boolean checkAfState(CaptureResult result) {
            boolean afResultAvailable = false;
            if (mDetectionStarted) {
                if (!mAfTriggered) {
                    // Once set, the trigger flag stays true until enableDetection resets it, so
                    // the trigger only has to appear in one result.
                    mAfTriggered = Objects.equals(
                            SemCaptureResult.get(result, CaptureResult.CONTROL_AF_TRIGGER),
                            CaptureResult.CONTROL_AF_TRIGGER_START);
                }

                if (mAfTriggered) {
                    if (mAfResult == null) {
                        Integer state = SemCaptureResult.get(result, CaptureResult.CONTROL_AF_STATE);
                        Long timeStamp = SemCaptureResult.get(result, CaptureResult.SENSOR_TIMESTAMP);

                        // Only the two scanning states are skipped, so any other non-null state
                        // counts as settled, whether focused or not.
                        if (state != null && timeStamp != null &&
                                !Objects.equals(state, CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN) &&
                                !Objects.equals(state, CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN)) {
                            mAfResult = new AfResult(state, timeStamp);
                            afResultAvailable = true;

                            CLog.i(DEPTH_FOOD_PHOTO_TAG, "AF Result Detected - state %d, timeStamp %d",
                                    mAfResult.afState, mAfResult.timeStamp);
                        }
                    }
                }
            }

            return afResultAvailable;
        }

        /**
         * Resets the trigger and the stored result whether enabling or disabling, so each
         * detection starts fresh.
         */
        private synchronized void enableDetection(boolean enable) {
            mAfTriggered = false;
            mAfResult = null;
            mDetectionStarted = enable;
        }

        synchronized AfResult getAfResult() {
            return mAfResult;
        }

        /**
         * Holds the AF state and sensor timestamp of the result that ended detection.
         */
        private static class AfResult {
            private int afState;
            private long timeStamp;

            private AfResult(int afState, long timeStamp) {
                this.afState = afState;
                this.timeStamp = timeStamp;
            }
        }
    }
}
