/*
 * Merges a burst of frames into one HDR image through a native engine, handing each frame's buffer
 * to it and asking for the merge once the expected number of frames has arrived. The first frame
 * of a burst does the setup: it keeps that frame's capture result, decides the capture type and
 * output size, prepares the native side and sends face rectangles. Every frame then passes through
 * a subclass hook and the input command. Two native callbacks report progress to the node callback
 * and store debug bytes that are attached to the merged output. Both onInitialized and reconfigure
 * re-run the native init command with the lens facing.
 */
package com.samsung.android.camera.core2.node.mfhdr.arcsoft;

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
import com.samsung.android.camera.core2.node.mfhdr.MfHdrNodeBase;
import com.samsung.android.camera.core2.util.BufferInfo;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.CalculationUtils;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public abstract class ArcMfHdrNodeBase extends MfHdrNodeBase {
    //NATIVE_COMMAND from 100
    protected static final NativeNode.Command<Void> NATIVE_COMMAND_INIT = new NativeNode.Command<Void>(100, Integer.class) {};
    /**
     * Takes the burst length, the output size and the per-capture details; it must be sent before
     * any input data for the burst.
     */
    protected static final NativeNode.Command<Integer> NATIVE_COMMAND_PREPARE_CAPTURE = new NativeNode.Command<Integer>(101, Integer.class, Size.class, ExtraCaptureInfo.class) {};
    /**
     * Returns a status that processPicture treats as failure when it is above zero.
     */
    protected static final NativeNode.Command<Integer> NATIVE_COMMAND_SET_INPUT_DATA = new NativeNode.Command<Integer>(102, BufferInfo.class, Rect.class) {};
    protected static final NativeNode.Command<Void> NATIVE_COMMAND_SET_FACE_INFO = new NativeNode.Command<Void>(103, Rect[].class, Integer.class) {};
    /**
     * Returns the merged image buffer; processPicture treats null as a failed merge.
     */
    protected static final NativeNode.Command<DirectBuffer> NATIVE_COMMAND_MAKE_HDR = new NativeNode.Command<DirectBuffer>(104) {};

    // 0 : valid image region equals input size, 1 : differs, 2 : single bokeh
    protected int mCaptureType;
    /**
     * True only when the scaler reports more than one flip mode, and only then can face rectangles
     * be mirrored in setFaceInfo.
     */
    protected boolean mAvailableFlipMode;
    protected CamCapability mCamCapability;
    /**
     * Bundle of the frame being processed, passed along with every progress event.
     */
    protected ExtraBundle mLastBundle;
    protected int mLensFacing;
    /**
     * Output size chosen on the first frame: the valid image region size for single bokeh,
     * otherwise the input picture size.
     */
    protected Size mResultSize;
    /**
     * Capture result of the first frame, attached to the merged output and then cleared.
     */
    protected TotalCaptureResult mRepresentingCaptureResult;
    protected byte[] mDebugInfo = null;
    /**
     * Native event 1 carries merge progress as an Integer.
     */
    private final NativeNode.NativeCallback mArcMfHdrProgressNativeCallback = new NativeNode.NativeCallback<Integer, Void, Void>(
            1) {
        @Override
        public void onPostEventFromNative(Integer progress, Void v2, Void v3) {
            // processPicture sets mLastBundle before sending input data, so progress reported
            // during that call or the merge refers to the current frame's bundle.
            mNodeCallback.onProgress(mLastBundle, progress);
        }
    };
    /**
     * Native event 2 carries debug bytes that end up as the output's app4 debug info.
     */
    private final NativeNode.NativeCallback mArcMfHdrDebugInfoNativeCallback = new NativeNode.NativeCallback<byte[], Void, Void>(
            2) {
        @Override
        public void onPostEventFromNative(byte[] debugInfo, Void v2, Void v3) {
            if (debugInfo != null) {
                CLog.i(getNodeTag(), "MfHdrDebugInfoNativeCallback: debugInfo size=" + debugInfo.length);
                // The bytes are copied into a new array rather than holding the array passed in; a
                // null report clears any earlier debug info.
                mDebugInfo = new byte[debugInfo.length];
                System.arraycopy(debugInfo, 0, mDebugInfo, 0, debugInfo.length);
            } else {
                CLog.i(getNodeTag(), "MfHdrDebugInfoNativeCallback: debugInfo is null.");
                mDebugInfo = null;
            }
        }
    };
    protected final NodeCallback mNodeCallback;

    /**
     * Checks its arguments and derives flip support, capability and lens facing, but does not call
     * native code; native init happens in onInitialized.
     */
    public ArcMfHdrNodeBase(int id, CLog.Tag tag, MfHdrInitParam mfHdrInitParam, NodeCallback callback) {
        super(id, tag, true);

        ConditionChecker.checkNotNull(tag, "nodeTag");
        ConditionChecker.checkNotNull(mfHdrInitParam, "mfHdrInitParam");
        ConditionChecker.checkNotNull(callback, "callback");

        // For example, two available flip modes give true and a single mode gives false.
        mAvailableFlipMode = mfHdrInitParam.camCapability.getSamsungScalerFlipAvailableModes().length > 1;
        mCamCapability = mfHdrInitParam.camCapability;
        mLensFacing = mfHdrInitParam.camCapability.getLensFacing();
        mNodeCallback = callback;
    }

    @Override
    public void reconfigure(Object param) {
        super.reconfigure(param);
        // The parameter must be an MfHdrInitParam, otherwise the cast throws.
        MfHdrInitParam mfHdrInitParam = (MfHdrInitParam) param;
        CLog.i(getNodeTag(), "reconfigure - %s", mfHdrInitParam);

        mAvailableFlipMode = mfHdrInitParam.camCapability.getSamsungScalerFlipAvailableModes().length > 1;
        mCamCapability = mfHdrInitParam.camCapability;
        mLensFacing = mfHdrInitParam.camCapability.getLensFacing();

        // init native instance
        nativeCall(NATIVE_COMMAND_INIT, mLensFacing);
    }

    /**
     * Converts each face rectangle from sensor active-array coordinates to coordinates within
     * inputSize, then sends them with the JPEG orientation; with no face data nothing is sent.
     */
    public void setFaceInfo(TotalCaptureResult result, Size inputSize, Rect activeImageSize) {
        CLog.i(getNodeTag(), "setFaceInfo");
        // set face info
        Face[] faces = SemCaptureResult.get(result, CaptureResult.STATISTICS_FACES);
        if (faces == null) {
            CLog.w(getNodeTag(), "setFaceInfo: faces is null");
            return;
        }
        CLog.i(getNodeTag(), "setFaceInfo: face num=" + faces.length);
        // A missing flip-mode value counts as not flipped; only the value 1 means flipped.
        boolean isFlipped = mAvailableFlipMode && Objects.equals(SemCaptureResult.get(result, SemCaptureResult.SCALER_FLIP_MODE),
                1);
        // convert face rects from active array coordinates to image coordinates
        Rect[] faceRects = new Rect[faces.length];
        // The vendor crop region is preferred and the standard one is the fallback; orElse
        // evaluates its argument, so both keys are read every time.
        Rect scaleCropRegion = Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.SCALER_CROP_REGION)).orElse(SemCaptureResult.get(result, CaptureResult.SCALER_CROP_REGION));
        for (int i = 0; i < faces.length; i++) {
            faceRects[i] = faces[i].getBounds();
            if (isFlipped) {
                // Mirroring happens in active-array space, before the crop and scale mapping.
                CalculationUtils.convertRectToHorizontalFlippedRect(faceRects[i], new Size(activeImageSize.width(), activeImageSize.height()));
            }
            CalculationUtils.convertRectActiveArrayBaseToImageBase(faceRects[i], inputSize, activeImageSize, scaleCropRegion);
        }
        // The array is cast to Object so it travels as a single argument instead of being spread
        // over the varargs parameter.
        nativeCall(NATIVE_COMMAND_SET_FACE_INFO, (Object) faceRects, SemCaptureResult.get(result, CaptureResult.JPEG_ORIENTATION));
    }

    @Override
    protected void onInitialized(Map<NativeNode.Command<?>, Object[]> initParams) {
        // Both callbacks are registered before native init and before the base class finishes
        // initialising.
        setNativeCallback(mArcMfHdrProgressNativeCallback);
        setNativeCallback(mArcMfHdrDebugInfoNativeCallback);
        // init native instance
        nativeCall(NATIVE_COMMAND_INIT, mLensFacing);
        super.onInitialized(initParams);
    }

    /**
     * Returns null for every frame except the last of the burst, which returns the merged image;
     * any failure calls onError with the bundle and returns null.
     */
    @Override
    public ImageBuffer processPicture(ImageBuffer input, ExtraBundle bundle) {
        CLog.i(getNodeTag(), "processPicture E");
        boolean useValidImageRegion = false;
        try {
            ImageInfo inputInfo = input.getImageInfo();
            TotalCaptureResult result = inputInfo.getCaptureResult();
            Rect vendorValidImageRegion = SemCaptureResult.get(result, SemCaptureResult.SCALER_VALID_IMAGE_REGION);
            ImageInfo.StrideInfo inputStrideInfo;
            // Three cases. With no usable region, it becomes the whole input. A region of a
            // different size, such as 3000x3000 inside a 4000x3000 input, gets a stride built from
            // its own size. A region equal to the input keeps the input's stride.
            if (ImageUtils.isInvalidRect(vendorValidImageRegion)) {
                // vendorValidImageRegion is made by input size
                CLog.i(getNodeTag(), "processPicture: Valid Image Region is null or invalid. so, it made by input picture size.");
                vendorValidImageRegion = new Rect(0, 0, inputInfo.getSize().getWidth(), inputInfo.getSize().getHeight());
                inputStrideInfo = inputInfo.getStrideInfo();
            } else if (inputInfo.getSize().getWidth() != vendorValidImageRegion.width() || inputInfo.getSize().getHeight() != vendorValidImageRegion.height()) {
                // use valid image region if its size is not same as input picture size
                inputStrideInfo = new ImageInfo.StrideInfo(new Size(vendorValidImageRegion.width(), vendorValidImageRegion.height()));
                useValidImageRegion = true;
            } else {
                inputStrideInfo = inputInfo.getStrideInfo();
            }
            // The buffer keeps the full input size even when the stride comes from the valid
            // region.
            BufferInfo bufferInfo = new BufferInfo(input, inputInfo.getSize(), inputStrideInfo);

            CLog.i(getNodeTag(), "processPicture: Current Count=%d/%d, Picture Size=%s, Valid Image Region=%s, inputStrideInfo=%s, useValidImageRegion=%b",
                    getCurrentCount(), getMaxInputCount(), inputInfo.getSize(), vendorValidImageRegion, inputStrideInfo, useValidImageRegion);

            // Setup runs only on the first frame of a burst.
            if (getCurrentCount() == 1) {
                CLog.i(getNodeTag(), "processPicture: 1st capture");
                // Representing frame is first incoming frame
                mRepresentingCaptureResult = result;

                // The capability from the bundle replaces the one set at construction for the rest
                // of the burst.
                mCamCapability = bundle.get(ExtraBundle.INFO_CAMCAPABILITY);
                ExtraCaptureInfo extraCaptureInfo = new ExtraCaptureInfo();
                String runningPhysicalId = SemCaptureResult.get(result, SemCaptureResult.CONTROL_RUNNING_PHYSICAL_ID);
                CLog.i(getNodeTag(), "processPicture: runningPhysicalId=%s", runningPhysicalId);

                // The running physical camera id is preferred, and the logical id is the fallback.
                extraCaptureInfo.cameraId = Optional.ofNullable(runningPhysicalId).orElse(mCamCapability.getCameraId());
                extraCaptureInfo.sensorName = Optional.ofNullable(mCamCapability.getSamsungSensorInfoSensorName(extraCaptureInfo.cameraId)).orElse("UNKNOWN");
                extraCaptureInfo.cameraType = Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.CONTROL_CAMERA_TYPE)).orElse(0);
                extraCaptureInfo.processType = Optional.ofNullable(bundle.get(ExtraBundle.PROCESSOR_INFO_PROCESS_TYPE)).orElse(ExtraBundle.PROCESS_TYPE_IMMEDIATE_PROCESS);
                CLog.i(getNodeTag(), "processPicture: cameraId=%s, sensorName=%s, cameraType=%d, processType=%d",
                        extraCaptureInfo.cameraId, extraCaptureInfo.sensorName, extraCaptureInfo.cameraType, extraCaptureInfo.processType);

                // Only the second element is used, and only when the array has at least two.
                Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.CONTROL_SCENE_DETECTION_INFO)).filter(array -> array.length > 1)
                        .ifPresent(array -> extraCaptureInfo.sceneDetectionInfo = array[1]);

                // A 4000x3000 region on a 4000x3000 input gives type 0; any size mismatch gives
                // type 1.
                if (vendorValidImageRegion.width() == inputInfo.getSize().getWidth() && vendorValidImageRegion.height() == inputInfo.getSize().getHeight()) {
                    mCaptureType = 0;
                } else {
                    mCaptureType = 1;
                }

                // single bokeh uses the valid image region as result size
                int dsExtraInfo = Optional.ofNullable(
                        SemCaptureResult.get(result, SemCaptureResult.CONTROL_DYNAMIC_SHOT_EXTRA_INFO)
                ).orElse(0);
                CLog.i(getNodeTag(), "processPicture: dsExtraInfo=0x%X", dsExtraInfo);
                // Single bokeh overrides the type to 2 and shrinks the output to the region size.
                if (PublicMetadata.getDsExtraInfoNeedSingleBokeh(dsExtraInfo)) {
                    mResultSize = new Size(vendorValidImageRegion.width(), vendorValidImageRegion.height());
                    mCaptureType = 2;
                } else {
                    mResultSize = input.getImageInfo().getSize();
                }

                extraCaptureInfo.captureType = mCaptureType;
                ImageInfo.StrideInfo strideInfo = inputInfo.getStrideInfo();
                // use valid image region if its size is not same as input picture size
                if ((mCaptureType == 2) && useValidImageRegion) {
                    extraCaptureInfo.rowStride = vendorValidImageRegion.width();
                    extraCaptureInfo.heightSlice = vendorValidImageRegion.height();
                } else {
                    extraCaptureInfo.rowStride = strideInfo.getRowStride();
                    extraCaptureInfo.heightSlice = strideInfo.getHeightSlice();
                }

                CLog.i(getNodeTag(), "processPicture: rowStride=%d, heightSlice=%d", extraCaptureInfo.rowStride, extraCaptureInfo.heightSlice);
                CLog.v(getNodeTag(), "processPicture: " + extraCaptureInfo);
                nativeCall(NATIVE_COMMAND_PREPARE_CAPTURE, getMaxInputCount(), mResultSize, extraCaptureInfo);

                // A stream type is passed for the active-array lookup only when sensor crop is
                // available; otherwise null is passed.
                Integer streamType = mCamCapability.getSamsungFeatureSensorCropAvailable() ? SemCaptureResult.get(result, SemCaptureResult.SENSOR_STREAM_TYPE) : null;
                // Faces are mapped into the valid region's size, not the full picture size.
                setFaceInfo(result, new Size(vendorValidImageRegion.width(), vendorValidImageRegion.height()),
                        mCamCapability.getSensorInfoActiveArraySize(streamType));
            }

            // Runs on every frame before its input is sent; it does nothing here.
            nativeCallSpecificCommand(result);

            mLastBundle = bundle;
            // Only a status above zero counts as failure, so zero or a negative value continues.
            if (nativeCall(NATIVE_COMMAND_SET_INPUT_DATA, bufferInfo, vendorValidImageRegion) > 0) {
                CLog.e(getNodeTag(), "processPicture X: failed to set input data");
                mNodeCallback.onError(bundle);
                return null;
            }
        } catch (InvalidOperationException e) {
            CLog.e(getNodeTag(), "processPicture X: fail - " + e);
            mNodeCallback.onError(bundle);
            return null;
        }

        // The merge runs only once the count reaches the burst length.
        if (isMaxInputCount()) {
            TotalCaptureResult representingResult = mRepresentingCaptureResult;
            // The first frame's result is cleared before the merge, so it is not kept even if the
            // merge fails.
            mRepresentingCaptureResult = null;

            DirectBuffer outputHdrBuffer = nativeCall(NATIVE_COMMAND_MAKE_HDR);
            if (outputHdrBuffer == null) {
                CLog.e(getNodeTag(), "processPicture X: failed to make hdr");
                mNodeCallback.onError(bundle);
                return null;
            }

            // The output copies the last input's image info and then takes the result size chosen
            // on the first frame.
            ImageInfo outputInfo = new ImageInfo(input.getImageInfo());
            outputInfo.setSize(mResultSize);
            if ((mCaptureType == 2) && useValidImageRegion) {
                // Single-bokeh output that used a region gets a stride matching the result size
                // exactly.
                outputInfo.setStrideInfo(new ImageInfo.StrideInfo(mResultSize));
            }
            // Downstream consumers read the capture type from the bundle.
            bundle.put(ExtraBundle.INFO_CAPTURE_TYPE, mCaptureType);
            CLog.i(getNodeTag(), "processPicture: CaptureType %d, ResultSize %s, StrideInfo %s", mCaptureType, mResultSize.toString(), outputInfo.getStrideInfo().toString());

            ImageBuffer output = ImageBuffer.wrap(outputHdrBuffer, outputInfo);
            // The merged image carries the first frame's capture result, not the last one's.
            output.getImageInfo().setCaptureResult(representingResult);
            output.getImageInfo().setExtraDebugInfoApp4(mDebugInfo);

            CLog.i(getNodeTag(), "processPicture X");
            return output;
        }

        // Intermediate frames return null after their input is accepted.
        CLog.i(getNodeTag(), "processPicture X");
        return null;
    }

    /**
     * Subclasses can override this to send extra per-frame native commands built from the capture
     * result.
     */
    protected void nativeCallSpecificCommand(CaptureResult result) {
    }
}
