/*
 * Sets up an EGL display, one RGBA8888 config usable for OpenGL ES 3 window surfaces with the
 * recordable attribute set, and an ES 3 context, all inside the constructor. It then hands out
 * their native handles as longs, for use outside Java. release destroys the context and drops the
 * stored display and config.
 */
package com.samsung.android.arscene.vizar;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.GLUtils;
import android.util.Log;

public class VizAREnvironment {

    private static final String TAG = "VizAREnvironment";
    /**
     * Passed with value 1 in the config attribute list, so that only configs with this attribute
     * set are matched.
     */
    private static final  int EGL_RECORDABLE_ANDROID = 0x3142;

    private  EGLDisplay mEglDisplay = EGL14.EGL_NO_DISPLAY;
    private  EGLContext mEglContext = EGL14.EGL_NO_CONTEXT;
    /**
     * Single-element array because eglChooseConfig writes its results into an array; slot 0 holds
     * the chosen config.
     */
    private  EGLConfig[] mEglConfig = new EGLConfig[1];

    private VizAREnvironment(){
        initialize();
    }

    /**
     * Returns a fresh instance on every call, each with its own EGL context, rather than a shared
     * one.
     */
    public static VizAREnvironment getInstance(){
        return new VizAREnvironment();
    }

    /**
     * Runs display, initialize, config and context setup in order and returns false at the first
     * step that fails. The constructor ignores that result, so callers of getInstance cannot see a
     * failed setup.
     */
    public boolean initialize(){
        mEglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (mEglDisplay == EGL14.EGL_NO_DISPLAY) {
            Log.v(TAG, "eglGetDisplay() failed " +
                    GLUtils.getEGLErrorString(EGL14.eglGetError()));
            return false;
        }

        int[] version = new int[2];
        // Writes the EGL major version into version[0] and the minor version into version[1].
        if (!EGL14.eglInitialize(mEglDisplay, version, 0, version, 1)) {
            Log.v(TAG, "eglInitialize() failed " +
                    GLUtils.getEGLErrorString(EGL14.eglGetError()));
            return false;
        }

        int[] configAttribList = {
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT,
                EGL14.EGL_RENDERABLE_TYPE, EGLExt.EGL_OPENGL_ES3_BIT_KHR,
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
        };

        int[] numConfigs = new int[1];
        // At most one config is requested (mEglConfig.length is 1); zero matches is treated as
        // failure.
        if (!EGL14.eglChooseConfig(mEglDisplay, configAttribList, 0, mEglConfig, 0,
                mEglConfig.length, numConfigs, 0) || numConfigs[0] <= 0) {
            Log.v(TAG, "eglChooseConfig() failed");
            return false;
        }

        int[] contextAttribList = {
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 3,
                EGL14.EGL_NONE
        };

        mEglContext = EGL14.eglCreateContext(mEglDisplay, mEglConfig[0], EGL14.EGL_NO_CONTEXT,
                contextAttribList, 0);

        return true;
    }

    /**
     * Afterwards getEGLConfig throws NullPointerException, because slot 0 is set to null here.
     */
    public void release(){
        EGL14.eglDestroyContext(mEglDisplay, mEglContext);
        mEglContext = EGL14.EGL_NO_CONTEXT;

        mEglDisplay = EGL14.EGL_NO_DISPLAY;

        mEglConfig[0] = null;

    }

    /**
     * Each getter returns the native handle of the EGL object that initialize stored.
     */
    public long getEGLDisplay() {
        return mEglDisplay.getNativeHandle();
    }

    public long getEGLContext(){
        return mEglContext.getNativeHandle();
    }

    public long getEGLConfig(){
        return mEglConfig[0].getNativeHandle();
    }

}
