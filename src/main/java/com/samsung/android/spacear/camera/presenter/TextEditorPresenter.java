/*
 * Connects a text editor view to the AR processor so that typed text becomes a 3D text node that
 * can be restyled and placed. The first text change creates the node and stores its id in
 * mCurrentNode. Later changes, color clicks, font picks and effect picks all act on that id, until
 * close or done clears it. Screen events from PresenterEvents show or hide the editor and switch
 * the undo/redo stack on or off. A private Handler applies the text effect 300 ms after the last
 * change or color click, and it also shows the done popup after a delay that survives a pause.
 */
package com.samsung.android.spacear.camera.presenter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import com.samsung.android.spacear.R;
import com.samsung.android.spacear.camera.contract.ColorAdapterContract;
import com.samsung.android.spacear.camera.contract.TextEditorContract;
import com.samsung.android.spacear.camera.interfaces.ARProcessor;
import com.samsung.android.spacear.camera.interfaces.CameraContext;
import com.samsung.android.spacear.camera.interfaces.CameraSettings;
import com.samsung.android.spacear.camera.interfaces.Engine;
import com.samsung.android.spacear.camera.plugin.SubItem;
import com.samsung.android.spacear.camera.plugin.TextEditorParams;
import com.samsung.android.spacear.camera.plugin.text.ColorRepository;
import com.samsung.android.spacear.camera.plugin.text.TextEffectsItems;
import com.samsung.android.spacear.camera.ui.listener.ColorItemClickListener;
import com.samsung.android.spacear.camera.ui.view.PopupGuide;
import com.samsung.android.spacear.common.SharedPreferencesHelper;
import com.samsung.android.spacear.common.logging.SamsungAnalyticsLogUtil;
import com.samsung.android.spacear.common.util.Util;

import java.lang.ref.WeakReference;

public class TextEditorPresenter extends AbstractPresenter<TextEditorContract.View>
        implements TextEditorContract.Presenter, ColorItemClickListener {
    private static final String TAG = "TextEditorPresenter";
    /**
     * Stack name made active on the AR processor while the editor is open; passing null instead on
     * close and done turns it off.
     */
    private String TEXT_EDITOR_UNDO_REDO_STACK = "TEXT_EDITOR_UNDO_REDO_STACK";
    private static final int DEFAULT_EFFECT_POSITION = 0;
    /**
     * Id of the node being edited, returned by add3DTextByLetter or taken from a re-edit event;
     * null means the next text change creates a new node.
     */
    private String mCurrentNode;
    private String mPrevNode;
    private ColorRepository colorData;
    private TextEditorParams mTextItem;
    /**
     * Position in TextEffectsItems.ITEMS last applied through onTextEffectSelected; it lets that
     * method skip repeats and is reset to 0 on close and done.
     */
    private int mCurrentTextEffectPosition = DEFAULT_EFFECT_POSITION;
    /**
     * Effect id last sent by selectTextEffect, with -1 meaning none; onSubItemClick and
     * setAmbientEffect check it before they change the effect.
     */
    private int mPreviousEffect = -1;
    /**
     * Built with Handler's no-argument constructor, so its messages run on the Looper of the
     * thread that constructs the presenter.
     */
    private TextEditorHandler mHandler = new TextEditorHandler(this);
    private static final int MESSAGE_SET_TEXT_EFFECT = 100;
    private static final int MESSAGE_SHOW_DONE_POPUP = 101;
    private static final int TEXT_EFFECT_DELAY_TIME = 300; // millisecond
    /**
     * Set by stopHandler when a queued done popup is cancelled on pause, so that startHandler can
     * queue it again on resume.
     */
    private boolean mDonePopupActive;

    // color adapter
    private ColorAdapterContract.Model colorModel;
    private ColorAdapterContract.View colorView;

    public TextEditorPresenter(CameraContext cameraContext, Engine engine, TextEditorContract.View view) {
        super(cameraContext, engine, view);
    }

    @Override
    public int[] getColors() {
        return mView.getSelectedColorItem().getColorList();
    }

    @Override
    public void handleCloseButtonClicked() {
        Log.d(TAG, "handleCloseButtonClicked");
        // The length is read before the view closes; the re-edit branch below uses it to decide
        // whether to delete the node.
        int n = mView.getCurrentTextEditorParam().getText().length();
        mView.closeTextEditor();
        // In re-edit mode the existing node is kept unless its text was emptied; otherwise the
        // node made in this session is deleted, which discards unfinished text.
        if (mCurrentNode != null) {
            if (mUiState == PresenterEvents.Event.SPACE_AR_REEDIT_SCREEN) {
                if (n == 0) {
                    mEngine.getARProcessor().deleteNode(mCurrentNode);
                }
            } else {
                mEngine.getARProcessor().deleteNode(mCurrentNode);
            }
        }
        // Turns the text undo/redo stack off and clears the node state, so the next editor session
        // starts from a new node.
        mEngine.getARProcessor().setActiveUndoRedoStack(null, true);
        mCurrentTextEffectPosition = DEFAULT_EFFECT_POSITION;
        mPrevNode = null;
        mCurrentNode = null;
        PresenterEvents.post(PresenterEvents.Event.SPACE_AR_MAIN_SCREEN);
    }

    @Override
    public void handleDoneButtonClicked(TextEditorParams textEditorParams) {
        // The done click is counted first; the node ids are then cleared without deleting the
        // node, so the placed text stays in the scene.
        handleInteractionTipOnDone();
        mPrevNode = null;
        mCurrentNode = null;
        mEngine.getARProcessor().setActiveUndoRedoStack(null, true);
        mEngine.getARProcessor().groupObjects();

        // Set Initial state for text editor
        mView.selectTextEffect(DEFAULT_EFFECT_POSITION);
        mCurrentTextEffectPosition = DEFAULT_EFFECT_POSITION;
        PresenterEvents.post(PresenterEvents.Event.SPACE_AR_PLACED_SCREEN);

    }

    // Handle ReEdit Textmode
    @Override
    public void handleReeditButtonClicked() {
        Log.d(TAG, "handleReeditButtonClicked");
        // mTextItem is set only by loadItems, so that method must run before re-edit.
        SpannableString st = mTextItem.getText();
        mView.setEditorText(st);
        mView.showView();
    }

    @Override
    public void handleTextEffectsButtonClicked() {
        Log.d(TAG, "handleTextEffectsButtonClicked");
        // Leaves typing mode and shows the placing views together with the editor action bar.
        mView.showTextEditorMode(false);
        mView.showPlacingScreenViews(true);
        mView.showTextEditorActionBar(true);
    }

    @Override
    public void handleTextExtrusionVisibility() {
        PresenterEvents.post(PresenterEvents.Event.EVENT_TEXT_EXTRUSION);
    }

    @Override
    public void handleToolBarClicked(TextEditorContract.View.TOOLBAR_TYPE toolType) {
        mView.setupViewForToolBar(toolType, true);
    }

    @Override
    public void loadItems(Context context, TextEditorParams textItem, int typeface) {
        // Keeps the params so color clicks and re-edit can update and read them; the repository
        // returns the color items through a callback that fills the view's list.
        this.mTextItem = textItem;
        textItem.setTextId(typeface);
        colorData.getTextColors(context, typeface,
                items -> mView.setColorItems(items));
    }

    @Override
    public boolean onBackKey() {
        // handle Textmode backkey
        if (mCameraSettings.getDrawingToolType() == CameraSettings.TOOL_TYPE_TEXT) {
            handleCloseButtonClicked();
            return true;
        }

        return false;
    }

    @Override
    public void onEditorTextChanged(TextEditorParams params) {
        Log.d(TAG, "onEditorTextChanged, text: " + params.getText().toString() +
                " current node id: " + mCurrentNode);

        // Cleared text resets the effect to position 0; onTextEffectSelected ignores this when 0
        // is already current.
        if (params.getText().toString().equals("")) {
            onTextEffectSelected(DEFAULT_EFFECT_POSITION);
        }
        mPrevNode = mCurrentNode;
        float extrusionValue = mView.getExtrusionValue(getSelectedFontType());
        Log.d(TAG, "current extrusion value: " + extrusionValue);
        // On the first change the node is created at half the preview width and at the top margin
        // dimension; the fixed pen pair (13, -1) is used when no color item is selected.
        if (mCurrentNode == null) {
            Pair<Integer, Integer> penType;
            if (mView.getSelectedColorItem() == null) {
                penType = new Pair<>(13, -1);
            } else {
                penType = mView.getSelectedColorItem().getPenType();
            }
            mCurrentNode = mEngine.getARProcessor().add3DTextByLetter(params.getText().toString(),
                    25,
                    mContext.getResources().getDimension(R.dimen.text_editor_3d_text_top_margin),
                    ((float) mCameraContext.getPreviewLayoutRect().width()) / 2F,
                    params.getColors(), params.getTypeFace(), params.getTextId(),
                    params.getAlignment(), params.getSpanProperties(), extrusionValue, penType);
            // Ratio of top margin to screen height, e.g. a 240 px margin on a 2400 px screen gives
            // 0.1; it is passed with 0.5 as the horizontal point for continuous hit testing.
            float marginRatio = mCameraContext.getContext().getResources().getDimension(
                    R.dimen.text_editor_3d_text_top_margin) / Util.getScreenHeightPixels(mCameraContext.getContext());
            mEngine.getARProcessor().enableContinuousHitTest(marginRatio, 0.5f, false);
        } else {
            // Later changes only replace the string and spans of the existing node, and an item of
            // type 1 returns early so no effect is queued.
            mEngine.getARProcessor().set3DTextString(mCurrentNode,
                    params.getText().toString(), params.getSpanProperties());
            // ambient color items keep their own effect
            if (mView.getSelectedColorItem() != null
                    && mView.getSelectedColorItem().getItemType() == 1) {
                return;
            }
        }

        // Debounce: any pending effect message is dropped and posted again, so keystrokes at 0,
        // 100 and 200 ms apply the effect once, at 500 ms.
        if (mHandler.hasMessages(MESSAGE_SET_TEXT_EFFECT)) {
            mHandler.removeMessages(MESSAGE_SET_TEXT_EFFECT);
        }
        mHandler.sendEmptyMessageDelayed(MESSAGE_SET_TEXT_EFFECT, TEXT_EFFECT_DELAY_TIME);

    }

    // Changes text font style
    @Override
    public void onFontSelected(int position) {
        Log.d(TAG, "onFontSelected, position: " + position);
        // Stored under pref_font_type, which getSelectedFontType reads back with a default of 2.
        SharedPreferencesHelper.savePreferences(mContext, "pref_font_type", position);
        mView.setFontListSelectedPosition(position);

        // A negative position from the view falls back to the stored font preference before the
        // extrusion value is looked up.
        int selectedItem = mView.getFontListSelectedPosition();
        if(selectedItem < 0)
            selectedItem = getSelectedFontType();

        mEngine.getARProcessor().set3DTextFont(mCurrentNode, 
                mView.getCurrentTextEditorParam().getTextId(),
                mView.getExtrusionValue(selectedItem));
    }

    @Override
    public void onSingleTapOutside(TextEditorParams params) {
        Log.d(TAG, "onSingleTapOutside");
        // With empty text the editor stays open; otherwise the flow moves on to the placing
        // screen.
        if (params.getText().length() > 0) {
            PresenterEvents.post(PresenterEvents.Event.SPACE_AR_PLACING_SCREEN);
        }
    }

    // Color palette click listener
    @Override
    public void onSubItemClick(SubItem subItem) {
        Log.d(TAG, "onSubItemClick");
        // -1 means the item is not in the view's list; clicking the item that is already selected
        // is ignored too.
        int position = mView.getPosition(subItem);
            if (position == -1 || (subItem.isSelected())) {
            Log.w(TAG, "SubItems is not ready or already selected");
            return;
        }
        // Type 1 items clear effect id 8 if it was last applied, move the highlight, recolor the
        // node with the item's own colors and pen type, and then apply the effect through
        // setAmbientEffect.
        if (subItem.getItemType() == 1) {
            if (mPreviousEffect == 8) {
                mEngine.getARProcessor().setTextEffect(mCurrentNode, -1);
                mPreviousEffect = -1;
            }
            mView.notifyItem(mView.getSelectedColorItemPosition(), false);
            mView.notifyItem(mView.getPosition(subItem), true);
            Log.d(TAG,"Ambient color  selected");
            mEngine.getARProcessor().set3DTextColor(
                    mCurrentNode, subItem.getColorList(), subItem.getPenType());
            SamsungAnalyticsLogUtil.sendSALog("0034");
            setAmbientEffect();
        } else {
            // For other items, position 0 being the current selection clears the effect before the
            // highlight moves.
            if (mView.getSelectedColorItemPosition() == 0) {
                mEngine.getARProcessor().setTextEffect(mCurrentNode, -1);
            }
            mView.notifyItem(mView.getSelectedColorItemPosition(), false);
            // The colors are stored in mTextItem and the position is saved under the key
            // pref_text_color_0.
            mTextItem.setColors(subItem.getColorList());
            SharedPreferencesHelper.savePreferences(mContext, "pref_text_color_" + 0, position);
            // A pen pair whose second value is -1 makes the view select the text item before the
            // node is recolored.
            if (subItem.getPenType().second == -1) {
                mView.selectText(mTextItem);
            }
            mView.onColorSelected(subItem);
            mView.notifyItem(mView.getPosition(subItem), true);
            onTextColorChanged(mView.getCurrentTextEditorParam(), subItem.getPenType());
            // The effect is applied again 300 ms after the recolor, using the position the view
            // holds at that time.
            mHandler.sendEmptyMessageDelayed(MESSAGE_SET_TEXT_EFFECT, TEXT_EFFECT_DELAY_TIME);
        }
    }

    @Override
    public void onTextColorChanged(TextEditorParams params, Pair<Integer, Integer> penType) {
        Log.d(TAG, "onTextColorChanged, text: " + params.getText().toString());
        // Sends the colors held by the params together with the given pen pair to the current
        // node.
        mEngine.getARProcessor().set3DTextColor(mCurrentNode, params.getColors(), penType);
    }

    // change text effects; nothing happens if the position is already the current one
    @Override
    public void onTextEffectSelected(int position) {
        Log.d(TAG, "onTextEffectSelected, position: " + position);

        // Selecting the current position again does nothing, so no repeated effect call reaches
        // the AR processor.
        if (mCurrentTextEffectPosition == position) {
            return;
        }
        // The effect is applied to the node first, then the view highlight is moved, then the
        // position is recorded.
        selectTextEffect(position);
        mView.selectTextEffect(position);
        mCurrentTextEffectPosition = position;
    }

    @Override
    public void pause() {
        super.pause();
        // A queued done popup is cancelled and remembered, and the guide is hidden; resume queues
        // it again.
        stopHandler();
        mView.showPopupGuide(false);
    }

    @Override
    public void resume() {
        super.resume();
        startHandler();
    }

    @Override
    public void setColorAdapterModel(ColorAdapterContract.Model model) {
        colorModel = model;
    }

    @Override
    public void setColorAdapterView(ColorAdapterContract.View view) {
        colorView = view;
    }

    @Override
    public void setColorData(ColorRepository data) {
        colorData = data;
        mView.setColorItemClickListener(this);
    }

    @Override
    public void start() {
        super.start();
    }

    public void startHandler() {
        if (mDonePopupActive) {
            mDonePopupActive = false;
            // The popup is queued with the full 3000 ms delay again, not the time that was left at
            // pause.
            mHandler.sendEmptyMessageDelayed(MESSAGE_SHOW_DONE_POPUP, 3000L);
        }
    }

    @Override
    public void stop() {
        super.stop();
        // Stopping the presenter also finishes the view.
        mView.finish();
    }

    public void stopHandler() {
        // A pending popup is remembered only when one was actually queued.
        if (mHandler.hasMessages(MESSAGE_SHOW_DONE_POPUP)) {
            mDonePopupActive = true;
            mHandler.removeMessages(MESSAGE_SHOW_DONE_POPUP);
        }
    }

    @Override
    void onUIMessageEvent(PresenterEvents.Event event) {
        Log.d(TAG, "onUIMessageEvent: " + event.name()
                +" tool setting: " +  mCameraSettings.getDrawingToolType());
        // Stored in mUiState, which handleCloseButtonClicked reads to tell a re-edit from new
        // text.
        mUiState = event;
        switch (event) {
            case SPACE_AR_DRAWER_SCREEN:
                // The drawer opens the editor only when the text tool is active and
                // getTextVideoTip is false; the analytics code sent depends on whether the scene
                // is loading.
                if (mCameraSettings.getDrawingToolType() == CameraSettings.TOOL_TYPE_TEXT &&
                        !mCameraContext.getTextVideoTip()) {
                    if (!mCameraContext.isSceneLoading()) {
                        SamsungAnalyticsLogUtil.sendSALog("0012");
                    }else{
                        SamsungAnalyticsLogUtil.sendSALog("0112");
                    }
                    mView.showView();
                    mEngine.getARProcessor().setSceneAnchorType(8);
                    float marginRatio = mCameraContext.getContext()
                            .getResources().getDimension(R.dimen.text_editor_3d_text_top_margin)
                            / Util.getScreenHeightPixels(mCameraContext.getContext());
                    // Here hit testing starts with true as the third argument, while the re-edit
                    // path and the first text change pass false.
                    mEngine.getARProcessor().enableContinuousHitTest(marginRatio, 0.5f, true);
                    mView.selectTextEffect(DEFAULT_EFFECT_POSITION);
                    mView.setFontListSelectedPosition(getSelectedFontType());
                    mEngine.getARProcessor().setActiveUndoRedoStack(TEXT_EDITOR_UNDO_REDO_STACK, true);
                } else {
                    // Any other tool gets the effect selection cleared with -1 and the editor
                    // hidden.
                    mView.selectTextEffect(-1);
                    mView.hideView();
                }
                break;

            case SPACE_AR_MAIN_SCREEN:
                if (mCameraSettings.getDrawingToolType() == CameraSettings.TOOL_TYPE_TEXT) {
                    mView.closeTextEditor();
                }
                mView.selectTextEffect(-1);
                mView.hideView();
                break;

            case SPACE_AR_REEDIT_SCREEN:
                // Only re-edit types 16 and 10 open the editor; the event's node becomes current
                // and its text is loaded, so close keeps the node unless the text is emptied.
                if (event.getReeditType() == 16 ||
                        event.getReeditType() == 10) {
                    mCurrentNode = event.getReeditNodeId();
                    SpannableString st = new SpannableString(mEngine.getARProcessor()
                            .getTextFromTextNode(mCurrentNode));
                    Log.d(TAG,"old string: " + st);
                    mView.setEditorText(st);
                    mView.showView();
                    mEngine.getARProcessor().setSceneAnchorType(8);
                    float marginRatio = mCameraContext.getContext()
                            .getResources().getDimension(R.dimen.text_editor_3d_text_top_margin)
                            / Util.getScreenHeightPixels(mCameraContext.getContext());
                    mEngine.getARProcessor().enableContinuousHitTest(marginRatio, 0.5f, false);
                    mView.selectTextEffect(DEFAULT_EFFECT_POSITION);
                    mView.setFontListSelectedPosition(getSelectedFontType());
                    mEngine.getARProcessor().setActiveUndoRedoStack(TEXT_EDITOR_UNDO_REDO_STACK, true);
                }
                break;

            case SPACE_AR_PLACING_SCREEN:
            case SPACE_AR_PLACED_SCREEN:
                // Both placing screens clear the effect selection and hide the editor.
                mView.selectTextEffect(-1);
                mView.hideView();
                break;

        }
    }

    @Override
    void onNormalMessageEvent(PresenterEvents.Event event) {
    }

    private int getSelectedFontType() {
        // Returns font position 2 when no font has been saved.
        return SharedPreferencesHelper.loadPreferences(mContext, "pref_font_type", 2);
    }

    private void handleInteractionTipOnDone() {
        // Both counters live in the pref_popup_guide file; only the text counter is increased and
        // written back, and apply() updates the in-memory value at once.
        int animatedStickerClickCount =  mCameraContext.getContext().getSharedPreferences("pref_popup_guide", 0).getInt("pref_gif_clicked", 0);
        int textPickerClickcount =  mCameraContext.getContext().getSharedPreferences("pref_popup_guide", 0).getInt("pref_txt_pick_img_clicked", 0);

        // Update text done click count
        textPickerClickcount = textPickerClickcount + PopupGuide.ONE;
        SharedPreferences.Editor editor = mCameraContext.getContext().getSharedPreferences("pref_popup_guide", 0).edit();
        editor.putInt("pref_txt_pick_img_clicked", textPickerClickcount);
        editor.apply();

        // In scene type 0 on the first text done, the popup gets three pages if the sticker
        // counter is 0 and one page if it is 1; any other case queues no popup.
        if(mCameraContext.getSceneType() == 0 &&
                animatedStickerClickCount == 0 &&
                textPickerClickcount == PopupGuide.ONE) {
            // NUMBER_OF_PAGES_IN_POPUP is static, so the value set here is shared by every
            // PopupGuide user.
            PopupGuide.NUMBER_OF_PAGES_IN_POPUP  = PopupGuide.THREE;
            mHandler.sendEmptyMessageDelayed(MESSAGE_SHOW_DONE_POPUP, 3000L);
        } else if(mCameraContext.getSceneType() == 0 &&
                animatedStickerClickCount == PopupGuide.ONE &&
                textPickerClickcount == PopupGuide.ONE) {
            PopupGuide.NUMBER_OF_PAGES_IN_POPUP  = PopupGuide.ONE;
            mHandler.sendEmptyMessageDelayed(MESSAGE_SHOW_DONE_POPUP, 3000L);
        }
    }

    private void selectTextEffect(int position) {
        // Position -1 maps to effect id -1; any other position is looked up in
        // TextEffectsItems.ITEMS, and the id that was sent is recorded in mPreviousEffect.
        int textEffectId = -1;
        if (position != -1) {
            textEffectId = TextEffectsItems.ITEMS.get(position).getTextEffectId();
        }
        mEngine.getARProcessor().setTextEffect(mCurrentNode, textEffectId);
        mPreviousEffect = textEffectId;
    }

    private void setAmbientEffect() {
        // When id 9 was the last recorded effect, it is cleared first and then set to 9 again.
        if (mPreviousEffect == 9) {
            mEngine.getARProcessor().setTextEffect(mCurrentNode, -1);
        }
        mEngine.getARProcessor().setTextEffect(mCurrentNode, 9);
    }

    private static class TextEditorHandler extends Handler {
        /**
         * Queued delayed messages refer to the presenter only through this weak reference.
         */
        private final WeakReference<TextEditorPresenter> mPresenter;

        private TextEditorHandler(TextEditorPresenter presenter) {
            mPresenter = new WeakReference<>(presenter);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
            Log.d(TAG, "Handler result: " + what);
            switch (what) {
                // What 1 carries HitTestData in obj: status 2 anchors the node at the hit
                // position, normals and matrix, status 1 only logs and shows a toast, and other
                // statuses are ignored.
                case 1:
                    // hit test result
                    ARProcessor.HitTestData hitTestData = (ARProcessor.HitTestData) msg.obj;
                    if (hitTestData.status == 2) {
                        Log.d(TAG, "hit test success");
                        Toast.makeText(mPresenter.get().mContext, "Hit test success", Toast.LENGTH_SHORT).show();
                        mPresenter.get().mEngine.getARProcessor().setNodeAnchorPoint(
                                hitTestData.position, hitTestData.normals, hitTestData.anchorMatrix);
                    } else if (hitTestData.status == 1) {
                        Log.d(TAG, "hit test error");
                        Toast.makeText(mPresenter.get().mContext, "Hit test error", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case MESSAGE_SET_TEXT_EFFECT:
                    // The position is read from the view when the message is delivered, not when
                    // it was posted, so the latest selection wins.
                    Log.d(TAG, "Set text effect for position: " + mPresenter.get().mView.getSelectedEffectPosition());
                    mPresenter.get().selectTextEffect(mPresenter.get().mView.getSelectedEffectPosition());
                    break;
                case MESSAGE_SHOW_DONE_POPUP:
                    // Only posts the done popup event; the popup itself is shown by whichever
                    // receiver handles that event.
                    PresenterEvents.post(PresenterEvents.Event.EVENT_DONE_POPUP);
                    break;
            }
        }
    }
}
