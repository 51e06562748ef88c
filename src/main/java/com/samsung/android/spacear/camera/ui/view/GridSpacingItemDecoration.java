/*
 * Gives each grid cell its offsets from its adapter position and a column count. With includeEdge,
 * every cell gets full spacing left and right, the first row gets top spacing, and every cell gets
 * bottom spacing, doubled when doubleBottom is set. Otherwise the spacing is split across columns
 * so the gaps between columns equal the spacing, and each row after the first gets top spacing.
 */
package com.samsung.android.spacear.camera.ui.view;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * An {@link RecyclerView.ItemDecoration} that allows the entire
 * spacing around each cell to be defined.
 */
public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

    private boolean doubleBottom;
    private boolean includeEdge;
    private int spacing;
    private int spanCount;

    public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge, boolean doubleBottom) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
        this.doubleBottom = doubleBottom;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int column = position % spanCount;

        if (includeEdge) {
            outRect.left = spacing;
            outRect.right = spacing;
            // Positions below spanCount are the first row, since positions fill rows in order.
            if (position < spanCount) { // top edge
                outRect.top = spacing;
            }

            outRect.bottom = doubleBottom ? (spacing * 2) : spacing;
        } else {
            // Example with 4 columns and spacing 20: the left/right pairs are 0/15, 5/10, 10/5 and
            // 15/0, so each inner gap sums to 20 and the outer edges get none.
            outRect.left = spacing * column / spanCount;
            outRect.right = spacing - (column + 1) * spacing / spanCount;
            if (position >= spanCount) {
                outRect.top = spacing;
            }
        }

        // Cope with RTL
        if(parent.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            // Mirrors the horizontal offsets for right-to-left layouts; in includeEdge mode both
            // sides are equal, so the swap changes nothing.
            int right = outRect.left;
            outRect.left = outRect.right;
            outRect.right = right;
        }
    }
}
