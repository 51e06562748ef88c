/*
 * Contract for a text editor panel. It covers completion callbacks, visibility and selector
 * toggles, accessibility content descriptions, style, theme, typeface and transparency selection,
 * and showing and hiding the keyboard. onBackPressed lets the editor report back handling through
 * its boolean.
 */
package com.samsung.android.spacear.camera.interfaces;

import android.text.SpannableString;

public interface ITextEditor {
    void onTextEditorDone();

    void onTextEditViewDonePress();

    void setTextEditorBtnContentDescription();

    void setTextEditorContentDescription();

    void setTextThemeContentDescription(int editTexTheme);

    boolean onBackPressed();

    void setStylesButtonSelector(boolean status);

    void setTextDoneVisibility(boolean status);

    void setTextEditorBtnSelector(boolean isSelected, boolean clicked, boolean hasFocus);

    void setTextEditorVisibility(boolean status);

    void showTextEditView();

    void updateTextEditorParams();

    int getTypeFace();

    int getEditTextBackground(int styleNum, int alpha);

    void setEditTextBackground(int styleNum, int type);

    void setTextExtrusionVisibility();

    void setTextStyleAdapter(int typeface);

    /**
     * Takes a SpannableString, so styled spans in the text reach the editor intact.
     */
    void setStyleText(SpannableString changeLineWord);

    void setTextTheme(int textStyleNum);

    void setTextStylePos(int position);

    int getTextTransparent();

    void showKeyboard();

    void hideKeyboard();
}
