/*
 * Presenter and view for the text editor. The presenter loads color, font and effect items, reacts
 * to tool bar sections, color, font and effect choices, text changes and button clicks, and takes
 * the color adapter halves and a ColorRepository. The view selects text, effects, fonts and
 * colors, switches tool bar sections and editor mode, and exposes the selected positions and its
 * current TextEditorParams. Most presenter calls that reflect editing state receive
 * TextEditorParams explicitly rather than reading them from the view.
 */
package com.samsung.android.spacear.camera.contract;

import android.content.Context;
import android.text.SpannableString;
import android.util.Pair;

import com.samsung.android.spacear.camera.plugin.SubItem;
import com.samsung.android.spacear.camera.plugin.TextEditorParams;
import com.samsung.android.spacear.camera.plugin.text.ColorRepository;
import com.samsung.android.spacear.camera.ui.listener.ColorItemClickListener;

import java.util.ArrayList;

public interface TextEditorContract {

    interface Presenter extends BaseContract.BasePresenter {

        int[] getColors();

        void handleToolBarClicked(View.TOOLBAR_TYPE toolbarType);

        void loadItems(Context context, TextEditorParams params, int colorItemsCount);

        void onTextEffectSelected(int effect);

        /**
         * The object color arrives as a pair of Integers, alongside the current params.
         */
        void onTextColorChanged(TextEditorParams params, Pair<Integer, Integer> objectColor);

        void onFontSelected(int position);

        void handleTextEffectsButtonClicked();

        void handleCloseButtonClicked();

        void handleReeditButtonClicked();

        /**
         * The done, text change and outside tap calls all hand the presenter the current
         * TextEditorParams.
         */
        void handleDoneButtonClicked(TextEditorParams params);

        void handleTextExtrusionVisibility();

        void onEditorTextChanged(TextEditorParams params);

        /**
         * As in the pen drawer, the presenter takes the color adapter's model and view halves
         * separately, but its color data is a ColorRepository rather than a SubRepository.
         */
        void setColorAdapterModel(ColorAdapterContract.Model adapterModel);

        void setColorAdapterView(ColorAdapterContract.View adapterView);

        void setColorData(ColorRepository colorRepository);

        void onSingleTapOutside(TextEditorParams params);
    }

    interface View extends BaseContract.BaseView<Presenter> {

        /**
         * Tool bar sections passed to handleToolBarClicked and setupViewForToolBar.
         */
        enum TOOLBAR_TYPE {
            TOOLBAR_COLOR,
            TOOLBAR_FONT,
            TOOLBAR_EFFECT
        }

        void selectText(TextEditorParams params);

        void setEditorText(SpannableString string);

        void selectTextEffect(int effect);

        void setColorItemClickListener(ColorItemClickListener listener);

        void scrollToPosition(int position);

        int getFontListSelectedPosition();

        int getSelectedColorItemPosition();

        void setFontListSelectedPosition(int selectedFontIndex);

        SubItem getSelectedColorItem();

        void setColorItems(ArrayList<SubItem> subItems);

        void notifyItem(int itemPosition, boolean forceNotify);

        int getSelectedEffectPosition();

        void closeTextEditor();

        void showPopupGuide(boolean show);

        void showTextTip(boolean show);

        void onColorSelected(SubItem colorItem);

        void showPlacingScreenViews(boolean visible);

        /**
         * Turns an int distance into a float extrusion value.
         */
        float getExtrusionValue(int gravityPillarDistance);

        boolean isVisible();

        void setupViewForToolBar(TOOLBAR_TYPE toolbarType, boolean isFirstItemClicked);

        int getPosition(SubItem item);

        void showTextEditorMode(boolean visible);

        void showTextEditorActionBar(boolean visible);

        void finish();

        /**
         * Returns the TextEditorParams that the view currently holds.
         */
        TextEditorParams getCurrentTextEditorParam();
    }
}
