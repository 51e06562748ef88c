/*
 * Sets up a video maker that delivers main preview frames as YUV_420_888 and composite pictures as
 * JPEG. Each preview frame first runs through a background node chain holding only a palm
 * detection node, then goes to the application preview callback. Palm detections reach the
 * registered palm detection event callback together with the current device. initializeMaker
 * builds the palm node and chain, and releaseMaker tears them down. Both, like the preview
 * callback, go through mPreviewProcessLock, so chain replacement and frame processing are
 * serialized. The private-setting and repeating-key maps expose the palm node's settings.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.os.Handler;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.CamDeviceRequestOptions;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.MakerPrivateKey;
import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.callbackutil.CallbackHelper;
import com.samsung.android.camera.core2.container.DynamicShotInfo;
import com.samsung.android.camera.core2.container.PictureDataInfo;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureRequest;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.node.NodeChain;
import com.samsung.android.camera.core2.node.palm.DmcPalmNode;
import com.samsung.android.camera.core2.node.palm.PalmNodeMeta;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ImageBuffer;

import java.util.HashMap;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

/**
 * The type Video make operator.
 */
class VideoMaker extends VideoMakerBase {
    private static final CLog.Tag VIDEO_TAG = new CLog.Tag(VideoMaker.class.getSimpleName());

    /**
     * Reads mCamDevice into a local once, so the null check and the callback use the same
     * reference even if the field changes meanwhile. Nothing is delivered when there is no device
     * or no palm callback is registered.
     */
    private final DmcPalmNode.NodeCallback mPalmNodeCallback = new DmcPalmNode.NodeCallback() {
        @Override
        public void onPalmRect(Long timeStamp, Rect palmRect) {
            final CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                Optional.ofNullable(mMakerCallbackManager.getPalmDetectionEventCallback()).ifPresent(callback -> {
                    callback.onPalmDetection(timeStamp, palmRect, camDevice);
                });
            }
        }
    };
    /**
     * Created in initializeMaker and nulled in releaseMaker; the setting-map lambdas dereference
     * it when they run, so they need an initialized maker.
     */
    private DmcPalmNode mDmcPalmNode;
    /**
     * Runs the background chain for each preview frame; it is replaced or released only while
     * mPreviewProcessLock is held.
     */
    private MakerUtils.BackgroundNodeChainExecutor mBackgroundNodeChainExecutor;

    /**
     * Instantiates a new Video make operator.
     *
     * @param bufferHandler the buffer handler
     * @param context       Context
     */
    public VideoMaker(Handler bufferHandler, Context context) {
        super(bufferHandler, context);
        mMainPreviewCbImageFormat = ImageFormat.YUV_420_888;
        mFirstCompPicCbImageFormat = ImageFormat.JPEG;
        mSecondCompPicCbImageFormat = ImageFormat.JPEG;
        mThirdCompPicCbImageFormat = ImageFormat.JPEG;

        // When lockIfFlagEnabled returns false the whole frame is skipped: neither the palm chain
        // nor the application callback sees it.
        mCamDeviceMainPreviewCallback = (picImage, backCapability) -> {
            // lock main preview callback handling.
            if (mPreviewProcessLock.lockIfFlagEnabled()) {
                // The palm node sees the frame before the application callback, and both run
                // inside the lock, so releaseMaker cannot drop the executor mid-frame.
                try {
                    // run node graph for BACKGROUND PREVIEW
                    mBackgroundNodeChainExecutor.execute(picImage, new ExtraBundle());

                    // call back application
                    CallbackHelper.PreviewCallbackHelper.onPreviewFrame(VIDEO_TAG, mMainPreviewCallback, picImage,
                            mCamDevice);
                } finally {
                    // Unlocking in finally keeps a throwing node or callback from leaving the lock
                    // held and blocking initialize or release.
                    mPreviewProcessLock.unlock();
                }
            }
        };
    }

    /**
     * Synchronized, so concurrent callers issue captures one at a time and do not interleave
     * writes to mCapturePhysicalId.
     */
    @Override
    public synchronized void takePicture(DynamicShotInfo dynamicShotInfo) throws CamAccessException {
        CLog.i(VIDEO_TAG, "takePicture dynamicShotInfo %s runningPhysicalId %s DFovStreamType %s", dynamicShotInfo,
                mRunningPhysicalId, mDFovStreamType);

        // Checked first, so a call while not connected touches neither the device nor the stored
        // capture id.
        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);

        CamCapability camCapability = mCamDevice.getCamCapability();
        // Prefers the running physical id and falls back to the logical camera id. For example, a
        // null running id and camera id "0" give 0. Integer.parseInt throws NumberFormatException
        // for a non-numeric id.
        mCapturePhysicalId = Integer.parseInt(Optional.ofNullable(mRunningPhysicalId).orElse(camCapability.getCameraId()));

        CamDeviceRequestOptions.Builder builder = CamDeviceRequestOptions.createRequestOptions();
        // The physical id goes into the request only when the device reports dynamic shot info
        // support; otherwise it is only stored in the field.
        if (camCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
            builder.put(SemCaptureRequest.CONTROL_CAPTURE_PHYSICAL_ID, mCapturePhysicalId);
        }

        try {
            // The preview stream is attached to the still request unless the device supports video
            // snapshots without preview.
            if (!mCamDevice.getCamCapability().getSamsungFeatureNoPreviewVideoSnap()) {
                builder.setPreview(true);
            }
            builder.setPictureRequestOption(getPicType(PictureDataInfo.PicFormat.COMP), PictureDataInfo.PicFormat.COMP, true);
            mCamDevice.takePicture(builder.build());
        } catch (CamDeviceException e) {
            // Device-level failures reach the caller as InvalidOperationException, with the cause
            // kept.
            throw new InvalidOperationException("takePicture fail", e);
        }
    }

    /**
     * Built lazily on the first call by adding video keys to the parent's map; later calls return
     * the same instance. A video key that also exists in the parent map replaces the parent entry.
     */
    @Override
    protected HashMap<MakerPrivateKey<?>, Callable<Object>> getPrivateSettingExecutionMapToGet() {
        if (mPrivateSettingExecutionMapToGet == null) {
            mPrivateSettingExecutionMapToGet = super.getPrivateSettingExecutionMapToGet();

            // get map - video
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.ENABLE_PALM_DETECTION, () -> {
                // Each getter queries the live palm node, so it reflects the node's current state
                // rather than a cached value.
                return mDmcPalmNode.isActivated();
            });
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.DEVICE_ORIENTATION, () -> {
                return mDmcPalmNode.getDeviceOrientation();
            });
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.PALM_DETECTION_INTERVAL, () -> {
                return mDmcPalmNode.getInterval();
            });
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.PALM_DETECTION_MODE, () -> {
                return mDmcPalmNode.getMode();
            });
        }
        return mPrivateSettingExecutionMapToGet;
    }

    @Override
    protected HashMap<MakerPrivateKey<?>, Consumer<Object>> getPrivateSettingExecutionMapToSet() {
        if (mPrivateSettingExecutionMapToSet == null) {
            mPrivateSettingExecutionMapToSet = super.getPrivateSettingExecutionMapToSet();

            // map - Video
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.ENABLE_PALM_DETECTION, o -> {
                // true maps to MODE_ACTIVE and false to MODE_OFF. The value must be a non-null
                // Boolean, because it is cast and unboxed.
                mDmcPalmNode.setMode(((boolean) o) ? PalmNodeMeta.MODE_ACTIVE : PalmNodeMeta.MODE_OFF);
            });
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.DEVICE_ORIENTATION, o -> {
                mDmcPalmNode.setDeviceOrientation((Integer) o);
            });
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.PALM_DETECTION_INTERVAL, o -> {
                mDmcPalmNode.setInterval((Long) o);
            });
        }
        return mPrivateSettingExecutionMapToSet;
    }

    /**
     * Lazily built like the other maps. Each entry returns the Integer that applyRepeatingKey or
     * setExtraSurfaceUpdateRate yields.
     */
    @Override
    protected HashMap<MakerPrivateKey<?>, MakerBase.ApplyRepeatingKeyExecutor<Object, Integer>> getApplyRepeatingKeyExecutionMap() {
        if (mApplyRepeatingKeyExecutionMap == null) {
            mApplyRepeatingKeyExecutionMap = super.getApplyRepeatingKeyExecutionMap();
            mApplyRepeatingKeyExecutionMap.put(MakerPrivateKey.ENABLE_PALM_DETECTION, o -> {
                return applyRepeatingKey(VideoMakerBase.VideoMakerRepeatingModeManager.REPEATING_KEY_PALM_DETECTION,
                        (boolean) o);
            });
            mApplyRepeatingKeyExecutionMap.put(MakerPrivateKey.EXTRA_SURFACE_UPDATING_RATE, o -> {
                return setExtraSurfaceUpdateRate((PublicMetadata.FrameRate) o);
            });
            mApplyRepeatingKeyExecutionMap.put(MakerPrivateKey.PALM_DETECTION_MODE, o -> {
                // Sets the mode on the palm node first, then feeds setMode's result into the
                // palm-detection repeating key, so both change in one call.
                return applyRepeatingKey(VideoMakerBase.VideoMakerRepeatingModeManager.REPEATING_KEY_PALM_DETECTION,
                        mDmcPalmNode.setMode((int) o));
            });
        }
        return mApplyRepeatingKeyExecutionMap;
    }

    @Override
    protected void initializeMaker() {
        CLog.i(VIDEO_TAG, "initializeMaker E");
        CamCapability camCapability = mCamDevice.getCamCapability();

        // Held while the node and executor are rebuilt, so no preview frame runs against a
        // half-built chain.
        mPreviewProcessLock.lock();
        try {
            // make, configure and initialize palm node
            mDmcPalmNode = new DmcPalmNode(
                    mMainPreviewCbSize,
                    camCapability.getLensFacing(),
                    camCapability.getSensorOrientation(),
                    mPalmNodeCallback
            );

            NodeChain.Key<ImageBuffer, Void> backgroundNodeChainKey =
                    new NodeChain.Key<ImageBuffer, Void>(2, Node.PORT_TYPE_BACKGROUND_PREVIEW) {
                    };

            // make background node chain
            NodeChain backgroundNodeChain = new NodeChain<>(backgroundNodeChainKey);
            // The chain contains only the palm node, attached to the background-preview port that
            // the key names.
            backgroundNodeChain.addNode(mDmcPalmNode, DmcPalmNode.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);

            // make BackgroundNodeChainExecutor to execute backgroundNodeChain
            this.mBackgroundNodeChainExecutor = new MakerUtils.BackgroundNodeChainExecutor(backgroundNodeChain, mMainPreviewCbSize);
        } finally {
            mPreviewProcessLock.unlock();
        }
        CLog.i(VIDEO_TAG, "initializeMaker X");
    }

    @Override
    protected void releaseMaker() {
        CLog.i(VIDEO_TAG, "releaseMaker");

        // Taking the lock waits for any in-flight preview frame to finish before the executor is
        // released and the node dropped.
        mPreviewProcessLock.lock();
        try {
            // The null check makes a second release, or a release without initialize, a no-op for
            // the executor.
            if (mBackgroundNodeChainExecutor != null) {
                mBackgroundNodeChainExecutor.release();
                mBackgroundNodeChainExecutor = null;
            }
            mDmcPalmNode = null;
        } finally {
            mPreviewProcessLock.unlock();
        }
    }

    @Override
    protected CLog.Tag getMakerTag() {
        return VIDEO_TAG;
    }

    @Override
    protected int getMakerIndex() {
        // Identifies this maker as the video maker to the shared base logic.
        return MAKER_INDEX_VIDEO;
    }
}
