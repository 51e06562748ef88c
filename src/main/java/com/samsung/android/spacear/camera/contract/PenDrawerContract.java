/*
 * Presenter and view for the pen drawer. The presenter is wired to two adapters, pen type and
 * color, and each adapter is given as a separate model and view. It takes color data from a
 * SubRepository, stroke size progress, undo, redo, done and close clicks, and touch events. The
 * view shows color items and a color popup per pen, tracks the selected color and its position,
 * and toggles undo, redo and done.
 */
package com.samsung.android.spacear.camera.contract;

import android.view.MotionEvent;

import com.samsung.android.spacear.camera.plugin.PenItem;
import com.samsung.android.spacear.camera.plugin.SubItem;
import com.samsung.android.spacear.camera.plugin.sub.SubRepository;
import com.samsung.android.spacear.camera.ui.listener.ColorItemClickListener;

import java.util.ArrayList;

public interface PenDrawerContract {

    interface Presenter extends BaseContract.BasePresenter {

        /**
         * Unlike the gesture panel's handler, this one also receives the Android View that got the
         * event.
         */
        boolean handleTouchEvent(android.view.View seekBar, MotionEvent event);

        /**
         * The presenter is handed both halves of the pen type adapter and of the color adapter,
         * each as a separate model and view.
         */
        void setPenTypeAdapterModel(PenTypeAdapterContract.Model adapterModel);

        void setPenTypeAdapterView(PenTypeAdapterContract.View adapterView);

        void setColorAdapterModel(ColorAdapterContract.Model adapterModel);

        void setColorAdapterView(ColorAdapterContract.View adapterView);

        void setColorData(SubRepository colorRepository);

        void onSeekBarTouchLayoutChange(boolean shouldMove);

        void loadPenTypeItems();

        void handleStrokeSizeChanged(int progress);

        void handleUndoButtonClicked();

        void handleRedoButtonClicked();

        boolean handleUndoButtonLongClicked();

        boolean handleRedoButtonLongClicked();

        void handleDoneButtonClicked();

        /**
         * Color items are loaded per pen, so the color list depends on the PenItem passed in.
         */
        void loadColorItems(PenItem penItem);

        void handleCloseButtonClicked();
    }

    interface View extends BaseContract.BaseView<Presenter> {

        void setColorItems(ArrayList<SubItem> subItems);

        void setColorItemClickListener(ColorItemClickListener listener);

        void setUndoButtonEnabled(boolean enable);

        void setRedoButtonEnabled(boolean enable);

        void notifyItem(int itemPosition, boolean forceNotify);

        int getSelectedColorItemPosition();

        SubItem getSelectedColorItem();

        void onPenColorChanged(int color);

        void showUndoRedoLayout(boolean visible);

        void scrollColorToPosition(int position);

        void showColorPopup(PenItem penItem);

        void hideColorPopup();

        boolean isColorPopupVisible();

        /**
         * Maps a SubItem back to its list index, which is the same lookup the color adapter model
         * offers.
         */
        int getPosition(SubItem subItem);

        void setCameraFacing(boolean isFront);

        void enableDoneButton(boolean enabled);

        boolean isVisible();
    }
}
