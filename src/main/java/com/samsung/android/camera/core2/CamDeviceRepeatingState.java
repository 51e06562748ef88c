/*
 * Each repeating state is one object whose methods decide what a CamDevice may do while in it.
 * Every operation here throws by default, so a concrete state allows an operation only by
 * overriding it. The exception text includes this state's toString, so the message names the state
 * that refused the call.
 */
package com.samsung.android.camera.core2;

import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;

import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;

import java.util.List;
import java.util.Locale;

/**
 * State of a CamDevice's repeating request (0 stopped, 1 preview, 2 record, 3 picture,
 * 4 burst picture record). An operation that the current state does not override is not allowed
 * in it and throws CamDeviceException INVALID_OPERATION.
 */
public abstract class CamDeviceRepeatingState {
    /**
     * Compile-time constant, so debug-only branches guarded by it are removed from the build.
     */
    protected static final boolean DEBUG = false;

    /**
     * Returns the state number listed in the class comment.
     */
    public abstract int getId();

    /**
     * Every default below throws before returning. An int or void result comes only from a state
     * that overrides the method.
     */
    public int takePicture(CamDeviceRequestOptions requestOptions) throws CamDeviceException, CamAccessException {
        throw notAllowed("takePicture");
    }

    public int takeMultiPicture(List<CamDeviceRequestOptions> requestOptionsList) throws CamDeviceException, CamAccessException {
        throw notAllowed("takeMultiPicture");
    }

    public void stopRepeating() throws CamDeviceException, CamAccessException {
        throw notAllowed("stopRepeating");
    }

    public int applySettings() throws CamDeviceException, CamAccessException {
        throw notAllowed("applySettings");
    }

    public int restartPreviewRepeating() throws CamDeviceException, CamAccessException {
        throw notAllowed("restartPreviewRepeating");
    }

    public <T> int setTrigger(CaptureRequest.Key<T> key, T value) throws CamDeviceException, CamAccessException {
        throw notAllowed("setTrigger");
    }

    public int setAfTrigger(int trigger) throws CamDeviceException, CamAccessException {
        throw notAllowed("setAfTrigger");
    }

    public int setAePreCaptureTrigger(int trigger) throws CamDeviceException, CamAccessException {
        throw notAllowed("setAePreCaptureTrigger");
    }

    public int setAfAndAePreCaptureTrigger(int afTrigger, int aeTrigger) throws CamDeviceException, CamAccessException {
        throw notAllowed("setAfAndAePreCaptureTrigger");
    }

    public void setParameters(CameraDevice cameraDevice, String parameters) throws CamDeviceException, CamAccessException {
        throw notAllowed("setParameters");
    }

    public int startBurstPictureRepeating(CamDeviceRequestOptions requestOptions) throws CamDeviceException, CamAccessException {
        throw notAllowed("startBurstPictureRepeating");
    }

    public int stopBurstPictureRepeating() throws CamDeviceException, CamAccessException {
        throw notAllowed("stopBurstPictureRepeating");
    }

    public int startBurstPicRecordRepeating(List<CamDeviceRequestOptions> requestOptionsList) throws CamDeviceException, CamAccessException {
        throw notAllowed("startBurstPicRecordRepeating");
    }

    public int stopBurstPicRecordRepeating() throws CamDeviceException, CamAccessException {
        throw notAllowed("stopBurstPicRecordRepeating");
    }

    /**
     * Returns the exception rather than throwing it, so callers write `throw notAllowed(...)` and
     * the compiler sees that the branch does not return. For example, `takePicture is not allowed
     * in ` is followed by this state's toString. Locale.UK keeps the formatting independent of the
     * device locale.
     */
    private CamDeviceException notAllowed(String operation) {
        return new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION,
                String.format(Locale.UK, "%s is not allowed in %s", operation, this));
    }
}
