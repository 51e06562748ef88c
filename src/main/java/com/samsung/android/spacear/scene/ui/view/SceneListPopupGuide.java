/*
 * Overlay that holds three popup guides in a SparseArray keyed by the POPUP_GUIDE_* constants.
 * showPopupGuide hides every guide, animates the chosen one in and schedules a hide message on a
 * main-looper Handler after SHOW_POPUP_DURATION. That message fades out the first visible guide.
 * hideView animates out every visible guide and cancels the pending message. Because showing a
 * guide cancels any earlier message, only the latest guide's timeout applies.
 */
package com.samsung.android.spacear.scene.ui.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.animation.Animation;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.samsung.android.spacear.R;
import com.samsung.android.spacear.camera.ui.view.PopupGuide;
import com.samsung.android.spacear.camera.util.AnimationUtil;
import com.samsung.android.spacear.scene.ui.contract.SceneListPopupGuideContract;

import java.lang.ref.WeakReference;

public class SceneListPopupGuide extends ConstraintLayout implements SceneListPopupGuideContract.View {
    public static final int POPUP_GUIDE_NEW_SCENE = 0;
    public static final int POPUP_GUIDE_NEW_SCENE_RECEIVED = 1;
    public static final int POPUP_GUIDE_PRE_CREATED_SCENE = 2;

    private static final String TAG = PopupGuide.class.getSimpleName();
    /**
     * Time in milliseconds before the hide message fires: 3000 ms is 3 seconds.
     */
    private static final int SHOW_POPUP_DURATION = 3000;
    private static final int MESSAGE_HIDE_POPUP_GUIDE = 0;
    private static final int PARENT_LAYOUT_TABLET = 1;
    /**
     * Stored as the parent view's tag in addLayout.
     */
    private static final int PARENT_LAYOUT_MOBILE = 2;

    private View mParentView;
    /**
     * Filled once in addLayout, with keys 0, 1 and 2 only.
     */
    private SparseArray<View> mGuideMap;
    private SceneListPopupGuideHandler mHandler;

    public SceneListPopupGuide(Context context, AttributeSet attrs) {
        super(context, attrs);
        addLayout();
    }
    public SceneListPopupGuide(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        addLayout();
    }

    public SceneListPopupGuide(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr); // ConstraintLayout 1.1 has no defStyleRes form
        addLayout();
    }

    public SceneListPopupGuide(Context context) {
        super(context);
        addLayout();
    }
    @Override
    public void initView() {
    }

    @Override
    public void setPresenter(SceneListPopupGuideContract.Presenter presenter) {
    }

    @Override
    public void showView() {
    }

    @Override
    public void hideView() {
        // Each visible guide is set INVISIBLE only in onAnimationEnd, so it still counts as shown
        // until its animation finishes.
        int count = mGuideMap.size();
        for (int i = 0; i < count; i++) {
            int key = mGuideMap.keyAt(i);
            if (mGuideMap.get(key) != null ) {
                View view = mGuideMap.get(key);
                if (view.getVisibility() == View.VISIBLE) {
                    Animation animation = AnimationUtil.getScaleAnimation(
                            1.0f, 0.85f, 0.5f,1.0f,
                            true, 0, 200);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            view.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    view.startAnimation(animation);
                }
            }
        }
        // Removing the pending message stops the timer from fading a guide again later.
        mHandler.removeMessages(MESSAGE_HIDE_POPUP_GUIDE);
    }

    @Override
    public void showPopupGuide(int popupGuideType) {
        // Removed first so that an earlier guide's timer can't hide this newly shown guide too
        // soon.
        mHandler.removeMessages(MESSAGE_HIDE_POPUP_GUIDE);

        int count = mGuideMap.size();
        for (int i = 0; i < count; i++) {
            int key = mGuideMap.keyAt(i);
            // Every guide is hidden at once, without animation, so only the requested one is left
            // showing.
            mGuideMap.get(key).setVisibility(View.INVISIBLE);
        }

        // popupGuideType must be one of the POPUP_GUIDE_* constants, because SparseArray.get
        // returns null for any other key.
        View view = mGuideMap.get(popupGuideType);
        view.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtil.getScaleAnimation(
                0.85f, 1.0f, 0.5f,1.0f,
                true, 0, 200);
        view.startAnimation(animation);

        // Schedules the automatic hide on the main looper 3000 ms from now.
        mHandler.sendEmptyMessageDelayed(MESSAGE_HIDE_POPUP_GUIDE, SHOW_POPUP_DURATION);
    }

    @Override
    public boolean isPopupGuideShown() {
        boolean shown = false;
        int count = mGuideMap.size();
        for (int i = 0; i < count; i++) {
            // With keys 0 to 2 stored at indexes 0 to 2, each looked-up index equals its key, so
            // all three guides are checked.
            int key = mGuideMap.indexOfKey(i);
            if (mGuideMap.get(key) != null && mGuideMap.get(key).getVisibility() == View.VISIBLE) {
                shown = true;
                break;
            }
        }
        return shown;
    }

    /**
     * Called from every constructor. The map and handler are created before inflation so the guide
     * views can be registered straight afterwards.
     */
    private void addLayout() {
        mGuideMap = new SparseArray<>();
        mHandler = new SceneListPopupGuideHandler(this);

        // Inflating with this view as root attaches the layout and returns this view, so the
        // findViewById calls below find the guides.
        mParentView = inflate(getContext(), R.layout.scene_list_popup_guide_layout, this);

        mGuideMap.put(POPUP_GUIDE_NEW_SCENE, findViewById(R.id.scene_list_popup_guide_new_scene));
        mGuideMap.put(POPUP_GUIDE_NEW_SCENE_RECEIVED, findViewById(R.id.shared_scene_received_popup));
        mGuideMap.put(POPUP_GUIDE_PRE_CREATED_SCENE, findViewById(R.id.scene_list_popup_guide_pre_created_scene));

        mParentView.setTag(PARENT_LAYOUT_MOBILE);
    }

    /**
     * Static, holding the view through a WeakReference, so a pending delayed message does not keep
     * the view alive.
     */
    private static class SceneListPopupGuideHandler extends Handler {
        private WeakReference<SceneListPopupGuide> mPopupGuide;

        SceneListPopupGuideHandler(SceneListPopupGuide popupGuide) {
            // Bound to the main looper so messages run on the UI thread, whichever thread created
            // the view.
            super(Looper.getMainLooper());
            mPopupGuide = new WeakReference<>(popupGuide);
        }

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MESSAGE_HIDE_POPUP_GUIDE:
                    SparseArray<View> guideMap = mPopupGuide.get().mGuideMap;
                    int count = guideMap.size();
                    // Fade out only the first visible guide
                    for (int i = 0; i < count; i++) {
                        int key = guideMap.keyAt(i);
                        View view = guideMap.get(key);
                        if (view.getVisibility() == View.VISIBLE) {
                            // The timer path fades the guide out over 200 ms, while hideView uses
                            // a scale animation; both set the guide INVISIBLE when the animation
                            // ends.
                            Animation animation = AnimationUtil.getAlphaOffAnimation(200);
                            animation.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    view.setVisibility(View.INVISIBLE);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }
                            });
                            view.startAnimation(animation);
                            break;
                        }
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    }
}
