/*
 * Applies single-camera bokeh to preview frames and still captures. For preview, processDepthMap
 * copies each depth map into the shared mDepthBuffer, and processPreview hands that buffer to the
 * native bokeh command with the frame. For pictures, work runs under mPictureLock. YUV input has
 * its valid region and strides worked out, mResultBuffer is sized for the output, and face and AF
 * metadata are gathered for the native capture command. On success the result goes through
 * sendNextNode; on failure the node returns the picture or a copy sized to the output. JPEG input
 * is stored as the SEF origin image and forwarded.
 */
package com.samsung.android.camera.core2.node.singleBokeh.samsung.v1;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.MeteringRectangle;
import android.media.Image;
import android.util.Pair;
import android.util.Size;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.singleBokeh.SingleBokehNodeBase;
import com.samsung.android.camera.core2.node.singleBokeh.SingleBokehNodeMeta;
import com.samsung.android.camera.core2.node.singleBokeh.samsung.SecSingleBokehNodeBase;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.CalculationUtils;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;
import com.samsung.android.camera.core2.util.NativeUtils;

import java.util.Objects;
import java.util.Optional;

public class SecSingleBokehNode extends SecSingleBokehNodeBase {
    /**
     * The "V1/" prefix sets this node's log lines apart from other single bokeh variants sharing
     * the class name.
     */
    private static final CLog.Tag SEC_SINGLE_BOKEH_V1_TAG = new CLog.Tag("V1/"
            + SecSingleBokehNode.class.getSimpleName());

    public SecSingleBokehNode(SingleBokehNodeBase.SingleBokehInitParam initParam,
                              SingleBokehNodeBase.NodeCallback nodeCallback) {
        // The numeric constant and tag go to the base class together with the caller's init
        // parameters and callback.
        super(1500100, SEC_SINGLE_BOKEH_V1_TAG, initParam, nodeCallback);
    }

    @Override
    public int getRelightLevel() {
        return 0;
    }

    @Override
    public void setRelightLevel(int level) {

    }

    @Override
    public synchronized ImageBuffer processDepthMap(ImageBuffer depthMap,
                                                    ExtraBundle extraBundle) {
        try {
            if (mDepthBuffer != null) {
                mDepthBuffer.rewind();
                depthMap.get(mDepthBuffer);
            }
            return depthMap;
        } catch (Exception e) {
            CLog.e(SEC_SINGLE_BOKEH_V1_TAG, "processDepthMap fail - " + e);
            return null;
        }
    }

    @Override
    public void setPreviewHwFaceInfo(Face[] faces, Rect activeArraySize,
                                     Rect scalerCropRegion) {
        // Do nothing
    }

    @Override
    public synchronized Image processPreview(Image preview, ExtraBundle extraBundle) {
        try {
            nativeCall(NATIVE_COMMAND_PROCESS_BOKEH, NativeUtils.getNativeContext(preview),
                    mDepthBuffer, new ImageInfo.StrideInfo(preview));
            if (mDepthBuffer != null) {
                mDepthBuffer.rewind();
            }
            return preview;
        } catch (InvalidOperationException e) {
            CLog.e(SEC_SINGLE_BOKEH_V1_TAG, "processPreview fail - " + e);
        }
        return null;
    }

    @Override
    public ImageBuffer processPicture(ImageBuffer picture, ExtraBundle extraBundle) {
        CLog.i(SEC_SINGLE_BOKEH_V1_TAG, "processPicture E - picture %s", picture);

        // mResultBuffer, mResultImageInfo and mSefData are shared across captures, so picture
        // processing is serialized on this lock.
        synchronized (mPictureLock) {
            // When an extra image buffer is attached, the received picture is kept whole as the
            // SEF origin image in slot 1. The JPEG keep-origin flag is cleared, and the extra
            // buffer becomes the image that gets processed.
            if (extraBundle.get(ExtraBundle.DATA_EXTRA_IMAGE_BUFFER) != null) {
                byte[] originJpeg = new byte[picture.capacity()];
                picture.get(originJpeg);
                picture.rewind();

                CLog.i(SEC_SINGLE_BOKEH_V1_TAG, "set SefData - origin image");
                mSefData.put(1, originJpeg);
                extraBundle.put(ExtraBundle.JPEG_INFO_NEED_KEEP_ORIGIN_IMAGE, false);

                picture = extraBundle.get(ExtraBundle.DATA_EXTRA_IMAGE_BUFFER);
                picture.rewind();
            }
            ImageInfo pictureInfo = picture.getImageInfo();
            switch (pictureInfo.getFormat()) {
                case ImageFormat.YUV_420_888:
                    try {
                        TotalCaptureResult result = pictureInfo.getCaptureResult();
                        Rect imageValidRegion = SemCaptureResult.get(result, SemCaptureResult.SCALER_VALID_IMAGE_REGION);
                        Size inputImageSize;
                        Size inputValidImageSize;
                        // With no usable valid region, the whole picture counts as valid and the
                        // stride grid is the input size. A 4000x3000 picture with row stride 4032
                        // and height slice 3008 gives valid 4000x3000 and input 4032x3008.
                        if (ImageUtils.isInvalidRect(imageValidRegion)) {
                            CLog.i(SEC_SINGLE_BOKEH_V1_TAG, "processPicture: "
                                    + "Valid Image Region is null or invalid. so, it made by input picture size.");
                            imageValidRegion = new Rect(0, 0, pictureInfo.getSize().getWidth(), pictureInfo.getSize().getHeight());
                            inputValidImageSize = pictureInfo.getSize();
                            inputImageSize = new Size(
                                    pictureInfo.getStrideInfo().getRowStride(),
                                    pictureInfo.getStrideInfo().getHeightSlice());
                        } else {
                            inputValidImageSize = new Size(imageValidRegion.width(), imageValidRegion.height());
                            // A region equal to the picture size uses the strides as input size. A
                            // smaller region, such as 3600x2700 in 4000x3000, makes both sizes
                            // 3600x2700.
                            if (pictureInfo.getSize().getWidth() == imageValidRegion.width()
                                    && pictureInfo.getSize().getHeight() == imageValidRegion.height()) {
                                inputImageSize = new Size(
                                        pictureInfo.getStrideInfo().getRowStride(),
                                        pictureInfo.getStrideInfo().getHeightSlice());
                            } else {
                                inputImageSize = inputValidImageSize;
                            }
                        }
                        CLog.i(SEC_SINGLE_BOKEH_V1_TAG, "processPicture: Picture Size %s, Valid Image Region %s, input strideInfo %s",
                                pictureInfo.getSize(), imageValidRegion, inputImageSize);

                        // Cropping is reported as not needed downstream after this node.
                        extraBundle.put(ExtraBundle.SINGLE_BOKEH_INFO_NEED_CROP_PICTURE, false);

                        ImageInfo.StrideInfo outputStrideInfo = pictureInfo.getStrideInfo();
                        // Each output stride dimension grows to cover the output size. Output
                        // 4032x3024 against strides 4000x3008 gives 4032x3024; if both fit, the
                        // picture's strides are reused.
                        if (mOutputPictureSize.getWidth() > pictureInfo.getStrideInfo().getRowStride()
                                || mOutputPictureSize.getHeight() > pictureInfo.getStrideInfo().getHeightSlice()) {
                            Size maxStrideSize = new Size(
                                    Math.max(mOutputPictureSize.getWidth(), pictureInfo.getStrideInfo().getRowStride()),
                                    Math.max(mOutputPictureSize.getHeight(), pictureInfo.getStrideInfo().getHeightSlice())
                            );
                            outputStrideInfo = new ImageInfo.StrideInfo(maxStrideSize);
                        }

                        int outputBufferSize = ImageUtils.getNV21BufferSize(mOutputPictureSize, outputStrideInfo);
                        // The buffer is reallocated only when the required NV21 size changes, and
                        // the old one is released first. Rewinding lets the native writer start at
                        // offset 0.
                        if (mResultBuffer == null || mResultBuffer.capacity() != outputBufferSize) {
                            CLog.i(SEC_SINGLE_BOKEH_V1_TAG, "processPicture: allocate resultBuffer - " + outputBufferSize);
                            Optional.ofNullable(mResultBuffer).ifPresent(buffer -> buffer.release());
                            mResultBuffer = DirectBuffer.allocate(outputBufferSize);
                        }
                        mResultBuffer.rewind();

                        // When the strides were enlarged, the picture's image info is updated so
                        // it describes the output layout.
                        if (!Objects.equals(outputStrideInfo, pictureInfo.getStrideInfo())) {
                            pictureInfo = picture.getImageInfo();
                            pictureInfo.setStrideInfo(outputStrideInfo);
                        }

                        CLog.i(SEC_SINGLE_BOKEH_V1_TAG, "processPicture: output strideInfo %s", picture.getImageInfo().getStrideInfo());

                        Face[] faces = extraBundle.get(ExtraBundle.SINGLE_BOKEH_INFO_PREVIEW_FACES);

                        // Only the first AF region is used; null is passed when none is reported.
                        MeteringRectangle[] afRegions = SemCaptureResult.get(result, CaptureResult.CONTROL_AF_REGIONS);
                        Rect afRegion = (afRegions != null && afRegions.length > 0) ? afRegions[0].getRect() : null;
                        // The active array is chosen per sensor stream type only when sensor crop
                        // is supported. The crop region prefers the vendor key and falls back to
                        // the standard key.
                        Integer sensorStreamType = mCamCapability.getSamsungFeatureSensorCropAvailable()
                                ? SemCaptureResult.get(result, SemCaptureResult.SENSOR_STREAM_TYPE) : null;
                        Rect activeArraySize = mCamCapability.getSensorInfoActiveArraySize(sensorStreamType);
                        Rect scalerCropRegion = Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.SCALER_CROP_REGION))
                                .orElse(SemCaptureResult.get(result, CaptureResult.SCALER_CROP_REGION));
                        CalculationUtils.convertRectActiveArrayBaseToImageBase(afRegion, picture.getImageInfo().getSize(), activeArraySize, scalerCropRegion);
                        // The stored preview size is used when its width is positive; otherwise
                        // the size in the ExtraBundle is used for normalizing face coordinates.
                        Size previewSize = (mPreviewSize != null && mPreviewSize.getWidth() > 0)
                                ? mPreviewSize : extraBundle.get(ExtraBundle.SINGLE_BOKEH_INFO_PREVIEW_SIZE);
                        convertDataImageBaseToNormalizeArrayBase(faces, previewSize);
                        int[][] faceLandmarkX = extraBundle.get(ExtraBundle.SINGLE_BOKEH_DATA_PREVIEW_LANDMARK_X);
                        int[][] faceLandmarkY = extraBundle.get(ExtraBundle.SINGLE_BOKEH_DATA_PREVIEW_LANDMARK_Y);

                        // The native capture call reads the picture at the input strides and
                        // writes the bokeh result into mResultBuffer at the output strides.
                        if (!nativeCall2(NATIVE_COMMAND_PROCESS_BOKEH_FOR_CAPTURE, picture, mResultBuffer,
                                new SingleBokehNodeBase.SingleBokehCaptureParam(inputValidImageSize, new ImageInfo.StrideInfo(inputImageSize),
                                        outputStrideInfo, faces, afRegion, faceLandmarkX, faceLandmarkY, null, 0))) {
                            CLog.e(SEC_SINGLE_BOKEH_V1_TAG, "processPicture fail - process SingleBokeh for capture fail");

                            // On failure the SEF process entry for this node is paired with null.
                            extraBundle.put(ExtraBundle.SEF_CONTROL_PROCESS, new Pair<>(mSefProcessId, null));

                            // When the valid size already equals the output size, the input
                            // picture is returned unchanged.
                            if (Objects.equals(inputValidImageSize, mOutputPictureSize)) {
                                CLog.i(SEC_SINGLE_BOKEH_V1_TAG, "processPicture X");
                                return picture;
                            }

                            mResultBuffer.rewind();

                            // Otherwise the result buffer is copied into a new ImageBuffer labeled
                            // with the output size. Both buffers are rewound so readers start at 0
                            // and mResultBuffer can be reused.
                            mResultImageInfo.copyFrom(picture.getImageInfo());
                            mResultImageInfo.setSize(mOutputPictureSize);

                            ImageBuffer nextPicture = ImageBuffer.allocate(mResultBuffer.capacity(), mResultImageInfo);
                            nextPicture.put(mResultBuffer);
                            nextPicture.rewind();
                            mResultBuffer.rewind();

                            CLog.i(SEC_SINGLE_BOKEH_V1_TAG, "processPicture X");
                            return nextPicture;
                        }

                        // On success the result info is reset to the output size before
                        // sendNextNode forwards the picture and bundle.
                        mResultBuffer.rewind();
                        mResultImageInfo.copyFrom(picture.getImageInfo());
                        mResultImageInfo.setSize(mOutputPictureSize);

                        CLog.i(SEC_SINGLE_BOKEH_V1_TAG, "processPicture X");
                        return sendNextNode(picture, extraBundle);
                    } catch (InvalidOperationException e) {
                        // Any InvalidOperationException in the YUV path reports ERROR_CAPTURE
                        // through the callback and yields null.
                        CLog.e(SEC_SINGLE_BOKEH_V1_TAG, "processPicture X: fail - " + e);
                        mNodeCallback.onError(SingleBokehNodeMeta.ERROR_CAPTURE);
                        return null;
                    }
                case ImageFormat.JPEG:
                    // A JPEG is not processed: its bytes become the SEF origin image in slot 1,
                    // and the buffer is rewound and forwarded.
                    byte[] originJpeg = new byte[picture.capacity()];
                    picture.get(originJpeg);
                    picture.rewind();

                    CLog.i(SEC_SINGLE_BOKEH_V1_TAG, "set SefData - origin image");
                    mSefData.put(1, originJpeg);

                    CLog.i(SEC_SINGLE_BOKEH_V1_TAG, "processPicture X");
                    return sendNextNode(picture, extraBundle);
                default:
                    // Any other format is dropped, and the method returns null.
                    break;
            }
        }
        CLog.i(SEC_SINGLE_BOKEH_V1_TAG, "processPicture X");
        return null;
    }
}
