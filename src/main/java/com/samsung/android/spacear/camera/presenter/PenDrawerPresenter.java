/*
 * Drives the pen drawing panel: it shows or hides the view on UI screen events, loads pen types
 * and their colour or material items, and sends the chosen material and stroke size to the AR
 * processor. Pen and colour clicks come in through the listener interfaces it registers on the
 * adapter views. They save choices to shared preferences and post screen events, which come back
 * through onUIMessageEvent. Undo/redo updates from the AR processor are filtered to the doodle
 * stack and drive the undo/redo layout and buttons. resume registers the preview, camera-facing
 * and undo/redo listeners and pause removes them. The adapter models, views and colour repository
 * must be set before loading items or handling clicks.
 */
package com.samsung.android.spacear.camera.presenter;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.samsung.android.spacear.camera.contract.ColorAdapterContract;
import com.samsung.android.spacear.camera.contract.PenDrawerContract;
import com.samsung.android.spacear.camera.contract.PenTypeAdapterContract;
import com.samsung.android.spacear.camera.interfaces.ARProcessor;
import com.samsung.android.spacear.camera.interfaces.CameraContext;
import com.samsung.android.spacear.camera.interfaces.CameraSettings;
import com.samsung.android.spacear.camera.interfaces.Engine;
import com.samsung.android.spacear.camera.plugin.PenItem;
import com.samsung.android.spacear.camera.plugin.PenItemManager;
import com.samsung.android.spacear.camera.plugin.PenMaterialMap;
import com.samsung.android.spacear.camera.plugin.SubItem;
import com.samsung.android.spacear.camera.plugin.sub.SubRepository;
import com.samsung.android.spacear.camera.ui.listener.ColorItemClickListener;
import com.samsung.android.spacear.camera.ui.listener.PenItemClickListener;
import com.samsung.android.spacear.common.SharedPreferencesHelper;
import com.samsung.android.spacear.common.logging.SamsungAnalyticsLogUtil;

public class PenDrawerPresenter
        extends AbstractPresenter<PenDrawerContract.View>
        implements PenDrawerContract.Presenter,
        PenItemClickListener,
        ColorItemClickListener,
        Engine.PreviewEventListener,
        CameraSettings.CameraSettingChangedListener,
        ARProcessor.UndoRedoStateListener {

    private static final String TAG = PenDrawerPresenter.class.getSimpleName();

    /**
     * Stack id used to activate, undo and redo the doodle stack, and to filter
     * onUndoRedoStateUpdated so only updates for this stack change the buttons.
     */
    private String DOODLE_UNDO_REDO_STACK = "DOODLE_UNDO_REDO_STACK";

    private SubRepository mColorData;
    private PenTypeAdapterContract.View mPenTypeView;
    private PenTypeAdapterContract.Model mPenTypeModel;
    private ColorAdapterContract.View mColorView;
    private ColorAdapterContract.Model mColorModel;

    private PenItem mPenItem;
    private PenItemManager mPenItemManager;
    /**
     * Type key of the current pen, read from preferences in loadPenTypeItems and replaced on a pen
     * click that changes type.
     */
    private int mSelectedPenType;

    /**
     * Decides which screen postEventToClosePopup returns to: the placing screen when true, the
     * drawer screen otherwise.
     */
    private boolean mIsPlacingState = false;
    /**
     * Last undo/redo availability reported for the doodle stack; cleared on pause, so the layout
     * stays hidden until a new update arrives.
     */
    private boolean mUndo = false;
    private boolean mRedo = false;

    public PenDrawerPresenter(CameraContext context, Engine engine, PenDrawerContract.View view) {
        super(context, engine, view);
    }

    @Override
    public void onNormalMessageEvent(PresenterEvents.Event event) {
        // no-op
    }

    @Override
    public void onUIMessageEvent(PresenterEvents.Event event) {

        Log.d(TAG, "onUIMessageEvent, event: " + event.name());
        // Recorded before the switch, so it holds the latest event even when the drawer case
        // returns early.
        mUiState = event;
        switch (event) {
            case SPACE_AR_PLACING_SCREEN:
                if (mCameraSettings.getDrawingToolType() == CameraSettings.TOOL_TYPE_PEN) {
                    // Inside this case the comparison is always true, so the flag is set whenever
                    // the pen tool is active; for other tools it keeps its earlier value.
                    mIsPlacingState = (mUiState == PresenterEvents.Event.SPACE_AR_PLACING_SCREEN);
                } else {
                    mView.hideView();
                }
                break;
            case SPACE_AR_REEDIT_SCREEN:
                break;
            case SPACE_AR_DRAWER_SCREEN:
                // Cleared for every drawer entry, so closing the popup from here goes back to the
                // drawer screen.
                mIsPlacingState = false;
                if (mCameraSettings.getDrawingToolType() == CameraSettings.TOOL_TYPE_PEN) {
                    boolean isLoading = mCameraContext.isSceneLoading();
                    if (!isLoading) {
                        SamsungAnalyticsLogUtil.sendSALog("0013");
                    } else {
                        SamsungAnalyticsLogUtil.sendSALog("0113");
                    }
                    // A repeated drawer event while the panel and its colour popup are open stops
                    // here, leaving anchor type, hit testing, popup and active stack as they are.
                    if (mView.isVisible() && mView.isColorPopupVisible()) {
                        return;
                    }
                    mEngine.getARProcessor().setSceneAnchorType(1);
                    mEngine.getARProcessor().enableContinuousHitTest(0.3f,0.5f,false);
                    // Entering the drawer opens the colour popup for the first item in the pen
                    // type model.
                    PenItem pt = mPenTypeModel.getItem(0);
                    mView.showColorPopup(pt);
                    // The layout starts hidden; updateViewVisibility shows it again once an update
                    // reports undo or redo.
                    mView.showUndoRedoLayout(false);
                    mView.showView();
                    // Makes the doodle stack active by id; the close and done handlers set the
                    // active stack back to null.
                    mEngine.getARProcessor().setActiveUndoRedoStack(DOODLE_UNDO_REDO_STACK, true);
                } else {
                    mView.hideView();
                }
                break;
            default:
                mView.hideView();
                break;
        }
    }

    @Override
    public boolean onBackKey() {

        // Back is consumed only with the pen tool, where it acts like the close button; otherwise
        // false leaves it unhandled.
        if (mCameraSettings.getDrawingToolType() == CameraSettings.TOOL_TYPE_PEN) {
            Log.d(TAG, "onBackKey");
            handleCloseButtonClicked();
            return true;
        }
        return false;
    }

    @Override
    public void resume() {
        super.resume();
        mEngine.registerPreviewEventListener(this);
        mCameraSettings.registerCameraSettingChangedListener(CameraSettings.Key.CAMERA_FACING, this);
        mEngine.getARProcessor().registerUndoRedoStateListener(this);
    }

    @Override
    public void pause() {
        super.pause();
        mEngine.unregisterPreviewEventListener(this);
        mCameraSettings.unregisterCameraSettingChangedListener(CameraSettings.Key.CAMERA_FACING, this);
        mEngine.getARProcessor().unRegisterUndoRedoStateListener(this);
        mUndo = false;
        mRedo = false;
    }

    @Override
    public void setPenTypeAdapterModel(PenTypeAdapterContract.Model model) {
        mPenTypeModel = model;
    }

    @Override
    public void setPenTypeAdapterView(PenTypeAdapterContract.View view) {
        mPenTypeView = view;
        mPenTypeView.setOnClickListener(this);
    }

    @Override
    public void loadPenTypeItems() {

        // Falls back to type 1 when the stored type has no item, and tells the manager. Example: a
        // stored 7 with no matching item makes getItem return null, so type 1 is used.
        mSelectedPenType = SharedPreferencesHelper.loadPreferences(mContext, "pref_pen_type", 1);

        mPenItemManager = new PenItemManager(mContext, mSelectedPenType);
        PenItem pt = mPenItemManager.getItem(mSelectedPenType);
        if (pt == null) {
            Log.w(TAG, "loadItems - invalid pen type");
            mSelectedPenType = 1;
            mPenItemManager.updateSelectedItem(mSelectedPenType);
        }
        Log.d(TAG, "loadItems - pen type :" + mSelectedPenType);

        mPenTypeModel.addItems(mPenItemManager.getList());
        mPenTypeView.notifyAdapter();
    }

    @Override
    public void handleCloseButtonClicked() {

        Log.d(TAG, "handleCloseButtonClicked");
        // MAIN_SCREEN, if it is delivered here, falls into the default case of onUIMessageEvent
        // and hides this view.
        mEngine.getARProcessor().cancelPlacing();
        mEngine.getARProcessor().setActiveUndoRedoStack(null,true);
        PresenterEvents.post(PresenterEvents.Event.SPACE_AR_MAIN_SCREEN);
    }

    @Override
    public boolean handleTouchEvent(View view, MotionEvent event) {
        // no-op
        return false;
    }

    /**
     * Returning false leaves the long click unconsumed.
     */
    public boolean handleUndoButtonLongClicked() {
        return false;
    }

    public boolean handleRedoButtonLongClicked() {
        return false;
    }

    @Override
    public void onPenItemClick(PenItem item) {

        Log.d(TAG, "onPenItemClick - " + item.getPenName());

        // Compares the clicked type with the type at the model's selected position. A new type
        // clears the old row's highlight, saves and marks the new pen, and opens its popup.
        // Clicking the current pen toggles the popup instead. Either way the pen's properties are
        // pushed.
        if (item.getType() != mPenTypeModel.getItem(mPenTypeModel.getSelectedPosition()).getType()) {
            // pen type changed
            mPenTypeView.notifyItem(mPenTypeModel.getSelectedPosition(), false);
            // Saved before mSelectedPenType changes, so the stored type and field match after the
            // click.
            savePenPreference(item);
            mSelectedPenType = item.getType();
            item.setSelected(true);
            mPenTypeView.notifyItem(mPenTypeModel.getPosition(item), true);
            handlePenSelected(item, true);
        } else {
            handlePenSelected(item, false);
        }
        setPenProperties(item);
    }

    public void loadColorItems(PenItem pt) {

        // Becomes the pen that later stroke-size and colour changes modify.
        mPenItem = pt;

        mColorData.getSubs(mContext, mPenItem, list -> {
            if (list != null) {
                // update view
                mColorModel.clearItem();
                mColorModel.addItems(list);
                mColorView.notifyAdapter();
                mView.setColorItems(list);
                mView.scrollColorToPosition(mColorModel.getSelectedPosition());
            }
        });
    }

    public void handleDoneButtonClicked() {
        Log.d(TAG, "handleDonButtonClicked");
        // Clears the active stack and groups the drawn objects before moving to the placed screen.
        mEngine.getARProcessor().setActiveUndoRedoStack(null,true);
        mEngine.getARProcessor().groupObjects();
        PresenterEvents.post(PresenterEvents.Event.SPACE_AR_PLACED_SCREEN);
    }

    public void handleUndoButtonClicked() {
        mEngine.getARProcessor().undo(DOODLE_UNDO_REDO_STACK);
    }

    public void handleRedoButtonClicked() {
        mEngine.getARProcessor().redo(DOODLE_UNDO_REDO_STACK);
    }

    public void handleStrokeSizeChanged(int strokeSize) {
        // Does nothing when no pen is loaded or the size is unchanged. The size is saved per pen
        // type, e.g. key pref_pen_stroke_2 for type 2.
        if (mPenItem != null && mPenItem.getStrokeSize() != strokeSize) {
            mPenItem.setStrokeSize(strokeSize);
            SharedPreferencesHelper.savePreferences(mContext, "pref_pen_stroke_" + mPenItem.getType(), mPenItem.getStrokeSize());
            // A non-zero material wins over the colour. Example: material 0 and colour 0xFF0000
            // send 0xFF0000.
            int material = mPenItem.getPenMaterial() != 0 ? mPenItem.getPenMaterial() : mPenItem.getPenColor();
            mEngine.getARProcessor().setPenProperties(material, mPenItem.getStrokeSize(), PenMaterialMap.getVizARMaterial(material));
        }
    }

    public void setColorAdapterView(ColorAdapterContract.View view) {
        mColorView = view;
        mColorView.setOnClickListener(this);
    }

    @Override
    public void setColorAdapterModel(ColorAdapterContract.Model model) {
        mColorModel = model;
    }

    @Override
    public void setColorData(SubRepository item) {
        mColorData = item;
        // Also registers this presenter as the colour click listener on the panel view itself.
        mView.setColorItemClickListener(this);
    }

    @Override
    public void onSubItemClick(SubItem item) {

        Log.d(TAG, "onSubItemClick");

        int position = mColorModel.getPosition(item);
        // -1 means the item isn't in the current model, e.g. before loadColorItems has filled it.
        // The method returns before touching mPenItem, which loadColorItems sets.
        if (position == -1) {
            Log.w(TAG, "SubItems is not ready");
            return;
        }
        // for update view
        mView.notifyItem(mView.getSelectedColorItemPosition(), false);

        mPenItem.setPenColor(item.getColor());
        mPenItem.setPenTypePair(item.getPenType());

        int material = item.getColor();
        // The pen's material is overwritten even with 0, so later setPenProperties calls fall back
        // to the colour.
        mPenItem.setPenMaterial(item.getMaterial());
        if (item.getMaterial() != 0) {
            material = item.getMaterial();
        }
        // Saved under a per-type key, e.g. pref_pen_subitem_3; the value is the material when
        // non-zero, else the colour.
        SharedPreferencesHelper.savePreferences(mContext, "pref_pen_subitem_" + mPenItem.getType(), material);

        // for update view
        item.setSelected(true);
        mView.notifyItem(position, true);
        mView.onPenColorChanged(item.getColor());
        mEngine.getARProcessor().setPenProperties(material, mPenItem.getStrokeSize(), PenMaterialMap.getVizARMaterial(material));
    }

    private void postEventToClosePopup() {

        if (mIsPlacingState) {
            PresenterEvents.post(PresenterEvents.Event.SPACE_AR_PLACING_SCREEN);
        } else {
            PresenterEvents.post(PresenterEvents.Event.SPACE_AR_DRAWER_SCREEN);
        }
    }

    private void handlePenSelected(PenItem penTypeItem, boolean changed) {

        // Opens the popup and posts the sub screen when the type changed or the popup is hidden.
        // Clicking the same pen while its popup shows closes it by posting the placing or drawer
        // screen.
        if (changed || !mView.isColorPopupVisible()) {
            mView.showColorPopup(penTypeItem);
            PresenterEvents.post(PresenterEvents.Event.SPACE_AR_DRAWER_SUB_SCREEN);
        } else {
            postEventToClosePopup();
        }
    }

    private void savePenPreference(PenItem penTypeItem) {
        SharedPreferencesHelper.savePreferences(mContext, "pref_pen_type", penTypeItem.getType());

    }

    private void setPenProperties(PenItem pt) {

        int material = pt.getPenMaterial() != 0 ? pt.getPenMaterial() : pt.getPenColor();
        mEngine.getARProcessor().setPenProperties(material, pt.getStrokeSize(), PenMaterialMap.getVizARMaterial(material));
    }

    public void onSeekBarTouchLayoutChange(boolean isTouched) {
        // While the seek bar is touched the undo/redo layout is hidden. On release its visibility
        // is recomputed from the last undo/redo state.
        if(isTouched == true) {
            mView.showUndoRedoLayout(false);
        }
        else {
            updateViewVisibility();
        }
    }

    @Override
    public void onStartPreviewCompleted() {
        // This uses the type chosen in loadPenTypeItems, which must have run first. onPenItemClick
        // saves a new type and updates mSelectedPenType.
        PenItem pt = mPenItemManager.getItem(mSelectedPenType);
        setPenProperties(pt);
    }

    @Override
    public void onCameraSettingChanged(CameraSettings.Key key, int value) {

        if (key == CameraSettings.Key.CAMERA_FACING) {
            Log.d(TAG, "onCameraSettingChanged : key = " + key.name() + ", value = " + value);
            // The view learns only whether the front camera is now in use.
            mView.setCameraFacing(value == CameraSettings.CAMERA_FACING_FRONT);
        }
    }

    @Override
    public void onSceneCleared() {
        // no-op
    }

    @Override
    public void onSingleObjectDeleted() {
        // no-op
    }

    @Override
    public void onUndoRedoStateUpdated(boolean undo, boolean redo, String stackId) {
        Log.d(TAG, "onUndoRedoStateUpdated undo : " + undo + " redo : " + redo +", stackId: " + stackId);
        // Updates for any other stack are ignored and leave the stored flags unchanged.
        if(!stackId.equals(DOODLE_UNDO_REDO_STACK)) {
            // Not Our Stack
            return;
        }
        mUndo = undo;
        mRedo = redo;
        updateViewVisibility();
        mView.setUndoButtonEnabled(mUndo);
        // Done follows undo alone, so a state with only redo available keeps Done disabled.
        mView.enableDoneButton(undo);
        mView.setRedoButtonEnabled(mRedo);
    }

    private void updateViewVisibility() {
        // The layout shows only with the pen tool and at least one of undo or redo available.
        if((mCameraSettings.getDrawingToolType() == CameraSettings.TOOL_TYPE_PEN) && (mUndo || mRedo)) {
            mView.showUndoRedoLayout(true);
        }
        else {
            mView.showUndoRedoLayout(false);
        }

    }
}
