/*
 * Runs the camera's text-entry screen: an edit field, a done and a close button, and a toolbar
 * that switches among a color palette, a font list and an effects list, with every user action
 * passed to a TextEditorContract.Presenter. showView prepares the toolbar, fades the view in and
 * calls showTextEditorMode(true), which starts keyboard tracking and has showTextEditView build a
 * fresh TextEditorParams and attach mTextWatcher. From then on each edit rebuilds that shared
 * params object through createTextParam and sends it to the presenter. The done button or the
 * keyboard's Done action runs handleUserDone, which detaches the watcher, takes a last snapshot,
 * hides the editor and hands the params to the presenter. setPresenter has to run before showView,
 * because the show and edit paths dereference mTextPresenter without a null check.
 */
package com.samsung.android.spacear.camera.ui.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Selection;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.samsung.android.spacear.R;
import com.samsung.android.spacear.camera.contract.TextEditorContract;
import com.samsung.android.spacear.camera.interfaces.ITextEditor;
import com.samsung.android.spacear.camera.plugin.SubItem;
import com.samsung.android.spacear.camera.plugin.TextEditorParams;
import com.samsung.android.spacear.camera.plugin.TextStyles;
import com.samsung.android.spacear.camera.plugin.text.ColorRepository;
import com.samsung.android.spacear.camera.ui.adapter.TemplateListAdapter;
import com.samsung.android.spacear.camera.ui.adapter.TextEffectsAdapter;
import com.samsung.android.spacear.camera.ui.adapter.TextStylesAdapter;
import com.samsung.android.spacear.camera.ui.listener.ColorItemClickListener;
import com.samsung.android.spacear.camera.util.AnimationUtil;
import com.samsung.android.spacear.camera.util.TextEditorUtils;
import com.samsung.android.spacear.common.logging.SamsungAnalyticsLogUtil;
import com.samsung.android.spacear.common.util.Util;
import com.samsung.android.view.animation.SineIn90;
import com.samsung.android.view.animation.SineInOut60;
import com.samsung.android.view.animation.SineInOut90;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the presenter's view and as the click listener for its own buttons. It also receives
 * font picks from the font list and snap positions from the effects list.
 */
public class TextEditor extends RelativeLayout
        implements TextEditorContract.View, ITextEditor, View.OnClickListener,
        TemplateListAdapter.TypefaceSelectListener, EffectsNavigator.EffectsSnapListener {

    private static final String TAG = TextEditor.class.getSimpleName();

    /**
     * Shortest time in milliseconds between showTextEditView and a done request that
     * onTextEditorDone will act on while edit mode is open. For example, a request 600 ms after
     * opening is ignored, and one 800 ms after opening goes ahead.
     */
    private static final long TE_EDIT_TIME = 750;
    /**
     * Both keys live in the "pref_popup_guide" preferences file and are read with a default of
     * true. Once a guide has been shown, false is stored, so later instances load false and skip
     * it.
     */
    private static final String PREF_KEY_TEXT_TIP = "pref_key_camera_text_tip";
    private static final String PREF_KEY_TEXT_EXTRUSION = "pref_key_camera_text_extrusion";
    /**
     * onTextEditorDone compares this with 1.0, and a value below 1.0 defers the done handling by
     * 400 ms. updateTextEditorParams sets it back to 1.0.
     */
    private float mTextHeightRatio = 1.0f;

    private static int DEFAULT_ALIGNMENT = Gravity.CENTER;

    private ImageButton mTextCloseButton;

    private TextView mTextDoneBtn;
    private ConstraintLayout mTextMainLayout;
    private TextEditorEditText mStyleEditText;
    private ImageButton mToolBarColorButton;
    private ImageButton mToolBarFontButton;
    private ImageButton mToolBarEffectsButton;
    private TemplateListAdapter mTemplateListAdapter;
    private RecyclerView mTextFontsRecyclerView;

    private ColorPaletteView mColorPaletteView;

    private EffectsNavigator mTextEffectsRecyclerView;
    private TextEffectsAdapter mTextEffectsAdapter;

    private TextEditorParams mTextEditorParams;
    /**
     * True while the edit field is in text-entry mode. initView sets it, setTextEditorVisibility
     * writes it, and finish and onTextEditViewDonePress clear it. It gates both the keyboard
     * hiding in finish and the 750 ms rule in onTextEditorDone.
     */
    private boolean mIsTextEditModeOpened;
    /**
     * Set only while onTextEditViewDonePress is running. It blocks re-entry and makes
     * setTextDoneVisibility return without changing any button.
     */
    private boolean mIsOnTextEditModeDone;

    private int mAlignment;
    private float mRotateDegree;

    /**
     * Index of the current text style. It is passed to the styles adapter to look up a typeface
     * and becomes the text id of each new TextEditorParams.
     */
    private int mTypeFace;
    private TextStylesAdapter mStylesAdapter;
    private TextEditorContract.Presenter mTextPresenter;
    /**
     * Text that showTextEditView puts back into the field. It is cleared when the hideView fade
     * ends, so the next session opens without restored text.
     */
    private SpannableString mCurrentEditorText;
    /**
     * Uptime in milliseconds stamped by showTextEditView. onTextEditorDone measures against it.
     */
    private long mTextEditTime;
    /**
     * While true, onTouchEvent consumes every touch on this view. It is released by handleUserDone
     * or by a confirmed single tap in LocalGestureDetector.
     */
    private boolean isTouchLock = false;
    private ArrayList<TextStyles> mTextStylesList;
    /**
     * Second condition, alongside having text, for enabling the done button in
     * setTextDoneVisibility.
     */
    private boolean isFaceAutoSelected = true;

    private View mTextPopup;
    /**
     * True while the first-use text tip has not been shown yet. It is loaded from preferences and
     * cleared by launchPopUp.
     */
    private boolean mTextTipCount;
    /**
     * True while the extrusion step in setTextExtrusionVisibility is still pending. It is loaded
     * from preferences.
     */
    private boolean mTextExtrusion;

    private GestureDetector mDetector;
    /**
     * Kept so that unRegisterKeyboardHeightListener can remove the same listener it added. It is
     * null whenever no listener is registered.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener;

    private RelativeLayout mTextEditorParent;

    /**
     * Holds the editor through a WeakReference so the gesture listener does not keep the view
     * alive.
     */
    private static class LocalGestureDetector extends GestureDetector.SimpleOnGestureListener {
        private WeakReference<TextEditor> mTextEditor;

        LocalGestureDetector(TextEditor textEditor) {
            mTextEditor = new WeakReference<>(textEditor);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (mTextEditor.get().isTouchLock) {
                mTextEditor.get().mStyleEditText.removeTextChangedListener(
                        mTextEditor.get().mTextWatcher);
                mTextEditor.get().isTouchLock = false;
                mTextEditor.get().mTextPresenter.onSingleTapOutside(mTextEditor.get()
                        .mTextEditorParams);
            }
            return false;
        }
    }

    /**
     * Bound to the main looper so the popup view is touched only on the UI thread. Message 0 is
     * the delayed auto-hide that showPopupGuide posts.
     */
    private static class TextEditorHandler extends Handler {
        private WeakReference<TextEditor> mPopupGuide;

        TextEditorHandler(TextEditor textEditor) {
            super(Looper.getMainLooper());
            mPopupGuide = new WeakReference<>(textEditor);
        }

        @Override
        public void handleMessage(Message msg) {
            // Fades the tip out only if it is still visible, and marks it INVISIBLE when the fade
            // ends. A popup that showPopupGuide(false) already hid is left alone.
            if (msg.what == 0) {
                View popupGuide = mPopupGuide.get().mTextPopup;
                if (popupGuide.getVisibility() == VISIBLE) {
                    Animation fadeOutAnimation = AnimationUtil.getAlphaOffAnimation(200);
                    fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            popupGuide.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    popupGuide.startAnimation(fadeOutAnimation);
                }
            }
            super.handleMessage(msg);
        }
    }

    private TextEditorHandler mHandler = new TextEditorHandler(this);

    /**
     * Only afterTextChanged acts: after every edit it refreshes mTextEditorParams from the field
     * and pushes it to the presenter. showTextEditView attaches it, and showView, closeTextEditor,
     * handleUserDone and the single-tap handler detach it.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            createTextParam();
            mTextPresenter.onEditorTextChanged(mTextEditorParams);
        }
    };

    /**
     * Every layout-inflation path ends in initView, which inflates the layout and wires all child
     * views. The one-argument constructor delegates here with null attributes.
     */
    public TextEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public TextEditor(Context context) {
        this(context, null);
    }

    @Override
    public void closeTextEditor() {
        // The watcher is detached before closing, so changes made to the field during the close
        // are not reported to the presenter.
        if (mTextWatcher != null) {
            mStyleEditText.removeTextChangedListener(mTextWatcher);
        }
        onTextEditorDone();
    }

    @Override
    public void finish() {
        Log.d(TAG, "finish");
        // Hides the keyboard and marks edit mode closed only if edit mode is currently open. A
        // second call does nothing.
        if (mIsTextEditModeOpened) {
            hideKeyboard();
            mIsTextEditModeOpened = false;
        }
    }

    @Override
    public TextEditorParams getCurrentTextEditorParam() {
        // Syncs the params with the field before returning. The returned object is the shared
        // mTextEditorParams itself, so later edits change it too. It requires that
        // showTextEditView or selectText has set the params first.
        createTextParam();
        return mTextEditorParams;
    }

    @Override
    public int getEditTextBackground(int color, int textTransparent) {
        int outputColor = 0;
        return outputColor;
    }

    @Override
    public float getExtrusionValue(int position) {
        return mStylesAdapter.getExtrusionValue(position);
    }

    public boolean getFaceAutoSelected() {
        return isFaceAutoSelected;
    }

    public void setFaceAutoSelected(boolean isFaceAutoSelected) {
        // Ignored once handleUserDone has set the main layout to GONE. Otherwise the done button
        // is re-evaluated with the trimmed text, so a field holding only spaces counts as having
        // no text.
        if (mTextMainLayout.getVisibility() != View.GONE) {
            this.isFaceAutoSelected = isFaceAutoSelected;
            setTextDoneVisibility(mStyleEditText.getText().toString().trim().length() > 0);
        }
    }

    @Override
    public int getFontListSelectedPosition() {
        return mTemplateListAdapter.getSelected();
    }

    @Override
    public void setFontListSelectedPosition(int position) {
        // Marks the position in the font list and then applies the matching theme. Nothing happens
        // if the adapter does not exist yet.
        if (mTemplateListAdapter != null) {
            mTemplateListAdapter.setSelected(position);
            setTextTheme(position);
        }
    }

    @Override
    public int getPosition(SubItem subItem) {
        return mColorPaletteView.getPosition(subItem);
    }

    @Override
    public SubItem getSelectedColorItem() {
        return mColorPaletteView.getSelectedItem();
    }

    @Override
    public int getSelectedColorItemPosition() {
        return mColorPaletteView.getSelectedColorItemPosition();
    }

    @Override
    public int getSelectedEffectPosition() {
        return mTextEffectsAdapter.getSelectedEffectPosition();
    }

    @Override
    public int getTextTransparent() {
        return 1;
    }

    @Override
    public int getTypeFace() {
        return mTypeFace;
    }

    @Override
    public void hideKeyboard() {
        Log.i(TAG, "hideKeyboard");
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        boolean isMobileKeyboardAvailable =
                TextEditorUtils.isMobileKeyboardAvailable(getContext());
        if (TextEditorUtils.isKeyboardOpened(getContext())) {
            if (isMobileKeyboardAvailable) {
                // With a mobile keyboard the IME is toggled with no hide flag. Otherwise
                // it is hidden through the edit text's window token. Nothing happens if no
                // keyboard is reported open.
                imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
            } else {
                imm.hideSoftInputFromWindow(mStyleEditText.getWindowToken(), 0);
            }
        }
    }

    @Override
    public void hideView() {
        showPopupGuide(false);
        // The fade runs only if the view is visible. When it ends, the view becomes INVISIBLE, the
        // saved text is dropped, edit mode is closed (which hides the keyboard and stops keyboard
        // tracking) and the action bar is hidden.
        if (getVisibility() == View.VISIBLE) {
            Animation animation = AnimationUtil.getAlphaOffAnimation(
                    getResources().getInteger(R.integer.animation_duration_scene_exit),
                    new SineInOut60());
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    setVisibility(View.INVISIBLE);
                    mCurrentEditorText = null;
                    showTextEditorMode(false);
                    showTextEditorActionBar(false);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            startAnimation(animation);
        }
    }

    @Override
    public boolean isVisible() {
        return getVisibility() == View.VISIBLE;
    }

    @Override
    public void notifyItem(int position, boolean clearPrevious) {
        mColorPaletteView.notifyItem(position, clearPrevious);
    }

    @Override
    public boolean onBackPressed() {
        Log.d(TAG, "onBackPressed");
        // Once done has hidden the main layout, the first back press only brings it back and
        // reports false. Otherwise the presenter decides the result.
        if (mTextMainLayout.getVisibility() == GONE) {
            mTextMainLayout.setVisibility(VISIBLE);
            return false;
        }
        return mTextPresenter.onBackKey();
    }

    @Override
    public void onClick(View v) {
        // Routes clicks by view id. Each toolbar button logs an analytics event and asks the
        // presenter to switch panels. A tap on the edit field clears the field's keyboard-hidden
        // flag.
        switch (v.getId()) {
            case R.id.text_close_button:
                SamsungAnalyticsLogUtil.sendSALog("0038");
                mTextPresenter.handleCloseButtonClicked();
                break;

            case R.id.text_mode_done_button:
                SamsungAnalyticsLogUtil.sendSALog("0037", "2");
                handleUserDone();
                break;
            case R.id.text_editor:
                mStyleEditText.isKeyboardHidden = false;
                break;

            case R.id.text_editor_toolbar_color:
                SamsungAnalyticsLogUtil.sendSALog("0030");
                mTextPresenter.handleToolBarClicked(
                        TextEditorContract.View.TOOLBAR_TYPE.TOOLBAR_COLOR);
                break;
            case R.id.text_editor_toolbar_font:
                SamsungAnalyticsLogUtil.sendSALog("0031");
                mTextPresenter.handleToolBarClicked(
                        TextEditorContract.View.TOOLBAR_TYPE.TOOLBAR_FONT);
                break;
            case R.id.text_editor_toolbar_effects:
                SamsungAnalyticsLogUtil.sendSALog("0032");
                mTextPresenter.handleToolBarClicked(
                        TextEditorContract.View.TOOLBAR_TYPE.TOOLBAR_EFFECT);
                break;

            default:
                break;
        }
    }

    @Override
    public void onColorSelected(SubItem subItem) {
        Log.d(TAG, "onColorSelected");
        SamsungAnalyticsLogUtil.sendSALog("0035");
    }

    @Override
    public void onEffectsSnapped(int index) {
        Log.d(TAG, "onEffectsSnapped, position: " + index);
        // Snaps are ignored while the field is empty, so an effect is sent to the presenter only
        // for existing text.
        if (mStyleEditText.getText().length() != 0) {
            mTextPresenter.onTextEffectSelected(index);
        }
    }

    @Override
    public void onTextEditViewDonePress() {
        // Runs only when it is not already running and edit mode is open. It hides the cursor and
        // drops composing text, but gives up focus and becomes unfocusable only when there is
        // text. It then clears the field's own state and marks edit mode closed.
        if (!mIsOnTextEditModeDone) {

            if (mIsTextEditModeOpened) {

                mIsOnTextEditModeDone = true;

                if (mStyleEditText != null) {
                    mStyleEditText.setCursorVisible(false);
                    mStyleEditText.clearComposingText();

                    if (mStyleEditText.getText() != null &&
                            mStyleEditText.getText().toString().length() > 0) {
                        mStyleEditText.clearFocus();
                        mStyleEditText.setFocusable(false);
                    }
                    mStyleEditText.clear();
                }
                setTextEditorVisibility(false);
            }
        }
        // Reset on every path, so the next done press is handled again and setTextDoneVisibility
        // stops skipping.
        mIsOnTextEditModeDone = false;
    }

    @Override
    public void onTextEditorDone() {
        // SystemClock.uptimeMillis uses the same clock as mTextEditTime. A request made within 750
        // ms of opening, while edit mode is open, returns before even the keyboard is hidden.
        long endEditTime = SystemClock.uptimeMillis();

        if ((endEditTime - mTextEditTime) < TE_EDIT_TIME && mIsTextEditModeOpened) {
            return;
        }

        hideKeyboard();

        // check whether current text-edit screen will automatically scroll
        // for touch event
        if (mStyleEditText.canScrollVertically(1) || mStyleEditText.canScrollVertically(-1) ||
                mTextHeightRatio < 1.0) {
            // A Handler created here posts to the looper of the calling thread. The 400 ms delay
            // lets the automatic scroll settle before the field is finalized.
            Handler h = new Handler();
            h.postDelayed(this::onTextEditViewDonePress, 400);
        } else {
            onTextEditViewDonePress();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true consumes the event, so children and the superclass see no touch while the
        // lock is held.
        if (isTouchLock) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onTypefaceSelected(int position) {
        mTextPresenter.onFontSelected(position);
    }

    @Override
    public void rotateView(float rotate) {
        mRotateDegree = rotate;
    }

    @Override
    public void scrollToPosition(final int position) {
        // The scroll runs 10 ms later on the font list's message queue, and the list's layout
        // animation is then replayed.
        mTextFontsRecyclerView.postDelayed(() -> {
            Log.d(TAG, "color scrollToPosition " + position);
            mTextFontsRecyclerView.scrollToPosition(position);
            mTextFontsRecyclerView.startLayoutAnimation();
        }, 10);
    }

    @Override
    public void selectText(final TextEditorParams params) {
        Log.d(TAG, "selectText id : " + params.getTextId());
        // Adopts the caller's params object itself as the current one, so later createTextParam
        // calls write into it.
        mTextEditorParams = params;

        final int[] colors = params.getColors();
        Log.d(TAG, "selectText color_size : " + colors.length);

        mStyleEditText.setColorArray(colors);

        // The first color is used as the text color, so the array must have at least one entry or
        // this indexing throws.
        setEditTextBackground(colors[0], 1);
    }

    @Override
    public void selectTextEffect(int effectId) {
        Log.d(TAG, "selectText, position: " + effectId);
        // Keeps the adapter's highlighted item and the list's snap position at the same effect.
        mTextEffectsAdapter.setSelectedEffectPosition(effectId);
        mTextEffectsRecyclerView.setSnap(effectId, true);
    }

    @Override
    public void setColorItemClickListener(ColorItemClickListener listener) {
        mColorPaletteView.setColorItemClickListener(listener);
    }

    @Override
    public void setColorItems(ArrayList<SubItem> items) {
        mColorPaletteView.addItems(items);
    }

    @Override
    public void setEditTextBackground(int currentColor, int textTransparent) {
        // The computed background color and the given text color are applied to the field
        // together.
        int outputColor = getEditTextBackground(currentColor, textTransparent);
        mStyleEditText.setColorStyle(outputColor, currentColor);
    }

    @Override
    public void setEditorText(SpannableString currentText) {
        Log.d(TAG, "setEditorText, text: " + currentText);
        mCurrentEditorText = currentText;
    }

    @Override
    public void setPresenter(TextEditorContract.Presenter presenter) {
        // Also gives the presenter the ColorRepository singleton as its color data. This has to
        // happen before showView, because showTextEditView calls the presenter directly.
        mTextPresenter = presenter;
        mTextPresenter.setColorData(ColorRepository.getInstance());
    }

    @Override
    public void setStyleText(SpannableString currentText) {
        if (mStyleEditText != null) {
            mStyleEditText.setText(currentText);
        }
    }

    @Override
    public void setTextDoneVisibility(boolean isTextAvailable) {
        // Skipped while onTextEditViewDonePress runs, so its field clearing does not toggle
        // buttons or trigger the tip.
        if (mIsOnTextEditModeDone) {
            return;
        }
        // The done button needs text and the face flag together; for example, text "Hi" with the
        // flag false gives a disabled button at 0.4 alpha. The effects button and the tip follow
        // text availability alone.
        boolean result = (getFaceAutoSelected() && isTextAvailable);
        mTextDoneBtn.setEnabled(result);
        mTextDoneBtn.setAlpha(result ? 1.0f : 0.4f);

        enableTextEffectsButton(isTextAvailable);
        showTextTip(isTextAvailable);

        Log.d(TAG, "setTextDoneVisibility : " + result);
    }

    @Override
    public void setTextEditorBtnContentDescription() {
        setTextThemeContentDescription(mTypeFace);
    }

    @Override
    public void setTextEditorBtnSelector(boolean typeface, boolean alignment, boolean bgEffect) {
        setStylesButtonSelector(typeface);
        setTextEditorBtnContentDescription();
    }

    @Override
    public void setTextEditorContentDescription() {
        // Accessibility reads the done button as its current label plus the localized word for
        // "button", joined by a comma.
        String confirm = getResources().getString(R.string.button);
        String doneHint = mTextDoneBtn.getText() + ", " + confirm;
        mTextDoneBtn.setContentDescription(doneHint);
        setTextEditorBtnContentDescription();
    }

    private void setFontTheme(int position) {
        mStylesAdapter.setFont(position, mStyleEditText);
    }

    @Override
    public void setTextEditorVisibility(boolean isVisible) {
        Log.d(TAG, "setTextEditorVisibility...." + isVisible);
        mIsTextEditModeOpened = isVisible;
    }

    @Override
    public void setTextExtrusionVisibility() {
        // Acts only while the flag is set. The presenter is notified once, and false is stored so
        // later instances also skip it.
        if (mTextExtrusion) {
            mTextExtrusion = false;

            mTextPresenter.handleTextExtrusionVisibility();
            SharedPreferences.Editor editor = getContext().getSharedPreferences(
                    "pref_popup_guide", Context.MODE_PRIVATE).edit();
            editor.putBoolean(PREF_KEY_TEXT_EXTRUSION, false);
            editor.apply();
        }
    }

    @Override
    public void setTextStyleAdapter(int position) {
        // Order matters: the index is stored first, then the styles adapter applies that style's
        // font to the field, then the button descriptions are refreshed.
        setTextStylePos(position);
        setFontTheme(position);
        setTextEditorBtnSelector(true, false, false);
    }

    @Override
    public void setTextStylePos(int position) {
        mTypeFace = position;
    }

    @Override
    public void setTextTheme(int position) {
        // The presenter loads items for the position using the current params, and the field then
        // takes the presenter's colors, with the first color as the text color. Without a
        // presenter nothing changes, not even the style index.
        if (mTextPresenter != null) {
            mTextPresenter.loadItems(getContext(), mTextEditorParams, position);
            mStyleEditText.setColorArray(mTextPresenter.getColors());

            setTextStyleAdapter(position);

            setEditTextBackground(mTextPresenter.getColors()[0], 1);
        }
    }

    @Override
    public void setTextThemeContentDescription(int position) {

    }

    @Override
    public void setStylesButtonSelector(boolean selected) {

    }

    @Override
    public void setupViewForToolBar(final TOOLBAR_TYPE type, boolean playAnim) {
        Log.d(TAG, "setupViewForToolBar, type: " + type);
        final List<View> visibleViews = new ArrayList<>();
        final List<View> invisibleViews = new ArrayList<>();

        // The chosen panel's button is selected and disabled so it cannot be re-clicked, and the
        // other two are enabled. The effects button is enabled only when the field has text;
        // otherwise its state is left as it was. Only panels that are currently visible go into
        // the hide list; for example, FONT with the palette showing gives hide=[palette] and
        // show=[fonts].
        switch (type) {
            case TOOLBAR_COLOR:
                mToolBarColorButton.setSelected(true);
                mToolBarColorButton.setEnabled(false);
                mToolBarFontButton.setSelected(false);
                mToolBarFontButton.setEnabled(true);
                mToolBarEffectsButton.setSelected(false);
                if (mStyleEditText.getText() != null && mStyleEditText.getText().length() > 0) {
                    mToolBarEffectsButton.setEnabled(true);
                }

                if (mTextEffectsRecyclerView.getVisibility() == VISIBLE) {
                    invisibleViews.add(mTextEffectsRecyclerView);
                }
                if (mTextFontsRecyclerView.getVisibility() == VISIBLE) {
                    invisibleViews.add(mTextFontsRecyclerView);
                }

                visibleViews.add(mColorPaletteView);
                break;

            case TOOLBAR_FONT:
                mToolBarFontButton.setSelected(true);
                mToolBarFontButton.setEnabled(false);
                mToolBarEffectsButton.setSelected(false);
                if (mStyleEditText.getText() != null && mStyleEditText.getText().length() > 0) {
                    mToolBarEffectsButton.setEnabled(true);
                }
                mToolBarColorButton.setSelected(false);
                mToolBarColorButton.setEnabled(true);

                if (mTextEffectsRecyclerView.getVisibility() == VISIBLE) {
                    invisibleViews.add(mTextEffectsRecyclerView);
                }
                if (mColorPaletteView.getVisibility() == VISIBLE) {
                    invisibleViews.add(mColorPaletteView);
                }

                visibleViews.add(mTextFontsRecyclerView);
                break;

            case TOOLBAR_EFFECT:
                mToolBarEffectsButton.setSelected(true);
                mToolBarEffectsButton.setEnabled(false);
                mToolBarFontButton.setSelected(false);
                mToolBarFontButton.setEnabled(true);
                mToolBarColorButton.setSelected(false);
                mToolBarColorButton.setEnabled(true);

                if (mColorPaletteView.getVisibility() == VISIBLE) {
                    invisibleViews.add(mColorPaletteView);
                }
                if (mTextFontsRecyclerView.getVisibility() == VISIBLE) {
                    invisibleViews.add(mTextFontsRecyclerView);
                }

                visibleViews.add(mTextEffectsRecyclerView);
                break;

            default:
                break;
        }

        // First, the outgoing panels fade from 1 to 0 over 133 ms. When that ends they become
        // INVISIBLE and their alpha goes back to 1 so they can appear fully later, and the
        // incoming panels become VISIBLE. A second animator, delayed by the same 133 ms, then
        // fades the incoming panels from 0 to 1.
        if (playAnim) {
            ValueAnimator inAnim = ValueAnimator.ofFloat(1.0f, 0);
            inAnim.setInterpolator(new SineInOut60());
            final long inDuration = 133;
            inAnim.setDuration(inDuration);
            inAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (float) animation.getAnimatedValue();
                    for (View view : invisibleViews) {
                        view.setAlpha(value);
                    }
                }
            });
            inAnim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    for (View view : invisibleViews) {
                        view.setVisibility(View.INVISIBLE);
                        view.setAlpha(1.0f);
                    }
                    for (View view : visibleViews) {
                        view.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            inAnim.start();

            ValueAnimator outAnim = ValueAnimator.ofFloat(0, 1.0f);
            outAnim.setInterpolator(new SineInOut60());
            outAnim.setDuration(inDuration);
            outAnim.setStartDelay(inDuration);
            outAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (float) animation.getAnimatedValue();
                    for (View view : visibleViews) {
                        view.setAlpha(value);
                    }
                }
            });
            outAnim.start();
        } else {
            // Without animation the swap is immediate and alpha is left untouched.
            for (View view : invisibleViews) {
                view.setVisibility(INVISIBLE);
            }
            for (View view : visibleViews) {
                view.setVisibility(VISIBLE);
            }
        }
    }

    @Override
    public void showKeyboard() {
        Log.i(TAG, "showKeyboard");
        // Focus is cleared and requested again so the field goes through a fresh focus change even
        // if it already had focus. The IME is then asked to show for it.
        if (mStyleEditText != null) {
            mStyleEditText.isKeyboardHidden = false;

            mStyleEditText.clearFocus();
            mStyleEditText.requestFocus();
            mStyleEditText.setSelectAllOnFocus(false);

            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mStyleEditText, 0);
        }
    }

    @Override
    public void showPlacingScreenViews(boolean placing) {
        // Only the effects list reacts to placing mode. The palette and the font list stay as they
        // are.
        mTextEffectsRecyclerView.setVisibility(placing ? VISIBLE : INVISIBLE);
    }

    @Override
    public void showPopupGuide(boolean show) {
        // Showing cancels any pending auto-hide, plays the scale-in and schedules message 0 for
        // 3000 ms later. Hiding plays the scale-out only if the tip is visible, and always cancels
        // a pending auto-hide.
        if (show) {
            mHandler.removeMessages(0);
            mTextPopup.setVisibility(VISIBLE);
            Animation fadeInAnimation = AnimationUtil.getScaleAnimation(0.85f, 1.0f, 0.5f, 1.0f,
                    true, 0, 200);
            mTextPopup.startAnimation(fadeInAnimation);

            mHandler.sendEmptyMessageDelayed(0, 3000);
        } else {
            if (mTextPopup.getVisibility() == VISIBLE) {
                Animation fadeOutAnimation = AnimationUtil.getScaleAnimation(1.0f, 0.85f, 0.5f,
                        1.0f, true, 0, 200);
                fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mTextPopup.setVisibility(INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                mTextPopup.startAnimation(fadeOutAnimation);
            }
            mHandler.removeMessages(0);
        }
    }

    @Override
    public void showTextEditView() {
        Log.d(TAG, "showTextEditView");

        mTextDoneBtn.setText(getResources().getString(R.string.object_place));

        setTextEditorContentDescription();

        mTextMainLayout.setVisibility(View.VISIBLE);
        // Stamped before anything else, so the 750 ms rule in onTextEditorDone counts from the
        // opening of this session.
        mTextEditTime = SystemClock.uptimeMillis();
        // Each session gets a new params object with the current style index as its id, empty text
        // and the current alignment. The presenter's colors are copied into both the params and
        // the field.
        mTextEditorParams = new TextEditorParams(mTypeFace, new SpannableString(""),
                mStylesAdapter.getTypeface(mTypeFace), mAlignment, null);
        mTextPresenter.loadItems(getContext(), mTextEditorParams, mTypeFace);
        mTextEditorParams.setColors(mTextPresenter.getColors());
        mStyleEditText.setColorArray(mTextPresenter.getColors());

        setEditTextBackground(mTextPresenter.getColors()[0], 1);

        mStyleEditText.mCursorPosition = 0;
        mStyleEditText.setEnabled(true);

        setTextEditorVisibility(true);
        // The saved text is restored before the watcher is attached, so restoring it does not send
        // a change to the presenter.
        setStyleText(mCurrentEditorText);

        setTextStyleAdapter(mTextEditorParams.getTextId());

        mStyleEditText.setFocusableInTouchMode(true);

        mStyleEditText.setFocusable(true);
        mStyleEditText.addTextChangedListener(mTextWatcher);
        showKeyboard();
        mStyleEditText.setCursorVisible(true);
        // Puts the cursor after the last character; for example, restored text "Hello" gives
        // selection 5.
        int position = mStyleEditText.getText().length();
        Selection.setSelection(mStyleEditText.getText(), position);
    }

    @Override
    public void showTextEditorActionBar(boolean show) {
        mTextDoneBtn.setVisibility(show ? VISIBLE : INVISIBLE);
        mTextCloseButton.setVisibility(show ? VISIBLE : INVISIBLE);
    }

    @Override
    public void showTextEditorMode(boolean showImeKeypad) {

        // Opening starts keyboard tracking before the edit view is shown. Closing stops tracking
        // first, then hides the keyboard and moves the layout back to its resting position before
        // hiding it.
        if (showImeKeypad) {
            registerKeyboardHeightListener();
            showTextEditView();
        } else {
            unRegisterKeyboardHeightListener();
            hideKeyboard();
            updateBottomMargin(0);
            mTextMainLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void showTextTip(boolean show) {
        // The tip launches only when text is present and it has not been shown before.
        if (show) {
            if (mTextTipCount) {
                launchPopUp();
            }
        }
    }

    @Override
    public void showView() {
        // The watcher is detached so that preparing the panels does not report edits.
        // showTextEditView attaches it again later in this method.
        if (mTextWatcher != null) {
            mStyleEditText.removeTextChangedListener(mTextWatcher);
        }

        setupViewForToolBar(
                TextEditorContract.View.TOOLBAR_TYPE.TOOLBAR_COLOR, false);

        setVisibility(VISIBLE);
        showTextEditorMode(true);
        showTextEditorActionBar(true);

        int duration = getResources().getInteger(R.integer.animation_duration_scene_enter);
        Animation animation = AnimationUtil.getAlphaOnAnimation(duration);
        animation.setInterpolator(new SineInOut60());
        // The fade-in is held back by the scene-exit duration, the same length hideView uses for
        // its fade-out.
        animation.setStartOffset(
                getResources().getInteger(R.integer.animation_duration_scene_exit));
        startAnimation(animation);
        SamsungAnalyticsLogUtil.setSAScreenId("004");
    }

    @Override
    public void updateTextEditorParams() {
        Log.d(TAG, "updateTextEditorParams");
        mTextHeightRatio = 1.0f;

        int maxHeight = TextEditorUtils.getWindowDefaultHeight(getContext());
        int windowWidth = TextEditorUtils.getWindowDefaultWidth(getContext());
        int maxWidth;

        // Both limits subtract the left and right margin dimensions, and the smaller result is
        // used for both sides. For example, a height of 2000, a width of 1080 and margins of 40
        // each give 1920 and 1000, so the field is capped at 1000 by 1000.
        maxHeight = maxHeight
                - getResources().getDimensionPixelSize(
                R.dimen.text_editor_area_left_margin)
                - getResources().getDimensionPixelSize(
                R.dimen.text_editor_area_right_margin);

        maxWidth = windowWidth
                - getResources().getDimensionPixelSize(
                R.dimen.text_editor_area_left_margin)
                - getResources().getDimensionPixelSize(
                R.dimen.text_editor_area_right_margin);

        // keep the editing area square
        maxHeight = Math.min(maxHeight, maxWidth);
        maxWidth = maxHeight;

        mStyleEditText.setMaxWidth(maxWidth);
        mStyleEditText.setMaxHeight(maxHeight);
    }

    private void createTextParam() {
        Log.d(TAG, "createTextParam");
        // Overwrites the shared params in place with a copy of the field's text and spans, the
        // typeface for mTypeFace, the alignment and the field's colors. mTextEditorParams must
        // already be set.
        mTextEditorParams.setText(new SpannableString(mStyleEditText.getEditableText()));
        mTextEditorParams.setTypeFace(mStylesAdapter.getTypeface(mTypeFace));
        mTextEditorParams.setAlignment(mAlignment);
        mTextEditorParams.setSpanProperties(mStyleEditText.getSpanProperties());
        mTextEditorParams.setColors(mStyleEditText.getColorArray());
    }

    private void enableTextEffectsButton(boolean enable) {
        // When enabling, a button that is already selected is left untouched, so it stays disabled
        // as its own active panel. When disabling, the button is dimmed to 0.5 and the view falls
        // back to the color panel without animation, so the effects panel does not stay open with
        // no text.
        if (enable) {
            if (!mToolBarEffectsButton.isSelected()) {
                mToolBarEffectsButton.setSelected(false);
                mToolBarEffectsButton.setEnabled(true);
                mToolBarEffectsButton.setAlpha(1.0f);
            }

        } else {
            mToolBarEffectsButton.setSelected(false);
            mToolBarEffectsButton.setEnabled(false);
            mToolBarEffectsButton.setAlpha(0.5f);
            setupViewForToolBar(TOOLBAR_TYPE.TOOLBAR_COLOR, false);
        }
    }

    private void handleUserDone() {
        Log.d(TAG, "handleUserDone");
        // The watcher is removed before the snapshot, so the field clearing that follows is not
        // sent to the presenter as an edit.
        mStyleEditText.removeTextChangedListener(mTextWatcher);
        createTextParam();

        setTextEditorContentDescription();

        // GONE rather than INVISIBLE is the state that onBackPressed and setFaceAutoSelected check
        // for.
        mTextMainLayout.setVisibility(View.GONE);

        setTextDoneVisibility(false);
        // This call may return early under the 750 ms rule, but the lock is still released and the
        // presenter still receives the params.
        onTextEditorDone();
        isTouchLock = false;
        mTextPresenter.handleDoneButtonClicked(mTextEditorParams);
    }

    private void initView(Context context) {
        // Edit mode starts flagged open, and the alignment starts at the class default.
        mIsTextEditModeOpened = true;
        mAlignment = DEFAULT_ALIGNMENT;

        View view = inflate(context, R.layout.text_editor_layout, this);

        mTextCloseButton = (ImageButton) view.findViewById(R.id.text_close_button);
        mTextCloseButton.semSetHoverPopupType(0);
        mTextCloseButton.setTooltipText(mTextCloseButton.getContentDescription());
        mTextCloseButton.setOnClickListener(this);

        mTextDoneBtn = (TextView) view.findViewById(R.id.text_mode_done_button);
        mTextDoneBtn.semSetButtonShapeEnabled(true);
        mTextDoneBtn.setOnClickListener(this);

        mTextMainLayout = view.findViewById(R.id.text_main_layout);
        mStyleEditText = view.findViewById(R.id.text_editor);
        mStyleEditText.setOnClickListener(this);

        mToolBarColorButton = view.findViewById(R.id.text_editor_toolbar_color);
        mToolBarColorButton.setOnClickListener(this);

        mToolBarFontButton = view.findViewById(R.id.text_editor_toolbar_font);
        mToolBarFontButton.setOnClickListener(this);

        mToolBarEffectsButton = view.findViewById(R.id.text_editor_toolbar_effects);
        mToolBarEffectsButton.setOnClickListener(this);

        mStyleEditText.setTextEditor(this);
        // An empty field consumes the Done action (returns true), so nothing happens. With text,
        // the done path runs and false is returned.
        mStyleEditText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                int textLength = mStyleEditText.getText().length();
                Log.d(TAG, "Handle action done key pressed, text length: " + textLength);
                SamsungAnalyticsLogUtil.sendSALog("0037", "1");
                if (textLength <= 0) {
                    return true;
                }
                handleUserDone();
            }
            return false;
        });

        mTextStylesList = new ArrayList<>();
        mStylesAdapter = new TextStylesAdapter(getContext(), mTextStylesList);
        // set up default style
        setFontTheme(mTypeFace);

        mTextFontsRecyclerView = (RecyclerView) view.findViewById(R.id.text_fonts_recycler_view);
        mTemplateListAdapter = new TemplateListAdapter(getContext(), mStylesAdapter, this);
        mTextFontsRecyclerView.setAdapter(mTemplateListAdapter);
        mTextFontsRecyclerView.setHasFixedSize(true);
        mTextFontsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(),
                LinearLayoutManager.HORIZONTAL, false));
        // The item count is captured once here, so the spacing is computed for the adapter's size
        // at construction.
        mTextFontsRecyclerView.addItemDecoration(
                new EqualSpacingFontItemDecorator(getResources()
                        .getDimensionPixelSize(R.dimen.text_editor_font_list_in_margin),
                        mTemplateListAdapter.getItemCount()));

        mDetector = new GestureDetector(getContext(), new LocalGestureDetector(this));

        mTextEffectsRecyclerView =
                (EffectsNavigator) view.findViewById(R.id.text_editor_text_effect_list_recycler_view);
        mTextEffectsRecyclerView.setEffectsSnapListener(this);
        mTextEffectsAdapter = new TextEffectsAdapter(getContext());
        mTextEffectsRecyclerView.setAdapter(mTextEffectsAdapter);
        // A tapped effect is sent to the presenter and then snapped into place.
        mTextEffectsAdapter.setItemClickListener(position -> {
            mTextPresenter.onTextEffectSelected(position);
            mTextEffectsRecyclerView.setSnap(position, true);
        });


        mColorPaletteView = (ColorPaletteView) view.findViewById(R.id.color_palette_view);
        updateTextEditorParams();

        mTextPopup = view.findViewById(R.id.popup_guide_text);
        // Both flags default to true, so a first launch shows the tip and runs the extrusion step.
        mTextTipCount = getContext().getSharedPreferences("pref_popup_guide",
                Context.MODE_PRIVATE).getBoolean(PREF_KEY_TEXT_TIP, true);
        mTextExtrusion = getContext().getSharedPreferences("pref_popup_guide",
                Context.MODE_PRIVATE).getBoolean(PREF_KEY_TEXT_EXTRUSION, true);
    }

    private void launchPopUp() {
        // The in-memory flag is cleared first so that repeated setTextDoneVisibility calls in this
        // instance do not launch the tip again. The stored false covers later instances.
        mTextTipCount = false;
        showPopupGuide(true);
        SharedPreferences.Editor editor = getContext().getSharedPreferences(
                "pref_popup_guide",
                Context.MODE_PRIVATE).edit();
        editor.putBoolean(PREF_KEY_TEXT_TIP, false);
        editor.apply();
    }

    /**
     * Register a callback that moves the editor when the keyboard height changes.
     */
    private void registerKeyboardHeightListener() {
        // Runs on every global layout pass while text-entry mode is open, so the editor follows
        // the keyboard as it opens, closes or changes height.
        mGlobalLayoutListener = () -> {
            // Estimate keyboard height from the visible display frame
            final Rect rect = new Rect();
            getWindowVisibleDisplayFrame(rect);
            final int screenHeight = getRootView().getHeight();

            // The keyboard height is taken as the root height minus the visible frame height. For
            // example, a root of 2400 with a frame from 0 to 1500 gives 900.
            updateBottomMargin(screenHeight - (rect.bottom - rect.top));
        };
        getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
    }

    private void unRegisterKeyboardHeightListener() {
        if (mGlobalLayoutListener != null) {
            getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener);
            mGlobalLayoutListener = null;
        }
    }

    private void updateBottomMargin(int keypadHeight) {
        int actionBarHeight = (int) getResources().getDimension(
                R.dimen.text_editor_bottom_action_bar_height);

        // The layout moves up only when the keyboard is taller than the action bar, the bottom
        // margin and the field put together. The shift then subtracts only the bar and the field.
        // For example, bar 150, margin 30, field 400 and keyboard 900 give 900 > 580 and a shift
        // of 350. A keyboard of 500 moves the layout back to 0.
        if (keypadHeight > actionBarHeight + getResources().getDimensionPixelSize(
                R.dimen.text_editor_bottom_margin) + mStyleEditText.getHeight()) {
            int bottomMargin = keypadHeight -
                    (int) getResources().getDimension(R.dimen.text_editor_bottom_action_bar_height)
                    - mStyleEditText.getHeight();
            mTextMainLayout.animate().translationY(-bottomMargin).setDuration(150)
                    .setInterpolator(new SineIn90()).start();
        } else {
            mTextMainLayout.animate().translationY(0).setDuration(150)
                    .setInterpolator(new SineInOut90()).start();
        }
    }

    /**
     * Spreads the font items across the screen width with equal gaps between them and no gap after
     * the last item.
     */
    private static class EqualSpacingFontItemDecorator extends RecyclerView.ItemDecoration {
        private final int mMargin;
        private final int mItemCount;


        public EqualSpacingFontItemDecorator(int margin, int itemCount) {
            mMargin = margin;
            mItemCount = itemCount;
        }


        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                                   @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            // The base ItemDecoration zeroes all four offsets, so only the right offset is set
            // below.
            super.getItemOffsets(outRect, view, parent, state);
            int rightPadding = mMargin;
            int position = parent.getChildAdapterPosition(view);

            if (mItemCount > 1) {
                int lastItemRightPadding = 0;
                int endMargin = (int) view.getContext().getResources().getDimension(
                        R.dimen.text_color_recycler_view_end_margin);
                int itemWidth =
                        (int) view.getContext().getResources().getDimension(
                                R.dimen.text_editor_font_item_size);
                int screenWidth = Util.getScreenWidthPixels(view.getContext());
                int paddingWidth = endMargin * 2;
                // The gap is the width left after the two end margins and all items, divided among
                // count - 1 gaps. For example, a screen of 1080, end margins of 40, items of 120
                // and a count of 5 give 1080 - 80 - 600 = 400, so each gap is 100.
                int availableWidth = screenWidth - paddingWidth - (itemWidth * mItemCount);
                rightPadding = availableWidth / (mItemCount - 1);
                outRect.right = (position == (mItemCount - 1)) ? lastItemRightPadding :
                        rightPadding;

            } else {
                // With one item, that item is the last and gets no offset.
                outRect.right = (position == (mItemCount - 1)) ? 0 : mMargin;
            }

            // Swap left and right paddings for RTL.
            if (parent.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                int temp = outRect.left;
                outRect.left = outRect.right;
                outRect.right = temp;
            }
        }
    }

}
