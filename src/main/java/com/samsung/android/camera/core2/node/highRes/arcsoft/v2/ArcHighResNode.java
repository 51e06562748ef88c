/*
 * Merges a burst of input frames into one high-resolution picture through native commands, with
 * processPicture called once per frame. On the frame where the current count is 1, it prepares the
 * native capture with camera details, the result size and face info. On count 2 it sends exposure
 * details. Each frame before the last is passed as input data, and the last triggers the merge and
 * is returned. State kept across calls lives in base-class fields and is cleared after the merge:
 * the representing capture result, debug info, the lowest-EV frame number and its buffer copy.
 * Failures go to the node callback and yield null.
 */
package com.samsung.android.camera.core2.node.highRes.arcsoft.v2;

import android.graphics.Rect;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.util.Size;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.container.ExtraCaptureInfo;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.NativeNode;
import com.samsung.android.camera.core2.node.highRes.HighResNodeBase;
import com.samsung.android.camera.core2.node.highRes.arcsoft.ArcHighResNodeBase;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;

import java.util.Optional;

public class ArcHighResNode extends ArcHighResNodeBase {
    private static final CLog.Tag ARC_HIGHRES_V2_TAG = new CLog.Tag("V2/" + ArcHighResNode.class.getSimpleName());

    /**
     * SET_INPUT_DATA and MAKE_HIGH_RES take the same argument list (image buffer, valid region,
     * EV) and return a success flag; the number selects the native operation.
     */
    protected static final NativeNode.Command<Boolean> NATIVE_COMMAND_SET_INPUT_DATA = new NativeNode.Command<Boolean>(102,
            DirectBuffer.class, Rect.class, Integer.class) {};
    protected static final NativeNode.Command<Void> NATIVE_COMMAND_SET_EXTRA_CAPTURE_INFO =
            new NativeNode.Command<Void>(104, ExtraCaptureInfo.class) {};
    protected static final NativeNode.Command<Boolean> NATIVE_COMMAND_MAKE_HIGH_RES =
            new NativeNode.Command<Boolean>(105, DirectBuffer.class, Rect.class, Integer.class) {};
    protected static final NativeNode.Command<Void> NATIVE_COMMAND_SET_HDR_MODE =
            new NativeNode.Command<Void>(106, Boolean.class) {};

    public ArcHighResNode(HighResNodeBase.HighResInitParam highResInitParam, HighResNodeBase.NodeCallback callback) {
        super(3000200, ARC_HIGHRES_V2_TAG, highResInitParam, callback);
    }

    /**
     * Returns null for every frame except a successful final one, so downstream nodes only see the
     * merged picture.
     */
    @Override
    public ImageBuffer processPicture(ImageBuffer inputImage, ExtraBundle extraBundle) {
        CLog.i(getNodeTag(), "processPicture E");
        Rect validImageRegion;
        int dynamicEvCompensation;
        try {
            ImageInfo imageInfo = inputImage.getImageInfo();
            TotalCaptureResult captureResult = imageInfo.getCaptureResult();
            validImageRegion = SemCaptureResult.get(captureResult,
                    SemCaptureResult.SCALER_VALID_IMAGE_REGION);
            // A missing or invalid region falls back to the whole picture, e.g. a 4000x3000 input
            // gives Rect(0, 0, 4000, 3000).
            if (ImageUtils.isInvalidRect(validImageRegion)) {
                CLog.i(getNodeTag(),
                        "processPicture: Valid Image Region is null or invalid. so, it made by input picture size.");
                validImageRegion = new Rect(0, 0, imageInfo.getSize().getWidth(),
                        imageInfo.getSize().getHeight());
            }
            CLog.i(getNodeTag(),
                    "processPicture: Current Count=%d/%d, Picture Size=%s, Valid Image Region=%s",
                    getCurrentCount(), getMaxInputCount(), imageInfo.getSize(),
                    validImageRegion);
            // Frames without an EV value are treated as EV 0.
            dynamicEvCompensation = Optional.ofNullable(
                    SemCaptureResult.get(captureResult, SemCaptureResult.SENSOR_CAPTURE_EV)).orElse(0);

            if (getCurrentCount() == 1) {
                CLog.i(getNodeTag(), "processPicture: 1st capture");
                // Counts start at 1, so a 0 here means no frame matches the low-EV copy check
                // below unless the star-effect branch sets it.
                mLowestEvNum = 0;

                mRepresentingCaptureResult = captureResult;
                mCamCapability = extraBundle
                        .get(ExtraBundle.INFO_CAMCAPABILITY);

                ExtraCaptureInfo extraCaptureInfo = new ExtraCaptureInfo();

                String runningPhysicalId = SemCaptureResult.get(captureResult,
                        SemCaptureResult.CONTROL_RUNNING_PHYSICAL_ID);
                CLog.i(getNodeTag(), "processPicture: runningPhysicalId=%s", runningPhysicalId);
                // The running physical id wins, and the capability's camera id is used only when
                // the result carries none.
                extraCaptureInfo.cameraId = Optional.ofNullable(runningPhysicalId)
                        .orElse(mCamCapability.getCameraId());
                extraCaptureInfo.sensorName = Optional.ofNullable(
                        mCamCapability.getSamsungSensorInfoSensorName(extraCaptureInfo.cameraId)
                ).orElse("UNKNOWN");

                extraCaptureInfo.cameraType = Optional.ofNullable(
                        SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_CAMERA_TYPE)).orElse(0);
                CLog.i(getNodeTag(), "processPicture: cameraId=%s, sensorName=%s, cameraType=%d",
                        extraCaptureInfo.cameraId, extraCaptureInfo.sensorName, extraCaptureInfo.cameraType);

                // Only the second element is taken, so arrays of length 0 or 1 leave
                // sceneDetectionInfo at its default.
                Optional.ofNullable(
                            SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_SCENE_DETECTION_INFO)
                        ).filter(sceneDetectionInfo -> sceneDetectionInfo.length > 1)
                        .ifPresent(sceneDetectionInfo -> extraCaptureInfo.sceneDetectionInfo = sceneDetectionInfo[1]);

                int dsExtraInfo = Optional.ofNullable(
                        SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_DYNAMIC_SHOT_EXTRA_INFO)).orElse(0);

                CLog.i(getNodeTag(), "processPicture: dsExtraInfo=0x%X", dsExtraInfo);
                if (PublicMetadata.getDsExtraInfoNeedStarEffect(dsExtraInfo)) {
                    float [] evList = mCamCapability.getSamsungControlLlHdrEvCompensationList();
                    // Strict less-than keeps the first index on ties. For example, with the list
                    // {0, -2, -4, -4} the search ends at index 2, which becomes capture 3 after
                    // the increment.
                    for(int i = 0 ; i < evList.length ; i++) {
                        if(evList[i] < evList[mLowestEvNum]) mLowestEvNum = i;
                    }
                    mLowestEvNum++; // index to 1-based capture count
                    CLog.i(getNodeTag(), "processPicture: LowestEvNum = %d", mLowestEvNum);
                }

                // FULL only when the valid region exactly matches the picture size in both
                // dimensions; any smaller region counts as CROP.
                if (validImageRegion.width() == imageInfo.getSize().getWidth() && validImageRegion.height() == imageInfo.getSize().getHeight()) {
                    extraCaptureInfo.captureType = 0; // FULL
                } else {
                    extraCaptureInfo.captureType = 1; // CROP
                }

                // Single bokeh overrides the FULL/CROP choice with type 2 and shrinks the result
                // to the valid region. Otherwise the result keeps the input size.
                if (PublicMetadata.getDsExtraInfoNeedSingleBokeh(dsExtraInfo)) {
                    mResultSize = new Size(validImageRegion.width(), validImageRegion.height());
                    extraCaptureInfo.captureType = 2; // SBL
                } else {
                    mResultSize = inputImage.getImageInfo().getSize();
                }
                ImageInfo.StrideInfo strideInfo = imageInfo.getStrideInfo();
                extraCaptureInfo.rowStride = strideInfo.getRowStride();
                extraCaptureInfo.heightSlice = strideInfo.getHeightSlice();
                CLog.i(getNodeTag(), "processPicture: rowStride=%d, heightSlice=%d", extraCaptureInfo.rowStride, extraCaptureInfo.heightSlice);
                // Prepare is issued only on the first frame. It passes the total frame count, the
                // result size chosen above and the collected extra info.
                nativeCall(NATIVE_COMMAND_PREPARE_CAPTURE, getMaxInputCount(),
                        mResultSize, extraCaptureInfo);

                // The stream type is read only when sensor crop is supported; otherwise null is
                // passed to the active-array lookup.
                Integer sensorStreamType = (mCamCapability.getSamsungFeatureSensorCropAvailable()) ?
                        SemCaptureResult.get(captureResult, SemCaptureResult.SENSOR_STREAM_TYPE) : null;
                // Face info is scaled against the valid region size rather than the full picture
                // size.
                setFaceInfo(captureResult, new Size(validImageRegion.width(), validImageRegion.height()),
                        mCamCapability.getSensorInfoActiveArraySize(sensorStreamType));

                int dsMode = PublicMetadata.getDsMode(SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_DYNAMIC_SHOT_HINT));
                CLog.i(ARC_HIGHRES_V2_TAG, "NATIVE_COMMAND_SET_HDR_MODE: dsMode = 0x%X", dsMode);
                // The HDR flag is true only when the dynamic-shot mode equals the high-res LLHDR
                // merge mode.
                nativeCall(NATIVE_COMMAND_SET_HDR_MODE, dsMode == PublicMetadata.CONTROL_DS_MODE_HIGHRES_LLHDR_MERGE);
            } else if (getCurrentCount() == 2) {
                // Exposure details come from the second frame only. A missing ISO or exposure time
                // falls back to fixed two-element default arrays, and a missing DRC ratio or
                // orientation falls back to 0.
                ExtraCaptureInfo extraCaptureInfo = new ExtraCaptureInfo();
                extraCaptureInfo.drcGain = Optional.ofNullable(
                        SemCaptureResult.get(captureResult, SemCaptureResult.SENSOR_DRC_RATIO)).orElse(0);
                extraCaptureInfo.iso = Optional.ofNullable(
                        SemCaptureResult.get(captureResult, SemCaptureResult.SENSOR_WDR_SENSITIVITY))
                        .orElse(new int[]{800, 800});
                extraCaptureInfo.shutterSpeed = Optional.ofNullable(
                        SemCaptureResult.get(captureResult, SemCaptureResult.SENSOR_WDR_EXPOSURE_TIME))
                        .orElse(new long[]{9999999, 9999999});
                extraCaptureInfo.jpegOrientation = Optional.ofNullable(
                        SemCaptureResult.get(captureResult, CaptureResult.JPEG_ORIENTATION)).orElse(0);
                // This is the second frame's own EV, not that of the first frame.
                extraCaptureInfo.ev = dynamicEvCompensation;
                nativeCall(NATIVE_COMMAND_SET_EXTRA_CAPTURE_INFO, extraCaptureInfo);
            }
            mLastBundle = extraBundle;
            // The buffer is rewound first so the copy takes the whole frame from position 0. The
            // copy is kept because the native calls consume the original.
            if (getCurrentCount() == mLowestEvNum) {
                mLowEvImage = DirectBuffer.allocate(inputImage.capacity());
                inputImage.rewind();
                inputImage.get(mLowEvImage);
            }
            if (isMaxInputCount()) {
                if (!nativeCall(NATIVE_COMMAND_MAKE_HIGH_RES, inputImage, validImageRegion,
                        dynamicEvCompensation)) {
                    CLog.e(getNodeTag(), "processPicture: failed to make highres");
                    mNodeCallback.onError(extraBundle);
                    return null;
                }
                // The returned buffer is the last input frame, relabelled with the first frame's
                // capture result and the collected debug info.
                inputImage.getImageInfo().setCaptureResult(mRepresentingCaptureResult);
                inputImage.getImageInfo().setExtraDebugInfoApp4(mDebugInfo);
                mRepresentingCaptureResult = null;
                mDebugInfo = null;
                // The low-EV copy is attached only when the star-effect branch picked a frame. The
                // reset keeps the next burst from reusing the number.
                if (mLowestEvNum != 0) {
                    mLowestEvNum = 0;
                    extraBundle.put(ExtraBundle.MULTI_PICTURE_DATA_EXTRA_IMAGE, mLowEvImage);
                }
                CLog.i(getNodeTag(), "processPicture X");
                return inputImage;
            } else {
                // Both outcomes return null here; a failed hand-off is signalled only through
                // onError.
                if (!nativeCall(NATIVE_COMMAND_SET_INPUT_DATA, inputImage, validImageRegion,
                        dynamicEvCompensation)) {
                    CLog.e(getNodeTag(), "processPicture X: failed to set input data");
                    mNodeCallback.onError(extraBundle);
                }
                CLog.i(getNodeTag(), "processPicture X");
                return null;
            }
        } catch (InvalidOperationException e) {
            // Any native command failing with this exception ends the frame with onError and a
            // null result.
            CLog.e(getNodeTag(), "processPicture X: fail - " + e);
            mNodeCallback.onError(extraBundle);
            return null;
        }

    }

}
