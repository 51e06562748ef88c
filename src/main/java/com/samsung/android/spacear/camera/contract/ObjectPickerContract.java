/*
 * Presenter and view for an object picker. The presenter takes close, scan, rescan and done
 * clicks, the chosen effect id, a user-interaction flag and the end of the pick animation. The
 * view updates its state from an int host state, switches between re-edit, drawing and placing
 * controls, and exposes its scanning area.
 */
package com.samsung.android.spacear.camera.contract;

public interface ObjectPickerContract {

    interface Presenter extends BaseContract.BasePresenter {

        void handleCloseButtonClicked();

        void handleScanButtonClicked();

        void handleObjectPickerRescanButtonClicked();

        void onPickingEffectSelected(int selectedEffectId);

        void isUserInteractionOn(boolean flag);

        /**
         * Receives the start and end coordinates of the pick animation once that animation
         * completes.
         */
        void onObjectPickAnimationCompleted(float startPositionX, float startPositionY, float endPositionX, float endPositionY);

        void handleDoneButtonClicked();
    }

    interface View extends BaseContract.BaseView<Presenter> {

        void updatePickingStateViews(int anchorHostState);

        void setupViewsForReeditMode(boolean reEditState);

        void showDrawingScreenControls(boolean show);

        void showPlacingScreenControls(boolean visible);

        void enableDoneButton(boolean enabled);

        void enableScanningGuideTouch(boolean bEnabled);

        void stopScanAnimation();

        /**
         * Returns the scanning area as a float array rather than a Rect.
         */
        float[] getScanningRect();

        void playObjectPickerImageVI(boolean largerSize);

        boolean isVisible();
    }
}
