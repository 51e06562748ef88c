/*
 * Reaches camera hooks that the public camera2 API lacks by loading a helper class from a jar on
 * the system framework path and caching reflective handles to its static methods in a static
 * initializer. The parameter-setting hook is looked up at every OS level. The deferred-output and
 * key-list hooks are looked up only below Android S, and deferred output prefers a framework
 * OutputConfiguration constructor over the helper. Each public method checks its cached handle,
 * invokes it with a null receiver, and logs rather than throws when the handle is missing or the
 * call fails, returning null where a value is expected.
 */
package com.samsung.android.camera.core2.local.internal;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.params.OutputConfiguration;
import android.os.Build;
import android.util.Log;
import android.util.Size;

import dalvik.system.PathClassLoader;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class PdkUtil {
    private static final String TAG = "PdkUtil";

    /**
     * Declared before the static block, so it is already set when that block runs; its parent is
     * the loader that loaded Log, so platform classes resolve through that parent.
     */
    private static ClassLoader mClassLoader = new PathClassLoader("/system/framework/scamera_sdk_util.jar",
            Log.class.getClassLoader());
    private static Method mSetParameterMethods;

    private static final String CUSTOM_INTERFACE_HELPER_NAME = "com.samsung.android.sdk.camera.impl.internal.CustomInterfaceHelper";

    private static Constructor<OutputConfiguration> mConstructOutputConfigurationForDeferred;
    private static Method mCreateOutputConfigurationForDeferred;

    private static Method mGetAvailableSamsungKeyList;

    static {
        try {
            // Passing true runs the helper's static initialization on load; a missing class or
            // method leaves the handle null instead of failing class setup.
            Class<?> helperClazz = Class.forName(CUSTOM_INTERFACE_HELPER_NAME, true, mClassLoader);
            mSetParameterMethods = helperClazz.getMethod("setSamsungParameter", CameraDevice.class, String.class);

            Log.v(TAG, "Custom interface setSamsungParameter Impl. from preloaded jar.");
        } catch (NoSuchMethodException | ClassNotFoundException e) {
            mSetParameterMethods = null;
        }

        // From S onward the deferred-output and key-list handles are never looked up and stay
        // null, so those methods return null on such devices.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            try {
                // getConstructor finds only a public constructor with exactly these parameter
                // types; when the framework has one, the helper fallback is never tried.
                mConstructOutputConfigurationForDeferred = OutputConfiguration.class.getConstructor(Size.class,
                        Class.class, int.class);

                Log.v(TAG, "OutputConfiguration for Deferred surface from framework.");
            } catch (NoSuchMethodException e) {
                mConstructOutputConfigurationForDeferred = null;

                Log.i(TAG, "Try OutputConfiguration for Deferred surface from preloaded jar.");

                try {
                    Class<?> helperClazz = Class.forName(CUSTOM_INTERFACE_HELPER_NAME, true, mClassLoader);

                    mCreateOutputConfigurationForDeferred = helperClazz.getMethod("createOutputConfiguration",
                            Size.class, Class.class, int.class);

                    Log.v(TAG, "Custom interface createOutputConfiguration for Deferred Impl. from preloaded jar.");
                } catch (NoSuchMethodException | ClassNotFoundException e1) {
                    mCreateOutputConfigurationForDeferred = null;
                }
            }

            try {
                Class<?> helperClazz = Class.forName(CUSTOM_INTERFACE_HELPER_NAME, true, mClassLoader);
                mGetAvailableSamsungKeyList = helperClazz.getMethod("getAvailableSamsungKeyList",
                        CameraCharacteristics.class, Class.class, Class.class, CameraCharacteristics.Key.class);

                Log.v(TAG, "Custom interface getAvailableSamsungKeyList Impl. from preloaded jar.");
            } catch (NoSuchMethodException | ClassNotFoundException e) {
                mGetAvailableSamsungKeyList = null;
            }
        }
    }

    private PdkUtil() {}

    /**
     * True once the parameter hook exists and, below S, the key-list hook as well; the
     * deferred-output handles play no part, so true does not mean
     * createOutputConfigurationForDeferred will return a value.
     */
    public static boolean isInitialized() {
        return (mSetParameterMethods != null
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S || mGetAvailableSamsungKeyList != null));
    }

    public static void setSamsungParameter(final CameraDevice device, final String params) {
        if (mSetParameterMethods == null) {
            Log.e(TAG, "Fail to set samsung parameter to camera device. (No implementation)");
            return;
        }

        try {
            // The null receiver works because the helper method is called as a static method; any
            // failure, including one thrown inside the helper, is only logged, so callers get no
            // signal that the parameters were not applied.
            mSetParameterMethods.invoke(null, device, params);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            Log.e(TAG, "Fail to set samsung parameter to camera device.", e);
        }
    }

    @Deprecated
    public static <T> OutputConfiguration createOutputConfigurationForDeferred(Size surfaceSize,
            Class<T> klass, int yuvImageFormat) {
        // The framework constructor takes priority over the helper; a caught failure in either
        // branch falls through to the null return.
        if (mConstructOutputConfigurationForDeferred != null) {
            try {
                return mConstructOutputConfigurationForDeferred.newInstance(surfaceSize, klass, yuvImageFormat);
            } catch (IllegalAccessException | InstantiationException | InvocationTargetException e) {
                Log.e(TAG, "Fail to create custom output configuration for deferred surface.", e);
            }
        } else if (mCreateOutputConfigurationForDeferred != null) {
            try {
                return (OutputConfiguration) mCreateOutputConfigurationForDeferred.invoke(null, surfaceSize, klass,
                        yuvImageFormat);
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                Log.e(TAG, "Fail to create custom output configuration for deferred surface.", e);
            }
        }

        return null;
    }

    @Deprecated
    public static <TKey> List<TKey> getAvailableSamsungKeyList(CameraCharacteristics cameraCharacteristics,
            Class<?> target, Class<TKey> keyClass, CameraCharacteristics.Key<int[]> samsungKeyList) {
        // A null return here means there is no hook, which is always the case from S onward
        // because the static block never looks it up.
        if (mGetAvailableSamsungKeyList == null) {
            Log.e(TAG, "Fail to acquire available samsung key list. (No implementation)");
            return null;
        }

        try {
            // The cast is unchecked: the element types are whatever the helper puts in the list
            // and are not verified against keyClass.
            return (List<TKey>) mGetAvailableSamsungKeyList.invoke(null, cameraCharacteristics, target, keyClass,
                    samsungKeyList);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            Log.e(TAG, "Fail to acquire available samsung key list.", e);
            return null;
        }
    }
}
