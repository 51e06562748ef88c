package com.samsung.android.camera.core2.node.jpeg;

import android.graphics.ImageFormat;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.JpegUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Common base for JPEG nodes. ENCODE and DECODE are the values of compressType, and the error
 * codes are passed to NodeCallback.onError.
 */
public abstract class JpegNodeBase extends Node {
    public static final int ENCODE = 0;
    public static final int DECODE = 1;

    /**
     * Error codes delivered through NodeCallback.onError.
     */
    public static final int ERROR_UNKNOWN = 0;
    public static final int CONFIGURATION_FAIL = 1;
    public static final int PROCESSING_FAIL = 2;

    protected JpegNodeBase(int nodeId, CLog.Tag tag, boolean hasNativeSide) {
        super(nodeId, tag, hasNativeSide);
    }

    public static class CompressConfiguration {
        /**
         * Leaves compressType at 0, which equals ENCODE; strides stay 0 until set.
         */
        public CompressConfiguration() {
        }

        /**
         * Strides are taken from imageInfo at construction time. Nodes may overwrite them per
         * picture.
         */
        public CompressConfiguration(CamCapability camCapability, ImageInfo imageInfo, boolean addThumbnail) {
            this.compressType = ENCODE;
            this.camCapability = camCapability;
            this.addThumbnail = addThumbnail;
            this.rowStride = imageInfo.getStrideInfo().getRowStride();
            this.heightSlice = imageInfo.getStrideInfo().getHeightSlice();
        }

        /**
         * Thumbnail embedding is on by default.
         */
        public CompressConfiguration(CamCapability camCapability, ImageInfo imageInfo) {
            this(camCapability, imageInfo, true);
        }

        /**
         * Compress type. 0 - encode; 1 - decode.
         */
        public int compressType;

        /**
         * Raw buffer format. YUV_420_888, etc.
         */
        public int format = ImageFormat.YUV_420_888;

        /**
         * JPEG quality factor. 96 - default.
         */
        public int quality = 96;

        /**
         * Input raw data total size.
         */
        public int rawSize;

        /**
         * Row stride of the raw input. ExternalJpegNode resets it for each picture, and to the
         * region width when cropping.
         */
        public int rowStride;

        /**
         * Height slice of the raw input, handled the same way as rowStride.
         */
        public int heightSlice;

        /**
         * Camera capability info.
         */
        public CamCapability camCapability;

        /**
         * True if the thumbnail should be added to the JPEG.
         */
        public boolean addThumbnail;

        /**
         * External JPEG metadata.
         */
        public JpegUtils.ExternalJpegMetadata extJpegMetadata;
    }

    /**
     * Callbacks may be invoked from native event delivery as well as from processPicture.
     */
    public interface NodeCallback {
        /**
         * Provide the thumbnail output
         *
         * @param buffer directbuffer that includes the thumbnail data.
         * @param imageFormat thumbnail image format
         * @param size thumbnail image size
         */
        void onThumbnail(DirectBuffer buffer, int imageFormat, Size size);

        /**
         * Provide callback for an error(s)
         *
         * @param errorCode error code such as CONFIGURATION_FAIL or PROCESSING_FAIL
         */
        void onError(int errorCode);

        /**
         * Provide callback for a progress of jpeg encoding
         *
         * @param progressNumber progress number
         */
        void onProgress(int progressNumber);
    }

    /**
     * Compression configuration.
     *
     * @param compressConfiguration Compress parameters such as:
     *                              - compress type.
     *                              - quality.
     *                              - thumbnail.
     *                              - etc.
     */
    public abstract void setCompressConfiguration(CompressConfiguration compressConfiguration);

    /**
     * Source-only annotation with no members; it has no effect at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface TYPE {}
}
