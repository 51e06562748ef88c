/* Stand-in for libFeature.miveza's version (native, not served): the stand-in's own version. */
package shadows.miveza;

import co.miveza.cv.MivezaFeature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MivezaFeature.class)
public class ShadowMivezaFeature {

    @Implementation
    protected static String version() {
        return "1.0";
    }
}
