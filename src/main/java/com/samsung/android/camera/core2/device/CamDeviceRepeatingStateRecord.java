/*
 * Repeating state used during recording. It reapplies settings by restarting the record repeat,
 * sends one-shot trigger bursts, aborts captures on stop, and takes stills alongside the recording
 * stream. Each operation reads the session, session mode and callback tables from the shared
 * CamDeviceImpl and throws early when one is missing. Both trigger methods funnel into
 * setTriggerInternal. takePicture borrows a shared picture builder, adds extra targets, builds the
 * request, then undoes its changes.
 */
package com.samsung.android.camera.core2.device;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.util.Pair;
import android.view.Surface;

import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.CamDeviceRepeatingState;
import com.samsung.android.camera.core2.CamDeviceRequestOptions;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.local.parameter.SemCameraParameter;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureRequest;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.DebugUtils;
import com.samsung.android.camera.core2.util.StringUtils;
import com.sec.android.app.TraceWrapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

class CamDeviceRepeatingStateRecord extends CamDeviceRepeatingState {
    private final CLog.Tag TAG = new CLog.Tag("RepeatingRecord");
    private final CamDeviceImpl mCamDeviceImpl;

    CamDeviceRepeatingStateRecord(CamDeviceImpl impl) {
        mCamDeviceImpl = impl;
    }

    @Override
    public int applySettings() throws CamDeviceException, CamAccessException {
        CLog.i(TAG, "applySettings");
        // session mode 1 is the high speed session
        if (1 == mCamDeviceImpl.getSessionMode()) {
            return mCamDeviceImpl.restartHighSpeedRecordRepeatingInternal();
        } else {
            return mCamDeviceImpl.restartRecordRepeatingInternal();
        }
    }

    @Override
    public void setParameters(CameraDevice cd, String parameter) throws CamDeviceException, CamAccessException {
        CLog.i(TAG, "setParameters(%s)", parameter);
        // Catch order matters: the two access-related exceptions are matched first and become
        // CamAccessException, and any other Exception raised while applying the parameter string
        // becomes an INVALID_OPERATION CamDeviceException.
        try {
            SemCameraParameter.applyToCameraDevice(cd, parameter);
        } catch (android.hardware.camera2.CameraAccessException e) {
            throw new CamAccessException(e);
        } catch (SecurityException e) {
            throw new CamAccessException(e);
        } catch (Exception e) {
            throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, e);
        }
    }

    @Override
    public int setAfTrigger(int trigger) throws CamDeviceException, CamAccessException {
        CLog.i(TAG, "setAfTrigger(%d)", trigger);
        // The trigger value goes into a single-entry key map, the same shape setTrigger builds, so
        // both share setTriggerInternal.
        Map<CaptureRequest.Key, Object> metaMap = new HashMap<>();
        metaMap.put(CaptureRequest.CONTROL_AF_TRIGGER, trigger);
        // High-speed request lists are asked for only when the session mode is 1, matching the
        // mode test in applySettings.
        boolean checkIsHighSpeedRequests = 1 == mCamDeviceImpl.getSessionMode();
        return setTriggerInternal(metaMap, checkIsHighSpeedRequests);
    }

    @Override
    public <T> int setTrigger(CaptureRequest.Key<T> triggerKey, T value) throws CamDeviceException, CamAccessException {
        if (triggerKey != null) {
            CLog.i(TAG, "setTrigger - %s : %s", triggerKey, StringUtils.deepToString(value));
        } else {
            CLog.i(TAG, "setTrigger - empty");
        }

        Map<CaptureRequest.Key, Object> metaMap = new HashMap<>();
        // A null key leaves the map empty, so the burst is still built and submitted, just without
        // an extra trigger key.
        Optional.ofNullable(triggerKey).ifPresent(
                t -> metaMap.put(triggerKey, value)
        );
        boolean checkIsHighSpeedRequests = 1 == mCamDeviceImpl.getSessionMode();
        return setTriggerInternal(metaMap, checkIsHighSpeedRequests);
    }

    /**
     * Returns the sequence id from captureBurst. It requires an open session and a record state
     * callback from the device, and the request list comes from createRecordCaptureRequestList
     * with the given keys.
     */
    private int setTriggerInternal(Map<CaptureRequest.Key, Object> metaMap, boolean checkIsHighSpeedRequests)
            throws CamDeviceException, CamAccessException {
        CameraCaptureSession cs = mCamDeviceImpl.getCaptureSession();
        CamDeviceChecker.checkNotNull(cs, CamDeviceException.Type.NO_CAPTURE_SESSION);

        CamDevice.RecordStateCallback recordStateCallback = mCamDeviceImpl.getLatestRecordStateCallback();
        CamDeviceChecker.checkNotNull(recordStateCallback, CamDeviceException.Type.INVALID_OPERATION,
                "can't find recordStateCallback on current session");

        List<CaptureRequest> requests = mCamDeviceImpl.createRecordCaptureRequestList(metaMap, checkIsHighSpeedRequests);

        // Only the first request of the burst is dumped, and only for a non-empty list, so an
        // empty list does not fail here.
        if (DEBUG && requests.size() > 0) {
            DebugUtils.dumpCaptureRequest(requests.get(0));
        }

        // A new callback is made for each burst and is given the record state callback fetched
        // above.
        CamDeviceRecSingleCaptureCallback callback = new CamDeviceRecSingleCaptureCallback(mCamDeviceImpl,
                recordStateCallback);

        int sequenceId;
        try {
            // Results are delivered on the device's background handler. IllegalArgumentException
            // and IllegalStateException from captureBurst both become INVALID_OPERATION.
            sequenceId = cs.captureBurst(requests, callback, mCamDeviceImpl.getBackgroundHandler());
        } catch (CameraAccessException e) {
            throw new CamAccessException(e);
        } catch (SecurityException e) {
            throw new CamAccessException(e);
        } catch (IllegalArgumentException | IllegalStateException e) {
            throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, e);
        }

        // The callback is registered only after captureBurst returns, so a failed submission
        // leaves nothing registered with the device.
        mCamDeviceImpl.registerCamDeviceCaptureCallback(callback);
        return sequenceId;
    }

    @Override
    public void stopRepeating() throws CamDeviceException, CamAccessException {
        CLog.i(TAG, "stopRepeating");
        CameraCaptureSession cs = mCamDeviceImpl.getCaptureSession();
        CamDeviceChecker.checkNotNull(cs, CamDeviceException.Type.NO_CAPTURE_SESSION);

        // The device moves to the stopped state before abortCaptures, so it stays stopped even if
        // the abort throws.
        mCamDeviceImpl.setRepeatingState(mCamDeviceImpl.getRepeatingStateStopped());
        try {
            TraceWrapper.traceBegin("AbortCapture");
            // abortCaptures drops pending and in-progress requests rather than only ending the
            // repeat. The capture state is reset to 0 only once it returns without error.
            cs.abortCaptures();
            mCamDeviceImpl.setCaptureState(0);
            TraceWrapper.traceEnd();
        } catch (CameraAccessException e) {
            throw new CamAccessException(e);
        } catch (SecurityException e) {
            throw new CamAccessException(e);
        } catch (IllegalStateException e) {
            throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, e);
        }
    }

    @Override
    public int takePicture(CamDeviceRequestOptions requestOptions) throws CamDeviceException, CamAccessException {
        CLog.i(TAG, "takePicture requestOptions : %s", requestOptions);

        CameraCaptureSession cs = mCamDeviceImpl.getCaptureSession();
        CamDeviceChecker.checkNotNull(cs, CamDeviceException.Type.NO_CAPTURE_SESSION);

        Map<Pair<String, Set<String>>, CaptureRequest.Builder> builderMap = mCamDeviceImpl.getPictureRequestBuilderMap();
        CamDeviceChecker.checkNotNull(builderMap, CamDeviceException.Type.NO_REQUEST_BUILDER);

        // check picture callback
        CamDevice.PictureCallback pictureCb = mCamDeviceImpl.getPictureCbMappingTable().get(cs);
        CamDeviceChecker.checkNotNull(pictureCb, CamDeviceException.Type.INVALID_OPERATION,
                "can't find picture callback on current session");

        // check sessionMode
        if (mCamDeviceImpl.getSessionMode() != 0) {
            throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, "sessionMode is not default");
        }

        // thumbnail
        CamDevice.ThumbnailCallback thumbnailCb = null;

        if (requestOptions.isThumbnailRequested()) {
            thumbnailCb = mCamDeviceImpl.getThumbnailCbMappingTable().get(cs);
            CamDeviceChecker.checkNotNull(thumbnailCb, CamDeviceException.Type.INVALID_OPERATION,
                    "can't find thumbnail callback on current session");
        }

        // picture depth
        CamDevice.PictureDepthCallback pictureDepthCb = null;
        if (requestOptions.isPicDepthRequested()) {
            pictureDepthCb = mCamDeviceImpl.getPictureDepthCbMappingTable().get(cs);
            CamDeviceChecker.checkNotNull(pictureDepthCb, CamDeviceException.Type.INVALID_OPERATION,
                    "can't find pictureDepth callback on current session");
        }

        // preview target added to the picture request
        Surface mainPreviewSurface = null;
        // The main preview surface is used when preview requests are counted. Otherwise the
        // preview-callback ImageReader's surface is used when such requests exist and the reader
        // is set, and otherwise null, which is passed on to addTarget and removeTarget.
        if (mCamDeviceImpl.getMainPreviewRequestCnt() > 0) {
            mainPreviewSurface = mCamDeviceImpl.getMainPreviewSurface();
        } else if (mCamDeviceImpl.getMainPreviewCbRequestCnt() > 0 && mCamDeviceImpl.getMainPreviewImageReader() != null) {
            mainPreviewSurface = mCamDeviceImpl.getMainPreviewImageReader().getSurface();
        }

        Pair<CaptureRequest.Builder, Set<String>> builderPair = null;
        int captureSequenceId;

        // The build number is drawn inside the try, so the counter advances on every attempt,
        // failed ones included.
        try {
            // set request build number
            SemCaptureRequest.set(builderMap, mCamDeviceImpl.getId(), SemCaptureRequest.CONTROL_REQUEST_BUILD_NUMBER,
                            mCamDeviceImpl.getAndIncreaseRequestBuildNumber());

            builderPair = requestOptions.addTarget(builderMap, mCamDeviceImpl.getId(),
                    mCamDeviceImpl.getOutputConfigurationList(),
                    mainPreviewSurface,
                    mCamDeviceImpl.getPicImageReaderMap(),
                    mCamDeviceImpl.getThumbnailImageReader(),
                    mCamDeviceImpl.getPictureDepthImageReader());
            // The first record surface joins as one more target, so this still request also
            // outputs to the recording surface.
            builderPair.first.addTarget(mCamDeviceImpl.getFirstRecordSurface());

            // apply request options
            Map<CaptureRequest.Key, Object> oldOptions = requestOptions.submitOptions(builderPair);

            // The request is built while the submitted options are applied. The loop then writes
            // back the old values, so the shared builder does not carry this picture's options
            // into later requests.
            CaptureRequest request = builderPair.first.build();

            // restore submitted request options
            for (Map.Entry<CaptureRequest.Key, Object> oldOption : oldOptions.entrySet()) {
                CLog.v(TAG, "restore oldOption key : " + oldOption.getKey() +
                        " value : " + oldOption.getValue());
                SemCaptureRequest.set(builderPair.first, builderPair.second, oldOption.getKey(), oldOption.getValue());
            }

            // register mapping table
            CamDeviceUtils.PictureRequestInfo requestInfo = new CamDeviceUtils.PictureRequestInfo(
                    requestOptions.getRequestedTargetCnt(),
                    requestOptions.isThumbnailRequested(),
                    new CamDeviceUtils.CallbackHolder<>(pictureCb, thumbnailCb, pictureDepthCb),
                    1,
                    1);
            // The info is stored under the built request before cs.capture, so the entry already
            // exists by the time results for this request can arrive.
            mCamDeviceImpl.getPictureRequestInfoMappingTable().put(request, requestInfo);

            if (DEBUG) {
                DebugUtils.dumpCaptureRequest(request);
            }
            // Picture results go to a new CamDevicePicCaptureCallback on the capture callback
            // handler, unlike trigger bursts, which use the background handler.
            captureSequenceId = cs.capture(request,
                    new CamDevicePicCaptureCallback(mCamDeviceImpl, pictureCb),
                    mCamDeviceImpl.getCaptureCallbackHandler());
        } catch (CameraAccessException e) {
            throw new CamAccessException(e);
        } catch (SecurityException e) {
            throw new CamAccessException(e);
        } catch (IllegalStateException | IllegalArgumentException e) {
            throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, e);
        } finally {
            // remove the targets added for this request
            if (builderPair != null) {
                // builderPair is still null if a step before or inside addTarget threw, and then
                // nothing is removed. Otherwise the preview surface chosen above and the record
                // surface are taken off even when capture failed.
                requestOptions.removeTarget(builderPair.first, mainPreviewSurface,
                        mCamDeviceImpl.getPicImageReaderMap(),
                        mCamDeviceImpl.getThumbnailImageReader(),
                        mCamDeviceImpl.getPictureDepthImageReader());
                builderPair.first.removeTarget(mCamDeviceImpl.getFirstRecordSurface());
            }
        }
        // Capture state 1 is set only after a successful submission; any exception above skips it.
        mCamDeviceImpl.setCaptureState(1);
        return captureSequenceId;
    }

    @Override
    public final int getId() {
        return 2;
    }

    @Override
    public String toString() {
        return "REPEATING_RECORD";
    }
}
