/* Stand-in: the Samsung framework's members of android.os.Build (merged into android-all by tools/PlatformMerger). */
package android.os;

public class Build {
    public static class VERSION {
        /** No Samsung platform version: 0, as on a device without the Samsung framework. */
        public static final int SEM_INT = 0;
        public static final int SEM_PLATFORM_INT = 0;
    }
}
