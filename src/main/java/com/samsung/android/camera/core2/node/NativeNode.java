/*
 * Bridges Java to a native node library. Commands and callbacks record numeric converter codes at
 * construction, looked up from a class-to-code table, and nativeCall passes those codes with up to
 * three arguments to the native entry point. loadLibrary fills the table and loads "node-jni"; the
 * static blocks of NativeNode, Command and NativeCallback each call it, so the table exists before
 * any lookup. The public constructor binds a native node by id and throws if that fails.
 * releaseNode, setNativeCallback and nativeCall all pass the same stored reference.
 */
package com.samsung.android.camera.core2.node;

import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ReflectionUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class NativeNode {
    private static final CLog.Tag NATIVE_TAG = new CLog.Tag(NativeNode.class.getSimpleName());
    /**
     * Native handle passed to every native method. No Java code here assigns it.
     */
    private long mNativeNodeRef;
    /**
     * Maps a Java class to its converter code, with Void and Object mapped to 0. Command and
     * NativeCallback log a class missing from the table and use 0 for it.
     */
    private static Map<Class<?>, Long> TypeConverters;

    static {
        NativeNode.loadLibrary();
    }

    public NativeNode(int id) {
        if (!loadNativeNode(id)) {
            throw new InvalidOperationException(String.format(Locale.UK, "load nativeNode(id: %d) fail", id));
        }
    }

    /**
     * For Node, which inherits the command types and binds its own NativeNode while initialized.
     */
    protected NativeNode() {
    }

    public static void loadLibrary() {
        // The null check makes every later call a no-op, so the table is built and the library
        // loaded once.
        if (TypeConverters == null) {
            CLog.i(NATIVE_TAG, "loadLibrary E");
            TypeConverters = new HashMap<>();
            putTypeConverter(Void.class, 0);
            putTypeConverter(Object.class, 0);

            System.loadLibrary("node-jni");
            CLog.i(NATIVE_TAG, "loadLibrary X");
        }
    }

    private static void putTypeConverter(Class<?> clazz, long typeNum) {
        TypeConverters.put(clazz, typeNum);
    }

    public <RET> RET nativeCall(Command<RET> command, Object... args) {
        long[] getTypeConverters = command.mGetTypeConverters;
        // A Command declared with one non-nested reference-array class, such as String[].class,
        // receives that array as the whole varargs array. So args is forwarded intact as arg0 with
        // a count of 1.
        if (command.mOnlySingleDimenRefArrayArg) {
            return _nativeCall(mNativeNodeRef, command.mKey, command.mNewTypeConverter, 1, getTypeConverters[0], 0, 0,
                    args, null, null);
        } else {
            // Pads to three slots with null. For example, command 101 called with (picture,
            // metadata) sends nArgs 2 and null as arg2.
            Object[] newArgs = Arrays.copyOf(args, 3);
            return _nativeCall(mNativeNodeRef, command.mKey, command.mNewTypeConverter, args.length, getTypeConverters[0],
                    getTypeConverters[1], getTypeConverters[2], newArgs[0], newArgs[1], newArgs[2]);
        }
    }

    public void releaseNode() {
        releaseNativeNode(mNativeNodeRef);
    }

    public void setNativeCallback(NativeCallback nativeCallback) {
        // nativeCallback must be non-null, since its key and converter codes are read here.
        setNativeCallback(mNativeNodeRef,
                nativeCallback.mKey, nativeCallback, nativeCallback.mNewTypeConverters);
    }

    // A command must have only one return value.
    public abstract static class Command<RET> {
        private final long[] mGetTypeConverters;

        private final long mNewTypeConverter;
        private final int mKey;
        private final boolean mOnlySingleDimenRefArrayArg;

        static {
            NativeNode.loadLibrary();
        }

        public Command(int key, Class<?>... argClazz) {
            // Fixed at three slots to match the three argument converters of _nativeCall.
            mGetTypeConverters = new long[3];
            mKey = key;

            Class clazz = this.getClass();
            // RET is read from the generic superclass of the concrete subclass. If it cannot be
            // found, the return converter stays 0.
            Class<?> newType = ReflectionUtils.getGenericSuperParameterClass(clazz, 0);
            if (newType != null) {
                Long newTypeConverter = TypeConverters.get(newType);

                if (newTypeConverter != null) {
                    mNewTypeConverter = newTypeConverter;
                } else {
                    mNewTypeConverter = 0;
                    CLog.e(NATIVE_TAG, "Command key(%d) - RET Template Class(%s), can't find newTypeConverter",
                            key, newType);
                }
            } else {
                mNewTypeConverter = 0;
            }

            // Only the first three argument classes get codes. A class missing from the table
            // leaves its slot at 0 and is logged.
            for (int i = 0; i < argClazz.length && i < mGetTypeConverters.length; i++) {
                Long getTypeConverter = TypeConverters.get(argClazz[i]);

                if (getTypeConverter != null) {
                    mGetTypeConverters[i] = getTypeConverter;
                } else {
                    CLog.e(NATIVE_TAG, "Command key(%d) - ARG[%d] Template Class(%s), can't find getTypeConverter", key,
                            i, argClazz[i]);
                }
            }

            // True only for exactly one argument class that is an array of non-array,
            // non-primitive elements. Object[] qualifies, but int[] and String[][] do not.
            boolean onlySingleDimenRefArrayArg = (1 == argClazz.length) && argClazz[0].isArray()
                    && (!argClazz[0].getComponentType().isArray())
                    && (!argClazz[0].getComponentType().isPrimitive());
            mOnlySingleDimenRefArrayArg = onlySingleDimenRefArrayArg;
        }

        @Override
        public String toString() {
            return String.format(Locale.UK, "%s - key(%d)", this.getClass().getName(), mKey);
        }
    }

    // A native callback can have at most three arguments.
    public abstract static class NativeCallback<ARG, ARG1, ARG2> {
        private final int mKey;
        private final long[] mNewTypeConverters;

        static {
            NativeNode.loadLibrary();
        }

        public NativeCallback(int key) {
            mNewTypeConverters = new long[3];

            mKey = key;

            // Reads the subclass's type arguments ARG, ARG1 and ARG2 in order, one code per
            // argument. A null result leaves all three codes at 0.
            Class[] clazz = ReflectionUtils.getGenericSuperAllParameterClasses(this.getClass());
            if (clazz != null) {
                for (int i = 0; i < clazz.length; i++) {
                    Long newTypeConverter = TypeConverters.get(clazz[i]);

                    if (newTypeConverter != null) {
                        mNewTypeConverters[i] = newTypeConverter;
                    } else {
                        CLog.e(NATIVE_TAG, "NativeCallback key(%d) - ARG[%d] Template Class(%s), can't find " +
                                "newTypeConverter", key, i, clazz[i]);
                    }
                }
            } else {
                CLog.e(NATIVE_TAG, "getGenericSuperAllParameterClasses is null");
            }
        }

        public abstract void onPostEventFromNative(ARG arg, ARG1 arg1, ARG2 arg2);

        @Override
        public String toString() {
            return String.format(Locale.UK, "%s - key(%d)", this.getClass().getName(), mKey);
        }
    }

    private native boolean loadNativeNode(int id);

    private native void releaseNativeNode(long ref);

    private native void setNativeCallback(long ref, int key, NativeCallback nativeCallback,
                                          long[] argNewTypeConverters);

    /**
     * Each converter code lines up with the argument in the same position. nArgs tells how many of
     * arg0 to arg2 are meant.
     */
    private native <RET> RET _nativeCall(long ref, int key, long retNewTypeConverter, int nArgs,
                                         long arg0GetTypeConverter,
                                         long arg1GetTypeConverter,
                                         long arg2GetTypeConverter,
                                         Object arg0,
                                         Object arg1,
                                         Object arg2
    );
}
