/*
 * Presenter and view for on-screen notices. Anchors are identified by int id in the calls on both
 * sides. The presenter supplies the camera preview Rect and handles resolve-failure and cancel
 * choices, while the view controls anchor guides, scan guidance and a tracking indicator.
 */
package com.samsung.android.spacear.camera.contract;

import android.graphics.Rect;

import com.google.ar.core.TrackingFailureReason;

public interface NotifierContract {

    interface Presenter extends BaseContract.BasePresenter {

        Rect getCameraPreviewRect();

        void handleResolveFailDialogSelected(int anchorID);

        /**
         * Besides the anchor id, this hook takes a doTapSpace flag.
         */
        void handleCancelHostResolveButton(int anchorID,boolean doTapSpace);
    }

    interface View extends BaseContract.BaseView<Presenter> {

        void setAnchorAnimation(int anchorID, float anchorDegree);

        boolean getAnchorGuideVisibility();

        void setAnchorGuideVisibility(int anchorID, boolean guideVisible, String guideText);

        boolean getResolveGuideVisibility();

        /**
         * The ARCore TrackingFailureReason is passed together with the indicator visibility.
         */
        void setCameraModeIndicatorState(boolean visible, TrackingFailureReason reason);

        void setScanGuideVisibility(boolean visible);
    }
}
