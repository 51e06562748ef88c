/*
 * Runs a native face-recognition engine on preview frames. Any thread may queue a request with
 * requestFRFeatureData. Each processed frame then takes at most one pending request and sends it
 * to native before running feature extraction on the frame's buffer, face ids and outline points.
 * Extracted features arrive asynchronously through the registered native callback, which forwards
 * them to NodeCallback.onExtractFeatureData. An extraction that returns false is reported as
 * onError(-1). Initialization fails with InvalidOperationException when the native init command
 * returns false.
 */
package com.samsung.android.camera.core2.node.faceRecognition.arcsoft.v1;

import android.util.Size;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.container.FRFeatureDataRequest;
import com.samsung.android.camera.core2.container.FaceRecognitionFeatureData;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.node.faceRecognition.FaceRecognitionNodeBase;
import com.samsung.android.camera.core2.util.BufferInfo;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.ImageBuffer;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class ArcFaceRecognitionNode extends FaceRecognitionNodeBase {
    private static final CLog.Tag ARC_FACE_RECOGNITION_V1_TAG =
            new CLog.Tag("V1/" + ArcFaceRecognitionNode.class.getSimpleName());

    /**
     * Takes no arguments and returns whether the native library set itself up.
     */
    private static final Command<Boolean> NATIVE_COMMAND_INIT =
            new Command<Boolean>(100) {};
    /**
     * Returns false when extraction fails. processCustomPreviewInternal then reports error -1.
     */
    private static final Command<Boolean> NATIVE_COMMAND_PROCESS_EXTRACT_FEATURES_BG =
            new Command<Boolean>(101,
                    BufferInfo.class, //preview buffer
                    int[].class, //face ids
                    float[].class //face outline points
            ) {};
    /**
     * The arguments come straight from one queued FRFeatureDataRequest: its face ids, tags and
     * face count.
     */
    private static final Command<Void> NATIVE_COMMAND_REQUEST_FACE_RECOGNITION =
            new Command<Void>(102,
                    int[].class, //faceIDs
                    long[].class, //tags
                    Integer.class //face count
            ) {};

    /**
     * Logs the number of feature entries received from native and hands the array unchanged to the
     * node callback.
     */
    private final NativeCallback mArcFRExtractFeaturesDataNativeCallback =
            new NativeCallback<FaceRecognitionFeatureData[], Void,Void>(1) {
                @Override
                public void onPostEventFromNative(FaceRecognitionFeatureData[] frData,
                                                  Void _unused0, Void _unused1) {
                    CLog.i(ARC_FACE_RECOGNITION_V1_TAG, "mArcFRExtractFeaturesDataNativeCallback - "
                            + "FaceFrFeature Size %d" , frData.length);
                    mNodeCallback.onExtractFeatureData(frData);
                }
            };

    private final NodeCallback mNodeCallback;
    /**
     * Unbounded queue shared between requestFRFeatureData and frame processing, so add does not
     * fail for lack of capacity.
     */
    private BlockingQueue<FRFeatureDataRequest> mRequestDataQueue = new LinkedBlockingQueue<>();


    public ArcFaceRecognitionNode(Size previewSize, final NodeCallback callback) {
        super(220100, ARC_FACE_RECOGNITION_V1_TAG, true, previewSize);
        CLog.v(ARC_FACE_RECOGNITION_V1_TAG, "ArcFaceRecognitionNode - previewSize %s, callback %s",
                previewSize, callback);
        // Rejects a null preview size or callback, after the base constructor has already run.
        ConditionChecker.checkNotNull(previewSize, "previewSize");
        ConditionChecker.checkNotNull(callback, "callback");
        mNodeCallback = callback;
    }

    @Override
    public void requestFRFeatureData(FRFeatureDataRequest requestData) {
        CLog.i(ARC_FACE_RECOGNITION_V1_TAG,
                "requestFRFeatureData : faceCount = " + requestData.requestFaceCount);
        // The queue holds a new request built from the caller's one, not the caller's own object.
        final FRFeatureDataRequest tmpRequestData = new FRFeatureDataRequest(requestData);
        try {
            mRequestDataQueue.add(tmpRequestData);
        } catch (Exception ex) {
            CLog.e(ARC_FACE_RECOGNITION_V1_TAG, "requestFRFeatureData fail - " + ex);
        }
    }

    @Override
    public boolean needProcessCustom() {
        return super.needProcessCustom();
    }

    @Override
    protected synchronized void onInitialized(Map<Command<?>, Object[]> initParams) {
        setNativeCallback(mArcFRExtractFeaturesDataNativeCallback);

        // The native callback is registered before init. If init returns false, the exception is
        // thrown before super.onInitialized runs.
        Boolean result = nativeCall(NATIVE_COMMAND_INIT);
        if (!result) {
            throw new InvalidOperationException("onInitialized fail - init lib fail");
        }

        super.onInitialized(initParams);
    }

    @Override
    protected void processCustomPreviewInternal(ImageBuffer previewBuffer,
                                                ExtraBundle inputParams) {
        CLog.v(ARC_FACE_RECOGNITION_V1_TAG, "processCustomPreviewInternal");
        // Face ids and outline points come from the bundle and are passed to native without
        // checks.
        final int[] faceIDs = inputParams.get(ExtraBundle.DATA_FACE_IDS);
        final float[] faceTrackingData = inputParams.get(ExtraBundle.DATA_FACE_OUTLINE_POINT);
        // Take a pending request, if any
        FRFeatureDataRequest requestData = null;
        try {
            // Checking the size first keeps take from blocking a frame when nothing is queued.
            // Only one request is used per frame, so three queued requests are served over three
            // frames.
            if (mRequestDataQueue.size() > 0) {
                requestData = mRequestDataQueue.take();
            }
        } catch (InterruptedException e) {
            // On interruption requestData stays null, and the frame still goes through extraction.
            e.printStackTrace();
        }

        // Wraps the buffer with the size and stride from its image info, the form the extraction
        // command expects.
        BufferInfo bufferInfo = new BufferInfo(previewBuffer, previewBuffer.getImageInfo().getSize(),
                previewBuffer.getImageInfo().getStrideInfo());
        CLog.v(ARC_FACE_RECOGNITION_V1_TAG,
                "Face recognition - preview size = %s, %s",
                bufferInfo.imageSize,
                bufferInfo.strideInfo);
        // A pending request is sent first, so it is in place before extraction runs on the same
        // frame.
        if (requestData != null) {
            CLog.e(ARC_FACE_RECOGNITION_V1_TAG, "FaceRecognitionProcessTask - " +
                    "NATIVE_COMMAND_REQUEST_FACE_RECOGNITION = "
                    + requestData.requestFaceCount);
            nativeCall(NATIVE_COMMAND_REQUEST_FACE_RECOGNITION,
                    requestData.requestFaceIDs,
                    requestData.requestTags,
                    requestData.requestFaceCount);
        }
        Boolean result = nativeCall(NATIVE_COMMAND_PROCESS_EXTRACT_FEATURES_BG,
                bufferInfo, faceIDs, faceTrackingData);
        // Success produces nothing here; its results come back later through the native callback.
        if (!result) {
            CLog.e(ARC_FACE_RECOGNITION_V1_TAG, "Face recognition fail - extractFeatures fail.");
            mNodeCallback.onError(-1);
        }
    }
}
