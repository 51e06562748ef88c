/*
 * A compound view wrapping an EditText for renaming a scene. When the keyboard's Done action
 * fires, the trimmed text is passed to the registered UpdateSceneNameListener; empty text shows a
 * toast instead. Enter, search and D-pad centre keys clear focus, hide the widget, empty the text
 * and close the keyboard. focusEditTextWidget(true) focuses the field and opens the keyboard, and
 * false reverses this. A listener must be set with setSearchWidgetEventLister before Done delivers
 * anything.
 */
package com.samsung.android.spacear.scene.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.samsung.android.spacear.R;

public class EditNameWidget extends ConstraintLayout implements View.OnClickListener {
    /**
     * Receives names from the Done action; while null, Done is not handled here and the handler
     * returns false.
     */
    private UpdateSceneNameListener mSearchWidgetEventListener;
    private EditText mEditText;

    public EditNameWidget(Context context) {
        super(context);
        init();
    }

    public EditNameWidget(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EditNameWidget(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public EditNameWidget(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr); // ConstraintLayout 1.1 has no defStyleRes form
        init();
    }

    /**
     * Every constructor calls this, and mEditText is assigned only here, so the other methods
     * depend on it having run; the layout is inflated with this view as its parent.
     */
    public void init() {
        View view = View.inflate(getContext(), R.layout.edit_name_widget, this);
        mEditText = view.findViewById(R.id.edit_name_widget_edit_text);
        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Both conditions are needed; any other action id, or no listener, skips to the
                // final return false.
                if (mSearchWidgetEventListener != null && actionId == EditorInfo.IME_ACTION_DONE) {
                    String updatedSceneName = mEditText.getText().toString().trim();
                    // Trimming makes whitespace-only input count as empty; returning true reports
                    // the action as handled, so no name is delivered.
                    if (updatedSceneName.length() == 0) {
                        Toast.makeText(getContext(), getResources().getString(R.string.enter_scene_title), Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    mSearchWidgetEventListener.onNameEnter(updatedSceneName);
                }
                // Also reached after a valid name was delivered, so the editor's default Done
                // handling still runs.
                return false;
            }
        });

        // The three keys are consumed on both key down and key up, so the EditText never receives
        // them; the focus, hide and keyboard work happens only on ACTION_UP, once per press.
        mEditText.setOnKeyListener((v, keyCode, event) -> {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_SEARCH:
                case KeyEvent.KEYCODE_ENTER:
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        mEditText.clearFocus();
                        // Besides clearing focus, this makes the widget INVISIBLE and empties the
                        // text.
                        focusEditTextWidget(false);
                        hideKeyboard();
                    }
                    return true;
            }
            return false;
        });

        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) { }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.edit_name_widget_edit_text:
                break;
        }
    }

    /**
     * Does nothing unless the input method reports itself shown; then it toggles soft input when
     * isMobileKeyboardAvailable is true, and otherwise hides it using this view's window token.
     */
    public void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        boolean isMobileKeyboardAvailable = isMobileKeyboardAvailable(getContext());
        if (isKeyboardOpened(getContext())) {
            if (isMobileKeyboardAvailable) {
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            } else {
                inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
            }
        }
    }

    public static boolean isMobileKeyboardAvailable(Context mContext) {
        // True only when the configuration field semMobileKeyboardCovered is exactly 1.
        return mContext.getResources().getConfiguration().semMobileKeyboardCovered == 1;
    }

    public static boolean isKeyboardOpened(Context context) {
        @SuppressLint("WrongConstant") InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // A null InputMethodManager is treated as keyboard not shown.
        return inputMethodManager != null ? inputMethodManager.semIsInputMethodShown() : false;
    }

    public String getEnteredText() {
        // Uses the same trimming as the Done handler, so callers see the same form that
        // onNameEnter receives.
        return mEditText.getText().toString().trim();
    }

    public void setSearchWidgetEventLister(UpdateSceneNameListener searchWidgetEventListener) {
        // Replaces any earlier listener; passing null stops names from being delivered on Done.
        mSearchWidgetEventListener = searchWidgetEventListener;
    }

    public void setText(String text) {
        mEditText.setText(text);
    }
    public void showKeyboard() {
        if (mEditText != null) {
            // open soft input box
            InputMethodManager input = (InputMethodManager) getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // Asks for the keyboard only when it is not already shown, so repeated calls do not
            // send repeated requests.
            if (!isKeyboardOpened(getContext())) {
                input.showSoftInput(mEditText, 0);
            }

        }
    }

    /**
     * To focus the edit text widget
     *
     * @param isRequestFocus To set focus request
     */
    public void focusEditTextWidget(boolean isRequestFocus) {

        if (isRequestFocus) {
            // If request focus set true, then focus on edit text
            mEditText.requestFocus();
            showKeyboard();
        } else {
            // if request focus set false, then clear focus, hide edit text widget and clear search string
            mEditText.clearFocus();
            // INVISIBLE keeps the widget's space in the layout, unlike GONE.
            setVisibility(INVISIBLE);
            clearSearch();
            hideKeyboard();
        }
    }

    private void clearSearch() {
        mEditText.setText("");
    }

    public interface UpdateSceneNameListener {
        void onNameEnter(String newName);
    }

}
