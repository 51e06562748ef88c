/*
 * Runs a native human-tracking library through numbered command objects and turns its results into
 * callbacks and port output. onInitialized registers two native callbacks, then sends INIT with
 * preview size, lens facing and the current mode bits, and throws if INIT fails. Frames arrive
 * either through processPreview, which passes an Image's native context, or through
 * processBackgroundPreviewInternal, which passes a DirectBuffer. Background processing records
 * timestamp and strides that callback 2 reads when it wraps a returned buffer for the CUSTOM_FA
 * port. Callback 2 also caches face outline points and face rectangles that processPreview
 * attaches to its ExtraBundle; callback 1 forwards tracking data to the node callback.
 */
package com.samsung.android.camera.core2.node.humanTracking.arcsoft;

import android.graphics.Rect;
import android.media.Image;
import android.util.Size;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.container.ExtraPreviewInfo;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.node.NativeNode;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.node.humanTracking.HumanTrackingNodeBase;
import com.samsung.android.camera.core2.node.humanTracking.HumanTrackingNodeMeta;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;
import com.samsung.android.camera.core2.util.NativeUtils;

import java.util.Map;

public abstract class ArcHumanTrackingNodeBase extends HumanTrackingNodeBase {
    /**
     * Commands 100 to 104 list their argument classes in the order passed to nativeCall; INIT
     * takes Size, Integer, Integer, matching preview size, lens facing and mode bits.
     */
    protected static final NativeNode.Command<Boolean> NATIVE_COMMAND_INIT = new NativeNode.Command<Boolean>(100, Size.class, Integer.class, Integer.class) {
    };
    protected static final NativeNode.Command<Integer> NATIVE_COMMAND_PROCESS = new NativeNode.Command<Integer>(101, Long.class, ExtraPreviewInfo.class) {
    };
    protected static final NativeNode.Command<Integer> NATIVE_COMMAND_PROCESS_BG = new NativeNode.Command<Integer>(102, Object.class, DirectBuffer.class, ExtraPreviewInfo.class) {
    };
    protected static final NativeNode.Command<Void> NATIVE_COMMAND_SET_DEVICE_ORIENTATION = new NativeNode.Command<Void>(103, Integer.class, Integer.class) {
    };
    protected static final NativeNode.Command<Void> NATIVE_COMMAND_SET_MODE_CONFIG = new NativeNode.Command<Void>(104, Integer.class) {
    };
    /**
     * Each ARC bit equals its generic bit, so translation keeps positions; SEGMENT (8) has no ARC
     * constant.
     */
    protected static final int ARC_HT_MODE_FACE = HumanTrackingNodeMeta.HT_MODE_FACE;
    protected static final int ARC_HT_MODE_BODY = HumanTrackingNodeMeta.HT_MODE_BODY;
    protected static final int ARC_HT_MODE_HAND = HumanTrackingNodeMeta.HT_MODE_HAND;
    protected static final int ARC_HT_MODE_GESTURE = HumanTrackingNodeMeta.HT_MODE_GESTURE;
    protected static final int ARC_HT_MODE_TRS = HumanTrackingNodeMeta.HT_MODE_TRS;
    protected static final int ARC_HT_MODE_MOUTH = HumanTrackingNodeMeta.HT_MODE_MOUTH;
    protected static final int ARC_HT_MODE_FACE2D = HumanTrackingNodeMeta.HT_MODE_FACE2D;
    protected static final int ARC_HT_MODE_VEE = HumanTrackingNodeMeta.HT_MODE_VEE;
    private final Size mPreviewSize;
    private final int mLensFacing;
    private final int mSensorOrientation;
    private final NodeCallback mNodeCallback;
    /**
     * Holds the translated mode bits, starting at 0; the value present when onInitialized runs is
     * the one sent with INIT.
     */
    protected int mModeConfig;
    /**
     * Stays Integer.MIN_VALUE until setDeviceOrientation is first called, and the getter returns
     * it unchanged.
     */
    private int mDeviceOrientation = Integer.MIN_VALUE;
    /**
     * Written for each background frame, then read by callback 2 to rebuild the ImageInfo of a
     * returned buffer.
     */
    private long mPreviewTimestamp;
    private int mRowStride;
    private int mHeightSlice;

    /**
     * Written by callback 2 and read by processPreview, which attaches them only when both are
     * non-null.
     */
    private float[] mFaceOutlinePoint = null;
    private Rect[] mFaces = null;

    /**
     * Callback id 1 passes the three arrays to the node callback without touching them.
     */
    private final NativeNode.NativeCallback mArcHumanTrackingDataNativeCallback = new NativeNode.NativeCallback<byte[], Rect[], Rect[]>(1) {
        @Override
        public void onPostEventFromNative(byte[] humanTrackingData, Rect[] humanFaceRects, Rect[] humanBodyRects) {
            mNodeCallback.onHumanTrackingData(humanTrackingData, humanFaceRects, humanBodyRects);
        }
    };

    private final NativeNode.NativeCallback mArcHumanTrackingFaceOutlinePointDataNativeCallback = new NativeNode.NativeCallback<Object, float[], Rect[]>(2) {
        @Override
        public void onPostEventFromNative(Object o, float[] faceOutlinePoints, Rect[] faces) {
            // A null first argument carries results only. Null faces clear both caches, so
            // processPreview stops attaching earlier face data.
            if (o == null) {
                if (faces == null) {
                    mFaceOutlinePoint = null;
                    mFaces = null;
                } else {
                    // faceOutlinePoints may still be null here; it is logged as length 0, and
                    // processPreview then attaches nothing.
                    mFaceOutlinePoint = faceOutlinePoints;
                    mFaces = faces;
                    CLog.i(getNodeTag(), "ArcHumanTrackingNode - FaceOutlinePointDataNativeCallback faceOutlinePoint.length=%d, faces.length=%d", mFaceOutlinePoint == null ? 0 : mFaceOutlinePoint.length, mFaces.length);
                }
            } else if (o instanceof DirectBuffer) {
                ImageInfo imageInfo = new ImageInfo();
                imageInfo.setTimestamp(mPreviewTimestamp);
                ImageInfo.StrideInfo strideInfo = new ImageInfo.StrideInfo(mPreviewSize,
                        mRowStride,
                        mHeightSlice);
                imageInfo.setStrideInfo(strideInfo);
                ImageBuffer buffer = ImageBuffer.wrap((DirectBuffer) o, imageInfo);
                buffer.rewind();
                if (faceOutlinePoints != null && faces != null) {
                    ExtraBundle extraBundle = ExtraBundle.obtain();
                    extraBundle.put(ExtraBundle.DATA_FACE_OUTLINE_POINT, faceOutlinePoints);
                    extraBundle.put(ExtraBundle.DATA_FACES, faces);
                    Node.set(OUTPUTPORT_CUSTOM_FA, buffer, extraBundle);
                } else {
                    CLog.i(getNodeTag(), "ArcHumanTrackingNode - face data is null.");
                    Node.set(OUTPUTPORT_CUSTOM_FA, buffer, ExtraBundle.obtain());
                }
            }
        }
    };

    public ArcHumanTrackingNodeBase(int nodeId, CLog.Tag nodeTag, HumanTrackingNodeBase.HumanTrackingInitParam humanTrackingInitParam, HumanTrackingNodeBase.NodeCallback callback) {
        // true selects the native path; lens facing and sensor orientation are read from
        // camCapability below.
        super(nodeId, nodeTag, true, humanTrackingInitParam.previewSize);
        ConditionChecker.checkNotNull(nodeTag, "nodeTag");
        ConditionChecker.checkNotNull(humanTrackingInitParam, "humanTrackingInitParam");
        ConditionChecker.checkNotNull(callback, "callback");
        mPreviewSize = humanTrackingInitParam.previewSize;
        mLensFacing = humanTrackingInitParam.camCapability.getLensFacing();
        mSensorOrientation = humanTrackingInitParam.camCapability.getSensorOrientation();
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
        // The native side gets the raw orientation and an image orientation that ImageUtils
        // derives from it, lens facing and sensor orientation.
        tryNativeCall(NATIVE_COMMAND_SET_DEVICE_ORIENTATION, deviceOrientation, ImageUtils.getImageOrientation(deviceOrientation, mLensFacing, mSensorOrientation));
    }

    @Override
    public int getModeConfig() {
        return mModeConfig;
    }

    /**
     * Example: config 0x19 (FACE 1 | SEGMENT 8 | GESTURE 16) logs a SEGMENT warning and returns 1
     * | 16 = 17. Bits other than the nine listed flags are dropped.
     */
    protected int getModeConfigFromConfig(int config) {
        int modeConfig = 0;
        if ((config & HumanTrackingNodeMeta.HT_MODE_FACE) != 0) {
            modeConfig |= ARC_HT_MODE_FACE;
        }
        if ((config & HumanTrackingNodeMeta.HT_MODE_BODY) != 0) {
            modeConfig |= ARC_HT_MODE_BODY;
        }
        if ((config & HumanTrackingNodeMeta.HT_MODE_HAND) != 0) {
            modeConfig |= ARC_HT_MODE_HAND;
        }
        if ((config & HumanTrackingNodeMeta.HT_MODE_SEGMENT) != 0) {
            CLog.w(getNodeTag(), "setModeConfig: HT_MODE_SEGMENT is not supported.");
        }
        if ((config & HumanTrackingNodeMeta.HT_MODE_GESTURE) != 0) {
            modeConfig |= ARC_HT_MODE_GESTURE;
        }
        if ((config & HumanTrackingNodeMeta.HT_MODE_TRS) != 0) {
            modeConfig |= ARC_HT_MODE_TRS;
        }
        if ((config & HumanTrackingNodeMeta.HT_MODE_MOUTH) != 0) {
            modeConfig |= ARC_HT_MODE_MOUTH;
        }
        if ((config & HumanTrackingNodeMeta.HT_MODE_FACE2D) != 0) {
            modeConfig |= ARC_HT_MODE_FACE2D;
        }
        if ((config & HumanTrackingNodeMeta.HT_MODE_VEE) != 0) {
            modeConfig |= ARC_HT_MODE_VEE;
        }
        return modeConfig;
    }

    @Override
    public void setModeConfig(int modeConfig) {
        CLog.v(getNodeTag(), "setModeConfig=0x" + Integer.toHexString(modeConfig));
        int arcModeConfig = getModeConfigFromConfig(modeConfig);
        // The native command goes out only when the translated bits change; setModeConfig(8) while
        // mModeConfig is 0 translates to 0 and sends nothing.
        if (arcModeConfig != mModeConfig) {
            mModeConfig = arcModeConfig;
            tryNativeCall(NATIVE_COMMAND_SET_MODE_CONFIG, arcModeConfig);
        }
    }

    @Override
    protected void processBackgroundPreviewInternal(DirectBuffer preview, ImageInfo previewInfo, ExtraBundle extra) {
        ExtraPreviewInfo extraPreviewInfo = new ExtraPreviewInfo(previewInfo.getTimestamp(),
                previewInfo.getStrideInfo().getRowStride(),
                previewInfo.getStrideInfo().getHeightSlice());
        //for FaceData FaceOutlinePointData prepare
        mPreviewTimestamp = extraPreviewInfo.timeStamp;
        mRowStride = extraPreviewInfo.rowStride;
        mHeightSlice = extraPreviewInfo.heightSlice;
        CLog.v(getNodeTag(), "HumanTrackingProcessTask - PreviewSize(%s), ExtraInfo(%s)", mPreviewSize.toString(), extraPreviewInfo.toString());
        // preview fills both the Object slot and the DirectBuffer slot of the command. A nonzero
        // result is only logged.
        int result = nativeCall(NATIVE_COMMAND_PROCESS_BG, preview, preview, extraPreviewInfo);
        if (result != 0) {
            CLog.e(getNodeTag(), "HumanTrackingProcessTask fail - process human tracking fail(%d)", result);
        }
    }

    @Override
    public synchronized Image processPreview(Image preview, ExtraBundle extra) {
        // While a background task from the base is still running, the frame is returned untouched
        // and not tracked.
        if (mFuture != null && !mFuture.isDone()) {
            return preview;
        }

        try {
            ImageInfo.StrideInfo strideInfo = new ImageInfo.StrideInfo(preview);
            ExtraPreviewInfo extraPreviewInfo = new ExtraPreviewInfo(preview.getTimestamp(),
                    strideInfo.getRowStride(),
                    strideInfo.getHeightSlice());
            // The native side receives the Image's native context, not its pixel planes.
            long nativeContext = NativeUtils.getNativeContext(preview);
            int result = nativeCall(NATIVE_COMMAND_PROCESS, nativeContext, extraPreviewInfo);
            if (result != 0) {
                CLog.e(getNodeTag(), "processPreview fail - process human tracking fail(%d)", result);
            }

        } catch (InvalidOperationException e) {
            CLog.e(getNodeTag(), "processPreview fail - " + e);
            // Only this exception makes the method return null; a nonzero native result still
            // returns the frame.
            return null;
        }

        // The cached face data comes from the most recent callback, not necessarily from this
        // frame.
        if (mFaceOutlinePoint != null && mFaces != null) {
            extra.put(ExtraBundle.DATA_FACE_OUTLINE_POINT, mFaceOutlinePoint);
            extra.put(ExtraBundle.DATA_FACES, mFaces);
        }
        return preview;
    }


    @Override
    protected synchronized void onInitialized(Map<NativeNode.Command<?>, Object[]> parameters) {
        // Both callbacks are registered before INIT is sent.
        setNativeCallback(mArcHumanTrackingDataNativeCallback);
        setNativeCallback(mArcHumanTrackingFaceOutlinePointDataNativeCallback);

        Boolean result = nativeCall(NATIVE_COMMAND_INIT, mPreviewSize, mLensFacing, mModeConfig);
        // On failure the exception skips super.onInitialized, so base initialization does not run.
        if (!result) {
            throw new InvalidOperationException("onInitialized fail - init lib fail");
        }
        super.onInitialized(parameters);
    }
}
