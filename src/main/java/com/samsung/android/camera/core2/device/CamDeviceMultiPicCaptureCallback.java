/*
 * Turns camera2 capture events for a burst of picture requests into calls on a
 * MultiPictureCallback, using the request and timestamp mapping tables held by CamDeviceImpl. The
 * shutter is forwarded from a partial result that carries the vendor shutter-notification flag or,
 * when that feature is unavailable, from the start of the last request. The camera callback thread
 * then blocks for up to five seconds while the posted onShutter runs. If the last request
 * completes before shutter forwarding finishes, its arguments are stashed under this object's lock
 * and replayed once mIsShutterCallbackForwarded is set, so the final result is never processed
 * ahead of the shutter.
 */
package com.samsung.android.camera.core2.device;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Handler;
import android.util.Pair;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * This class is the capture callback for {@link CamDevice.MultiPictureCallback}.<br>
 * The capture complete callback of the last request is deferred if it comes before the shutter<br>
 * callback is forwarded, to ensure that the captured picture isn't delivered before the shutter<br>
 * callback forwarding.<br>
 */
class CamDeviceMultiPicCaptureCallback extends CameraCaptureSession.CaptureCallback {
    private final CLog.Tag TAG;
    private final CamCapability mCamCapability;
    private final CamDeviceImpl mCamDeviceImpl;
    private final CamDevice.MultiPictureCallback mMultiPictureCallback;
    /**
     * Becomes true after the shutter step ends, whether onShutter ran, could not be posted, timed
     * out or was interrupted. It is read and written only under this object's monitor, and no code
     * here resets it to false.
     */
    private boolean mIsShutterCallbackForwarded;
    /**
     * Arguments of a last-request completion that arrived before the shutter was forwarded, or
     * null when none is waiting; whichever shutter path runs takes it, clears it and replays it.
     */
    private Pair<CaptureRequest, TotalCaptureResult> mPendingLastCaptureCompletedArgs;
    /**
     * Longest time, in seconds, the camera callback thread waits for the posted onShutter to
     * finish.
     */
    private static final int SHUTTER_CALLBACK_LATCH_WAIT_TIMEOUT_S = 5;

    CamDeviceMultiPicCaptureCallback(CamDeviceImpl camDeviceImpl, CamDevice.MultiPictureCallback multiPictureCallback) {
        ConditionChecker.checkNotNull(camDeviceImpl, "camDeviceImpl");
        ConditionChecker.checkNotNull(multiPictureCallback, "multiPictureCallback");
        mCamDeviceImpl = camDeviceImpl;
        mCamCapability = camDeviceImpl.getCamCapability();
        TAG = mCamDeviceImpl.getTAG();
        mMultiPictureCallback = multiPictureCallback;
    }

    @Override
    public void onCaptureCompleted(CameraCaptureSession session,
                                   CaptureRequest request,
                                   TotalCaptureResult result) {
        CLog.i(TAG, "MultiPicCaptureCallback onCaptureCompleted - session %s, request %s, timestamp %s," +
                        " sequenceId %d, frameNumber %d",
                Integer.toHexString(System.identityHashCode(session)),
                Integer.toHexString(System.identityHashCode(request)),
                result.get(CaptureResult.SENSOR_TIMESTAMP),
                result.getSequenceId(),
                result.getFrameNumber());

        // Uses get rather than remove so that a deferred last request keeps its mapping entry for
        // the replay; removal happens further down, on the path that actually processes the
        // result.
        CamDeviceUtils.PictureRequestInfo requestInfo = mCamDeviceImpl.getPictureRequestInfoMappingTable().get(request);
        if (requestInfo == null) {
            CLog.e(TAG, "MultiPicCaptureCallback onCaptureCompleted - requestInfo is null");
            return;
        }

        // The last request is the one whose index equals the total count, e.g. index 3 with total
        // 3; only that request can be deferred.
        if (requestInfo.getRequestIndex() == requestInfo.getTotalRequestCount()) {
            // The flag test and the stash share the lock used when the flag is set, so a
            // completion cannot land between the flag being set and the pending arguments being
            // read, which would leave it stranded.
            synchronized (this) {
                if (!mIsShutterCallbackForwarded) {
                    // Defer this callback operation until shutter callback forwarding is done
                    CLog.w(TAG, "MultiPicCaptureCallback onCaptureCompleted - forwarding shutter callback " +
                            "isn't done yet, defer this callback operation later");
                    mPendingLastCaptureCompletedArgs = new Pair<>(request, result);
                    return;
                }
            }
        }

        // Reached on first delivery of a non-last request, or on the replay of the last one once
        // the flag is true.
        mCamDeviceImpl.getPictureRequestInfoMappingTable().remove(request);
        Long timestamp = result.get(CaptureResult.SENSOR_TIMESTAMP);
        if (timestamp != null) {
            // putIfAbsent returns the entry already stored for this timestamp, or null after
            // inserting the new one. With an existing entry, the metadata is attached and the
            // picture sent; otherwise the new entry stays in the table and nothing is sent yet.
            CamDeviceUtils.PictureData pictureData = mCamDeviceImpl.getTimestampToPictureDataMappingTable()
                    .putIfAbsent(timestamp, new CamDeviceUtils.PictureData(result, requestInfo));

            Optional.ofNullable(pictureData)
                    .ifPresent(data -> {
                        data.setPictureMetaData(result, requestInfo);
                        mCamDeviceImpl.sendPictureCallback(data);
                    });
        } else {
            CLog.e(TAG, "MultiPicCaptureCallback onCaptureCompleted - timestamp is null");
        }
    }

    @Override
    public void onCaptureFailed(CameraCaptureSession session,
                                CaptureRequest request,
                                CaptureFailure failure) {
        CLog.e(TAG, "MultiPicCaptureCallback onCaptureFailed - session %s, request %s, sequenceId %d," +
                        " frameNumber %d, reason %d",
                Integer.toHexString(System.identityHashCode(session)),
                Integer.toHexString(System.identityHashCode(request)),
                failure.getSequenceId(),
                failure.getFrameNumber(),
                failure.getReason());

        // A failed request yields no picture, so its entry is removed here; an unknown request
        // stops before any error reaches the client.
        CamDeviceUtils.PictureRequestInfo requestInfo = mCamDeviceImpl.getPictureRequestInfoMappingTable().remove(request);
        if (requestInfo == null) {
            CLog.e(TAG, "MultiPicCaptureCallback onCaptureFailed - requestInfo is null");
            return;
        }

        Handler sendPictureHandler = mCamDeviceImpl.getSendPictureHandler();
        // onError carries the request's index and total count so the client can tell which frame
        // of the burst failed; if there is no handler or the post is rejected, the failure is only
        // logged.
        if (sendPictureHandler == null ||
                !sendPictureHandler.post(() ->
                        mMultiPictureCallback.onError(failure, requestInfo.getRequestIndex(),
                                requestInfo.getTotalRequestCount()))) {
            CLog.e(TAG, "MultiPicCaptureCallback onCaptureFailed - can't post PictureCallback onError");
        }
    }

    @Override
    public void onCaptureProgressed(CameraCaptureSession session,
                                    CaptureRequest request,
                                    CaptureResult partialResult) {
        CLog.i(TAG, "MultiPicCaptureCallback onCaptureProgressed - session %s, request %s," +
                        " sequenceId %d, frameNumber %d, shutter %b",
                Integer.toHexString(System.identityHashCode(session)),
                Integer.toHexString(System.identityHashCode(request)),
                partialResult.getSequenceId(),
                partialResult.getFrameNumber(),
                SemCaptureResult.get(partialResult, SemCaptureResult.CONTROL_SHUTTER_NOTIFICATION));

        // Objects.equals makes a missing or FALSE flag count as no notification. This path does
        // not check the request index, so the first flagged partial result of any request sets the
        // flag below.
        if (mCamCapability.getSamsungFeatureShutterNotificationAvailable()
                && Objects.equals(SemCaptureResult.get(partialResult, SemCaptureResult.CONTROL_SHUTTER_NOTIFICATION), Boolean.TRUE)) {
            Handler sendShutterHandler = mCamDeviceImpl.getSendShutterHandler();
            // The standard sensor timestamp is preferred; the vendor key is tried only when the
            // capability reports it, otherwise onShutter may receive null.
            Long timestamp = SemCaptureResult.get(partialResult, CaptureResult.SENSOR_TIMESTAMP);
            if ((timestamp == null) && mCamCapability.getSamsungFeatureShutterNotiTimestampAvailable()) {
                timestamp = SemCaptureResult.get(partialResult, SemCaptureResult.SENSOR_TIMESTAMP);
            }
            CLog.i(TAG, "MultiPicCaptureCallback onCaptureProgressed timestamp %d(ns)", timestamp);
            // Counted down inside the posted task, so the await below returns once the client's
            // onShutter has returned, unless the wait times out or is interrupted.
            final CountDownLatch latch = new CountDownLatch(1);
            final Long finalTimestamp = timestamp;
            // When the post fails there is nothing to wait for, but the flag is still set below,
            // so a deferred completion does not stay pending.
            if (sendShutterHandler == null ||
                    !sendShutterHandler.post(() -> {
                        mMultiPictureCallback.onShutter(finalTimestamp);
                        latch.countDown();
                    })) {
                CLog.e(TAG, "MultiPicCaptureCallback onCaptureProgressed - can't post PictureCallback onShutter");
            } else {
                try {
                    if (!latch.await(SHUTTER_CALLBACK_LATCH_WAIT_TIMEOUT_S, TimeUnit.SECONDS)) {
                        CLog.e(TAG, "MultiPicCaptureCallback onCaptureProgressed -" +
                                " can't wait for shutter callback is done for %d sec", SHUTTER_CALLBACK_LATCH_WAIT_TIMEOUT_S);
                    }
                } catch (InterruptedException e) {
                    CLog.e(TAG, "MultiPicCaptureCallback onCaptureProgressed -" +
                            " getting interrupt during wait for shutter callback is done");
                }
            }

            Pair<CaptureRequest, TotalCaptureResult> lastCaptureCompletedCallbackArgs;
            // The pending arguments are swapped out under the lock and replayed outside it; the
            // replayed call sees the flag true and takes the normal path.
            synchronized (this) {
                mIsShutterCallbackForwarded = true;
                lastCaptureCompletedCallbackArgs = mPendingLastCaptureCompletedArgs;
                mPendingLastCaptureCompletedArgs = null;
            }
            Optional.ofNullable(lastCaptureCompletedCallbackArgs)
                    .ifPresent(args -> onCaptureCompleted(session, args.first, args.second));

        } // if shutter
    } // onCaptureProgressed()

    @Override
    public void onCaptureSequenceAborted(CameraCaptureSession session,
                                         int sequenceId) {
        CLog.i(TAG, "MultiPicCaptureCallback onCaptureSequenceAborted - session %s, sequenceId %d",
                Integer.toHexString(System.identityHashCode(session)),
                sequenceId);

        // Only the capture state is cleared; the client gets no callback for an aborted sequence.
        mCamDeviceImpl.setCaptureState(0);
    }

    @Override
    public void onCaptureSequenceCompleted(CameraCaptureSession session,
                                           int sequenceId,
                                           long frameNumber) {
        CLog.i(TAG, "MultiPicCaptureCallback onCaptureSequenceCompleted - session %s, sequenceId %d," +
                        " frameNumber %d",
                Integer.toHexString(System.identityHashCode(session)),
                sequenceId,
                frameNumber);

        // The state is cleared before the client is told; this notification runs directly on the
        // calling thread rather than through a handler.
        mCamDeviceImpl.setCaptureState(0);
        mMultiPictureCallback.onPictureSequenceCompleted(sequenceId, frameNumber);
    }

    @Override
    public void onCaptureStarted(CameraCaptureSession session,
                                 CaptureRequest request,
                                 long timestamp,
                                 long frameNumber) {
        CLog.i(TAG, "MultiPicCaptureCallback onCaptureStarted - session %s, request %s, timestamp %d, frameNumber %d",
                Integer.toHexString(System.identityHashCode(session)),
                Integer.toHexString(System.identityHashCode(request)),
                timestamp,
                frameNumber);

        // Without the vendor shutter notification, the shutter comes from onCaptureStarted
        // instead, and only for the last request, so the burst gets one onShutter carrying that
        // frame's start timestamp.
        if (!mCamCapability.getSamsungFeatureShutterNotificationAvailable()) {
            CamDeviceUtils.PictureRequestInfo requestInfo = mCamDeviceImpl.getPictureRequestInfoMappingTable().get(request);
            if (requestInfo == null) {
                CLog.e(TAG, "MultiPicCaptureCallback onCaptureStarted - requestInfo is null");
                return;
            }

            CLog.i(TAG, "MultiPicCaptureCallback onCaptureStarted - requestIndex %d/%d",
                    requestInfo.getRequestIndex(),
                    requestInfo.getTotalRequestCount());

            // E.g. with a total of 3, starts of requests 1 and 2 pass by and the start of request
            // 3 forwards the shutter.
            if (requestInfo.getRequestIndex() == requestInfo.getTotalRequestCount()) {
                Handler sendShutterHandler = mCamDeviceImpl.getSendShutterHandler();
                final CountDownLatch latch = new CountDownLatch(1);
                if (sendShutterHandler == null ||
                        !sendShutterHandler.post(() -> {
                            mMultiPictureCallback.onShutter(timestamp);
                            latch.countDown();
                        })) {
                    CLog.e(TAG, "MultiPicCaptureCallback onCaptureStarted - can't post PictureCallback onShutter");
                } else {
                    try {
                        if (!latch.await(SHUTTER_CALLBACK_LATCH_WAIT_TIMEOUT_S, TimeUnit.SECONDS)) {
                            CLog.e(TAG, "MultiPicCaptureCallback onCaptureStarted -" +
                                    " can't wait for shutter callback is done for %d sec", SHUTTER_CALLBACK_LATCH_WAIT_TIMEOUT_S);
                        }
                    } catch (InterruptedException e) {
                        CLog.e(TAG, "MultiPicCaptureCallback onCaptureStarted -" +
                                " getting interrupt during wait for shutter callback is done");
                    }
                }

                Pair<CaptureRequest, TotalCaptureResult> lastCaptureCompletedCallbackArgs;
                // Same handoff as in onCaptureProgressed: the flag is set, then any completion of
                // the last request that came early is replayed.
                synchronized (this) {
                    mIsShutterCallbackForwarded = true;
                    lastCaptureCompletedCallbackArgs = mPendingLastCaptureCompletedArgs;
                    mPendingLastCaptureCompletedArgs = null;
                }
                Optional.ofNullable(lastCaptureCompletedCallbackArgs)
                        .ifPresent(args -> onCaptureCompleted(session, args.first, args.second));
            }
        }
    }
}
