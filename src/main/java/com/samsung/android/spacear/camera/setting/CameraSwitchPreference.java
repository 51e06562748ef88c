/*
 * Shows a preference row with a switch and an optional tag button, keeping the checked state in
 * mIsChecked so it outlives view recycling. On bind the switch is tagged with the preference key
 * and restored without notifying listeners. It is then wired so that tapping the switch or the
 * whole row goes through setChecked, and each real state change reaches callChangeListener.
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

public class CameraSwitchPreference extends Preference {

    private static final String TAG = "CameraSwitchPreference";

    private SwitchCompat mSwitch = null;
    private boolean mIsChecked = false;
    private String mTagString;

    public CameraSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.camera_switch_layout);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        mSwitch = (SwitchCompat) holder.itemView.findViewById(R.id.switchwidget);
        // The key tag lets setChecked detect a switch view that is now bound to another
        // preference.
        mSwitch.setTag(getKey());

        // The listener is removed while the saved state is applied, so restoring it does not
        // report a change.
        mSwitch.setOnCheckedChangeListener(null);
        setChecked(mIsChecked);
        mSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            callChangeListener(isChecked);
        });

        // A switch tap has already toggled it; this only copies the new state into mIsChecked.
        mSwitch.setOnClickListener(v -> {
            setChecked(mSwitch.isChecked());
        });

        // A row tap flips the switch through setChecked, which fires the checked listener above.
        holder.itemView.setOnClickListener(v -> {
            setChecked(!mSwitch.isChecked());
        });

        // The tag button shows only for a non-empty mTagString set before this bind.
        if(!TextUtils.isEmpty(mTagString)) {
            holder.itemView.findViewById(R.id.tag_widget).setVisibility(View.VISIBLE);
            ((Button)holder.itemView.findViewById(R.id.tag_widget)).setText(mTagString);
        } else {
            holder.itemView.findViewById(R.id.tag_widget).setVisibility(View.GONE);
        }
    }

    /**
     * False before the first bind, whatever mIsChecked holds.
     */
    protected boolean isChecked() {
        return mSwitch != null && mSwitch.isChecked();
    }

    void setChecked(boolean checked) {
        if(mSwitch != null) {
            // On a mismatch the state is stored but the reused switch is left alone.
            if(!mSwitch.getTag().equals(getKey())) {
                Log.d(TAG, "setChecked: [" + getKey() + "] and switch [" + mSwitch.getTag() + "] are wrong matched");
                mIsChecked = checked;
                return;
            }
            mSwitch.setChecked(checked);
            // Reads the switch state back so mIsChecked matches what the view shows.
            checked = mSwitch.isChecked();
        }
        mIsChecked = checked;
    }

    void setTagWidget(String tag) {
        mTagString = tag;
    }
}
