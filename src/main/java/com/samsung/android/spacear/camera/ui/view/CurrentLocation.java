/*
 * Full-screen panel for the current-location step. It inflates its own layout, hands the map
 * background container to the presenter, and forwards start-doodle taps to it. Showing and hiding
 * only toggle visibility without animation, and rotation requests are ignored.
 */
package com.samsung.android.spacear.camera.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.samsung.android.spacear.R;
import com.samsung.android.spacear.camera.contract.CurrentLocationContract;

public class CurrentLocation extends ConstraintLayout implements CurrentLocationContract.View, View.OnClickListener {

    private CurrentLocationContract.Presenter mPresenter;
    private FrameLayout mGoogleMapBackLayout;
    private TextView mStartDoodleButton;

    public CurrentLocation(Context context) {
        super(context);

        initView(context);
    }

    public CurrentLocation(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView(context);
    }

    @Override
    public FrameLayout getGoogleMapLayout() {
        return mGoogleMapBackLayout;
    }

    @Override
    public void hideView() {
        setVisibility(INVISIBLE);
    }

    /**
     * The tap goes straight to the presenter, so setPresenter must be called before the button can
     * be pressed.
     */
    @Override
    public void onClick(View v) {
        final int viewId = v.getId();

        if (viewId == R.id.current_location_start_doodle_button) {
            mPresenter.onStartDoodleButtonClicked();
        }
    }

    @Override
    public void rotateView(float degree) {
    }

    @Override
    public void setPresenter(CurrentLocationContract.Presenter presenter) {
        mPresenter = presenter;
    }

    @Override
    public void showView() {
        setVisibility(VISIBLE);
    }

    private void initView(Context context) {
        // Inflating with this as the root attaches the layout's children to this view, so the
        // lookups below search this view's own tree.
        View view = inflate(context, R.layout.current_location, this);

        mGoogleMapBackLayout = view.findViewById(R.id.current_location_google_map_background);
        mStartDoodleButton = view.findViewById(R.id.current_location_start_doodle_button);

        mStartDoodleButton.setOnClickListener(this);
    }
}
