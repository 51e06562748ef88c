/*
 * Analyzes camera preview and still frames to flag capture problems (device shake, lens dirt,
 * closed eyes, blurred faces and backlit scenes) through a set of units that each store their
 * latest result in the shared mResultMap, guarded by mIntelligenceLock. onInitialized builds the
 * units with front- or back-camera priorities, starts them and initializes the native side;
 * onDeinitialized stops and clears them before releasing the native side. A landmark unit receives
 * face boxes and landmarks from a native callback, and the closed-eye and blurred-face units read
 * them from the result map. For a still frame, both of those units skip their analysis when the
 * shaken unit's stored result is true. When a unit reports through its callback, addUnitEvent
 * queues its id and priority only if that stored result is true.
 */
package com.samsung.android.camera.core2.node.intelligentGuide.samsung.v1;

import static com.samsung.android.camera.core2.node.intelligentGuide.samsung.SecIntelligentGuideNodeBase.IntelligentGuideFaceInfo.POINT_LEFT_OF_LEFT_EYE;
import static com.samsung.android.camera.core2.node.intelligentGuide.samsung.SecIntelligentGuideNodeBase.IntelligentGuideFaceInfo.POINT_TOP_OF_LEFT_EYE;
import static com.samsung.android.camera.core2.node.intelligentGuide.samsung.SecIntelligentGuideNodeBase.IntelligentGuideFaceInfo.POINT_RIGHT_OF_LEFT_EYE;
import static com.samsung.android.camera.core2.node.intelligentGuide.samsung.SecIntelligentGuideNodeBase.IntelligentGuideFaceInfo.POINT_BOTTOM_OF_LEFT_EYE;
import static com.samsung.android.camera.core2.node.intelligentGuide.samsung.SecIntelligentGuideNodeBase.IntelligentGuideFaceInfo.POINT_LEFT_OF_RIGHT_EYE;
import static com.samsung.android.camera.core2.node.intelligentGuide.samsung.SecIntelligentGuideNodeBase.IntelligentGuideFaceInfo.POINT_TOP_OF_RIGHT_EYE;
import static com.samsung.android.camera.core2.node.intelligentGuide.samsung.SecIntelligentGuideNodeBase.IntelligentGuideFaceInfo.POINT_RIGHT_OF_RIGHT_EYE;
import static com.samsung.android.camera.core2.node.intelligentGuide.samsung.SecIntelligentGuideNodeBase.IntelligentGuideFaceInfo.POINT_BOTTOM_OF_RIGHT_EYE;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureResult;
import android.os.SystemClock;
import android.util.Pair;

import com.samsung.android.camera.core2.local.vendorkey.SemCameraMetadata;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.NativeNode;
import com.samsung.android.camera.core2.node.intelligentGuide.IntelligentGuideNodeBase;
import com.samsung.android.camera.core2.node.intelligentGuide.samsung.SecIntelligentGuideNodeBase;
import com.samsung.android.camera.core2.util.BufferInfo;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.CalculationUtils;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Node whose detectors are the inner unit classes below; they share mUnits, mResultMap and
 * mUnitEventList and reach the native library through nativeCall with NATIVE_COMMAND constants.
 */
public class SecIntelligentGuideNode extends SecIntelligentGuideNodeBase {

    private static final CLog.Tag SEC_INTELLIGENT_GUIDE_V1_TAG = new CLog.Tag("V1/" + SecIntelligentGuideNode.class.getSimpleName());

    public SecIntelligentGuideNode(IntelligentGuideNodeBase.IntelligentGuideInitParam initParameter,
                                   IntelligentGuideNodeBase.NodeCallback callback) {
        super(2100100, SEC_INTELLIGENT_GUIDE_V1_TAG, initParameter, callback, true);
    }

    /**
     * Decides whether any of up to three faces has closed eyes. Preview frames only record each
     * face's eye height-to-width ratios into a rolling history. A still frame compares its own
     * ratios with the largest ratio in that history, or asks native code for a blink check when
     * both eyes are narrow. Only still frames publish a result.
     */
    private class ClosedEyeUnit extends UnitBase {
        /**
         * Length of the ratio history kept for each face slot.
         */
        private static final int MAX_FACE_MONITOR_BUFFER = 30;
        /**
         * First rule in isClosedEyes: a still ratio at or below half of the history maximum,
         * together with the absolute limit, counts as closed.
         */
        private static final float NORMAL_EYES_OPENED_RATIO_DIFF = 0.5f;
        /**
         * Second rule in isClosedEyes: a still ratio at or below 15% of the history maximum counts
         * as closed without any absolute limit.
         */
        private static final float SMALL_EYES_OPENED_RATIO_DIFF = 0.15f;
        /**
         * Used both ways: history maxima must exceed it, showing the eyes were seen open, and
         * current still ratios must fall below it.
         */
        private static final float MINIMUM_OPENED_EYES_RATIO = 0.25f;
        private static final int CLOSED_EYE_MAX_FACE_NUM = 3;
        /**
         * Eye width in landmark coordinates at or below which, for both eyes, the still path uses
         * the native blink check instead of ratios.
         */
        private static final float MINIMUM_WIDTH_OF_EYE = 40.f;

        private class BlinkData {
            /**
             * Indexed [face slot][history position]; the constructor fills every entry with a
             * zeroed BlinkInfo, so readers never meet null.
             */
            private BlinkInfo[][] blinkInfo = null;
        }
        private class BlinkInfo {
            private float leftRatio = 0.f;
            private float rightRatio = 0.f;
        }

        private BlinkData mBlinkData;
        /**
         * Next history position to write. One index is shared by all face slots, so with two faces
         * it advances twice per preview frame.
         */
        private int mBufferCountForMonitor = 0;
        /**
         * Last decision from checkClosedEye. Preview frames also set it, but only still decisions
         * reach updateResult.
         */
        private boolean mIsClosed = false;

        public ClosedEyeUnit(int priority, UnitCallback callback) {
            super(UNIT_CLOSED_EYES, priority, callback);
            mBlinkData = new BlinkData();
            // Preallocate 3 x 30 entries once so the preview path only overwrites fields and never
            // allocates.
            mBlinkData.blinkInfo = new BlinkInfo[CLOSED_EYE_MAX_FACE_NUM][MAX_FACE_MONITOR_BUFFER];//array init
            for(int i=0; i<CLOSED_EYE_MAX_FACE_NUM; i++) {
                for(int j=0; j<MAX_FACE_MONITOR_BUFFER; j++) {
                    mBlinkData.blinkInfo[i][j] = new BlinkInfo();
                }
            }
        }

        @Override
        protected void onEvent(ImageBuffer imageData, int width, int height, int imageType, CaptureResult result) {
            if(imageType == IMAGE_TYPE_PREVIEW || imageType == IMAGE_TYPE_STILL) {
                mIsClosed = checkClosedEye(imageData, width, height, imageType);
                // only the still capture event publishes a result
                if(imageType == IMAGE_TYPE_STILL) {
                    updateResult(mIsClosed);
                }
            }
        }
        @Override
        protected void onStart() {
            // Clear the last decision so a restarted unit does not carry over an earlier
            // closed-eye state.
            mIsClosed = false;
        }
        @Override
        protected void onStop() {

        }

        /**
         * Writes both ratios at the shared index, then advances it, wrapping from 29 back to 0.
         * After 30 writes the oldest entry at that position is overwritten.
         */
        private void addEyeEllipseRatio(int calFaceNum, float leftEyeRatio, float rightEyeRatio) {
            mBlinkData.blinkInfo[calFaceNum][mBufferCountForMonitor].leftRatio = leftEyeRatio;
            mBlinkData.blinkInfo[calFaceNum][mBufferCountForMonitor].rightRatio = rightEyeRatio;
            if (mBufferCountForMonitor < MAX_FACE_MONITOR_BUFFER - 1) {
                mBufferCountForMonitor++;
            } else {
                mBufferCountForMonitor = 0;
            }
        }

        /**
         * Largest left ratio in the face's history, ignoring values of 1.0 or more. Unwritten
         * entries stay 0, so an empty history returns 0. Example: history {0.32, 0.0, 1.4, 0.28}
         * gives 0.32.
         */
        private float getLeftMaxRatio(int calFaceNum) {
            float ret = 0.f;
            for (int i = 0; i < MAX_FACE_MONITOR_BUFFER; i++) {
                if (ret < mBlinkData.blinkInfo[calFaceNum][i].leftRatio && mBlinkData.blinkInfo[calFaceNum][i].leftRatio < 1.0f) {
                    ret = mBlinkData.blinkInfo[calFaceNum][i].leftRatio;
                }
            }
            return ret;
        }

        /**
         * Same search as getLeftMaxRatio, for the right eye.
         */
        private float getRightMaxRatio(int calFaceNum) {
            float ret = 0.f;
            for (int i = 0; i < MAX_FACE_MONITOR_BUFFER; i++) {
                if (ret < mBlinkData.blinkInfo[calFaceNum][i].rightRatio && mBlinkData.blinkInfo[calFaceNum][i].rightRatio < 1.0f) {
                    ret = mBlinkData.blinkInfo[calFaceNum][i].rightRatio;
                }
            }
            return ret;
        }

        private boolean checkClosedEye(ImageBuffer imageData, int width, int height, int imageType) {
            // A still frame that the shaken unit has marked as shaken is reported as not closed,
            // without looking at the eyes. The value read is whatever that unit last stored.
            if(imageType == IMAGE_TYPE_STILL) {
                // result of the device shaken unit
                Pair unitResult = mResultMap.get(UNIT_DEVICE_SHAKEN);
                if(unitResult != null && (Boolean) unitResult.first) {
                    CLog.v(SEC_INTELLIGENT_GUIDE_V1_TAG, "Return, is shaken");
                    return false;
                }
            }
            return isClosedEyeImage(imageData, width, height, imageType);
        }

        /**
         * Measures each face's eye boxes from the landmark unit's stored face info. Preview frames
         * add the ratios to the history and always end in false. Still frames return true at the
         * first face judged closed.
         */
        private boolean isClosedEyeImage(ImageBuffer imageData, int width, int height, int imageType) {
            // result of the face landmark unit
            Pair unitResult = mResultMap.get(UNIT_FACE_LD_DETECTOR);
            // Without a landmark result there is no decision; a null frame is also treated as open
            // eyes.
            if (unitResult != null && unitResult.first != null) {
                if (imageData == null) {
                    return false;
                }
                IntelligentGuideFaceInfo info = (IntelligentGuideFaceInfo) unitResult.first;
                if (info.faceBounds != null && info.ldPoints != null) {
                    // Faces beyond three have no history row and are not checked.
                    int faceNum = Math.min(info.faceNum, CLOSED_EYE_MAX_FACE_NUM);
                    for (int fi = 0; fi < faceNum; fi++) {
                        float leftWidth = 0.f;
                        float leftHeight = 0.f;
                        float rightWidth = 0.f;
                        float rightHeight = 0.f;

                        // For images at 90 or 270 degrees the face lies sideways in the buffer, so
                        // eye width is measured along y and eye height along x.
                        if (info.imageOrientation == 90 || info.imageOrientation == 270) {
                            leftWidth = Math.abs(info.ldPoints[fi][POINT_RIGHT_OF_LEFT_EYE].y - info.ldPoints[fi][POINT_LEFT_OF_LEFT_EYE].y);
                            leftHeight = Math.abs(info.ldPoints[fi][POINT_BOTTOM_OF_LEFT_EYE].x - info.ldPoints[fi][POINT_TOP_OF_LEFT_EYE].x);
                            rightWidth = Math.abs(info.ldPoints[fi][POINT_RIGHT_OF_RIGHT_EYE].y - info.ldPoints[fi][POINT_LEFT_OF_RIGHT_EYE].y);
                            rightHeight = Math.abs(info.ldPoints[fi][POINT_BOTTOM_OF_RIGHT_EYE].x - info.ldPoints[fi][POINT_TOP_OF_RIGHT_EYE].x);
                        } else {
                            leftWidth = Math.abs(info.ldPoints[fi][POINT_RIGHT_OF_LEFT_EYE].x - info.ldPoints[fi][POINT_LEFT_OF_LEFT_EYE].x);
                            leftHeight = Math.abs(info.ldPoints[fi][POINT_BOTTOM_OF_LEFT_EYE].y - info.ldPoints[fi][POINT_TOP_OF_LEFT_EYE].y);
                            rightWidth = Math.abs(info.ldPoints[fi][POINT_RIGHT_OF_RIGHT_EYE].x - info.ldPoints[fi][POINT_LEFT_OF_RIGHT_EYE].x);
                            rightHeight = Math.abs(info.ldPoints[fi][POINT_BOTTOM_OF_RIGHT_EYE].y - info.ldPoints[fi][POINT_TOP_OF_RIGHT_EYE].y);
                        }
                        CLog.i(SEC_INTELLIGENT_GUIDE_V1_TAG, "Eye ratio checking = " + leftWidth + ", " + leftHeight + " / " +
                                rightWidth + ", " + rightHeight + "(" + (imageType == IMAGE_TYPE_STILL) + ")");

                        // A flat eye gives a tiny positive ratio instead of dividing a zero
                        // height.
                        if (leftHeight == 0.f) {
                            leftHeight = 0.00001f;
                        }
                        if (rightHeight == 0.f) {
                            rightHeight = 0.00001f;
                        }

                        // Ratio is height over width; for example, an eye 50 wide and 15 tall
                        // gives 0.3.
                        float leftRatio = CalculationUtils.floatDivide(leftHeight, leftWidth);
                        float rightRatio = CalculationUtils.floatDivide(rightHeight, rightWidth);

                        if (imageType == IMAGE_TYPE_STILL) {
                            // When both eyes are 40 or narrower, the eye-corner positions go to
                            // the native blink check. A false answer moves on to the next face
                            // without using the ratio rules.
                            if (!(leftWidth > MINIMUM_WIDTH_OF_EYE) && !(rightWidth > MINIMUM_WIDTH_OF_EYE)) {
                                // Eight floats as x,y pairs: the right then left corner of the
                                // left eye, then the left then right corner of the right eye.
                                float[] coordinate = new float[]{info.ldPoints[fi][POINT_RIGHT_OF_LEFT_EYE].x, info.ldPoints[fi][POINT_RIGHT_OF_LEFT_EYE].y
                                        , info.ldPoints[fi][POINT_LEFT_OF_LEFT_EYE].x, info.ldPoints[fi][POINT_LEFT_OF_LEFT_EYE].y
                                        , info.ldPoints[fi][POINT_LEFT_OF_RIGHT_EYE].x, info.ldPoints[fi][POINT_LEFT_OF_RIGHT_EYE].y
                                        , info.ldPoints[fi][POINT_RIGHT_OF_RIGHT_EYE].x, info.ldPoints[fi][POINT_RIGHT_OF_RIGHT_EYE].y};
                                // Wraps the whole frame with its size and stride so the native
                                // check can read the pixels around those corners.
                                BufferInfo bufferInfo = new BufferInfo(
                                        imageData, imageData.getImageInfo().getSize(), imageData.getImageInfo().getStrideInfo());
                                if ((boolean) nativeCall(NATIVE_COMMAND_CHECK_BLINK, bufferInfo, coordinate)) {
                                    return true;
                                }
                            } else if (isClosedEyes(fi, leftRatio, rightRatio)) {
                                CLog.i(SEC_INTELLIGENT_GUIDE_V1_TAG, "[Detected Closed Eyes (" + fi + ")]" + " - EyeRatio : " + "(" + leftRatio + ", " + rightRatio + ")");
                                return true;
                            }
                        } else {
                            // Preview frames only feed the history; the still frame later compares
                            // against it.
                            addEyeEllipseRatio(fi, leftRatio, rightRatio);
                        }
                    }
                }
            }
            return false;
        }

        /**
         * Compares one face's current still ratios with the largest ratios in its history. Either
         * of two rules marks the eyes closed, and both eyes must meet a rule. An empty history
         * (both maxima 0) fails both rules, so it is never closed.
         */
        private boolean isClosedEyes(int calFaceNum, float leftEllipseRatio, float rightEllipseRatio) {
            float leftMaxRatio = getLeftMaxRatio(calFaceNum);
            float rightMaxRatio = getRightMaxRatio(calFaceNum);
            boolean isClosedOne = false;

            CLog.i(SEC_INTELLIGENT_GUIDE_V1_TAG, "[Checked Closed Eyes (" + calFaceNum + ")]" +
                    " - EyeRatio : " + "(" + leftMaxRatio + " -> " + leftEllipseRatio + ", " + rightMaxRatio + " -> " + rightEllipseRatio + ")");

            // Example: maxima 0.36 and 0.40 with current 0.15 and 0.18 gives closed, since both
            // current values are under 0.25 and at or below half the maxima (0.18 and 0.20).
            if (leftMaxRatio > MINIMUM_OPENED_EYES_RATIO && rightMaxRatio > MINIMUM_OPENED_EYES_RATIO &&
                    leftEllipseRatio < MINIMUM_OPENED_EYES_RATIO && rightEllipseRatio < MINIMUM_OPENED_EYES_RATIO &&
                    leftEllipseRatio <= leftMaxRatio * NORMAL_EYES_OPENED_RATIO_DIFF &&
                    rightEllipseRatio <= rightMaxRatio * NORMAL_EYES_OPENED_RATIO_DIFF) {
                isClosedOne = true;
            }

            // Example: maxima 0.20 and 0.22 with current 0.02 and 0.03 gives fractions of 0.10 and
            // about 0.14, both at or below 0.15, so closed. The guard avoids dividing by a zero
            // maximum.
            if (leftMaxRatio > 0 && rightMaxRatio > 0) {
                float abnormalLeftEye = CalculationUtils.floatDivide(leftEllipseRatio, leftMaxRatio);
                float abnormalRightEye = CalculationUtils.floatDivide(rightEllipseRatio, rightMaxRatio);
                if (abnormalLeftEye <= SMALL_EYES_OPENED_RATIO_DIFF && abnormalRightEye <= SMALL_EYES_OPENED_RATIO_DIFF) {
                    isClosedOne = true;
                }
            }
            return isClosedOne;
        }

    }
    @Override
    protected synchronized void onDeinitialized() {
        // Units are stopped first, which unregisters the gyroscope listener, and then all shared
        // lists and the cached repeating result are cleared under the same lock that unit events
        // use.
        synchronized (mIntelligenceLock) {
            for (Unit unit : mUnits) {
                unit.stop();
            }

            mUnits.clear();
            mResultMap.clear();
            mUnitEventList.clear();
            mLatestRepeatingCaptureResult = null;
        }
        // Native resources are released only after every unit has stopped, and outside the
        // intelligence lock.
        nativeCall(NATIVE_COMMAND_RELEASE);
        super.onDeinitialized();
    }
    @Override
    protected synchronized void onInitialized(Map<NativeNode.Command<?>, Object[]> commandMap) {
        // Every reporting unit shares this callback, which routes its report to addUnitEvent.
        final UnitCallback unitCallback = (unit) -> addUnitEvent(unit);

        synchronized (mIntelligenceLock) {
            // Front-camera priorities are the defaults; the landmark unit gets PRIORITY_NONE
            // because it never reports an event.
            int faceInfoPriority = PRIORITY_NONE;
            int lensDirtPriority = FRONT_PRIORITY_LENS_DIRT;
            int deviceShakenPriority = FRONT_PRIORITY_DEVICE_SHAKEN;
            int closedEyePriority = FRONT_PRIORITY_CLOSED_EYES;
            int blurredFacePriority = FRONT_PRIORITY_BLURRED_FACE;
            int backLightPriority = FRONT_PRIORITY_BACK_LIGHT;

            // cameras other than the front one use a different priority order
            if (mLensFacing != CameraCharacteristics.LENS_FACING_FRONT) {

                // Any camera that is not front-facing switches lens dirt, backlight, blurred face
                // and closed eyes to back priorities, while device shaken keeps the front value.
                lensDirtPriority = BACK_PRIORITY_LENS_DIRT;
                backLightPriority = BACK_PRIORITY_BACK_LIGHT;

                blurredFacePriority = BACK_PRIORITY_BLURRED_FACE;
                closedEyePriority = BACK_PRIORITY_CLOSED_EYES;
            }

            // Units are added, and started below, in this order. The shaken and landmark units
            // come before the closed-eye and blurred-face units that read their results.
            mUnits.add(new DeviceShakenUnit(deviceShakenPriority, unitCallback));
            mUnits.add(new LensDirtUnit(lensDirtPriority, unitCallback));
            // Constructed without a callback: this unit only stores face info for other units to
            // read.
            mUnits.add(new FaceLDDetectUnit(faceInfoPriority));
            mUnits.add(new BlurredFaceUnit(blurredFacePriority, unitCallback));
            mUnits.add(new ClosedEyeUnit(closedEyePriority, unitCallback));
            mUnits.add(new BackLightUnit(backLightPriority, unitCallback));


            // Starting each unit resets its state and, for the shaken unit, registers the
            // gyroscope listener; native init runs afterwards, still under the lock.
            for (Unit unit : mUnits) {
                unit.start();
            }
            nativeCall(NATIVE_COMMAND_INIT);
        }

        super.onInitialized(commandMap);
    }

    /**
     * Called from a unit's callback. The event (id, priority) is queued only when that unit's
     * stored result is Boolean true, so false reports never reach mUnitEventList.
     */
    private void addUnitEvent(Unit unit) {
        synchronized (mIntelligenceLock) {
            Pair unitResult = mResultMap.get(unit.getId());
            if (unitResult != null && (Boolean) unitResult.first) {
                mUnitEventList.add(new Pair(unit.getId(), unit.getPriority()));
            }
        }
    }

    /**
     * Sends each preview or still frame to native landmark detection. The native callback then
     * stores face boxes and landmark points in one reused IntelligentGuideFaceInfo, and it keeps
     * face slots stable between frames so per-slot histories in ClosedEyeUnit keep following the
     * same face.
     */
    private class FaceLDDetectUnit extends UnitBase {

        private IntelligentGuideFaceInfo mFaceInfo = null;
        /**
         * Face count from the previous callback; matching by position only runs when the new count
         * equals it.
         */
        private int mPrevFaceNum = 0;

        /**
         * Native results arrive here as a raw int array, with the face count in element 0.
         */
        private final NativeNode.NativeCallback mIntelligentGuideFaceDataNativeCallback =
                new NativeNode.NativeCallback<int[], Void, Void>(100) {
                    @Override
                    public void onPostEventFromNative(int[] dataCallback, Void detectionCallback, Void tracikingCallback) {
                        // Parsed before the null check, so construction also sees a null or empty
                        // array.
                        IntelligentGuideFaceInfo receiveInfo = new IntelligentGuideFaceInfo(dataCallback);

                        if (dataCallback != null && dataCallback.length > 0) {
                            CLog.i(SEC_INTELLIGENT_GUIDE_V1_TAG, "getFaceLandmark : faceNum : " + dataCallback[0]);
                            // With a null or empty array this block is skipped and faceNum keeps
                            // its current value.
                            mFaceInfo.faceNum = receiveInfo.faceNum;
                            // same face count as before: keep each face in its slot by matching the nearest center
                            if (mPrevFaceNum != 0 && mPrevFaceNum == receiveInfo.faceNum) {
                                // Greedy nearest-center matching: each previous slot in turn takes
                                // the closest new face not yet claimed. Example: previous centers
                                // (100,100) and (300,100) with new faces in order (305,98) and
                                // (98,102) give slot 0 the second new face and slot 1 the first.
                                boolean[] faceFlag = new boolean[3];
                                int minIndex = 0;
                                float minDistance = Float.MAX_VALUE;
                                float distance = 0.0f;
                                Arrays.fill(faceFlag, false);

                                for (int i = 0; i < mFaceInfo.faceNum; i++) {
                                    minIndex = -1;
                                    minDistance = Float.MAX_VALUE;
                                    distance = 0.0f;
                                    float originCenterX = mFaceInfo.faceBounds[i].centerX();
                                    float originCenterY = mFaceInfo.faceBounds[i].centerY();

                                    for (int j = 0; j < receiveInfo.faceNum; j++) {
                                        if (faceFlag[j] == false) {
                                            distance = getDistance(originCenterX, originCenterY, receiveInfo.faceBounds[j].centerX(), receiveInfo.faceBounds[j].centerY());
                                            if (distance < minDistance) {
                                                minDistance = distance;
                                                minIndex = j;
                                            }
                                        }
                                    }
                                    mFaceInfo.faceBounds[i] = receiveInfo.faceBounds[minIndex];
                                    mFaceInfo.ldPoints[i] = receiveInfo.ldPoints[minIndex];
                                    faceFlag[minIndex] = true;
                                }
                            } else {
                                // Count changed or no previous faces: faces are copied in native
                                // order, so slot identities restart.
                                for (int i = 0; i < receiveInfo.faceNum; i++) {
                                    mFaceInfo.faceBounds[i] = receiveInfo.faceBounds[i];
                                    mFaceInfo.ldPoints[i] = receiveInfo.ldPoints[i];
                                }
                            }
                        }
                        // Remember this count for the next callback's matching decision.
                        mPrevFaceNum = mFaceInfo.faceNum;
                        // The same mFaceInfo object is stored each time, with its fields
                        // overwritten in place.
                        updateResult(mFaceInfo);
                    }
                };

        public FaceLDDetectUnit(int priority) {
            super(UNIT_FACE_LD_DETECTOR, priority);
            setNativeCallback(mIntelligentGuideFaceDataNativeCallback);
        }

        /**
         * Straight-line distance between two centers; for example, (0,0) to (3,4) gives 5.
         */
        private float getDistance(float x1, float y1, float x2, float y2) {
            float xDist = x1 - x2;
            float yDist = y1 - y2;
            return (float) Math.sqrt(xDist * xDist + yDist * yDist);
        }

        @Override
        protected void onEvent(ImageBuffer imageData, int width, int height, int imageType, CaptureResult result) {
            if (imageType == IMAGE_TYPE_PREVIEW || imageType == IMAGE_TYPE_STILL) {
                detectFaceLandmark(imageData, width, height, (imageType == IMAGE_TYPE_STILL), result);
            }
        }

        @Override
        protected void onStart() {
            // Fresh face info with no faces, and no previous count, so the first callback copies
            // faces in order.
            mFaceInfo = new IntelligentGuideFaceInfo(null);
            mFaceInfo.faceNum = 0;
            mPrevFaceNum = 0;
        }

        @Override
        protected void onStop() {

        }

        @SuppressWarnings("unchecked")
        private void detectFaceLandmark(ImageBuffer imageData, int width, int height, boolean isStill, CaptureResult result) {
            // Clears the count before any early return, so a null frame leaves no faces for
            // readers.
            mFaceInfo.faceNum = 0;
            if (imageData == null) {
                return;
            }

            // Same orientation rule for both frame types, adjusted below only for flipped stills.
            int orientation = ImageUtils.getImageOrientation(mDeviceOrientation, mLensFacing, mSensorOrientation);
            ImageInfo imageInfo = imageData.getImageInfo();


            if (isStill) {
                Integer scalaFlipMode = (result != null) ? result.get(SemCaptureResult.SCALER_FLIP_MODE) : null;
                boolean isflip = (scalaFlipMode != null) ? (Objects.equals(scalaFlipMode, SemCameraMetadata.SCALER_FLIP_MODE_HORIZONTAL)) : false;

                // Horizontally flipped stills at 90 or 270 degrees turn by 180: 90 becomes 270,
                // and 270 becomes 450 % 360 = 90. Orientations of 0 or 180 are unchanged.
                if (isflip && (orientation % 180 != 0)) {
                    orientation = orientation + 180;
                    orientation = orientation % 360;
                }
            }

            // Stored before the native call so the eye and blur units measure in the same
            // orientation as the landmarks.
            mFaceInfo.imageOrientation = orientation;
            BufferInfo imageBufferInfo = new BufferInfo(imageData, imageInfo.getSize(), imageInfo.getStrideInfo());
            // Results come back through mIntelligentGuideFaceDataNativeCallback, not as a return
            // value.
            nativeCall(NATIVE_COMMAND_GET_FACE_LANDMARK, imageBufferInfo, orientation);
        }
    }

    /**
     * On still frames only, checks up to three faces for blur by cutting three landmark-based
     * boxes per face and passing them to native code. Stills marked as shaken are reported as not
     * blurred.
     */
    private class BlurredFaceUnit extends UnitBase {
        public BlurredFaceUnit(int priority, UnitCallback callback) {
            super(UNIT_BLURRED_FACE, priority, callback);
        }

        @Override
        protected void onEvent(ImageBuffer imageData, int width, int height, int imageType, CaptureResult result) {
            if (imageType == IMAGE_TYPE_STILL) {
                updateResult(isBlurredFaceImage(imageData, width, height, result));
            }
        }

        @Override
        protected void onStart() {

        }

        @Override
        protected void onStop() {

        }

        private boolean detectBlurredFace(ImageBuffer image, int width, int height, CaptureResult result) {

            if (image == null) {
                return false;
            }

            // result of the face landmark unit
            Pair faceInfoResultPair = mResultMap.get(UNIT_FACE_LD_DETECTOR);
            ImageInfo imageInfo = image.getImageInfo();

            if (faceInfoResultPair == null || faceInfoResultPair.first == null) {
                return false;
            }

            IntelligentGuideFaceInfo info = (IntelligentGuideFaceInfo) faceInfoResultPair.first;
            CLog.i(SEC_INTELLIGENT_GUIDE_V1_TAG, "Image  , Width : " + width + " Height : " + height);

            // At most three faces are checked, matching the slots kept by the landmark unit.
            int faceNum = Math.min(info.faceNum, 3);
            int angle = info.imageOrientation;

            // Orientation is sent once per still, before any per-face blur check.
            nativeCall(NATIVE_COMMAND_SET_IMAGE_ORIENTATION, Integer.valueOf(angle));

            for (int fi = 0; fi < faceNum; fi++) {
                // Each face gets three boxes, one for each of the three landmark index groups
                // below, each the bounding box of its points.
                Rect[] patchInnerFaces = new Rect[3];
                int[] innerFaceIndex = {20, 21, 22, 23, 24, 25, 16, 17, 18, 19, 14, 15};
                int[] leftFaceIndex = {0, 1, 2, 6, 7, 8, 9};
                int[] rightFaceIndex = {3, 4, 5, 10, 11, 12, 13};
                patchInnerFaces[0] = getFaceInnerRectangle(info.ldPoints[fi], innerFaceIndex);
                patchInnerFaces[1] = getFaceInnerRectangle(info.ldPoints[fi], leftFaceIndex);
                patchInnerFaces[2] = getFaceInnerRectangle(info.ldPoints[fi], rightFaceIndex);

                CLog.i(SEC_INTELLIGENT_GUIDE_V1_TAG, "angle : " + angle + " / patchInnerFace : " + patchInnerFaces[0]);

                // A face missing landmark points gets null boxes and is skipped.
                if (patchInnerFaces[0] == null || patchInnerFaces[1] == null || patchInnerFaces[2] == null) {
                    continue;
                }

                BufferInfo imageBufferInfo = new BufferInfo(image, imageInfo.getSize(), imageInfo.getStrideInfo());
                // The first face that native code reports as blurred ends the search with true.
                boolean isBlur = (boolean) nativeCall(NATIVE_COMMAND_CHECK_BLURRED_FACE, imageBufferInfo, patchInnerFaces);
                if (isBlur) {
                    CLog.d(SEC_INTELLIGENT_GUIDE_V1_TAG, "[Detected] isBlurredFace");
                    return isBlur;
                }
            }

            return false;
        }

        /**
         * Axis-aligned bounding box of the landmark points picked by indexList, or null when
         * landmark is null. Example: points (10,20), (5,30) and (15,25) give left 5, right 15, top
         * 20, bottom 30.
         */
        private Rect getFaceInnerRectangle(Point[] landmark, int[] indexList) {
            int listCnt = indexList.length;
            int cnt = 0;
            Point leftmost = new Point(0, 0), rightmost = new Point(0, 0), topmost = new Point(0, 0), bottommost = new Point(0, 0);
            Rect faceRect = new Rect();

            if (landmark != null) {
                boolean isFirst = false;
                // index and cnt step together; the first pass seeds all four extremes with the
                // first point, and later passes widen them.
                for (int index = 0; cnt < listCnt; cnt++) {
                    if (isFirst == false) {
                        leftmost.x = landmark[indexList[index]].x;
                        leftmost.y = landmark[indexList[index]].y;
                        rightmost.x = landmark[indexList[index]].x;
                        rightmost.y = landmark[indexList[index]].y;
                        topmost.x = landmark[indexList[index]].x;
                        topmost.y = landmark[indexList[index]].y;
                        bottommost.x = landmark[indexList[index]].x;
                        bottommost.y = landmark[indexList[index++]].y;
                        isFirst = true;
                        continue;
                    }

                    if (landmark[indexList[index]].x < leftmost.x) {
                        leftmost.x = landmark[indexList[index]].x;
                        leftmost.y = landmark[indexList[index]].y;
                    }

                    if (landmark[indexList[index]].y < topmost.y) {
                        topmost.x = landmark[indexList[index]].x;
                        topmost.y = landmark[indexList[index]].y;
                    }

                    if (landmark[indexList[index]].x > rightmost.x) {
                        rightmost.x = landmark[indexList[index]].x;
                        rightmost.y = landmark[indexList[index]].y;
                    }

                    if (landmark[indexList[index]].y > bottommost.y) {
                        bottommost.x = landmark[indexList[index]].x;
                        bottommost.y = landmark[indexList[index]].y;
                    }
                    index++;
                }
                faceRect.left = leftmost.x;
                faceRect.right = rightmost.x;
                faceRect.top = topmost.y;
                faceRect.bottom = bottommost.y;
                return faceRect;
            }
            return null;
        }

        /**
         * A shaken still is reported as not blurred without running the face checks.
         */
        private boolean isBlurredFaceImage(ImageBuffer imageData, int width, int height, CaptureResult result) {
            // result of the device shaken unit
            Pair unitResult = mResultMap.get(UNIT_DEVICE_SHAKEN);
            if (unitResult != null && (Boolean) unitResult.first) {
                CLog.v(SEC_INTELLIGENT_GUIDE_V1_TAG, "Return, is shaken");
                return false;
            } else {
                return detectBlurredFace(imageData, width, height, result);
            }
        }
    }

    /**
     * On still frames, reports a backlit scene when live HDR is set to a mode outside the four
     * listed auto and on modes and the capture result says HDR is required.
     */
    private class BackLightUnit extends UnitBase {
        public BackLightUnit(int priority, UnitCallback callback) {
            super(UNIT_BACK_LIGHT, priority, callback);
        }

        @Override
        protected void onEvent(ImageBuffer imageData, int width, int height, int imageType, CaptureResult result) {
            if (imageType == IMAGE_TYPE_STILL) {
                updateResult(isBackLightScene(result));
            }
        }

        @Override
        protected void onStart() {

        }

        @Override
        protected void onStop() {

        }

        /**
         * Null result, an unaccepted HDR mode, or an HDR state other than required all give false.
         */
        @SuppressWarnings("unchecked")
        private boolean isBackLightScene(CaptureResult result) {
            if (result == null) {
                return false;
            }


            Integer liveHdrMode = SemCaptureResult.get(result, SemCaptureResult.CONTROL_LIVE_HDR_MODE);
            if (!validLiveHdrStatus(liveHdrMode)) {
                return false;
            }

            Integer liveHdrState = SemCaptureResult.get(result, SemCaptureResult.CONTROL_LIVE_HDR_STATE);
            if (!validBacklightCondition(liveHdrState)) {
                return false;
            }
            CLog.d(SEC_INTELLIGENT_GUIDE_V1_TAG, "[Detected] isBackLightScene");
            return true;
        }

        /**
         * True only when the state equals CONTROL_LIVE_HDR_STATE_OFF_HDR_ON_REQUIRED; null counts
         * as not required.
         */
        private boolean validBacklightCondition(Integer liveHdrState) {
            if (liveHdrState == null || !Objects.equals(liveHdrState, SemCameraMetadata.CONTROL_LIVE_HDR_STATE_OFF_HDR_ON_REQUIRED)) {
                CLog.i(SEC_INTELLIGENT_GUIDE_V1_TAG, "HDR is not required - " + liveHdrState);
                return false;
            }
            CLog.i(SEC_INTELLIGENT_GUIDE_V1_TAG, "HDR is required");
            return true;
        }

        /**
         * True only for a non-null mode that is none of AUTO, AUTO_3P, AUTO_3P_VIDEO and ON; a
         * null mode gives false.
         */
        private boolean validLiveHdrStatus(Integer liveHdrMode) {
            if (liveHdrMode != null && !Objects.equals(liveHdrMode, SemCameraMetadata.CONTROL_LIVE_HDR_MODE_AUTO) &&
                    !Objects.equals(liveHdrMode, SemCameraMetadata.CONTROL_LIVE_HDR_MODE_AUTO_3P) &&
                    !Objects.equals(liveHdrMode, SemCameraMetadata.CONTROL_LIVE_HDR_MODE_AUTO_3P_VIDEO) &&
                    !Objects.equals(liveHdrMode, SemCameraMetadata.CONTROL_LIVE_HDR_MODE_ON)) {
                CLog.i(SEC_INTELLIGENT_GUIDE_V1_TAG, "Live HDR Mode Off");
                return true;
            }
            return false;
        }
    }

    /**
     * Keeps a short history of gyroscope magnitudes while started. For each still it estimates the
     * rotation speed around the frame's exposure and reports shake when that speed exceeds a
     * threshold that falls as exposure time grows.
     */
    private class DeviceShakenUnit extends UnitBase {
        /**
         * Minimum milliseconds of wall-clock time between two stored gyro samples.
         */
        private static final float GYRO_CHECK_INTERVAL = 100.0f;
        /**
         * Upper limit on 1e9 / exposure time in nanoseconds; above 500, meaning exposures shorter
         * than 2 ms, shake is not checked.
         */
        private static final int EXPOSURE_TIME_LIMIT = 500;
        /**
         * The threshold is clamped to the range 0.30 to 2.0 in getGyroValueThreshold.
         */
        private static final double MIN_SHAKEN_GYRO_VALUE_THRESHOLD = 0.30;
        private static final double MAX_SHAKEN_GYRO_VALUE_THRESHOLD = 2.0;
        private static final int MIN_EXPOSURE_TIME_FOR_DETECT_SHAKEN = 100000000;

        /**
         * Keeps at most ten samples, about one second of history at the check interval.
         */
        private static final int MAX_GYRO_VALUE_COUNT = 10;

        /**
         * Guards mGyroValues between the sensor listener and isImageShaken.
         */
        private final Object mGyroLock = new Object();
        private SensorManager mSensorManager = null;
        private long mLastGyroCheckTime = 0;
        /**
         * Pairs of elapsedRealtimeNanos timestamp and magnitude, oldest first.
         */
        private List<Pair<Long, Double>> mGyroValues = new ArrayList();
        private SensorEventListener mSensorEventListener = new SensorEventListener() {
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }

            public void onSensorChanged(SensorEvent sensorEvent) {
                // Values 0 to 2 are the angular speeds around x, y and z.
                if (sensorEvent.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
                    checkGyroMagnitude(sensorEvent.values);
                }
            }
        };

        public DeviceShakenUnit(int priority, UnitCallback callback) {
            super(UNIT_DEVICE_SHAKEN, priority, callback);
        }

        @Override
        protected void onEvent(ImageBuffer imageData, int width, int height, int imageType, CaptureResult result) {
            if (imageType == IMAGE_TYPE_STILL) {
                updateResult(isImageShaken(result));
            }
        }

        @Override
        protected void onStart() {
            enableSensor();
        }

        @Override
        protected void onStop() {
            disableSensor();
        }

        private void checkGyroMagnitude(float[] values) {
            // Readings arriving within 100 ms of the last stored one are dropped.
            if (((float) (System.currentTimeMillis() - this.mLastGyroCheckTime)) > GYRO_CHECK_INTERVAL) {
                this.mLastGyroCheckTime = System.currentTimeMillis();
                float x = values[0];
                float y = values[1];
                float z = values[2];
                // Euclidean norm of the three angular speeds; for example, (0.3, 0.4, 0.0) gives
                // 0.5.
                double magnitude = Math.sqrt((double) ((x * x) + (y * y) + (z * z)));
                Pair gyroData = new Pair(Long.valueOf(SystemClock.elapsedRealtimeNanos()), Double.valueOf(magnitude));
                synchronized (this.mGyroLock) {
                    this.mGyroValues.add(gyroData);
                    // Oldest sample is dropped once there are more than ten.
                    if (this.mGyroValues.size() > MAX_GYRO_VALUE_COUNT) {
                        this.mGyroValues.remove(0);
                    }
                }
            }
        }

        private void disableSensor() {
            if (this.mSensorManager != null) {
                this.mSensorManager.unregisterListener(this.mSensorEventListener);
                // Clearing the manager makes a second disable a no-op.
                this.mSensorManager = null;
            }
        }

        private void enableSensor() {
            // Listener registered at game rate; readings are then filtered again by
            // GYRO_CHECK_INTERVAL.
            this.mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
            if (this.mSensorManager != null) {
                this.mSensorManager.registerListener(this.mSensorEventListener, this.mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_GAME);
            }
        }

        /**
         * Divides 3e7 by the exposure time, subtracts 1e7 divided by it when the result is above
         * 0.30, then clamps. Examples in ns: 1e7 gives 3.0 - 1.0 = 2.0; 5e7 gives 0.6 - 0.2 = 0.4;
         * 1e8 gives 0.3 with no subtraction; 2e8 gives 0.15, raised to 0.30.
         */
        private double getGyroValueThreshold(double exposureTime) {
            double result = 30000000.0d / Math.pow(10.0d, Math.log10(exposureTime));
            if (result > MIN_SHAKEN_GYRO_VALUE_THRESHOLD) {
                result -= 10000000.0d / exposureTime;
            }
            if (result < MIN_SHAKEN_GYRO_VALUE_THRESHOLD) {
                return MIN_SHAKEN_GYRO_VALUE_THRESHOLD;
            }
            if (result > MAX_SHAKEN_GYRO_VALUE_THRESHOLD) {
                return MAX_SHAKEN_GYRO_VALUE_THRESHOLD;
            }
            return result;
        }

        /**
         * Returns false when the result, exposure time or timestamp is missing, or when the
         * exposure is too short. Otherwise it averages gyro magnitudes around the frame timestamp
         * and compares that with the exposure-based threshold.
         */
        private boolean isImageShaken(CaptureResult result) {
            boolean isShaken = false;
            if (result == null) {
                CLog.e(SEC_INTELLIGENT_GUIDE_V1_TAG, "CaptureResult is null");
                return false;
            }
            Long exposureTime = SemCaptureResult.get(result, CaptureResult.SENSOR_EXPOSURE_TIME);
            if (exposureTime == null || exposureTime.longValue() == 0) {
                CLog.e(SEC_INTELLIGENT_GUIDE_V1_TAG, "SENSOR_EXPOSURE_TIME is null : " + exposureTime);
                return false;
            }
            // Example: 1e6 ns of exposure gives 1000, above 500, so the check is skipped; 1e7 ns
            // gives 100 and continues.
            int frameRate = CalculationUtils.divide(Long.valueOf(1000000000L), exposureTime).intValue();
            if (frameRate > EXPOSURE_TIME_LIMIT) {
                CLog.e(SEC_INTELLIGENT_GUIDE_V1_TAG, "SENSOR_EXPOSURE_LIMIT condition is not valid : " + exposureTime);
                return false;
            }
            Long sensorTimestamp = SemCaptureResult.get(result, CaptureResult.SENSOR_TIMESTAMP);
            if (sensorTimestamp == null) {
                CLog.e(SEC_INTELLIGENT_GUIDE_V1_TAG, "SENSOR_TIMESTAMP is null");
                return false;
            }

            double threshold = getGyroValueThreshold(exposureTime.doubleValue());
            long minTimeDiff;
            double start = 0.0d;
            double end = 0.0d;
            int index = 0;

            synchronized (this.mGyroLock) {
                if (this.mGyroValues.size() != 0) {
                    // Seeds the nearest-before search with the first sample; if no later sample is
                    // closer before the timestamp, index stays 0.
                    minTimeDiff = Math.abs(sensorTimestamp.longValue() - ((Long) ((Pair) this.mGyroValues.get(0)).first).longValue());
                    start = ((Double) ((Pair) this.mGyroValues.get(0)).second).doubleValue();
                    end = start;
                    // closest gyro sample taken before the frame timestamp
                    for (Pair<Long, Double> p : mGyroValues) {
                        long timeDiff = Math.abs(sensorTimestamp.longValue() - p.first.longValue());
                        if (sensorTimestamp > ((Long) ((Pair) p).first)) {
                            if (timeDiff < minTimeDiff) {
                                minTimeDiff = timeDiff;
                                end = (Double) ((Pair) p).second;
                                index = this.mGyroValues.indexOf(p);
                            }
                        }
                    }

                    // Example: samples (100, 0.2), (200, 0.6), (300, 1.0), timestamp 250, exposure
                    // 100. The nearest sample before is 200, and the next one at 300 falls before
                    // 350, so end = start = 1.0 and the average is 1.0. With exposure 40, end
                    // stays 0.6 and the average is 0.8.
                    if (index + 1 < this.mGyroValues.size()) {
                        Pair<Long, Double> endpair = this.mGyroValues.get(index + 1);
                        long endTime = endpair.first;
                        double endValue = endpair.second;
                        start = endValue;

                        if (endTime < sensorTimestamp + exposureTime) {
                            end = endValue;
                        }
                    }
                    // Estimate is the mean of the before-frame and after-frame values; with no
                    // later sample, start still holds the first sample's value.
                    start = (end + start) / 2;
                }
            }
            CLog.i(SEC_INTELLIGENT_GUIDE_V1_TAG, "CurrentGyroValue : " + start + " | Threshold : " + threshold + " (EXPTime : " + exposureTime + ")CurrentTime : " + sensorTimestamp);
            // With an empty history the estimate stays 0, below the 0.30 minimum threshold, so no
            // shake is reported.
            if (start > threshold) {
                isShaken = true;
            }
            if (isShaken) {
                CLog.d(SEC_INTELLIGENT_GUIDE_V1_TAG, "[Detected] isImageShaken");
            }
            return isShaken;
        }
    }

    /**
     * Reads the camera's lens-dirty flag from preview capture results and reports only changes.
     */
    private class LensDirtUnit extends UnitBase {
        private boolean mLensDirtyDetect = false;

        public LensDirtUnit(int priority, UnitCallback callback) {
            super(UNIT_LENS_DIRT, priority, callback);
        }

        @Override
        protected void onEvent(ImageBuffer imageData, int width, int height, int imageType, CaptureResult result) {
            if (imageType == IMAGE_TYPE_PREVIEW) {
                boolean lensDirty = checkDirtyLens(result);
                // Edge-triggered: updateResult runs only when the flag flips, and onStart resets
                // it to false so the first dirty reading after a start is published.
                if (lensDirty != mLensDirtyDetect) {
                    mLensDirtyDetect = lensDirty;
                    updateResult(lensDirty);
                }
            }
        }

        @Override
        protected void onStart() {
            mLensDirtyDetect = false;
        }

        @Override
        protected void onStop() {

        }

        private boolean checkDirtyLens(CaptureResult result) {
            if (result == null) {
                return false;
            }
            Boolean dirtyDetected = SemCaptureResult.get(result, SemCaptureResult.CONTROL_LENS_DIRTY_DETECT);
            // A missing lens-dirty key counts as clean.
            return Optional.ofNullable(dirtyDetected).orElse(false);
        }
    }
}
