/*
 * Runs a food-shot photo maker. Setting a focus position through the private setting key restarts
 * a two-stage sequencer: in DETECT_AF, preview results are watched for autofocus to settle after
 * an AF trigger; in GET_DATA, the first preview frame at or after that moment is fed to a
 * background saliency node, whose region result goes to the food event callback. The sequencer's
 * start and complete callbacks switch the AfDetector on and off, so detection only runs while
 * DETECT_AF is active. The preview lock keeps frame processing from overlapping initializeMaker
 * and releaseMaker. takePicture sends a first-composite JPEG request.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.PointF;
import android.hardware.camera2.CaptureResult;
import android.os.Handler;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.CamDeviceRequestOptions;
import com.samsung.android.camera.core2.ExtraBundle;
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
import com.samsung.android.camera.core2.node.food.saliencyFood.SaliencyFoodNodeBase;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.Sequencer;

import java.util.HashMap;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

class SaliencyFoodPhotoMaker extends PhotoMakerBase {
    private static final CLog.Tag SALIENCY_FOOD_PHOTO_TAG = new CLog.Tag(SaliencyFoodPhotoMaker.class.getSimpleName());

    /**
     * Created in initializeMaker and nulled in releaseMaker; the field is read by the
     * private-setting lambdas and onPreviewResult.
     */
    private SaliencyFoodNodeBase mSaliencyFoodNode;
    /**
     * Runs the one-node background chain on a preview frame. It is only used while GET_DATA is
     * active, and releaseMaker clears the sequence before releasing it.
     */
    private MakerUtils.BackgroundNodeChainExecutor mSaliencyFoodBgNodeChainExecutor;
    private final AfDetector mAfDetector = new AfDetector();
    /**
     * Shared between the result path (onPreviewResult) and the preview path. DETECT_AF's data is
     * handed on as GET_DATA's data: the AF result with its sensor timestamp.
     */
    private final Sequencer mFoodResultRegionSequencer =
            new Sequencer("FoodResultRegionSequencer", "DETECT_AF", "GET_DATA");

    /**
     * Latches the first settled AF state seen after an AF trigger start. Its methods are
     * synchronized because enableDetection runs from sequencer callbacks while checkAfState runs
     * on capture results.
     */
    private static class AfDetector {
        public static class AfResult {
            public int afState;
            public long timeStamp;

            public AfResult(int afState, long timeStamp) {
                this.afState = afState;
                this.timeStamp = timeStamp;
            }
        }

        private boolean mDetectionStarted;
        private boolean mAfTriggered;
        private AfResult mAfResult;

        /**
         * Returns true only on the call that first records a result, so each detection round
         * reports at most once; later calls return false until enableDetection resets the state.
         */
        private synchronized boolean checkAfState(CaptureResult result) {
            if (!mDetectionStarted) return false;

            // The trigger flag latches, so later results without the trigger still count. The same
            // result that carries the trigger is also evaluated for its AF state below.
            if (!mAfTriggered) {
                mAfTriggered = Objects.equals(
                        SemCaptureResult.get(result, CaptureResult.CONTROL_AF_TRIGGER),
                        CaptureResult.CONTROL_AF_TRIGGER_START);
            }

            if (mAfTriggered && mAfResult == null) {
                Integer afState = SemCaptureResult.get(result, CaptureResult.CONTROL_AF_STATE);
                Long timeStamp = SemCaptureResult.get(result, CaptureResult.SENSOR_TIMESTAMP);

                if (afState != null && timeStamp != null) {
                    // Any state other than ACTIVE_SCAN or PASSIVE_SCAN ends the wait, including
                    // unfocused ones. For example, trigger START with ACTIVE_SCAN waits, then
                    // FOCUSED_LOCKED at timestamp 1000 is stored and returns true.
                    if (!Objects.equals(afState, CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN)
                            && !Objects.equals(afState, CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN)) {
                        mAfResult = new AfResult(afState, timeStamp);
                        CLog.i(SALIENCY_FOOD_PHOTO_TAG, "AF Result Detected - state %d, timeStamp %d",
                                mAfResult.afState, mAfResult.timeStamp);
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Resets the trigger and the result on both enable and disable, so a new round never
         * reuses an earlier AF result.
         */
        public synchronized void enableDetection(boolean enable) {
            mAfTriggered = false;
            mAfResult = null;
            mDetectionStarted = enable;
        }

        synchronized AfResult getAfResult() {
            return mAfResult;
        }
    }

    /**
     * Forwards the saliency node's region to the food event callback. mCamDevice is copied to a
     * local so the null check and the call see the same device.
     */
    private final FoodNodeBase.NodeCallback mSaliencyFoodCallback = new FoodNodeBase.NodeCallback() {
        @Override
        public void onFoodResultRegion(int[] foodResultRegion) {
            CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                Optional.ofNullable(mMakerCallbackManager.getFoodEventCallback())
                        .ifPresent(callback -> callback.onFoodResultRegion(foodResultRegion, camDevice)
                        );
            }
        }
    };

    public SaliencyFoodPhotoMaker(Handler handler, Context context) {
        super(handler, context);
        // YUV preview frames are what the saliency chain consumes. The captured picture itself is
        // JPEG.
        mMainPreviewCbImageFormat = ImageFormat.YUV_420_888;
        mFirstCompPicCbImageFormat = ImageFormat.JPEG;
        mThumbnailCbImageFormat = ImageFormat.YUV_420_888;

        mCamDeviceMainPreviewCallback = (image, usedCamCapability) -> {
            // If the lock is not taken, the whole frame is dropped, including the forward to the
            // main preview callback.
            if (!mPreviewProcessLock.lockIfFlagEnabled()) return;
            try {
                if (mFoodResultRegionSequencer.isValidSequence("GET_DATA")) {
                    AfDetector.AfResult afResult = (AfDetector.AfResult)
                            mFoodResultRegionSequencer.getSequenceData("GET_DATA");
                    // Only frames captured at or after the AF result's sensor timestamp are
                    // analysed. With an AF result at 5000, a frame at 4990 is skipped and GET_DATA
                    // stays open, while a frame at 5000 is processed and GET_DATA ends, so one
                    // frame is analysed per round.
                    if (afResult != null && image.getTimestamp() >= afResult.timeStamp) {
                        mSaliencyFoodBgNodeChainExecutor.execute(image, new ExtraBundle());

                        try {
                            mFoodResultRegionSequencer.endSequence("GET_DATA");
                        } catch (IllegalArgumentException | InvalidOperationException e) {
                            CLog.w(SALIENCY_FOOD_PHOTO_TAG, "onPreviewFrame - " + e);
                        }
                    }
                }

                // Every frame that got past the lock is passed on to the client's main preview
                // callback, whether or not it was analysed.
                CallbackHelper.PreviewCallbackHelper.onPreviewFrame(
                        SALIENCY_FOOD_PHOTO_TAG,
                        mMainPreviewCallback,
                        image,
                        mCamDevice
                );
            } finally {
                mPreviewProcessLock.unlock();
            }
        };

        // Starting DETECT_AF turns AF detection on and completing it turns detection off. GET_DATA
        // needs no detector action.
        mFoodResultRegionSequencer.setSequenceCallback(new Sequencer.SequenceCallback() {
            @Override
            public void onSequenceComplete(String dequeuedRequestType) {
                switch (dequeuedRequestType) {
                    case "DETECT_AF":
                        mAfDetector.enableDetection(false);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onSequenceStarted(String enqueuedRequestType) {
                switch (enqueuedRequestType) {
                    case "DETECT_AF":
                        mAfDetector.enableDetection(true);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Throws if the session is not connected. The physical id comes from the running physical
     * camera, falling back to the device's camera id, and parseInt fails on a non-numeric id.
     */
    @Override
    public synchronized void takePicture(DynamicShotInfo dynamicShotInfo) throws CamAccessException {
        CLog.i(SALIENCY_FOOD_PHOTO_TAG, "takePicture - dynamicShotInfo %s runningPhysicalId %s DFovStreamType %s",
                dynamicShotInfo, mRunningPhysicalId, mDFovStreamType);
        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);

        CamCapability usedCamCapability = mCamDevice.getCamCapability();
        mCapturePhysicalId = Integer.parseInt(Optional.ofNullable(mRunningPhysicalId)
                .orElse(usedCamCapability.getCameraId()));

        CamDeviceRequestOptions.Builder builder = CamDeviceRequestOptions.createRequestOptions();

        // Dynamic-shot keys are only sent when the capability advertises them; device info needs a
        // second capability flag, and the preview target comes from the extra info.
        if (usedCamCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
            builder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_HINT,
                    dynamicShotInfo.getDsCondition());
            builder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_EXTRA_INFO,
                    dynamicShotInfo.getDsExtraInfo());

            if (usedCamCapability.getSamsungFeatureDynamicShotDeviceInfoAvailable()) {
                builder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_DEVICE_INFO,
                        dynamicShotInfo.getDsDeviceInfo());
            }

            builder.put(SemCaptureRequest.CONTROL_CAPTURE_PHYSICAL_ID,
                    mCapturePhysicalId);

            builder.setPreview(PublicMetadata.getDsExtraInfoNeedPreviewTarget(
                    dynamicShotInfo.getDsExtraInfo())
            );
        }

        builder.setPicture(CamDeviceRequestOptions.PictureRequestType.FIRST_COMP, true);

        // Device failures are rethrown as InvalidOperationException with the original cause
        // attached.
        try {
            mCamDevice.takePicture(builder.build());
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("takePicture fail", e);
        }
    }

    @Override
    protected void onPreviewResult(CaptureResult result, CamCapability usedCamCapability) {
        // checkAfState is only consulted while DETECT_AF is active, and it returns true once per
        // round.
        if (mFoodResultRegionSequencer.isValidSequence("DETECT_AF") && mAfDetector.checkAfState(result)) {
            AfDetector.AfResult afResult = mAfDetector.getAfResult();
            if (afResult != null) {
                // A focused state moves the round on to GET_DATA, carrying the AF result for the
                // preview timestamp check. Sequencer errors are only logged, which leaves the
                // round wherever it stopped.
                if (afResult.afState == CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED
                        || afResult.afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED) {
                    try {
                        mFoodResultRegionSequencer.endSequence("DETECT_AF");
                        mFoodResultRegionSequencer.startSequence("GET_DATA", afResult);
                    } catch (IllegalArgumentException | InvalidOperationException e) {
                        CLog.w(SALIENCY_FOOD_PHOTO_TAG, "onPreviewResult - " + e);
                    }
                } else {
                    // An unfocused settle skips frame analysis: the node's default region is
                    // reported if both the node and the callback exist and the region is non-null.
                    // The sequence is cleared either way.
                    SaliencyFoodNodeBase saliencyFoodNode = mSaliencyFoodNode;
                    MakerInterface.FoodEventCallback foodEventCallback = mMakerCallbackManager.getFoodEventCallback();
                    if (saliencyFoodNode != null && foodEventCallback != null) {
                        int[] foodResultRegion = saliencyFoodNode.getDefaultFoodResultRegion();
                        if (foodResultRegion != null) {
                            foodEventCallback.onFoodResultRegion(foodResultRegion, mCamDevice);
                        }
                    }
                    mFoodResultRegionSequencer.clearSequence();
                }
            }
        }
    }

    /**
     * Built once, from the base map plus the focus-position getter; that getter reads the seed
     * point from the current node at call time.
     */
    @Override
    protected HashMap<MakerPrivateKey<?>, Callable<Object>> getPrivateSettingExecutionMapToGet() {
        if (mPrivateSettingExecutionMapToGet == null) {
            mPrivateSettingExecutionMapToGet = super.getPrivateSettingExecutionMapToGet();
            mPrivateSettingExecutionMapToGet.put(
                    MakerPrivateKey.FOOD_SHOT_FOCUS_POSITION, () -> mSaliencyFoodNode.getSeedPoint());
        }
        return mPrivateSettingExecutionMapToGet;
    }

    @Override
    protected HashMap<MakerPrivateKey<?>, Consumer<Object>> getPrivateSettingExecutionMapToSet() {
        if (mPrivateSettingExecutionMapToSet == null) {
            mPrivateSettingExecutionMapToSet = super.getPrivateSettingExecutionMapToSet();
            // The value is cast to PointF, so any other type passed for this key fails with a
            // ClassCastException.
            mPrivateSettingExecutionMapToSet.put(
                    MakerPrivateKey.FOOD_SHOT_FOCUS_POSITION, (pointF) -> setSeedPoint((PointF) pointF));
        }
        return mPrivateSettingExecutionMapToSet;
    }

    /**
     * Clearing first discards any round in progress, so a new focus position always starts fresh
     * at DETECT_AF, and its start callback re-arms the detector.
     */
    private void setSeedPoint(PointF pointF) {
        CLog.v(SALIENCY_FOOD_PHOTO_TAG, "setSeedPoint - %s", pointF);
        mSaliencyFoodNode.setSeedPoint(pointF);

        try {
            mFoodResultRegionSequencer.clearSequence();
            mFoodResultRegionSequencer.startSequence("DETECT_AF");
        } catch (IllegalArgumentException | InvalidOperationException e) {
            CLog.e(SALIENCY_FOOD_PHOTO_TAG, "setSeedPoint fail - " + e);
        }
    }

    @Override
    protected void initializeMaker() {
        CLog.i(SALIENCY_FOOD_PHOTO_TAG, "initializeMaker E");

        // Holding the preview lock means the preview callback never sees the node and executor
        // half built.
        mPreviewProcessLock.lock();
        try {
            mSaliencyFoodNode = NodeFactory.create(
                    SaliencyFoodNodeBase.class, mMainPreviewCbSize, mSaliencyFoodCallback);
            mSaliencyFoodNode.initialize(true);

            NodeChain nodeChain = new NodeChain<>(new NodeChain.Key<ImageBuffer, Void>(
                    2,
                    Node.PORT_TYPE_BACKGROUND_PREVIEW) {
            });

            // The chain holds only the saliency node, on the background-preview port, and the
            // executor feeds it frames sized to the main preview callback.
            nodeChain.addNode(mSaliencyFoodNode,
                    SaliencyFoodNodeBase.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);

            mSaliencyFoodBgNodeChainExecutor =
                    new MakerUtils.BackgroundNodeChainExecutor(nodeChain, mMainPreviewCbSize);
        } finally {
            mPreviewProcessLock.unlock();
        }

        // Turns on the food-maker repeating key in the shared repeating-mode manager once the
        // chain exists.
        mRepeatingModeManager.enableRepeatingKey(PhotoMakerRepeatingModeManager.REPEATING_KEY_FOOD_MAKER, true);

        CLog.i(SALIENCY_FOOD_PHOTO_TAG, "initializeMaker X");
    }

    @Override
    protected void releaseMaker() {
        CLog.i(SALIENCY_FOOD_PHOTO_TAG, "releaseMaker");

        // Under the same lock as the preview callback, so a frame being analysed finishes before
        // the executor is released. Clearing the sequence first stops later frames from reaching
        // the executor.
        mPreviewProcessLock.lock();
        try {
            mFoodResultRegionSequencer.clearSequence();

            if (mSaliencyFoodBgNodeChainExecutor != null) {
                mSaliencyFoodBgNodeChainExecutor.release();
                mSaliencyFoodBgNodeChainExecutor = null;
            }

            mSaliencyFoodNode = null;
        } finally {
            mPreviewProcessLock.unlock();
        }
    }

    @Override
    protected CLog.Tag getMakerTag() {
        return SALIENCY_FOOD_PHOTO_TAG;
    }

    @Override
    protected int getMakerIndex() {
        return MAKER_INDEX_FOOD;
    }
}
