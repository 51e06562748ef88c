/*
 * Builds the scene-save screen from an inflated layout with a thumbnail, a location label, a name
 * field capped at SCENE_NAME_LENGTH characters, and back, save and recapture buttons. The buttons
 * route to a presenter that must be set through setPresenter before any click. Touching the name
 * field focuses it, shows the remaining-character counter and forces the keyboard open; back, Done
 * or hideKeyboard clear the focus and hide the counter again. Saving checks the name, then swaps
 * the save button for a progress bar and blocks text input until showVideoView reverses both.
 * Visibility is read from and written to the inner full-screen layout, not this view itself.
 */
package com.samsung.android.spacear.camera.ui.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.samsung.android.spacear.R;
import com.samsung.android.spacear.camera.contract.SaveSceneContract;
import com.samsung.android.spacear.camera.util.AnimationUtil;
import com.samsung.android.spacear.camera.util.TextEditorUtils;
import com.samsung.android.spacear.common.logging.SamsungAnalyticsLogUtil;
import com.samsung.android.spacear.common.scene.SceneThumbnail;
import com.samsung.android.spacear.common.scene.SceneThumbnailFactory;
import com.samsung.android.spacear.common.util.Util;
import com.sec.android.app.TraceWrapper;

public class SaveScene extends ConstraintLayout implements SaveSceneContract.View, View.OnClickListener {

    private static final String TAG = SaveScene.class.getSimpleName();

    /**
     * Drives the length filter, the error threshold and the remaining-count arithmetic, so
     * changing it moves all three together.
     */
    private static final int SCENE_NAME_LENGTH = 50;
    private SaveSceneContract.Presenter mPresenter;
    private ConstraintLayout mSaveSceneFullView;
    private ImageButton mBackButton;
    private TextInputLayout mEnterSceneName;
    private TextInputEditText mEnterSceneText;
    private TextView mSceneCharCount;
    private TextView mSceneName;
    private Button mSaveScene;
    private Button mRecaptureButton;
    private View thumbnailView;
    private SceneThumbnail sceneThumbnail;
    private ProgressBar mSaveProgress;
    private TextView mAnchorMessage;

    public SaveScene(Context context) {
        super(context);
        initView();
    }

    public SaveScene(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        // Runs before the keyboard sees the key, so a back press drops the focus and hides the
        // counter even when the keyboard would consume the key; returning false lets normal
        // dispatch continue.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            mEnterSceneText.clearFocus();
            mSceneCharCount.setVisibility(View.INVISIBLE);
        }

        return false;
    }

    @Override
    public int getVisibility() {
        // Reports the inner full-screen layout's visibility rather than this view's own, matching
        // showView and hideView, which toggle only that layout.
        return mSaveSceneFullView.getVisibility();
    }

    @Override
    public void hideKeyboard() {
        Log.i(TAG, "hideKeyboard");
        mEnterSceneText.clearFocus();
        mSceneCharCount.setVisibility(View.INVISIBLE);
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        boolean isMobileKeyboardAvailable = TextEditorUtils.isMobileKeyboardAvailable(getContext());
        boolean isKeyboardOpened = TextEditorUtils.isKeyboardOpened(getContext());
        // Does nothing when the helper reports the keyboard closed. When it is open, the keyboard
        // is toggled if the mobile-keyboard helper reports true; otherwise it is hidden through
        // this view's window token.
        if (isKeyboardOpened) {
            if (isMobileKeyboardAvailable) {
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            } else {
                imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
            }
        }
    }

    @Override
    public void hideView() {
        mEnterSceneText.clearFocus();
        mSaveSceneFullView.setVisibility(View.INVISIBLE);
        sceneThumbnail.stopView();
    }

    @Override
    public boolean isVisible() {
        return mSaveSceneFullView.getVisibility() == View.VISIBLE;
    }

    @Override
    public void loadSceneDetails(String thumbnailUrl, String sceneLocation) {
        mSceneName.setText(sceneLocation);
        sceneThumbnail.displayThumbnail(thumbnailUrl);
    }

    @Override
    public void loadSceneDetails(String thumbnailUrl, String sceneLocation, String sceneNameUpdate) {
        mSceneName.setText(sceneLocation);
        sceneThumbnail.displayThumbnail(thumbnailUrl);
        mEnterSceneText.setText(sceneNameUpdate);
        // setText above already fires the text watcher, which writes the same count; for example,
        // a 12-character name shows 38.
        mSceneCharCount.setText(Integer.toString(SCENE_NAME_LENGTH - sceneNameUpdate.length()));
    }

    @Override
    public void onClick(View view) {
        // The name layout also registers this listener, but its id has no case and falls to
        // default; the touch listener drives editing instead.
        switch (view.getId()) {
            case R.id.back_button:
                SamsungAnalyticsLogUtil.sendSALog("0080");
                mPresenter.handleBackButtonPressed();
                break;
            case R.id.saveScene:
                SamsungAnalyticsLogUtil.sendSALog("0081");
                clickSaveScene();
                break;
            case R.id.recapture_button:
                SamsungAnalyticsLogUtil.sendSALog("0083");
                mPresenter.handleRecaptureButton();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.v(TAG, "onKeyUp");
        TraceWrapper.traceBegin("onKeyUp");
        TraceWrapper.traceEnd();
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void rotateView(float rotationDegree) {
        // Returns early when landscape mode is supported; otherwise only the back button is
        // rotated to the given angle.
        if (Util.isLandscapeModeSupported(getContext())) {
            return;
        }
        AnimationUtil.rotationAnimation(mBackButton, rotationDegree);
    }

    @Override
    public void setPresenter(SaveSceneContract.Presenter presenter) {
        mPresenter = presenter;
    }

    @Override
    public void showVideoView() {
        // Undoes the saving state set by clickSaveScene: the progress bar is hidden, the save
        // button and thumbnail container are shown, and text input is re-enabled.
        mSaveProgress.setVisibility(View.INVISIBLE);
        mSaveScene.setVisibility(View.VISIBLE);
        thumbnailView.setVisibility(View.VISIBLE);
        mEnterSceneText.setInputType(InputType.TYPE_CLASS_TEXT);
    }

    @Override
    public void showView() {
        mSaveSceneFullView.setVisibility(View.VISIBLE);
        SamsungAnalyticsLogUtil.setSAScreenId("010");
        mSaveSceneFullView.setElevation(2);
    }

    /**
     * The touch listener calls this with true to log the event, focus the field, show the counter
     * and force the keyboard; false delegates to hideKeyboard.
     */
    private void clickEditText(boolean opened) {
        if (opened) {
            SamsungAnalyticsLogUtil.sendSALog("0082");
            mEnterSceneText.requestFocus();
            mSceneCharCount.setVisibility(View.VISIBLE);
            InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context
                    .INPUT_METHOD_SERVICE);
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                    InputMethodManager.HIDE_IMPLICIT_ONLY);
        } else {
            hideKeyboard();
        }
    }

    private void clickSaveScene() {
        // A whitespace-only name counts as empty: "   " trims to "" and shows the hint toast
        // without contacting the presenter. A non-empty name is passed untrimmed, so "  Lab "
        // reaches the presenter with its spaces.
        if (mEnterSceneText.getText().toString().trim().isEmpty()) {
            mEnterSceneText.clearFocus();
            mSceneCharCount.setVisibility(View.INVISIBLE);
            Toast.makeText(getContext(), getResources().getString(R.string.enter_scene_title), Toast.LENGTH_SHORT)
                    .show();
        } else {
            mSaveProgress.setVisibility(View.VISIBLE);
            mSaveScene.setVisibility(View.INVISIBLE);
            // TYPE_NULL stops keyboard editing while the save is pending; showVideoView restores
            // TYPE_CLASS_TEXT.
            mEnterSceneText.setInputType(InputType.TYPE_NULL);
            mPresenter.handleSaveSceneClicked(mEnterSceneText.getText().toString());
        }
    }

    private void initView() {
        View view = inflate(getContext(), R.layout.save_scene_layout, this);
        mSaveSceneFullView = (ConstraintLayout) view.findViewById(R.id.save_scene_full);
        mBackButton = (ImageButton) view.findViewById(R.id.back_button);
        mEnterSceneName = (TextInputLayout) view.findViewById(R.id.enter_scene_name);
        mEnterSceneText = (TextInputEditText) view.findViewById(R.id.enter_scene_name_text);
        mSceneCharCount = (TextView) view.findViewById(R.id.scene_name_count);
        mSceneName = (TextView) view.findViewById(R.id.scene_address);
        mSaveScene = (Button) view.findViewById(R.id.saveScene);
        thumbnailView = view.findViewById(R.id.save_scene_video);
        mRecaptureButton = (Button) view.findViewById(R.id.recapture_button);
        mSaveProgress = (ProgressBar) view.findViewById(R.id.progress_bar);
        mAnchorMessage = (TextView) view.findViewById(R.id.anchor_msg);
        // The quantity and the format argument are both 30, selecting the plural form for that
        // count and inserting the number into the text.
        mAnchorMessage.setText(getResources().getQuantityString(R.plurals.anchor_save_msg,
                30, 30));
        mSceneCharCount.setText(Integer.toString(SCENE_NAME_LENGTH));
        mSceneCharCount.setVisibility(View.INVISIBLE);
        mEnterSceneText.setInputType(InputType.TYPE_CLASS_TEXT);
        // Filters already set from the layout are kept, and two more are appended after them: a
        // cap at SCENE_NAME_LENGTH and a comma remover.
        InputFilter[] filters = mEnterSceneText.getFilters();
        InputFilter[] newFilters = new InputFilter[filters.length + 2];
        System.arraycopy(filters, 0, newFilters, 0, filters.length);
        newFilters[filters.length] = new InputFilter.LengthFilter(SCENE_NAME_LENGTH);
        // Returning "" drops an insertion contained in the one-character string, so a typed "," is
        // discarded. Null keeps any other insertion unchanged; for example, a pasted "a,b" is not
        // contained in "," and passes through.
        newFilters[filters.length + 1] = (source, start, end, dest, dstart, dend) -> {
            if (source != null && ",".contains("" + source)) {
                return "";
            }
            return null;
        };
        mEnterSceneText.setFilters(newFilters);

        mEnterSceneText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
                String text;
                String hint;
                // The length filter caps input at SCENE_NAME_LENGTH, so this test fires only at
                // exactly 50 characters, showing the field error and a toast with the counter at
                // 0. Below that, the error is cleared and the hint restored; for example, 49
                // characters leave a count of 1.
                if (s.length() >= SCENE_NAME_LENGTH) {
                    text = getContext().getResources().getString(R.string.char_limit_reached);
                    hint = text;
                    mEnterSceneName.setError(text);
                    Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
                } else {
                    text = getContext().getResources().getString(R.string.enter_scene_title);
                    hint = text;
                    mEnterSceneName.setError(null);
                }
                mSceneCharCount.setText(Integer.toString(SCENE_NAME_LENGTH - s.length()));
                mEnterSceneName.setHint(hint);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Created after thumbnailView is looked up, because the factory receives that view;
        // hideView and both loadSceneDetails overloads use this object.
        sceneThumbnail = SceneThumbnailFactory.create(SceneThumbnail.Type.IMAGE, this.thumbnailView, getContext());

        mBackButton.setOnClickListener(this);
        mEnterSceneName.setOnClickListener(this);
        mBackButton.setOnClickListener(this);
        mRecaptureButton.setOnClickListener(this);
        mSaveScene.setOnClickListener(this);

        mEnterSceneText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int inputActionId, KeyEvent event) {
                // Done on the keyboard runs the same validation and save path as the save button;
                // returning false leaves the default editor handling in place.
                if (inputActionId == EditorInfo.IME_ACTION_DONE) {
                    clickSaveScene();
                }
                return false;
            }
        });

        // To open keyboard while touching the text input even though it has focusable = TRUE and requested focus
        mEnterSceneText.setOnTouchListener((view1, motionEvent) -> {
            // Acting only on ACTION_UP gives one keyboard request per tap; returning false still
            // lets the field handle the touch itself.
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                clickEditText(true);
            }
            return false;
        });
    }
}
