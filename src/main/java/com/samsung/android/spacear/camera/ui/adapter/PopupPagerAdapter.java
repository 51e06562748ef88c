/*
 * Feeds a ViewPager of tip pages, each showing a Lottie animation, a title and a description. Two
 * timers run on a main-looper handler: an auto-swipe that moves one page forward every 3 seconds,
 * and a delayed message that asks the presenter to close the guide once every page has been
 * scrolled over. The page listener marks pages as seen in pageSelected, and every page change
 * restarts the swipe timer. stopHandler(true) cancels both timers but records which ones were
 * pending, so a later startHandler restarts only those; stopHandler(false) cancels them without
 * recording anything.
 */
package com.samsung.android.spacear.camera.ui.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.airbnb.lottie.LottieAnimationView;
import com.samsung.android.spacear.R;
import com.samsung.android.spacear.camera.contract.PopupGuideContract;
import com.samsung.android.spacear.camera.ui.view.PopupGuide;

import java.lang.ref.WeakReference;

/**
 * Adapter for the popup guide view pager
 */

public class PopupPagerAdapter extends PagerAdapter {

    private static final String TAG = "PopupPagerAdapter";

    private Context context;
    private Integer[] lottieAnimation;
    private Integer[] title;
    private Integer[] description;
    private int mNumberOfPagesToShow;
    private Runnable mTimeCounter;
    private ViewPager viewPager;
    private Handler mHandler;
    /**
     * Holds one seen flag per tip. The one-page guide shows only the long-press tip and records it
     * in slot 2, the same slot that tip uses in the three-page guide.
     */
    private boolean[] pageSelected = new boolean[]{false, false, false};
    /**
     * Set by stopHandler(true) when the swipe timer was pending, and cleared by startHandler when
     * it restarts swiping.
     */
    private boolean mAutoSwipingActive;
    /**
     * Set by stopHandler(true) when the hide-done message was queued, and cleared by startHandler
     * when it requeues that message.
     */
    private boolean mHideDoneActive;
    /**
     * instantiateItem runs once per page, so this flag keeps the page listener from being added
     * more than once.
     */
    private boolean mPageListenerAdded;
    PopupGuideContract.Presenter mPresenter;
    private static final int MESSAGE_HIDE_DONE_POPUP = 102;
    private LayoutInflater layoutInflater;
    private View mView;
    private TextView mAnchorRotateTitle;
    private TextView mAnchorRotateDes;
    private LottieAnimationView mAnchorRotateAnimation;

    public PopupPagerAdapter(Context context, ViewPager viewPager, PopupGuideContract.Presenter presenter, int numberOfPagesToShow) {
        this.context = context;
        this.viewPager = viewPager;
        mPresenter = presenter;
        mNumberOfPagesToShow = numberOfPagesToShow;
        // The handler keeps the presenter only through a weak reference and runs its messages on
        // the main thread.
        mHandler = new PopupPagerHandler(mPresenter);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
        // Removing any page cancels both timers without saving their state.
        stopHandler(false);
    }

    @Override
    public int getCount() {
        return mNumberOfPagesToShow;
    }

    @Override
    public synchronized Object instantiateItem(ViewGroup container, int position) {
        layoutInflater = (LayoutInflater) context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mView = layoutInflater.inflate(R.layout.popup_guide_anchor_rotate_layout, null);

        ViewPager vp = (ViewPager) container;
        mAnchorRotateAnimation = (LottieAnimationView) mView.findViewById(R.id.anchor_rotate_animation);
        mAnchorRotateTitle = mView.findViewById(R.id.anchor_rotate_title);
        mAnchorRotateDes = mView.findViewById(R.id.anchor_rotate_description);

        // The switch covers page counts 3, 2 and 1, and the arrays are rebuilt on every call. They
        // are indexed by position, so position must be below the page count. For example, with 2
        // pages, position 1 shows the rotate tip.
        switch (mNumberOfPagesToShow) {
            case 3:
                clearArray();
                lottieAnimation = new Integer[]{
                        R.raw.anchor_objects,
                        R.raw.anchor_rotate_objects,
                        R.raw.long_press
                };
                title = new Integer[]{
                        R.string.tip_anchor_title,
                        R.string.tip_rotate_title,
                        R.string.tip_long_press_title
                };
                description = new Integer[]{
                        R.string.tip_anchor_des,
                        R.string.tip_rotate_des,
                        R.string.tip_long_press_des
                };
                break;
            case 2:
                clearArray();
                lottieAnimation = new Integer[]{
                        R.raw.anchor_objects,
                        R.raw.anchor_rotate_objects
                };
                title = new Integer[]{
                        R.string.tip_anchor_title,
                        R.string.tip_rotate_title
                };
                description = new Integer[]{
                        R.string.tip_anchor_des,
                        R.string.tip_rotate_des
                };
                break;
            case 1:
                clearArray();
                lottieAnimation = new Integer[]{
                        R.raw.long_press
                };
                title = new Integer[]{
                        R.string.tip_long_press_title
                };
                description = new Integer[]{
                        R.string.tip_long_press_des
                };
                break;
        }
        mAnchorRotateTitle.setText(title[position]);
        mAnchorRotateDes.setText(description[position]);
        mAnchorRotateAnimation.setAnimation(lottieAnimation[position]);

        vp.addView(mView, 0);
        if (!mPageListenerAdded) {
        mPageListenerAdded = true;
        vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Marks the page at the scrolled position as seen. With 1 page, position 0 is
                // recorded in slot 2, which is where checkViewedPages looks for it.
                switch (mNumberOfPagesToShow) {
                    case 3:
                        if (position == 0)
                            pageSelected[0] = true;
                        else if (position == PopupGuide.ONE)
                            pageSelected[1] = true;
                        else if (position == PopupGuide.TWO)
                            pageSelected[2] = true;
                        break;
                    case 2:
                        if (position == 0)
                            pageSelected[0] = true;
                        else if (position == PopupGuide.ONE)
                            pageSelected[1] = true;
                        break;
                    case 1:
                        if (position == 0)
                            pageSelected[2] = true;
                        break;
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Any page change, whether from a swipe or from the timer, cancels both timers
                // without saving them. It then restarts the 3-second swipe countdown from the new
                // page.
                stopHandler(false);
                startSwiping();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        }
        return mView;
    }

    /**
     * Resumes the timers paused by stopHandler(true). The hide-done message restarts with a fresh
     * 3-second delay rather than the time that was left.
     */
    public void startHandler() {
        if (mHideDoneActive) {
            mHideDoneActive = false;
            mHandler.sendEmptyMessageDelayed(MESSAGE_HIDE_DONE_POPUP, 3000L);
        }
        if (mAutoSwipingActive) {
            mAutoSwipingActive = false;
            startSwiping();
        }
    }

    public void startSwiping() {
        // Each call replaces mTimeCounter, so stopHandler and hasCallbacks only see the most
        // recent runnable.
        mTimeCounter = new Runnable() {
            @Override
            public void run() {
                // Each tick first checks whether all pages have been seen. This lets the hide
                // message be queued even on the last page, where swiping stops.
                checkViewedPages();
                int pageIndex = viewPager.getCurrentItem();
                // Swiping stops once PopupGuide.ONE plus the current index reaches the page count.
                // Otherwise the pager moves one page forward and the runnable reposts itself for
                // another 3 seconds.
                if((PopupGuide.ONE + pageIndex) >= mNumberOfPagesToShow) {
                    Log.d(TAG, "No more pages to swipe");
                    mHandler.removeCallbacks(mTimeCounter);
                    return;
                } else {
                    pageIndex++;
                }
                viewPager.setCurrentItem(pageIndex);
                mHandler.postDelayed(mTimeCounter, 3000L);
            }
        };
        mHandler.postDelayed(mTimeCounter, 3000L);
    }


    @Override
    public void startUpdate(ViewGroup container) {
        super.startUpdate(container);
    }

    public void stopHandler(boolean saveState) {
        // The saved flags are set only for timers that were actually pending, so startHandler
        // never starts a timer that was not running.
        if (mHandler.hasCallbacks(mTimeCounter)) {
            if (saveState) mAutoSwipingActive = true;
            mHandler.removeCallbacks(mTimeCounter);
        }
        if (mHandler.hasMessages(MESSAGE_HIDE_DONE_POPUP)) {
            if (saveState) mHideDoneActive = true;
            mHandler.removeMessages(MESSAGE_HIDE_DONE_POPUP);
        }
    }

    private void checkViewedPages() {
        // Returns early while a hide message is already queued, so repeated ticks do not stack
        // several of them.
        if (mHandler.hasMessages(MESSAGE_HIDE_DONE_POPUP)) return;
        switch (mNumberOfPagesToShow) {
            case 3:
                if (pageSelected[0] && pageSelected[1] && pageSelected[2]) {
                    // For example, with 3 pages, once slots 0, 1 and 2 are all true, the presenter
                    // is asked to close the guide 5 seconds later.
                    mHandler.sendEmptyMessageDelayed(MESSAGE_HIDE_DONE_POPUP, 5000L);
                }
                break;
            case 2:
                if (pageSelected[0] && pageSelected[1]) {
                    mHandler.sendEmptyMessageDelayed(MESSAGE_HIDE_DONE_POPUP, 5000L);
                }
                break;
            case 1:
                if (pageSelected[2]) {
                    mHandler.sendEmptyMessageDelayed(MESSAGE_HIDE_DONE_POPUP, 5000L);
                }
                break;
        }
    }

    private void clearArray() {
        lottieAnimation = null;
        title = null;
        description = null;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page object is the inflated view itself, because instantiateItem returns mView.
        return view == object;
    }

    private static class PopupPagerHandler extends Handler {
        private final WeakReference<PopupGuideContract.Presenter> presenterInstance;

        private PopupPagerHandler(PopupGuideContract.Presenter presenter) {
            super(Looper.getMainLooper());
            presenterInstance = new WeakReference<>(presenter);
        }

        @Override
        public void handleMessage(Message msg) {
            Log.v(TAG, "handleMessage :: msg.what = " + msg.what);
            if (presenterInstance == null) {
                return;
            }
            // Other message codes are logged and otherwise ignored.
            if (msg.what == MESSAGE_HIDE_DONE_POPUP) {
                presenterInstance.get().handlePopupGuideOutsideTouch();
            }
        }
    }
}
