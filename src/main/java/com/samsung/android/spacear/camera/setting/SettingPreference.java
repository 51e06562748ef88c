/*
 * Extends a plain Preference so that, when its row is bound, it applies an optional title
 * description, summary description and summary text colour. The fields are set through setters and
 * read back in onBindViewHolder. Only the colour setter calls notifyChanged to rebind at once, so
 * the description setters take effect on the next bind.
 */
package com.samsung.android.spacear.camera.setting;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

public class SettingPreference extends Preference {
    private String mSummaryDescription;
    private String mTitleDescription;
    private ColorStateList mSummaryColor;

    public SettingPreference(Context context) {
        super(context);
    }

    public SettingPreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * A null or empty description leaves the view's content description unchanged. The colour is
     * applied only when one has been set and the summary view exists.
     */
    public void onBindViewHolder(PreferenceViewHolder preferenceViewHolder) {
        super.onBindViewHolder(preferenceViewHolder);
        TextView textView = (TextView) preferenceViewHolder.findViewById(android.R.id.title);
        TextView textView2 = (TextView) preferenceViewHolder.findViewById(android.R.id.summary);
        CharSequence charSequence = this.mTitleDescription;
        if (!TextUtils.isEmpty(charSequence)) {
            textView.setContentDescription(charSequence);
        }
        if (mSummaryColor != null && textView2 != null) {
            textView2.setTextColor(mSummaryColor);
        }
        CharSequence charSequence2 = this.mSummaryDescription;
        if (!TextUtils.isEmpty(charSequence2)) {
            textView2.setContentDescription(charSequence2);
        }
    }

    /**
     * Colours the summary text when the view is bound.
     */
    public void seslSetSummaryColor(ColorStateList color) {
        mSummaryColor = color;
        notifyChanged();
    }

    /**
     * Applied on the next bind, because no rebind is requested here.
     */
    void setSummaryDescription(String summaryDescription) {
        this.mSummaryDescription = summaryDescription;
    }

    void setTitleDescription(String titleDescription) {
        this.mTitleDescription = titleDescription;
    }
}
