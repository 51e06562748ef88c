/*
 * Receives camera2 capture events for one burst picture request and relays them to the burst
 * picture callback and to the preview state callback. Each completed frame's result is paired by
 * sensor timestamp with picture data in a table shared through CamDeviceImpl, and the data is sent
 * when an entry for that timestamp already exists. Notices for the burst callback are posted to
 * CamDeviceImpl's picture handler. When the sequence completes or is aborted, the request's entry
 * is dropped from the request-info table and the capture state is set to 0. On completion only,
 * free image buffers may also be discarded.
 */
package com.samsung.android.camera.core2.device;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.ImageReader;
import android.os.Handler;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.CamDeviceRequestOptions;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.util.BlockingImageReader;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.MemoryUtils;

import java.util.Objects;
import java.util.Optional;

/**
 * Internal CaptureCallback of CamDevice for a burst picture request.
 */
class CamDeviceBurstPicCaptureCallback extends CameraCaptureSession.CaptureCallback {
    /**
     * Capability of current camera device
     */
    private final CamCapability mCamCapability;
    /**
     * Log tag for this class
     */
    private final CLog.Tag TAG;

    /**
     * CamDevice implementation instance
     */
    private final CamDeviceImpl mCamDeviceImpl;

    /**
     * callback Object for burst capture
     */
    private final CamDevice.BurstPictureCallback mBurstPictureCallback;
    /**
     * callback to send preview result to applications.
     */
    private final CamDevice.PreviewStateCallback mPreviewStateCallback;
    /**
     * request for this capture callback
     */
    private final CaptureRequest mCaptureRequest;
    /**
     * set when the first capture request is applied
     */
    private boolean mIsCaptureRequestApplied;


    /**
     * @param camDeviceImpl        CamDevice implementation instance
     * @param burstPictureCallback callback Object to receive burst picture result (e.g. jpeg image)
     * @param captureRequest       request for this capture callback
     */
    CamDeviceBurstPicCaptureCallback(final CamDeviceImpl camDeviceImpl, final CamDevice.BurstPictureCallback burstPictureCallback,
                                     final CaptureRequest captureRequest) {
        // All three arguments are required. The preview callback is read once here and may be
        // null; one set on CamDeviceImpl later is not seen by this burst.
        ConditionChecker.checkNotNull(camDeviceImpl, "camDeviceImpl");
        ConditionChecker.checkNotNull(burstPictureCallback, "burstPictureCallback");
        ConditionChecker.checkNotNull(captureRequest, "captureRequest");

        mCamDeviceImpl = camDeviceImpl;
        mCamCapability = camDeviceImpl.getCamCapability();
        TAG = camDeviceImpl.getTAG();
        mBurstPictureCallback = burstPictureCallback;
        mPreviewStateCallback = camDeviceImpl.getLatestPreviewStateCallback();
        mCaptureRequest = captureRequest;
    }

    @Override
    public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {

    }

    @Override
    public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
        // Propagate preview callback to application
        if (!mCamCapability.getSamsungFeatureShutterNotificationAvailable()) {
            // Without the shutter-notification feature, every partial result goes to the preview
            // callback.
            Optional.ofNullable(mPreviewStateCallback).ifPresent((callback) -> callback.onPreviewPartialCaptureResult(partialResult, mCamCapability));
        } else {
            // With the feature, partial results whose shutter-notification key is TRUE are held
            // back; a missing key reads as null, which is not TRUE, so that result is still
            // forwarded.
            if (!Objects.equals(SemCaptureResult.get(partialResult, SemCaptureResult.CONTROL_SHUTTER_NOTIFICATION), Boolean.TRUE)) {
                Optional.ofNullable(mPreviewStateCallback).ifPresent((callback) -> callback.onPreviewPartialCaptureResult(partialResult, mCamCapability));
            }
        }

    }

    @Override
    public void onCaptureCompleted(final CameraCaptureSession session, final CaptureRequest request, final TotalCaptureResult result) {
        CLog.i(TAG, "BurstPicCaptureCallback onCaptureCompleted - session %s, request %s, timestamp %s, sequenceId %d, frameNumber %d",
                Integer.toHexString(System.identityHashCode(session)),
                Integer.toHexString(System.identityHashCode(request)),
                result.get(CaptureResult.SENSOR_TIMESTAMP),
                result.getSequenceId(),
                result.getFrameNumber());

        // Only the first completed frame triggers onBurstRequestApplied.
        if (!mIsCaptureRequestApplied) {
            /* post onBurstRequestApplied to burst picture callback when the first request is completed */
            Handler handler = mCamDeviceImpl.getSendPictureHandler();
            final int sequenceId = result.getSequenceId();
            // post returns false when the handler's looper is quitting; that case and a null
            // handler are only logged.
            if (handler == null || !handler.post(() -> mBurstPictureCallback.onBurstRequestApplied(sequenceId))) {
                CLog.e(TAG, "BurstPicCaptureCallback onCaptureCompleted - can't post BurstPictureCallback onBurstRequestApplied");
            }

            // Set even when the post failed, so the applied notice is attempted at most once per
            // burst.
            mIsCaptureRequestApplied = true;
        }

        // putIfAbsent stores a new PictureData and returns null when the timestamp has no entry,
        // so nothing is sent yet. If an entry already exists, it is returned, takes this result's
        // metadata and is sent through sendPictureCallback. Example: if the table already holds
        // data for timestamp T, completing frame T sends it now; otherwise the new data waits in
        // the table under T.
        Long timestamp = result.get(CaptureResult.SENSOR_TIMESTAMP);
        if (timestamp != null) {
            // Looks up by the per-frame request; a missing entry returns early, which also skips
            // the preview result forwarding at the end.
            CamDeviceUtils.PictureRequestInfo requestInfo = mCamDeviceImpl.getPictureRequestInfoMappingTable().get(request);
            if (requestInfo == null) {
                CLog.e(TAG, "BurstPicCaptureCallback onCaptureCompleted - requestInfo is null for timeStamp %d", timestamp);
                return;
            }
            // Put a new content into timestampToPicture Mapping table
            Optional.ofNullable(mCamDeviceImpl.getTimestampToPictureDataMappingTable()
                    .putIfAbsent(timestamp, new CamDeviceUtils.PictureData(result, requestInfo)))
                    .ifPresent(pictureData -> {
                        pictureData.setPictureMetaData(result, requestInfo);
                        mCamDeviceImpl.sendPictureCallback(pictureData);
                    });
        } else {
            CLog.e(TAG, "BurstPicCaptureCallback onCaptureCompleted - timestamp is null");
        }


        // Propagate preview callback to application
        Optional.ofNullable(mPreviewStateCallback).ifPresent((callback) -> callback.onPreviewCaptureResult(result, mCamCapability));
    }

    @Override
    public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, final CaptureFailure failure) {
        CLog.e(TAG, "BurstPicCaptureCallback onCaptureFailed - session %s, request %s, sequenceId %d, frameNumber %d, reason %d",
                Integer.toHexString(System.identityHashCode(session)),
                Integer.toHexString(System.identityHashCode(request)),
                failure.getSequenceId(),
                failure.getFrameNumber(),
                failure.getReason());

        // Only REASON_ERROR is reported to the burst callback; other reasons, such as
        // REASON_FLUSHED, are just logged.
        if (failure.getReason() == CaptureFailure.REASON_ERROR) {
            /* post error message to Application when the capture failed with REASON_ERROR */
            final Handler handler = mCamDeviceImpl.getSendPictureHandler();
            if (handler == null || !handler.post(() -> mBurstPictureCallback.onBurstRequestError(failure))) {
                CLog.e(TAG, "BurstPicCaptureCallback onCaptureFailed - can't post BurstPictureCallback onBurstRequestError");
            }
        }
    }

    @Override
    public void onCaptureSequenceCompleted(CameraCaptureSession session, final int sequenceId, long frameNumber) {
        CLog.i(TAG, "BurstPicCaptureCallback onCaptureSequenceCompleted - session %s, sequenceId %d, frameNumber %d",
                Integer.toHexString(System.identityHashCode(session)), sequenceId, frameNumber);

        // Removes the entry keyed by the request this callback was built for, not the per-frame
        // request seen in onCaptureCompleted.
        mCamDeviceImpl.getPictureRequestInfoMappingTable().remove(mCaptureRequest);
        mCamDeviceImpl.setCaptureState(0);

        Handler handler = mCamDeviceImpl.getSendPictureHandler();
        /* post burst request removal to Application */
        if (handler == null || !handler.post(() -> mBurstPictureCallback.onBurstRequestRemoved(sequenceId))) {
            CLog.e(TAG, "BurstPicCaptureCallback onCaptureSequenceCompleted - can't post BurstPictureCallback onBurstRequestRemoved");
        }

        // Buffers are discarded only when the reported memory level is below 3, and only here, not
        // when the sequence is aborted.
        int memory = MemoryUtils.getDeviceMemoryLevel();
        if (memory < 3) {
            /* in low memory status, we call ImageReader#discardFreeBuffers to free buffer*/
            discardFreeBuffers();
        }
    }

    @Override
    public void onCaptureSequenceAborted(CameraCaptureSession session, final int sequenceId) {
        CLog.i(TAG, "BurstPicCaptureCallback onCaptureSequenceAborted - session %s, sequenceId %d", session, sequenceId);

        // Same cleanup and removal notice as onCaptureSequenceCompleted, but without discarding
        // buffers.
        mCamDeviceImpl.getPictureRequestInfoMappingTable().remove(mCaptureRequest);
        mCamDeviceImpl.setCaptureState(0);

        Handler handler = mCamDeviceImpl.getSendPictureHandler();
        /* post burst request removal to Application */
        if (handler == null || !handler.post(() -> mBurstPictureCallback.onBurstRequestRemoved(sequenceId))) {
            CLog.e(TAG, "BurstPicCaptureCallback onCaptureSequenceAborted - can't post BurstPictureCallback onBurstRequestRemoved");
        }
    }


    /**
     * call ImageReader#discardFreeBuffers() for the thumbnail and each requested picture type
     */
    private void discardFreeBuffers() {
        // Uses the latest burst request options held by CamDeviceImpl, not options tied to this
        // callback's request; with none, nothing is discarded.
        CamDeviceRequestOptions requestOptions = mCamDeviceImpl.getLatestBurstRequestOptions();

        if (requestOptions == null) {
            CLog.i(TAG, "discardFreeBuffers - requestOptions is null");
            return;
        }

        // The thumbnail reader is touched only when thumbnails were requested and both its wrapper
        // and the underlying ImageReader exist.
        if (requestOptions.isThumbnailRequested()) {
            BlockingImageReader thumbReader = mCamDeviceImpl.getThumbnailImageReader();
            if (thumbReader != null) {
                ImageReader originReader = thumbReader.getOriginImageReader();
                if (originReader != null) {
                    originReader.discardFreeBuffers();
                }
            }
        }

        // Only readers whose output format was requested in the options are processed;
        // discardFreeBuffers releases buffers that no acquired Image currently holds.
        mCamDeviceImpl.getPicImageReaderMap().forEach((outputFormat, codeReader) -> {
            if (requestOptions.isPicTypeRequested(outputFormat)) {
                CLog.i(TAG, "discardFreeBuffers - " + outputFormat.name());
                ImageReader imageReader = codeReader.getOriginImageReader();
                imageReader.discardFreeBuffers();
            }
        });
    }
}
