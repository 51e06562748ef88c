/*
 * Merges a burst of frames through native commands and returns one result image. processPicture
 * runs once per frame with a 1-based count. The first frame initializes native code with the lens
 * facing and runtime type. Every frame except the final one is pushed as an image. The
 * next-to-last frame also sends capture info and face rectangles and starts processing. The final
 * call fetches the native result buffer and wraps it with metadata. State shared across calls: the
 * first frame's info, the processing outcome, a dump flag re-read from a system property, and
 * debug bytes delivered by a native callback.
 */
package com.samsung.android.camera.core2.node.allInFocus.arcsoft.v1;

import android.graphics.Rect;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.os.SemSystemProperties;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.NativeNode;
import com.samsung.android.camera.core2.node.allInFocus.arcsoft.AllInFocusNodeBase;
import com.samsung.android.camera.core2.util.BufferInfo;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.CalculationUtils;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.FileUtils;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public class ArcAllInFocusNode extends AllInFocusNodeBase {

    private static final CLog.Tag ARC_AIF_V1_TAG = new CLog.Tag("V1/" + ArcAllInFocusNode.class.getSimpleName());
    /**
     * Each command pairs a numeric id with the argument classes given to nativeCall. The generic
     * type is the value nativeCall returns here: Void, Boolean for processing, and DirectBuffer
     * for the result.
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_INIT = new NativeNode.Command<Void>(
            100, Integer.class, Integer.class // Lens facing, Runtime type
    ) {};
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_IMAGE =
            new NativeNode.Command<Void>(101, DirectBuffer.class, BufferInfo.class, Integer.class // ImageBuffer, BufferInfo, Index
            ) {};
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_INFO = new NativeNode.Command<Void>(
            102, Rect[].class, AllInFocusCaptureParam.class // FaceInfo, AllInFocusCaptureParam
    ) {};
    private static final NativeNode.Command<Boolean> NATIVE_COMMAND_PROCESS_AIF = new NativeNode.Command<Boolean>(
            103
    ) {};
    private static final NativeNode.Command<DirectBuffer> NATIVE_COMMAND_GET_RESULT_BUFFER = new NativeNode.Command<DirectBuffer>(
            104
    ) {};

    private CamCapability mCamCapability;
    private int mLensFacing;

    // private only used parameters
    private ImageInfo mFirstImageInfo;
    /**
     * Boxed and null until the next-to-last frame runs processing. It is unboxed at that point and
     * again when the final output is built.
     */
    private Boolean mIsSuccessAifProcess;
    /**
     * Written only by mAIFDebugInfoNativeCallback and attached to each returned image.
     */
    private byte[] mDebugInfo = null;
    /**
     * Dumping happens only when this equals 1. It starts at 0 and keeps its last parsed value when
     * the property can't be read.
     */
    private int mNeedDump = 0;

    /**
     * Caches the lens facing from the capability because it is needed on every first frame for the
     * init command.
     */
    public ArcAllInFocusNode(AllInFocusInitParam allInFocusInitParam) {
        super(3400100, ARC_AIF_V1_TAG, true);
        mCamCapability = allInFocusInitParam.camCapability;
        mLensFacing = mCamCapability.getLensFacing();
    }

    @Override
    public void reconfigure(Object allInFocusInitParam) {
        super.reconfigure(allInFocusInitParam);

        // Any argument other than AllInFocusInitParam throws ClassCastException here.
        final AllInFocusInitParam initParam = (AllInFocusInitParam) allInFocusInitParam;

        CLog.i(ARC_AIF_V1_TAG, "reconfigure - %s", initParam);

        // The new lens facing takes effect at the next capture's first frame, when the init
        // command is sent.
        mCamCapability = initParam.camCapability;
        mLensFacing = mCamCapability.getLensFacing();
    }

    @Override
    public ImageBuffer processPicture(ImageBuffer picture, ExtraBundle output) {
        /*
         * Init
         */
        CLog.i(ARC_AIF_V1_TAG, "processPicture E - (cur = %d, total = %d)", getCurrentCount(), getMaxInputCount());

        final ImageInfo curImageInfo = picture.getImageInfo();
        final TotalCaptureResult curCaptureResult = curImageInfo.getCaptureResult();

        // The first frame of each capture re-initializes native code and records the info later
        // used for file names, timestamps and the failure fallback.
        if (getCurrentCount() == 1) {
            mFirstImageInfo = curImageInfo;
            // A missing process type falls back to immediate processing, which getRuntimeType maps
            // to LITE.
            final int processType = Optional.ofNullable(output.get(ExtraBundle.PROCESSOR_INFO_PROCESS_TYPE)).orElse(
                    ExtraBundle.PROCESS_TYPE_IMMEDIATE_PROCESS
            );
            nativeCall(NATIVE_COMMAND_INIT, mLensFacing, getRuntimeType(processType).getTypeId());
        }

        // Must follow the first-frame block, because the dump file names use mFirstImageInfo's
        // timestamp.
        dumpAifInputImage(picture);

        // Both lens values are only logged and do not affect processing.
        final Integer lensState = SemCaptureResult.get(curCaptureResult, CaptureResult.LENS_STATE);
        Integer lensPosStall = SemCaptureResult.get(curCaptureResult, SemCaptureResult.LENS_FOCUS_LENS_POS_STALL);

        CLog.i(ARC_AIF_V1_TAG,
                "processPicture - LENS_STATE : " + lensState + ", LENS_POS_STALL = " + lensPosStall);

        /*
         * gather inputs and start process
         */
        if (getCurrentCount() != getMaxInputCount()) {
            BufferInfo bufferInfo = new BufferInfo(
                    picture, curImageInfo.getSize(), curImageInfo.getStrideInfo());
            nativeCall(NATIVE_COMMAND_SET_IMAGE, picture, bufferInfo, getCurrentCount());
        }

        // This comes after the push above, so the next-to-last image is already in native code
        // when processing starts. On failure this frame returns null and the outcome stays false
        // for the final call.
        if (getCurrentCount() == getMaxInputCount() - 1) { // NOTE: Last input
            setAllInFocusCaptureInfo(curImageInfo, curCaptureResult);

            mIsSuccessAifProcess = nativeCall(NATIVE_COMMAND_PROCESS_AIF);
            if (!mIsSuccessAifProcess) {
                CLog.i(ARC_AIF_V1_TAG, "processPicture - processAif failed");
                return null;
            }
        }

        /*
         * Handle output
         */
        if (getCurrentCount() == getMaxInputCount()) { // NOTE: Last output
            final DirectBuffer resultBuffer = nativeCall(NATIVE_COMMAND_GET_RESULT_BUFFER);

            if (mNeedDump == 1) {
                FileUtils.dumpToFile(resultBuffer,
                        mFirstImageInfo.getTimestamp() +
                                "_output_" +
                                curImageInfo.getSize() +
                                ".nv21");
                // Rewound after the dump so the wrapped buffer starts at its beginning.
                resultBuffer.rewind();
            }

            ImageInfo outputInfo;
            // Success takes metadata from the final frame. Failure falls back to the first frame's
            // info and sets PROCESS_FAIL_INFO to 1 in the output bundle.
            if (mIsSuccessAifProcess) {
                outputInfo = new ImageInfo(curImageInfo);
            } else {
                outputInfo = new ImageInfo(mFirstImageInfo);
                CLog.i(ARC_AIF_V1_TAG, "processPicture - put PROCESS_FAIL_AIF info into extraBundle");
                output.put(ExtraBundle.PROCESS_FAIL_INFO, 1);
            }

            ImageBuffer retBuffer = ImageBuffer.wrap(resultBuffer, outputInfo);
            retBuffer.getImageInfo().setExtraDebugInfoApp4(mDebugInfo);

            CLog.i(ARC_AIF_V1_TAG, "processPicture X");
            return retBuffer;
        }

        CLog.i(ARC_AIF_V1_TAG, "processPicture X");
        // Frames before the final one produce no image.
        return null;
    }

    /**
     * Reads the property again on every frame, so dumping can be switched during a burst. The
     * image is rewound before renting its byte buffer and again after returning it, which leaves
     * its position unchanged for the SET_IMAGE call that follows.
     */
    private void dumpAifInputImage(ImageBuffer curImage) {
        try {
            mNeedDump = Integer.valueOf(SemSystemProperties.get("sec.camera.AIF_DUMP"));
        } catch (Exception e) {
            // keep the previous dump setting when the property is missing or invalid
        }

        if (mNeedDump != 1) {
            return;
        }

        curImage.rewind();
        ByteBuffer byteBuffer = curImage.rentByteBuffer();
        FileUtils.dumpToFile(byteBuffer,
                mFirstImageInfo.getTimestamp() +
                        "_dump_" +
                        getCurrentCount() +
                        "_" +
                        curImage.getImageInfo().getSize() +
                        "_" +
                        curImage.getImageInfo().getTimestamp() +
                        ".nv21");
        curImage.returnByteBuffer(byteBuffer);
        curImage.rewind();
    }

    /**
     * Builds the capture parameters from the next-to-last frame's result. A missing JPEG
     * orientation becomes 0. DEPTH_INFO is used only when it has more than two elements: index 0
     * gives the center depth, index 2 the plane angle, and index 1 is ignored. For example, {120,
     * 5, 30} gives centerDepth 120 and planeAngle 30; a shorter or missing array gives zeros.
     */
    private void setAllInFocusCaptureInfo(ImageInfo curImageInfo, TotalCaptureResult curCaptureResult) {
        CLog.i(ARC_AIF_V1_TAG, "processPicture - setAllInFocusCaptureInfo");

        final AllInFocusCaptureParam allInFocusCaptureParam = new AllInFocusCaptureParam();
        allInFocusCaptureParam.firstTimeStamp = mFirstImageInfo.getTimestamp();
        allInFocusCaptureParam.jpegOrientation = Optional.ofNullable(
                SemCaptureResult.get(curCaptureResult, CaptureResult.JPEG_ORIENTATION)).orElse(0);

        final int[] depthInfo = Optional.ofNullable(
                        SemCaptureResult.get(curCaptureResult, SemCaptureResult.DEPTH_INFO))
                .filter(array -> array.length > 2)
                .orElse(
                        new int[]{0, 0, 0});
        allInFocusCaptureParam.centerDepth = depthInfo[0];
        allInFocusCaptureParam.planeAngle = depthInfo[2];

        CLog.i(ARC_AIF_V1_TAG, allInFocusCaptureParam.toString());

        nativeCall(NATIVE_COMMAND_SET_INFO,
                getFaceInfo(curCaptureResult, curImageInfo.getSize()),
                allInFocusCaptureParam);
    }

    /**
     * Returns null when the result has no face statistics, and that null is passed on to the
     * native info command. Each face's bounds are changed in place. They are mirrored horizontally
     * within the active array when more than one flip mode exists and the result's flip mode is 1,
     * then mapped from active-array coordinates to the given image size.
     */
    private Rect[] getFaceInfo(CaptureResult captureResult, Size postviewSize) {
        CLog.i(ARC_AIF_V1_TAG, "getFaceInfo");

        Rect[] faceRects = null;
        Face[] faces = SemCaptureResult.get(captureResult, CaptureResult.STATISTICS_FACES);

        if (faces == null) {
            CLog.w(ARC_AIF_V1_TAG, "getFaceInfo - faces is null");
            return null;
        }

        int supportFlipModes = mCamCapability.getSamsungScalerFlipAvailableModes().length;
        boolean isSensorFlipped = (supportFlipModes > 1) && Objects.equals(
                SemCaptureResult.get(captureResult, SemCaptureResult.SCALER_FLIP_MODE),
                Integer.valueOf(1));

        // Stays null unless sensor crop is supported, so the capability chooses its default active
        // array.
        Integer sensorStreamType = null;
        if (mCamCapability.getSamsungFeatureSensorCropAvailable()) {
            sensorStreamType = SemCaptureResult.get(captureResult, SemCaptureResult.SENSOR_STREAM_TYPE);
        }

        Rect activeArrayRect = mCamCapability.getSensorInfoActiveArraySize(sensorStreamType);

        faceRects = new Rect[faces.length];

        // Prefers the vendor crop region and falls back to the standard CaptureResult key.
        Rect scalerCropRect = Optional.ofNullable(
                SemCaptureResult.get(captureResult, SemCaptureResult.SCALER_CROP_REGION)).orElse(
                SemCaptureResult.get(captureResult, CaptureResult.SCALER_CROP_REGION));

        CLog.i(ARC_AIF_V1_TAG, "getFaceInfo: face num=" + faces.length);
        for (int i = 0; i < faces.length; i++) {
            faceRects[i] = faces[i].getBounds();

            if (isSensorFlipped) {
                CalculationUtils.convertRectToHorizontalFlippedRect(faceRects[i],
                        new Size(activeArrayRect.width(), activeArrayRect.height()));
            }

            CalculationUtils.convertRectActiveArrayBaseToImageBase(faceRects[i],
                    postviewSize,
                    activeArrayRect,
                    scalerCropRect);
        }
        return faceRects;
    }

    @Override
    protected void onInitialized(Map<NativeNode.Command<?>, Object[]> initData) {
        super.onInitialized(initData);

        // Registered after base initialization so debug info from the native side reaches this
        // node.
        setNativeCallback(mAIFDebugInfoNativeCallback);
    }

    @Override
    public void deinitialize() {
        super.deinitialize();
    }

    /**
     * Callback receiving debugInfo from native after process has been finished
     */
    private final NativeNode.NativeCallback<byte[], Void, Void> mAIFDebugInfoNativeCallback =
            new NativeNode.NativeCallback<byte[], Void, Void>(2) {
                @Override
                public void onPostEventFromNative(byte[] debugInfo, Void arg1, Void arg2) {
                    if (debugInfo != null) {
                        CLog.i(getNodeTag(), "AIFDebugInfoNativeCallback: debugInfo size=" + debugInfo.length);

                        mDebugInfo = new byte[debugInfo.length];
                        System.arraycopy(debugInfo, 0, mDebugInfo, 0, debugInfo.length);
                    } else {
                        CLog.i(getNodeTag(), "AIFDebugInfoNativeCallback: debugInfo is null.");
                        mDebugInfo = null;
                    }
                }
            };
}
