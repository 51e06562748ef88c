/*
 * Drives a multi-frame low-light HDR merge through a native node: each input picture is handed
 * over as a buffer plus a valid image region, along with per-frame metadata, and the merge runs
 * once the configured number of inputs has arrived. The first picture of a burst sets the shared
 * burst state (representing capture result, result size, capture type, lowest-EV input number),
 * then sends the prepare and face commands that later pictures rely on. Two native callbacks
 * report progress through NodeCallback, using the most recent bundle, and store debug info that is
 * attached to the merged result. On failure, processPicture calls onError and returns null; it
 * also returns null for every input before the last.
 */
package com.samsung.android.camera.core2.node.llhdr.arcsoft;

import static android.hardware.camera2.CaptureResult.JPEG_ORIENTATION;
import static android.hardware.camera2.CaptureResult.STATISTICS_FACES;
import static com.samsung.android.camera.core2.ExtraBundle.INFO_CAMCAPABILITY;
import static com.samsung.android.camera.core2.ExtraBundle.INFO_CAPTURE_TYPE;
import static com.samsung.android.camera.core2.ExtraBundle.MULTI_PICTURE_DATA_EXTRA_IMAGE;
import static com.samsung.android.camera.core2.ExtraBundle.PROCESSOR_INFO_PROCESS_TYPE;
import static com.samsung.android.camera.core2.ExtraBundle.PROCESS_TYPE_IMMEDIATE_PROCESS;
import static com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult.CONTROL_CAMERA_TYPE;
import static com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult.CONTROL_DYNAMIC_SHOT_EXTRA_INFO;
import static com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult.CONTROL_RUNNING_PHYSICAL_ID;
import static com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult.CONTROL_SCENE_DETECTION_INFO;
import static com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult.SCALER_CROP_REGION;
import static com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult.SCALER_FLIP_MODE;
import static com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult.SCALER_VALID_IMAGE_REGION;
import static com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult.SENSOR_CAPTURE_EV;
import static com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult.SENSOR_STREAM_TYPE;
import static com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult.SENSOR_WDR_SENSITIVITY;

import android.graphics.Rect;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.container.ExtraCaptureInfo;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.NativeNode;
import com.samsung.android.camera.core2.node.llhdr.LlHdrNodeBase;
import com.samsung.android.camera.core2.util.BufferInfo;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.CalculationUtils;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageInfo.StrideInfo;
import com.samsung.android.camera.core2.util.ImageUtils;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Base class of Arcsoft's LLHDR (Low Light HDR) implementation.<br>
 */
public abstract class ArcLlHdrNodeBase extends LlHdrNodeBase {
    /**
     * Each command pairs a numeric id with the argument types the native side expects; the type
     * parameter is what nativeCall returns for it, e.g. Integer status or DirectBuffer.
     */
    protected static final NativeNode.Command<Void> NATIVE_COMMAND_INIT = new NativeNode.Command<Void>(100, Integer.class) {};

    /**
     * Sent once per burst from processFirstPicture with the total input count, the result size and
     * the camera/stride info.
     */
    protected static final NativeNode.Command<Integer> NATIVE_COMMAND_PREPARE_CAPTURE = new NativeNode.Command<Integer>(101, Integer.class, Size.class, ExtraCaptureInfo.class) {};
    /**
     * Returns a status for each input; processPicture treats any value above zero as failure.
     */
    protected static final NativeNode.Command<Integer> NATIVE_COMMAND_SET_INPUT_DATA = new NativeNode.Command<Integer>(102, BufferInfo.class, Rect.class) {};

    /**
     * Receives face rectangles already converted from active-array coordinates to picture
     * coordinates in setFaceInfo.
     */
    protected static final NativeNode.Command<Void> NATIVE_COMMAND_SET_FACE_INFO = new NativeNode.Command<Void>(103, Rect[].class) {};
    /**
     * Sent for every input with WDR sensitivity, JPEG orientation and capture EV, before that
     * input's buffer is set.
     */
    protected static final NativeNode.Command<Void> NATIVE_COMMAND_SET_EXTRA_CAPTURE_INFO = new NativeNode.Command<Void>(104, int[].class, Integer.class, Integer.class) {};
    /**
     * Takes no arguments and returns the merged image, or null, which processPicture reports as an
     * error.
     */
    protected static final NativeNode.Command<DirectBuffer> NATIVE_COMMAND_MAKE_LLHDR = new NativeNode.Command<DirectBuffer>(105) {};

    /**
     * Default value for SENSOR_WDR_SENSITIVITY of CaptureResult<br>
     */
    protected static final int DEFAULT_SENSOR_WDR_SENSITIVITY = 222;

    /**
     * Capture type: 0 if the valid image region covers the whole picture, 1 if not, 2 for single bokeh.<br>
     */
    protected int mCaptureType;

    /**
     * The size of Result Image.<br>
     */
    protected Size mResultSize;

    /**
     * The result of LLHDR will get the captureResult of the first captured image.<br>
     */
    protected TotalCaptureResult mRepresentingCaptureResult;

    /**
     * The bundle of the most recent operation.<br>
     */
    protected ExtraBundle mLastBundle;

    /**
     * The data of the image has the lowest EV.<br>
     */
    protected DirectBuffer mLowEvImage;

    /**
     * The debug info of LLHDR.<br>
     */
    protected byte[] mDebugInfo = null;

    /**
     * The capability info about the currently running camera environment.<br>
     */
    protected CamCapability mCamCapability;

    /**
     * The callback used to notify the status of an operation.<br>
     */
    protected final NodeCallback mNodeCallback;

    /**
     * The native callback which reports the progress of making LLHDR.
     */
    private final NativeNode.NativeCallback<Integer, Void, Void> mArcLlHdrProgressNativeCallback = new NativeNode.NativeCallback<Integer, Void, Void>(1) {
        // Progress is reported against mLastBundle, so it is tied to whichever picture
        // processPicture most recently handed to native code.
        @Override
        public void onPostEventFromNative(Integer arg1, Void arg2, Void arg3) {
            mNodeCallback.onProgress(mLastBundle, arg1);
        }
    };

    /**
     * The native callback which delivers the debug info of LLHDR.
     */
    private final NativeNode.NativeCallback<byte[], Void, Void> mArcLlHdrDebugInfoNativeCallback = new NativeNode.NativeCallback<byte[], Void, Void>(2) {
        @Override
        public void onPostEventFromNative(byte[] arg1, Void arg2, Void arg3) {
            // A non-null array is copied into a fresh array, so later native reuse of arg1 cannot
            // change the stored debug info.
            if (arg1 != null) {
                CLog.i(getNodeTag(), "LlHdrDebugInfoNativeCallback: debugInfo size=" + arg1.length);
                mDebugInfo = new byte[arg1.length];
                System.arraycopy(arg1, 0, mDebugInfo, 0, arg1.length);
            } else {
                CLog.i(getNodeTag(), "LlHdrDebugInfoNativeCallback: debugInfo is null.");
                // Null clears debug info from an earlier burst, so the next result gets null extra
                // debug info rather than stale data.
                mDebugInfo = null;
            }
        }
    };

    /**
     * Lens facing of the current camera.<br>
     */
    protected int mLensFacing;

    /**
     * Whether the scaler supports more than one flip mode.<br>
     */
    private boolean mAvailableFlipMode;

    /**
     * 1-based input number of the image with the lowest EV, 0 if not used.
     */
    protected int mLowestEvNum = 0;

    /**
     * Constructor of ArcLlHdrNodeBase.<br>
     *
     * @param nodeId     The id used to identify each node.
     * @param nodeTag    The tag of this node.<br>
     * @param llhdrInitParam The environment of the currently running camera.<br>
     * @param callback The callback of this node.<br>
     */
    public ArcLlHdrNodeBase(int nodeId, CLog.Tag nodeTag, LlHdrInitParam llhdrInitParam, NodeCallback callback) {
        // Passes true for hasNativeNode, because every step of this node goes through nativeCall.
        super(nodeId, nodeTag, true);

        ConditionChecker.checkNotNull(nodeTag, "nodeTag");
        ConditionChecker.checkNotNull(callback, "callback");

        // Horizontal flipping of face rects is considered only when the capability lists more than
        // one flip mode.
        mAvailableFlipMode = llhdrInitParam.camCapability.getSamsungScalerFlipAvailableModes().length > 1;
        mCamCapability = llhdrInitParam.camCapability;
        mLensFacing = llhdrInitParam.camCapability.getLensFacing();
        mNodeCallback = callback;
    }

    @Override
    public void reconfigure(Object initParamSrc) {
        // initParamSrc must be an LlHdrInitParam; any other type makes the cast below throw
        // ClassCastException.
        super.reconfigure(initParamSrc);

        LlHdrInitParam initParam = (LlHdrInitParam) initParamSrc;
        CLog.i(getNodeTag(), "reconfigure - %s", initParam);

        // Re-Set parameters
        mAvailableFlipMode = initParam.camCapability.getSamsungScalerFlipAvailableModes().length > 1;
        mCamCapability = initParam.camCapability;
        mLensFacing = initParam.camCapability.getLensFacing();
        // Native init is repeated so the algorithm picks up the new capability, as onInitialized
        // does on first setup.
        nativeCallCommandInit();
    }

    /**
     * do preprocessing of process picture.<br>
     *
     * @param inputCount         The total number of input data.<br>
     * @param dEisResultPictureSize   The result picture size.<br>
     * @param llHdrExtraInfo The information of reference camera.<br>
     */
    protected void prepareCapture(int inputCount, Size dEisResultPictureSize, ExtraCaptureInfo llHdrExtraInfo) {
        CLog.i(getNodeTag(), "prepareCapture");
        // Must precede the first SET_INPUT_DATA of a burst; processFirstPicture calls it before
        // the first input is set.
        nativeCall(NATIVE_COMMAND_PREPARE_CAPTURE, inputCount, dEisResultPictureSize, llHdrExtraInfo);
    }

    /**
     * Each call feeds one input; only the call that reaches the max input count runs the merge and
     * returns an image.
     */
    @Override
    public ImageBuffer processPicture(ImageBuffer pictureBuffer, ExtraBundle bundle) {
        CLog.i(getNodeTag(), "processPicture E");

        Rect imageRegion;
        StrideInfo strideInfo;
        boolean useValidImageRegion;

        try {
            ImageInfo pictureImageInfo = pictureBuffer.getImageInfo();
            TotalCaptureResult captureResult = pictureImageInfo.getCaptureResult();

            imageRegion = SemCaptureResult.get(captureResult, SCALER_VALID_IMAGE_REGION);

            // With no usable valid region, the whole picture is treated as the region and the
            // buffer's own stride is kept.
            if (ImageUtils.isInvalidRect(imageRegion)) {
                CLog.i(getNodeTag(), "processPicture: Valid Image Region is null or invalid. so, it made by input picture size.");
                imageRegion = new Rect(0, 0, pictureImageInfo.getSize().getWidth(), pictureImageInfo.getSize().getHeight());
                strideInfo = pictureImageInfo.getStrideInfo();
                useValidImageRegion = false;
            } else if (pictureImageInfo.getSize().getWidth() != imageRegion.width() || pictureImageInfo.getSize().getHeight() != imageRegion.height()) {
                // A region smaller than the picture gets a stride built from the region's size,
                // e.g. picture 4000x3000 with region 4000x2250 gives a 4000x2250 stride and
                // useValidImageRegion true.
                strideInfo = new StrideInfo(new Size(imageRegion.width(), imageRegion.height()));
                useValidImageRegion = true;
            } else {
                // The region equals the picture size, so the buffer's stride already fits.
                strideInfo = pictureImageInfo.getStrideInfo();
                useValidImageRegion = false;
            }

            BufferInfo bufferInfo = new BufferInfo(
                    pictureBuffer,
                    pictureImageInfo.getSize(),
                    strideInfo
            );

            CLog.i(getNodeTag(), "processPicture: Current Count=%d/%d, Picture Size=%s, Valid Image Region=%s, useValidImageRegion=%b",
                    getCurrentCount(), getMaxInputCount(), pictureImageInfo.getSize(), imageRegion, useValidImageRegion);

            // The current count includes this picture, so a value of 1 marks the first input of a
            // burst and triggers the per-burst setup.
            if (getCurrentCount() == 1) {
                CLog.i(getNodeTag(), "processPicture: 1st capture");
                processFirstPicture(pictureImageInfo, bundle, imageRegion, useValidImageRegion);
            }

            // Missing WDR sensitivity falls back to a two-element array of the default value.
            int[] wdrSensitivity = Optional.ofNullable(
                    SemCaptureResult.get(captureResult, SENSOR_WDR_SENSITIVITY)
            ).orElse(new int[]{DEFAULT_SENSOR_WDR_SENSITIVITY, DEFAULT_SENSOR_WDR_SENSITIVITY});
            Integer jpgOrientation = SemCaptureResult.get(captureResult, JPEG_ORIENTATION);
            // A missing capture EV is sent as 0, while a missing JPEG orientation is passed on as
            // null.
            Integer captureEv = Optional.ofNullable(SemCaptureResult.get(captureResult, SENSOR_CAPTURE_EV)).orElse(0);
            nativeCall(NATIVE_COMMAND_SET_EXTRA_CAPTURE_INFO, wdrSensitivity, jpgOrientation, captureEv);

            // Subclass hook, run after the common extra info and before the input buffer is set.
            nativeCallSpecificCommand(captureResult);

            // Stored before the input is set and the merge runs, so progress callbacks raised
            // during those calls see this picture's bundle.
            mLastBundle = bundle;

            //set input
            Integer status = nativeCall(NATIVE_COMMAND_SET_INPUT_DATA, bufferInfo, imageRegion);
            // Zero or negative status counts as success; a positive status aborts this picture
            // with onError.
            if (status > 0) {
                CLog.e(getNodeTag(), "processPicture X: failed to set input data");
                mNodeCallback.onError(bundle);
                return null;
            }
        } catch (InvalidOperationException e) {
            CLog.e(getNodeTag(), "processPicture X: fail - " + e);
            mNodeCallback.onError(bundle);
            return null;
        }

        // mLowestEvNum is 1-based and counts start at 1, so 0 never matches; e.g. an EV list {0,
        // -2, -4, 2} gives 3, and the third picture is copied.
        if (getCurrentCount() == mLowestEvNum) {
            mLowEvImage = DirectBuffer.allocate(pictureBuffer.capacity());
            // Rewind first because get reads from the current position; the whole capacity is
            // copied into the new buffer.
            pictureBuffer.rewind();
            pictureBuffer.get(mLowEvImage);
        }

        //if maxInputCount, capture HDR
        if (isMaxInputCount()) {
            TotalCaptureResult resultCaptureResult = mRepresentingCaptureResult;
            // Cleared so the next burst stores its own first capture result instead of reusing
            // this one.
            mRepresentingCaptureResult = null;

            DirectBuffer buffer = nativeCall(NATIVE_COMMAND_MAKE_LLHDR);
            if (buffer == null) {
                CLog.e(getNodeTag(), "processPicture X: failed to make hdr");
                mNodeCallback.onError(bundle);
                return null;
            }
            // The output metadata copies the last input's ImageInfo but takes the result size
            // chosen on the first picture.
            ImageInfo pictureImageInfo = new ImageInfo(pictureBuffer.getImageInfo());
            pictureImageInfo.setSize(mResultSize);

            if (mCaptureType == 2 && useValidImageRegion) {
                // For single bokeh with a cropped region, the output rows are packed to the result
                // size, matching the row stride and height slice sent in prepareCapture.
                pictureImageInfo.setStrideInfo(new StrideInfo(mResultSize));
            }

            bundle.put(INFO_CAPTURE_TYPE, mCaptureType);
            CLog.i(getNodeTag(), "processPicture: CaptureType %d, ResultSize %s, StrideInfo %s", mCaptureType, mResultSize.toString(), pictureImageInfo.getStrideInfo().toString());

            ImageBuffer result = ImageBuffer.wrap(buffer, pictureImageInfo);
            // The merged image carries the first picture's capture result, not the last one's.
            result.getImageInfo().setCaptureResult(resultCaptureResult);
            result.getImageInfo().setExtraDebugInfoApp4(mDebugInfo);

            if (mLowestEvNum != 0) {
                // Reset so the low-EV image is attached at most once, with this burst's result.
                mLowestEvNum = 0;
                bundle.put(MULTI_PICTURE_DATA_EXTRA_IMAGE, mLowEvImage);
            }
            CLog.i(getNodeTag(), "processPicture X");
            return result;
        }

        CLog.i(getNodeTag(), "processPicture X");
        // Inputs before the last produce no output; the caller gets null.
        return null;
    }

    /**
     * Set a command with a specific value to nativeCall<br>
     */
    protected void nativeCallSpecificCommand(CaptureResult captureResult) {
    }

    /**
     * Per-burst setup from the first picture: gathers camera info, picks the result size, capture
     * type and lowest-EV input, sends prepareCapture, then sends face info.
     */
    private void processFirstPicture(ImageInfo pictureImageInfo, ExtraBundle bundle, Rect imageRegion, boolean useValidImageRegion) {
        TotalCaptureResult captureResult = pictureImageInfo.getCaptureResult();
        mRepresentingCaptureResult = captureResult;

        // Replaces the capability set at construction with the one from the bundle; everything
        // below reads it, so the bundle must carry INFO_CAMCAPABILITY.
        mCamCapability = bundle.get(INFO_CAMCAPABILITY);
        ExtraCaptureInfo llHdrExtraInfo = new ExtraCaptureInfo();

        String runningPhysicalId = SemCaptureResult.get(captureResult, CONTROL_RUNNING_PHYSICAL_ID);
        CLog.i(getNodeTag(), "processPicture: runningPhysicalId=%s", runningPhysicalId);
        // Falls back to the logical camera id when no running physical id is reported, and the
        // sensor name lookup uses whichever id was chosen.
        llHdrExtraInfo.cameraId = Optional.ofNullable(runningPhysicalId).orElse(mCamCapability.getCameraId());
        llHdrExtraInfo.sensorName = Optional.ofNullable(mCamCapability.getSamsungSensorInfoSensorName(llHdrExtraInfo.cameraId)).orElse("UNKNOWN");
        llHdrExtraInfo.cameraType = Optional.ofNullable(SemCaptureResult.get(captureResult, CONTROL_CAMERA_TYPE)).orElse(0);
        llHdrExtraInfo.processType = Optional.ofNullable(bundle.get(PROCESSOR_INFO_PROCESS_TYPE)).orElse(PROCESS_TYPE_IMMEDIATE_PROCESS);
        CLog.i(getNodeTag(), "processPicture: cameraId=%s, sensorName=%s, cameraType=%d, processType=%d", llHdrExtraInfo.cameraId, llHdrExtraInfo.sensorName, llHdrExtraInfo.cameraType, llHdrExtraInfo.processType);

        // Only element 1 is used, and only when the array has at least two entries; otherwise the
        // field keeps its ExtraCaptureInfo default.
        Optional.ofNullable(SemCaptureResult.get(captureResult, CONTROL_SCENE_DETECTION_INFO))
                .filter(semControlSceneDetectionInfo -> semControlSceneDetectionInfo.length > 1)
                .ifPresent((semControlSceneDetectionInfo -> llHdrExtraInfo.sceneDetectionInfo = semControlSceneDetectionInfo[1]));

        int dsExtraInfo = Optional.ofNullable(SemCaptureResult.get(captureResult, CONTROL_DYNAMIC_SHOT_EXTRA_INFO)).orElse(0);
        CLog.i(getNodeTag(), "processPicture: dsExtraInfo=0x%X", dsExtraInfo);

        // get low EV number
        mLowestEvNum = 0;
        // Lowest-EV tracking runs only when the dynamic-shot info asks for the star effect;
        // otherwise mLowestEvNum stays 0 and no input is copied.
        if (PublicMetadata.getDsExtraInfoNeedStarEffect(dsExtraInfo)) {
            float[] llHdrEvCompensationList = mCamCapability.getSamsungControlLlHdrEvCompensationList();
            for (int i = 0, size = llHdrEvCompensationList.length; i < size; i++) {
                // Strict less-than keeps the first index on ties; with an empty list the loop does
                // nothing and the increment yields 1.
                if (llHdrEvCompensationList[i] < llHdrEvCompensationList[mLowestEvNum]) {
                    mLowestEvNum = i;
                }
            }
            // Converted from 0-based index to 1-based input number to match getCurrentCount().
            ++mLowestEvNum;
            CLog.i(getNodeTag(), "processPicture: LowestEvNum = %d", mLowestEvNum);
        }
        // check whether the valid image region covers the whole picture
        if (imageRegion.width() == pictureImageInfo.getSize().getWidth() && imageRegion.height() == pictureImageInfo.getSize().getHeight()) {
            mCaptureType = 0;
        } else {
            // A region smaller than the picture is type 1, which a single-bokeh request below can
            // still override.
            mCaptureType = 1;
        }
        // get ResultSize and capture type
        if (PublicMetadata.getDsExtraInfoNeedSingleBokeh(dsExtraInfo)) {
            // Single bokeh crops the result to the region, e.g. region 3000x3000 in a 4000x3000
            // picture gives a 3000x3000 result and type 2.
            mResultSize = new Size(imageRegion.width(), imageRegion.height());
            mCaptureType = 2; // single bokeh use
        } else {
            mResultSize = pictureImageInfo.getSize();
        }

        // get CaptureType and rowstride
        llHdrExtraInfo.captureType = mCaptureType;
        StrideInfo strideInfo = pictureImageInfo.getStrideInfo();
        if (mCaptureType == 2 && useValidImageRegion) {
            // The cropped single-bokeh case uses packed region dimensions; all other cases pass
            // the buffer's real stride.
            llHdrExtraInfo.rowStride = imageRegion.width();
            llHdrExtraInfo.heightSlice = imageRegion.height();
        } else {
            llHdrExtraInfo.rowStride = strideInfo.getRowStride();
            llHdrExtraInfo.heightSlice = strideInfo.getHeightSlice();
        }
        CLog.i(getNodeTag(), "processPicture: rowStride=%d, heightSlice=%d", llHdrExtraInfo.rowStride, llHdrExtraInfo.heightSlice);

        CLog.v(getNodeTag(), "processPicture: " + llHdrExtraInfo);
        // The max input count is sent so the native side knows how many SET_INPUT_DATA calls to
        // expect before the merge.
        prepareCapture(getMaxInputCount(), mResultSize, llHdrExtraInfo);

        // Face Information
        Integer streamType = mCamCapability.getSamsungFeatureSensorCropAvailable() ? SemCaptureResult.get(captureResult, SENSOR_STREAM_TYPE) : null;
        // Faces are mapped into the valid region's size, the area the native side receives as the
        // image region.
        setFaceInfo(captureResult, new Size(imageRegion.width(), imageRegion.height()), mCamCapability.getSensorInfoActiveArraySize(streamType));
    }

    /**
     * native command to initialize LLHDR algorithm.<br>
     */
    protected abstract void nativeCallCommandInit();

    /**
     * Set face information from a captureResult.<br>
     *
     * @param captureResult The TotalCaptureResult from the vendor camera HAL.<br>
     * @param pictureSize   The size of the image the face rects are converted to.<br>
     * @param sensorSize    The active array size of the sensor.<br>
     */
    public void setFaceInfo(TotalCaptureResult captureResult, Size pictureSize, Rect sensorSize) {
        CLog.i(getNodeTag(), "setFaceInfo");
        Face[] views = SemCaptureResult.get(captureResult, STATISTICS_FACES);
        if (views != null) {
            // Mirroring applies only when the scaler supports flipping and this frame reports flip
            // mode 1.
            final boolean horizontalFlip = mAvailableFlipMode &&
                    Objects.equals(SemCaptureResult.get(captureResult, SCALER_FLIP_MODE), 1);
            final int faceCount = views.length;
            Rect[] faceRects = new Rect[faceCount];
            // Prefers the vendor crop region and falls back to the standard crop region.
            Rect cropRegion = Optional.ofNullable(SemCaptureResult.get(captureResult, SCALER_CROP_REGION)).orElse(SemCaptureResult.get(captureResult, CaptureResult.SCALER_CROP_REGION));

            CLog.i(getNodeTag(), "setFaceInfo: face num=" + views.length);

            for (int i = 0; i < faceCount; i++) {
                faceRects[i] = views[i].getBounds();
                if (horizontalFlip) {
                    // Flipping happens in active-array coordinates, before the conversion, using
                    // the sensor size as the mirror frame.
                    CalculationUtils.convertRectToHorizontalFlippedRect(faceRects[i], new Size(sensorSize.width(), sensorSize.height()));
                }

                // Converts the rect in place from sensor active-array coordinates into picture
                // coordinates, using the crop region.
                CalculationUtils.convertRectActiveArrayBaseToImageBase(faceRects[i], pictureSize, sensorSize, cropRegion);
            }
            // The cast makes Java use faceRects itself as the varargs array instead of wrapping it
            // as a single element.
            nativeCall(NATIVE_COMMAND_SET_FACE_INFO, (Object[]) faceRects);
        } else {
            // When no faces are reported, no face command is sent for this burst.
            CLog.w(getNodeTag(), "setFaceInfo: faces is null");
        }
    }

    @Override
    protected void onInitialized(Map<NativeNode.Command<?>, Object[]> initParams) {
        // Both callbacks are registered before the native init command is issued, and
        // super.onInitialized runs last.
        setNativeCallback(mArcLlHdrProgressNativeCallback);
        setNativeCallback(mArcLlHdrDebugInfoNativeCallback);
        nativeCallCommandInit();
        super.onInitialized(initParams);
    }

}
