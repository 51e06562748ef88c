/*
 * Merges a burst of captured frames into one high-resolution image by sending numbered commands to
 * a native library. Construction stores capability data, onInitialized registers the progress and
 * debug-info callbacks and then runs the init command, and reconfigure refreshes the capability
 * and runs init again. processPicture runs once per frame. The first frame prepares the native
 * capture and fixes the result size, the face rectangles and which frame to keep as a low-exposure
 * copy. Each frame then sends its metadata and pixels, and the last frame asks the native side for
 * the merged buffer; failures go to the node callback and return null.
 */
package com.samsung.android.camera.core2.node.highRes.arcsoft;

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
import com.samsung.android.camera.core2.node.highRes.HighResNodeBase;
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

public abstract class ArcHighResNodeBase extends HighResNodeBase {
    /**
     * Receives progress and errors from processPicture and the native progress callback; the
     * constructor rejects a null value.
     */
    protected final HighResNodeBase.NodeCallback mNodeCallback;

    public ArcHighResNodeBase(
            int nodeId, CLog.Tag nodeTag, HighResInitParam highResInitParam, NodeCallback callback) {
        super(nodeId, nodeTag, true /* use native */);

        ConditionChecker.checkNotNull(callback, "callback");

        // Flip handling counts as available only when the capability lists more than one flip
        // mode; setFaceInfo reads this flag.
        mAvailableFlipMode = highResInitParam.camCapability
                .getSamsungScalerFlipAvailableModes().length > 1;
        mCamCapability = highResInitParam.camCapability;
        mLensFacing = highResInitParam.camCapability.getLensFacing();
        mNodeCallback = callback;
    }

    //constant for highres image capture
    protected static final int DEFAULT_SENSOR_WDR_SENSITIVITY = 800;
    protected static final long DEFAULT_SENSOR_WDR_EXPOSURE_TIME = 9999999;

    //native commands
    protected static final NativeNode.Command<Boolean> NATIVE_COMMAND_INIT =
            new NativeNode.Command<Boolean>(100, Integer.class) {};
    /**
     * Each command's type argument is what nativeCall returns, and the classes after the id give
     * the argument types in order; prepare takes the frame count, the result size and the
     * per-burst capture info.
     */
    protected static final NativeNode.Command<Integer> NATIVE_COMMAND_PREPARE_CAPTURE =
            new NativeNode.Command<Integer>(101, Integer.class, Size.class, ExtraCaptureInfo.class) {};
    protected static final NativeNode.Command<Boolean> NATIVE_COMMAND_SET_INPUT_DATA =
            new NativeNode.Command<Boolean>(102, DirectBuffer.class, Rect.class) {};
    protected static final NativeNode.Command<Void> NATIVE_COMMAND_SET_FACE_INFO =
            new NativeNode.Command<Void>(103, Rect[].class) {};
    protected static final NativeNode.Command<Void> NATIVE_COMMAND_SET_EXTRA_CAPTURE_INFO =
            new NativeNode.Command<Void>(104, int[].class, Integer.class, Integer.class) {};
    /**
     * Takes no arguments; processPicture treats a null return as a failed merge.
     */
    protected static final NativeNode.Command<DirectBuffer> NATIVE_COMMAND_MAKE_HIGH_RES
            = new NativeNode.Command<DirectBuffer>(105) {};

    protected CamCapability mCamCapability;
    protected int mLensFacing;
    private boolean mAvailableFlipMode;
    /**
     * Set just before each frame's pixels are sent, so progress events are reported against the
     * latest frame's bundle.
     */
    protected ExtraBundle mLastBundle;
    protected DirectBuffer mLowEvImage;

    protected byte[] mDebugInfo = null;
    protected TotalCaptureResult mRepresentingCaptureResult;
    protected Size mResultSize;

    /**
     * One-based frame count of the lowest-exposure frame to copy, or 0 for no copy, since the code
     * treats count 1 as the first frame.
     */
    protected int mLowestEvNum = 0;


    /**
     * Forwards native progress percentages to the node callback together with the last frame's
     * bundle.
     */
    protected final NativeNode.NativeCallback mArcHighResProgressNativeCallback = new NativeNode.NativeCallback<Integer, Void, Void>(1) {
        @Override
        public void onPostEventFromNative(Integer percent, Void arg2, Void arg3) {
            mNodeCallback.onProgress(mLastBundle, percent);
        }
    };

    protected final NativeNode.NativeCallback mArcHighResDebugInfoNativeCallback = new NativeNode.NativeCallback<byte[], Void, Void>(2) {
        @Override
        public void onPostEventFromNative(byte[] debugInfo, Void arg2, Void arg3) {
            if (debugInfo != null) {
                CLog.i(getNodeTag(), "HighResDebugInfoNativeCallback: debugInfo size=" + debugInfo.length);
                // Copies the array, so the field does not share the array passed in from native
                // code; a null event clears any earlier debug info.
                mDebugInfo = new byte[debugInfo.length];
                System.arraycopy(debugInfo, 0, mDebugInfo, 0, debugInfo.length);
            } else {
                CLog.i(getNodeTag(), "HighResDebugInfoNativeCallback: debugInfo is null.");
                mDebugInfo = null;
            }
        }
    };

    @Override
    public void reconfigure(Object initParam) {
        super.reconfigure(initParam);
        HighResInitParam param = (HighResInitParam) initParam;
        CLog.i(getNodeTag(), "reconfigure - %s", initParam);
        // Recomputes the same fields the constructor sets, then re-initialises the native library;
        // unlike onInitialized, the init result is not checked here.
        mAvailableFlipMode = param.camCapability.getSamsungScalerFlipAvailableModes().length > 1;
        mCamCapability = param.camCapability;
        mLensFacing = param.camCapability.getLensFacing();
        nativeCall(NATIVE_COMMAND_INIT, mLensFacing);
    }


    @Override
    public ImageBuffer processPicture(final ImageBuffer picture, final ExtraBundle bundle) {
        CLog.i(getNodeTag(), "processPicture E");
        Integer sensorStreamType = null;

        try {
            ImageInfo pictureInfo = picture.getImageInfo();
            TotalCaptureResult result = pictureInfo.getCaptureResult();
            Rect cropRegion = SemCaptureResult.get(result, SemCaptureResult.SCALER_VALID_IMAGE_REGION);

            // An invalid region falls back to the whole picture, so a 4000x3000 frame gets the
            // rect (0, 0, 4000, 3000).
            if (ImageUtils.isInvalidRect(cropRegion)) {
                CLog.i(getNodeTag(), "processPicture: Valid Image Region is null or invalid. so, it made by input picture size.");
                cropRegion = new Rect(0, 0,
                        pictureInfo.getSize().getWidth(), pictureInfo.getSize().getHeight());
            }

            CLog.i(getNodeTag(), "processPicture: Current Count=%d/%d, Picture Size=%s, Valid Image Region=%s",
                    getCurrentCount(), getMaxInputCount(), pictureInfo.getSize(), cropRegion);
            // Per-burst setup runs only on the first frame; later frames reuse the size, capture
            // result and low-exposure index chosen here.
            if (getCurrentCount() == 1) {
                CLog.i(getNodeTag(), "processPicture: 1st capture");
                // Kept as the capture result of the merged image and cleared once the merge is
                // requested.
                mRepresentingCaptureResult = result;
                mCamCapability = bundle.get(ExtraBundle.INFO_CAMCAPABILITY); // update cam capability from bundle

                ExtraCaptureInfo extraCaptureInfo = new ExtraCaptureInfo();

                String cameraId = SemCaptureResult.get(result, SemCaptureResult.CONTROL_RUNNING_PHYSICAL_ID);
                CLog.i(getNodeTag(), "processPicture: runningPhysicalId=%s", cameraId);

                // The running physical id takes priority, with the capability's camera id as the
                // fallback.
                cameraId = Optional.ofNullable(cameraId).orElse(mCamCapability.getCameraId());
                extraCaptureInfo.cameraId = cameraId;

                String sensorName = mCamCapability.getSamsungSensorInfoSensorName(extraCaptureInfo.cameraId);
                extraCaptureInfo.sensorName = Optional.ofNullable(sensorName).orElse("UNKNOWN");
                CLog.i(getNodeTag(), "processPicture: cameraId=%s, sensorName=%s", extraCaptureInfo.cameraId, extraCaptureInfo.sensorName);

                Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.CONTROL_SCENE_DETECTION_INFO))
                        .filter(x -> x.length > 1) // If array length is smaller than 2, index access throws AIOOBE
                        .ifPresent(x -> {
                            extraCaptureInfo.sceneDetectionInfo = x[1];
                        });

                int dsExtraInfo = Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.CONTROL_DYNAMIC_SHOT_EXTRA_INFO)).orElse(0);
                CLog.i(getNodeTag(), "processPicture: dsExtraInfo=0x%X", dsExtraInfo);
                // mLowestEvNum must be 0 on entry, because it starts the search as an index; it is
                // reset here at the start of each burst.
                mLowestEvNum = 0;
                if (PublicMetadata.getDsExtraInfoNeedStarEffect(dsExtraInfo)) {
                    //initialize mLowestEvNum var
                    float[] evList = mCamCapability.getSamsungControlLlHdrEvCompensationList();
                    // Finds the index of the smallest value, keeping the first one on ties; for
                    // {0, -2, 2}, index 1 wins.
                    for (int i = 0, imax = evList.length; i < imax; ++i) {
                        if (evList[i] < evList[mLowestEvNum]) {
                            mLowestEvNum = i;
                        }
                    }
                    // Converts the index to a one-based frame count, so index 1 becomes count 2;
                    // an empty list leaves index 0 and gives count 1.
                    ++mLowestEvNum;
                    CLog.i(getNodeTag(), "processPicture: LowestEvNum = %d", mLowestEvNum);
                }

                // capture type: 0 = full image, 1 = cropped region, 2 = single bokeh
                if (cropRegion.width() == pictureInfo.getSize().getWidth() &&
                        cropRegion.height() == pictureInfo.getSize().getHeight()) {
                    extraCaptureInfo.captureType = 0;
                } else {
                    extraCaptureInfo.captureType = 1;
                }
                // Single bokeh overrides both the type and the size: with a 4000x3000 picture and
                // a 4000x2250 crop, the type becomes 2 and the result is 4000x2250 instead of
                // 4000x3000.
                if (PublicMetadata.getDsExtraInfoNeedSingleBokeh(dsExtraInfo)) {
                    mResultSize = new Size(cropRegion.width(), cropRegion.height());
                    extraCaptureInfo.captureType = 2;
                } else {
                    mResultSize = picture.getImageInfo().getSize();
                }

                ImageInfo.StrideInfo strideInfo = pictureInfo.getStrideInfo();
                extraCaptureInfo.rowStride = strideInfo.getRowStride();
                extraCaptureInfo.heightSlice = strideInfo.getHeightSlice();

                CLog.i(getNodeTag(), "processPicture: rowStride=%d, heightSlice=%d",
                        extraCaptureInfo.rowStride, extraCaptureInfo.heightSlice);

                // Must run before any frame data or face info is sent, because it gives the native
                // side the frame count, output size and stride layout.
                nativeCall(NATIVE_COMMAND_PREPARE_CAPTURE, getMaxInputCount(), mResultSize, extraCaptureInfo);

                // Stays null unless the capability reports sensor crop support, and is then passed
                // on to pick the active array size.
                if (mCamCapability.getSamsungFeatureSensorCropAvailable()) {
                    sensorStreamType = SemCaptureResult.get(result, SemCaptureResult.SENSOR_STREAM_TYPE);
                }

                // Face rectangles are sent once per burst, mapped into the crop region's size.
                setFaceInfo(result,
                        new Size(cropRegion.width(), cropRegion.height()),
                        mCamCapability.getSensorInfoActiveArraySize(sensorStreamType));

            }


            // Missing metadata falls back to defaults: {800, 800} for sensitivity, and 0 for
            // orientation and exposure value.
            int[] wdrSensitivity = Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.SENSOR_WDR_SENSITIVITY))
                    .orElse(new int[] {DEFAULT_SENSOR_WDR_SENSITIVITY, DEFAULT_SENSOR_WDR_SENSITIVITY});
            int jpegOrientation = Optional.ofNullable(SemCaptureResult.get(result, CaptureResult.JPEG_ORIENTATION)).orElse(0);
            int dataModelExposureValue = Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.SENSOR_CAPTURE_EV)).orElse(0);

            nativeCall(NATIVE_COMMAND_SET_EXTRA_CAPTURE_INFO, wdrSensitivity, jpegOrientation, dataModelExposureValue);

            // Set before the pixels are sent so that progress events raised during this call or
            // during the merge carry this frame's bundle.
            mLastBundle = bundle;
            boolean result2 = nativeCall(NATIVE_COMMAND_SET_INPUT_DATA, picture, cropRegion);
            if (!result2) {
                CLog.e(getNodeTag(), "processPicture X: failed to set input data");
                mNodeCallback.onError(bundle);
                return null;
            }

        } catch (InvalidOperationException e) {
            CLog.e(getNodeTag(), "processPicture X: fail - " + e);
            mNodeCallback.onError(bundle);
            return null;
        }

        // Runs only when setup for this frame succeeded; a stored index of 0 never matches a frame
        // count.
        if (getCurrentCount() == mLowestEvNum) {
            mLowEvImage = DirectBuffer.allocate(picture.capacity());
            // Resets the position so the whole buffer is copied from the start, no matter what was
            // read before.
            picture.rewind();
            picture.get(mLowEvImage);
        }

        if (isMaxInputCount()) {
            TotalCaptureResult captureResult = mRepresentingCaptureResult;
            // Cleared before the merge, so a failed merge does not carry this result over to the
            // next burst.
            mRepresentingCaptureResult = null;
            DirectBuffer nativeBuffer =  nativeCall(NATIVE_COMMAND_MAKE_HIGH_RES);
            if (nativeBuffer == null) {
                CLog.e(getNodeTag(), "processPicture X: failed to make highres");
                mNodeCallback.onError(bundle);
                return null;
            }

            // Copies the last frame's info, then gives it the result size and the first frame's
            // capture result.
            ImageInfo newImageInfo = new ImageInfo(picture.getImageInfo());
            newImageInfo.setSize(mResultSize);
            ImageBuffer newImage = ImageBuffer.wrap(nativeBuffer, newImageInfo);
            newImage.getImageInfo().setCaptureResult(captureResult);
            newImage.getImageInfo().setExtraDebugInfoApp4(mDebugInfo);
            // The low-exposure copy is attached only when one was requested, and the index is
            // reset so the next burst starts with no copy.
            if (mLowestEvNum != 0) {
                mLowestEvNum = 0;
                bundle.put(ExtraBundle.MULTI_PICTURE_DATA_EXTRA_IMAGE, mLowEvImage);
            }
            CLog.i(getNodeTag(), "processPicture X");
            return newImage;
        }
        CLog.i(getNodeTag(), "processPicture X");
        return null;
    }

    public void setFaceInfo(TotalCaptureResult result, Size imageSize, Rect arraySize) {
        Face[] faces = SemCaptureResult.get(result, CaptureResult.STATISTICS_FACES);
        // A flip mode equal to 1 means horizontal flip, and it counts only when flip handling is
        // available.
        boolean isHorizontalFlipped = mAvailableFlipMode &&
                Objects.equals(SemCaptureResult.get(result, SemCaptureResult.SCALER_FLIP_MODE),
                        1);
        if (faces != null) {
            Rect[] rects = new Rect[faces.length];
            // The vendor crop region is preferred, with the standard crop region used when it is
            // absent.
            Rect activeArray = Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.SCALER_CROP_REGION))
                    .orElse(SemCaptureResult.get(result, CaptureResult.SCALER_CROP_REGION));
            CLog.i(getNodeTag(), "setFaceInfo: face num=" + faces.length);
            for (int i = 0, imax = rects.length; i < imax; ++i) {
                rects[i] = faces[i].getBounds();
                if (isHorizontalFlipped) {
                    // Flips within the active array first, so the later mapping to image
                    // coordinates works on unflipped positions.
                    CalculationUtils.convertRectToHorizontalFlippedRect(rects[i],
                            new Size(arraySize.width(), arraySize.height()));
                }
                CalculationUtils.convertRectActiveArrayBaseToImageBase(rects[i], imageSize, arraySize, activeArray);
            }

            nativeCall(NATIVE_COMMAND_SET_FACE_INFO, (Object[]) rects);
        }
    }

    @Override
    protected void onInitialized(Map<NativeNode.Command<?>, Object[]> initializeResult) {
        // Callbacks are registered before init so native events raised during init are delivered;
        // a failed init throws and skips the base initialisation.
        super.setNativeCallback(mArcHighResProgressNativeCallback);
        super.setNativeCallback(mArcHighResDebugInfoNativeCallback);
        if (!nativeCall(NATIVE_COMMAND_INIT, mLensFacing)) {
            throw new InvalidOperationException("onInitialized fail - init lib fail");
        }
        super.onInitialized(initializeResult);
    }
}
