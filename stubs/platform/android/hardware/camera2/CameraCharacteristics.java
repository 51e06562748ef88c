/* Stand-in: the Samsung framework's members of android.hardware.camera2.CameraCharacteristics (merged into
   android-all by tools/PlatformMerger). */
package android.hardware.camera2;

import java.util.ArrayList;
import java.util.List;

public final class CameraCharacteristics {
    public static final class Key<T> {
    }

    /** Declared so that the calls bind to the stock methods; these bodies are not merged. */
    public <T> T get(Key<T> key) {
        return null;
    }

    <TKey> List<TKey> getAvailableKeyList(Class<?> metadataClass, Class<TKey> keyClass, int[] filterTags,
            boolean includeSynthetic) {
        return null;
    }

    /** The keys of metadataClass whose tags the camera lists under the given Samsung key; none when it lists none. */
    public <TKey> List<TKey> semGetAvailableSamsungKeyList(Class<?> metadataClass, Class<TKey> keyClass,
            Key<int[]> samsungKeyList) {
        int[] tags = get(samsungKeyList);
        return tags == null ? new ArrayList<>() : getAvailableKeyList(metadataClass, keyClass, tags, false);
    }
}
