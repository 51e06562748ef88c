/*
 * Handles capture events for a single recording request. Completed results, all partial results
 * and REASON_ERROR failures go to the RecordStateCallback if one is set. There is no applied
 * notification, and sequence end events are only logged.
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

class CamDeviceRecSingleCaptureCallback extends CamDeviceCaptureCallback<CamDevice.RecordStateCallback> {
    CamDeviceRecSingleCaptureCallback(CamDeviceImpl camDeviceImpl, CamDevice.RecordStateCallback callback) {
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
        // Every completed result is forwarded, with no applied-once step.
        Optional.ofNullable(getForwardCallback()).ifPresent(callback ->
                callback.onRecordCaptureResult(result, mCamCapability));
    }

    @Override
    public void onCaptureFailed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureFailure failure) {
        // Logged at warning level; only REASON_ERROR failures are passed on.
        CLog.w(TAG, "RecSingleCaptureCallback onCaptureFailed - session %s, request %s, sequenceId %d" +
                ", frameNumber %d, reason %d", Integer.toHexString(System.identityHashCode(session)),
                Integer.toHexString(System.identityHashCode(request)), failure.getSequenceId(),
                failure.getFrameNumber(), failure.getReason());

        Optional.ofNullable(getForwardCallback()).ifPresent(callback -> {
            if (failure.getReason() == CaptureFailure.REASON_ERROR) {
                callback.onRecordRequestError(failure);
            }
        });
    }

    @Override
    public void onCaptureProgressed(@NonNull CameraCaptureSession session, @NonNull
                                            CaptureRequest request, @NonNull CaptureResult partialResult) {
        // Forwarded unconditionally, with no shutter-notification check.
        Optional.ofNullable(getForwardCallback()).ifPresent(callback ->
                callback.onRecordPartialCaptureResult(partialResult, mCamCapability));
    }

    @Override
    public void onCaptureSequenceAborted(@NonNull CameraCaptureSession session, int sequenceId) {
        // Only logged; onRecordRequestRemoved is never called from this class.
        CLog.i(TAG, "RecSingleCaptureCallback onCaptureSequenceAborted - session %s, sequenceId %d",
                Integer.toHexString(System.identityHashCode(session)), sequenceId);
    }

    @Override
    public void onCaptureSequenceCompleted(@NonNull CameraCaptureSession session, int sequenceId, long frameNumber) {
        CLog.i(TAG, "RecSingleCaptureCallback onCaptureSequenceCompleted"
                        + " - session %s, sequenceId %d, frameNumber %d",
                Integer.toHexString(System.identityHashCode(session)), sequenceId, frameNumber);
    }
}
