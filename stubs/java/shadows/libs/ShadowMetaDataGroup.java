/* Stand-in for the scene-node handle functions of libVizARProcessor behind MetaDataGroup (a renderer, not rebuilt): the node's values live in SceneNodes. */
package shadows.libs;

import com.samsung.android.arscene.metadata.MetaDataGroup;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MetaDataGroup.class)
public class ShadowMetaDataGroup {
    @Implementation
    protected static long nCreateNativeHandle() {
        return SceneNodes.create(-1);
    }
}
