/*
 * A camera overlay that shows and hides a scan guide, anchor hosting and resolving cards, and
 * three tracking-error panels, acting as the view side of a notifier contract whose presenter
 * arrives through setPresenter. The constructors inflate the layout once and cache each child view
 * in fields that the other methods rely on. Hosting progress comes in through setAnchorAnimation,
 * cancel taps go back to the presenter as type 1 or 2, and tracking-state changes pick one error
 * panel on the UI thread. While any guide or error panel is visible, touches on this layout are
 * consumed.
 */
package com.samsung.android.spacear.camera.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.google.ar.core.TrackingFailureReason;
import com.samsung.android.spacear.R;
import com.samsung.android.spacear.camera.SpaceArActivity;
import com.samsung.android.spacear.camera.contract.NotifierContract;
import com.samsung.android.spacear.common.logging.SamsungAnalyticsLogUtil;
import com.samsung.android.spacear.common.util.Util;

public class Notifier extends RelativeLayout implements NotifierContract.View, View.OnClickListener {
    private static final String TAG = Notifier.class.getSimpleName();

    private ConstraintLayout mHostGuideView;
    private ConstraintLayout mResolveGuideView;
    private LinearLayout mScanGuideView;
    private LinearLayout mScanGuideContentView;
    private TextView mHostProgress;
    private ProgressBar mHostProgressBar;
    private ImageView mResolveGuide;
    private ImageButton mCancelHost;
    private ImageButton mCancelResolve;
    private ConstraintLayout mErrorLightView;
    private ConstraintLayout mErrorMotionView;
    private ConstraintLayout mErrorFeatureView;

    /**
     * Null until setPresenter is called; onClick dereferences it, so the presenter must be set
     * before either cancel button can be tapped.
     */
    private NotifierContract.Presenter mPresenter;
    private int mHostOrResolve = 0;

    public Notifier(Context context) {
        super(context);
        // Both constructors must run initView, since every view field stays null without it.
        initView(context);
    }

    public Notifier(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    @Override
    public void setPresenter(NotifierContract.Presenter presenter) {
        mPresenter = presenter;
    }

    @Override
    public void hideView() {
        // INVISIBLE keeps the layout's space reserved, unlike GONE.
        setVisibility(View.INVISIBLE);
    }

    @Override
    public void showView() {
        setVisibility(View.VISIBLE);
    }

    @Override
    public void setScanGuideVisibility(boolean enable) {
        mScanGuideView.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void setAnchorGuideVisibility(int type, boolean enable, String thumbnailPath) {
        // type 1 is hosting, anything else is resolving
        if (type == 1) {
            mHostGuideView.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
            // Progress is reset on both show and hide, so the next hosting run always starts at
            // 0%.
            mHostProgressBar.setProgress(0);
            mHostProgress.setText("0%");
        } else {
            mResolveGuideView.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
            mResolveGuide.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
            if (enable) {
                // The screen id is logged only when the resolve card is shown, not when it is
                // hidden.
                SamsungAnalyticsLogUtil.setSAScreenId("011");
            }
            // A null path leaves whatever image the card already held.
            if (thumbnailPath != null) {
                // Loading with the application context ties the request to the app's lifecycle
                // rather than this view's. With both disk and memory caches skipped, a file
                // rewritten at the same path is read again instead of served from cache.
                Glide.with(getContext().getApplicationContext())
                        .load(thumbnailPath)
                        .apply(new RequestOptions()
                                .transforms(new CenterCrop(), new RoundedCorners(
                                        getContext().getResources().getDimensionPixelSize(
                                                R.dimen.resolve_card_radius)))
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .skipMemoryCache(true))
                        .into(mResolveGuide);
            }
        }
    }

    @Override
    public boolean getAnchorGuideVisibility() {
        // Returns false when the hosting view was not found in the layout.
        if (mHostGuideView == null) {
            return false;
        } else {
            return mHostGuideView.getVisibility() == View.VISIBLE;
        }
    }

    @Override
    public boolean getResolveGuideVisibility() {
        if (mResolveGuideView == null) {
            return false;
        } else {
            return mResolveGuideView.getVisibility() == View.VISIBLE;
        }
    }

    @Override
    public void rotateView(float angle) {
        // When landscape is supported the scan content is left unrotated, and only the scan
        // content, not the whole overlay, follows the given angle.
        if (Util.isLandscapeModeSupported(getContext())) {
            return;
        }

        mScanGuideContentView.setRotation(angle);
    }

    @Override
    public void setAnchorAnimation(int type, float ratio) {
        // The cast truncates, so a ratio of 0.457 gives 45 and the text "45%". Types other than 1
        // are ignored, so resolving shows no percentage.
        int percent = (int) (ratio * 100);
        String progressText = percent + "%";
        if (type == 1) {
            mHostProgressBar.setProgress(percent);
            mHostProgress.setText(progressText);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Returning true consumes the event, and returning false lets it pass on. The scan guide
        // alone is enough to block touches.
        if (mScanGuideView.getVisibility() == View.VISIBLE) {
            return true;
        }
        return mHostGuideView.getVisibility() == View.VISIBLE
                || mResolveGuideView.getVisibility() == View.VISIBLE
                || mErrorFeatureView.getVisibility() == View.VISIBLE
                || mErrorLightView.getVisibility() == View.VISIBLE
                || mErrorMotionView.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.host_cancel) {
            // Type 1 is hosting and 2 is resolving, matching the type codes of
            // setAnchorGuideVisibility. Only the resolve cancel also sends an analytics event.
            mPresenter.handleCancelHostResolveButton(1, false);
        } else if (id == R.id.resolve_cancel) {
            SamsungAnalyticsLogUtil.sendSALog("0086", "1");
            mPresenter.handleCancelHostResolveButton(2, false);
        }
    }

    @Override
    public void setCameraModeIndicatorState(boolean indicatorState, TrackingFailureReason reason) {
        Log.d(TAG, indicatorState + " " + reason);
        // Assumes this view lives in a SpaceArActivity; any other context makes the cast throw.
        SpaceArActivity spaceArActivity = (SpaceArActivity) getContext();
        // View changes are posted to the UI thread, so the method can be called from any thread.
        spaceArActivity.getActivity().runOnUiThread(() -> {
            if (indicatorState) {
                mErrorLightView.setVisibility(View.GONE);
                mErrorFeatureView.setVisibility(View.GONE);
                mErrorMotionView.setVisibility(View.GONE);
            } else {
                // Each known failure reason shows exactly one panel and hides the other two. Any
                // other reason leaves the panels as they were. The reason must be non-null when
                // indicatorState is false, or the switch throws.
                switch (reason) {
                    case INSUFFICIENT_LIGHT:
                        mErrorLightView.setVisibility(View.VISIBLE);
                        mErrorFeatureView.setVisibility(View.GONE);
                        mErrorMotionView.setVisibility(View.GONE);
                        // The soft keyboard is dismissed so it does not sit over the error panel.
                        hideKeyboard();
                        break;
                    case EXCESSIVE_MOTION:
                        mErrorLightView.setVisibility(View.GONE);
                        mErrorFeatureView.setVisibility(View.GONE);
                        mErrorMotionView.setVisibility(View.VISIBLE);
                        hideKeyboard();
                        break;
                    case INSUFFICIENT_FEATURES:
                        mErrorLightView.setVisibility(View.GONE);
                        mErrorFeatureView.setVisibility(View.VISIBLE);
                        mErrorMotionView.setVisibility(View.GONE);
                        hideKeyboard();
                        break;
                    default:
                        //do nothing
                }
            }
        });
    }

    private void hideKeyboard(){
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // A covered-keyboard device is closed by toggling input, while other devices hide input
        // bound to this view's window.
        boolean mIsKeyboardCovered = isMobileKeyboardAvailable(getContext());
        // Nothing happens when no keyboard is showing, so a toggle can't open one by mistake.
        if(isKeyboardOpened(getContext())) {
            if(mIsKeyboardCovered) {
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            } else {
                imm.hideSoftInputFromWindow(getWindowToken(), 0);
            }
        }
    }

    private static boolean isKeyboardOpened(Context context){
        InputMethodManager imm = (InputMethodManager) context.
                getSystemService(Context.INPUT_METHOD_SERVICE);
        // Without an input method service the keyboard is treated as closed.
        if(imm != null){
            return imm.semIsInputMethodShown();
        }
        return false;
    }

    private static boolean isMobileKeyboardAvailable(Context mContext){
        // True only when the configuration value is exactly 1.
        return mContext.getResources().getConfiguration().semMobileKeyboardCovered == 1;
    }

    private void initView(Context context) {
        // Passing this as the root attaches the layout as children, so the lookups below search
        // this view's own tree.
        View notifierView = inflate(context, R.layout.camera_notifier_view, this);
        mScanGuideView = notifierView.findViewById(R.id.scan_guide);
        mScanGuideContentView = notifierView.findViewById(R.id.scan_guide_content);
        mHostGuideView = notifierView.findViewById(R.id.hosting_guide_view);
        mResolveGuideView = notifierView.findViewById(R.id.resolve_guide_view);
        mErrorLightView = notifierView.findViewById(R.id.error_light_view);
        mErrorMotionView = notifierView.findViewById(R.id.error_motion_view);
        mErrorFeatureView = notifierView.findViewById(R.id.error_feature_view);
        mHostProgressBar = notifierView.findViewById(R.id.progress_bar);
        mHostProgress = notifierView.findViewById(R.id.host_bar_progress);
        mResolveGuide = notifierView.findViewById(R.id.resolve_guide_image);
        mCancelHost = notifierView.findViewById(R.id.host_cancel);
        mCancelResolve = notifierView.findViewById(R.id.resolve_cancel);
        // Both cancel buttons share one listener, and onClick tells them apart by view id.
        mCancelHost.setOnClickListener(this);
        mCancelResolve.setOnClickListener(this);
    }
}
