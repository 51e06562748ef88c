/* Stand-in for ARCore's Frame (com.google.ar.core is not served): one update of the stand-in session, for a frame of the shared camera. */
package com.google.ar.core;

import android.media.Image;
import android.view.MotionEvent;

import com.google.ar.core.exceptions.NotYetAvailableException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class Frame {
    private final Session session;
    private final Camera camera;
    private final long timestamp;
    private final boolean displayGeometryChanged;
    private final Collection<Anchor> updatedAnchors;

    Frame(Session session, Camera camera, long timestamp, boolean displayGeometryChanged,
          Collection<Anchor> updatedAnchors) {
        this.session = session;
        this.camera = camera;
        this.timestamp = timestamp;
        this.displayGeometryChanged = displayGeometryChanged;
        this.updatedAnchors = updatedAnchors;
    }

    public Camera getCamera() {
        return camera;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Returns the camera pose itself, whereas ARCore's sensor pose belongs to the device body and
     * is offset from the camera.
     */
    public Pose getAndroidSensorPose() {
        return camera.getPose();
    }

    public boolean hasDisplayGeometryChanged() {
        return displayGeometryChanged;
    }

    public Collection<Anchor> getUpdatedAnchors() {
        return updatedAnchors;
    }

    /** The latest CPU image of the shared camera's ARCore stream. */
    public Image acquireCameraImage() throws NotYetAvailableException {
        Image image = session.sharedCamera.acquireLatestImage();
        if (image == null) {
            throw new NotYetAvailableException("No camera image yet");
        }
        return image;
    }

    /**
     * Always throws, even when a depth mode is set, where ARCore gives a depth image once one is
     * ready.
     */
    public Image acquireDepthImage() throws NotYetAvailableException {
        throw new NotYetAvailableException("Depth is not in use");
    }

    public PointCloud acquirePointCloud() {
        if (camera.getTrackingState() != TrackingState.TRACKING) {
            return new PointCloud(new float[0], new int[0]);
        }
        // Gives a 3×3 grid of floor points at quarter extents with ids 1 to 9 and confidence 0.9,
        // not tracked feature points as ARCore does.
        Plane floor = session.floor;
        float[] points = new float[4 * 9];
        int[] ids = new int[9];
        for (int i = 0; i < 9; i++) {
            float x = (i % 3 - 1) * floor.getExtentX() / 4;
            float z = (i / 3 - 1) * floor.getExtentZ() / 4;
            float[] p = floor.getCenterPose().compose(Pose.makeTranslation(x, 0, z)).getTranslation();
            System.arraycopy(p, 0, points, i * 4, 3);
            points[i * 4 + 3] = 0.9f;
            ids[i] = i + 1;
        }
        return new PointCloud(points, ids);
    }

    public List<HitResult> hitTest(MotionEvent event) {
        return hitTest(event.getX(), event.getY());
    }

    /** Casts a ray from the camera through a view pixel and returns the planes it meets, nearest first. */
    public List<HitResult> hitTest(float x, float y) {
        if (camera.getTrackingState() != TrackingState.TRACKING) {
            return Collections.emptyList();
        }
        float tanY = (float) Math.tan(Math.toRadians(Camera.FOV_Y / 2));
        float nx = 2 * x / session.viewWidth - 1;
        float ny = 1 - 2 * y / session.viewHeight;
        Pose pose = camera.getPose();
        float[] origin = pose.getTranslation();
        float[] end = pose.compose(Pose.makeTranslation(nx * tanY * session.aspectRatio(), ny * tanY, -1))
                .getTranslation();
        List<HitResult> results = new ArrayList<>();
        for (Plane plane : session.getAllTrackables(Plane.class)) {
            float[] c = plane.getCenterPose().getTranslation();
            float dy = end[1] - origin[1];
            // Only downward rays can hit, with each plane treated as horizontal at its centre's
            // height; ARCore also hits points and vertical planes.
            if (dy >= 0) {
                continue;
            }
            float t = (c[1] - origin[1]) / dy;
            Pose hit = Pose.makeTranslation(origin[0] + t * (end[0] - origin[0]), c[1],
                    origin[2] + t * (end[2] - origin[2]));
            if (plane.isPoseInPolygon(hit)) {
                float[] h = hit.getTranslation();
                float d = (float) Math.sqrt((h[0] - origin[0]) * (h[0] - origin[0])
                        + (h[1] - origin[1]) * (h[1] - origin[1]) + (h[2] - origin[2]) * (h[2] - origin[2]));
                results.add(new HitResult(session, plane, hit, d));
            }
        }
        results.sort((a, b) -> Float.compare(a.distance, b.distance));
        return results;
    }

    /** The same mapping over buffers, from each buffer's position on. */
    public void transformCoordinates2d(Coordinates2d inputType, java.nio.FloatBuffer input, Coordinates2d outputType,
                                       java.nio.FloatBuffer output) {
        float[] in = new float[input.remaining()];
        input.duplicate().get(in);
        float[] out = new float[output.remaining()];
        transformCoordinates2d(inputType, in, outputType, out);
        output.duplicate().put(out);
    }

    /** Maps 2D points between the view, normalized device coordinates and the (display-aligned) image. */
    public void transformCoordinates2d(Coordinates2d inputType, float[] input, Coordinates2d outputType, float[] output) {
        for (int i = 0; i + 1 < input.length && i + 1 < output.length; i += 2) {
            float u, v;
            switch (inputType) {
                case VIEW:
                    u = input[i] / session.viewWidth;
                    v = input[i + 1] / session.viewHeight;
                    break;
                case OPENGL_NORMALIZED_DEVICE_COORDINATES:
                    u = (input[i] + 1) / 2;
                    v = (1 - input[i + 1]) / 2;
                    break;
                // Image and texture coordinates pass through unchanged, with no rotation or crop
                // as ARCore applies.
                default:
                    u = input[i];
                    v = input[i + 1];
                    break;
            }
            switch (outputType) {
                case VIEW:
                    output[i] = u * session.viewWidth;
                    output[i + 1] = v * session.viewHeight;
                    break;
                case OPENGL_NORMALIZED_DEVICE_COORDINATES:
                    output[i] = u * 2 - 1;
                    output[i + 1] = 1 - v * 2;
                    break;
                default:
                    output[i] = u;
                    output[i + 1] = v;
                    break;
            }
        }
    }
}
