/*
 * Manages camera access on top of the Android CameraManager: it caches capabilities per camera id,
 * opens camera devices (plain or shared with an ArCore session) and forwards availability and
 * torch events to its own listener types. Each open path checks the context, the CameraManager and
 * the CAMERA permission, builds a CamDeviceImpl from the cached CamCapability, then hands that
 * device's state callback to CameraManager.openCamera. Open results arrive later through that
 * callback, not as a return value. Framework CameraAccessException and SecurityException are
 * rethrown as CamAccessException. Listener registration stores a bridge object per listener, so
 * unregistering finds the same object that was registered.
 */
package com.samsung.android.camera.core2.device;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.os.Handler;
import android.util.Size;

import com.google.ar.core.CameraConfig;
import com.google.ar.core.CameraConfigFilter;
import com.google.ar.core.Config;
import com.google.ar.core.Session;
import com.google.ar.core.SharedCamera;
import com.google.ar.core.exceptions.UnavailableException;
import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.exception.ArCoreOperationException;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.util.ArrayUtils;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.ImageUtils;
import com.sec.android.app.TraceWrapper;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CamDeviceManager {
    private static final CLog.Tag TAG = new CLog.Tag(CamDeviceManager.class.getSimpleName());

    private final Context mContext;
    private final CameraManager mCameraManager;
    /**
     * Filled lazily by getCamCapability and guarded by synchronizing on the map itself; this class
     * never removes entries, so one CamCapability per camera id lives as long as the manager.
     */
    private final Map<String, CamCapability> mCamCapabilityMap = new HashMap<>();
    /**
     * Maps each caller listener to the framework bridge registered for it;
     * unregisterAvailabilityCallback needs this because CameraManager only accepts the exact
     * bridge instance it was given.
     */
    private final Map<AvailabilityCallback, AvailabilityCallbackBridge> mAvailabilityCallbackMap = new HashMap<>();
    private final Map<TorchCallback, TorchCallbackBridge> mTorchCallbackMap = new HashMap<>();

    /**
     * Receives camera availability events through AvailabilityCallbackBridge, which forwards each
     * CameraManager.AvailabilityCallback method with the same arguments.
     */
    public interface AvailabilityCallback {
        void onCameraAvailable(String cameraId);

        void onCameraUnavailable(String cameraId);

        void onCameraAccessPrioritiesChanged();

        void onPhysicalCameraAvailable(String cameraId, String physicalCameraId);

        void onPhysicalCameraUnavailable(String cameraId, String physicalCameraId);
    }

    /**
     * Receives torch events through TorchCallbackBridge, one method per
     * CameraManager.TorchCallback event.
     */
    public interface TorchCallback {
        void onTorchModeChanged(String cameraId, boolean enabled);

        void onTorchModeUnavailable(String cameraId);
    }

    /**
     * getSystemService may return null, which is why every public method checks mCameraManager
     * before use.
     */
    private CamDeviceManager(Context context) {
        CLog.v(TAG, "CamDeviceManager - context " + context);
        ConditionChecker.checkNotNull(context, "context");
        mContext = context;
        mCameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    /**
     * Returns a new instance on each call, so the capability cache and callback maps are per
     * instance; a listener registered through one manager cannot be unregistered through another.
     */
    public static CamDeviceManager getManager(Context context) {
        ConditionChecker.checkNotNull(context, "context");
        return new CamDeviceManager(context);
    }

    /**
     * Returns the cached CamCapability, building and caching it on first use; a failed build is
     * not cached, so the next call for the same id tries again.
     */
    public CamCapability getCamCapability(String cameraId) {
        ConditionChecker.checkNotEmpty(cameraId, "cameraId");

        if (mCameraManager == null) {
            throw new InvalidOperationException("cameraManager is null");
        }

        CamCapability camcapability;
        // The lock is held while the capability is constructed, so two threads asking for the same
        // id create only one CamCapability, at the cost of serializing all lookups.
        synchronized (mCamCapabilityMap) {
            camcapability = mCamCapabilityMap.get(cameraId);
            if (camcapability == null) {
                try {
                    camcapability = new CamCapability(mCameraManager, cameraId);
                    mCamCapabilityMap.put(cameraId, camcapability);
                } catch (CamAccessException e) {
                    CLog.e(TAG, "getCamCapability failed : " + e.toString());
                    // The CamAccessException is logged and replaced by InvalidOperationException,
                    // so callers see only the message, not the cause.
                    throw new InvalidOperationException("getCamCapability failed");
                }
            }
        }

        return camcapability;
    }

    public String[] getCameraIdList() throws CamAccessException {
        if (mCameraManager == null) {
            throw new InvalidOperationException("cameraManager is null");
        }

        try {
            return mCameraManager.getCameraIdList();
        } catch (CameraAccessException e) {
            throw new CamAccessException(e);
        } catch (SecurityException e) {
            throw new CamAccessException(e);
        }
    }

    /**
     * Returns once openCamera has been requested; success or failure of the open is reported later
     * through callback via the CamDeviceImpl state callback, on handler's thread.
     */
    public void openCamDevice(String cameraId, String lastCameraId, CamDevice.StateCallback callback, Handler handler)
            throws CamAccessException {
        TraceWrapper.traceBegin("OpenCamDevice");

        CLog.i(TAG, "[CAMFWKPI] openCamDevice E - cameraId %s lastCameraId %s", cameraId, lastCameraId);

        ConditionChecker.checkNotEmpty(cameraId, "cameraId");
        ConditionChecker.checkNotNull(callback, "callback");

        if (mContext == null) {
            throw new InvalidOperationException("context is null");
        }

        if (mCameraManager == null) {
            throw new InvalidOperationException("cameraManager is null");
        }

        // The permission is checked before any device object is built, so a missing grant fails
        // fast with InvalidOperationException instead of a SecurityException from openCamera.
        if (mContext.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            throw new InvalidOperationException("camera permission is not granted");
        }

        CamDeviceImpl camDevice;
        try {
            // getCamCapability throws InvalidOperationException on failure, which passes through
            // this block untouched; only CamDeviceException is converted here.
            CamCapability camCapability = getCamCapability(cameraId);
            CamDeviceConfig camDeviceConfig =
                    new CamDeviceConfig(mContext, callback, camCapability, lastCameraId, handler);
            camDevice = new CamDeviceImpl(camDeviceConfig);
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("create camDevice fail - " + e);
        }

        TraceWrapper.traceEnd();

        try {
            TraceWrapper.asyncTraceBegin("OpenCamera", 0);

            CLog.i(TAG, "[CAMFWKPI] OpenCamera E ");
            // With a null handler, CameraManager.openCamera delivers device events on the calling
            // thread's looper.
            mCameraManager.openCamera(cameraId, camDevice.getCameraDeviceStateCallback(), handler);
            CLog.i(TAG, "[CAMFWKPI] OpenCamera X ");
        } catch (CameraAccessException e) {
            throw new CamAccessException(e);
        } catch (SecurityException e) {
            throw new CamAccessException(e);
        }

        CLog.i(TAG, "[CAMFWKPI] openCamDevice X");
    }

    /*
    Creates its own ArCore session for the shared camera and picks the camera config
    closest to the referred texture size.
     */
    @Deprecated
    public void openArCoreCamDevice(String cameraId, Size textureSize, CamDevice.StateCallback callback,
                                    Handler handler) throws CamAccessException {
        // Every failure after the Session is created closes it before throwing, so this overload
        // never leaks the session it made itself.
        TraceWrapper.traceBegin("openArCoreCamDevice");

        ConditionChecker.checkNotEmpty(cameraId, "cameraId");
        ConditionChecker.checkNotNull(textureSize, "arCoreReferTextureSize");
        ConditionChecker.checkNotNull(callback, "callback");

        CLog.i(TAG, "openArCoreCamDevice - cameraId %s, arCoreReferTextureSize %s", cameraId, textureSize);

        if (mContext == null) {
            throw new InvalidOperationException("context is null");
        }

        if (mCameraManager == null) {
            throw new InvalidOperationException("cameraManager is null");
        }

        if (mContext.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            throw new InvalidOperationException("camera permission is not granted");
        }

        Session sharedSession;
        try {
            // The SHARED_CAMERA feature is what lets the app and ArCore use the same camera
            // device; ArCore unavailability becomes ArCoreOperationException.
            sharedSession = new Session(mContext, EnumSet.of(Session.Feature.SHARED_CAMERA));
        } catch (UnavailableException e) {
            throw new ArCoreOperationException("createForSharedCamera is failed", e);
        }

        final CamCapability camCapability;
        try {
            camCapability = getCamCapability(cameraId);
            // ArCore focus is switched to AUTO only when the camera lists CONTROL_AF_MODE_AUTO;
            // otherwise the session keeps its default focus mode.
            int[] availableAfModes = camCapability.getControlAfAvailableModes();
            if (ArrayUtils.contains(availableAfModes, CameraMetadata.CONTROL_AF_MODE_AUTO)) {
                Config config = sharedSession.getConfig();
                config.setFocusMode(Config.FocusMode.AUTO);
                sharedSession.configure(config);
            }
        } catch (RuntimeException e) {
            sharedSession.close();
            throw e;
        }

        // Null means no config for this camera has the smallest CPU image size and a matching
        // texture ratio.
        final CameraConfig cameraConfig = getOptimalCameraConfig(sharedSession, cameraId, textureSize);
        if (cameraConfig == null) {
            sharedSession.close();
            throw new ArCoreOperationException(String.format(Locale.UK,
                    "can't find cameraConfig for ArCore with cameraId(%s) and referred textureSize(%s)",
                    cameraId, textureSize));
        }
        // Applied before the shared camera is fetched and the device opened, so the chosen CPU
        // image and texture sizes are in effect for the session.
        sharedSession.setCameraConfig(cameraConfig);

        SharedCamera sharedCamera = sharedSession.getSharedCamera();

        CamDeviceImpl camDevice;
        try {
            camDevice = new CamDeviceImpl(mContext, sharedSession, sharedCamera, callback, camCapability, handler);
        } catch (CamDeviceException e) {
            sharedSession.close();

            throw new InvalidOperationException("create camDevice fail - " + e);
        }

        TraceWrapper.traceEnd();

        try {
            TraceWrapper.asyncTraceBegin("OpenCamera", 0);

            // createARDeviceStateCallback wraps the device's own callback so ArCore also observes
            // the open, disconnect and error events; both run on the same handler.
            mCameraManager.openCamera(cameraId,
                    sharedCamera.createARDeviceStateCallback(camDevice.getCameraDeviceStateCallback(), handler),
                    handler);
        } catch (CameraAccessException e) {
            sharedSession.close();

            throw new CamAccessException(e);
        } catch (SecurityException e) {
            sharedSession.close();

            throw new CamAccessException(e);
        }
    }

    /**
     * Opens a CamDevice on the shared camera of the given ArCore session.
     */
    public void openArCoreCamDevice(String cameraId, Session sharedSession, CamDevice.StateCallback callback,
                                    Handler handler) throws CamAccessException {
        // Unlike the overload above, this one sets no focus mode or camera config and never closes
        // sharedSession on failure; configuring and cleaning up the session is left to the caller.
        TraceWrapper.traceBegin("openArCoreCamDevice");

        ConditionChecker.checkNotEmpty(cameraId, "cameraId");
        ConditionChecker.checkNotNull(sharedSession, "sharedSession");
        ConditionChecker.checkNotNull(callback, "callback");

        CLog.i(TAG, "openArCoreCamDevice - cameraId %s", cameraId);

        if (mContext == null) {
            throw new InvalidOperationException("context is null");
        }

        if (mCameraManager == null) {
            throw new InvalidOperationException("cameraManager is null");
        }

        if (mContext.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            throw new InvalidOperationException("camera permission is not granted");
        }

        final CamCapability camCapability = getCamCapability(cameraId);

        SharedCamera sharedCamera = sharedSession.getSharedCamera();

        CamDeviceImpl camDevice;
        try {
            camDevice = new CamDeviceImpl(mContext, sharedSession, sharedCamera, callback, camCapability, handler);
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("create camDevice fail - " + e);
        }

        TraceWrapper.traceEnd();

        try {
            TraceWrapper.asyncTraceBegin("OpenCamera", 0);

            mCameraManager.openCamera(cameraId,
                    sharedCamera.createARDeviceStateCallback(camDevice.getCameraDeviceStateCallback(), handler),
                    handler);
        } catch (CameraAccessException e) {
            throw new CamAccessException(e);
        } catch (SecurityException e) {
            throw new CamAccessException(e);
        }
    }

    /**
     * The bridge is stored and registered under the same lock, so a concurrent unregister sees
     * either both steps or neither.
     */
    public void registerAvailabilityCallback(AvailabilityCallback callback, Handler handler) {
        CLog.v(TAG, "registerAvailabilityCallback - " + callback);

        ConditionChecker.checkNotNull(callback, "callback");

        if (mCameraManager == null) {
            throw new InvalidOperationException("cameraManager is null");
        }

        AvailabilityCallbackBridge callbackBridge = new AvailabilityCallbackBridge(callback);
        synchronized (mAvailabilityCallbackMap) {
            // Registering the same listener twice replaces the stored bridge, so a later
            // unregister removes only the newest bridge from CameraManager.
            mAvailabilityCallbackMap.put(callback, callbackBridge);
            mCameraManager.registerAvailabilityCallback(callbackBridge, handler);
        }
    }

    public void registerTorchCallback(TorchCallback callback, Handler handler) {
        CLog.v(TAG, "registerTorchCallback - " + callback);

        ConditionChecker.checkNotNull(callback, "callback");

        if (mCameraManager == null) {
            throw new InvalidOperationException("cameraManager is null");
        }

        TorchCallbackBridge callbackBridge = new TorchCallbackBridge(callback);
        synchronized (mTorchCallbackMap) {
            mTorchCallbackMap.put(callback, callbackBridge);
            mCameraManager.registerTorchCallback(callbackBridge, handler);
        }
    }

    /**
     * Only null is rejected here; an empty cameraId goes to CameraManager.setTorchMode unchecked.
     */
    public void setTorchMode(String cameraId, boolean enable) throws CamAccessException {
        CLog.i(TAG, "setTorchMode - cameraId %s, enabled %b", cameraId, enable);

        ConditionChecker.checkNotNull(cameraId, "cameraId");

        if (mCameraManager == null) {
            throw new InvalidOperationException("cameraManager is null");
        }

        try {
            mCameraManager.setTorchMode(cameraId, enable);
        } catch (CameraAccessException e) {
            throw new CamAccessException(e);
        } catch (SecurityException e) {
            throw new CamAccessException(e);
        }
    }

    /**
     * Removing a listener that was never registered is a no-op, though a null CameraManager still
     * throws first.
     */
    public void unregisterAvailabilityCallback(AvailabilityCallback callback) {
        CLog.v(TAG, "unregisterAvailabilityCallback - " + callback);

        ConditionChecker.checkNotNull(callback, "callback");

        if (mCameraManager == null) {
            throw new InvalidOperationException("CameraManager is null");
        }

        synchronized (mAvailabilityCallbackMap) {
            AvailabilityCallbackBridge callbackBridge = mAvailabilityCallbackMap.remove(callback);
            if (callbackBridge != null) {
                mCameraManager.unregisterAvailabilityCallback(callbackBridge);
            }
        }
    }

    public void unregisterTorchCallback(TorchCallback callback) {
        CLog.v(TAG, "unregisterTorchCallback - " + callback);

        ConditionChecker.checkNotNull(callback, "callback");

        if (mCameraManager == null) {
            throw new InvalidOperationException("CameraManager is null");
        }

        synchronized (mTorchCallbackMap) {
            TorchCallbackBridge callbackBridge = mTorchCallbackMap.remove(callback);
            if (callbackBridge != null) {
                mCameraManager.unregisterTorchCallback(callbackBridge);
            }
        }
    }

    /**
     * Works in three passes over ArCore's supported configs for cameraId: keep the smallest CPU
     * image size, drop texture ratios off by 0.02 or more, then pick the texture area closest to
     * textureSize. If every smallest-image config fails the ratio test, the result is null even
     * when larger images would match.
     */
    private CameraConfig getOptimalCameraConfig(Session sharedSession, String cameraId, Size textureSize) {
        List<CameraConfig> supportedLowCpuImageSizeConfig = new ArrayList<>();

        int minCpuImageArea = Integer.MAX_VALUE;
        for (CameraConfig config : sharedSession
                .getSupportedCameraConfigs(new CameraConfigFilter(sharedSession))) {
            CLog.i(TAG, "getOptimalCameraConfig - Supported camera config for ArCore : camera id(%s), " +
                            "cpu image size(%s), gpu texture size(%s)",
                    config.getCameraId(), config.getImageSize(), config.getTextureSize());

            // Configs for other cameras are skipped entirely and never affect the running minimum.
            if (cameraId.equals(config.getCameraId())) {
                int cpuImageArea = config.getImageSize().getWidth() * config.getImageSize().getHeight();

                // A running minimum lets earlier larger configs into the list: areas 307200,
                // 921600, 76800 add the first and third, leaving 307200 in the list until the next
                // pass removes it.
                if (minCpuImageArea >= cpuImageArea) {
                    minCpuImageArea = cpuImageArea;

                    supportedLowCpuImageSizeConfig.add(config);
                }
            }
        }
        // The tolerance compares whatever ImageUtils.getRatio returns for both sizes, so texture
        // sizes of equal shape pass regardless of their absolute size.
        final float textureRatio = ImageUtils.getRatio(textureSize);
        Iterator<CameraConfig> iterator = supportedLowCpuImageSizeConfig.iterator();
        while (iterator.hasNext()) {
            CameraConfig config = iterator.next();
            // Anything larger than the final minimum area is removed here, which clears out
            // entries the running-minimum pass kept earlier.
            if (minCpuImageArea < config.getImageSize().getWidth() * config.getImageSize().getHeight()
                    || Math.abs(textureRatio - ImageUtils.getRatio(config.getTextureSize())) >= 0.02f) {
                iterator.remove();
            }
        }

        int minTextureSizeGap = Integer.MAX_VALUE;
        CameraConfig selectedConfig = null;

        int referTextureArea = textureSize.getWidth() * textureSize.getHeight();
        // Strict comparison keeps the first config on ties; for a 1920x1080 reference (2073600), a
        // 1920x1080 texture (gap 0) beats 1280x720 (gap 1152000).
        for (CameraConfig config : supportedLowCpuImageSizeConfig) {
            int textureArea = config.getTextureSize().getWidth() * config.getTextureSize().getHeight();
            int sizeGap = Math.abs(referTextureArea - textureArea);

            if (minTextureSizeGap > sizeGap) {
                minTextureSizeGap = sizeGap;
                selectedConfig = config;
            }
        }

        if (selectedConfig != null) {
            CLog.i(TAG, "getOptimalCameraConfig - Selected optimal camera config for ArCore : camera id(%s), " +
                            "cpu image size(%s), gpu texture size(%s)",
                    selectedConfig.getCameraId(), selectedConfig.getImageSize(),
                    selectedConfig.getTextureSize());
        }
        return selectedConfig;
    }

    /**
     * Forwards each of the five overridden framework callbacks to mTarget unchanged; other
     * CameraManager.AvailabilityCallback methods keep their framework behaviour.
     */
    private static final class AvailabilityCallbackBridge extends CameraManager.AvailabilityCallback {
        private final AvailabilityCallback mTarget;

        AvailabilityCallbackBridge(AvailabilityCallback callback) {
            mTarget = callback;
        }

        @Override
        public void onCameraAvailable(String cameraId) {
            mTarget.onCameraAvailable(cameraId);
        }

        @Override
        public void onCameraUnavailable(String cameraId) {
            mTarget.onCameraUnavailable(cameraId);
        }

        @Override
        public void onCameraAccessPrioritiesChanged() {
            mTarget.onCameraAccessPrioritiesChanged();
        }

        @Override
        public void onPhysicalCameraAvailable(String cameraId, String physicalCameraId) {
            mTarget.onPhysicalCameraAvailable(cameraId, physicalCameraId);
        }

        @Override
        public void onPhysicalCameraUnavailable(String cameraId, String physicalCameraId) {
            mTarget.onPhysicalCameraUnavailable(cameraId, physicalCameraId);
        }
    }

    /**
     * Forwards the two torch events to mTarget unchanged; mTarget comes from a caller who passed
     * the null check in registerTorchCallback.
     */
    private static final class TorchCallbackBridge extends CameraManager.TorchCallback {
        private final TorchCallback mTarget;

        TorchCallbackBridge(TorchCallback callback) {
            mTarget = callback;
        }

        @Override
        public void onTorchModeChanged(String cameraId, boolean enable) {
            mTarget.onTorchModeChanged(cameraId, enable);
        }

        @Override
        public void onTorchModeUnavailable(String cameraId) {
            mTarget.onTorchModeUnavailable(cameraId);
        }
    }
}
