/*
 * Builds view animations for the camera UI. Static factories return either property animators
 * (ObjectAnimator, ValueAnimator) or view Animation objects, each set up with duration,
 * interpolator and offsets. Most come back unstarted; the rotation helpers and the shutter-button
 * capture helper start their animators before returning. The nested SwitchAnimation draws a 3D
 * flip with a Camera: it turns the view about X or Y while pushing it sideways along a
 * rise-and-fall offset curve. getSwitchAnimation sets its size, axis, degrees, depth, offset and
 * direction before it is used, and the class keeps no state between calls.
 */
package com.samsung.android.spacear.camera.util;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

import com.samsung.android.spacear.R;
import com.samsung.android.view.animation.SineInOut33;

/**
 * Utility class for setting up animation effects.
 */
public class AnimationUtil {
    /**
     * Axis selectors for SwitchAnimation; any other value makes applyTransformation apply neither
     * translation nor rotation.
     */
    public static final int ROTATION_AXIS_X = 0;
    public static final int ROTATION_AXIS_Y = 1;
    /**
     * Direction codes for the SwitchAnimation offset: DOWN translates by the negative offset and
     * UP by the positive one. Any other value skips the translation but still rotates.
     */
    public static final int SWITCH_OFFSET_DIRECTION_DOWN = 100;
    public static final int SWITCH_OFFSET_DIRECTION_UP = 101;

    /**
     * Default millisecond durations; getSlideAnimation uses DURATION_NORMAL for its optional
     * fade-in.
     */
    public static final int DURATION_NORMAL = 200;
    public static final int DURATION_ROTATE = 300;

    /**
     * Property names that ObjectAnimator resolves through reflection to View's setAlpha, setScaleX
     * and setScaleY.
     */
    public static final String ALPHA = "alpha";
    public static final String SCALE_X = "scaleX";
    public static final String SCALE_Y = "scaleY";

    /**
     * Private constructor, since the class only holds static factories.
     */
    private AnimationUtil() {
    }

    /**
     * Returns an unstarted animator on the view's alpha property from 'from' to 'to', with delay
     * as the start delay in milliseconds. The caller must start it or add it to an AnimatorSet.
     */
    public static Animator getAlphaAnimation(View target, float from, float to,
                                             Interpolator interpolator, int duration, int delay) {
        Animator animator = ObjectAnimator.ofFloat(target, ALPHA, from, to);
        animator.setDuration(duration);
        animator.setInterpolator(interpolator);
        animator.setStartDelay(delay);
        return animator;
    }

    /**
     * A fade-out view Animation from opaque to transparent with the default interpolator. Unlike
     * the Animator helpers, it changes only how the view is drawn, not its alpha property.
     */
    public static Animation getAlphaOffAnimation(int duration) {
        Animation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setDuration(duration);
        return anim;
    }

    public static Animation getAlphaOffAnimation(int duration, Interpolator interpolator) {
        Animation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setDuration(duration);
        anim.setInterpolator(interpolator);
        return anim;
    }

    /**
     * Fade-in counterpart, from transparent to opaque.
     */
    public static Animation getAlphaOnAnimation(int duration) {
        Animation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(duration);
        return anim;
    }

    /**
     * Wraps a cubic Bezier easing curve that runs from (0,0) to (1,1); the four arguments are its
     * two inner control points.
     */
    public static Interpolator getCustomInterpolator(float firstControlPointX, float firstControlPointY,
                                                     float secondControlPointX, float secondControlPointY) {
        return new PathInterpolator(firstControlPointX, firstControlPointY,
                secondControlPointX, secondControlPointY);
    }

    /**
     * Unstarted float animator on any named property. With one value, the animation runs from the
     * property's current value to that value; with two or more, it runs through them in order.
     */
    public static ObjectAnimator getObjectAnimator(View target, String propertyName,
                                                   long duration, Interpolator interpolator, float... values) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(target, propertyName, values);
        animator.setDuration(duration);
        animator.setInterpolator(interpolator);
        return animator;
    }

    /**
     * Circular reveal centred at (centerX, centerY) in the view's coordinates, with start and end
     * as radii in pixels; an end radius smaller than start hides the view instead.
     */
    public static Animator getRevealAnimation(View target, int centerX, int centerY, int start, int end,
                                              Interpolator interpolator, long duration, int delay) {
        Animator animator = ViewAnimationUtils.createCircularReveal(target, centerX, centerY, start, end);
        animator.setDuration(duration);
        animator.setInterpolator(interpolator);
        animator.setStartDelay(delay);
        return animator;
    }

    // Animation

    public static Animation getRotateAnimation(float start, float rotateDegree, View target, Interpolator interpolator,
                                               long duration, long delay) {
        // RELATIVE_TO_SELF with 0.5 on both axes places the pivot at half the view's width and
        // half its height.
        Animation anim = new RotateAnimation(start, rotateDegree,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // Initialising with the view's current size resolves that relative pivot now; for example,
        // a 100x60 view pivots at (50, 30).
        anim.initialize(target.getWidth(), target.getHeight(), target.getWidth(), target.getHeight());
        // delay becomes the start offset, the time the animation waits after being started.
        anim.setStartOffset(delay);
        anim.setDuration(duration);
        anim.setInterpolator(interpolator);
        return anim;
    }

    /**
     * Scales both axes together from scaleFrom to scaleTo about a pivot given as fractions of the
     * view size, where (0.5, 0.5) is the centre. It can add a fade that shares the same offset and
     * duration.
     */
    public static Animation getScaleAnimation(float scaleFrom, float scaleTo,
                                              float pivotX, float pivotY,
                                              boolean withAlphaAnimation, int startOffset, int durationMillis) {
        // false lets each child keep its own interpolator instead of sharing the set's.
        AnimationSet animationSet = new AnimationSet(false);

        Animation scale = new ScaleAnimation(scaleFrom, scaleTo, scaleFrom, scaleTo,
                Animation.RELATIVE_TO_SELF, pivotX, Animation.RELATIVE_TO_SELF, pivotY);
        scale.setStartOffset(startOffset);
        scale.setDuration(durationMillis);
        animationSet.addAnimation(scale);

        if (withAlphaAnimation) {
            // The fade direction follows the scale direction: 0.8 to 1.0 fades in, 1.0 to 0.8
            // fades out, and equal values also fade out.
            Animation alphaAnimation = scaleFrom < scaleTo ?
                    new AlphaAnimation(0.0f, 1.0f) : new AlphaAnimation(1.0f, 0.0f);
            alphaAnimation.setStartOffset(startOffset);
            alphaAnimation.setDuration(durationMillis);
            animationSet.addAnimation(alphaAnimation);
        }

        return animationSet;
    }

    /**
     * A flash from half opacity to transparent whose length comes from a resource value. fillAfter
     * keeps the transparent last frame after it ends instead of snapping back.
     */
    public static Animation getShutterAnimation(Context context) {
        Animation animation = new AlphaAnimation(0.5f, 0.0f);
        animation.setDuration(context.getResources().getInteger(R.integer.animation_duration_take_picture));
        animation.setInterpolator(new SineInOut33());
        animation.setFillAfter(true);
        return animation;
    }

    /**
     * Slides the view with deceleration. xTo and yTo are passed as TranslateAnimation's starting
     * deltas and x and y as its ending deltas, in pixels.
     */
    public static Animation getSlideAnimation(View target, int xTo, int x, int yTo, int y,
                                              boolean withAlphaAnimation, int durationMillis) {
        AnimationSet animationSet = new AnimationSet(false);

        Animation slide = new TranslateAnimation(xTo, x, yTo, y);
        slide.initialize(target.getWidth(), target.getHeight(), target.getWidth(), target.getHeight());
        slide.setDuration(durationMillis);
        slide.setInterpolator(new DecelerateInterpolator());
        animationSet.addAnimation(slide);

        if (withAlphaAnimation) {
            Animation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
            // The optional fade-in gets its own 200 ms duration and an accelerating curve.
            alphaAnimation.setDuration(DURATION_NORMAL);
            alphaAnimation.setInterpolator(new AccelerateInterpolator());
            animationSet.addAnimation(alphaAnimation);
        }

        // A non-zero durationMillis is pushed to every child by AnimationSet.setDuration, so the
        // fade then lasts as long as the slide. With 0, the set duration is left unset, so the
        // slide has zero length and the fade keeps its 200 ms.
        if (durationMillis != 0) {
            animationSet.setDuration(durationMillis);
        }

        return animationSet;
    }

    /**
     * Creates a SwitchAnimation sized width x height with a fixed 200 ms length. The size sets its
     * pivot to the centre, and the other values drive applyTransformation.
     */
    public static Animation getSwitchAnimation(int width, int height,
                                               int axis, int fromDegrees, int toDegrees,
                                               float depth, float maxOffsetY,
                                               int direction) {
        SwitchAnimation animation = new SwitchAnimation();
        animation.initialize(width, height, width, height);
        animation.setRotationAxis(axis);
        animation.setRotationDegrees(fromDegrees, toDegrees);
        animation.setMaxOffsetY(maxOffsetY);
        animation.setDepth(depth);
        animation.setDirection(direction);
        animation.setDuration(200);
        return animation;
    }

    /**
     * The four values are pixel deltas from the view's laid-out position. Unlike
     * getSlideAnimation, this helper initialises with the parent size and uses the caller's
     * interpolator.
     */
    public static Animation getTranslationAnimation(float fromXValue, float toXValue, float fromYValue, float toYValue, View target,
                                                    int parentWidth, int parentHeight, Interpolator interpolator, int durationMillis) {
        Animation translateAnimation = new TranslateAnimation(fromXValue, toXValue, fromYValue, toYValue);
        translateAnimation.initialize(target.getWidth(), target.getHeight(), parentWidth, parentHeight);
        translateAnimation.setInterpolator(interpolator);
        translateAnimation.setDuration(durationMillis);
        return translateAnimation;
    }

    /**
     * Animation for Switch camera button
     */
    static class SwitchAnimation extends Animation {
        /**
         * Settings written by the setters before the animation starts and read on every frame;
         * initialize fills in the pivot.
         */
        int mRotationAxis;
        int mFromDegrees;
        int mToDegrees;
        float mDepth;
        int mDirection;
        float mPivotX;
        float mPivotY;
        float mMaxOffsetY;

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            // Stores the view's centre as the pivot; for example, 120x80 gives (60, 40).
            mPivotX = width / 2.0f;
            mPivotY = height / 2.0f;
        }

        public void setDepth(float depth) {
            this.mDepth = depth;
        }

        public void setDirection(int direction) {
            this.mDirection = direction;
        }

        public void setMaxOffsetY(float maxOffsetY) {
            this.mMaxOffsetY = maxOffsetY;
        }

        public void setRotationAxis(int axis) {
            this.mRotationAxis = axis;
        }

        public void setRotationDegrees(int from, int to) {
            this.mFromDegrees = from;
            this.mToDegrees = to;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // A new Camera each frame starts untransformed, so rotations and translations from
            // earlier frames never pile up.
            Camera camera = new Camera();
            // Places the virtual camera on the z axis at mDepth, which sets how strong the flip's
            // perspective looks.
            camera.setLocation(0, 0, mDepth);

            // interpolatedTime : 0.0f ~ 1.0f
            // offset = maxOffsetY * interpolatedTime * 2;  (if interpolatedTime <= 0.5f)
            // offset = maxOffsetY * (1.0f - interpolatedTime) * 2;  (if interpolatedTime > 0.5f)
            float offset;
            // The offset follows a triangle curve: it rises from 0 to mMaxOffsetY at half time and
            // falls back to 0. For example, mMaxOffsetY 40 gives 20 at 0.25, 40 at 0.5 and 20 at
            // 0.75.
            if (interpolatedTime <= 0.5f) {
                offset = mMaxOffsetY * (interpolatedTime * 2);
            } else {
                offset = mMaxOffsetY * ((1.0f - interpolatedTime) * 2);
            }

            // An X-axis flip shifts the view vertically and a Y-axis flip shifts it horizontally.
            // The angle is interpolated linearly, so 0 to 180 degrees reaches 90 at half time.
            if (mRotationAxis == ROTATION_AXIS_X) {
                if (mDirection == SWITCH_OFFSET_DIRECTION_DOWN) {
                    camera.translate(0, 0 - offset, 0);
                } else if (mDirection == SWITCH_OFFSET_DIRECTION_UP) {
                    camera.translate(0, offset, 0);
                }
                camera.rotateX(mFromDegrees + ((mToDegrees - mFromDegrees) * interpolatedTime));
            } else if (mRotationAxis == ROTATION_AXIS_Y) {
                if (mDirection == SWITCH_OFFSET_DIRECTION_DOWN) {
                    camera.translate(0 - offset, 0, 0);
                } else if (mDirection == SWITCH_OFFSET_DIRECTION_UP) {
                    camera.translate(offset, 0, 0);
                }
                camera.rotateY(mFromDegrees + ((mToDegrees - mFromDegrees) * interpolatedTime));
            }

            // Writes the camera transform straight into the matrix of this frame's Transformation.
            Matrix matrix = t.getMatrix();
            camera.getMatrix(matrix);

            // preTranslate moves the centre to the origin before the transform, and postTranslate
            // moves it back. This makes the flip turn about (mPivotX, mPivotY) instead of the
            // top-left corner.
            matrix.preTranslate(-mPivotX, -mPivotY);
            matrix.postTranslate(mPivotX, mPivotY);
        }
    }

    /**
     * Starts a 300 ms rotation from the view's current angle, with no listener.
     */
    public static ObjectAnimator rotationAnimation(View target, float rotation) {
        return rotationAnimation(target, rotation, 300, null);
    }

    /**
     * Returns null for a null view. Otherwise it starts from target.getRotation(), so a new call
     * continues from wherever the previous rotation left the view.
     */
    public static ObjectAnimator rotationAnimation(View target, float rotation, int duration,
                                                   Animator.AnimatorListener listener) {
        if (target == null) {
            return null;
        }
        return rotationAnimation(target, target.getRotation(), rotation, duration, listener);
    }

    /**
     * Unlike most factories here, this one starts the animator before returning. The listener is
     * attached first so that it receives the start callback.
     */
    public static ObjectAnimator rotationAnimation(View target, float from, float rotation, int duration,
                                                   Animator.AnimatorListener listener) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(target, "rotation", from, rotation);
        animator.setDuration(duration);
        if (listener != null) {
            animator.addListener(listener);
        }
        animator.start();
        return animator;
    }

    /**
     * Animate the shutter button when capture event occurred.
     *
     * @param context  application context.
     * @param target   shutter button view object.
     * @param initSize initial size of shutter button.
     * @return AnimatorSet
     */
    public static AnimatorSet startShutterButtonCaptureAnimation(
            Context context, final View target, float initSize) {
        // Each stage scales from the scale the button has on entry, defaultSize. For example, 1.0
        // runs to 1.1 on press and then down to 0.95.
        float defaultSize = target.getScaleX();
        float bigDefaultSize = defaultSize * 1.1f;
        // The button jumps to initSize at once, and the press stage then animates from
        // defaultSize.
        target.setScaleX(initSize);
        target.setScaleY(initSize);
        // Stage one, the press, scales both axes up by 10 percent over a resource-defined time.
        ValueAnimator pressAnimator = ValueAnimator.ofFloat(defaultSize, bigDefaultSize);
        pressAnimator.setDuration(context.getResources().getInteger(
                R.integer.animation_duration_shutter_press_scale_up));
        pressAnimator.setInterpolator(new PathInterpolator(0.4f, 0.6f, 0.74f, 1.0f));
        pressAnimator.addUpdateListener(animation -> {
            target.setScaleX((float) animation.getAnimatedValue());
            target.setScaleY((float) animation.getAnimatedValue());
        });

        float smallDefaultSize = defaultSize * 0.95f;
        // Stage two shrinks the button from 110 to 95 percent of defaultSize.
        ValueAnimator releaseAnimatorDown = ValueAnimator.ofFloat(bigDefaultSize, smallDefaultSize);
        releaseAnimatorDown.setDuration(context.getResources().getInteger(
                R.integer.animation_duration_capture_release_scale_down));
        releaseAnimatorDown.setInterpolator(new PathInterpolator(0.4f, 0.8f, 0.74f, 1.0f));
        releaseAnimatorDown.addUpdateListener(animation -> {
            target.setScaleX((float) animation.getAnimatedValue());
            target.setScaleY((float) animation.getAnimatedValue());
        });

        // The end value is read after initSize was applied above, so the last stage returns the
        // button to initSize. For example, entry scale 1.0 with initSize 0.9 runs 1.0, 1.1, 0.95,
        // then 0.9.
        ValueAnimator releaseAnimatorUp = ValueAnimator.ofFloat(smallDefaultSize, target.getScaleX());
        releaseAnimatorUp.setDuration(context.getResources().getInteger(
                R.integer.animation_duration_capture_release_scale_up));
        releaseAnimatorUp.setInterpolator(new PathInterpolator(0.26f, 0.0f, 0.6f, 0.2f));
        releaseAnimatorUp.addUpdateListener(animation -> {
            target.setScaleX((float) animation.getAnimatedValue());
            target.setScaleY((float) animation.getAnimatedValue());
        });

        // play and after chain the three stages so each begins when the previous one ends. The set
        // is started here and returned so that the caller can cancel it or add listeners.
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(pressAnimator);
        animatorSet.play(releaseAnimatorDown).after(pressAnimator);
        animatorSet.play(releaseAnimatorUp).after(releaseAnimatorDown);
        animatorSet.start();

        return animatorSet;
    }
}
