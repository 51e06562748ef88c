/*
 * Turns AR session callbacks into on-screen notices: the scan guide, the camera tracking
 * indicator, the anchor hosting and resolving guides, scale-error toasts, and the responses to
 * taps on scene objects. resume registers the presenter with the engine and the AR processor, and
 * pause unregisters it; from then on, engine callbacks drive view updates and PresenterEvents
 * posts. A cloud-anchor resolve starts in onStartPreviewCompleted. A main-looper handler cancels
 * that resolve after a timeout unless completion, cancel or the back key removes the pending
 * message first. The stored tracking state and two visibility flags (save-scene screen, popup tip)
 * decide when the tracking indicator may change.
 */
package com.samsung.android.spacear.camera.presenter;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Toast;

import com.google.ar.core.TrackingFailureReason;
import com.google.ar.core.TrackingState;
import com.samsung.android.arscene.common.VizARConstants;
import com.samsung.android.arscene.metadata.MetaData;
import com.samsung.android.arscene.metadata.MetaData3DText;
import com.samsung.android.arscene.metadata.MetaData3DTextGroup;
import com.samsung.android.camera.feature.Feature;
import com.samsung.android.spacear.R;
import com.samsung.android.spacear.camera.contract.NotifierContract;
import com.samsung.android.spacear.camera.interfaces.ARProcessor;
import com.samsung.android.spacear.camera.interfaces.CameraContext;
import com.samsung.android.spacear.camera.interfaces.CameraSettings;
import com.samsung.android.spacear.camera.interfaces.Engine;
import com.samsung.android.spacear.camera.interfaces.SoundManager;
import com.samsung.android.spacear.common.logging.SamsungAnalyticsLogUtil;
import com.samsung.android.spacear.scene.util.SceneFiles;

import java.lang.ref.WeakReference;

/**
 * Each listener interface is served by one callback group below; all of them stay active only
 * between resume and pause.
 */
public class NotifierPresenter extends AbstractPresenter<NotifierContract.View> implements
        NotifierContract.Presenter, Engine.PreviewEventListener, ARProcessor.PlaneDetectListener,
        ARProcessor.DrawingStateListener, ARProcessor.AnchorHostResolvedListener, ARProcessor.SceneObjectTouchListener,
        ARProcessor.ObjectScaleListener {
    private static final String TAG = NotifierPresenter.class.getSimpleName();

    // Hosting/Resolving stop cancel button
    private static final int CANCEL = 0;
    /**
     * In anchorType arguments this value marks hosting; in handleResolveFailDialogSelected it is
     * the dialog button that retries the resolve.
     */
    private static final int TRY_AGAIN = 1;
    /**
     * In anchorType arguments this value marks resolving; as a dialog button it continues without
     * the resolve guide, using dynamic preload.
     */
    private static final int OPEN_ANYWAY = 2;

    /**
     * Resolve guide timeout in milliseconds (20,000); when it runs out, the timeout message
     * cancels resolving as if it had failed.
     */
    private static final int SHOW_RESOLVE_DURATION = 20 * 1000;
    /**
     * What-code of the delayed timeout message; every path that ends resolving removes it so the
     * timeout cannot fire afterwards.
     */
    private static final int MESSAGE_STOP_RESOLVE = 0;

    private boolean mIsPlaneDetected;
    /**
     * The last scale toast is kept so a new scale message cancels it instead of queuing behind it.
     */
    private Toast mScaleToast;
    /**
     * Set when a resolving cancel is routed through a synthetic back key, so onBackKey skips its
     * own analytics event once and then clears the flag.
     */
    private boolean mBackKeyEventForSALog;
    /**
     * Last tracking state and failure reason sent to the indicator; onCameraModeChange updates the
     * view only when the new values differ from these.
     */
    private TrackingState mTrackingState;
    private TrackingFailureReason mFailureReason;
    /**
     * True only while the save-scene screen is the current UI state; while it is set, tracking
     * indicator updates are ignored.
     */
    private boolean mIsSaveSceneVisible;
    /**
     * Toggled by the popup tip visible and invisible events; like the save-scene flag, it blocks
     * indicator updates.
     */
    private boolean mIsPopUpTipVisible;

    /**
     * Posts run on the main looper; see NotifierViewHandler.
     */
    private NotifierViewHandler mHandler;

    public NotifierPresenter(CameraContext cameraContext, Engine engine,
                             NotifierContract.View view) {
        super(cameraContext, engine, view);

        mIsPlaneDetected = false;
        mScaleToast = null;
        mBackKeyEventForSALog = false;
        mTrackingState = TrackingState.PAUSED;
        mFailureReason = TrackingFailureReason.NONE;
        mIsSaveSceneVisible = false;
        mIsPopUpTipVisible = false;

        mHandler = new NotifierViewHandler(this);
    }

    /**
     * Returns null when either the camera context or the settings are missing, so callers must
     * handle null.
     */
    @Override
    public Rect getCameraPreviewRect() {
        Rect rect = null;
        if (mCameraContext != null && mCameraSettings != null) {
            rect = mCameraContext.calculatePreviewLayoutRect(mCameraSettings.getPreviewRatio());
        }
        return rect;
    }

    /**
     * Hosting cancel (TRY_AGAIN): hides the guide without posting the save-scene screen and
     * cancels saving. When hideDialog is true, it also returns to the main screen and shows a
     * failure toast one second later. Resolving cancel (OPEN_ANYWAY): cancels loading, then either
     * shows the resolve-fail dialog or exits through the back key. Any other value only clears the
     * scene name.
     */
    @Override
    public void handleCancelHostResolveButton(int anchorType, boolean hideDialog) {
        Log.v(TAG, "cancel Hosting/Resolving "+ anchorType);
        mEngine.getARProcessor().setSceneName(null);

        if (anchorType == TRY_AGAIN) {  // user tap cancel button when hosting
            // notify mView to hide hosting/resolving guide dialog
            onHostedOrResolvedComplete(anchorType, true);
            // Only the failure path (hideDialog true) shows the toast; a user or pause-driven
            // cancel passes false and leaves the screen as it is.
            if (hideDialog) {
                // fail to host anchor
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PresenterEvents.post(PresenterEvents.Event.SPACE_AR_MAIN_SCREEN);
                        Toast.makeText(mCameraContext.getActivity(), mContext.getResources().getString(R.string.hosting_failed_text),
                                Toast.LENGTH_SHORT).show();
                    }
                }, 1000);
            }
            // destroy loading job
            mEngine.getARProcessor().cancelSceneSaving();
        } else if (anchorType == OPEN_ANYWAY) { // user tap cancel button when resolving
            // destroy loading job
            mEngine.getARProcessor().cancelSceneLoading();
            // notify mView to hide resolving(open any way) guide dialog
            if (hideDialog) {
                SamsungAnalyticsLogUtil.sendSALog("0087");
                mView.setAnchorGuideVisibility(OPEN_ANYWAY, false, null);
                mCameraContext.showCameraDialog(CameraContext.DialogId.SCENE_RESOLVE_FAIL);
            } else {
                // The synthetic back key reaches onBackKey while the resolve guide is still
                // visible, which cancels loading again and consumes this flag.
                mBackKeyEventForSALog = true;
                // onBackkey if user select back, keyevent send again. handler not need
                mHandler.removeMessages(MESSAGE_STOP_RESOLVE);
                mCameraContext.onKeyUp(KeyEvent.KEYCODE_BACK, null);
            }
        }
    }

    /**
     * Any button other than the two retry choices, CANCEL included, leaves through the back key.
     */
    @Override
    public void handleResolveFailDialogSelected(int buttonType) {
        if (buttonType == TRY_AGAIN) {
            onResolveNotifierOnLaunch(false);
        } else if (buttonType == OPEN_ANYWAY) {
            // Dynamic preload must be on before the call, so onResolveNotifierOnLaunch skips the
            // guide and only requests the resolve.
            mCameraContext.setDynamicPreload(true);
            onResolveNotifierOnLaunch(true);
        } else {
            mCameraContext.onKeyUp(KeyEvent.KEYCODE_BACK, null);
        }
    }

    /**
     * Acts only while the resolve guide is showing, and always returns false so the key is not
     * consumed here.
     */
    @Override
    public boolean onBackKey() {
        if (mView.getResolveGuideVisibility()) {
            // The analytics event is sent only for a real back press; a back key raised by the
            // cancel button just clears the flag.
            if (!mBackKeyEventForSALog) {
                SamsungAnalyticsLogUtil.sendSALog("0086", "2");
            }
            mBackKeyEventForSALog = false;
            mEngine.getARProcessor().cancelSceneLoading();
            mHandler.removeMessages(MESSAGE_STOP_RESOLVE);
        }

        return false;
    }

    /**
     * Nothing is updated while a guide, recording, the save-scene screen or a popup tip is active,
     * so the first call afterwards is compared with the state stored before. For example, a stored
     * PAUSED followed by TRACKING shows tracking with no error. A repeated PAUSED with the same
     * reason changes nothing, while a repeated PAUSED with a new reason updates the indicator and
     * posts an error.
     */
    @Override
    public void onCameraModeChange(TrackingState trackingState, TrackingFailureReason failureReason) {
        if (mView.getResolveGuideVisibility() || mView.getAnchorGuideVisibility() || mCameraContext.isRecording()
                || mIsSaveSceneVisible || mIsPopUpTipVisible) {
            return;
        }

        boolean isTracking;
        if (trackingState != mTrackingState) {
            isTracking = trackingState == TrackingState.TRACKING;
            mView.setCameraModeIndicatorState(isTracking, failureReason);
            mTrackingState = trackingState;
            mFailureReason = failureReason;
        } else {
            isTracking = mTrackingState != TrackingState.PAUSED; // assume that TrackingState.STOPPED is not exist
            if (isTracking) {
                // nothing to be changed
            } else {
                if (mFailureReason != failureReason) {
                    isTracking = false;
                    mFailureReason = failureReason;
                    mView.setCameraModeIndicatorState(isTracking, failureReason);
                } else {
                    // nothing to be changed, no error to report
                    isTracking = true;
                }
            }
        }

        // The error event is posted on a change to a non-tracking state, or on a new failure
        // reason while still not tracking, never on plain repeats.
        if (!isTracking) {
            PresenterEvents.post(PresenterEvents.Event.EVENT_ARCORE_ERROR);
        }
    }

    /**
     * Only FLOATING and PLACING cause a screen change; other drawing states are ignored.
     */
    @Override
    public void onDrawingStateUpdated(ARProcessor.DrawingState drawingState) {
        switch (drawingState) {
            case FLOATING: {
                PresenterEvents.post(PresenterEvents.Event.SPACE_AR_FLOATING_SCREEN);
                break;
            }
            case PLACING: {
                PresenterEvents.post(PresenterEvents.Event.SPACE_AR_PLACING_SCREEN);
                break;
            }
            default:
        }
    }

    @Override
    public void onHostedOrResolvedComplete(int anchorType, boolean hideDialog) {
        // Hosting and resolving complete on the renderer thread; the guide views change on the UI thread.
        mCameraContext.getActivity().runOnUiThread(() -> hostedOrResolvedComplete(anchorType, hideDialog));
    }

    /**
     * Runs on the UI thread. Successful hosting (hideDialog false) opens the save-scene screen.
     * Successful resolving only sets the analytics screen id while loading is still flagged. For
     * resolving, the timeout message is always removed.
     */
    private void hostedOrResolvedComplete(int anchorType, boolean hideDialog) {
        Log.d(TAG, "onHostedOrResolvedComplete");
        mView.setAnchorGuideVisibility(anchorType, false, null);
        if (anchorType == OPEN_ANYWAY) {
            mHandler.removeMessages(MESSAGE_STOP_RESOLVE);
        }
        if (!hideDialog) {
            if (anchorType == TRY_AGAIN) {
                PresenterEvents.post(PresenterEvents.Event.SPACE_AR_SAVE_SCENE_SCREEN);
            } else if (anchorType == OPEN_ANYWAY) {
                if (mCameraContext.isSceneLoading()) {
                    SamsungAnalyticsLogUtil.setSAScreenId("0012");
                }
            }
        }
    }

    @Override
    public void onHostedOrResolvedStart(int anchorType) {
        // Shows the guide with no image; unlike the completion callbacks, this one runs on the
        // caller's thread.
        mView.setAnchorGuideVisibility(anchorType, true, null);
    }

    @Override
    public void onHostingOrResolvingFailed(int anchorType) {
        // Failures go through the cancel handler with hideDialog true: hosting shows the delayed
        // failure toast, and resolving shows the resolve-fail dialog.
        mCameraContext.getActivity().runOnUiThread(() -> handleCancelHostResolveButton(anchorType, true));
    }

    @Override
    public void onHostingProgress(int anchorType, float progress) {
        mView.setAnchorAnimation(anchorType, progress);
    }

    @Override
    public void onNormalMessageEvent(PresenterEvents.Event event) {
        switch (event) {
            case EVENT_POPUP_TIP_VISIBLE:
                mIsPopUpTipVisible = true;
                break;

            case EVENT_POPUP_TIP_INVISIBLE:
                mIsPopUpTipVisible = false;
                break;

            default:
                break;
        }
    }

    @Override
    public void onObjectScale(int message) {
        Log.d(TAG, "onObjectScale: "+ message);
        int resId = -1;
        switch (message) {
            case -1:
                resId = R.string.scale_error_not_allowed;
                break;
            case 0:
                resId = R.string.scale_error_min_size_reached;
                break;
            case 1:
                resId = R.string.scale_error_max_size_reached;
                break;
            default:
                resId = -1;
        }

        if (resId != -1) {
            if (mScaleToast != null) {
                mScaleToast.cancel();
            }
            mScaleToast = Toast.makeText(mContext, resId, Toast.LENGTH_SHORT);
            mScaleToast.show();
        }
    }

    @Override
    public void onPlaneDetected() {
        Log.v(TAG, "onPlaneDetected");
        mIsPlaneDetected = true;
        // Stored in the camera context as well, so resume can read the value back after the
        // presenter was paused.
        mCameraContext.setIsPlaneDetected(true);
        mView.setScanGuideVisibility(false);
    }

    @Override
    public void onSceneObjectDrag(String gameNodeId, MotionEvent event) {
    }

    /**
     * A null node id is ignored. Tap type 1 cycles the text extrusion, but only when the text tool
     * is active and the node is a text or text group. Tap type 3 opens re-edit, but only when no
     * tool is active and the node is one of the listed types. Other tap types do nothing.
     */
    @Override
    public void onSceneObjectTap(int tapType, String gameNodeId) {
        Log.d(TAG, "onSceneObjectTap, tapType: " + tapType + " gameNodeId: "+ gameNodeId);
        if (gameNodeId == null) {
            return;
        }
        int type = mEngine.getARProcessor().getGameNodeType(gameNodeId);
        Log.d(TAG, "game node type: "+ type);
        if (tapType == 1) {
            if (mCameraSettings.getDrawingToolType() == CameraSettings.TOOL_TYPE_TEXT && (type == VizARConstants.Node.Type.TEXT_3D || type == VizARConstants.Node.Type.TEXT_3D_GROUP)) {
                int currType = mEngine.getARProcessor().getTextGameNodeExtrusionType(gameNodeId);
                int nextType = getNextTextExtrusionType(currType, gameNodeId);
                mEngine.getARProcessor().set3DTextExtrusionMode(gameNodeId, nextType);
                mCameraContext.getSoundManager().playSound(SoundManager.SoundId.SCENE_TEXT_EXTRUSION_CHANGE, 0);
                Log.d(TAG, "changed extrusion type to: "+ nextType);
                SamsungAnalyticsLogUtil.sendSALog("0039");
            }
        } else if (tapType == 3) {
            if (mCameraSettings.getDrawingToolType() == CameraSettings.TOOL_TYPE_NONE && (type == VizARConstants.Node.Type.TEXT_3D_GROUP || type == VizARConstants.Node.Type.GLTF3D
                    || type == VizARConstants.Node.Type.RAW_MESH || type == VizARConstants.Node.Type.PICKING || type == VizARConstants.Node.Type.TEXT_3D)) {
                Log.d(TAG, "reedit object");
                SamsungAnalyticsLogUtil.sendSALog("0025");
                // Text objects switch to drawing tool 2, all other objects to drawing tool 1.
                int toolType = (type == VizARConstants.Node.Type.TEXT_3D_GROUP || type == VizARConstants.Node.Type.TEXT_3D) ? CameraSettings.TOOL_TYPE_TEXT : CameraSettings.TOOL_TYPE_PICK;
                mEngine.getARProcessor().setReeditGameNode(gameNodeId);
                mCameraSettings.setDrawingToolType(toolType);
                // The event is an enum constant and therefore a shared instance, so the re-edit
                // type and node id are set on it right before posting and overwrite earlier
                // values.
                PresenterEvents.Event event = PresenterEvents.Event.SPACE_AR_REEDIT_SCREEN;
                event.setReeditType(type);
                event.setReeditNodeId(gameNodeId);
                PresenterEvents.post(event);
            }
        }
    }

    /**
     * Resetting the stored state to PAUSED makes the next TRACKING update count as a change. The
     * launch-time resolve starts here, once preview is running.
     */
    @Override
    public void onStartPreviewCompleted() {
        Log.v(TAG, "onStartPreviewCompleted");

        if (Feature.SUPPORT_CAMERA_TRACKING_INDICATOR) {
            mView.setCameraModeIndicatorState(false, mFailureReason);        // display dash line modeIndicator
            mTrackingState = TrackingState.PAUSED;
        }
        mView.setScanGuideVisibility(false);
        onResolveNotifierOnLaunch(false);
    }

    /**
     * Any UI event other than the save-scene screen clears the save-scene flag.
     */
    @Override
    public void onUIMessageEvent(PresenterEvents.Event event) {
        mUiState = event;
        switch (mUiState) {
            case SPACE_AR_SAVE_SCENE_SCREEN:
                mIsSaveSceneVisible = true;
                break;

            default:
                mIsSaveSceneVisible = false;
                break;
        }
    }

    @Override
    public void pause() {
        super.pause();
        if (mView.getAnchorGuideVisibility()) {
            // A pending hosting guide is cancelled with hideDialog false, so saving stops without
            // the failure toast or screen change.
            handleCancelHostResolveButton(TRY_AGAIN, false);
        }

        if (!Feature.SUPPORT_SCENE_PRELOAD) {
            if (mCameraContext.isSceneLoading()) {
                // When scene preload is not supported, a load stays flagged as pending only if its
                // resolve guide is still visible.
                mCameraContext.setSceneLoading(mView.getResolveGuideVisibility());
            }
        }

        mEngine.unregisterPreviewEventListener(this);
        mEngine.getARProcessor().unregisterPlaneDetectListeners(this);
        mEngine.getARProcessor().unRegisterAnchorHostResolvedListeners(this);
        mEngine.getARProcessor().setDrawingStateListener(null);
        mEngine.getARProcessor().unregisterSceneObjectDragListener(this);
        mEngine.getARProcessor().unRegisterObjectScaleListener(this);
    }

    @Override
    public void resume() {
        super.resume();
        mEngine.registerPreviewEventListener(this);
        mEngine.getARProcessor().setDrawingStateListener(this);
        mEngine.getARProcessor().registerPlaneDetectListeners(this);
        mEngine.getARProcessor().registerAnchorHostResolvedListeners(this);
        mEngine.getARProcessor().registerObjectScaleListener(this);
        mEngine.getARProcessor().registerSceneObjectDragListener(this);
        // Restores the plane flag saved by onPlaneDetected, since detection may have happened
        // while this presenter was paused.
        mIsPlaneDetected = mCameraContext.getIsPlaneDetected();
    }

    @Override
    public void start() {
        super.start();
        // The drag listener is registered here as well as in resume.
        mEngine.getARProcessor().registerSceneObjectDragListener(this);
    }

    /**
     * Text and text-group nodes whose pen type is not 13 cycle FLAT, SINGLE, FLAT; all other nodes
     * cycle FLAT, DARK, SINGLE, FLAT. For example, SINGLE at index 2 of the three-mode list
     * becomes index (2+1)%3 = 0, which is FLAT. A current type not in the list is returned
     * unchanged.
     */
    private int getNextTextExtrusionType(int currType, String gameNodeId) {
        int[] textTypes3D = new int[] { VizARConstants.Text.Mode.EXTRUSION_FLAT, VizARConstants.Text.Mode.EXTRUSION_DARK, VizARConstants.Text.Mode.EXTRUSION_SINGLE };
        int[] textTypes2D = new int[] { VizARConstants.Text.Mode.EXTRUSION_FLAT, VizARConstants.Text.Mode.EXTRUSION_SINGLE };
        int[] currTypes;
        MetaData gameNode = mEngine.getARProcessor().getGameNode(gameNodeId);
        if ((gameNode.getGameNodeType() == VizARConstants.Node.Type.TEXT_3D && ((MetaData3DText) gameNode).getPenType() != 13)
                || (gameNode.getGameNodeType() == VizARConstants.Node.Type.TEXT_3D_GROUP && ((MetaData3DTextGroup) gameNode).getPenType() != 13)) {
            currTypes = textTypes2D;
        } else {
            currTypes = textTypes3D;
        }
        for (int i = 0; i < currTypes.length; i++) {
            if (currType == currTypes[i]) {
                currType = currTypes[(i + 1) % currTypes.length];
                break;
            }
        }
        return currType;
    }

    /**
     * Does nothing unless a scene is loading; in that case it always asks for the stored anchor id
     * to be resolved. With hideDialog false, dynamic preload shows an expiry toast for every scene
     * type except 1. Otherwise the resolve guide with the scene thumbnail is shown and the timeout
     * is armed.
     */
    private void onResolveNotifierOnLaunch(boolean hideDialog) {
        if (mCameraContext.isSceneLoading()) {
            String anchorId = mCameraContext.getAnchorId();
            if (!hideDialog) {
                if (mCameraContext.isDynamicPreloadEnable()) {
                    if (mCameraContext.getSceneType() != 1) {
                        Toast.makeText(mContext, mContext.getResources().getString(R.string.anchor_expiry), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    mCameraContext.getActivity().runOnUiThread(() -> {
                        String textureImagePath = SceneFiles.thumbnailImageFilePath(mContext, mCameraContext.getSceneId());
                        mView.setAnchorGuideVisibility(OPEN_ANYWAY, true, textureImagePath);
                        mHandler.sendEmptyMessageDelayed(MESSAGE_STOP_RESOLVE, SHOW_RESOLVE_DURATION);
                    });
                }
            }
            mEngine.getARProcessor().resolveCloudAnchor(anchorId);
        }
    }

    /**
     * Bound to the main looper, so delayed messages and posted Runnables run on the UI thread. The
     * weak reference lets the presenter be collected while a timeout is still pending; the message
     * is then dropped.
     */
    private static class NotifierViewHandler extends Handler {
        private final WeakReference<NotifierPresenter> mPresenter;

        private NotifierViewHandler(NotifierPresenter presenter) {
            super(Looper.getMainLooper());
            mPresenter = new WeakReference<>(presenter);
        }

        @Override
        public void handleMessage(Message msg) {
            Log.v(TAG, "handleMessage :: msg.what = " + msg.what);
            if (mPresenter == null) {
                return;
            }

            NotifierContract.Presenter presenter = mPresenter.get();
            if (presenter == null) {
                return;
            }
            // On timeout, resolving is cancelled with hideDialog true: loading stops, the guide
            // hides, and the resolve-fail dialog opens.
            if (msg.what == MESSAGE_STOP_RESOLVE) {
                presenter.handleCancelHostResolveButton(OPEN_ANYWAY, true);
            }
        }
    }
}
