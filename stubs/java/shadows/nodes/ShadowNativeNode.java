/*
 * Stand-in for libnode-jni, the native side of NativeNode (the vendor image algorithms behind the
 * camera nodes: beauty, face landmark/tracking/attribute/recognition, HDR, night, bokeh, JPEG ...).
 * No served package does these algorithms, so every node here is a pass-through: pictures and
 * previews come back unchanged, detectors find nothing; but the JPEG encoder (ExternalJpegNode's
 * encoding) encodes the picture through javax.imageio.
 * loadNativeNode hands out a reference and writes it to mNativeNodeRef as the library would;
 * each command is answered from its arguments by the return type the node's Command declares
 * (Boolean: success, Integer: 0 = success, DirectBuffer: a copy of the picture given, byte[]:
 * empty data), and a processing command posts each registered callback
 * with what the node expects: the buffer it passed as key, and empty detections.
 */
package shadows.nodes;

import android.util.Size;

import com.samsung.android.camera.core2.node.NativeNode;
import com.samsung.android.camera.core2.node.jpeg.JpegNodeBase;
import com.samsung.android.camera.core2.util.BufferInfo;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

@Implements(NativeNode.class)
public class ShadowNativeNode {
    /**
     * node id : command key + return kind (B Boolean, I Integer, D DirectBuffer, A byte[], V Void)
     * + P when it is a processing command. Commands not listed return Void.
     */
    private static final String COMMANDS = "120:3BP;180:100D,101D;240:1D,2D;270:0I,1I;300:1VP;320:1B,3B;"
            + "100400:100B,101BP,102BP,103B,104B,105BP;110100:101I,102I,105DP;110200:101I,102I,105DP;"
            + "200100:100B,101IP;210100:100B,101IP;210200:100B,101IP;220100:100B,101BP;"
            + "230200:100B,101IP,102IP;230300:100B,101IP,102IP;400100:101BP,102BP,103VP;"
            + "600100:101I,102I,104DP;600200:101I,102I,104DP;600300:101I,102I,104DP;600400:101I,102I,104DP;"
            + "610100:101I,102I,104DP;900100:0D,1D;1000100:0D;1100300:101I,102I,105DP;1100400:101I,102I,105DP;"
            + "1110100:101I,102I,104DP;1500100:100B,101BP,102BP,103VP,104BP;1500200:100B,101BP,102BP,103VP,104BP;"
            + "1600200:1B,2B,3I,5I;1700100:101I,104I,105DP;1800100:100I,102IP;1900100:101VP;2000100:101VP;"
            + "2100100:3B,4B,5D,6D,7B;2200100:1B,4I,5I;2300100:100B,102B,106BP,121B,122B;2400100:1I;2600100:3BP;"
            + "2700300:101I,102I,106I,107DP;2710200:101I,102I,109DP;2900200:101I,102I,103DP,104I,105I;"
            + "3000100:100B,101I,102B,105DP;3000200:100B,101I,102B,105BP;3100100:1BP;3200100:0I,2I,3AP;"
            + "3200200:0I,2I,3AP;3300100:100DP;3400100:103BP,104D;3500100:100B,101BP;3600100:101I,102I,105DP;"
            + "3700100:101I,102I,105DP;3800100:100B,101BP;3900100:101I,102I,103DP,104I,105I;4000100:101I,102I,103DP;"
            + "4100100:105BP,108A,109BP";
    private static final Map<Integer, Map<Integer, String>> COMMAND_TABLE = new HashMap<>();
    private static final int EXTERNAL_JPEG_NODE = 900100;
    private static final AtomicLong NEXT_REF = new AtomicLong(1);
    private static final Map<Long, NodeState> NODES = new ConcurrentHashMap<>();

    static {
        for (String node : COMMANDS.split(";")) {
            String[] idAndCommands = node.split(":");
            Map<Integer, String> commands = new HashMap<>();
            for (String command : idAndCommands[1].split(",")) {
                int split = 0;
                while (Character.isDigit(command.charAt(split))) {
                    split++;
                }
                commands.put(Integer.parseInt(command.substring(0, split)), command.substring(split));
            }
            COMMAND_TABLE.put(Integer.parseInt(idAndCommands[0]), commands);
        }
    }

    @RealObject
    private NativeNode realNode;

    /** State of one loaded native node. */
    private static class NodeState {
        final int id;
        final Map<Integer, NativeNode.NativeCallback> callbacks = new ConcurrentHashMap<>();
        /** First picture given since the last merge, which a merge command gives back. */
        DirectBuffer firstInput;

        NodeState(int id) {
            this.id = id;
        }
    }

    @Implementation
    protected boolean loadNativeNode(int id) {
        long ref = NEXT_REF.getAndIncrement();
        NODES.put(ref, new NodeState(id));
        try {
            Field field = NativeNode.class.getDeclaredField("mNativeNodeRef");
            field.setAccessible(true);
            field.setLong(realNode, ref);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    @Implementation
    protected void releaseNativeNode(long ref) {
        NODES.remove(ref);
    }

    @Implementation
    protected void setNativeCallback(long ref, int key, NativeNode.NativeCallback nativeCallback,
                                     long[] argNewTypeConverters) {
        node(ref).callbacks.put(key, nativeCallback);
    }

    @Implementation
    protected Object _nativeCall(long ref, int key, long retNewTypeConverter, int nArgs,
                                 long arg0GetTypeConverter, long arg1GetTypeConverter, long arg2GetTypeConverter,
                                 Object arg0, Object arg1, Object arg2) {
        NodeState node = node(ref);
        Object[] args = nArgs == 1 && arg0 instanceof Object[] ? new Object[]{arg0} : new Object[]{arg0, arg1, arg2};
        String kind = COMMAND_TABLE.getOrDefault(node.id, Map.of()).getOrDefault(key, "V");
        DirectBuffer picture = firstPicture(args);
        if (node.id == EXTERNAL_JPEG_NODE && key == 0) {
            return encodeJpeg((JpegNodeBase.CompressConfiguration) arg0, (ImageBuffer) arg1);
        }
        Object result;
        switch (kind.charAt(0)) {
            case 'B':
                result = Boolean.TRUE;
                break;
            case 'I':
                result = 0;
                break;
            case 'D':
                DirectBuffer source = picture != null ? picture : node.firstInput;
                result = source != null ? copy(source) : null;
                node.firstInput = null;
                break;
            case 'A':
                result = new byte[0];
                break;
            default:
                result = null;
                break;
        }
        if (kind.charAt(0) != 'D' && picture != null && node.firstInput == null) {
            node.firstInput = picture;
        }
        if (kind.endsWith("P")) {
            for (NativeNode.NativeCallback callback : node.callbacks.values()) {
                post(callback, args);
            }
        }
        return result;
    }

    /** ExternalJpegNode's encoding: the NV21 picture, read at the configuration's strides, as a JPEG. */
    private static DirectBuffer encodeJpeg(JpegNodeBase.CompressConfiguration configuration, ImageBuffer picture) {
        Size size = picture.getImageInfo().getSize();
        int stride = configuration.rowStride, chroma = stride * configuration.heightSlice;
        BufferedImage image = new BufferedImage(size.getWidth(), size.getHeight(), BufferedImage.TYPE_INT_RGB);
        ByteBuffer nv21 = picture.rentByteBuffer();
        for (int y = 0; y < size.getHeight(); y++) {
            for (int x = 0; x < size.getWidth(); x++) {
                int lum = nv21.get(y * stride + x) & 0xff, uv = chroma + (y / 2) * stride + (x & ~1);
                int v = (nv21.get(uv) & 0xff) - 128, u = (nv21.get(uv + 1) & 0xff) - 128;
                image.setRGB(x, y, clamp(lum + 1.402f * v) << 16 | clamp(lum - 0.344f * u - 0.714f * v) << 8
                        | clamp(lum + 1.772f * u));
            }
        }
        picture.returnByteBuffer(nv21);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", jpeg);
        } catch (IOException e) {
            return null;
        }
        DirectBuffer result = DirectBuffer.allocate(jpeg.size());
        result.put(jpeg.toByteArray());
        result.rewind();
        return result;
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }

    private static NodeState node(long ref) {
        NodeState node = NODES.get(ref);
        if (node == null) {
            throw new IllegalStateException("native node " + ref + " is not loaded");
        }
        return node;
    }

    private static DirectBuffer firstPicture(Object[] args) {
        for (Object arg : args) {
            if (arg instanceof DirectBuffer) {
                return (DirectBuffer) arg;
            }
            if (arg instanceof BufferInfo && ((BufferInfo) arg).buffer instanceof DirectBuffer) {
                return (DirectBuffer) ((BufferInfo) arg).buffer;
            }
        }
        return null;
    }

    private static DirectBuffer copy(DirectBuffer source) {
        int position = source.position();
        source.rewind();
        DirectBuffer copy = source instanceof ImageBuffer ? ImageBuffer.copyFrom((ImageBuffer) source)
                : DirectBuffer.copyFrom(source);
        source.position(position);
        copy.rewind();
        return copy;
    }

    /**
     * Posts a callback with arguments of its declared types: Object gets the command's key, the
     * buffer the node handed in as first argument (null for an in-place preview), Long the first
     * Long argument, arrays come empty, numbers 0.
     */
    @SuppressWarnings("unchecked")
    private static void post(NativeNode.NativeCallback callback, Object[] args) {
        Type superType = callback.getClass().getGenericSuperclass();
        if (!(superType instanceof ParameterizedType)) {
            return;
        }
        Type[] types = ((ParameterizedType) superType).getActualTypeArguments();
        Object[] values = new Object[3];
        for (int i = 0; i < types.length && i < 3; i++) {
            values[i] = valueOf(types[i], args);
        }
        callback.onPostEventFromNative(values[0], values[1], values[2]);
    }

    private static Object valueOf(Type type, Object[] args) {
        if (!(type instanceof Class)) {
            return null;
        }
        Class<?> clazz = (Class<?>) type;
        if (clazz == Object.class) {
            return args[0] instanceof DirectBuffer ? args[0] : null;
        }
        if (clazz.isArray()) {
            return Array.newInstance(clazz.getComponentType(), 0);
        }
        if (clazz == Long.class) {
            for (Object arg : args) {
                if (arg instanceof Long) {
                    return arg;
                }
            }
            return 0L;
        }
        if (clazz == Integer.class) {
            return 0;
        }
        if (clazz == Boolean.class) {
            return Boolean.FALSE;
        }
        return null;
    }
}
