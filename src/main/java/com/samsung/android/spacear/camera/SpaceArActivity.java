/*
 * Runs the AR camera screen: onCreate builds the settings, the engine and the main UI fragment,
 * and each resume/pause pair starts and stops the engine, receivers, sensors and timers. Engine
 * callbacks (preview started, picture or video saved, recording prepared or finished, errors) come
 * back here to update the latest-media record, sounds, timers and dialogs. Dialogs are fragments
 * tagged with their DialogId ordinal, so every show, dismiss and visibility check looks them up by
 * that tag. A HandlerThread runs media queries, call-state registration and the update check,
 * while MainHandler runs the inactivity timeout and the delayed system-sound mute. Per-launch
 * flags are cleared together by resetFlags in onPause, so each resume starts its first-preview
 * logic afresh.
 */
package com.samsung.android.spacear.camera;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.UserHandle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.EventLog;
import android.util.Log;
import android.util.Size;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.samsung.android.camera.feature.Feature;
import com.samsung.android.feature.SemFloatingFeature;
import com.samsung.android.spacear.R;
import com.samsung.android.spacear.camera.engine.CommonEngine;
import com.samsung.android.spacear.camera.interfaces.CameraContext;
import com.samsung.android.spacear.camera.interfaces.CameraSettings;
import com.samsung.android.spacear.camera.interfaces.Engine;
import com.samsung.android.spacear.camera.interfaces.GifEventListener;
import com.samsung.android.spacear.camera.interfaces.SoundManager;
import com.samsung.android.spacear.camera.plugin.PlugInGifStickerLoader;
import com.samsung.android.spacear.camera.plugin.PlugInGifStickerStorage;
import com.samsung.android.spacear.camera.plugin.PlugInStickerLoader;
import com.samsung.android.spacear.camera.plugin.PlugInStickerStorage;
import com.samsung.android.spacear.camera.provider.CallStateManager;
import com.samsung.android.spacear.camera.provider.CameraOrientationEventManager;
import com.samsung.android.spacear.camera.provider.CameraTemperatureManager;
import com.samsung.android.spacear.camera.setting.CameraSettingActivity;
import com.samsung.android.spacear.camera.setting.CameraSettingsImpl;
import com.samsung.android.spacear.camera.ui.MainFragment;
import com.samsung.android.spacear.camera.util.BroadcastUtil;
import com.samsung.android.spacear.camera.util.RestrictionPolicyUtil;
import com.samsung.android.spacear.camera.util.StorageUtils;
import com.samsung.android.spacear.camera.widget.CameraToast;
import com.samsung.android.spacear.common.Constants;
import com.samsung.android.spacear.common.PermissionUtils;
import com.samsung.android.spacear.common.SharedPreferencesHelper;
import com.samsung.android.spacear.common.logging.SamsungAnalyticsLogUtil;
import com.samsung.android.spacear.common.manager.AppUpdateCheckManager;
import com.samsung.android.spacear.common.manager.ArLocalBroadcastManager;
import com.samsung.android.spacear.common.manager.ArLocationManager;
import com.samsung.android.spacear.common.util.FileUtil;
import com.samsung.android.spacear.common.util.Util;
import com.samsung.android.tsp.SemTspStateManager;
import com.samsung.android.view.SemWindowManager;
import com.sec.android.app.TraceWrapper;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Provides the preview during capture or recording and provides UI for capture or record.
 */
public class SpaceArActivity extends AppCompatActivity implements View.OnApplyWindowInsetsListener, CameraContext,
        CameraSettings.CameraSettingChangedListener, Engine.GenericEventListener,
        CameraContext.CameraDialogListener, Engine.MakerEventListener {
    private static final String TAG = "SpaceArActivity";

    /**
     * Bundle key for the working directory path, so a recreated activity reuses the same temporary
     * scene directory instead of creating another one.
     */
    private static final String KEY_WORKING_DIRECTORY = "working_directory";

    /**
     * what code of the message MainHandler treats as "no user activity for the timeout"; it
     * finishes the activity unless lock-task mode is active.
     */
    private static final int INACTIVITY_TIMER_EXPIRED_MSG = 1;
    /**
     * 120 * 1000 = 120000 ms, so the activity finishes two minutes after the last
     * restartInactivityTimer call, unless a recording is in progress when the timer is started.
     */
    private static final int INACTIVITY_TIMEOUT = 120 * 1000;

    /**
     * what code of the delayed message that mutes system sounds after a recording has been
     * prepared.
     */
    private static final int DISABLE_SYSTEM_SOUND_MSG = 3;
    /**
     * Delay in milliseconds before the mute runs; if onVideoRecordingFinished comes within these
     * 500 ms it removes the message and the mute never happens.
     */
    private static final int DELAY_TIME_TO_DISABLE_SYSTEM_SOUND = 500;

    private ViewGroup mBaseLayout;
    private Engine mEngine;
    private MainFragment mMainFragment;

    /**
     * Handler on mBackgroundHandlerThread's looper; it is created in onCreate and every later post
     * (media updates, call state, update check) depends on it.
     */
    private Handler mBackgroundHandler;
    private HandlerThread mBackgroundHandlerThread;

    private CameraSettings mCameraSettings;
    private PlugInStickerLoader mPlugInStickerLoader;
    private PlugInGifStickerLoader mPlugInGifStickerLoader;

    public boolean mIsPlaneDetected = false;
    private CallStateManager mCallStateManager;
    private SoundManagerImpl mSoundManager;
    /**
     * Static, so it outlives a single instance: it holds the settings of whichever instance
     * resumed last, onResume compares it to its own settings to detect another instance, and
     * onDestroy clears it only if it still points at this instance's settings.
     */
    public static CameraSettingsImpl mParcelableCameraSettings;
    private LatestMediaContent mLatestMedia;
    /**
     * Lock shared by onStartPreviewCompleted, onStartPreviewRequested and resetFlags so each
     * first-preview flag is tested and set as one step.
     */
    private final Object mLaunchCheckLock = new Object();

    /**
     * Copied from the key_preload_expiry extra in scene-loading launches and changeable through
     * setDynamicPreload.
     */
    private boolean mDynamicPreload = false;
    private boolean mIsSceneLoading;
    /**
     * Filled from the key_scene_type extra, with 1 as the default, only when the activity is
     * launched in scene-loading mode.
     */
    private int mSceneType;
    private String mSceneId = null;
    /**
     * Temporary scene directory: restored from the saved state or freshly created in onCreate, and
     * deleted recursively in onDestroy only when the activity is finishing.
     */
    private File mWorkingDirectory = null;
    private String mAnchorId = null;

    /**
     * Caches only a positive AR runtime check; while it stays false, isArCoreAvailable repeats the
     * check on every call.
     */
    private boolean mIsLatestArCoreApkInstalled = false;
    private boolean mIsBackPressed = false;
    private String mActiveSceneName = "";

    private boolean mTextVideoTipPrefs = true;
    private boolean mPickVideoTipPrefs = true;

    /**
     * Copy-on-write list, so notifyPreviewLayoutChangedEvent iterates a snapshot and a listener
     * may unregister itself during its own callback.
     */
    private List<PreviewLayoutChangedListener> mPreviewLayoutChangedListenerLists
            = new CopyOnWriteArrayList<>();

    /**
     * Single shared instance so changePreviewSurfaceSize can remove a still-pending post before
     * posting again, which merges rapid layout changes into one notification.
     */
    private final Runnable mPreviewLayoutChangedRunnable = () -> {
        Log.v(TAG, "mPreviewLayoutChangedRunnable");
        notifyPreviewLayoutChangedEvent();
    };

    /**
     * Set while the "no image" toast is considered on screen; the callback added on API 30 and
     * later sets it back to null when the toast hides.
     */
    private Toast mNoImageToast = null;

    /**
     * The field initializer runs on the thread that constructs the activity, so this handler uses
     * that thread's looper; onDestroy sets it to null.
     */
    private MainHandler mMainHandler = new MainHandler(this);

    private CameraBroadcastReceiver mBroadcastReceiver;

    /**
     * One-shot guard for finishOnError, cleared by resetFlags on every pause so a new foreground
     * session can report an error again.
     */
    private boolean mIsErrorHandled = false;
    private boolean mIsFirstStartingPreviewCompleted = false;
    private boolean mIsFirstStartingPreviewRequested = false;

    /**
     * True when the launch intent asked to open settings directly; startEngine then refuses to
     * start and startCameraSettingActivity skips its capture check.
     */
    private boolean mIsFromApplicationSettings = false;
    /**
     * Set in onPostCreate and cleared in onPause; while it is true, onResume and
     * initializeCameraMode() skip the work that onCreate has just done.
     */
    private boolean mIsLaunchedFromOnCreate = false;
    /**
     * Updated by the HEADSET_PLUG local broadcast and read by onVideoRecordingPrepared to show the
     * earphone-microphone toast.
     */
    private boolean mIsMicrophonePlugged = false;

    /**
     * Registered in onResume and unregistered in onPause through ArLocalBroadcastManager, so these
     * actions are handled only while the activity is in the foreground.
     */
    private final BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.v(TAG, "onReceive - action : " + action);
            if (action == null) {
                return;
            }
            switch (action) {
                case "camera.action.CAMERA_DISABLED":
                    // Returns early when the overheat dialog is already visible, so repeated
                    // broadcasts neither stack dialogs nor queue more delayed finishes.
                    if (isCameraDialogVisible(DialogId.OVERHEAT)) {
                        return;
                    }
                    showCameraDialog(DialogId.OVERHEAT,
                            getString(R.string.warning_msg),
                            getString(R.string.temperature_too_high_camera_off,
                                    getResources().getString(R.string.app_name),
                                    getResources().getString(R.string.app_name)));
                    // The delayed finish (5000 ms) is posted on mMainHandler, giving the user time
                    // to read the overheat dialog before the screen closes.
                    mMainHandler.postDelayed(() -> {
                        finish();
                    }, 5000);
                    break;
                // AR-disabled overheat: a long toast is shown and the activity finishes at once,
                // with no dialog.
                case "camera.action.CAMERA_AR_DISABLED":
                    CameraToast.makeText(SpaceArActivity.this,
                            getString(R.string.temperature_too_high_ar_camera_disable,
                                    getResources().getString(R.string.app_name)),
                            Toast.LENGTH_LONG).show(false);
                    finish();
                    break;
                case "camera.action.CAMERA_AR_WARNING":
                    CameraToast.makeText(SpaceArActivity.this,
                            getString(R.string.temperature_too_high_ar_camera_warning,
                                    getResources().getString(R.string.app_name)),
                            Toast.LENGTH_LONG).show(false);
                    break;
                case "camera.action.HEADSET_PLUG":
                    mIsMicrophonePlugged =
                            intent.getBooleanExtra("microphone_plugged", false);
                    break;
                // Only matters while the GIF network error dialog is up: once the network is back,
                // that dialog is dismissed and the GIF privacy-agree flow is re-run with isDialog
                // false.
                case "camera.action.NETWORK_STATE_CHANGED":
                    if (isCameraDialogVisible(DialogId.GIF_NETWORK_ERROR_DLG)) {
                        if (Util.isNetworkAvailable(context)) {
                            dismissCameraDialog(DialogId.GIF_NETWORK_ERROR_DLG);
                            gifPrivacyAgreeCallBack(false);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Set in onRestart and cleared by resetFlags; it decides whether onResume resumes the AR
     * processor and whether onCameraEnterCompleted shows the smart-view guide.
     */
    private boolean mIsRestarted = false;
    private boolean mIsRunning = false;
    /**
     * True from the moment launchGallery starts the gallery until onResume or a failed launch;
     * while it is true, isShootingAvailable blocks capture and recording.
     */
    private boolean mIsGalleryActivityLaunching = false;
    /**
     * Set after the settings activity is started and cleared in onResume, so a double tap cannot
     * open settings twice.
     */
    private boolean mIsSettingActivityLaunching = false;

    /**
     * Local receiver that reacts to the sticker refresh action by re-selecting the sticker;
     * releasePlugInStickers unregisters it.
     */
    private final BroadcastReceiver mStickerUpdateBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.v(TAG, "onReceive - action : " + action);
            if (action == null) {
                return;
            }
            switch (action) {
                case "camera.action.ACTION_REFRESH_STICKERS":
                    Log.d(TAG, "ACTION_REFRESH_STICKERS");
                    updateStickerId();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Starts as UNDEFINED, so with landscape support the first configuration change always differs
     * and triggers updatePreviewLayout.
     */
    private int mCurrentScreenOrientation = Configuration.ORIENTATION_UNDEFINED;

    /**
     * Takes the aspect ratio of the preview layout rectangle and picks the best match from the
     * engine's supported preview sizes; it needs mEngine to be initialized.
     */
    @Override
    public Size calculateFixedSurfaceSize(Rect previewLayoutRect) {
        List<Size> supportedPreviewSizeList = mEngine.getCapability().getAvailablePreviewSizes();
        double ratio = Util.getAspectRatio(previewLayoutRect.width(), previewLayoutRect.height());
        return Util.getOptimalPreviewSize(getContext(), supportedPreviewSizeList, ratio);
    }

    /**
     * Fits the chosen preview ratio inside the screen without cropping and returns the rectangle
     * in window coordinates. Example, portrait 1080x2400 at 4:3: height = 1080 * 4/3 = 1440, which
     * is within 2400, so width = 1080, x = 0, and y is then moved down by the action-bar height.
     */
    @Override
    public Rect calculatePreviewLayoutRect(int previewRatio) {
        int width, height, x, y, windowWidth, windowHeight;
        windowWidth = Util.getScreenWidthPixels(getContext());
        windowHeight = Util.getScreenHeightPixels(getContext());
        // The ratio from getAspectRatio is long side over short side, so it multiplies the short
        // window edge to give the long preview edge in both orientations.
        boolean isLandscape = windowWidth > windowHeight;
        double ratio = getAspectRatio(previewRatio);

        // Landscape: the long side is horizontal. If the scaled width overflows, the width is
        // clamped to the window and the height is derived back from it, then the preview is
        // centred vertically.
        if (isLandscape) {
            width = (int) (windowHeight * ratio);
            if (width > windowWidth) {
                width = windowWidth;
                height = (int) (width / ratio);
            } else {
                height = windowHeight;
            }
            x = 0;
            y = (windowHeight - height) / 2;
        } else {
            height = (int) (windowWidth * ratio);
            if (height > windowHeight) {
                height = windowHeight;
                width = (int) (height / ratio);
            } else {
                width = windowWidth;
            }
            x = (windowWidth - width) / 2;
            y = 0;
        }

        // Offsets for 4:3 and 16:9 only: in portrait the preview moves below the action bar; in
        // landscape it moves right by that amount only when it does not fill the whole width.
        // Square and full-screen keep the centred origin. Any other ratio throws.
        switch (previewRatio) {
            case CameraSettings.PREVIEW_RATIO_NORMAL: // 4:3
            case CameraSettings.PREVIEW_RATIO_WIDE: // 16:9
                if (isLandscape) {
                    if (width != windowWidth) {
                        x = (int) getResources().getDimension(R.dimen.actionbar_height);
                    }
                } else {
                    y = (int) getResources().getDimension(R.dimen.actionbar_height);
                }
                break;
            case CameraSettings.PREVIEW_RATIO_SQUARE: // 1:1
            case CameraSettings.PREVIEW_RATIO_SUPER_WIDE: // full screen
                break;
            default:
                throw new IllegalArgumentException("Not supported preview ratio : " + previewRatio);
        }

        Log.d(TAG, "calculatePreviewLayoutRect(normal) - w : " + width + ", h : "
                + height + " , window w : " + windowWidth + ", h : " + windowHeight
                + ", windowRatio="
                + Util.getAspectRatio(windowWidth, windowHeight) + ", getDisplayRotation="
                + getDisplayRotation());
        Log.d(TAG, "calculatePreviewLayoutRect(normal) - x : " + x + ", y : " + y + " w : "
                + width + ", h : " + height);

        // Casting to int truncates, so the rectangle can be a pixel smaller than the exact ratio.
        return new Rect(x, y, x + width, y + height);
    }

    /**
     * Applies a new layout rectangle and engine surface size together, but only when either one
     * differs from the current value (see isChangePreviewSurfaceSizeRequired).
     */
    @Override
    public void changePreviewSurfaceSize(Rect previewLayoutRect, Size fixedPreviewSize) {
        PreviewFrameLayout previewFrameLayout = getPreviewFrameLayout();
        if (!isChangePreviewSurfaceSizeRequired(previewLayoutRect, fixedPreviewSize)) {
            Log.w(TAG, "changePreviewSurfaceSize - ignore this case "
                    + "because preview rect and size are the same with previous one.");
            return;
        }

        Log.v(TAG, "changePreviewSurfaceSize - fixed preview size : "
                + fixedPreviewSize.toString());
        mEngine.setFixedSurfaceSize(fixedPreviewSize.getWidth(), fixedPreviewSize.getHeight());
        // The frame is hidden while it is resized and shown again afterwards, so the layout change
        // happens on an invisible view.
        previewFrameLayout.setVisibility(View.INVISIBLE);

        previewFrameLayout.setPreviewLayout(previewLayoutRect.left, previewLayoutRect.top,
                previewLayoutRect.width(), previewLayoutRect.height());

        previewFrameLayout.setVisibility(View.VISIBLE);

        // Removing the pending runnable before posting leaves at most one layout-changed
        // notification queued, and it runs after the relayout has been requested.
        mMainHandler.removeCallbacks(mPreviewLayoutChangedRunnable);
        mMainHandler.post(mPreviewLayoutChangedRunnable);
    }

    /**
     * Finds the dialog by its ordinal tag; does nothing when no such fragment exists.
     * dismissAllowingStateLoss also works after the state has been saved.
     */
    @Override
    public void dismissCameraDialog(DialogId id) {
        DialogFragment dialogFragment = (DialogFragment) getSupportFragmentManager()
                .findFragmentByTag(Integer.toString(id.ordinal()));
        if (dialogFragment == null) {
            return;
        }

        dialogFragment.dismissAllowingStateLoss();
    }

    /**
     * Ignores repeated calls once finishing has begun; the overheat, error, inactivity and restart
     * paths may each call finish.
     */
    @Override
    public void finish() {
        Log.v(TAG, "finish");

        if (isFinishing()) {
            Log.v(TAG, "finish : return. Activity is finishing.");
            return;
        }

        super.finish();
    }

    /**
     * Turns an engine error code into at most one user-facing result per foreground session:
     * nothing when paused, nothing after the first error, otherwise a dialog, toast or immediate
     * finish.
     */
    @Override
    public void finishOnError(int errorCode) {
        Log.e(TAG, "finishOnError : " + errorCode);

        String errorMsg;
        String alertMsg = getString(R.string.warning_msg);

        if (!mIsRunning) {
            // This logic is to prevent from showing more than one alert dialog to user.
            Log.w(TAG, "finishOnError - return. Activity is not running.");
            return;
        }

        // The flag is set before the switch, so even the cases that return early (disabled, busy,
        // busy-open) block any later error until resetFlags runs in onPause.
        if (mIsErrorHandled) {
            Log.w(TAG, "finishOnError : return. error is already handled.");
            return;
        }

        mIsErrorHandled = true;

        switch (errorCode) {
            // Connection failures are written to the event log and broadcast as a camera failure,
            // like the generic hardware failure case below.
            case Engine.ERROR_MAKER_CONNECT_FAIL:
                errorMsg = getString(R.string.unknown_error_callback_msg);
                EventLog.writeEvent(EventLog.getTagCode("am_crash"),
                        getPackageName() + " : " + errorMsg + "(" + errorCode + ")");
                BroadcastUtil.sendCameraFailedBroadcast(this, errorCode);
                break;
            case Engine.ERROR_MEDIA_RECORDER_BUFFER_OVERFLOW:
                errorMsg = getString(R.string.buffer_overflow_error_msg);
                break;
            case Engine.ERROR_RECORDING_FAIL:
                errorMsg = getString(R.string.recording_failed_msg);
                break;
            case Engine.ERROR_CAMERA_SERVICE:
                errorMsg = getString(R.string.media_server_died_msg);
                break;
            // Camera disabled by policy closes silently; startEngine reaches this branch when a
            // restriction is found.
            case Engine.ERROR_CAMERA_DISABLED:
                finish();
                return;
            // Busy camera: a local broadcast and a toast, then finish, with no dialog.
            case Engine.ERROR_CAMERA_BUSY:
                ArLocalBroadcastManager.send(getContext(),
                        new Intent("camera.action.ERROR_CAMERA_BUSY"));
                CameraToast.makeText(this, getString(R.string.camera_busy_msg),
                        Toast.LENGTH_LONG, true).show();
                finish();
                return;
            // Busy-on-open shows its own dialog and returns, so no FINISH_ON_ERROR dialog follows.
            case Engine.ERROR_CAMERA_BUSY_OPEN:
                showCameraDialog(DialogId.CAMERA_BUSY);
                return;
            // Take-picture, device, open and every unknown code share the hardware-failure
            // message, the event-log entry and the failure broadcast.
            case Engine.ERROR_TAKE_PICTURE:
            case Engine.ERROR_CAMERA_DEVICE:
            case Engine.ERROR_CAMERA_OPEN:
            default:
                errorMsg = getString(R.string.open_hw_failed_msg);
                EventLog.writeEvent(EventLog.getTagCode("am_crash"),
                        getPackageName() + " : " + errorMsg + "(" + errorCode + ")");
                BroadcastUtil.sendCameraFailedBroadcast(this, errorCode);
                break;
        }

        // Shows the finish dialog only when it is not already up, with the generic warning title
        // and the message picked above.
        if (!isCameraDialogVisible(DialogId.FINISH_ON_ERROR)) {
            showCameraDialog(DialogId.FINISH_ON_ERROR, alertMsg, errorMsg);
        }
    }

    @Override
    public String getActiveSceneName() {
        return mActiveSceneName;
    }

    @Override
    public void setActiveSceneName(String sceneName) {
        mActiveSceneName = sceneName;
    }

    @Override
    public String getAnchorId() {
        return mAnchorId;
    }

    @Override
    public void setAnchorId(String anchorId) {
        mAnchorId = anchorId;
    }

    @Override
    public Handler getBackgroundHandler() {
        return mBackgroundHandler;
    }

    @Override
    public CameraSettings getCameraSettings() {
        return mCameraSettings;
    }

    /**
     * Returns the application context, not the activity, so anything built from it has no activity
     * theme or window.
     */
    @Override
    public Context getContext() {
        return getApplicationContext();
    }

    @Override
    public int getDisplayRotation() {
        return getWindowManager().getDefaultDisplay().getRotation();
    }

    @Override
    public boolean getIsPlaneDetected() {
        return mIsPlaneDetected;
    }

    @Override
    public void setIsPlaneDetected(boolean isPlaneDetected) {
        this.mIsPlaneDetected = isPlaneDetected;
    }

    @Override
    public LatestMedia getLatestMedia() {
        return mLatestMedia;
    }

    @Override
    public Handler getMainHandler() {
        return mMainHandler;
    }

    @Override
    public boolean getPickVideoTip() {
        return mPickVideoTipPrefs;
    }

    /**
     * Reads the rectangle that changePreviewSurfaceSize or updatePreviewLayout last stored on the
     * preview frame.
     */
    @Override
    public Rect getPreviewLayoutRect() {
        return ((PreviewFrameLayout) findViewById(R.id.camera_preview)).getPreviewRect();
    }

    @Override
    public boolean getResolveViewVisibility() {
        return mMainFragment.getNotifierResolveVisibility();
    }

    @Override
    public String getSceneId() {
        return mSceneId;
    }

    @Override
    public int getSceneType() {
        return mSceneType;
    }

    @Override
    public SoundManager getSoundManager() {
        return mSoundManager;
    }

    @Override
    public boolean getTextVideoTip() {
        return mTextVideoTipPrefs;
    }

    @Override
    public File getWorkingDirectory() {
        return mWorkingDirectory;
    }

    @Override
    public void gifPrivacyAgreeCallBack(boolean isDialog) {
        mMainFragment.onGifPrivacyPolicyAgree(isDialog);
    }

    /**
     * A false result is never cached, so every call after a failed check runs ArCoreChecker again
     * until it succeeds.
     */
    @Override
    public boolean isArCoreAvailable() {
        if (!mIsLatestArCoreApkInstalled) {
            mIsLatestArCoreApkInstalled = ArCoreChecker.checkArCoreApk(getContext());
        }

        return mIsLatestArCoreApkInstalled;
    }

    @Override
    public boolean isBackPressed() {
        return mIsBackPressed;
    }

    /**
     * Counts every DialogId whose fragment is showing; any count above zero means true.
     */
    @Override
    public boolean isCameraDialogVisible() {
        int count = 0;
        for (DialogId eachId : DialogId.values()) {
            if (isCameraDialogVisible(eachId)) {
                Log.v(TAG, "isCameraDialogVisible : " + eachId);
                count++;
            }
        }

        return count > 0;
    }

    /**
     * Visible only when the tagged fragment exists, has a dialog, is added, not detached, not
     * hidden, and its dialog is showing; a fragment that exists but is being torn down counts as
     * not visible.
     */
    @Override
    public boolean isCameraDialogVisible(DialogId id) {
        if (id == null) {
            return false;
        }

        DialogFragment dialogFragment = (DialogFragment) getSupportFragmentManager()
                .findFragmentByTag(Integer.toString(id.ordinal()));
        return (dialogFragment != null && dialogFragment.getDialog() != null
                && dialogFragment.isAdded() && !dialogFragment.isDetached()
                && !dialogFragment.isHidden() && dialogFragment.getDialog().isShowing());
    }

    /**
     * Currently capture is blocked only while the gallery is launching, through
     * isShootingAvailable.
     */
    @Override
    public boolean isCaptureAvailable() {
        if (!isShootingAvailable()) {
            return false;
        }

        return true;
    }

    /**
     * Covers the four still-capture states; RECORDING is not among them, so this returns false
     * during video recording.
     */
    @Override
    public boolean isCapturing() {
        return mEngine.isCurrentCaptureState(Engine.CaptureState.PREPARING)
                || mEngine.isCurrentCaptureState(Engine.CaptureState.CAPTURING)
                || mEngine.isCurrentCaptureState(Engine.CaptureState.STARTING)
                || mEngine.isCurrentCaptureState(Engine.CaptureState.STOPPING);
    }

    /**
     * True when either the layout rectangle or the engine's fixed surface size differs, so a
     * change of either one alone forces a full update.
     */
    @Override
    public boolean isChangePreviewSurfaceSizeRequired(Rect newRect, Size fixedPreviewSize) {
        boolean isRequired = !getPreviewLayoutRect().equals(newRect)
                || !mEngine.getFixedSurfaceSize().equals(fixedPreviewSize);
        Log.w(TAG, "isChangePreviewSurfaceSizeRequired : " + isRequired);
        return isRequired;
    }

    @Override
    public boolean isDestroying() {
        return isDestroyed();
    }

    @Override
    public boolean isDynamicPreloadEnable() {
        return mDynamicPreload;
    }

    @Override
    public boolean isRecording() {
        return mEngine.isCurrentCaptureState(Engine.CaptureState.RECORDING);
    }

    /**
     * Checks conditions in a fixed order and returns false at the first failure. With
     * checkMoreCondition true it also checks that shooting is allowed and that the engine is
     * PREVIEWING, and shows a toast or dialog for each failure; with false it only logs.
     */
    @Override
    public boolean isRecordingAvailable(boolean checkMoreCondition) {
        if (checkMoreCondition && !isShootingAvailable()) {
            return false;
        }

        if (isCapturing()) {
            Log.w(TAG, "Recording is not available - Capturing.");
            return false;
        }

        if (RestrictionPolicyUtil.isVideoRecordRestricted(getApplicationContext())) {
            if (checkMoreCondition) {
                CameraToast.makeText(this,
                        RestrictionPolicyUtil.getVideoRecordingRestrictedStringId(),
                        Toast.LENGTH_SHORT).show();
            }
            Log.w(TAG, "Recording is not available - Video recording is restricted.");
            return false;
        }

        if (RestrictionPolicyUtil.isAudioRecordRestricted(getApplicationContext())) {
            if (checkMoreCondition) {
                CameraToast.makeText(this,
                        RestrictionPolicyUtil.getAudioRecordRestrictedStringId(),
                        Toast.LENGTH_SHORT).show();
            }
            Log.w(TAG, "Recording is not available - Audio recording is restricted!!!");
            return false;
        }

        if (RestrictionPolicyUtil.isMicroPhoneRestricted(getApplicationContext())) {
            if (checkMoreCondition) {
                CameraToast.makeText(this,
                        RestrictionPolicyUtil.getMicrophoneRestrictedStringId(),
                        Toast.LENGTH_SHORT).show();
            }
            Log.w(TAG, "Recording is not available - Microphone is restricted.");
            return false;
        }

        // When the recording storage is 1, the SD-card write restriction is checked as well; other
        // storage values skip that check.
        int type = mEngine.getRecordingManager().getRecordingStorage();
        if (type == 1
                && RestrictionPolicyUtil.isSdCardWriteRestricted(getApplicationContext())) {
            if (checkMoreCondition) {
                CameraToast.makeText(this,
                        RestrictionPolicyUtil.getSdCardWriteRestrictedStringId(),
                        Toast.LENGTH_SHORT).show();
            }
            Log.w(TAG, "Recording is not available - SD card writing is restricted.");
            return false;
        }
        // Uses the cached storage status for the chosen storage; any status other than OK shows
        // the storage dialog.
        if (StorageUtils.getCachedStorageStatus(type) != StorageUtils.STORAGE_STATUS_OK) {
            if (checkMoreCondition) {
                showCameraDialog(DialogId.STORAGE_STATUS);
            }
            Log.w(TAG, "Recording is not available - Storage status is not ok");
            return false;
        }
        // Threshold of 20 MB
        if (StorageUtils.getAvailableStorage(type) < StorageUtils.LOW_STORAGE_THRESHOLD_FOR_RECORDING) {
            // Both the bad-status case and the low-space case open the same STORAGE_STATUS dialog.
            if (checkMoreCondition) {
                showCameraDialog(DialogId.STORAGE_STATUS);
            }
            Log.w(TAG, "Recording is not available - "
                    + "Available storage is lower than threshold : "
                    + StorageUtils.getAvailableStorage(type));
            return false;
        }

        // Only the user-facing path requires the engine to be PREVIEWING.
        if (checkMoreCondition) {
            if (!mEngine.isCurrentState(Engine.State.PREVIEWING)) {
                Log.w(TAG, "Recording is not available - current state is not PREVIEWING");
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean isRunning() {
        return mIsRunning;
    }

    @Override
    public boolean isSceneLoading() {
        return mIsSceneLoading;
    }

    @Override
    public void setSceneLoading(boolean loading) {
        mIsSceneLoading = loading;
    }

    /**
     * Stickers are offered only outside Knox and work-profile modes and only for the device owner
     * user.
     */
    @Override
    public boolean isStickerSupported() {
        return !Util.isKNOXMode() && !Util.isAFWMode(this) && Util.isOwner();
    }

    /**
     * Opens the gallery on the newest item this app saved. It fails when a launch is already in
     * progress, when no media can be found (shows a toast), or when the gallery activity is
     * missing (shows a mode-specific toast).
     */
    @Override
    public boolean launchGallery() {
        if (mIsGalleryActivityLaunching) {
            Log.w(TAG, "launchGallery - Gallery is launching already.");
            return false;
        }

        // Update media centre for latest item.
        if (mLatestMedia != null) {
            // Asks the media scanner to scan the latest item's URI first, so the gallery can list
            // the newest capture.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, mLatestMedia.getUri()));
        }
        Intent intent = new Intent();
        intent.putExtra("from-Camera", true);
        intent.setClassName("com.sec.android.gallery3d",
                "com.sec.android.gallery3d.app.GalleryActivity");
        // updateGalleryIntent fills in the action, data and extras; a false result means there is
        // nothing to show.
        if (!updateGalleryIntent(intent)) {
            Log.w(TAG, "launchGallery : returned because there is no image or video to show");
            showNoImageToast();
            return false;
        }

        try {
            Log.v(TAG, "launchGallery - startActivity. dataTaken : "
                    + intent.getLongExtra("data", 0)
                    + ", orientation : " + intent.getIntExtra("orientation", -1)
                    + ", data : " + intent.getDataString());
            // Set before startActivity so capture is blocked right away; the catch block clears it
            // again if the launch fails.
            mIsGalleryActivityLaunching = true;
            startActivity(intent, ActivityOptions.makeCustomAnimation(
                    getContext(), R.anim.activity_enter, R.anim.activity_exit).toBundle());
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "Gallery was disabled!!");
            mIsGalleryActivityLaunching = false;

            // In ultra power saving mode the gallery may be disabled, so that mode gets its own
            // message naming the gallery.
            if (Util.isUltraPowerSavingMode(getApplicationContext())) {
                CameraToast.makeText(this, getResources().getString(
                        R.string.application_disable_toast_message, getResources().getString(
                                R.string.gallery_app_name_in_upsm)), Toast.LENGTH_LONG).show();
            } else {
                CameraToast.makeText(this, R.string.activity_not_found_exception,
                        Toast.LENGTH_SHORT).show();
            }

            return false;
        }

        // Cancels the default transition after the custom enter/exit animation has been requested.
        overridePendingTransition(0, 0);
        return true;
    }

    @Override
    public boolean launchSaveScene(String sceneId) {
        // Passes the current location (from ArLocationManager with false) to the fragment with the
        // scene id; it always returns true.
        Location currentLocation = ArLocationManager.getInstance(this).getCurrentLocation(false);
        mMainFragment.onSaveSceneClick(sceneId, currentLocation);
        return true;
    }

    @Override
    public boolean launchSceneList() {
        Log.v(TAG, "launchSceneList");
        Intent intent = new Intent();
        intent.setClassName("com.samsung.android.spacear",
                "com.samsung.android.spacear.scene.SceneListActivity");
        // CLEAR_TOP with SINGLE_TOP reuses a scene list activity already in the task instead of
        // stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        overridePendingTransition(0, 0);
        return true;
    }

    /**
     * Starts a GIF search only when the network is up and the GIF privacy setting is ON; a new
     * search replaces the previous loader unless that loader still has a call running.
     */
    @Override
    public void loadPlugInGifStickers(String searchText) {
        Log.v(TAG, "loadPlugInGifSticker : " + searchText);
        if (!(Util.isNetworkAvailable(getContext()) && mCameraSettings
                .getGifPrivacyPolicySetting() == CameraSettings.GIF_PRIVACY_POLICY_SETTING_ON)) {
            // In the case of privacy policy, return without loading GifSticker.
            return;
        }
        // The stored GIF results are cleared before the busy check, so even a skipped search
        // leaves the list empty.
        PlugInGifStickerStorage.clear();
        if (mPlugInGifStickerLoader != null && mPlugInGifStickerLoader.isCallOngoing()) {
            // If gif stickers are already loading, return.
            return;
        }
        // Cancels the old loader's requests before a new loader takes its place.
        releasePlugInGifStickers();
        mPlugInGifStickerLoader = new PlugInGifStickerLoader(this);
        mPlugInGifStickerLoader.loadGifStickers(searchText);
    }

    /**
     * Downloads one GIF through the current loader, creating one only if none exists; like the
     * search, it does nothing without network and privacy consent.
     */
    @Override
    public void loadSingleGifSticker(String gifUrl, String gifPath,
            GifEventListener.GifDownloadCallback callback) {
        Log.v(TAG, "loadSingleGifSticker");
        if (!(Util.isNetworkAvailable(getContext()) && mCameraSettings
                .getGifPrivacyPolicySetting() == CameraSettings.GIF_PRIVACY_POLICY_SETTING_ON)) {
            // In the case of privacy policy, return without loading GifSticker.
            return;
        }
        if (mPlugInGifStickerLoader == null) {
            mPlugInGifStickerLoader = new PlugInGifStickerLoader(this);
        }
        mPlugInGifStickerLoader.downloadGifSticker(gifUrl, gifPath, callback);
    }

    /**
     * Records the display cutout rectangles (null when there is no cutout) and reapplies the
     * cutout layout; the insets are returned unchanged, so nothing is consumed.
     */
    @Override
    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        Log.i(TAG, "onApplyWindowInsets");
        DisplayCutout cutout = insets.getDisplayCutout();
        if (cutout != null) {
            mBoundingRects = cutout.getBoundingRects();
            for (Rect rect : mBoundingRects) {
                Log.d(TAG, "Bound rect : " + rect);
            }

        } else {
            mBoundingRects = null;
        }
        applyCutoutDisplayLayout();
        return insets;
    }

    /**
     * Reads a floating-feature string and, when it lists deadzone_v2, sets touch dead zones on the
     * decor view; nothing is set when the string is absent.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        final String MANAGER_SUPPORT = SemFloatingFeature.getInstance().getString(
                "SEC_FLOATING_FEATURE_FRAMEWORK_SUPPORT_TSP_STATE_MANAGER");
        if (MANAGER_SUPPORT != null && MANAGER_SUPPORT.contains("deadzone_v2")) {
            Bundle bundle = new Bundle();
            // Touch deadzone ratios at the screen edges
            bundle.putString("deadzone_v2", "0.69%,3.61%,5.07%,3.61%");
            SemTspStateManager.setDeadZone(getWindow().getDecorView(), bundle);
        }
    }

    /**
     * Only the STORAGE key is handled; the available-storage call gets the new storage value and
     * its return value is discarded.
     */
    @Override
    public void onCameraSettingChanged(CameraSettings.Key key, int value) {
        switch (key) {
            case STORAGE:
                StorageUtils.getAvailableStorage(value);
                break;
            default:
                break;
        }
    }

    /**
     * Finishes in desktop mode. On flexible displays it restarts the activity with the same
     * intent; otherwise it only relayouts the preview when the orientation actually changed and
     * landscape is supported.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Log.d(TAG, "onConfigurationChanged - orientation : " + newConfig.orientation
                + ", sw" + newConfig.smallestScreenWidthDp + "dp, w"
                + newConfig.screenWidthDp + "dp, h" + newConfig.screenHeightDp + "dp");

        if (Util.isDesktopMode(this)) {
            Log.d(TAG, "Configuration changed. Desk mode enabled");
            CameraToast.makeText(this, getString(R.string.dex_not_supported,
                    getString(R.string.app_name)), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Moves UI component to proper position.
        if (Feature.SUPPORT_FLEXIBLE_DISPLAY) {
            Log.d(TAG, "onConfigurationChanged - Display size changed");
            // Does not restart while already finishing or when not in the foreground, which avoids
            // launching a duplicate.
            if (isFinishing() || !mIsRunning) {
                return;
            }
            Log.d(TAG, "onConfigurationChanged - Restart App");
            // Finishing and then starting the same intent rebuilds the UI for the new display
            // size; the transition is cancelled so the restart is not animated.
            finish();
            startActivity(getIntent());
            overridePendingTransition(0, 0);
        } else {
            if (Util.isLandscapeModeSupported(this)) {
                if (mCurrentScreenOrientation != newConfig.orientation) {
                    mCurrentScreenOrientation = newConfig.orientation;
                    updatePreviewLayout();
                }
            }
        }
    }

    @Override
    public void onConnectMakerPrepared(Engine.ConnectionInfo connection) {
        Log.v(TAG, "onConnectMakerPrepared");
    }

    @Override
    public void onCreateDialog(DialogId id) {
        Log.d(TAG, "onCreateDialog : " + id.ordinal());
    }

    @Override
    public void onDismissDialog(DialogId id) {
        Log.d(TAG, "onDismissDialog : " + id.ordinal());
    }

    @Override
    public void onEnterAnimationComplete() {
        Log.v(TAG, "onEnterAnimationComplete");
    }

    /**
     * Gives the main fragment the first chance to consume the key; only keys it does not consume
     * reach the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.v(TAG, "onKeyDown");
        TraceWrapper.traceBegin("onKeyDown");

        TraceWrapper.traceEnd();

        if (mMainFragment != null) {
            if (mMainFragment.onKeyDown(keyCode)) {
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.v(TAG, "onKeyUp");
        TraceWrapper.traceBegin("onKeyUp");

        TraceWrapper.traceEnd();

        if (mMainFragment != null) {
            if (mMainFragment.onKeyUp(keyCode, event)) {
                return true;
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Entering multi-window always finishes; the explanatory toast is shown only when the activity
     * is in the foreground.
     */
    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        Log.v(TAG, "onMultiWindowModeChanged");
        if (isInMultiWindowMode) {
            if (mIsRunning) {
                if (Util.isMultiWindowSplitScreen()) {
                    Toast.makeText(this, getResources().getString(
                            R.string.not_support_splitscreen), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, getResources().getString(
                            R.string.not_support_multiwindow, getResources().getString(
                                    R.string.app_name)), Toast.LENGTH_LONG).show();
                }
            }

            finish();
        }
    }

    /**
     * Opens Wi-Fi settings with a request code that onActivityResult does not handle, so the
     * result is ignored.
     */
    public void onNetworkSettingsBtnClicked() {
        getActivity().startActivityForResult(new Intent("android.settings.WIFI_SETTINGS"), Constants.REQUEST_CODE_NETWORK_SETTING);
    }

    /**
     * After a still picture is saved: refresh the latest media in the background, release the
     * system keys, announce the save locally, and close the async trace opened in
     * handleShutterKeyReleased.
     */
    @Override
    public void onPictureSaved(final Engine.ContentData contentData, boolean skipReview) {
        Log.v(TAG, "onPictureSaved - start");

        // A callback that arrives after destruction is dropped, since the background handler and
        // the engine are being torn down.
        if (isDestroying()) {
            return;
        }

        updateLatestMedia();

        // Hands power, home, recents and back back to the system after the capture.
        requestSystemKeyEvents(false);
        ArLocalBroadcastManager.send(getContext(), new Intent("camera.action.ACTION_PICTURE_SAVED"));

        Log.v(TAG, "onPictureSaved - end");

        Log.i("SpaceARPerformance",
                "Capture - TakePictureSequence : End["
                        + System.currentTimeMillis() + "]");
        TraceWrapper.asyncTraceEnd("TakePictureSequence", 0);
    }

    @Override
    public void onPictureSavingFailed() {
        Log.v(TAG, "onPictureSavingFailed");
        // Falls back to internal storage when writing to the SD card failed
        if (mCameraSettings.getStorage() == CameraSettings.STORAGE_MMC) {
            CameraToast.makeText(this, R.string.cannot_write_file, Toast.LENGTH_SHORT).show();
            mCameraSettings.setStorage(CameraSettings.STORAGE_PHONE);
        }
    }

    /**
     * The AR runtime dialog's OK button starts the install request and, only if that returns true
     * and the engine starts, connects the maker. The location-in-China and data-usage dialogs
     * record network consent and then run the update check.
     */
    @Override
    public void onPositiveButtonClicked(DialogId id) {
        Log.v(TAG, "onPositiveButtonClicked : " + id.toString().toUpperCase());
        switch (id) {
            case DOWNLOAD_AR_CORE_DLG:
                if (ArCoreChecker.requestInstall(getActivity()) && startEngine()) {
                    initializeCameraMode(true);
                }
                break;
            case LOCATION_TAG_GUIDE_CHINA:
            case LOCATION_TAG_GUIDE_CHINA_FIRST_LAUNCH_CAMERA:
            case UPDATE_USING_DATA_DLG:
                SharedPreferencesHelper.savePreferences(getContext(),
                        "pref_network_permission_enabled", true);
                startUpdateCheck();
                break;
            default:
                break;
        }
    }

    @Override
    public void onResolveFailDialog(int state) {
        mMainFragment.handleResolveFailDialogClick(state);
    }

    /**
     * Runs onCameraEnterCompleted only for the first preview after each resume, because resetFlags
     * clears the flag in onPause.
     */
    @Override
    public void onStartPreviewCompleted() {
        Log.v(TAG, "onStartPreviewCompleted");

        synchronized (mLaunchCheckLock) {
            if (!mIsFirstStartingPreviewCompleted) {
                mIsFirstStartingPreviewCompleted = true;
                onCameraEnterCompleted();
            }
        }
    }

    /**
     * Same one-shot guard as onStartPreviewCompleted, for the first preview request of each
     * resume.
     */
    @Override
    public void onStartPreviewRequested() {
        Log.v(TAG, "onStartPreviewRequested");

        synchronized (mLaunchCheckLock) {
            if (!mIsFirstStartingPreviewRequested) {
                mIsFirstStartingPreviewRequested = true;
                onFirstStartPreviewRequested();
            }
        }
    }

    @Override
    public void onSwitchCameraPrepared(int cameraId) {
        Log.v(TAG, "onSwitchCameraPrepared");

        // Stores the id the engine switched to, so updateCameraId later compares against the real
        // current camera.
        mCameraSettings.setCameraId(cameraId);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    public void onTrimMemory(int level) {
        Log.w(TAG, "onTrimMemory : " + level);
        super.onTrimMemory(level);
    }

    /**
     * Any touch or key interaction restarts the two-minute inactivity countdown.
     */
    @Override
    public void onUserInteraction() {
        restartInactivityTimer();
        super.onUserInteraction();
    }

    /**
     * Undoes what onVideoRecordingPrepared did: restarts the timer, resets the audio channel
     * direction to 0, re-enables alert sounds and the vibrator, cancels a pending mute and
     * re-enables system sounds.
     */
    @Override
    public void onVideoRecordingFinished() {
        Log.d(TAG, "onVideoRecordingFinished");
        restartInactivityTimer();

        mSoundManager.switchAudioChannelDirection(0/*orientation*/);
        Util.disableAlertSound(getContext(), false);
        Util.disableVibrator(false);

        // Removing the pending message matters for short recordings: without it the delayed mute
        // could fire after system sounds were re-enabled.
        if (mMainHandler != null) {
            mMainHandler.removeMessages(DISABLE_SYSTEM_SOUND_MSG);
        }
        Util.enableSystemSound(this);
    }

    /**
     * Prepares the device for recording: stops the inactivity timer, silences alerts and
     * vibration, schedules the system-sound mute 500 ms later, and points the audio channel at the
     * last known device orientation.
     */
    @Override
    public void onVideoRecordingPrepared() {
        Log.v(TAG, "onVideoRecordingPrepared - start");
        BroadcastUtil.sendAppInAppBroadcast(getApplicationContext());
        stopInactivityTimer();
        Util.disableAlertSound(getContext(), true);
        Util.disableVibrator(true);

        if (mMainHandler != null) {
            mMainHandler.removeMessages(DISABLE_SYSTEM_SOUND_MSG);
            mMainHandler.sendEmptyMessageDelayed(DISABLE_SYSTEM_SOUND_MSG,
                    DELAY_TIME_TO_DISABLE_SYSTEM_SOUND);
        }

        mSoundManager.switchAudioChannelDirection(CameraOrientationEventManager.getInstance(
                getContext()).getLastOrientation());

        // The earphone-mic toast appears only when the headset reported a microphone and the
        // recording manager has audio recording enabled.
        if (mIsMicrophonePlugged && !mEngine.getRecordingManager().isAudioRecordingDisabled()) {
            Log.d(TAG, "Headset with microphone is plugged");
            CameraToast.makeText(this, R.string.recording_using_earphone_mic,
                    Toast.LENGTH_SHORT).show();
        }
        Log.v(TAG, "onVideoRecordingPrepared - end");
    }

    @Override
    public void onVideoSaved(Engine.ContentData contentData, Bitmap thumbnail) {
        // Refreshes only the latest video in the background, so a later launchGallery targets the
        // new clip.
        updateLatestVideoMedia();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.v(TAG, "onWindowFocusChanged : " + hasFocus);
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * The animation type is stored in settings before the engine takes the preview snapshot that
     * the animation uses.
     */
    @Override
    public void preparePreviewAnimation(CameraSettings.PreviewAnimationType type) {
        mCameraSettings.setPreviewAnimationType(type);
        mEngine.takePreviewSnapshot();
    }

    @Override
    public void registerCameraDialogListener(CameraDialogListener listener) {
        CameraDialog.registerCameraDialogListener(listener);
    }

    /**
     * The new listener is called at once, so it gets the current layout without waiting for the
     * next change.
     */
    @Override
    public void registerPreviewLayoutChangedListener(PreviewLayoutChangedListener listener) {
        mPreviewLayoutChangedListenerLists.add(listener);
        listener.onPreviewLayoutChanged();
    }

    /**
     * With the network location provider already enabled, location tagging is turned on directly;
     * otherwise ArLocationManager is asked to request high-accuracy mode.
     */
    public void requestHighAccuracyLocationMode() {
        Log.v(TAG, "requestHighAccuracyLocationMode");
        if (ArLocationManager.getInstance(this).isNetworkLocationProviderEnabled()) {
            Log.v(TAG, "network provider enabled is true. Set location tag on.");
            mCameraSettings.setLocationTag(CameraSettings.LOCATION_TAG_ON);
            return;
        }

        ArLocationManager.requestHighAccuracyLocationMode(this);
    }

    /**
     * Requests or releases power, home, app-switch and back together; every call applies the same
     * flag to all four keys.
     */
    @Override
    public void requestSystemKeyEvents(boolean request) {
        SemWindowManager.getInstance().requestSystemKeyEvent(KeyEvent.KEYCODE_POWER,
                getComponentName(), request);
        SemWindowManager.getInstance().requestSystemKeyEvent(KeyEvent.KEYCODE_HOME,
                getComponentName(), request);
        SemWindowManager.getInstance().requestSystemKeyEvent(KeyEvent.KEYCODE_APP_SWITCH,
                getComponentName(), request);
        SemWindowManager.getInstance().requestSystemKeyEvent(KeyEvent.KEYCODE_BACK,
                getComponentName(), request);
    }

    /**
     * Stop-then-start removes any pending expiry message before queuing a new one, so only one
     * timeout is ever pending.
     */
    @Override
    public void restartInactivityTimer() {
        stopInactivityTimer();
        startInactivityTimer();
    }

    @Override
    public void saveScene() {
        mMainFragment.saveScene();
    }

    /**
     * Adds one "imageFile,fileName" entry to the stored string set; because it is a Set, an
     * identical pair is stored once. The key is removed and written again with the updated set.
     */
    @Override
    public void saveSceneSet(String fileName, String imageFile) {
        Log.d(TAG, "saveScene");
        Set<String> sceneSet = SharedPreferencesHelper.loadPreferences(getApplicationContext(),
                "text_contents_map", new HashSet<>());
        sceneSet.add(imageFile + "," + fileName);
        SharedPreferencesHelper.removePreferences(getApplicationContext(),
                "text_contents_map");
        SharedPreferencesHelper.savePreferences(getApplicationContext(),
                "text_contents_map", sceneSet);
    }

    @Override
    public void sendGiphyAnalyticsLog(int count, String queryText) {
        // Do nothing.
    }

    @Override
    public void sendRecordVideoAnalytics(boolean isStart, CaptureMethod method) {
    }

    @Override
    public void sendTakePictureAnalytics(CaptureMethod method) {
    }

    @Override
    public void setDynamicPreload(boolean isExpiry) {
        mDynamicPreload = isExpiry;
    }

    @Override
    public void setVideoTipPreference(boolean textVideo, boolean pickVideo) {
        mTextVideoTipPrefs = textVideo;
        mPickVideoTipPrefs = pickVideo;
    }

    /**
     * Any existing dialog with the same ordinal tag is dismissed before a fresh instance is shown,
     * so each DialogId has at most one dialog.
     */
    @Override
    public void showCameraDialog(DialogId id) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        DialogFragment dialogFragment = (DialogFragment) getSupportFragmentManager()
                .findFragmentByTag(Integer.toString(id.ordinal()));
        if (dialogFragment != null) {
            dialogFragment.dismissAllowingStateLoss();
        }

        dialogFragment = CameraDialog.newInstance(id);

        // show() throws IllegalStateException once the state has been saved; the error is only
        // logged, so the dialog is simply not shown.
        try {
            dialogFragment.show(transaction, Integer.toString(id.ordinal()));
        } catch (IllegalStateException e) {
            Log.e(TAG, "showCameraDialog : " + e.toString());
        }
    }

    /**
     * Same replace-and-show flow as showCameraDialog(id), with a title and message passed to the
     * new dialog.
     */
    @Override
    public void showCameraDialog(DialogId id, String title, String msg) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        DialogFragment dialogFragment = (DialogFragment) getSupportFragmentManager()
                .findFragmentByTag(Integer.toString(id.ordinal()));
        if (dialogFragment != null) {
            dialogFragment.dismissAllowingStateLoss();
        }

        dialogFragment = CameraDialog.newInstance(id, title, msg);

        try {
            dialogFragment.show(transaction, Integer.toString(id.ordinal()));
        } catch (IllegalStateException e) {
            Log.e(TAG, "showCameraDialog : " + e.toString());
        }
    }

    /**
     * Opens camera settings unless a capture is running (skipped when launched from application
     * settings), the activity is finishing, or a launch is already pending; it passes the current
     * settings as a Parcelable.
     */
    @Override
    public boolean startCameraSettingActivity() {
        if (!mIsFromApplicationSettings && isCapturing()) {
            CameraToast.makeText(this,
                    R.string.processing_msg, Toast.LENGTH_SHORT).show();
            Log.w(TAG, "Now is capturing. Return.");
            return false;
        }

        if (isFinishing()) {
            Log.w(TAG, "Now is finishing. Return.");
            return false;
        }

        if (isSettingActivityLaunching()) {
            Log.w(TAG, "Settings activity is already launching. Return.");
            return false;
        }

        Intent intent = new Intent(getContext(), CameraSettingActivity.class);
        Bundle bundle = new Bundle();
        // The cast needs mCameraSettings to be a CameraSettingsImpl, which onCreate always
        // creates.
        bundle.putParcelable("setting",
                (CameraSettingsImpl) mCameraSettings);
        intent.putExtra("camera-parcel", bundle);
        intent.putExtra("fromApplicationSettings", mIsFromApplicationSettings);
        try {
            startActivityForResult(intent, Constants.REQUEST_CODE_MORE_SETTING);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "CameraSettingActivity not found");
            return false;
        }

        // The flag is set only after a successful start; onResume clears it when the activity
        // comes back.
        mIsSettingActivityLaunching = true;
        return true;
    }

    @Override
    public void stopInactivityTimer() {
        if (isDestroyed()) {
            return;
        }

        Log.v(TAG, "stopInactivityTimer");
        mMainHandler.removeMessages(INACTIVITY_TIMER_EXPIRED_MSG);
    }

    @Override
    public void unregisterCameraDialogListener(CameraDialogListener listener) {
        CameraDialog.unregisterCameraDialogListener(listener);
    }

    @Override
    public void unregisterPreviewLayoutChangedListener(PreviewLayoutChangedListener listener) {
        mPreviewLayoutChangedListenerLists.remove(listener);
    }

    /**
     * Refreshes the latest-media record on the background thread; the LatestMediaContent is
     * created lazily on first use.
     */
    @Override
    public void updateLatestMedia() {
        mBackgroundHandler.post(() -> {
            long time1 = System.currentTimeMillis();
            TraceWrapper.traceBegin("UpdateLatestMedia");
            Log.i("SpaceARPerformance",
                    "Update - UpdateLatestMedia : Start[" + time1 + "]");

            if (mLatestMedia == null) {
                mLatestMedia = new LatestMediaContent(getContext().getContentResolver());
            }
            mLatestMedia.update();

            long time2 = System.currentTimeMillis();
            Log.i("SpaceARPerformance",
                    "Update - UpdateLatestMedia : End["
                            + time2 + "] [" + (time2 - time1) + "]");
            TraceWrapper.traceEnd();
        });
    }

    protected Engine getEngine() {
        return mEngine;
    }

    protected boolean isGalleryActivityLaunching() {
        return mIsGalleryActivityLaunching;
    }

    protected boolean isExternalMemoryAvailable() {
        return false;
    }

    /**
     * Lock-task (screen pinning) mode is any state other than NONE; the inactivity timeout keeps
     * the activity alive while it is active.
     */
    protected boolean isInLockTaskMode() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        return am != null && am.getLockTaskModeState()
                != ActivityManager.LOCK_TASK_MODE_NONE;
    }

    protected boolean isSettingActivityLaunching() {
        return mIsSettingActivityLaunching;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v(TAG, "--onActivityResult--requestCode: " + requestCode);
        Log.v(TAG, "--onActivityResult--resultCode: " + resultCode);
        Log.v(TAG, "--onActivityResult--data: " + data);

        switch (requestCode) {
            case Constants.REQUEST_CODE_MORE_SETTING: // camera settings
                // When the activity was opened only to show settings, coming back from them closes
                // the activity too.
                if (getIntent().getBooleanExtra("fromApplicationSettings", false)) {
                    Log.d(TAG, "Launched from application settings. Finish.");
                    finish();
                }
                break;
            case Constants.REQUEST_CODE_LOCATION_PERMISSION: // location permission
                handleLocationPermissionResult(resultCode, data);
                break;
            // Both OK and CANCELED from the high-accuracy request turn location tagging on; other
            // result codes leave the setting as it is.
            case Constants.REQUEST_CODE_CHECK_SETTINGS: // high accuracy location mode
                if (resultCode == RESULT_OK) {
                    Log.v(TAG, "All required changes were successfully made");
                    mCameraSettings.setLocationTag(CameraSettings.LOCATION_TAG_ON);
                } else if (resultCode == RESULT_CANCELED) {
                    Log.v(TAG, "The user was asked to change settings, but chose not to");
                    mCameraSettings.setLocationTag(CameraSettings.LOCATION_TAG_ON);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds everything in dependency order: background thread, then settings, layout, engine,
     * main fragment (which needs the engine), then the engine start; next the working directory,
     * sound and broadcast setup, and finally the scene-loading extras.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TraceWrapper.traceBegin("onCreate");
        Log.i("VerificationLog", "onCreate");
        long startTime = System.currentTimeMillis();
        Log.i("SpaceARPerformance", "Launch - onCreate : Start[" + startTime + "]");

        // Marked running before startEngine, because finishOnError ignores errors while not
        // running.
        mIsRunning = true;
        startBackgroundHandler();

        mCameraSettings = new CameraSettingsImpl(this);
        mCameraSettings.registerAllCameraSettingsChangedListener(this);

        // A settings-only launch opens the settings screen at once; startEngine later refuses to
        // start because mIsFromApplicationSettings is true.
        if (getIntent().getBooleanExtra("fromApplicationSettings", false)) {
            mIsFromApplicationSettings = true;
            startCameraSettingActivity();
        }

        setContentView(R.layout.main);
        mBaseLayout = (ViewGroup) findViewById(R.id.base_layout);
        // Adds the hide-navigation layout flag so the content lays out behind the navigation bar.
        mBaseLayout.setSystemUiVisibility(
                mBaseLayout.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);

        mIsSceneLoading = getIntent().getBooleanExtra("key_launch_scene_loading", false);
        mIsBackPressed = getIntent().getBooleanExtra("key_launch_back_pressed", false);

        // initializeCameraMode() still runs its full checks here because mIsLaunchedFromOnCreate
        // is only set later, in onPostCreate.
        initializeEngine();
        initializeCameraMode();
        initializeMainFragment();
        // The maker is connected only when every startEngine check passes.
        if (startEngine()) {
            initializeCameraMode(true);
        }

        // A restored path is reused only when it is non-empty; otherwise a new temp directory is
        // created below.
        if (savedInstanceState != null) {
            String workingDirectory = savedInstanceState.getString(KEY_WORKING_DIRECTORY);
            if (!TextUtils.isEmpty(workingDirectory)) {
                Log.v(TAG, "Using saved working directory");
                mWorkingDirectory = new File(workingDirectory);
            }
        }

        // If creating the temp directory fails, the working directory stays null and
        // getWorkingDirectory returns null.
        if (mWorkingDirectory == null) {
            try {
                mWorkingDirectory = Files.createTempDirectory("TEMP_SCENE_").toFile();
            } catch (IOException e) {
                Log.e(TAG, "Failed to create working directory", e);
            }
        }

        mSoundManager = new SoundManagerImpl(this);
        mBroadcastReceiver = new CameraBroadcastReceiver(this);
        // Receivers meant to live as long as the activity are registered here and unregistered in
        // onDestroy; the foreground ones are handled in onResume and onPause.
        mBroadcastReceiver.registerEntireLifetimeReceiver();

        // Scene-loading launches read the scene id, name, type (default 1), anchor and preload
        // expiry from the intent; other launches keep the defaults.
        if (mIsSceneLoading) {
            SamsungAnalyticsLogUtil.setSAScreenId("0012");
            Log.d(TAG, "launch scene loading mode");
            mSceneId = getIntent().getStringExtra("key_scene_id");
            mActiveSceneName = getIntent().getStringExtra("key_scene_name");
            mSceneType = getIntent().getIntExtra("key_scene_type", 1);
            setAnchorId(getIntent().getStringExtra("anchor_id"));
            mDynamicPreload = getIntent().getBooleanExtra("key_preload_expiry", false);
        } else {
            SamsungAnalyticsLogUtil.setSAScreenId("003");
        }

        // Storage-volume setup and the orientation manager singleton are created on the background
        // thread to keep them off the launch path.
        mBackgroundHandler.post(() -> StorageUtils.setExternalSDStorageVolume(getApplicationContext()));
        mBackgroundHandler.post(() -> CameraOrientationEventManager.getInstance(getApplicationContext()));

        long endTime = System.currentTimeMillis();
        Log.i("SpaceARPerformance",
                "Launch - onCreate : End[" + endTime + "] [" + (endTime - startTime) + "]");
        TraceWrapper.traceEnd();
    }

    /**
     * Tears down everything owned by the instance: settings listeners, lifetime receivers, layout
     * listeners, GIF data, the background thread and sticker loaders, then clears the engine and
     * the fields, and removes the working directory if the activity is finishing.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i("SpaceARPerformance", "Exit - onDestroy : Start[" + System.currentTimeMillis() + "]");

        stopInactivityTimer();
        // Closes a still-open settings activity that was started with the settings request code.
        finishActivity(Constants.REQUEST_CODE_MORE_SETTING);
        mCameraSettings.unregisterAllCameraSettingsChangedListener(this);

        if (mBroadcastReceiver != null) {
            mBroadcastReceiver.unregisterEntireLifetimeReceivers();
        }

        mPreviewLayoutChangedListenerLists.clear();

        if (mPlugInGifStickerLoader != null) {
            mPlugInGifStickerLoader.clearOldGifData();
            mPlugInGifStickerLoader = null;
        }
        PlugInGifStickerStorage.clear();

        // Quits and joins the background thread before the engine is released, so pending media or
        // call-state tasks finish first.
        stopBackgroundHandler();
        releasePlugInStickers();

        // Clears the static reference only if it is still this instance's settings; a newer
        // instance's value is left in place.
        if (mParcelableCameraSettings == mCameraSettings) {
            mParcelableCameraSettings = null;
        }
        mCameraSettings.clear();
        mCameraSettings = null;
        mMainHandler = null;
        finalizeEngine();
        mMainFragment = null;

        // On a configuration-driven recreation the directory is kept, because onSaveInstanceState
        // passed its path to the next instance.
        if (isFinishing()) {
            if (mWorkingDirectory != null && mWorkingDirectory.exists()
                    && FileUtil.deleteRecursively(mWorkingDirectory)) {
                Log.i(TAG, "Removed working directory successfully: " + mWorkingDirectory.getName());
            }
        }

        Log.i("SpaceARPerformance", "Exit - onDestroy : End[" + System.currentTimeMillis() + "]");
    }

    /**
     * Releases the foreground-only resources in reverse of onResume: engine, receivers,
     * orientation, location, temperature, call state, dialogs, toasts and system keys, and finally
     * resets the per-session flags.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.i("SpaceARPerformance", "Exit - onPause : Start[" + System.currentTimeMillis() + "]");

        // Cleared first, so callbacks and MainHandler messages arriving during teardown see a
        // stopped activity.
        mIsRunning = false;
        if (Feature.SUPPORT_SCENE_PRELOAD) {
            mIsSceneLoading = false;
        }

        // The AR processor is paused and the engine is told to prepare before stopEngine, which
        // then stops it and broadcasts that the camera has stopped.
        mEngine.getARProcessor().onPause();
        mEngine.prepareToStopEngine();
        stopEngine();

        // In multi-window or desktop mode the preview surface is hidden while paused.
        if (isInMultiWindowMode() || Util.isDesktopMode(getApplicationContext())) {
            changeSurfaceVisibility(View.INVISIBLE);
        }

        mBroadcastReceiver.unregisterForegroundLifetimeReceivers();
        CameraOrientationEventManager.getInstance(getContext()).disable();
        ArLocationManager.getInstance(this).stopReceivingLocationUpdates();
        CameraTemperatureManager.getInstance(this).stop();
        ArLocationManager.clear();
        CameraOrientationEventManager.clear();
        CameraTemperatureManager.clear();
        unregisterCallStateListeners();
        unregisterCameraLocalBroadcastReceiver();
        unregisterCameraDialogListener(this);

        // Removes every pending callback and message, including the inactivity timeout, the
        // delayed mute and any queued layout notification.
        mMainHandler.removeCallbacksAndMessages(null);
        mSoundManager.abandonAudioFocus();
        dismissCameraDialogs();
        CameraToast.cancelAll();
        requestSystemKeyEvents(false);
        getPreviewFrameLayout().setKeepScreenOn(false);
        // Per-session flags are reset last, so the next onResume repeats its first-preview and
        // error handling.
        resetFlags();

        Log.i("SpaceARPerformance", "Exit - onPause : End[" + System.currentTimeMillis() + "]");
    }

    /**
     * Runs after onCreate and before the first onResume, so that onResume can tell it follows
     * onCreate directly.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Log.v(TAG, "onPostCreate");
        mIsLaunchedFromOnCreate = true;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.v(TAG, "onRestart");
        mIsRestarted = true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Rejects multi-window with a toast and finish, then reattaches everything onPause released;
     * on a resume that does not follow onCreate it also re-selects the camera and restarts the
     * engine.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (isInMultiWindowMode()) {
            if (Util.isMultiWindowSplitScreen()) {
                Toast.makeText(this, getResources().getString(
                        R.string.not_support_splitscreen), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, getResources().getString(
                        R.string.not_support_multiwindow, getResources().getString(
                                R.string.app_name)), Toast.LENGTH_LONG).show();
            }
            finish();
        }

        TraceWrapper.traceBegin("onResume");
        Log.i("VerificationLog", "onResume");
        long startTime = System.currentTimeMillis();
        Log.i("SpaceARPerformance", "Launch - onResume : Start[" + startTime + "]");

        // The launch guards are cleared here because returning to this activity ends any gallery
        // or settings launch.
        mIsRunning = true;
        mIsGalleryActivityLaunching = false;
        mIsSettingActivityLaunching = false;

        // Another instance that resumed before and set this static triggers the
        // ANOTHER_CAMERA_LAUNCHED broadcast.
        if (mParcelableCameraSettings != null && mParcelableCameraSettings != mCameraSettings) {
            Intent intent = new Intent();
            intent.setAction("com.sec.android.intent.action.ANOTHER_CAMERA_LAUNCHED");
            sendBroadcast(intent);
        }
        // Publishes this instance's settings after the comparison, so a later instance can detect
        // this one.
        mParcelableCameraSettings = (CameraSettingsImpl) mCameraSettings;

        // Does nothing if the background thread is still alive; only a stopped thread is
        // recreated.
        startBackgroundHandler();
        initializeCameraMode();

        // After a full pause the engine must be restarted here; right after onCreate it is already
        // running.
        if (!mIsLaunchedFromOnCreate) {
            Log.d(TAG, "onResume - Not launched from onCreate");
            updateCameraId();
            startEngine();
            initializeCameraMode(false);
        }

        startLocationRequest();
        StorageUtils.getAvailableStorage(0);
        // Call status is stored as 1 while a call is active and 0 otherwise.
        mCameraSettings.setCallStatus(CallStateManager.isCalling(this) ? 1 : 0);

        mBroadcastReceiver.registerForegroundLifetimeReceiver();
        registerCameraLocalBroadcastReceiver();
        registerCameraDialogListener(this);
        // Passes false on resume, so the system keys keep normal behaviour.
        requestSystemKeyEvents(false);
        mSoundManager.initialize();
        CameraTemperatureManager.getInstance(this).start();
        getPreviewFrameLayout().setKeepScreenOn(true);
        updateLatestMedia();
        restartInactivityTimer();

        // The AR processor paused in onPause is resumed only on the restart path (after
        // onRestart).
        if (mIsRestarted) {
            mEngine.getARProcessor().onResume();
        }

        long endTime = System.currentTimeMillis();
        Log.i("SpaceARPerformance",
                "Launch - onResume : End[" + endTime + "] [" + (endTime - startTime) + "]");
        TraceWrapper.traceEnd();
    }

    /**
     * Saves the working directory path so a recreated instance reuses it and nothing is deleted
     * during recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        if (mWorkingDirectory != null) {
            outState.putString(KEY_WORKING_DIRECTORY, mWorkingDirectory.getPath());
        }
    }

    /**
     * Window flags, the insets listener and rotation settings are applied on every start.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Log.v(TAG, "onStart");
        setupWindowAttributes();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i("SpaceARPerformance", "Exit - onStop : Start[" + System.currentTimeMillis() + "]");

        // Clears the splash-shown flag each time the activity stops.
        SharedPreferencesHelper.savePreferences(getApplicationContext(),
                "pref_splash_screen_shown", false);
        stopInactivityTimer();
        mSoundManager.release();
        // The engine is shut down in onStop, after onPause has already stopped it.
        mEngine.shutdownEngine();

        Log.i("SpaceARPerformance", "Exit - onStop : End[" + System.currentTimeMillis() + "]");
    }

    /**
     * Checks availability with user feedback, then blocks recording during a voice call, then
     * toggles recording through the engine.
     */
    void handleRecordKeyReleased(CaptureMethod method) {
        Log.v(TAG, "handleRecordKeyReleased - capture method : " + method);
        if (!isRecordingAvailable(true)) {
            return;
        }

        if (mEngine.getRecordingManager().isRecordingRestricted()) {
            Log.w(TAG, "handleRecordKeyReleased : Returning because voice call is active.");
            // The toast is posted to the UI thread, so this method may be called from another
            // thread.
            runOnUiThread(() -> CameraToast.makeText(
                    SpaceArActivity.this,
                    R.string.video_not_recording_during_voice_call,
                    Toast.LENGTH_SHORT).show());
            return;
        }

        // !isRecording() is true when this press starts a recording and false when it stops one.
        sendRecordVideoAnalytics(!isRecording(), method);
        mEngine.handleRecordingReleased(method);
    }

    /**
     * Opens the TakePictureSequence async trace, checks availability and the cached storage status
     * for the chosen storage, then asks the engine to capture.
     */
    void handleShutterKeyReleased(CaptureMethod method) {
        Log.v(TAG, "handleShutterKeyReleased - capture method : " + method);

        TraceWrapper.asyncTraceBegin("TakePictureSequence", 0);

        Log.i("SpaceARPerformance",
                "Capture - TakePictureSequence : Start["
                        + System.currentTimeMillis() + "]");

        if (!isCaptureAvailable()) {
            return;
        }

        // A bad storage status shows the storage dialog only if it is not already up, and the
        // capture is dropped.
        if (StorageUtils.getCachedStorageStatus(mCameraSettings.getStorage()) != StorageUtils.STORAGE_STATUS_OK) {
            if (!isCameraDialogVisible(DialogId.STORAGE_STATUS)) {
                showCameraDialog(DialogId.STORAGE_STATUS);
            }

            return;
        }

        sendTakePictureAnalytics(method);
        mEngine.handleShutterReleased(method);
    }

    void showSmartViewGuide(boolean isSmartSmartViewConnected) {
        if (isSmartSmartViewConnected) {
            CameraToast.makeText(this, getString(R.string.smart_view_connected_toast),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Display cutout rectangles from the last insets; null when there is no cutout.
     */
    private List<Rect> mBoundingRects;

    /**
     * The cutout height is the bottom of the first rectangle, or 0 when there are no rectangles or
     * the notch is hidden; currently it is only logged.
     */
    private void applyCutoutDisplayLayout() {
        int cutoutHeight = 0;
        if (mBoundingRects != null && mBoundingRects.size() > 0
                && !Util.isHideNotchEnabled(getContext())) {
            cutoutHeight = mBoundingRects.get(0).bottom;
        }
        Log.d(TAG, "applyCutoutDisplayLayout : cutout height = " + cutoutHeight);
    }

    private void changeSurfaceVisibility(int visibility) {
        PreviewFrameLayout previewFrameLayout = getPreviewFrameLayout();
        if (previewFrameLayout != null) {
            previewFrameLayout.setVisibility(visibility);
        }
    }

    /**
     * Dismisses dialogs for every DialogId by tag; ids with no fragment are skipped.
     */
    private void dismissCameraDialogs() {
        for (DialogId eachId : DialogId.values()) {
            DialogFragment dialogFragment = (DialogFragment) getSupportFragmentManager()
                    .findFragmentByTag(Integer.toString(eachId.ordinal()));
            if (dialogFragment != null) {
                dialogFragment.dismissAllowingStateLoss();
            }
        }
    }

    /**
     * Detaches both listeners and clears saved content and the AR session before dropping the
     * engine reference; later uses of mEngine would then throw.
     */
    private void finalizeEngine() {
        mEngine.clearLastContentData();
        mEngine.setGenericEventListener(null);
        mEngine.setMakerEventListener(null);
        mEngine.clearArCoreSession();
        mEngine = null;
    }

    /**
     * Maps a preview ratio constant to long side over short side: 4:3 is about 1.333, 16:9 is
     * about 1.778, square is 1.0, and full screen uses the window's own ratio. Unknown constants
     * throw.
     */
    private double getAspectRatio(int previewRatio) {
        int windowWidth, windowHeight;
        double ratio;
        windowWidth = Util.getScreenWidthPixels(getContext());
        windowHeight = Util.getScreenHeightPixels(getContext());

        switch (previewRatio) {
            case CameraSettings.PREVIEW_RATIO_NORMAL: // 4:3
                ratio = 4.0 / 3;
                break;
            case CameraSettings.PREVIEW_RATIO_WIDE: // 16:9
                ratio = 16.0 / 9;
                break;
            case CameraSettings.PREVIEW_RATIO_SQUARE: // 1:1
                ratio = 1.0 / 1;
                break;
            case CameraSettings.PREVIEW_RATIO_SUPER_WIDE: // full screen
                ratio = Util.getAspectRatio(windowWidth, windowHeight);
                break;
            default:
                throw new IllegalArgumentException("Not supported preview ratio : " + previewRatio);
        }

        return ratio;
    }

    private PreviewFrameLayout getPreviewFrameLayout() {
        return (PreviewFrameLayout) findViewById(R.id.camera_preview);
    }

    /**
     * OK with data turns tagging on and continues the location flow chosen by the dialog that
     * asked; CANCELED turns tagging off; other results change nothing.
     */
    private void handleLocationPermissionResult(int resultCode, Intent data) {
        if (resultCode == RESULT_OK && data != null) {
            mCameraSettings.setLocationTag(CameraSettings.LOCATION_TAG_ON);
            // The dialog id travels as an ordinal int, so it is mapped back through
            // DialogId.values().
            DialogId id = DialogId.values()[data.getExtras()
                    .getInt("location_dialog_id")];
            switch (id) {
                case LOCATION_TAG_GUIDE:
                    ArLocationManager.getInstance(this).setLocationRequest();
                    break;
                case LOCATION_TAG_GUIDE_LAUNCH_CAMERA:
                case LOCATION_TAG_GUIDE_FIRST_LAUNCH_CAMERA:
                case LOCATION_TAG_GUIDE_CHINA_FIRST_LAUNCH_CAMERA:
                    requestHighAccuracyLocationMode();
                    break;
                default:
                    break;
            }
        } else if (resultCode == RESULT_CANCELED) {
            mCameraSettings.setLocationTag(CameraSettings.LOCATION_TAG_OFF);
        }
    }

    /**
     * Runs its checks on creation and on later resumes, but not on the first resume after
     * onCreate: it finishes in desktop mode, records the Knox state, and can ask to dismiss the
     * keyguard.
     */
    private void initializeCameraMode() {
        if (mIsLaunchedFromOnCreate) {
            return;
        }

        if (Util.isDesktopMode(this)) {
            Log.v(TAG, "Desk mode enabled");
            CameraToast.makeText(this,
                    getString(R.string.dex_not_supported,
                            getString(R.string.app_name)), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        mCameraSettings.setKnoxCamera(Util.isKNOXMode() ? 1 : 0);
        Log.v(TAG, "initializeCameraMode - Knox : " + mCameraSettings.isKnoxCamera());
        // When the launch intent sets this flag, the keyguard dismissal is requested so the camera
        // can be used without unlocking first.
        if (getIntent().getBooleanExtra("from-bixby", false)) {
            KeyguardManager kum = (KeyguardManager) getApplicationContext().getSystemService(
                    Context.KEYGUARD_SERVICE);
            if (kum != null) {
                kum.requestDismissKeyguard(this, null);
            }
        }
    }

    private void initializeCameraMode(boolean isOnCreate) {
        mEngine.connectMaker(false);
    }

    /**
     * Registers this activity as both the generic and the maker listener; finalizeEngine removes
     * both.
     */
    private void initializeEngine() {
        mEngine = new CommonEngine(this);
        mEngine.setGenericEventListener(this);
        mEngine.setMakerEventListener(this);
    }

    /**
     * The fragment gets the activity and the engine before it is added; commitAllowingStateLoss
     * avoids an exception if the state has already been saved.
     */
    private void initializeMainFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        mMainFragment = new MainFragment();
        mMainFragment.init(this, mEngine);
        transaction.replace(R.id.main_ui_layout, mMainFragment, "uiFragment");
        transaction.commitAllowingStateLoss();
    }

    /** Returns true if the camera bucket holds no images, otherwise false. */
    private boolean isCameraBucketEmpty() {
        // A limit of 1 is enough because only "any row exists" matters.
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon()
                .appendQueryParameter("limit", "1").build();
        String[] projection = { MediaStore.Images.ImageColumns._ID };

        String path = Environment.getExternalStorageDirectory().toString()
                + "/DCIM/AR Canvas";
        String selection = MediaStore.Images.ImageColumns.BUCKET_ID + " = ?";
        // The bucket id is the hash of the lowercase path (US locale); updateGalleryIntent builds
        // its view buckets the same way.
        String[] selectionArgs = { String.valueOf(path.toLowerCase(Locale.US).hashCode()) };
        Cursor cursor = getContentResolver().query(uri, projection, selection, selectionArgs,
                null);

        // A null cursor is treated as an empty bucket.
        if (cursor == null) {
            if (cursor != null) {
                cursor.close();
            }
            return true;

        } else {
            try {
                return cursor.getCount() == 0;

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Outside the China country feature, network use is always permitted; there it depends on the
     * consent preference saved from the dialogs.
     */
    private boolean isNetworkPermissionEnabled(Context context) {
        boolean isEnabled = !Feature.COUNTRY_CHINA || SharedPreferencesHelper.loadPreferences(
                context, "pref_network_permission_enabled", false);
        Log.d(TAG, "isNetworkPermissionEnabled : " + isEnabled);

        return isEnabled;
    }

    /**
     * Shooting is blocked only while the gallery is launching.
     */
    private boolean isShootingAvailable() {
        if (mIsGalleryActivityLaunching) {
            Log.w(TAG, "Shooting is not available - Gallery is launching.");
            return false;
        }

        return true;
    }

    private void loadPlugInStickers() {
        Log.v(TAG, "loadPlugInStickers");
        if (isStickerSupported()) {
            if (mPlugInStickerLoader == null) {
                mPlugInStickerLoader = new PlugInStickerLoader(this);
                mPlugInStickerLoader.execute();
                mPlugInStickerLoader.registerObserver();
            } else {
                mPlugInStickerLoader.loadStickers();
            }
        }
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("camera.action.ACTION_REFRESH_STICKERS");
        ArLocalBroadcastManager.register(getContext(), mStickerUpdateBroadcastReceiver,
                intentFilter);
    }

    /**
     * Calls every registered listener on the main thread through the posted runnable.
     */
    private void notifyPreviewLayoutChangedEvent() {
        Log.v(TAG, "notifyPreviewLayoutChangedEvent - start");
        mPreviewLayoutChangedListenerLists.forEach(CameraContext.PreviewLayoutChangedListener
                ::onPreviewLayoutChanged);
        Log.v(TAG, "notifyPreviewLayoutChangedEvent - end");
    }

    /**
     * Deferred start-up work after the first preview: it enables orientation events and call-state
     * listeners, shows the external-display guide on a fresh launch, and queues the update check
     * on the background thread.
     */
    private void onCameraEnterCompleted() {
        Log.i("VerificationLog", "Executed");
        long startTime = System.currentTimeMillis();
        Log.i("SpaceARPerformance",
                "Launch - LazyLoading : Start[" + startTime + "]");
        // A pause before the first preview completes skips all of this; resetFlags lets it run
        // again on the next resume.
        if (!mIsRunning) {
            return;
        }

        CameraOrientationEventManager.getInstance(getContext()).enable();
        registerCallStateListeners();
        // The smart-view guide appears only when the activity was not restarted and a cast, Wi-Fi
        // display or HDMI connection is active.
        if (!mIsRestarted) {
            showSmartViewGuide(Util.isGoogleCastConnected(this)
                    || Util.isWifiDisplayConnected(this)
                    || Util.isHdmiConnected(this));
        }

        mBackgroundHandler.post(this::startUpdateCheck);
        registerStatusLogging();

        long endTime = System.currentTimeMillis();
        Log.i("SpaceARPerformance",
                "Launch - LazyLoading : End[" + endTime + "] [" + (endTime - startTime) + "]");
    }

    /**
     * Once per session, when the first preview is requested, it refreshes the latest media and
     * sends the app-in-app and stop-voice-recorder broadcasts.
     */
    private void onFirstStartPreviewRequested() {
        if (!mIsRunning) {
            return;
        }
        updateLatestMedia();
        BroadcastUtil.sendAppInAppBroadcast(getApplicationContext());
        BroadcastUtil.stopVoiceRecorder(getApplicationContext());
    }

    /**
     * The CallStateManager is created lazily on the background thread and reused for later
     * registrations.
     */
    private void registerCallStateListeners() {
        mBackgroundHandler.post(() -> {
            if (mCallStateManager == null) {
                mCallStateManager = new CallStateManager(this);
            }
            mCallStateManager.registerCallStateListeners();
        });
    }

    /**
     * Of these actions, CONFIGURATION_CHANGED and UPDATE_CHECK_COMPLETED reach the default branch
     * of mLocalBroadcastReceiver, which ignores them.
     */
    private void registerCameraLocalBroadcastReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("camera.action.HEADSET_PLUG");
        intentFilter.addAction("camera.action.CAMERA_DISABLED");
        intentFilter.addAction("camera.action.CAMERA_AR_DISABLED");
        intentFilter.addAction("camera.action.CAMERA_AR_WARNING");
        intentFilter.addAction("camera.action.CONFIGURATION_CHANGED");
        intentFilter.addAction("camera.action.UPDATE_CHECK_COMPLETED");
        intentFilter.addAction("camera.action.NETWORK_STATE_CHANGED");
        ArLocalBroadcastManager.register(getContext(), mLocalBroadcastReceiver, intentFilter);
    }

    private void registerStatusLogging() {
    }

    /**
     * Cancels outstanding GIF requests and drops the loader so the next search creates a fresh
     * one.
     */
    private void releasePlugInGifStickers() {
        if (mPlugInGifStickerLoader != null) {
            mPlugInGifStickerLoader.cancelAllRequests();
            mPlugInGifStickerLoader = null;
        }
    }

    /**
     * Unregisters the sticker refresh receiver and the loader's observer before dropping the
     * loader.
     */
    private void releasePlugInStickers() {
        ArLocalBroadcastManager.unregister(getContext(), mStickerUpdateBroadcastReceiver);
        if (mPlugInStickerLoader != null) {
            mPlugInStickerLoader.unregisterObserver();
            mPlugInStickerLoader = null;
        }
    }

    /**
     * Clears the per-session flags; the first-preview pair is reset under the same lock its
     * callbacks use.
     */
    private void resetFlags() {
        mIsErrorHandled = false;

        synchronized (mLaunchCheckLock) {
            mIsFirstStartingPreviewCompleted = false;
            mIsFirstStartingPreviewRequested = false;
        }

        mIsFromApplicationSettings = false;
        mIsLaunchedFromOnCreate = false;
        mIsRestarted = false;
    }

    private void savePreferencesForDoesNotHaveSettingKey() {
        Log.d(TAG, "savePreferencesForDoesNotHaveSettingKey");
        int count = 0;
        for (PlugInStickerStorage.StickerPackage item : PlugInStickerStorage.getAllStickers().values()) {
            if (!item.type.equals("TypeD2") && !item.isPreloaded) {
                count++;
            }
        }

        // Save downloaded content count
        SharedPreferencesHelper.savePreferences(getContext(),
                "downloaded_contents_count", count);
    }

    /**
     * Lays the decor view out behind the navigation bar, routes insets to onApplyWindowInsets,
     * sets seamless rotation and removes the window background.
     */
    private void setupWindowAttributes() {
        Window window = getWindow();
        window.getDecorView().setSystemUiVisibility(
                window.getDecorView().getSystemUiVisibility()
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        window.getDecorView().setOnApplyWindowInsetsListener(this);

        WindowManager.LayoutParams params = window.getAttributes();
        params.rotationAnimation = WindowManager.LayoutParams.ROTATION_ANIMATION_SEAMLESS;
        window.setAttributes(params);
        window.setBackgroundDrawable(null);

        // setDisablePreviewScreenshots is looked up by reflection, so platforms without it only
        // log the failure.
        try {
            Method setDisablePreviewScreenshots =
                    AppCompatActivity.class.getMethod("setDisablePreviewScreenshots",
                            boolean.class);
            setDisablePreviewScreenshots.invoke(this, true);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "setupWindowAttributes - No such method : " + e.getMessage());
        } catch (InvocationTargetException e) {
            Log.e(TAG, "setupWindowAttributes - Invocation target : " + e.getMessage());
        } catch (IllegalAccessException e) {
            Log.e(TAG, "setupWindowAttributes - Illegal access : " + e.getMessage());
        }
    }

    /**
     * Picks "loading" while the media scanner is running and "no images" otherwise; does nothing
     * once settings are cleared in onDestroy.
     */
    private void showNoImageToast() {
        if (mCameraSettings == null) {
            return;
        }

        String msg;
        if (Util.isMediaScannerScanning(getApplicationContext())) {
            msg = getString(R.string.loading_gallery_images);
        } else {
            msg = getString(R.string.no_images_in_gallery);
        }
        // A new toast is made only when none is tracked, or when the tracked one has a view that
        // is not shown.
        if (mNoImageToast == null || !(mNoImageToast.getView() == null
                || mNoImageToast.getView().isShown())) {
            mNoImageToast = Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                mNoImageToast.addCallback(new Toast.Callback() {
                    @Override
                    public void onToastHidden() {
                        mNoImageToast = null;
                    }
                });
            }

            mNoImageToast.show();
        }
    }

    private boolean showSplashScreen(Activity activity) {
        // If back was not pressed, not in scene loading flow and splash screen not shown yet
        if (!mIsBackPressed && !isSceneLoading()
                && !SharedPreferencesHelper.loadPreferences(activity.getApplicationContext(),
                "pref_splash_screen_shown", false)) {
            Intent intent = new Intent();
            intent.setClassName(activity,
                    "com.samsung.android.spacear.camera.SplashScreenActivity");
            intent.putExtra("previous_window_flag",
                    activity.getWindow().getAttributes().flags);
            intent.putExtra("previous_intent", activity.getIntent());
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "Activity not found : " + e.getMessage());
            }
            activity.finish();
            overridePendingTransition(0, 0);
            return true;
        }
        return false;
    }

    /**
     * Idempotent: the thread and handler are created only when no thread exists, so the calls from
     * onCreate and onResume do not stack threads.
     */
    private void startBackgroundHandler() {
        if (mBackgroundHandlerThread == null) {
            mBackgroundHandlerThread = new HandlerThread("BackgroundHandlerThread");
            mBackgroundHandlerThread.start();
            mBackgroundHandler = new Handler(mBackgroundHandlerThread.getLooper());
        }
    }

    /**
     * Runs the start checks in order and stops at the first failure: policy restrictions finish
     * via finishOnError; missing permission, settings-only launch and finishing return quietly; a
     * missing AR runtime or an active video call shows a dialog. Only when all pass is the engine
     * started.
     */
    private boolean startEngine() {
        if (RestrictionPolicyUtil.isCameraRestricted(this)) {
            Log.w(TAG, "SpaceArActivity is restricted.");
            finishOnError(Engine.ERROR_CAMERA_DISABLED);
            return false;
        }

        // getCameraDisabled(null) checks the camera policy across all admins.
        if (((DevicePolicyManager) getBaseContext().getSystemService(
                Context.DEVICE_POLICY_SERVICE)).getCameraDisabled(null)) {
            Log.w(TAG, "SpaceArActivity is disabled by DevicePolicyManager.");
            finishOnError(Engine.ERROR_CAMERA_DISABLED);
            return false;
        }

        if (!PermissionUtils.checkRuntimePermission(this, false)) {
            return false;
        }

        if (mIsFromApplicationSettings) {
            return false;
        }

        if (isFinishing()) {
            return false;
        }

        if (!isArCoreAvailable()) {
            showCameraDialog(DialogId.DOWNLOAD_AR_CORE_DLG);
            return false;
        }

        if (CallStateManager.isVTCallOngoing(getApplicationContext())) {
            showCameraDialog(DialogId.UNABLE_TO_USE_CAMERA_DURING_VIDEO_CALL);
            return false;
        }

        TraceWrapper.traceBegin("StartEngine");
        // The start broadcasts go out before the engine start; stopEngine sends the matching false
        // values.
        BroadcastUtil.sendCameraStartBroadcast(getApplicationContext(), true);
        BroadcastUtil.notifyCameraInfo(getApplicationContext(),
                "Camera_preview", true);
        mEngine.startEngine();
        TraceWrapper.traceEnd();
        return true;
    }

    /**
     * Skipped when the activity is destroyed or recording, so a recording never times out;
     * onVideoRecordingFinished restarts the timer.
     */
    private void startInactivityTimer() {
        if (isDestroying()) {
            return;
        }

        if (isRecording()) {
            return;
        }

        Log.v(TAG, "startInactivityTimer");
        mMainHandler.sendEmptyMessageDelayed(INACTIVITY_TIMER_EXPIRED_MSG,
                INACTIVITY_TIMEOUT);
    }

    /**
     * With tagging not OFF: if the network provider is off, it shows the guide dialog when
     * allowed, or else a toast that depends on GPS; if the provider is on, it starts location
     * updates.
     */
    private void startLocationRequest() {
        if (mCameraSettings.getLocationTag() == CameraSettings.LOCATION_TAG_OFF) {
            return;
        }

        if (!ArLocationManager.getInstance(this).isNetworkLocationProviderEnabled()) {
            if (CameraDialog.isLocationTagDialogEnabled(getContext(), false)) {
                showCameraDialog(DialogId.LOCATION_TAG_GUIDE_LAUNCH_CAMERA);
            } else {
                if (ArLocationManager.getInstance(this).isGPSProviderEnabled()) {
                    CameraToast.makeLocationToast(this,
                            getString(R.string.location_tag_toast_message_need_improve_location_accuracy),
                            Toast.LENGTH_LONG).show();

                } else {
                    CameraToast.makeLocationToast(this,
                            getString(R.string.location_tag_toast_message), Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else {
            ArLocationManager.getInstance(this).setLocationRequest();
        }

        // Reached whenever tagging is not OFF, so network consent is recorded in every one of
        // these branches.
        SharedPreferencesHelper.savePreferences(getContext(),
                "pref_network_permission_enabled", true);
    }

    /**
     * Synchronized because it runs from the background handler after the first preview and from
     * the main thread after dialog consent.
     */
    private synchronized void startUpdateCheck() {
        if (mCameraSettings == null) {
            // Activity is already destroyed.
            return;
        }

        // Check if user has granted camera to use data connection
        if (!isNetworkPermissionEnabled(getContext())) {
            Log.v(TAG, "startUpdateCheck - User has not yet agreed to use the data");
            if (!isCameraDialogVisible(DialogId.UPDATE_USING_DATA_DLG)) {
                showCameraDialog(DialogId.UPDATE_USING_DATA_DLG);
            } else {
                Log.v(TAG, "startUpdateCheck - using data dialog already shown in this launching");
            }
        } else {
            Log.v(TAG, "startUpdateCheck - User has agreed to use the data");
            // The update task starts only when the manager says it is time for a check.
            if (AppUpdateCheckManager.getInstance(getContext()).checkTimeForAppUpdate(getContext())) {
                AppUpdateCheckManager.getInstance(getContext()).startUpdateCheckTask();
            }
        }
    }

    /**
     * quitSafely lets messages already due run, and join blocks the caller until the thread has
     * ended.
     */
    private void stopBackgroundHandler() {
        Log.v(TAG, "stopBackgroundHandler - start");
        if (mBackgroundHandlerThread != null) {
            mBackgroundHandlerThread.quitSafely();

            try {
                // An interrupt stops the wait early; the reference is still cleared, so a later
                // start creates a new thread.
                mBackgroundHandlerThread.join();
            } catch (InterruptedException e) {
                Log.e(TAG, "stopBackgroundHandler : interrupted - " + e.getMessage());
            }

            mBackgroundHandlerThread = null;
        }

        Log.v(TAG, "stopBackgroundHandler - end");
    }

    private void stopEngine() {
        mEngine.stopEngine();
        BroadcastUtil.sendCameraStartBroadcast(getApplicationContext(), false);
        BroadcastUtil.notifyCameraInfo(getApplicationContext(),
                "Camera_preview", false);
    }

    private void unregisterCallStateListeners() {
        mBackgroundHandler.post(() -> {
            if (mCallStateManager != null) {
                mCallStateManager.unregisterCallStateListeners();
            }
        });
    }

    private void unregisterCameraLocalBroadcastReceiver() {
        ArLocalBroadcastManager.unregister(getContext(), mLocalBroadcastReceiver);
    }

    /**
     * Refreshes the facing from settings, maps it to the engine's back or front camera id, and
     * writes the id only when it differs.
     */
    private void updateCameraId() {
        mCameraSettings.updateCameraFacing();

        int cameraId;
        if (mCameraSettings.getCameraFacing() == CameraSettings.CAMERA_FACING_BACK) {
            cameraId = mEngine.getBackCameraId();
        } else {
            cameraId = mEngine.getFrontCameraId();
        }

        if (mCameraSettings.getCameraId() != cameraId) {
            mCameraSettings.setCameraId(cameraId);
        }
    }

    /**
     * Builds the data and extras on a copy, then merges them into the caller's intent with fillIn.
     * It returns false when there is no latest media, or when the latest item has no URI and the
     * bucket is empty.
     */
    private boolean updateGalleryIntent(Intent galleryIntent) {
        Uri targetUri;
        final String mimeType;
        Intent intent = new Intent(galleryIntent);

        Bundle bundle = new Bundle();
        if (mLatestMedia == null) {
            Log.v(TAG, "updateGalleryIntent : return because mLatestMedia is null");
            return false;
        }

        bundle.putLong("date", mLatestMedia.getDateTaken());
        bundle.putString("filepath", mLatestMedia.getImagePath());

        // Type 0 is sent as an image with its stored orientation; any other type is sent as a
        // video with orientation 0.
        if (mLatestMedia.getType() == 0) {
            int orientation = mLatestMedia.getOrientation();
            bundle.putInt("orientation", orientation);
            mimeType = "image/*";
        } else {
            bundle.putInt("orientation", 0);
            mimeType = "video/*";
        }

        String[] buckets = {"DCIM/AR Canvas"};

        ArrayList<Integer> viewBuckets = new ArrayList<>();
        // Each view bucket is the lowercase path hash (US locale) of the primary storage folder,
        // plus the SD-card folder when one is mounted.
        for (int i = 0; i < 1; i++) {
            viewBuckets.add((StorageUtils.getExternalStoragePath() + "/" + buckets[i])
                    .toLowerCase(Locale.US).hashCode());
        }

        if (StorageUtils.isExternalSdStorageMounted()) {
            String sdCardPath = StorageUtils.replaceSDStoragePath(
                    StorageUtils.getExternalSDStoragePath(), StorageUtils.STORAGE_PATH_TYPE_FOR_DB_ACCESS);
            for (int i = 0; i < 1; i++) {
                viewBuckets.add((sdCardPath + "/" + buckets[i])
                        .toLowerCase(Locale.US).hashCode());
            }
        }

        bundle.putIntegerArrayList("viewbuckets", viewBuckets);
        // With a URI the gallery opens that item with ACTION_VIEW; without one it opens the image
        // collection, and the intent keeps the caller's action.
        if (mLatestMedia.getUri() != null) {
            intent.setAction(Intent.ACTION_VIEW);
            targetUri = mLatestMedia.getUri();
            intent.setDataAndType(targetUri, mimeType);
        } else {
            if (isCameraBucketEmpty()) {
                return false;
            }
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mimeType);
        }
        intent.putExtras(bundle);

        // FILL_IN_ACTION and FILL_IN_DATA let the copy's action and data replace the caller's; the
        // extras bundle is merged in as well.
        galleryIntent.fillIn(intent, Intent.FILL_IN_ACTION | Intent.FILL_IN_DATA);
        return true;
    }

    /**
     * Same lazy creation as updateLatestMedia, but refreshes only the latest video.
     */
    private void updateLatestVideoMedia() {
        mBackgroundHandler.post(() -> {
            long time1 = System.currentTimeMillis();
            Log.i("SpaceARPerformance",
                    "Update - updateLatestVideoMedia : Start["
                            + time1 + "]");

            if (mLatestMedia == null) {
                mLatestMedia = new LatestMediaContent(getContext().getContentResolver());
            }
            mLatestMedia.updateLatestVideo();

            long time2 = System.currentTimeMillis();
            Log.i("SpaceARPerformance",
                    "Update - updateLatestVideoMedia : End["
                            + time2 + "] [" + (time2 - time1) + "]");
        });
    }

    /**
     * Recomputes the rectangle from the current preview ratio and applies it to the frame, without
     * touching the engine surface size.
     */
    private void updatePreviewLayout() {
        Log.v(TAG, "updatePreviewLayout");
        PreviewFrameLayout previewFrameLayout = getPreviewFrameLayout();
        Rect newRect = calculatePreviewLayoutRect(mCameraSettings.getPreviewRatio());
        previewFrameLayout.setPreviewLayout(newRect.left, newRect.top, newRect.width(),
                newRect.height());
    }

    /**
     * Chooses the sticker to select: intent extras win, otherwise the stored "package:sticker"
     * preference unless the launch asked to create an emoji. Preloaded stickers are selected
     * directly; installed ones only when their overlay folder exists.
     */
    private void updateStickerId() {
        if (!PlugInStickerLoader.isStickerLoaded()) {
            Log.d(TAG, "updateStickerId : Return, PlugInStickerLoader is unloaded.");
            return;
        }

        Log.d(TAG, "updateStickerId");
        String stickerPackageName = getIntent().getStringExtra("package_name");
        String lastUsedStickerId = getIntent().getStringExtra("sticker_name");

        if ((stickerPackageName == null) || (lastUsedStickerId == null)) {
            String selectedStickerInfo = null;
            if (!getIntent().getBooleanExtra("launchCreateEmoji", false)) {
                selectedStickerInfo = SharedPreferencesHelper.loadPreferences(getContext(),
                        "selected_sticker_info", (String) null);
            }
            if (selectedStickerInfo != null) {
                // The stored value is split on ':' into package name and sticker id.
                String[] split = selectedStickerInfo.split(":");
                stickerPackageName = split[0];
                lastUsedStickerId = split[1];
                Log.v(TAG,
                        "initializeSticker : last used sticker package = "
                                + stickerPackageName + " / sticker = "
                                + lastUsedStickerId);
            }
        } else {
            Log.v(TAG, "initializeSticker : specific sticker package = "
                    + stickerPackageName + " / sticker = " + lastUsedStickerId);
            // The extras are removed once used, so later refreshes fall back to the stored
            // selection.
            getActivity().getIntent().removeExtra("package_name");
            getActivity().getIntent().removeExtra("sticker_name");
        }

        if ((stickerPackageName != null) && (lastUsedStickerId != null)) {
            PlugInStickerStorage.StickerItem item = PlugInStickerStorage
                    .getStickerItem(stickerPackageName, lastUsedStickerId);
            if (item == null) {
                Log.v(TAG, "initializeSticker failed : "
                        + stickerPackageName + ", " + lastUsedStickerId);
                return;
            }
            if (item.isPreload) {
                Log.v(TAG, "initializeSticker : set preload sticker id = " + item.id);
                mMainFragment.setEmojiPanelFromId(item.id);
                return;
            }
            // The overlay path is built from the current user id, the sticker type and the package
            // name; if that folder is missing, nothing is selected.
            String path = "/data/overlays/sticker/" + UserHandle.semGetMyUserId()
                    + "/" + item.type + "/" + item.packageName;
            File folder = new File(path);
            if (folder.exists()) {
                Log.v(TAG, "initializeSticker : set install sticker id = " + item.id);
                mMainFragment.setEmojiPanelFromId(item.id);
            } else {
                Log.v(TAG, "initializeSticker : failed = " + item.packageName
                        + " is invalid package");
            }
        }
    }

    @Override
    public AppCompatActivity getActivity() {
        return this;
    }

    @Override
    public void onCancelDialog(DialogId id) {
    }

    @Override
    public void onNegativeButtonClicked(DialogId id) {
    }

    /**
     * Static with a weak reference, so a pending delayed message does not keep a destroyed
     * activity reachable.
     */
    private static class MainHandler extends Handler {
        private final WeakReference<SpaceArActivity> mActivity;

        private MainHandler(SpaceArActivity activityArg) {
            mActivity = new WeakReference<>(activityArg);
        }

        @Override
        public void handleMessage(Message msg) {
            Log.v(TAG, "handleMessage - msg.what : " + msg.what);
            SpaceArActivity activity = mActivity.get();
            // Messages are ignored once the activity is collected or not running; onPause also
            // removes them all.
            if (activity != null && activity.isRunning()) {
                TraceWrapper.traceBegin("handleMessage(" + msg.what + ")");
                switch (msg.what) {
                    case INACTIVITY_TIMER_EXPIRED_MSG:
                        // Under screen pinning the timer is restarted instead of finishing, so the
                        // activity stays open.
                        if (activity.isInLockTaskMode()) {
                            Log.v(TAG, "Keep camera app for screen pinning");
                            activity.restartInactivityTimer();
                        } else {
                            Log.v(TAG, "Inactivity timer is expired. finish.");
                            activity.finish();
                        }
                        break;
                    case DISABLE_SYSTEM_SOUND_MSG:
                        Util.disableSystemSound(activity);
                        break;
                    default:
                        break;
                }
                TraceWrapper.traceEnd();

                Log.v(TAG, "handleMessage done :: msg.what = " + msg.what);
            } else {
                Log.w(TAG, "handleMessage - activity is not running, return.");
            }
        }
    }
}
