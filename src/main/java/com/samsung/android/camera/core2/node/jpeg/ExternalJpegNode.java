/*
 * Converts between raw images and JPEG through native commands. ENCODE sends a raw buffer, the
 * compress configuration and capture metadata to native code; DECODE sends JPEG bytes with their
 * size and capacity. A configuration must be set before processPicture, and each encode writes
 * stride, size and format fields into that same object, so it holds the values of the last call.
 * When the single-bokeh crop flag is set in the ExtraBundle, an input is first cut down to the
 * valid image region as packed NV21. Progress and thumbnails come from native code through two
 * listeners registered in onInitialized, with native format codes mapped back to ImageFormat
 * values.
 */
package com.samsung.android.camera.core2.node.jpeg;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.util.Size;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.NativeNode;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;
import com.samsung.android.camera.core2.util.JpegUtils;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Objects;

public class ExternalJpegNode extends JpegNodeBase {

    private static final CLog.Tag EXTERNAL_JPEG_TAG = new CLog.Tag(ExternalJpegNode.class.getSimpleName());

    /**
     * Command id 0 takes the configuration, the raw buffer and the metadata. Its result is
     * returned as the JPEG output.
     */
    private static final NativeNode.Command<DirectBuffer> NATIVE_COMMAND_JPEG_NODE_START_ENCODING = new NativeNode.Command<DirectBuffer>(0, CompressConfiguration.class, DirectBuffer.class, JpegUtils.JpegMetadata.class) {};
    /**
     * Command id 1 takes the JPEG buffer, the picture size and the buffer capacity. Its result is
     * returned tagged as YUV_420_888.
     */
    private static final NativeNode.Command<DirectBuffer> NATIVE_COMMAND_JPEG_NODE_START_DECODING = new NativeNode.Command<DirectBuffer>(1, DirectBuffer.class, Size.class, Integer.class) {};

    // make sure it is equal to the native
    private static final int OUTPUT_TYPE_YUYV = 17;
    private static final int OUTPUT_TYPE_NV21 = 18;
    private static final int OUTPUT_TYPE_RGBA8888 = 7;
    private static final int OUTPUT_TYPE_BGRA8888 = 8;
    private static final int OUTPUT_TYPE_NV12 = 19;
    private static final int OUTPUT_TYPE_YUV420 = 2;

    /**
     * Stored by reference, so the rowStride, heightSlice, rawSize and format written during an
     * encode land in the caller's object.
     */
    private CompressConfiguration mCompressConfiguration;

    private final NodeCallback mNodeCallback;

    public ExternalJpegNode(NodeCallback callback) {
        // Node id 900100 with a native side, required by nativeCall and the listeners.
        super(900100, EXTERNAL_JPEG_TAG, true);
        ConditionChecker.checkNotNull(callback, "callback");
        mNodeCallback = callback;
    }

    @Override
    public ImageBuffer processPicture(ImageBuffer picture, ExtraBundle info) {
        // Kept because picture may be replaced by a cropped copy. The result is wrapped with the
        // image info of the buffer that was actually processed.
        ImageBuffer originPicture = picture;
        synchronized (this) {
            DirectBuffer jpegData = null;
            // picture is dereferenced here before any check, so it must be non-null.
            CLog.i(EXTERNAL_JPEG_TAG, "processPicture E - picture %s, strideInfo %s", picture, picture.getImageInfo().getStrideInfo().toString());
            if (mCompressConfiguration == null) {
                CLog.e(EXTERNAL_JPEG_TAG, "processPicture X: failed because compressConfiguration is null");
                mNodeCallback.onError(CONFIGURATION_FAIL);
                return null;
            }
            try {
                ImageInfo pictureInfo = picture.getImageInfo();
                switch (mCompressConfiguration.compressType) {
                    case ENCODE:
                        // A JPEG input is returned unchanged, with no progress or error callbacks.
                        if (picture.getImageInfo().getFormat() == ImageFormat.JPEG) {
                            CLog.w(EXTERNAL_JPEG_TAG, "processPicture skip - already Jpeg");
                            return picture;
                        }

                        // A missing flag counts as false. info is dereferenced on this path, so it
                        // must be non-null.
                        if (info.get(ExtraBundle.SINGLE_BOKEH_INFO_NEED_CROP_PICTURE) != null &&
                                info.get(ExtraBundle.SINGLE_BOKEH_INFO_NEED_CROP_PICTURE)) {
                            CLog.i(EXTERNAL_JPEG_TAG, "Crop Input Image to Valid Image Region");
                            Rect validImageRegion = SemCaptureResult.get(pictureInfo.getCaptureResult(), SemCaptureResult.SCALER_VALID_IMAGE_REGION);
                            Size croppedSize;
                            // With no usable region, the whole frame is used and croppedSize
                            // equals the picture size. The copy below is then skipped, and the
                            // configuration keeps the picture's own strides.
                            if (ImageUtils.isInvalidRect(validImageRegion)) {
                                CLog.i(EXTERNAL_JPEG_TAG, "processPicture: Valid Image Region is null or invalid. so, it made by input picture size.");
                                validImageRegion = new Rect(0, 0, pictureInfo.getSize().getWidth(), pictureInfo.getSize().getHeight());
                                croppedSize = pictureInfo.getSize();
                                mCompressConfiguration.rowStride = pictureInfo.getStrideInfo().getRowStride();
                                mCompressConfiguration.heightSlice = pictureInfo.getStrideInfo().getHeightSlice();
                            } else {
                                // The cropped buffer is packed, so its row stride and slice height
                                // equal the region width and height.
                                croppedSize = new Size(validImageRegion.width(), validImageRegion.height());
                                mCompressConfiguration.rowStride = validImageRegion.width();
                                mCompressConfiguration.heightSlice = validImageRegion.height();
                            }
                            CLog.i(EXTERNAL_JPEG_TAG, "processPicture: Picture Size=%s, Valid Image Region=%s", pictureInfo.getSize(), validImageRegion);

                            // Copying happens only when the region differs in size from the
                            // picture.
                            if (!Objects.equals(croppedSize, pictureInfo.getSize())) {
                                int sizeAfterCropping = ImageUtils.getNV21BufferSize(croppedSize);
                                ByteBuffer nv21Buffer = picture.rentByteBuffer();
                                ByteBuffer croppedNV21Buffer = ByteBuffer.allocateDirect(sizeAfterCropping);
                                int origLimit = nv21Buffer.limit();
                                // The region rows of the Y plane and then of the VU plane are
                                // copied one by one. The limit is restored and the buffer rewound
                                // before the rented buffer is returned.
                                int srcRowStride = pictureInfo.getStrideInfo().getRowStride();
                                // The VU plane starts after heightSlice rows of the Y plane. For
                                // example, row stride 4032 and slice height 3024 give 4032 * 3024
                                // = 12,192,768.
                                int uvBase = srcRowStride * pictureInfo.getStrideInfo().getHeightSlice();
                                int regionWidth = validImageRegion.width();
                                int regionHeight = validImageRegion.height();
                                for (int row = 0; row < regionHeight; row++) {
                                    // For a region at left 100 and top 50 with stride 4032, Y row
                                    // 0 starts at 50 * 4032 + 100 = 201,700.
                                    int start = (validImageRegion.top + row) * srcRowStride + validImageRegion.left;
                                    // The limit is set before the position so that position(start)
                                    // never lies past the limit. put then copies exactly
                                    // regionWidth bytes and advances both buffers.
                                    nv21Buffer.limit(start + regionWidth);
                                    nv21Buffer.position(start);
                                    croppedNV21Buffer.put(nv21Buffer);
                                }
                                // There are half as many chroma rows as luma rows, since NV21 has
                                // one VU row per two image rows.
                                for (int row = 0; row < regionHeight / 2; row++) {
                                    // Masking left with ~1 starts on an even byte so each V,U pair
                                    // stays whole; for example, left 101 gives 100. With top 50,
                                    // row 0 starts at uvBase + 25 * 4032 + 100.
                                    int start = uvBase + (validImageRegion.top / 2 + row) * srcRowStride + (validImageRegion.left & ~1);
                                    nv21Buffer.limit(start + regionWidth);
                                    nv21Buffer.position(start);
                                    croppedNV21Buffer.put(nv21Buffer);
                                }
                                // The original limit is restored and the position reset to 0
                                // before the buffer is handed back.
                                nv21Buffer.limit(origLimit);
                                nv21Buffer.rewind();
                                picture.returnByteBuffer(nv21Buffer);
                                // The copy keeps the original image info but gets the cropped size
                                // and a packed stride layout.
                                ImageInfo newImageInfo = new ImageInfo(picture.getImageInfo());
                                newImageInfo.setSize(croppedSize);
                                newImageInfo.setStrideInfo(new ImageInfo.StrideInfo(new Size(validImageRegion.width(), validImageRegion.height())));
                                // From here on picture is the cropped copy, so the stored image,
                                // the metadata and the result all use it.
                                picture = ImageBuffer.wrap(croppedNV21Buffer, false, newImageInfo);
                                picture.rewind();
                            }
                        } else {
                            // Without cropping, the configuration carries the input's own stride
                            // and slice height to native code.
                            mCompressConfiguration.rowStride = pictureInfo.getStrideInfo().getRowStride();
                            mCompressConfiguration.heightSlice = pictureInfo.getStrideInfo().getHeightSlice();
                        }

                        if (info.get(ExtraBundle.JPEG_INFO_NEED_KEEP_ORIGIN_IMAGE) != null &&
                                info.get(ExtraBundle.JPEG_INFO_NEED_KEEP_ORIGIN_IMAGE)) {
                            CLog.i(EXTERNAL_JPEG_TAG, "Store original image");
                            // The buffer stored here may be the cropped copy rather than the
                            // caller's input.
                            info.put(ExtraBundle.DATA_EXTRA_IMAGE_BUFFER, picture);
                        }
                        ImageInfo imageInfo = picture.getImageInfo();
                        mCompressConfiguration.rawSize = picture.capacity();
                        // Only YUV_420_888, NV21 and FLEX_RGBA_8888 map to a native type; any
                        // other format sends 0.
                        mCompressConfiguration.format = convertImageFormatToNativeFormat(imageInfo.getFormat());
                        // A missing save data type counts as 0.
                        Integer saveDataType = info.get(ExtraBundle.SEF_INFO_SAVE_DATA_TYPE) == null ? 0 : info.get(ExtraBundle.SEF_INFO_SAVE_DATA_TYPE);

                        String physicalCameraId = SemCaptureResult.get(pictureInfo.getCaptureResult(), SemCaptureResult.CONTROL_RUNNING_PHYSICAL_ID);
                        CLog.i(EXTERNAL_JPEG_TAG, "physicalCameraId : "+physicalCameraId);

                        // Metadata uses the processed buffer's image info. A thumbnail is
                        // requested only when the save data type is 0 and addThumbnail is set, so
                        // a save data type of 1 turns it off.
                        JpegUtils.JpegMetadata metadata = JpegUtils.loadJpegMetadata(
                                imageInfo,
                                mCompressConfiguration.camCapability == null ? null : new JpegUtils.CamCapability(
                                        mCompressConfiguration.camCapability.getControlAeCompensationStep(physicalCameraId),
                                        mCompressConfiguration.camCapability.getLensInfoAvailableApertures(physicalCameraId)),
                                mCompressConfiguration.extJpegMetadata,
                                Objects.equals(saveDataType, 0) && mCompressConfiguration.addThumbnail);

                        jpegData = nativeCall(NATIVE_COMMAND_JPEG_NODE_START_ENCODING, mCompressConfiguration, picture, metadata);
                        break;
                    case DECODE:
                        // Input already in YUV_420_888 or NV21 is returned unchanged.
                        if (picture.getImageInfo().getFormat() == ImageFormat.YUV_420_888 ||
                            picture.getImageInfo().getFormat() == ImageFormat.NV21) {
                            CLog.w(EXTERNAL_JPEG_TAG, "processPicture skip - already yuv");
                            return picture;
                        }
                        // The picture's size and byte capacity are passed alongside the JPEG
                        // buffer.
                        jpegData = nativeCall(NATIVE_COMMAND_JPEG_NODE_START_DECODING, picture, pictureInfo.getSize(), picture.capacity());
                        break;
                    default:
                        // Unlike an empty native result, an unknown type reports ERROR_UNKNOWN.
                        CLog.e(EXTERNAL_JPEG_TAG, "processPicture X: failed due to unknown compress type " + mCompressConfiguration.compressType);
                        mNodeCallback.onError(ERROR_UNKNOWN);
                        return null;

                }
            } catch (InvalidOperationException | NumberFormatException e) {
                // Only InvalidOperationException and NumberFormatException become PROCESSING_FAIL;
                // other exceptions propagate.
                CLog.e(EXTERNAL_JPEG_TAG, "processPicture X: fail " + e);
                mNodeCallback.onError(PROCESSING_FAIL);
                return null;
            }

            if (jpegData != null) {
                // The output takes the processed buffer's image info. Its format is JPEG after
                // ENCODE and YUV_420_888 after DECODE.
                ImageBuffer jpegImageBuffer = ImageBuffer.wrap(jpegData, picture.getImageInfo());
                jpegImageBuffer.getImageInfo().setFormat(mCompressConfiguration.compressType == ENCODE ? ImageFormat.JPEG : ImageFormat.YUV_420_888);
                CLog.i(EXTERNAL_JPEG_TAG, "processPicture X");
                return jpegImageBuffer;
            } else {
                CLog.e(EXTERNAL_JPEG_TAG, "processPicture X: failed encoding or decoding");
                mNodeCallback.onError(PROCESSING_FAIL);
                return null;
            }
        }
    }

    @Override
    public synchronized void setCompressConfiguration(CompressConfiguration compressConfiguration) {
        // A null configuration is rejected. It is kept by reference, so the fields processPicture
        // writes are visible to the caller.
        ConditionChecker.checkNotNull(compressConfiguration, "compressConfiguration");
        mCompressConfiguration = compressConfiguration;
    }

    /**
     * Native event type 1 carries a progress value that is passed straight to onProgress.
     */
    private final NativeNode.NativeCallback<Integer, Void, Void> mJpegEncodingProcessNativeCallback = new NativeNode.NativeCallback<Integer, Void, Void>(1) {
        @Override
        public void onPostEventFromNative(Integer progress, Void v2, Void v3) {
            mNodeCallback.onProgress(progress);
        }
    };

    /**
     * Native event type 2 delivers a thumbnail buffer, its size and a native format code, which is
     * converted before onThumbnail is called.
     */
    private final NativeNode.NativeCallback<DirectBuffer, Size, Integer> mJpegThumbnailNativeCallback = new NativeNode.NativeCallback<DirectBuffer, Size, Integer>(2) {
        @Override
        public void onPostEventFromNative(DirectBuffer thumbnailBuffer, Size size, Integer format) {
            mNodeCallback.onThumbnail(thumbnailBuffer, convertNativeFormatToImageFormat(format), size);
        }
    };

    @Override
    protected synchronized void onInitialized(Map<NativeNode.Command<?>, Object[]> commandConfig) {
        // Both listeners are attached before the base initialization runs.
        setNativeCallback(mJpegEncodingProcessNativeCallback);
        setNativeCallback(mJpegThumbnailNativeCallback);
        super.onInitialized(commandConfig);
    }

    @Override
    protected void onDeinitialized() {
        super.onDeinitialized();
        // Cleared after base deinitialization, so processPicture reports CONFIGURATION_FAIL until
        // a new configuration is set.
        mCompressConfiguration = null;
    }

    /**
     * Maps YUV_420_888 and NV21 to 18 and FLEX_RGBA_8888 to 7; anything else becomes 0.
     */
    private int convertImageFormatToNativeFormat(int imageFormat) {
        switch (imageFormat) {
            case ImageFormat.YUV_420_888:
            case ImageFormat.NV21:
                return OUTPUT_TYPE_NV21;
            case ImageFormat.FLEX_RGBA_8888:
                return OUTPUT_TYPE_RGBA8888; // TODO: Do we need BGRA8888?
            default:
                return 0;
        }
    }

    /**
     * Maps thumbnail formats back: 7 gives FLEX_RGBA_8888, 2 and 18 give YUV_420_888, and any
     * other code gives 0.
     */
    private int convertNativeFormatToImageFormat(int nativeFormat) {
        switch (nativeFormat) {
            case OUTPUT_TYPE_RGBA8888:
                return ImageFormat.FLEX_RGBA_8888;
            case OUTPUT_TYPE_YUV420:
            case OUTPUT_TYPE_NV21:
                return ImageFormat.YUV_420_888;
            default:
                return 0;
        }
    }
}
