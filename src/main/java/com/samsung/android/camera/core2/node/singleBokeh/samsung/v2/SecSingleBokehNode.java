/*
 * Runs a single-image bokeh effect on camera frames by sending numbered commands to a native
 * library and taking its results back through registered callbacks. Preview frames go to the
 * native bokeh command together with the depth buffer that processDepthMap fills. Still pictures
 * enter through processPicture under mPictureLock. YUV pictures go to processYUV, which packs
 * capture-result metadata and face data into a SingleBokehCaptureParam and writes the native
 * output into mResultBuffer; JPEG pictures are only stored as SEF origin data and passed on. Debug
 * info from native callback 11 is held in mDebugInfo until the next capture attaches it to the
 * image and clears it.
 */
package com.samsung.android.camera.core2.node.singleBokeh.samsung.v2;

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
import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.NativeNode;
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

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public class SecSingleBokehNode extends SecSingleBokehNodeBase {
    /**
     * Log tag made of "V2/" and the simple class name, shared by every log call in this class.
     */
    private static final CLog.Tag SEC_SINGLE_BOKEH_V2_TAG = new CLog.Tag("V2/" + SecSingleBokehNode.class.getSimpleName());

    /**
     * Native command 42 with one Integer argument, the relight level; it is protected, so
     * subclasses can send it as well.
     */
    protected static final Command<Void> NATIVE_COMMAND_RELIGHT_LEVEL
            = new Command<Void>(42, Integer.class) {};
    /**
     * Native command 10000 carries, in order, the lite, preview-enable and capture-enable flags;
     * it is sent before native init both in onInitialized and in reconfigure.
     */
    private static final Command<Void> NATIVE_COMMAND_INIT_ENABLE
            = new Command<Void>(10000, Boolean.class, Boolean.class, Boolean.class) {};

    /**
     * Native command 10001 sends the preview face array.
     */
    private static final Command<Void> NATIVE_COMMAND_SET_PREVIEW_HW_FACE_INFO
            = new Command<Void>(10001, Face[].class) {};
    /**
     * Native command 10002 sends the picture face array used for capture.
     */
    private static final Command<Void> NATIVE_COMMAND_SET_PICTURE_HW_FACE_INFO
            = new Command<Void>(10002, Face[].class) {};

    /**
     * Last level passed to setRelightLevel; it holds the int default 0 until that method is
     * called.
     */
    private int mRelightLevel;
    private boolean mIsLite;
    private boolean mEnablePreview;
    private boolean mEnableCapture;

    /**
     * Set to true by the first setRelightLevel call and never reset here; while it is true,
     * processYUV marks relight as supported in the capture bundle.
     */
    private boolean mIsBokehRelightSupport = false;
    /**
     * Written by the debug native callback and read then nulled by processYUV after each native
     * capture attempt, whether it succeeds or fails.
     */
    private byte[] mDebugInfo = null; //TODO: mDebugInfo need to sync with mPictureLock?

    /**
     * Passes node id 1500200 and the V2 tag to the base class, and keeps the three enable flags
     * that onInitialized later forwards to native code.
     */
    public SecSingleBokehNode(SingleBokehInitParam initParam, NodeCallback nodeCallback) {
        super(1500200, SEC_SINGLE_BOKEH_V2_TAG, initParam, nodeCallback);
        mIsLite = initParam.isLite;
        mEnablePreview = initParam.enablePreview;
        mEnableCapture = initParam.enableCapture;
    }

    /**
     * The enable flags are sent before the base initialisation runs; the preview-colour and debug
     * callbacks are registered after it.
     */
    @Override
    protected synchronized void onInitialized(Map<Command<?>, Object[]> slotTagMap) {
        tryNativeCall(NATIVE_COMMAND_INIT_ENABLE, mIsLite, mEnablePreview, mEnableCapture);
        super.onInitialized(slotTagMap);
        setNativeCallback(mSingleBokehPreviewColorNativeCallback);
        setNativeCallback(mSingleBokehDebugNativeCallback);
    }

    /**
     * Replaces the configuration without rebuilding the node; the native library is re-initialised
     * only when the node is already initialised and the lens facing differs from the stored one.
     */
    @Override
    public synchronized void reconfigure(SingleBokehInitParam initParam) {
        CLog.i(SEC_SINGLE_BOKEH_V2_TAG, "reconfigure - %s", initParam);

        // The old depth buffer is released and nulled, so processPreview and processDepthMap skip
        // the depth copy until a new buffer is set.
        if (mDepthBuffer != null) {
            mDepthBuffer.release();
            mDepthBuffer = null;
        }
        mPreviewSize = initParam.previewSize;
        mIsLite = initParam.isLite;
        mEnablePreview = initParam.enablePreview;
        mEnableCapture = initParam.enableCapture;
        mSefProcessId = initParam.sefProcessId;
        mSensorOrientation = initParam.camCapability.getSensorOrientation();
        // A fresh ImageInfo, so no size or metadata from the previous configuration carries into
        // later results.
        mResultImageInfo = new com.samsung.android.camera.core2.util.ImageInfo();

        mSefData.clear();

        // Example: a node initialised for the back lens and reconfigured for the front lens
        // resends the enable flags, then runs init with the new preview size; a false return from
        // init throws InvalidOperationException.
        if (isInitialized()
                && !Objects.equals(mLensFacing, initParam.camCapability.getLensFacing())) {
            // check lens facing
            nativeCall(NATIVE_COMMAND_INIT_ENABLE, mIsLite, mEnablePreview, mEnableCapture);
            if (!nativeCall(NATIVE_COMMAND_INIT, mPreviewSize, initParam.camCapability.getLensFacing())) {
                throw new InvalidOperationException("onInitialized fail - init lib fail");
            }
        }

        // Updated only after the comparison above, so that check sees the previous lens facing.
        mLensFacing = initParam.camCapability.getLensFacing();
    }

    @Override
    public int getRelightLevel() {
        return mRelightLevel;
    }

    @Override
    public void setRelightLevel(int level) {
        CLog.i(SEC_SINGLE_BOKEH_V2_TAG, "setRelightLevel " + level);
        // Any call, even with level 0, marks relight as supported for all later captures.
        mIsBokehRelightSupport = true;
        mRelightLevel = level;
        tryNativeCall(NATIVE_COMMAND_RELIGHT_LEVEL, level);
    }

    /**
     * Native callback id 10 forwards the preview colour bytes and their image format unchanged to
     * the node callback.
     */
    protected final NativeNode.NativeCallback<byte[], Integer, Void> mSingleBokehPreviewColorNativeCallback =
            new NativeCallback<byte[], Integer, Void>(10) {
                @Override
                public void onPostEventFromNative(byte[] data, Integer imgFmt, Void value2) {
                    mNodeCallback.onPreviewColor(data, imgFmt);
                }
            };

    /**
     * Native callback id 11 keeps the latest debug info, or clears it when native code sends null.
     */
    protected final NativeNode.NativeCallback<byte[], Integer, Void> mSingleBokehDebugNativeCallback =
            new NativeCallback<byte[], Integer, Void>(11) {
                @Override
                public void onPostEventFromNative(byte[] debugInfo, Integer value1, Void value2) {
                    if (debugInfo != null) {
                        CLog.i(SEC_SINGLE_BOKEH_V2_TAG, "mNativeDebugInfoCallback: debugInfo size=" + debugInfo.length);
                        mDebugInfo = debugInfo;
                    } else {
                        CLog.i(SEC_SINGLE_BOKEH_V2_TAG, "mNativeDebugInfoCallback: debugInfo is null.");
                        mDebugInfo = null;
                    }
                }
            };

    @Override
    public void setPreviewHwFaceInfo(Face[] faces, Rect activeArraySize, Rect cropRegion) {
        if (faces == null) {
            CLog.w(SEC_SINGLE_BOKEH_V2_TAG, "setPreviewHWFaceInfo: faces is null");
            return;
        }
        Rect[] faceRect= new Rect[faces.length];
        for (int i = 0; i < faceRect.length; i++) {
            faceRect[i] = faces[i].getBounds();
            CalculationUtils.convertRectActiveArrayBaseToImageBase(
                    faceRect[i], mPreviewSize, activeArraySize, cropRegion);
        }
        tryNativeCall(NATIVE_COMMAND_SET_PREVIEW_HW_FACE_INFO, (Object[]) faces);
    }

    /**
     * Like the preview variant but scales to pictureSize and also reads each face score;
     * processYUV calls it with the valid image size and the faces from the capture result.
     */
    public void setPictureHwFaceInfo(Size pictureSize, Face[] faces, Rect activeArraySize, Rect cropRegion) {
        CLog.i(SEC_SINGLE_BOKEH_V2_TAG, "setPictureHwFaceInfo");
        if (faces == null) {
            CLog.w(SEC_SINGLE_BOKEH_V2_TAG, "setPictureHWFaceInfo: faces is null");
            return;
        }
        Rect[] faceRect= new Rect[faces.length];
        int[] faceScore = new int[faces.length];
        CLog.i(SEC_SINGLE_BOKEH_V2_TAG, "setPictureHwFaceInfo: face num=" + faces.length);
        for (int i = 0; i < faces.length; i++) {
            faceScore[i] = faces[i].getScore();
            faceRect[i] = faces[i].getBounds();
            CalculationUtils.convertRectActiveArrayBaseToImageBase(
                    faceRect[i], pictureSize, activeArraySize, cropRegion);
        }
        tryNativeCall(NATIVE_COMMAND_SET_PICTURE_HW_FACE_INFO, (Object[]) faces);
    }

    /**
     * Prepares sizes, strides and metadata for one YUV capture, runs the native capture command
     * into mResultBuffer and chooses the buffer to return. Any InvalidOperationException raised
     * while doing so becomes an ERROR_CAPTURE callback and a null return.
     */
    private ImageBuffer processYUV(ImageBuffer picture, ExtraBundle extraBundle) {
        try {
            ImageInfo imageInfo = picture.getImageInfo();
            TotalCaptureResult captureResult = imageInfo.getCaptureResult();
            Rect validImageRegion;
            Size validImageSize;
            Size inputStrideSize;

            Rect inputValidImageRegion = SemCaptureResult.get(captureResult, SemCaptureResult.SCALER_VALID_IMAGE_REGION);
            int dynamicShotMode = PublicMetadata.getDsMode(SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_DYNAMIC_SHOT_HINT));

            // The whole buffer is used when the valid-image region is missing or invalid, or in
            // super-night mode. Example: a 4000x3000 picture with stride 4032x3008 gives region
            // (0,0,4000,3000) and input stride 4032x3008.
            if (ImageUtils.isInvalidRect(inputValidImageRegion) || PublicMetadata.isSuperNightDsMode(dynamicShotMode)) {
                CLog.i(SEC_SINGLE_BOKEH_V2_TAG,
                        "processPicture: Valid Image Region is null or invalid. so, it made by input picture size.");
                validImageRegion = new Rect(0, 0, imageInfo.getSize().getWidth(), imageInfo.getSize().getHeight());
                validImageSize = imageInfo.getSize();
                inputStrideSize = new Size(
                        imageInfo.getStrideInfo().getRowStride(),
                        imageInfo.getStrideInfo().getHeightSlice());
            } else {
                validImageRegion = inputValidImageRegion;
                validImageSize = new Size(validImageRegion.width(), validImageRegion.height());

                // a cropped picture is described by the valid region itself, otherwise by the buffer stride
                if (imageInfo.getSize().getWidth() != validImageRegion.width()
                        || imageInfo.getSize().getHeight() != validImageRegion.height()) {
                    // Example: a 4000x3000 picture whose valid region is 3000x3000 gets an input
                    // stride of 3000x3000.
                    inputStrideSize = validImageSize;
                } else {
                    inputStrideSize = new Size(
                            imageInfo.getStrideInfo().getRowStride(),
                            imageInfo.getStrideInfo().getHeightSlice());
                }
            }

            CLog.i(SEC_SINGLE_BOKEH_V2_TAG, "processPicture: Picture Size %s, Valid Image Region %s, input strideInfo %s",
                    imageInfo.getSize(),
                    validImageRegion,
                    inputStrideSize);

            // Crop-needed is set to false in the bundle before native processing starts.
            extraBundle.put(ExtraBundle.SINGLE_BOKEH_INFO_NEED_CROP_PICTURE, false);

            ImageInfo.StrideInfo outputStrideInfo = imageInfo.getStrideInfo();
            // The output stride grows on each axis to fit the output size. Example: output
            // 4032x3024 against stride 4000x3008 gives an output stride of 4032x3024.
            if ((mOutputPictureSize.getWidth() > imageInfo.getStrideInfo().getRowStride())
                    || (mOutputPictureSize.getHeight() > imageInfo.getStrideInfo().getHeightSlice())) {
                outputStrideInfo = new ImageInfo.StrideInfo(new Size(
                        Math.max(mOutputPictureSize.getWidth(), imageInfo.getStrideInfo().getRowStride()),
                        Math.max(mOutputPictureSize.getHeight(), imageInfo.getStrideInfo().getHeightSlice())));
            }

            // The result buffer is reallocated only when the required NV21 size changes; the old
            // one is released first. The rewind makes each capture start writing at position 0.
            int resultBufferSize = ImageUtils.getNV21BufferSize(mOutputPictureSize, outputStrideInfo);
            if ((mResultBuffer == null) || (mResultBuffer.capacity() != resultBufferSize)) {
                CLog.i(SEC_SINGLE_BOKEH_V2_TAG, "processPicture: allocate resultBuffer - " + resultBufferSize);
                Optional.ofNullable(mResultBuffer).ifPresent(buffer -> buffer.release());
                mResultBuffer = DirectBuffer.allocate(resultBufferSize);
            }
            mResultBuffer.rewind();

            // A grown stride is written back into the picture's ImageInfo, so later readers see
            // the output layout.
            if (!(Objects.equals(outputStrideInfo, imageInfo.getStrideInfo()))) {
                imageInfo.setStrideInfo(outputStrideInfo);
            }
            CLog.i(SEC_SINGLE_BOKEH_V2_TAG, "processPicture: output strideInfo %s", imageInfo.getStrideInfo());

            Face[] previewFaces = extraBundle.get(ExtraBundle.SINGLE_BOKEH_INFO_PREVIEW_FACES);

            MeteringRectangle[] afRegions = SemCaptureResult.get(
                    captureResult, CaptureResult.CONTROL_AF_REGIONS);

            Rect afRegion = null;
            // Only the first AF region is used; afRegion stays null when no regions are reported.
            if (afRegions != null && afRegions.length > 0) {
                afRegion = afRegions[0].getRect();
            }

            Rect activeArraySize = null;
            Rect cropRegion = null;
            Integer streamType = null;

            // The stream type is read only when sensor crop is available; otherwise null is passed
            // to the active-array lookup.
            if (mCamCapability.getSamsungFeatureSensorCropAvailable()) {
                streamType = SemCaptureResult.get(captureResult, SemCaptureResult.SENSOR_STREAM_TYPE);
            }

            activeArraySize = mCamCapability.getSensorInfoActiveArraySize(streamType);

            // The vendor crop region is preferred, and the standard Camera2 crop region is used
            // when it is absent.
            cropRegion = Optional.ofNullable(
                    SemCaptureResult.get(captureResult, SemCaptureResult.SCALER_CROP_REGION))
                    .orElse(SemCaptureResult.get(captureResult, CaptureResult.SCALER_CROP_REGION));

            CalculationUtils.convertRectActiveArrayBaseToImageBase(
                    afRegion, imageInfo.getSize(), activeArraySize, cropRegion);
            // Preview faces are normalised against mPreviewSize, or against the preview size
            // stored in the bundle when mPreviewSize is null or has zero width.
            convertDataImageBaseToNormalizeArrayBase(previewFaces,
                    (mPreviewSize != null && mPreviewSize.getWidth() > 0) ? mPreviewSize
                            : extraBundle.get(ExtraBundle.SINGLE_BOKEH_INFO_PREVIEW_SIZE));

            setPictureHwFaceInfo(validImageSize,
                    SemCaptureResult.get(captureResult, CaptureResult.STATISTICS_FACES),
                    activeArraySize, cropRegion);

            if (mIsBokehRelightSupport) {
                extraBundle.put(ExtraBundle.SINGLE_BOKEH_INFO_RELIGHT_SUPPORTED, true);
            }

            // Each missing metadata value defaults to 0.
            int brightness = Optional.ofNullable(SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_BRIGHTNESS_VALUE)).orElse(0);
            int aeCompensation = Optional.ofNullable(SemCaptureResult.get(captureResult, CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION)).orElse(0);
            // Catch light is the first element of the WDR sensitivity array, and 0 when the array
            // is missing.
            int catchLight =  Optional.ofNullable(SemCaptureResult.get(captureResult, SemCaptureResult.SENSOR_WDR_SENSITIVITY)).orElse(new int[]{0,0})[0];
            // Nanoseconds become milliseconds: 33,333,333 ns gives 33.
            int sensorExposureTime = (int) (Optional.ofNullable(SemCaptureResult.get(captureResult, CaptureResult.SENSOR_EXPOSURE_TIME)).orElse(0L) / 1000000L);
            int gyroState = Optional.ofNullable(SemCaptureResult.get(captureResult, SemCaptureResult.SENSOR_GYRO_STATE)).orElse(0);
            // The Camera2 focus distance, in diopters, is scaled by 1000 and truncated: 0.5 gives
            // 500.
            int lensFocusDistance = (int) (Optional.ofNullable(SemCaptureResult.get(captureResult, CaptureResult.LENS_FOCUS_DISTANCE)).orElse(0F) * 1000.0F);
            int[][] landmarksX = extraBundle.get(ExtraBundle.SINGLE_BOKEH_DATA_PREVIEW_LANDMARK_X);
            int[][] landmarksY = extraBundle.get(ExtraBundle.SINGLE_BOKEH_DATA_PREVIEW_LANDMARK_Y);
            byte[] previewColors = extraBundle.get(ExtraBundle.SINGLE_BOKEH_DATA_PREVIEW_COLOR);
            int previewColorsFormat = Optional.ofNullable(extraBundle.get(ExtraBundle.SINGLE_BOKEH_DATA_PREVIEW_COLOR_FORMAT)).orElse(0);

            SingleBokehCaptureParam captureParam
                    = new SingleBokehCaptureParam(validImageSize,
                    new ImageInfo.StrideInfo(inputStrideSize),
                    outputStrideInfo,
                    previewFaces, afRegion, landmarksX, landmarksY, previewColors, previewColorsFormat,
                    brightness,
                    aeCompensation,
                    catchLight,
                    sensorExposureTime,
                    gyroState,
                    lensFocusDistance,
                    dynamicShotMode);

            // On success, debug info is attached and cleared, and the method falls through to
            // forward the picture.
            if (nativeCall2(NATIVE_COMMAND_PROCESS_BOKEH_FOR_CAPTURE, picture, mResultBuffer, captureParam)) {
                imageInfo.setExtraDebugInfoApp4(mDebugInfo);
                mDebugInfo = null;
            } else {
                CLog.e(SEC_SINGLE_BOKEH_V2_TAG, "processPicture fail - process SingleBokeh for capture fail");
                // On failure, the SEF control entry is set to this process id with a null value.
                extraBundle.put(ExtraBundle.SEF_CONTROL_PROCESS, new Pair<>(mSefProcessId, null));
                imageInfo.setExtraDebugInfoApp4(mDebugInfo); //TODO: Need check when process is failed
                mDebugInfo = null;

                // If the valid size already equals the output size, the input picture is returned
                // untouched. Otherwise a new buffer sized to mResultBuffer is filled from it,
                // labelled with the output size, and returned.
                if (Objects.equals(validImageSize, this.mOutputPictureSize)) {
                    CLog.i(SEC_SINGLE_BOKEH_V2_TAG, "processPicture X");
                    return picture;
                } else {
                    ImageBuffer outputBuffer;
                    mResultBuffer.rewind();

                    mResultImageInfo.copyFrom(imageInfo);
                    mResultImageInfo.setSize(mOutputPictureSize);
                    outputBuffer = ImageBuffer.allocate(mResultBuffer.capacity(), mResultImageInfo);
                    outputBuffer.put(mResultBuffer);
                    outputBuffer.rewind();

                    // mResultBuffer is rewound again after the copy, so the next capture starts at
                    // position 0.
                    mResultBuffer.rewind();

                    CLog.i(SEC_SINGLE_BOKEH_V2_TAG, "processPicture X");
                    return outputBuffer;
                }
            }

            // On success, the result info copies the picture's info with the output size, and the
            // picture is handed to the next node.
            mResultBuffer.rewind();
            mResultImageInfo.copyFrom(imageInfo);
            mResultImageInfo.setSize(mOutputPictureSize);
            CLog.i(SEC_SINGLE_BOKEH_V2_TAG, "processPicture X");
            return sendNextNode(picture, extraBundle);
        } catch (InvalidOperationException e) {
            CLog.e(SEC_SINGLE_BOKEH_V2_TAG, "processPicture X: fail - " + e);
            mNodeCallback.onError(SingleBokehNodeMeta.ERROR_CAPTURE);
            return null;
        }
    }

    @Override
    public ImageBuffer processPicture(ImageBuffer picture, ExtraBundle extraBundle) {
        CLog.i(SEC_SINGLE_BOKEH_V2_TAG, "processPicture E - picture %s", picture);
        synchronized (mPictureLock) {
            // When the bundle carries an extra image buffer, the incoming picture's bytes are
            // saved as SEF entry 1, origin keeping is turned off, and the extra buffer is
            // processed instead. Each read is followed by a rewind, so the buffer can be read
            // again from position 0.
            if (extraBundle.get(ExtraBundle.DATA_EXTRA_IMAGE_BUFFER) != null) {
                byte[] imageData = new byte[picture.capacity()];
                picture.get(imageData);
                picture.rewind();
                CLog.i(SEC_SINGLE_BOKEH_V2_TAG, "set SefData - origin image");
                mSefData.put(1, imageData);
                extraBundle.put(ExtraBundle.JPEG_INFO_NEED_KEEP_ORIGIN_IMAGE, false);
                picture = extraBundle.get(ExtraBundle.DATA_EXTRA_IMAGE_BUFFER);
                picture.rewind();
            }

            int format = picture.getImageInfo().getFormat();
            // YUV goes to bokeh processing, JPEG is stored as SEF entry 1 and forwarded unchanged,
            // and any other format returns null.
            if (format == ImageFormat.YUV_420_888) {
                return processYUV(picture, extraBundle);
            } else if (format != ImageFormat.JPEG) {
                CLog.i(SEC_SINGLE_BOKEH_V2_TAG, "processPicture X");
                return null;
            } else {
                byte[] imageData = new byte[picture.capacity()];
                picture.get(imageData);
                picture.rewind();
                CLog.i(SEC_SINGLE_BOKEH_V2_TAG, "set SefData - origin image");
                mSefData.put(1, imageData);
                CLog.i(SEC_SINGLE_BOKEH_V2_TAG, "processPicture X");
                return sendNextNode(picture, extraBundle);
            }
        }
    }

    @Override
    public synchronized ImageBuffer processDepthMap(ImageBuffer depth, ExtraBundle extraBundle) {
        try {
            if (mDepthBuffer != null) {
                mDepthBuffer.rewind();
                depth.get(mDepthBuffer);
            }
            return depth;
        } catch (Exception e) {
            CLog.e(SEC_SINGLE_BOKEH_V2_TAG, "processDepthMap fail - " + e);
            return null;
        }
    }

    @Override
    public synchronized Image processPreview(Image preview, ExtraBundle extraBundle) {
        try {
            nativeCall(NATIVE_COMMAND_PROCESS_BOKEH, NativeUtils.getNativeContext(preview), mDepthBuffer,
                    new ImageInfo.StrideInfo(preview));
            if (mDepthBuffer != null) {
                mDepthBuffer.rewind();
            }

            return preview;
        } catch (InvalidOperationException e) {
            CLog.e(SEC_SINGLE_BOKEH_V2_TAG, "processPreview fail - " + e);
            return null;
        }
    }
}
