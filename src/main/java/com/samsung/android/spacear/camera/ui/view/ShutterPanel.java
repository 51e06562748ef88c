/*
 * Drives the capture bar, whose quick view, shutter, scene list, pause/resume and
 * recording-snapshot buttons forward clicks to the presenter, as do a shutter long click and the
 * hardware Enter and D-pad centre keys. setPresenter must come before any input, because every
 * handler calls the presenter directly. updateRecordingLayout maps each recording event to icon
 * and visibility changes, haptics, and shutter scale animations built from a press and a release
 * animator. Key-down and key-up share mShutterKeyLongPressed, and playImageCaptureVI keeps its
 * last animator set so that the next capture can stop it. Showing and hiding the panel use fades
 * timed by the scene enter and exit durations.
 */
package com.samsung.android.spacear.camera.ui.view;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.PathInterpolator;
import android.widget.ImageButton;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.samsung.android.spacear.R;
import com.samsung.android.spacear.camera.contract.ShutterPanelContract;
import com.samsung.android.spacear.camera.interfaces.RecordingManager;
import com.samsung.android.spacear.camera.util.AnimationUtil;
import com.samsung.android.spacear.camera.util.HapticUtil;
import com.samsung.android.spacear.common.util.Util;
import com.samsung.android.view.animation.SineInOut60;

public class ShutterPanel extends ConstraintLayout implements ShutterPanelContract.View,
        View.OnClickListener, View.OnLongClickListener {

    private static final String TAG = ShutterPanel.class.getName();

    private ShutterPanelContract.Presenter mPresenter;
    /**
     * Holds the last capture animation so that the next playImageCaptureVI can stop it before
     * starting a fresh one.
     */
    private AnimatorSet mShutterButtonAnimatorSet;

    private ImageButton mQuickViewButton;
    private ImageButton mShutterButton;
    private ImageButton mSceneListButton;
    private ImageButton mPauseResumeButton;
    private ImageButton mRecordingSnapButton;
    /**
     * Set when a held Enter or D-pad centre key starts recording, so that the matching key-up does
     * not also send a shutter click; cleared on every key-up.
     */
    private boolean mShutterKeyLongPressed;

    public ShutterPanel(Context context) {
        super(context);
        initView(context);
    }

    public ShutterPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ShutterPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    @Override
    public void hideView() {
        // Skips the fade when the panel is not visible. INVISIBLE is applied only when the fade
        // ends, so the panel stays drawn while it fades out.
        if (getVisibility() == View.VISIBLE) {
            Animation fadeOut = AnimationUtil.getAlphaOffAnimation(getResources().getInteger(R
                    .integer
                    .animation_duration_scene_exit), new SineInOut60());
            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            this.startAnimation(fadeOut);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.shutter_panel_quick_view_button:
                mPresenter.handleQuickViewButtonClicked();
                break;
            case R.id.shutter_panel_shutter_button:
                mPresenter.handleShutterButtonClicked();
                break;
            case R.id.shutter_panel_scene_list_button:
                mPresenter.handleSceneListButtonClicked();
                break;
            case R.id.shutter_panel_pause_resume_button:
                mPresenter.handlePauseResumeButtonClicked();
                break;
            case R.id.shutter_panel_recording_snap_button:
                mPresenter.handleRecordingSnapButtonClicked();
                break;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Only the shutter registers this listener. Returning true consumes the long click, so the
        // framework does not also deliver a click on release.
        if (v.getId() == R.id.shutter_panel_shutter_button) {
            mPresenter.handleRecordingButtonClicked();
            return true;
        }
        return false;
    }

    @Override
    public void playImageCaptureVI() {
        // Stops a still-running earlier capture animation first. Listeners are removed before
        // end() so its end callbacks do not fire, then it is ended and cancelled, leaving the
        // button at its final values before the new set starts.
        if (mShutterButtonAnimatorSet != null && mShutterButtonAnimatorSet.isRunning()) {
            mShutterButtonAnimatorSet.removeAllListeners();
            mShutterButtonAnimatorSet.end();
            mShutterButtonAnimatorSet.cancel();
        }
        HapticUtil.performHaptic(getContext(), mShutterButton, 37);
        mShutterButtonAnimatorSet = AnimationUtil.startShutterButtonCaptureAnimation(getContext(),
                mShutterButton,
                1.0f);
    }

    @Override
    public void rotateView(float orientationDegree) {
        // Returns early when landscape is supported; otherwise the four side buttons rotate and
        // the shutter is left as it is.
        if (Util.isLandscapeModeSupported(getContext())) {
            return;
        }
        AnimationUtil.rotationAnimation(mQuickViewButton, orientationDegree);
        AnimationUtil.rotationAnimation(mSceneListButton, orientationDegree);
        AnimationUtil.rotationAnimation(mPauseResumeButton, orientationDegree);
        AnimationUtil.rotationAnimation(mRecordingSnapButton, orientationDegree);
    }

    @Override
    public void setPresenter(ShutterPanelContract.Presenter mPresenter) {
        this.mPresenter = mPresenter;
    }

    @Override
    public void setThumbnailDrawable(Drawable drawable) {
        // Alpha is reset to fully opaque whenever a thumbnail or the empty-gallery image is shown.
        mQuickViewButton.setAlpha(1f);
        mQuickViewButton.setImageDrawable(drawable);
    }

    @Override
    public void showEmptyGalleryImage() {
        Log.d(TAG, "showEmptyGalleryImage");
        mQuickViewButton.setAlpha(1f);
        mQuickViewButton.setImageResource(R.drawable.gallery);
    }

    @Override
    public void showRecaptureView() {
        // Appears at once without the fade that showView plays, with quick view and scene list
        // hidden.
        setVisibility(View.VISIBLE);
        mQuickViewButton.setVisibility(View.INVISIBLE);
        mSceneListButton.setVisibility(View.INVISIBLE);
    }

    @Override
    public void showView() {
        setVisibility(View.VISIBLE);
        mQuickViewButton.setVisibility(View.VISIBLE);
        mSceneListButton.setVisibility(View.VISIBLE);
        Animation fadeIn = AnimationUtil.getAlphaOnAnimation(getResources().getInteger(R.integer
                .animation_duration_scene_enter));
        fadeIn.setInterpolator(new SineInOut60());
        // The fade-in waits for the scene-exit duration before starting, so it follows an exit
        // fade of that length; the panel is already VISIBLE during the wait.
        fadeIn.setStartOffset(getResources().getInteger(R.integer.animation_duration_scene_exit));
        this.startAnimation(fadeIn);
    }

    @Override
    public void updateRecordingLayout(RecordingManager.RecordingEvent event) {
        Log.d(TAG, "updateRecordingLayout, event: " + event.name());
        switch (event) {
            case START_RECORDING:
                // In recapture mode, quick view and scene list are left unchanged and the snap
                // button is not shown. The shutter icon, the pause button, the haptic and the
                // press scale-up apply in both modes.
                if (!mPresenter.isRecaptureMode()) {
                    mSceneListButton.setVisibility(View.INVISIBLE);
                    mQuickViewButton.setVisibility(View.INVISIBLE);
                    mRecordingSnapButton.setVisibility(View.VISIBLE);
                }
                mShutterButton.setImageResource(R.drawable.ic_main_shutter_rec);
                mPauseResumeButton.setImageResource(R.drawable.btn_recording_pause);
                mPauseResumeButton.setVisibility(View.VISIBLE);
                HapticUtil.performHaptic(getContext(), mShutterButton, 38);
                startRecordingPressAnimation(mShutterButton);
                break;
            case RECORD_STARTED:
                // Plays the release bounce at once: from 1.1 down to 0.95, then back to 1.
                startRecordingReleaseAnimation(mShutterButton, 0);
                break;
            case RECORD_PAUSED:
                mPauseResumeButton.setImageResource(R.drawable.ic_camera_main_btn_01_rec);
                break;
            case RECORD_RESUMED:
                mPauseResumeButton.setImageResource(R.drawable.btn_recording_pause);
                break;
            case RECORD_CANCELLED:
                // A cancelled recording sets the shutter straight back to full scale, with no
                // animation.
                mShutterButton.setScaleX(1);
                mShutterButton.setScaleY(1);
                mPauseResumeButton.setScaleX(1);
                break;
            case STOP_RECORDING:
                HapticUtil.performHaptic(getContext(), mShutterButton, 38);
                startRecordingPressAnimation(mShutterButton);
                // Press and release run back to back, because the release set is delayed by the
                // press duration. With a 100 ms press, for example, the 1.1 to 0.95 to 1 bounce
                // starts just as the press reaches 1.1.
                startRecordingReleaseAnimation(mShutterButton,
                        getContext().getResources().getInteger(R.integer
                                .animation_duration_shutter_press_scale_up));
                break;
            case RECORD_STOPPED:
                mShutterButton.setImageResource(R.drawable.main_shutter);
                mPauseResumeButton.setVisibility(View.INVISIBLE);
                mRecordingSnapButton.setVisibility(View.INVISIBLE);
                // Recapture mode hands over to the save screen through the presenter; otherwise
                // the quick view and scene list buttons come back.
                if (mPresenter.isRecaptureMode()) {
                    mPresenter.launchSaveScene();
                } else {
                    mQuickViewButton.setVisibility(View.VISIBLE);
                    mSceneListButton.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    private void initView(Context context) {
        View rootView = inflate(context, R.layout.shutter_panel_view, this);
        mQuickViewButton = (ImageButton) rootView.findViewById(R.id.shutter_panel_quick_view_button);
        mQuickViewButton.setOnClickListener(this);
        mShutterButton = (ImageButton) rootView.findViewById(R.id.shutter_panel_shutter_button);
        mShutterButton.setOnClickListener(this);
        mShutterButton.setOnLongClickListener(this);
        mSceneListButton = (ImageButton) rootView.findViewById(R.id.shutter_panel_scene_list_button);
        mSceneListButton.setOnClickListener(this);
        mPauseResumeButton = (ImageButton) rootView.findViewById(R.id.shutter_panel_pause_resume_button);
        mPauseResumeButton.setOnClickListener(this);
        mRecordingSnapButton = (ImageButton) rootView.findViewById(R.id.shutter_panel_recording_snap_button);
        mRecordingSnapButton.setOnClickListener(this);
        // Attached after the shutter button is looked up, since the key listener is set on that
        // button.
        setShutterButtonOnKeyListener();
    }

    private void setShutterButtonOnKeyListener() {
        mShutterButton.setOnKeyListener((v, keyCode, event) -> {
            boolean isKeyConsumed = false;
            final int action = event.getAction();
            // Enter and D-pad centre are always consumed, so the framework's own click and
            // long-click handling never sees them. A repeated key-down that reports a long press
            // starts recording, and key-up sends a shutter click only when no long press occurred.
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    isKeyConsumed = true;
                    if (action == KeyEvent.ACTION_DOWN) {
                        if (event.isLongPress()) {
                            Log.d(TAG, "long pressed key event");
                            mPresenter.handleRecordingButtonClicked();
                            mShutterKeyLongPressed = true;
                        }
                    } else if (action == KeyEvent.ACTION_UP) {
                        if (!mShutterKeyLongPressed) {
                            mPresenter.handleShutterButtonClicked();
                        }
                        mShutterKeyLongPressed = false;
                    }
                    break;
                default:
                    break;
            }
            return isKeyConsumed;
        });
    }

    private void startRecordingPressAnimation(View target) {
        float scaleX = target.getScaleX();
        // Scales from the current value to 10% above it; from 1.0 this reaches 1.1, the value the
        // release animation starts from.
        float toScale = scaleX * 1.1f;
        ValueAnimator pressAnimation = ValueAnimator.ofFloat(scaleX, toScale);
        pressAnimation.setDuration(getContext().getResources().getInteger(R.integer
                .animation_duration_shutter_press_scale_up));
        pressAnimation.setInterpolator(new PathInterpolator(0.4f, 0.6f, 0.74f, 1.0f));
        pressAnimation.addUpdateListener(animation -> {
            target.setScaleX((Float) animation.getAnimatedValue());
            target.setScaleY((Float) animation.getAnimatedValue());
        });
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(pressAnimation);
        animatorSet.start();
    }

    private void startRecordingReleaseAnimation(View target, int startDelay) {
        // Starts at a fixed 1.1 whatever the current scale is, so the button jumps to 1.1 if it
        // was at any other scale.
        ValueAnimator scaleDown = ValueAnimator.ofFloat(1.1f, 0.95f);
        scaleDown.setDuration(getContext().getResources().getInteger(R.integer
                .animation_duration_recording_release_scale_down));
        scaleDown.setInterpolator(new PathInterpolator(0.48f, 0.04f, 0.52f, 0.96f));
        scaleDown.addUpdateListener(animation -> {
            target.setScaleX((Float) animation.getAnimatedValue());
            target.setScaleY((Float) animation.getAnimatedValue());
        });

        ValueAnimator scaleUp = ValueAnimator.ofFloat(0.95f, 1f);
        scaleUp.setDuration(getContext().getResources().getInteger(R.integer
                .animation_duration_recording_release_scale_up));
        scaleUp.setInterpolator(new PathInterpolator(0.48f, 0.04f, 0.52f, 0.96f));
        scaleUp.addUpdateListener(animation -> {
            target.setScaleX((Float) animation.getAnimatedValue());
            target.setScaleY((Float) animation.getAnimatedValue());
        });

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(scaleDown);
        // scaleUp is chained after scaleDown, and setStartDelay delays the whole sequence; both
        // stages use the same curve.
        animatorSet.play(scaleUp).after(scaleDown);
        animatorSet.setStartDelay(startDelay);
        animatorSet.start();
    }
}
