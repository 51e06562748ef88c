/*
 * Runs scene classification on camera preview frames through one or two SceneDetector instances,
 * chosen by the scene detection mode. setSceneDetectMode enables the node, and onInitialized then
 * creates the normal detector, the lite one, or both. Each detector's init listener starts the
 * SceneStateManager once every detector it waits for is ready. When the manager enters ANALYZING
 * it sets mNeedProcessing, which lets processBackgroundPreview copy one frame and the latest
 * capture metadata into a task submitted to the manager. The task tries the normal detector before
 * the lite one and reports category, score and region through NodeCallback, while onDeinitialized
 * destroys the detectors under the same lock the task holds.
 */
package com.samsung.android.camera.core2.node.sceneDetection.samsung.v1;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.Face;
import android.util.Size;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.local.vendorkey.SemCameraMetadata;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.NativeNode;
import com.samsung.android.camera.core2.node.sceneDetection.SceneDetectionNodeBase;
import com.samsung.android.camera.core2.node.sceneDetection.SceneDetectionNodeMeta;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.CalculationUtils;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;
import com.samsung.android.camera.core2.util.SceneStateManager;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import vizinsight.atl.vzimageclassifier.SceneDetector;
import vizinsight.atl.vzimageclassifier.SceneDetectorDestroyer;
import vizinsight.atl.vzimageclassifier.SceneDetectorParam;
import vizinsight.atl.vzimageclassifier.VZEntity;

public class SribSceneDetectionNode extends SceneDetectionNodeBase {
    private static final CLog.Tag SRIB_SCENEDETECTION_V1_TAG =
            new CLog.Tag(SribSceneDetectionNode.class.getSimpleName());

    /**
     * Guards the detector references, categories and preview buffer shared by initialization,
     * deinitialization and the classification task, so a detector is not destroyed while classify
     * runs on it.
     */
    private final Object mSceneDetectorLock = new Object();
    /**
     * Guards the two wait flags as the init listeners update them, so the state manager is started
     * by whichever listener clears its flag last.
     */
    private final Object mSceneDetectorInitLock = new Object();

    /**
     * Most recent repeating result; processBackgroundPreview reads AF, face, focus, brightness and
     * crop data from it, so a frame before the first result makes that method throw, log and
     * return null.
     */
    private CaptureResult mLatestCaptureResult;
    /**
     * Direct buffer holding the copy of the preview frame handed to each task; dropped on
     * deinitialization.
     */
    private ByteBuffer mPreviewBuffer;

    private SceneDetector mSceneDetector = null;
    private SceneDetector mSceneDetectorLite = null;

    /**
     * Categories of the detector set up last; null before initialization and after
     * deinitialization.
     */
    private List<SceneDetector.SceneCategory> mSceneCategory;

    private final Rect mActiveArraySize;
    private final Size mPreviewSize;
    private int mLensFacing;
    private int mSensorOrientation;
    private int mDeviceOrientation = Integer.MIN_VALUE;
    private Context mContext;

    private final NodeCallback mNodeCallback;
    /**
     * Set when the state manager enters ANALYZING and cleared after a frame is submitted, so each
     * analyzing phase feeds one frame.
     */
    private boolean mNeedProcessing;
    /**
     * True while a detector is still initializing; onInitialized clears both flags first so a mode
     * with a single detector does not wait on the other one.
     */
    private boolean mNeedWaitSceneDetectorInit = true;
    private boolean mNeedWaitSceneDetectorLiteInit = true;
    private int mMode = SceneDetectionNodeMeta.SCENE_DETECTION_MODE_OFF;

    public SribSceneDetectionNode(SceneDetectionInitParam param, NodeCallback callback) {
        super(290, SRIB_SCENEDETECTION_V1_TAG, false);
        ConditionChecker.checkNotNull(param, "param");
        ConditionChecker.checkNotNull(callback, "callback");
        CLog.v(SRIB_SCENEDETECTION_V1_TAG, "SribSceneDetectionNode - previewSize: %s, callback: %s",
                param.previewSize, callback);

        mPreviewSize = param.previewSize;
        mActiveArraySize = param.activeArraySize;
        mLensFacing = param.lensFacing;
        mSensorOrientation = param.sensorOrientation;
        mContext = param.context;

        mNodeCallback = callback;
    }

    /**
     * Clears the normal detector's wait flag on successful init and starts the manager if the lite
     * detector is not pending. In NORMAL mode the lite flag was already cleared in onInitialized,
     * so this callback alone starts the manager; in FUSION mode whichever listener runs second
     * starts it. A failed init leaves the flag set and the manager not started.
     */
    private SceneDetector.StatusChangeListener mSceneDetectorListener = new SceneDetector.StatusChangeListener() {
        @Override
        public void onInitComplete(boolean isSuccess) {
            CLog.i(SRIB_SCENEDETECTION_V1_TAG, "onInitComplete isSuccess: " + isSuccess);
            if (isSuccess) {
                synchronized (mSceneDetectorInitLock) {
                    mNeedWaitSceneDetectorInit = false;

                    if (!mNeedWaitSceneDetectorLiteInit) {
                        mSceneManager.run();
                    }
                }
            }
        }
    };

    /**
     * Counterpart of the normal listener for the lite detector; in LITE mode this callback alone
     * starts the manager.
     */
    private SceneDetector.StatusChangeListener mSceneDetectorLiteListener = new SceneDetector.StatusChangeListener() {
        @Override
        public void onInitComplete(boolean isSuccess) {
            CLog.i(SRIB_SCENEDETECTION_V1_TAG, "onInitComplete isSuccess: " + isSuccess);
            if (isSuccess) {
                synchronized (mSceneDetectorInitLock) {
                    mNeedWaitSceneDetectorLiteInit = false;

                    if (!mNeedWaitSceneDetectorInit) {
                        mSceneManager.run();
                    }
                }
            }
        }
    };

    @Override
    public int getDeviceOrientation() {
        return mDeviceOrientation;
    }

    @Override
    public void setDeviceOrientation(int deviceOrientation) {
        CLog.v(SRIB_SCENEDETECTION_V1_TAG, "setDeviceOrientation " + deviceOrientation);
        mDeviceOrientation = deviceOrientation;
    }

    @Override
    public int[] getSupportedSceneMode() {
        // Null before any detector is set up and after deinitialization, so callers must handle a
        // null array.
        if (mSceneCategory == null) {
            CLog.e(SRIB_SCENEDETECTION_V1_TAG, "getSupportedSceneMode SceneCategory is null");
            return null;
        } else {
            // Each category maps to its integer value, in the order the detector listed them.
            int[] list = new int[mSceneCategory.size()];
            int index = 0;
            for (SceneDetector.SceneCategory category : mSceneCategory) {
                list[index++] = category.getValue();
            }
            return list;
        }
    }

    @Override
    public int getSceneDetectMode() {
        return mMode;
    }

    @Override
    public void setSceneDetectMode(int mode) {
        // Any positive mode enables detection; zero or a negative value disables it.
        boolean enable = (mode > 0) ? true : false;
        CLog.i(SRIB_SCENEDETECTION_V1_TAG, "SCENE_DETECTION_MODE : mode = %d, enable = %b", mode, enable);
        if (enable) {
            // Switching between enabled modes while active tears down the current detectors first,
            // so onInitialized recreates them for the new mode.
            if (isActivated() && mode != getSceneDetectMode()) {
                deinitialize();
            }
            // Assigned after the deinitialize call because onDeinitialized resets mMode to off.
            mMode = mode;
            initialize(true, true);
        } else {
            deinitialize();
        }
    }

    @Override
    public boolean needProcessBackgroundPreview() {
        // Frames are requested only while the base class allows it and the state manager has asked
        // for analysis.
        return super.needProcessBackgroundPreview() && mNeedProcessing;
    }

    @Override
    public void onRepeatingCaptureResult(CaptureResult result, boolean afChange) {
        // Passes AF changes to the state manager before storing the result for the next frame's
        // metadata.
        mSceneManager.onRepeatingCaptureResult(result, afChange);
        mLatestCaptureResult = result;
    }

    @Override
    public synchronized ImageBuffer processBackgroundPreview(ImageBuffer image, ExtraBundle extra) {
        try {
            ImageInfo imageInfo = image.getImageInfo();
            // Copies the frame into a direct buffer sized from the image info and preview size, so
            // the task reads this copy rather than the image returned to the caller.
            mPreviewBuffer = ImageUtils.allocateDirectByteBuffer(mPreviewBuffer,
                    imageInfo, mPreviewSize);
            image.get(mPreviewBuffer);

            Integer afMode = mLatestCaptureResult.get(CaptureResult.CONTROL_AF_MODE);
            Integer afState = mLatestCaptureResult.get(CaptureResult.CONTROL_AF_STATE);
            // A fixed-focus lens reports this AF state, so the AF mode is treated as off for the
            // detector.
            if (Objects.equals(afState, Integer.valueOf(SemCameraMetadata.CONTROL_AF_STATE_FIXED_FOCUS_INACTIVE)) == true) {
                afMode = CaptureResult.CONTROL_AF_MODE_OFF;
            }

            CaptureResult captureResult = mLatestCaptureResult;
            // Prefers the vendor crop region and falls back to the standard key when the vendor
            // one is null.
            Rect cropRegion = Optional.ofNullable(SemCaptureResult.get(captureResult, SemCaptureResult.SCALER_CROP_REGION)).orElse(SemCaptureResult.get(captureResult, CaptureResult.SCALER_CROP_REGION));
            // Bundles the frame geometry, the image orientation derived from device orientation,
            // lens facing and sensor orientation, and the face, AF, focus-distance and brightness
            // metadata.
            SceneDetectionParam param = new SceneDetectionParam(mPreviewSize, imageInfo.getStrideInfo(),
                    ImageUtils.getImageOrientation(mDeviceOrientation, mLensFacing, mSensorOrientation),
                    mLatestCaptureResult.get(CaptureResult.STATISTICS_FACES),
                    mActiveArraySize, cropRegion, afMode, mLatestCaptureResult.get(CaptureResult.LENS_FOCUS_DISTANCE),
                    mLatestCaptureResult.get(SemCaptureResult.CONTROL_BRIGHTNESS_VALUE), 0);
            mSceneManager.submitTask(new SceneDetectionProcessTask(mPreviewBuffer, image.getImageInfo().getTimestamp(),
                    param));

            // Cleared only after a successful submit; on an exception the flag stays set so the
            // next frame is tried, and null is returned.
            mNeedProcessing = false;
            return image;
        } catch (Exception e) {
            CLog.e(SRIB_SCENEDETECTION_V1_TAG, "processBackgroundPreview fail - " + e);
        }

        return null;
    }

    private SceneStateManager mSceneManager = new SceneStateManager(SRIB_SCENEDETECTION_V1_TAG,
            DEFAULT_ANALYZING_BREAK_TIME_MILLIS, DEFAULT_INTERVAL_TIME_MILLIS,
            new SceneStateManager.StateChangedCallback() {
                @Override
                public void onStateChanged(SceneStateManager.State state) {
                    // ANALYZING opens the gate in needProcessBackgroundPreview for one frame.
                    if (state == SceneStateManager.State.ANALYZING) {
                        mNeedProcessing = true;
                    }

                    // Entering WAITING reports category -1 with a zeroed seven-element array, the
                    // same layout as a real result: timestamp, category, score and four rectangle
                    // values.
                    if (state == SceneStateManager.State.WAITING) {
                        mNodeCallback.onDetectScene(-1, new long[]{0, 0, 0, 0, 0, 0, 0});
                    }
                }
            },
            SceneStateManager.AF_CHECK
    );

    @Override
    public void release() {
        // Stops the state manager before the base release.
        mSceneManager.release();
        super.release();
    }

    @Override
    protected synchronized void onDeinitialized() {
        CLog.i(SRIB_SCENEDETECTION_V1_TAG, "onDeinitialized E");
        synchronized (mSceneDetectorLock) {
            mPreviewBuffer = null;

            if (mSceneCategory != null) {
                mSceneCategory.clear();
                mSceneCategory = null;
            }

            if (mSceneDetector != null || mSceneDetectorLite != null) {
                // Both detectors go to one destroy call; either argument may be null when only one
                // of them was created.
                SceneDetectorDestroyer.instance().destroy(mSceneDetector, mSceneDetectorLite);
                mSceneDetector = null;
                mSceneDetectorLite = null;
            }

            // The node reports mode off until setSceneDetectMode sets a new one.
            mMode = SceneDetectionNodeMeta.SCENE_DETECTION_MODE_OFF;
        }
        CLog.i(SRIB_SCENEDETECTION_V1_TAG, "onDeinitialized X");
    }

    @Override
    protected synchronized void onInitialized(Map<NativeNode.Command<?>, Object[]> settings) {
        CLog.i(SRIB_SCENEDETECTION_V1_TAG, "onInitialized E");
        try {
            synchronized (mSceneDetectorLock) {
                // Both waits start cleared; each set method re-arms only the flag of the detector
                // it creates.
                mNeedWaitSceneDetectorInit = false;
                mNeedWaitSceneDetectorLiteInit = false;

                // In FUSION mode the normal detector is set second, so its categories and a
                // positive idle time override the lite ones.
                switch (mMode) {
                    case SceneDetectionNodeMeta.SCENE_DETECTION_MODE_LITE:
                        setSceneDetectorLite();
                        break;
                    case SceneDetectionNodeMeta.SCENE_DETECTION_MODE_NORMAL:
                        setSceneDetector();
                        break;
                    case SceneDetectionNodeMeta.SCENE_DETECTION_MODE_FUSION:
                        setSceneDetectorLite();
                        setSceneDetector();
                        break;
                    default:
                        // An unknown mode creates no detector, so no listener ever starts the
                        // manager.
                        CLog.i(SRIB_SCENEDETECTION_V1_TAG, "Wrong SceneDetection Mode value: " + mMode);
                        break;
                }
            }
        } catch (Exception e) {
            // A failure is logged and base initialization still runs, leaving in place any
            // detector created before the exception.
            CLog.e(SRIB_SCENEDETECTION_V1_TAG, "SceneDetector creation failed!");
        }

        CLog.i(SRIB_SCENEDETECTION_V1_TAG, "onInitialized X");
        super.onInitialized(settings);
    }

    /**
     * The wait flag is re-armed before the listener is attached, so the completion callback
     * decides when the manager starts.
     */
    private void setSceneDetector() {
        mNeedWaitSceneDetectorInit = true;
        mSceneDetector = new SceneDetector(mContext, 0);
        mSceneDetector.setStatusChangeListener(mSceneDetectorListener);
        mSceneCategory = mSceneDetector.getSupportedSceneCategory();

        // A positive idle time from the detector replaces the manager's break time; zero or a
        // negative value keeps the current one.
        int breakTime = mSceneDetector.getIdleTime();
        if (breakTime > 0) {
            mSceneManager.setBreakTime(breakTime);
        }
    }

    /**
     * Same steps as setSceneDetector, applied to the lite detector with its own listener and flag.
     */
    private void setSceneDetectorLite() {
        mNeedWaitSceneDetectorLiteInit = true;
        mSceneDetectorLite = new SceneDetector(mContext, 1);
        mSceneDetectorLite.setStatusChangeListener(mSceneDetectorLiteListener);
        mSceneCategory = mSceneDetectorLite.getSupportedSceneCategory();

        int breakTime = mSceneDetectorLite.getIdleTime();
        if (breakTime > 0) {
            mSceneManager.setBreakTime(breakTime);
        }
    }

    /**
     * Snapshot of one frame and its metadata, converted to the detector's parameter types when the
     * task is built so that process only classifies.
     */
    private class SceneDetectionProcessTask extends SceneStateManager.Task {
        private final SceneDetectorParam sceneDetectorParam = new SceneDetectorParam();
        private final Size bufferSize;
        private final ImageInfo.StrideInfo bufferStride;
        private final int orientation;
        private final Rect cropRegion;

        SceneDetectionProcessTask(ByteBuffer buffer, long timestamp, SceneDetectionParam sceneDetectionParam) {
            super(buffer, timestamp);

            List<SceneDetectorParam.Face> faceParamList = new ArrayList<>();
            Point leftEye, rightEye, mouth;
            // A face's missing landmarks default to (0, 0), since the detector's Face takes all
            // three points.
            for (Face faceObj : sceneDetectionParam.faces) {
                leftEye = new Point(0, 0);
                rightEye = new Point(0, 0);
                mouth = new Point(0, 0);

                if (faceObj.getLeftEyePosition() != null) {
                    leftEye.set(faceObj.getLeftEyePosition().x, faceObj.getLeftEyePosition().y);
                }

                if (faceObj.getRightEyePosition() != null) {
                    rightEye.set(faceObj.getRightEyePosition().x, faceObj.getRightEyePosition().y);
                }

                if (faceObj.getMouthPosition() != null) {
                    mouth.set(faceObj.getMouthPosition().x, faceObj.getMouthPosition().y);
                }

                faceParamList.add(new SceneDetectorParam.Face(
                        new SceneDetectorParam.Rectangle(
                                faceObj.getBounds().left, faceObj.getBounds().top, faceObj.getBounds().right, faceObj.getBounds().bottom),
                        faceObj.getScore(),
                        faceObj.getId(),
                        new SceneDetectorParam.Point(leftEye.x, leftEye.y),
                        new SceneDetectorParam.Point(rightEye.x, rightEye.y),
                        new SceneDetectorParam.Point(mouth.x, mouth.y)));
            }
            sceneDetectorParam.setFaces(faceParamList);
            // Active array and crop rectangles are copied field by field into the detector's own
            // rectangle type.
            sceneDetectorParam.setActiveArraySize(new SceneDetectorParam.Rectangle(
                    sceneDetectionParam.activeArraySize.left,
                    sceneDetectionParam.activeArraySize.top,
                    sceneDetectionParam.activeArraySize.right,
                    sceneDetectionParam.activeArraySize.bottom));
            sceneDetectorParam.setCropRegion(new SceneDetectorParam.Rectangle(
                    sceneDetectionParam.cropRegion.left,
                    sceneDetectionParam.cropRegion.top,
                    sceneDetectionParam.cropRegion.right,
                    sceneDetectionParam.cropRegion.bottom));
            sceneDetectorParam.autoMode = sceneDetectionParam.autoMode;
            sceneDetectorParam.lensFocusDistance = sceneDetectionParam.lensFocusDistance;
            sceneDetectorParam.brightnessValue = sceneDetectionParam.brightnessValue;
            this.bufferSize = sceneDetectionParam.imageSize;
            this.bufferStride = sceneDetectionParam.strideInfo;
            this.orientation = sceneDetectionParam.imageOrientation;
            // Kept to map the detected region back to active-array coordinates.
            this.cropRegion = sceneDetectionParam.cropRegion;
        }

        @Override
        public void process() {
            try {
                // Held across classify so onDeinitialized cannot destroy a detector mid-call.
                synchronized (mSceneDetectorLock) {
                    CLog.i(SRIB_SCENEDETECTION_V1_TAG, "process SceneDetector E");
                    VZEntity entity = null;

                    CLog.v(SRIB_SCENEDETECTION_V1_TAG,
                            "SceneDetectionProcessTask: PreviewSize(%s), StrideInfo(%s)",
                            mPreviewSize.toString(), bufferStride.toString());

                    // Once the node is deactivated, no classification runs and nothing is
                    // reported.
                    if (isActivated()) {
                        boolean bClassifyOk = false;
                        if (mSceneDetector != null) {
                            entity = acquireSceneEntity(mSceneDetector);
                            // The normal result counts only when it is non-null and not
                            // SCENE_INVALID; otherwise the lite detector is tried. In NORMAL mode
                            // there is no lite fallback, so an invalid result is still reported.
                            bClassifyOk = entity != null && entity.getCategoryId() != SceneDetector.SceneCategory.SCENE_INVALID;
                        }

                        if (mSceneDetectorLite != null && !bClassifyOk) {
                            entity = acquireSceneEntity(mSceneDetectorLite);
                        }
                    }

                    if (entity != null) {
                        // The reported array holds timestamp, category value, score cast to long,
                        // then left, top, right and bottom of the converted region.
                        Rect rect = new Rect(entity.getRegion());
                        // Converts the region in place from preview-image coordinates to
                        // active-array coordinates, using the buffer size and crop region.
                        CalculationUtils.convertRectImageBaseToActiveArrayBase(rect, bufferSize, cropRegion);

                        // Notify result
                        mNodeCallback.onDetectScene(entity.getCategoryId().getValue(), new long[]{
                                this.timestamp, entity.getCategoryId().getValue(), (long) entity.getScore(),
                                rect.left, rect.top, rect.right, rect.bottom});
                    }
                }
                CLog.i(SRIB_SCENEDETECTION_V1_TAG, "process SceneDetector X");
            } catch (Exception e) {
                CLog.e(SRIB_SCENEDETECTION_V1_TAG, "SceneDetectionProcessTask fail - " + e);
            }
        }

        private VZEntity acquireSceneEntity(SceneDetector detector) {
            // Passes the frame size plus row stride and height slice, so the detector can step
            // over padded rows.
            List<VZEntity> entityList = detector.classify(
                    this.previewBuffer, bufferSize.getWidth(), bufferSize.getHeight(),
                    bufferStride.getRowStride(), bufferStride.getHeightSlice(),
                    0,
                    orientation, sceneDetectorParam);
            // Only the first entity is used; a null list yields null, while an empty list throws
            // and process logs it.
            return (entityList != null) ? entityList.get(0) : null;
        }
    }
}
