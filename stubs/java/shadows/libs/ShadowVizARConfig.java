/* Stand-in for libVizARProcessor's side of VizARConfig (a renderer, not rebuilt): the config is taken as given. */
package shadows.libs;

import com.samsung.android.arscene.vizar.VizARConfig;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(VizARConfig.class)
public class ShadowVizARConfig {
    static Object current;

    @Implementation
    protected static void nInitialize(Object config) {
        current = config;
    }

    @Implementation
    protected static void nRelease() {
        current = null;
    }
}
