/*
 * Shows a horizontal strip of pen stamps. Construction inflates a layout, attaches a
 * PenStampAdapter to its RecyclerView and scrolls to the adapter's selected stamp. Callers reach
 * the adapter through getStampAdapter, and showView scrolls to the current selection again before
 * fading the popup in.
 */
package com.samsung.android.spacear.camera.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.samsung.android.spacear.R;
import com.samsung.android.spacear.camera.ui.adapter.PenStampAdapter;
import com.samsung.android.view.animation.SineInOut33;

import java.util.Objects;

public class StampPopup extends RelativeLayout {
    private static final String TAG = StampPopup.class.getSimpleName();
    private PenStampAdapter mStampAdapter;
    private RecyclerView mStampRecyclerView;
    public StampPopup(Context context) {
        this(context, null);
    }

    public StampPopup(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initView(context);
    }

    public PenStampAdapter getStampAdapter() {
        return mStampAdapter;
    }

    /**
     * Uses INVISIBLE rather than GONE, so the popup keeps its layout space while hidden.
     */
    public void hideView() {
        setVisibility(View.INVISIBLE);
    }

    /**
     * Only VISIBLE counts; both INVISIBLE and GONE report false.
     */
    public boolean isVisible() {
        return getVisibility() == View.VISIBLE;
    }

    public void showView() {
        // The selection may have changed since the last show, so the list moves to it before the
        // fade begins.
        mStampRecyclerView.scrollToPosition(mStampAdapter.getSelectedPosition());
        setVisibility(View.VISIBLE);
        // Fades from fully transparent to opaque over 100 ms.
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setDuration(100);
        alphaAnimation.setInterpolator(new SineInOut33());
        startAnimation(alphaAnimation);
    }

    private void initView(Context context) {
        View root = inflate(context, R.layout.pen_stamp_popup_layout, this);
        mStampRecyclerView = root.findViewById(R.id.stamp_recycler_view);
        // The adapter must exist before showView runs, because showView reads its selected
        // position.
        mStampAdapter = new PenStampAdapter(getContext());
        mStampRecyclerView.setAdapter(mStampAdapter);
        mStampRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        mStampRecyclerView.setHasFixedSize(true);
        // Spaces the items using a pixel size read from a dimension resource.
        mStampRecyclerView.addItemDecoration(new MarginItemDecoration(getContext().getResources().getDimensionPixelSize(R.dimen.pen_stamp_recycler_Item_margin)));
        // The layout manager is set just above, so requireNonNull does not throw here.
        Objects.requireNonNull(mStampRecyclerView.getLayoutManager()).scrollToPosition(mStampAdapter.getSelectedPosition());
    }

    public void rotateView(float angle) {
    }
}
