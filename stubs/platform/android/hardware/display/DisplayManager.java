/* Stand-in: the Samsung framework's members of android.hardware.display.DisplayManager (merged into android-all by tools/PlatformMerger). */
package android.hardware.display;

public final class DisplayManager {
    /** No Wi-Fi display is connected here. */
    public SemWifiDisplayStatus semGetWifiDisplayStatus() {
        return new SemWifiDisplayStatus(0);
    }
}
