/*
 * Relays camera-core capture events to the maker-interface callbacks, with one static method per
 * event grouped into nested helper classes by callback type. Each method logs the event and checks
 * the callback and any required payload for null. If either is null, the method does nothing more.
 * Image payloads then pass a format gate: accepted frames are copied into a new direct ByteBuffer
 * by createByteBuffer (raw bytes) or createPackedByteBuffer (NV21 without row padding), and their
 * format, size and capture metadata are wrapped in PictureDataInfo or DataInfo. Unsupported
 * formats are logged as errors and the callback is not told. The burst helper also chooses per
 * call between the forwarder's own buffer path and a direct call to its target.
 */
package com.samsung.android.camera.core2.callbackutil;

import android.graphics.ImageFormat;
import android.media.Image;
import android.net.Uri;
import android.util.Size;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.MakerInterface.ThumbnailCallback.DataInfo;
import com.samsung.android.camera.core2.container.PictureDataInfo;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Optional;

/**
 * Contains only static nested helpers and two private buffer builders, with no fields, so every
 * call stands alone and shares no state with other calls.
 */
public class CallbackHelper {
    /**
     * Copies a YUV frame into a new direct buffer in packed NV21 layout, so the receiver gets
     * contiguous rows whatever stride the source used. The copy is returned rewound to position 0
     * and does not share storage with pictureData.
     */
    private static ByteBuffer createPackedByteBuffer(@NonNull ImageBuffer pictureData) {
        ImageInfo imageInfo = pictureData.getImageInfo();
        // The destination size comes only from the image dimensions, not from
        // pictureData.capacity(), so row padding in the source never makes the output larger.
        int bufferSize = ImageUtils.getNV21BufferSize(imageInfo.getSize());
        ByteBuffer buffer = ByteBuffer.allocateDirect(bufferSize);
        // The source is rewound first so the copy starts at byte 0 even if earlier code has
        // already read from pictureData.
        pictureData.rewind();
        // When the stride info says the data is already packed, there is no padding to remove, so
        // a plain bulk copy gives the packed layout.
        if (imageInfo.getStrideInfo().isPackedFormat()) {
            pictureData.get(buffer);
        } else {
            // The converter works on ImageBuffer, so the destination is wrapped to receive the
            // repacked rows while keeping the same underlying direct storage.
            ImageUtils.convertNV21ToPackedNV21(pictureData, ImageBuffer.wrap(buffer, false, null));
        }
        // Rewinding the result lets the receiver read from the start without first calling flip or
        // rewind.
        buffer.rewind();
        buffer.rewind();
        return buffer;
    }

    /**
     * Copies every byte of pictureData, up to its capacity, into a new direct buffer without
     * changing the layout. It is used for JPEG, format -1, FLEX_RGBA_8888, and YUV in
     * PictureCallbackHelper. The receiver's copy is independent of the source.
     */
    private static ByteBuffer createByteBuffer(@NonNull ImageBuffer pictureData) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(pictureData.capacity());
        // The rewind before the copy makes it start at byte 0. The rewind after it puts the source
        // back at the start, so a later reader of the same ImageBuffer does not find it already
        // consumed.
        pictureData.rewind();
        pictureData.get(buffer);
        pictureData.rewind();
        buffer.rewind();
        return buffer;
    }

    /**
     * Forwards post-processor status changes. A null callback still produces the log line but
     * nothing else, and camDevice is passed on even when it is null.
     */
    public static class PostProcessorStatusCallbackHelper {
        public static void onPostProcessorActive(@NonNull CLog.Tag tag,
                @Nullable MakerInterface.PostProcessorStatusCallback postProcessorStatusCallback,
                @Nullable CamDevice camDevice) {
            CLog.i(tag,
                    "PostProcessorCallbackHelper onPostProcessorActive - PostProcessorCallbackHelper %s, " +
                            "camDevice %s", postProcessorStatusCallback, camDevice);
            // Optional.ofNullable followed by ifPresent acts only as a null check here: the
            // callback runs once when present and is skipped otherwise.
            Optional.ofNullable(postProcessorStatusCallback).ifPresent(callback -> {
                callback.onPostProcessorActive(camDevice);
            });
        }

        public static void onPostProcessorReady(@NonNull CLog.Tag tag,
                @Nullable MakerInterface.PostProcessorStatusCallback postProcessorStatusCallback,
                @Nullable CamDevice camDevice) {
            CLog.i(tag,
                    "PostProcessorCallbackHelper onPostProcessorReady - PostProcessorCallbackHelper %s, camDevice %s",
                    postProcessorStatusCallback, camDevice);
            Optional.ofNullable(postProcessorStatusCallback).ifPresent(callback -> {
                callback.onPostProcessorReady(camDevice);
            });
        }
    }

    /**
     * Forwards the capture lifecycle events of MakerInterface.PictureCallback. Each method logs
     * the callback as the hex of its identity hash instead of calling its toString. A null
     * callback logs as "0", because System.identityHashCode(null) returns 0.
     */
    public static class PictureCallbackHelper {
        public static void onError(@NonNull CLog.Tag tag, @Nullable MakerInterface.PictureCallback pictureCallback,
                int reason, @Nullable CamDevice camDevice) {
            CLog.i(tag, "PictureCallbackHelper onError - pictureCallback(%s), reason %d, camDevice %s",
                    Integer.toHexString(System.identityHashCode(pictureCallback)), reason, camDevice);

            // Error codes are passed through unchanged; no check is made on the value of reason.
            Optional.ofNullable(pictureCallback).ifPresent(callback -> {
                callback.onError(reason, camDevice);
            });
        }

        /**
         * Delivers a finished picture. A copy of the data is made, and the callback receives it
         * together with metadata built from the ImageBuffer's ImageInfo and the processed option
         * from extraBundle.
         */
        public static void onPictureTaken(@NonNull CLog.Tag tag, @Nullable MakerInterface.PictureCallback pictureCallback,
                @Nullable ImageBuffer pictureData, @NonNull ExtraBundle extraBundle,
                @Nullable CamDevice camDevice) {
            CLog.i(tag, "PictureCallbackHelper onPictureTaken - pictureCallback(%s), pictureData %s, camDevice: %s",
                    Integer.toHexString(System.identityHashCode(pictureCallback)), pictureData, camDevice);

            // If either the callback or the data is null, only the entry log is written. No error
            // is logged and the callback hears nothing.
            if (pictureCallback != null && pictureData != null) {
                ImageInfo imageInfo = pictureData.getImageInfo();
                // Formats -1, YUV_420_888 and JPEG share one path. In this helper YUV is sent
                // through createByteBuffer as raw bytes, while STPictureCallbackHelper packs YUV
                // with createPackedByteBuffer.
                switch (imageInfo.getFormat()) {
                    case -1:
                    case ImageFormat.YUV_420_888:
                    case ImageFormat.JPEG:
                        // The processed option falls back to 0 when extraBundle has no
                        // INFO_PROCESSED_OPTION entry. If the entry is present, its value is
                        // passed unchanged. The bundle is read twice, once for the null test and
                        // once for the value.
                        pictureCallback.onPictureTaken(createByteBuffer(pictureData),
                                new PictureDataInfo(imageInfo.getFormat(), imageInfo.getSize(),
                                        imageInfo.getCaptureResult(), extraBundle.get(
                                        ExtraBundle.INFO_PROCESSED_OPTION) == null ?
                                        0 : extraBundle.get(
                                        ExtraBundle.INFO_PROCESSED_OPTION)), camDevice);
                        break;
                    // Any other format is dropped after an error log. The callback's onError is
                    // not called, so the receiver sees no event at all for that frame.
                    default:
                        CLog.e(tag, "PictureCallbackHelper onPictureTaken - unsupported pictureFormat %d",
                                imageInfo.getFormat());
                }
            }
        }

        /**
         * Uses the same null checks, format gate and metadata as onPictureTaken but calls
         * onProcessingPictureTaken. A change to the accepted formats or the processed-option
         * fallback in one should be matched in the other.
         */
        public static void onProcessingPictureTaken(@NonNull CLog.Tag tag,
                @Nullable MakerInterface.PictureCallback pictureCallback,
                @Nullable ImageBuffer pictureData, @NonNull ExtraBundle extraBundle,
                @Nullable CamDevice camDevice) {
            CLog.i(tag, "PictureCallbackHelper onProcessingPictureTaken - pictureCallback(%s), " +
                            "pictureData %s, camDevice %s", Integer.toHexString(System.identityHashCode(pictureCallback)),
                    pictureData, camDevice);

            if (pictureCallback != null && pictureData != null) {
                ImageInfo imageInfo = pictureData.getImageInfo();
                switch (imageInfo.getFormat()) {
                    case -1:
                    case ImageFormat.YUV_420_888:
                    case ImageFormat.JPEG:
                        pictureCallback.onProcessingPictureTaken(createByteBuffer(pictureData),
                                new PictureDataInfo(imageInfo.getFormat(), imageInfo.getSize(),
                                        imageInfo.getCaptureResult(), extraBundle.get(
                                        ExtraBundle.INFO_PROCESSED_OPTION) == null ?
                                        0 : extraBundle.get(
                                        ExtraBundle.INFO_PROCESSED_OPTION)), camDevice);
                        break;
                    default:
                        CLog.e(tag, "PictureCallbackHelper onProcessingPictureTaken - " +
                                "unsupported pictureFormat %d", imageInfo.getFormat());
                }
            }
        }

        /**
         * Forwarded only when resultUri is non-null. resultFile is not checked and may reach the
         * callback as null.
         */
        public static void onDraftPostProcessingPictureTaken(@NonNull CLog.Tag tag,
                @Nullable MakerInterface.PictureCallback pictureCallback, @Nullable Uri resultUri,
                @Nullable File resultFile, @Nullable CamDevice camDevice) {
            CLog.i(tag, "PictureCallbackHelper onDraftPostProcessingPictureTaken - pictureCallback(%s), " +
                            "resultUri %s, camDevice %s", Integer.toHexString(System.identityHashCode(pictureCallback)),
                    resultUri, camDevice);
            if (pictureCallback != null && resultUri != null) {
                pictureCallback.onDraftPostProcessingPictureTaken(resultUri, resultFile, camDevice);
            }
        }

        /**
         * There is no payload here, so the only condition for forwarding is a non-null callback.
         */
        public static void onPostProcessingError(@NonNull CLog.Tag tag,
                @Nullable MakerInterface.PictureCallback pictureCallback, @Nullable CamDevice camDevice) {
            CLog.i(tag, "PictureCallbackHelper onPostProcessingError - pictureCallback(%s), camDevice %s",
                    Integer.toHexString(System.identityHashCode(pictureCallback)), camDevice);
            if (pictureCallback != null) {
                pictureCallback.onPostProcessingError(camDevice);
            }
        }


        /**
         * Unlike the draft variant, which requires a URI, this event requires a non-null
         * resultFile before it reaches the callback.
         */
        public static void onPostProcessingPictureTaken(@NonNull CLog.Tag tag,
                @Nullable MakerInterface.PictureCallback pictureCallback, @Nullable File resultFile,
                @Nullable CamDevice camDevice) {
            CLog.i(tag, "PictureCallbackHelper onPostProcessingPictureTaken - pictureCallback(%s), " +
                            "resultFile %s, camDevice %s", Integer.toHexString(System.identityHashCode(pictureCallback)),
                    resultFile, camDevice);
            if (pictureCallback != null && resultFile != null) {
                pictureCallback.onPostProcessingPictureTaken(resultFile, camDevice);
            }
        }

        /**
         * The progress value is passed as given, with no clamping or range check, so any int the
         * caller supplies reaches the callback.
         */
        public static void onProgress(@NonNull CLog.Tag tag, @Nullable MakerInterface.PictureCallback pictureCallback,
                int progress, @Nullable CamDevice camDevice) {
            CLog.i(tag, "PictureCallbackHelper onProgress - pictureCallback(%s), progress %d, camDevice %s",
                    Integer.toHexString(System.identityHashCode(pictureCallback)), progress, camDevice);

            Optional.ofNullable(pictureCallback).ifPresent(callback -> {
                callback.onProgress(progress, camDevice);
            });
        }

        /**
         * Uses the same null-only check as onProgress. The int is passed through untouched to
         * onProcessingFrameCollected.
         */
        public static void onProcessingFrameCollected(@NonNull CLog.Tag tag,
                @Nullable MakerInterface.PictureCallback pictureCallback, int progress,
                @Nullable CamDevice camDevice) {
            CLog.i(tag, "PictureCallbackHelper onProcessingFrameCollected - pictureCallback(%s), progress %d, camDevice %s",
                    Integer.toHexString(System.identityHashCode(pictureCallback)), progress, camDevice);

            Optional.ofNullable(pictureCallback).ifPresent(callback -> {
                callback.onProcessingFrameCollected(progress, camDevice);
            });
        }

        /**
         * Carries no payload; it reaches the callback whenever the callback is non-null.
         */
        public static void onPostProcessingFrameCollectionCompleted(@NonNull CLog.Tag tag,
                @Nullable MakerInterface.PictureCallback pictureCallback, @Nullable CamDevice camDevice) {
            CLog.i(tag, "PictureCallbackHelper onPostProcessingFrameCollectionCompleted - pictureCallback(%s), " +
                            "camDevice %s", Integer.toHexString(System.identityHashCode(pictureCallback)), camDevice);

            Optional.ofNullable(pictureCallback).ifPresent(callback -> {
                callback.onPostProcessingFrameCollectionCompleted(camDevice);
            });
        }

        /**
         * Works like the completed event above but calls onPostProcessingFrameCollectionStopped.
         */
        public static void onPostProcessingFrameCollectionStopped(@NonNull CLog.Tag tag,
                @Nullable MakerInterface.PictureCallback pictureCallback, @Nullable CamDevice camDevice) {
            CLog.i(tag, "PictureCallbackHelper onPostProcessingFrameCollectionStopped - pictureCallback(%s), " +
                            "camDevice %s", Integer.toHexString(System.identityHashCode(pictureCallback)), camDevice);

            Optional.ofNullable(pictureCallback).ifPresent(callback -> {
                callback.onPostProcessingFrameCollectionStopped(camDevice);
            });
        }

        /**
         * timeStamp is a boxed Long that may be null. It is passed through without a check and is
         * not written to the log.
         */
        public static void onShutter(@NonNull CLog.Tag tag, @Nullable MakerInterface.PictureCallback pictureCallback,
                @Nullable Long timeStamp, @Nullable CamDevice camDevice) {
            CLog.i(tag, "PictureCallbackHelper onShutter - pictureCallback(%s), camDevice %s",
                    Integer.toHexString(System.identityHashCode(pictureCallback)), camDevice);

            Optional.ofNullable(pictureCallback).ifPresent(callback -> {
                callback.onShutter(timeStamp, camDevice);
            });
        }
    }

    /**
     * Each event has two overloads. The ByteBuffer overloads hand the caller's buffer to the
     * callback as is. The ImageBuffer overloads take format and size from ImageInfo and deliver a
     * new direct copy.
     */
    public static final class ThumbnailCallbackHelper {
        /**
         * Accepts only YUV_420_888, a narrower set than the ByteBuffer overload of
         * onThumbnailTaken. The receiver gets the same buffer object as the caller, so any
         * position or content changes made by either side are seen by the other.
         */
        public static void onDraftThumbnailTaken(@NonNull CLog.Tag tag,
                @Nullable MakerInterface.ThumbnailCallback thumbnailCallback,
                @Nullable ByteBuffer draftThumbnailData, int thumbnailFormat,
                @Nullable Size thumbnailSize, @Nullable CamDevice camDevice) {
            CLog.i(tag, "ThumbnailCallbackHelper onDraftThumbnailTaken - thumbnailCallback(%s), camDevice: %s",
                    Integer.toHexString(System.identityHashCode(thumbnailCallback)), camDevice);
            // All three of callback, data and size must be non-null. Any other combination ends
            // after the log, and no error is logged.
            if (thumbnailCallback != null && draftThumbnailData != null && thumbnailSize != null) {
                switch (thumbnailFormat) {
                    case ImageFormat.YUV_420_888:
                        thumbnailCallback.onDraftThumbnailTaken(draftThumbnailData,
                                new DataInfo(thumbnailFormat, thumbnailSize), camDevice);
                        break;
                    default:
                        CLog.e(tag, "ThumbnailCallbackHelper onDraftThumbnailTaken - unsupported thumbnailFormat %d",
                                thumbnailFormat);
                }
            }
        }

        /**
         * Takes format and size from the ImageBuffer itself. YUV_420_888 is the only format
         * accepted, and it is repacked into contiguous NV21 before delivery.
         */
        public static void onDraftThumbnailTaken(@NonNull CLog.Tag tag,
                @Nullable MakerInterface.ThumbnailCallback thumbnailCallback,
                @Nullable ImageBuffer draftThumbnailData, @Nullable CamDevice camDevice) {
            CLog.i(tag, "ThumbnailCallbackHelper onDraftThumbnailTaken - ThumbnailCallback(%s)," +
                            " draftThumbnailData %s, camDevice %s", Integer.toHexString(System.identityHashCode(thumbnailCallback)),
                    draftThumbnailData, camDevice);
            if (thumbnailCallback != null && draftThumbnailData != null) {
                ImageInfo imageInfo = draftThumbnailData.getImageInfo();
                switch (imageInfo.getFormat()) {
                    case ImageFormat.YUV_420_888:
                        // createPackedByteBuffer supplies a new buffer, so the receiver's copy
                        // stays valid independently of draftThumbnailData.
                        thumbnailCallback.onDraftThumbnailTaken(createPackedByteBuffer(draftThumbnailData),
                                new DataInfo(imageInfo.getFormat(), imageInfo.getSize()), camDevice);
                        break;
                    default:
                        CLog.e(tag, "ThumbnailCallbackHelper onDraftThumbnailTaken - unsupported thumbnailFormat %d",
                                imageInfo.getFormat());
                }
            }
        }

        /**
         * The caller's ByteBuffer is passed as given for formats -1, YUV_420_888, FLEX_RGBA_8888 and
         * JPEG. A null buffer or null size drops the event.
         */
        public static void onThumbnailTaken(@NonNull CLog.Tag tag,
                @Nullable MakerInterface.ThumbnailCallback thumbnailCallback, @Nullable ByteBuffer thumbnailData,
                int thumbnailFormat, @Nullable Size thumbnailSize, @Nullable CamDevice camDevice) {
            CLog.i(tag, "ThumbnailCallbackHelper onThumbnailTaken - thumbnailCallback(%s), camDevice %s",
                    Integer.toHexString(System.identityHashCode(thumbnailCallback)), camDevice);
            if (thumbnailCallback != null && thumbnailData != null && thumbnailSize != null) {
                switch (thumbnailFormat) {
                    case -1:
                    case ImageFormat.YUV_420_888:
                    case ImageFormat.FLEX_RGBA_8888:
                    case ImageFormat.JPEG:
                        thumbnailCallback.onThumbnailTaken(thumbnailData,
                                new DataInfo(thumbnailFormat, thumbnailSize), camDevice);
                        break;
                    default:
                        CLog.e(tag,
                                "ThumbnailCallbackHelper onThumbnailTaken - unsupported thumbnailFormat %d",
                                thumbnailFormat);
                }
            }
        }

        /**
         * Every accepted format is copied, so the buffer given to the callback never shares
         * storage with thumbnailData.
         */
        public static void onThumbnailTaken(@NonNull CLog.Tag tag,
                @Nullable MakerInterface.ThumbnailCallback thumbnailCallback, @Nullable ImageBuffer thumbnailData,
                @Nullable CamDevice camDevice) {
            CLog.i(tag, "ThumbnailCallbackHelper onThumbnailTaken - ThumbnailCallback(%s)," +
                            " thumbnailData %s, camDevice %s", Integer.toHexString(System.identityHashCode(thumbnailCallback)),
                    thumbnailData, camDevice);
            if (thumbnailCallback != null && thumbnailData != null) {
                ImageInfo imageInfo = thumbnailData.getImageInfo();
                switch (imageInfo.getFormat()) {
                    case -1:
                    case ImageFormat.FLEX_RGBA_8888:
                    case ImageFormat.JPEG:
                        thumbnailCallback.onThumbnailTaken(createByteBuffer(thumbnailData),
                                new DataInfo(imageInfo.getFormat(), imageInfo.getSize()), camDevice);
                        break;
                    // YUV_420_888 is the only format repacked here. Formats -1, FLEX_RGBA_8888 and JPEG go
                    // out as raw bytes through createByteBuffer.
                    case ImageFormat.YUV_420_888:
                        thumbnailCallback.onThumbnailTaken(createPackedByteBuffer(thumbnailData),
                                new DataInfo(imageInfo.getFormat(), imageInfo.getSize()), camDevice);
                        break;
                    default:
                        CLog.e(tag, "ThumbnailCallbackHelper onThumbnailTaken - unsupported thumbnailFormat %d",
                                imageInfo.getFormat());
                }
            }
        }
    }

    /**
     * Accepts only RAW_SENSOR and copies it inline with the same steps as createByteBuffer. The
     * callback receives metadata that includes the processed option.
     */
    public static final class RawPictureCallbackHelper {
        public static void onPictureTaken(@NonNull CLog.Tag tag,
                @Nullable MakerInterface.RawPictureCallback rawPictureCallback,
                @Nullable ImageBuffer pictureData, @NonNull ExtraBundle extraBundle,
                @Nullable CamDevice camDevice) {
            CLog.i(tag, "RawPictureCallbackHelper onPictureTaken - rawPictureCallback %s, pictureData %s, camDevice %s",
                    rawPictureCallback, pictureData, camDevice);
            if (rawPictureCallback != null && pictureData != null) {
                ImageInfo imageInfo = pictureData.getImageInfo();
                switch (imageInfo.getFormat()) {
                    case ImageFormat.RAW_SENSOR:
                        // The buffer is sized to the full capacity of the source, so the whole RAW
                        // buffer is copied byte for byte with no repacking.
                        ByteBuffer buffer = ByteBuffer.allocateDirect(pictureData.capacity());
                        pictureData.rewind();
                        pictureData.get(buffer);
                        // The source is rewound after the copy so it is back at position 0 for any
                        // later reader, and the copy is rewound so the receiver starts at byte 0.
                        pictureData.rewind();
                        buffer.rewind();
                        // The processed option falls back to 0 when absent, in the same way as the
                        // PictureCallbackHelper paths.
                        rawPictureCallback.onPictureTaken(buffer,
                                new PictureDataInfo(imageInfo.getFormat(), imageInfo.getSize(),
                                        imageInfo.getCaptureResult(), extraBundle.get(
                                        ExtraBundle.INFO_PROCESSED_OPTION) == null ?
                                        0 : extraBundle.get(
                                        ExtraBundle.INFO_PROCESSED_OPTION)), camDevice);
                        break;
                    default:
                        CLog.e(tag, "RawPictureCallbackHelper onPictureTaken - unsupported pictureFormat: %d",
                                imageInfo.getFormat());
                }
            }
        }
    }

    /**
     * Unlike the other helpers, it logs nothing on entry, only on an unsupported format. The Image
     * object is passed to the forwarder without any copy, so the forwarder works on the same image
     * the caller holds.
     */
    public static class PreviewCallbackHelper {
        public static void onPreviewFrame(@NonNull CLog.Tag tag,
                @Nullable BufferCallbackForwarder.PreviewBufferCallbackForwarder previewCallbackForwarder,
                @Nullable Image previewData, @Nullable CamDevice camDevice) {
            if (previewCallbackForwarder != null && previewData != null) {
                // Only YUV_420_888 preview frames reach the forwarder. Any other format is logged
                // and dropped.
                switch (previewData.getFormat()) {
                    case ImageFormat.YUV_420_888:
                        previewCallbackForwarder.onPreviewFrame(previewData, camDevice);
                        break;
                    default:
                        CLog.e(tag, "PreviewCallbackHelper onPreviewFrame - unsupported previewFormat %d", previewData.getFormat());
                }
            }
        }
    }

    /**
     * Routes burst events through a BurstPictureBufferCallbackForwarder. When the forwarder has a
     * buffer forwarder, it handles the event itself. Otherwise the event goes straight to the
     * target returned by getTarget().
     */
    public static final class BurstPictureCallbackHelper {
        public static void onBurstPictureCompleted(@NonNull CLog.Tag tag, @Nullable BufferCallbackForwarder
                .BurstPictureBufferCallbackForwarder burstPictureCallbackForwarder, int sequenceId,
                @Nullable CamDevice camDevice) {
            CLog.i(tag, "BurstPictureCallbackHelper onBurstPictureCompleted - burstPictureCallbackForwarder %s " +
                    "sequenceId %d camDevice %s", burstPictureCallbackForwarder, sequenceId, camDevice);
            if (burstPictureCallbackForwarder != null) {
                // In the buffer-forwarder path, the forwarder receives only sequenceId. Only the
                // direct path passes camDevice to the target.
                if (burstPictureCallbackForwarder.getBufferForwarder() != null) {
                    burstPictureCallbackForwarder.onBurstPictureCompleted(sequenceId);
                } else {
                    burstPictureCallbackForwarder.getTarget().onBurstPictureCompleted(sequenceId, camDevice);
                }
            }
        }

        /**
         * Whether or not a buffer forwarder is present, the start event always goes directly to
         * the target.
         */
        public static void onBurstPictureStarted(@NonNull CLog.Tag tag,
                @Nullable BufferCallbackForwarder.BurstPictureBufferCallbackForwarder
                burstPictureCallbackForwarder, int sequenceId, @Nullable CamDevice camDevice) {
            CLog.i(tag, "BurstPictureCallbackHelper onBurstPictureStarted - burstPictureCallbackForwarder %s " +
                    "sequenceId %d camDevice %s", burstPictureCallbackForwarder, sequenceId, camDevice);
            Optional.ofNullable(burstPictureCallbackForwarder).ifPresent(callback -> {
                callback.getTarget().onBurstPictureStarted(sequenceId, camDevice);
            });
        }

        public static void onBurstPictureTaken(@NonNull CLog.Tag tag,
                @Nullable BufferCallbackForwarder.BurstPictureBufferCallbackForwarder burstPictureCallbackForwarder,
                @Nullable ImageBuffer pictureData, @Nullable CamDevice camDevice) {
            CLog.i(tag, "BurstPictureCallbackHelper onBurstPictureTaken - burstPictureCallbackForwarder %s, " +
                    "pictureData %s, camDevice %s", burstPictureCallbackForwarder, pictureData, camDevice);
            // Both the forwarder and the data must be non-null before the format is checked.
            if (burstPictureCallbackForwarder != null && pictureData != null) {
                ImageInfo imageInfo = pictureData.getImageInfo();
                switch (imageInfo.getFormat()) {
                    // JPEG is the only burst format accepted; any other is logged as unsupported.
                    case ImageFormat.JPEG:
                        // The buffer-forwarder path hands over the ImageBuffer itself, uncopied.
                        // The direct path copies it with createByteBuffer and builds
                        // PictureDataInfo without a processed option.
                        if (burstPictureCallbackForwarder.getBufferForwarder() != null) {
                            burstPictureCallbackForwarder.onBurstPictureTaken(pictureData, camDevice);
                        } else {
                            // This log and the one after the call bracket the direct call to the
                            // target, so an entry line without a matching exit line marks a call
                            // that has not returned.
                            CLog.i(tag, "direct forward without bufferForwarder E");
                            burstPictureCallbackForwarder.getTarget().onBurstPictureTaken(
                                    createByteBuffer(pictureData),
                                    new PictureDataInfo(imageInfo.getFormat(), imageInfo.getSize(),
                                            imageInfo.getCaptureResult()), camDevice);
                            CLog.i(tag, "direct forward without bufferForwarder  X");
                        }
                        break;
                    default:
                        CLog.e(tag, "BurstPictureCallbackHelper onBurstPictureTaken - unsupported pictureFormat %d",
                                imageInfo.getFormat());
                }
            }
        }
    }

    /**
     * Forwards the STPictureCallback events. Unlike PictureCallbackHelper, YUV frames here are
     * packed into contiguous NV21, while -1 and JPEG are copied raw.
     */
    public static class STPictureCallbackHelper {
        public static void onError(@NonNull CLog.Tag tag, @Nullable MakerInterface.STPictureCallback sTPictureCallback,
                int errorCode, @Nullable CamDevice camDevice) {
            CLog.i(tag, "STPictureCallback onError - sTPictureCallback(%s), error %d, camDevice %s",
                    Integer.toHexString(System.identityHashCode(sTPictureCallback)), errorCode, camDevice);

            Optional.ofNullable(sTPictureCallback).ifPresent(callback -> {
                callback.onError(errorCode, camDevice);
            });
        }

        /**
         * lastFrameNumber appears in the log line. The callback receives sequenceId and camDevice.
         */
        public static void onPictureSequenceCompleted(@NonNull CLog.Tag tag,
                @Nullable MakerInterface.STPictureCallback sTPictureCallback,
                int sequenceId, long lastFrameNumber, @Nullable CamDevice camDevice) {
            CLog.i(tag, "STPictureCallbackHelper onPictureSequenceCompleted - sTPictureCallback(%s)," +
                            " sequenceId %d, frameNumber %d, camDevice %s",
                    Integer.toHexString(System.identityHashCode(sTPictureCallback)),
                    sequenceId, lastFrameNumber, camDevice);

            Optional.ofNullable(sTPictureCallback).ifPresent(callback -> {
                callback.onPictureSequenceCompleted(sequenceId, camDevice);
            });
        }

        /**
         * The processed option comes from extraBundle, falling back to 0 when absent, on both
         * format paths.
         */
        public static void onPictureTaken(@NonNull CLog.Tag tag,
                @Nullable MakerInterface.STPictureCallback sTPictureCallback,
                @Nullable ImageBuffer pictureData, @NonNull ExtraBundle extraBundle,
                @Nullable CamDevice camDevice) {
            CLog.i(tag, "STPictureCallbackHelper onPictureTaken - sTPictureCallback(%s), pictureData %s, camDevice %s",
                    Integer.toHexString(System.identityHashCode(sTPictureCallback)), pictureData, camDevice);

            if (sTPictureCallback != null && pictureData != null) {
                ImageInfo imageInfo = pictureData.getImageInfo();
                switch (imageInfo.getFormat()) {
                    // YUV is repacked so the receiver gets NV21 sized by the image dimensions
                    // instead of the padded source capacity.
                    case ImageFormat.YUV_420_888:
                        sTPictureCallback.onPictureTaken(createPackedByteBuffer(pictureData),
                                new PictureDataInfo(imageInfo.getFormat(), imageInfo.getSize(),
                                        imageInfo.getCaptureResult(), extraBundle.get(
                                        ExtraBundle.INFO_PROCESSED_OPTION) == null ?
                                        0 : extraBundle.get(
                                        ExtraBundle.INFO_PROCESSED_OPTION)), camDevice);
                        break;
                    // For -1 and JPEG, the full source capacity is copied byte for byte, because
                    // these formats are not repacked.
                    case -1:
                    case ImageFormat.JPEG:
                        sTPictureCallback.onPictureTaken(createByteBuffer(pictureData),
                                new PictureDataInfo(imageInfo.getFormat(), imageInfo.getSize(),
                                        imageInfo.getCaptureResult(), extraBundle.get(
                                        ExtraBundle.INFO_PROCESSED_OPTION) == null ?
                                        0 : extraBundle.get(
                                        ExtraBundle.INFO_PROCESSED_OPTION)), camDevice);
                        break;
                    default:
                        CLog.e(tag, "STPictureCallbackHelper onPictureTaken - unsupported pictureFormat %d",
                                imageInfo.getFormat());
                }
            }
        }

        /**
         * Carries only camDevice. It reaches the callback whenever the callback is non-null.
         */
        public static void onPictureTakeCompleted(@NonNull CLog.Tag tag,
                @Nullable MakerInterface.STPictureCallback sTPictureCallback, @Nullable CamDevice camDevice) {
            CLog.i(tag, "STPictureCallbackHelper onPictureTakeCompleted - sTPictureCallback(%s), camDevice %s",
                    Integer.toHexString(System.identityHashCode(sTPictureCallback)), camDevice);

            Optional.ofNullable(sTPictureCallback).ifPresent(callback -> {
                callback.onPictureTakeCompleted(camDevice);
            });
        }

        /**
         * The error code is passed unchanged to onPictureTakenWithError. No frame data goes with
         * it.
         */
        public static void onPictureTakenWithError(@NonNull CLog.Tag tag,
                @Nullable MakerInterface.STPictureCallback sTPictureCallback,
                int errorCode, @Nullable CamDevice camDevice) {
            CLog.i(tag, "STPictureCallbackHelper onPictureTakenWithError - sTPictureCallback(%s), error %d, camDevice %s",
                    Integer.toHexString(System.identityHashCode(sTPictureCallback)), errorCode, camDevice);

            Optional.ofNullable(sTPictureCallback).ifPresent(callback -> {
                callback.onPictureTakenWithError(errorCode, camDevice);
            });
        }

        /**
         * timeStamp may be null and is passed as is. The log records only the callback and the
         * device.
         */
        public static void onShutter(@NonNull CLog.Tag tag,
                @Nullable MakerInterface.STPictureCallback sTPictureCallback, @Nullable Long timeStamp,
                @Nullable CamDevice camDevice) {
            CLog.i(tag, "STPictureCallbackHelper onShutter - sTPictureCallback(%s), camDevice %s",
                    Integer.toHexString(System.identityHashCode(sTPictureCallback)), camDevice);

            Optional.ofNullable(sTPictureCallback).ifPresent(callback -> {
                callback.onShutter(timeStamp, camDevice);
            });
        }

        /**
         * Mirrors onPictureTaken but also passes imageInfo.getPicType() as the last
         * PictureDataInfo argument, so the receiver can tell which kind of unprocessed picture it
         * has.
         */
        public static void onUnProcessedPictureTaken(@NonNull CLog.Tag tag,
                @Nullable MakerInterface.STPictureCallback sTPictureCallback,
                @Nullable ImageBuffer pictureData, @NonNull ExtraBundle extraBundle,
                @Nullable CamDevice camDevice) {
            CLog.i(tag, "STPictureCallbackHelper onUnProcessedPictureTaken - sTPictureCallback(%s), pictureData %s, camDevice %s",
                    Integer.toHexString(System.identityHashCode(sTPictureCallback)), pictureData, camDevice);

            if (sTPictureCallback != null && pictureData != null) {
                ImageInfo imageInfo = pictureData.getImageInfo();
                switch (imageInfo.getFormat()) {
                    case ImageFormat.YUV_420_888:
                        // The packed copy of the YUV frame is held in buffer so it can be passed
                        // to the callback along with the metadata.
                        ByteBuffer buffer = createPackedByteBuffer(pictureData);
                        sTPictureCallback.onUnProcessedPictureTaken(buffer,
                                new PictureDataInfo(imageInfo.getFormat(), imageInfo.getSize(),
                                        imageInfo.getCaptureResult(), extraBundle.get(
                                        ExtraBundle.INFO_PROCESSED_OPTION) == null ?
                                        0 : extraBundle.get(
                                        ExtraBundle.INFO_PROCESSED_OPTION), imageInfo.getPicType()), camDevice);
                        break;
                    case -1:
                    case ImageFormat.JPEG:
                        // The buffer variable declared in the YUV case is in scope for the whole
                        // switch block, so this case assigns it without declaring it again. Every
                        // path assigns it before use.
                        buffer = createByteBuffer(pictureData);
                        sTPictureCallback.onUnProcessedPictureTaken(buffer,
                                new PictureDataInfo(imageInfo.getFormat(), imageInfo.getSize(),
                                        imageInfo.getCaptureResult(), extraBundle.get(
                                        ExtraBundle.INFO_PROCESSED_OPTION) == null ?
                                        0 : extraBundle.get(
                                        ExtraBundle.INFO_PROCESSED_OPTION), imageInfo.getPicType()), camDevice);
                        break;
                    default:
                        CLog.e(tag, "STPictureCallbackHelper onUnProcessedPictureTaken - unsupported pictureFormat %d",
                                imageInfo.getFormat());
                }
            }
        }
    }

}
