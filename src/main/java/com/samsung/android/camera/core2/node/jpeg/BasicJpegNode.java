/*
 * Encodes a YUV picture to JPEG in Java, then has native code build the final output from those
 * bytes, the capture metadata and an optional thumbnail. A caller must pass a configuration to
 * setCompressConfiguration before processPicture. Without one, each call reports
 * CONFIGURATION_FAIL and returns null, and onDeinitialized clears it again. processPicture runs
 * under the node's lock: it repacks a strided input into packed NV21, encodes it with YuvImage,
 * derives a small JPEG thumbnail from the encoded bytes and reports progress at 0, 50 and 100.
 * Native progress events reach the same NodeCallback once onInitialized has registered the
 * listener.
 */
package com.samsung.android.camera.core2.node.jpeg;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.camera2.CaptureResult;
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

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.Optional;

public class BasicJpegNode extends JpegNodeBase {
    private static final int JPEG_NODE_RESERVED_EXIF_SIZE = 200;
    private static final int JPEG_NODE_APP1_EXIF_SIZE = 1000;
    /**
     * 64 * 1024 - 1 = 65535, the largest value a 16-bit segment length field can hold.
     */
    private static final int JPEG_NODE_JPEG_MAX_SEGMENT_SIZE = 64 * 1024 - 1; // 2 bytes to indicate data length
    /**
     * Room left for the thumbnail inside one segment after the two EXIF allowances: 65535 - 1000 -
     * 200 = 64335 bytes.
     */
    private static final int JPEG_NODE_MAX_THUMBNAIL_SIZE = JPEG_NODE_JPEG_MAX_SEGMENT_SIZE - JPEG_NODE_APP1_EXIF_SIZE - JPEG_NODE_RESERVED_EXIF_SIZE;

    private static final CLog.Tag BASIC_JPEG_TAG = new CLog.Tag(BasicJpegNode.class.getSimpleName());
    /**
     * Command id 0. Its argument types match the call in processPicture: the encoded JPEG, the
     * thumbnail or null, then the metadata. The returned buffer becomes the node output.
     */
    private static final NativeNode.Command<DirectBuffer> NATIVE_COMMAND_WRITE_EXIF = new NativeNode.Command<DirectBuffer>(0, DirectBuffer.class, DirectBuffer.class, JpegUtils.JpegMetadata.class) {};

    /**
     * Set by setCompressConfiguration and cleared by onDeinitialized. processPicture writes
     * rawSize into this same object, so the caller's instance sees the change.
     */
    private CompressConfiguration mCompressConfiguration;

    private final NodeCallback mNodeCallback;

    public BasicJpegNode(NodeCallback callback) {
        // Node id 1000100 with a native side, which nativeCall and the native progress listener
        // depend on.
        super(1000100, BASIC_JPEG_TAG, true);
        ConditionChecker.checkNotNull(callback, "callback");
        mNodeCallback = callback;
    }

    @Override
    public ImageBuffer processPicture(ImageBuffer picture, ExtraBundle info) {
        synchronized (this) {
            DirectBuffer jpegData = null;
            ImageBuffer packedPictureBuffer = null;
            CLog.i(BASIC_JPEG_TAG, "processPicture E");
            if (mCompressConfiguration == null) {
                CLog.e(BASIC_JPEG_TAG, "processPicture X: failed because compressConfiguration is null");
                mNodeCallback.onError(CONFIGURATION_FAIL);
                return null;
            }

            try {
                switch (mCompressConfiguration.compressType) {
                    case ENCODE:

                        ImageInfo imageInfo = picture.getImageInfo();
                        Size pictureSize = imageInfo.getSize();

                        if (pictureSize == null) {
                            CLog.e(BASIC_JPEG_TAG, "processPicture X: failed because pictureSize is null");
                            mNodeCallback.onError(ERROR_UNKNOWN);
                            return null;
                        }

                        // YuvImage is built below with null strides, so it assumes rows lie
                        // exactly width bytes apart. A strided input is therefore first copied
                        // into a packed NV21 buffer. The input is released here and the packed
                        // copy takes its place.
                        if (!picture.getImageInfo().getStrideInfo().isPackedFormat()) {
                            packedPictureBuffer = ImageBuffer.allocate(ImageUtils.getNV21BufferSize(pictureSize), imageInfo);
                            ImageUtils.convertNV21ToPackedNV21(picture, packedPictureBuffer);
                            picture.release();
                            picture = packedPictureBuffer;
                            imageInfo = picture.getImageInfo();
                            picture.rewind();
                        }

                        // Taken from the buffer actually encoded, so after repacking it is the
                        // packed buffer's capacity.
                        mCompressConfiguration.rawSize = picture.capacity();

                        String physicalCameraId = SemCaptureResult.get(imageInfo.getCaptureResult(), SemCaptureResult.CONTROL_RUNNING_PHYSICAL_ID);
                        CLog.i(BASIC_JPEG_TAG, "physicalCameraId : "+physicalCameraId);
                        // Capability values are looked up for the physical camera named in the
                        // capture result. With no camCapability in the configuration, a null
                        // capability is passed. addThumbnail is forwarded as is.
                        JpegUtils.JpegMetadata metadata = JpegUtils.loadJpegMetadata(
                                imageInfo,
                                mCompressConfiguration.camCapability == null ? null : new JpegUtils.CamCapability(
                                        mCompressConfiguration.camCapability.getControlAeCompensationStep(physicalCameraId),
                                        mCompressConfiguration.camCapability.getLensInfoAvailableApertures(physicalCameraId)),
                                mCompressConfiguration.extJpegMetadata,
                                mCompressConfiguration.addThumbnail);

                        mNodeCallback.onProgress(0);

                        // YuvImage needs a heap byte array, so the whole buffer is copied. The
                        // rewind puts the position back to 0 for later reads of picture.
                        byte[] rawPictureArr = new byte[picture.capacity()];
                        picture.get(rawPictureArr);
                        picture.rewind();

                        int pictureWidth = pictureSize.getWidth();
                        int pictureHeight = pictureSize.getHeight();
                        YuvImage yuvImage = new YuvImage(rawPictureArr, ImageFormat.NV21, pictureWidth, pictureHeight, null);

                        ByteArrayOutputStream pictureStream = new ByteArrayOutputStream();
                        // The crop rectangle covers the full frame, and the quality comes from the
                        // configuration (96 unless changed).
                        yuvImage.compressToJpeg(new Rect(0, 0, pictureWidth, pictureHeight), mCompressConfiguration.quality, pictureStream);

                        // A capture result without JPEG_THUMBNAIL_SIZE gives 0x0, which skips
                        // scaling, so no thumbnail is made.
                        Size thumbSize = Optional.ofNullable(imageInfo.getCaptureResult().get(CaptureResult.JPEG_THUMBNAIL_SIZE)).orElse(new Size(0, 0));
                        int thumbWidth = thumbSize.getWidth();
                        int thumbHeight = thumbSize.getHeight();

                        ByteArrayOutputStream thumbStream = new ByteArrayOutputStream();
                        // The thumbnail is scaled from a bitmap of the JPEG just encoded, not from
                        // the YUV data.
                        Bitmap originBitmap = ImageUtils.makeBitmap(pictureStream.toByteArray());
                        Bitmap scaledBitmap = (thumbWidth > 0 && thumbHeight > 0) ? Bitmap.createScaledBitmap(originBitmap, thumbWidth, thumbHeight, true) : null;

                        // lower the quality until the thumbnail fits into the exif segment
                        for (int i = 50; scaledBitmap != null && i >= 10; i -= 10) {
                            // Every attempt writes into the same stream, so it is emptied first.
                            // If no quality from 50 down to 10 fits under 64335 bytes, the loop
                            // ends holding whatever the quality 10 attempt wrote.
                            thumbStream.reset();
                            if (scaledBitmap.compress(Bitmap.CompressFormat.JPEG, i, thumbStream)) {
                                if (thumbStream.size() <= JPEG_NODE_MAX_THUMBNAIL_SIZE) {
                                    CLog.i(BASIC_JPEG_TAG, "making thumbnail for exif is success.(" + i + ")");
                                    break;
                                }
                            }
                        }

                        byte[] thumbArr = thumbStream.toByteArray();
                        mNodeCallback.onProgress(50);

                        // A thumbnail is always sent to onThumbnail; it is only embedded in the
                        // file when addThumbnail is set. A zero thumbnail size makes none.
                        DirectBuffer thumbBuffer = null;
                        if (thumbArr.length > 0) {
                            // The bytes are copied into a direct buffer and rewound, so both
                            // onThumbnail and the native command read from position 0.
                            thumbBuffer = DirectBuffer.allocate(thumbArr.length);
                            thumbBuffer.put(thumbArr);
                            thumbBuffer.rewind();

                            // The size reported is the requested thumbnail size from the capture
                            // result, not a measured one.
                            mNodeCallback.onThumbnail(thumbBuffer, ImageFormat.JPEG, new Size(thumbWidth, thumbHeight));
                        }

                        byte[] encodedBytes = pictureStream.toByteArray();
                        DirectBuffer encodedDirectBuffer = DirectBuffer.allocate(encodedBytes.length);
                        encodedDirectBuffer.put(encodedBytes);
                        // Rewound so the native command reads the encoded JPEG from its start.
                        encodedDirectBuffer.rewind();

                        // Passing null here leaves the output without an embedded thumbnail,
                        // although onThumbnail has already received one.
                        jpegData = nativeCall(NATIVE_COMMAND_WRITE_EXIF,
                                encodedDirectBuffer,
                                !mCompressConfiguration.addThumbnail ? null : thumbBuffer,
                                metadata);

                        mNodeCallback.onProgress(100);
                        break;
                    // Unlike the other failures, this returns null without calling onError.
                    case DECODE:
                        CLog.e(BASIC_JPEG_TAG, "processPicture X: failed because Decode is not supported.");
                        return null;
                    // Any other type leaves jpegData null, so the code after the switch reports
                    // PROCESSING_FAIL.
                    default:
                        break;
                }
            } catch (InvalidOperationException | NumberFormatException e) {
                CLog.e(BASIC_JPEG_TAG, "processPicture X: fail - " + e);
                mNodeCallback.onError(PROCESSING_FAIL);
                return null;
            } finally {
                // Runs on every exit from the try, including the early returns, so the packed copy
                // made above is always released here.
                if (packedPictureBuffer != null) {
                    packedPictureBuffer.release();
                }
            }

            if (jpegData != null) {
                // The native result is wrapped with the processed buffer's image info, and its
                // format is then set to JPEG.
                ImageBuffer jpegImageBuffer = ImageBuffer.wrap(jpegData, picture.getImageInfo());
                jpegImageBuffer.getImageInfo().setFormat(ImageFormat.JPEG);
                CLog.i(BASIC_JPEG_TAG, "processPicture X");
                return jpegImageBuffer;
            } else {
                CLog.e(BASIC_JPEG_TAG, "processPicture X: failed encoding or decoding");
                mNodeCallback.onError(PROCESSING_FAIL);
                return null;
            }
        }
    }

    @Override
    public synchronized void setCompressConfiguration(CompressConfiguration compressConfiguration) {
        // A null configuration is rejected. The object is stored by reference, not copied.
        ConditionChecker.checkNotNull(compressConfiguration, "compressConfiguration");
        mCompressConfiguration = compressConfiguration;
    }

    /**
     * Listener for native event type 1. Each value goes straight to onProgress, alongside the 0,
     * 50 and 100 reported from Java.
     */
    private final NativeNode.NativeCallback<Integer, Void, Void> mEncodingProcessCallback = new NativeNode.NativeCallback<Integer, Void, Void>(1) {
        @Override
        public void onPostEventFromNative(Integer progress, Void v2, Void v3) {
            mNodeCallback.onProgress(progress);
        }
    };

    @Override
    protected synchronized void onInitialized(Map<NativeNode.Command<?>, Object[]> commandConfig) {
        // The listener is attached before the base initialization runs.
        setNativeCallback(mEncodingProcessCallback);
        super.onInitialized(commandConfig);
    }

    @Override
    protected void onDeinitialized() {
        super.onDeinitialized();
        // Cleared after base deinitialization, so a later processPicture fails with
        // CONFIGURATION_FAIL until a new configuration is set.
        mCompressConfiguration = null;
    }
}
