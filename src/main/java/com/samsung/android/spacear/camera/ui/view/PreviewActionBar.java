/*
 * Action bar over the AR camera preview with back, clear, save and start-recording buttons, plus a
 * delete bin (the clear button) and a red circle that react while an object is dragged. Button
 * clicks go to a presenter supplied through setPresenter. During a drag, onObjectDrag starts a
 * wiggle of the bin that loops until a call passes endAnimation, while separate animator sets
 * scale the bin and fade and scale the circle. The two area getters report those widgets' bounds
 * in screen coordinates.
 */
package com.samsung.android.spacear.camera.ui.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.samsung.android.spacear.R;
import com.samsung.android.spacear.camera.contract.PreviewActionBarContract;
import com.samsung.android.spacear.camera.util.AnimationUtil;
import com.samsung.android.spacear.common.util.Util;
import com.samsung.android.view.animation.SineInOut60;
import com.samsung.android.view.animation.SineInOut70;

public class PreviewActionBar extends RelativeLayout implements PreviewActionBarContract.View, View.OnClickListener {
    private static final String TAG = PreviewActionBar.class.getSimpleName();

    private ImageButton mBackButton;
    private ImageButton mClearSceneButton;
    private TextView mSaveSceneButton;
    private TextView mStartRecordingButton;
    private ImageView mDeleteAreaCircleView;
    private PreviewActionBarContract.Presenter mPresenter;
    /**
     * True from the first onObjectDrag call until one with endAnimation; read each time a wiggle
     * cycle ends to decide whether to loop again.
     */
    private boolean mDeleteAnimationPlaying;

    /**
     * Looping part of the bin wiggle, built once in initAnimation and restarted from its own end
     * listener.
     */
    AnimatorSet mDeleteButtonAnimation = new AnimatorSet();
    /**
     * Recreated by each playDeleteBinVI call; the previous set is kept only so a new request can
     * be ignored while it runs or forced to its end.
     */
    private AnimatorSet mDeleteBinAnimatorSet;
    private AnimatorSet mDeleteCircleAnimatorSet;

    /**
     * Rotation steps of the clear button: index 0 tilts it in, 1 to 4 form the loop, 5 returns it
     * to rest.
     */
    private ObjectAnimator[] mObjectAnimator = new ObjectAnimator[6];

    public PreviewActionBar(Context context) {
        super(context);
        initView(context);
    }

    public PreviewActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * Enable or disable delete scene button
     *
     * @param enabled enable status of the button
     */
    @Override
    public void enableClearAllButton(boolean enabled) {
        // Half alpha marks the disabled state; setEnabled also stops clicks from reaching onClick.
        mClearSceneButton.setAlpha(enabled ? 1 : 0.5f);
        mClearSceneButton.setEnabled(enabled);
    }

    /**
     * Enable or disable save scene button
     *
     * @param enabled enable status of the button
     */
    @Override
    public void enableSaveSceneButton(boolean enabled) {
        mSaveSceneButton.setAlpha(enabled ? 1 : 0.5f);
        mSaveSceneButton.setEnabled(enabled);
    }

    /**
     * Get the position of the delete circle area
     *
     * @return rectangle with area coordinates
     */
    @Override
    public Rect getObjectDeleteCircleArea() {
        int[] location = new int[2];
        // getLocationOnScreen fills x then y of the top-left corner, so the rectangle is in screen
        // pixels rather than relative to this layout. getWidth and getHeight are layout sizes, so
        // the 1.35 scale applied during a drag does not enlarge it.
        mDeleteAreaCircleView.getLocationOnScreen(location);
        int startX = location[0];
        int startY = location[1];
        int endX = startX + mDeleteAreaCircleView.getWidth();
        int endY = startY + mDeleteAreaCircleView.getHeight();
        Rect rect = new Rect(startX, startY, endX, endY);
        return rect;
    }

    /**
     * Get the position of the delete bin
     *
     * @return rectangle with area coordinates
     */
    @Override
    public Rect getObjectDeleteRect() {
        int[] location = new int[2];
        mClearSceneButton.getLocationOnScreen(location);
        int startX = location[0];
        int startY = location[1];

        int width = mClearSceneButton.getWidth();
        int height = mClearSceneButton.getHeight();

        // Only the right and bottom edges grow, since the start corner is unchanged; with integer
        // math a 100x80 button gives 35x28 extra, a 135x108 rectangle.
        int extraWidth = width * 35 / 100;
        int extraHeight = height * 35 / 100;

        int endX = startX + width + extraWidth;
        int endY = startY + height + extraHeight;

        Rect rect = new Rect(startX, startY, endX, endY);
        return rect;
    }

    /**
     * Hide action bar
     */
    @Override
    public void hideView() {
        // Returns early so the end listener cannot turn a GONE bar into INVISIBLE or replay the
        // fade on a hidden bar.
        if (getVisibility() != VISIBLE) {
            return;
        }
        Animation viewAnimation = AnimationUtil
                .getAlphaOffAnimation(getResources().getInteger(R.integer.animation_duration_scene_exit), new SineInOut60());
        viewAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                // A view Animation only changes drawing, so visibility is set at the end or the
                // bar would reappear and keep receiving touches.
                setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        });
        startAnimation(viewAnimation);
    }

    /**
     * Highlights the delete bin or resets it to its normal size
     *
     * @param doHighlight whether to highlight delete bin or not
     */
    @Override
    public void highlightSceneDeleteBin(boolean doHighlight) {
        if (doHighlight) {
            // Duration 0 makes the scale jump at once. While at 1.2, onObjectDrag will not start
            // the grow animation, which requires a scale of exactly 1.0.
            mClearSceneButton.animate().scaleX(1.2f).scaleY(1.2f).setDuration(0).start();
        } else {
            mClearSceneButton.animate().scaleX(1.0f).scaleY(1.0f).setDuration(0).start();
        }
    }

    @Override
    public void onClick(View v) {
        // setPresenter must have been called before any click; unlisted IDs are ignored.
        switch (v.getId()) {
            case R.id.actionbar_button_clear_scene:
                mPresenter.handleClearSceneClicked();
                break;
            case R.id.actionbar_button_save_scene:
                mPresenter.handleSaveSceneClicked();
                break;
            case R.id.actionbar_button_navigate_up:
                mPresenter.handleNavigationUpClicked();
                break;
            case R.id.actionbar_button_start_recording:
                mPresenter.handleStartRecordingButtonClicked();
                break;
            default:
                break;
        }
    }

    /**
     * Animation for delete bin and circle while an object is dragged
     *
     * @param insideDeleteCircleArea whether the object is inside the delete circle area or not
     * @param insideDeleteArea whether the object is inside the delete area or not
     * @param endAnimation jump running animations to their end and stop the shaking sequence
     */
    @Override
    public void onObjectDrag(boolean insideDeleteCircleArea, boolean insideDeleteArea, boolean endAnimation) {

        // Only the first call of a drag starts the tilt-in step; its end listener chains into the
        // looping wiggle.
        if (!mDeleteAnimationPlaying) {
            mDeleteAnimationPlaying = true;
            mObjectAnimator[0].start();
        }

        if (insideDeleteCircleArea) {
            // Visibility doubles as state: the circle animates in only on the INVISIBLE to VISIBLE
            // change, so repeated calls inside the area do not restart it.
            if (mDeleteAreaCircleView.getVisibility() == View.INVISIBLE) {
                mDeleteAreaCircleView.setVisibility(View.VISIBLE);
                playDragInCircleVI(true, endAnimation);
            }
            // The exact 1.0 check means the bin grows only from rest; a bin mid-animation or at
            // 1.2 from highlightSceneDeleteBin is left as is.
            if (mClearSceneButton.getScaleX() == 1.0F) {
                playDeleteBinVI(true, endAnimation);
            }

        } else {
            if (mDeleteAreaCircleView.getVisibility() == View.VISIBLE) {
                playDragInCircleVI(false, endAnimation);
            }
            // Any scale above 1, from the grow animation or from highlightSceneDeleteBin, is
            // shrunk back to 1.0.
            if (mClearSceneButton.getScaleX() > 1) {
                playDeleteBinVI(false, endAnimation);
            }
        }

        // Cleared after the area checks, so a final call still drives the circle and bin to their
        // end state first.
        if (endAnimation) {
            mDeleteAnimationPlaying = false;
        }
    }

    /**
     * A method to rotate the action bar buttons according to device orientation
     *
     * @param degrees rotation degrees
     */
    @Override
    public void rotateView(float degrees) {
        // No rotation at all when landscape mode is supported; the record button is never rotated
        // here.
        boolean isDisplayWide = Util.isLandscapeModeSupported(getContext());
        if (isDisplayWide) {
            return;
        }
        AnimationUtil.rotationAnimation(mBackButton, degrees);
        AnimationUtil.rotationAnimation(mClearSceneButton, degrees);
        AnimationUtil.rotationAnimation(mSaveSceneButton, degrees);
    }

    @Override
    public void setPresenter(PreviewActionBarContract.Presenter presenter) {
        mPresenter = presenter;
    }

    @Override
    public void setStartRecordingButtonVisibility(boolean visibility) {
        mStartRecordingButton.setVisibility(visibility ? VISIBLE : INVISIBLE);
    }

    /**
     * Show the Recaptureit mode buttons
     */
    @Override
    public void showRecaptureView() {
        // showView makes clear and save visible, so hiding them has to come after it.
        showView();
        mBackButton.setVisibility(VISIBLE);
        mClearSceneButton.setVisibility(INVISIBLE);
        mSaveSceneButton.setVisibility(INVISIBLE);
        mStartRecordingButton.setVisibility(INVISIBLE);
    }

    @Override
    public void showView() {
        setVisibility(View.VISIBLE);
        mClearSceneButton.setVisibility(View.VISIBLE);
        mSaveSceneButton.setVisibility(View.VISIBLE);

        Animation viewAnimation = AnimationUtil
                .getAlphaOnAnimation(getResources().getInteger(R.integer.animation_duration_scene_enter));
        viewAnimation.setInterpolator(new SineInOut60());
        // The fade-in is delayed by the scene exit duration, so it begins only after an exit fade
        // of that length would have finished.
        viewAnimation.setStartOffset(getResources().getInteger(R.integer.animation_duration_scene_exit));
        startAnimation(viewAnimation);
    }

    private void initAnimation() {
        mDeleteAnimationPlaying = false;

        // Tilt in from rest to 20 degrees, played once per drag before the loop.
        mObjectAnimator[0] = ObjectAnimator.ofFloat(mClearSceneButton, View.ROTATION, 0, 20);
        mObjectAnimator[0].setDuration(133);
        mObjectAnimator[0].setInterpolator(new SineInOut60());

        mObjectAnimator[1] = ObjectAnimator.ofFloat(mClearSceneButton, View.ROTATION, 20, -20);
        mObjectAnimator[1].setDuration(400);
        mObjectAnimator[1].setStartDelay(20);
        mObjectAnimator[1].setInterpolator(new SineInOut60());

        mObjectAnimator[2] = ObjectAnimator.ofFloat(mClearSceneButton, View.ROTATION, -20, 20);
        mObjectAnimator[2].setDuration(266);
        mObjectAnimator[2].setStartDelay(40);
        mObjectAnimator[2].setInterpolator(new SineInOut60());

        mObjectAnimator[3] = ObjectAnimator.ofFloat(mClearSceneButton, View.ROTATION, 20, 5);
        mObjectAnimator[3].setDuration(200);
        mObjectAnimator[3].setInterpolator(new SineInOut60());

        mObjectAnimator[4] = ObjectAnimator.ofFloat(mClearSceneButton, View.ROTATION, 5, 20);
        mObjectAnimator[4].setDuration(133);
        mObjectAnimator[4].setStartDelay(20);
        mObjectAnimator[4].setInterpolator(new SineInOut60());

        // Return from 20 degrees to rest, played when the loop stops.
        mObjectAnimator[5] = ObjectAnimator.ofFloat(mClearSceneButton, View.ROTATION, 20, 0);
        mObjectAnimator[5].setDuration(200);
        mObjectAnimator[5].setInterpolator(new SineInOut60());

        AnimatorSet animationLeft = new AnimatorSet();
        animationLeft.playTogether(mObjectAnimator[1], mObjectAnimator[2]);

        AnimatorSet animationRight = new AnimatorSet();
        animationRight.playSequentially(mObjectAnimator[3], mObjectAnimator[4]);

        // Loop order is steps 3, 4, 1, 2: 20 to 5, 5 to 20, 20 to -20, -20 to 20, so each cycle
        // starts and ends at 20 degrees and restarts without a jump.
        mDeleteButtonAnimation.playSequentially(animationRight, mObjectAnimator[1], mObjectAnimator[2]);

        // Starting the loop only after the tilt-in ends guarantees the bin is at 20 degrees when
        // the loop begins.
        mObjectAnimator[0].addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mDeleteButtonAnimation.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        // Keep shaking the delete bin while dragging, otherwise rotate it back to rest
        mDeleteButtonAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The flag is read only when a cycle ends, so a drag that ends mid-cycle still
                // finishes that cycle (about 1.1 s) before the bin rotates back to 0°.
                if (mDeleteAnimationPlaying) {
                    mDeleteButtonAnimation.start();
                } else {
                    mDeleteButtonAnimation.cancel();
                    // Step 5 starts from 20 degrees, matching where each cycle ends.
                    mObjectAnimator[5].start();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

    }

    private void initView(Context context) {
        // Inflates into this layout itself; the views must be found before initAnimation, because
        // the animators target mClearSceneButton.
        View view = inflate(context, R.layout.preview_action_bar_view, this);

        mBackButton = view.findViewById(R.id.actionbar_button_navigate_up);
        mBackButton.semSetHoverPopupType(0);
        // Tooltip text reuses the content description, so both change together.
        mBackButton.setTooltipText(mBackButton.getContentDescription());
        mBackButton.setOnClickListener(this);

        mClearSceneButton = view.findViewById(R.id.actionbar_button_clear_scene);
        mClearSceneButton.semSetHoverPopupType(0);
        mClearSceneButton.setTooltipText(mClearSceneButton.getContentDescription());
        mClearSceneButton.setOnClickListener(this);

        // No click listener: the circle is only a drag target indicator.
        mDeleteAreaCircleView = view.findViewById(R.id.action_bar_delete_area);

        mSaveSceneButton = view.findViewById(R.id.actionbar_button_save_scene);
        mSaveSceneButton.setOnClickListener(this);

        mStartRecordingButton = view.findViewById(R.id.actionbar_button_start_recording);
        mStartRecordingButton.setOnClickListener(this);

        initAnimation();
    }

    /**
     * Start a delete bin scalable animation
     *
     * @param doEnable show or hide the delete bin area
     * @param endAnimation running the animation or jump into end of the animation
     */
    private void playDeleteBinVI(boolean doEnable, boolean endAnimation) {
        // With endAnimation the earlier set jumps to its final values and a new one starts;
        // otherwise a running set makes this call a no-op, so the request is dropped, not queued.
        if (mDeleteBinAnimatorSet != null) {
            Log.d(TAG, "playDeleteBinVI, running: " + mDeleteBinAnimatorSet.isRunning());
            if (endAnimation) {
                mDeleteBinAnimatorSet.end();
            } else {
                if (mDeleteBinAnimatorSet.isRunning()) {
                    return;
                }
            }
        }

        Animator scaleXAnimator;
        Animator scaleYAnimator;
        final float fromScale;
        final float toScale;
        long duration;

        // Growing always starts from 1.0 and takes 417 ms; shrinking starts from the current
        // scale, such as 1.35 or 1.2, and takes 167 ms back to 1.0.
        if (doEnable) {
            fromScale = 1.0F;
            toScale = 1.35F;
            duration = 417;
        } else {
            fromScale = mClearSceneButton.getScaleX();
            toScale = 1.0F;
            duration = 167;
        }

        scaleXAnimator = ObjectAnimator.ofFloat(mClearSceneButton, View.SCALE_X, fromScale, toScale).setDuration(duration);
        scaleXAnimator.setInterpolator(new SineInOut70());

        scaleYAnimator = ObjectAnimator.ofFloat(mClearSceneButton, View.SCALE_Y, fromScale, toScale).setDuration(duration);
        scaleYAnimator.setInterpolator(new SineInOut70());

        mDeleteBinAnimatorSet = new AnimatorSet();
        mDeleteBinAnimatorSet.playTogether(scaleXAnimator, scaleYAnimator);
        mDeleteBinAnimatorSet.start();
    }

    /**
     * Start a delete bin area (red circle) scalable animation
     *
     * @param doEnable show or hide the delete bin area
     * @param endAnimation running the animation or jump into end of the animation
     */
    private void playDragInCircleVI(boolean doEnable, boolean endAnimation) {
        // Same guard as playDeleteBinVI: end the previous set when forced, otherwise ignore the
        // call while it runs.
        if (mDeleteCircleAnimatorSet != null) {
            Log.d(TAG, "playDragInCircleVI, running: " + mDeleteCircleAnimatorSet.isRunning() + " force: " + endAnimation);
            if (endAnimation) {
                mDeleteCircleAnimatorSet.end();
            } else {
                if (mDeleteCircleAnimatorSet.isRunning()) {
                    return;
                }
            }
        }

        final float fromScale, toScale, fromAlpha, toAlpha;
        long duration;

        // Showing fades in from 0 and scales 1.0 to 1.35 over 417 ms; hiding only fades out over
        // 167 ms, leaving the scale at 1.35 until the next show resets it.
        if (doEnable) {
            fromAlpha = 0.0F;
            toAlpha = 1.0F;
            duration = 417;
            fromScale = 1.0F;
            toScale = 1.35F;
        } else {
            fromAlpha = 1.0F;
            toAlpha = 0.0F;
            duration = 167;
            fromScale = 1.35F;
            toScale = 1.0F;
        }

        mDeleteCircleAnimatorSet = new AnimatorSet();

        Animator alphaAnimator = ObjectAnimator.ofFloat(mDeleteAreaCircleView, View.ALPHA, fromAlpha, toAlpha)
                .setDuration(duration);
        alphaAnimator.setInterpolator(new SineInOut60());

        if (doEnable) {
            Animator scaleXAnimator = ObjectAnimator.ofFloat(mDeleteAreaCircleView, View.SCALE_X, fromScale, toScale)
                    .setDuration(duration);
            scaleXAnimator.setInterpolator(new SineInOut70());

            Animator scaleYAnimator = ObjectAnimator.ofFloat(mDeleteAreaCircleView, View.SCALE_Y, fromScale, toScale)
                    .setDuration(duration);
            scaleYAnimator.setInterpolator(new SineInOut70());

            mDeleteCircleAnimatorSet.playTogether(alphaAnimator, scaleXAnimator, scaleYAnimator);
        } else {
            mDeleteCircleAnimatorSet.playTogether(alphaAnimator);
        }

        // end() also fires onAnimationEnd, so a forced hide still makes the circle INVISIBLE,
        // which onObjectDrag needs in order to show it again.
        mDeleteCircleAnimatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) { }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!doEnable) {
                    mDeleteAreaCircleView.setVisibility(INVISIBLE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) { }

            @Override
            public void onAnimationRepeat(Animator animation) { }
        });

        mDeleteCircleAnimatorSet.start();
    }
}
