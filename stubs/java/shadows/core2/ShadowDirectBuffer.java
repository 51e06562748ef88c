/*
 * Stand-in for the native library of core2's DirectBuffer (its native heap): the memory is a
 * direct ByteBuffer of the JVM, which the garbage collector frees.
 */
package shadows.core2;

import com.samsung.android.camera.core2.util.DirectBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

@Implements(DirectBuffer.class)
public class ShadowDirectBuffer {
    @Implementation
    protected static ByteBuffer nativeAllocateNativeHeap(int capacity) {
        return ByteBuffer.allocateDirect(capacity);
    }

    @Implementation
    protected static void nativeDeallocateNativeHeap(ByteBuffer buffer) {
    }
}
