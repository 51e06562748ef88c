/* Stand-in: the Samsung framework's members of android.os.VibrationEffect (merged into android-all by tools/PlatformMerger). */
package android.os;

public abstract class VibrationEffect {
    public enum SemMagnitudeType {
        TYPE_NOTIFICATION
    }
}
