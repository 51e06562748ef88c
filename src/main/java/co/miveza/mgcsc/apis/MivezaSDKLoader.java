package co.miveza.mgcsc.apis;

import android.content.Context;

public class MivezaSDKLoader {

    /**
     * Picks the v2 engine when the libFeature library reports a version, and otherwise too: the
     * MivezaMGC in this package (v1) is not built.
     */
    public static MivezaMGCInterface LoadMivezaMGC(Context context) {
        int soVersion = getSOVesion();
        if (soVersion == 2) {
            return new co.miveza.mgcsc.v2.apis.MivezaMGC();
        }
        return new co.miveza.mgcsc.v2.apis.MivezaMGC();
    }

    /**
     * Always the v2 implementation, whatever the library version.
     */
    public static MivezaObjectDetection2 LoadMivezaObjectDetection(Context context) {
        return new co.miveza.mgcsc.v2.apis.ObjectDetectorImpl();
    }

    public static MivezaSmartCropInterface LoadMivezaSmartCrop(Context context) {
        return new co.miveza.mgcsc.v2.apis.MivezaSmartCrop();
    }

    public static String getJNIVesion() {
        return co.miveza.mgcsc.v2.apis.MivezaMGC.GetSOVersion("libBestComposition");
    }

    /**
     * Returns 2 when GetSOVersion gives a non-null version and 1 when it gives null.
     */
    public static int getSOVesion() {
        String version = co.miveza.mgcsc.v2.apis.MivezaMGC.GetSOVersion("libFeature.miveza.so");

        int rtn = 1;
        if (version != null) {
            rtn = 2;
        }
        return rtn;
    }

}
