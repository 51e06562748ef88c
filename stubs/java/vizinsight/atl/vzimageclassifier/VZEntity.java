/*
 * Stand-in for the scene classifier (vizinsight.atl.vzimageclassifier), a model-based engine that is
 * not served. It initialises at once and finds no scene: every frame is SCENE_INVALID over the
 * whole image, with score 0.
 */
package vizinsight.atl.vzimageclassifier;

import android.graphics.Rect;

public class VZEntity {
    private final SceneDetector.SceneCategory mCategory;
    private final Rect mRegion;
    private final float mScore;

    VZEntity(SceneDetector.SceneCategory category, Rect region, float score) {
        mCategory = category;
        mRegion = region;
        mScore = score;
    }

    public SceneDetector.SceneCategory getCategoryId() {
        return mCategory;
    }

    public Rect getRegion() {
        return mRegion;
    }

    public float getScore() {
        return mScore;
    }
}
