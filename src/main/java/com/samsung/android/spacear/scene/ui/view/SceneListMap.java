/*
 * Map screen view that inflates a layout holding a map container and a horizontal scene strip
 * backed by a MapSceneListAdapter with stable ids. Each scene list pushed through
 * onMapSceneListUpdated replaces the adapter data and shows the strip. The strip starts INVISIBLE,
 * and an analytics event is sent each time it switches from hidden to shown. Any touch on this
 * view hides the keyboard on the host SceneListActivity.
 */
package com.samsung.android.spacear.scene.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.samsung.android.spacear.R;
import com.samsung.android.spacear.common.logging.SamsungAnalyticsLogUtil;
import com.samsung.android.spacear.scene.SceneListActivity;
import com.samsung.android.spacear.scene.data.SceneItem;
import com.samsung.android.spacear.scene.ui.contract.SceneListMapContract;
import com.samsung.android.spacear.scene.ui.interfaces.MapSceneItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class SceneListMap extends ConstraintLayout implements SceneListMapContract.View, MapSceneItemClickListener {

    /**
     * Map container returned by getMapLayout; getGoogleMapLayout returns null instead.
     */
    private FrameLayout mBingMapLayout;
    private ConstraintLayout mSceneListTap;
    private MapSceneListAdapter mAdapter;
    private RecyclerView mRecyclerView;

    public SceneListMap(Context context) {
        super(context);
        initView();
    }

    public SceneListMap(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initView();
    }

    @Override
    public void setPresenter(SceneListMapContract.Presenter presenter) {
    }

    @Override
    public void showView() {
        setVisibility(VISIBLE);
    }

    @Override
    public void hideView() {
    }

    @Override
    public void initView() {
        // Inflates into this view itself and is called by both constructors, so the strip starts
        // hidden and the adapter is set before any update arrives.
        View rootView = inflate(getContext(), R.layout.scene_list_map_layout, this);
        mBingMapLayout = rootView.findViewById(R.id.scene_list_map_for_entire_scene);
        mSceneListTap = rootView.findViewById(R.id.scene_list_tap);
        mSceneListTap.setVisibility(INVISIBLE);

        mRecyclerView = rootView.findViewById(R.id.map_scene_list_recycler_view);
        mAdapter = new MapSceneListAdapter(getContext(), new ArrayList<>());
        // Stable ids let the RecyclerView match items across notifyDataSetChanged calls.
        mAdapter.setHasStableIds(true);
        mAdapter.setSceneItemClickListener(this);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
    }

    @Override
    public FrameLayout getMapLayout() {
        return mBingMapLayout;
    }

    @Override
    public FrameLayout getGoogleMapLayout() {
        return null;
    }

    @Override
    public void onMapSceneListUpdated(List<SceneItem> sceneList) {
        // After the data is replaced the strip is shown, even when the new list is empty.
        mAdapter.updateItems(sceneList);
        mAdapter.notifyDataSetChanged();
        setVisibilityRecyclerView(true);
    }

    @Override
    public void onSceneItemClicked(SceneItem sceneItem) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        ((SceneListActivity)(getContext())).hideKeyboard();
        return super.onTouchEvent(event);
    }

    @Override
    public void setVisibilityRecyclerView(boolean enable) {
        // Logs only on the hidden-to-shown change, so repeated updates while the strip is visible
        // send no event.
        if (mSceneListTap.getVisibility() == INVISIBLE && enable) {
            SamsungAnalyticsLogUtil.sendSALog("0003");
        }
        mSceneListTap.setVisibility(enable ? VISIBLE : INVISIBLE);
    }
}
