/*
 * Camera overlay that lets the user frame an object in a square scanner and then hands that
 * rectangle to the presenter once scanning settles. The presenter drives it through the contract
 * methods, and clicks and effect-list selections are passed back to the presenter. Timing rests on
 * one delayed MESSAGE_SCAN_OVER: startScanAnimation (re)schedules it 1500 ms out,
 * stopScanAnimation removes it, and when it fires LocalHandler reads the scanner's current rect
 * and calls onObjectPickAnimationCompleted. The corner intro animation, the end of user
 * interaction and picking status -1 all reschedule it, while hideView, the start of interaction
 * and the intro's start cancel it. mScannerEnabled mirrors the scanner's enabled state so
 * isScannerEnabled can report it.
 */
package com.samsung.android.spacear.camera.ui.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.samsung.android.spacear.R;
import com.samsung.android.spacear.camera.contract.ObjectPickerContract;
import com.samsung.android.spacear.camera.ui.adapter.PickingEffectsAdapter;
import com.samsung.android.spacear.camera.util.AnimationUtil;
import com.samsung.android.spacear.common.logging.SamsungAnalyticsLogUtil;
import com.samsung.android.view.animation.SineInOut60;
import com.samsung.android.view.animation.SineInOut70;

import java.lang.ref.WeakReference;

/**
 * setPresenter must be called before any click, effect selection, interaction change or scan-over
 * message arrives, since each of those paths dereferences mPresenter without a null check.
 */
public class ObjectPickerView extends ConstraintLayout implements ObjectPickerContract.View, View.OnClickListener {
    private static final String TAG = ObjectPickerView.class.getSimpleName();
    /**
     * Milliseconds between scheduling MESSAGE_SCAN_OVER and the presenter receiving the scanner
     * rectangle.
     */
    private static final int DELAY_TO_PICK_OBJECT = 1500;
    /**
     * The only message kind LocalHandler acts on; the has/remove calls before each send keep at
     * most one pending pick.
     */
    private static final int MESSAGE_SCAN_OVER = 0;
    private ImageButton mCloseButton;
    private TextView mDoneButton;
    private LinearLayout mScanningGuideView;
    private TextView mRescanTextView;
    private TextView mScanTextView;
    private PickerScannerView mPickerScannerView;
    /**
     * Four corner markers placed in init clockwise from top-left: [0] at (x, y), [1] at (x+size,
     * y), [2] at (x+size, y+size), [3] at (x, y+size); the intro animation relies on this order
     * for its shift directions.
     */
    private ImageView[] mCorners;
    private ObjectPickerContract.Presenter mPresenter;
    private ImageButton mCopyButton;
    private ImageButton m3dButton;
    private ObjectAnimator mScanningAnim;
    /**
     * Kept so playObjectPickerImageVI(false) can tear down the latest intro animation; null before
     * one is built and after teardown.
     */
    private AnimatorSet mObjectPickAnimatorSet;
    private LocalHandler mHandler;
    private EffectsNavigator mPickingEffectsRecyclerView;
    private PickingEffectsAdapter mPickingEffectsAdapter;
    /**
     * Mirrors mPickerScannerView's enabled flag; each path that enables or disables the scanner
     * updates both together.
     */
    private boolean mScannerEnabled = true;
    /**
     * When true the rescan button is GONE and the placing-control show and hide paths leave its
     * visibility alone.
     */
    private boolean mIsReeditMode;

    /**
     * Each constructor ends with init, so child views, corners and mHandler exist before any
     * contract method runs.
     */
    public ObjectPickerView(Context context) {
        super(context);
        init(context);
    }

    public ObjectPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ObjectPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @Override
    public void enableDoneButton(boolean enable) {
        mDoneButton.setEnabled(enable);
    }

    @Override
    public void enableScanningGuideTouch(boolean enable) {
        mPickerScannerView.setEnabled(enable);
        mScannerEnabled = enable;
    }

    @Override
    public float[] getScanningRect() {
        // Order is x, y, width, height, read live from the scanner; LocalHandler passes the same
        // four values to the presenter.
        return new float[]{getRectHandlerX(), getRectHandlerY(), getRectHandlerWidth(), getRectHandlerHeight()};
    }

    @Override
    public void hideView() {
        // Returns early when already INVISIBLE or GONE so a second call does not restart the fade.
        if (getVisibility() != View.VISIBLE) {
            return;
        }

        // Cancels any pending scan-over message so the presenter is not handed a rectangle while
        // the view fades out.
        stopScanAnimation();
        int duration = getResources().getInteger(R.integer.animation_duration_scene_exit);
        Animation offAnimation = AnimationUtil.getAlphaOffAnimation(duration, new SineInOut60());
        offAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Child controls are reset to hidden before the view itself goes INVISIBLE, so the
                // next showView does not reveal stale controls; the drawing-control fade still
                // runs its own 300 ms after this.
                showPlacingScreenControls(false);
                showDrawingScreenControls(false);
                setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        startAnimation(offAnimation);
    }

    /**
     * Reflects the intro animation's disable and re-enable as well as enableScanningGuideTouch
     * calls.
     */
    public boolean isScannerEnabled() {
        return mScannerEnabled;
    }

    @Override
    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    /**
     * Close, done and rescan each log an analytics event, notify the presenter and snap the
     * effects list back to position 0; the scan button only notifies the presenter and keeps the
     * current effect.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.object_picker_close_button:
                SamsungAnalyticsLogUtil.sendSALog("0052");
                mPresenter.handleCloseButtonClicked();
                mPickingEffectsRecyclerView.setSnap(0, false);
                break;
            case R.id.object_picker_done_button:
                SamsungAnalyticsLogUtil.sendSALog("0051");
                mPresenter.handleDoneButtonClicked();
                mPickingEffectsRecyclerView.setSnap(0, false);
                break;
            case R.id.placing_screen_object_picker_scan_button:
                mPresenter.handleScanButtonClicked();
                break;
            case R.id.placing_screen_object_picker_rescanning_button:
                SamsungAnalyticsLogUtil.sendSALog("0050");
                mPresenter.handleObjectPickerRescanButtonClicked();
                mPickingEffectsRecyclerView.setSnap(0, false);
                break;
            default:
                break;
        }
    }

    @Override
    public void playObjectPickerImageVI(boolean enable) {
        // Each corner first slides 150 px horizontally toward the square's center, then slides 150
        // px vertically inward while returning horizontally, then returns vertically: three 500 ms
        // phases run in sequence.
        if (enable) {
            // Cancels the pending pick so it cannot fire mid-animation; onAnimationEnd schedules a
            // fresh one.
            stopScanAnimation();
            float shiftX = 150.0f;
            float shiftY = 150.0f;
            // Targets are fixed from the corners' positions now, so the return animators bring
            // each corner back exactly to its start. For corner 0 at (100, 200): x goes 100 to
            // 250, then y 200 to 350 while x goes 250 to 100, then y 350 to 200.
            ObjectAnimator anim = ObjectAnimator.ofFloat(mCorners[0], "x", mCorners[0].getX() + shiftX);
            anim.setInterpolator(new SineInOut70());
            anim.setDuration(500);
            ObjectAnimator anim2 = ObjectAnimator.ofFloat(mCorners[0], "y", mCorners[0].getY() + shiftY);
            anim2.setInterpolator(new SineInOut70());
            anim2.setDuration(500);
            ObjectAnimator anim3 = ObjectAnimator.ofFloat(mCorners[0], "x", mCorners[0].getX());
            anim3.setInterpolator(new SineInOut70());
            anim3.setDuration(500);
            ObjectAnimator anim4 = ObjectAnimator.ofFloat(mCorners[0], "y", mCorners[0].getY());
            anim4.setInterpolator(new SineInOut70());
            anim4.setDuration(500);
            // Corner 1 sits on the right edge, so its x shift is negative; corners 2 and 3 sit on
            // the bottom edge and shift y upward.
            ObjectAnimator anim5 = ObjectAnimator.ofFloat(mCorners[1], "x", mCorners[1].getX() - shiftX);
            anim5.setInterpolator(new SineInOut70());
            anim5.setDuration(500);
            ObjectAnimator anim6 = ObjectAnimator.ofFloat(mCorners[1], "y", mCorners[1].getY() + shiftY);
            anim6.setInterpolator(new SineInOut70());
            anim6.setDuration(500);
            ObjectAnimator anim7 = ObjectAnimator.ofFloat(mCorners[1], "x", mCorners[1].getX());
            anim7.setInterpolator(new SineInOut70());
            anim7.setDuration(500);
            ObjectAnimator anim8 = ObjectAnimator.ofFloat(mCorners[1], "y", mCorners[1].getY());
            anim8.setInterpolator(new SineInOut70());
            anim8.setDuration(500);
            ObjectAnimator anim9 = ObjectAnimator.ofFloat(mCorners[2], "x", mCorners[2].getX() - shiftX);
            anim9.setInterpolator(new SineInOut70());
            anim9.setDuration(500);
            ObjectAnimator anim10 = ObjectAnimator.ofFloat(mCorners[2], "y", mCorners[2].getY() - shiftY);
            anim10.setInterpolator(new SineInOut70());
            anim10.setDuration(500);
            ObjectAnimator anim11 = ObjectAnimator.ofFloat(mCorners[2], "x", mCorners[2].getX());
            anim11.setInterpolator(new SineInOut70());
            anim11.setDuration(500);
            ObjectAnimator anim12 = ObjectAnimator.ofFloat(mCorners[2], "y", mCorners[2].getY());
            anim12.setInterpolator(new SineInOut70());
            anim12.setDuration(500);
            ObjectAnimator anim13 = ObjectAnimator.ofFloat(mCorners[3], "x", mCorners[3].getX() + shiftX);
            anim13.setInterpolator(new SineInOut70());
            anim13.setDuration(500);
            ObjectAnimator anim14 = ObjectAnimator.ofFloat(mCorners[3], "y", mCorners[3].getY() - shiftY);
            anim14.setInterpolator(new SineInOut70());
            anim14.setDuration(500);
            ObjectAnimator anim15 = ObjectAnimator.ofFloat(mCorners[3], "x", mCorners[3].getX());
            anim15.setInterpolator(new SineInOut70());
            anim15.setDuration(500);
            ObjectAnimator anim16 = ObjectAnimator.ofFloat(mCorners[3], "y", mCorners[3].getY());
            anim16.setInterpolator(new SineInOut70());
            anim16.setDuration(500);
            AnimatorSet singleAnimationSet1 = new AnimatorSet();
            singleAnimationSet1.playTogether(anim, anim5, anim9, anim13);
            AnimatorSet singleAnimationSet2 = new AnimatorSet();
            // Phase two pairs each corner's inward y move with its x return, so corners travel
            // diagonally during the middle 500 ms.
            singleAnimationSet2.playTogether(anim2, anim6, anim10, anim14, anim3, anim7, anim11, anim15);
            AnimatorSet singleAnimationSet3 = new AnimatorSet();
            singleAnimationSet3.playTogether(anim4, anim8, anim12, anim16);
            AnimatorSet objectPickAnimatorSet = new AnimatorSet();
            mObjectPickAnimatorSet = objectPickAnimatorSet;
            // After a 133 ms delay the three phases run back to back, about 1633 ms in total.
            objectPickAnimatorSet.setStartDelay(133);
            objectPickAnimatorSet.playSequentially(singleAnimationSet1, singleAnimationSet2, singleAnimationSet3);
            objectPickAnimatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // While the corners animate, the scanner is hidden and untouchable, and its
                    // mirror flag is cleared.
                    mPickerScannerView.setVisibility(View.INVISIBLE);
                    for (int i = 0; i < 4; i++) {
                        mCorners[i].setVisibility(View.VISIBLE);
                    }
                    mPickerScannerView.setEnabled(false);
                    mScannerEnabled = false;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mPickerScannerView.setVisibility(View.VISIBLE);
                    for (int i = 0; i < 4; i++) {
                        mCorners[i].setVisibility(View.INVISIBLE);
                    }
                    mPickerScannerView.setEnabled(true);
                    mScannerEnabled = true;
                    // Restores the scanner and schedules the scan-over message, so the presenter
                    // gets the rectangle 1500 ms after the corners finish.
                    startScanAnimation();
                    if (mHandler.hasMessages(MESSAGE_SCAN_OVER)) {
                        mHandler.removeMessages(MESSAGE_SCAN_OVER);
                    }
                    mHandler.sendEmptyMessageDelayed(MESSAGE_SCAN_OVER, DELAY_TO_PICK_OBJECT);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    mPickerScannerView.setEnabled(true);
                    mScannerEnabled = true;
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            objectPickAnimatorSet.start();
        } else if (mObjectPickAnimatorSet != null) {
            // Listeners are removed first so end and cancel neither restore the scanner nor
            // schedule a pick; end jumps each corner to its final value, which is its starting
            // position.
            mObjectPickAnimatorSet.removeAllListeners();
            mObjectPickAnimatorSet.end();
            mObjectPickAnimatorSet.cancel();
            mObjectPickAnimatorSet = null;
        }
    }

    @Override
    public void rotateView(float angle) {

    }

    @Override
    public void setPresenter(ObjectPickerContract.Presenter presenter) {
        mPresenter = presenter;
    }

    @Override
    public void setupViewsForReeditMode(boolean enable) {
        // GONE rather than INVISIBLE, so the rescan button gives up its layout space in re-edit
        // mode.
        mIsReeditMode = enable;
        int visibility = mIsReeditMode ? View.GONE : View.VISIBLE;
        mRescanTextView.setVisibility(visibility);
    }

    @Override
    public void showDrawingScreenControls(boolean show) {
        Log.d(TAG, "showDrawingScreenControls, show: " + show);

        // Showing is immediate: the scanner is repositioned and both views made fully opaque,
        // undoing any alpha left by an earlier fade.
        if (show) {
            mPickerScannerView.setVisibility(View.VISIBLE);
            mPickerScannerView.setScannerPosition();
            mScanningGuideView.setVisibility(View.VISIBLE);
            mPickerScannerView.setAlpha(1.0f);
            mScanningGuideView.setAlpha(1.0f);
        } else {
            // Hiding fades scanner and guide from 1 to 0 over 300 ms and then marks them
            // INVISIBLE; both the end and cancel callbacks do this, so an interrupted fade still
            // leaves them hidden.
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(1f, 0f);
            valueAnimator.setDuration(300);
            valueAnimator.setInterpolator(new SineInOut60());
            valueAnimator.addUpdateListener(valueAnimator1 -> {
                float value = (float) valueAnimator1.getAnimatedValue();
                mPickerScannerView.setAlpha(value);
                mScanningGuideView.setAlpha(value);
            });
            valueAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mPickerScannerView.setVisibility(View.INVISIBLE);
                    mScanningGuideView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    mPickerScannerView.setVisibility(View.INVISIBLE);
                    mScanningGuideView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            valueAnimator.start();
        }
    }

    @Override
    public void showPlacingScreenControls(boolean show) {

        if (show) {
            // Fades rescan, done and the effects list in over 300 ms, starting 300 ms after the
            // call; a visible scan button fades out in step, its alpha being 1 minus theirs.
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(0f, 1f);
            valueAnimator.setDuration(300);
            valueAnimator.setStartDelay(300);
            valueAnimator.setInterpolator(new SineInOut60());
            valueAnimator.addUpdateListener(valueAnimator1 -> {
                float value = (float) valueAnimator1.getAnimatedValue();
                mRescanTextView.setAlpha(value);
                mDoneButton.setAlpha(value);
                mPickingEffectsRecyclerView.setAlpha(value);
                if (mScanTextView.getVisibility() == View.VISIBLE) {
                    mScanTextView.setAlpha(1.0f - value);
                }
            });
            valueAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // In re-edit mode the rescan button stays GONE; its alpha is still animated
                    // but it is never shown.
                    if (!mIsReeditMode) {
                        mRescanTextView.setVisibility(View.VISIBLE);
                    }
                    mDoneButton.setVisibility(View.VISIBLE);
                    mPickingEffectsRecyclerView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // After the crossfade the scan button is hidden and its alpha restored to 1,
                    // so a later setVisibility(VISIBLE) shows it opaque.
                    mScanTextView.setVisibility(View.INVISIBLE);
                    mScanTextView.setAlpha(1.0f);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            valueAnimator.start();
        } else {
            // Hiding is immediate and leaves alpha values as they are; the scan button is not
            // touched here.
            if (!mIsReeditMode) {
                mRescanTextView.setVisibility(View.INVISIBLE);
            }
            mPickingEffectsRecyclerView.setVisibility(View.INVISIBLE);
            mDoneButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void showView() {
        // Becomes VISIBLE at once, but the fade-in waits the same number of milliseconds that
        // hideView's exit fade takes.
        setVisibility(View.VISIBLE);
        int duration = getResources().getInteger(R.integer.animation_duration_scene_enter);
        Animation onAnimation = AnimationUtil.getAlphaOnAnimation(duration);
        onAnimation.setInterpolator(new SineInOut60());
        onAnimation.setStartOffset(getResources().getInteger(R.integer.animation_duration_scene_exit));
        startAnimation(onAnimation);
        SamsungAnalyticsLogUtil.setSAScreenId("006");
    }

    @Override
    public void stopScanAnimation() {
        Log.d(TAG, "stopScanAnimation");
        // Removing the pending message is what stops a pick; the remaining calls stop the
        // scanner's own animation, clear its tint and drop any view Animation on it.
        if (mHandler.hasMessages(MESSAGE_SCAN_OVER)) {
            mHandler.removeMessages(MESSAGE_SCAN_OVER);
        }

        if (mScanningAnim != null) {
            mScanningAnim.cancel();
            mScanningAnim.end();
        }

        mPickerScannerView.stopScanAnimation();
        mPickerScannerView.setBackgroundTintList(null);
        mPickerScannerView.clearAnimation();
    }

    @Override
    public void updatePickingStateViews(int pickingStatus) {
        Log.d(TAG, "updatePickingStateViews, pickingStatus: " + pickingStatus);

        // Status 1 leaves the views unchanged
        if (pickingStatus == 0) {
            // Statuses 0 and 2 only re-enable touch; a pending pick, if any, is left as it is.
            enablePickerControls(true);
        } else if (pickingStatus == 2) {
            enablePickerControls(true);
        } else if (pickingStatus == 3) {
            // Status 3 hides the guide, disables touch and starts the scanner's own animation;
            // invalidate requests a redraw so the change shows on the next frame.
            mScanningGuideView.setVisibility(View.INVISIBLE);
            enablePickerControls(false);
            mPickerScannerView.startScanAnimation();
            mPickerScannerView.invalidate();
        } else if (pickingStatus == -1) {
            // Status -1 re-enables touch and reschedules the pick, so the presenter gets a fresh
            // rectangle 1500 ms later; values not listed here change nothing.
            enablePickerControls(true);
            startScanAnimation();
        }
    }

    /**
     * Forwards the state to the presenter first, then gates the pick: while interacting, the guide
     * is hidden and the pending pick cancelled; when interaction ends, a pick is scheduled 1500 ms
     * out, so a drag ending at t=2000 ms yields the rectangle at t=3500 ms.
     */
    void isUserInteractionOn(boolean isOn) {
        mPresenter.isUserInteractionOn(isOn);

        if (isOn) {
            mScanningGuideView.setVisibility(View.INVISIBLE);
            stopScanAnimation();
        } else {
            startScanAnimation();
        }
    }

    /**
     * Only (re)schedules MESSAGE_SCAN_OVER; removing the old message first keeps one pending pick,
     * so repeated calls push the deadline back instead of firing twice.
     */
    void startScanAnimation() {
        Log.d(TAG, "startScanAnimation");
        if (mHandler.hasMessages(MESSAGE_SCAN_OVER)) {
            mHandler.removeMessages(MESSAGE_SCAN_OVER);
        }
        mHandler.sendEmptyMessageDelayed(MESSAGE_SCAN_OVER, DELAY_TO_PICK_OBJECT);
    }

    private void enablePickerControls(boolean enable) {
        enableScanningGuideTouch(enable);
    }

    /**
     * These getters read the scanner at call time, so LocalHandler sees any change made before the
     * message fires.
     */
    private float getRectHandlerHeight() {
        return mPickerScannerView.getRectHandlerHeight();
    }

    private float getRectHandlerWidth() {
        return mPickerScannerView.getRectHandlerWidth();
    }

    private float getRectHandlerX() {
        return mPickerScannerView.getRectHandlerX();
    }

    private float getRectHandlerY() {
        return mPickerScannerView.getRectHandlerY();
    }

    private void init(Context context) {
        // Inflates the layout into this view, wires children and places the corners from the
        // scanner's geometry.
        View view = inflate(context, R.layout.object_picker_main, this);
        mCloseButton = (ImageButton) view.findViewById(R.id.object_picker_close_button);
        // A Z of 1 draws these buttons above sibling views with a lower Z.
        mCloseButton.setZ(1);
        mDoneButton = (TextView) view.findViewById(R.id.object_picker_done_button);
        mDoneButton.setZ(1);
        mScanningGuideView = view.findViewById(R.id.object_picker_scanning_guide);
        mRescanTextView = (TextView) view.findViewById(R.id.placing_screen_object_picker_rescanning_button);
        mRescanTextView.setZ(1);
        mScanTextView = (TextView) view.findViewById(R.id.placing_screen_object_picker_scan_button);
        mScanTextView.setZ(1);
        mCopyButton = (ImageButton) view.findViewById(R.id.object_picker_copy);
        m3dButton = (ImageButton) view.findViewById(R.id.object_picker_3d);
        mPickerScannerView = (PickerScannerView) view.findViewById(R.id.draw_view);
        // The scanner gets a back-reference to this view before its geometry is read for the
        // corners.
        mPickerScannerView.initializeObjectPickerView(this);
        mCorners = new ImageView[4];
        // param holds x, y and one side length used for both width and height, so the corners form
        // a square; with {100, 200, 600} they land at (100,200), (700,200), (700,800) and
        // (100,800).
        int[] param = mPickerScannerView.cornerPositions();
        ImageView[] imageViewArr = this.mCorners;
        imageViewArr[0] = (ImageView) view.findViewById(R.id.object_picker_corner1);
        this.mCorners[0].setX((float) param[0]);
        this.mCorners[0].setY((float) param[1]);
        this.mCorners[1] = (ImageView) view.findViewById(R.id.object_picker_corner2);
        this.mCorners[1].setX((float) (param[0] + param[2]));
        this.mCorners[1].setY((float) param[1]);
        this.mCorners[2] = (ImageView) view.findViewById(R.id.object_picker_corner3);
        this.mCorners[2].setX((float) (param[0] + param[2]));
        this.mCorners[2].setY((float) (param[1] + param[2]));
        this.mCorners[3] = (ImageView) view.findViewById(R.id.object_picker_corner4);
        this.mCorners[3].setX((float) param[0]);
        this.mCorners[3].setY((float) (param[1] + param[2]));
        // Corners stay hidden until the intro animation's start callback shows them.
        for (int i = 0; i < 4; i++) {
            this.mCorners[i].setVisibility(View.INVISIBLE);
        }
        // Places the guide below the square: bottom edge plus corner height plus top margin, each
        // dimension truncated to int; with y 200, side 600, corner height 40 and margin 20 it
        // lands at 860.
        mScanningGuideView.setY((float) (param[1] + param[2]
                + (int) getContext().getResources().getDimension(R.dimen.object_picker_corner_height)
                + (int) getContext().getResources().getDimension(R.dimen.object_picker_scanning_guide_image_top_margin)));
        // Close, done, rescan and scan buttons all route through onClick.
        mCloseButton.setOnClickListener(this);
        mDoneButton.setOnClickListener(this);
        mRescanTextView.setOnClickListener(this);
        mScanTextView.setOnClickListener(this);
        mPickingEffectsRecyclerView = view.findViewById(R.id.object_picker_picking_effect_list_recycler_view);
        mPickingEffectsAdapter = new PickingEffectsAdapter(context);
        mPickingEffectsRecyclerView.setAdapter(mPickingEffectsAdapter);
        // A snap only reports the selection; a tap reports it and then snaps the list to the
        // tapped position.
        mPickingEffectsRecyclerView.setEffectsSnapListener(position -> {
            Log.d(TAG, "onEffectsSnapped, position: " + position);
            mPresenter.onPickingEffectSelected(position);
        });
        mPickingEffectsAdapter.setItemClickListener(position -> {
            Log.d(TAG, "onPickingEffectSelected, position: " + position);
            mPresenter.onPickingEffectSelected(position);
            mPickingEffectsRecyclerView.setSnap(position, true);
        });
        // Bound to the looper of the constructing thread; every schedule and removal of
        // MESSAGE_SCAN_OVER goes through this one instance.
        mHandler = new LocalHandler(this);
    }

    /**
     * Static with a weak reference, so a pending delayed message does not keep a detached view
     * reachable; if the view has been collected the message is dropped.
     */
    private static class LocalHandler extends Handler {
        private final WeakReference<ObjectPickerView> mView;

        private LocalHandler(ObjectPickerView view) {
            mView = new WeakReference<>(view);
        }

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The rectangle is read when the message fires, not when it was scheduled, and passed
            // as x, y, width and height.
            if (msg.what == MESSAGE_SCAN_OVER) {
                ObjectPickerView view = mView.get();
                if (view == null) {
                    return;
                }
                float rectHandlerX = view.getRectHandlerX();
                float rectHandlerY = view.getRectHandlerY();
                float rectHandlerW = view.getRectHandlerWidth();
                float rectHandlerH = view.getRectHandlerHeight();

                view.mPresenter.onObjectPickAnimationCompleted(rectHandlerX, rectHandlerY, rectHandlerW, rectHandlerH);
            }
        }
    }
}
