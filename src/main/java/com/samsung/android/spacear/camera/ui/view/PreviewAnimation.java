/*
 * Draws the transition effects shown over the camera preview: a flip-and-blur effect when the
 * camera is switched, a blurred snapshot with sliding black bars when the preview's aspect ratio
 * changes, and the shutter effect on a black overlay. The child views come from a layout inflated
 * in initView, and callers drive the class through the contract: a start method, then the matching
 * hide method. startPreviewRatioChangeAnimation records the old preview rect in
 * mPreviousPreviewLayout, and hidePreviewRatioChangeAnimation compares the new rect against it to
 * choose which bars slide away. For a camera switch, the flip image's start callback launches the
 * blur image's animation, so the two run as one effect whose direction follows the last swipe.
 */
package com.samsung.android.spacear.camera.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.samsung.android.spacear.R;
import com.samsung.android.spacear.camera.contract.PreviewAnimationContract;
import com.samsung.android.spacear.camera.provider.CameraGestureManager;
import com.samsung.android.spacear.camera.util.AnimationUtil;
import com.samsung.android.spacear.camera.util.HapticUtil;
import com.samsung.android.spacear.camera.util.ImageUtils;
import com.samsung.android.spacear.camera.util.interpolator.SineEaseOut;
import com.samsung.android.spacear.common.util.Util;
import com.samsung.android.view.animation.SineInOut33;

public class PreviewAnimation extends RelativeLayout implements PreviewAnimationContract.View {
    private static final String TAG = "PreviewAnimation";

    /**
     * Black bar below the preview; it is resized with setSize and slid by the ratio-change
     * animations.
     */
    private View mBlackBottomRect;
    /**
     * Black layer shown behind the switch effect and under the shutter animation; hidden again
     * when those end.
     */
    private RelativeLayout mBlackOverlayLayout;
    /**
     * Black bar above the preview, spanning the preview's width from the screen top down to the
     * preview's top.
     */
    private View mBlackTopRect;
    private Context mContext;
    private PreviewAnimationContract.Presenter mPresenter;
    private RelativeLayout mPreviewChangeAnimationLayout;
    private ImageView mPreviewRatioBlurImage;

    /**
     * Preview rect captured by startPreviewRatioChangeAnimation and read by
     * hidePreviewRatioChangeAnimation and both slide-out methods; it holds all zeros until the
     * first ratio change.
     */
    private Rect mPreviousPreviewLayout = new Rect();
    private RelativeLayout mSwitchAnimationLayout;
    /**
     * Created anew for each camera switch and set back to null by hideCameraSwitchAnimation, which
     * makes the pending listeners' null checks skip their work.
     */
    private ImageView mSwitchBlurImage;
    private ImageView mSwitchFlipImage;

    /**
     * Both constructors inflate the layout at once, so the child view fields are set before any
     * start method can run.
     */
    public PreviewAnimation(final Context context) {
        super(context);
        this.mContext = context;
        initView(context);
    }

    public PreviewAnimation(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        initView(context);
    }

    /**
     * Does nothing unless the switch layout is currently visible. Running animations are cleared
     * before the images are hidden and dropped, and removeAllViews detaches both images, so the
     * next switch starts from an empty layout.
     */
    public void hideCameraSwitchAnimation() {
        Log.v(TAG, "hideCameraSwitchAnimation");
        if (mSwitchAnimationLayout != null && mSwitchAnimationLayout.getVisibility() == VISIBLE) {
            if (mSwitchFlipImage != null) {
                Animation anim = mSwitchFlipImage.getAnimation();
                if (anim != null) {
                    mSwitchFlipImage.clearAnimation();
                }
                mSwitchFlipImage.setVisibility(View.GONE);
                mSwitchFlipImage = null;
            }

            if (mSwitchBlurImage != null) {
                Animation anim = mSwitchBlurImage.getAnimation();
                if (anim != null) {
                    mSwitchBlurImage.clearAnimation();
                }
                mSwitchBlurImage.setVisibility(View.GONE);
                mSwitchBlurImage = null;
            }

            mSwitchAnimationLayout.setVisibility(View.GONE);
            mSwitchAnimationLayout.removeAllViews();

            // The overlay was made visible by the flip image's start callback and stays up until
            // this point.
            mBlackOverlayLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void hidePreviewRatioChangeAnimation(final Rect currentPreviewRect) {
        Log.v(TAG, "hidePreviewRatioChangingAnimation");

        if (mPreviewChangeAnimationLayout != null && mPreviewChangeAnimationLayout.getVisibility() == VISIBLE) {
            boolean animationHide = false;

            if (mPreviewRatioBlurImage != null) {
                mPreviewChangeAnimationLayout.removeView(mPreviewRatioBlurImage);
                Animation anim = mPreviewRatioBlurImage.getAnimation();
                if (anim != null) {
                    mPreviewRatioBlurImage.clearAnimation();
                }
                mPreviewRatioBlurImage.setVisibility(View.GONE);

                mPreviewRatioBlurImage = null;
            }

            // The preview grew upward, for example from top 200 to top 100, so the top bar must
            // slide away.
            if (mPreviousPreviewLayout.top > currentPreviewRect.top) {
                animationHide = true;
                startPreviewTopRectSlideOutAnimation(currentPreviewRect);
            }

            // The preview grew downward, for example from bottom 1800 to bottom 2000, so the
            // bottom bar must slide away.
            if (mPreviousPreviewLayout.bottom < currentPreviewRect.bottom) {
                animationHide = true;
                startPreviewBottomRectSlideOutAnimation(currentPreviewRect);
            }

            // slide-out animations hide the layout when they end
            if (!animationHide) {
                // Neither edge moved outward, so no bar animation will hide the layout and it is
                // hidden here.
                mPreviewChangeAnimationLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void hideView() {
    }

    @Override
    public void rotateView(final float degree) {
    }

    @Override
    public void setBottomRectSize(final int width, final int height) {
        setSize(mBlackBottomRect, width, height);
    }

    @Override
    public void setPresenter(final PreviewAnimationContract.Presenter presenter) {
        mPresenter = presenter;
    }

    @Override
    public void setTopRectSize(final int width, final int height) {
        setSize(mBlackTopRect, width, height);
    }

    @Override
    public void showView() {
    }

    @Override
    public void startCameraSwitchAnimation(final Bitmap previewBitmap, final int previewWidth, final int previewHeight, final Rect previewLayout,
            final boolean isFrontCamera, final int mDisplayRotation, final boolean isLandscape) {
        Log.v(TAG, "startCameraSwitchAnimation, previewWidth = " + previewWidth + ", previewHeight = " + previewHeight + ", " + "previewLayout = " + previewLayout.toString());
        if (mSwitchAnimationLayout != null) {
            mSwitchAnimationLayout.setVisibility(VISIBLE);
            mSwitchFlipImage = new ImageView(mContext);
            mSwitchBlurImage = new ImageView(mContext);

            // This call is outside any try, unlike the one in startPreviewRatioChangeAnimation, so
            // a failure inside createBitmap propagates to the caller.
            Bitmap flipBitmap = getRotatedPreviewBitmap(previewBitmap, previewWidth, previewHeight, isFrontCamera, mDisplayRotation, isLandscape);
            final ViewGroup.LayoutParams params = getPreviewImageLayoutParam(previewLayout);

            mSwitchFlipImage.setLayoutParams(params);
            mSwitchFlipImage.setImageBitmap(flipBitmap);
            mSwitchAnimationLayout.addView(mSwitchFlipImage);

            // The blur image stays invisible until the flip starts and its blurred bitmap has been
            // set.
            mSwitchBlurImage.setAlpha(0f);
            mSwitchAnimationLayout.addView(mSwitchBlurImage);

            int width;
            int height;

            // In portrait the animations are sized with the preview's width and height swapped,
            // matching a snapshot turned by 90 degrees.
            if (isLandscape) {
                width = previewWidth;
                height = previewHeight;
            } else {
                width = previewHeight;
                height = previewWidth;
            }

            AnimationSet switchingPreviewAnimationSet = getCameraSwitchingPreviewAnimationSet(width, height);
            final AnimationSet switchingBlurAnimationSet = getCameraSwitchingBlurAnimationSet(width, height);

            // The flip's start starts the blur's animation, so both sets begin together with the
            // same duration; at its end the flip image is taken out of the layout.
            switchingPreviewAnimationSet.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(final Animation animation) {
                    Log.d(TAG, "mSwitchFlipImage onAnimationEnd");

                    if (mSwitchFlipImage != null) {
                        mSwitchAnimationLayout.removeView(mSwitchFlipImage);
                    }
                }

                @Override
                public void onAnimationRepeat(final Animation animation) {
                }

                @Override
                public void onAnimationStart(final Animation animation) {
                    Log.d(TAG, "mSwitchFlipImage onAnimationStart");

                    if (mSwitchBlurImage != null) {
                        // The view alpha goes to 1 here, but what shows is set by the fade in the
                        // blur set, which runs from 0 to 0.6.
                        mSwitchBlurImage.startAnimation(switchingBlurAnimationSet);
                        mSwitchBlurImage.setAlpha(1f);
                        mBlackOverlayLayout.setVisibility(VISIBLE);

                        Bitmap scaledBitmap = null;

                        int blurWidth;
                        int blurHeight;

                        // The short side gets the fixed blur size and the long side is scaled by
                        // previewWidth/previewHeight. If the dimension resolves to 100 px and the
                        // preview is 1440x1080, portrait gives 100x133 and landscape gives
                        // 133x100.
                        if (isLandscape) {
                            blurHeight = (int) getResources().getDimension(R.dimen.blur_image_width);
                            blurWidth = (int) (blurHeight * ((float) previewWidth / previewHeight));
                        } else {
                            blurWidth = (int) getResources().getDimension(R.dimen.blur_image_width);
                            blurHeight = (int) (blurWidth * ((float) previewWidth / previewHeight));
                        }

                        // If scaling fails, the blur image is left without a bitmap and the
                        // overlay stays visible, while the flip still runs.
                        try {
                            scaledBitmap = Bitmap.createScaledBitmap(flipBitmap, blurWidth, blurHeight, false);

                        } catch (RuntimeException e) {
                            Log.w(TAG, "fail to make scaled bitmap from mPreviewBitmap : " + e.getMessage());
                            return;
                        }

                        Bitmap blurBitmap = ImageUtils.blur(mContext, scaledBitmap);
                        mSwitchBlurImage.setLayoutParams(params);
                        mSwitchBlurImage.setImageBitmap(blurBitmap);

                        // recycle the scaled source bitmap
                        scaledBitmap.recycle();
                    }
                }
            });

            // The flip image is raised above the blur image. Its start callback runs when it is
            // first drawn, after this method has attached the blur listener below.
            mSwitchFlipImage.bringToFront();
            mSwitchFlipImage.startAnimation(switchingPreviewAnimationSet);

            switchingBlurAnimationSet.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(final Animation animation) {
                    Log.d(TAG, "mSwitchBlurImage onAnimationEnd");

                    if (mSwitchFlipImage != null) {
                        // The flip's own end callback has normally removed it by this point
                        // already; this only matters if the flip image is still attached.
                        mSwitchFlipImage.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAnimationRepeat(final Animation animation) {
                }

                @Override
                public void onAnimationStart(final Animation animation) {
                    Log.d(TAG, "mSwitchBlurImage onAnimationStart");
                }
            });
        }
    }

    @Override
    public void startPreviewBottomRectSlideInAnimation(final Rect previousPreviewRect, final Rect currentPreviewRect) {
        Log.v(TAG, "startPreviewBottomRectSlideInAnimation");
        final int dist = currentPreviewRect.bottom - previousPreviewRect.bottom;
        mBlackBottomRect.bringToFront();
        final int duration = mContext.getResources().getInteger(R.integer.animation_duration_preview_slide_down_up);

        setSize(mBlackBottomRect, Util.getScreenWidthPixels(mContext), Util.getScreenHeightPixels(mContext) - currentPreviewRect.bottom);
        Animation slideOutAnimation = AnimationUtil.getSlideAnimation(mBlackBottomRect, 0, 0, -dist, 0, false, duration);
        // fillAfter keeps the bar at its final position after the animation ends, instead of
        // snapping back.
        slideOutAnimation.setFillAfter(true);
        slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(final Animation animation) {
                Log.v(TAG, "startPreviewBottomRectSlideInAnimation, onAnimationEnd");
            }

            @Override
            public void onAnimationRepeat(final Animation animation) {
            }

            @Override
            public void onAnimationStart(final Animation animation) {
                Log.v(TAG, "startPreviewBottomRectSlideInAnimation, onAnimationStart");
            }
        });
        mBlackBottomRect.startAnimation(slideOutAnimation);
    }

    @Override
    public void startPreviewRatioChangeAnimation(final Bitmap previewBitmap, final int previewWidth, final int previewHeight, final Rect previewLayout,
            final boolean isFrontCamera, final int mDisplayRotation, final boolean isLandscape) {
        Log.v(TAG, "startPreviewRatioChangeAnimation, previewLayout = " + previewLayout.toString());
        mPreviewChangeAnimationLayout.setVisibility(VISIBLE);

        mPreviewRatioBlurImage = new ImageView(mContext);
        // Rect.set copies the four coordinates, so later changes to the caller's rect do not reach
        // the saved one.
        mPreviousPreviewLayout.set(previewLayout);

        Bitmap blurBitmap = null;
        int width;
        int height;

        if (isLandscape) {
            height = (int) getResources().getDimension(R.dimen.blur_image_width);
            width = (int) (height * ((float) previewWidth / previewHeight));
        } else {
            width = (int) getResources().getDimension(R.dimen.blur_image_width);
            height = (int) (width * ((float) previewWidth / previewHeight));
        }

        // Rotation is inside the try as well, so a failing createBitmap in either step ends the
        // method without adding the image; the layout still stays visible.
        try {
            Bitmap flipBitmap = getRotatedPreviewBitmap(previewBitmap, previewWidth, previewHeight, isFrontCamera, mDisplayRotation, isLandscape);
            blurBitmap = Bitmap.createScaledBitmap(flipBitmap, width, height, false);

        } catch (RuntimeException e) {
            Log.w(TAG, "fail to make scaled bitmap from mPreviewBitmap : " + e.getMessage());
            return;
        }

        blurBitmap = ImageUtils.blur(mContext, blurBitmap);

        final ViewGroup.LayoutParams params = getPreviewImageLayoutParam(previewLayout);
        mPreviewRatioBlurImage.setLayoutParams(params);
        mPreviewRatioBlurImage.setImageBitmap(blurBitmap);

        mPreviewChangeAnimationLayout.addView(mPreviewRatioBlurImage);
    }

    @Override
    public void startPreviewTopRectSlideInAnimation(final Rect previousPreviewRect, final Rect currentPreviewRect) {
        Log.v(TAG, "startPreviewTopRectSlideInAnimation");

        final Rect blackTopRect = new Rect(currentPreviewRect.left, 0, currentPreviewRect.right, currentPreviewRect.top);
        final int dist = currentPreviewRect.top - previousPreviewRect.top;
        mBlackTopRect.bringToFront();
        final int duration = mContext.getResources().getInteger(R.integer.animation_duration_preview_slide_down_up);

        setSize(mBlackTopRect, blackTopRect.width(), blackTopRect.height());
        Animation slideOutAnimation = AnimationUtil.getSlideAnimation(mBlackTopRect, 0, 0, -dist, 0, false, duration);
        slideOutAnimation.setFillAfter(true);
        slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(final Animation animation) {
                Log.v(TAG, "startPreviewTopRectSlideInAnimation, onAnimationEnd");
            }

            @Override
            public void onAnimationRepeat(final Animation animation) {
            }

            @Override
            public void onAnimationStart(final Animation animation) {
                Log.v(TAG, "startPreviewTopRectSlideInAnimation, onAnimationStart");
            }
        });
        mBlackTopRect.startAnimation(slideOutAnimation);
    }

    @Override
    public void startShutterAnimation() {
        Log.v(TAG, "startShutterAnimation");
        final Animation shutterAnimation = AnimationUtil.getShutterAnimation(mContext);
        shutterAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(final Animation animation) {
                Log.v(TAG, "onAnimationEnd");
                mBlackOverlayLayout.setVisibility(GONE);
                mBlackOverlayLayout.setAnimation(null);
            }

            @Override
            public void onAnimationRepeat(final Animation animation) {
            }

            @Override
            public void onAnimationStart(final Animation animation) {
                Log.v(TAG, "onAnimationStart");
            }
        });

        mBlackOverlayLayout.setVisibility(View.VISIBLE);
        mBlackOverlayLayout.startAnimation(shutterAnimation);

        HapticUtil.performHaptic(mContext, mBlackOverlayLayout, 48);
    }

    private AnimationSet getCameraSwitchingBlurAnimationSet(final int width, final int height) {
        final int offsetDirection;
        final int flipDegree;
        final int rotationAxis;

        int direction = CameraGestureManager.getLastDirection();

        // Each direction uses the opposite offset direction and the negated degree of
        // getCameraSwitchingPreviewAnimationSet. The blur turns from flipDegree back to 0 while
        // the preview turns from 0 to flipDegree, so keep the two tables in step. Direction 2 and
        // any unknown value share the default.
        switch (direction) {
            case CameraGestureManager.SWIPE_DIRECTION_DOWN:
                offsetDirection = AnimationUtil.SWITCH_OFFSET_DIRECTION_UP;
                flipDegree = -180;
                rotationAxis = AnimationUtil.ROTATION_AXIS_X;
                break;

            case CameraGestureManager.SWIPE_DIRECTION_LEFT:
                offsetDirection = AnimationUtil.SWITCH_OFFSET_DIRECTION_UP;
                flipDegree = -180;
                rotationAxis = AnimationUtil.ROTATION_AXIS_Y;
                break;

            case CameraGestureManager.SWIPE_DIRECTION_RIGHT:
                offsetDirection = AnimationUtil.SWITCH_OFFSET_DIRECTION_DOWN;
                flipDegree = 180;
                rotationAxis = AnimationUtil.ROTATION_AXIS_Y;
                break;

            default:
                offsetDirection = AnimationUtil.SWITCH_OFFSET_DIRECTION_DOWN;
                flipDegree = 180;
                rotationAxis = AnimationUtil.ROTATION_AXIS_X;
                break;
        }

        // AnimationSet(false) below lets each child keep the ease-out interpolator set on it here,
        // rather than one shared by the set.
        SineEaseOut sineEaseOut = new SineEaseOut();
        final AnimationSet animationSet;
        final int duration = mContext.getResources().getInteger(R.integer.animation_duration_switch_camera);
        float depth = mContext.getResources().getDimension(R.dimen.switch_camera_vi_depth);
        final Animation flipAnimation = AnimationUtil.getSwitchAnimation(width, height, rotationAxis, flipDegree, 0, depth, Util.getScreenHeightPixels(mContext) / 2f, offsetDirection);
        flipAnimation.setInterpolator(sineEaseOut);
        flipAnimation.setDuration(duration);

        // scale animate
        final float scale = 0.7f;
        final Animation scaleAnimation = new ScaleAnimation(scale, 1, scale, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setInterpolator(sineEaseOut);
        scaleAnimation.setDuration(duration);
        // Initializing with the image size fixes the centre pivot for the scale, which grows from
        // 0.7 to full size.
        scaleAnimation.initialize(width, height, width, height);

        // fade animate
        float fromAlpha = 0.0f;
        float toAlpha = 0.6f;
        // The fade lasts 20% of the duration and starts 35% in. With a 500 ms duration it runs
        // from 175 ms to 275 ms, during which the preview set fades the flip image out, so the two
        // cross-fade.
        float durationRatio = 0.2f;
        float startOffsetRatio = 0.35f;
        AlphaAnimation fadeInAnimation = new AlphaAnimation(fromAlpha, toAlpha);
        fadeInAnimation.setInterpolator(sineEaseOut);
        fadeInAnimation.setDuration((int) (duration * durationRatio));
        fadeInAnimation.setStartOffset((int) (duration * startOffsetRatio));

        animationSet = new AnimationSet(false);
        animationSet.addAnimation(flipAnimation);
        animationSet.addAnimation(scaleAnimation);
        animationSet.addAnimation(fadeInAnimation);
        animationSet.setFillAfter(true);

        return animationSet;
    }

    /**
     * Mirror of getCameraSwitchingBlurAnimationSet. The flip image turns from 0 to flipDegree,
     * shrinks from 1 to 0.7 around its centre and fades from 1 to 0, using the same timing window
     * as the blur's fade-in.
     */
    private AnimationSet getCameraSwitchingPreviewAnimationSet(final int width, final int height) {
        final int offsetDirection;
        final int flipDegree;
        final int rotationAxis;

        int direction = CameraGestureManager.getLastDirection();

        switch (direction) {
            case CameraGestureManager.SWIPE_DIRECTION_DOWN:
                offsetDirection = AnimationUtil.SWITCH_OFFSET_DIRECTION_DOWN;
                flipDegree = 180;
                rotationAxis = AnimationUtil.ROTATION_AXIS_X;
                break;

            case CameraGestureManager.SWIPE_DIRECTION_LEFT:
                offsetDirection = AnimationUtil.SWITCH_OFFSET_DIRECTION_DOWN;
                flipDegree = 180;
                rotationAxis = AnimationUtil.ROTATION_AXIS_Y;
                break;

            case CameraGestureManager.SWIPE_DIRECTION_RIGHT:
                offsetDirection = AnimationUtil.SWITCH_OFFSET_DIRECTION_UP;
                flipDegree = -180;
                rotationAxis = AnimationUtil.ROTATION_AXIS_Y;
                break;

            default:
                offsetDirection = AnimationUtil.SWITCH_OFFSET_DIRECTION_UP;
                flipDegree = -180;
                rotationAxis = AnimationUtil.ROTATION_AXIS_X;
                break;
        }

        SineInOut33 sineInOut33 = new SineInOut33();
        final AnimationSet animationSet;
        final int duration = mContext.getResources().getInteger(R.integer.animation_duration_switch_camera);
        float depth = mContext.getResources().getDimension(R.dimen.switch_camera_vi_depth);
        final Animation flipAnimation = AnimationUtil.getSwitchAnimation(width, height, rotationAxis, 0, flipDegree, depth, Util.getScreenHeightPixels(mContext) / 2f, offsetDirection);
        flipAnimation.setInterpolator(sineInOut33);
        flipAnimation.setDuration(duration);
        // fillAfter on each child and on the set keeps the flip image turned, shrunk and
        // transparent after the end, until its end callback removes it.
        flipAnimation.setFillAfter(true);

        // scale animate
        final float scale = 0.7f;
        final Animation scaleAnimation = new ScaleAnimation(1, scale, 1, scale, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setInterpolator(sineInOut33);
        scaleAnimation.setDuration(duration);
        scaleAnimation.initialize(width, height, width, height);
        scaleAnimation.setFillAfter(true);

        // fade animate
        float fromAlpha = 1.0f;
        float toAlpha = 0.0f;
        float durationRatio = 0.2f;
        float startOffsetRatio = 0.35f;
        AlphaAnimation fadeOutAnimation = new AlphaAnimation(fromAlpha, toAlpha);
        fadeOutAnimation.setInterpolator(sineInOut33);
        fadeOutAnimation.setDuration((int) (duration * durationRatio));
        fadeOutAnimation.setStartOffset((int) (duration * startOffsetRatio));

        animationSet = new AnimationSet(false);
        animationSet.addAnimation(flipAnimation);
        animationSet.addAnimation(scaleAnimation);
        animationSet.addAnimation(fadeOutAnimation);
        animationSet.setFillAfter(true);

        return animationSet;
    }

    /**
     * Both parents that receive these params are RelativeLayouts, so the left and top margins
     * place the image at previewLayout's corner, and the width and height make it match that rect
     * exactly.
     */
    private ViewGroup.LayoutParams getPreviewImageLayoutParam(final Rect previewLayout) {
        ViewGroup.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ((RelativeLayout.LayoutParams) params).leftMargin = previewLayout.left;
        ((RelativeLayout.LayoutParams) params).topMargin = previewLayout.top;
        params.width = previewLayout.width();
        params.height = previewLayout.height();

        return params;
    }

    private Bitmap getRotatedPreviewBitmap(final Bitmap previewBitmap, final int previewWidth, final int previewHeight, final boolean isFrontCamera, final int mDisplayRotation,
            final boolean isLandscape) {
        Matrix flipMatrix = new Matrix();
        // Gives 90, 0, 90 and 180 degrees for display rotations 0, 1, 2 and 3.
        int flipRotation = Math.abs(90 - mDisplayRotation * 90);

        // Front frames are mirrored, horizontally in landscape and vertically in portrait, and
        // turned the opposite way: 90 becomes 270, and 0 becomes 360, which is the same as 0. The
        // scale is posted before the rotation, so the mirror is applied first.
        if (isFrontCamera) {
            flipRotation = 360 - flipRotation;
            if (isLandscape) {
                flipMatrix.postScale(-1.0f, 1.0f);
            } else {
                flipMatrix.postScale(1.0f, -1.0f);
            }
        }

        flipMatrix.postRotate(flipRotation);
        // Reads a previewWidth x previewHeight region from the origin. createBitmap throws
        // IllegalArgumentException if that region is larger than previewBitmap.
        return Bitmap.createBitmap(previewBitmap, 0, 0, previewWidth, previewHeight, flipMatrix, true);
    }

    private void initView(Context context) {
        // Inflating with this view as the root attaches the layout's children here. The ids looked
        // up below must exist in that layout, or the fields stay null.
        View view = inflate(context, R.layout.preview_animation_layout, this);
        mSwitchAnimationLayout = (RelativeLayout) view.findViewById(R.id.camera_switch_animation_layout);
        mBlackOverlayLayout = (RelativeLayout) view.findViewById(R.id.black_overlay_layout);
        mPreviewChangeAnimationLayout = (RelativeLayout) view.findViewById(R.id.preview_ratio_change_animation_layout);
        mBlackBottomRect = view.findViewById(R.id.black_bottom_rect);
        mBlackTopRect = view.findViewById(R.id.black_top_rect);
    }

    /**
     * The view must already have layout params, which the inflated children get from the layout.
     * setLayoutParams applies the new size on the next layout pass.
     */
    private void setSize(final View view, final int width, final int height) {
        final ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = width;
        params.height = height;
        view.setLayoutParams(params);
    }

    private void startPreviewBottomRectSlideOutAnimation(final Rect currentPreviewRect) {
        Log.v(TAG, "startPreviewBottomRectSlideOutAnimation");
        // Positive when the preview grew downward: from 1800 to 2000, the bar moves down 200 px,
        // out of the way of the taller preview.
        final int dist = currentPreviewRect.bottom - mPreviousPreviewLayout.bottom;
        mBlackBottomRect.bringToFront();
        final int duration = mContext.getResources().getInteger(R.integer.animation_duration_preview_slide_down_up);

        Animation slideOutAnimation = AnimationUtil.getSlideAnimation(mBlackBottomRect, 0, 0, 0, dist, false, duration);
        slideOutAnimation.setFillAfter(true);
        slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(final Animation animation) {
                Log.v(TAG, "startPreviewBottomRectSlideOutAnimation, onAnimationEnd");
                // If the top bar is sliding too, whichever animation ends first hides the layout.
                // Both use the same duration, so they end together.
                mPreviewChangeAnimationLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(final Animation animation) {
            }

            @Override
            public void onAnimationStart(final Animation animation) {
                Log.v(TAG, "startPreviewBottomRectSlideOutAnimation, onAnimationStart");
            }
        });
        mBlackBottomRect.startAnimation(slideOutAnimation);
    }

    private void startPreviewTopRectSlideOutAnimation(final Rect currentPreviewRect) {
        Log.v(TAG, "startPreviewTopRectSlideOutAnimation");
        // Negative when the preview grew upward: from top 200 to top 100, dist is -100 and the bar
        // moves up 100 px.
        final int dist = currentPreviewRect.top - mPreviousPreviewLayout.top;
        mBlackTopRect.bringToFront();
        final int duration = mContext.getResources().getInteger(R.integer.animation_duration_preview_slide_down_up);

        Animation slideOutAnimation = AnimationUtil.getSlideAnimation(mBlackTopRect, 0, 0, 0, dist, false, duration);
        slideOutAnimation.setFillAfter(true);
        slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(final Animation animation) {
                Log.v(TAG, "startPreviewTopRectSlideOutAnimation, onAnimationEnd");
                mPreviewChangeAnimationLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(final Animation animation) {
            }

            @Override
            public void onAnimationStart(final Animation animation) {
                Log.v(TAG, "startPreviewTopRectSlideOutAnimation, onAnimationStart");
            }
        });
        mBlackTopRect.startAnimation(slideOutAnimation);
    }
}
