/*
 * Keeps the camera and AR setting values, one per Key, and tells listeners when they change. Some
 * values live only in fields; others are read from and written to shared preferences, and a few
 * can be overridden per key. The constructor creates a placeholder entry for each key and posts a
 * background job that fills them in; any read of an entry before that job finishes blocks for up
 * to five seconds. Most setters compare the new value with the current one, save it when the key
 * has a preference key, and post a message to a handler on the main looper. That handler queues
 * the change and delivers all queued changes once the engine's request queue is empty, or later
 * through onEmpty. setEngine must be called before the setters and methods that use the engine.
 */
package com.samsung.android.spacear.camera.setting;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;
import android.util.Log;

import com.samsung.android.spacear.camera.SpaceArActivity;
import com.samsung.android.spacear.camera.interfaces.CameraContext;
import com.samsung.android.spacear.camera.interfaces.CameraSettings;
import com.samsung.android.spacear.camera.interfaces.Engine;
import com.samsung.android.spacear.common.SharedPreferencesHelper;
import com.sec.android.app.TraceWrapper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * For parceling, writeToParcel writes nothing and CREATOR returns the shared instance from
 * SpaceArActivity.mParcelableCameraSettings, so the same object is handed over through that static
 * field instead of through the parcel's contents.
 */
public class CameraSettingsImpl implements CameraSettings, android.os.Parcelable, Engine.RequestQueueEmptyListener {

    private static final String TAG = "CameraSettings";
    private static final String CSC_KEY_SETUP_STORAGE = "csc_pref_setup_storage_key";
    /**
     * Listeners told about every key. All access synchronizes on this list, and the register
     * method ignores duplicates.
     */
    private final List<CameraSettingChangedListener> mListenersForAllChanges = new ArrayList<>();
    /**
     * Listeners for single keys, one list per key. All access synchronizes on this map, and
     * duplicates are not filtered here.
     */
    private final Map<Key, ArrayList<CameraSettingChangedListener>> mListenersForSpecifiedChanges =
        new EnumMap<>(Key.class);
    /**
     * Guards mSettingNotifyValues, which is filled on the main thread by handleNotification and
     * drained either there or by handleNotifications through onEmpty.
     */
    private final Object mSettingNotifyValuesLock = new Object();
    /**
     * Holds one SettingValue per Key. The constructor fills it for every key, so get(key) is not
     * null after construction.
     */
    private Map<Key, SettingValue> mSettingKeyMap = new HashMap<>();
    private CameraContext mCameraContext;
    private Engine mEngine;
    private int mDrawingToolType = 0;
    private int mCallStatus = 0;
    /**
     * Stays -1 until setCameraId receives a non-negative id.
     */
    private int mCameraId = -1;
    private int mCameraFacing;
    /**
     * Starts at 3, the same value getDefaultValue gives for FOCUS_MODE.
     */
    private int mFocusMode = 3;
    private int mKnoxMode = 0;
    private int mStickerId = 0;
    private boolean mIsResaveMode = false;
    private PreviewAnimationType mCurrentPreviewAnimationType = PreviewAnimationType.NONE;
    /**
     * Changes that have not yet reached listeners, in the order they were posted, so several
     * changes can be delivered in one batch.
     */
    private List<SettingNotifyValue> mSettingNotifyValues = new ArrayList<>();
    private NotificationHandler mNotificationHandler = new NotificationHandler(this);
    /**
     * Reads the real value of every key and stores it with initValue, which opens that entry's
     * latch. While this runs no entry is marked initialized yet, so getOverriddenSettingValue
     * returns -1 without waiting. The getters therefore read preferences or fields and never block
     * on the latch this job is about to release.
     */
    private final Runnable mInitSettingKeyMap =
            () -> {
                Log.v(TAG, "initialization for setting key - START");
                for (Key key : Key.values()) {
                    int value = getSettingValue(key);
                    mSettingKeyMap.get(key).initValue(value);
                }
                Log.v(TAG, "initialization for setting key - END");
            };

    public CameraSettingsImpl(CameraContext context) {
        TraceWrapper.traceBegin("Create CameraSettings");
        mCameraContext = context;
        // For not accessing real SettingsProvider at UI thread, init SettingKeyMap table only initially.
        // After creation, SettingKeyMap will update after finishing initialization in non-UI thread.
        for (Key key : Key.values()) {
            // The -1 value is only a placeholder. Each entry starts with a latch count of 1, so
            // readers using getSettingKeyMap wait until mInitSettingKeyMap replaces it.
            mSettingKeyMap.put(key, new SettingValue(key, /* DUMMY */ -1));
        }
        // Posting at the front of the background queue makes the key map get filled before other
        // work already waiting on that handler.
        mCameraContext.getBackgroundHandler().postAtFrontOfQueue(mInitSettingKeyMap);
        // Facing starts at the default of 1, not at a stored preference. setCameraId or
        // updateCameraFacing later replace it with the engine's answer.
        mCameraFacing = getDefaultValue(Key.CAMERA_FACING);
        TraceWrapper.traceEnd();
    }

    @Override
    public void clear() {
        Log.v(TAG, "clear");
        // Requires that setEngine was called earlier. Once the context and engine are null,
        // handleNotification still queues values but returns before delivering them.
        mEngine.unregisterRequestQueueEmptyListener(this);
        mEngine = null;
        mCameraContext = null;
    }

    @Override
    public int getAzureHostingSetting() {
        // An override other than -1 wins over the stored preference. Before the entry is
        // initialized, getOverriddenSettingValue returns -1, so the preference is read.
        if (getOverriddenSettingValue(Key.CLOUD_HOSTING_SETTING) != -1) {
            return getOverriddenSettingValue(Key.CLOUD_HOSTING_SETTING);
        } else {
            return loadPreferences(
                    Key.CLOUD_HOSTING_SETTING.getPreferenceKey(),
                    getDefaultValue(Key.CLOUD_HOSTING_SETTING));
        }
    }

    @Override
    public void setAzureHostingSetting(int recommendedHandlingLevel) {
        // The comparison uses the effective value, including any override. When they are equal
        // nothing is saved or notified, but mValue below is still updated.
        if (getAzureHostingSetting() != recommendedHandlingLevel) {
            Log.v(TAG, "setAzureHostingSetting " + recommendedHandlingLevel);
            handleSettingChanged(Key.CLOUD_HOSTING_SETTING, recommendedHandlingLevel);
            // The engine receives the level divided by 50, so the default 50 becomes 1.0f, 100
            // becomes 2.0f and 25 becomes 0.5f. This needs mEngine to be set.
            mEngine.getARProcessor().setRecommendedHostingDataLevel(recommendedHandlingLevel / 50.0f);
        }
        // getSettingKeyMap may block for up to 5000 ms if the background initialization has not
        // finished yet.
        getSettingKeyMap(Key.CLOUD_HOSTING_SETTING).mValue = recommendedHandlingLevel;
    }

    @Override
    public int getBackPreviewRatio() {
        if (getOverriddenSettingValue(Key.BACK_PREVIEW_RATIO) != -1) {
            return getOverriddenSettingValue(Key.BACK_PREVIEW_RATIO);
        } else {
            return loadPreferences(
                    Key.BACK_PREVIEW_RATIO.getPreferenceKey(),
                    getDefaultValue(Key.BACK_PREVIEW_RATIO));
        }
    }

    @Override
    public void setBackPreviewRatio(int previewRatio) {
        if (getBackPreviewRatio() != previewRatio) {
            Log.v(TAG, "setBackPreviewRatio " + previewRatio);
            handleSettingChanged(Key.BACK_PREVIEW_RATIO, previewRatio);
        }
        getSettingKeyMap(Key.BACK_PREVIEW_RATIO).mValue = previewRatio;
    }

    @Override
    public int getCallStatus() {
        return mCallStatus;
    }

    @Override
    public void setCallStatus(int callStatus) {
        if (getCallStatus() != callStatus) {
            mCallStatus = callStatus;
            handleSettingChanged(Key.CALL_STATUS, callStatus);
        }
    }

    @Override
    public int getCameraFacing() {
        return mCameraFacing;
    }

    @Override
    public int getCameraId() {
        return mCameraId;
    }

    @Override
    public void setCameraId(int id) {
        if (id < 0) {
            Log.e(TAG, "wrong camera id, so return setCameraId");
            return;
        }
        if (mCameraId != id) {
            Log.v(TAG, "setCameraId : " + id);
            mCameraId = id;
            handleSettingChanged(Key.CAMERA_ID, id);
        }
        // Facing is asked of the engine again even when the id is unchanged. With isChange false,
        // setCameraFacing notifies only when the facing actually differs.
        int facing = mEngine.getCameraFacing(id);
        setCameraFacing(facing, false);
    }

    @Override
    public int getCloudAnchorService() {
        if (getOverriddenSettingValue(Key.CLOUD_ANCHOR_SERVICE) != -1) {
            return getOverriddenSettingValue(Key.CLOUD_ANCHOR_SERVICE);
        } else {
            return loadPreferences(
                    Key.CLOUD_ANCHOR_SERVICE.getPreferenceKey(),
                    getDefaultValue(Key.CLOUD_ANCHOR_SERVICE));
        }
    }

    @Override
    public void setCloudAnchorService(int hostingPartner) {
        if (getCloudAnchorService() != hostingPartner) {
            Log.v(TAG, "setHostingPartner " + hostingPartner);
            handleSettingChanged(Key.CLOUD_ANCHOR_SERVICE, hostingPartner);
        }
        getSettingKeyMap(Key.CLOUD_ANCHOR_SERVICE).mValue = hostingPartner;
    }

    @Override
    public int getDefaultValue(Key key) {
        // These are the fallbacks that loadPreferences uses when no preference is stored. STORAGE
        // is the one case that calls out, reading a system setting.
        switch (key) {
            case SMAPPER_SUPPORT:
                return 1;
            case STORAGE:
                return getDefaultStorage();
            case LOCATION_TAG:
                return 1;
            case CLOUD_ANCHOR_SERVICE:
                return 1;
            case CLOUD_HOSTING_SETTING:
                return 50;
            case CAMERA_FACING:
                return 1;
            case STICKER:
                return 0;
            case KNOX_MODE:
                return 0;
            case CALL_STATUS:
                return 0;
            case FOCUS_MODE:
                return 3;
            case FRONT_PREVIEW_RATIO:
            case BACK_PREVIEW_RATIO:
                return 3;
            case OCCLUSION_SETTING:
            case GIF_PRIVACY_POLICY_SETTINGS:
            case SPATIAL_MAP_WIREFRAME:
                return 0;
            // Keys not listed here, for example CAMERA_ID and DRAWING_TOOL_TYPE, have no default
            // and end here with an UnsupportedOperationException.
            default:
                {
                    Log.e(TAG, "getDefaultValue : " + key.name() + " is invalid!");
                    throw new UnsupportedOperationException();
                }
        }
    }

    @Override
    public int getDrawingToolType() {
        return mDrawingToolType;
    }

    @Override
    public void setDrawingToolType(int drawingToolType) {
        // Drawing tool type is not saved to preferences. It is only stored in the field and
        // notified directly.
        if (mDrawingToolType != drawingToolType) {
            Log.d(TAG, "setDrawingToolType : " + drawingToolType);
            mDrawingToolType = drawingToolType;
            notifyCameraSettingChanged(Key.DRAWING_TOOL_TYPE, mDrawingToolType);
        }
        getSettingKeyMap(Key.DRAWING_TOOL_TYPE).mValue = drawingToolType;
    }

    @Override
    public int getFocusMode() {
        // Focus mode comes from the field, not from preferences, unless the entry has an override.
        if (getOverriddenSettingValue(Key.FOCUS_MODE) != -1) {
            return getOverriddenSettingValue(Key.FOCUS_MODE);
        } else {
            return mFocusMode;
        }
    }

    @Override
    public void setFocusMode(int focusMode) {
        if (getFocusMode() != focusMode) {
            Log.v(TAG, "setFocusMode " + focusMode);
            mFocusMode = focusMode;
            handleSettingChanged(Key.FOCUS_MODE, focusMode);
        }
        getSettingKeyMap(Key.FOCUS_MODE).mValue = focusMode;
    }

    @Override
    public int getFrontPreviewRatio() {
        if (getOverriddenSettingValue(Key.FRONT_PREVIEW_RATIO) != -1) {
            return getOverriddenSettingValue(Key.FRONT_PREVIEW_RATIO);
        } else {
            return loadPreferences(
                    Key.FRONT_PREVIEW_RATIO.getPreferenceKey(),
                    getDefaultValue(Key.FRONT_PREVIEW_RATIO));
        }
    }

    @Override
    public void setFrontPreviewRatio(int previewRatio) {
        if (getFrontPreviewRatio() != previewRatio) {
            Log.v(TAG, "setFrontPreviewRatio " + previewRatio);
            handleSettingChanged(Key.FRONT_PREVIEW_RATIO, previewRatio);
        }
        getSettingKeyMap(Key.FRONT_PREVIEW_RATIO).mValue = previewRatio;
    }

    @Override
    public int getGifPrivacyPolicySetting() {
        // Unlike the preview ratio getters, this one does not check for an override.
        return loadPreferences(
                Key.GIF_PRIVACY_POLICY_SETTINGS.getPreferenceKey(),
                getDefaultValue(Key.GIF_PRIVACY_POLICY_SETTINGS));
    }

    @Override
    public void setGifPrivacyPolicySetting(int setting) {
        if (getGifPrivacyPolicySetting() != setting) {
            Log.v(TAG, "setGifPrivacyPolicySetting : " + setting);
            handleSettingChanged(Key.GIF_PRIVACY_POLICY_SETTINGS, setting);
        }
        getSettingKeyMap(Key.GIF_PRIVACY_POLICY_SETTINGS).mValue = setting;
    }

    @Override
    public int getKnoxCamera() {
        return mKnoxMode;
    }

    @Override
    public int getLocationTag() {
        return loadPreferences(Key.LOCATION_TAG.getPreferenceKey(), getDefaultValue(Key.LOCATION_TAG));
    }

    @Override
    public void setLocationTag(int tag) {
        if (getLocationTag() != tag) {
            Log.v(TAG, "setLocationTag : " + tag);
            handleSettingChanged(Key.LOCATION_TAG, tag);
        }
        getSettingKeyMap(Key.LOCATION_TAG).mValue = tag;
    }

    @Override
    public int getOcclusionSetting() {
        return loadPreferences(
                Key.OCCLUSION_SETTING.getPreferenceKey(), getDefaultValue(Key.OCCLUSION_SETTING));
    }

    @Override
    public void setOcclusionSetting(int setting) {
        if (getOcclusionSetting() != setting) {
            Log.v(TAG, "setOcclusionSetting : " + setting);
            handleSettingChanged(Key.OCCLUSION_SETTING, setting);
        }
        getSettingKeyMap(Key.OCCLUSION_SETTING).mValue = setting;
    }

    @Override
    public PreviewAnimationType getPreviewAnimationType() {
        return mCurrentPreviewAnimationType;
    }

    @Override
    public void setPreviewAnimationType(PreviewAnimationType type) {
        mCurrentPreviewAnimationType = type;
    }

    @Override
    public int getPreviewRatio() {
        // The ratio follows the current facing. For example, a back-facing camera returns
        // getBackPreviewRatio, which honours a value set by overrideBackPreviewRatio, while any
        // other facing reads the front ratio.
        if (getCameraFacing() == CameraSettings.CAMERA_FACING_BACK) {
            return getBackPreviewRatio();
        } else {
            return getFrontPreviewRatio();
        }
    }

    @Override
    public int getSettingValue(Key key) {
        switch (key) {
            case CALL_STATUS:
                return getCallStatus();
            case CAMERA_FACING:
                return getCameraFacing();
            case FOCUS_MODE:
                return getFocusMode();
            case KNOX_MODE:
                return getKnoxCamera();
            case LOCATION_TAG:
                return getLocationTag();
            case STICKER:
                return getStickerId();
            case STORAGE:
                return getStorage();
            case BACK_PREVIEW_RATIO:
                return getBackPreviewRatio();
            case FRONT_PREVIEW_RATIO:
                return getFrontPreviewRatio();
            case CLOUD_ANCHOR_SERVICE:
                return getCloudAnchorService();
            case SMAPPER_SUPPORT:
                return getSmapperSetting();
            case CLOUD_HOSTING_SETTING:
                return getAzureHostingSetting();
            case OCCLUSION_SETTING:
                return getOcclusionSetting();
            case GIF_PRIVACY_POLICY_SETTINGS:
                return getGifPrivacyPolicySetting();
            case SPATIAL_MAP_WIREFRAME:
                return getSpatialMapWireframeSetting();
            case CAMERA_ID:
                return getCameraId();
            case DRAWING_TOOL_TYPE:
                return getDrawingToolType();
            default:
                {
                    Log.e(TAG, "getSettingValue : Invalid key - " + key.name());
                    throw new UnsupportedOperationException();
                }
        }
    }

    @Override
    public int getSmapperSetting() {
        return loadPreferences(
                Key.SMAPPER_SUPPORT.getPreferenceKey(), getDefaultValue(Key.SMAPPER_SUPPORT));
    }

    @Override
    public void setSmapperSetting(int smapperSetting) {
        if (getSmapperSetting() != smapperSetting) {
            Log.v(TAG, "setSmapperSetting : " + smapperSetting);
            handleSettingChanged(Key.SMAPPER_SUPPORT, smapperSetting);
        }
        getSettingKeyMap(Key.SMAPPER_SUPPORT).mValue = smapperSetting;
    }

    @Override
    public int getSpatialMapWireframeSetting() {
        return loadPreferences(
                Key.SPATIAL_MAP_WIREFRAME.getPreferenceKey(),
                getDefaultValue(Key.SPATIAL_MAP_WIREFRAME));
    }

    @Override
    public void setSpatialMapWireframeSetting(int setting) {
        if (getSpatialMapWireframeSetting() != setting) {
            Log.v(TAG, "setSpatialMapWireframeSetting : " + setting);
            handleSettingChanged(Key.SPATIAL_MAP_WIREFRAME, setting);
        }
        getSettingKeyMap(Key.SPATIAL_MAP_WIREFRAME).mValue = setting;
    }

    @Override
    public int getStickerId() {
        return mStickerId;
    }

    @Override
    public void setStickerId(int stickerId) {
        Log.d(TAG, "setStickerId : " + stickerId);
        mStickerId = stickerId;
        notifyCameraSettingChanged(Key.STICKER, mStickerId);
        getSettingKeyMap(Key.STICKER).mValue = stickerId;
    }

    @Override
    public int getStorage() {
        return loadPreferences(Key.STORAGE.getPreferenceKey(), getDefaultValue(Key.STORAGE));
    }

    @Override
    public void setStorage(int storage) {
        if (getStorage() != storage) {
            Log.v(TAG, "setStorage : " + storage);
            handleSettingChanged(Key.STORAGE, storage);
        }
        getSettingKeyMap(Key.STORAGE).mValue = storage;
    }

    @Override
    public boolean isKnoxCamera() {
        // Only the value 1 counts as Knox mode; 0 and any other value return false.
        return getKnoxCamera() == 1;
    }

    @Override
    public void setKnoxCamera(int knoxmode) {
        if (mKnoxMode != knoxmode) {
            mKnoxMode = knoxmode;
            Log.v(TAG, "setKnoxCamera " + knoxmode);
            handleSettingChanged(Key.KNOX_MODE, knoxmode);
        }
    }

    @Override
    public boolean isResaveMode() {
        return mIsResaveMode;
    }

    @Override
    public void setResaveMode(boolean isResave) {
        mIsResaveMode = isResave;
    }

    @Override
    public void onEmpty() {
        handleNotifications();
    }

    @Override
    public void overrideBackPreviewRatio(int ratio) {
        getSettingKeyMap(Key.BACK_PREVIEW_RATIO).mOverridden = ratio;
    }

    /**
     * createFromParcel ignores the parcel and returns the static shared instance, which must
     * already be assigned on SpaceArActivity.
     */
    public static final Parcelable.Creator<CameraSettingsImpl> CREATOR =
                new Parcelable.Creator<CameraSettingsImpl>() {
                    @Override
                    public CameraSettingsImpl createFromParcel(Parcel parcel) {
                        return SpaceArActivity.mParcelableCameraSettings;
                    }

                    @Override
                    public CameraSettingsImpl[] newArray(int size) {
                        return new CameraSettingsImpl[size];
                    }
                };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {}

    @Override
    public void registerAllCameraSettingsChangedListener(CameraSettingChangedListener listener) {
        // The contains check makes registering the same listener twice a no-op.
        synchronized (mListenersForAllChanges) {
            if (!mListenersForAllChanges.contains(listener)) {
                mListenersForAllChanges.add(listener);
            }
        }
    }

    @Override
    public void registerCameraSettingChangedListener(Key key, CameraSettingChangedListener listener) {
        synchronized (mListenersForSpecifiedChanges) {
            ArrayList<CameraSettingChangedListener> listeners = mListenersForSpecifiedChanges.get(key);
            if (listeners != null) {
                listeners.add(listener);
            } else {
                ArrayList<CameraSettingChangedListener> temp = new ArrayList<>();
                temp.add(listener);
                mListenersForSpecifiedChanges.put(key, temp);
            }
            /* when registering CameraSettingChangeListener, notify current value. */
            listener.onCameraSettingChanged(key, getSettingValue(key));
        }
    }

    @Override
    public void resetOverriddenBackPreviewRatio() {
        // Setting -1 means "no override", so getBackPreviewRatio goes back to the stored
        // preference.
        getSettingKeyMap(Key.BACK_PREVIEW_RATIO).mOverridden = -1;
    }

    @Override
    public void setEngine(Engine engine) {
        mEngine = engine;
        engine.registerRequestQueueEmptyListener(this);
    }

    @Override
    public void setSettingValue(Key key, int value) {
        switch (key) {
            case CALL_STATUS:
                setCallStatus(value);
                break;
            case FOCUS_MODE:
                setFocusMode(value);
                break;
            case KNOX_MODE:
                setKnoxCamera(value);
                break;
            case LOCATION_TAG:
                setLocationTag(value);
                break;
            case STICKER:
                setStickerId(value);
                break;
            case STORAGE:
                setStorage(value);
                break;
            case CLOUD_ANCHOR_SERVICE:
                setCloudAnchorService(value);
                break;
            case SMAPPER_SUPPORT:
                setSmapperSetting(value);
                break;
            case CLOUD_HOSTING_SETTING:
                setAzureHostingSetting(value);
                break;
            case OCCLUSION_SETTING:
                setOcclusionSetting(value);
                break;
            case GIF_PRIVACY_POLICY_SETTINGS:
                setGifPrivacyPolicySetting(value);
                break;
            case SPATIAL_MAP_WIREFRAME:
                setSpatialMapWireframeSetting(value);
                break;
            case CAMERA_ID:
                setCameraId(value);
                break;
            case DRAWING_TOOL_TYPE:
                setDrawingToolType(value);
                break;
            default:
                {
                    Log.e(TAG, "setSettingValue : Invalid key - " + key.name());
                    throw new UnsupportedOperationException();
                }
        }
    }

    @Override
    public void unregisterAllCameraSettingsChangedListener(CameraSettingChangedListener listener) {
        synchronized (mListenersForAllChanges) {
            mListenersForAllChanges.remove(listener);
        }
    }

    @Override
    public void unregisterCameraSettingChangedListener(Key key, CameraSettingChangedListener listener) {
        synchronized (mListenersForSpecifiedChanges) {
            ArrayList<CameraSettingChangedListener> listeners = mListenersForSpecifiedChanges.get(key);
            // A key that never had a listener has no list, so the call only logs a warning.
            if (listeners == null) {
                Log.w(TAG, "Could not find listener. return.");
            } else {
                listeners.remove(listener);
            }
        }
    }

    @Override
    public void updateCameraFacing() {
        // For example, if the current facing is 1 and the engine reports 0, isChange is true and a
        // CAMERA_FACING change is saved and posted. If the engine reports 1, nothing happens.
        int facing = mEngine.getCameraFacing(getCameraId());
        setCameraFacing(facing, facing != getCameraFacing());
    }

    /**
     * Package-private access to the same map the setters update, for code in this package.
     */
    Map<Key, SettingValue> getSettingKeyMap() {
        return mSettingKeyMap;
    }

    void notifyCameraSettingChanged(Key key, int value) {
        // The key's ordinal travels in arg1 and the value in arg2. Because the handler runs on the
        // main looper, listeners are called on the main thread even when a setter runs on another
        // thread.
        mNotificationHandler.sendMessage(
                Message.obtain(mNotificationHandler, NotificationHandler.MSG_CAMERA_SETTING, key.ordinal(), value));
    }

    private int getDefaultStorage() {
        // Reads a system setting that defaults to 0 when it is absent.
        int storage = Settings.System.getInt(
                mCameraContext.getContext().getContentResolver(), CSC_KEY_SETUP_STORAGE, 0);
        Log.v(TAG, "getDefaultStorage: " + storage);
        return storage;
    }

    private int getOverriddenSettingValue(Key key) {
        // Returns -1 until the background job has initialized the entry, so getters called before
        // then read preferences or fields instead of blocking.
        if (mSettingKeyMap.containsKey(key) && mSettingKeyMap.get(key).mIsInitialized) {
            return getSettingKeyMap(key).mOverridden;
        } else {
            return -1;
        }
    }

    private SettingValue getSettingKeyMap(Key key) {
        // Blocks the caller for up to 5000 ms while the entry is uninitialized. On timeout or
        // interrupt, the entry is returned anyway, still holding its placeholder value.
        mSettingKeyMap.get(key).waitInitialization();
        return mSettingKeyMap.get(key);
    }

    private void handleNotification(Key key, int value) {
        synchronized (mSettingNotifyValuesLock) {
            // The value is queued before the checks below, so a change that arrives while the
            // engine is busy or unset is kept and delivered by a later flush.
            mSettingNotifyValues.add(new SettingNotifyValue(key, value));
            if (mCameraContext == null || mEngine == null) {
                return;
            }
            // While the activity is destroying, queued values stay in the list and are not
            // delivered.
            if (mCameraContext.isDestroying()) {
                Log.v(TAG, "handleNotification : ignore. SpaceArActivity was destroyed");
                return;
            }
            // When the engine still has pending requests, delivery waits for onEmpty to call
            // handleNotifications.
            if (!mEngine.isRequestQueueEmpty()) {
                return;
            }
            // Builds a log line such as "focus_mode=3,camera_id=1," from the queued entries.
            StringBuilder keyBuilder = new StringBuilder();
            for (int i = 0; i < mSettingNotifyValues.size(); i++) {
                keyBuilder.append(mSettingNotifyValues.get(i).mKey.name().toLowerCase(Locale.US)).append("=");
                keyBuilder.append(mSettingNotifyValues.get(i).mValue).append(",");
            }
            Log.v(TAG, "handleNotification : key size=" + mSettingNotifyValues.size() + ", " + keyBuilder);
            // For each entry in queue order, all-key listeners run before that key's specific
            // listeners. Callbacks run while both the notify lock and the listener lock are held.
            for (SettingNotifyValue entry : mSettingNotifyValues) {
                synchronized (mListenersForAllChanges) {
                    for (CameraSettingChangedListener listener : mListenersForAllChanges) {
                        listener.onCameraSettingChanged(entry.mKey, entry.mValue);
                    }
                }

                synchronized (mListenersForSpecifiedChanges) {
                    ArrayList<CameraSettingChangedListener> listeners = mListenersForSpecifiedChanges.get(entry.mKey);
                    if (listeners != null) {
                        for (CameraSettingChangedListener listener : listeners) {
                            listener.onCameraSettingChanged(entry.mKey, entry.mValue);
                        }
                    }
                }
            }
            // The queue is cleared only after every entry has been delivered.
            mSettingNotifyValues.clear();
        }
    }

    private void handleNotifications() {
        // Adds nothing new; it only delivers what handleNotification queued while the engine was
        // busy. Like handleNotification, it keeps the queue intact while the activity is
        // destroying.
        synchronized (mSettingNotifyValuesLock) {
            if (mCameraContext.isDestroying()) {
                Log.v(TAG, "handleNotifications : ignore. SpaceArActivity was destroyed");
                return;
            }
            if (mSettingNotifyValues.isEmpty()) {
                return;
            }
            StringBuilder keyBuilder = new StringBuilder();
            for (int i = 0; i < mSettingNotifyValues.size(); i++) {
                keyBuilder.append(mSettingNotifyValues.get(i).mKey.name().toLowerCase(Locale.US)).append("=");
                keyBuilder.append(mSettingNotifyValues.get(i).mValue).append(",");
            }
            Log.v(TAG, "handleNotifications : key size=" + mSettingNotifyValues.size() + ", " + keyBuilder);
            for (SettingNotifyValue entry : mSettingNotifyValues) {
                synchronized (mListenersForAllChanges) {
                    for (CameraSettingChangedListener listener : mListenersForAllChanges) {
                        listener.onCameraSettingChanged(entry.mKey, entry.mValue);
                    }
                }

                synchronized (mListenersForSpecifiedChanges) {
                    ArrayList<CameraSettingChangedListener> listeners = mListenersForSpecifiedChanges.get(entry.mKey);
                    if (listeners != null) {
                        for (CameraSettingChangedListener listener : listeners) {
                            listener.onCameraSettingChanged(entry.mKey, entry.mValue);
                        }
                    }
                }
            }
            mSettingNotifyValues.clear();
        }
    }

    private void handleSettingChanged(Key key, int value) {
        // Keys without a preference key are only notified, not stored.
        if (key.getPreferenceKey() != null) {
            savePreferences(key.getPreferenceKey(), value);
        }
        notifyCameraSettingChanged(key, value);
    }

    private int loadPreferences(String key, int defaultValue) {
        return SharedPreferencesHelper.loadPreferences(mCameraContext.getContext(), key, defaultValue);
    }

    private void resetListeners() {
        synchronized (mListenersForAllChanges) {
            mListenersForAllChanges.clear();
        }
        synchronized (mListenersForSpecifiedChanges) {
            mListenersForSpecifiedChanges.clear();
        }
    }

    private void savePreferences(String key, int value) {
        SharedPreferencesHelper.savePreferences(mCameraContext.getContext(), key, value);
    }

    private void setCameraFacing(int facing, boolean isChange) {
        // Only 0 and 1 are accepted. Any other value is logged and leaves facing and listeners
        // untouched.
        if (facing != 1 && facing != 0) {
            Log.e(TAG, "setCameraFacing - wrong camera facing : " + facing);
            return;
        }
        // isChange forces a save and notification even when the facing is the same.
        if (mCameraFacing != facing || isChange) {
            Log.v(TAG, "setCameraFacing : " + facing);
            mCameraFacing = facing;
            handleSettingChanged(Key.CAMERA_FACING, facing);
        }
    }

    /**
     * Per-key record: the last set value, an optional override, and the countdown latch that
     * readers wait on until the background initialization fills it. It is an inner class so that
     * notifyValue can post through the outer instance.
     */
    class SettingValue {

        private static final int INITIALIZATION_TIMEOUT = 5000;
        /**
         * The initial count of 0 is replaced with a count of 1 in the constructor, so an entry
         * starts closed.
         */
        CountDownLatch mLatch = new CountDownLatch(0);
        Key mKey;
        int mValue;
        /**
         * -1 means no override. The getters return any other value in place of the stored one.
         */
        int mOverridden;
        int mSaved;
        /**
         * Counts nested dimValue calls, so only the matching last restoreValue clears the
         * override.
         */
        int mDimCount;
        boolean mNeedToSave;
        boolean mIsInitialized;

        private SettingValue(Key key, int value) {
            mKey = key;
            mValue = value;
            mOverridden = -1;
            mSaved = -1;
            mDimCount = 0;
            mLatch = new CountDownLatch(1);
            mIsInitialized = false;
        }

        /**
         * Each call increments the count and sets the override. The return is true only when the
         * override is not -1 and differs from mValue. For example, with mValue 3, dimValue(1)
         * returns true and dimValue(3) returns false.
         */
        boolean dimValue(int value) {
            mDimCount++;
            mOverridden = value;
            return !(value == -1 || value == mValue);
        }

        void notifyValue(int value) {
            notifyCameraSettingChanged(mKey, value);
        }

        /**
         * Undoes one dimValue. For example, after two dims the first restore leaves the count at 1
         * and returns false, and the second clears the override. When mNeedToSave is set, the
         * second also copies mSaved (if not -1) into mValue and returns true.
         */
        boolean restoreValue() {
            if (--mDimCount > 0) {
                return false;
            } else if (mDimCount < 0) { // trying to release more than it was acquired.
                mDimCount = 0;
                return false;
            }
            mOverridden = -1;
            if (mNeedToSave) {
                if (mSaved != -1) {
                    mValue = mSaved;
                }
                mSaved = -1;
                mNeedToSave = false;
                return true;
            } else {
                mSaved = -1;
                return false;
            }
        }

        /**
         * Counting the latch down releases any thread blocked in waitInitialization on this entry.
         */
        private void initValue(int value) {
            mValue = value;
            mLatch.countDown();
            mIsInitialized = true;
        }

        /**
         * Waits only while the entry is uninitialized. A timeout or an interrupt is logged and the
         * method returns normally, so callers continue either way.
         */
        private void waitInitialization() {
            try {
                if (!mIsInitialized) {
                    Log.v(TAG, "waitInitialization. " + mKey.name());
                    if (!mLatch.await(INITIALIZATION_TIMEOUT, TimeUnit.MILLISECONDS)) {
                        Log.w(TAG, "waitInitialization : wait timeout!");
                    }
                }
            } catch (InterruptedException e) {
                Log.w(TAG, "Interrupted while waiting latch. " + mKey.name());
            }
        }
    }

    /**
     * An immutable key and value pair that waits in mSettingNotifyValues until delivery.
     */
    private static class SettingNotifyValue {
        final Key mKey;
        final int mValue;

        private SettingNotifyValue(Key key, int value) {
            mKey = key;
            mValue = value;
        }
    }

    /**
     * Runs on the main looper and holds the settings weakly, so queued messages do not keep the
     * settings object reachable.
     */
    private static class NotificationHandler extends Handler {
        private static final int MSG_CAMERA_SETTING = 10;
        private final WeakReference<CameraSettingsImpl> mSettings;

        NotificationHandler(CameraSettingsImpl settings) {
            super(Looper.getMainLooper());
            mSettings = new WeakReference<>(settings);
        }

        @Override
        public void handleMessage(Message msg) {
            CameraSettingsImpl settings = mSettings.get();
            // If the settings object has been collected, the message is dropped.
            if (settings == null) {
                return;
            }
            switch (msg.what) {
                case MSG_CAMERA_SETTING:
                    {
                        // This decodes the ordinal packed by notifyCameraSettingChanged, so it
                        // relies on the Key enum having the same order when sending and receiving.
                        Key key = Key.values()[msg.arg1];
                        settings.handleNotification(key, msg.arg2);
                        break;
                    }
                default:
                    break;
            }
        }
    }
}
