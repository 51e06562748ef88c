/*
 * Stand-in for ARCore's SharedCamera (com.google.ar.core is not served): it joins the camera that the
 * app opens to the session. The wrapped callbacks tell the session when that camera runs; its
 * surfaces (a GPU texture and a CPU image stream) are the outputs the app adds to its capture session.
 * Each session update takes the stream's newest image as the frame's image and measures its light.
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

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SharedCamera {
    /** Mean luma (0-255) under which a camera image is too dark to track. */
    private static final int DARK_LUMA = 40;

    private final Session session;
    private SurfaceTexture surfaceTexture;
    private ImageReader cpuImageReader;
    private final Map<String, List<Surface>> appSurfaces = new HashMap<>();
    private volatile CameraDevice cameraDevice;
    private volatile CameraCaptureSession captureSession;
    private CameraCaptureSession.CaptureCallback captureCallback;
    private Handler captureHandler;
    private Image frameImage;
    private boolean dark;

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

    /**
     * Takes the stream's newest image, if one came, as the frame's image (closing an older one that the app did not
     * take), and tells whether it is too dark to track: the mean of its Y plane under DARK_LUMA.
     */
    synchronized boolean isSceneDark() {
        Image newest = null;
        try {
            for (Image next; cpuImageReader != null && (next = cpuImageReader.acquireNextImage()) != null; ) {
                if (frameImage != null) frameImage.close();
                frameImage = next;
                newest = next;
            }
        } catch (IllegalStateException e) {
            // every buffer of the stream is held: the images that came wait for the next update
        }
        if (newest != null) {
            Image.Plane luma = newest.getPlanes()[0];
            ByteBuffer y = luma.getBuffer();
            long sum = 0;
            for (int row = 0; row < newest.getHeight(); row++) {
                for (int x = 0; x < newest.getWidth(); x++) {
                    sum += y.get(row * luma.getRowStride() + x * luma.getPixelStride()) & 0xff;
                }
            }
            dark = sum < (long) DARK_LUMA * newest.getWidth() * newest.getHeight();
        }
        return dark;
    }

    /** The frame's image, or the stream's latest one once the app has taken it. */
    synchronized Image acquireLatestImage() {
        Image image = frameImage;
        frameImage = null;
        return image != null ? image : cpuImageReader == null ? null : cpuImageReader.acquireLatestImage();
    }
}
