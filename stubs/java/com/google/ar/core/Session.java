/*
 * Stand-in for ARCore's Session (com.google.ar.core is not served; ARCore is a device service that is
 * not rebuilt). It offers camera configs for the device's cameras, shares the camera that the app
 * opens, and while that camera runs reports a steady device pose looking down at a floor plane, so
 * that tracking, hit tests and anchors work. A frame whose camera image is too dark does not track
 * (INSUFFICIENT_LIGHT).
 */
package com.google.ar.core;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.SystemClock;
import android.util.Size;

import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.NotTrackingException;
import com.google.ar.core.exceptions.SessionPausedException;
import com.google.ar.core.exceptions.UnavailableException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Session {
    public enum Feature { SHARED_CAMERA }

    /** The device at the origin, pitched 30 degrees down; the floor lies 1.4 m below it. */
    static final Pose DEVICE_POSE = new Pose(new float[]{0, 0, 0}, new float[]{-0.25881904f, 0, 0, 0.9659258f});

    private final Set<Feature> features;
    private final List<CameraConfig> cameraConfigs = new ArrayList<>();
    private Config config = new Config();
    private CameraConfig cameraConfig;
    final SharedCamera sharedCamera;
    final Plane floor = new Plane(Pose.makeTranslation(0, -1.4f, -2.4f), 6f, 6f);
    final List<Anchor> anchors = new CopyOnWriteArrayList<>();
    private final List<Anchor> newAnchors = new ArrayList<>();
    private final List<Anchor> cloudTasks = new ArrayList<>();
    /** Cloud anchors hosted on this machine: cloud id to pose. */
    private static final Map<String, Pose> cloud = new ConcurrentHashMap<>();
    int viewWidth = 1080;
    int viewHeight = 1920;
    private boolean displayGeometryChanged = true;
    private boolean paused = true;
    private int cameraTextureName = -1;
    private long lastFrameNanos;

    public Session(Context context, Set<Feature> features) throws UnavailableException {
        this.features = features;
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            // Configs come from each camera not facing front, always with a 640x480 CPU image and
            // a 1920x1080 or 1280x720 texture; ARCore lists only what the device supports.
            for (String id : manager.getCameraIdList()) {
                Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                    continue;
                }
                cameraConfigs.add(new CameraConfig(id, new Size(640, 480), new Size(1920, 1080)));
                cameraConfigs.add(new CameraConfig(id, new Size(640, 480), new Size(1280, 720)));
            }
        } catch (CameraAccessException e) {
            throw new UnavailableException(e.getMessage());
        }
        if (cameraConfigs.isEmpty()) {
            throw new UnavailableException("No camera for ARCore");
        }
        cameraConfig = cameraConfigs.get(0);
        sharedCamera = features.contains(Feature.SHARED_CAMERA) ? new SharedCamera(this) : null;
    }

    public Config getConfig() {
        return config.copy();
    }

    public void configure(Config config) {
        this.config = config.copy();
    }

    public boolean isDepthModeSupported(Config.DepthMode mode) {
        // Only DISABLED is supported here, whatever the device; ARCore answers by device and mode.
        return mode == Config.DepthMode.DISABLED;
    }

    /** Every stand-in config runs at 30 fps without a depth sensor. */
    public List<CameraConfig> getSupportedCameraConfigs(CameraConfigFilter filter) {
        // Only fps and depth usage are checked: any filter allowing 30 fps without depth gets
        // every config.
        if (!filter.targetFps.contains(CameraConfig.TargetFps.TARGET_FPS_30)
                || !filter.depthSensorUsage.contains(CameraConfig.DepthSensorUsage.DO_NOT_USE)) {
            return Collections.emptyList();
        }
        return new ArrayList<>(cameraConfigs);
    }

    public void setCameraConfig(CameraConfig cameraConfig) {
        this.cameraConfig = cameraConfig;
    }

    public CameraConfig getCameraConfig() {
        return cameraConfig;
    }

    public SharedCamera getSharedCamera() {
        if (sharedCamera == null) {
            throw new IllegalStateException("Session was not created with SHARED_CAMERA");
        }
        return sharedCamera;
    }

    public void setDisplayGeometry(int rotation, int width, int height) {
        // The rotation is ignored here; ARCore uses it to orient frames.
        viewWidth = Math.max(width, 1);
        viewHeight = Math.max(height, 1);
        displayGeometryChanged = true;
    }

    float aspectRatio() {
        return (float) viewWidth / viewHeight;
    }

    public void setCameraTextureName(int textureName) {
        // Only stored; nothing writes camera images into this texture, which ARCore fills on each
        // update.
        cameraTextureName = textureName;
    }

    public void resume() throws CameraNotAvailableException {
        // Only clears the paused flag; CameraNotAvailableException is never thrown here, unlike
        // ARCore.
        paused = false;
    }

    public void pause() {
        paused = true;
    }

    public void close() {
        paused = true;
        anchors.clear();
    }

    public Frame update() throws CameraNotAvailableException {
        // update() blocks until the camera's next frame, which comes at its 30 fps: a frame that came
        // while the caller worked on the last one is returned at once
        long wait = lastFrameNanos + 1000000000L / 30 - System.nanoTime();
        try {
            if (wait > 0) Thread.sleep(wait / 1000000, (int) (wait % 1000000));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        lastFrameNanos = System.nanoTime();
        return nextFrame();
    }

    private synchronized Frame nextFrame() {
        if (paused) {
            throw new SessionPausedException();
        }
        boolean tracking = sharedCamera == null || sharedCamera.isCameraRunning();
        for (Anchor anchor : cloudTasks) {
            // The cloud anchor service of this machine: hosting stores the pose under a new id,
            // resolving finds a stored id.
            if (anchor.cloudAnchorId.isEmpty()) {
                anchor.cloudAnchorId = UUID.randomUUID().toString();
                cloud.put(anchor.cloudAnchorId, anchor.getPose());
            }
            anchor.cloudAnchorState = cloud.containsKey(anchor.cloudAnchorId)
                    ? Anchor.CloudAnchorState.SUCCESS : Anchor.CloudAnchorState.ERROR_CLOUD_ID_NOT_FOUND;
        }
        List<Anchor> updated = new ArrayList<>(newAnchors);
        updated.addAll(cloudTasks);
        newAnchors.clear();
        cloudTasks.clear();
        TrackingFailureReason reason = !tracking ? TrackingFailureReason.CAMERA_UNAVAILABLE
                : sharedCamera != null && sharedCamera.isSceneDark() ? TrackingFailureReason.INSUFFICIENT_LIGHT
                : TrackingFailureReason.NONE;
        Camera camera = new Camera(this, DEVICE_POSE, reason);
        Frame frame = new Frame(this, camera, SystemClock.elapsedRealtimeNanos(), displayGeometryChanged, updated);
        displayGeometryChanged = false;
        return frame;
    }

    @SuppressWarnings("unchecked")
    public <T extends Trackable> Collection<T> getAllTrackables(Class<T> type) {
        if (paused || !type.isAssignableFrom(Plane.class)
                || (sharedCamera != null && !sharedCamera.isCameraRunning())) {
            return Collections.emptyList();
        }
        return Collections.singletonList((T) floor);
    }

    public synchronized Anchor createAnchor(Pose pose) {
        if (paused) {
            throw new SessionPausedException();
        }
        if (sharedCamera != null && !sharedCamera.isCameraRunning()) {
            throw new NotTrackingException();
        }
        Anchor anchor = new Anchor(this, pose);
        anchors.add(anchor);
        newAnchors.add(anchor);
        return anchor;
    }

    public synchronized Anchor hostCloudAnchor(Anchor anchor) {
        // Hosting finishes at the next update by storing the pose in a process-wide map, with no
        // network call, unlike ARCore's cloud service.
        return startCloudTask(anchor.getPose());
    }

    public synchronized Anchor resolveCloudAnchor(String cloudAnchorId) {
        Pose pose = cloud.get(cloudAnchorId);
        Anchor anchor = startCloudTask(pose != null ? pose : Pose.IDENTITY);
        anchor.cloudAnchorId = cloudAnchorId;
        return anchor;
    }

    private Anchor startCloudTask(Pose pose) {
        if (config.cloudAnchorMode == Config.CloudAnchorMode.DISABLED) {
            throw new IllegalStateException("Cloud anchor mode is DISABLED");
        }
        Anchor anchor = createAnchor(pose);
        anchor.cloudAnchorState = Anchor.CloudAnchorState.TASK_IN_PROGRESS;
        cloudTasks.add(anchor);
        return anchor;
    }
}
