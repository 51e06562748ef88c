/*
 * Drives the emoji panel used to place and re-edit AR emoji stickers. Screen events from the event
 * bus decide when the panel shows; on entry they set the scene anchor type, turn on continuous hit
 * testing and make the emoji undo/redo stack active. Choosing an item stores its id as the sticker
 * id and posts the placing screen. Done groups the placed objects and cancel undoes placing, and
 * both clear the active stack. Item ids map to list positions through
 * ContentsNavigatorContent.ITEMS, and a local broadcast received between start and stop refreshes
 * the panel contents.
 */
package com.samsung.android.spacear.camera.presenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.samsung.android.spacear.camera.contract.EmojiPanelContract;
import com.samsung.android.spacear.camera.interfaces.ARProcessor;
import com.samsung.android.spacear.camera.interfaces.CameraContext;
import com.samsung.android.spacear.camera.interfaces.CameraSettings;
import com.samsung.android.spacear.camera.interfaces.Engine;
import com.samsung.android.spacear.camera.plugin.ContentsNavigatorContent;
import com.samsung.android.spacear.common.manager.ArLocalBroadcastManager;

import java.lang.ref.WeakReference;

public class EmojiPanelPresenter extends AbstractPresenter<EmojiPanelContract.View> implements EmojiPanelContract.Presenter {
    private static final String TAG = EmojiPanelPresenter.class.getSimpleName();

    private EmojiPanelHandler mHandler;
    /**
     * Name of the undo/redo stack made active while the panel is placing or re-editing; done and
     * cancel reset the active stack by passing null.
     */
    private String EMOJI_UNDO_REDO_STACK = "EMOJI_UNDO_REDO_STACK";

    private BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "onReceive: action = " + action);

            // Intents without an action are ignored, and only the refresh-stickers action is acted
            // on.
            if (action == null) {
                return;
            }

            switch (action) {
                case "camera.action.ACTION_REFRESH_STICKERS":
                    mView.updateContents();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Handles hit-test results posted as messages; holding the presenter through a WeakReference
     * means pending messages do not keep the presenter from being collected.
     */
    private static class EmojiPanelHandler extends Handler {
        private final WeakReference<EmojiPanelPresenter> mPresenter;

        private EmojiPanelHandler(EmojiPanelPresenter presenter) {
            mPresenter = new WeakReference<>(presenter);
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);

            int result = message.what;
            Log.d(TAG, "Handler result: " + result);

            switch (result) {
                // Message code 1 carries HitTestData in obj. Status 2 shows a success toast and
                // anchors the node at the hit position, normals and anchor matrix, status 1 shows
                // an error toast, and any other status does nothing.
                case 1:
                    ARProcessor.HitTestData data = (ARProcessor.HitTestData) message.obj;
                    if (data.status == 2) {
                        Log.d(TAG, "hit test success");
                        Toast.makeText(mPresenter.get().mContext, "Hit test success", Toast.LENGTH_SHORT).show();
                        mPresenter.get().mEngine.getARProcessor().setNodeAnchorPoint(data.position, data.normals, data.anchorMatrix);
                    } else if (data.status == 1) {
                        Log.d(TAG, "hit test error");
                        Toast.makeText(mPresenter.get().mContext, "Hit test error", Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public EmojiPanelPresenter(CameraContext cameraContext, Engine engine, EmojiPanelContract.View waterView) {
        super(cameraContext, engine, waterView);
        mHandler = new EmojiPanelHandler(this);
    }

    @Override
    void onUIMessageEvent(PresenterEvents.Event event) {
        Log.d(TAG, "onUIMessageEvent: " + event.name());

        switch (event) {
            case SPACE_AR_DRAWER_SCREEN:
                int drawingToolType = mCameraSettings.getDrawingToolType();
                // Only the AR emoji tool opens this panel; done starts disabled until the placing
                // screen enables it.
                if (drawingToolType == CameraSettings.TOOL_TYPE_AR_EMOJI) {
                    mView.updateContents();
                    mView.disableDoneButton();
                    mView.showView();
                    mEngine.getARProcessor().setSceneAnchorType(8);
                    mEngine.getARProcessor().enableContinuousHitTest(0.3F, 0.5F, true);
                    mEngine.getARProcessor().setActiveUndoRedoStack(EMOJI_UNDO_REDO_STACK, true);
                } else {
                    mView.hideView();
                }
                break;
            case SPACE_AR_REEDIT_SCREEN:
                // Re-edit is handled only for re-edit type 8; other types leave the panel
                // unchanged, unlike the default case, which hides it. Here done is enabled at once
                // and anchor type 2 is used instead of 8.
                if (event.getReeditType() == 8) {
                    mView.updateContents();
                    mView.enableDoneButton();
                    mView.showView();
                    mEngine.getARProcessor().setSceneAnchorType(2);
                    mEngine.getARProcessor().enableContinuousHitTest(0.3F, 0.5F, true);
                    mEngine.getARProcessor().setActiveUndoRedoStack(EMOJI_UNDO_REDO_STACK, true);
                }
                break;
            case SPACE_AR_PLACING_SCREEN:
                // Once placing starts, the done button can be used.
                mView.enableDoneButton();
                break;
            // The floating screen keeps the panel's current visibility.
            case SPACE_AR_FLOATING_SCREEN:
                break;
            default:
                mView.hideView();
                break;
        }
    }

    @Override
    void onNormalMessageEvent(PresenterEvents.Event event) {
        Log.d(TAG, "onNormalMessageEvent: " + event.name());
    }

    @Override
    public void addEmojiObject(int buttonId) {
        // buttonId is used as an index into ITEMS, not as an id. Items whose id is 1 are not
        // placed; any other id becomes the sticker id before the placing screen is posted.
        ContentsNavigatorContent.ContentsNavigatorItem item = ContentsNavigatorContent.ITEMS.get(buttonId);
        Log.d(TAG, "setStickerId = " + item.getContentsNavigatorId());
        if (item.getContentsNavigatorId() != 1) {
            mCameraSettings.setStickerId(item.getContentsNavigatorId());
            PresenterEvents.post(PresenterEvents.Event.SPACE_AR_PLACING_SCREEN);
        }
    }

    @Override
    public void rotateView(float rotationAngle) {
        mView.rotateView(rotationAngle);
    }

    @Override
    public void handleSoundButtonClicked() {
        Toast.makeText(mContext, "To be implemented", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void handleLineDrawButtonClicked() {
        Toast.makeText(mContext, "To be implemented", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void handleDoneButtonClicked() {
        Log.d(TAG, "handleDoneButtonClicked");

        // The emoji stack is deactivated before the objects are grouped and the placed screen is
        // posted.
        mEngine.getARProcessor().setActiveUndoRedoStack(null, true);
        mEngine.getARProcessor().groupObjects();

        PresenterEvents.post(PresenterEvents.Event.SPACE_AR_PLACED_SCREEN);
    }

    @Override
    public void handleCancelButtonClicked() {
        Log.d(TAG, "handleCancelButtonClicked");
        // The sticker id is reset to 0 and placing is cancelled before the main screen is posted.
        mCameraSettings.setStickerId(0);
        mEngine.getARProcessor().cancelPlacing();
        mEngine.getARProcessor().setActiveUndoRedoStack(null, true);

        PresenterEvents.post(PresenterEvents.Event.SPACE_AR_MAIN_SCREEN);
    }

    @Override
    public boolean onBackKey() {
        // Back acts as cancel and is consumed only while the AR emoji tool is selected.
        if (mCameraSettings.getDrawingToolType() == CameraSettings.TOOL_TYPE_AR_EMOJI) {
            handleCancelButtonClicked();
            return true;
        }
        return false;
    }

    @Override
    public void setEmojiPanelPosition(int stickerId) {
        // stickerId is treated as a position, and values past the last index are ignored; for
        // example, with 5 items, 5 returns early and 4 is set.
        if (stickerId > ContentsNavigatorContent.ITEMS.size() - 1) {
            return;
        }
        mView.setContents(stickerId);
    }

    @Override
    public void setEmojiPanelPositionFromId(int id) {
        // Unknown ids resolve to position 0, so the first item is shown.
        int pos = getItemPositionFromId(id);
        mView.setContents(pos);
    }

    @Override
    public void handleNextContentSnap() {
        Log.d(TAG, "handleNextContentSnap");
        // Snapping forward requires the navigator to be visible and stops at the last item; for
        // example, with 4 items, position 3 does nothing and position 2 snaps to 3.
        if (!mView.isContentNavigatorVisible()) return;

        int pos = getItemPositionFromId(mCameraSettings.getStickerId());

        if (pos < ContentsNavigatorContent.ITEMS.size() - 1) {
            mView.setSnap(pos + 1);
        }
    }

    @Override
    public void handlePreviousContentSnap() {
        Log.d(TAG, "handlePreviousContentSnap");
        // Unlike the forward snap, no visibility check is made here, and position 0 does not move.
        int pos = getItemPositionFromId(mCameraSettings.getStickerId());

        if (pos > 0) {
            mView.setSnap(pos - 1);
        }
    }

    @Override
    public void handleContentsSnapped(int pos) {
        Log.v(TAG, "handleContentsSnapped, position: " + pos);
    }

    @Override
    public void start() {
        super.start();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("camera.action.ACTION_REFRESH_STICKERS");
        // The receiver lives from start to stop, matching the EventBus registration done in super.
        ArLocalBroadcastManager.register(mCameraContext.getContext(), mLocalBroadcastReceiver, intentFilter);
    }

    @Override
    public void stop() {
        super.stop();
        ArLocalBroadcastManager.unregister(mCameraContext.getContext(), mLocalBroadcastReceiver);
    }

    /**
     * Linear search returning the index of the first item whose id matches, or 0 when none does;
     * for example, ids [3, 7, 9] give 1 for 7 and 0 for 4, the same result as for 3.
     */
    private int getItemPositionFromId(int id) {
        int pos = 0;
        for (int i = 0; i < ContentsNavigatorContent.ITEMS.size(); i++) {
            if (id == ContentsNavigatorContent.ITEMS.get(i).getContentsNavigatorId()) {
                pos = i;
                break;
            }
        }
        return pos;
    }

    /**
     * Same search by package name, also falling back to 0 when no item matches.
     */
    private int getItemPositionFromPackageName(String packageName) {
        int pos = 0;
        for (int i = 0; i < ContentsNavigatorContent.ITEMS.size(); i++) {
            if (packageName.equals(ContentsNavigatorContent.ITEMS.get(i).getContentsNavigatorPackageName())) {
                pos = i;
                break;
            }
        }
        return pos;

    }

}
