/*
 * Stand-in for the native library of core2's ImageUtils: the distance in memory between two planes of one image
 * buffer (a YUV_420_888 image's Y and V planes), from which the image's height slice is worked out.
 */
package shadows.core2;

import com.samsung.android.camera.core2.util.ImageUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

@Implements(ImageUtils.class)
public class ShadowImageUtils {
    /** Addresses are compared modulo this span, larger than any image buffer. */
    private static final int SPAN = 1 << 30;

    @Implementation
    protected static long nativeGetPlaneOffset(ByteBuffer basePlane, ByteBuffer nextPlane) {
        return Math.floorMod(nextPlane.alignmentOffset(0, SPAN) - basePlane.alignmentOffset(0, SPAN), SPAN);
    }
}
