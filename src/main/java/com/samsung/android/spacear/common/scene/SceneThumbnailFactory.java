/*
 * Builds a SceneThumbnail for a type by reflection, calling the (View, Context) constructor of the
 * class that the type maps to.
 */
package com.samsung.android.spacear.common.scene;

import android.content.Context;
import android.util.Log;
import android.view.View;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Objects;

public class SceneThumbnailFactory {
    private static final String TAG = "SceneThumbnailFactory";
    private static final Class[] args = new Class[]{View.class, Context.class};
    /**
     * Each class mapped here must declare a constructor with exactly the parameter types in args.
     */
    private static HashMap<SceneThumbnail.Type, Class> classMap = new HashMap<SceneThumbnail.Type, Class>() {{
        put(SceneThumbnail.Type.IMAGE, ImageThumbnail.class);
        put(SceneThumbnail.Type.VIDEO, VideoThumbnail.class);
    }};

    public static SceneThumbnail create(SceneThumbnail.Type type, View view, Context context) {
        SceneThumbnail sceneThumbnail = null;
        try {
            // A null or unmapped type makes this throw NullPointerException, which the catch below
            // does not handle, so it reaches the caller.
            Class cls = Objects.requireNonNull(classMap.get(type));
            Constructor ctor = cls.getDeclaredConstructor(args);
            sceneThumbnail = (SceneThumbnail) ctor.newInstance(view, context);
        } catch (IllegalAccessException | InstantiationException | InvocationTargetException |
                NoSuchMethodException e) {
            // Reflection failures end here, so callers get null.
            Log.e(TAG, "failed on creating scene thumbnail object : " + e.getMessage());
        }
        return sceneThumbnail;
    }
}
