/*
 * Shows a recording status overlay made of a timer text and a dot icon that blinks while recording
 * and turns into a pause icon while paused. A presenter, set through setPresenter, drives it by
 * calling updateRecordingLayout with recording events and updateRecordingTime with time strings.
 * Both child views start invisible and appear only on RECORD_STARTED. RECORD_STOPPED hides the
 * whole overlay and clears the blink flag, so the first time update of the next recording starts
 * the blink again.
 */
package com.samsung.android.spacear.camera.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.samsung.android.spacear.R;
import com.samsung.android.spacear.camera.contract.RecordingIndicatorContract;
import com.samsung.android.spacear.camera.interfaces.RecordingManager;
import com.samsung.android.spacear.camera.util.AnimationUtil;
import com.samsung.android.spacear.common.util.Util;

public class RecordingIndicator extends ConstraintLayout implements RecordingIndicatorContract.View {

    private  static final String TAG = RecordingIndicator.class.getSimpleName();

    private static final String DEFAULT_TIME_FORMAT = "00:00:00";
    /**
     * Shown instead of the zero time when updateTimeDefault is called with isRecapture true.
     */
    private static final String RECAPTURE_TIME_FORMAT = "00:00:20";

    private ConstraintLayout mRecordingIndicatorLayout;

    private RecordingIndicatorContract.Presenter mPresenter;

    private TextView mRecordingTimerTextView;
    private ImageView mRecordingTimerIndicator;

    private Animation mBlinkAnimation;
    /**
     * Set by the first time update and reset only on RECORD_STOPPED, so the blink starts once per
     * recording rather than on every tick.
     */
    private boolean mIsBlinkAnimationStarted = false;

    public RecordingIndicator(@NonNull Context context) {
        super(context);
        initView(context);
    }

    public RecordingIndicator(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    @Override
    public void hideView() {
        setVisibility(INVISIBLE);
    }

    @Override
    public void rotateView(float degree) {
        // When the device supports landscape layout the indicator is left unrotated; otherwise
        // only the inner layout turns, not this container.
        if (Util.isLandscapeModeSupported(getContext())) {
            return;
        }
        AnimationUtil.rotationAnimation(mRecordingIndicatorLayout, degree);
    }

    @Override
    public void setPresenter(RecordingIndicatorContract.Presenter presenter) {
        mPresenter = presenter;
    }

    @Override
    public void showView() {
        setVisibility(VISIBLE);
    }

    @Override
    public void updateRecordingLayout(RecordingManager.RecordingEvent state) {
        Log.d(TAG, "updateRecordingLayout, event : " + state.name());
        switch (state) {
            // Showing the root alone is not enough because initView hid the text and dot;
            // showRecordingPanel reveals them and resets the dot image.
            case RECORD_STARTED:
                showView();
                showRecordingPanel();
                break;
            case RECORD_PAUSED:
                setPauseIcon();
                break;
            case RECORD_RESUMED:
                setDotIcon();
                break;
            case RECORD_STOPPED:
                hideView();
                // Clearing the animation and the flag together lets the next updateRecordingTime
                // call restart the blink for a new recording.
                mRecordingTimerIndicator.clearAnimation();
                mIsBlinkAnimationStarted = false;
                break;
        }
    }

    @Override
    public void updateRecordingTime(String time) {
        mRecordingTimerTextView.setText(time);
        // Calling startAnimation on every update would restart the blink from the beginning each
        // time, so it is started only once.
        if (!mIsBlinkAnimationStarted) {
            mIsBlinkAnimationStarted = true;
            mRecordingTimerIndicator.startAnimation(mBlinkAnimation);
        }
    }

    @Override
    public void updateTimeDefault(boolean isRecapture) {
        if (isRecapture) {
            mRecordingTimerTextView.setText(RECAPTURE_TIME_FORMAT);
        } else {
            mRecordingTimerTextView.setText(DEFAULT_TIME_FORMAT);
        }
    }

    private void initView(Context context) {
        // Inflated with this view as root, so the returned view is this container and the lookups
        // search its own children.
        View contentView = inflate(context, R.layout.camera_recording_indicator, this);
        mRecordingIndicatorLayout = contentView.findViewById(R.id.recording_view_layout);
        mRecordingTimerTextView = contentView.findViewById(R.id.recording_timer_value_tv);
        mRecordingTimerIndicator = contentView.findViewById(R.id.recording_indicator_dot);

        // Text and dot stay hidden until a RECORD_STARTED event reaches showRecordingPanel.
        mRecordingTimerTextView.setVisibility(INVISIBLE);
        mRecordingTimerIndicator.setVisibility(INVISIBLE);

        mBlinkAnimation = AnimationUtils.loadAnimation(context, R.anim.blink_recording_time_indicator_dot);
    }

    /**
     * On resume the record image is restored and the blink restarted directly;
     * mIsBlinkAnimationStarted is left as is.
     */
    private void setDotIcon() {
        mRecordingTimerIndicator.setImageResource(R.drawable.ic_camera_main_btn_ic_record);
        mRecordingTimerIndicator.startAnimation(mBlinkAnimation);
    }

    private void setPauseIcon() {
        // The blink is cleared first so the pause icon stays steady.
        mRecordingTimerIndicator.clearAnimation();
        mRecordingTimerIndicator.setImageResource(R.drawable.ic_record_pause);
    }

    private void showRecordingPanel() {
        mRecordingTimerTextView.setVisibility(VISIBLE);
        mRecordingTimerIndicator.setImageResource(R.drawable.ic_camera_main_btn_ic_record);
        mRecordingTimerIndicator.setVisibility(VISIBLE);
    }
}
