/*
 * Presents a list preference whose choices open as a dropdown from a hidden, zero-width Spinner
 * that is inserted into the preference row on each bind. An ArrayAdapter holds the entry labels
 * and is refilled whenever the entries change. When the user picks an item, its position is mapped
 * back to the entry value at the same index and offered to the change listener; if accepted, the
 * value is stored, the summary is updated and dependents are notified.
 */
package com.samsung.android.spacear.camera.setting;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceViewHolder;

public class SpinnerPreference extends ListPreference {
    private static final String TAG = "SpinnerPreference";
    private ColorStateList mSummaryColor;
    private String mKey;
    private Context mContext;
    private ArrayAdapter<String> mAdapter;
    private Spinner mSpinner;
    private final AdapterView.OnItemSelectedListener mItemSelectedListener =
            new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    Log.v(TAG, "onItemSelected() called with"
                            + " - key : " + mKey + ", position : " + position);

                    if (position >= 0) {
                        // Positions come from the adapter, so this relies on getEntryValues()
                        // being at least as long as the entries shown.
                        String newValue = getEntryValues()[position].toString();
                        if (!newValue.equals(getValue())) {
                            findIndexOfValue(newValue);
                        }

                        // Binding calls setSelection with the stored value's index, which can fire
                        // this callback; the equality check makes that echo a no-op, e.g. stored
                        // "1" at index 1 gives newValue "1" and nothing changes.
                        if (getEntry() != null && !newValue.equals(getValue())) {
                            // A false return from the change listener leaves the stored value and
                            // summary untouched.
                            if (callChangeListener(newValue)) {
                                setValue(newValue);
                                // Runs after setValue, so getEntry() now returns the label of the
                                // newly chosen value.
                                setSummary(getEntry().toString());
                                notifyDependencyChange(true);
                            }
                        }
                    }
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // do nothing
                }
            };
    
    public SpinnerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The key is read after super so it comes from the XML attributes; the adapter is filled
        // from the entries here and again on each setEntries call.
        mContext = context;
        mAdapter = new ArrayAdapter<>(mContext, android.R.layout.simple_spinner_dropdown_item);
        mKey = getKey();
        updateEntries();
    }

    /**
     * Colours the summary text when the view is bound.
     */
    public void seslSetSummaryColor(ColorStateList color) {
        // notifyChanged triggers a rebind, where onBindViewHolder applies the colour to the
        // summary view; null keeps the default colour.
        mSummaryColor = color;
        notifyChanged();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        Log.d(TAG, "onBindViewHolder");
        TextView summary = (TextView) holder.findViewById(android.R.id.summary);
        if (mSummaryColor != null && summary != null) {
            summary.setTextColor(mSummaryColor);
        }

        // A fresh spinner is created per bind, and any spinner left at child 0 by an earlier bind
        // is removed first, so rebinds do not stack spinners in the row.
        mSpinner = new Spinner(mContext);
        mSpinner.setAdapter(mAdapter);
        mSpinner.setOnItemSelectedListener(mItemSelectedListener);
        mSpinner.setSelection(findSpinnerIndexOfValue(String.valueOf(getValue())));
        mSpinner.setSoundEffectsEnabled(false);
        ViewGroup view = (ViewGroup) holder.itemView;
        if (view.getChildAt(0) instanceof Spinner) {
            view.removeViewAt(0);
        }
        view.addView(mSpinner, 0);

        // don't show the spinner widget itself; only its dropdown is used.
        LinearLayout.LayoutParams spinnerLayoutParams =
            (LinearLayout.LayoutParams)mSpinner.getLayoutParams();
        // These params come from the row's addView, and the cast assumes the row is a
        // LinearLayout; zero width keeps the spinner from taking space.
        if (spinnerLayoutParams != null) {
            spinnerLayoutParams.width = 0;
            spinnerLayoutParams.gravity = Gravity.TOP;
            mSpinner.setLayoutParams(spinnerLayoutParams);
        }
        mSpinner.setVisibility(View.INVISIBLE);
    }

    @Override
    public void setEntries(CharSequence[] entries) {
        super.setEntries(entries);

        // Keeps the dropdown labels in step with the entries that the summary uses.
        updateEntries();
    }

    @Override
    protected void onClick() {
        Log.d(TAG, "onClick " + mKey);

        mSpinner.setSoundEffectsEnabled(false);
        // Opening the spinner's dropdown replaces ListPreference's dialog, because super.onClick
        // is not called; mSpinner exists only after a bind.
        mSpinner.performClick();
    }

    void setValue(int value) {
        Log.d(TAG, "setValue - value : " + value);

        // The number is looked up among the entry values and, if found, selected by index; the
        // string is then set either way, so a value missing from entryValues is still stored.
        int index = findSpinnerIndexOfValue(String.valueOf(value));
        if (index >= 0) {
            setValueIndex(index);
        }
        setValue(String.valueOf(value));
    }

    private int findSpinnerIndexOfValue(String value) {
        CharSequence[] entryValues = getEntryValues();
        if (value != null && entryValues != null) {
            // Scans from the last index down, so with duplicate values the highest index wins,
            // e.g. entryValues {"0","1","0"} and value "0" return 2; a null value or array gives
            // -1.
            for (int i = entryValues.length - 1; i >= 0; i--) {
                if (entryValues[i].equals(value)) {
                    return i;
                }
            }
        }
        return -1;
    }

    private void updateEntries() {
        // Clears first so repeated calls replace rather than append; null entries leave the
        // adapter empty.
        mAdapter.clear();
        CharSequence[] entries = getEntries();
        if (entries != null) {
            for (CharSequence entry : entries) {
                mAdapter.add(entry.toString());
            }
        }
    }
}
