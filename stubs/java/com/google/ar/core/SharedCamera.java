/*
 * Stand-in for ARCore's SharedCamera (com.google.ar.core is not served): it joins the camera that the
 * app opens to the session. The wrapped callbacks tell the session when that camera runs; its
 * surfaces (a GPU texture and a CPU image stream) are the outputs the app adds to its capture session.
 */
package com.google.ar.core;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.util.Size;
import android.view.Surface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SharedCamera {
    private final Session session;
    private SurfaceTexture surfaceTexture;
    private ImageReader cpuImageReader;
    private final Map<String, List<Surface>> appSurfaces = new HashMap<>();
    private volatile CameraDevice cameraDevice;
    private volatile CameraCaptureSession captureSession;
    private CameraCaptureSession.CaptureCallback captureCallback;
    private Handler captureHandler;

    SharedCamera(Session session) {
        this.session = session;
    }

    public synchronized SurfaceTexture getSurfaceTexture() {
        if (surfaceTexture == null) {
            surfaceTexture = new SurfaceTexture(false);
            Size size = session.getCameraConfig().getTextureSize();
            surfaceTexture.setDefaultBufferSize(size.getWidth(), size.getHeight());
        }
        return surfaceTexture;
    }

    public synchronized List<Surface> getArCoreSurfaces() {
        List<Surface> surfaces = new ArrayList<>();
        surfaces.add(new Surface(getSurfaceTexture()));
        if (cpuImageReader == null) {
            Size size = session.getCameraConfig().getImageSize();
            cpuImageReader = ImageReader.newInstance(size.getWidth(), size.getHeight(),
                    ImageFormat.YUV_420_888, 2);
        }
        surfaces.add(cpuImageReader.getSurface());
        return surfaces;
    }

    public void setAppSurfaces(String cameraId, List<Surface> surfaces) {
        appSurfaces.put(cameraId, new ArrayList<>(surfaces));
    }

    public void setCaptureCallback(CameraCaptureSession.CaptureCallback callback, Handler handler) {
        captureCallback = callback;
        captureHandler = handler;
    }

    public CameraDevice.StateCallback createARDeviceStateCallback(final CameraDevice.StateCallback callback,
                                                                  Handler handler) {
        return new CameraDevice.StateCallback() {
            @Override
            public void onOpened(CameraDevice camera) {
                cameraDevice = camera;
                callback.onOpened(camera);
            }

            @Override
            public void onClosed(CameraDevice camera) {
                cameraDevice = null;
                captureSession = null;
                callback.onClosed(camera);
            }

            @Override
            public void onDisconnected(CameraDevice camera) {
                cameraDevice = null;
                captureSession = null;
                callback.onDisconnected(camera);
            }

            @Override
            public void onError(CameraDevice camera, int error) {
                cameraDevice = null;
                captureSession = null;
                callback.onError(camera, error);
            }
        };
    }

    public CameraCaptureSession.StateCallback createARSessionStateCallback(
            final CameraCaptureSession.StateCallback callback, Handler handler) {
        return new CameraCaptureSession.StateCallback() {
            @Override
            public void onConfigured(CameraCaptureSession s) {
                captureSession = s;
                callback.onConfigured(s);
            }

            @Override
            public void onConfigureFailed(CameraCaptureSession s) {
                captureSession = null;
                callback.onConfigureFailed(s);
            }

            @Override
            public void onReady(CameraCaptureSession s) {
                callback.onReady(s);
            }

            @Override
            public void onActive(CameraCaptureSession s) {
                callback.onActive(s);
            }

            @Override
            public void onClosed(CameraCaptureSession s) {
                if (captureSession == s) {
                    captureSession = null;
                }
                callback.onClosed(s);
            }
        };
    }

    /** The app's camera is open, so the session gets its frames. */
    boolean isCameraRunning() {
        return cameraDevice != null;
    }

    synchronized Image acquireLatestImage() {
        return cpuImageReader == null ? null : cpuImageReader.acquireLatestImage();
    }
}
