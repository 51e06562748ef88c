/*
 * Adds beauty retouching and palm detection to video recording. Each preview frame first goes
 * through a background node chain holding a palm-detection node, then on to the client's preview
 * callback. A still taken during recording arrives as YUV or JPEG: YUV passes through the beauty
 * node, then the JPEG node, then the encode-result callback, while JPEG goes straight to the
 * client. Nodes are built in initializeMaker and torn down in releaseMaker under the preview and
 * picture locks, and the callbacks touch them only while holding the matching lock.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.Face;
import android.os.Handler;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.CamDeviceRequestOptions;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.MakerPrivateKey;
import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.callbackutil.CallbackHelper;
import com.samsung.android.camera.core2.container.DynamicShotInfo;
import com.samsung.android.camera.core2.container.PictureDataInfo;
import com.samsung.android.camera.core2.container.RelightTransformData;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureRequest;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.node.NodeChain;
import com.samsung.android.camera.core2.node.NodeFactory;
import com.samsung.android.camera.core2.node.beauty.BeautyNodeBase;
import com.samsung.android.camera.core2.node.jpeg.JpegNodeBase;
import com.samsung.android.camera.core2.node.palm.DmcPalmNode;
import com.samsung.android.camera.core2.node.palm.PalmNodeMeta;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;

import java.util.HashMap;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

public class BeautyVideoMaker extends VideoMakerBase {
    private static final CLog.Tag BEAUTY_VIDEO_TAG = new CLog.Tag(BeautyVideoMaker.class.getSimpleName());

    /**
     * Created in initializeMaker and set to null in releaseMaker, so they hold a node only between
     * those two calls.
     */
    private BeautyNodeBase mBeautyNode;
    private JpegNodeBase mJpegNode;
    private DmcPalmNode mDmcPalmNode;
    /**
     * Owns the palm-detection chain and is fed every preview frame the main preview callback
     * accepts.
     */
    private MakerUtils.BackgroundNodeChainExecutor mBeautyBgNodeChainExecutor;

    public BeautyVideoMaker(Handler cbHandler, Context context) {
        super(cbHandler, context);

        // Each of the three picture streams uses JPEG for compressed output and YUV for
        // uncompressed output, and preview frames arrive as YUV for the node chain.
        mMainPreviewCbImageFormat = ImageFormat.YUV_420_888;

        mFirstCompPicCbImageFormat = ImageFormat.JPEG;
        mFirstUnCompPicCbImageFormat = ImageFormat.YUV_420_888;

        mSecondCompPicCbImageFormat = ImageFormat.JPEG;
        mSecondUnCompPicCbImageFormat = ImageFormat.YUV_420_888;

        mThirdCompPicCbImageFormat = ImageFormat.JPEG;
        mThirdUnCompPicCbImageFormat = ImageFormat.YUV_420_888;

        mCamDeviceMainPreviewCallback = (previewFrame, camCapability) -> {
            // The lock is held across both the executor call and the client callback, so
            // releaseMaker cannot null the executor partway through a frame; frames arriving while
            // the flag is off are dropped silently.
            if (mPreviewProcessLock.lockIfFlagEnabled()) {
                try {
                    mBeautyBgNodeChainExecutor.execute(previewFrame, new ExtraBundle());

                    CallbackHelper.PreviewCallbackHelper.onPreviewFrame(BEAUTY_VIDEO_TAG, mMainPreviewCallback, previewFrame, mCamDevice);
                } finally {
                    mPreviewProcessLock.unlock();
                }
            }
        };

        mCamDevicePictureCallback = new CamDevice.PictureCallback() {
            @Override
            public void onShutter(Long timestamp) {
                CallbackHelper.PictureCallbackHelper.onShutter(BEAUTY_VIDEO_TAG, mPictureCallback, timestamp, mCamDevice);
            }

            @Override
            public void onPictureTaken(ImageBuffer pictureData, ExtraBundle extraBundle, CamCapability camCapability, boolean hasThumbnailImage) {
                CLog.i(BEAUTY_VIDEO_TAG, "PictureCallback onPictureTaken - pictureData %s, hasThumbnailImage %b", pictureData, hasThumbnailImage);
                if (mPictureProcessLock.lockIfFlagEnabled()) {
                    try {
                        ImageInfo imageInfo = pictureData.getImageInfo();
                        // A YUV picture is routed into the beauty node, whose picture output is
                        // wired to the JPEG node's input in initializeMaker. The compression
                        // settings must be set before the picture is pushed, because encoding
                        // follows from that push. Formats other than YUV and JPEG deliver nothing.
                        switch (imageInfo.getFormat()) {
                            case ImageFormat.YUV_420_888:
                                mJpegNode.setCompressConfiguration(new JpegNodeBase.CompressConfiguration(camCapability, imageInfo));

                                Node.set(mBeautyNode.INPUTPORT_PICTURE, pictureData, extraBundle);
                                break;

                            case ImageFormat.JPEG:
                                CallbackHelper.PictureCallbackHelper.onPictureTaken(BEAUTY_VIDEO_TAG, mPictureCallback, pictureData, extraBundle, mCamDevice);
                                break;
                        }
                    } finally {
                        mPictureProcessLock.unlock();
                    }
                } else {
                    // Without the lock no picture is delivered, so the client gets error code 0
                    // instead of waiting.
                    CLog.e(BEAUTY_VIDEO_TAG, "PictureCallback onPictureTaken fail - pictureProcess is not enabled");
                    CallbackHelper.PictureCallbackHelper.onError(BEAUTY_VIDEO_TAG, mPictureCallback, 0, mCamDevice);
                }
            }

            @Override
            public void onPictureSequenceCompleted(int captureSequenceId, long frameNumber) {
                CLog.i(BEAUTY_VIDEO_TAG, "PictureCallback onPictureSequenceCompleted - sequenceId %d, frameNumber %d", captureSequenceId, frameNumber);
            }

            @Override
            public void onError(CaptureFailure failure) {
                CLog.i(BEAUTY_VIDEO_TAG, "PictureCallback onError %d", failure.getReason());
                CallbackHelper.PictureCallbackHelper.onError(BEAUTY_VIDEO_TAG, mPictureCallback, failure.getReason(), mCamDevice);
            }
        };
    }

    @Override
    public synchronized void takePicture(DynamicShotInfo dynamicShotInfo) throws CamAccessException {
        CLog.i(BEAUTY_VIDEO_TAG, "takePicture dynamicShotInfo %s runningPhysicalId %s DFovStreamType %s", dynamicShotInfo, mRunningPhysicalId, mDFovStreamType);

        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);

        CamCapability camCapability = mCamDevice.getCamCapability();
        // The running physical id wins when set, otherwise the logical camera id is used; for
        // example a null running id and camera id "0" give 0. A non-numeric id makes parseInt
        // throw NumberFormatException.
        mCapturePhysicalId = Integer.parseInt(Optional.ofNullable(mRunningPhysicalId).orElse(camCapability.getCameraId()));

        CamDeviceRequestOptions.Builder camDeviceRequestOptionsBuilder = CamDeviceRequestOptions.createRequestOptions();

        // The physical id is put in the request only when the device reports dynamic shot info
        // support.
        if (camCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
            camDeviceRequestOptionsBuilder.put(SemCaptureRequest.CONTROL_CAPTURE_PHYSICAL_ID, mCapturePhysicalId);
        }

        // Preview is added to the snapshot request unless the device supports taking a video
        // snapshot without preview.
        if (!mCamDevice.getCamCapability().getSamsungFeatureNoPreviewVideoSnap()) {
            camDeviceRequestOptionsBuilder.setPreview(true);
        }

        // The format chosen here decides the path in onPictureTaken: uncompressed requests come
        // back as YUV and are beautified and then encoded, while compressed requests come back as
        // JPEG and are passed through untouched.
        if (mBeautyNode.needPictureBeauty()) {
            camDeviceRequestOptionsBuilder.setPictureRequestOption(getPicType(PictureDataInfo.PicFormat.UN_COMP), PictureDataInfo.PicFormat.UN_COMP, true);
        } else {
            camDeviceRequestOptionsBuilder.setPictureRequestOption(getPicType(PictureDataInfo.PicFormat.COMP), PictureDataInfo.PicFormat.COMP, true);
        }

        try {
            mCamDevice.takePicture(camDeviceRequestOptionsBuilder.build());
        } catch (CamDeviceException e) {
            // Device failures reach the caller as InvalidOperationException, with the original
            // exception kept as the cause.
            throw new InvalidOperationException("takePicture fail", e);
        }
    }

    @Override
    protected void onPreviewResult(CaptureResult partialResult, CamCapability camCapability) {
        applyBeautyProperty(partialResult);
    }

    @Override
    protected void onRecordResult(CaptureResult partialResult, CamCapability camCapability) {
        applyBeautyProperty(partialResult);
    }

    private void applyBeautyProperty(CaptureResult partialResult) {
        // The field is read once into a local, so the null check and the call use the same
        // reference even if releaseMaker nulls the field in between.
        BeautyNodeBase beautyNode = mBeautyNode;
        if (beautyNode != null) {
            Integer lightCondition = SemCaptureResult.get(partialResult, SemCaptureResult.CONTROL_LIGHT_CONDITION);
            if (lightCondition != null) {
                // low light when the light condition index is at least 16
                beautyNode.setLLSProperty(16 <= lightCondition);
            }
        }
    }

    @Override
    protected HashMap<MakerPrivateKey<?>, Callable<Object>> getPrivateSettingExecutionMapToGet() {
        if (mPrivateSettingExecutionMapToGet == null) {
            mPrivateSettingExecutionMapToGet = super.getPrivateSettingExecutionMapToGet();
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.BEAUTY_FACE_RETOUCH_LEVEL, () -> mBeautyNode.getBeautyFaceRetouchLevel());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.ENABLE_PALM_DETECTION, () -> mDmcPalmNode.isActivated());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.DEVICE_ORIENTATION, () -> mBeautyNode.getDeviceOrientation());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.PALM_DETECTION_INTERVAL, () -> mDmcPalmNode.getInterval());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.PALM_DETECTION_MODE, () -> mDmcPalmNode.getMode());
        }
        return mPrivateSettingExecutionMapToGet;
    }

    @Override
    protected HashMap<MakerPrivateKey<?>, Consumer<Object>> getPrivateSettingExecutionMapToSet() {
        if (mPrivateSettingExecutionMapToSet == null) {
            mPrivateSettingExecutionMapToSet = super.getPrivateSettingExecutionMapToSet();
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.BEAUTY_FACE_RETOUCH_LEVEL, (value) -> mBeautyNode.setBeautyFaceRetouchLevel((Integer) value));
            // true maps to MODE_ACTIVE and false to MODE_OFF; PALM_DETECTION_MODE has no setter
            // here and is handled in the repeating-key map instead.
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.ENABLE_PALM_DETECTION, (value) -> mDmcPalmNode.setMode(((boolean) value) ? PalmNodeMeta.MODE_ACTIVE : PalmNodeMeta.MODE_OFF));
            // Orientation goes through setDeviceOrientation so the beauty and palm nodes always
            // get the same value.
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.DEVICE_ORIENTATION, (value) -> setDeviceOrientation((Integer) value));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.PALM_DETECTION_INTERVAL, (value) -> mDmcPalmNode.setInterval((Long) value));
        }
        return mPrivateSettingExecutionMapToSet;
    }

    @Override
    protected HashMap<MakerPrivateKey<?>, ApplyRepeatingKeyExecutor<Object, Integer>> getApplyRepeatingKeyExecutionMap() {
        if (mApplyRepeatingKeyExecutionMap == null) {
            mApplyRepeatingKeyExecutionMap = super.getApplyRepeatingKeyExecutionMap();
            // Both palm keys drive the same repeating key: ENABLE_PALM_DETECTION passes its
            // boolean directly, while PALM_DETECTION_MODE first sets the mode on the palm node and
            // passes along whatever setMode returns.
            mApplyRepeatingKeyExecutionMap.put(MakerPrivateKey.ENABLE_PALM_DETECTION, (value) -> applyRepeatingKey(VideoMakerRepeatingModeManager.REPEATING_KEY_PALM_DETECTION, (boolean) value));
            mApplyRepeatingKeyExecutionMap.put(MakerPrivateKey.PALM_DETECTION_MODE, (value) -> applyRepeatingKey(VideoMakerRepeatingModeManager.REPEATING_KEY_PALM_DETECTION, mDmcPalmNode.setMode((int) value)));
            mApplyRepeatingKeyExecutionMap.put(MakerPrivateKey.EXTRA_SURFACE_UPDATING_RATE, (value) -> setExtraSurfaceUpdateRate((PublicMetadata.FrameRate) value));
        }

        return mApplyRepeatingKeyExecutionMap;
    }

    private void setDeviceOrientation(int orientation) {
        mBeautyNode.setDeviceOrientation(orientation);
        mDmcPalmNode.setDeviceOrientation(orientation);
    }

    @Override
    protected void initializeMaker() {
        super.initializeMaker();

        CLog.i(BEAUTY_VIDEO_TAG, "initializeMaker E");

        CamCapability camCapability = mCamDevice.getCamCapability();

        // The preview lock is taken before the picture lock, the same order releaseMaker uses, so
        // the two methods acquire the locks in a consistent order.
        mPreviewProcessLock.lock();
        try {
            mPictureProcessLock.lock();
            try {
                //picture nodes
                mBeautyNode = NodeFactory.create(BeautyNodeBase.class, new BeautyNodeBase.BeautyInitParam(mMainPreviewCbSize, camCapability, true), mBeautyNodeCallback);
                mBeautyNode.initialize(true, true);

                mJpegNode = NodeFactory.create(JpegNodeBase.class, mJpegNodeCallback);
                mJpegNode.initialize(true, true);

                Node.connectPort(mBeautyNode.OUTPUTPORT_PICTURE, mJpegNode.INPUTPORT_PICTURE);
                Node.setOutputPortDataCallback(mJpegNode.OUTPUTPORT_PICTURE, mEncodeResultCallback);
            } finally {
                mPictureProcessLock.unlock();
            }

            // The palm node is created under the preview lock alone, because only the preview path
            // uses it.
            mDmcPalmNode = new DmcPalmNode(mMainPreviewCbSize, camCapability.getLensFacing(), camCapability.getSensorOrientation(), mPalmNodeCallback);

            NodeChain<ImageBuffer, Void> performanceNodeChain = new NodeChain<ImageBuffer, Void>(new NodeChain.Key<ImageBuffer, Void>(2, Node.PORT_TYPE_BACKGROUND_PREVIEW) {
            });
            performanceNodeChain.addNode(mDmcPalmNode, DmcPalmNode.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            // The executor takes over the chain, which is why only the executor is released in
            // releaseMaker.
            mBeautyBgNodeChainExecutor = new MakerUtils.BackgroundNodeChainExecutor(performanceNodeChain, mMainPreviewCbSize);

        } finally {
            mPreviewProcessLock.unlock();
        }

        CLog.i(BEAUTY_VIDEO_TAG, "initializeMaker X");
    }

    @Override
    protected void releaseMaker() {
        super.releaseMaker();

        CLog.i(BEAUTY_VIDEO_TAG, "releaseMaker");

        // The nodes and executor are released under the preview and picture locks, and each field
        // is nulled so that repeated calls skip it.
        mPreviewProcessLock.lock();
        mPictureProcessLock.lock();
        try {
            if (mBeautyNode != null) {
                mBeautyNode.release();
                mBeautyNode = null;
            }

            if (mJpegNode != null) {
                mJpegNode.release();
                mJpegNode = null;
            }

            if (mBeautyBgNodeChainExecutor != null) {
                mBeautyBgNodeChainExecutor.release();
                mBeautyBgNodeChainExecutor = null;
            }

            // The palm node is only dropped here; it was added to the chain handed to the executor
            // released above.
            mDmcPalmNode = null;
        } finally {
            // The locks are released in the reverse order of acquisition.
            mPictureProcessLock.unlock();
            mPreviewProcessLock.unlock();
        }
    }

    @Override
    protected CLog.Tag getMakerTag() {
        return BEAUTY_VIDEO_TAG;
    }

    @Override
    protected int getMakerIndex() {
        // Shares the plain video maker index rather than having a beauty-specific one.
        return MAKER_INDEX_VIDEO;
    }

    /**
     * Only errors are acted on, and they reach the client as picture error code 0; face, relight
     * and preview-result events are ignored.
     */
    private final BeautyNodeBase.NodeCallback mBeautyNodeCallback = new BeautyNodeBase.NodeCallback() {
        @Override
        public void onSwFaceDetection(Face[] faces) {

        }

        @Override
        public void onRelightData(RelightTransformData[] relightDataArray) {

        }

        @Override
        public void onPreviewProcessResult(int command, Object data) {

        }

        @Override
        public void onError() {
            CallbackHelper.PictureCallbackHelper.onError(BEAUTY_VIDEO_TAG, mPictureCallback, 0, mCamDevice);
        }
    };

    private final DmcPalmNode.NodeCallback mPalmNodeCallback = new DmcPalmNode.NodeCallback() {
        @Override
        public void onPalmRect(Long timestamp, Rect rect) {
            // The device is copied to a local, and the event is reported only when both the device
            // and the client's palm-detection callback are non-null.
            CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                Optional.ofNullable(mMakerCallbackManager.getPalmDetectionEventCallback()).ifPresent(callback -> callback.onPalmDetection(timestamp, rect, camDevice));
            }
        }
    };

    /**
     * Receives the encoded JPEG at the end of the YUV picture path and delivers it to the client
     * as the taken picture.
     */
    private final Node.OutputPort.PortDataCallback<ImageBuffer> mEncodeResultCallback = (data, extraBundle) -> {
        CLog.v(BEAUTY_VIDEO_TAG, "onDataReceived : mEncodeJpeg " + data);

        CallbackHelper.PictureCallbackHelper.onPictureTaken(BEAUTY_VIDEO_TAG, mPictureCallback, data, extraBundle, mCamDevice);
    };

    private final JpegNodeBase.NodeCallback mJpegNodeCallback = new JpegNodeBase.NodeCallback() {
        @Override
        public void onThumbnail(DirectBuffer buffer, int format, Size thumbnailSize) {

        }

        @Override
        public void onError(int errCode) {
            // Every JPEG node error is reported as code 0, whatever errCode holds.
            CallbackHelper.PictureCallbackHelper.onError(BEAUTY_VIDEO_TAG, mPictureCallback, 0, mCamDevice);
        }

        @Override
        public void onProgress(int progress) {
            // Integer division maps encoder progress into the last tenth of the overall range: 0
            // gives 90, 55 gives 95, and 100 gives 100.
            CallbackHelper.PictureCallbackHelper.onProgress(BEAUTY_VIDEO_TAG, mPictureCallback, progress / 10 + 90, mCamDevice);
        }
    };
}
