/* Stand-in for libBestComposition.miveza's version (native, not served): the stand-in's own version. */
package shadows.miveza;

import co.miveza.mgcsc.MivezaBestComposition;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MivezaBestComposition.class)
public class ShadowMivezaBestComposition {
    static final String VERSION = "2.0";

    @Implementation
    protected static String version() {
        return VERSION;
    }
}
