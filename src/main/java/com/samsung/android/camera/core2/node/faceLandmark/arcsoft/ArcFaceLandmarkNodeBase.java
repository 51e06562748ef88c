/*
 * Runs face landmark detection on preview frames through a native node. onInitialized registers
 * native callbacks and starts the library with preview size, lens facing and mode. Then each frame
 * in processBackgroundPreviewInternal records its timestamp and strides into fields before the
 * native process call. Native callbacks read those fields back to wrap the returned buffer as an
 * ImageBuffer for the CUSTOM_FA or CUSTOM_FR port, or forward landmark bytes to NodeCallback.
 * Orientation and type are pushed to native code as soon as they are set. onDeinitialized resets
 * mode, type and the stored capture result.
 */
package com.samsung.android.camera.core2.node.faceLandmark.arcsoft;

import static com.samsung.android.camera.core2.node.faceLandmark.FaceLandmarkNodeMeta.FACE_LANDMARK_MODE_DEFAULT;
import static com.samsung.android.camera.core2.node.faceLandmark.FaceLandmarkNodeMeta.FACE_LANDMARK_TYPE_2D;

import android.graphics.Rect;
import android.hardware.camera2.CaptureResult;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.container.ExtraPreviewInfo;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.node.NativeNode;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.node.faceLandmark.FaceLandmarkNodeBase;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;

import java.util.Map;

public class ArcFaceLandmarkNodeBase extends FaceLandmarkNodeBase {
    /**
     * Command ids 100–103; the listed classes give the argument types in order. INIT takes preview
     * size, lens facing and mode, and reports success as a Boolean.
     */
    private static final NativeNode.Command<Boolean> NATIVE_COMMAND_INIT = new NativeNode.Command<Boolean>(100, Size.class, Integer.class, Integer.class) {
    };
    /**
     * PROCESS takes a key object, the frame buffer and its timestamp/stride info, and returns a
     * status where 0 means success.
     */
    private static final NativeNode.Command<Integer> NATIVE_COMMAND_PROCESS = new NativeNode.Command<Integer>(101, Object.class, DirectBuffer.class, ExtraPreviewInfo.class) {
    };
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_DEVICE_ORIENTATION = new NativeNode.Command<Void>(102, Integer.class) {
    };
    private static final NativeNode.Command<Void> NATIVE_COMMAND_TYPE = new NativeNode.Command<Void>(103, Integer.class) {
    };

    private final NodeCallback mNodeCallback;

    private final Size mPreviewSize;
    protected final CamCapability mCamCapability;
    private final int mLensFacing;
    private final int mSensorOrientation;
    /**
     * In this class the mode reaches native code only through INIT in onInitialized, so a change
     * takes effect at the next initialization.
     */
    protected int mFaceLandmarkMode = FACE_LANDMARK_MODE_DEFAULT;
    /**
     * Written for every frame just before PROCESS and read by the native callbacks, so the wrapped
     * output assumes the most recently submitted frame's timestamp and strides.
     */
    private long mPreviewTimestamp;
    private int mRowStride, mHeightSlice;
    /**
     * MIN_VALUE marks an orientation that has not been set yet.
     */
    private int mDeviceOrientation = Integer.MIN_VALUE;
    private int mType = FACE_LANDMARK_TYPE_2D;
    protected final Boolean mSensorCropAvailable;
    protected CaptureResult mLatestRepeatingCaptureResult;

    public enum FaceDetectionType {
        SW(0),
        HW(1),
        BOTH(2),
        UNKNOWN(-1);

        private final int mId;

        FaceDetectionType(int id) {
            mId = id;
        }

        public int getId() {
            return mId;
        }
    }

    /**
     * With HW or BOTH, every frame calls setFaceInfo, which throws here, so any subclass that sets
     * either value must override setFaceInfo.
     */
    protected FaceDetectionType mFDSolutionType = FaceDetectionType.UNKNOWN;

    /**
     * Native callback 1: forwards the landmark bytes unchanged to the NodeCallback given to the
     * constructor.
     */
    private final NativeNode.NativeCallback mArcFaceLandmarkDataNativeCallback = new NativeNode.NativeCallback<byte[], Void, Void>(1) {
        @Override
        public void onPostEventFromNative(byte[] data, Void arg2, Void arg3) {
            mNodeCallback.onFaceLandmarkData(data);
        }
    };

    /**
     * Native callback 2: any object that is not a DirectBuffer is ignored, and nothing is sent.
     */
    private final NativeNode.NativeCallback mArcFaceOutlinePointDataNativeCallback = new NativeNode.NativeCallback<Object, float[], Rect[]>(2) {
        @Override
        public void onPostEventFromNative(Object object, float[] outlinePoint, Rect[] faces) {
            if (object instanceof DirectBuffer) {
                ImageInfo imageInfo = new ImageInfo();
                imageInfo.setTimestamp(mPreviewTimestamp);
                // Stride info combines the fixed preview size with the strides of the last
                // submitted frame.
                imageInfo.setStrideInfo(new ImageInfo.StrideInfo(mPreviewSize, mRowStride, mHeightSlice));
                CLog.v(getNodeTag(), "ArcFaceLandmarkNode - ArcFaceOutlinePointDataNativeCallback(timestamp %d, rowStride %d, heightSlice %d)",
                        mPreviewTimestamp, mRowStride, mHeightSlice);
                ImageBuffer imageBuffer = ImageBuffer.wrap((DirectBuffer) object, imageInfo);
                // Rewound so that the downstream reader starts at position 0.
                imageBuffer.rewind();

                ExtraBundle ex = ExtraBundle.obtain();
                ex.put(ExtraBundle.DATA_FACE_OUTLINE_POINT, outlinePoint);
                ex.put(ExtraBundle.DATA_FACES, faces);

                Node.set(OUTPUTPORT_CUSTOM_FA, imageBuffer, ex);
            }
        }
    };

    /**
     * Native callback 3: onInitialized here registers only callbacks 1 and 2, so this one fires
     * only if it is registered elsewhere.
     */
    protected final NativeNode.NativeCallback mArcFaceIdPointDataNativeCallback = new NativeNode.NativeCallback<Object, int[], float[]>(3) {
        @Override
        public void onPostEventFromNative(Object object, int[] id, float[] outlinePoint) {
            if (object instanceof DirectBuffer) {
                ImageInfo imageInfo = new ImageInfo();
                imageInfo.setTimestamp(mPreviewTimestamp);
                // Unlike the CUSTOM_FA path, this one also sets the image size on the info.
                imageInfo.setSize(mPreviewSize);
                imageInfo.setStrideInfo(new ImageInfo.StrideInfo(mPreviewSize, mRowStride, mHeightSlice));
                CLog.v(getNodeTag(), "ArcFaceLandmarkNode - ArcFaceIdPointDataNativeCallback(timestamp %d, mPreviewSize %s, rowStride %d, heightSlice %d)",
                        mPreviewTimestamp, mPreviewSize, mRowStride, mHeightSlice);
                ImageBuffer imageBuffer = ImageBuffer.wrap((DirectBuffer) object, imageInfo);
                imageBuffer.rewind();

                ExtraBundle ex = ExtraBundle.obtain();
                ex.put(ExtraBundle.DATA_FACE_IDS, id);
                ex.put(ExtraBundle.DATA_FACE_OUTLINE_POINT, outlinePoint);
                Node.set(OUTPUTPORT_CUSTOM_FR, imageBuffer, ex);
            }
        }
    };

    public ArcFaceLandmarkNodeBase(int nodeId, CLog.Tag nodeTag,
                                   FaceLandmarkInitParam faceLandmarkInitParam,
                                   FaceLandmarkNodeBase.NodeCallback callback) {
        super(nodeId, nodeTag, true, faceLandmarkInitParam.previewSize);

        CLog.v(getNodeTag(), "ArcFaceLandmarkNode - FaceLandmarkInitParam %s, callback %s", faceLandmarkInitParam, callback);

        ConditionChecker.checkNotNull(faceLandmarkInitParam, "FaceLandmarkInitParam");
        ConditionChecker.checkNotNull(callback, "callback");

        mPreviewSize = faceLandmarkInitParam.previewSize;
        mCamCapability = faceLandmarkInitParam.camCapability;
        // Lens facing, sensor orientation and sensor-crop support are read once from the
        // capability and stay fixed for the node's life.
        mLensFacing = mCamCapability.getLensFacing();
        mSensorOrientation = mCamCapability.getSensorOrientation();
        mSensorCropAvailable = mCamCapability.getSamsungFeatureSensorCropAvailable();
        mNodeCallback = callback;
    }

    @Override
    public int getDeviceOrientation() {
        return mDeviceOrientation;
    }

    @Override
    public void setDeviceOrientation(int deviceOrientation) {
        CLog.v(getNodeTag(), "setDeviceOrientation " + deviceOrientation);
        mDeviceOrientation = deviceOrientation;
        // The native side receives the orientation converted by ImageUtils.getImageOrientation
        // using lens facing and sensor orientation, while getDeviceOrientation returns the raw
        // value that was set.
        tryNativeCall(NATIVE_COMMAND_SET_DEVICE_ORIENTATION, ImageUtils.getImageOrientation(mDeviceOrientation, mLensFacing, mSensorOrientation));
    }

    @Override
    public int getFaceLandmarkMode() {
        return mFaceLandmarkMode;
    }

    @Override
    public void setFaceLandmarkMode(int faceLandmarkMode) {
        CLog.i(getNodeTag(), "setFaceLandmarkMode: mode = " + faceLandmarkMode);
        mFaceLandmarkMode = faceLandmarkMode;
    }

    @Override
    public int getFaceLandmarkType() {
        return mType;
    }

    @Override
    public void setFaceLandmarkType(int faceLandmarkType) {
        CLog.v(getNodeTag(), "setFaceLandmarkType " + faceLandmarkType);
        mType = faceLandmarkType;
        // Unlike the mode, the type is sent to native code as soon as it is set.
        tryNativeCall(NATIVE_COMMAND_TYPE, mType);
    }

    protected void setFaceInfo(CaptureResult captureResult) {
        // Reached only when mFDSolutionType is HW or BOTH.
        throw new UnsupportedOperationException("FaceLandmarkNode variants cannot support setFaceInfo");
    }

    @Override
    public void setLatestRepeatingCaptureResult(CaptureResult captureResult) {
        // Kept for the next frame's setFaceInfo call; it is cleared to null on deinitialization.
        mLatestRepeatingCaptureResult = captureResult;
    }

    @Override
    protected void processBackgroundPreviewInternal(DirectBuffer buffer, ImageInfo info, ExtraBundle ex) {
        Object key;
        ExtraPreviewInfo exInfo;

        // The buffer is also the key; the native callbacks receive it back as an Object and wrap
        // it only if it is a DirectBuffer.
        key = buffer;
        exInfo = new ExtraPreviewInfo(info.getTimestamp(), info.getStrideInfo().getRowStride(), info.getStrideInfo().getHeightSlice());
        // Stored before PROCESS so that the callbacks it triggers see this frame's timestamp and
        // strides.
        mPreviewTimestamp = exInfo.timeStamp;
        mRowStride = exInfo.rowStride;
        mHeightSlice = exInfo.heightSlice;
        CLog.v(getNodeTag(), "FaceLandmarkProcessTask: PreviewSize(%s), ExtraPreviewInfo(%s)", mPreviewSize.toString(), exInfo.toString());

        if (FaceDetectionType.HW == mFDSolutionType || FaceDetectionType.BOTH == mFDSolutionType) {
            // This can pass null if no capture result has been set since initialization or the
            // last deinitialization.
            setFaceInfo(mLatestRepeatingCaptureResult);
        }

        int result = nativeCall(NATIVE_COMMAND_PROCESS, key, buffer, exInfo);
        // A nonzero status is only logged: the frame is neither retried nor reported to callers.
        if (result != 0) {
            CLog.e(getNodeTag(), "FaceLandmarkProcessTask fail - process face landmark fail(%d)", result);
        }
    }

    @Override
    protected synchronized void onInitialized(Map<NativeNode.Command<?>, Object[]> initParams) {
        // Only callbacks 1 and 2 are registered, both before the library is initialized.
        setNativeCallback(mArcFaceLandmarkDataNativeCallback);
        setNativeCallback(mArcFaceOutlinePointDataNativeCallback);

        // If INIT fails, an InvalidOperationException is thrown before super.onInitialized runs.
        if (!nativeCall(NATIVE_COMMAND_INIT, mPreviewSize, mLensFacing, mFaceLandmarkMode)) {
            throw new InvalidOperationException("onInitialized fail - init lib fail");
        }
        super.onInitialized(initParams);
    }

    @Override
    protected synchronized void onDeinitialized() {
        // After the parent deinitializes, mode, type and capture result go back to their defaults;
        // device orientation and mFDSolutionType keep their values.
        super.onDeinitialized();

        mFaceLandmarkMode = FACE_LANDMARK_MODE_DEFAULT;
        mLatestRepeatingCaptureResult = null;
        mType = FACE_LANDMARK_TYPE_2D;
    }
}
