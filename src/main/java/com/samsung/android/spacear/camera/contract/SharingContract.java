/*
 * Sharing screen pair. The view hosts a Google map in a FrameLayout and shows participants given
 * as a list of Uris, while the presenter handles one button.
 */
package com.samsung.android.spacear.camera.contract;

import android.net.Uri;
import android.widget.FrameLayout;

import java.util.List;

public interface SharingContract {

    interface Presenter extends BaseContract.BasePresenter {

        void onGoTogetherListButtonClicked();
    }

    interface View extends BaseContract.BaseView<Presenter> {

        FrameLayout getGoogleMapLayout();

        void setParticipants(List<Uri> participants);
    }
}
