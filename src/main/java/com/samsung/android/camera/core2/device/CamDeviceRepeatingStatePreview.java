/*
 * Implements the preview-repeating state of the camera device. Each operation first checks the
 * shared CamDeviceImpl: its capture session, the callbacks registered for that session, the
 * session mode and the capture state. It then builds camera2 capture requests from builder maps
 * owned by that impl and submits them as a single capture, a burst or a repeating request. Request
 * building follows a fixed order: stamp vendor keys on the builders, attach surfaces with
 * addTarget, apply options with submitOptions, build, write the replaced values back, then detach
 * the surfaces. Built picture requests are recorded in the impl's picture request info table.
 * Successful burst starts move the impl to another repeating state, and stopRepeating moves it to
 * the stopped state.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * State object bound to one CamDeviceImpl and holding no data of its own beyond that reference, so
 * every session, builder and callback lookup reads the impl at call time.
 */
class CamDeviceRepeatingStatePreview extends CamDeviceRepeatingState {

    /**
     * The log tag is per instance rather than static, and every log line from this state is
     * labelled with it.
     */
    private final CLog.Tag TAG = new CLog.Tag("RepeatingPreview");
    /**
     * Upper bound in milliseconds for waiting on the device-ready latch after aborting captures;
     * once 100 ms pass, the restart goes ahead whether or not the latch opened.
     */
    private static final int WAITING_ON_READY_TIMEOUT = 100;
    /**
     * Owner whose session, builders, surfaces, callback tables and state fields every method here
     * reads and updates.
     */
    private final CamDeviceImpl mCamDeviceImpl;

    CamDeviceRepeatingStatePreview(CamDeviceImpl impl) {
        this.mCamDeviceImpl = impl;
    }

    @Override
    public final int getId() {
        // Constant identifier of this repeating state, fixed and not derived from the impl.
        return 1;
    }

    @Override
    public String toString() {
        return "REPEATING_PREVIEW";
    }

    /**
     * Rebuilds the preview repeating request through the impl without aborting in-flight captures
     * first, unlike restartPreviewRepeating, and passes the impl's result through.
     */
    @Override
    public int applySettings() throws CamDeviceException, CamAccessException {
        CLog.i(TAG, "applySettings");
        return this.mCamDeviceImpl.restartPreviewRepeatingInternal();
    }

    /**
     * Drops pending captures, sets the capture state to 0, waits briefly for the device to report
     * ready, then asks the impl to rebuild and resubmit the preview repeating request, returning
     * its value.
     */
    @Override
    public int restartPreviewRepeating() throws CamDeviceException, CamAccessException {
        CLog.i(TAG, "restartPreviewRepeating");
        CameraCaptureSession captureSession = this.mCamDeviceImpl.getCaptureSession();
        // Throws a NO_CAPTURE_SESSION CamDeviceException when the impl has no session, before any
        // capture is touched.
        CamDeviceChecker.checkNotNull(captureSession, CamDeviceException.Type.NO_CAPTURE_SESSION);

        try {
            TraceWrapper.traceBegin("AbortCapture");
            // abortCaptures discards pending and in-flight requests, including the current
            // repeating one. The capture state is reset to 0 right after, which lets picture
            // methods that refuse state 1 run again.
            captureSession.abortCaptures();
            this.mCamDeviceImpl.setCaptureState(0);

            try {
                // Waits on the latch returned by setCamDeviceReadyLatchEnable for at most
                // WAITING_ON_READY_TIMEOUT ms. The boolean result of await is ignored, so a
                // timeout does not stop the restart.
                this.mCamDeviceImpl.setCamDeviceReadyLatchEnable().await(WAITING_ON_READY_TIMEOUT, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                CLog.e(TAG, "restartPreviewRepeating - Interrupted while waiting latch.");
            }
            TraceWrapper.traceEnd();
        } catch (CameraAccessException cae) {
            throw new CamAccessException(cae);
        } catch (SecurityException se) {
            throw new CamAccessException(se);
        } catch (IllegalStateException ise) {
            throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, ise);
        }

        // Reached only when the abort did not throw; any exception above leaves the preview
        // without a new repeating request.
        return this.mCamDeviceImpl.restartPreviewRepeatingInternal();
    }

    /**
     * Switches the impl to its stopped repeating state before aborting, so the state change holds
     * even if abortCaptures then throws. No new repeating request is submitted, and the capture
     * state is reset to 0.
     */
    @Override
    public void stopRepeating() throws CamDeviceException, CamAccessException {
        CLog.i(TAG, "stopRepeating");
        CameraCaptureSession captureSession = this.mCamDeviceImpl.getCaptureSession();
        CamDeviceChecker.checkNotNull(captureSession, CamDeviceException.Type.NO_CAPTURE_SESSION);

        this.mCamDeviceImpl.setRepeatingState(this.mCamDeviceImpl.getRepeatingStateStopped());

        try {
            TraceWrapper.traceBegin("AbortCapture");
            captureSession.abortCaptures();
            this.mCamDeviceImpl.setCaptureState(0);
            TraceWrapper.traceEnd();
        } catch (CameraAccessException cae) {
            throw new CamAccessException(cae);
        } catch (SecurityException se) {
            throw new CamAccessException(se);
        } catch (IllegalStateException ise) {
            throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, ise);
        }
    }

    /**
     * Sends one request per entry of requestOptionsList as a single captureBurst and returns its
     * sequence id. Preconditions are checked in this order: a session, picture builders, a
     * multi-picture callback for this session, session mode 0 and a capture state other than 1.
     * Each failure throws before any builder is changed.
     */
    @Override
    public int takeMultiPicture(List<CamDeviceRequestOptions> requestOptionsList) throws CamDeviceException, CamAccessException {
        CameraCaptureSession captureSession = this.mCamDeviceImpl.getCaptureSession();
        CamDeviceChecker.checkNotNull(captureSession, CamDeviceException.Type.NO_CAPTURE_SESSION);

        Map<Pair<String, Set<String>>, CaptureRequest.Builder> requestBuilderMap = this.mCamDeviceImpl.getPictureRequestBuilderMap();
        CamDeviceChecker.checkNotNull(requestBuilderMap, CamDeviceException.Type.NO_REQUEST_BUILDER);

        // Callbacks are looked up by the current session object, so a callback registered under an
        // earlier session is not found here.
        CamDevice.MultiPictureCallback pictureCallback = this.mCamDeviceImpl.getMultiPictureCbMappingTable().get(captureSession);
        CamDeviceChecker.checkNotNull(pictureCallback, CamDeviceException.Type.INVALID_OPERATION,
                "can't find multi picture callback on current session");

        if (this.mCamDeviceImpl.getSessionMode() != 0) {
            throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, "sessionMode is not default");
        }

        // State 1 means a picture request is still pending. A new burst is refused until the state
        // is set back, for example to 0 by restartPreviewRepeating or stopRepeating.
        if (1 == this.mCamDeviceImpl.getCaptureState()) {
            throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, "pending capture request exist");
        }

        // Preview target choice: the main preview surface when its request count is positive.
        // Otherwise, the preview-callback ImageReader surface when that count is positive and the
        // reader exists. Otherwise null. For example, counts 0 and 2 with a reader present pick
        // the reader's surface.
        Surface previewSurface = null;
        if (this.mCamDeviceImpl.getMainPreviewRequestCnt() > 0) {
            previewSurface = this.mCamDeviceImpl.getMainPreviewSurface();
        } else if (this.mCamDeviceImpl.getMainPreviewCbRequestCnt() > 0 && this.mCamDeviceImpl.getMainPreviewImageReader() != null) {
            previewSurface = this.mCamDeviceImpl.getMainPreviewImageReader().getSurface();
        }

        // The latest preview timestamp is stamped into every builder so each picture request
        // carries it, and it is cleared back to 0 once building is done.
        long latestPreviewTimestamp = this.mCamDeviceImpl.getLatestPreviewTimestamp();
        CLog.i(TAG, "takeMultiPicture - latestPreviewTimestamp : " + latestPreviewTimestamp);

        Pair<CaptureRequest.Builder, Set<String>> pair = null;
        CamDeviceRequestOptions tempRequestOptions = null;
        int sequenceId;
        try {
            // The build number is read and increased once per call, so every request of this burst
            // carries the same value.
            SemCaptureRequest.set(requestBuilderMap, this.mCamDeviceImpl.getId(),
                    SemCaptureRequest.CONTROL_REQUEST_BUILD_NUMBER,
                    this.mCamDeviceImpl.getAndIncreaseRequestBuildNumber());
            SemCaptureRequest.set(requestBuilderMap, this.mCamDeviceImpl.getId(),
                    SemCaptureRequest.CONTROL_LATEST_PREVIEW_TIMESTAMP, latestPreviewTimestamp);

            List<CaptureRequest> requestList = new ArrayList<>();
            Map<CaptureRequest, CamDeviceUtils.PictureRequestInfo> pictureRequestInfoMap = mCamDeviceImpl.getPictureRequestInfoMappingTable();
            // index runs from 1 to the list size and is stored as the position within the burst; a
            // 3-item list yields positions 1/3, 2/3 and 3/3. An empty list reaches captureBurst,
            // which camera2 rejects with IllegalArgumentException, mapped below to
            // INVALID_OPERATION.
            for (int index = 1; index <= requestOptionsList.size(); index++) {
                tempRequestOptions = requestOptionsList.get(index - 1);
                // addTarget returns the chosen builder paired with a key set. The same builder can
                // be picked again for the next item, which is why options and targets are undone
                // at the end of each pass.
                pair = tempRequestOptions.addTarget(requestBuilderMap, this.mCamDeviceImpl.getId(),
                        this.mCamDeviceImpl.getOutputConfigurationList(), previewSurface,
                        this.mCamDeviceImpl.getPicImageReaderMap(), this.mCamDeviceImpl.getThumbnailImageReader(),
                        this.mCamDeviceImpl.getPictureDepthImageReader());
                // submitOptions writes this item's options into the builder and returns the values
                // it replaced.
                Map<CaptureRequest.Key, Object> oldOptionsMap = tempRequestOptions.submitOptions(pair);
                // build snapshots the builder's current contents, so restoring options and
                // removing targets afterwards does not alter this request.
                CaptureRequest request = pair.first.build();
                if (DEBUG) {
                    DebugUtils.dumpCaptureRequest(request);
                }
                requestList.add(request);
                // Records target count, burst position and callbacks, keyed by the built request.
                // The thumbnail and depth callbacks are included only when this item asks for
                // them, and are null otherwise.
                CamDeviceUtils.PictureRequestInfo pictureRequestInfo = new CamDeviceUtils.PictureRequestInfo(
                        tempRequestOptions.getRequestedTargetCnt(), false,
                        new CamDeviceUtils.CallbackHolder<>(pictureCallback, tempRequestOptions.isThumbnailRequested() ? this.mCamDeviceImpl.getThumbnailCbMappingTable().get(captureSession) : null,
                                tempRequestOptions.isPicDepthRequested() ? this.mCamDeviceImpl.getPictureDepthCbMappingTable().get(captureSession) : null),
                        index, requestOptionsList.size());
                // The table belongs to the impl, so entries put here stay available to capture
                // callbacks after this method returns.
                pictureRequestInfoMap.put(request, pictureRequestInfo);
                // restore the options that were overwritten by submitOptions
                for (Map.Entry<CaptureRequest.Key, Object> entry : oldOptionsMap.entrySet()) {
                    CLog.v(TAG, "restore oldOption key : " + entry.getKey() + " value : " + entry.getValue());
                    SemCaptureRequest.set(pair.first, pair.second, entry.getKey(), entry.getValue());
                }

                // Detaches this item's surfaces so the next item starts from the builder's earlier
                // targets.
                tempRequestOptions.removeTarget(pair.first, previewSurface, this.mCamDeviceImpl.getPicImageReaderMap(),
                        this.mCamDeviceImpl.getThumbnailImageReader(), this.mCamDeviceImpl.getPictureDepthImageReader());

            }
            // Clears the timestamp key on all builders once every request is built, so later
            // requests from these builders do not carry it.
            SemCaptureRequest.set(requestBuilderMap, this.mCamDeviceImpl.getId(),
                    SemCaptureRequest.CONTROL_LATEST_PREVIEW_TIMESTAMP, 0L);
            // All requests go out in one burst on the capture callback handler, and one
            // CamDeviceMultiPicCaptureCallback receives results for the whole sequence.
            sequenceId = captureSession.captureBurst(requestList, new CamDeviceMultiPicCaptureCallback(this.mCamDeviceImpl, pictureCallback),
                    this.mCamDeviceImpl.getCaptureCallbackHandler());
        } catch (CameraAccessException cae) {
            throw new CamAccessException(cae);
        } catch (SecurityException se) {
            throw new CamAccessException(se);
        } catch (IllegalStateException | IllegalArgumentException ise) {
            throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, ise);
        } finally {
            // Runs on success and on failure. It detaches the targets of the last item handled,
            // including one left attached when an exception interrupted the loop.
            if (pair != null && tempRequestOptions != null) {
                tempRequestOptions.removeTarget(pair.first, previewSurface, this.mCamDeviceImpl.getPicImageReaderMap(),
                        this.mCamDeviceImpl.getThumbnailImageReader(), this.mCamDeviceImpl.getPictureDepthImageReader());
            }
        }
        // Reached only after captureBurst accepted the list. State 1 makes later picture-burst and
        // burst-repeating calls fail with "pending capture request exist" until the state is set
        // back.
        this.mCamDeviceImpl.setCaptureState(1);
        return sequenceId;
    }


    /**
     * Single-shot form of the picture path: the same builder handling with one request at position
     * 1 of 1, sent with capture. Unlike takeMultiPicture, it does not check the capture state. It
     * fetches the thumbnail and depth callbacks up front and fails when a requested one is not
     * registered for this session.
     */
    @Override
    public int takePicture(CamDeviceRequestOptions requestOptions) throws CamDeviceException, CamAccessException {
        CameraCaptureSession captureSession = this.mCamDeviceImpl.getCaptureSession();
        CamDeviceChecker.checkNotNull(captureSession, CamDeviceException.Type.NO_CAPTURE_SESSION);

        Map<Pair<String, Set<String>>, CaptureRequest.Builder> requestBuilderMap = this.mCamDeviceImpl.getPictureRequestBuilderMap();
        CamDeviceChecker.checkNotNull(requestBuilderMap, CamDeviceException.Type.NO_REQUEST_BUILDER);

        CamDevice.PictureCallback pictureCallback = this.mCamDeviceImpl.getPictureCbMappingTable().get(captureSession);
        CamDeviceChecker.checkNotNull(pictureCallback, CamDeviceException.Type.INVALID_OPERATION,
                "can't find picture callback on current session");

        if (this.mCamDeviceImpl.getSessionMode() != 0) {
            throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, "sessionMode is not default");
        }

        CamDevice.ThumbnailCallback thumbnailCallback = null;
        if (requestOptions.isThumbnailRequested()) {
            thumbnailCallback = this.mCamDeviceImpl.getThumbnailCbMappingTable().get(captureSession);
            CamDeviceChecker.checkNotNull(thumbnailCallback, CamDeviceException.Type.INVALID_OPERATION,
                    "can't find thumbnail callback on current session");
        }

        CamDevice.PictureDepthCallback pictureDepthCallback = null;
        if (requestOptions.isPicDepthRequested()) {
            pictureDepthCallback = this.mCamDeviceImpl.getPictureDepthCbMappingTable().get(captureSession);
            CamDeviceChecker.checkNotNull(pictureDepthCallback, CamDeviceException.Type.INVALID_OPERATION,
                    "can't find pictureDepth callback on current session");
        }

        // Same preview target choice as in takeMultiPicture: the main preview surface first, then
        // the preview-callback reader, else null.
        Surface previewSurface = null;
        if (this.mCamDeviceImpl.getMainPreviewRequestCnt() > 0) {
            previewSurface = this.mCamDeviceImpl.getMainPreviewSurface();
        } else if (this.mCamDeviceImpl.getMainPreviewCbRequestCnt() > 0 && this.mCamDeviceImpl.getMainPreviewImageReader() != null) {
            previewSurface = this.mCamDeviceImpl.getMainPreviewImageReader().getSurface();
        }

        long latestPreviewTimestamp = this.mCamDeviceImpl.getLatestPreviewTimestamp();
        CLog.i(TAG, "takePicture - latestPreviewTimestamp : " + latestPreviewTimestamp);

        Pair<CaptureRequest.Builder, Set<String>> pair = null;
        int sequenceId;
        try {
            SemCaptureRequest.set(requestBuilderMap, this.mCamDeviceImpl.getId(),
                    SemCaptureRequest.CONTROL_REQUEST_BUILD_NUMBER,
                    this.mCamDeviceImpl.getAndIncreaseRequestBuildNumber());
            SemCaptureRequest.set(requestBuilderMap, this.mCamDeviceImpl.getId(),
                    SemCaptureRequest.CONTROL_LATEST_PREVIEW_TIMESTAMP, latestPreviewTimestamp);

            pair = requestOptions.addTarget(requestBuilderMap, this.mCamDeviceImpl.getId(),
                    this.mCamDeviceImpl.getOutputConfigurationList(), previewSurface,
                    this.mCamDeviceImpl.getPicImageReaderMap(), this.mCamDeviceImpl.getThumbnailImageReader(),
                    this.mCamDeviceImpl.getPictureDepthImageReader());
            // Old values are written back right after build and before the timestamp key is
            // cleared, returning the builder's options to what they were before this call.
            Map<CaptureRequest.Key, Object> oldOptionsMap = requestOptions.submitOptions(pair);
            CaptureRequest request = pair.first.build();
            for (Map.Entry<CaptureRequest.Key, Object> entry : oldOptionsMap.entrySet()) {
                CLog.v(TAG, "restore oldOption key : " + entry.getKey() + " value : " + entry.getValue());
                SemCaptureRequest.set(pair.first, pair.second, entry.getKey(), entry.getValue());
            }

            SemCaptureRequest.set(requestBuilderMap, this.mCamDeviceImpl.getId(),
                    SemCaptureRequest.CONTROL_LATEST_PREVIEW_TIMESTAMP, 0L);
            // Stores the requested thumbnail flag and all three callbacks for the single request,
            // at position 1 of a total of 1.
            CamDeviceUtils.PictureRequestInfo pictureRequestInfo = new CamDeviceUtils.PictureRequestInfo(
                    requestOptions.getRequestedTargetCnt(), requestOptions.isThumbnailRequested(),
                    new CamDeviceUtils.CallbackHolder<>(pictureCallback, thumbnailCallback, pictureDepthCallback),
                    1, 1);
            this.mCamDeviceImpl.getPictureRequestInfoMappingTable().put(request, pictureRequestInfo);

            if (DEBUG) {
                DebugUtils.dumpCaptureRequest(request);
            }

            // Single capture on the capture callback handler; its sequence id is returned to the
            // caller.
            sequenceId = captureSession.capture(request, new CamDevicePicCaptureCallback(this.mCamDeviceImpl, pictureCallback),
                    this.mCamDeviceImpl.getCaptureCallbackHandler());
        } catch (CameraAccessException cae) {
            throw new CamAccessException(cae);
        } catch (SecurityException se) {
            throw new CamAccessException(se);
        } catch (IllegalStateException | IllegalArgumentException ise) {
            throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, ise);
        } finally {
            // Detaches targets whether or not capture succeeded. pair is null only when an
            // exception was thrown before addTarget returned.
            if (pair != null) {
                requestOptions.removeTarget(pair.first, previewSurface, this.mCamDeviceImpl.getPicImageReaderMap(),
                        this.mCamDeviceImpl.getThumbnailImageReader(), this.mCamDeviceImpl.getPictureDepthImageReader());
            }
        }
        this.mCamDeviceImpl.setCaptureState(1);
        return sequenceId;
    }

    /**
     * Hands the parameter string and the given camera2 device straight to SemCameraParameter; no
     * request is rebuilt or resubmitted here.
     */
    @Override
    public void setParameters(CameraDevice camera2CameraDevice, String parameters) throws CamDeviceException, CamAccessException {
        CLog.i(TAG, "setParameters(%s)", parameters);

        try {
            SemCameraParameter.applyToCameraDevice(camera2CameraDevice, parameters);
        } catch (CameraAccessException cae) {
            throw new CamAccessException(cae);
        } catch (SecurityException se) {
            throw new CamAccessException(se);
        } catch (Exception e) {
            throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, e);
        }
    }

    /**
     * The AF trigger is allowed in either session mode; in mode 1 it is sent as high-speed
     * requests.
     */
    @Override
    public int setAfTrigger(int param) throws CamDeviceException, CamAccessException {
        CLog.i(TAG, "setAfTrigger(%d)", param);
        Map<CaptureRequest.Key, Object> metaMap = new HashMap<>();
        metaMap.put(CaptureRequest.CONTROL_AF_TRIGGER, param);
        return setTriggerInternal(metaMap, (1 == this.mCamDeviceImpl.getSessionMode()));
    }

    /**
     * Refused in session mode 1, whose message names it highSpeed; otherwise sent as normal
     * requests.
     */
    @Override
    public int setAePreCaptureTrigger(int param) throws CamDeviceException, CamAccessException {
        CLog.i(TAG, "setAePreCaptureTrigger(%d)", param);
        if (1 == this.mCamDeviceImpl.getSessionMode()) {
            throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, "sessionMode is highSpeed");
        }
        Map<CaptureRequest.Key, Object> metaMap = new HashMap<>();
        metaMap.put(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, param);
        return setTriggerInternal(metaMap, false);
    }

    /**
     * Both triggers go into one metadata map, so they land in the same requests rather than in two
     * separate submissions.
     */
    @Override
    public int setAfAndAePreCaptureTrigger(int afParam, int aeParam) throws CamDeviceException, CamAccessException {
        CLog.i(TAG, "setAfAndAePreCaptureTrigger(%d)(%d)", afParam, aeParam);
        if (1 == this.mCamDeviceImpl.getSessionMode()) {
            throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, "sessionMode is highSpeed");
        }
        Map<CaptureRequest.Key, Object> metaMap = new HashMap<>();
        metaMap.put(CaptureRequest.CONTROL_AF_TRIGGER, afParam);
        metaMap.put(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, aeParam);
        return setTriggerInternal(metaMap, false);
    }

    /**
     * A null key yields an empty map, so the impl's preview requests are still sent once with no
     * trigger key added.
     */
    @Override
    public <T> int setTrigger(CaptureRequest.Key<T> key, T param) throws CamDeviceException, CamAccessException {
        if (key != null) {
            CLog.i(TAG, "setTrigger - %s : %s", key, StringUtils.deepToString(param));
        } else {
            CLog.i(TAG, "setTrigger - empty");
        }
        Map<CaptureRequest.Key, Object> metaMap = new HashMap<>();
        Optional.ofNullable(key).ifPresent(value -> metaMap.put(value, param));
        return setTriggerInternal(metaMap, (1 == this.mCamDeviceImpl.getSessionMode()));
    }

    /**
     * Shared by all trigger methods. It asks the impl to turn metaMap into preview capture
     * requests and sends them as one burst on the background handler. It then registers the
     * callback with the impl and returns the burst's sequence id.
     */
    private int setTriggerInternal(Map<CaptureRequest.Key, Object> metaMap, boolean isHighSpeedRequests) throws CamDeviceException, CamAccessException {
        CameraCaptureSession captureSession = this.mCamDeviceImpl.getCaptureSession();
        CamDeviceChecker.checkNotNull(captureSession, CamDeviceException.Type.NO_CAPTURE_SESSION);

        CamDevice.PreviewStateCallback previewStateCallback = this.mCamDeviceImpl.getLatestPreviewStateCallback();
        CamDeviceChecker.checkNotNull(previewStateCallback, CamDeviceException.Type.INVALID_OPERATION,
                "can't find previewStateCallback on current session");

        List<CaptureRequest> requestList = this.mCamDeviceImpl.createPreviewCaptureRequestList(metaMap, isHighSpeedRequests);
        // Only the first request is dumped, and only when the list is not empty.
        if (DEBUG && requestList.size() > 0) {
            DebugUtils.dumpCaptureRequest(requestList.get(0));
        }
        // CamDevicePrevSingleCaptureCallback reports results of these one-off requests to the
        // latest preview state callback fetched above.
        CamDevicePrevSingleCaptureCallback captureCallback = new CamDevicePrevSingleCaptureCallback(this.mCamDeviceImpl, previewStateCallback);
        int sequenceId;
        try {
            sequenceId = captureSession.captureBurst(requestList, captureCallback, this.mCamDeviceImpl.getBackgroundHandler());
        } catch (CameraAccessException cae) {
            throw new CamAccessException(cae);
        } catch (SecurityException se) {
            throw new CamAccessException(se);
        } catch (IllegalArgumentException | IllegalStateException ise) {
            throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, ise);
        }
        // Registration happens only after captureBurst returns, so a failed submission leaves no
        // callback registered.
        this.mCamDeviceImpl.registerCamDeviceCaptureCallback(captureCallback);
        return sequenceId;
    }

    /**
     * Replaces the preview repeating request with a repeating picture request that targets the
     * main preview surface plus picture outputs, then moves the impl to its picture repeating
     * state. It needs a preview surface, a burst picture callback for this session, a capture
     * state other than 1 and session mode 0.
     */
    @Override
    public int startBurstPictureRepeating(CamDeviceRequestOptions requestOptions) throws CamDeviceException, CamAccessException {
        CLog.i(TAG, "startBurstPictureRepeating requestOptions : %s", requestOptions);
        CameraCaptureSession captureSession = this.mCamDeviceImpl.getCaptureSession();
        CamDeviceChecker.checkNotNull(captureSession, CamDeviceException.Type.NO_CAPTURE_SESSION);

        // Unlike the single picture paths, the main preview surface is required here rather than
        // chosen between it and the preview-callback reader.
        Surface previewSurface = this.mCamDeviceImpl.getMainPreviewSurface();
        CamDeviceChecker.checkNotNull(previewSurface, CamDeviceException.Type.NO_PREVIEW_SURFACE);

        Map<Pair<String, Set<String>>, CaptureRequest.Builder> requestBuilderMap = this.mCamDeviceImpl.getPictureRequestBuilderMap();
        CamDeviceChecker.checkNotNull(requestBuilderMap, CamDeviceException.Type.NO_REQUEST_BUILDER);

        CamDevice.BurstPictureCallback burstPictureCallback = this.mCamDeviceImpl.getBurstPictureCbMappingTable().get(captureSession);
        CamDeviceChecker.checkNotNull(burstPictureCallback, CamDeviceException.Type.INVALID_OPERATION,
                "can't find burst picture callback on current session");

        if (1 == this.mCamDeviceImpl.getCaptureState()) {
            throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, "pending capture request exist");
        }

        if (this.mCamDeviceImpl.getSessionMode() != 0) {
            throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, "sessionMode is not default");
        }

        CamDevice.ThumbnailCallback thumbnailCallback = null;
        if (requestOptions.isThumbnailRequested()) {
            thumbnailCallback = this.mCamDeviceImpl.getThumbnailCbMappingTable().get(captureSession);
            CamDeviceChecker.checkNotNull(thumbnailCallback, CamDeviceException.Type.INVALID_OPERATION,
                    "can't find thumbnail callback on current session");
        }

        Pair<CaptureRequest.Builder, Set<String>> pair = null;
        int sequenceId;
        try {
            // Only the build number is stamped; burst picture requests carry no preview timestamp.
            SemCaptureRequest.set(requestBuilderMap, this.mCamDeviceImpl.getId(),
                    SemCaptureRequest.CONTROL_REQUEST_BUILD_NUMBER,
                    this.mCamDeviceImpl.getAndIncreaseRequestBuildNumber());

            pair = requestOptions.addTarget(requestBuilderMap, this.mCamDeviceImpl.getId(),
                    this.mCamDeviceImpl.getOutputConfigurationList(), previewSurface,
                    this.mCamDeviceImpl.getPicImageReaderMap(), this.mCamDeviceImpl.getThumbnailImageReader(),
                    this.mCamDeviceImpl.getPictureDepthImageReader());
            Map<CaptureRequest.Key, Object> oldOptionsMap = requestOptions.submitOptions(pair);
            CaptureRequest request = pair.first.build();
            for (Map.Entry<CaptureRequest.Key, Object> entry : oldOptionsMap.entrySet()) {
                CLog.v(TAG, "restore oldOption key : " + entry.getKey() + " value : " + entry.getValue());
                SemCaptureRequest.set(pair.first, pair.second, entry.getKey(), entry.getValue());
            }

            // The depth callback slot is always null in burst picture entries, even if the options
            // request depth.
            CamDeviceUtils.PictureRequestInfo pictureRequestInfo = new CamDeviceUtils.PictureRequestInfo(
                    requestOptions.getRequestedTargetCnt(), requestOptions.isThumbnailRequested(),
                    new CamDeviceUtils.CallbackHolder<>(burstPictureCallback, thumbnailCallback, null),
                    1, 1);
            this.mCamDeviceImpl.getPictureRequestInfoMappingTable().put(request, pictureRequestInfo);

            if (DEBUG) {
                DebugUtils.dumpCaptureRequest(request);
            }
            // setRepeatingRequest replaces the current repeating request. The callback is handed
            // the built request so it can match results against it, and results arrive on the
            // background handler rather than the capture handler.
            sequenceId = captureSession.setRepeatingRequest(request, new CamDeviceBurstPicCaptureCallback(this.mCamDeviceImpl, burstPictureCallback, request),
                    this.mCamDeviceImpl.getBackgroundHandler());
        } catch (CameraAccessException cae) {
            throw new CamAccessException(cae);
        } catch (SecurityException se) {
            throw new CamAccessException(se);
        } catch (IllegalStateException | IllegalArgumentException ise) {
            throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, ise);
        } finally {
            if (pair != null) {
                requestOptions.removeTarget(pair.first, previewSurface, this.mCamDeviceImpl.getPicImageReaderMap(),
                        this.mCamDeviceImpl.getThumbnailImageReader(), this.mCamDeviceImpl.getPictureDepthImageReader());
            }
        }
        // Capture state and repeating state change only after setRepeatingRequest succeeded; on
        // failure, this preview state stays current.
        this.mCamDeviceImpl.setCaptureState(1);

        this.mCamDeviceImpl.setRepeatingState(this.mCamDeviceImpl.getRepeatingStatePicture());
        return sequenceId;
    }

    /**
     * Repeating-burst variant that uses the record builders instead of the picture builders. It
     * adds the first and second record surfaces, when present, to every request in the list, sends
     * the list with setRepeatingBurst and moves the impl to its burst picture-record repeating
     * state.
     */
    @Override
    public int startBurstPicRecordRepeating(List<CamDeviceRequestOptions> requestOptionsList) throws CamDeviceException, CamAccessException {
        CameraCaptureSession captureSession = this.mCamDeviceImpl.getCaptureSession();
        CamDeviceChecker.checkNotNull(captureSession, CamDeviceException.Type.NO_CAPTURE_SESSION);

        Surface previewSurface = this.mCamDeviceImpl.getMainPreviewSurface();
        CamDeviceChecker.checkNotNull(previewSurface, CamDeviceException.Type.NO_PREVIEW_SURFACE);

        Map<CaptureRequest, CamDeviceUtils.PictureRequestInfo> picRequestInfoMap;
        Map<Pair<String, Set<String>>, CaptureRequest.Builder> requestBuilderMap = this.mCamDeviceImpl.getRecordRequestBuilderMap();
        CamDeviceChecker.checkNotNull(requestBuilderMap, CamDeviceException.Type.NO_REQUEST_BUILDER);

        // Both record surfaces null means no request could reach a recorder output, so the call is
        // refused; one non-null surface is enough.
        if (this.mCamDeviceImpl.getFirstRecordSurface() == null && this.mCamDeviceImpl.getSecondRecordSurface() == null) {
            throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, "recordSurface doesn't exist");
        }

        CamDevice.BurstPictureCallback burstPictureCallback = this.mCamDeviceImpl.getBurstPictureCbMappingTable().get(captureSession);
        CamDeviceChecker.checkNotNull(burstPictureCallback, CamDeviceException.Type.INVALID_OPERATION,
                "can't find burst picture callback on current session");

        if (1 == this.mCamDeviceImpl.getCaptureState()) {
            throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, "pending capture request exist");
        }

        if (this.mCamDeviceImpl.getSessionMode() != 0) {
            throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, "sessionMode is not default");
        }

        Pair<CaptureRequest.Builder, Set<String>> pair = null;
        CamDeviceRequestOptions tempRequestOptions = null;
        int sequenceId;
        try {
            SemCaptureRequest.set(requestBuilderMap, this.mCamDeviceImpl.getId(),
                    SemCaptureRequest.CONTROL_REQUEST_BUILD_NUMBER,
                    this.mCamDeviceImpl.getAndIncreaseRequestBuildNumber());

            List<CaptureRequest> requestList = new ArrayList<>();
            picRequestInfoMap = this.mCamDeviceImpl.getPictureRequestInfoMappingTable();
            // Each request gets position index of totalCount; for example, the second of four is
            // stored as 2/4.
            int totalCount = requestOptionsList.size();
            for (int index = 1; index <= totalCount; index++) {
                tempRequestOptions = requestOptionsList.get(index - 1);
                pair = tempRequestOptions.addTarget(requestBuilderMap, this.mCamDeviceImpl.getId(),
                        this.mCamDeviceImpl.getOutputConfigurationList(), previewSurface,
                        this.mCamDeviceImpl.getPicImageReaderMap(), this.mCamDeviceImpl.getThumbnailImageReader(),
                        this.mCamDeviceImpl.getPictureDepthImageReader());

                // Record surfaces are added after the option's own targets and before
                // submitOptions, so each built request writes to preview, picture outputs and
                // recorder together.
                Optional.ofNullable(this.mCamDeviceImpl.getFirstRecordSurface()).ifPresent(pair.first::addTarget);
                Optional.ofNullable(this.mCamDeviceImpl.getSecondRecordSurface()).ifPresent(pair.first::addTarget);

                Map<CaptureRequest.Key, Object> oldOptionsMap = tempRequestOptions.submitOptions(pair);
                CaptureRequest request = pair.first.build();
                for (Map.Entry<CaptureRequest.Key, Object> entry : oldOptionsMap.entrySet()) {
                    CLog.v(TAG, "restore oldOption key : " + entry.getKey() + " value : " + entry.getValue());
                    SemCaptureRequest.set(pair.first, pair.second, entry.getKey(), entry.getValue());
                }

                CamDeviceUtils.PictureRequestInfo pictureRequestInfo = new CamDeviceUtils.PictureRequestInfo(
                        tempRequestOptions.getRequestedTargetCnt(), tempRequestOptions.isThumbnailRequested(),
                        new CamDeviceUtils.CallbackHolder<>(burstPictureCallback,
                                tempRequestOptions.isThumbnailRequested() ? this.mCamDeviceImpl.getThumbnailCbMappingTable().get(captureSession) : null,
                                tempRequestOptions.isPicDepthRequested() ? this.mCamDeviceImpl.getPictureDepthCbMappingTable().get(captureSession) : null),
                        index, totalCount);
                picRequestInfoMap.put(request, pictureRequestInfo);
                if (DEBUG) {
                    DebugUtils.dumpCaptureRequest(request);
                }

                requestList.add(request);

                // Both the option's targets and the record surfaces are removed on each pass, so
                // the record builders start the next item with their earlier targets.
                tempRequestOptions.removeTarget(pair.first, previewSurface, this.mCamDeviceImpl.getPicImageReaderMap(),
                        this.mCamDeviceImpl.getThumbnailImageReader(), this.mCamDeviceImpl.getPictureDepthImageReader());
                Optional.ofNullable(this.mCamDeviceImpl.getFirstRecordSurface()).ifPresent(pair.first::removeTarget);
                Optional.ofNullable(this.mCamDeviceImpl.getSecondRecordSurface()).ifPresent(pair.first::removeTarget);
            }

            // setRepeatingBurst repeats the whole list in order. The callback receives the list so
            // results can be matched to positions, and runs on the background handler.
            sequenceId = captureSession.setRepeatingBurst(requestList, new CamDeviceBurstPicRecordCaptureCallback(this.mCamDeviceImpl, burstPictureCallback, requestList),
                    this.mCamDeviceImpl.getBackgroundHandler());
        } catch (CameraAccessException cae) {
            throw new CamAccessException(cae);
        } catch (SecurityException se) {
            throw new CamAccessException(se);
        } catch (IllegalStateException | IllegalArgumentException ise) {
            throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, ise);
        } finally {
            // Same cleanup as the loop's end, applied to the last item processed; each record
            // surface is removed only when it is non-null.
            if (pair != null && tempRequestOptions != null) {
                tempRequestOptions.removeTarget(pair.first, previewSurface, this.mCamDeviceImpl.getPicImageReaderMap(),
                        this.mCamDeviceImpl.getThumbnailImageReader(), this.mCamDeviceImpl.getPictureDepthImageReader());
                Optional.ofNullable(this.mCamDeviceImpl.getFirstRecordSurface()).ifPresent(pair.first::removeTarget);
                Optional.ofNullable(this.mCamDeviceImpl.getSecondRecordSurface()).ifPresent(pair.first::removeTarget);
            }
        }
        this.mCamDeviceImpl.setCaptureState(1);

        // Moves the impl to its burst picture-record repeating state only after the repeating
        // burst was accepted.
        this.mCamDeviceImpl.setRepeatingState(this.mCamDeviceImpl.getRepeatingBurstPicRecord());
        return sequenceId;
    }
}
