/*
 * Stand-in for TensorFlow Lite's native runtime (libtensorflowlite_jni, built for Android only) together with
 * the interactive-segmentation model that InteractiveSegmentation loads (model.tflite, not in the tree). The
 * stand-in interpreter has that model's tensors: image [1,400,400,3] and click maps [1,400,400,5] in, logits
 * [1,400,400,1] out. Running it grows the object from the positive click (the peak of the positive-click channel, 3) over
 * 4-neighbours whose colour stays near the seed's, and writes +4 inside and -4 outside; with no positive click,
 * or when the region fills (nearly) the whole image so that nothing stands out, it finds nothing (-4 everywhere).
 * The model bytes are not read.
 */
package shadows.libs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(className = "org.tensorflow.lite.NativeInterpreterWrapper")
public class ShadowNativeInterpreterWrapper {
    static final int SIZE = 400;
    /** Largest colour distance (sum over channels, in units of the image's value range) from the seed. */
    static final float SIMILAR = 0.25f;
    private static final AtomicLong nextHandle = new AtomicLong(1);
    /** Interpreter handle to its tensors: 0 image, 1 click maps, 2 logits. */
    static final Map<Long, float[][]> interpreters = new ConcurrentHashMap<>();
    static final int[][] SHAPES = {{1, SIZE, SIZE, 3}, {1, SIZE, SIZE, 5}, {1, SIZE, SIZE, 1}};

    @Implementation
    protected static long createErrorReporter(int size) {
        return nextHandle.getAndIncrement();
    }

    @Implementation
    protected static long createModelWithBuffer(ByteBuffer model, long errorHandle) {
        return nextHandle.getAndIncrement();
    }

    @Implementation
    protected static long createInterpreter(long modelHandle, long errorHandle, int numThreads, boolean useXnnpack,
                                            List<Long> delegates) {
        long handle = nextHandle.getAndIncrement();
        float[][] tensors = new float[3][];
        for (int t = 0; t < 3; t++) tensors[t] = new float[SHAPES[t][1] * SHAPES[t][2] * SHAPES[t][3]];
        interpreters.put(handle, tensors);
        return handle;
    }

    @Implementation
    protected static int getInputCount(long interpreterHandle) {
        return 2;
    }

    @Implementation
    protected static int getOutputCount(long interpreterHandle) {
        return 1;
    }

    @Implementation
    protected static int getInputTensorIndex(long interpreterHandle, int inputIndex) {
        return inputIndex;
    }

    @Implementation
    protected static int getOutputTensorIndex(long interpreterHandle, int outputIndex) {
        return 2 + outputIndex;
    }

    @Implementation
    protected static String[] getSignatureKeys(long interpreterHandle) {
        return new String[0];
    }

    @Implementation
    protected static void delete(long errorHandle, long modelHandle, long interpreterHandle) {
        interpreters.remove(interpreterHandle);
    }

    @Implementation
    protected static void run(long interpreterHandle, long errorHandle) {
        float[][] tensors = interpreters.get(interpreterHandle);
        float[] image = tensors[0];
        float[] clicks = tensors[1];
        float[] logits = tensors[2];
        int seed = 0;
        for (int p = 0; p < SIZE * SIZE; p++) if (clicks[p * 5 + 3] > clicks[seed * 5 + 3]) seed = p;
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        for (float v : image) {
            min = Math.min(min, v);
            max = Math.max(max, v);
        }
        float limit = SIMILAR * Math.max(max - min, 1e-6f);
        boolean[] inside = new boolean[SIZE * SIZE];
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        if (clicks[seed * 5 + 3] > 0) {
            inside[seed] = true;
            queue.add(seed);
        }
        int count = 0;
        while (!queue.isEmpty()) {
            int p = queue.poll();
            count++;
            int x = p % SIZE, y = p / SIZE;
            int[] around = {x > 0 ? p - 1 : -1, x < SIZE - 1 ? p + 1 : -1, y > 0 ? p - SIZE : -1, y < SIZE - 1 ? p + SIZE : -1};
            for (int a : around) {
                if (a < 0 || inside[a]) continue;
                float d = Math.abs(image[a * 3] - image[seed * 3]) + Math.abs(image[a * 3 + 1] - image[seed * 3 + 1])
                        + Math.abs(image[a * 3 + 2] - image[seed * 3 + 2]);
                if (d <= limit) {
                    inside[a] = true;
                    queue.add(a);
                }
            }
        }
        boolean found = count <= SIZE * SIZE * 95 / 100;
        for (int p = 0; p < SIZE * SIZE; p++) logits[p] = found && inside[p] ? 4f : -4f;
    }
}
