/*
 * Emoji placing screen: a ConstraintLayout that inflates its own layout, forwards cancel, done,
 * sound and line-draw clicks to its presenter, and hosts a ContentsNavigator list of emoji items.
 * The navigator and its adapter report back through this class. Snaps go first to the presenter
 * and then to the adapter's snapped position, and item selections add an emoji object and animate
 * the list to that item. The presenter drives the view in turn through the EmojiPanelContract.View
 * methods, such as enabling the done button, jumping to a content type or fading the panel in and
 * out. setPresenter must be called before any click or navigator callback arrives, since those use
 * the presenter directly.
 */
package com.samsung.android.spacear.camera.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.samsung.android.spacear.R;
import com.samsung.android.spacear.camera.contract.EmojiPanelContract;
import com.samsung.android.spacear.camera.plugin.ContentsNavigatorContent;
import com.samsung.android.spacear.camera.ui.adapter.ContentsNavigatorAdapter;
import com.samsung.android.spacear.camera.ui.listener.NavigatorEventListener;
import com.samsung.android.spacear.camera.util.AnimationUtil;
import com.samsung.android.view.animation.SineInOut60;

public class EmojiPanel extends ConstraintLayout implements EmojiPanelContract.View, NavigatorEventListener, ContentsNavigator.SnapListener,
        ContentsNavigator.ShutterStrokeChangeListener, View.OnClickListener {
    private static final String TAG = EmojiPanel.class.getSimpleName();

    private Context mContext;
    private EmojiPanelContract.Presenter mPresenter;

    private TextView mDoneButton;

    private ImageButton mSoundButton, mLineDrawButton;

    private ContentsNavigator mContentsNavigator;
    private ContentsNavigatorAdapter mAdapter;

    private ImageView mShutterFocusedView;

    /**
     * Cleared together with removing mTouchDisable; while it is true, item selections are ignored.
     */
    private boolean mIsTouchDisabled = false;
    private boolean mIsFlexMode = false;

    public EmojiPanel(Context context) {
        super(context);
        initView(context);
    }

    public EmojiPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    @Override
    public void disableDoneButton() {
        mDoneButton.setAlpha(0.4f);
        mDoneButton.setEnabled(false);
    }

    @Override
    public void enableDoneButton() {
        mDoneButton.setAlpha(1.0f);
        mDoneButton.setEnabled(true);
    }

    @Override
    public void hideView() {
        if (getVisibility() == View.VISIBLE) {
            Animation anim = AnimationUtil.getAlphaOffAnimation(getResources().getInteger(R.integer.animation_duration_scene_exit), new SineInOut60());
            anim.setAnimationListener(new Animation.AnimationListener() {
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

            startAnimation(anim);
        }
    }

    @Override
    public boolean isContentNavigatorVisible() {
        return mContentsNavigator.getVisibility() == View.VISIBLE;
    }

    @Override
    public boolean isVisible() {
        return getVisibility() == View.VISIBLE;
    }

    @Override
    public void onClick(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }

        switch (view.getId()) {
            case R.id.emoji_screen_cancel_button:
                mPresenter.handleCancelButtonClicked();
                break;
            case R.id.emoji_screen_placing_button:
                mPresenter.handleDoneButtonClicked();
                break;
            case R.id.emoji_screen_sound_button:
                mPresenter.handleSoundButtonClicked();
                break;
            case R.id.emoji_screen_line_draw_button:
                mPresenter.handleLineDrawButtonClicked();
                break;
            default:
                break;
        }
    }

    @Override
    public void onContentsSnapped(int snapPosition) {
        mPresenter.handleContentsSnapped(snapPosition);
        mAdapter.setSnappedPosition(snapPosition);
    }

    @Override
    public void onCreateMyEmojiItemSelected() {
        Toast.makeText(mContext, "CREATE EMOJI TO BE DECIDED", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onNavigatorItemClicked() {

    }

    @Override
    public void onNavigatorItemLongPressed(View v) {

    }

    @Override
    public void onNavigatorItemSelected(int position) {
        if (mIsTouchDisabled) {
            Log.d(TAG, "onNavigatorItemSelected : returned because RecyclerView touch was disabled");
            return;
        }

        mPresenter.addEmojiObject(position);
        mContentsNavigator.setSnap(position, true);
    }

    @Override
    public void onShutterStrokeChanged(boolean isShutterStrokeHidden) {
        updateShutterFocusView(isShutterStrokeHidden);
    }

    @Override
    public void rotateView(float degree) {

    }

    @Override
    public void setContents(int effectType) {
        Log.d(TAG, "setContents : " + effectType);

        mContentsNavigator.changeToScrolledPosition(effectType);
        onContentsSnapped(effectType);
    }

    @Override
    public void setPresenter(EmojiPanelContract.Presenter presenter) {
        mPresenter = presenter;
    }


    @Override
    public void setSnap(int position) {
        mContentsNavigator.setSnap(position, false);
    }

    @Override
    public void showView() {
        setVisibility(View.VISIBLE);
        Animation anim = AnimationUtil.getAlphaOnAnimation(getResources().getInteger(R.integer.animation_duration_scene_enter));
        anim.setInterpolator(new SineInOut60());
        anim.setStartOffset(getResources().getInteger(R.integer.animation_duration_scene_exit));

        startAnimation(anim);

    }

    @Override
    public void updateContents() {
        Log.v(TAG, "updateContents, current mode = ");
        ContentsNavigatorContent.updateContentsList();
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void updateShutterFocusView(boolean isShutterStrokeHidden) {
        mShutterFocusedView.setImageResource(R.drawable.emoji_item_background_focused_stroke);
    }

    /**
     * View.inflate with this as root attaches the layout and returns this panel, so
     * view.findViewById and findViewById search the same tree. The adapter is created only when
     * none exists, with stable ids and this panel as its event listener. It is then set on the
     * navigator along with the snap and shutter-stroke listeners.
     */
    private void initView(Context context) {
        mContext = context;

        View view = inflate(context, R.layout.aremoji_layout,  this);

        ImageButton cancelButton = view.findViewById(R.id.emoji_screen_cancel_button);
        cancelButton.setOnClickListener(this);

        mDoneButton = view.findViewById(R.id.emoji_screen_placing_button);

        mDoneButton.setOnClickListener(this);

        mSoundButton = view.findViewById(R.id.emoji_screen_sound_button);
        mSoundButton.setOnClickListener(this);

        mLineDrawButton = view.findViewById(R.id.emoji_screen_line_draw_button);
        mLineDrawButton.setOnClickListener(this);

        mContentsNavigator = findViewById(R.id.contents_navigator);
        mShutterFocusedView = findViewById(R.id.contents_navigator_shutter_focused_view);

        if (mAdapter == null) {
            mAdapter = new ContentsNavigatorAdapter(context, ContentsNavigatorContent.ITEMS);
            mAdapter.setHasStableIds(true);
            mAdapter.setNavigatorEventListener(this);
        }

        mContentsNavigator.setAdapter(mAdapter);
        mContentsNavigator.setSnapListener(this);
        mContentsNavigator.setShutterStrokeChangeListener(this);
    }

    // Swallows all touch events while attached to the navigator
    private RecyclerView.OnItemTouchListener mTouchDisable = new RecyclerView.OnItemTouchListener() {
        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            return true;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {

        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }
    };

    private void showContentsNavigator() {
        // Detaching the blocker and clearing the flag together re-enable both scrolling and item
        // selection before the list is shown.
        mContentsNavigator.removeOnItemTouchListener(mTouchDisable);
        mIsTouchDisabled = false;

        mContentsNavigator.setVisibility(View.VISIBLE);
    }
}
