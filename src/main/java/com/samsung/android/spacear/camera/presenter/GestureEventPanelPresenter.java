/*
 * Filters touch events for the AR scene and passes the rest to the engine. Each UI event is stored
 * as the current screen, which is mapped to a drawing state: placing, placed or floating. Touches
 * are swallowed while the engine is not previewing, during a capture, or when the screen maps to
 * no drawing state; otherwise they go to the engine with that state.
 */
package com.samsung.android.spacear.camera.presenter;

import android.util.Log;
import android.view.MotionEvent;

import com.samsung.android.spacear.camera.contract.GestureEventPanelContract;
import com.samsung.android.spacear.camera.interfaces.ARProcessor;
import com.samsung.android.spacear.camera.interfaces.CameraContext;
import com.samsung.android.spacear.camera.interfaces.Engine;

public class GestureEventPanelPresenter extends AbstractPresenter<GestureEventPanelContract.View>
        implements GestureEventPanelContract.Presenter {
    private static final String TAG = GestureEventPanelPresenter.class.getSimpleName();

    public GestureEventPanelPresenter(final CameraContext cameraContext, final Engine engine,
                                      final GestureEventPanelContract.View waterView) {
        super(cameraContext, engine, waterView);
    }

    @Override
    public void onUIMessageEvent(final PresenterEvents.Event event) {
        // Only UI events change mUiState; before the first one, it keeps the base default, the
        // main screen, which maps to PLACED.
        mUiState = event;
    }

    @Override
    public void onNormalMessageEvent(final PresenterEvents.Event event) {
    }

    @Override
    public boolean handleTouchEvent(final MotionEvent event) {
        // Returning true marks the event as handled, so ignored touches are reported as consumed.
        if (!mEngine.isCurrentState(Engine.State.PREVIEWING)) {
            Log.w(TAG, "Current state is not PREVIEWING, ignore onTouchEvent");
            return true;
        }

        if (mCameraContext.isCapturing() || mEngine.isCaptureRequested()) {
            return true;
        }

        ARProcessor.DrawingState drawingState = getDrawingState();
        if (drawingState.equals(ARProcessor.DrawingState.NONE)) {
            return true;
        } else if (mEngine.onActivityTouchEvent(event, drawingState)) {
            return true;
        }

        // False only when the engine did not handle the touch.
        return false;
    }

    private ARProcessor.DrawingState getDrawingState() {
        switch (mUiState) {
            case SPACE_AR_PLACING_SCREEN:
            case SPACE_AR_REEDIT_SCREEN:
            case SPACE_AR_DRAWER_SCREEN:
                return ARProcessor.DrawingState.PLACING;
            case SPACE_AR_PLACED_SCREEN:
            case SPACE_AR_MAIN_SCREEN:
                return ARProcessor.DrawingState.PLACED;
            case SPACE_AR_FLOATING_SCREEN:
                return ARProcessor.DrawingState.FLOATING;
            default:
                // Any other screen gives NONE, which makes handleTouchEvent drop the touch.
                return ARProcessor.DrawingState.NONE;
        }
    }

    /**
     * True only when no recording or capture is in progress and the recording manager reports
     * recording control as available.
     */
    private boolean isGestureControlAvailable() {
        if (mCameraContext.isRecording()) {
            return false;
        }
        if (!mEngine.getRecordingManager().isRecordingControlAvailable()) {
            return false;
        }
        if (mCameraContext.isCapturing()) {
            return false;
        }
        return true;
    }

}
