/*
 * Reports the object-detection and smart-crop version strings from those classes, plus a fixed
 * engine name.
 */
package co.miveza.mgcsc.v2;

import co.miveza.mgcsc.MivezaObjectDetection;
import co.miveza.mgcsc.MivezaSmartCrop;

public class VersionInfo {
    public VersionInfo() {
    }

    public static String objectDetectionVersion() {
        return MivezaObjectDetection.version();
    }

    public static String smartCropVersion() {
        return MivezaSmartCrop.version();
    }

    public static String engineName() {
        return "SNAP";
    }
}
