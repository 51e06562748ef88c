/*
 * Hosts four popup guides, stored in a sparse array under the keys 0 to 3, plus a looping video
 * tip for the pick and text tools. showPopupGuide makes one guide visible with a scale animation.
 * For the shutter, save-scene and text-extrusion guides it also posts a delayed hide message to a
 * main-looper handler, which fades the visible guide out. The text extrusion guide keeps
 * restarting its vector animation while a shared loop flag is set, and clearing that flag also
 * tells the presenter the tip is gone. Each tip video replays on completion while its replay flag
 * is set, and the tip layout is revealed once a video starts rendering.
 */
package com.samsung.android.spacear.camera.ui.view;

import android.content.Context;
import android.graphics.drawable.Animatable2;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.samsung.android.spacear.R;
import com.samsung.android.spacear.camera.contract.PopupGuideContract;
import com.samsung.android.spacear.camera.interfaces.CameraSettings;
import com.samsung.android.spacear.camera.ui.adapter.PopupPagerAdapter;
import com.samsung.android.spacear.camera.util.AnimationUtil;

import java.lang.ref.WeakReference;

public class PopupGuide extends ConstraintLayout implements PopupGuideContract.View, View.OnClickListener {

    /**
     * What code of the delayed message the handler treats as a request to fade out the visible
     * guide.
     */
    public static final int MESSAGE_HIDE_POPUP_GUIDE = 0;
    /**
     * Auto-hide delays in milliseconds: 3000 for the shutter and save-scene guides, 5000 for the
     * text extrusion guide.
     */
    public static final int SHOW_POPUP_DURATION = 3000;
    public static final int SHOW_POPUP_DURATION_TIP = 5000;
    public static final int POPUP_GUIDE_SHUTTER = 0;
    public static final int POPUP_GUIDE_SAVE_SCENE = 1;
    public static final int POPUP_GUIDE_TEXT_EXTRUSION = 2;
    public static final int POPUP_GUIDE_PAGINATION = 3;
    /**
     * Page count passed to the pager adapter each time the pagination guide is shown.
     */
    public static int NUMBER_OF_PAGES_IN_POPUP = 3;
    public static int ONE = 1;
    public static int TWO = 2;
    public static int THREE = 3;
    private static final String TAG = PopupGuide.class.getSimpleName();

    private static final int PARENT_LAYOUT_TABLET = 1;
    private static final int PARENT_LAYOUT_MOBILE = 2;
    /**
     * Replay flags: while set, the matching video restarts on completion instead of stopping, and
     * its first rendered frame may reveal the tip layout.
     */
    private boolean mPickVideoReplay = false;
    private boolean mTextVideoReplay = false;
    /**
     * Loop flag for the text extrusion drawable, read by its end callback to decide between
     * restart and stop.
     */
    private boolean mTextExtrusionLoop = false;
    private ViewPager mViewPager;
    private PopupPagerAdapter mViewPagerAdapter;
    private TabLayout mDotsLayout;
    private PopupGuideContract.Presenter mPresenter;
    private ConstraintLayout mVideoTipViewLayout;
    private ImageView mVideoCancel;
    private TextView mTipVideoText;
    private VideoView mTipPickVideo;
    private VideoView mTipTextVideo;
    private ImageButton mPaginatonPopupCancel;
    private View mParentView;
    private View mView;
    /**
     * Tool type of the last showVideoTip call, -1 until then; hideVideoTip and onClick use it to
     * pick the replay flag to clear and the value to report.
     */
    private int mToolType = -1;
    private View mPreCreatedSceneTip;
    private ConstraintLayout mAnimationTipView;
    /**
     * Guide views keyed by the POPUP_GUIDE constants; SparseArray keeps keys sorted, so with keys
     * 0 to 3 the index of each entry equals its key.
     */
    private SparseArray<View> mGuideMap;
    private PopupGuideHandler mHandler;
    private ImageView mTextExtrusionAnimationView;
    private AnimatedVectorDrawable mTextExtrusionAnimationDrawable;

    public PopupGuide(Context context) {
        super(context);
        addLayout();
    }

    public PopupGuide(Context context, AttributeSet attrs) {
        super(context, attrs);
        addLayout();
    }

    public PopupGuide(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        addLayout();
    }

    @Override
    public void hidePopupGuide() {
        int size = mGuideMap.size();

        for (int i = 0; i < size; ++i) {
            int id = mGuideMap.keyAt(i);
            View view = mGuideMap.get(id);

            if (view == null || view.getVisibility() != VISIBLE) {
                continue;
            }

            // Same arguments as the show animation in showPopupGuide with the first two swapped;
            // the view only becomes INVISIBLE in onAnimationEnd, so it stays visible while
            // animating.
            Animation anim = AnimationUtil
                    .getScaleAnimation(1.0f, 0.85f, 0.5f, 1.0f, true, 0, 200);
            anim.setAnimationListener(new Animation.AnimationListener() {

                public void onAnimationRepeat(Animation a) {
                }

                public void onAnimationStart(Animation a) {
                }

                public void onAnimationEnd(Animation a) {
                    view.setVisibility(INVISIBLE);
                }
            });

            view.startAnimation(anim);
        }

        // Cancels any pending auto-hide, which would otherwise fire later against guides that are
        // already hidden.
        mHandler.removeMessages(MESSAGE_HIDE_POPUP_GUIDE);
        // Clearing the flag makes the drawable stop at its next end instead of restarting; the
        // check keeps the presenter from being notified when no loop was running.
        if (mTextExtrusionLoop) {
            mTextExtrusionLoop = false;
            mPresenter.broadcastPopupTipInvisible();
        }
    }

    @Override
    public void hideVideoTip() {
        // Returns early when already hidden, so the presenter is not told twice that the tip is
        // gone.
        if (mVideoTipViewLayout.getVisibility() == INVISIBLE) {
            return;
        }

        // Clearing the current tool's replay flag makes that video's completion listener stop
        // playback and set it GONE instead of restarting.
        if (mToolType == CameraSettings.TOOL_TYPE_TEXT) {
            mTextVideoReplay = false;
        } else if (mToolType == CameraSettings.TOOL_TYPE_PICK) {
            mPickVideoReplay = false;
        }

        mVideoTipViewLayout.setVisibility(INVISIBLE);
        mPresenter.broadcastPopupTipInvisible();
    }

    @Override
    public void hideView() {
        // Hides the guides and cancels their pending auto-hide before hiding the whole layout; the
        // video tip layout is left as it is.
        hidePopupGuide();
        setVisibility(INVISIBLE);
    }

    @Override
    public boolean isPopupGuideShown() {
        int size = mGuideMap.size();

        for (int i = 0; i < size; ++i) {
            int id = mGuideMap.indexOfKey(i);
            View view = mGuideMap.get(id);

            if (view == null) {
                continue;
            }

            if (view.getVisibility() == VISIBLE) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Handled for the pagination guide's close control, registered in initAnimation.
            case R.id.anchor_rotate_cancel:
                mPresenter.handlePopupGuideCloseButtonClicked();
                break;

            // Tapping the tip layout anywhere, or its cancel icon, hides the tip and reports the
            // current tool type to the presenter.
            case R.id.video_cancel:
            case R.id.popup_guide_video_tip_layout:
                hideVideoTip();
                mPresenter.handleCancelVideoView(mToolType);
                break;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mView != null && mView.getVisibility() == VISIBLE;
    }

    @Override
    public void pauseHandlers() {
        // The adapter exists only after the pagination guide has been shown once, so before that
        // both pauseHandlers and resumeHandlers do nothing.
        if (mViewPagerAdapter != null) {
            mViewPagerAdapter.stopHandler(true);
        }
    }

    @Override
    public void resumeHandlers() {
        if (mViewPagerAdapter != null) {
            mViewPagerAdapter.startHandler();
        }
    }

    @Override
    public void rotateView(float rotation) {
        // no-op
    }

    @Override
    public void showView() {
        // no-op
    }

    @Override
    public void setPresenter(PopupGuideContract.Presenter presenter) {
        mPresenter = presenter;
    }

    @Override
    public void showPopupGuide(int id) {
        // A pending auto-hide from an earlier guide is cancelled first, so it cannot hide the
        // guide about to appear.
        mHandler.removeMessages(MESSAGE_HIDE_POPUP_GUIDE);
        // Switching to a different guide ends the text extrusion loop and notifies the presenter;
        // showing that same guide again leaves the loop running.
        if (mTextExtrusionLoop && id != POPUP_GUIDE_TEXT_EXTRUSION) {
            mTextExtrusionLoop = false;
            mPresenter.broadcastPopupTipInvisible();
        }

        int size = mGuideMap.size();

        // Every guide is hidden first, so only the requested guide ends up visible.
        for (int i = 0; i < size; ++i) {
            int key = mGuideMap.keyAt(i);
            View view = mGuideMap.get(key);

            if (view != null) {
                view.setVisibility(INVISIBLE);
            }
        }

        View view = mGuideMap.get(id);

        // An id with no entry leaves all guides hidden and schedules nothing.
        if (view == null) {
            return;
        }

        view.setVisibility(VISIBLE);

        Animation anim = AnimationUtil
                .getScaleAnimation(0.85f, 1.0f, 0.5f, 1.0f, true, 0, 200);
        view.startAnimation(anim);

        // Shutter and save-scene auto-hide after 3000 ms and text extrusion after 5000 ms;
        // pagination gets no timer and stays until hidden.
        switch (id) {
            case POPUP_GUIDE_SHUTTER:
            case POPUP_GUIDE_SAVE_SCENE:
                mHandler.sendEmptyMessageDelayed(MESSAGE_HIDE_POPUP_GUIDE,
                        SHOW_POPUP_DURATION);
                break;
            case POPUP_GUIDE_TEXT_EXTRUSION:
                mTextExtrusionLoop = true;
                // The loop flag is set before starting, so the drawable's end callback restarts it
                // until the auto-hide or a manual hide clears the flag.
                mTextExtrusionAnimationDrawable.start();
                mHandler.sendEmptyMessageDelayed(MESSAGE_HIDE_POPUP_GUIDE,
                        SHOW_POPUP_DURATION_TIP);
                break;
            case POPUP_GUIDE_PAGINATION:
                // The video tip is hidden before the pager is built, and a fresh adapter is
                // created on every show of this guide.
                hideVideoTip();
                initPager(NUMBER_OF_PAGES_IN_POPUP);
                break;
        }
    }

    @Override
    public void showVideoTip(int toolType) {
        mToolType = toolType;

        // Only the chosen video is made visible; the tip layout itself is revealed by that video's
        // info listener when rendering starts. A tool type other than pick or text only records
        // the type.
        switch (toolType) {
            case CameraSettings.TOOL_TYPE_PICK:
                mPickVideoReplay = true;
                mTipPickVideo.start();
                mTipPickVideo.setVisibility(View.VISIBLE);
                mTipTextVideo.setVisibility(View.INVISIBLE);
                mTipVideoText.setText(getResources()
                        .getString(R.string.tip_pick_video));
                break;
            case CameraSettings.TOOL_TYPE_TEXT:
                mTextVideoReplay = true;
                mTipTextVideo.start();
                mTipTextVideo.setVisibility(View.VISIBLE);
                mTipPickVideo.setVisibility(View.INVISIBLE);
                mTipVideoText.setText(getResources()
                        .getString(R.string.tip_text_video));
                break;
        }
    }

    private void addDots() {
        Log.d(TAG, "Adding dots");

        // Each tab the TabLayout created gets the selector background, so the tabs act as page
        // dots.
        for (int i = 0; i < mDotsLayout.getTabCount(); ++i) {
            TabLayout.Tab tab = mDotsLayout.getTabAt(i);

            if (tab != null) {
                tab.view.setBackgroundResource(R.drawable.view_pager_tab_selector);
            }
        }
    }

    private void addLayout() {
        mGuideMap = new SparseArray<>();
        mHandler = new PopupGuideHandler(this);
        // inflate with this as root returns this layout, so the lookups below search the inflated
        // children.
        mParentView = inflate(getContext(), R.layout.popup_guide_layout, this);

        // initVideo and initAnimation look up children of mParentView, so they must run after the
        // inflate above.
        initVideo();
        initAnimation();
        mViewPager = (findViewById(R.id.photos_viewpager));

        // Keys 0 to 3 are inserted in order, so index i in the handler's loop is the same as the
        // guide key.
        mGuideMap.put(POPUP_GUIDE_SHUTTER, findViewById(R.id.popup_guide_shutter_layout));
        mGuideMap.put(POPUP_GUIDE_SAVE_SCENE, findViewById(R.id.popup_guide_save_scene_layout));
        mGuideMap.put(POPUP_GUIDE_TEXT_EXTRUSION, findViewById(R.id.popup_guide_text_extrusion_layout));
        mGuideMap.put(POPUP_GUIDE_PAGINATION, findViewById(R.id.popup_guide_pagination_layout));

        mParentView.setTag(PARENT_LAYOUT_MOBILE);
    }

    private void initAnimation() {
        ConstraintLayout view = mParentView.findViewById(R.id.popup_guide_text_extrusion_layout);
        mAnimationTipView = view;
        mPaginatonPopupCancel = mParentView.findViewById(R.id.anchor_rotate_cancel);
        mTextExtrusionAnimationView = mAnimationTipView.findViewById(R.id.text_extrusion_animation);
        // The cast requires the image view's drawable to be an AnimatedVectorDrawable, or
        // construction fails.
        mTextExtrusionAnimationDrawable = (AnimatedVectorDrawable) mTextExtrusionAnimationView.getDrawable();
        mTextExtrusionAnimationDrawable.registerAnimationCallback(new Animatable2.AnimationCallback() {
            @Override
            public void onAnimationStart(Drawable drawable) {
                Log.d(TAG, "mStartAnimationDrawable onAnimationStart");
            }

            @Override
            public void onAnimationEnd(Drawable drawable) {
                Log.d(TAG, "mStartAnimationDrawable onAnimationEnd");
                // The animation restarts at each end while the loop flag is set. The auto-hide
                // handler or a manual hide clears the flag.
                if (mTextExtrusionLoop) {
                    mTextExtrusionAnimationDrawable.start();
                } else {
                    mTextExtrusionAnimationDrawable.stop();
                }

            }
        });

        mPaginatonPopupCancel.setOnClickListener(this);
    }

    private void initPager(int numberOfPagesToShow) {
        mDotsLayout = findViewById(R.id.sliderDots);
        // The adapter receives the pager and the presenter; replacing it here drops any adapter
        // from an earlier show.
        mViewPagerAdapter = new PopupPagerAdapter(getContext(), mViewPager, mPresenter, numberOfPagesToShow);
        mViewPager.setAdapter(mViewPagerAdapter);

        // With the three pages in use, a limit of 3 keeps every page attached while swiping.
        mViewPager.setOffscreenPageLimit(3);
        // With autoRefresh true the tabs are rebuilt from the adapter, so addDots must run
        // afterwards for the new tabs to get their backgrounds.
        mDotsLayout.setupWithViewPager(mViewPager, true);
        addDots();

        // Returning false leaves the touch unconsumed, so it still reaches the views under the
        // main layout after the presenter is told.
        mParentView.findViewById(R.id.popup_guide_main_layout).setOnTouchListener((view, motionEvent) -> {
            Log.d(TAG, "popup guide outside touch");
            mPresenter.handlePopupGuideOutsideTouch();
            return false;
        });
        mViewPagerAdapter.startSwiping();
    }

    private void initVideo() {
        mVideoTipViewLayout = mParentView
                .findViewById(R.id.popup_guide_video_tip_layout);
        mVideoCancel = mVideoTipViewLayout.findViewById(R.id.video_cancel);
        mTipPickVideo = mVideoTipViewLayout.findViewById(R.id.tip_pick_video);
        mTipTextVideo = mVideoTipViewLayout.findViewById(R.id.tip_text_video);
        // Both videos start at construction while their replay flags are still false, so the info
        // listeners do not reveal the tip layout, and on completion each is stopped and set GONE.
        mTipTextVideo.setVideoURI(Uri.parse("android.resource://" + getContext().getPackageName() + "/" + R.raw.tip_text));
        mTipTextVideo.start();
        mTipPickVideo.setVideoURI(Uri.parse("android.resource://" + getContext().getPackageName() + "/" + R.raw.tip_pick));
        mTipPickVideo.start();
        mTipVideoText = mVideoTipViewLayout.findViewById(R.id.tip_video_text);

        // Restarts while the text replay flag is set; otherwise playback stops and the view is set
        // GONE until showVideoTip makes it visible again.
        mTipTextVideo.setOnCompletionListener(mediaPlayer -> {
            if (mTextVideoReplay) {
                mTipTextVideo.start();
            } else {
                mTipTextVideo.stopPlayback();
                mTipTextVideo.setVisibility(GONE);
            }
        });

        mTipPickVideo.setOnInfoListener((mediaPlayer, what, extra) -> {
            // The layout appears only once a real frame is rendering, only if it is hidden, and
            // only for the tool whose replay was requested; returning false marks the info as not
            // handled.
            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START && mVideoTipViewLayout.getVisibility() != VISIBLE && mPickVideoReplay) {
                mVideoTipViewLayout.setVisibility(VISIBLE);
            }
            return false;
        });

        mTipTextVideo.setOnInfoListener((mediaPlayer, what, extra) -> {
            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START && mVideoTipViewLayout.getVisibility() != VISIBLE && mTextVideoReplay) {
                mVideoTipViewLayout.setVisibility(VISIBLE);
            }
            return false;
        });

        mTipPickVideo.setOnCompletionListener(mediaPlayer -> {
            if (mPickVideoReplay) {
                mTipPickVideo.start();
            } else {
                mTipPickVideo.stopPlayback();
                mTipPickVideo.setVisibility(GONE);
            }
        });

        mVideoCancel.setOnClickListener(this);
        // Making the whole tip layout clickable lets a tap anywhere on it dismiss the tip through
        // onClick.
        mVideoTipViewLayout.setOnClickListener(this);
    }

    private static class PopupGuideHandler extends Handler {

        /**
         * Held weakly so a pending delayed message does not keep the view alive; the message is
         * dropped if the view has been collected.
         */
        private WeakReference<PopupGuide> mPopupGuide;

        PopupGuideHandler(PopupGuide popupGuide) {
            // Bound to the main looper so the view changes in handleMessage run on the UI thread.
            super(Looper.getMainLooper());
            mPopupGuide = new WeakReference<PopupGuide>(popupGuide);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_HIDE_POPUP_GUIDE: {
                    PopupGuide popupGuide = mPopupGuide.get();
                    if (popupGuide == null) {
                        break;
                    }
                    SparseArray<View> views = popupGuide.mGuideMap;
                    int size = views.size();

                    for (int i = 0; i < size; ++i) {
                        int id = views.keyAt(i);
                        View view = views.get(id);

                        if (view == null || view.getVisibility() != VISIBLE) {
                            continue;
                        }

                        Log.d(TAG, "hide popup guide id: " + id);
                        // The delayed hide fades the guide out with an alpha animation rather than
                        // the scale used by hidePopupGuide, and sets it INVISIBLE when the fade
                        // ends.
                        Animation anim = AnimationUtil.getAlphaOffAnimation(200);
                        anim.setAnimationListener(new Animation.AnimationListener() {

                            public void onAnimationRepeat(Animation a) {
                            }

                            public void onAnimationStart(Animation a) {
                            }

                            public void onAnimationEnd(Animation a) {
                                view.setVisibility(INVISIBLE);
                            }
                        });

                        view.startAnimation(anim);

                        // Because index equals key here, this matches the text extrusion guide:
                        // its loop flag is cleared so the drawable stops at its next end, and the
                        // presenter is told the tip is gone.
                        if (i == POPUP_GUIDE_TEXT_EXTRUSION) {
                            popupGuide.mTextExtrusionLoop = false;
                            popupGuide.mPresenter.broadcastPopupTipInvisible();
                        }
                        // Stops after the first visible guide; showPopupGuide leaves at most one
                        // guide visible.
                        break;
                    }
                    break;
                }
            }

            super.handleMessage(msg);
        }
    }
}
