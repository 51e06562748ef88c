/*
 * Declares what a host screen must supply: its Android Context and Activity, display rotation,
 * forwarded key events, and run and destroy status.
 */
package com.samsung.android.spacear.camera.interfaces;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;

public interface ActivityContext {
    Context getContext();

    Activity getActivity();

    int getDisplayRotation();

    boolean onKeyDown(int keyCode, KeyEvent event);

    boolean onKeyUp(int keyCode, KeyEvent event);

    boolean isRunning();

    boolean isDestroying();

    void requestSystemKeyEvents(boolean request);
}
