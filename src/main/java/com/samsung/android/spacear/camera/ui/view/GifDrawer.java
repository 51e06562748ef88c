/*
 * A drawer panel lets the user search for GIF stickers, browse the results in a four-column grid
 * and pick one to place, with undo, redo, done and close controls. It is the view half of a
 * contract with a presenter. User actions such as query submits, sticker clicks and button presses
 * go to the presenter, and the presenter calls back into refreshGifItems, enableDoneButton, the
 * undo/redo enablers and the loading-guide toggle. setPresenter must run before any click or query
 * is handled, because every forwarding path dereferences the presenter. showView measures a
 * baseline bottom inset and registers a global layout listener that lifts the results panel above
 * the soft keyboard, and hideView removes that listener again; the open-panel arrow's rotation (0
 * or 180) records whether the panel is collapsed or expanded.
 */
package com.samsung.android.spacear.camera.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.samsung.android.spacear.R;
import com.samsung.android.spacear.camera.contract.GifDrawerContract;
import com.samsung.android.spacear.camera.interfaces.GifEventListener;
import com.samsung.android.spacear.camera.plugin.PlugInGifStickerStorage;
import com.samsung.android.spacear.camera.ui.adapter.GifItemAdapter;
import com.samsung.android.spacear.camera.ui.listener.GifDrawerClickListener;
import com.samsung.android.spacear.common.logging.SamsungAnalyticsLogUtil;

import java.util.List;
import java.util.stream.Collectors;

public class GifDrawer extends CoordinatorLayout
        implements GifDrawerContract.View, GifEventListener, GifDrawerClickListener, View.OnClickListener {
    /**
     * Number of grid columns; the spacing formula in initView also assumes four items per row
     * through its literal 4.
     */
    private static final int GRID_LAYOUT_SPAN_COUNT_PORTRAIT = 4;
    private static final String TAG = GifDrawer.class.getSimpleName();

    private ImageButton mCloseButton;
    /**
     * Bottom inset between the root height and the visible frame, taken in showView before the
     * keyboard opens, so the layout listener subtracts it and counts only the keyboard's height.
     */
    private int mDeltaHeight = 0;
    private GifItemAdapter mGifItemAdapter;
    private RecyclerView mGifItemRecyclerView;
    private GifDrawerContract.Presenter mPresenter;
    private View view;
    private SearchView mSearchView;
    private ImageView mOpenPanel;
    private Animation mSlideDown;
    private Animation mSlideUp;
    private TextView mDoneButton;
    private ConstraintLayout mDoneLayout;
    private ConstraintLayout mGifRecyclerLayout;
    private ProgressBar mGifLoadingProgressBar;
    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener;
    private View mUndoRedoLayout;
    private ImageButton mUndoButton;
    private ImageButton mRedoButton;
    /**
     * Sticker picks since the last showView, sent with each selection analytics event.
     */
    private int mObjectCount;

    public GifDrawer(Context context) {
        this(context, null);
    }

    public GifDrawer(Context context, AttributeSet attrs){
        super(context, attrs);
        initView(context);
    }

    /**
     * Returns false when the input method service is unavailable, so hideKeyboard then does
     * nothing.
     */
    public static boolean isKeyboardOpened(Context context) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        return (inputMethodManager != null) && inputMethodManager.semIsInputMethodShown();
    }

    /**
     * True only when the configuration flag equals exactly 1; hideKeyboard uses it to choose
     * toggling over hiding.
     */
    public static boolean isMobileKeyboardAvailable(Context context) {
        return (context.getResources().getConfiguration().semMobileKeyboardCovered == 1);
    }

    @Override
    public void downloadGifSticker(String gifUrl, String gifPath, GifDownloadCallback listener) {
        Log.v(TAG, "downloadGifSticker, gifUrl = " + gifUrl + ", gifPath = " + gifPath);
        mPresenter.downloadGifSticker(gifUrl, gifPath, listener);
    }

    @Override
    public void enableDoneButton(boolean enabled) {
        // A disabled done button is dimmed to 40% alpha, the same treatment the undo and redo
        // buttons get.
        if (enabled) {
            mDoneButton.setAlpha(1f);
            mDoneButton.setEnabled(true);
        } else {
            mDoneButton.setAlpha(0.4f);
            mDoneButton.setEnabled(false);
        }
    }

    /**
     * Does nothing unless the keyboard is reported open; it then toggles the input when the flag
     * is set, and otherwise hides it from this view's window.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        boolean mobileKeyboardAvailable = isMobileKeyboardAvailable(getContext());
        if (isKeyboardOpened(getContext())) {
            if (mobileKeyboardAvailable) {
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            } else {
                imm.hideSoftInputFromWindow(getWindowToken(), 0);
            }
        }
    }

    @Override
    public void hideView() {
        // The visibility guard makes repeated calls no-ops, so the listener is removed and the
        // query cleared once per showing.
        if (getVisibility() == View.VISIBLE) {
            setVisibility(View.INVISIBLE);
            unRegisterLayoutListener();
            // Passing false clears the text without submitting it, so no new search starts.
            mSearchView.setQuery("", false);
        }
    }

    @Override
    public void onBackKey() {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.undo_button:
                mPresenter.handleUndoButtonClicked();
                break;
            case R.id.redo_button:
                mPresenter.handleRedoButtonClicked();
                break;
            case R.id.gif_drawer_close_button:
                SamsungAnalyticsLogUtil.sendSALog("0072");
                mPresenter.handleCancelButtonClicked();
                // Close and done both clear the adapter's selection after the presenter acts, so
                // the next session starts with nothing highlighted.
                mGifItemAdapter.resetSelection();
                break;
            case R.id.gif_drawer_placing_button:
                SamsungAnalyticsLogUtil.sendSALog("0073");
                mPresenter.handleDoneButtonClicked();
                mGifItemAdapter.resetSelection();
                break;
            case R.id.open_gif_panel:
                // Rotation 0 is left by the slide-down end handler and means collapsed, so slide
                // up; 180 means expanded, so slide down.
                if (mOpenPanel.getRotation() == 0) {
                    mGifRecyclerLayout.startAnimation(mSlideUp);
                } else {
                    mGifRecyclerLayout.startAnimation(mSlideDown);
                }
                break;
            case R.id.search_view:
                mSearchView.requestFocus();
                break;
        }
    }

    @Override
    public void onGifClick(int gifStickerId) {
        // Pre-increment means the first pick after showView logs 1, the second logs 2, and so on.
        SamsungAnalyticsLogUtil.sendSALog("0071", ++mObjectCount);
        mPresenter.onGifStickerSelected(gifStickerId);
    }

    @Override
    public void onGifDownloaded(int gifId) {
        Log.v(TAG,"onGifDownloaded, gifId = " + gifId);
        mPresenter.onGifDownloaded(gifId);
    }

    @Override
    public void onMediaItemClicked(int clickType, String containerManner) {

    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Any touch that reaches the drawer itself dismisses the keyboard before the default touch
        // handling runs.
        hideKeyboard();
        return super.onTouchEvent(ev);
    }

    @Override
    public void refreshGifItems(List<PlugInGifStickerStorage.GifContentItem> gifContentItemList) {
        Log.v(TAG,"refreshGifItems");
        // The adapter's data is replaced and the whole grid redrawn, and then the progress bar is
        // swapped back for the grid, ending the loading state that a query submit started.
        mGifItemAdapter.setData(gifContentItemList);

        List<String> contentInfo = gifContentItemList.stream().map(gifContentItem -> {
            return gifContentItem.getGifPath() + gifContentItem.getGifStickerId();
        }).collect(Collectors.toList());

        mGifItemAdapter.notifyDataSetChanged();
        showGifLoadingGuide(false);
    }

    @Override
    public void registerLayoutListener() {
        // Example: root 2400, visible bottom 1400 and mDeltaHeight 100 give keyboardHeight 900;
        // with a panel height of 1000 and a search box of 150, translationY is 1000-900-100-150 =
        // -150, lifting the panel 150 px. A zero duration makes it jump instead of animating.
        mGlobalLayoutListener = () -> {
            Rect r = new Rect();
            view.getWindowVisibleDisplayFrame(r);
            int keyboardHeight = view.getRootView().getHeight() - r.bottom - mDeltaHeight;
            int panelHeight = (int)getResources().getDimension(R.dimen.gif_layout_max_height);
            if (keyboardHeight > 0) {
                mGifRecyclerLayout.animate().translationY(panelHeight - keyboardHeight - mDeltaHeight - getResources().getDimension(R.dimen.gif_search_box_height)).setDuration(0).start();
            } else {
                // Once the keyboard closes, the computed height drops to zero or below and the
                // panel returns to its resting position.
                mGifRecyclerLayout.animate().translationY(0).setDuration(0).start();
            }
        };
        // The field holds only the most recent listener, and unRegisterLayoutListener removes just
        // that one; showView and hideView pair the two calls.
        view.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
    }

    @Override
    public void rotateView(float orientation) {

    }

    @Override
    public void setPresenter(GifDrawerContract.Presenter presenter) {
        mPresenter = presenter;
    }

    @Override
    public void setRedoButtonEnabled(boolean enabled) {
        mRedoButton.setEnabled(enabled);
        mRedoButton.setAlpha(enabled ? 1.0f : 0.4f);
    }

    @Override
    public void setUndoButtonEnabled(boolean enabled) {
        mUndoButton.setEnabled(enabled);
        mUndoButton.setAlpha(enabled ? 1.0f : 0.4f);
    }

    @Override
    public void showGifLoadingGuide(boolean visible) {
        // The progress bar and the grid are kept mutually exclusive; INVISIBLE rather than GONE
        // keeps their layout space.
        mGifLoadingProgressBar.setVisibility(visible ? VISIBLE : INVISIBLE);
        mGifItemRecyclerView.setVisibility(visible ? INVISIBLE : VISIBLE);
    }

    @Override
    public void showUndoRedoLayout(boolean visible) {
        Log.d(TAG, "showUndoRedoLayout, show: " + visible);
        mUndoRedoLayout.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    @Override
    public void showView() {
        Log.v(TAG, "showView");
        setVisibility(View.VISIBLE);
        mGifRecyclerLayout.setVisibility(View.VISIBLE);
        mObjectCount = 0;
        Rect r = new Rect();
        view.getWindowVisibleDisplayFrame(r);
        // This baseline captures whatever the visible frame leaves at the bottom right now, so the
        // keyboard height computed later excludes it.
        mDeltaHeight = view.getRootView().getHeight() - r.bottom;
        // The drawer opens expanded, with the rotation, icon and text colour matching what the
        // slide-up end handler sets, so the next arrow click collapses it.
        mOpenPanel.setRotation(180);
        mDoneButton.setTextColor(getResources().getColor(R.color.import_media_open_panel_done_text_color));
        mOpenPanel.setImageResource(R.drawable.ic_open_import_media);
        mSearchView.setIconifiedByDefault(false);
        mGifItemAdapter.resetSelection();
        registerLayoutListener();
        // Rotation was just set to 180, so this always anchors undo/redo above the results panel.
        translateUndoRedo(mOpenPanel.getRotation() != 0);
        SamsungAnalyticsLogUtil.setSAScreenId("008");
    }

    @Override
    public void unRegisterLayoutListener() {
        // The null check makes removal idempotent: calling it twice, or before any registration,
        // does nothing.
        if(mGlobalLayoutListener != null) {
            view.getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener);
            mGlobalLayoutListener = null;
        }
    }

    private void initView(final Context context) {
        Log.v(TAG, "initView");
        // With this as the parent, inflate attaches the layout and returns this drawer, so view
        // and this refer to the same object.
        view = inflate(context, R.layout.gif_drawer_layout, this);

        mGifLoadingProgressBar = findViewById(R.id.gif_sticker_progress_bar);
        mDoneButton = (TextView)view.findViewById(R.id.gif_drawer_placing_button);
        mGifItemRecyclerView = (RecyclerView)view.findViewById(R.id.gif_recycler_view);
        mCloseButton = (ImageButton)view.findViewById(R.id.gif_drawer_close_button);
        mSearchView = (SearchView) view.findViewById(R.id.search_view);
        // The search view starts iconified; showView switches it to an expanded field each time
        // the drawer opens.
        mSearchView.setIconifiedByDefault(true);
        mOpenPanel = (ImageView)view.findViewById(R.id.open_gif_panel);
        mDoneLayout = (ConstraintLayout)view.findViewById(R.id.done_layout);
        mGifRecyclerLayout = (ConstraintLayout)view.findViewById(R.id.gif_recycler_layout);
        mGifItemAdapter = new GifItemAdapter(getContext());
        mGifItemRecyclerView.setAdapter(mGifItemAdapter);
        GridLayoutManager mGifItemRecyclerViewLayoutManager = new GridLayoutManager(getContext(),
                 GRID_LAYOUT_SPAN_COUNT_PORTRAIT);

        mGifItemRecyclerView.setLayoutManager(mGifItemRecyclerViewLayoutManager);
        mGifItemRecyclerView.setHasFixedSize(true);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        // If there is no display, the metrics stay zero and the fallback margin below is used.
        Display display = getContext().getDisplay();
        if (display != null) {
            display.getRealMetrics(displayMetrics);
        }
        int spacingToSet;
        if (displayMetrics.widthPixels == 0) {
            spacingToSet = getContext().getResources().getDimensionPixelSize(R.dimen.gif_item_margin);
        } else {
            int itemViewSize = getContext().getResources().getDimensionPixelSize(R.dimen.gif_search_gif_size);
            // Example: width 1080 and item size 200 leave (1080-800)/10 = 28 px. The recycler gets
            // 28 on each side, and each of the four cells gets 28 left and right, so ten spacings
            // share the leftover 280 px.
            spacingToSet = (displayMetrics.widthPixels - (itemViewSize * 4)) / 10;
        }
        resetRecyclerViewMargin(spacingToSet);

        // With includeEdge and doubleBottom set, every cell gets spacing on both sides, the first
        // row gets top spacing, and every cell gets double spacing below.
        mGifItemRecyclerView.addItemDecoration(new GridSpacingItemDecoration(GRID_LAYOUT_SPAN_COUNT_PORTRAIT, spacingToSet, true, true));

        mUndoRedoLayout = view.findViewById(R.id.undo_redo_button_view_group);
        mUndoButton = view.findViewById(R.id.undo_button);
        mUndoButton.setOnClickListener(this);
        mRedoButton = view.findViewById(R.id.redo_button);
        mRedoButton.setOnClickListener(this);
        setUndoButtonEnabled(false);
        setRedoButtonEnabled(false);

        // The higher Z draws the done button and the open-panel arrow above the close button.
        mDoneButton.setZ(2);
        mOpenPanel.setZ(2);
        mCloseButton.setZ(1);
        mDoneButton.setOnClickListener(this);
        mCloseButton.setOnClickListener(this);
        mOpenPanel.setOnClickListener(this);
        mGifItemAdapter.setGifEventListener(this);
        mSearchView.setOnClickListener(this);
        // Only a submit triggers a search; text changes return false and have no effect here.
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                SamsungAnalyticsLogUtil.sendSALog("0070");
                // The progress bar stays up until the presenter's refreshGifItems call hides it.
                showGifLoadingGuide(true);
                mPresenter.loadGifStickers(query);
                mGifItemAdapter.resetSelection();
                // Returning false lets the SearchView carry out its default submit action as well.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        mSlideDown = AnimationUtils.loadAnimation(getContext(), R.anim.slide_down);
        mSlideDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // GONE takes the panel out of layout after it slides away, and rotation 0 marks it
                // collapsed for onClick.
                mGifRecyclerLayout.setVisibility(View.GONE);
                mOpenPanel.setRotation(0);
                mOpenPanel.setImageResource(R.drawable.ic_open_gif_list);
                mDoneButton.setTextColor(getResources().getColor(R.color.default_white_color));
            }

            @Override
            public void onAnimationStart(Animation animation) {
                // The undo/redo group is re-anchored above the done layout as soon as the collapse
                // begins.
                translateUndoRedo(false);
            }
        });

        mSlideUp = AnimationUtils.loadAnimation(getContext(), R.anim.slide_up);
        mSlideUp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mOpenPanel.setRotation(180);
                mDoneButton.setTextColor(getResources().getColor(R.color.import_media_open_panel_done_text_color));
                mOpenPanel.setImageResource(R.drawable.ic_open_import_media);
            }

            @Override
            public void onAnimationStart(Animation animation) {
                // The panel must be visible when the animation starts, or the slide-up would
                // animate an invisible view.
                mGifRecyclerLayout.setVisibility(View.VISIBLE);
                translateUndoRedo(true);
            }
        });
    }

    /**
     * Rewrites the undo/redo group's bottom constraint: true sits it above the results panel,
     * false above the done layout, and setLayoutParams reapplies the change.
     */
    public void translateUndoRedo(boolean isExpandLayout) {
        ConstraintLayout.LayoutParams params =
                (ConstraintLayout.LayoutParams) mUndoRedoLayout.getLayoutParams();
        params.bottomToTop = isExpandLayout ? mGifRecyclerLayout.getId() : mDoneLayout.getId();
        mUndoRedoLayout.setLayoutParams(params);
    }

    /**
     * Applies the computed spacing equally to the start and end margins, which completes the
     * ten-way split of the leftover width.
     */
    private void resetRecyclerViewMargin(int margin) {
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) mGifItemRecyclerView.getLayoutParams();
        params.setMarginStart(margin);
        params.setMarginEnd(margin);
        mGifItemRecyclerView.setLayoutParams(params);
    }
}
