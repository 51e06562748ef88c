/*
 * Preview animation pair whose presenter adds nothing to the base presenter. The view runs
 * slide-in animations for the top and bottom preview rectangles, resizes them, plays ratio-change
 * and camera-switch transitions from a snapshot Bitmap, and plays a shutter animation.
 */
package com.samsung.android.spacear.camera.contract;

import android.graphics.Bitmap;
import android.graphics.Rect;

public interface PreviewAnimationContract {

    interface Presenter extends BaseContract.BasePresenter {

    }

    interface View extends BaseContract.BaseView<Presenter> {

        void startPreviewTopRectSlideInAnimation(Rect prvTopRectStartRect, Rect prvTopRectEndRect);

        void setTopRectSize(int topRectUpdatedHeight, int topRectUpdateTop);

        /**
         * Takes the same seven arguments as startCameraSwitchAnimation: a snapshot bitmap,
         * rotation, target width, fencing rectangle, facing, color and top rectangle visibility.
         */
        void startPreviewRatioChangeAnimation(Bitmap snapshotTexture, int cameraRotation, int targetPreviewWidth, Rect fencingBoxRect, boolean isFrontCamera, int dimensionColor, boolean topRectVisibility);

        void startPreviewBottomRectSlideInAnimation(Rect prvBottomRectStartRect, Rect prvBottomRectEndRect);

        void setBottomRectSize(int bottomRectUpdatedHeight, int bottomRectUpdateTop);

        /**
         * Only this hide call takes a Rect; hideCameraSwitchAnimation takes none.
         */
        void hidePreviewRatioChangeAnimation(Rect aRVrCameraRect);

        void startCameraSwitchAnimation(Bitmap snapshotTexture, int cameraRotation, int targetPreviewWidth, Rect fencingBoxRect, boolean isFrontCamera, int dimensionColor, boolean topRectVisibility);

        void hideCameraSwitchAnimation();

        void startShutterAnimation();
    }
}
