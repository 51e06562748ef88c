/*
 * Stand-in for the scene classifier (vizinsight.atl.vzimageclassifier), a model-based engine that is
 * not served. It initialises at once and finds no scene: every frame is SCENE_INVALID over the
 * whole image, with score 0.
 */
package vizinsight.atl.vzimageclassifier;

import android.content.Context;
import android.graphics.Rect;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SceneDetector {
    public interface StatusChangeListener {
        void onInitComplete(boolean isSuccess);
    }

    public enum SceneCategory {
        SCENE_INVALID(0);

        private final int mValue;

        SceneCategory(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    public SceneDetector(Context context, int modelType) {
    }

    public void setStatusChangeListener(StatusChangeListener listener) {
        listener.onInitComplete(true);
    }

    /** Categories it can report besides SCENE_INVALID: none. */
    public List<SceneCategory> getSupportedSceneCategory() {
        return new ArrayList<>();
    }

    public int getIdleTime() {
        return 0;
    }

    public List<VZEntity> classify(ByteBuffer image, int width, int height, int rowStride, int heightSlice,
                                   int format, int orientation, SceneDetectorParam param) {
        return Collections.singletonList(new VZEntity(SceneCategory.SCENE_INVALID, new Rect(0, 0, width, height), 0f));
    }
}
