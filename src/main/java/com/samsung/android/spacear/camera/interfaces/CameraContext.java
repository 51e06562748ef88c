/*
 * Extends ActivityContext with the camera screen's shared services: capture and recording status,
 * dialogs keyed by DialogId, preview layout geometry, scene and anchor bookkeeping, sticker
 * loading, analytics, and access to handlers, settings and sound. Dialog events reach callers
 * through registered CameraDialogListener instances, and layout changes through
 * PreviewLayoutChangedListener. Scene state such as the anchor id, active scene name, loading flag
 * and plane detection flag sits behind matched setter and getter pairs, so a value set by one
 * component can be read by another.
 */
package com.samsung.android.spacear.camera.interfaces;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.util.Size;

import java.io.File;

public interface CameraContext extends ActivityContext {
    enum CaptureMethod {
        BUTTON,
        VOLUME_KEY,
        VOICE_COMMAND
    }

    interface LatestMedia {
        /**
         * getType returns one of these two codes to tell an image entry from a video entry.
         */
        int MEDIA_TYPE_IMAGE = 0;
        int MEDIA_TYPE_VIDEO = 1;

        long getId();

        int getType();

        int getOrientation();

        Uri getUri();

        Bitmap getVideoThumbnail();

        String getImagePath();
    }

    /**
     * Each callback names the DialogId it concerns, so one registered listener can follow several
     * dialogs and act only on the ones it cares about.
     */
    interface CameraDialogListener {

        void onCreateDialog(DialogId id);

        void onDismissDialog(DialogId id);

        void onPositiveButtonClicked(DialogId id);

        void onNegativeButtonClicked(DialogId id);

        void onCancelDialog(DialogId id);
    }

    /**
     * The shared identifier passed to showCameraDialog, isCameraDialogVisible, dismissCameraDialog
     * and every CameraDialogListener callback.
     */
    enum DialogId {
        DEFAULT,
        FINISH_ON_ERROR,
        STORAGE_STATUS,
        UNABLE_TO_USE_CAMERA_DURING_VIDEO_CALL,
        LOCATION_TAG_GUIDE,
        LOCATION_TAG_GUIDE_CHINA,
        LOCATION_TAG_GUIDE_FIRST_LAUNCH_CAMERA,
        LOCATION_TAG_GUIDE_CHINA_FIRST_LAUNCH_CAMERA,
        LOCATION_TAG_GUIDE_LAUNCH_CAMERA,
        LOCATION_TAG_GUIDE_FROM_SETTING,
        LOCATION_TAG_GUIDE_CHINA_FROM_SETTING,
        GPS_EULA,
        GPS_EULA_CHINA,
        GPS_EULA_FROM_SETTING,
        GPS_EULA_CHINA_FROM_SETTING,
        OVERHEAT,
        CAMERA_BUSY,
        ERROR_RECORDING_START_FAIL,
        ACTIVITY_NOT_FOUND,
        UPDATE_USING_DATA_DLG,

        // AR
        DOWNLOAD_AR_CORE_DLG,
        DELETE_ACTIVE_SCENE_OBJECT,
        CLEAR_ALL_SCENE_OBJECTS,
        SCENE_LIST_DELETE_SCENE,
        SCENE_LIST_CONFIRM,
        SAVE_SCENE_CONFIRM,
        RESAVE_BACK_PRESSED,
        GIF_PRIVACY_POLICY_SETTING_DLG,
        GIF_NETWORK_ERROR_DLG,
        MICROSOFT_PRIVACY_POLICY,
        SCENE_RESOLVE_FAIL
    }

    interface PreviewLayoutChangedListener {
        void onPreviewLayoutChanged();
    }

    void updateLatestMedia();

    LatestMedia getLatestMedia();

    boolean isBackPressed();

    boolean isCapturing();

    boolean isCaptureAvailable();

    boolean isRecording();

    boolean isRecordingAvailable(boolean isSlowMotion);


    SoundManager getSoundManager();

    boolean isDynamicPreloadEnable();

    void setDynamicPreload(boolean dynamicPreload);

    File getWorkingDirectory();

    Handler getMainHandler();

    Handler getBackgroundHandler();

    void registerCameraDialogListener(CameraDialogListener listener);

    void unregisterCameraDialogListener(CameraDialogListener listener);

    void showCameraDialog(DialogId dialogId);

    /**
     * Overload that passes the title and message text along with the DialogId instead of supplying
     * the id alone.
     */
    void showCameraDialog(DialogId dialogId, String title, String message);

    boolean isCameraDialogVisible();

    /**
     * The overload with no argument takes no DialogId; this one asks about a single dialog.
     */
    boolean isCameraDialogVisible(DialogId dialogId);

    void dismissCameraDialog(DialogId dialogId);

    Rect getPreviewLayoutRect();

    /**
     * isChangePreviewSurfaceSizeRequired takes the same rectangle and size, so a caller can check
     * it first and skip this call when it returns false.
     */
    void changePreviewSurfaceSize(Rect previewLayoutRect, Size previewSize);

    boolean isChangePreviewSurfaceSizeRequired(Rect previewLayoutRect, Size previewSize);

    void registerPreviewLayoutChangedListener(PreviewLayoutChangedListener listener);

    void unregisterPreviewLayoutChangedListener(PreviewLayoutChangedListener listener);

    Rect calculatePreviewLayoutRect(int previewRatio);

    /**
     * Accepts the Rect that calculatePreviewLayoutRect returns, so the two calls chain from a
     * ratio to a layout rectangle to a surface size.
     */
    Size calculateFixedSurfaceSize(Rect previewLayoutRect);

    boolean isStickerSupported();

    /**
     * Returns nothing; the outcome is delivered through the given GifDownloadCallback.
     */
    void loadSingleGifSticker(String query, String sceneId, GifEventListener.GifDownloadCallback callback);

    void loadPlugInGifStickers(String query);

    boolean launchSceneList();
    boolean launchGallery();
    boolean launchSaveScene(String saveSceneId);
    boolean startCameraSettingActivity();

    boolean getTextVideoTip();

    boolean getPickVideoTip();

    void setVideoTipPreference(boolean pickVideoTip, boolean textVideoTip);

    boolean isSceneLoading();

    /**
     * The flag written here is the one isSceneLoading reports.
     */
    void setSceneLoading(boolean loading);

    void onResolveFailDialog(int failMessageId);

    void gifPrivacyAgreeCallBack(boolean isAgree);

    void sendTakePictureAnalytics(CaptureMethod method);

    void sendRecordVideoAnalytics(boolean is4K, CaptureMethod method);

    CameraSettings getCameraSettings();

    int getSceneType();

    void setAnchorId(String value);

    String getAnchorId();

    String getSceneId();

    void setActiveSceneName(String sceneName);

    String getActiveSceneName();

    boolean isArCoreAvailable();

    boolean getResolveViewVisibility();

    boolean getIsPlaneDetected();

    void setIsPlaneDetected(boolean isDetected);

    /**
     * The argument is one of CameraSettings.PreviewAnimationType: NONE, SWITCH_CAMERA or
     * PREVIEW_RATIO_CHANGE.
     */
    void preparePreviewAnimation(CameraSettings.PreviewAnimationType animationType);

    void saveSceneSet(String sceneNamePage, String arSceneId);

    void sendGiphyAnalyticsLog (int query, String SearchKey);

    void saveScene();

    void stopInactivityTimer();
    void restartInactivityTimer();

    void finishOnError(int msgId);
}
