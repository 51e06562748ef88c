/*
 * Handles capture events for recording requests in the same way as the repeating preview callback,
 * with two differences. Completed results do not update the device's latest preview timestamp.
 * Every partial result is forwarded without shutter-notification filtering. The first completed
 * result triggers onRecordRequestApplied once, and aborted and completed sequences are both
 * reported as onRecordRequestRemoved.
 */
package com.samsung.android.camera.core2.device;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;

import androidx.annotation.NonNull;

import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.util.CLog;

import java.util.Optional;

class CamDeviceRecCaptureCallback extends CamDeviceCaptureCallback<CamDevice.RecordStateCallback> {
    /**
     * False until the first completed result; it is never reset here, so the applied notification
     * fires at most once per instance.
     */
    private boolean mIsCaptureRequestApplied;

    CamDeviceRecCaptureCallback(CamDeviceImpl camDeviceImpl, CamDevice.RecordStateCallback callback) {
        super(camDeviceImpl, callback);
    }

    @Override
    public void onCaptureStarted(@NonNull CameraCaptureSession session, @NonNull
            CaptureRequest request, long timestamp, long frameNumber) {
        // no-op
    }

    @Override
    public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull
                                           CaptureRequest request, @NonNull TotalCaptureResult result) {
        // Read once, so both notifications below reach the same callback.
        CamDevice.RecordStateCallback forwardCallback = getForwardCallback();

        if (!mIsCaptureRequestApplied) {
            CLog.i(TAG, "RecordStateCallback onRecordRequestApplied - sequenceId %d", result.getSequenceId());
            mIsCaptureRequestApplied = true;

            Optional.ofNullable(forwardCallback).ifPresent(callback ->
                    callback.onRecordRequestApplied(result.getSequenceId()));
        }

        // Runs for every result, including the first, after the applied notification.
        Optional.ofNullable(forwardCallback).ifPresent(callback -> callback
                .onRecordCaptureResult(result, mCamCapability));
    }

    @Override
    public void onCaptureFailed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureFailure failure) {
        CLog.v(TAG, "RecCaptureCallback onCaptureFailed - session %s, request %s, sequenceId %d" +
                ", frameNumber %d, reason %d", Integer.toHexString(System.identityHashCode(session)),
                Integer.toHexString(System.identityHashCode(request)), failure.getSequenceId(),
                failure.getFrameNumber(), failure.getReason());

        Optional.ofNullable(getForwardCallback()).ifPresent(callback -> {
            // Only REASON_ERROR reaches the listener; other reasons are only logged, at verbose
            // level.
            if (failure.getReason() == CaptureFailure.REASON_ERROR) {
                callback.onRecordRequestError(failure);
            }
        });
    }

    @Override
    public void onCaptureProgressed(@NonNull CameraCaptureSession session, @NonNull
            CaptureRequest request, @NonNull CaptureResult partialResult) {
        // Unlike the preview callbacks, partial results are never filtered for shutter
        // notification.
        Optional.ofNullable(getForwardCallback()).ifPresent(callback ->
                callback.onRecordPartialCaptureResult(partialResult, mCamCapability));
    }

    @Override
    public void onCaptureSequenceAborted(@NonNull CameraCaptureSession session, int sequenceId) {
        CLog.i(TAG, "RecCaptureCallback onCaptureSequenceAborted - session %s, sequenceId %d",
                Integer.toHexString(System.identityHashCode(session)), sequenceId);
        // Aborted and completed sequences both report removal, so the listener is told once a
        // sequence ends either way.
        Optional.ofNullable(getForwardCallback()).ifPresent(callback ->
                callback.onRecordRequestRemoved(sequenceId));
    }

    @Override
    public void onCaptureSequenceCompleted(@NonNull CameraCaptureSession session, int sequenceId, long frameNumber) {
        CLog.i(TAG, "RecCaptureCallback onCaptureSequenceCompleted"
                        + " - session %s, sequenceId %d, frameNumber %d",
                Integer.toHexString(System.identityHashCode(session)), sequenceId, frameNumber);
        Optional.ofNullable(getForwardCallback()).ifPresent(callback ->
                callback.onRecordRequestRemoved(sequenceId));
    }
}
