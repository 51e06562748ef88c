/*
 * A face alignment node backed by a native library and driven through numbered NativeNode
 * commands. onInitialized registers two native callbacks, then runs INIT with the preview size and
 * lens facing, and throws InvalidOperationException if INIT returns false. Each frame's timestamp
 * and strides are saved in fields before PROCESS is called. Native code then posts either raw
 * result bytes, which go to NodeCallback, or a buffer with outline points and face rects, which is
 * wrapped with the saved frame data and published on CUSTOM_FA. The orientation and type setters
 * forward their values to native code, and deinit restores their defaults.
 */
package com.samsung.android.camera.core2.node.faceAlignment.arcsoft.v1;

import android.graphics.Rect;
import android.util.Size;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.container.ExtraPreviewInfo;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.node.NativeNode;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.node.faceAlignment.FaceAlignmentNodeBase;
import com.samsung.android.camera.core2.node.faceAlignment.FaceAlignmentNodeMeta;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;

import java.util.Map;

public class ArcFaceAlignmentNode extends FaceAlignmentNodeBase {

    private static final CLog.Tag ARC_FACE_ALIGNMENT_V1_TAG = new CLog.Tag("V1/"  + ArcFaceAlignmentNode.class.getSimpleName());
    /**
     * Takes the preview Size and lens facing, and returns whether the native setup succeeded.
     */
    private static final NativeNode.Command<Boolean> NATIVE_COMMAND_INIT = new NativeNode.Command<Boolean>(100, Size.class, Integer.class) {
    };
    /**
     * Takes the frame twice (as Object and as DirectBuffer) plus its timestamp and strides; a
     * non-zero return is logged as a failure.
     */
    private static final NativeNode.Command<Integer> NATIVE_COMMAND_PROCESS = new NativeNode.Command<Integer>(101, Object.class, DirectBuffer.class, ExtraPreviewInfo.class) {
    };
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_DEVICE_ORIENTATION = new NativeNode.Command<Void>(102, Integer.class) {
    };
    private static final NativeNode.Command<Void> NATIVE_COMMAND_TYPE = new NativeNode.Command<Void>(103, Integer.class) {
    };

    private final int mLensFacing;
    private final int mSensorOrientation;
    private final Size mPreviewSize;
    /**
     * MIN_VALUE marks that no orientation has been set yet, and onDeinitialized restores it.
     */
    private int mDeviceOrientation = Integer.MIN_VALUE;
    private int mType = FaceAlignmentNodeMeta.FACE_ALIGNMENT_TYPE_2D;
    private final NodeCallback mNodeCallback;
    /**
     * These three fields are written by each processed frame and read by the outline callback,
     * which therefore labels its buffer with the most recently processed frame's values.
     */
    private long mPreviewTimestamp;
    private int mRowStride, mHeightSlice;

    public ArcFaceAlignmentNode(FaceAlignmentInitParam faceAlignmentInitParam, NodeCallback callback) {
        // A null parameter gives the base a zero size before checkNotNull below throws.
        super(200100, ARC_FACE_ALIGNMENT_V1_TAG, true, faceAlignmentInitParam != null ? faceAlignmentInitParam.previewSize : new Size(0, 0));
        CLog.v(ARC_FACE_ALIGNMENT_V1_TAG, "ArcFaceAlignmentNode - faceAlignmentInitParam %s, callback %s", faceAlignmentInitParam, callback);
        ConditionChecker.checkNotNull(faceAlignmentInitParam, "faceAlignmentInitParam");
        ConditionChecker.checkNotNull(callback, "callback");

        mPreviewSize = faceAlignmentInitParam.previewSize;
        // camCapability is not null-checked, so a null value fails here with a
        // NullPointerException.
        mLensFacing = faceAlignmentInitParam.camCapability.getLensFacing();
        mSensorOrientation = faceAlignmentInitParam.camCapability.getSensorOrientation();
        mNodeCallback = callback;
    }

    @Override
    public int getDeviceOrientation() {
        return mDeviceOrientation;
    }

    @Override
    public void setDeviceOrientation(int orientation) {
        CLog.v(ARC_FACE_ALIGNMENT_V1_TAG, "setDeviceOrientation " + orientation);
        mDeviceOrientation = orientation;
        // The getter returns the raw device orientation, but native code receives the image
        // orientation derived from it together with lens facing and sensor orientation.
        tryNativeCall(NATIVE_COMMAND_SET_DEVICE_ORIENTATION, ImageUtils.getImageOrientation(orientation, mLensFacing, mSensorOrientation));
    }

    @Override
    public int getFaceAlignmentType() {
        return mType;
    }

    @Override
    public void setFaceAlignmentType(int type) {
        CLog.v(ARC_FACE_ALIGNMENT_V1_TAG, "setFaceAlignmentType " + type);
        mType = type;
        // The type is stored and forwarded as given, with no range check against
        // FaceAlignmentNodeMeta.
        tryNativeCall(NATIVE_COMMAND_TYPE, type);
    }

    /**
     * Registered under callback id 1, it forwards native result bytes unchanged to the node
     * callback.
     */
    private final NativeNode.NativeCallback<byte[], Void, Void> mArcFaceAlignmentDataNativeCallback = new NativeNode.NativeCallback<byte[], Void, Void>(1) {
        @Override
        public void onPostEventFromNative(byte[] resultData, Void CbArg2, Void CbArg3) {
            mNodeCallback.onFaceAlignmentData(resultData);
        }
    };

    /**
     * Registered under callback id 2, it carries the processed buffer, outline points and face
     * rectangles.
     */
    private final NativeNode.NativeCallback<Object, float[], Rect[]> mArcFaceAlignmentFaceOutlinePointDataNativeCallback = new NativeNode.NativeCallback<Object, float[], Rect[]>(2) {
        @Override
        public void onPostEventFromNative(Object buffer, float[] faceOutlinePoint, Rect[] faceRects) {
            // Buffers of any other type are ignored, and nothing is published for them.
            if (buffer instanceof DirectBuffer) {
                ImageInfo imageInfo = new ImageInfo();
                imageInfo.setTimestamp(mPreviewTimestamp);
                imageInfo.setStrideInfo(new ImageInfo.StrideInfo(mPreviewSize, mRowStride, mHeightSlice));
                CLog.v(ARC_FACE_ALIGNMENT_V1_TAG, "ArcFaceAlignmentNode - FaceOutlinePointDataNativeCallback(timestamp %d, rowStride %d, heightSlice %d)", mPreviewTimestamp, mRowStride, mHeightSlice);
                ImageBuffer imageBuffer = ImageBuffer.wrap((DirectBuffer) buffer, imageInfo);
                // Rewound so consumers of the port read from position 0.
                imageBuffer.rewind();

                ExtraBundle extraBundle = ExtraBundle.obtain();
                extraBundle.put(ExtraBundle.DATA_FACE_OUTLINE_POINT, faceOutlinePoint);
                extraBundle.put(ExtraBundle.DATA_FACES, faceRects);
                Node.set(OUTPUTPORT_CUSTOM_FA, imageBuffer, extraBundle);
            }
        }
    };

    @Override
    protected void processBackgroundPreviewInternal(DirectBuffer preview, ImageInfo imageInfo, ExtraBundle extraInfo) {
        try {
            ImageInfo.StrideInfo strideInfo = imageInfo.getStrideInfo();

            // The timestamp is passed as received, without the microsecond conversion the event
            // detection node applies.
            ExtraPreviewInfo extraPreviewInfo = new ExtraPreviewInfo(
                    imageInfo.getTimestamp(),
                    strideInfo.getRowStride(),
                    strideInfo.getHeightSlice()
            );

            // Saved before the native call, so an outline callback posted for this frame finds
            // matching timestamp and strides.
            mPreviewTimestamp = extraPreviewInfo.timeStamp;
            mRowStride = extraPreviewInfo.rowStride;
            mHeightSlice = extraPreviewInfo.heightSlice;

            CLog.v(ARC_FACE_ALIGNMENT_V1_TAG, "FaceAlignmentProcessTask: PreviewSize(%s), ExtraPreviewInfo(%s)", mPreviewSize.toString(), extraPreviewInfo.toString());

            // preview fills both the Object and DirectBuffer slots of the PROCESS command.
            int result = nativeCall(NATIVE_COMMAND_PROCESS, preview, preview, extraPreviewInfo);
            if (result != 0) {
                CLog.e(ARC_FACE_ALIGNMENT_V1_TAG, "FaceAlignmentProcessTask fail - process face alignment fail(%d)", result);
            }
        } catch (Exception e) {
            CLog.e(ARC_FACE_ALIGNMENT_V1_TAG, "FaceAlignmentProcessTask fail - " + e);
        }
    }

    @Override
    protected synchronized void onInitialized(Map<NativeNode.Command<?>, Object[]> nativeInitParam) {
        // Both callbacks are registered before the INIT call.
        setNativeCallback(mArcFaceAlignmentDataNativeCallback);
        setNativeCallback(mArcFaceAlignmentFaceOutlinePointDataNativeCallback);
        if (nativeCall(NATIVE_COMMAND_INIT, mPreviewSize, mLensFacing)) {
            // The base initialization runs only after native INIT reports success.
            super.onInitialized(nativeInitParam);
        } else {
            throw new InvalidOperationException("onInitialized fail - init lib fail");
        }
    }

    @Override
    protected synchronized void onDeinitialized() {
        super.onDeinitialized();
        // Only the Java-side fields are reset; no orientation or type command is sent to native
        // code.
        mDeviceOrientation = Integer.MIN_VALUE;
        mType = FaceAlignmentNodeMeta.FACE_ALIGNMENT_TYPE_2D;
    }
}
