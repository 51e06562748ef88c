/*
 * Wraps a single Android Toast so callers can build it from a string, a string resource or an
 * inflated location layout. Unless default gravity is requested, it is placed at the bottom with
 * an offset chosen by display rotation. A static list of weak references tracks toasts shown with
 * hideWhenExit, so cancelAll can dismiss every tracked toast at once. Each tracked show prunes
 * entries whose toast has been collected, and cancel removes its own entry.
 */
package com.samsung.android.spacear.camera.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.spacear.R;
import com.samsung.android.spacear.camera.interfaces.CameraContext;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.function.Predicate;

public class CameraToast {
    /**
     * Shared by all instances. Weak references let tracked toasts still be garbage-collected, and
     * only show(true) adds to the list.
     */
    private static ArrayList<WeakReference<Toast>> mToasts = new ArrayList();
    private Toast mToast;

    /**
     * Private, so instances come only from the static factories. The makeText variants replace the
     * Toast created here.
     */
    private CameraToast(Context context) {
        this.mToast = new Toast(context);
    }

    /**
     * Cancels each tracked toast that is still reachable, then empties the list, which also drops
     * references whose toast was already collected.
     */
    public static synchronized void cancelAll() {
        Iterator it = mToasts.iterator();
        while (it.hasNext()) {
            WeakReference weakReference = (WeakReference) it.next();
            if (weakReference.get() != null) {
                ((Toast) weakReference.get()).cancel();
            }
        }
        mToasts.clear();
    }

    /**
     * Inflates the location layout, puts the text into its R.id.text view, and always applies the
     * rotation-based bottom offset, with no default-gravity option.
     */
    public static CameraToast makeLocationToast(CameraContext cameraContext, String text, int duration) {
        View view = cameraContext.getActivity().getLayoutInflater().inflate(R.layout.location_tag_toast, null);
        ((TextView) view.findViewById(R.id.text)).setText(text);
        CameraToast cameraToast = new CameraToast(cameraContext.getActivity());
        cameraToast.setGravity(cameraContext);
        cameraToast.mToast.setDuration(duration);
        cameraToast.setView(view);
        return cameraToast;
    }

    public static CameraToast makeText(CameraContext cameraContext, int strId, int duration) {
        return makeText(cameraContext, strId, duration, false);
    }

    /**
     * With useDefaultGravity true, the toast keeps the placement Toast.makeText gave it. With
     * false, the rotation-based bottom offset is applied.
     */
    public static CameraToast makeText(CameraContext cameraContext, int strId, int duration, boolean useDefaultGravity) {
        CameraToast cameraToast = new CameraToast(cameraContext.getActivity());
        // Overwrites the Toast built by the constructor, so the gravity must be set after this
        // assignment to take effect.
        cameraToast.mToast = Toast.makeText(cameraContext.getActivity(), strId, duration);
        if (!useDefaultGravity) {
            cameraToast.setGravity(cameraContext);
        }
        return cameraToast;
    }

    public static CameraToast makeText(CameraContext cameraContext, String text, int duration) {
        return makeText(cameraContext, text, duration, false);
    }

    public static CameraToast makeText(CameraContext cameraContext, String text, int duration, boolean useDefaultGravity) {
        CameraToast cameraToast = new CameraToast(cameraContext.getActivity());
        cameraToast.mToast = Toast.makeText(cameraContext.getActivity(), text, duration);
        if (!useDefaultGravity) {
            cameraToast.setGravity(cameraContext);
        }
        return cameraToast;
    }

    /**
     * Removes every tracked reference whose toast equals this one. Cleared references never match,
     * because equals(null) is false for a live Toast.
     */
    public synchronized void cancel() {
        this.mToast.cancel();
        mToasts.removeIf(new Predicate<WeakReference<Toast>>() {
            public boolean test(WeakReference<Toast> weakReference) {
                return CameraToast.this.mToast.equals(weakReference.get());
            }
        });
    }

    public View getView() {
        return this.mToast.getView();
    }

    public void setView(View view) {
        this.mToast.setView(view);
    }

    public void setDuration(int duration) {
        this.mToast.setDuration(duration);
    }

    public synchronized void show() {
        show(true);
    }

    /**
     * With hideWhenExit true, the toast is registered so that cancelAll can reach it. With false,
     * it is shown untracked. Cleared references are gathered into a separate list and removed
     * afterwards, because removing through the loop's own list while iterating would throw
     * ConcurrentModificationException.
     */
    public synchronized void show(boolean hideWhenExit) {
        if (hideWhenExit) {
            mToasts.add(new WeakReference(this.mToast));
            this.mToast.show();
            ArrayList arrayList = new ArrayList();
            Iterator it = mToasts.iterator();
            while (it.hasNext()) {
                WeakReference weakReference = (WeakReference) it.next();
                if (weakReference.get() == null) {
                    arrayList.add(weakReference);
                }
            }
            if (!arrayList.isEmpty()) {
                mToasts.removeAll(arrayList);
            }
        } else {
            this.mToast.show();
        }
    }

    /**
     * Skipped when camera settings are null, leaving the toast's default gravity. Otherwise
     * rotation 0 or 2 selects the portrait offset, and 1 or 3 selects toast_popup_offset_y.
     */
    private synchronized void setGravity(CameraContext cameraContext) {
        if (cameraContext.getCameraSettings() != null) {
            // Even rotation values use the portrait offset, odd ones the other offset.
            if (cameraContext.getDisplayRotation() % 2 == 0) {
                this.mToast.setGravity(Gravity.BOTTOM, 0, cameraContext.getContext().getResources().getDimensionPixelSize(R.dimen.toast_popup_portrait_offset_y));
            } else {
                this.mToast.setGravity(Gravity.BOTTOM, 0, cameraContext.getContext().getResources().getDimensionPixelSize(R.dimen.toast_popup_offset_y));
            }
        }
    }
}
