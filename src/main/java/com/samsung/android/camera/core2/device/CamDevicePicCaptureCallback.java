/*
 * Forwards camera2 capture events for a single picture request to a PictureCallback. onShutter is
 * posted to the shutter handler, triggered by a vendor shutter-notification partial result when
 * the capability has it and otherwise by onCaptureStarted, and the callback thread waits up to
 * five seconds for it to finish. A completed result is paired with picture data through the
 * timestamp table held by CamDeviceImpl, failures are posted to the picture handler as onError,
 * and sequence completion or abort resets the capture state. Completion is never deferred here;
 * the only ordering against the shutter comes from that blocking wait.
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

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

class CamDevicePicCaptureCallback extends CameraCaptureSession.CaptureCallback {
    private final CLog.Tag TAG;
    private final CamCapability mCamCapability;
    private final CamDeviceImpl mCamDeviceImpl;
    private final CamDevice.PictureCallback mPictureCallback;
    /**
     * Longest time, in seconds, the camera callback thread waits for the posted onShutter to
     * finish.
     */
    private static final int SHUTTER_CALLBACK_LATCH_WAIT_TIMEOUT_S = 5;

    /**
     * Both arguments are checked for null; the capability and log tag are read once from the
     * device.
     */
    CamDevicePicCaptureCallback(CamDeviceImpl camDeviceImpl, CamDevice.PictureCallback pictureCallback) {
        ConditionChecker.checkNotNull(camDeviceImpl, "camDeviceImpl");
        ConditionChecker.checkNotNull(pictureCallback, "pictureCallback");
        mCamDeviceImpl = camDeviceImpl;
        mCamCapability = camDeviceImpl.getCamCapability();
        TAG = mCamDeviceImpl.getTAG();
        mPictureCallback = pictureCallback;
    }

    @Override
    public void onCaptureCompleted(CameraCaptureSession session,
                                   CaptureRequest request,
                                   TotalCaptureResult result) {
        CLog.i(TAG, "PicCaptureCallback onCaptureCompleted - session %s, request %s, timestamp %s," +
                        " sequenceId %d, frameNumber %d",
                Integer.toHexString(System.identityHashCode(session)),
                Integer.toHexString(System.identityHashCode(request)),
                result.get(CaptureResult.SENSOR_TIMESTAMP),
                result.getSequenceId(),
                result.getFrameNumber());

        // The entry is removed at once because there is no deferred replay for a single request; a
        // result whose request is unknown is dropped.
        CamDeviceUtils.PictureRequestInfo requestInfo = mCamDeviceImpl.getPictureRequestInfoMappingTable().remove(request);
        if (requestInfo == null) {
            CLog.e(TAG, "PicCaptureCallback onCaptureCompleted - requestInfo is null");
            return;
        }

        Long timestamp = result.get(CaptureResult.SENSOR_TIMESTAMP);
        if (timestamp != null) {
            // putIfAbsent returns an entry already stored for timestamp T, which then gets the
            // metadata and is sent; if none existed, the new entry is inserted, null comes back
            // and nothing is sent now. A result without a timestamp is only logged after its
            // mapping is removed.
            CamDeviceUtils.PictureData pictureData = mCamDeviceImpl.getTimestampToPictureDataMappingTable()
                    .putIfAbsent(timestamp, new CamDeviceUtils.PictureData(result, requestInfo));

            Optional.ofNullable(pictureData)
                    .ifPresent(data -> {
                        data.setPictureMetaData(result, requestInfo);
                        mCamDeviceImpl.sendPictureCallback(data);
                    });
        } else {
            CLog.e(TAG, "PicCaptureCallback onCaptureCompleted - timestamp is null");
        }
    }

    @Override
    public void onCaptureFailed(CameraCaptureSession session,
                                CaptureRequest request,
                                CaptureFailure failure) {
        CLog.e(TAG, "PicCaptureCallback onCaptureFailed - session %s, request %s, sequenceId %d," +
                        " frameNumber %d, reason %d",
                Integer.toHexString(System.identityHashCode(session)),
                Integer.toHexString(System.identityHashCode(request)),
                failure.getSequenceId(),
                failure.getFrameNumber(),
                failure.getReason());

        // The removed value is not checked, so onError is posted even for a request that had no
        // mapping entry.
        mCamDeviceImpl.getPictureRequestInfoMappingTable().remove(request);
        Handler sendPictureHandler = mCamDeviceImpl.getSendPictureHandler();
        // With no handler, or a rejected post, the failure is only logged.
        if (sendPictureHandler == null ||
                !sendPictureHandler.post(() ->
                        mPictureCallback.onError(failure))) {
            CLog.e(TAG, "PicCaptureCallback onCaptureFailed - can't post PictureCallback onError");
        }
    }

    @Override
    public void onCaptureProgressed(CameraCaptureSession session,
                                    CaptureRequest request,
                                    CaptureResult partialResult) {
        CLog.i(TAG, "PicCaptureCallback onCaptureProgressed - session %s, request %s," +
                        " sequenceId %d, frameNumber %d, shutter %b",
                Integer.toHexString(System.identityHashCode(session)),
                Integer.toHexString(System.identityHashCode(request)),
                partialResult.getSequenceId(),
                partialResult.getFrameNumber(),
                SemCaptureResult.get(partialResult, SemCaptureResult.CONTROL_SHUTTER_NOTIFICATION));

        // Objects.equals treats a missing or FALSE flag as no notification, so only partial
        // results that explicitly carry TRUE forward the shutter.
        if (mCamCapability.getSamsungFeatureShutterNotificationAvailable()
                && Objects.equals(SemCaptureResult.get(partialResult, SemCaptureResult.CONTROL_SHUTTER_NOTIFICATION), Boolean.TRUE)) {
            Handler sendShutterHandler = mCamDeviceImpl.getSendShutterHandler();
            // The standard sensor timestamp is preferred; the vendor key is read only when the
            // capability reports it, otherwise onShutter may receive null.
            Long timestamp = SemCaptureResult.get(partialResult, CaptureResult.SENSOR_TIMESTAMP);
            if ((timestamp == null) && mCamCapability.getSamsungFeatureShutterNotiTimestampAvailable()) {
                timestamp = SemCaptureResult.get(partialResult, SemCaptureResult.SENSOR_TIMESTAMP);
            }
            CLog.i(TAG, "PicCaptureCallback onCaptureProgressed timestamp: %d(ns)", timestamp);
            // Counted down inside the posted task, so the await returns once the client's
            // onShutter has finished, unless the 5 s timeout elapses or the thread is interrupted.
            final CountDownLatch latch = new CountDownLatch(1);
            final Long finalTimestamp = timestamp;
            // With no handler, or a rejected post, there is nothing to wait for and the shutter is
            // skipped with only a log line.
            if (sendShutterHandler == null ||
                    !sendShutterHandler.post(() -> {
                        mPictureCallback.onShutter(finalTimestamp);
                        latch.countDown();
                    })) {
                CLog.e(TAG, "PicCaptureCallback onCaptureProgressed - can't post PictureCallback onShutter");
            } else {
                try {
                    if (!latch.await(SHUTTER_CALLBACK_LATCH_WAIT_TIMEOUT_S, TimeUnit.SECONDS)) {
                        CLog.e(TAG, "PicCaptureCallback onCaptureProgressed -" +
                                " can't wait for shutter callback is done for %d sec", SHUTTER_CALLBACK_LATCH_WAIT_TIMEOUT_S);
                    }
                } catch (InterruptedException e) {
                    CLog.e(TAG, "PicCaptureCallback onCaptureProgressed -" +
                            " getting interrupt during wait for shutter callback is done");
                }
            }
        }
    }

    @Override
    public void onCaptureSequenceAborted(CameraCaptureSession session,
                                         int sequenceId) {
        CLog.i(TAG, "PicCaptureCallback onCaptureSequenceAborted - session %s, sequenceId %d",
                Integer.toHexString(System.identityHashCode(session)),
                sequenceId);

        // Only the capture state is cleared; the client gets no callback for an aborted sequence.
        mCamDeviceImpl.setCaptureState(0);
    }

    @Override
    public void onCaptureSequenceCompleted(CameraCaptureSession session,
                                           int sequenceId,
                                           long frameNumber) {
        CLog.i(TAG, "PicCaptureCallback onCaptureSequenceCompleted - session %s, sequenceId %d," +
                        " frameNumber %d",
                Integer.toHexString(System.identityHashCode(session)),
                sequenceId,
                frameNumber);

        // The state is cleared before the client is told; this notification runs directly on the
        // calling thread rather than through a handler.
        mCamDeviceImpl.setCaptureState(0);
        mPictureCallback.onPictureSequenceCompleted(sequenceId, frameNumber);
    }

    @Override
    public void onCaptureStarted(CameraCaptureSession session,
                                 CaptureRequest request,
                                 long timestamp,
                                 long frameNumber) {
        CLog.i(TAG, "PicCaptureCallback onCaptureStarted - session %s, request %s, timestamp %d, frameNumber %d",
                Integer.toHexString(System.identityHashCode(session)),
                Integer.toHexString(System.identityHashCode(request)),
                timestamp,
                frameNumber);

        // Without the vendor notification, every onCaptureStarted delivered to this callback
        // forwards a shutter with the frame's start timestamp, because there is no last-request
        // check here.
        if (!mCamCapability.getSamsungFeatureShutterNotificationAvailable()) {
            Handler sendShutterHandler = mCamDeviceImpl.getSendShutterHandler();
            final CountDownLatch latch = new CountDownLatch(1);
            if (sendShutterHandler == null ||
                    !sendShutterHandler.post(() -> {
                        mPictureCallback.onShutter(timestamp);
                        latch.countDown();
                    })) {
                CLog.e(TAG, "PicCaptureCallback onCaptureStarted - can't post PictureCallback onShutter");
            } else {
                try {
                    if (!latch.await(SHUTTER_CALLBACK_LATCH_WAIT_TIMEOUT_S, TimeUnit.SECONDS)) {
                        CLog.e(TAG, "PicCaptureCallback onCaptureStarted - can't wait for shutter callback is done for %d sec", SHUTTER_CALLBACK_LATCH_WAIT_TIMEOUT_S);
                    }
                } catch (InterruptedException e) {
                    CLog.e(TAG, "PicCaptureCallback onCaptureStarted - getting interrupt during wait for shutter callback is done");
                }
            }
        }
    }
}
