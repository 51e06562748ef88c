/*
 * Runs the drawer that imports a local image into the AR scene: it checks the object limit and the
 * file path, adds the image through the ARProcessor, and drives the undo, redo and Done buttons
 * for its own undo stack. Screen changes arrive in onUIMessageEvent and are sent by posting
 * PresenterEvents. resume registers the listeners and refreshes the media list, and pause removes
 * the listeners. The Done popup-guide logic mirrors the GIF drawer, and the two share the
 * "pref_popup_guide" counters.
 */
package com.samsung.android.spacear.camera.presenter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.samsung.android.spacear.R;
import com.samsung.android.spacear.camera.contract.ImportMediaContract;
import com.samsung.android.spacear.camera.interfaces.ARProcessor;
import com.samsung.android.spacear.camera.interfaces.CameraContext;
import com.samsung.android.spacear.camera.interfaces.CameraSettings;
import com.samsung.android.spacear.camera.interfaces.Engine;
import com.samsung.android.spacear.camera.ui.view.PopupGuide;
import com.samsung.android.spacear.common.logging.SamsungAnalyticsLogUtil;

import java.util.Arrays;
import java.util.List;

public class ImportMediaPresenter extends AbstractPresenter<ImportMediaContract.View> implements
    ImportMediaContract.Presenter, CameraSettings.CameraSettingChangedListener,
        ARProcessor.UndoRedoStateListener {
  private static final String TAG = ImportMediaPresenter.class.getSimpleName();
  public static final String IMPORT_MEDIA_UNDO_REDO_STACK = "IMPORT_MEDIA_UNDO_REDO_STACK";
  // node types counted against the import limit
  private static final Integer[] IMPORT_TYPES =
          new Integer[] {
                  14,
                  17
          };
  /**
   * List view over IMPORT_TYPES that is passed to getSceneObjectCount when the import limit is
   * checked.
   */
  List<Integer> mNodeTypeList = Arrays.asList(IMPORT_TYPES);
  private boolean mUndo = false;
  private boolean mRedo = false;
  /**
   * The cap applies to the scene-wide count of the node types in mNodeTypeList, not just to images
   * added in this session.
   */
  private static int MAX_IMPORT_OBJECT_COUNT = 50;
  private static final int MESSAGE_SHOW_DONE_POPUP = 101;
  private boolean mDonePopupActive;

  private ImportMediaHandler mHandler;

  public ImportMediaPresenter(CameraContext cameraContext, Engine engine,
                              ImportMediaContract.View view) {
    super(cameraContext, engine, view);
    mHandler = new ImportMediaHandler();
  }

  @Override
  public void handleCancelButtonClicked() {
    Log.d(TAG, "handleCancelButtonClicked");
    mEngine.getARProcessor().cancelPlacing();
    mEngine.getARProcessor().setActiveUndoRedoStack(null, false);
    PresenterEvents.post(PresenterEvents.Event.SPACE_AR_MAIN_SCREEN);
  }

  @Override
  public void handleDoneButtonClicked() {
    Log.d(TAG, "handleDoneButtonClicked");
    handleInteractionTipOnDone();
    mEngine.getARProcessor().setActiveUndoRedoStack(null, false);
    PresenterEvents.post(PresenterEvents.Event.SPACE_AR_PLACED_SCREEN);
  }

  @Override
  public void handleRedoButtonClicked() {
    mEngine.getARProcessor().redo(IMPORT_MEDIA_UNDO_REDO_STACK);
  }

  @Override
  public void handleUndoButtonClicked() {
    mEngine.getARProcessor().undo(IMPORT_MEDIA_UNDO_REDO_STACK);
  }

  @Override
  public boolean onBackKey() {
    // drawing tool type 6: import media
    if (mCameraSettings.getDrawingToolType() == CameraSettings.TOOL_TYPE_IMPORT) {
      // Unlike the GIF drawer, back goes straight to cancel without notifying the view first.
      Log.d(TAG, "onBackKey");
      handleCancelButtonClicked();
      return true;
    }
    return false;
  }

  @Override
  public void onCameraSettingChanged(CameraSettings.Key key, int value) {
    if (key.equals(CameraSettings.Key.DRAWING_TOOL_TYPE)) {
    }
  }

  @Override
  void onNormalMessageEvent(PresenterEvents.Event event) {

  }

  @Override
  void onUIMessageEvent(PresenterEvents.Event event) {
    Log.d(TAG, "onUIMessageEvent: " + event.name());
    switch (event) {
      case SPACE_AR_DRAWER_SCREEN:
        // Opening the import drawer logs analytics, sets the anchor type and hit test, shows the
        // view with Done disabled and activates this drawer's undo stack; unlike the GIF drawer,
        // it does no network or privacy check.
        if (mCameraSettings.getDrawingToolType() == CameraSettings.TOOL_TYPE_IMPORT) {
          if (!mCameraContext.isSceneLoading()) {
            SamsungAnalyticsLogUtil.sendSALog("0016");
          } else {
            SamsungAnalyticsLogUtil.sendSALog("0116");
          }
          mEngine.getARProcessor().setSceneAnchorType(8);
          mEngine.getARProcessor().enableContinuousHitTest(0.3f, 0.5f, true);
          mView.showView();
          mView.enableDoneButton(false);
          mEngine.getARProcessor().setActiveUndoRedoStack(IMPORT_MEDIA_UNDO_REDO_STACK, false);
        } else {
          mView.hideView();
        }
        break;
      case SPACE_AR_PLACING_SCREEN:
        // The tool-type check keeps a placing event started from another drawer from enabling this
        // drawer's Done button.
        if (mCameraSettings.getDrawingToolType() == CameraSettings.TOOL_TYPE_IMPORT) {
          mView.enableDoneButton(true);
        }
        break;
      case SPACE_AR_FLOATING_SCREEN:
      case SPACE_AR_REEDIT_SCREEN:
        break;
      default:
        mView.hideView();
        break;
    }
  }

  /**
   * Counts import Done presses and picks the guide length from both counters. Example: on the
   * first import Done in scene type 0, pickImageCount becomes PopupGuide.ONE; if no GIF Done is
   * stored, the guide gets PopupGuide.THREE pages, and if exactly one GIF Done is stored, it gets
   * PopupGuide.ONE page. Any other combination schedules nothing.
   */
  private void handleInteractionTipOnDone() {
    int gifCount = mCameraContext.getContext().getSharedPreferences("pref_popup_guide", Context.MODE_PRIVATE).getInt("pref_gif_clicked", 0);
    int pickImageCount = mCameraContext.getContext().getSharedPreferences("pref_popup_guide", Context.MODE_PRIVATE).getInt("pref_txt_pick_img_clicked", 0);
    pickImageCount = PopupGuide.ONE + pickImageCount;
    SharedPreferences.Editor editor = mCameraContext.getContext().getSharedPreferences("pref_popup_guide", Context.MODE_PRIVATE).edit();
    editor.putInt("pref_txt_pick_img_clicked", pickImageCount);
    editor.apply();
    if (mCameraContext.getSceneType() == 0 &&
            gifCount == 0 && pickImageCount == PopupGuide.ONE) {
      PopupGuide.NUMBER_OF_PAGES_IN_POPUP = PopupGuide.THREE;
      mHandler.sendEmptyMessageDelayed(MESSAGE_SHOW_DONE_POPUP, 3000);
    } else if (mCameraContext.getSceneType() == 0 &&
            gifCount == PopupGuide.ONE && pickImageCount == PopupGuide.ONE) {
      PopupGuide.NUMBER_OF_PAGES_IN_POPUP = PopupGuide.ONE;
      mHandler.sendEmptyMessageDelayed(MESSAGE_SHOW_DONE_POPUP, 3000);
    }
  }
  @Override
  public void onSceneCleared() {

  }

  @Override
  public void onUndoRedoStateUpdated(boolean canUndo, boolean canRedo, String stackID) {
    Log.d(TAG, "onUndoRedoStateUpdated undo : ".concat(String.valueOf(canUndo)).concat(" redo : ").concat(String.valueOf(canRedo))
            + ", stackId: " + stackID);

    // Only updates for the import stack change the buttons here.
    if (!stackID.equals(IMPORT_MEDIA_UNDO_REDO_STACK)) return;

    mUndo = canUndo;
    mRedo = canRedo;
    updateViewVisibility();
    mView.setUndoButtonEnabled(mUndo);
    mView.enableDoneButton(canUndo);
    mView.setRedoButtonEnabled(mRedo);
  }
  /**
   * The flag is cleared before re-posting, so the parked popup is posted only once.
   */
  public void startHandler() {
    if (mDonePopupActive) {
      mDonePopupActive = false;
      mHandler.sendEmptyMessageDelayed(MESSAGE_SHOW_DONE_POPUP, 3000);
    }
  }

  public void stopHandler() {
    if (mHandler.hasMessages(MESSAGE_SHOW_DONE_POPUP)) {
      mDonePopupActive = true;
      mHandler.removeMessages(MESSAGE_SHOW_DONE_POPUP);
    }
  }

  @Override
  public void onSingleObjectDeleted() {

  }

  @Override
  public void pause() {
    super.pause();
    stopHandler();
    mCameraSettings.unregisterCameraSettingChangedListener(CameraSettings.Key.DRAWING_TOOL_TYPE, this);
    mEngine.getARProcessor().unRegisterUndoRedoStateListener(this);
    mUndo = false;
    mRedo = false;
  }

  @Override
  public void resume() {
    super.resume();
    startHandler();
    mCameraSettings.registerCameraSettingChangedListener(CameraSettings.Key.DRAWING_TOOL_TYPE, this);
    mEngine.getARProcessor().registerUndoRedoStateListener(this);
    // The media list is reloaded on each resume, after the listeners are registered.
    mView.refreshMediaList();
  }

  @Override
  public void setMedia(String mediaPath) {
    // The limit is checked before the path is parsed: at 50 or more counted objects a toast is
    // shown and nothing is added.
    if(mEngine.getARProcessor().getSceneObjectCount(mNodeTypeList) >= MAX_IMPORT_OBJECT_COUNT) {
      Toast.makeText(mContext, mContext.getString(R.string.max_object_reached), Toast.LENGTH_SHORT).show();
      return;
    }
    // A null path or one shorter than 5 characters is ignored silently, with no toast and no
    // screen change.
    if (mediaPath != null && mediaPath.length() >= 5) {
      // Splits at the last slash, e.g. "/sdcard/DCIM/a.jpg" gives index 12, file name "a.jpg" and
      // parent directory "/sdcard/DCIM".
      int fileNameStartIndex = mediaPath.lastIndexOf("/");
      String fileName = mediaPath.substring(fileNameStartIndex + 1);
      String parentDir = mediaPath.substring(0, fileNameStartIndex);
      // The format test is a substring match, so a path containing ".jpg" or ".gif" anywhere
      // passes.
      if (!mediaPath.contains(".jpg") && !mediaPath.contains(".gif")) {
        Toast.makeText(mCameraContext.getContext(), "File format not supported", Toast.LENGTH_SHORT).show();
        return;
      }
      // Placement passes half the preview height and half its width, whereas the GIF drawer uses a
      // quarter of the height; the placing screen event then enables Done.
      mEngine.getARProcessor().addImage("URL", "", parentDir, fileName, mCameraContext.getPreviewLayoutRect().height() / 2.0F,
              mCameraContext.getPreviewLayoutRect().width() / 2.0F);
      PresenterEvents.post(PresenterEvents.Event.SPACE_AR_PLACING_SCREEN);
    }
  }

  private void updateViewVisibility() {
    if (mCameraSettings.getDrawingToolType() == CameraSettings.TOOL_TYPE_IMPORT &&
            (mUndo || mRedo)) {
      mView.showUndoRedoLayout(true);
    } else {
      mView.showUndoRedoLayout(false);
    }
  }

  /**
   * Static nested handler that only turns the delayed popup message into an EVENT_DONE_POPUP post.
   */
  private static class ImportMediaHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      int action = msg.what;
      Log.d(TAG, "Handler result: " + action);
      if (action == MESSAGE_SHOW_DONE_POPUP) {
        PresenterEvents.post(PresenterEvents.Event.EVENT_DONE_POPUP);
      }
    }
  }
}
