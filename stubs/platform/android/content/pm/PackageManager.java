/* Stand-in: the Samsung framework's members of android.content.pm.PackageManager (merged into android-all by tools/PlatformMerger). */
package android.content.pm;

public abstract class PackageManager {
    public abstract FeatureInfo[] getSystemAvailableFeatures();

    /** The version of a system feature the device declares, 0 when it declares none. */
    public int semGetSystemFeatureLevel(String name) {
        FeatureInfo[] features = getSystemAvailableFeatures();
        if (features != null) {
            for (FeatureInfo feature : features) {
                if (name.equals(feature.name)) {
                    return feature.version;
                }
            }
        }
        return 0;
    }
}
