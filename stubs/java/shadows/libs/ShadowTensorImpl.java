/*
 * Stand-in for the tensor side of TensorFlow Lite's native runtime (see ShadowNativeInterpreterWrapper): a
 * tensor is an index into its interpreter's float arrays, copied to and from the caller's arrays.
 */
package shadows.libs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(className = "org.tensorflow.lite.TensorImpl")
public class ShadowTensorImpl {
    private static final AtomicLong nextHandle = new AtomicLong(1);
    /** Tensor handle to {interpreter handle, tensor index}. */
    private static final Map<Long, long[]> tensors = new ConcurrentHashMap<>();
    private static final int FLOAT32 = 1;

    @Implementation
    protected static long create(long interpreterHandle, int tensorIndex, int subgraphIndex) {
        long handle = nextHandle.getAndIncrement();
        tensors.put(handle, new long[]{interpreterHandle, tensorIndex});
        return handle;
    }

    @Implementation
    protected static void delete(long handle) {
        tensors.remove(handle);
    }

    private static float[] data(long handle) {
        long[] t = tensors.get(handle);
        return ShadowNativeInterpreterWrapper.interpreters.get(t[0])[(int) t[1]];
    }

    @Implementation
    protected static int dtype(long handle) {
        // This stub always reports FLOAT32, whatever the tensor holds, unlike TensorFlow Lite,
        // which reports each tensor's own data type.
        return FLOAT32;
    }

    @Implementation
    protected static int[] shape(long handle) {
        return ShadowNativeInterpreterWrapper.SHAPES[(int) tensors.get(handle)[1]].clone();
    }

    @Implementation
    protected static int[] shapeSignature(long handle) {
        return shape(handle);
    }

    @Implementation
    protected static int numBytes(long handle) {
        return data(handle).length * 4;
    }

    @Implementation
    protected static int index(long handle) {
        return (int) tensors.get(handle)[1];
    }

    @Implementation
    protected static String name(long handle) {
        return "tensor" + index(handle);
    }

    /**
     * Here the buffer is a fresh copy of the tensor's values, so writes to it never reach the
     * tensor, unlike TensorFlow Lite, whose buffer is backed by the tensor's own memory.
     */
    @Implementation
    protected static ByteBuffer buffer(long handle) {
        float[] data = data(handle);
        ByteBuffer buffer = ByteBuffer.allocateDirect(data.length * 4).order(ByteOrder.nativeOrder());
        buffer.asFloatBuffer().put(data);
        return buffer;
    }

    @Implementation
    protected static void writeMultiDimensionalArray(long handle, Object src) {
        copy(src, data(handle), new int[]{0}, true);
    }

    @Implementation
    protected static void readMultiDimensionalArray(long handle, Object dst) {
        copy(dst, data(handle), new int[]{0}, false);
    }

    private static void copy(Object array, float[] data, int[] at, boolean toData) {
        if (array instanceof float[]) {
            float[] values = (float[]) array;
            if (toData) System.arraycopy(values, 0, data, at[0], values.length);
            else System.arraycopy(data, at[0], values, 0, values.length);
            at[0] += values.length;
            return;
        }
        for (int k = 0; k < Array.getLength(array); k++) copy(Array.get(array, k), data, at, toData);
    }
}
