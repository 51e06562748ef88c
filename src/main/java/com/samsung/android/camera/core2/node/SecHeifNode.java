/*
 * Encodes a YUV or RGBA picture into HEIF. processPicture can first keep a copy of the original in
 * the ExtraBundle. makeHeif then scales a thumbnail, hands it to the NodeCallback, asks the native
 * side for EXIF bytes and runs SemHeifConverter over the picture. The native EXIF callback,
 * registered in onInitialized, writes mExifBuffer, and makeHeif reads it right after its native
 * call. A missing size or a failed encode calls onError and returns the input unchanged;
 * unsupported formats are also returned unchanged, but without onError.
 */
package com.samsung.android.camera.core2.node;

import android.graphics.ImageFormat;
import android.hardware.camera2.CaptureResult;
import android.util.Size;
import android.util.TimingLogger;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;
import com.samsung.android.camera.core2.util.JpegUtils;
import com.samsung.android.media.heif.SemHeifConfig;
import com.samsung.android.media.heif.SemHeifConverter;
import com.samsung.android.media.heif.SemInputImage;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Optional;

/**
 * Class that support HEIF Encoding
 */
public class SecHeifNode extends Node {
    private static final CLog.Tag SEC_HEIF_TAG = new CLog.Tag(SecHeifNode.class.getSimpleName());
    private static final int ERROR_UNKNOWN = 0;

    private static final int DEFAULT_JPEG_THUMBNAIL_WIDTH = 512;
    /**
     * Largest allowed gap between the picture's and the reported thumbnail's width/height ratios
     * before the thumbnail size is recomputed from the picture.
     */
    private static final float THUMBNAIL_RATIO_TOLERANCE = 0.1f;

    /**
     * Native command 1, issued with the picture's JpegMetadata; its EXIF result arrives through
     * mHeifExifDataNativeCallback rather than as a return value.
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_MAKE_EXIF = new NativeNode.Command<Void>
            (1, JpegUtils.JpegMetadata.class) {
    };

    public SecHeifNode(CamCapability camCapability, NodeCallback callback) {
        super(300, SEC_HEIF_TAG, true);
        ConditionChecker.checkNotNull(callback, "callback");
        mNodeCallback = callback;
        mCamCapability = camCapability;
    }

    /**
     * Replaces the fallback capability, which makeHeif uses when the ExtraBundle carries no
     * INFO_CAMCAPABILITY.
     */
    public void reconfigure(CamCapability camCapability) {
        mCamCapability = camCapability;
    }

    private CamCapability mCamCapability;
    /**
     * Callback for this node
     */
    public interface NodeCallback {
        /**
         * Receives the scaled thumbnail before encoding; the format is FLEX_RGBA_8888 for RGBA
         * pictures and YUV_420_888 for the packed NV21 thumbnail of the other formats.
         */
        void onThumbnail(DirectBuffer thumbnail, int imageFormat, Size thumbnailSize);

        /**
         * Called with ERROR_UNKNOWN when the image size is missing, or with the converter's
         * non-positive return value when encoding fails.
         */
        void onError(int errorCode);

        void onProgress(int percentage);
    }

    private final NodeCallback mNodeCallback;
    /**
     * EXIF bytes from the native side; each callback replaces them, and they are null when the
     * native side reports none.
     */
    private byte[] mExifBuffer;
    /**
     * Reusable direct copy of the last input picture, kept only while the ExtraBundle asks to keep
     * the origin image.
     */
    private ByteBuffer mOriginBuffer;
    /**
     * When false, makeHeif neither calls onThumbnail nor embeds a thumbnail in the HEIF, because
     * both depend on the same check.
     */
    private boolean mEnableThumbnailCallback = true;

    public synchronized void enableThumbnailCallback(boolean enable) {
        mEnableThumbnailCallback = enable;
    }

    /**
     * Native callback with id 1 that stores the EXIF bytes; makeHeif depends on it being
     * registered, which onInitialized does.
     */
    private final NativeNode.NativeCallback mHeifExifDataNativeCallback = new NativeNode.NativeCallback<byte[], Void, Void>(1) {
        @Override
        public void onPostEventFromNative(byte[] exifBuffer, Void arg2, Void arg3) {
            if (exifBuffer != null) {
                CLog.i(SEC_HEIF_TAG, "HeifExifDataNativeCallback: ExifBuffer size = " + exifBuffer.length);
                mExifBuffer = exifBuffer;
            } else {
                CLog.i(SEC_HEIF_TAG, "HeifExifDataNativeCallback: ExifBuffer is null.");
                mExifBuffer = null;
            }
        }
    };

    @Override
    public synchronized ImageBuffer processPicture(ImageBuffer originBuffer, ExtraBundle extraBundle) {
        CLog.i(SEC_HEIF_TAG, "processPicture E");
        // Runs before the format check, so the origin copy is stored for every format, including
        // unsupported ones.
        storeOriginalImage(originBuffer, extraBundle);
        int pictureFormat = originBuffer.getImageInfo().getFormat();
        if (pictureFormat == ImageFormat.NV21 ||
                pictureFormat == ImageFormat.YUV_420_888 ||
                pictureFormat == ImageFormat.FLEX_RGBA_8888) {
            if (originBuffer.getImageInfo().getSize() == null) { // check image size
                CLog.e(SEC_HEIF_TAG, "processPicture X: failed because imageSize is null");
                mNodeCallback.onError(ERROR_UNKNOWN);
                return originBuffer;
            }
            ImageBuffer heifBuffer = makeHeif(originBuffer, extraBundle);
            // makeHeif returns null after reporting an encode error; the input is passed on
            // instead, so the pipeline still receives a picture.
            if (heifBuffer == null) {
                heifBuffer = originBuffer;
            }
            CLog.i(SEC_HEIF_TAG, "processPicture X");
            return heifBuffer;
        }
        CLog.e(SEC_HEIF_TAG, "processPicture X: failed due to unsupported pictureFormat" + pictureFormat);
        return originBuffer;
    }

    /**
     * When the bundle's keep-origin flag is true, copies the picture into mOriginBuffer and
     * publishes a wrap of it as DATA_EXTRA_IMAGE_BUFFER; a null or false flag drops the stored
     * buffer. The buffer is reallocated only when the capacity changes, so the bundle entry shares
     * storage that the next stored picture overwrites.
     */
    private void storeOriginalImage(ImageBuffer originData, ExtraBundle extraBundle) {
        if (extraBundle.get(ExtraBundle.JPEG_INFO_NEED_KEEP_ORIGIN_IMAGE) != null
                && extraBundle.get(ExtraBundle.JPEG_INFO_NEED_KEEP_ORIGIN_IMAGE)) {
            if (mOriginBuffer == null
                    || mOriginBuffer.capacity() != originData.capacity()) {
                CLog.i(SEC_HEIF_TAG, "alloc original image for store");
                mOriginBuffer = ByteBuffer.allocateDirect(originData.capacity());
            }
            // The rewinds around the copy leave the source readable from the start for makeHeif
            // and leave the stored copy readable from position 0.
            mOriginBuffer.rewind();
            originData.get(mOriginBuffer);
            originData.rewind();
            mOriginBuffer.rewind();
            CLog.i(SEC_HEIF_TAG, "picture.getImageInfo() : " + originData.getImageInfo());
            extraBundle.put(ExtraBundle.DATA_EXTRA_IMAGE_BUFFER,
                    ImageBuffer.wrap(mOriginBuffer, false, originData.getImageInfo()));
        } else {
            mOriginBuffer = null;
        }
    }

    @Override
    protected synchronized void onInitialized(Map<NativeNode.Command<?>, Object[]> initParams) {
        super.onInitialized(initParams);
        // Registered here so that the EXIF results of NATIVE_COMMAND_MAKE_EXIF reach mExifBuffer.
        setNativeCallback(mHeifExifDataNativeCallback);
    }

    @Override
    public void deinitialize() {
        super.deinitialize();
        if (mExifBuffer != null) {
            mExifBuffer = null;
        }
        synchronized (this) {
            if (mOriginBuffer != null) {
                mOriginBuffer = null;
            }
        }
    }

    private ImageBuffer makeHeif(ImageBuffer inputBuffer, ExtraBundle extraBundle) {
        TimingLogger timingLogger = new TimingLogger("SecHeifNodeTiming", "process heif");
        ImageInfo imageInfo = inputBuffer.getImageInfo();
        // A missing JPEG_ORIENTATION falls back to 0 degrees; the same rotation is later set on
        // both the picture and the thumbnail.
        int rotation = Optional.ofNullable(SemCaptureResult.get(imageInfo.getCaptureResult(), CaptureResult.JPEG_ORIENTATION))
                .orElse(0);
        Size imageSize = imageInfo.getSize();
        ImageInfo.StrideInfo strideInfo = imageInfo.getStrideInfo();
        // The per-request capability from the bundle wins over the one given to the constructor or
        // to reconfigure.
        CamCapability camCapability = Optional.ofNullable(extraBundle.get(ExtraBundle.INFO_CAMCAPABILITY)).orElse(mCamCapability);

        int thumbnailColorFormat;

        Size thumbnailSize;
        int pictureFormat = imageInfo.getFormat();
        thumbnailSize = imageInfo.getCaptureResult().get(CaptureResult.JPEG_THUMBNAIL_SIZE);
        // Example: a 4000x3000 picture with a 320x240 thumbnail has equal ratios, but the width is
        // below 512, so the size is recomputed; a 512x384 thumbnail would be kept.
        if (thumbnailSize != null && ((Math.abs((float) imageSize.getWidth() / (float) imageSize.getHeight()
                         - (float) thumbnailSize.getWidth() / (float) thumbnailSize.getHeight()) > THUMBNAIL_RATIO_TOLERANCE)
                || (thumbnailSize.getWidth() < DEFAULT_JPEG_THUMBNAIL_WIDTH))) {
            // Thumbnail ratio differs from the picture or is too small; derive an even-sized thumbnail from the picture.
            CLog.i(SEC_HEIF_TAG, "processPicture - Original picture ratio is different with thumbnail ratio or too small");
            int thumbnailWidth;
            int thumbnailHeight;
            // The long side becomes 512 and the short side scales by integer division, rounded
            // down to even. For example, 4000x1852 gives 512*1852/4000 = 237, trimmed to 236, so
            // 512x236; a 3000x4000 portrait gives 384x512.
            if (imageSize.getWidth() >= imageSize.getHeight()) {
                thumbnailWidth = DEFAULT_JPEG_THUMBNAIL_WIDTH;
                thumbnailHeight = (DEFAULT_JPEG_THUMBNAIL_WIDTH * imageSize.getHeight()) / imageSize.getWidth();
                if ((thumbnailHeight % 2) != 0) {
                    thumbnailHeight -= 1;
                }
            } else {
                thumbnailHeight = DEFAULT_JPEG_THUMBNAIL_WIDTH;
                thumbnailWidth = (DEFAULT_JPEG_THUMBNAIL_WIDTH * imageSize.getWidth()) / imageSize.getHeight();
                if ((thumbnailWidth % 2) != 0) {
                    thumbnailWidth -= 1;
                }
            }
            thumbnailSize = new Size(thumbnailWidth, thumbnailHeight);
            CLog.i(SEC_HEIF_TAG, "processPicture - Thumbnail size is changed to " + thumbnailSize);
        }
        CLog.i(SEC_HEIF_TAG, "processPicture - imageSize %s, %s, format 0x%X, thumbnailSize %s, orientation %d",
                imageSize, strideInfo, pictureFormat, thumbnailSize, rotation);

        // The rented buffer is returned on both exit paths below; it also receives the encoded
        // HEIF from the converter.
        ByteBuffer imageBuffer = inputBuffer.rentByteBuffer();
        timingLogger.addSplit("get picture buffer");
        ByteBuffer thumbnailBuffer;

        int thumbColorFormat;
        if (pictureFormat == ImageFormat.FLEX_RGBA_8888) {
            thumbnailColorFormat = 5;
            if (thumbnailSize != null) {
                // getBufferSize with the picture's RGBA format and no stride info sizes the packed
                // thumbnail.
                thumbnailBuffer = ByteBuffer.allocateDirect(ImageUtils.getBufferSize(thumbnailSize, pictureFormat, null));
                timingLogger.addSplit("allocate thumbnailBuffer");
                boolean ret = ImageUtils.quramResizeRGBA(imageBuffer, thumbnailBuffer,
                        imageSize.getWidth(), imageSize.getHeight(),
                        thumbnailSize.getWidth(), thumbnailSize.getHeight(), false);
                timingLogger.addSplit("quramResizeRGBA for thumbnail");
                // A failed resize or a disabled callback drops the thumbnail, so the HEIF is then
                // encoded without one.
                if (ret && mEnableThumbnailCallback) {
                    DirectBuffer thumbnail = DirectBuffer.wrap(thumbnailBuffer, false);
                    thumbnail.rewind();
                    mNodeCallback.onThumbnail(thumbnail, pictureFormat, thumbnailSize);
                } else {
                    thumbnailBuffer.clear();
                    thumbnailBuffer = null;
                }
            } else {
                thumbnailBuffer = null;
            }
            thumbColorFormat = 5;
        } else {
            thumbnailColorFormat = 2;
            if (thumbnailSize != null) {
                // The thumbnail is packed NV21 with no row padding, while the source is read using
                // its row stride and slice height.
                thumbnailBuffer = ByteBuffer.allocateDirect(ImageUtils.getNV21BufferSize(thumbnailSize));
                timingLogger.addSplit("allocate thumbnailBuffer");
                boolean ret = ImageUtils.quramResizeNV21ToPackedNV21(DirectBuffer.wrap(imageBuffer, false), DirectBuffer.wrap(thumbnailBuffer, false),
                        imageSize.getWidth(), imageSize.getHeight(), strideInfo.getRowStride(),
                        strideInfo.getHeightSlice(), thumbnailSize.getWidth(), thumbnailSize.getHeight());
                timingLogger.addSplit("quramResizeNV21 for thumbnail");
                if (ret && mEnableThumbnailCallback) {
                    DirectBuffer thumbnail = DirectBuffer.wrap(thumbnailBuffer, false);
                    thumbnail.rewind();
                    mNodeCallback.onThumbnail(thumbnail, ImageFormat.YUV_420_888, thumbnailSize);
                } else {
                    thumbnailBuffer.clear();
                    thumbnailBuffer = null;
                }
            } else {
                thumbnailBuffer = null;
            }
            thumbColorFormat = 2;
        }
        timingLogger.addSplit("send thumbnail to app");

        // thumbnailColorFormat and thumbColorFormat always hold the same value, 5 for RGBA and 2
        // otherwise; the converter factory receives it too.
        SemInputImage image = new SemInputImage(imageBuffer, imageSize.getWidth(), imageSize.getHeight(), thumbnailColorFormat);
        // Stride and slice height describe the padded layout of the source buffer; the thumbnail
        // gets neither, since it was written packed.
        image.setStride(strideInfo.getRowStride());
        image.setSliceHeight(strideInfo.getHeightSlice());
        image.setRotationDegree(rotation);
        SemHeifConfig config = new SemHeifConfig(image);
        if (thumbnailBuffer != null) {
            CLog.i(SEC_HEIF_TAG, "processPicture - add thumbnail");
            SemInputImage thumbImage =
                    new SemInputImage(thumbnailBuffer, thumbnailSize.getWidth(), thumbnailSize.getHeight(), thumbColorFormat);
            thumbImage.setRotationDegree(rotation);
            config.setThumbnailImage(thumbImage);
        }
        timingLogger.addSplit("make HeifImage.Builder and set thumbnail");

        // Builds the EXIF metadata from the capture result plus the AE compensation step and the
        // available apertures.
        JpegUtils.JpegMetadata jpegMeta = JpegUtils.loadJpegMetadata(imageInfo,
                new JpegUtils.CamCapability(camCapability.getControlAeCompensationStep(),
                        camCapability.getLensInfoAvailableApertures()), null, false);

        nativeCall(NATIVE_COMMAND_MAKE_EXIF, jpegMeta);

        // A null or empty EXIF buffer leaves the HEIF without EXIF data.
        if ((mExifBuffer != null) && (mExifBuffer.length > 0)) {
            CLog.i(SEC_HEIF_TAG, "processPicture - add exif");
            config.setExifData(mExifBuffer, 0, mExifBuffer.length);
        }
        timingLogger.addSplit("make & set Exif data");

        // A converter is created, initialized and deinitialized for each picture, with 100 as the
        // second factory argument.
        SemHeifConverter converter = SemHeifConverter.Factory.create(thumbnailColorFormat, 100);
        timingLogger.addSplit("HeifCapture create");
        converter.initialize();

        timingLogger.addSplit("HeifCapture start");
        // A positive return counts as success; the encoded bytes are then read back from
        // imageBuffer up to its limit.
        int ret = converter.convert(config, imageBuffer);
        timingLogger.addSplit("HeifCapture stop");

        converter.deinitialize();

        // A non-positive result is forwarded as the error code, and processPicture falls back to
        // the input.
        if (ret <= 0) {
            CLog.e(SEC_HEIF_TAG, "processPicture X: failed to encode HEIF");
            inputBuffer.returnByteBuffer(imageBuffer);
            mNodeCallback.onError(ret);
            return null;
        } else {
            CLog.i(SEC_HEIF_TAG, "processPicture - HEIF , size = " + imageBuffer.limit());
            // The result keeps the input's size, timestamp and capture result but uses format -1
            // and empty stride info, since its bytes are the HEIF stream.
            ImageInfo result = new ImageInfo(
                    inputBuffer.getImageInfo().getSize(),
                    -1,
                    inputBuffer.getImageInfo().getTimestamp(),
                    inputBuffer.getImageInfo().getCaptureResult(),
                    ImageInfo.StrideInfo.EMPTY_STRIDE_INFO
            );
            // The HEIF is copied into a newly allocated ImageBuffer before the rented buffer is
            // returned, so the result does not share the input's memory.
            ImageBuffer retImage = ImageBuffer.allocate(imageBuffer.limit(), result);
            retImage.put(imageBuffer);
            retImage.rewind();
            inputBuffer.returnByteBuffer(imageBuffer);
            timingLogger.addSplit("return heif");
            timingLogger.dumpToLog();
            return retImage;
        }
    }
}
