/*
 * A linear layout with a cancel image button and a placing text control, each forwarding its
 * clicks to the presenter given through setPresenter; the presenter in turn drives the view
 * through the enable, disable, show and hide calls. setPresenter must be called before the first
 * click, because onClick dereferences the presenter field with no null check.
 */
package com.samsung.android.spacear.camera.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.samsung.android.spacear.R;
import com.samsung.android.spacear.camera.contract.PlacingButtonContract;

public class PlacingScreen extends LinearLayout implements PlacingButtonContract.View, View.OnClickListener {

    private PlacingButtonContract.Presenter mPresenter;
    TextView mPlacingButton;

    public PlacingScreen(Context context) {
        super(context);
        initView(context);
    }

    public PlacingScreen(Context context, AttributeSet attr) {
        super(context, attr);
        initView(context);
    }

    @Override
    public void disablePlacingButton() {
        // The disabled state is shown by dimming the control to 40% opacity as well as blocking
        // clicks; enablePlacingButton restores both.
        mPlacingButton.setAlpha(0.4f);
        mPlacingButton.setEnabled(false);
    }

    @Override
    public void enablePlacingButton() {
        mPlacingButton.setAlpha(1.0f);
        mPlacingButton.setEnabled(true);
    }

    @Override
    public void hideView() {
        // INVISIBLE keeps the layout's space, so surrounding views do not shift while it is
        // hidden.
        setVisibility(INVISIBLE);
    }

    @Override
    public void onClick(View view) {
        // Ids other than the two registered buttons match no case and are ignored.
        switch (view.getId()) {
            case R.id.placing_screen_cancel_button:
                mPresenter.handleCancelButtonClicked();
                break;
            case R.id.placing_screen_placing_button:
                mPresenter.handlePlacingButtonClicked();
                break;
        }
    }

    @Override
    public void rotateView(float rotation) {
    // no-op
    }

    @Override
    public void setPresenter(PlacingButtonContract.Presenter presenter) {
        mPresenter = presenter;
    }

    @Override
    public void showView() {
        setVisibility(VISIBLE);
    }

    private void initView(Context context) {
        // The layout is inflated with this as root, so its children attach here and findViewById
        // searches this layout.
        View view = inflate(context, R.layout.placing_screen_layout, this);
        ImageButton cancelButton = view.findViewById(R.id.placing_screen_cancel_button);
        cancelButton.setOnClickListener(this);

        mPlacingButton = view.findViewById(R.id.placing_screen_placing_button);
        mPlacingButton.setOnClickListener(this);
    }
}
