/*
 * Builds the text editor's font style choices as four lists that share positions: typeface,
 * display name, extrusion value and TextStyles entry. The constructor tries each of five fonts and
 * appends an entry only for fonts that load. It fills the display names from string resources
 * through onLanguageChanged, then leaves only position 0 selected. Getters read the lists by
 * position, and onLanguageChanged can be called again to refresh names after a locale change.
 */
package com.samsung.android.spacear.camera.ui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.widget.TextView;

import com.samsung.android.spacear.R;
import com.samsung.android.spacear.camera.plugin.TextStyles;
import com.samsung.android.spacear.camera.util.TextEditorUtils;
import com.samsung.android.spacear.common.TextConstant;

import java.util.ArrayList;
import java.util.Vector;

public class TextStylesAdapter {

    private static final String TAG = TextStylesAdapter.class.getName();
    /**
     * Its size is the entry count that getCount reports, and it matches the size of the other
     * three lists.
     */
    public Vector<String> mFontNames;
    /**
     * This is the caller's list, and entries are appended to it, so its positions line up with
     * mFontNames only when it starts empty.
     */
    private ArrayList<TextStyles> mTextStylesList;
    private Context mContext;
    /**
     * Per-font value at the same position as its typeface, returned by getExtrusionValue.
     */
    private ArrayList<Float> mExtrusionValue;
    private ArrayList<Typeface> mTypefaces;

    public TextStylesAdapter(Context context, ArrayList<TextStyles> styles) {
        mFontNames = new Vector<>();
        mTypefaces = new ArrayList<>();
        mContext = context;
        mTextStylesList = styles;
        mExtrusionValue = new ArrayList<>();
        initStylesAdapter();
    }

    public int getCount() {
        return mFontNames.size();
    }

    public float getExtrusionValue(int position) {
        return mExtrusionValue.get(position).floatValue();
    }

    public String getFontName(int position) {
        return mFontNames.elementAt(position);
    }

    /**
     * Returns the position of an exact name match, or 0 for null or an unknown name. For example,
     * the name of the third loaded font gives 2.
     */
    public int getSelectedStylePos(String selectedStyle) {
        if (selectedStyle != null && mFontNames.indexOf(selectedStyle) != -1) {
            return mFontNames.indexOf(selectedStyle);
        }
        else {
            return 0;
        }
    }

    public Typeface getTypeface(int position) {
        return mTypefaces.get(position);
    }

    /**
     * Slot k is k modulo the entry count. With all five fonts loaded, each name goes to its own
     * slot. With three loaded, k = 3 and 4 map to slots 0 and 1, so those slots end with the last
     * two names.
     */
    public void onLanguageChanged() {
        int index = 0 % mFontNames.size();
        mFontNames.set(index, mContext.getResources().getString(R.string.text_editor_roboto_bold));
        mTextStylesList.get(index).setName(mFontNames.get(index));
        index = 1 % mFontNames.size();
        mFontNames.set(index, mContext.getResources().getString(R.string.text_editor_roboto_black));
        mTextStylesList.get(index).setName(mFontNames.get(index));
        index = 2 % mFontNames.size();
        mFontNames.set(index, mContext.getResources().getString(R.string.text_editor_sanchez));
        mTextStylesList.get(index).setName(mFontNames.get(index));
        index = 3 % mFontNames.size();
        mFontNames.set(index, mContext.getResources().getString(R.string.text_editor_akhand_soft_extra_bold));
        mTextStylesList.get(index).setName(mFontNames.get(index));
        index = 4 % mFontNames.size();
        mFontNames.set(index, mContext.getResources().getString(R.string.text_editor_sansita_bold_italic));
        mTextStylesList.get(index).setName(mFontNames.get(index));
    }

    public void setFont(int position, TextView view) {
        Typeface typeface = mTypefaces.get(position);
        // Falls back to the platform default typeface when the stored entry is null.
        if (typeface != null) {
            Log.d(TAG, "set Font : " + typeface.getStyle());
            view.setTypeface(typeface);
            return;
        }
        view.setTypeface(Typeface.DEFAULT);
    }

    private void initStylesAdapter() {
        loadFontDefault();
        // Clears the selection made in loadFontDefault, so only position 0 ends up selected.
        for (int index = 0; index < mFontNames.size(); index++) {
            if (index == 0) {
                mTextStylesList.get(index).setSelected(true);
            } else {
                mTextStylesList.get(index).setSelected(false);
            }
        }
    }

    /**
     * Each font adds to all four lists only when getTextFont returns non-null, which keeps their
     * sizes equal. Names start empty until onLanguageChanged fills them.
     */
    private void loadFontDefault() {
        Typeface tf = TextEditorUtils.getTextFont(mContext, TextConstant.TextType.TYPEFACE_ROBOTO_BOLD);
        if (tf != null) {
            mTypefaces.add(tf);
            mFontNames.add("");
            mExtrusionValue.add(Float.valueOf(17.5f));
            mTextStylesList.add(new TextStyles());
        }
        tf = TextEditorUtils.getTextFont(mContext, TextConstant.TextType.TYPEFACE_ROBOTO_BLACK);
        if (tf != null) {
            mTypefaces.add(tf);
            mFontNames.add("");
            mExtrusionValue.add(Float.valueOf(8.0f));
            mTextStylesList.add(new TextStyles());
        }
        tf = TextEditorUtils.getTextFont(mContext, TextConstant.TextType.TYPEFACE_SANCHEZ);
        if (tf != null) {
            mTypefaces.add(tf);
            mFontNames.add("");
            mExtrusionValue.add(Float.valueOf(18.666666f));
            mTextStylesList.add(new TextStyles());
        }
        tf = TextEditorUtils.getTextFont(mContext, TextConstant.TextType.TYPEFACE_AKHAND_SOFT_EXTRA_BOLD);
        if (tf != null) {
            mTypefaces.add(tf);
            mFontNames.add("");
            mExtrusionValue.add(Float.valueOf(22.4f));
            mTextStylesList.add(new TextStyles());
        }
        tf = TextEditorUtils.getTextFont(mContext, TextConstant.TextType.TYPEFACE_SANSITA_BOLD_ITALIC);
        if (tf != null) {
            mTypefaces.add(tf);
            mFontNames.add("");
            mExtrusionValue.add(Float.valueOf(20.0f));
            mTextStylesList.add(new TextStyles());
        }
        // Needs at least three entries in the styles list.
        mTextStylesList.get(2).setSelected(true);
        onLanguageChanged();
    }
}
