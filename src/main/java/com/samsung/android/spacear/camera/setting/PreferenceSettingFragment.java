/*
 * Runs the camera settings screen. It inflates the settings XML, removes a fixed set of
 * preferences, then walks the remaining tree to attach the shared change listener and load each
 * widget from the CameraSettingsImpl owned by the hosting CameraSettingActivity. A user change
 * goes from onSettingChangeListener to a handlePreferenceChanged overload chosen by widget type,
 * which writes an int to mCameraSettings through setSettingValue. mIsInitialized decides whether
 * onCreatePreferences builds the tree or only refreshes it, and refreshes do nothing until the
 * build has finished. Dialogs are found by a fragment tag made from their DialogId ordinal, so the
 * show and dismiss paths agree on it.
 */
package com.samsung.android.spacear.camera.setting;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import com.samsung.android.camera.feature.Feature;
import com.samsung.android.spacear.R;
import com.samsung.android.spacear.camera.CameraDialog;
import com.samsung.android.spacear.camera.interfaces.CameraContext;
import com.samsung.android.spacear.camera.interfaces.CameraSettings;
import com.samsung.android.spacear.common.SharedPreferencesHelper;
import com.samsung.android.spacear.common.util.Util;

public class PreferenceSettingFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
    private static final String TAG = "PrefSettingFragment";
    /**
     * Read again from getActivity() in onCreatePreferences and onResume, and null before that. The
     * listeners and handlers use it without a null check, so they depend on one of those calls
     * having set it.
     */
    private CameraSettingActivity mActivity;
    /**
     * Store that every read and write of a setting goes through. It is fetched again together with
     * mActivity, and the activity is finished if it is null.
     */
    private CameraSettingsImpl mCameraSettings;
    /**
     * Set true only as the last step of initialize. Until then refreshPreference does nothing, and
     * onCreatePreferences builds the tree instead of refreshing it.
     */
    private boolean mIsInitialized = false;
    /**
     * Attached to every non-category preference by initPreferences. Returning false rejects the
     * change, so the widget keeps its old value; returning true lets the preference accept
     * newValue.
     */
    private final Preference.OnPreferenceChangeListener onSettingChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Changes that arrive while the activity is closing are refused and nothing is stored.
            if (mActivity.isFinishing()) {
                Log.w(TAG, "Return, camera is finishing");
                return false;
            }
            // A preference whose key maps to no setting key is refused here, before any typed
            // handler runs.
            CameraSettings.Key keyByPreferenceKey = mActivity.getKeyByPreferenceKey(preference.getKey());
            if (keyByPreferenceKey == null) {
                Log.v(TAG, "onPreferenceChange : settingKey is null");
                return false;
            }
            Log.v(TAG, "onPreferenceChange - key : " + keyByPreferenceKey.name().toLowerCase() + ", value : " + newValue);
            // The type checks run in this order and the first match handles the change. A
            // preference of none of these types falls through to return true and is accepted
            // without a setting being written.
            if (preference instanceof SwitchListPreference) {
                return handlePreferenceChanged((SwitchListPreference) preference, newValue);
            }
            if (preference instanceof CameraSwitchPreference) {
                return handlePreferenceChanged((CameraSwitchPreference) preference, newValue);
            }
            if (preference instanceof SpinnerPreference) {
                return handlePreferenceChanged((SpinnerPreference) preference, newValue);
            }
            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                // Stores the index of the chosen entry, not its value string. With entry values
                // {"a","b","c"} and newValue "b", 1 is stored and the summary becomes entries[1]. A
                // value not in the list gives -1, which is stored as is and clears the summary.
                int findIndexOfValue = listPreference.findIndexOfValue(newValue.toString());
                mCameraSettings.setSettingValue(keyByPreferenceKey, findIndexOfValue);
                listPreference.setSummary(findIndexOfValue >= 0 ? listPreference.getEntries()[findIndexOfValue] : null);
            } else if (preference instanceof CameraSeekPreference) {
                return handlePreferenceChanged((CameraSeekPreference) preference, newValue);
            }
            // Reached after the ListPreference branch and for unmatched types; both accept the
            // change.
            return true;
        }
    };

    public PreferenceSettingFragment() {
        Log.v(TAG, "PreferenceSettingFragment");
    }

    /**
     * Attaches an empty arguments bundle, so the fragment carries no creation parameters.
     */
    public static PreferenceSettingFragment newInstance() {
        PreferenceSettingFragment preferenceSettingFragment = new PreferenceSettingFragment();
        preferenceSettingFragment.setArguments(new Bundle());
        return preferenceSettingFragment;
    }

    /**
     * On the first call with a valid store it inflates and wires the whole tree. If it runs again
     * after that, it only reloads values into the existing widgets. A null activity leaves
     * mActivity null and builds nothing, and a null store finishes the activity without building
     * anything.
     */
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        CameraSettingActivity cameraSettingActivity = (CameraSettingActivity) getActivity();
        this.mActivity = cameraSettingActivity;
        if (cameraSettingActivity == null) {
            Log.w(TAG, "onCreatePreferences : activity is null");
            return;
        }
        CameraSettingsImpl cameraSettings = cameraSettingActivity.getCameraSettings();
        this.mCameraSettings = cameraSettings;
        if (cameraSettings == null) {
            Log.w(TAG, "Finish. CameraSettings is null.");
            this.mActivity.finish();
        } else if (!this.mIsInitialized) {
            initialize(rootKey);
        } else {
            refreshMenu();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (mActivity.isFinishing()) {
            Log.w(TAG, "Return, camera is finishing");
            return false;
        } else if (mActivity.getKeyByPreferenceKey(preference.getKey()) == null) {
            Log.v(TAG, "onPreferenceChange : settingKey is null");
            return false;
        } else {
            Log.d(TAG, "seekbar");
            if (preference instanceof CameraSeekPreference) {
                return handlePreferenceChanged((CameraSeekPreference) preference, newValue);
            }
            return true;
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        CameraSettings.Key keyByPreferenceKey = this.mActivity.getKeyByPreferenceKey(key);
        Log.v(TAG, "onPreferenceClick - prefKey : " + key + ", settingKey : " + (keyByPreferenceKey != null ? keyByPreferenceKey.name() : "null"));
        if (keyByPreferenceKey != null) {
            return showSecondDepthFragment(keyByPreferenceKey);
        }
        if (key != null) {
            key.hashCode();
            if (!key.equals("gif_privacy_policy")) {
                if (key.equals("about_camera")) {
                    this.mActivity.startAboutCameraActivity();
                }
            } else {
                this.mActivity.showGifPrivacyPolicyFragment();
            }
        }
        return false;
    }

    /**
     * Fetches the activity and store again and reloads every widget, so the screen shows values
     * that were stored while it was not in front. If the store is gone, the activity is finished
     * instead.
     */
    @Override
    public void onResume() {
        super.onResume();
        CameraSettingActivity cameraSettingActivity = (CameraSettingActivity) getActivity();
        this.mActivity = cameraSettingActivity;
        if (cameraSettingActivity == null) {
            Log.w(TAG, "onResume : activity is null");
            return;
        }
        CameraSettingsImpl cameraSettings = cameraSettingActivity.getCameraSettings();
        this.mCameraSettings = cameraSettings;
        if (cameraSettings == null) {
            Log.w(TAG, "Finish. CameraSettings is null.");
            this.mActivity.finish();
            return;
        }
        refreshMenu();
    }

    /**
     * Closes the four location dialogs this screen can open, so none stays on screen once the
     * screen has stopped. Dismissal allows state loss, because the fragment state may already be
     * saved.
     */
    public void onStop() {
        dismissCameraDialog(CameraContext.DialogId.GPS_EULA_FROM_SETTING);
        dismissCameraDialog(CameraContext.DialogId.GPS_EULA_CHINA_FROM_SETTING);
        dismissCameraDialog(CameraContext.DialogId.LOCATION_TAG_GUIDE_FROM_SETTING);
        dismissCameraDialog(CameraContext.DialogId.LOCATION_TAG_GUIDE_CHINA_FROM_SETTING);
        super.onStop();
    }

    /**
     * Acts only when the switch differs from enabled, so a repeated call neither rewrites the
     * setting nor toggles the widget.
     */
    public void setLocationTag(boolean enabled) {
        // If the location tag preference is not in the tree, findPreference returns null and
        // nothing happens. setChecked does not go through the change listener, so the new value is
        // written to the store here directly.
        CameraSwitchPreference cameraSwitchPreference = (CameraSwitchPreference) findPreference(CameraSettings.Key.LOCATION_TAG.getPreferenceKey());
        if (cameraSwitchPreference != null && enabled != cameraSwitchPreference.isChecked()) {
            cameraSwitchPreference.setChecked(enabled);
            this.mCameraSettings.setLocationTag(Util.toInt(enabled));
        }
    }

    /**
     * Any dialog already showing under the same ordinal tag is dismissed first, so at most one
     * copy of each dialog is shown. If show throws IllegalStateException, for example after state
     * has been saved, the error is logged and no dialog appears.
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
     * Uses the badge layout when the stored flag is on. A layout resource of 0 removes the widget.
     * Nothing happens if "about_camera" is not in the tree.
     */
    public void updateAboutCameraBadge() {
        Preference findPreference = findPreference("about_camera");
        if (findPreference != null) {
            if (isAboutCameraBadgeEnabled()) {
                findPreference.setWidgetLayoutResource(R.layout.about_page_badge);
            } else {
                findPreference.setWidgetLayoutResource(0);
            }
        }
    }

    protected void refreshMenu() {
        refreshPreferences(getPreferenceScreen());
    }

    private void addPreference(Preference preference) {
        getPreferenceScreen().addPreference(preference);
    }

    /**
     * Returns true only after it has shown a location guide dialog because the network location
     * provider is off. The dialog id depends on Feature.COUNTRY_CHINA. When the provider is on, no
     * dialog is shown and false is returned.
     */
    private boolean checkLocationTagDialog() {
        if (this.mActivity.isNetworkProviderEnabled()) {
            return false;
        }
        if (Feature.COUNTRY_CHINA) {
            showCameraDialog(CameraContext.DialogId.LOCATION_TAG_GUIDE_CHINA_FROM_SETTING);
        } else {
            showCameraDialog(CameraContext.DialogId.LOCATION_TAG_GUIDE_FROM_SETTING);
        }
        return true;
    }

    private void dismissCameraDialog(CameraContext.DialogId dialogId) {
        DialogFragment dialogFragment = (DialogFragment) getFragmentManager().findFragmentByTag(Integer.toString(dialogId.ordinal()));
        if (dialogFragment != null) {
            dialogFragment.dismissAllowingStateLoss();
        }
    }

    private Preference findPreference(CameraSettings.Key key) {
        return findPreference(key.getPreferenceKey());
    }

    /**
     * The new value arrives as text and is parsed to an int, so "2" stores 2. Text that is not an
     * integer throws NumberFormatException, which is not caught here.
     */
    private boolean handlePreferenceChanged(SpinnerPreference spinnerPreference, Object newValue) {
        CameraSettings.Key keyByPreferenceKey = this.mActivity.getKeyByPreferenceKey(spinnerPreference.getKey());
        if (keyByPreferenceKey == null) {
            Log.w(TAG, "handlePreferenceChanged : settingKey is null");
            return false;
        }
        this.mCameraSettings.setSettingValue(keyByPreferenceKey, Integer.parseInt(newValue.toString()));
        return true;
    }

    /**
     * The switch state is stored as an int through Util.toInt.
     */
    private boolean handlePreferenceChanged(SwitchListPreference switchListPreference, Object newValue) {
        CameraSettings.Key keyByPreferenceKey = this.mActivity.getKeyByPreferenceKey(switchListPreference.getKey());
        if (keyByPreferenceKey == null) {
            Log.v(TAG, "handlePreferenceChanged : settingKey is null");
            return false;
        }
        // newValue must be a Boolean: it is cast without a check.
        this.mCameraSettings.setSettingValue(keyByPreferenceKey, Util.toInt((Boolean) newValue));
        return true;
    }

    /**
     * Stores the switch state for its key. Some keys also update the summary, and for LOCATION_TAG
     * the change can be refused.
     */
    private boolean handlePreferenceChanged(CameraSwitchPreference cameraSwitchPreference, Object newValue) {
        CameraSettings.Key keyByPreferenceKey = this.mActivity.getKeyByPreferenceKey(cameraSwitchPreference.getKey());
        if (keyByPreferenceKey == null) {
            Log.v(TAG, "handlePreferenceChanged : settingKey is null");
            return false;
        }
        Boolean checked = (Boolean) newValue;
        switch (keyByPreferenceKey) {
            case LOCATION_TAG:
                // Turning location tagging on while the network provider is off shows a guide
                // dialog, forces the switch off, and returns false, so nothing is stored. Turning
                // it off is always stored.
                if (checked.booleanValue() && checkLocationTagDialog()) {
                    cameraSwitchPreference.setChecked(false);
                    return false;
                }
                this.mCameraSettings.setSettingValue(keyByPreferenceKey, Util.toInt(checked));
                break;
            case CLOUD_ANCHOR_SERVICE:
                // The summary switches between two string resources to match the new state before
                // the state is stored.
                cameraSwitchPreference.setSummary(checked.booleanValue() ? R.string.cloud_anchor_service_azure : R.string.cloud_anchor_service_google);
                this.mCameraSettings.setSettingValue(keyByPreferenceKey, Util.toInt(checked));
                break;
            case SMAPPER_SUPPORT:
                // The same pattern is used for the next three keys: the switch and the summary are
                // set explicitly, then 1 or 0 is stored.
                if (checked.booleanValue()) {
                    cameraSwitchPreference.setChecked(true);
                    cameraSwitchPreference.setSummary(R.string.smapper_setting_summary_enabled);
                    this.mCameraSettings.setSettingValue(keyByPreferenceKey, 1);
                    break;
                } else {
                    cameraSwitchPreference.setChecked(false);
                    cameraSwitchPreference.setSummary(R.string.smapper_setting_summary_disabled);
                    this.mCameraSettings.setSettingValue(keyByPreferenceKey, 0);
                    break;
                }
            case SPATIAL_MAP_WIREFRAME:
                if (checked.booleanValue()) {
                    cameraSwitchPreference.setChecked(true);
                    cameraSwitchPreference.setSummary(R.string.wireframe_setting_summary_enabled);
                    this.mCameraSettings.setSettingValue(keyByPreferenceKey, 1);
                    break;
                } else {
                    cameraSwitchPreference.setChecked(false);
                    cameraSwitchPreference.setSummary(R.string.wireframe_setting_summary_disabled);
                    this.mCameraSettings.setSettingValue(keyByPreferenceKey, 0);
                    break;
                }
            case OCCLUSION_SETTING:
                if (checked.booleanValue()) {
                    cameraSwitchPreference.setChecked(true);
                    cameraSwitchPreference.setSummary(R.string.occlusion_setting_summary_enabled);
                    this.mCameraSettings.setSettingValue(keyByPreferenceKey, 1);
                    break;
                } else {
                    cameraSwitchPreference.setChecked(false);
                    cameraSwitchPreference.setSummary(R.string.occlusion_setting_summary_disabled);
                    this.mCameraSettings.setSettingValue(keyByPreferenceKey, 0);
                    break;
                }
            default:
                // Any other switch key stores only its state as 1 or 0, with no summary change.
                this.mCameraSettings.setSettingValue(keyByPreferenceKey, Util.toInt(checked));
                break;
        }
        return true;
    }

    private boolean handlePreferenceChanged(CameraSeekPreference cameraSeekPreference, Object newValue) {
        CameraSettings.Key keyByPreferenceKey = this.mActivity.getKeyByPreferenceKey(cameraSeekPreference.getKey());
        if (keyByPreferenceKey == null) {
            Log.v(TAG, "handlePreferenceChanged : settingKey is null");
            return false;
        }
        // newValue must be a non-null Integer. It is unboxed when passed on.
        this.mCameraSettings.setSettingValue(keyByPreferenceKey, (Integer) newValue);
        return true;
    }

    /**
     * Walks the tree depth first and recurses into categories. Each leaf gets
     * onSettingChangeListener, and a few keys get fixed titles and summaries read from the store.
     * Leaves with a setting key are then loaded by updatePreferenceAttr, and leaves without one
     * get click handling. During the first build mIsInitialized is still false, so
     * refreshPreference does nothing here and updatePreferenceAttr does the loading.
     */
    private void initPreferences(PreferenceGroup preferenceGroup) {
        for (int i = 0; i < preferenceGroup.getPreferenceCount(); i++) {
            Preference preference = preferenceGroup.getPreference(i);
            CameraSettings.Key keyByPreferenceKey = this.mActivity.getKeyByPreferenceKey(preference.getKey());
            // Categories only group other preferences, so they get no listener and no value.
            if (preference instanceof PreferenceCategory) {
                initPreferences((PreferenceGroup) preference);
            } else {
                preference.setOnPreferenceChangeListener(this.onSettingChangeListener);
                refreshPreference(preference);
                if ("cloud_anchor_service".equals(preference.getKey())) {
                    preference.setTitle(R.string.cloud_anchor_service_title);
                    // The summary compares the stored cloud anchor value with
                    // CameraSettings.CLOUD_ANCHOR_GOOGLE. Any other value picks the second
                    // resource.
                    preference.setSummary(this.mCameraSettings.getCloudAnchorService() == CameraSettings.CLOUD_ANCHOR_GOOGLE ? R.string.cloud_anchor_service_google : R.string.cloud_anchor_service_azure);
                } else if ("cloud_hosting_setting".equals(preference.getKey())) {
                    preference.setTitle(R.string.key_azure_setting_title);
                } else if ("smapper_support".equals(preference.getKey())) {
                    preference.setTitle(R.string.smapper_setting_title);
                    if (this.mCameraSettings.getSmapperSetting() == CameraSettings.SMAPPER_SUPPORT_ON) {
                        preference.setSummary(R.string.smapper_setting_summary_enabled);
                    } else {
                        preference.setSummary(R.string.smapper_setting_summary_disabled);
                    }
                } else if ("spatial_map_wireframe".equals(preference.getKey())) {
                    preference.setTitle(R.string.spatial_map_wireframe_setting_title);
                    if (this.mCameraSettings.getSpatialMapWireframeSetting() == CameraSettings.WIREFRAME_ENABLED) {
                        preference.setSummary(R.string.wireframe_setting_summary_enabled);
                    } else {
                        preference.setSummary(R.string.wireframe_setting_summary_disabled);
                    }
                } else if ("occlusion_setting".equals(preference.getKey())) {
                    preference.setTitle(R.string.occlusion_setting_title);
                    if (this.mCameraSettings.getOcclusionSetting() == CameraSettings.OCCLUSION_ENABLED) {
                        preference.setSummary(R.string.occlusion_setting_summary_enabled);
                    } else {
                        preference.setSummary(R.string.occlusion_setting_summary_disabled);
                    }
                }
                // Preferences that map to a setting key are loaded from the store. The rest must
                // have a non-null key, because key.equals would throw on null.
                if (keyByPreferenceKey != null) {
                    updatePreferenceAttr(preference);
                } else {
                    String key = preference.getKey();
                    key.hashCode();
                    if (!key.equals("gif_privacy_policy")) {
                        if (key.equals("about_camera")) {
                            preference.setTitle(getString(R.string.setting_about, getString(R.string.app_name)));
                            // This fragment handles the click, which opens the about page through
                            // onPreferenceClick.
                            preference.setOnPreferenceClickListener(this);
                            updateAboutCameraBadge();
                        }
                    } else {
                        preference.setOnPreferenceClickListener(this);
                    }
                }
            }
        }
    }

    /**
     * The order matters here. The tree is inflated first, then unsupported entries are removed, so
     * listeners and values are applied only to what remains. The flag is set last, so
     * refreshPreference stays inactive while initPreferences runs.
     */
    private synchronized void initialize(String rootKey) {
        setPreferencesFromResource(R.xml.setting, rootKey);
        updateFeaturedPreference();
        updateSupportedPreference();
        initPreferences(getPreferenceScreen());
        this.mIsInitialized = true;
    }

    private boolean isAboutCameraBadgeEnabled() {
        // Reads the stored badge flag, which counts as off when it has never been saved.
        return SharedPreferencesHelper.loadPreferences(this.mActivity.getApplicationContext(), "pref_update_badge_enabled", false);
    }

    /**
     * Refreshes the summary first, then the checked state or value, and only once the first build
     * has finished.
     */
    private void refreshPreference(Preference preference) {
        if (this.mIsInitialized) {
            refreshSummary(preference);
            setChecked(preference);
        }
    }

    /**
     * Walks the tree depth first in the same way as initPreferences, refreshing only the leaves.
     */
    private void refreshPreferences(PreferenceGroup preferenceGroup) {
        for (int i = 0; i < preferenceGroup.getPreferenceCount(); i++) {
            Preference preference = preferenceGroup.getPreference(i);
            if (preference instanceof PreferenceCategory) {
                refreshPreferences((PreferenceGroup) preference);
            } else {
                refreshPreference(preference);
            }
        }
    }

    /**
     * The summary is taken from the entry that is currently selected. When no entry is selected,
     * the old summary is kept.
     */
    private void refreshSummary(SpinnerPreference spinnerPreference) {
        if (this.mActivity.getKeyByPreferenceKey(spinnerPreference.getKey()) == null) {
            Log.w(TAG, "refreshSummary : settingKey is null");
        } else if (spinnerPreference.getEntry() != null) {
            spinnerPreference.setSummary(spinnerPreference.getEntry());
        }
    }

    /**
     * Only spinner summaries are refreshed. Other types keep the summaries set in initPreferences
     * or by the change handlers.
     */
    private void refreshSummary(Preference preference) {
        if (preference instanceof SpinnerPreference) {
            refreshSummary((SpinnerPreference) preference);
        }
    }

    /**
     * Does nothing when no preference has this key.
     */
    private void removePreference(CharSequence charSequence) {
        Preference findPreference = findPreference(charSequence);
        if (findPreference != null) {
            Log.v(TAG, "removePreference: preference=" + findPreference.getKey());
            removePreference(findPreference);
        }
    }

    private void removePreference(Preference preference) {
        getPreferenceScreen().removePreference(preference);
    }

    private void setChecked(Preference preference) {
        CameraSettings.Key keyByPreferenceKey = this.mActivity.getKeyByPreferenceKey(preference.getKey());
        if (keyByPreferenceKey != null) {
            setChecked(keyByPreferenceKey);
        }
    }

    /**
     * Loads the stored int into the widget: switches treat it as a boolean through Util.toBoolean,
     * and spinners get the raw value. Other preference types are left untouched.
     */
    private void setChecked(CameraSettings.Key key) {
        Preference findPreference = findPreference(key);
        if (findPreference != null) {
            if (findPreference instanceof CameraSwitchPreference) {
                Log.v(TAG, "setChecked : " + key.name().toLowerCase() + " settingValue=" + this.mCameraSettings.getSettingValue(key));
                ((CameraSwitchPreference) findPreference).setChecked(Util.toBoolean(this.mCameraSettings.getSettingValue(key)));
            } else if (findPreference instanceof SwitchListPreference) {
                Log.v(TAG, "setChecked : " + key.name().toLowerCase() + " settingValue=" + this.mCameraSettings.getSettingValue(key));
                ((SwitchListPreference) findPreference).setChecked(Util.toBoolean(this.mCameraSettings.getSettingValue(key)));
            } else if (findPreference instanceof SpinnerPreference) {
                Log.v(TAG, "setChecked : " + key.name().toLowerCase() + " settingValue=" + this.mCameraSettings.getSettingValue(key));
                ((SpinnerPreference) findPreference).setValue(this.mCameraSettings.getSettingValue(key));
            }
        }
    }

    private void updateFeaturedPreference() {
    }

    /**
     * The first matching type wins. A plain ListPreference only has its summary set from its
     * current entry, and its value is not read from the store.
     */
    private void updatePreferenceAttr(Preference preference) {
        if (preference instanceof CameraSwitchPreference) {
            updatePreferenceAttr((CameraSwitchPreference) preference);
        } else if (preference instanceof SettingPreference) {
            updatePreferenceAttr((SettingPreference) preference);
        } else if (preference instanceof SwitchListPreference) {
            updatePreferenceAttr((SwitchListPreference) preference);
        } else if (preference instanceof SpinnerPreference) {
            updatePreferenceAttr((SpinnerPreference) preference);
        } else if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            listPreference.setSummary(listPreference.getEntry());
        } else if (preference instanceof CameraSeekPreference) {
            updatePreferenceAttr((CameraSeekPreference) preference);
        }
    }

    private void updatePreferenceAttr(SwitchListPreference switchListPreference) {
        CameraSettings.Key keyByPreferenceKey = this.mActivity.getKeyByPreferenceKey(switchListPreference.getKey());
        if (keyByPreferenceKey == null) {
            Log.v(TAG, "updatePreferenceAttr : settingKey is null");
            return;
        }
        // The default value comes from the store, and the checked state is then set from the
        // stored value.
        switchListPreference.setDefaultValue(this.mCameraSettings.getDefaultValue(keyByPreferenceKey));
        switchListPreference.setChecked(Util.toBoolean(this.mCameraSettings.getSettingValue(keyByPreferenceKey)));
    }

    private void updatePreferenceAttr(SettingPreference settingPreference) {
        if (this.mActivity.getKeyByPreferenceKey(settingPreference.getKey()) == null) {
            Log.v(TAG, "updatePreferenceAttr : settingKey is null");
            return;
        }
        // Only the summary colour is set here. The stored value is not read.
        settingPreference.seslSetSummaryColor(this.mActivity.getColorStateList(R.color.colorprimarydark));
    }

    private void updatePreferenceAttr(SpinnerPreference spinnerPreference) {
        CameraSettings.Key keyByPreferenceKey = this.mActivity.getKeyByPreferenceKey(spinnerPreference.getKey());
        if (keyByPreferenceKey == null) {
            Log.v(TAG, "updatePreferenceAttr : settingKey is null");
            return;
        }
        // The value is set before the summary is read from getEntry, so the summary matches the
        // stored value.
        int settingValue = this.mCameraSettings.getSettingValue(keyByPreferenceKey);
        spinnerPreference.seslSetSummaryColor(this.mActivity.getColorStateList(R.color.colorprimarydark));
        spinnerPreference.setValue(settingValue);
        spinnerPreference.setSummary(spinnerPreference.getEntry());
    }

    private void updatePreferenceAttr(CameraSwitchPreference cameraSwitchPreference) {
        CameraSettings.Key keyByPreferenceKey = this.mActivity.getKeyByPreferenceKey(cameraSwitchPreference.getKey());
        if (keyByPreferenceKey == null) {
            Log.v(TAG, "updatePreferenceAttr : settingKey is null");
            return;
        }
        // The default value comes from the store, and the checked state is then set from the
        // stored value.
        cameraSwitchPreference.setDefaultValue(this.mCameraSettings.getDefaultValue(keyByPreferenceKey));
        int settingValue = this.mCameraSettings.getSettingValue(keyByPreferenceKey);
        keyByPreferenceKey.ordinal();
        cameraSwitchPreference.setChecked(Util.toBoolean(settingValue));
    }

    private void updatePreferenceAttr(CameraSeekPreference cameraSeekPreference) {
        CameraSettings.Key keyByPreferenceKey = this.mActivity.getKeyByPreferenceKey(cameraSeekPreference.getKey());
        if (keyByPreferenceKey == null) {
            Log.v(TAG, "updatePreferenceAttr : settingKey is null");
            return;
        }
        // Sets the default value and the current progress from the store.
        cameraSeekPreference.setDefaultValue(this.mCameraSettings.getDefaultValue(keyByPreferenceKey));
        cameraSeekPreference.setProgressValue(this.mCameraSettings.getSettingValue(keyByPreferenceKey));
    }

    private void updateSupportedPreference() {
        // Runs before initPreferences, so removed entries get no listener and no value, and their
        // special cases there are not reached.
        removePreference((CharSequence) CameraSettings.Key.SPATIAL_MAP_WIREFRAME.getPreferenceKey());
        removePreference((CharSequence) CameraSettings.Key.SMAPPER_SUPPORT.getPreferenceKey());
        removePreference((CharSequence) CameraSettings.Key.CLOUD_ANCHOR_SERVICE.getPreferenceKey());
        removePreference((CharSequence) CameraSettings.Key.OCCLUSION_SETTING.getPreferenceKey());
        removePreference((CharSequence) CameraSettings.Key.CLOUD_HOSTING_SETTING.getPreferenceKey());
    }

    private boolean showSecondDepthFragment(CameraSettings.Key key) {
        return false;
    }
}
