/* Stand-in: the Samsung framework's members of android.os.Debug (merged into android-all by tools/PlatformMerger). */
package android.os;

public final class Debug {
    public static boolean semIsProductDev() {
        return false;
    }
}
