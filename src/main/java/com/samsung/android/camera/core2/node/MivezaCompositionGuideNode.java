/*
 * Runs the composition guide engine on background preview frames and passes each frame's movement
 * suggestion to NodeCallback. onInitialized loads the SDK, starts the engine and the native side,
 * and registers the landmark callback; onDeinitialized releases both. Other callers feed state
 * used on each frame: onPreviewCaptureResult stores the capture result, setDeviceOrientation sets
 * the image orientation, and setEngineMode must be given a mode of at least 0 before any frame is
 * processed. Each suggestion's status is stored in mEngineStatus and decides whether the next
 * frame asks the native side for face landmarks. Those landmarks arrive through a native callback
 * that writes into the shared mFaceInfo.
 */
package com.samsung.android.camera.core2.node;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.Face;
import android.util.Size;

import co.miveza.mgcsc.apis.MivezaMGCInterface;
import co.miveza.mgcsc.apis.MivezaSDKLoader;
import co.miveza.mgcsc.entities.FaceItem;
import co.miveza.mgcsc.entities.ImageParam;
import co.miveza.mgcsc.entities.MovementSuggestion;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.container.FaceInfo;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.util.BufferInfo;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;

import java.util.ArrayList;
import java.util.Map;
import java.util.Optional;

/**
 * Feeds background preview frames to the Miveza composition guide engine and reports each movement
 * suggestion through NodeCallback. When the native side is ready, native face landmarks are added
 * to the input.
 */
public class MivezaCompositionGuideNode extends BackgroundPreviewNodeBase<byte[]> {
    private static final CLog.Tag MIVEZA_COMPOSITION_GUIDE_TAG = new CLog.Tag(MivezaCompositionGuideNode.class.getSimpleName());
    /**
     * Native command ids 1 to 3. The landmark command takes the frame bytes, the buffer layout and
     * the orientation, in the same order as the nativeCall that uses it.
     */
    private static final NativeNode.Command<Boolean> NATIVE_COMMAND_INIT = new NativeNode.Command<Boolean>(1) { };
    private static final NativeNode.Command<Void> NATIVE_COMMAND_RELEASE = new NativeNode.Command<Void>(2) { };
    private static final NativeNode.Command<Boolean> NATIVE_COMMAND_GET_FACE_LANDMARK = new NativeNode.Command<Boolean>(3,
            byte[].class, BufferInfo.class, Integer.class) { };

    private MivezaMGCInterface mivezaMGCInterface;
    private Context mContext;
    private boolean mIsEngineInitialized;
    private boolean mIsNativeInitialized;
    private Rect mSensorInfoActiveArraySize;
    /**
     * Stays MIN_VALUE until setDeviceOrientation is called, and is passed to the engine and the
     * native side unchanged.
     */
    private int mImageOrientation = Integer.MIN_VALUE;
    private int mLensFacing;
    private int mSensorOrientation;
    /**
     * While this is -1, needProcessBackgroundPreview returns false, so frames are skipped until
     * setEngineMode supplies a mode.
     */
    private int mEngineMode = -1;
    /**
     * Status of the last suggestion, reset to 0 on init. Only status 13 lets the next frame
     * request native landmarks.
     */
    private int mEngineStatus = 0;
    private ImageInfo.StrideInfo mPreviewStrideInfo;
    /**
     * Shared between the native callback, which fills it, and frame processing, which reads it. It
     * is created in onInitialized.
     */
    private FaceInfo mFaceInfo = null;

    public interface NodeCallback {
        /**
         * Called when composition guide suggestion is ready
         * @param moveX Horizontal movement
         * @param moveY Vertical movement
         * @param angle Rotation angle
         * @param status Engine status
         */
        void onSuggestion(float moveX, float moveY, float angle, int status);
    }
    private final NodeCallback mNodeCallback;
    /**
     * Most recent preview result. Each frame reads faces, AF/AE state and brightness from it.
     */
    private CaptureResult mLatestCaptureResult;

    public MivezaCompositionGuideNode(Size size, int lensFacing, int sensorOrientation, Rect sensorInfoActiveArraySize,
                                      NodeCallback callback, Context context) {
        super(320, MIVEZA_COMPOSITION_GUIDE_TAG, true, size, 0L, byte[].class);
        CLog.v(MIVEZA_COMPOSITION_GUIDE_TAG, "MivezaCompositionGuideNode - previewSize: %s, callback: %s", size, callback);

        // Only size and callback are checked. A null active array size is later replaced by an
        // empty Rect in CompositionGuideParam.
        ConditionChecker.checkNotNull(size, "previewSize");
        ConditionChecker.checkNotNull(callback, "callback");

        mLensFacing = lensFacing;
        mSensorOrientation = sensorOrientation;
        mSensorInfoActiveArraySize = sensorInfoActiveArraySize;
        mNodeCallback = callback;
        mContext = context;
        mIsEngineInitialized = false;
        mIsNativeInitialized = false;
    }

    @Override
    protected synchronized void onInitialized(Map<NativeNode.Command<?>, Object[]> initParams) {
        // A new SDK instance is loaded on every initialization and replaces the previous one.
        mivezaMGCInterface = MivezaSDKLoader.LoadMivezaMGC(mContext);
        mFaceInfo = new FaceInfo(null);
        mEngineStatus = 0;

        CLog.i(MIVEZA_COMPOSITION_GUIDE_TAG, "SDK ver: " + mivezaMGCInterface.sdkVersion());
        mivezaMGCInterface.useGPU(true);

        // Engine failure does not stop initialization: native init and callback registration still
        // run, but needProcessBackgroundPreview stays false, so no frame reaches the engine.
        if (mivezaMGCInterface.init(mContext)) {
            mIsEngineInitialized = true;
        } else {
            mIsEngineInitialized = false;
            CLog.e(MIVEZA_COMPOSITION_GUIDE_TAG, "Miveza SDK could not be initialized");
        }

        // Native readiness is tracked separately. If it is false, frames still go to the engine,
        // only without landmarks.
        mIsNativeInitialized = nativeCall(NATIVE_COMMAND_INIT);
        setNativeCallback(mCompositionGuideFaceDataNativeCallback);
        super.onInitialized(initParams);
    }

    @Override
    protected synchronized void onDeinitialized() {
        // The native release is sent even when native init returned false.
        nativeCall(NATIVE_COMMAND_RELEASE);
        mIsNativeInitialized = false;

        // The engine is released only if init succeeded. The flag is cleared so that resetEngine
        // and checkStableToReset become no-ops.
        if (mIsEngineInitialized) {
            mivezaMGCInterface.release();
            mIsEngineInitialized = false;
        }
        super.onDeinitialized();
        // Cleared after teardown. The next processed frame rebuilds it from its own stride info.
        mPreviewStrideInfo = null;
    }

    @Override
    protected void processBackgroundPreviewInternal(byte[] image, ImageInfo imageInfo, ExtraBundle extraBundle) {
        try {
            // Stride is rebuilt on every frame. Without stride info the frame is treated as
            // tightly packed at the preview size.
            ImageInfo.StrideInfo strideInfo = imageInfo.getStrideInfo();
            if (strideInfo != null) {
                mPreviewStrideInfo = new ImageInfo.StrideInfo(mPreviewSize, strideInfo.getRowStride(), strideInfo.getHeightSlice());
            } else {
                mPreviewStrideInfo = new ImageInfo.StrideInfo(mPreviewSize);
            }

            CLog.v(MIVEZA_COMPOSITION_GUIDE_TAG, "processBackgroundPreview - PreviewSize(%s), StrideInfo(%s)",
                    mPreviewSize.toString(), mPreviewStrideInfo.toString());

            boolean isFront = mLensFacing == CameraCharacteristics.LENS_FACING_FRONT;
            // Values missing from the capture result fall back to CompositionGuideParam defaults.
            // For example, no face statistic gives an empty array, which skips the landmark step
            // below.
            CompositionGuideParam cpParam = new CompositionGuideParam(
                    SemCaptureResult.get(mLatestCaptureResult, CaptureResult.STATISTICS_FACES),
                    mSensorInfoActiveArraySize,
                    SemCaptureResult.get(mLatestCaptureResult, CaptureResult.CONTROL_AF_MODE),
                    SemCaptureResult.get(mLatestCaptureResult, CaptureResult.CONTROL_AF_STATE),
                    SemCaptureResult.get(mLatestCaptureResult, CaptureResult.CONTROL_AE_STATE),
                    SemCaptureResult.get(mLatestCaptureResult, SemCaptureResult.CONTROL_BRIGHTNESS_VALUE),
                    mEngineMode);

            ImageParam sdkParam = new ImageParam();
            sdkParam.detFaces = cpParam.faces;
            sdkParam.cPixelRect = cpParam.sensorInfoActiveArraySize;
            sdkParam.afMode = cpParam.afMode;
            sdkParam.afState = cpParam.afState;
            sdkParam.aeState = cpParam.aeState;
            sdkParam.bvValue = cpParam.brightnessValue;
            sdkParam.mode = cpParam.engineMode;

            // Example: native ready, the previous status was 13 and two faces are detected, so
            // landmarks are requested. With zero faces or any other status, sdkParam.faces is not
            // set here.
            if (mIsNativeInitialized && mEngineStatus == 13 && cpParam.faces != null && cpParam.faces.length > 0) {
                // The count is zeroed before the request, so if no native event updates it, the
                // loop adds no faces instead of reusing the previous frame's count.
                mFaceInfo.faceNum = 0;

                BufferInfo bufferInfo = new BufferInfo(null, mPreviewSize, mPreviewStrideInfo);
                nativeCall(NATIVE_COMMAND_GET_FACE_LANDMARK, image, bufferInfo, mImageOrientation);

                // The loop reads whatever the native callback has stored in mFaceInfo by the time
                // nativeCall returns.
                sdkParam.faces = new ArrayList<FaceItem>();
                for (int i = 0; i < mFaceInfo.faceNum; i++) {
                    FaceItem item = new FaceItem();
                    // Bounds and the 35 landmark points per face are copied into new objects, so
                    // later callback writes into mFaceInfo do not change items already handed to
                    // the engine.
                    item.roi = new Rect(mFaceInfo.faceBounds[i]);
                    item.lmFaces = new ArrayList<Point>();
                    for (int j = 0; j < 35; j++) {
                        item.lmFaces.add(new Point(mFaceInfo.ldPoints[i][j]));
                    }
                    sdkParam.faces.add(item);
                }
            }

            MovementSuggestion suggestion;
            // A tightly packed frame uses the short overload. Example: 1920x1080 with row stride
            // 1920 and height slice 1080 takes this branch, while a row stride of 1984 takes the
            // strided overload.
            if (mPreviewStrideInfo.getRowStride() == mPreviewSize.getWidth() &&
                    mPreviewStrideInfo.getHeightSlice() == mPreviewSize.getHeight()) {
                suggestion = mivezaMGCInterface.processing(image, mPreviewSize.getWidth(), mPreviewSize.getHeight(),
                             mImageOrientation, isFront, sdkParam);
            } else {
                suggestion = mivezaMGCInterface.processing(image, mPreviewSize.getWidth(), mPreviewSize.getHeight(),
                             mPreviewStrideInfo.getRowStride(), mPreviewStrideInfo.getHeightSlice(), mImageOrientation, isFront, sdkParam);
            }
            // The callback runs on the processing thread before the status is stored.
            mNodeCallback.onSuggestion(suggestion.moveX, suggestion.moveY, suggestion.angle, suggestion.status);

            // Kept for the landmark condition on the next frame.
            mEngineStatus = suggestion.status;
        } catch (Exception e) {
            CLog.e(MIVEZA_COMPOSITION_GUIDE_TAG, "CompositionGuideTask fail - " + e);
        }
    }

    @Override
    public boolean needProcessBackgroundPreview() {
        // Frames are processed only if the base class allows it, the engine initialized and an
        // engine mode has been set.
        return super.needProcessBackgroundPreview()
                && mIsEngineInitialized && mEngineMode > -1;
    }

    public void onPreviewCaptureResult(CaptureResult result) {
        mLatestCaptureResult = result;
    }

    public void setDeviceOrientation(int deviceOrientation) {
        CLog.v(MIVEZA_COMPOSITION_GUIDE_TAG, "setDeviceOrientation " + deviceOrientation);

        // Combines device rotation with lens facing and sensor orientation fixed at construction.
        // The result is used for both the engine and native landmark calls.
        mImageOrientation = ImageUtils.getImageOrientation(deviceOrientation, mLensFacing, mSensorOrientation);
    }

    public void setEngineMode(int mode) {
        mEngineMode = mode;
    }

    public int getEngineMode() {
        return mEngineMode;
    }

    /**
     * Does nothing unless the engine initialized successfully.
     */
    public void resetEngine() {
        if (mIsEngineInitialized) {
            mivezaMGCInterface.reset();
        }
    }

    public void checkStableToReset() {
        if (mIsEngineInitialized) {
            mivezaMGCInterface.checkStableToReset();
        }
    }

    /**
     * Converts nullable capture values into non-null fields: -1 for a missing int, an empty face
     * array, an empty Rect, and engine mode 1 when absent.
     */
    static class CompositionGuideParam {
        private Face[] faces;
        private Rect sensorInfoActiveArraySize;
        private int afMode;
        private int afState;
        private int aeState;
        private int brightnessValue;
        private int engineMode;

        CompositionGuideParam(Face[] faces, Rect sensorInfoActiveArraySize,
                              Integer afMode, Integer afState, Integer aeState,
                              Integer brightnessValue, Integer engineMode) {
            this.faces = Optional.ofNullable(faces).orElse(new Face[0]);
            this.sensorInfoActiveArraySize = Optional.ofNullable(sensorInfoActiveArraySize).orElse(new Rect(0, 0, 0, 0));
            this.afMode = Optional.ofNullable(afMode).orElse(-1);
            this.afState = Optional.ofNullable(afState).orElse(-1);
            this.aeState = Optional.ofNullable(aeState).orElse(-1);
            this.brightnessValue = Optional.ofNullable(brightnessValue).orElse(-1);
            this.engineMode = Optional.ofNullable(engineMode).orElse(1);
        }
    }

    private final NativeNode.NativeCallback<int[], Void, Void> mCompositionGuideFaceDataNativeCallback =
            new NativeNode.NativeCallback<int[], Void, Void>(100) {
                @Override
                public void onPostEventFromNative(int[] faceInfo, Void unused1, Void unused2) {
                    // The raw int array is parsed by FaceInfo. Its first element is logged as the
                    // face count.
                    FaceInfo info = new FaceInfo(faceInfo);

                    // A null or empty event leaves mFaceInfo untouched, so the frame sees the
                    // count of 0 set before the request.
                    if (faceInfo != null && faceInfo.length > 0) {
                        CLog.i(MIVEZA_COMPOSITION_GUIDE_TAG, "getFaceLandmark : faceNum : " + faceInfo[0]);
                        mFaceInfo.faceNum = info.faceNum;

                        for (int i = 0; i < info.faceNum; i++) {
                            // Array references from the parsed event are stored directly. The
                            // copies are made when FaceItems are built.
                            mFaceInfo.faceBounds[i] = info.faceBounds[i];
                            mFaceInfo.ldPoints[i] = info.ldPoints[i];
                        }
                    }
                }
            };
}
