/*
 * Shows a preference row with an embedded switch and an optional tag button, laid out from
 * camera_switch_divide_layout. The checked state, description and tag text are held in fields and
 * pushed into the views on each bind. Toggling the switch passes the new state to the change
 * listener, and setChecked updates the switch only while it is still bound to this preference's
 * key.
 */
package com.samsung.android.spacear.camera.setting;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.samsung.android.spacear.R;

public class SwitchListPreference extends Preference {
    private static final String TAG = "SwitchListPreference";
    private SwitchCompat mSwitch;
    // Checked state, kept until the switch is bound.
    private boolean mIsChecked;
    private String mSwitchDescription;
    private String mTagString;

    public SwitchListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setLayoutResource(R.layout.camera_switch_divide_layout);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Both listeners are cleared before the checked state is restored, so binding a recycled
        // switch does not report a toggle; the key tag lets setChecked detect a switch since
        // rebound to another preference.
        mSwitch = (SwitchCompat) holder.findViewById(R.id.switchwidget);
        mSwitch.setTag(getKey());
        mSwitch.setOnCheckedChangeListener(null);
        mSwitch.setOnClickListener(null);
        mSwitch.setChecked(mIsChecked);
        mSwitch.setOnCheckedChangeListener(
                (buttonView, isChecked) -> callChangeListener(isChecked));

        // A null or empty description leaves the switch's content description as it was.
        if (!TextUtils.isEmpty(mSwitchDescription)) {
            mSwitch.setContentDescription(mSwitchDescription);
        }

        // Empty tag text hides the button, which may be left visible by an earlier bind.
        if (!TextUtils.isEmpty(mTagString)) {
            holder.itemView.findViewById(R.id.tag_widget)
                .setVisibility(View.VISIBLE);
            ((Button) holder.itemView.findViewById(R.id.tag_widget)).setText(
                mTagString);
        } else {
            holder.itemView.findViewById(R.id.tag_widget).setVisibility(View.GONE);
        }
    }

    public void setSwitchDescription(String description) {
        // Takes effect at the next bind.
        this.mSwitchDescription = description;
    }

    protected void setChecked(boolean checked) {
        // Before the first bind only the field is set, and the value is applied when the view
        // binds.
        if (mSwitch != null) {
            // On a key mismatch the state is stored but the reused switch is left alone.
            if (!mSwitch.getTag().equals(getKey())) {
                Log.d(TAG, "setChecked: [" + getKey()
                        + "] and switch [" + mSwitch.getTag() + "] are wrong matched");
                mIsChecked = checked;
                return;
            }
            mSwitch.setChecked(checked);
        }
        mIsChecked = checked;
    }

    void setTagWidget(String tagString) {
        // Applied at the next bind; null or empty hides the tag button.
        this.mTagString = tagString;
    }
}
