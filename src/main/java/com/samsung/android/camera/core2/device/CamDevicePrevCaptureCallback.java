/*
 * Handles capture events for preview requests. Each completed result writes its sensor timestamp
 * to the device as the latest preview timestamp. The first completed result is also reported once
 * as request applied, and every result is forwarded to the PreviewStateCallback when one is set.
 * Failures are forwarded only when their reason is REASON_ERROR. Partial results are withheld when
 * the capability supports shutter notification and the partial carries it. An aborted sequence and
 * a completed sequence are both reported as request removed.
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

class CamDevicePrevCaptureCallback extends CamDeviceCaptureCallback<CamDevice.PreviewStateCallback> {
    /**
     * Starts false and is set on the first completed result; nothing in this class clears it, so
     * the applied notification fires at most once per instance.
     */
    private boolean mIsCaptureRequestApplied;

    CamDevicePrevCaptureCallback(CamDeviceImpl camDeviceImpl, CamDevice.PreviewStateCallback callback) {
        super(camDeviceImpl, callback);
    }

    @Override
    public void onCaptureStarted(@NonNull CameraCaptureSession session, @NonNull
                              CaptureRequest request, long timestamp, long frameNumber) {
        // no-op
    }

    @Override
    public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
        // A result without SENSOR_TIMESTAMP records 0 instead of leaving the previous value.
        mCamDeviceImpl.setLatestPreviewTimestamp(Optional.ofNullable(
                result.get(CaptureResult.SENSOR_TIMESTAMP)).orElse(0L));

        // Read once, so the applied notification and the result forward go to the same callback
        // even if it is replaced meanwhile.
        CamDevice.PreviewStateCallback forwardCallback = getForwardCallback();

        if (!mIsCaptureRequestApplied) {
            CLog.i(TAG, "PreviewStateCallback onPreviewRequestApplied - sequenceId %d", result.getSequenceId());
            mIsCaptureRequestApplied = true;

            Optional.ofNullable(forwardCallback).ifPresent(callback ->
                    callback.onPreviewRequestApplied(result.getSequenceId()));
        }

        // Runs for every result, including the first, and always after the applied notification.
        Optional.ofNullable(forwardCallback).ifPresent(callback -> callback
                .onPreviewCaptureResult(result, mCamCapability));
    }

    @Override
    public void onCaptureFailed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureFailure failure) {
        // Logged at verbose level; failures with other reasons, such as REASON_FLUSHED, are only
        // logged.
        CLog.v(TAG, "PrevCaptureCallback onCaptureFailed - session %s, request %s, sequenceId %d"
                        + ", frameNumber %d, reason %d", Integer.toHexString(System.identityHashCode(session)),
                Integer.toHexString(System.identityHashCode(request)), failure.getSequenceId(),
                failure.getFrameNumber(), failure.getReason());

        Optional.ofNullable(getForwardCallback()).ifPresent(callback -> {
            if (failure.getReason() == CaptureFailure.REASON_ERROR) {
                callback.onPreviewRequestError(failure);
            }
        });
    }

    @Override
    public void onCaptureProgressed(@NonNull CameraCaptureSession session, @NonNull
                                    CaptureRequest request, @NonNull CaptureResult partialResult) {
        Optional.ofNullable(getForwardCallback()).ifPresent(callback -> {
            // Without the shutter-notification capability, every partial result is forwarded.
            if (!mCamCapability.getSamsungFeatureShutterNotificationAvailable()) {
                callback.onPreviewPartialCaptureResult(partialResult, mCamCapability);
            } else {
                Boolean shutterNotification = SemCaptureResult.get(partialResult,
                        SemCaptureResult.CONTROL_SHUTTER_NOTIFICATION);
                // Objects.equals treats a missing key (null) as not a notification, so only an
                // explicit TRUE is held back.
                if (!Objects.equals(shutterNotification, true)) {
                    callback.onPreviewPartialCaptureResult(partialResult, mCamCapability);
                }
            }
        });
    }

    @Override
    public void onCaptureSequenceAborted(@NonNull CameraCaptureSession session, int sequenceId) {
        CLog.i(TAG, "PrevCaptureCallback onCaptureSequenceAborted - session %s, sequenceId %d",
                Integer.toHexString(System.identityHashCode(session)), sequenceId);
        // Aborted and completed sequences both end in onPreviewRequestRemoved, so the listener
        // learns a sequence is gone whichever way it ended.
        Optional.ofNullable(getForwardCallback()).ifPresent(callback ->
                callback.onPreviewRequestRemoved(sequenceId));
    }

    @Override
    public void onCaptureSequenceCompleted(@NonNull CameraCaptureSession session, int sequenceId, long frameNumber) {
        CLog.i(TAG, "PrevCaptureCallback onCaptureSequenceCompleted"
                        + " - session %s, sequenceId %d, frameNumber %d",
                Integer.toHexString(System.identityHashCode(session)), sequenceId, frameNumber);
        Optional.ofNullable(getForwardCallback()).ifPresent(callback ->
                callback.onPreviewRequestRemoved(sequenceId));
    }
}
