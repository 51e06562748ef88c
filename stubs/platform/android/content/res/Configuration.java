/* Stand-in: the Samsung framework's members of android.content.res.Configuration (merged into android-all by tools/PlatformMerger).
   0 in each: no keyboard cover, no desktop mode, the main display. */
package android.content.res;

public final class Configuration {
    public int semMobileKeyboardCovered;
    public int semDesktopModeEnabled;
    public int semDisplayDeviceType;
}
