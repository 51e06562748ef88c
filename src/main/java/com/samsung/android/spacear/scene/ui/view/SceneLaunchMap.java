/*
 * A compound view holding a frame that getMapLayout hands out for a map to be placed in, plus a
 * cancel button and a location button. Cancel asks the hosting SceneLaunchActivity to show its
 * list and then hides this view. The location button is passed on to the presenter.
 * isMapViewVisible reports visibility, which showView and hideView switch between VISIBLE and
 * INVISIBLE.
 */
package com.samsung.android.spacear.scene.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.samsung.android.spacear.R;
import com.samsung.android.spacear.scene.SceneLaunchActivity;
import com.samsung.android.spacear.scene.ui.contract.SceneLaunchMapContract;

public class SceneLaunchMap extends ConstraintLayout implements SceneLaunchMapContract.View,
        View.OnClickListener {

    private SceneLaunchMapContract.Presenter mPresenter;
    private FrameLayout mBingMapLayout;
    private ImageButton mCancelButton;
    private ImageView mSceneLocationButton;

    public SceneLaunchMap(Context context){
        super(context);
        initView();
    }

    public SceneLaunchMap(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    @Override
    public void setPresenter(SceneLaunchMapContract.Presenter presenter) {
        mPresenter = presenter;
    }

    @Override
    public void showView() {
        setVisibility(View.VISIBLE);
    }

    @Override
    public void hideView() {
        setVisibility(View.INVISIBLE);
    }

    @Override
    public void initView() {
        // Inflates into this view, so the found children are its own descendants.
        View view = inflate(getContext(), R.layout.scene_launch_map_layout, SceneLaunchMap.this);

        // This frame is what getMapLayout returns; nothing is put into it here.
        mBingMapLayout = view.findViewById(R.id.scene_launch_map_for_entire_scene);
        mCancelButton = view.findViewById(R.id.scene_launch_map_cancel_button);
        mSceneLocationButton = view.findViewById(R.id.scene_launch_map_screen_location);

        mSceneLocationButton.setOnClickListener(this);
        mCancelButton.setOnClickListener(this);
    }

    @Override
    public FrameLayout getMapLayout() {
        return mBingMapLayout;
    }

    @Override
    public boolean isMapViewVisible() {
        // Both INVISIBLE, as set by hideView, and GONE count as not visible.
        return getVisibility() == View.VISIBLE;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.scene_launch_map_cancel_button:
                ((SceneLaunchActivity)getContext()).showList();
                SceneLaunchMap.this.hideView();
                break;
            case R.id.scene_launch_map_screen_location:
                // Requires setPresenter to have been called before the button is tapped.
                mPresenter.handleLocationButtonClicked();
                break;
            default:
                break;
        }

    }
}
