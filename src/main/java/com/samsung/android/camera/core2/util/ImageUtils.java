/*
 * Collects static helpers for camera image buffers: sizing and allocating NV21 buffers, converting
 * between YUV, RGB and RGBA, resizing through native routines, picking sizes by aspect ratio,
 * reading EXIF thumbnails and dates, decoding and rotating bitmaps, and mapping format codes.
 * Native methods do the pixel work. Their public wrappers first reject null buffers and sizes
 * below one, then turn a nonzero native result into false plus a log line. Wrappers taking
 * DirectBuffer or ImageBuffer borrow a ByteBuffer with rentByteBuffer and hand it back with
 * returnByteBuffer after the native call, whatever its result. Each allocation helper sizes its
 * buffer through getNV21BufferSize, so a change there changes all of them.
 */
package com.samsung.android.camera.core2.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.media.ExifInterface;
import android.media.Image;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.util.Size;
import android.util.SparseArray;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Collection;
import java.util.Optional;

public class ImageUtils {
    private static final CLog.Tag TAG = new CLog.Tag(ImageUtils.class.getSimpleName());
    /**
     * Table read only by estimateJpegBufferSize, which divides each value by 8 to get bytes, so
     * the entries act as bits per pixel; the index runs 0 to 10 and rises with quality.
     */
    private static final float[] WORSTCASE_JPEG_BPP = {
            6.26f, 6.49f, 6.75f, 7.04f, 7.37f, 7.73f, 8.23f, 8.84f, 9.77f, 11.3f, 12.0f
    };

    public static final float IMAGE_RATIO_16_9 = 16f / 9f;
    public static final float IMAGE_RATIO_4_3 = 4f / 3f;
    /**
     * Two ratios count as equal when they differ by less than this: 1920x1080 (1.7778) and
     * 1920x1088 (1.7647) differ by about 0.013 and match, while 16:9 and 4:3 differ by about 0.44.
     */
    public static final float IMAGE_RATIO_TOLERANCE = 0.02f;

    /**
     * Name lookup used by toImageFormatString; a code missing here comes back as "UNKNOWN".
     */
    private static final SparseArray IMAGE_FORMAT_STRING_MAP = new SparseArray<String>() {{
        put(ImageFormat.UNKNOWN, "UNKNOWN");
        put(ImageFormat.DEPTH16, "DEPTH16");
        put(ImageFormat.DEPTH_POINT_CLOUD, "DEPTH_POINT_CLOUD");
        put(ImageFormat.FLEX_RGB_888, "FLEX_RGB_888");
        put(ImageFormat.FLEX_RGBA_8888, "FLEX_RGBA_8888");
        put(ImageFormat.JPEG, "JPEG");
        put(ImageFormat.NV16, "NV16");
        put(ImageFormat.NV21, "NV21");
        put(ImageFormat.PRIVATE, "PRIVATE");
        put(ImageFormat.RAW10, "RAW10");
        put(ImageFormat.RAW12, "RAW12");
        put(ImageFormat.RAW_PRIVATE, "RAW_PRIVATE");
        put(ImageFormat.RAW_SENSOR, "RAW_SENSOR");
        put(ImageFormat.RGB_565, "RGB_565");
        put(ImageFormat.YUV_420_888, "YUV_420_888");
        put(ImageFormat.YUV_422_888, "YUV_422_888");
        put(ImageFormat.YUV_444_888, "YUV_444_888");
        put(ImageFormat.YUY2, "YUY2");
        put(ImageFormat.YV12, "YV12");
        put(-1, "HEIF");
        put(ImageFormat.Y8, "Y8");
        put(HAL_PIXEL_FORMAT_Y16, "Y16");
    }};

    /**
     * toHalPixelFormat and toImageFormat translate through these two codes.
     */
    private static final int HAL_PIXEL_FORMAT_BLOB = 33;
    private static final int HAL_PIXEL_FORMAT_Y16 = 540422489;
    /**
     * Native calls return this on success; any other value makes the wrapper return false.
     */
    private static final int NO_ERROR = 0;
    /**
     * Each pixel of convertToRGB's output takes three bytes, with no row padding.
     */
    private static final int BYTES_PER_RGB_PIX = 3;
    /**
     * getPaddedNV21BufferSize passes this to CalculationUtils.alignUp for both width and height.
     */
    private static final int NV21_IMAGE_SIZE_ALIGN = 64;
    private static final int RGBA_MAKER_SIZE = 32;
    /**
     * The four direction codes are distinct bits, with 0 kept for unknown.
     */
    public static final int IMAGE_PROCESSING_DIRECTION_UNKNOWN = 0;
    public static final int IMAGE_PROCESSING_DIRECTION_RIGHT = 1;
    public static final int IMAGE_PROCESSING_DIRECTION_LEFT = 2;
    public static final int IMAGE_PROCESSING_DIRECTION_UP = 4;
    public static final int IMAGE_PROCESSING_DIRECTION_DOWN = 8;

    static {
        // Runs when the class is first initialised, before any native method below can be called;
        // if the library cannot be loaded, class initialisation fails with UnsatisfiedLinkError.
        System.loadLibrary("imageutils-jni");
    }

    /**
     * Each native method is reached only through a public wrapper below, which checks for null
     * buffers first and treats any result other than NO_ERROR as failure.
     */
    private static native int nativeConvertFlexibleYuvToPackedNV21(ByteBuffer[] srcBufList, ByteBuffer dstBuffer, int width, int height, int[] strideList, int[] pixelStrideList);
    private static native int nativeConvertNV21ToPackedNV21(ByteBuffer srcBuffer, ByteBuffer dstBuffer, int width, int height, int strideWidth, int strideHeight);
    private static native int nativeConvertPackedNV21ToRGBA_Partial(ByteBuffer srcBuffer, ByteBuffer dstBuffer, int direction, int width, int height, int partialWidth, int partialHeight, boolean addMarker, int rotate, int stride);
    private static native int nativeConvertPackedNV21ToRGBA(ByteBuffer srcBuffer, ByteBuffer dstBuffer, int width, int height, boolean addMarker);
    private static native long nativeGetPlaneOffset(ByteBuffer basePlane, ByteBuffer nextPlane);

    /**
     * The trailing method argument of each resize call is the typeId of a QuramResizeType.
     */
    private static native int nativeQuramResizePackedNV21(ByteBuffer srcBuffer, ByteBuffer dstBuffer, int srcWidth, int srcHeight, int dstWidth, int dstHeight, int method);
    private static native int nativeQuramResizeNV21ToPackedNV21(ByteBuffer srcBuffer, ByteBuffer dstBuffer, int srcWidth, int srcHeight, int srcStrideWidth, int srcStrideHeight, int dstWidth, int dstHeight, int method);
    private static native int nativeQuramResizeNV21ToRGBA(ByteBuffer srcBuffer, ByteBuffer dstBuffer, int srcWidth, int srcHeight, int srcStrideWidth, int srcStrideHeight, int dstWidth, int dstHeight, boolean addMarker, int method);
    private static native int nativeQuramResizeRGBA(ByteBuffer srcBuffer, ByteBuffer dstBuffer, int srcWidth, int srcHeight, int dstWidth, int dstHeight, boolean addMarker, int method);

    /**
     * Reuses _buffer when given, refreshing only its ImageInfo. Otherwise it allocates a buffer
     * sized by getNV21BufferSize for _size and the info's stride. A reused buffer's capacity is
     * not checked against that size. _imageInfo is used in both paths, so it must not be null.
     */
    public static ImageBuffer allocateImageBuffer(ImageBuffer _buffer, ImageInfo _imageInfo, Size _size) {
        ImageBuffer imageBuffer = _buffer;

        if (imageBuffer == null) {
            imageBuffer = ImageBuffer.allocate(getNV21BufferSize(_size, _imageInfo.getStrideInfo()), _imageInfo);
        } else {
            imageBuffer.setImageInfo(_imageInfo);
        }

        // Rewinding in both paths lets the caller start at position 0.
        imageBuffer.rewind();

        return imageBuffer;
    }

    /**
     * Same reuse-or-allocate rule as allocateImageBuffer, but a reused DirectBuffer keeps whatever
     * image info it had; _imageInfo is read only when a new buffer is allocated.
     */
    public static DirectBuffer allocateDirectBuffer(DirectBuffer _buffer, ImageInfo _imageInfo, Size _size) {
        DirectBuffer directBuffer = _buffer;

        if (directBuffer == null) {
            directBuffer = DirectBuffer.allocate(getNV21BufferSize(_size, _imageInfo.getStrideInfo()));
        }

        directBuffer.rewind();

        return directBuffer;
    }

    /**
     * A new buffer is direct, so native code can reach its memory; a passed buffer is reused as it
     * is and only rewound.
     */
    public static ByteBuffer allocateDirectByteBuffer(ByteBuffer _buffer, ImageInfo _imageInfo, Size _size) {
        ByteBuffer byteBuffer = _buffer;
        if (byteBuffer == null) {
            byteBuffer = ByteBuffer.allocateDirect(getNV21BufferSize(_size, _imageInfo.getStrideInfo()));
        }

        byteBuffer.rewind();

        return byteBuffer;
    }

    /**
     * Returns _buffer unchanged when it is non-null; only a null _buffer reads _imageInfo and
     * allocates an array of the NV21 size.
     */
    public static byte[] allocateByteBuffer(byte[] _buffer, ImageInfo _imageInfo, Size _size) {
        return (_buffer == null) ? new byte[getNV21BufferSize(_size, _imageInfo.getStrideInfo())] : _buffer;
    }

    /**
     * computeInitialSampleSize reads outWidth and outHeight, so options must come from a
     * bounds-only decode. Example: an initial size of 5 becomes 8, 3 becomes 4, and 8 stays 8.
     */
    public static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        int initialSize = computeInitialSampleSize(options, minSideLength, maxNumOfPixels);
        int roundedSize;
        if (initialSize <= 8) {
            // smallest power of two not below the initial size
            roundedSize = 1;
            while (roundedSize < initialSize) {
                roundedSize <<= 1;
            }
        } else {
            // Above 8 it rounds up to a multiple of 8: 10 gives (17 / 8) * 8 = 16, and 16 stays
            // 16.
            roundedSize = (initialSize + 7) / 8 * 8;
        }
        return roundedSize;
    }

    /**
     * Converts a three-plane YUV 4:2:0 Image to packed 3-byte-per-pixel output, one pixel at a
     * time through yuvToRgb, honouring each plane's row and pixel stride. Chroma is half
     * resolution both ways, so row i reads chroma row i / 2 and column j reads chroma sample j /
     * 2. A null image gives null. Otherwise the result is a direct buffer of width * height * 3
     * bytes, rewound to 0.
     */
    public static ByteBuffer convertToRGB(Image _image) {
        if (_image == null) return null;

        int width = _image.getWidth();
        int height = _image.getHeight();
        int bytesPerRgbRow = width * BYTES_PER_RGB_PIX;
        ByteBuffer outBuffer = ByteBuffer.allocateDirect(height * bytesPerRgbRow);

        Image.Plane planeY = _image.getPlanes()[0];
        Image.Plane planeU = _image.getPlanes()[1];
        Image.Plane planeV = _image.getPlanes()[2];

        ByteBuffer bufferY = planeY.getBuffer();
        ByteBuffer bufferU = planeU.getBuffer();
        ByteBuffer bufferV = planeV.getBuffer();

        bufferY.rewind();
        bufferU.rewind();
        bufferV.rewind();

        int rowStrideY = planeY.getRowStride();
        int rowStrideU = planeU.getRowStride();
        int rowStrideV = planeV.getRowStride();

        int pixelStrideY = planeY.getPixelStride();
        int pixelStrideU = planeU.getPixelStride();
        int pixelStrideV = planeV.getPixelStride();

        byte[] outArray = new byte[BYTES_PER_RGB_PIX];
        // Each row array spans only from the first to the last sample used, not a whole row
        // stride, so get never needs bytes past the last sample of a plane's final row. Example:
        // width 4 and U pixel stride 2 give a U array of 2 * 1 + 1 = 3 bytes, covering samples at
        // offsets 0 and 2.
        byte[] rowDataY = new byte[(width - 1) * pixelStrideY + 1];
        int lastChromaIndex = width / 2 - 1;
        byte[] rowDataU = new byte[pixelStrideU * lastChromaIndex + 1];
        byte[] rowDataV = new byte[lastChromaIndex * pixelStrideV + 1];
        byte[] rowDataRgb = new byte[bytesPerRgbRow];

        for (int i = 0; i < height; i++) {
            int halfH = i / 2;

            // Rows are found by absolute position, row index times row stride, so any padding at
            // the end of a row is skipped.
            bufferY.position(rowStrideY * i);
            bufferY.get(rowDataY);
            bufferU.position(rowStrideU * halfH);
            bufferU.get(rowDataU);
            bufferV.position(rowStrideV * halfH);
            bufferV.get(rowDataV);

            for (int j = 0; j < width; j++) {
                int halfW = j / 2;

                byte y = rowDataY[pixelStrideY * j];
                byte u = rowDataU[pixelStrideU * halfW];
                byte v = rowDataV[pixelStrideV * halfW];
                // The reused 3-byte array carries one Y, U, V triple into yuvToRgb, which reads
                // only indices 0 to 2 and writes three bytes at j * 3 in the row.
                outArray[0] = y;
                outArray[1] = u;
                outArray[2] = v;

                yuvToRgb(outArray, j * BYTES_PER_RGB_PIX, rowDataRgb);
            }

            // Rows are appended in order with no padding between them.
            outBuffer.put(rowDataRgb);
        }

        // Leaves the plane buffers and the output at position 0, so later readers start from the
        // beginning.
        bufferY.rewind();
        bufferU.rewind();
        bufferV.rewind();
        outBuffer.rewind();

        return outBuffer;
    }

    /**
     * Converts packed RGBA (4 bytes per pixel, alpha ignored) into width * height * 3 / 2 bytes in
     * NV21 layout: a full Y plane, then interleaved V and U bytes. It uses fixed-point BT.601
     * coefficients and clamps results to 0..255. Example: white (255, 255, 255) gives Y = ((220 *
     * 255 + 128) >> 8) + 16 = 235, and U = V = 128.
     */
    public static byte[] convertRgbaToYuv(byte[] _rgba, int _width, int _height) {
        int frameSize = _width * _height;
        byte[] yuv = new byte[frameSize * 3 / 2];

        int yIndex = 0;
        // Chroma bytes start right after the frameSize luma bytes.
        int uvIndex = frameSize;

        int R, G, B, Y, U, V;
        int index = 0;

        for (int j = 0; j < _height; j++) {
            for (int i = 0; i < _width; i++) {
                R = _rgba[index * 4] & 0xff;
                G = _rgba[index * 4 + 1] & 0xff;
                B = _rgba[index * 4 + 2] & 0xff;

                Y = ((66 * R + 129 * G + 25 * B + 128) >> 8) + 16;
                U = ((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128;
                V = ((112 * R - 94 * G - 18 * B + 128) >> 8) + 128;

                yuv[yIndex++] = (byte) ((Y < 0) ? 0 : ((Y > 255) ? 255 : Y));
                // Chroma is taken from a single pixel, without averaging, on even rows where the
                // running pixel index is even; with an even width that is each even column, so
                // there is one pair per 2x2 block.
                if (j % 2 == 0 && index % 2 == 0) {
                    // V is written before U, which is NV21 order.
                    yuv[uvIndex++] = (byte) ((V < 0) ? 0 : ((V > 255) ? 255 : V));
                    yuv[uvIndex++] = (byte) ((U < 0) ? 0 : ((U > 255) ? 255 : U));
                }

                index++;
            }
        }

        return yuv;
    }

    /**
     * Converts an NV21 byte array to an ARGB_8888 bitmap with the RenderScript YUV-to-RGB
     * intrinsic, which takes the whole array as a one-dimensional U8 allocation. _width and
     * _height size the output allocation and the bitmap, so they must describe the frame held in
     * _yuvData.
     */
    public static Bitmap convertYuvToRGB(RenderScript rs, byte[] _yuvData, int _width, int _height) {
        Bitmap argbBitmap = Bitmap.createBitmap(_width, _height, Bitmap.Config.ARGB_8888);
        ScriptIntrinsicYuvToRGB yuvToRgb = ScriptIntrinsicYuvToRGB.create(rs, Element.RGBA_8888(rs));

        Type.Builder yuvTypeBuilder = new Type.Builder(rs, Element.U8(rs)).setX(_yuvData.length);
        Type.Builder rgbaTypeBuilder = new Type.Builder(rs, Element.RGBA_8888(rs)).setX(_width).setY(_height);
        Type yuvType = yuvTypeBuilder.create();
        Type rgbaType = rgbaTypeBuilder.create();

        Allocation in = Allocation.createTyped(rs, yuvType, Allocation.USAGE_SCRIPT);
        Allocation out = Allocation.createTyped(rs, rgbaType, Allocation.USAGE_SCRIPT);

        in.copyFrom(_yuvData);
        yuvToRgb.setInput(in);

        yuvToRgb.forEach(out);
        out.copyTo(argbBitmap);

        // The passed RenderScript context is destroyed along with the objects made here, so the
        // caller cannot use rs after this call.
        rs.destroy();
        yuvType.destroy();
        rgbaType.destroy();
        yuvToRgb.destroy();
        in.destroy();
        out.destroy();

        return argbBitmap;
    }

    /**
     * Returns a worst-case byte count for a JPEG of the given size, rounded up to a multiple of
     * 16, or 0 for a null size. Quality 100 or more uses index 10. Quality 51 to 99 maps to
     * (quality - 46) / 5, which is 1 to 10. Quality 50 or less, negatives included, stays at index
     * 0. Example: 1920x1080 at quality 100 gives 12.0 * 2073600 / 8 = 3110400, already a multiple
     * of 16.
     */
    public static int estimateJpegBufferSize(Size _jpegSize, int _quality) {
        if (_jpegSize == null) return 0;

        int pixelCount = _jpegSize.getWidth() * _jpegSize.getHeight();
        int bpp = 0;
        if (_quality >= 100) {
            bpp = 10;
        } else if (_quality > 50) {
            bpp = (_quality - 46) / 5;
        }

        // Adding 15 and clearing the low four bits rounds up to the next multiple of 16; 100
        // becomes 112.
        return ((int) (WORSTCASE_JPEG_BPP[bpp] * pixelCount / 8.0f) + 15) & ~0xf;
    }

    /**
     * Copies the whole ImageBuffer capacity into an array and parses its EXIF block for the
     * embedded compressed thumbnail. The thumbnail comes back in a direct buffer at position 0.
     * The result is null when there is no thumbnail or the EXIF data cannot be read; here a read
     * failure is logged and falls through to the no-thumbnail path.
     */
    public static ByteBuffer extractThumbnailFromJpeg(ImageBuffer _buffer) {
        if (_buffer == null) return null;

        ByteBuffer thumbnailBuffer = null;
        byte[] jpegBuffer = new byte[_buffer.capacity()];

        // Rewinding before and after the copy reads from byte 0 and leaves the caller's buffer at
        // 0 again.
        _buffer.rewind();
        _buffer.get(jpegBuffer);
        _buffer.rewind();

        ByteArrayInputStream in = new ByteArrayInputStream(jpegBuffer);
        byte[] compressedThumbnail = null;

        try {
            ExifInterface exif = new ExifInterface(in);
            compressedThumbnail = exif.getThumbnail();
        } catch (IOException e) {
            CLog.e(TAG, "Could not read exif tags from : " + e);
        }

        if (compressedThumbnail != null) {
            thumbnailBuffer = ByteBuffer.allocateDirect(compressedThumbnail.length);
            thumbnailBuffer.put(compressedThumbnail);
            thumbnailBuffer.rewind();
        } else {
            CLog.e(TAG, "there is no JPEG compressed thumbnail");
        }

        return thumbnailBuffer;
    }

    /**
     * The array and ByteBuffer overloads end here. It parses EXIF from the stream and copies the
     * thumbnail bytes into a new direct buffer rewound to 0. It returns null for a null stream, on
     * an IOException, or when the image has no thumbnail.
     */
    public static ByteBuffer extractThumbnailFromJpeg(ByteArrayInputStream _inputStream) {
        if (_inputStream == null) return null;

        ByteBuffer thumbnailBuffer = null;
        byte[] compressedThumbnail = null;

        try {
            ExifInterface exif = new ExifInterface(_inputStream);
            compressedThumbnail = exif.getThumbnail();
        } catch (IOException e) {
            CLog.e(TAG, "Could not read exif tags from : " + e);
            return null;
        }

        if (compressedThumbnail != null) {
            thumbnailBuffer = ByteBuffer.allocateDirect(compressedThumbnail.length);
            thumbnailBuffer.put(compressedThumbnail);
            thumbnailBuffer.rewind();
        } else {
            CLog.e(TAG, "there is no JPEG compressed thumbnail");
        }

        return thumbnailBuffer;
    }

    /**
     * Heap-backed buffers are wrapped without copying, from arrayOffset to the end of the backing
     * array. Other buffers are rewound and copied in full, from 0 to capacity.
     */
    public static ByteBuffer extractThumbnailFromJpeg(ByteBuffer _buffer) {
        if (_buffer == null) return null;

        ByteArrayInputStream inputStream = null;

        if (_buffer.hasArray()) {
            inputStream = new ByteArrayInputStream(_buffer.array(), _buffer.arrayOffset(),
                    _buffer.array().length - _buffer.arrayOffset());
        } else {
            byte[] byteBuffer = new byte[_buffer.capacity()];
            _buffer.rewind();
            _buffer.get(byteBuffer);
            inputStream = new ByteArrayInputStream(byteBuffer);
        }

        return extractThumbnailFromJpeg(inputStream);
    }

    /**
     * Wraps the array in a stream and defers to the stream overload.
     */
    public static ByteBuffer extractThumbnailFromJpeg(byte[] _buffer) {
        if (_buffer == null) return null;

        return extractThumbnailFromJpeg(new ByteArrayInputStream(_buffer));
    }

    /**
     * Reads EXIF straight from the file at _path and behaves as the stream overload does,
     * including returning null on an IOException.
     */
    public static ByteBuffer extractThumbnailFromJpeg(String _path) {
        if (_path == null) return null;

        ByteBuffer thumbnailBuffer = null;
        byte[] compressedThumbnail = null;
        ExifInterface exif;

        try {
            exif = new ExifInterface(_path);
            compressedThumbnail = exif.getThumbnail();
        } catch (IOException e) {
            CLog.e(TAG, "Could not read exif tags from : " + e);
            return null;
        }

        if (compressedThumbnail != null) {
            thumbnailBuffer = ByteBuffer.allocateDirect(compressedThumbnail.length);
            thumbnailBuffer.put(compressedThumbnail);
            thumbnailBuffer.rewind();
        } else {
            CLog.e(TAG, "there is no JPEG compressed thumbnail");
        }

        return thumbnailBuffer;
    }

    /**
     * Copies the buffer the way extractThumbnailFromJpeg does and returns the EXIF original
     * date-time attribute as stored. It gives null when the tag is absent or the EXIF data cannot
     * be read, and leaves the buffer at position 0.
     */
    public static String getExifDateTime(ImageBuffer _buffer) {
        if (_buffer == null) return null;

        byte[] jpegBuffer = new byte[_buffer.capacity()];

        _buffer.rewind();
        _buffer.get(jpegBuffer);
        _buffer.rewind();

        ByteArrayInputStream in = new ByteArrayInputStream(jpegBuffer);
        String datetime = null;

        try {
            ExifInterface exif = new ExifInterface(in);
            datetime = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
        } catch (IOException e) {
            CLog.e(TAG, "Could not read exif tags from : " + e);
        }

        if (datetime == null) {
            CLog.e(TAG, "there is no date_time tags");
        }

        return datetime;
    }

    /**
     * Combines sensor and device orientation into an image orientation in degrees. Front lenses
     * subtract the device angle and others add it. The added 360 keeps the front result
     * non-negative when both inputs lie in 0..359. Example: sensor 270 and device 90 give (270 -
     * 90 + 360) % 360 = 180 for a front lens; sensor 90 and device 90 give 180 for a back lens.
     */
    public static int getImageOrientation(int _deviceOrientation, int _lensFacing, int _sensorOrientation) {
        return (_lensFacing == CameraCharacteristics.LENS_FACING_FRONT)
                ? (_sensorOrientation - _deviceOrientation + 360) % 360
                : (_sensorOrientation + _deviceOrientation) % 360;
    }

    /**
     * Returns the largest candidate by pixel count whose ratio is within IMAGE_RATIO_TOLERANCE of
     * _baseSize's ratio. Null entries are skipped, and null comes back when either argument is
     * null or nothing matches. Ties keep the earlier size because the comparison is strict.
     * Example: base 4000x3000 with 1440x1080, 1920x1080 and 4032x3024 picks 4032x3024, and
     * 1920x1080 fails the ratio test.
     */
    public static Size getMaximumSizeInRatio(Size _baseSize, Collection<Size> _caller) {
        Size maxSize = null;

        if (_baseSize != null && _caller != null) {
            float ratio = getRatio(_baseSize);

            for (Size size : _caller) {
                if (size == null) continue;

                float targetRatio = getRatio(size);
                if (Math.abs(ratio - targetRatio) < IMAGE_RATIO_TOLERANCE
                        && (maxSize == null || size.getWidth() * size.getHeight() > maxSize.getWidth() * maxSize.getHeight())) {
                    maxSize = size;
                }
            }
        }

        return maxSize;
    }

    /**
     * Like getMaximumSizeInRatio, but limitSize is both the ratio reference and an upper bound, so
     * a candidate wider or taller than it is ignored even when its ratio matches. Example: limit
     * 1920x1080 with 1280x720, 1920x1080 and 3840x2160 picks 1920x1080.
     */
    public static Size getLimitedMaximumSizeInRatio(Size limitSize, Collection<Size> _caller) {
        Size maxSize = null;

        if (limitSize != null && _caller != null) {
            float ratio = getRatio(limitSize);

            for (Size size : _caller) {
                if (size != null
                        && size.getWidth() <= limitSize.getWidth()
                        && size.getHeight() <= limitSize.getHeight()) {
                    float targetRatio = getRatio(size);
                    if (Math.abs(ratio - targetRatio) < IMAGE_RATIO_TOLERANCE
                            && (maxSize == null || size.getWidth() * size.getHeight() > maxSize.getWidth() * maxSize.getHeight())) {
                        maxSize = size;
                    }
                }
            }
        }

        return maxSize;
    }

    /**
     * Returns the smallest matching candidate by pixel count, with the same ratio test, null
     * handling and first-wins ties as getMaximumSizeInRatio.
     */
    public static Size getMinimumSizeInRatio(Size _baseSize, Collection<Size> _caller) {
        Size minSize = null;

        if (_baseSize != null && _caller != null) {
            float ratio = getRatio(_baseSize);

            for (Size size : _caller) {
                if (size == null) continue;

                float targetRatio = getRatio(size);
                if (Math.abs(ratio - targetRatio) < IMAGE_RATIO_TOLERANCE
                        && (minSize == null || size.getWidth() * size.getHeight() < minSize.getWidth() * minSize.getHeight())) {
                    minSize = size;
                }
            }
        }

        return minSize;
    }

    /**
     * Overloads without stride info always give the packed size, width * height * 3 / 2.
     */
    public static int getNV21BufferSize(Size _size) {
        return getNV21BufferSize(_size, null);
    }

    public static int getNV21BufferSize(int _width, int _height) {
        return getNV21BufferSize(_width, _height, null);
    }

    public static int getNV21BufferSize(Size _size, ImageInfo.StrideInfo _strideInfo) {
        if (_size == null) return 0;
        return getNV21BufferSize(_size.getWidth(), _size.getHeight(), _strideInfo);
    }

    /**
     * Packed layout (null stride info, or stride info reporting packed) is width * height * 3 / 2;
     * 1920x1080 gives 3110400. Otherwise luma takes rowStride * heightSlice and chroma takes
     * rowStride * height / 2. Stride 1984, slice 1088 and height 1080 give 2158592 + 1071360 =
     * 3229952. The chroma term uses the real height, not the slice.
     */
    public static int getNV21BufferSize(int _width, int _height, ImageInfo.StrideInfo _strideInfo) {
        if (_strideInfo == null || _strideInfo.isPackedFormat()) {
            return _width * _height * 3 / 2;
        } else {
            return _strideInfo.getRowStride() * _strideInfo.getHeightSlice() + _strideInfo.getRowStride() * _height / 2;
        }
    }

    /**
     * Builds stride info from width and height aligned up by CalculationUtils.alignUp to
     * NV21_IMAGE_SIZE_ALIGN and sizes the buffer through getNV21BufferSize, so the total follows
     * whichever branch that stride info selects. It returns 0 for a null size.
     */
    public static int getPaddedNV21BufferSize(Size _size) {
        int paddedSize = NV21_IMAGE_SIZE_ALIGN;

        if (_size == null) return 0;

        int paddedWidth = CalculationUtils.alignUp(_size.getWidth(), paddedSize);
        int paddedHeight = CalculationUtils.alignUp(_size.getHeight(), paddedSize);

        return getNV21BufferSize(_size, new ImageInfo.StrideInfo(_size, paddedWidth, paddedHeight));
    }

    public static int getBufferSize(Size _size, int _format, ImageInfo.StrideInfo _strideInfo) {
        if (_size == null) return 0;
        return getBufferSize(_size.getWidth(), _size.getHeight(), _format, _strideInfo);
    }

    /**
     * Only YUV_420_888 is sized as NV21, honouring stride info. Every other format uses width *
     * height * bits per pixel / 8 from ImageFormat.getBitsPerPixel, and a format reported with 0
     * or fewer bits gets 0. Example: RAW10 at 4000x3000 gives 4000 * 3000 * 10 / 8 = 15000000
     * bytes.
     */
    public static int getBufferSize(int _width, int _height, int _format, ImageInfo.StrideInfo _strideInfo) {
        switch (_format) {
            case ImageFormat.YUV_420_888: {
                return getNV21BufferSize(_width, _height, _strideInfo);
            }
            default: {
                int bitsPerPixel = ImageFormat.getBitsPerPixel(_format);
                return (bitsPerPixel > 0) ? (_width * _height * bitsPerPixel / 8) : 0;
            }
        }
    }

    /**
     * Among candidates within the ratio tolerance, picks the one whose pixel count is closest to
     * _baseSize's. The first match seeds the choice, and later ones replace it only when strictly
     * closer. Example: base 1600x1200 with 1440x1080 and 2048x1536 gives differences of 364800 and
     * 1225728, so 1440x1080 wins. It returns null when either argument is null or nothing matches.
     */
    public static Size getNearestSizeInRatio(Size _baseSize, Collection<Size> _caller) {
        Size targetSize = null;

        if (_baseSize != null && _caller != null) {
            float ratio = getRatio(_baseSize);

            for (Size size : _caller) {
                if (size == null) continue;

                float targetRatio = getRatio(size);
                if (Math.abs(ratio - targetRatio) < IMAGE_RATIO_TOLERANCE) {
                    if (targetSize == null) {
                        targetSize = size;
                    } else {
                        long baseResolution =
                                _baseSize.getWidth() * _baseSize.getHeight();
                        long sizeResolution =
                                size.getWidth() * size.getHeight();
                        long curResolution =
                                targetSize.getWidth() * targetSize.getHeight();
                        if (Math.abs(baseResolution - sizeResolution) < Math.abs(baseResolution - curResolution)) {
                            targetSize = size;
                        }
                    }
                }
            }
        }

        return targetSize;
    }

    /**
     * Keeps the given width and derives the height from _baseSize's ratio, truncating and then
     * lowering an odd height by one so it stays even. Example: base 1920x1080 and width 1001 give
     * 1001 / 1.7778 = 563.06, truncated to 563 and lowered to 562.
     */
    public static Size getNearestSizeWithFixedWidth(Size _baseSize, int width) {
        int height = (int) (width / ImageUtils.getRatio(_baseSize));

        if (height > 0 && height % 2 != 0) {
            height--;
        }

        CLog.i(TAG, "size : " + width + ", " + height);

        return new Size(width, height);
    }

    /**
     * Gives the opposite rotation of getImageOrientation in 0..359: 90 becomes 270, and 0 stays 0.
     */
    public static int getObjectOrientation(int _deviceOrientation, int _lensFacing, int _sensorOrientation) {
        return (360 - getImageOrientation(_deviceOrientation, _lensFacing, _sensorOrientation)) % 360;
    }

    /**
     * Width over height as a positive float; a null size, or a zero height that makes the quotient
     * infinite or NaN, gives 0.
     */
    public static float getRatio(Size _size) {
        if (_size == null) {
            return 0.0f;
        }

        float ratio = Math.abs((float) _size.getWidth() / _size.getHeight());
        return (Float.isInfinite(ratio) || Float.isNaN(ratio)) ? 0.0f : ratio;
    }

    /**
     * Same test the size pickers apply: the two ratios must be strictly less than
     * IMAGE_RATIO_TOLERANCE apart.
     */
    public static boolean compareRatio(float _caller, float _target) {
        return (Math.abs(_caller - _target) < ImageUtils.IMAGE_RATIO_TOLERANCE);
    }

    /**
     * Takes the larger of the two reduction factors, each rounded to nearest rather than up.
     * Example: 4000x3000 to 1600x1200 gives max(round(2.5), round(2.5)) = 3, while 4000x3000 to
     * 1000x750 gives 4. A zero request size divides to infinity, which Math.round turns into
     * Integer.MAX_VALUE.
     */
    public static int getSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int inSampleSize = Math.max(Math.round((float) height / (float) reqHeight),
                Math.round((float) width / (float) reqWidth));
        return inSampleSize;
    }

    /**
     * Overwrites the file at _path with the buffer's bytes from its position to its limit, then
     * rewinds the buffer. An IOException is logged, not thrown, and in that case the rewind does
     * not happen.
     */
    public static void dumpImage(ByteBuffer _buffer, String _path) {
        CLog.i(TAG, "dumpImage: filePath=" + _path + " capacity=", _buffer.capacity());

        try (FileOutputStream outputStream = new FileOutputStream(_path, false);
             FileChannel channel = outputStream.getChannel();) {
            channel.write(_buffer);
            _buffer.rewind();
        } catch (IOException e) {
            CLog.e(TAG, "Got exception ", e);
        }
    }

    /**
     * Hands a heap buffer of the same capacity to the ImageBuffer's get, writes that buffer out
     * from position 0, and rewinds _buffer afterwards.
     */
    public static void dumpImage(ImageBuffer _buffer, String _path) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(_buffer.capacity());
        _buffer.get(byteBuffer);
        byteBuffer.rewind();
        dumpImage(byteBuffer, _path);
        _buffer.rewind();
    }

    /**
     * True for null or for zero width or height; a negative width, with left past right, does not
     * count as invalid.
     */
    public static boolean isInvalidRect(Rect _rect) {
        return _rect == null || _rect.width() == 0 || _rect.height() == 0;
    }

    /**
     * Decodes twice. The first pass uses inJustDecodeBounds, which reads only the header and sets
     * outWidth and outHeight, or -1 when the data cannot be decoded. The second is a full-size
     * ARGB_8888 decode. It returns null after a failed bounds pass or an OutOfMemoryError, and the
     * second decode can itself return null.
     */
    public static Bitmap makeBitmap(byte[] _data) {
        Bitmap bitmap = null;

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            bitmap = BitmapFactory.decodeByteArray(_data, 0, _data.length, options);

            if (options.mCancel || options.outWidth == -1 || options.outHeight == -1) {
                CLog.e(TAG, "Got oom exception " + options.mCancel + ", " + options.outWidth + ", " + options.outHeight);
                return null;
            }

            // A sample size of 1 decodes at full resolution.
            options.inSampleSize = 1;
            options.inJustDecodeBounds = false;
            options.inDither = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bitmap = BitmapFactory.decodeByteArray(_data, 0, _data.length, options);
        } catch (OutOfMemoryError e) {
            CLog.e(TAG, "Got oom exception ", e);
            return null;
        }

        return bitmap;
    }

    /**
     * Rotates by degree, then centre-crops any side that ends up more than twice the requested
     * size down to exactly that size. Example: 1920x1080 rotated 90 becomes 1080x1920; with width
     * 500 and height 800, the width is cut to 500 from x 290 and the height to 800 from y 560.
     * Degree 0 returns the input untouched.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int width, int height, int degree) {
        if (degree != 0) {
            Matrix mat = new Matrix();
            mat.postRotate(degree);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, true);

            CLog.v(TAG, "rotateBitmap-->degree= " + degree + ",bitmap.getWidth()= " + bitmap.getWidth() + ",bitmap.getHeight()= " + bitmap.getHeight());
            CLog.v(TAG, "rotateBitmap-->desiredHeight= " + height + ",(bitmap.getHeight() - desiredHeight) / 2= " + ((bitmap.getHeight() - height) / 2));

            // A side between the requested size and twice it is left as it is.
            if (bitmap.getWidth() > width * 2) {
                bitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - width) / 2, 0, width, bitmap.getHeight());
            }

            if (bitmap.getHeight() > height * 2) {
                bitmap = Bitmap.createBitmap(bitmap, 0, (bitmap.getHeight() - height) / 2, bitmap.getWidth(), height);
            }
        }
        return bitmap;
    }

    /**
     * Rotates about the bitmap centre with filtering and returns the new bitmap. Degree 0, a null
     * bitmap, or an OutOfMemoryError during creation all return the input unchanged.
     */
    public static Bitmap rotateBitmap(Bitmap _bitmap, int _degrees) {
        Bitmap bitmap = _bitmap;

        if (_degrees != 0 && bitmap != null) {
            Matrix m = new Matrix();

            m.setRotate(_degrees, bitmap.getWidth() / (float) 2, bitmap.getHeight() / (float) 2);
            try {
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
            } catch (OutOfMemoryError ex) {
                // keep the unrotated bitmap
            }
        }

        return bitmap;
    }

    /**
     * Codes absent from the name map come back as "UNKNOWN".
     */
    public static String toImageFormatString(int _imageFormat) {
        return (String) Optional.ofNullable(IMAGE_FORMAT_STRING_MAP.get(_imageFormat)).orElse("UNKNOWN");
    }

    /**
     * Reads the bytes at indices 0 to 2 of _yuv as unsigned Y, U, V and applies full-range BT.601
     * coefficients. It writes R, G, B, clamped to 0..255, at _pos to _pos + 2 of _outRgb. Example:
     * Y 128, U 128, V 255 gives R = 128 + 1.402 * 127 = 306, clamped to 255; G = 128 - 0.71414 *
     * 127 = 37.3, stored as 37; B = 128. Null arrays return without writing.
     */
    public static void yuvToRgb(byte[] _yuv, int _pos, byte[] _outRgb) {
        if (_yuv == null || _outRgb == null) return;

        float y = _yuv[0] & 0xff;
        float u = _yuv[1] & 0xff;
        float v = _yuv[2] & 0xff;

        float rF = y + (float) 1.402 * (v - 128);
        float gF = y - (float) 0.34414 * (u - 128) - (float) 0.71414 * (v - 128);
        float bF = y + (float) 1.772 * (u - 128);

        // The clamped float is narrowed to a byte, so 128 to 255 are stored as negative bytes with
        // the same low eight bits.
        _outRgb[_pos] = (byte) Math.max(0, Math.min(255, rF));
        _outRgb[_pos + 1] = (byte) Math.max(0, Math.min(255, gF));
        _outRgb[_pos + 2] = (byte) Math.max(0, Math.min(255, bF));
    }

    /**
     * Bounds the sample size from two sides. lowerBound is the smallest factor that keeps width *
     * height / factor squared within maxNumOfPixels. upperBound is the largest that keeps both
     * sides at least minSideLength. A negative limit disables its bound (1 and 128), and the pixel
     * bound wins when they conflict. Example: 4000x3000 with a limit of 1000000 pixels and no side
     * limit gives ceil(sqrt(12)) = 4; with minSideLength 500 and no pixel limit it gives min(8, 6)
     * = 6.
     */
    private static int computeInitialSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        double w = options.outWidth;
        double h = options.outHeight;
        int lowerBound = (maxNumOfPixels < 0) ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
        int upperBound = (minSideLength < 0) ? 128 : (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));

        if (upperBound < lowerBound) {
            return lowerBound;
        }

        if ((maxNumOfPixels < 0) && (minSideLength < 0)) {
            return 1;
        } else if (minSideLength < 0) {
            return lowerBound;
        } else {
            return upperBound;
        }
    }

    /**
     * Resizes RGBA between buffers in native code with the given QuramResizeType, or LANCZOS when
     * none is passed. It returns false, with a log line, for null buffers, either size below 1, or
     * a nonzero native result. _addMarker is passed straight through.
     */
    public static boolean quramResizeRGBA(ByteBuffer _src, ByteBuffer _dst, int _srcWidth, int _srcHeight, int _dstWidth, int _dstHeight, boolean _addMarker, QuramResizeType... _type) {
        if (_src == null || _dst == null) {
            CLog.e(TAG, "quramResizeRGBA - src buffer(%s) or dst buffer(%s) is null", _src, _dst);
            return false;
        }

        if (_srcWidth < 1 || _srcHeight < 1) {
            CLog.e(TAG, "quramResizeRGBA - srcWidth(%s) or srcHeight(%d) is invalid", _srcWidth, _srcHeight);
            return false;
        }

        if (_dstWidth < 1 || _dstHeight < 1) {
            CLog.e(TAG, "quramResizeRGBA - dstWidth(%s) or dstHeight(%d) is invalid", _dstWidth, _dstHeight);
            return false;
        }

        // Varargs let callers omit the type; only the first extra argument is used.
        QuramResizeType type = (_type.length > 0) ? _type[0] : QuramResizeType.getDefaultType();

        int result = nativeQuramResizeRGBA(_src, _dst, _srcWidth, _srcHeight, _dstWidth, _dstHeight, _addMarker, type.getTypeId());

        if (result != NO_ERROR) {
            CLog.e(TAG, "quramResizeRGBA - nativeQuramResizeRGBA fail(%d)", result);
            return false;
        }

        return true;
    }

    /**
     * Borrows a ByteBuffer from each DirectBuffer for the ByteBuffer overload and hands both back
     * afterwards, success or not; size checks happen in the overload it calls.
     */
    public static boolean quramResizeRGBA(DirectBuffer _src, DirectBuffer _dst, int _srcWidth, int _srcHeight, int _dstWidth, int _dstHeight, boolean _addMarker, QuramResizeType... _type) {
        if (_src == null || _dst == null) {
            CLog.e(TAG, "quramResizeRGBA - src buffer(%s) or dst buffer(%s) is null", _src, _dst);
            return false;
        }

        ByteBuffer inputBuffer = _src.rentByteBuffer();
        ByteBuffer outputBuffer = _dst.rentByteBuffer();

        boolean result = quramResizeRGBA(inputBuffer, outputBuffer, _srcWidth, _srcHeight, _dstWidth, _dstHeight, _addMarker, _type);

        _src.returnByteBuffer(inputBuffer);
        _dst.returnByteBuffer(outputBuffer);

        return result;
    }

    /**
     * Same checks and default type as quramResizeRGBA; the native call gets only the source and
     * destination sizes, with no stride values.
     */
    public static boolean quramResizePackedNV21(ByteBuffer _src, ByteBuffer _dst, int _srcWidth, int _srcHeight, int _dstWidth, int _dstHeight, QuramResizeType... _type) {
        if (_src == null || _dst == null) {
            CLog.e(TAG, "quramResizePackedNV21 - src buffer(%s) or dst buffer(%s) is null", _src, _dst);
            return false;
        }

        if (_srcWidth < 1 || _srcHeight < 1) {
            CLog.e(TAG, "quramResizePackedNV21 - srcWidth(%s) or srcHeight(%d) is invalid", _srcWidth, _srcHeight);
            return false;
        }

        if (_dstWidth < 1 || _dstHeight < 1) {
            CLog.e(TAG, "quramResizePackedNV21 - dstWidth(%s) or dstHeight(%d) is invalid", _dstWidth, _dstHeight);
            return false;
        }

        QuramResizeType type = (_type.length > 0) ? _type[0] : QuramResizeType.getDefaultType();

        int result = nativeQuramResizePackedNV21(_src, _dst, _srcWidth, _srcHeight, _dstWidth, _dstHeight, type.getTypeId());

        if (result != NO_ERROR) {
            CLog.e(TAG, "quramResizePackedNV21 - nativeQuramResizePackedNV21 fail(%d)", result);
            return false;
        }

        return true;
    }

    /**
     * Same borrow-and-return pattern as the RGBA DirectBuffer overload.
     */
    public static boolean quramResizePackedNV21(DirectBuffer _src, DirectBuffer _dst, int _srcWidth, int _srcHeight, int _dstWidth, int _dstHeight, QuramResizeType... _type) {
        if (_src == null || _dst == null) {
            CLog.e(TAG, "quramResizePackedNV21 - src buffer(%s) or dst buffer(%s) is null", _src, _dst);
            return false;
        }

        ByteBuffer inputBuffer = _src.rentByteBuffer();
        ByteBuffer outputBuffer = _dst.rentByteBuffer();

        boolean result = quramResizePackedNV21(inputBuffer, outputBuffer, _srcWidth, _srcHeight, _dstWidth, _dstHeight, _type);

        _src.returnByteBuffer(inputBuffer);
        _dst.returnByteBuffer(outputBuffer);

        return result;
    }

    /**
     * Like quramResizePackedNV21, but also passes a source stride width and height, each of which
     * must be at least 1; the destination is described by its width and height alone.
     */
    public static boolean quramResizeNV21ToPackedNV21(ByteBuffer _src, ByteBuffer _dst, int _srcWidth, int _srcHeight,
                                                      int _srcStrideWidth, int _srcStrideHeight,
                                                      int _dstWidth, int _dstHeight, QuramResizeType... _type) {
        if (_src == null || _dst == null) {
            CLog.e(TAG, "quramResizeNV21ToPackedNV21 - src buffer(%s) or dst buffer(%s) is null", _src, _dst);
            return false;
        }

        if (_srcWidth < 1 || _srcHeight < 1) {
            CLog.e(TAG, "quramResizeNV21ToPackedNV21 - srcWidth(%s) or srcHeight(%d) is invalid", _srcWidth, _srcHeight);
            return false;
        }

        if (_srcStrideWidth < 1 || _srcStrideHeight < 1) {
            CLog.e(TAG, "quramResizeNV21ToPackedNV21 - srcPaddedWidth(%s) or srcPaddedHeight(%d) is invalid", _srcStrideWidth, _srcStrideHeight);
            return false;
        }

        if (_dstWidth < 1 || _dstHeight < 1) {
            CLog.e(TAG, "quramResizeNV21ToPackedNV21 - dstWidth(%s) or dstHeight(%d) is invalid", _dstWidth, _dstHeight);
            return false;
        }

        QuramResizeType type = (_type.length > 0) ? _type[0] : QuramResizeType.getDefaultType();

        int result = nativeQuramResizeNV21ToPackedNV21(_src, _dst, _srcWidth, _srcHeight, _srcStrideWidth, _srcStrideHeight, _dstWidth, _dstHeight, type.getTypeId());

        if (result != NO_ERROR) {
            CLog.e(TAG, "quramResizeNV21ToPackedNV21 - nativeQuramResizeNV21ToPackedNV21 fail(%d)", result);
            return false;
        }

        return true;
    }

    /**
     * The padded width and height arguments go to the ByteBuffer overload as its stride width and
     * height.
     */
    public static boolean quramResizeNV21ToPackedNV21(DirectBuffer _src, DirectBuffer _dst, int _srcWidth, int _srcHeight,
                                                      int _srcPaddedWidth, int _srcPaddedHeight,
                                                      int _dstWidth, int _dstHeight, QuramResizeType... _type) {
        if (_src == null || _dst == null) {
            CLog.e(TAG, "quramResizeNV21ToPackedNV21 - src buffer(%s) or dst buffer(%s) is null", _src, _dst);
            return false;
        }

        ByteBuffer inputBuffer = _src.rentByteBuffer();
        ByteBuffer outputBuffer = _dst.rentByteBuffer();

        boolean result = quramResizeNV21ToPackedNV21(inputBuffer, outputBuffer, _srcWidth, _srcHeight, _srcPaddedWidth, _srcPaddedHeight, _dstWidth, _dstHeight, _type);

        _src.returnByteBuffer(inputBuffer);
        _dst.returnByteBuffer(outputBuffer);

        return result;
    }

    /**
     * Resizes NV21 with source stride values straight into RGBA, joining the stride checks of
     * quramResizeNV21ToPackedNV21 with the _addMarker flag of quramResizeRGBA.
     */
    public static boolean quramResizeNV21ToRGBA(ByteBuffer _src, ByteBuffer _dst, int _srcWidth, int _srcHeight,
                                                int _srcStrideWidth, int _srcStrideHeight,
                                                int _dstWidth, int _dstHeight, boolean _addMarker, QuramResizeType... _type) {
        if (_src == null || _dst == null) {
            CLog.e(TAG, "quramResizeNV21ToRGBA - src buffer(%s) or dst buffer(%s) is null", _src, _dst);
            return false;
        }

        if (_srcWidth < 1 || _srcHeight < 1) {
            CLog.e(TAG, "quramResizeNV21ToRGBA - srcWidth(%s) or srcHeight(%d) is invalid", _srcWidth, _srcHeight);
            return false;
        }

        if (_srcStrideWidth < 1 || _srcStrideHeight < 1) {
            CLog.e(TAG, "quramResizeNV21ToRGBA - srcPaddedWidth(%s) or srcPaddedHeight(%d) is invalid", _srcStrideWidth, _srcStrideHeight);
            return false;
        }

        if (_dstWidth < 1 || _dstHeight < 1) {
            CLog.e(TAG, "quramResizeNV21ToRGBA - dstWidth(%s) or dstHeight(%d) is invalid", _dstWidth, _dstHeight);
            return false;
        }

        QuramResizeType type = (_type.length > 0) ? _type[0] : QuramResizeType.getDefaultType();

        int result = nativeQuramResizeNV21ToRGBA(_src, _dst, _srcWidth, _srcHeight, _srcStrideWidth, _srcStrideHeight, _dstWidth, _dstHeight, _addMarker, type.getTypeId());

        if (result != NO_ERROR) {
            CLog.e(TAG, "quramResizeNV21ToRGBA - nativeQuramResizeNV21ToRGBA fail(%d)", result);
            return false;
        }

        return true;
    }

    /**
     * Borrows and returns both ByteBuffers around the ByteBuffer overload, as the other
     * DirectBuffer wrappers do.
     */
    public static boolean quramResizeNV21ToRGBA(DirectBuffer _src, DirectBuffer _dst, int _srcWidth, int _srcHeight,
                                                int _srcPaddedWidth, int _srcPaddedHeight,
                                                int _dstWidth, int _dstHeight, boolean _addMarker, QuramResizeType... _type) {
        if (_src == null || _dst == null) {
            CLog.e(TAG, "quramResizeNV21ToRGBA - src buffer(%s) or dst buffer(%s) is null", _src, _dst);
            return false;
        }

        ByteBuffer inputBuffer = _src.rentByteBuffer();
        ByteBuffer outputBuffer = _dst.rentByteBuffer();

        boolean result = quramResizeNV21ToRGBA(inputBuffer, outputBuffer, _srcWidth, _srcHeight, _srcPaddedWidth, _srcPaddedHeight, _dstWidth, _dstHeight, _addMarker, _type);

        _src.returnByteBuffer(inputBuffer);
        _dst.returnByteBuffer(outputBuffer);

        return result;
    }

    /**
     * Converts packed NV21 to RGBA at the same size in one native call; both buffers are handed
     * back before the result is checked, so they are returned even on failure.
     */
    public static boolean convertPackedNV21ToRGBA(DirectBuffer _src, DirectBuffer _dst, int _width, int _height, boolean _addMarker) {
        if (_src == null || _dst == null) {
            CLog.e(TAG, "convertPackedNV21ToRGBA - src buffer(%s) or dst buffer(%s) is null", _src, _dst);
            return false;
        }

        if ((_width < 1) || (_height < 1)) {
            CLog.e(TAG, "convertPackedNV21ToRGBA - width(%s) or height(%d) is invalid", _width, _height);
            return false;
        }

        ByteBuffer inputBuffer = _src.rentByteBuffer();
        ByteBuffer outputBuffer = _dst.rentByteBuffer();

        int result = nativeConvertPackedNV21ToRGBA(inputBuffer, outputBuffer, _width, _height, _addMarker);

        _src.returnByteBuffer(inputBuffer);
        _dst.returnByteBuffer(outputBuffer);

        if (result != NO_ERROR) {
            CLog.e(TAG, "convertPackedNV21ToRGBA - nativeConvertPackedNV21ToRGBA fail(%d)", result);
            return false;
        }

        return true;
    }

    /**
     * Converts a _partialWidth by _partialHeight part of the source. Only the buffers, the full
     * size and the partial size are checked; direction, rotation and stride go to native code
     * unchecked.
     */
    public static boolean convertPackedNV21ToRGBA_Partial(DirectBuffer _src, DirectBuffer _dst,
                                                          int _direction, int _width, int _height,
                                                          int _partialWidth, int _partialHeight,
                                                          boolean _addMarker, int _rotate, int _stride) {
        if (_src == null || _dst == null) {
            CLog.e(TAG, "convertPackedNV21ToRGBA_Partial - src buffer(%s) or dst buffer(%s) is null", _src, _dst);
            return false;
        }

        if ((_width < 1) || (_height < 1)) {
            CLog.e(TAG, "convertPackedNV21ToRGBA_Partial - width(%s) or height(%d) is invalid", _width, _height);
            return false;
        }

        if ((_partialWidth < 1) || (_partialHeight < 1)) {
            CLog.e(TAG, "convertPackedNV21ToRGBA_Partial - partialWidth(%s) or partialHeight(%d) is invalid", _partialWidth, _partialHeight);
            return false;
        }

        ByteBuffer inputBuffer = _src.rentByteBuffer();
        ByteBuffer outputBuffer = _dst.rentByteBuffer();

        int result = nativeConvertPackedNV21ToRGBA_Partial(inputBuffer, outputBuffer,
                _direction, _width, _height,
                _partialWidth, _partialHeight,
                _addMarker, _rotate, _stride);

        _src.returnByteBuffer(inputBuffer);
        _dst.returnByteBuffer(outputBuffer);

        if (result != NO_ERROR) {
            CLog.e(TAG, "convertPackedNV21ToRGBA_Partial - nativeConvertPackedNV21ToRGBA_Partial fail(%d)", result);
            return false;
        }

        return true;
    }

    /**
     * Repacks a strided YUV_420_888 ImageBuffer into packed NV21. Checks run in order: null
     * buffers, source format, destination capacity, then source stride info; any failure returns
     * false before native code runs. On success the destination takes the source ImageInfo and
     * stride info built from the image's own width and height.
     */
    public static boolean convertNV21ToPackedNV21(ImageBuffer _src, ImageBuffer _dst) {
        if (_src == null || _dst == null) {
            CLog.e(TAG, "convertNV21ToPackedNV21 - source buffer (%s) or dst buffer(%s) is null", _src, _dst);
            return false;
        }

        ImageInfo imageInfo = _src.getImageInfo();
        Size size = imageInfo.getSize();

        if (imageInfo.getFormat() != ImageFormat.YUV_420_888) {
            CLog.e(TAG, "convertNV21ToPackedNV21 - source format(%d) is not YUV_420_888", imageInfo.getFormat());
            return false;
        }

        // Capacity is compared with the packed size, width * height * 3 / 2, because that is what
        // the destination receives.
        int requiredSize = ImageUtils.getNV21BufferSize(size);
        if (requiredSize > _dst.capacity()) {
            CLog.e(TAG, "convertNV21ToPackedNV21 - destination buffer capacity(%d) is too small", _dst.capacity());
            return false;
        }

        ImageInfo.StrideInfo strideInfo = imageInfo.getStrideInfo();

        if (strideInfo == null) {
            CLog.e(TAG, "convertNV21ToPackedNV21 - source strideInfo is null");
            return false;
        }

        ByteBuffer inputBuffer = _src.rentByteBuffer();
        ByteBuffer outputBuffer = _dst.rentByteBuffer();

        // The source layout is given by its row stride and height slice; width and height give the
        // region that is copied.
        int result = nativeConvertNV21ToPackedNV21(inputBuffer, outputBuffer,
                size.getWidth(), size.getHeight(),
                strideInfo.getRowStride(), strideInfo.getHeightSlice());

        _src.returnByteBuffer(inputBuffer);
        _dst.returnByteBuffer(outputBuffer);

        if (result != NO_ERROR) {
            CLog.e(TAG, "convertNV21ToPackedNV21 - nativeConvertNV21ToPackedNV21 fail(%d)", result);
            return false;
        }


        // Image info is updated only after a successful native call, so a failed conversion leaves
        // the destination's earlier info in place.
        _dst.setImageInfo(imageInfo);
        _dst.getImageInfo().setStrideInfo(new ImageInfo.StrideInfo(size, size.getWidth(), size.getHeight()));

        return true;
    }

    /**
     * Repacks a YUV_420_888 camera Image, whose planes may have any row and pixel strides, into a
     * packed NV21 ImageBuffer. Each plane's buffer, row stride and pixel stride go to native code
     * as parallel arrays indexed by plane. On success the destination's info is set from the
     * Image, with stride info from its own width and height.
     */
    public static boolean convertFlexibleYuvToPackedNV21(Image _image, ImageBuffer _dst) {
        if (_image == null || _dst == null) {
            CLog.e(TAG, "convertFlexibleYuvToPackedNV21 - source image (%s) or dst buffer(%s) is null", _image, _dst);
            return false;
        }

        if (_image.getFormat() != ImageFormat.YUV_420_888) {
            CLog.e(TAG, "convertFlexibleYuvToPackedNV21 - source image format(%d) is not YUV_420_888", _image.getFormat());
            return false;
        }

        // The destination must hold at least width * height * 3 / 2 bytes; 1920x1080 needs
        // 3110400.
        if (getNV21BufferSize(_image.getWidth(), _image.getHeight()) > _dst.capacity()) {
            CLog.e(TAG, "convertFlexibleYuvToPackedNV21 - dst buffer capacity(%d) is too small", _dst.capacity());
            return false;
        }

        Image.Plane[] planes = _image.getPlanes();

        ByteBuffer[] srcPlanes = new ByteBuffer[3];
        int[] strides = new int[3];
        int[] pixelStrides = new int[3];
        Size size = new Size(_image.getWidth(), _image.getHeight());

        for (int i = 0; i < planes.length; i++) {
            srcPlanes[i] = planes[i].getBuffer();
            strides[i] = planes[i].getRowStride();
            pixelStrides[i] = planes[i].getPixelStride();
        }

        ByteBuffer dstBuffer = _dst.rentByteBuffer();

        int result = nativeConvertFlexibleYuvToPackedNV21(srcPlanes, dstBuffer, size.getWidth(), size.getHeight(), strides, pixelStrides);

        _dst.returnByteBuffer(dstBuffer);

        if (result != NO_ERROR) {
            CLog.e(TAG, "convertFlexibleYuvToPackedNV21 - nativeConvertFlexibleYuvToPackedNV21 fail(%d)", result);
            return false;
        }

        _dst.setImageInfo(_image, null);
        _dst.getImageInfo().setStrideInfo(new ImageInfo.StrideInfo(size, size.getWidth(), size.getHeight()));

        return true;
    }

    /**
     * Returns 0 when either buffer is null, otherwise the value the native call computes from the
     * two plane buffers.
     */
    public static long getPlaneOffset(ByteBuffer _basePane, ByteBuffer _nextPlane) {
        if (_basePane == null || _nextPlane == null) {
            CLog.e(TAG, "getPlaneOffset - base plane (%s) or next plane (%s) is null", _basePane, _nextPlane);
            return 0;
        }

        return nativeGetPlaneOffset(_basePane, _nextPlane);
    }

    public static int getRGBAMakerSize() {
        return RGBA_MAKER_SIZE;
    }

    /**
     * JPEG and DEPTH_POINT_CLOUD share the BLOB code, DEPTH16 and the Y16 code share the Y16 code,
     * and any other format passes through unchanged. Because of this sharing, the reverse mapping
     * needs isDepth to tell them apart.
     */
    public static int toHalPixelFormat(int imageFormat) {
        switch (imageFormat) {
            case ImageFormat.JPEG:
            case ImageFormat.DEPTH_POINT_CLOUD:
                return HAL_PIXEL_FORMAT_BLOB;
            case ImageFormat.DEPTH16:
            case HAL_PIXEL_FORMAT_Y16:
                return HAL_PIXEL_FORMAT_Y16;
            default:
                return imageFormat;
        }
    }

    /**
     * isDepth picks DEPTH_POINT_CLOUD or DEPTH16 over JPEG or the Y16 code. Example:
     * toImageFormat(toHalPixelFormat(ImageFormat.JPEG), false) gives JPEG again, while passing
     * true gives DEPTH_POINT_CLOUD.
     */
    public static int toImageFormat(int halPixelFormat, boolean isDepth) {
        switch (halPixelFormat) {
            case HAL_PIXEL_FORMAT_BLOB:
                return isDepth ? ImageFormat.DEPTH_POINT_CLOUD : ImageFormat.JPEG;
            case HAL_PIXEL_FORMAT_Y16:
                return isDepth ? ImageFormat.DEPTH16 : HAL_PIXEL_FORMAT_Y16;
            default:
                return halPixelFormat;
        }
    }

    /**
     * Each constant's typeId is what the resize wrappers pass as the method argument of the native
     * resize calls.
     */
    public enum QuramResizeType {
        BILINEAR(0),
        BILINEAR_EX(1),
        FOUR_SAMPLING(2),
        LANCZOS(3);

        private final int typeId;

        QuramResizeType(int _typeId) {
            this.typeId = _typeId;
        }

        public int getTypeId() {
            return this.typeId;
        }

        /**
         * Used by each resize wrapper when the caller passes no type argument.
         */
        public static QuramResizeType getDefaultType() {
            return LANCZOS;
        }
    }
}
