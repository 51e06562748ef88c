/*
 * Runs slow-motion video with a YUV main-preview callback whose frames go through a background
 * node chain for slow-motion event detection and palm detection. The constructor installs the
 * frame callback, initializeMaker builds both nodes and the chain executor, and releaseMaker drops
 * them, each of these under mPreviewProcessLock. Frame processing, the recording-start reset and
 * the post-detection release each run only when lockIfFlagEnabled succeeds. Repeat counts per
 * stream come from their frame rates divided by a common GCD. Private settings and commands reach
 * the two nodes through lazily built maps, so they need the nodes created by initializeMaker.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.os.Handler;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.MakerPrivateCommand;
import com.samsung.android.camera.core2.MakerPrivateKey;
import com.samsung.android.camera.core2.container.SessionConfig;
import com.samsung.android.camera.core2.container.SlowMotionEvent;
import com.samsung.android.camera.core2.maker.MakerRepeatingModeManager.RepeatingMode;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.node.NodeChain;
import com.samsung.android.camera.core2.node.NodeFactory;
import com.samsung.android.camera.core2.node.eventDetection.EventDetectionNodeBase;
import com.samsung.android.camera.core2.node.palm.DmcPalmNode;
import com.samsung.android.camera.core2.node.palm.PalmNodeMeta;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.CalculationUtils;
import com.samsung.android.camera.core2.util.ImageBuffer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

class SlowMotionVideoMaker extends SlowMotionVideoMakerBase {
    private static final CLog.Tag SLOW_MOTION_VIDEO_TAG = new CLog.Tag(SlowMotionVideoMaker.class.getSimpleName());

    public SlowMotionVideoMaker(Handler mainHandler,
                                Context context) {
        super(mainHandler, context);
        // Event and palm detection both read this YUV preview-callback stream, sized by
        // mMainPreviewCbSize.
        mMainPreviewCbImageFormat = ImageFormat.YUV_420_888;
        // The capture result is ignored, and each frame gets a fresh ExtraBundle. When
        // lockIfFlagEnabled returns false, the frame is skipped rather than waited on. The unlock
        // in finally keeps the lock balanced even if the chain throws.
        mCamDeviceMainPreviewCallback = (image, captureResult) -> {
            if (mPreviewProcessLock.lockIfFlagEnabled()) {
                try {
                    mSlowMotionBgNodeChainExecutor.execute(image, new ExtraBundle());
                } finally {
                    mPreviewProcessLock.unlock();
                }
            }
        };
    }

    @Override
    protected SessionConfig.PreviewCbConfigCollector createPreviewCbConfig() {
        // Only the main image callback is configured; the second slot is left null.
        return new SessionConfig.PreviewCbConfigCollector(new SessionConfig.ImageCbConfig(mMainPreviewCbImageFormat, mMainPreviewCbSize, mMainPreviewCbOption), null);
    }

    @Override
    protected void calculateSlowMotionRecordRepeatingCnt(int slowMotionRecordingTargetFps) {
        CamCapability camCapability = mCamDevice.getCamCapability();
        // When the capability reports no preview-callback rate, 60 fps is assumed.
        int previewCbFps = Optional.ofNullable(camCapability.getSamsungControlAvailableSMPreviewCallbackStreamFps()).orElse(60);
        // Repeat counts per stream, reduced by the GCD of the involved frame rates
        List<Integer> elements = Arrays.asList(slowMotionRecordingTargetFps, previewCbFps, 60);
        // The HashSet drops duplicate rates, which leaves the GCD unchanged. Example: target 240
        // and callback 60 give the set {240, 60}, so the GCD is 60. That yields a record count of
        // 4 and a callback count of 1, and preview gets 60/60 = 1.
        int gcd = CalculationUtils.gcd(new HashSet<>(elements));

        int recordRepeatCnt = slowMotionRecordingTargetFps / gcd;
        int previewCbRepeatCnt = previewCbFps / gcd;
        int previewRepeatCnt = 60 / gcd;

        // Clearing first means a stream whose mode is disabled is stored explicitly as 0, rather
        // than keeping an older count.
        mSlowMotionRecordRepeatingCntMap.clear();
        mSlowMotionRecordRepeatingCntMap.put(RepeatingMode.FIRST_RECORD_SURFACE,
                mRepeatingModeManager.isRepeatingModeEnabled(RepeatingMode.FIRST_RECORD_SURFACE) ? recordRepeatCnt : 0);
        mSlowMotionRecordRepeatingCntMap.put(RepeatingMode.MAIN_PREVIEW_CALLBACK,
                mRepeatingModeManager.isRepeatingModeEnabled(RepeatingMode.MAIN_PREVIEW_CALLBACK) || (mEventDetectionNode != null && mEventDetectionNode.isActivated()) ? previewCbRepeatCnt : 0);
        mSlowMotionRecordRepeatingCntMap.put(RepeatingMode.PREVIEW_SURFACE,
                mRepeatingModeManager.isRepeatingModeEnabled(RepeatingMode.PREVIEW_SURFACE) ? previewRepeatCnt : 0);
        mSlowMotionRecordRepeatingCntMap.put(RepeatingMode.PREVIEW_EXTRA_SURFACE,
                mRepeatingModeManager.isRepeatingModeEnabled(RepeatingMode.PREVIEW_EXTRA_SURFACE) ? previewRepeatCnt : 0);
    }

    @Override
    protected void prepareStartRecordRepeating() {
        // The lock stops detection state from being reset while a frame is inside the node chain.
        if (mPreviewProcessLock.lockIfFlagEnabled()) {
            try {
                // Detection is reset before recording repeats start, so results cover only the new
                // recording.
                mEventDetectionNode.initEventDetection();
            } finally {
                mPreviewProcessLock.unlock();
            }
        }
    }

    /**
     * Runs after each reported detection result and frees the detector under the same lock the
     * frame path uses.
     */
    private void onEventDetectionCompleted() {
        if (mPreviewProcessLock.lockIfFlagEnabled()) {
            try {
                mEventDetectionNode.releaseEventDetection();
            } finally {
                mPreviewProcessLock.unlock();
            }
        }
    }

    /**
     * Created in initializeMaker and cleared in releaseMaker; settings, commands and the
     * repeat-count logic all reach it through this field.
     */
    private EventDetectionNodeBase mEventDetectionNode;
    private DmcPalmNode mDmcPalmNode;

    /**
     * Detection results go to the client callback if one is registered, and detection is then
     * released.
     */
    private final EventDetectionNodeBase.NodeCallback mEventDetectionNodeCallback = new EventDetectionNodeBase.NodeCallback() {
        @Override
        public void onEventDetectionResult(SlowMotionEvent[] results) {
            // A local copy lets the null check and the callback use the same device, even if the
            // field changes meanwhile.
            CamDevice camDevice = mCamDevice;
            if (camDevice == null) return;

            CLog.i(SLOW_MOTION_VIDEO_TAG, "onEventDetectionResult %s", Arrays.toString(results));
            Optional.ofNullable(mMakerCallbackManager.getSlowMotionEventDetectionEventCallback())
                    .ifPresent(callback -> callback.onEventDetectionResult(results, camDevice));
            onEventDetectionCompleted();
        }
    };

    /**
     * Forwards each palm rectangle with its timestamp to the palm callback, but only while a
     * device is set.
     */
    private final DmcPalmNode.NodeCallback mPalmNodeCallback = new DmcPalmNode.NodeCallback() {
        @Override
        public void onPalmRect(Long timeStamp, Rect rect) {
            CamDevice camDevice = mCamDevice;
            if (camDevice == null) return;

            Optional.ofNullable(mMakerCallbackManager.getPalmDetectionEventCallback())
                    .ifPresent(callback -> callback.onPalmDetection(timeStamp, rect, camDevice));
        }
    };

    @Override
    protected final ArrayList<MakerPrivateCommand> getAvailableMakerPrivateCommandsInternal() {
        // REQUEST_SLOWMOTION_EVENT_RESULT is the only command this maker advertises, matching the
        // one case handled below.
        return new ArrayList<>(Arrays.asList(MakerPrivateCommand.REQUEST_SLOWMOTION_EVENT_RESULT));
    }

    @Override
    protected int setPrivateCommandInternal(MakerPrivateCommand privateCommand) {
        switch (privateCommand.getID()) {
            case REQUEST_SLOWMOTION_EVENT_RESULT:
                // The node is asked for its current result, which later arrives through
                // onEventDetectionResult.
                mEventDetectionNode.requestEventDetectionResult();
                break;
            default:
                throw new UnsupportedOperationException(String.format(Locale.UK, "privateCommand: %s is not supported in %s",
                        privateCommand.toString(), this.getClass().getSimpleName()));
        }
        return -1;
    }

    @Override
    protected HashMap<MakerPrivateKey<?>, Callable<Object>> getPrivateSettingExecutionMapToGet() {
        // The map is built once from the superclass entries and then extended. Its lambdas read
        // the node fields when they are called, so they act on whatever nodes initializeMaker last
        // created.
        if (mPrivateSettingExecutionMapToGet == null) {
            mPrivateSettingExecutionMapToGet = super.getPrivateSettingExecutionMapToGet();
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.ENABLE_PALM_DETECTION, () -> mDmcPalmNode.isActivated());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.ENABLE_SLOWMOTION_EVENT_DETECT, () -> mEventDetectionNode.isActivated());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.DEVICE_ORIENTATION, () -> mDmcPalmNode.getDeviceOrientation());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.PALM_DETECTION_INTERVAL, () -> mDmcPalmNode.getInterval());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.PALM_DETECTION_MODE, () -> mDmcPalmNode.getMode());
        }
        return mPrivateSettingExecutionMapToGet;
    }

    @Override
    protected HashMap<MakerPrivateKey<?>, Consumer<Object>> getPrivateSettingExecutionMapToSet() {
        if (mPrivateSettingExecutionMapToSet == null) {
            mPrivateSettingExecutionMapToSet = super.getPrivateSettingExecutionMapToSet();
            // true maps to MODE_ACTIVE and false to MODE_OFF. The value must be a Boolean or the
            // cast fails.
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.ENABLE_PALM_DETECTION, value -> mDmcPalmNode.setMode((Boolean) value ? PalmNodeMeta.MODE_ACTIVE : PalmNodeMeta.MODE_OFF));
            // The Boolean enables or disables the detector; the second argument is always false
            // here.
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.ENABLE_SLOWMOTION_EVENT_DETECT, value -> mEventDetectionNode.initializeNode((Boolean) value, false));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.DEVICE_ORIENTATION, value -> mDmcPalmNode.setDeviceOrientation((Integer) value));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.PALM_DETECTION_INTERVAL, value -> mDmcPalmNode.setInterval((Long) value));
        }
        return mPrivateSettingExecutionMapToSet;
    }

    @Override
    protected HashMap<MakerPrivateKey<?>, MakerBase.ApplyRepeatingKeyExecutor<Object, Integer>> getApplyRepeatingKeyExecutionMap() {
        if (mApplyRepeatingKeyExecutionMap == null) {
            mApplyRepeatingKeyExecutionMap = super.getApplyRepeatingKeyExecutionMap();
            // Enabling palm detection also switches the palm repeating key, so the request changes
            // as well as the node.
            mApplyRepeatingKeyExecutionMap.put(MakerPrivateKey.ENABLE_PALM_DETECTION, value ->
                    applyRepeatingKey(VideoMakerBase.VideoMakerRepeatingModeManager.REPEATING_KEY_PALM_DETECTION, (Boolean) value));
            mApplyRepeatingKeyExecutionMap.put(MakerPrivateKey.PALM_DETECTION_MODE, value ->
                    applyRepeatingKey(VideoMakerBase.VideoMakerRepeatingModeManager.REPEATING_KEY_PALM_DETECTION, mDmcPalmNode.setMode((Integer) value)));
        }
        return mApplyRepeatingKeyExecutionMap;
    }

    @Override
    protected void initializeMaker() {
        CLog.i(SLOW_MOTION_VIDEO_TAG, "initializeMaker E");
        CamCapability camCapability = mCamDevice.getCamCapability();
        // A blocking lock, unlike lockIfFlagEnabled, so building the chain waits for any frame
        // still being processed.
        mPreviewProcessLock.lock();
        try {
            // Both nodes are built with the callback size and the lens and sensor orientation, so
            // their frame geometry matches the stream they are fed.
            mEventDetectionNode = NodeFactory.create(EventDetectionNodeBase.class, new EventDetectionNodeBase.EventDetectionInitParam(mMainPreviewCbSize, camCapability.getLensFacing(), camCapability.getSensorOrientation()), mEventDetectionNodeCallback);
            mDmcPalmNode = new DmcPalmNode(mMainPreviewCbSize, camCapability.getLensFacing(), camCapability.getSensorOrientation(), mPalmNodeCallback);

            NodeChain nodeChain = new NodeChain<>(new NodeChain.Key<ImageBuffer, Void>(
                    2, Node.PORT_TYPE_BACKGROUND_PREVIEW) {});

            // Nodes are added in this order: event detection first, then palm detection.
            nodeChain.addNode(mEventDetectionNode, EventDetectionNodeBase.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            nodeChain.addNode(mDmcPalmNode, DmcPalmNode.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);

            // The executor is the only path from the preview callback into the chain.
            mSlowMotionBgNodeChainExecutor = new MakerUtils.BackgroundNodeChainExecutor(nodeChain, mMainPreviewCbSize);
        } finally {
            mPreviewProcessLock.unlock();
        }
        CLog.i(SLOW_MOTION_VIDEO_TAG, "initializeMaker X");
    }

    @Override
    protected void releaseMaker() {
        CLog.i(SLOW_MOTION_VIDEO_TAG, "releaseMaker");
        // Taking the lock blocks until in-flight frame work ends, so the executor is never
        // released while a frame is using it.
        mPreviewProcessLock.lock();
        try {
            // The null check lets release run even when initialization never happened or release
            // was already done.
            if (mSlowMotionBgNodeChainExecutor != null) {
                mSlowMotionBgNodeChainExecutor.release();
                mSlowMotionBgNodeChainExecutor = null;
            }
            mEventDetectionNode = null;
            mDmcPalmNode = null;
        } finally {
            mPreviewProcessLock.unlock();
        }
    }

    /**
     * Null outside the span from initializeMaker to releaseMaker, and set and cleared only while
     * mPreviewProcessLock is held.
     */
    private MakerUtils.BackgroundNodeChainExecutor mSlowMotionBgNodeChainExecutor;

    @Override
    protected CLog.Tag getMakerTag() {
        return SLOW_MOTION_VIDEO_TAG;
    }

    @Override
    protected int getMakerIndex() {
        return MAKER_INDEX_SLOW_MOTION_VIDEO;
    }
}
