/*
 * Keeps one process-wide holder that picks a back and a front camera on first use, builds a
 * Capability for each, and tracks CamDevice objects by numeric camera id. The first call to
 * instance builds the holder with that call's Context, and capabilities are read only then and
 * never refreshed. Opening goes through CamDeviceManager with the id turned into a string, and
 * open failures surface as CamAccessException. Devices enter the list only through
 * setCameraDevice, and getCameraDevice and closeCamera look them up by the same id.
 */
package com.samsung.android.spacear.camera.engine.request;

import android.content.Context;
import android.hardware.camera2.CameraMetadata;
import android.os.Handler;
import android.util.Log;
import android.util.Size;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.ar.core.Session;
import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.device.CamDeviceManager;
import com.samsung.android.camera.core2.exception.ArCoreOperationException;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.spacear.camera.interfaces.Capability;
import com.sec.android.app.TraceWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Provides CamDevice.
 */
public class CameraHolder {
    private static final String TAG = "CameraHolder";

    /**
     * Created lazily under the class lock in instance and never replaced afterwards, so the
     * Context passed on later calls is ignored.
     */
    private static CameraHolder mHolder;

    /**
     * Keyed by camera id. It holds at most the chosen back and front entries, and fewer if
     * building a capability failed part way.
     */
    private SparseArray<CapabilityImpl> mCapabilityList = new SparseArray<>();
    private CamDeviceManager mCamDeviceManager;
    private SparseArray<CamDevice> mCamDeviceList = new SparseArray<>();
    /**
     * -1 means no camera with that lens facing has been chosen, and it stays -1 if none is listed.
     */
    private int mFrontCameraId = -1;
    private int mBackCameraId = -1;

    private CameraHolder(@NonNull Context context) {
        mCamDeviceManager = CamDeviceManager.getManager(context);
        createCapabilityList();
    }

    public static synchronized CameraHolder instance(@NonNull Context context) {
        if (mHolder == null) {
            mHolder = new CameraHolder(context);
        }

        return mHolder;
    }

    public List<Size> getAvailableJpegPictureSizes(int cameraId) {
        return getCapability(cameraId).getAvailableJpegPictureSizes();
    }

    public int getBackCameraId() {
        return mBackCameraId;
    }

    @NonNull
    public Capability getCapability(int cameraId) {
        if (mCapabilityList == null) {
            Log.e(TAG, "Capability list is invalid.");
            throw new IllegalStateException("Capability list is invalid.");
        }
        // Any id other than the chosen back or front id, or one whose capability could not be
        // built, ends here as an IllegalStateException rather than a null return.
        if (mCapabilityList.get(cameraId) == null) {
            Log.e(TAG, "There is no capability for : " + cameraId);
            throw new IllegalStateException("There is no capability for : " + cameraId);
        }

        return mCapabilityList.get(cameraId);
    }

    public int getFrontCameraId() {
        return mFrontCameraId;
    }

    public void setCameraDevice(int cameraId, @NonNull CamDevice device) {
        mCamDeviceList.put(cameraId, device);
    }

    /**
     * Close opened camera.
     *
     * @param cameraId to close.
     */
    public void closeCamera(int cameraId) {
        Log.v(TAG, "closeCamera : cameraId=" + cameraId);
        CamDevice device = mCamDeviceList.get(cameraId);
        if (device == null) {
            return;
        }
        // The device stays in the list after closing, so getCameraDevice keeps returning it until
        // setCameraDevice stores another for the same id.
        device.close();
    }

    /**
     * Get CamDevice.
     *
     * @param cameraId to get device related to this ID
     * @return Opened camera device, or null if not ready
     */
    @Nullable
    public CamDevice getCameraDevice(int cameraId) {
        CamDevice device = mCamDeviceList.get(cameraId);
        if (device == null) {
            Log.e(TAG, "Don't have prepared device, cameraId=" + cameraId);
            return null;
        }

        return device;
    }

    /**
     * Opens camera with ARCore Session with callback.
     *
     * @param cameraId   to open camera.
     * @param session    to open camera.
     * @param callback   to be called.
     * @param callbackHandler handler for callbacks
     * @throws CamAccessException       if camera access problem
     */
    public void openArCoreCamera(int cameraId, @NonNull Session session,
                                 @NonNull CamDevice.StateCallback callback, @Nullable Handler callbackHandler) throws CamAccessException {
        Log.v(TAG, "openCamera : cameraId=" + cameraId);
        try {
            mCamDeviceManager.openArCoreCamDevice
                    (Integer.toString(cameraId), session, callback, callbackHandler);

        } catch (InvalidOperationException e) {
            // Opening failed, so the shared session is closed.
            session.close();
            Log.e(TAG, "openCamera failed : " + e.getMessage());
            // Both failure types become a CamAccessException with reason 3, so callers catch a
            // single type.
            throw new CamAccessException(3, e);
        }
        catch (ArCoreOperationException e) {
            // Opening failed, so the shared session is closed.
            session.close();
            Log.d(TAG, "ARCore failed : " + e.getMessage());
            throw new CamAccessException(3, e);
        }
    }

    /**
     * Opens camera with callback.
     *
     * @param cameraId   to open camera.
     * @param callback   to be called.
     * @param callbackHandler handler for callbacks.
     * @throws CamAccessException       if camera access problem
     */
    public void openCamera(int cameraId, @NonNull CamDevice.StateCallback callback,
                           @Nullable Handler callbackHandler) throws CamAccessException {
        Log.v(TAG, "openCamera : cameraId=" + cameraId);
        try {
            // No ARCore session is involved here, so nothing needs closing on failure, unlike in
            // openArCoreCamera.
            mCamDeviceManager.openCamDevice(Integer.toString(cameraId), null, callback,
                    callbackHandler);

        } catch (InvalidOperationException e) {
            Log.e(TAG, "openCamera failed : " + e.getMessage());
            throw new CamAccessException(3, e);
        }
    }

    private void createCapabilityList() {
        TraceWrapper.traceBegin("GetCameraCapability");
        Log.i("SpaceARPerformance", "Device - GetCameraCapability : Start[" + System.currentTimeMillis() + "]");
        try {
            // Ids are chosen before any capability is built, because the two puts below read
            // mBackCameraId and mFrontCameraId.
            setSupportedCameraIds(new ArrayList<>(Arrays.asList(mCamDeviceManager.getCameraIdList())));

            Log.v(TAG, "FrontCameraId = " + mFrontCameraId + ", BackCameraId = " + mBackCameraId);
            mCapabilityList.put(mBackCameraId,
                    new CapabilityImpl(mCamDeviceManager.getCamCapability(Integer.toString(mBackCameraId))));
            mCapabilityList.put(mFrontCameraId,
                    new CapabilityImpl(mCamDeviceManager.getCamCapability(Integer.toString(mFrontCameraId))));
        } catch (CamAccessException | IllegalArgumentException | InvalidOperationException e) {
            // A failure leaves the capability list with whatever entries were added before it. A
            // NumberFormatException from parseInt is an IllegalArgumentException and is caught
            // here too.
            Log.e(TAG, "Failed to create capability list : " + e.getMessage());
        }
        Log.i("SpaceARPerformance", "Device - GetCameraCapability : End[" + System.currentTimeMillis() + "]");
        TraceWrapper.traceEnd();
    }

    private void setSupportedCameraIds(ArrayList<String> availableCameraList) {
        for (String availableCameraId : availableCameraList) {
            CamCapability characteristics = mCamDeviceManager.getCamCapability(availableCameraId);
            // The first back-facing id wins, and later back-facing ids are ignored.
            if (mBackCameraId == -1 && characteristics.getLensFacing() == CameraMetadata.LENS_FACING_BACK) {
                mBackCameraId = Integer.parseInt(availableCameraId);
            } else if (mFrontCameraId == -1 && characteristics.getLensFacing() == CameraMetadata.LENS_FACING_FRONT) {
                mFrontCameraId = Integer.parseInt(availableCameraId);
            } else if(characteristics.getLensFacing() == CameraMetadata.LENS_FACING_FRONT &&
                    characteristics.getSamsungFeatureDynamicFovAvailable()) {
                // A later front camera with dynamic FOV replaces the first front pick. For
                // example, ids "0" back, "1" front and "2" front with dynamic FOV give back 0 and
                // front 2. A fourth front id without the feature leaves front at 2.
                mFrontCameraId = Integer.parseInt(availableCameraId);
            }
        }
    }
}
