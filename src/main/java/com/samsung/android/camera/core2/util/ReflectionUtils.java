package com.samsung.android.camera.core2.util;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Reads the type arguments a class gives its generic superclass.
 */
public class ReflectionUtils {
    /**
     * @return the class of the index-th type argument, or null when there is none
     */
    public static Class<?> getGenericSuperParameterClass(Class<?> clazz, int index) {
        Class<?>[] classes = getGenericSuperAllParameterClasses(clazz);
        return (classes == null || index < 0 || index >= classes.length) ? null : classes[index];
    }

    /**
     * @return the raw classes of the nearest parameterized superclass's type arguments, or null
     */
    public static Class<?>[] getGenericSuperAllParameterClasses(Class<?> clazz) {
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            Type type = c.getGenericSuperclass();
            if (type instanceof ParameterizedType) {
                Type[] args = ((ParameterizedType) type).getActualTypeArguments();
                Class<?>[] classes = new Class<?>[args.length];
                for (int i = 0; i < args.length; i++) {
                    classes[i] = toClass(args[i]);
                }
                return classes;
            }
        }
        return null;
    }

    private static Class<?> toClass(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) type).getRawType();
        }
        return Object.class;
    }
}
