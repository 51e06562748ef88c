/* Stand-in: the Samsung framework's members of android.hardware.camera2.params.OutputConfiguration (merged into android-all by
   tools/PlatformMerger). The surface type and Samsung stream option have no stock counterpart and are not applied. */
package android.hardware.camera2.params;

import android.util.Size;
import android.view.Surface;

public final class OutputConfiguration {
    /** Declared so that the calls bind to the stock constructors; these are not merged. */
    public OutputConfiguration(int surfaceGroupId, Surface surface) {
    }

    public <T> OutputConfiguration(Size surfaceSize, Class<T> klass) {
    }

    public static OutputConfiguration semCreateOutputConfiguration(int surfaceGroupId, Surface surface,
            int surfaceType, int streamOption) {
        return new OutputConfiguration(surfaceGroupId, surface);
    }

    public static <T> OutputConfiguration semCreateOutputConfiguration(Size surfaceSize, Class<T> klass,
            int streamOption) {
        return new OutputConfiguration(surfaceSize, klass);
    }
}
