/*
 * Stand-in for the scene classifier (vizinsight.atl.vzimageclassifier), a model-based engine that is
 * not served. It initialises at once and finds no scene: every frame is SCENE_INVALID over the
 * whole image, with score 0.
 */
package vizinsight.atl.vzimageclassifier;

public class SceneDetectorDestroyer {
    private static final SceneDetectorDestroyer INSTANCE = new SceneDetectorDestroyer();

    public static SceneDetectorDestroyer instance() {
        return INSTANCE;
    }

    public void destroy(SceneDetector... detectors) {
    }
}
