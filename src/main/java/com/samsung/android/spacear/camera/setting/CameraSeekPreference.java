/*
 * Shows a seek bar setting whose raw progress is snapped to multiples of 5 and displayed divided
 * by 50 as a decimal. The last snapped value is kept in progressValue, so each rebind of the row
 * restores both the bar and its label. Each user move is reported through the preference change
 * listener.
 */
package com.samsung.android.spacear.camera.setting;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.PreferenceViewHolder;
import androidx.preference.SeekBarPreference;

import com.samsung.android.spacear.R;

public class CameraSeekPreference extends SeekBarPreference {

    private SeekBar mSeekBar;
    private TextView mProgressText;
    /**
     * Last snapped progress; starts at 0 and outlives view rebinding, unlike mSeekBar.
     */
    private int progressValue;

    public CameraSeekPreference(Context context) {
        super(context);
        setLayoutResource(R.layout.camera_seek_bar_setting_layout);
    }

    public CameraSeekPreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setLayoutResource(R.layout.camera_seek_bar_setting_layout);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        mSeekBar = (SeekBar) holder.findViewById(R.id.seek_bar);
        mSeekBar.incrementProgressBy(5);
        mSeekBar.setOnSeekBarChangeListener(seekBarChangeListener);
        mProgressText = (TextView) holder.findViewById(R.id.seek_view);
        mSeekBar.setProgress(progressValue);
        // Label scale: a stored 25 shows as 0.5 (25 / 50).
        float value = (float) progressValue / 50;
        mProgressText.setText("Progress: " + value);
    }

    SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // snap progress to steps of 5
            int seekProgress = Math.round(progress / 5.0f) * 5;
            // A raw 12 gives round(2.4) * 5 = 10, shown as 0.2; a raw 13 gives round(2.6) * 5 =
            // 15, shown as 0.3.
            mProgressText.setText("Progress: " + (float) seekProgress / 50);
            // This moves the bar to the snapped value; snapping that value again yields the same
            // number, so any nested progress callback changes nothing further.
            setProgressValue(seekProgress);
            callChangeListener(seekProgress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    /**
     * Before the first bind mSeekBar is null, so only the stored value changes and
     * onBindViewHolder applies it later.
     */
    void setProgressValue(int progress) {
        if (mSeekBar != null) {
            mSeekBar.setProgress(progress);
        }
        this.progressValue = progress;
    }
}
