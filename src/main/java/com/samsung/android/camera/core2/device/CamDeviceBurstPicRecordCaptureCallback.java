/*
 * Relays the camera framework's events for one burst capture to a burst picture callback and to a
 * record state callback, which may be absent. On the first completed frame it reports that the
 * burst request was applied. On every completed frame it joins the frame's sensor timestamp with
 * the request's picture info in the device's shared timestamp table, and it sends the picture when
 * the table already held an entry for that timestamp. When the sequence completes or is aborted,
 * it removes this burst's requests from the device's request-info table, resets the capture state
 * to 0 and reports the removal. Burst callbacks are posted to the device's send-picture handler,
 * while record callbacks run directly on the thread that delivers the framework event.
 */
package com.samsung.android.camera.core2.device;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Handler;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

class CamDeviceBurstPicRecordCaptureCallback extends CameraCaptureSession.CaptureCallback {
    private final CLog.Tag TAG;
    private final CamDeviceImpl mCamDeviceImpl;
    private final CamCapability mCamCapability;
    /**
     * The requests of this burst; they are used only as keys to remove from the device's
     * request-info table when the sequence ends or is aborted.
     */
    private final List<CaptureRequest> mCaptureRequestList;
    private final CamDevice.BurstPictureCallback mBurstPictureCallback;
    /**
     * Read once in the constructor and possibly null; when it is null, every record notification
     * in this class is skipped.
     */
    private final CamDevice.RecordStateCallback mRecordStateCallback;
    /**
     * Stays false until the first completed frame, so the applied notifications go out once for
     * each instance of this callback.
     */
    private boolean mIsCaptureRequestApplied;

    CamDeviceBurstPicRecordCaptureCallback(CamDeviceImpl camDeviceImpl, CamDevice.BurstPictureCallback burstPictureCallback, List<CaptureRequest> captureRequestList) {
        ConditionChecker.checkNotNull(camDeviceImpl, "camDeviceImpl");
        ConditionChecker.checkNotNull(burstPictureCallback, "burstPictureCallback");
        ConditionChecker.checkNotNull(captureRequestList, "captureRequestList");

        mCamDeviceImpl = camDeviceImpl;
        mCamCapability = mCamDeviceImpl.getCamCapability();
        TAG = mCamDeviceImpl.getTAG();
        mBurstPictureCallback = burstPictureCallback;
        // This is a snapshot: a record callback set on the device later does not reach this
        // instance.
        mRecordStateCallback = mCamDeviceImpl.getLatestRecordStateCallback();
        mCaptureRequestList = captureRequestList;
    }

    @Override
    public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
        CLog.i(TAG, "BurstPicRecordCaptureCallback onCaptureCompleted - session %s, request %s, timestamp %s, sequenceId %d, frameNumber %d"
                , Integer.toHexString(System.identityHashCode(session))
                , Integer.toHexString(System.identityHashCode(request))
                , result.get(CaptureResult.SENSOR_TIMESTAMP)
                , result.getSequenceId()
                , result.getFrameNumber());

        if (!mIsCaptureRequestApplied) {
            Handler sendPictureHandler = mCamDeviceImpl.getSendPictureHandler();
            int sequenceId = result.getSequenceId();
            // A null handler, or a post that returns false, is only logged; the record callback
            // below is still told. The sequence id is copied into a local because the lambda runs
            // later on the handler's thread.
            if (sendPictureHandler == null || !sendPictureHandler.post(() -> mBurstPictureCallback.onBurstRequestApplied(sequenceId))) {
                CLog.e(TAG, "BurstPicRecordCaptureCallback onCaptureCompleted - can't post BurstPictureCallback onBurstRequestApplied");
            }
            Optional.ofNullable(mRecordStateCallback)
                    .ifPresent(recordStateCallback -> recordStateCallback.onRecordRequestApplied(result.getSequenceId()));

            mIsCaptureRequestApplied = true;
        }

        Long timestamp = result.get(CaptureResult.SENSOR_TIMESTAMP);
        if (timestamp != null) {
            // The request object is the key into the device's info table. When no info is found
            // the method returns here, which also skips the record capture result at the end for
            // this frame.
            CamDeviceUtils.PictureRequestInfo requestInfo = mCamDeviceImpl.getPictureRequestInfoMappingTable().get(request);
            if (requestInfo == null) {
                CLog.e(TAG, "BurstPicRecordCaptureCallback onCaptureCompleted - requestInfo is null for timeStamp %d", timestamp);
                return;
            }
            // putIfAbsent stores a new PictureData and returns null when the timestamp is new, so
            // nothing is sent yet. When an entry already exists it returns that entry, which gets
            // this result's metadata and is then sent.
            Optional.ofNullable(mCamDeviceImpl.getTimestampToPictureDataMappingTable().putIfAbsent(timestamp, new CamDeviceUtils.PictureData(result, requestInfo)))
                    .ifPresent(pictureData -> {
                        pictureData.setPictureMetaData(result, requestInfo);
                        mCamDeviceImpl.sendPictureCallback(pictureData);
                    });
        } else {
            CLog.e(TAG, "BurstPicRecordCaptureCallback onCaptureCompleted - timestamp is null");
        }

        // Reached on every completed frame, including one with a null timestamp, but not after the
        // early return for missing request info.
        Optional.ofNullable(mRecordStateCallback)
                .ifPresent(recordStateCallback -> recordStateCallback.onRecordCaptureResult(result, mCamCapability));
    }

    @Override
    public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
        CLog.e(TAG, "BurstPicRecordCaptureCallback onCaptureFailed - session %s, request %s, sequenceId %d, frameNumber %d, reason %d",
                Integer.toHexString(System.identityHashCode(session)),
                Integer.toHexString(System.identityHashCode(request)),
                failure.getSequenceId(),
                failure.getFrameNumber(),
                failure.getReason());

        // Only REASON_ERROR failures are reported to the callbacks; any other reason, such as a
        // flush, is only logged.
        if (failure.getReason() == CaptureFailure.REASON_ERROR) {
            Handler sendPictureHandler = mCamDeviceImpl.getSendPictureHandler();
            if (sendPictureHandler == null || !sendPictureHandler.post(() -> mBurstPictureCallback.onBurstRequestError(failure))) {
                CLog.e(TAG, "BurstPicRecordCaptureCallback onCaptureFailed - can't post BurstPictureCallback onBurstRequestError");
            }
            Optional.ofNullable(mRecordStateCallback)
                    .ifPresent(recordStateCallback -> recordStateCallback.onRecordRequestError(failure));
        }
    }

    @Override
    public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
        // Without the shutter-notification feature, every partial result is forwarded. With it, a
        // partial result whose shutter-notification value is TRUE is held back. A missing value
        // fails the Objects.equals test and is forwarded.
        if (!mCamCapability.getSamsungFeatureShutterNotificationAvailable()) {
            Optional.ofNullable(mRecordStateCallback)
                    .ifPresent(recordStateCallback -> recordStateCallback.onRecordPartialCaptureResult(partialResult, mCamCapability));
        } else {
            if (!Objects.equals(SemCaptureResult.get(partialResult, SemCaptureResult.CONTROL_SHUTTER_NOTIFICATION), Boolean.TRUE)) {
                Optional.ofNullable(mRecordStateCallback)
                        .ifPresent(recordStateCallback -> recordStateCallback.onRecordPartialCaptureResult(partialResult, mCamCapability));
            }
        }
    }

    @Override
    public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) {
        CLog.i(TAG, "BurstPicRecordCaptureCallback onCaptureSequenceAborted - session %s, sequenceId %d"
                , Integer.toHexString(System.identityHashCode(session))
                , sequenceId);

        // Abort and normal completion clean up the same way, so the shared request-info table
        // keeps no entries for this burst after either one.
        mCaptureRequestList.forEach(captureRequest -> mCamDeviceImpl.getPictureRequestInfoMappingTable().remove(captureRequest));

        // Capture state 0 is set before the removal is posted, so the device's state is already
        // reset when the burst callback runs.
        mCamDeviceImpl.setCaptureState(0);
        Handler sendPictureHandler = mCamDeviceImpl.getSendPictureHandler();
        if (sendPictureHandler == null || !sendPictureHandler.post(() -> mBurstPictureCallback.onBurstRequestRemoved(sequenceId))) {
            CLog.e(TAG, "BurstPicRecordCaptureCallback onCaptureSequenceAborted - can't post BurstPictureCallback onBurstRequestRemoved");
        }

        Optional.ofNullable(mRecordStateCallback)
                .ifPresent(recordStateCallback -> recordStateCallback.onRecordRequestRemoved(sequenceId));
    }

    @Override
    public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId, long frameNumber) {
        CLog.i(TAG, "BurstPicRecordCaptureCallback onCaptureSequenceCompleted - session %s, sequenceId %d, frameNumber %d"
                , Integer.toHexString(System.identityHashCode(session))
                , sequenceId
                , frameNumber);

        mCaptureRequestList.forEach(captureRequest -> mCamDeviceImpl.getPictureRequestInfoMappingTable().remove(captureRequest));

        mCamDeviceImpl.setCaptureState(0);
        Handler sendPictureHandler = mCamDeviceImpl.getSendPictureHandler();
        if (sendPictureHandler == null || !sendPictureHandler.post(() -> mBurstPictureCallback.onBurstRequestRemoved(sequenceId))) {
            CLog.e(TAG, "BurstPicRecordCaptureCallback onCaptureSequenceCompleted - can't post BurstPictureCallback onBurstRequestRemoved");
        }
        Optional.ofNullable(mRecordStateCallback)
                .ifPresent(recordStateCallback -> recordStateCallback.onRecordRequestRemoved(sequenceId));
    }

    /**
     * Left empty: this callback does not use the start-of-exposure event.
     */
    @Override
    public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
    }
}
