/*
 * Runs facial-attribute analysis on camera preview frames through a native engine and reports
 * results and errors to a NodeCallback. A bitmask in mFacialAttributeMode, built by the age,
 * expression and gender setters, selects which attributes are analyzed, and a mode of 0 makes
 * either processing path report an unrecognized-mode error. onInitialized registers the native
 * result callback and then initializes the engine with the preview size, and onDeinitialized
 * clears the mode. For each frame, processPreview (for an Image) or processCustomPreviewInternal
 * (for an ImageBuffer) first sends the mode and face data, then the image with its timestamp and
 * stride layout. Results arrive asynchronously through the native callback.
 */
package com.samsung.android.camera.core2.node.facialAttribute.samsung.v1;

import android.graphics.Rect;
import android.media.Image;
import android.util.Size;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.container.ExtraPreviewInfo;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.node.NativeNode;
import com.samsung.android.camera.core2.node.facialAttribute.FacialAttributeNodeBase;
import com.samsung.android.camera.core2.node.facialAttribute.FacialAttributeNodeMeta;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.NativeUtils;

import java.util.Map;

public class FacialAttributeNode extends FacialAttributeNodeBase {
    /**
     * Engine setup taking the preview width and height as two Integers, sent once from
     * onInitialized.
     */
    private final static NativeNode.Command<Void> NATIVE_COMMAND_INIT =
            new NativeNode.Command<Void>(100, Integer.class, Integer.class) {};

    /**
     * Image processing for the processPreview path: a Long native context of the Image plus its
     * timestamp and stride info. A false result is reported as error -3.
     */
    private final static NativeNode.Command<Boolean> NATIVE_COMMAND_PROCESS_FACIAL_ATTRIBUTE =
            new NativeNode.Command<Boolean>(101, Long.class,
                    ExtraPreviewInfo.class) {};

    /**
     * Same processing for processCustomPreviewInternal, but the preview pixels are passed as a
     * DirectBuffer instead of an Image handle.
     */
    private final static NativeNode.Command<Boolean> NATIVE_COMMAND_PROCESS_FACIAL_ATTRIBUTE_BG =
            new NativeNode.Command<Boolean>(102, DirectBuffer.class,
                    ExtraPreviewInfo.class) {};

    /**
     * Per-frame face input: the mode bitmask, the face rectangles and the outline point
     * coordinates. Both processing paths send it just before the image.
     */
    private final static NativeNode.Command<Void> NATIVE_COMMAND_PROCESS_FACIAL_ATTRIBUTE_INFO =
            new NativeNode.Command<Void>(103, Integer.class,
                    Rect[].class, float[].class) {};

    private static final CLog.Tag SEC_FACIAL_ATTRIBUTE_V1_TAG = new CLog.Tag(FacialAttributeNode.class.getSimpleName());
    private final NodeCallback mNodeCallback;
    /**
     * Bitmask of FACIAL_AGE, FACIAL_EXPRESS and FACIAL_GENDER. Each processing call copies it to a
     * local once, so a frame is checked and sent with a single value even if a setter runs
     * meanwhile.
     */
    private int mFacialAttributeMode = 0;
    private final Size mPreviewSize;

    /**
     * Forwards each native result, a byte array with its frame timestamp, straight to
     * mNodeCallback.onFacialAttributeResult. onInitialized registers it before engine init.
     */
    private final NativeNode.NativeCallback mFacialAttributeFaceDataNativeCallback =
            new NativeNode.NativeCallback<byte[], Long, Void>(1) {
                @Override
                public void onPostEventFromNative
                        (byte[] data, Long timestamp, Void unused) {
                    mNodeCallback.onFacialAttributeResult(timestamp, data);
                }
            };

    public FacialAttributeNode(Size previewSize, NodeCallback callback) {
        super(400100, SEC_FACIAL_ATTRIBUTE_V1_TAG, true, previewSize);
        CLog.v(SEC_FACIAL_ATTRIBUTE_V1_TAG, "FacialAttributeNode - previewSize: %s, callback: %s",
                previewSize, callback);
        // A null previewSize or callback is rejected here, before either field is stored.
        ConditionChecker.checkNotNull(previewSize, "previewSize");
        ConditionChecker.checkNotNull(callback, "callback");

        mNodeCallback = callback;
        mPreviewSize = previewSize;
    }

    @Override
    protected void processCustomPreviewInternal(ImageBuffer previewBuffer,
                                                       ExtraBundle input) {
        CLog.Tag tag = SEC_FACIAL_ATTRIBUTE_V1_TAG;
        CLog.v(tag, "processCustomPreviewInternal");

        boolean result = false;
        Rect[] faces = input.get(ExtraBundle.DATA_FACES);
        float[] faceOutlinePoint = input.get(ExtraBundle.DATA_FACE_OUTLINE_POINT);
        int facialAttributeMode = mFacialAttributeMode;

        // Unlike processPreview, a frame lacking faces or outline points is skipped here without
        // reporting an error.
        if (faces == null || faceOutlinePoint == null) {
            return;
        }
        CLog.v(tag, "processCustomPreviewInternal: faceOutlinePoint.length=%d, faces.length=%d, mode=%d",
                faceOutlinePoint.length, faces.length, facialAttributeMode);

        //check unvalid mode
        if (facialAttributeMode <= 0) {
            mNodeCallback.onError(FacialAttributeNodeMeta.FACIAL_ATTRIBUTE_ERROR_UNRECOGNIZED_MODE);
            return;
        }

        // The row stride and height slice describe the buffer's padded layout, so the engine can
        // index rows that may be wider than the preview width.
        ExtraPreviewInfo extraPreviewInfo = new ExtraPreviewInfo(
                previewBuffer.getImageInfo().getTimestamp(),
                previewBuffer.getImageInfo().getStrideInfo().getRowStride(),
                previewBuffer.getImageInfo().getStrideInfo().getHeightSlice());
        CLog.v(tag, "processCustomPreviewInternal: ExtraPreviewInfo(%s)", extraPreviewInfo.toString());

        nativeCall(NATIVE_COMMAND_PROCESS_FACIAL_ATTRIBUTE_INFO,
                facialAttributeMode, faces, faceOutlinePoint);

        result = nativeCall(NATIVE_COMMAND_PROCESS_FACIAL_ATTRIBUTE_BG,
                previewBuffer, extraPreviewInfo);

        if (!result) {
            CLog.e(tag, "FacialAttributeTask fail - process FacialAttribute fail");
            mNodeCallback.onError(-3);
        }
    }

    @Override
    public Image processPreview(Image previewImage,
                                ExtraBundle input) {
        // Only one frame is processed at a time. While mFuture is still pending, frames pass
        // through untouched.
        if ((mFuture == null) || mFuture.isDone()) {
            try {
                CLog.Tag tag = SEC_FACIAL_ATTRIBUTE_V1_TAG;
                CLog.v(tag, "processPreview");

                float[] faceOutlinePoint = input.get(ExtraBundle.DATA_FACE_OUTLINE_POINT);
                Rect[] faces = input.get(ExtraBundle.DATA_FACES);
                int facialAttributeMode = mFacialAttributeMode;

                // Here missing face data counts as error -3, which getFacialAttributeErrorString
                // names ERROR_INCOMPATIBLE_IMAGE_BUFFER.
                if (faces == null || faceOutlinePoint == null) {
                    mNodeCallback.onError(-3);
                    return previewImage;
                }
                CLog.i(tag, "processPreview: faceOutlinePoint.length=%d, faces.length=%d, mode=%d",
                        faceOutlinePoint.length, faces.length, facialAttributeMode);

                //check unvalid mode
                if (facialAttributeMode <= 0) {
                    mNodeCallback.onError(FacialAttributeNodeMeta.FACIAL_ATTRIBUTE_ERROR_UNRECOGNIZED_MODE);
                    return previewImage;
                }

                // The stride info is derived from the Image itself, because this path has no
                // ImageBuffer.
                ImageInfo.StrideInfo strideInfo = new ImageInfo.StrideInfo(previewImage);
                ExtraPreviewInfo extraPreviewInfo = new ExtraPreviewInfo(
                        previewImage.getTimestamp(),
                        strideInfo.getRowStride(),
                        strideInfo.getHeightSlice());

                nativeCall(NATIVE_COMMAND_PROCESS_FACIAL_ATTRIBUTE_INFO,
                        facialAttributeMode, faces, faceOutlinePoint);

                // The image goes to native code as a Long handle from NativeUtils.getNativeContext
                // rather than as a buffer.
                boolean result = nativeCall(NATIVE_COMMAND_PROCESS_FACIAL_ATTRIBUTE,
                        NativeUtils.getNativeContext(previewImage), extraPreviewInfo);

                if (!result) {
                    CLog.e(tag, "FacialAttributeTask fail - process FacialAttribute fail");
                    mNodeCallback.onError(-3);
                }
            } catch (InvalidOperationException e) {
                CLog.e(SEC_FACIAL_ATTRIBUTE_V1_TAG, "processPreview fail - " + e);
                return null;
            }
        }

        return previewImage;
    }

    /**
     * True only when every bit of FACIAL_AGE is set in the mask; the expression and gender getters
     * follow the same rule.
     */
    @Override
    public boolean getFacialAgeMode() {
        return ((mFacialAttributeMode & FACIAL_AGE) == FACIAL_AGE);
    }

    /**
     * Each setter changes only its own bits, so modes combine. Enabling age and then expression
     * yields FACIAL_AGE | FACIAL_EXPRESS, and disabling expression afterwards leaves FACIAL_AGE
     * set.
     */
    @Override
    public void setFacialAgeMode(boolean mode) {
        if (mode) {
            mFacialAttributeMode |= FACIAL_AGE;
        } else {
            mFacialAttributeMode &= ~FACIAL_AGE;
        }
    }

    @Override
    public boolean getFacialExpressionMode() {
        return ((mFacialAttributeMode & FACIAL_EXPRESS) == FACIAL_EXPRESS);
    }

    /**
     * @param mode true = expression mode ON
     *             false = expression mode OFF
     */
    @Override
    public void setFacialExpressionMode(boolean mode) {
        CLog.v(SEC_FACIAL_ATTRIBUTE_V1_TAG, "setFacialExpressionMode " + mode);
        if (mode) {
            mFacialAttributeMode |= FACIAL_EXPRESS;
        } else {
            mFacialAttributeMode &= ~FACIAL_EXPRESS;
        }
    }

    @Override
    public boolean getFacialGenderMode() {
        return ((mFacialAttributeMode & FACIAL_GENDER) == FACIAL_GENDER);
    }

    @Override
    public void setFacialGenderMode(boolean mode) {
        if (mode) {
            mFacialAttributeMode |= FACIAL_GENDER;
        } else {
            mFacialAttributeMode &= ~FACIAL_GENDER;
        }
    }

    @Override
    synchronized protected void onInitialized(Map<NativeNode.Command<?>, Object[]> params) {
        // The callback is registered before NATIVE_COMMAND_INIT so that engine results are routed
        // once the engine starts. The base class then finishes initialization.
        setNativeCallback(mFacialAttributeFaceDataNativeCallback);
        nativeCall(NATIVE_COMMAND_INIT, mPreviewSize.getWidth(), mPreviewSize.getHeight());
        super.onInitialized(params);
    }

    @Override
    synchronized protected void onDeinitialized() {
        super.onDeinitialized();
        // The mode is reset after base deinitialization, so a reinitialized node reports an
        // unrecognized mode until a setter enables an attribute.
        mFacialAttributeMode = 0;
    }

    /**
     * Maps the engine error codes -1, -2 and -3 to names; any other value gives ERROR_UNKNOWN.
     */
    private String getFacialAttributeErrorString(int error) {
        switch (error) {
            case -1:
                return "ERROR_ENGINE_FAIL";
            case -2:
                return "ERROR_UNRECOGNIZED_MODE";
            case -3:
                return "ERROR_INCOMPATIBLE_IMAGE_BUFFER";
        }

        return "ERROR_UNKNOWN";
    }
}
