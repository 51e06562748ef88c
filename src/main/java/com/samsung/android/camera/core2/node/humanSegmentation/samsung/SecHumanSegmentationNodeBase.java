/*
 * Runs native human segmentation on each picture and hands the resulting metadata bytes to the
 * node callback, returning the picture unchanged. Native init is issued from onInitialized, and a
 * nonzero status throws before the base initialization runs. Device orientation is pushed to
 * native first and cached only if that call does not report failure. Subclasses supply the node id
 * and tag.
 */
package com.samsung.android.camera.core2.node.humanSegmentation.samsung;

import android.graphics.Rect;
import android.hardware.camera2.CaptureResult;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.NativeNode;
import com.samsung.android.camera.core2.node.humanSegmentation.HumanSegmentationNodeBase;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.sec.android.app.TraceWrapper;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;

public abstract class SecHumanSegmentationNodeBase extends HumanSegmentationNodeBase {
    /**
     * Numbers select the native operation: init and set-orientation return an int status, and
     * processing returns the segmentation metadata bytes.
     */
    private static final NativeNode.Command<Integer> NATIVE_COMMAND_INIT =
            new NativeNode.Command<Integer>(0, HumanSegmentationInitParam.class) {};
    private static final NativeNode.Command<Integer> NATIVE_COMMAND_SET_DEVICE_ORIENTATION =
            new NativeNode.Command<Integer>(2, int.class) {};
    private static final NativeNode.Command<byte[]> NATIVE_COMMAND_PROCESS_SEGMENTATION =
            new NativeNode.Command<byte[]>(3, HumanSegmentationProcessParam.class) {};

    private final NodeCallback mNodeCallback;
    private final HumanSegmentationInitParam mHumanSegmentationInitParam;
    private final Rect mActiveArraySize;
    /**
     * Stays 0 until setDeviceOrientation succeeds.
     */
    private int mDeviceOrientation;

    public SecHumanSegmentationNodeBase(int nodeId, CLog.Tag nodeTag,
            HumanSegmentationInitParam humanSegmentationInitParam,
            NodeCallback callback) {
        super(nodeId, nodeTag, true);
        ConditionChecker.checkNotNull(humanSegmentationInitParam, "humanSegmentationInitParam");
        ConditionChecker.checkNotNull(callback, "callback");
        CLog.i(nodeTag, "SecHumanSegmentationNode - %s, callback %s", humanSegmentationInitParam,
                callback);

        mHumanSegmentationInitParam = humanSegmentationInitParam;
        // Read once at construction and sent with every frame as the coordinate frame for the face
        // rectangles.
        mActiveArraySize = humanSegmentationInitParam.camCapability.getSensorInfoActiveArraySize();
        mNodeCallback = callback;
    }

    @Override
    public int getDeviceOrientation() {
        return mDeviceOrientation;
    }

    @Override
    public void setDeviceOrientation(int deviceOrientation) {
        CLog.i(getNodeTag(), "setDeviceOrientation " + deviceOrientation);

        // A null result from tryNativeCall skips the check. A nonzero status throws before the
        // field is updated, so the cached orientation keeps its old value.
        Optional.ofNullable(tryNativeCall(NATIVE_COMMAND_SET_DEVICE_ORIENTATION, deviceOrientation))
                .ifPresent(status -> {
                    if (status != 0) {
                        throw new InvalidOperationException(String.format(Locale.UK, "tryNativeCall(NATIVE_COMMAND_SET_DEVICE_ORIENTATION) is failed(%d)", status));
                    }
                });

        mDeviceOrientation = deviceOrientation;
    }

    /**
     * Null metadata means segmentation produced nothing and is reported through onError. The
     * picture is returned in both cases.
     */
    @Override
    protected ImageBuffer processPicture(ImageBuffer picture, ExtraBundle extraBundle) {
        CLog.i(getNodeTag(), "processPicture E");
        byte[] metadata = processSegmentation(picture);
        if (metadata != null) {
            mNodeCallback.onSegmentationData(metadata);
        } else {
            mNodeCallback.onError();
        }
        CLog.i(getNodeTag(), "processPicture X");
        return picture;
    }

    private byte[] processSegmentation(ImageBuffer inputImage) {
        CLog.i(getNodeTag(), "processSegmentation");
        TraceWrapper.traceBegin(getNodeTag() + "-processSegmentation");
        ImageInfo imageInfo = inputImage.getImageInfo();
        // Bundles the pixels, size, stride layout, detected faces from the capture result and the
        // active array size into one native argument.
        HumanSegmentationProcessParam humanSegmentationProcessParam = new HumanSegmentationProcessParam(
                inputImage, imageInfo.getSize(), imageInfo.getStrideInfo(),
                SemCaptureResult.get(imageInfo.getCaptureResult(), CaptureResult.STATISTICS_FACES),
                mActiveArraySize);
        CLog.i(getNodeTag(), "processSegmentation " + humanSegmentationProcessParam);

        byte[] metadata = nativeCall(
                NATIVE_COMMAND_PROCESS_SEGMENTATION, humanSegmentationProcessParam);

        TraceWrapper.traceEnd();
        return metadata;
    }

    @Override
    protected void onInitialized(Map<NativeNode.Command<?>, Object[]> initParams) {
        // Only status 0 lets base initialization proceed; any other value is thrown with the
        // status in the message.
        final Integer status = nativeCall(NATIVE_COMMAND_INIT, mHumanSegmentationInitParam);
        if (status == 0) {
            super.onInitialized(initParams);
        } else {
            throw new InvalidOperationException(
                    String.format(Locale.UK, "onInitialized - nativeCall(NATIVE_COMMAND_INIT) is failed(%d)", status));
        }
    }
    @Override
    protected void onDeinitialized() {
    }
}
