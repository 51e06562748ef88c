/*
 * Presenter and view for a GIF sticker drawer. The presenter loads stickers by query string,
 * downloads one by query and title, reacts to selection and download by list position, and takes
 * the agreement checkbox state. The view receives refreshed GifContentItem lists and toggles undo,
 * redo, done and a loading guide.
 */
package com.samsung.android.spacear.camera.contract;

import com.samsung.android.spacear.camera.interfaces.GifEventListener;
import com.samsung.android.spacear.camera.plugin.PlugInGifStickerStorage;

import java.util.List;

public interface GifDrawerContract {

    interface Presenter extends BaseContract.BasePresenter {

        void handleCancelButtonClicked();

        void handleDoneButtonClicked();

        void handleUndoButtonClicked();

        void handleRedoButtonClicked();

        void loadGifStickers(String query);

        /**
         * The download callback travels with the query and title, so because this method returns
         * void, results can only come back through that listener.
         */
        void downloadGifSticker(String query, String title, GifEventListener.GifDownloadCallback downloadListener);

        void onGifStickerSelected(int position);

        void onGifDownloaded(int position);

        void onGifAgree(boolean isChecked);
    }

    interface View extends BaseContract.BaseView<Presenter> {

        void setUndoButtonEnabled(boolean enable);

        void setRedoButtonEnabled(boolean enable);

        void showUndoRedoLayout(boolean visible);

        void enableDoneButton(boolean enable);

        void refreshGifItems(List<PlugInGifStickerStorage.GifContentItem> items);

        /**
         * Unlike the presenter's onBackKey, this view version returns nothing.
         */
        void onBackKey();

        void showGifLoadingGuide(boolean enable);

        void registerLayoutListener();

        void unRegisterLayoutListener();
    }
}
