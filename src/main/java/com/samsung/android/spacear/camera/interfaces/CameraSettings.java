/*
 * Defines the settings store: a Key enum naming each setting, int constants for the values
 * settings take, typed getters and setters, generic getSettingValue and setSettingValue by Key,
 * and change listeners registered either for all keys or for one Key. Every listener gets the
 * changed Key and its new int value. Keys built with true carry a lowercase preference name; the
 * rest carry none.
 */
package com.samsung.android.spacear.camera.interfaces;

import java.util.Locale;

public interface CameraSettings {

    // Values that are fixed and never change.
    enum Key {

        // Start Shared Preference Key List
        LOCATION_TAG(true),
        STORAGE(true),
        CLOUD_ANCHOR_SERVICE(true),
        CLOUD_HOSTING_SETTING(true),
        SMAPPER_SUPPORT(true),
        SPATIAL_MAP_WIREFRAME(true),
        OCCLUSION_SETTING(true),
        // End Shared Preference Key List

        CALL_STATUS(false),
        /**
         * Keys from here through FRONT_PREVIEW_RATIO pass false and so hold a null preference key;
         * GIF_PRIVACY_POLICY_SETTINGS at the end passes true.
         */
        STICKER(false),
        DRAWING_TOOL_TYPE(false),
        FOCUS_MODE(false),
        KNOX_MODE(false),
        CAMERA_ID(false),
        CAMERA_FACING(false),
        BACK_PREVIEW_RATIO(false),
        FRONT_PREVIEW_RATIO(false),
        GIF_PRIVACY_POLICY_SETTINGS(true);

        /**
         * Fixed once in the constructor: the lowercased constant name when the key uses
         * preferences, otherwise null.
         */
        private String mPrefKey;

        Key(boolean usePreference) {
            if (usePreference) {
                this.mPrefKey = name().toLowerCase(Locale.US);
            } else {
                this.mPrefKey = null;
            }
        }

        /**
         * Returns null for keys built with false, such as CAMERA_ID or CALL_STATUS, so check for
         * null before using the result as a preference name.
         */
        public String getPreferenceKey() {
            return mPrefKey;
        }
    }

    // Values that are fixed and never change.
    int UNSET_VALUE = -1;
    // Values that can be customized
    String PREF_KEY_SMAPPER_SUPPORT = "smapper_support";
    /**
     * PREF_KEY_CLOUD_HOSTING_SETTING has the same text as the key Key.CLOUD_HOSTING_SETTING
     * derives, "cloud_hosting_setting", so both name the same preference entry.
     */
    String PREF_KEY_CLOUD_HOSTING_SETTING = "cloud_hosting_setting";
    String PREF_KEY_GIF_PRIVACY_POLICY_SETTINGS = "gif_privacy_policy";
    String PREF_KEY_CLOUD_ANCHOR_SERVICE = "cloud_anchor_service";
    String PREF_KEY_OCCLUSION_SETTING = "occlusion_setting";
    String PREF_KEY_SPATIAL_MAP_WIREFRAME = "spatial_map_wireframe";
    String PREF_KEY_ABOUT_CAMERA = "about_camera";
    // Location tag
    int LOCATION_TAG_OFF = 0;
    int LOCATION_TAG_ON = 1;
    /* storage */
    int STORAGE_PHONE = 0;
    int STORAGE_MMC = 1;
    /* sticker package download */
    // none sticker
    int STICKER_NONE = 0;
    // create gif sticker
    int STICKER_CREATE = 1;
    int KNOX_MODE_OFF = 0;
    int KNOX_MODE_ON = 1;
    // call status
    int CALL_STATUS_OFF = 0;
    int CALL_STATUS_ON = 1;
    // preview ratio
    int PREVIEW_RATIO_NORMAL = 0;
    /**
     * The four preview ratio codes run from 0 for PREVIEW_RATIO_NORMAL to 3 for
     * PREVIEW_RATIO_SUPER_WIDE.
     */
    int PREVIEW_RATIO_WIDE = 1;
    int PREVIEW_RATIO_SQUARE = 2;
    int PREVIEW_RATIO_SUPER_WIDE = 3;
    // Focus mode
    int FOCUS_MODE_OFF = 0;
    int FOCUS_MODE_AUTO = 1;
    int FOCUS_MODE_CONTINUOUS_VIDEO = 2;
    int FOCUS_MODE_CONTINUOUS_PICTURE = 3;
    /**
     * FOCUS_MODE_UNSET reuses -1, the same number as UNSET_VALUE.
     */
    int FOCUS_MODE_UNSET = -1;
    /* Drawing tool type */
    int TOOL_TYPE_NONE = 0;
    int TOOL_TYPE_PICK = 1;
    int TOOL_TYPE_TEXT = 2;
    int TOOL_TYPE_SPEECH = 3;
    int TOOL_TYPE_PEN = 4;
    int TOOL_TYPE_AR_EMOJI = 5;
    int TOOL_TYPE_IMPORT = 6;
    /**
     * Drawing tool codes are distinct ints from TOOL_TYPE_NONE at 0 up to TOOL_TYPE_GIF at 7.
     */
    int TOOL_TYPE_GIF = 7;
    // First use Notification
    int CAMERA_SETTINGS_NOTIFICATION = 10;
    // Anchor type
    int CLOUD_ANCHOR_GOOGLE = 0;
    int CLOUD_ANCHOR_MS_AZURE = 1;
    int AZURE_HOSTING_DEFAULT = 50;
    // Occlusion
    int OCCLUSION_DISABLED = 0;
    int OCCLUSION_ENABLED = 1;

    // CameraFacing
    int CAMERA_FACING_FRONT = 0;
    int CAMERA_FACING_BACK = 1;
    int WIREFRAME_DISABLED = 0;
    int WIREFRAME_ENABLED = 1;
    int SMAPPER_SUPPORT_OFF = 0;
    int SMAPPER_SUPPORT_ON = 1;
    int GIF_PRIVACY_POLICY_SETTING_ON = 1;
    int GIF_PRIVACY_POLICY_SETTING_OFF = 0;

    enum PreviewAnimationType {
        NONE,
        SWITCH_CAMERA,
        PREVIEW_RATIO_CHANGE
    }

    int getCameraId();

    int getFocusMode();

    int getStorage();

    int getCallStatus();

    int getCameraFacing();

    /**
     * Takes a Key rather than naming one setting, so one method serves every setting, as
     * getSettingValue and setSettingValue do.
     */
    int getDefaultValue(Key key);

    int getDrawingToolType();

    int getFrontPreviewRatio();

    int getLocationTag();

    int getGifPrivacyPolicySetting();

    int getPreviewRatio();

    int getStickerId();

    int getKnoxCamera();

    boolean isResaveMode();

    void setResaveMode(boolean isResaveMode);

    boolean isKnoxCamera();

    /**
     * This pair takes no Key; the register and unregister methods below take a Key and so tie a
     * listener to that one setting.
     */
    void registerAllCameraSettingsChangedListener(CameraSettingChangedListener listener);

    void unregisterAllCameraSettingsChangedListener(CameraSettingChangedListener listener);

    void registerCameraSettingChangedListener(Key key, CameraSettingChangedListener listener);

    void unregisterCameraSettingChangedListener(Key key, CameraSettingChangedListener listener);

    void setLocationTag(int locationTag);

    void setCallStatus(int callStatus);

    void setCameraId(int cameraId);

    int getCloudAnchorService();

    void setCloudAnchorService(int cloudAnchorService);

    int getAzureHostingSetting();

    void setAzureHostingSetting(int azureHostingSetting);

    int getSmapperSetting();

    void setSmapperSetting(int smapperSetting);

    int getSpatialMapWireframeSetting();

    void setSpatialMapWireframeSetting(int spatialMapWireframeSetting);

    int getOcclusionSetting();

    void setOcclusionSetting(int occlusionSetting);

    void setStorage(int storage);

    void setStickerId(int stickerId);

    void setFrontPreviewRatio(int frontPreviewRatio);

    void setBackPreviewRatio(int backPreviewRatio);

    int getBackPreviewRatio();

    void updateCameraFacing();

    int getSettingValue(Key key);

    void setSettingValue(Key key, int value);

    void clear();

    void setEngine(Engine engine);

    void overrideBackPreviewRatio(int previewRatio);

    void resetOverriddenBackPreviewRatio();

    void setGifPrivacyPolicySetting(int setting);

    void setPreviewAnimationType(PreviewAnimationType animationType);

    PreviewAnimationType getPreviewAnimationType();

    void setFocusMode(int value);
    void setDrawingToolType(int value);
    void setKnoxCamera(int value);

    /**
     * Gets both the Key and its int value, so a listener registered for several keys can tell
     * which one changed.
     */
    interface CameraSettingChangedListener {
        void onCameraSettingChanged(Key key, int value);
    }

}
