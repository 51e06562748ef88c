/*
 * Handles capture events for a single preview request. It has no applied-once flag: each completed
 * result updates the device's latest preview timestamp and is forwarded to the
 * PreviewStateCallback if one is set. Failures and partial results follow the same rules as the
 * repeating preview callback. Sequence aborted and completed events are only logged, so
 * onPreviewRequestRemoved is never called from here.
 */
package com.samsung.android.camera.core2.device;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;

import androidx.annotation.NonNull;

import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.util.CLog;

import java.util.Objects;
import java.util.Optional;

class CamDevicePrevSingleCaptureCallback extends CamDeviceCaptureCallback<CamDevice.PreviewStateCallback> {
    CamDevicePrevSingleCaptureCallback(CamDeviceImpl camDeviceImpl, CamDevice.PreviewStateCallback callback) {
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
        // A result missing SENSOR_TIMESTAMP stores 0 as the latest preview timestamp.
        mCamDeviceImpl.setLatestPreviewTimestamp(Optional.ofNullable(
                result.get(CaptureResult.SENSOR_TIMESTAMP)).orElse(0L));

        Optional.ofNullable(getForwardCallback())
                .ifPresent(callback -> callback.onPreviewCaptureResult(result, mCamCapability));
    }

    @Override
    public void onCaptureFailed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureFailure failure) {
        // Logged at warning level; the listener is told only of REASON_ERROR failures.
        CLog.w(TAG, "PrevSingleCaptureCallback onCaptureFailed - session %s, request %s, sequenceId %d" +
                ", frameNumber %d, reason %d", Integer.toHexString(System.identityHashCode(session)),
                Integer.toHexString(System.identityHashCode(request)), failure.getSequenceId(),
                failure.getFrameNumber(), failure.getReason());

        Optional.ofNullable(getForwardCallback()).ifPresent(callback -> {
            // Flushed frames, and any other non-error reason, are not forwarded.
            if (failure.getReason() == CaptureFailure.REASON_ERROR) {
                callback.onPreviewRequestError(failure);
            }
        });
    }

    @Override
    public void onCaptureProgressed(@NonNull CameraCaptureSession session, @NonNull
            CaptureRequest request, @NonNull CaptureResult partialResult) {
        Optional.ofNullable(getForwardCallback()).ifPresent(callback -> {
            // When the capability lacks shutter notification, every partial result is forwarded
            // unfiltered.
            if (!mCamCapability.getSamsungFeatureShutterNotificationAvailable()) {
                callback.onPreviewPartialCaptureResult(partialResult, mCamCapability);
            } else {
                Boolean shutterNotification = SemCaptureResult.get(partialResult,
                        SemCaptureResult.CONTROL_SHUTTER_NOTIFICATION);
                // A null value (key absent) counts as false, so only partials explicitly flagged
                // TRUE are dropped.
                if (!Objects.equals(shutterNotification, true)) {
                    callback.onPreviewPartialCaptureResult(partialResult, mCamCapability);
                }
            }
        });
    }

    @Override
    public void onCaptureSequenceAborted(@NonNull CameraCaptureSession session, int sequenceId) {
        // Only logged, unlike the repeating preview callback, which reports removal here.
        CLog.i(TAG, "PrevSingleCaptureCallback onCaptureSequenceAborted"
                        + " - session %s, sequenceId %d",
                Integer.toHexString(System.identityHashCode(session)), sequenceId);
    }

    @Override
    public void onCaptureSequenceCompleted(@NonNull CameraCaptureSession session, int sequenceId, long frameNumber) {
        CLog.i(TAG, "PrevSingleCaptureCallback onCaptureSequenceCompleted"
                        + " - session %s, sequenceId %d, frameNumber %d",
                Integer.toHexString(System.identityHashCode(session)), sequenceId, frameNumber);
    }
}
