/*
 * Repeating state used when no repeat is running; its capture operation here is taking a still.
 * takePicture checks the session, the picture builder map, the session's picture callback and
 * session mode 0, and fetches thumbnail and depth callbacks when asked. It then adds the picture
 * targets to a shared builder without a preview surface, builds and submits the request, and
 * removes the targets again. getId and toString identify the state as 0 and REPEATING_STOPPED.
 */
package com.samsung.android.camera.core2.device;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.util.Pair;

import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.CamDeviceRepeatingState;
import com.samsung.android.camera.core2.CamDeviceRequestOptions;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureRequest;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.DebugUtils;

import java.util.Map;
import java.util.Set;

class CamDeviceRepeatingStateStopped extends CamDeviceRepeatingState {
    private final CLog.Tag TAG = new CLog.Tag("RepeatingStopped");
    private final CamDeviceImpl mCamDeviceImpl;

    CamDeviceRepeatingStateStopped(CamDeviceImpl impl) {
        mCamDeviceImpl = impl;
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

        // Only session mode 0 is accepted. This check runs after the picture callback lookup, so a
        // missing callback is reported first.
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

        Pair<CaptureRequest.Builder, Set<String>> builderPair = null;
        int captureSequenceId;
        // The request build number is drawn and written even if a later step throws, so failed
        // attempts also advance the counter.
        try {
            // set request build number
            SemCaptureRequest.set(builderMap, mCamDeviceImpl.getId(), SemCaptureRequest.CONTROL_REQUEST_BUILD_NUMBER,
                            mCamDeviceImpl.getAndIncreaseRequestBuildNumber());

            // null is passed as the preview surface, so unlike the record state's still, neither a
            // preview nor a record surface joins this request. The same null goes to removeTarget
            // below.
            builderPair = requestOptions.addTarget(builderMap, mCamDeviceImpl.getId(),
                    mCamDeviceImpl.getOutputConfigurationList(),
                    null,
                    mCamDeviceImpl.getPicImageReaderMap(),
                    mCamDeviceImpl.getThumbnailImageReader(),
                    mCamDeviceImpl.getPictureDepthImageReader());

            // apply request options
            Map<CaptureRequest.Key, Object> oldOptions = requestOptions.submitOptions(builderPair);

            // The request is built while the submitted options are in the builder. The loop then
            // restores the old values returned by submitOptions, so later requests from the shared
            // builder do not inherit them.
            CaptureRequest request = builderPair.first.build();
            // restore previous capture option
            for (Map.Entry<CaptureRequest.Key, Object> oldOption : oldOptions.entrySet()) {
                CLog.v(TAG, "restore oldOption key : " + oldOption.getKey() + " value : " + oldOption.getValue());
                SemCaptureRequest.set(builderPair.first, builderPair.second, oldOption.getKey(), oldOption.getValue());
            }

            CamDeviceUtils.PictureRequestInfo requestInfo = new CamDeviceUtils.PictureRequestInfo(
                    requestOptions.getRequestedTargetCnt(),
                    requestOptions.isThumbnailRequested(),
                    new CamDeviceUtils.CallbackHolder<>(pictureCb, thumbnailCb, pictureDepthCb),
                    1,
                    1);
            // Stored under the built request before cs.capture, so the entry exists before any
            // result for it can arrive.
            mCamDeviceImpl.getPictureRequestInfoMappingTable().put(request, requestInfo);

            if (DEBUG) {
                DebugUtils.dumpCaptureRequest(request);
            }
            // Results are reported through a new CamDevicePicCaptureCallback on the capture
            // callback handler. Access and security failures map to CamAccessException, and state
            // or argument failures to INVALID_OPERATION.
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
                // Runs whether or not capture succeeded. builderPair stays null when a step before
                // or inside addTarget threw, and removal is then skipped.
                requestOptions.removeTarget(builderPair.first, null,
                        mCamDeviceImpl.getPicImageReaderMap(),
                        mCamDeviceImpl.getThumbnailImageReader(),
                        mCamDeviceImpl.getPictureDepthImageReader());
            }
        }
        // Capture state 1 is reached only when cs.capture returned without an exception.
        mCamDeviceImpl.setCaptureState(1);

        return captureSequenceId;
    }

    @Override
    public final int getId() {
        return 0;
    }

    @Override
    public String toString() {
        return "REPEATING_STOPPED";
    }
}
