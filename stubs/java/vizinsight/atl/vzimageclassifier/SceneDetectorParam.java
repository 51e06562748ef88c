/*
 * Stand-in for the scene classifier (vizinsight.atl.vzimageclassifier), a model-based engine that is
 * not served. It initialises at once and finds no scene: every frame is SCENE_INVALID over the
 * whole image, with score 0.
 */
package vizinsight.atl.vzimageclassifier;

import java.util.List;

public class SceneDetectorParam {
    public int autoMode;
    public float lensFocusDistance;
    public int brightnessValue;

    public void setFaces(List<Face> faces) {
    }

    public void setActiveArraySize(Rectangle activeArraySize) {
    }

    public void setCropRegion(Rectangle cropRegion) {
    }

    public static class Rectangle {
        public Rectangle(int left, int top, int right, int bottom) {
        }
    }

    public static class Point {
        public Point(int x, int y) {
        }
    }

    public static class Face {
        public Face(Rectangle bounds, int score, int id, Point leftEye, Point rightEye, Point mouth) {
        }
    }
}
