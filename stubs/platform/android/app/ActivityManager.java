/* Stand-in: the Samsung framework's members of android.app.ActivityManager (merged into android-all by tools/PlatformMerger). */
package android.app;

public class ActivityManager {
    public static class RunningTaskInfo {
        /** Samsung's free-form (pop-up) window mode: no task runs in it here. */
        public boolean semIsFreeform() {
            return false;
        }
    }
}
