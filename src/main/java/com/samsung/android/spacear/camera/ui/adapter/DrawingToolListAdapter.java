/*
 * Shows drawing tools as image buttons in a RecyclerView. Only tools whose setting value is in a
 * fixed set are enabled and fully opaque, and a click reports the tool's setting value rather than
 * its position. rotateViews stores a degree and rebinds every row, so each button animates to that
 * rotation on bind.
 */
package com.samsung.android.spacear.camera.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.samsung.android.spacear.R;
import com.samsung.android.spacear.camera.contract.DrawingToolListAdapterContract;
import com.samsung.android.spacear.camera.plugin.DrawingToolContent.DrawingToolItem;
import com.samsung.android.spacear.camera.ui.listener.DrawingToolItemClickListener;
import com.samsung.android.spacear.camera.util.AnimationUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class DrawingToolListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    implements DrawingToolListAdapterContract.Model, DrawingToolListAdapterContract.View {
    private static final String TAG = DrawingToolListAdapter.class.getSimpleName();

    private final ArrayList<DrawingToolItem> mItems;
    /**
     * Setting values of the tools that can be used. Any other value binds as a disabled button at
     * half opacity.
     */
    private final Set<Integer> mEnabledToolsSet;

    private DrawingToolItemClickListener onItemClickListener;
    private float mDegree = 0;

    public DrawingToolListAdapter(ArrayList<DrawingToolItem> items) {
        mItems = items;
        mEnabledToolsSet = new HashSet<>();
        // Filled once in the constructor and never changed afterwards.
        mEnabledToolsSet.add(2);
        mEnabledToolsSet.add(4);
        mEnabledToolsSet.add(1);
        mEnabledToolsSet.add(7);
        mEnabledToolsSet.add(6);
    }


    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public void notifyAdapter() {
        this.notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ItemViewHolder) {
            ImageButton mItemButton = ((ItemViewHolder) holder).mItemButton;
            mItemButton.setImageResource(mItems.get(position).getToolItemResId());
            // Enabled state and opacity come from the same membership test, so a tool is either
            // usable and opaque or disabled and at 0.5 alpha.
            mItemButton.setEnabled(mEnabledToolsSet.contains(mItems.get(position).getSettingValue()));
            mItemButton.setAlpha(mEnabledToolsSet.contains(mItems.get(position).getSettingValue())? 1f: 0.5f);
            AnimationUtil.rotationAnimation(mItemButton, mDegree);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.drawing_tool_item, parent, false);
        return new ItemViewHolder(view);
    }

    /**
     * Rebinding everything is how the new degree reaches the buttons on screen, because
     * onBindViewHolder starts the rotation animation.
     */
    public void rotateViews(float degree) {
        mDegree = degree;
        this.notifyDataSetChanged();
    }

    @Override
    public void setOnClickListener(DrawingToolItemClickListener clickListener) {
        onItemClickListener = clickListener;
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageButton mItemButton;

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            // getAdapterPosition is -1 (NO_POSITION) while the holder is detached or its layout is
            // pending, so such clicks are ignored.
            if(onItemClickListener != null && position >= 0) {
                onItemClickListener.onDrawingToolItemClick(mItems.get(position).getSettingValue());
            }
        }

        ItemViewHolder(View itemView) {
            super(itemView);
            mItemButton = itemView.findViewById(R.id.drawing_tool_type_item);
            mItemButton.setOnClickListener(this);
        }
    }
}
