/*
 * Runs a settings screen with a single switch for the GIF privacy policy, hosted by
 * SubCameraSettingActivity, and keeps that switch and the activity's CameraSettingsImpl in step
 * both ways. onStart gets the settings object from the activity, registers this fragment for
 * changes to the GIF key, and loads the default and current values into the switch; onStop
 * unregisters it. When the user toggles the switch, onSettingChangeListener writes the value back,
 * unless the privacy policy setting reads OFF, in which case the switch is held unchecked and a
 * dialog is shown. Changes made elsewhere arrive through onCameraSettingChanged and re-read the
 * stored value into the switch.
 */
package com.samsung.android.spacear.camera.setting;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.samsung.android.spacear.R;
import com.samsung.android.spacear.camera.CameraDialog;
import com.samsung.android.spacear.camera.interfaces.CameraContext;
import com.samsung.android.spacear.camera.interfaces.CameraSettings;
import com.samsung.android.spacear.common.util.Util;

public class GifPrivacyPolicyFragment extends PreferenceFragmentCompat implements CameraSettings.CameraSettingChangedListener {
    private static final String TAG = "GifPrivacyPolicyFragment";

    /**
     * Compared against each preference's key in onStart and in the change listener, so it has to
     * match the key used in the gif_privacy_policy_settings XML or the switch is neither loaded
     * nor handled as this setting.
     */
    private String GIF_PRIVACY_POLICY_SETTINGS = "gif_privacy_policy_settings";

    private CameraSettingsImpl mCameraSettings;
    /**
     * One flag per CameraSettings.Key, indexed by the key's ordinal and read through getDim.
     */
    private final boolean[] mDimArray = new boolean[CameraSettings.Key.values().length];

    public GifPrivacyPolicyFragment() {
    }

    public static GifPrivacyPolicyFragment newInstance(Bundle args) {
        GifPrivacyPolicyFragment fragment = new GifPrivacyPolicyFragment();
        fragment.setArguments(args);

        return fragment;
    }

    public static GifPrivacyPolicyFragment newInstance() {
        return new GifPrivacyPolicyFragment();
    }

    @Override
    public void onCameraSettingChanged(CameraSettings.Key key, int val) {
        // Only the GIF key is acted on; any other key delivered here is ignored.
        if (key == CameraSettings.Key.GIF_PRIVACY_POLICY_SETTINGS) {
            setChecked(CameraSettings.Key.GIF_PRIVACY_POLICY_SETTINGS);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");

        Activity activity = getActivity();
        // The screen is not kept in multi-window mode: a toast picks the split-screen or general
        // multi-window message, then the hosting activity is finished.
        if (activity != null && activity.isInMultiWindowMode()) {
            if (Util.isMultiWindowSplitScreen()) {
                Toast.makeText(getContext(), getResources().getString(R.string.not_support_splitscreen), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getContext(),
                        getResources().getString(R.string.not_support_multiwindow, getResources().getString(R.string.app_name)),
                        Toast.LENGTH_LONG).show();
            }
            getActivity().finish();
        }
    }

    public void onCreatePreferences(Bundle bundle, String s) {
        Log.v(TAG, "onCreatePreferences");
        setPreferencesFromResource(R.xml.gif_privacy_policy_settings, s);
    }

    
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
    }

    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        // The cast assumes the host is SubCameraSettingActivity; any other host throws
        // ClassCastException here.
        SubCameraSettingActivity activity = (SubCameraSettingActivity) getActivity();
        if (activity == null) {
            Log.w(TAG, "Finish. SubCameraSettings is null.");
            return;
        }
        this.mCameraSettings = activity.getCameraSettings();
        if (this.mCameraSettings == null) {
            Log.w(TAG, "Finish. CameraSettings is null.");
            getActivity().finish();
        }
    }

    
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
        SubCameraSettingActivity activity = (SubCameraSettingActivity) getActivity();
        if (activity == null) {
            Log.w(TAG, "SubCameraSettings is null.");
            return;
        }
        this.mCameraSettings = activity.getCameraSettings();
        if (this.mCameraSettings == null) {
            Log.e(TAG, "Activity finish - CameraSettings is null.");
            getActivity().finish();
            return;
        }
        // Paired with the unregister call in onStop, so change callbacks arrive only while the
        // fragment is started.
        this.mCameraSettings.registerCameraSettingChangedListener(CameraSettings.Key.GIF_PRIVACY_POLICY_SETTINGS, this);
        ((SubCameraSettingActivity) getActivity()).setSubCameraSettingTitle(getString(R.string.privacy_policy));

        for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
            Preference pref = getPreferenceScreen().getPreference(i);
            pref.setOnPreferenceChangeListener(onSettingChangeListener);
            String key = pref.getKey();
            // The cast runs for every preference before the key check, so each preference in the
            // resource must be a CameraSwitchPreference.
            CameraSwitchPreference  cameraSwitchPreference = (CameraSwitchPreference) pref;
            if (GIF_PRIVACY_POLICY_SETTINGS.equals(key)) {
                cameraSwitchPreference.setDefaultValue(mCameraSettings.getDefaultValue(CameraSettings.Key.GIF_PRIVACY_POLICY_SETTINGS));
                // The setting is stored as an int; Util.toBoolean turns it into the switch's
                // checked state.
                cameraSwitchPreference.setChecked(Util.toBoolean(mCameraSettings.getSettingValue(CameraSettings.Key.GIF_PRIVACY_POLICY_SETTINGS)));
            }
        }
    }

    
    public void onStop() {
        super.onStop();
        if (this.mCameraSettings != null) {
            this.mCameraSettings.unregisterCameraSettingChangedListener(CameraSettings.Key.GIF_PRIVACY_POLICY_SETTINGS, this);
        }
    }

    private final Preference.OnPreferenceChangeListener onSettingChangeListener = new Preference.OnPreferenceChangeListener() {
        public boolean onPreferenceChange(Preference preference, Object o) {
            String key = preference.getKey();
            Log.v(TAG, "onPreferenceChange : key=" + key.toLowerCase() + ", value=" + o);
            // A switch preference delivers its new state as a Boolean, which is later turned back
            // into the stored int.
            Boolean checkValue = (Boolean) o;
            if (preference instanceof CameraSwitchPreference) {
                CameraSwitchPreference cameraSwitchPreference = (CameraSwitchPreference) preference;
                // If the policy setting reads OFF, the new value is not stored: the switch is set
                // unchecked and the policy dialog is shown instead.
                if (GIF_PRIVACY_POLICY_SETTINGS.equals(key)
                    && (mCameraSettings.getGifPrivacyPolicySetting() == CameraSettings.GIF_PRIVACY_POLICY_SETTING_OFF)) {
                        cameraSwitchPreference.setChecked(false);
                        showCameraDialog(CameraContext.DialogId.GIF_PRIVACY_POLICY_SETTING_DLG);
                } else {
                    // Any other case stores the new state as an int through Util.toInt, which in
                    // turn notifies registered listeners such as onCameraSettingChanged.
                    mCameraSettings.setSettingValue(CameraSettings.Key.GIF_PRIVACY_POLICY_SETTINGS, Util.toInt(checkValue));
                }
            }
            return true;
        }
    };

    /**
     * The dialog's fragment tag is its id's ordinal as text; an existing dialog with that tag is
     * dismissed first so only one copy shows.
     */
    public void showCameraDialog(CameraContext.DialogId dialogId) {
        FragmentTransaction beginTransaction = getFragmentManager().beginTransaction();
        DialogFragment dialogFragment = (DialogFragment) getFragmentManager().findFragmentByTag(Integer.toString(dialogId.ordinal()));
        if (dialogFragment != null) {
            dialogFragment.dismissAllowingStateLoss();
        }
        DialogFragment newInstance = CameraDialog.newInstance(dialogId);
        try {
            newInstance.show(beginTransaction, Integer.toString(dialogId.ordinal()));
        } catch (IllegalStateException e) {
            Log.e(TAG, "showCameraDialog : " + e.toString());
        }
    }

    /**
     * Positions outside the array return false instead of throwing; for example -1 or
     * values().length both give false.
     */
    private boolean getDim(int position) {
        if (position <= -1 || position >= this.mDimArray.length) {
            return false;
        }
        return this.mDimArray[position];
    }

    /**
     * Reads the stored value for the key and applies it to the switch found by the key's
     * preference key; nothing happens if no such switch exists.
     */
    private void setChecked(CameraSettings.Key key) {
        Log.d(TAG, "setChecked, key: " + key);
        Preference preference = findPreference(key.getPreferenceKey());
        if (preference != null && (preference instanceof CameraSwitchPreference)) {
            Log.d(TAG, "setChecked : " + key.name().toLowerCase() + " " + this.mCameraSettings.getSettingValue(key));
            ((CameraSwitchPreference) preference).setChecked(Util.toBoolean(this.mCameraSettings.getSettingValue(key)));
        }
    }

    /**
     * Disables the preference when the dim flag at the key's ordinal is true, and enables it
     * otherwise.
     */
    private void setDim(CameraSettings.Key key) {
        Log.d(TAG, "setDim, key: " + key);
        Preference preference = findPreference(key.getPreferenceKey());
        if (preference != null) {
            boolean isDim = getDim(key.ordinal());
            Log.d(TAG, "setDim : " + key.name().toLowerCase() + ", isDim=" + isDim);
            preference.setEnabled(!isDim);
        }
    }
}
