/*
 * Runs a native face-landmark engine on camera frames. Initialization registers a native callback
 * and reads the FD solution type from a floating-feature string before the base class initializes.
 * For each capture result, it collects the bounds of every detected face, the crop region and the
 * active array size, and sends them to native in one command. The FD solution type is kept in the
 * inherited mFDSolutionType field, and the face-detect mode is read from the inherited
 * mLatestRepeatingCaptureResult.
 */
package com.samsung.android.camera.core2.node.faceLandmark.arcsoft.v2;

import android.graphics.Rect;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.Face;

import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.faceLandmark.FaceLandmarkNodeBase;
import com.samsung.android.camera.core2.node.faceLandmark.arcsoft.ArcFaceLandmarkNodeBase;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.FloatingFeatureUtils;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

@SuppressWarnings("rawtypes")
public class ArcFaceLandmarkNode extends ArcFaceLandmarkNodeBase {
    private static final CLog.Tag ARC_FACE_LANDMARK_V2_TAG = new CLog.Tag("V2/" + ArcFaceLandmarkNode.class.getSimpleName());

    /**
     * Sent with one Integer, the id of the chosen FaceDetectionType, and only when that type is
     * not UNKNOWN.
     */
    private static final Command<Void> NATIVE_COMMAND_SET_FD_SOLUTION_TYPE =
            new Command<Void>(106, Integer.class) {};
    /**
     * The argument types give the order setFaceInfo must pass them in: the face rectangle array,
     * then the crop region, then the active array size.
     */
    private static final Command<Void> NATIVE_COMMAND_SET_PREVIEW_FACE_INFO =
            new Command<Void>(107, Rect[].class, Rect.class, Rect.class) {};

    public ArcFaceLandmarkNode(FaceLandmarkNodeBase.FaceLandmarkInitParam faceLandmarkInitParam,
                               FaceLandmarkNodeBase.NodeCallback callback) {
        // Passes the engine id and the V2 log tag to the shared base, along with the caller's init
        // parameters and callback.
        super(210200, ARC_FACE_LANDMARK_V2_TAG, faceLandmarkInitParam, callback);
    }

    @Override
    protected synchronized void onInitialized(Map<Command<?>, Object[]> initParams) {
        // Registers the inherited landmark callback before any native command is issued from this
        // method.
        setNativeCallback(mArcFaceIdPointDataNativeCallback);

        // Set solution type before super.onInitialized().
        setFDSolutionType();

        super.onInitialized(initParams);
    }

    @Override
    protected void setFaceInfo(CaptureResult captureResult) {
        if (captureResult == null) {
            CLog.w(ARC_FACE_LANDMARK_V2_TAG, "setFaceInfo: captureResult is null");
            return;
        }

        // The face-detect mode comes from the latest repeating result, not from the captureResult
        // argument. A null mode or OFF skips the frame without sending anything to native.
        Integer fd_mode = mLatestRepeatingCaptureResult.get(CaptureResult.STATISTICS_FACE_DETECT_MODE);
        if (fd_mode == null || Objects.equals(fd_mode, CaptureResult.STATISTICS_FACE_DETECT_MODE_OFF)) {
            return;
        }

        Face[] faces = SemCaptureResult.get(captureResult, CaptureResult.STATISTICS_FACES);
        if (faces == null) {
            CLog.w(ARC_FACE_LANDMARK_V2_TAG, "setFaceInfo: faces is null");
            return;
        }
        CLog.v(ARC_FACE_LANDMARK_V2_TAG, "setFaceInfo: face num=" + faces.length);

        // The stream type is read only when sensor crop is available. Otherwise null is passed, so
        // the capability lookup gets no stream type to pick the active array size by.
        Integer orgSensorStreamType = mSensorCropAvailable ? SemCaptureResult.get(captureResult, SemCaptureResult.SENSOR_STREAM_TYPE) : null;
        Rect sensorArraySize = mCamCapability.getSensorInfoActiveArraySize(orgSensorStreamType);
        // One rectangle per face, in the same order as the faces array. An empty faces array still
        // sends an empty array to native.
        Rect faceRects[] = new Rect[faces.length];
        for (int i = 0; i < faces.length; i++) {
            faceRects[i] = faces[i].getBounds();
        }
        //SCALER_CROP_REGION would be nullable.
        Rect errIsActive = Optional.ofNullable(SemCaptureResult.get(captureResult, SemCaptureResult.SCALER_CROP_REGION))
                .orElse(SemCaptureResult.get(captureResult, CaptureResult.SCALER_CROP_REGION));
        // The crop region uses the vendor SCALER_CROP_REGION key when it is present and falls back
        // to the standard CaptureResult key. Either value, or null, is passed to native as the
        // second argument.
        nativeCall(NATIVE_COMMAND_SET_PREVIEW_FACE_INFO, faceRects, errIsActive, sensorArraySize);
    }

    private void setFDSolutionType() {
        String solutionType = FloatingFeatureUtils.getFeatureString("SEC_FLOATING_FEATURE_VISION_CONFIG_FACE_DETECTOR_SOLUTION");
        // Maps the feature string to a FaceDetectionType. For example, "HW" selects HW, while any
        // string other than "SW", "HW" or "BOTH" selects UNKNOWN.
        switch (solutionType) {
            case "SW":
                mFDSolutionType = FaceDetectionType.SW;
                break;
            case "HW":
                mFDSolutionType = FaceDetectionType.HW;
                break;
            case "BOTH":
                mFDSolutionType = FaceDetectionType.BOTH;
                break;
            default:
                mFDSolutionType = FaceDetectionType.UNKNOWN;
                break;
        }

        CLog.i(ARC_FACE_LANDMARK_V2_TAG, "setFDSolutionType " + mFDSolutionType.getId());
        // UNKNOWN is only logged, so native keeps whatever solution type it had.
        if (mFDSolutionType != FaceDetectionType.UNKNOWN) {
            tryNativeCall(NATIVE_COMMAND_SET_FD_SOLUTION_TYPE, mFDSolutionType.getId());
        }
    }
}
