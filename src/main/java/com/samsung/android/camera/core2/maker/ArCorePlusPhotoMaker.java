/*
 * Turns each YUV preview frame into a beauty-processed or human-tracked preview, runs face
 * landmark, human tracking and face recognition analysis on it, and passes each node's results to
 * the event callbacks registered with the maker callback manager. initializeMaker creates the four
 * nodes and builds two pairs of chains, each pair a foreground preview chain plus a background
 * chain executor. The per-frame callback picks one pair from the beauty node's face retouch level.
 * The private-setting maps route typed keys to setters and getters on the nodes, and the
 * repeating-key map switches repeating modes. Frame processing, initializeMaker and releaseMaker
 * all take mPreviewProcessLock while they touch the nodes and chains.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.Face;
import android.media.Image;
import android.os.Handler;

import androidx.annotation.NonNull;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.MakerPrivateKey;
import com.samsung.android.camera.core2.callbackutil.CallbackHelper;
import com.samsung.android.camera.core2.container.FRFeatureDataRequest;
import com.samsung.android.camera.core2.container.FaceRecognitionFeatureData;
import com.samsung.android.camera.core2.container.RelightTransformData;
import com.samsung.android.camera.core2.container.SessionConfig;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.node.NodeChain;
import com.samsung.android.camera.core2.node.NodeFactory;
import com.samsung.android.camera.core2.node.beauty.BeautyNodeBase;
import com.samsung.android.camera.core2.node.faceLandmark.FaceLandmarkNodeBase;
import com.samsung.android.camera.core2.node.faceRecognition.FaceRecognitionNodeBase;
import com.samsung.android.camera.core2.node.humanTracking.HumanTrackingNodeBase;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ImageBuffer;

import java.util.HashMap;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

/**
 * Adds beauty, landmark, recognition and tracking nodes to the ARCore photo maker base, and uses
 * the inherited preview size, camera device, callback manager and lock fields.
 */
class ArCorePlusPhotoMaker extends ArCorePhotoMakerBase {
    private static final CLog.Tag ARCORE_PLUS_PHOTO_TAG = new CLog.Tag(ArCorePlusPhotoMaker.class.getSimpleName());

    /**
     * Holds only the beauty node on the preview port; its output becomes the preview frame while
     * the face retouch level is above zero.
     */
    private NodeChain<Image, Image> mPreviewNodeChain;

    // preview chain used when beauty face retouch is off
    private NodeChain<Image, Image> mPreviewNodeChain2;

    /**
     * Runs the background chain (face landmark, then human tracking) for frames on the retouch
     * path; it is paired with mPreviewNodeChain.
     */
    private MakerUtils.BackgroundNodeChainExecutor mArBgNodeChainExecutor;

    /**
     * Background executor for the no-retouch path; it runs only the face landmark node, because
     * human tracking sits in mPreviewNodeChain2 on that path.
     */
    private MakerUtils.BackgroundNodeChainExecutor mArBgNodeChainExecutor2;

    /**
     * Sits in both background chains, so it sees every processed frame; its custom FR output port
     * feeds mFaceRecognitionNode.
     */
    private FaceLandmarkNodeBase mFaceLandmarkNode;

    /**
     * Belongs to no chain; its only input is the port connected to the landmark node in
     * initializeMaker.
     */
    private FaceRecognitionNodeBase mFaceRecognitionNode;

    /**
     * Shared by two chains, the background chain of the retouch path and the foreground chain of
     * the other path, so it processes frames on either path.
     */
    private HumanTrackingNodeBase mHumanTrackingNode;

    /**
     * Its face retouch level picks the chain pair for each frame, and most private keys map to its
     * setters and getters.
     */
    private BeautyNodeBase mBeautyNode;

    /**
     * Forwards only software face detection results; preview results, relight data and errors are
     * received and dropped.
     */
    private final BeautyNodeBase.NodeCallback mBeautyNodeCallback = new BeautyNodeBase.NodeCallback() {
        @Override
        public void onPreviewProcessResult(int processedStream, Object output) {
        }

        @Override
        public void onRelightData(RelightTransformData[] transform) {
        }

        @Override
        public void onError() {
        }

        @Override
        public void onSwFaceDetection(Face[] faces) {
            // Reads mCamDevice once into a local, so the null check and the callback use the same
            // reference even if the field changes meanwhile.
            CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                // Nothing is forwarded when no face detection callback is registered, and no frame
                // data is kept.
                Optional.ofNullable(mMakerCallbackManager.getSwFaceDetectionEventCallback())
                        .ifPresent(callback -> callback.onSwFaceDetection(faces, camDevice));
            }
        }
    };

    private final com.samsung.android.camera.core2.node.faceLandmark.FaceLandmarkNodeBase.NodeCallback
            mFaceLandmarkNodeCallback = new FaceLandmarkNodeBase.NodeCallback() {

        @Override
        public void onFaceLandmarkData(byte[] lmInfo) {
            // Passes the raw landmark bytes through unchanged, together with the device they came
            // from.
            CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                Optional.ofNullable(mMakerCallbackManager.getFaceLandmarkEventCallback())
                        .ifPresent(callback -> callback.onFaceLandmarkData(lmInfo, camDevice));
            }
        }
    };

    private final com.samsung.android.camera.core2.node.faceRecognition.FaceRecognitionNodeBase.NodeCallback
            mFaceRecognitionNodeCallback = new FaceRecognitionNodeBase.NodeCallback() {

        @Override
        public void onExtractFeatureData(FaceRecognitionFeatureData[] faceRects) {
            // Feature data and errors both go to the same face recognition event callback, and
            // both are skipped when the device is null.
            CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                Optional.ofNullable(mMakerCallbackManager.getFaceRecognitionEventCallback())
                        .ifPresent(callback -> callback.onExtractFeatureData(faceRects, camDevice));
            }
        }

        @Override
        public void onError(int errorCode) {
            CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                Optional.ofNullable(mMakerCallbackManager.getFaceRecognitionEventCallback())
                        .ifPresent(callback -> callback.onError(errorCode, camDevice));
            }
        }
    };

    private final com.samsung.android.camera.core2.node.humanTracking.HumanTrackingNodeBase.NodeCallback
            mHumanTrackingNodeCallback = new HumanTrackingNodeBase.NodeCallback() {

        @Override
        public void onHumanTrackingData(byte[] status, Rect[] faces, Rect[] bodies) {
            CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                // The log reads faces.length and bodies.length, so both arrays must be non-null
                // before the callback runs.
                CLog.i(ARCORE_PLUS_PHOTO_TAG, "onHumanTrackingData - face num=%d, body num=%d",
                        faces.length, bodies.length);
                Optional.ofNullable(mMakerCallbackManager.getHumanTrackingEventCallback())
                        .ifPresent(callback -> callback.onHumanTrackingData(status, faces, bodies, camDevice));
            }
        }
    };


    public ArCorePlusPhotoMaker(@NonNull Handler handler, @NonNull Context cxt) {
        super(handler, cxt);
        // YUV_420_888 is the format of the single image callback that createPreviewCbConfig
        // registers.
        mMainPreviewCbImageFormat = ImageFormat.YUV_420_888;
        // Handles each preview image: it feeds the chosen background chain, produces the
        // foreground chain's output as the preview, then passes the original image on to the extra
        // preview and client callbacks.
        mCamDeviceMainPreviewCallback = (imgPhaseToCore2, camCapability) -> {
            // The frame goes to no node or callback unless lockIfFlagEnabled returns true.
            if (mPreviewProcessLock.lockIfFlagEnabled()) {
                try {
                    // mBeautyNode is dereferenced without a null check, so this path relies on
                    // initializeMaker having created it.
                    int faceRetouchLevel = mBeautyNode.getBeautyFaceRetouchLevel();
                    CLog.v(ARCORE_PLUS_PHOTO_TAG, "MainPreviewCallback onPreviewFrame - " +
                            "beautyFaceRetouchLevel=%d", faceRetouchLevel);

                    // For example, level 3 sends the frame to landmark and tracking in the
                    // background and shows the beauty output, while level 0 sends it to landmark
                    // only in the background and shows the human tracking chain's output.
                    if (faceRetouchLevel > 0) {
                        // The background executor is handed the frame before the foreground chain
                        // processes it; a new empty ExtraBundle is made for each frame.
                        mArBgNodeChainExecutor.execute(imgPhaseToCore2, new ExtraBundle());
                        producePreviewFrame(mPreviewNodeChain.process(imgPhaseToCore2));
                    } else {
                        mArBgNodeChainExecutor2.execute(imgPhaseToCore2, new ExtraBundle());
                        producePreviewFrame(mPreviewNodeChain2.process(imgPhaseToCore2));
                    }
                    // The extra preview and the client preview callback receive the input image,
                    // not the processed chain output.
                    produceExtraPreviewFrame(imgPhaseToCore2);
                    CallbackHelper.PreviewCallbackHelper.onPreviewFrame(ARCORE_PLUS_PHOTO_TAG, mMainPreviewCallback,
                            imgPhaseToCore2, mCamDevice);
                } finally {
                    // Unlocking in finally keeps a throwing node from leaving the lock held, which
                    // would block releaseMaker.
                    mPreviewProcessLock.unlock();
                }
            }
        };
    }

    @NonNull
    @Override
    protected SessionConfig.PreviewCbConfigCollector createPreviewCbConfig(
            @NonNull CamCapability camCapability) {
        // Only the main image callback is configured; the second slot is left null.
        return new SessionConfig.PreviewCbConfigCollector(
                new SessionConfig.ImageCbConfig(mMainPreviewCbImageFormat, mMainPreviewCbSize,
                        mMainPreviewCbOption),
                null
        );
    }

    @Override
    protected void onPreviewResult(@NonNull CaptureResult result,
            @NonNull CamCapability camCapability) {
        BeautyNodeBase beautyNode = mBeautyNode;
        // Light and ISO hints are skipped until the beauty node exists and reports it is
        // initialized.
        if (beautyNode != null && beautyNode.isInitialized()) {
            Integer lightCondition = SemCaptureResult.get(result, SemCaptureResult.CONTROL_LIGHT_CONDITION);
            if (lightCondition != null) {
                // The low-light flag is true when the light condition is 16 or more: 20 gives true
                // and 15 gives false.
                beautyNode.setLLSProperty(16 <= lightCondition);
            }
            int[] sensorWdrSensitivity = SemCaptureResult.get(result, SemCaptureResult.SENSOR_WDR_SENSITIVITY);
            if (sensorWdrSensitivity != null) {
                // Only the first element of the WDR sensitivity array is passed on as the ISO
                // value.
                beautyNode.setIsoProperty(sensorWdrSensitivity[0]);
            }
        }

        // The landmark node gets the latest repeating result only while it is activated.
        Optional.ofNullable(mFaceLandmarkNode).filter(Node::isActivated)
                .ifPresent(node -> node.setLatestRepeatingCaptureResult(result));
    }

    /**
     * Builds the map once, starting from the base class map; put replaces any entry the base holds
     * for the same key. Each lambda casts the Object argument, so a value of the wrong type throws
     * ClassCastException. The lambdas read the node fields when they run, not when they are
     * stored, so after re-initialization they reach the new nodes, but they fail while the fields
     * are null.
     */
    @NonNull
    @Override
    protected HashMap<MakerPrivateKey<?>, Consumer<Object>> getPrivateSettingExecutionMapToSet() {
        if (mPrivateSettingExecutionMapToSet == null) {
            mPrivateSettingExecutionMapToSet = super.getPrivateSettingExecutionMapToSet();
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.ENABLE_SW_FACE_DETECTION,
                    (b) -> mBeautyNode.setFaceDetectionEnable((Boolean) b));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.BEAUTY_RELIGHT_LEVEL,
                    (n) -> mBeautyNode.setRelightLevel((Integer) n));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.BEAUTY_RELIGHT_DIRECTION,
                    (p) -> mBeautyNode.setRelightDirection((Point) p));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.ENABLE_RELIGHT_BEAUTY,
                    (b) -> mBeautyNode.setRelightEnabled((Boolean) b));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.BEAUTY_EFFECT_IGNORE,
                    (b) -> mBeautyNode.setBeautyEffectIgnore((Boolean) b));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.SMART_BEAUTY_LEVEL,
                    (n) -> mBeautyNode.setSmartBeautyLevel((Integer) n));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.BEAUTY_FACE_RETOUCH_LEVEL,
                    (n) -> mBeautyNode.setBeautyFaceRetouchLevel((Integer) n));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.BEAUTY_EYE_ENLARGE_LEVEL,
                    (n) -> mBeautyNode.setEyeEnlargementLevel((Integer) n));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.BEAUTY_SLIM_FACE_LEVEL,
                    (n) -> mBeautyNode.setSlimFaceLevel((Integer) n));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.ENABLE_SMART_BEAUTY,
                    (b) -> mBeautyNode.setSmartBeautyEnable((Boolean) b));
            // The enable keys for landmark and recognition call initializeNode with false as the
            // second argument, while human tracking passes true.
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.ENABLE_FACE_LANDMARK,
                    (b) -> mFaceLandmarkNode.initializeNode((Boolean) b, false));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.FACE_LANDMARK_MODE,
                    (n) -> mFaceLandmarkNode.setFaceLandmarkMode((Integer) n));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.FACE_LANDMARK_TYPE,
                    (n) -> mFaceLandmarkNode.setFaceLandmarkType((Integer) n));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.ENABLE_FACE_RECOGNITION,
                    (b) -> mFaceRecognitionNode.initializeNode((Boolean) b, false));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.ENABLE_HUMAN_TRACKING,
                    (b) -> mHumanTrackingNode.initializeNode((Boolean) b, true));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.HUMAN_TRACKING_MODE,
                    (mode) -> mHumanTrackingNode.setModeConfig((Integer) mode));
            // One orientation value is written to three nodes, while the getter map reads it back
            // from the beauty node alone.
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.DEVICE_ORIENTATION,
                    (orientation) -> setDeviceOrientation((Integer) orientation));
            // This key is set-only; the getter map has no entry for it.
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.REQUEST_FR_FEATURE_DATA,
                    (request) -> mFaceRecognitionNode.requestFRFeatureData((FRFeatureDataRequest) request));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.ENABLE_BEAUTY_BYPASS,
                    (b) -> mBeautyNode.setBeautyBypass((Boolean) b));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.ENABLE_BEAUTY_STR,
                    (b) -> mBeautyNode.setBeautyStrEnable((Boolean) b));
        }
        return mPrivateSettingExecutionMapToSet;
    }

    /**
     * Built once like the setter map. Each callable reads a node field when it is called, so a
     * query made before initializeMaker or after releaseMaker throws NullPointerException.
     */
    @NonNull
    @Override
    protected HashMap<MakerPrivateKey<?>, Callable<Object>> getPrivateSettingExecutionMapToGet() {
        if (mPrivateSettingExecutionMapToGet == null) {
            mPrivateSettingExecutionMapToGet = super.getPrivateSettingExecutionMapToGet();
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.ENABLE_SW_FACE_DETECTION,
                    () -> mBeautyNode.getFaceDetectionEnable());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.BEAUTY_RELIGHT_LEVEL,
                    () -> mBeautyNode.getRelightLevel());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.BEAUTY_RELIGHT_DIRECTION,
                    () -> mBeautyNode.getRelightDirection());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.ENABLE_RELIGHT_BEAUTY,
                    () -> mBeautyNode.getRelightEnabled());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.BEAUTY_EFFECT_IGNORE,
                    () -> mBeautyNode.getBeautyEffectIgnore());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.SMART_BEAUTY_LEVEL,
                    () -> mBeautyNode.getSmartBeautyLevel());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.BEAUTY_FACE_RETOUCH_LEVEL,
                    () -> mBeautyNode.getBeautyFaceRetouchLevel());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.BEAUTY_EYE_ENLARGE_LEVEL,
                    () -> mBeautyNode.getEyeEnlargementLevel());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.BEAUTY_SLIM_FACE_LEVEL,
                    () -> mBeautyNode.getSlimFaceLevel());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.ENABLE_SMART_BEAUTY,
                    () -> mBeautyNode.getSmartBeautyEnable());
            // The enable keys for landmark, recognition and tracking report the node's isActivated
            // state rather than a stored flag.
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.ENABLE_FACE_LANDMARK,
                    () -> mFaceLandmarkNode.isActivated());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.FACE_LANDMARK_MODE,
                    () -> mFaceLandmarkNode.getFaceLandmarkMode());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.FACE_LANDMARK_TYPE,
                    () -> mFaceLandmarkNode.getFaceLandmarkType());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.ENABLE_FACE_RECOGNITION,
                    () -> mFaceRecognitionNode.isActivated());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.ENABLE_HUMAN_TRACKING,
                    () -> mHumanTrackingNode.isActivated());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.HUMAN_TRACKING_MODE,
                    () -> mHumanTrackingNode.getModeConfig());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.DEVICE_ORIENTATION,
                    () -> mBeautyNode.getDeviceOrientation());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.ENABLE_BEAUTY_BYPASS,
                    () -> mBeautyNode.getBeautyBypass());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.ENABLE_BEAUTY_STR,
                    () -> mBeautyNode.getBeautyStrEnable());
        }
        return mPrivateSettingExecutionMapToGet;
    }

    /**
     * Maps keys to executors that turn repeating modes on or off after a setting changes,
     * extending the base class map once.
     */
    @NonNull
    @Override
    protected HashMap<MakerPrivateKey<?>, MakerBase.ApplyRepeatingKeyExecutor<Object, Integer>>
    getApplyRepeatingKeyExecutionMap() {
        if (mApplyRepeatingKeyExecutionMap == null) {
            mApplyRepeatingKeyExecutionMap = super.getApplyRepeatingKeyExecutionMap();
            // The four beauty level keys share one body: the argument is ignored,
            // needPreviewBeauty is read from the current node, and that result both switches
            // preview frame production and sets the live beauty repeating key.
            mApplyRepeatingKeyExecutionMap.put(MakerPrivateKey.SMART_BEAUTY_LEVEL,
                    (p) -> {
                        BeautyNodeBase node = mBeautyNode;
                        enableProducePreviewFrame(node.needPreviewBeauty());
                        return applyRepeatingKey(PhotoMakerBase.PhotoMakerRepeatingModeManager.REPEATING_KEY_LIVE_BEAUTY,
                                node.needPreviewBeauty());
                    }
            );
            mApplyRepeatingKeyExecutionMap.put(MakerPrivateKey.BEAUTY_FACE_RETOUCH_LEVEL,
                    (p) -> {
                        BeautyNodeBase node = mBeautyNode;
                        enableProducePreviewFrame(node.needPreviewBeauty());
                        return applyRepeatingKey(PhotoMakerBase.PhotoMakerRepeatingModeManager.REPEATING_KEY_LIVE_BEAUTY,
                                node.needPreviewBeauty());
                    }
            );
            mApplyRepeatingKeyExecutionMap.put(MakerPrivateKey.BEAUTY_EYE_ENLARGE_LEVEL,
                    (p) -> {
                        BeautyNodeBase node = mBeautyNode;
                        enableProducePreviewFrame(node.needPreviewBeauty());
                        return applyRepeatingKey(PhotoMakerBase.PhotoMakerRepeatingModeManager.REPEATING_KEY_LIVE_BEAUTY,
                                node.needPreviewBeauty());
                    }
            );
            mApplyRepeatingKeyExecutionMap.put(MakerPrivateKey.BEAUTY_SLIM_FACE_LEVEL,
                    (p) -> {
                        BeautyNodeBase node = mBeautyNode;
                        enableProducePreviewFrame(node.needPreviewBeauty());
                        return applyRepeatingKey(PhotoMakerBase.PhotoMakerRepeatingModeManager.REPEATING_KEY_LIVE_BEAUTY,
                                node.needPreviewBeauty());
                    }
            );
            // The five enable keys cast the argument to Boolean, apply it to their own repeating
            // key and box the int result.
            mApplyRepeatingKeyExecutionMap.put(MakerPrivateKey.ENABLE_FACE_LANDMARK,
                    (Object param) -> Integer.valueOf(applyRepeatingKey(
                            PhotoMakerBase.PhotoMakerRepeatingModeManager.REPEATING_KEY_FACE_LANDMARK, (Boolean) param)));
            mApplyRepeatingKeyExecutionMap.put(MakerPrivateKey.ENABLE_FACE_RECOGNITION,
                    (Object param) -> Integer.valueOf(applyRepeatingKey(
                            PhotoMakerBase.PhotoMakerRepeatingModeManager.REPEATING_KEY_FACE_RECOGNITION, (Boolean) param)));
            mApplyRepeatingKeyExecutionMap.put(MakerPrivateKey.ENABLE_HUMAN_TRACKING,
                    (Object param) -> Integer.valueOf(applyRepeatingKey(
                            PhotoMakerBase.PhotoMakerRepeatingModeManager.REPEATING_KEY_HUMAN_TRACKING, (Boolean) param)));
            mApplyRepeatingKeyExecutionMap.put(MakerPrivateKey.ENABLE_RELIGHT_BEAUTY,
                    (Object param) -> Integer.valueOf(applyRepeatingKey(
                            PhotoMakerBase.PhotoMakerRepeatingModeManager.REPEATING_KEY_RELIGHT_BEAUTY, (Boolean) param)));
            mApplyRepeatingKeyExecutionMap.put(MakerPrivateKey.ENABLE_SW_FACE_DETECTION,
                    (Object param) -> Integer.valueOf(applyRepeatingKey(
                            PhotoMakerBase.PhotoMakerRepeatingModeManager.REPEATING_KEY_SW_FACE_DETECTION, (Boolean) param)));
        }
        return mApplyRepeatingKeyExecutionMap;
    }

    /**
     * Does not check for null, so it needs initializeMaker to have run; the face recognition node
     * is not given the orientation.
     */
    private void setDeviceOrientation(int orientation) {
        mBeautyNode.setDeviceOrientation(orientation);
        mFaceLandmarkNode.setDeviceOrientation(orientation);
        mHumanTrackingNode.setDeviceOrientation(orientation);
    }

    @Override
    protected void initializeMaker() {
        // The base class is initialized before the lock is taken, so base setup such as the
        // preview size is in place when the nodes are built from it.
        super.initializeMaker();
        CLog.i(ARCORE_PLUS_PHOTO_TAG, "initializeMaker E");
        // Holding the lock while the fields are assigned keeps the frame callback from using a
        // half-built set of nodes and chains.
        mPreviewProcessLock.lock();
        try {
            // initialize nodes
            mBeautyNode = NodeFactory.create(BeautyNodeBase.class,
                    new BeautyNodeBase.BeautyInitParam(mMainPreviewCbSize, mCamDevice.getCamCapability()),
                    mBeautyNodeCallback);
            // Only the beauty node is initialized here; the other three are created but are
            // started through their enable keys.
            mBeautyNode.initialize(true, true);
            mBeautyNode.setPreviewBeautyEnable(true);
            mHumanTrackingNode = NodeFactory.create(HumanTrackingNodeBase.class,
                    new HumanTrackingNodeBase.HumanTrackingInitParam(mMainPreviewCbSize, mCamDevice.getCamCapability()),
                    mHumanTrackingNodeCallback);

            mFaceLandmarkNode = NodeFactory.create(FaceLandmarkNodeBase.class,
                    new FaceLandmarkNodeBase.FaceLandmarkInitParam(mMainPreviewCbSize, mCamDevice.getCamCapability()),
                    mFaceLandmarkNodeCallback);

            mFaceRecognitionNode = NodeFactory.create(FaceRecognitionNodeBase.class,
                    mMainPreviewCbSize, mFaceRecognitionNodeCallback);

            // create nodeChain
            mPreviewNodeChain = new NodeChain<Image, Image>(
                    new NodeChain.Key<Image, Image>(
                            1, Node.PORT_TYPE_PREVIEW) {
                    });
            // Chain ids 1 to 4 are distinct, one id for each of the four chains built below.
            mPreviewNodeChain.addNode(mBeautyNode, BeautyNodeBase.class, Node.PORT_TYPE_PREVIEW);

            NodeChain<ImageBuffer, Void> mArBgNodeChain = new NodeChain<ImageBuffer, Void>(
                    new NodeChain.Key<ImageBuffer, Void>(
                            3, Node.PORT_TYPE_BACKGROUND_PREVIEW) {
                    });
            // Landmark is added before human tracking, so that is the order in which the
            // background chain runs them.
            mArBgNodeChain.addNode(mFaceLandmarkNode, FaceLandmarkNodeBase.class,
                    Node.PORT_TYPE_BACKGROUND_PREVIEW);
            mArBgNodeChain.addNode(mHumanTrackingNode, HumanTrackingNodeBase.class,
                    Node.PORT_TYPE_BACKGROUND_PREVIEW);
            mArBgNodeChainExecutor = new MakerUtils.BackgroundNodeChainExecutor(
                    mArBgNodeChain, mMainPreviewCbSize);

            {
                mPreviewNodeChain2 = new NodeChain<Image, Image>(
                        new NodeChain.Key<Image, Image>(
                                2, Node.PORT_TYPE_PREVIEW) {
                        });
                mPreviewNodeChain2.addNode(mHumanTrackingNode, HumanTrackingNodeBase.class,
                        Node.PORT_TYPE_PREVIEW);
                NodeChain<ImageBuffer, Void> mArBgNodeChain2 = new NodeChain<ImageBuffer, Void>(
                        new NodeChain.Key<ImageBuffer, Void>(
                                4, Node.PORT_TYPE_BACKGROUND_PREVIEW) {
                        });
                mArBgNodeChain2.addNode(mFaceLandmarkNode, FaceLandmarkNodeBase.class,
                        Node.PORT_TYPE_BACKGROUND_PREVIEW);
                mArBgNodeChainExecutor2 = new MakerUtils.BackgroundNodeChainExecutor(
                        mArBgNodeChain2, mMainPreviewCbSize);
            }
            // Connected once for both paths, since the landmark node runs in both background
            // chains and face recognition gets its input only through this port.
            Node.connectPort(mFaceLandmarkNode.OUTPUTPORT_CUSTOM_FR,
                    mFaceRecognitionNode.INPUTPORT_CUSTOM_FR);

        } finally {
            mPreviewProcessLock.unlock();
        }
        CLog.i(ARCORE_PLUS_PHOTO_TAG, "initializeMaker X");
    }

    @Override
    protected void releaseMaker() {
        // The base class is released before the lock is taken here.
        super.releaseMaker();
        CLog.i(ARCORE_PLUS_PHOTO_TAG, "releaseMaker");
        // Taking the lock makes release wait for a frame that is still being processed.
        mPreviewProcessLock.lock();
        try {
            // Each field is checked and then cleared, so a repeated call skips the parts already
            // released.
            if (mBeautyNode != null) {
                mBeautyNode.release();
                mBeautyNode = null;
            }
            if (mPreviewNodeChain != null) {
                mPreviewNodeChain.release();
                mPreviewNodeChain = null;
            }
            if (mPreviewNodeChain2 != null) {
                mPreviewNodeChain2.release();
                mPreviewNodeChain2 = null;
            }
            if (mArBgNodeChainExecutor != null) {
                mArBgNodeChainExecutor.release();
                mArBgNodeChainExecutor = null;
            }
            if (mArBgNodeChainExecutor2 != null) {
                mArBgNodeChainExecutor2.release();
                mArBgNodeChainExecutor2 = null;
            }
            // The face recognition node belongs to no chain, so it is released here. The other two
            // nodes are only dereferenced; the chains and the executors above release them.
            mFaceLandmarkNode = null;
            if (mFaceRecognitionNode != null) {
                mFaceRecognitionNode.release();
            }
            mFaceRecognitionNode = null;
            mHumanTrackingNode = null;
        } finally {
            mPreviewProcessLock.unlock();
        }
    }

    @NonNull
    @Override
    protected CLog.Tag getMakerTag() {
        // Tag shared by every log line of this maker, including the node callbacks.
        return ARCORE_PLUS_PHOTO_TAG;
    }

}
