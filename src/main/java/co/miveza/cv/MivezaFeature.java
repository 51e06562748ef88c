package co.miveza.cv;

/**
 * The feature library (libFeature.miveza.so); v2.apis.MivezaMGC.GetSOVersion reads its version by
 * name, and a version selects the v2 engine in MivezaSDKLoader.
 */
public class MivezaFeature {

    static {
        try {
            System.loadLibrary("Feature.miveza");
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    public static native String version();
}
