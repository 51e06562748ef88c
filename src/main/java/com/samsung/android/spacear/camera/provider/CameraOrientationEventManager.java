/*
 * A process-wide singleton that reports device orientation as 0, 90, 180 or 270 degrees to
 * registered listeners. initialize chooses the source: the sensor context service for type 6 when
 * the system feature is present and the service reports that type available, and otherwise an
 * OrientationEventListener that reads the display rotation on each sensor tick. enable and disable
 * start and stop whichever source was chosen. Both sources feed notifyOrientationChanged, which
 * stores mLastOrientation and calls each listener under mListLock. New listeners immediately
 * receive the last known orientation.
 */
package com.samsung.android.spacear.camera.provider;

import android.content.Context;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.WindowManager;

import com.samsung.android.hardware.context.SemContextEvent;
import com.samsung.android.hardware.context.SemContextListener;
import com.samsung.android.hardware.context.SemContextManager;

import java.util.ArrayList;
import java.util.Objects;

public class CameraOrientationEventManager implements SemContextListener {
    private static final String TAG = "CameraOrientationEvtMgr";

    private static final Object mInstanceLock = new Object();
    private static final String SENSORHUB_SERVICE_NAME = "scontext";
    /**
     * Created under mInstanceLock in getInstance. clear resets it without taking that lock.
     */
    private static CameraOrientationEventManager mInstance;

    private OrientationEventListener mOrientationListener;
    private SemContextManager mSemContextManager;
    private SemContextListener mSemContextListener;
    private boolean mIsSemContextListenerAvailable;
    private ArrayList<CameraOrientationEventListener> mListenerList;
    private Context mApplicationContext;
    /**
     * Degrees. It is set to −1 (ORIENTATION_UNKNOWN) by disable.
     */
    private int mLastOrientation = 0;
    private final Object mListLock = new Object();

    private CameraOrientationEventManager(Context context) {
        mIsSemContextListenerAvailable = false;
        mApplicationContext = context.getApplicationContext();
        mListenerList = new ArrayList<>();

    }

    public static void clear() {
        mInstance = null;
    }

    public static CameraOrientationEventManager getInstance(Context context) {
        synchronized (mInstanceLock) {
            if (mInstance == null) {
                // Stores the application context rather than the caller's context.
                mInstance = new CameraOrientationEventManager(context.getApplicationContext());
            }

            return mInstance;
        }
    }

    public void disable() {
        Log.d(TAG, "orientation listener disabled");
        if (mIsSemContextListenerAvailable) {
            if (mSemContextManager != null) {
                // The sensor listener is unregistered only on the sensor path. On the other path
                // the Android listener is disabled instead.
                mSemContextManager.unregisterListener(mSemContextListener, 6);
            }
        } else {
            if (mOrientationListener != null) {
                mOrientationListener.disable();
            }
        }
        // After this, getLastOrientation returns −1 until a new orientation arrives.
        mLastOrientation = CameraOrientationEventListener.ORIENTATION_UNKNOWN;
    }

    public void enable() {
        Log.d(TAG, "orientation listener enabled");
        // initialize runs on every enable, so the source is checked again and created if needed
        // before it is started.
        initialize();
        if (mIsSemContextListenerAvailable) {
            mSemContextManager.registerListener(mSemContextListener, 6);
        } else {
            mOrientationListener.enable();
        }
    }

    public int getLastOrientation() {
        return mLastOrientation;
    }

    @Override
    public void onSemContextChanged(SemContextEvent semContextEvent) {
        // Events of any other type are ignored.
        if (semContextEvent.semContext.getType() == 6) {
            notifyOrientationChanged(convertSemContextOrientationToDegree(semContextEvent.getAutoRotationContext().getAngle()));
        }
    }

    public void registerListener(CameraOrientationEventListener listener) {
        initialize();
        // The callback runs before the listener is added and outside the lock. A listener
        // registered while disabled receives −1.
        listener.onCameraOrientationChanged(mLastOrientation);
        synchronized (mListLock) {
            mListenerList.add(listener);
        }
    }

    public void unregisterListener(CameraOrientationEventListener listener) {
        synchronized (mListLock) {
            mListenerList.remove(listener);
        }
    }

    private int getScreenRotation() {
        try {
            return ((WindowManager) Objects.requireNonNull(mApplicationContext.getSystemService(Context.WINDOW_SERVICE)))
                    .getDefaultDisplay().getRotation();
        } catch (Exception e) {
            Log.e(TAG, "Failed to get screen rotation", e);
            // The fallback turns the last degrees back into a rotation index that the converter
            // maps to the same value. For example, 90 gives (4−1)%4=3, which converts back to 90;
            // 270 gives 1, which converts back to 270; 0 stays 0; and −1 is passed through as
            // unknown.
            return mLastOrientation < 0 ? mLastOrientation : (4 - mLastOrientation / 90) % 4;
        }
    }

    private void initialize() {
        // The sensor path is taken only when the feature exists and the service reports type 6 as
        // available. Otherwise the Android listener is created once and reused.
        if (mApplicationContext.getPackageManager().hasSystemFeature("com.sec.feature.sensorhub")) {
            if (mSemContextManager == null) {
                mSemContextManager = (SemContextManager) mApplicationContext.getSystemService(SENSORHUB_SERVICE_NAME);
            }
            if (mSemContextManager != null) {
                mIsSemContextListenerAvailable = mSemContextManager.isAvailableService(6);
            }
        }

        if (mIsSemContextListenerAvailable) {
            Log.i(TAG, "using SemContextListener");
            setSemContextListener(this);
        } else {
            Log.i(TAG, "using OrientationEventListener of android");
            if (mOrientationListener == null) {
                mOrientationListener = new OrientationEventListener(mApplicationContext) {
                    @Override
                    public void onOrientationChanged(int orientation) {
                        // The raw angle is only a trigger. Apart from this unknown check, its
                        // value is ignored.
                        if (orientation == CameraOrientationEventListener.ORIENTATION_UNKNOWN) {
                            Log.v(TAG, "android onOrientationChanged - ORIENTATION_UNKNOWN");
                            return;
                        }
                        // Display rotation indexes 0–3 go through the same mapping. For example,
                        // rotation index 1 becomes 270 degrees.
                        int checkedOrientation =
                                convertSemContextOrientationToDegree(getScreenRotation());
                        // Listeners are notified only when the mapped degrees differ from the last
                        // value.
                        if (mLastOrientation != checkedOrientation) {
                            mLastOrientation = checkedOrientation;
                            notifyOrientationChanged(mLastOrientation);
                        }
                    }
                };
            }
        }
    }

    private void notifyOrientationChanged(int orientation) {
        // Unknown never overwrites the last orientation or reaches listeners.
        if (orientation == CameraOrientationEventListener.ORIENTATION_UNKNOWN) {
            Log.d(TAG, "notifyOrientationChanged - ORIENTATION_UNKNOWN");
            return;
        }
        mLastOrientation = orientation;
        synchronized (mListLock) {
            for (CameraOrientationEventListener listener : mListenerList) {
                listener.onCameraOrientationChanged(mLastOrientation);
            }
        }
    }

    private void setSemContextListener(SemContextListener semContextListener) {
        Log.d(TAG, "setSemContextListener");
        mSemContextListener = semContextListener;
    }

    /**
     * −1 becomes unknown and 1, 2, 3 become 270, 180, 90. Every other value, including 0, becomes
     * 0.
     */
    private int convertSemContextOrientationToDegree(int sContextOrientation) {
        switch (sContextOrientation) {
            case -1:
                return CameraOrientationEventListener.ORIENTATION_UNKNOWN;
            case 1:
                return 270;
            case 2:
                return 180;
            case 3:
                return 90;
            case 0:
            default:
                return 0;
        }
    }

    public interface CameraOrientationEventListener {
        int ORIENTATION_UNKNOWN = -1;

        void onCameraOrientationChanged(int orientation);
    }
}
