/*
 * Builds an AR preview maker that passes each YUV preview frame through face and body analysis
 * nodes and, when face retouching is on, a beauty node. The maker creates five nodes under the
 * preview lock and wires them into two pairs of chains. For every frame, the retouch level picks
 * one pair: a foreground chain whose output becomes the produced preview frame, and a background
 * executor that runs landmark detection, plus human tracking in the beauty pair. Landmark and
 * tracking output reach the attribute and recognition nodes through connected ports. Node results
 * go back to clients through the event callbacks in the maker callback manager, and string-free
 * keys in three lazily built maps get, set and apply per-node settings.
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

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.MakerPrivateKey;
import com.samsung.android.camera.core2.callbackutil.CallbackHelper;
import com.samsung.android.camera.core2.container.DeviceConfiguration;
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
import com.samsung.android.camera.core2.node.facialAttribute.FacialAttributeNodeBase;
import com.samsung.android.camera.core2.node.humanTracking.HumanTrackingNodeBase;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.ImageBuffer;

import java.util.HashMap;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

class ArPhotoMaker extends PhotoMakerBase {

    /**
     * Log tag shared by every log line of this maker and returned from getMakerTag.
     */
    private static final CLog.Tag AR_PHOTO_TAG = new CLog.Tag(ArPhotoMaker.class.getSimpleName());

    /**
     * Analysis and beauty nodes are created in initializeMaker and cleared in releaseMaker, both
     * under mPreviewProcessLock, so they are null before initialization and after release.
     */
    private HumanTrackingNodeBase mHumanTrackingNode;
    private FaceLandmarkNodeBase mFaceLandmarkNode;
    private FacialAttributeNodeBase mFacialAttributeNode;
    private FaceRecognitionNodeBase mFaceRecognitionNode;
    private BeautyNodeBase mBeautyNode;
    /**
     * Foreground chain holding only the beauty node, used while the face retouch level is above
     * zero.
     */
    private NodeChain<Image, Image> mPreviewNodeChain;
    /**
     * Foreground chain holding only the human tracking node on its preview port, used while the
     * retouch level is zero or below.
     */
    private NodeChain<Image, Image> mPreviewNodeChain2;
    /**
     * Background executor that runs face landmark then human tracking, paired with
     * mPreviewNodeChain.
     */
    private MakerUtils.BackgroundNodeChainExecutor mArBgNodeChainExecutor;
    /**
     * Background executor that runs face landmark alone, paired with mPreviewNodeChain2; tracking
     * then runs in the foreground chain instead.
     */
    private MakerUtils.BackgroundNodeChainExecutor mArBgNodeChainExecutor2;


    /**
     * Only onSwFaceDetection is forwarded to clients; preview results, errors and relight data
     * from the beauty node are dropped here.
     */
    private final BeautyNodeBase.NodeCallback mBeautyNodeCallback = new BeautyNodeBase.NodeCallback() {
        @Override
        public void onPreviewProcessResult(int pathType, Object result) {
        }

        @Override
        public void onError() {
        }

        @Override
        public void onSwFaceDetection(Face[] faces) {
            // mCamDevice is copied to a local once, so the null check and the lambda both see the
            // same device even if the field changes on another thread meanwhile.
            final CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                Optional.ofNullable(mMakerCallbackManager.getSwFaceDetectionEventCallback()).ifPresent(
                        callback -> callback.onSwFaceDetection(faces, camDevice)
                );
            }
        }

        @Override
        public void onRelightData(RelightTransformData[] data) {
        }
    };

    /**
     * Forwards raw landmark bytes to the face landmark event callback, only while a camera device
     * is attached and a callback is registered.
     */
    private final FaceLandmarkNodeBase.NodeCallback mFaceLandmarkNodeCallback = new FaceLandmarkNodeBase.NodeCallback() {
        @Override
        public void onFaceLandmarkData(byte[] data) {
            final CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                Optional.ofNullable(mMakerCallbackManager.getFaceLandmarkEventCallback()).ifPresent(
                        callback -> callback.onFaceLandmarkData(data, camDevice));
            }
        }
    };

    /**
     * Both recognition events go to the same face recognition event callback, tagged with the
     * current camera device; with no device or no callback they are dropped.
     */
    private final FaceRecognitionNodeBase.NodeCallback mFaceRecognitionNodeCallback = new FaceRecognitionNodeBase.NodeCallback() {
        @Override
        public void onError(int status) {
            final CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                Optional.ofNullable(mMakerCallbackManager.getFaceRecognitionEventCallback()).ifPresent(
                        callback -> callback.onError(status, camDevice));
            }
        }

        @Override
        public void onExtractFeatureData(FaceRecognitionFeatureData[] faceRecognitionFeatureData) {
            final CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                Optional.ofNullable(mMakerCallbackManager.getFaceRecognitionEventCallback()).ifPresent(
                        callback -> callback.onExtractFeatureData(faceRecognitionFeatureData, camDevice));
            }
        }

    };

    /**
     * Forwards facial attribute errors and per-frame results, with the frame number passed through
     * unchanged, to the facial attribute event callback.
     */
    private final FacialAttributeNodeBase.NodeCallback mFacialAttributeCallback = new FacialAttributeNodeBase.NodeCallback() {
        @Override
        public void onError(int status) {
            final CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                Optional.ofNullable(mMakerCallbackManager.getFacialAttributeEventCallback()).ifPresent(
                        callback -> callback.onError(status, camDevice)
                );
            }
        }

        @Override
        public void onFacialAttributeResult(long nFrame, byte[] eventIntent) {
            final CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                Optional.ofNullable(mMakerCallbackManager.getFacialAttributeEventCallback()).ifPresent(
                        callback -> callback.onFacialAttributeResult(nFrame, eventIntent, camDevice)
                );
            }
        }
    };

    /**
     * Forwards tracking data with its face-area and body rectangles to the human tracking event
     * callback when a device is attached.
     */
    private final HumanTrackingNodeBase.NodeCallback mHumanTrackingNodeCallback = new HumanTrackingNodeBase.NodeCallback() {
        @Override
        public void onHumanTrackingData(byte[] data, Rect[] trackingAreaInfo, Rect[] trackingBodyInfo) {
            final CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                // The face and body counts are the lengths of the two rectangle arrays, so both
                // arrays must be non-null here or the log call throws.
                CLog.i(AR_PHOTO_TAG, "onHumanTrackingData - face num=%d, body num=%d",
                        trackingAreaInfo.length, trackingBodyInfo.length);

                Optional.ofNullable(mMakerCallbackManager.getHumanTrackingEventCallback()).ifPresent(
                        callback -> callback.onHumanTrackingData(data, trackingAreaInfo, trackingBodyInfo, camDevice));
            }
        }
    };

    /**
     * Sets up the preview callback format, turns off preview updates from the HAL and installs the
     * frame handler that drives all per-frame processing.
     */
    public ArPhotoMaker(Handler handler, Context context) {
        super(handler, context);
        // YUV_420_888 is the format the nodes receive as each preview Image.
        mMainPreviewCbImageFormat = ImageFormat.YUV_420_888;
        mPreviewUpdateByHal = Boolean.FALSE;
        // Runs for each main preview frame. If lockIfFlagEnabled does not take the lock, the frame
        // is neither processed nor forwarded from here.
        mCamDeviceMainPreviewCallback = (image, camDevice) -> {
            // Holding the lock keeps initializeMaker and releaseMaker, which take the same lock,
            // from swapping nodes or chains while a frame is in flight.
            if (mPreviewProcessLock.lockIfFlagEnabled()) {
                try {
                    // The retouch level is read fresh for every frame, so a level change through
                    // the setting map takes effect on the next frame. Example: level 3 picks the
                    // beauty pair, level 0 picks the tracking pair.
                    int beautyFaceRetouchLevel = mBeautyNode.getBeautyFaceRetouchLevel();
                    CLog.v(AR_PHOTO_TAG, "MainPreviewCallback onPreviewFrame - beautyFaceRetouchLevel=%d", beautyFaceRetouchLevel);

                    // The background executor is handed the frame before the foreground chain
                    // processes it, so landmark analysis starts from the same input the preview
                    // output is built from.
                    if (beautyFaceRetouchLevel > 0) {
                        mArBgNodeChainExecutor.execute(image, new ExtraBundle());
                        producePreviewFrame(mPreviewNodeChain.process(image));
                    } else {
                        mArBgNodeChainExecutor2.execute(image, new ExtraBundle());
                        producePreviewFrame(mPreviewNodeChain2.process(image));
                    }
                    // The extra preview frame is produced from the input image, not from the chain
                    // output.
                    produceExtraPreviewFrame(image);

                    // The client preview callback also gets the unprocessed input image, after the
                    // processed frame has been produced.
                    CallbackHelper.PreviewCallbackHelper.onPreviewFrame(AR_PHOTO_TAG, mMainPreviewCallback, image, mCamDevice);
                } finally {
                    // Released in finally so an exception from a node cannot leave the preview
                    // lock held and block initializeMaker or releaseMaker.
                    mPreviewProcessLock.unlock();
                }
            }
        };
    }

    /**
     * Each check rejects a null camera device, a null configuration, or a configuration with null
     * parameters before a connection is made.
     */
    @Override
    protected void checkValidConnection(CamDevice camDevice, DeviceConfiguration deviceConfiguration) {
        CLog.v(TAG, "checkValidConnection");
        ConditionChecker.checkNotNull(camDevice, "camDevice");
        ConditionChecker.checkNotNull(deviceConfiguration, "deviceConfiguration");
        ConditionChecker.checkNotNull(deviceConfiguration.getParameters(), "parameters in deviceConfiguration");
    }

    /**
     * Only the preview request builder map is supplied; the other two builder slots are null.
     */
    @Override
    protected SessionConfig.BuilderConfig createBuilderConfig() {
        return new SessionConfig.BuilderConfig(mPreviewRequestBuilderMap, null, null);
    }

    /**
     * Returns null, so this maker supplies no thumbnail callback config; the picture and depth
     * config methods below do the same for their outputs.
     */
    @Override
    protected SessionConfig.ImageCbConfig createThumbnailCbConfig() {
        return null;
    }

    @Override
    protected SessionConfig.PicCbConfigCollector createFirstPicCbConfig() {
        return null;
    }

    @Override
    protected SessionConfig.PicCbConfigCollector createSecondPicCbConfig() {
        return null;
    }

    @Override
    protected SessionConfig.PicCbConfigCollector createThirdPicCbConfig() {
        return null;
    }

    @Override
    protected SessionConfig.DepthCbConfigCollector createDepthCbConfig() {
        return null;
    }

    /**
     * Feeds repeating capture results into the beauty and landmark nodes; the beauty node is used
     * only after it reports it is initialized.
     */
    @Override
    protected void onPreviewResult(CaptureResult result, CamCapability camCapability) {
        // Read into a local once so a concurrent releaseMaker clearing the field cannot cause a
        // null dereference between the check and the calls.
        BeautyNodeBase beautyNode = mBeautyNode;
        if (beautyNode != null && beautyNode.isInitialized()) {
            Integer lightCondition = SemCaptureResult.get(result, SemCaptureResult.CONTROL_LIGHT_CONDITION);
            if (lightCondition != null) {
                // Low-light state is true when the vendor light condition is 16 or more. Example:
                // a value of 20 sets it true, 15 sets it false, and a missing key leaves the
                // property unchanged.
                beautyNode.setLLSProperty(16 <= lightCondition);
            }

            int[] isoValue = SemCaptureResult.get(result, SemCaptureResult.SENSOR_WDR_SENSITIVITY);
            if (isoValue != null) {
                // Only the first element of the sensitivity array is passed on as the ISO value.
                beautyNode.setIsoProperty(isoValue[0]);
            }
        }

        // An inactive or absent landmark node gets no capture result.
        Optional.ofNullable(mFaceLandmarkNode)
                .filter(Node::isActivated)
                .ifPresent(node -> node.setLatestRepeatingCaptureResult(result));
    }

    /**
     * Built once on first use, starting from the superclass map, then cached in the field. Each
     * getter reads the node field when it runs, so it reflects the current node but needs
     * initializeMaker to have run first.
     */
    @Override
    protected HashMap<MakerPrivateKey<?>, Callable<Object>> getPrivateSettingExecutionMapToGet() {
        if (mPrivateSettingExecutionMapToGet == null) {
            mPrivateSettingExecutionMapToGet = super.getPrivateSettingExecutionMapToGet();

            // DEVICE_ORIENTATION below is read back from the beauty node only, although the setter
            // pushes it to three nodes.
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.BEAUTY_EFFECT_IGNORE, () -> mBeautyNode.getBeautyEffectIgnore());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.BEAUTY_EYE_ENLARGE_LEVEL, () -> mBeautyNode.getEyeEnlargementLevel());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.BEAUTY_FACE_COLOR_LEVEL, () -> mBeautyNode.getFaceColorLevel());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.BEAUTY_FACE_RETOUCH_LEVEL, () -> mBeautyNode.getBeautyFaceRetouchLevel());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.BEAUTY_RELIGHT_DIRECTION, () -> mBeautyNode.getRelightDirection());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.BEAUTY_RELIGHT_LEVEL, () -> mBeautyNode.getRelightLevel());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.BEAUTY_SLIM_FACE_LEVEL, () -> mBeautyNode.getSlimFaceLevel());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.DEVICE_ORIENTATION, () -> mBeautyNode.getDeviceOrientation());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.ENABLE_BEAUTY_BYPASS, () -> mBeautyNode.getBeautyBypass());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.ENABLE_BEAUTY_STR, () -> mBeautyNode.getBeautyStrEnable());
            // The enable keys for landmark, recognition, attribute and tracking report whether the
            // node is activated, not a stored flag.
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.ENABLE_FACE_LANDMARK, () -> mFaceLandmarkNode.isActivated());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.ENABLE_FACE_RECOGNITION, () -> mFaceRecognitionNode.isActivated());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.ENABLE_FACIAL_ATTRIBUTE, () -> mFacialAttributeNode.isActivated());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.ENABLE_HUMAN_TRACKING, () -> mHumanTrackingNode.isActivated());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.ENABLE_RELIGHT_BEAUTY, () -> mBeautyNode.getRelightEnabled());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.ENABLE_SMART_BEAUTY, () -> mBeautyNode.getSmartBeautyEnable());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.ENABLE_SW_FACE_DETECTION, () -> mBeautyNode.getFaceDetectionEnable());

            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.FACE_LANDMARK_MODE, () -> mFaceLandmarkNode.getFaceLandmarkMode());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.FACE_LANDMARK_TYPE, () -> mFaceLandmarkNode.getFaceLandmarkType());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.FACIAL_ATTRIBUTE_EXPRESSION_MODE, () -> mFacialAttributeNode.getFacialExpressionMode());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.FACIAL_ATTRIBUTE_INTERVAL, () -> mFacialAttributeNode.getInterval());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.HUMAN_TRACKING_MODE, () -> mHumanTrackingNode.getModeConfig());
        }
        return mPrivateSettingExecutionMapToGet;
    }

    /**
     * Built once on first use from the superclass map. Each setter casts the value to its exact
     * boxed type, so a value of another type throws ClassCastException, and a null Boolean or
     * Integer throws NullPointerException when unboxed.
     */
    @Override
    protected HashMap<MakerPrivateKey<?>, Consumer<Object>> getPrivateSettingExecutionMapToSet() {
        if (mPrivateSettingExecutionMapToSet == null) {
            mPrivateSettingExecutionMapToSet = super.getPrivateSettingExecutionMapToSet();

            // BEAUTY_SELFIE_TONE_MODE, REQUEST_FR_FEATURE_DATA and SMART_BEAUTY_LEVEL appear only
            // in this set map, not in the get map above.
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.BEAUTY_EFFECT_IGNORE, v -> mBeautyNode.setBeautyEffectIgnore((Boolean) v));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.BEAUTY_EYE_ENLARGE_LEVEL, v -> mBeautyNode.setEyeEnlargementLevel((Integer) v));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.BEAUTY_FACE_COLOR_LEVEL, v -> mBeautyNode.setFaceColorLevel((Integer) v));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.BEAUTY_FACE_RETOUCH_LEVEL, v -> mBeautyNode.setBeautyFaceRetouchLevel((Integer) v));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.BEAUTY_RELIGHT_DIRECTION, v -> mBeautyNode.setRelightDirection((Point) v));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.BEAUTY_RELIGHT_LEVEL, v -> mBeautyNode.setRelightLevel((Integer) v));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.BEAUTY_SLIM_FACE_LEVEL, v -> mBeautyNode.setSlimFaceLevel((Integer) v));
            // Orientation goes through setDeviceOrientation, which updates the beauty, landmark
            // and tracking nodes together.
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.DEVICE_ORIENTATION, v -> setDeviceOrientation((Integer) v));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.ENABLE_BEAUTY_BYPASS, v -> mBeautyNode.setBeautyBypass((Boolean) v));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.ENABLE_BEAUTY_STR, v -> mBeautyNode.setBeautyStrEnable((Boolean) v));
            // Enabling or disabling a node goes through initializeNode with the flag; landmark and
            // recognition pass false as the second argument.
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.ENABLE_FACE_LANDMARK, v -> mFaceLandmarkNode.initializeNode((Boolean) v, false));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.ENABLE_FACE_RECOGNITION, v -> mFaceRecognitionNode.initializeNode((Boolean) v, false));
            // Attribute and tracking pass true as the second argument, unlike landmark and
            // recognition.
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.ENABLE_FACIAL_ATTRIBUTE, v -> mFacialAttributeNode.initializeNode((Boolean) v, true));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.ENABLE_HUMAN_TRACKING, v -> mHumanTrackingNode.initializeNode((Boolean) v, true));

            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.ENABLE_RELIGHT_BEAUTY, v -> mBeautyNode.setRelightEnabled((Boolean) v));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.ENABLE_SMART_BEAUTY, v -> mBeautyNode.setSmartBeautyEnable((Boolean) v));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.ENABLE_SW_FACE_DETECTION, v -> mBeautyNode.setFaceDetectionEnable((Boolean) v));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.BEAUTY_SELFIE_TONE_MODE, v -> mBeautyNode.setSelfieToneMode((Integer) v));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.FACIAL_ATTRIBUTE_EXPRESSION_MODE, v -> mFacialAttributeNode.setFacialExpressionMode((Boolean) v));

            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.FACIAL_ATTRIBUTE_INTERVAL, v -> mFacialAttributeNode.setInterval((Long) v));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.FACE_LANDMARK_TYPE, v -> mFaceLandmarkNode.setFaceLandmarkType((Integer) v));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.FACE_LANDMARK_MODE, v -> mFaceLandmarkNode.setFaceLandmarkMode((Integer) v));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.HUMAN_TRACKING_MODE, v -> mHumanTrackingNode.setModeConfig((Integer) v));
            // The request object is handed straight to the recognition node; its results come back
            // through mFaceRecognitionNodeCallback.
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.REQUEST_FR_FEATURE_DATA, v -> mFaceRecognitionNode.requestFRFeatureData((FRFeatureDataRequest) v));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.SMART_BEAUTY_LEVEL, v -> mBeautyNode.setSmartBeautyLevel((Integer) v));
        }
        return mPrivateSettingExecutionMapToSet;
    }

    /**
     * Built once from the superclass map. Each executor turns a setting change into a
     * repeating-request key state and returns the Integer result of applyRepeatingKey.
     */
    @Override
    protected HashMap<MakerPrivateKey<?>, ApplyRepeatingKeyExecutor<Object, Integer>> getApplyRepeatingKeyExecutionMap() {
        if (mApplyRepeatingKeyExecutionMap == null) {
            mApplyRepeatingKeyExecutionMap = super.getApplyRepeatingKeyExecutionMap();

            // Beauty level changes recompute needPreviewBeauty after the new level is in place,
            // use it to switch preview frame production, then apply the live beauty repeating key
            // with the same value.
            mApplyRepeatingKeyExecutionMap.put(MakerPrivateKey.BEAUTY_EYE_ENLARGE_LEVEL,
                    value -> {
                        enableProducePreviewFrame(mBeautyNode.needPreviewBeauty());
                        return applyRepeatingKey(PhotoMakerRepeatingModeManager.REPEATING_KEY_LIVE_BEAUTY, mBeautyNode.needPreviewBeauty());
                    });
            mApplyRepeatingKeyExecutionMap.put(MakerPrivateKey.BEAUTY_FACE_RETOUCH_LEVEL,
                    value -> {
                        enableProducePreviewFrame(mBeautyNode.needPreviewBeauty());
                        return applyRepeatingKey(PhotoMakerRepeatingModeManager.REPEATING_KEY_LIVE_BEAUTY, mBeautyNode.needPreviewBeauty());
                    });
            mApplyRepeatingKeyExecutionMap.put(MakerPrivateKey.BEAUTY_SLIM_FACE_LEVEL,
                    value -> {
                        enableProducePreviewFrame(mBeautyNode.needPreviewBeauty());
                        return applyRepeatingKey(PhotoMakerRepeatingModeManager.REPEATING_KEY_LIVE_BEAUTY, mBeautyNode.needPreviewBeauty());
                    });

            // For the enable keys, the setting value itself is unboxed to boolean and applied, so
            // it must be a non-null Boolean.
            mApplyRepeatingKeyExecutionMap.put(MakerPrivateKey.ENABLE_FACE_LANDMARK,
                    value -> applyRepeatingKey(PhotoMakerRepeatingModeManager.REPEATING_KEY_FACE_LANDMARK,
                            (boolean) value));
            mApplyRepeatingKeyExecutionMap.put(MakerPrivateKey.ENABLE_FACE_RECOGNITION,
                    value -> applyRepeatingKey(PhotoMakerRepeatingModeManager.REPEATING_KEY_FACE_RECOGNITION,
                            (boolean) value));
            mApplyRepeatingKeyExecutionMap.put(MakerPrivateKey.ENABLE_FACIAL_ATTRIBUTE,
                    value -> applyRepeatingKey(PhotoMakerRepeatingModeManager.REPEATING_KEY_FACIAL_ATTRIBUTE,
                            (boolean) value));
            mApplyRepeatingKeyExecutionMap.put(MakerPrivateKey.ENABLE_HUMAN_TRACKING,
                    value -> applyRepeatingKey(PhotoMakerRepeatingModeManager.REPEATING_KEY_HUMAN_TRACKING,
                            (boolean) value));
            mApplyRepeatingKeyExecutionMap.put(MakerPrivateKey.ENABLE_RELIGHT_BEAUTY,
                    value -> applyRepeatingKey(PhotoMakerRepeatingModeManager.REPEATING_KEY_RELIGHT_BEAUTY,
                            (boolean) value));
            mApplyRepeatingKeyExecutionMap.put(MakerPrivateKey.ENABLE_SW_FACE_DETECTION,
                    value -> applyRepeatingKey(PhotoMakerRepeatingModeManager.REPEATING_KEY_SW_FACE_DETECTION,
                            (boolean) value));
            // The smart beauty level uses the same live beauty key as the other beauty levels.
            mApplyRepeatingKeyExecutionMap.put(MakerPrivateKey.SMART_BEAUTY_LEVEL,
                    value -> {
                        enableProducePreviewFrame(mBeautyNode.needPreviewBeauty());
                        return applyRepeatingKey(PhotoMakerRepeatingModeManager.REPEATING_KEY_LIVE_BEAUTY, mBeautyNode.needPreviewBeauty());
                    });
        }
        return mApplyRepeatingKeyExecutionMap;
    }

    /**
     * Orientation is kept the same across beauty, landmark and tracking; it needs all three nodes
     * to be created.
     */
    private void setDeviceOrientation(int orientation) {
        mBeautyNode.setDeviceOrientation(orientation);
        mFaceLandmarkNode.setDeviceOrientation(orientation);
        mHumanTrackingNode.setDeviceOrientation(orientation);
    }

    /**
     * Creates every node, builds the four chains and connects the analysis ports. The preview lock
     * is held throughout, so no frame sees a partly built set.
     */
    @Override
    protected void initializeMaker() {
        // The superclass runs first; mCamDevice and mMainPreviewCbSize are read right after it.
        super.initializeMaker();
        CLog.i(AR_PHOTO_TAG, "initializeMaker E");

        mPreviewProcessLock.lock();
        try {
            CamCapability camCapability = mCamDevice.getCamCapability();
            BeautyNodeBase.BeautyInitParam param = new BeautyNodeBase.BeautyInitParam(mMainPreviewCbSize, camCapability);
            // Beauty is the only node initialized and given preview beauty here; the others are
            // created but turned on later through their enable keys.
            mBeautyNode = NodeFactory.create(BeautyNodeBase.class, param, mBeautyNodeCallback);
            mBeautyNode.initialize(true, true);
            mBeautyNode.setPreviewBeautyEnable(true);

            mHumanTrackingNode = NodeFactory.create(HumanTrackingNodeBase.class,
                    new HumanTrackingNodeBase.HumanTrackingInitParam(mMainPreviewCbSize, camCapability),
                    mHumanTrackingNodeCallback);

            mFaceLandmarkNode = NodeFactory.create(FaceLandmarkNodeBase.class,
                    new FaceLandmarkNodeBase.FaceLandmarkInitParam(mMainPreviewCbSize, camCapability),
                    mFaceLandmarkNodeCallback);

            mFacialAttributeNode = NodeFactory.create(FacialAttributeNodeBase.class,
                    mMainPreviewCbSize,
                    mFacialAttributeCallback);

            mFaceRecognitionNode = NodeFactory.create(FaceRecognitionNodeBase.class,
                    mMainPreviewCbSize,
                    mFaceRecognitionNodeCallback);

            // Chain keys 1 to 4 give each chain a distinct identity; the beauty chain outputs an
            // Image that becomes the produced preview frame.
            mPreviewNodeChain = new NodeChain<Image, Image>(new NodeChain.Key<Image, Image>(1, Node.PORT_TYPE_PREVIEW) {});
            mPreviewNodeChain.addNode(mBeautyNode, BeautyNodeBase.class, Node.PORT_TYPE_PREVIEW);

            // Background chains take an ImageBuffer and return nothing. Landmark runs before
            // tracking, and the executor is sized to the preview callback size.
            NodeChain<ImageBuffer, Void> arBgNodeChain = new NodeChain<>(new NodeChain.Key<ImageBuffer, Void>(3, Node.PORT_TYPE_BACKGROUND_PREVIEW) {});
            arBgNodeChain.addNode(mFaceLandmarkNode, FaceLandmarkNodeBase.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            arBgNodeChain.addNode(mHumanTrackingNode, HumanTrackingNodeBase.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            mArBgNodeChainExecutor = new MakerUtils.BackgroundNodeChainExecutor(arBgNodeChain, mMainPreviewCbSize);

            // The tracking node is added on its preview port here and on its background port in
            // arBgNodeChain, so it serves both pairs.
            mPreviewNodeChain2 = new NodeChain<Image, Image>(new NodeChain.Key<Image, Image>(2, Node.PORT_TYPE_PREVIEW) {});
            mPreviewNodeChain2.addNode(mHumanTrackingNode, HumanTrackingNodeBase.class, Node.PORT_TYPE_PREVIEW);

            // Landmark alone in the second background chain, so landmark output keeps flowing
            // whichever pair a frame uses.
            NodeChain<ImageBuffer, Void> arBgNodeChain2 = new NodeChain<>(new NodeChain.Key<ImageBuffer, Void>(4, Node.PORT_TYPE_BACKGROUND_PREVIEW) {});
            arBgNodeChain2.addNode(mFaceLandmarkNode, FaceLandmarkNodeBase.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            mArBgNodeChainExecutor2 = new MakerUtils.BackgroundNodeChainExecutor(arBgNodeChain2, mMainPreviewCbSize);

            // Attribute and recognition nodes belong to no chain and get their input only through
            // these ports: landmark feeds both, and tracking also feeds the attribute input.
            Node.connectPort(mFaceLandmarkNode.OUTPUTPORT_CUSTOM_FA, mFacialAttributeNode.INPUTPORT_CUSTOM_FA);
            Node.connectPort(mFaceLandmarkNode.OUTPUTPORT_CUSTOM_FR, mFaceRecognitionNode.INPUTPORT_CUSTOM_FR);
            Node.connectPort(mHumanTrackingNode.OUTPUTPORT_CUSTOM_FA, mFacialAttributeNode.INPUTPORT_CUSTOM_FA);

        } finally {
            mPreviewProcessLock.unlock();
        }
        CLog.i(AR_PHOTO_TAG, "initializeMaker X");
    }

    /**
     * Releases nodes and chains under the preview lock, so an in-flight frame finishes before
     * anything is cleared. The superclass release runs first.
     */
    @Override
    protected void releaseMaker() {
        super.releaseMaker();

        CLog.i(AR_PHOTO_TAG, "releaseMaker");

        mPreviewProcessLock.lock();
        try {
            // The beauty node is released before the chain that holds it.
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

            // The landmark and tracking nodes are cleared here with no release call of their own.
            // The recognition and attribute nodes are in no chain, so they are released here.
            mFaceLandmarkNode = null;
            if (mFaceRecognitionNode != null) {
                mFaceRecognitionNode.release();
                mFaceRecognitionNode = null;
            }
            if (mFacialAttributeNode != null) {
                mFacialAttributeNode.release();
                mFacialAttributeNode = null;
            }
            // Once cleared, any setting map lambda or orientation update that uses these fields
            // fails until initializeMaker runs again.
            mHumanTrackingNode = null;
        } finally {
            mPreviewProcessLock.unlock();
        }
    }

    @Override
    protected CLog.Tag getMakerTag() {
        return AR_PHOTO_TAG;
    }

    /**
     * Identifies this maker to shared code by the sticker index.
     */
    @Override
    protected int getMakerIndex() {
        return MAKER_INDEX_STICKER;
    }

}
