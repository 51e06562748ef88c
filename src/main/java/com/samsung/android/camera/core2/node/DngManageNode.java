/*
 * Turns a raw picture into DNG output through a native command, using metadata built from a
 * capture result and the camera's capabilities. Callers must run loadDngMetadata first, because
 * setThumbnailBuffer and setDateTime amend that metadata and throw if it is absent. processPicture
 * uses up the metadata: it is cleared after each attempt, so every picture needs a fresh load,
 * while the thumbnail buffer stays until it is replaced or released. All public methods are
 * synchronized on the node, so loads, edits and processing do not interleave. Each failure is
 * reported through NodeCallback.onError and a null return.
 */
package com.samsung.android.camera.core2.node;

import android.hardware.camera2.TotalCaptureResult;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.DngUtils;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageUtils;

public class DngManageNode extends Node {
    private static final CLog.Tag DNG_MANAGE_TAG = new CLog.Tag(DngManageNode.class.getSimpleName());

    /**
     * Command 100 takes the picture, the thumbnail buffer and the metadata. The empty anonymous
     * body makes a concrete subclass, so Command's constructor can read DirectBuffer as the return
     * type by reflection.
     */
    private static final NativeNode.Command<DirectBuffer> NATIVE_COMMAND_WITH_THUMBNAIL =
            new NativeNode.Command<DirectBuffer>(100, DirectBuffer.class, DirectBuffer.class,
                    DngUtils.DngMetadata.class) {
            };
    /**
     * Command 101 does the same conversion but takes no thumbnail argument.
     */
    private static final NativeNode.Command<DirectBuffer> NATIVE_COMMAND_WITHOUT_THUMBNAIL =
            new NativeNode.Command<DirectBuffer>(101, DirectBuffer.class, DngUtils.DngMetadata.class) {
            };

    /**
     * Set by loadDngMetadata and reset to null after every processPicture, whether it succeeds or
     * fails.
     */
    private DngUtils.DngMetadata mDngMetaData = null;
    private final NodeCallback mNodeCallback;

    public interface NodeCallback {
        void onError();
    }

    /**
     * Kept across pictures. Null selects command 101 in processPicture.
     */
    private DirectBuffer mThumbnailBuffer = null;

    public DngManageNode(NodeCallback callback) {
        super(180, DNG_MANAGE_TAG, true);
        ConditionChecker.checkNotNull(callback, "callback");
        mNodeCallback = callback;
    }

    public synchronized void loadDngMetadata(TotalCaptureResult captureResult, CamCapability capability, Size pictureSize) {
        ConditionChecker.checkNotNull(captureResult, "captureResult");
        ConditionChecker.checkNotNull(capability, "capability");
        ConditionChecker.checkNotNull(pictureSize, "pictureSize");

        // The Samsung-specific black level pattern and white level are used when the capability
        // reports them. Otherwise the standard sensor values are used.
        DngUtils.CamCapability dngCamCapability = new DngUtils.CamCapability(
                capability.getSamsungSensorBlackLevelPattern() != null ?
                        capability.getSamsungSensorBlackLevelPattern() : capability.getSensorBlackLevelPattern(),
                capability.getSamsungSensorInfoWhiteLevel() != null ?
                        capability.getSamsungSensorInfoWhiteLevel() : capability.getSensorInfoWhiteLevel(),
                capability.getSensorColorTransform1(),
                capability.getSensorColorTransform2(),
                capability.getSensorCalibrationTransform1(),
                capability.getSensorCalibrationTransform2(),
                capability.getSensorReferenceIlluminant1(),
                capability.getSensorReferenceIlluminant2(),
                capability.getSensorForwardMatrix1(),
                capability.getSensorForwardMatrix2(),
                capability.getSensorInfoColorFilterArrangement());

        mDngMetaData = DngUtils.getDngMetadataFromCaptureResult(captureResult, dngCamCapability, pictureSize);
    }

    @Override
    public synchronized ImageBuffer processPicture(ImageBuffer picture, ExtraBundle extra) {
        CLog.i(DNG_MANAGE_TAG, "processPicture E");
        DirectBuffer ret;

        // Catches both a missing load and a second picture sent after the metadata was already
        // used.
        if (mDngMetaData == null) {
            CLog.e(DNG_MANAGE_TAG, "processPicture X: failed because dngMetaData is null");
            mNodeCallback.onError();
            return null;
        }

        try {
            if (mThumbnailBuffer != null) {
                ret = nativeCall(NATIVE_COMMAND_WITH_THUMBNAIL, picture, mThumbnailBuffer, mDngMetaData);
            } else {
                ret = nativeCall(NATIVE_COMMAND_WITHOUT_THUMBNAIL, picture, mDngMetaData);
            }
        } catch (InvalidOperationException e) {
            CLog.e(DNG_MANAGE_TAG, "processPicture X: fail - " + e);
            mNodeCallback.onError();
            return null;
        } finally {
            // Runs on success and on exception alike, so one loaded metadata can never serve a
            // second picture.
            mDngMetaData = null;
        }

        if (ret == null) {
            CLog.e(DNG_MANAGE_TAG, "processPicture X: failed to make dng");
            mNodeCallback.onError();
            return null;
        }

        CLog.i(DNG_MANAGE_TAG, "processPicture X");
        // The native result is wrapped with the input picture's image info.
        return ImageBuffer.wrap(ret, picture.getImageInfo());
    }

    @Override
    public synchronized void release() {
        mThumbnailBuffer = null;
        mDngMetaData = null;
        super.release();
    }

    public synchronized void setThumbnailBuffer(DirectBuffer thumbNailBuffer, Size thumbnailSize, Size jpegThumbnailSize) {
        // A null buffer only clears the thumbnail and needs no loaded metadata. A non-null buffer
        // requires both sizes and loaded metadata.
        if (thumbNailBuffer != null) {
            ConditionChecker.checkNotNull(thumbnailSize, "thumbnailSize");
            ConditionChecker.checkNotNull(jpegThumbnailSize, "jpegThumbnailSize");
            if (mDngMetaData == null) {
                throw new InvalidOperationException("setThumbnailBuffer fail - dngMetaData is not loaded");
            }


            mDngMetaData.thumbnail_image_width = thumbnailSize.getWidth();
            mDngMetaData.thumbnail_image_height = thumbnailSize.getHeight();
            // The thumbnail byte count comes from the NV21 buffer size of thumbnailSize. The JPEG
            // thumbnail dimensions are recorded separately.
            mDngMetaData.thumbnail_size = ImageUtils.getNV21BufferSize(thumbnailSize);
            mDngMetaData.thumbnail_jpeg_width = jpegThumbnailSize.getWidth();
            mDngMetaData.thumbnail_jpeg_height = jpegThumbnailSize.getHeight();
        }
        // Assigned only after the checks pass, so a throw leaves the previous thumbnail in place.
        mThumbnailBuffer = thumbNailBuffer;
    }

    public synchronized void setDateTime(String dateTime) {
        if (mDngMetaData == null) {
            throw new InvalidOperationException("setDateTime fail - dngMetaData is not loaded");
        }

        // Stored as given. It reaches the output only if set before processPicture uses up the
        // metadata.
        mDngMetaData.date_time = dateTime;
    }
}
