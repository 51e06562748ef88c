/*
 * Handles the placing screen's cancel and place buttons, each acting on the AR processor and then
 * posting a screen event. Every UI event is recorded in mUiState and hides the view, and cancel
 * uses that recorded state to choose whether to post the main screen.
 */
package com.samsung.android.spacear.camera.presenter;

import android.util.Log;

import com.samsung.android.spacear.camera.contract.PlacingButtonContract;
import com.samsung.android.spacear.camera.interfaces.CameraContext;
import com.samsung.android.spacear.camera.interfaces.Engine;

public class PlacingScreenPresenter
        extends AbstractPresenter<PlacingButtonContract.View>
        implements PlacingButtonContract.Presenter {

    private static final String TAG = PlacingScreenPresenter.class.getSimpleName();

    public PlacingScreenPresenter(CameraContext context, Engine engine, PlacingButtonContract.View view) {
        super(context, engine, view);
    }

    @Override
    public void handleCancelButtonClicked() {

        Log.d(TAG, "handleCancelButtonClicked");
        mEngine.getARProcessor().cancelPlacing();

        // Placing is cancelled for any state, but the main screen is posted only after a placing,
        // drawer or drawer sub event; any other state posts nothing.
        switch (mUiState) {
            case SPACE_AR_PLACING_SCREEN:
            case SPACE_AR_DRAWER_SUB_SCREEN:
            case SPACE_AR_DRAWER_SCREEN:
                PresenterEvents.post(PresenterEvents.Event.SPACE_AR_MAIN_SCREEN);
                break;
        }
    }

    @Override
    public void handlePlacingButtonClicked() {

        Log.d(TAG, "handlePlacingButtonClicked");
        // Groups the placed objects before posting the placed screen, matching the pen drawer's
        // done button.
        mEngine.getARProcessor().groupObjects();
        PresenterEvents.post(PresenterEvents.Event.SPACE_AR_PLACED_SCREEN);
    }

    @Override
    public void onNormalMessageEvent(PresenterEvents.Event event) {
        // no-op
    }

    @Override
    public void onUIMessageEvent(PresenterEvents.Event event) {

        Log.d(TAG, "onUIMessageEvent : " + event.name());
        mUiState = event;
        // Hidden for every event, whatever its value.
        mView.hideView();
    }
}
