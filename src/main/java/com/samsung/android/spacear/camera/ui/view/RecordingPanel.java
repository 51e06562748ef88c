/*
 * Provides the record control bar: start, pause/resume, stop and edit buttons plus a blinking dot
 * and a timer text. Button clicks go out to the presenter, with a haptic pulse for start and stop,
 * and the presenter pushes state back through updateRecordingLayout, updateRecordingTime and the
 * dot methods. Starting and stopping are animated by two AnimatedVectorDrawables whose start and
 * end callbacks swap which buttons are visible, while the side icons fade and scale in or out.
 * mIsBlinkAnimationStarted links the first time update to the dot blink, and mTimeFormat is the
 * text the timer resets to on stop or cancel.
 */
package com.samsung.android.spacear.camera.ui.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Animatable2;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.samsung.android.spacear.R;
import com.samsung.android.spacear.camera.contract.RecordingPanelContract;
import com.samsung.android.spacear.camera.util.AnimationUtil;
import com.samsung.android.spacear.camera.util.HapticUtil;
import com.samsung.android.spacear.common.util.Util;
import com.samsung.android.view.animation.SineInOut70;

public class RecordingPanel extends ConstraintLayout implements RecordingPanelContract.View {

    private static final String TAG = RecordingPanel.class.getSimpleName();

    private static final String DEFAULT_TIME_FORMAT = "00:00:00";

    private Context mContext;

    private RecordingPanelContract.Presenter mPresenter;

    private ImageButton mStartButton;
    private ImageButton mPauseResumeButton;
    private ImageButton mStopButton;
    private ImageButton mEditButton;

    private ImageView mPauseResumeIcon;
    private ImageView mStopIcon;
    private ImageView mStartAnimationView;
    private ImageView mStopAnimationView;
    /**
     * Taken from the animation views in initView; their callbacks, not the commands themselves,
     * finish the button swaps.
     */
    private AnimatedVectorDrawable mStartAnimationDrawable;
    private AnimatedVectorDrawable mStopAnimationDrawable;

    private ImageView mDotView;
    private TextView mTimeView;
    private Animation mBlinkAnimation;
    /**
     * Written into the timer on STOP or CANCEL; starts as 00:00:00 and can be replaced through
     * setRecordingTimeFormat.
     */
    private String mTimeFormat = DEFAULT_TIME_FORMAT;

    /**
     * Set by startDotBlinkAnimation and cleared by stopDotBlinkAnimation; updateRecordingTime
     * checks it so the blink starts only on the first update after a stop.
     */
    private boolean mIsBlinkAnimationStarted = false;

    public RecordingPanel(@NonNull Context context) {
        super(context);
        initView(context);
    }

    public RecordingPanel(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    @Override
    public void hideView() {
        setVisibility(INVISIBLE);
        // Also halts any running stop animation so it does not keep playing on a hidden panel.
        mStopAnimationDrawable.stop();
    }

    @Override
    public void rotateView(float degree) {
        // When landscape is supported nothing rotates; otherwise only the two side icons turn,
        // leaving the buttons as laid out.
        if (Util.isLandscapeModeSupported(getContext())) {
            return;
        }

        AnimationUtil.rotationAnimation(mPauseResumeIcon, degree);
        AnimationUtil.rotationAnimation(mStopIcon, degree);
    }

    @Override
    public void setDotIcon() {
        mDotView.setImageResource(R.drawable.ic_record_rec);
    }

    @Override
    public void setPauseIcon() {
        mDotView.setImageResource(R.drawable.ic_record_pause);
    }

    @Override
    public void setPresenter(RecordingPanelContract.Presenter presenter) {
        mPresenter = presenter;
    }

    @Override
    public void setRecordingTimeFormat(String startTimeFormat) {
        // Affects only the text shown after a later STOP or CANCEL; the current timer text is not
        // changed.
        mTimeFormat = startTimeFormat;
    }

    @Override
    public void showView() {
        this.setVisibility(VISIBLE);
        mEditButton.setVisibility(VISIBLE);
    }

    @Override
    public void startDotBlinkAnimation() {
        // The flag is set here so updateRecordingTime does not restart the blink on every call.
        mIsBlinkAnimationStarted = true;
        mDotView.startAnimation(mBlinkAnimation);
    }

    @Override
    public void stopDotBlinkAnimation() {
        mIsBlinkAnimationStarted = false;
        mDotView.clearAnimation();
    }

    @Override
    public void updateRecordingLayout(RecordingPanelContract.RecordingCommand recordingCommand) {
        Log.d(TAG, "updateRecordingLayout : cmd=" + recordingCommand.toString());
        switch (recordingCommand) {
            case START:
                // The edit button hides at once; the start button is hidden by the start
                // drawable's onAnimationStart, and pause/resume and stop appear at its end.
                mEditButton.setVisibility(INVISIBLE);
                mStartAnimationView.setVisibility(VISIBLE);
                mStartAnimationDrawable.start();
                mDotView.setVisibility(VISIBLE);
                mTimeView.setVisibility(VISIBLE);
                break;
            // CANCEL falls through to STOP: both play the stop drawable, reset the timer to
            // mTimeFormat, stop the blink and restore the record dot image before hiding dot and
            // time, so the next START begins from a fresh state.
            case CANCEL:
            case STOP:
                mStopAnimationView.setVisibility(VISIBLE);
                mStopAnimationDrawable.start();

                mTimeView.setText(mTimeFormat);
                stopDotBlinkAnimation();
                setDotIcon();
                mDotView.setVisibility(INVISIBLE);
                mTimeView.setVisibility(INVISIBLE);
                break;
            case RESUME:
                // RESUME and PAUSE only swap the pause/resume icon image; the dot image is changed
                // separately through setDotIcon and setPauseIcon.
                setRecordingPausing(false);
                break;
            case PAUSE:
                setRecordingPausing(true);
                break;
        }
    }

    @Override
    public void updateRecordingTime(String time) {
        // The first update after START or STOP begins the blink; later updates only set the text.
        if (!mIsBlinkAnimationStarted) {
            startDotBlinkAnimation();
        }
        mTimeView.setText(time);
    }

    private void handleRecordingStart() {
        // Haptic feedback on the pressed button comes before the presenter call.
        HapticUtil.performHaptic(mContext, mStartButton, 38);
        mPresenter.startRecording();
    }

    private void handleRecordingStop() {
        HapticUtil.performHaptic(mContext, mStopButton, 38);
        mPresenter.stopRecording();
    }

    private void initView(Context context) {
        mContext = context;
        // Inflated with this view as root, so every findViewById below searches the panel's own
        // children.
        View contentView = inflate(context, R.layout.recording_panel_layout, this);

        mDotView = contentView.findViewById(R.id.imageview_recording_indicator_dot);
        mTimeView = contentView.findViewById(R.id.textview_recording_indicator_time);
        mBlinkAnimation = AnimationUtils.loadAnimation(context,
                R.anim.blink_recording_time_indicator_dot);

        mStartButton = contentView.findViewById(R.id.button_recording_start);
        mPauseResumeButton = contentView.findViewById(R.id.button_recording_pause_resume);
        mPauseResumeIcon = contentView.findViewById(R.id.button_recording_pause_resume_icon);
        mStopButton = contentView.findViewById(R.id.button_recording_stop);
        mStopIcon = contentView.findViewById(R.id.button_recording_stop_icon);
        mEditButton = contentView.findViewById(R.id.button_recording_edit);

        mStartButton.setOnClickListener(button -> handleRecordingStart());

        mPauseResumeButton.setOnClickListener(button -> {
            mPresenter.pauseResumeRecording();
        });

        mStopButton.setOnClickListener(button -> handleRecordingStop());

        mEditButton.setOnClickListener(button -> {
            mPresenter.handleEditButtonClicked();
        });

        mStartAnimationView = contentView.findViewById(R.id.recording_start_animation_view);
        mStopAnimationView = contentView.findViewById(R.id.recording_stop_animation_view);

        // The cast needs the start and stop animation views to hold an AnimatedVectorDrawable in
        // the layout; any other drawable throws ClassCastException here.
        mStartAnimationDrawable = (AnimatedVectorDrawable) mStartAnimationView.getDrawable();
        mStartAnimationDrawable.registerAnimationCallback(new Animatable2.AnimationCallback() {
            @Override
            public void onAnimationEnd(Drawable drawable) {
                Log.d(TAG, "mStartAnimationDrawable onAnimationEnd");
                mStartAnimationView.setVisibility(INVISIBLE);
                mPauseResumeButton.setVisibility(VISIBLE);
                mStopButton.setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationStart(Drawable drawable) {
                Log.d(TAG, "mStartAnimationDrawable onAnimationStart");
                // The start button hides as soon as the start animation begins so it cannot be
                // tapped twice.
                mStartButton.setVisibility(INVISIBLE);
                startSideImageShowAnimation(mPauseResumeIcon);
                // Alpha is set to 0 after the delayed fade-in is started, so each icon stays
                // hidden during the start delay instead of showing at its earlier alpha.
                mPauseResumeIcon.setAlpha(0.0f);
                mPauseResumeIcon.setVisibility(VISIBLE);
                startSideImageShowAnimation(mStopIcon);
                mStopIcon.setAlpha(0.0f);
                mStopIcon.setVisibility(VISIBLE);
            }
        });

        mStopAnimationDrawable = (AnimatedVectorDrawable) mStopAnimationView.getDrawable();

        mStopAnimationDrawable.registerAnimationCallback(new Animatable2.AnimationCallback() {
            @Override
            public void onAnimationEnd(Drawable drawable) {
                Log.d(TAG, "mStopAnimationDrawable onAnimationEnd");
                mStopAnimationView.setVisibility(INVISIBLE);
                mPauseResumeIcon.setVisibility(INVISIBLE);
                // The pause/resume icon goes back to the pause image, so a later START begins from
                // the non-paused look before the start button returns.
                setRecordingPausing(false);
                mStopIcon.setVisibility(INVISIBLE);
                mStartButton.setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationStart(Drawable drawable) {
                Log.d(TAG, "mStopAnimationDrawable onAnimationStart");
                // Buttons are hidden at once so they take no taps during the stop animation, while
                // the icons stay visible to play their fade and shrink.
                mPauseResumeButton.setVisibility(INVISIBLE);
                mStopButton.setVisibility(INVISIBLE);
                startSideImageHideAnimation(mPauseResumeIcon);
                mPauseResumeIcon.setVisibility(VISIBLE);
                startSideImageHideAnimation(mStopIcon);
                mStopIcon.setVisibility(VISIBLE);
            }
        });
    }

    private void setRecordingPausing(boolean isPause) {
        // Paused shows the record image, offering resume; otherwise the pause image is shown.
        mPauseResumeIcon.setBackgroundResource(isPause ?
                R.drawable.ic_camera_main_btn_ic_record :
                R.drawable.ic_camera_main_btn_ic_pause);
    }

    /**
     * Fades the view from alpha 1 to 0 while shrinking it from scale 1 to 0.6, both over the same
     * resource duration and easing; the view stays at 0.6 afterwards until the show animation
     * brings it back to 1.
     */
    private void startSideImageHideAnimation(View focusedView) {
        int duration = getResources().getInteger(R.integer.animation_duration_recording_button_side_image_hide);
        AnimatorSet hideAnimatorSet = new AnimatorSet();
        Animator fadeOut = ObjectAnimator.ofFloat(focusedView, "alpha", 1f, 0f).setDuration(duration);
        fadeOut.setInterpolator(new SineInOut70());
        ValueAnimator scaleAnim1 = ValueAnimator.ofFloat(1f, 0.6f).setDuration(duration);
        scaleAnim1.setInterpolator(new SineInOut70());
        scaleAnim1.addUpdateListener(animation -> {
            float scale = (float) animation.getAnimatedValue();
            focusedView.setScaleX(scale);
            focusedView.setScaleY(scale);
        });
        hideAnimatorSet.playTogether(fadeOut, scaleAnim1);
        hideAnimatorSet.start();
    }

    /**
     * Mirror of the hide animation: alpha 0 to 1 and scale 0.6 to 1, both delayed by the same
     * offset resource.
     */
    private void startSideImageShowAnimation(View focusedView) {
        int duration = getResources().getInteger(R.integer.animation_duration_recording_button_side_image_show);
        int startDelay = getResources().getInteger(
                R.integer.animation_duration_recording_button_side_image_show_offset);
        AnimatorSet showAnimation = new AnimatorSet();
        Animator fadeIn = ObjectAnimator.ofFloat(focusedView, "alpha", 0f, 1f).setDuration(duration);
        fadeIn.setInterpolator(new SineInOut70());
        fadeIn.setStartDelay(startDelay);

        ValueAnimator scaleAnim2 = ValueAnimator.ofFloat(0.6f, 1f).setDuration(duration);
        scaleAnim2.setInterpolator(new SineInOut70());
        scaleAnim2.addUpdateListener(animation -> {
            float scale = (float) animation.getAnimatedValue();
            focusedView.setScaleX(scale);
            focusedView.setScaleY(scale);
        });
        // Same delay as the fade, so scaling and fading begin together rather than the icon
        // growing while still transparent.
        scaleAnim2.setStartDelay(startDelay);

        showAnimation.playTogether(fadeIn, scaleAnim2);
        showAnimation.start();
    }
}
