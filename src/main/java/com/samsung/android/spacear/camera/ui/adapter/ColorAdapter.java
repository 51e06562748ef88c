package com.samsung.android.spacear.camera.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.samsung.android.spacear.R;
import com.samsung.android.spacear.camera.contract.ColorAdapterContract;
import com.samsung.android.spacear.camera.plugin.PenMaterialMap;
import com.samsung.android.spacear.camera.plugin.SubItem;
import com.samsung.android.spacear.camera.ui.listener.ColorItemClickListener;
import com.samsung.android.spacear.camera.ui.view.MultiColorView;

import java.util.ArrayList;

/**
 * A class which is responsible for data binding and inflating the layout with relative data
 * we use RecyclerView which contains {@link ColorAdapter#getItemCount()} items
 * each with layout: pen_color_item which has MultiColorView with id color_picker_button
 */
public class ColorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements
    ColorAdapterContract.Model, ColorAdapterContract.View {
    private static final String TAG = ColorAdapter.class.getSimpleName();
    private ColorItemClickListener onItemClickListener;

    private Context mContext;
    private ArrayList<SubItem> mItems = new ArrayList<>();

    /**
     * Keeps the context. Items arrive later through addItems.
     */
    public ColorAdapter(Context context) {
        mContext = context;
    }

    @Override
    public SubItem getItem(int position) {
        return mItems.get(position);
    }

    /**
     * this method should be called when new {@link SubItem ArrayList} is ready
     *
     * @param items an ArrayList of SubItem
     */
    @Override
    public void addItems(ArrayList<SubItem> items) {
        // The list is held by reference, not copied, so clearItem also empties the caller's list.
        // No notify is sent here, so callers call notifyAdapter afterwards.
        mItems = items;
    }

    @Override
    public void clearItem() {
        if (mItems != null) {
            mItems.clear();
        }
    }

    @Override
    public int getItemCount() {
        // Counts 0 when the list is null, because addItems may store whatever it is given.
        return mItems != null ? mItems.size() : 0;
    }

    @Override
    public int getPosition(SubItem item) {
        return mItems.indexOf(item);
    }

    /**
     * get {@link SubItem} object that the selected property is true from mItems
     *
     * @return SubItem object at selected position
     */
    @Override
    public SubItem getSelectedItem() {
        if (mItems != null) {
            for (SubItem item : mItems) {
                if (item.isSelected()) {
                    return item;
                }
            }
        }
        // Returns null for an empty list, a null list, or when no item is selected.
        return null;
    }

    @Override
    public int getSelectedPosition() {
        if (mItems != null) {
            for (SubItem item : mItems) {
                if (item.isSelected()) {
                    // indexOf returns the first item equal to this one.
                    return mItems.indexOf(item);
                }
            }
        }
        // Returns 0 when nothing is selected, the same value as when the first item is selected.
        return 0;
    }

    @Override
    public void notifyAdapter() {
        notifyDataSetChanged();
    }

    @Override
    public void notifyItem(int position, boolean isSelected) {
        // The position must be in range. The model flag is set first, then only that row is
        // rebound.
        mItems.get(position).setSelected(isSelected);
        notifyItemChanged(position);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof PenColorViewHolder) {
            ((PenColorViewHolder) holder).onBind(getItem(position));
        }
    }

    @NonNull
    @Override
    public PenColorViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.pen_color_item, parent, false);
        return new PenColorViewHolder(view);
    }

    @Override
    public void setOnClickListener(ColorItemClickListener clickListener) {
        onItemClickListener = clickListener;
    }

    /**
     * View holder class for this adapter
     * It contains a single MultiColorView with id color_picker_button
     */
    private class PenColorViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private MultiColorView mColorView;
        private SubItem mItem;

        PenColorViewHolder(View itemView) {
            super(itemView);
            mColorView = itemView.findViewById(R.id.color_picker_button);
            mColorView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            onItemClickListener.onSubItemClick(mItem);
        }

        /**
         * load the data based on the provided parameters to the Views
         *
         * @param item object of {@link SubItem} to be set
         */
        void onBind(SubItem item) {
            // The bound item is kept because holders are recycled, and a click must report what
            // this holder shows now.
            mItem = item;
            mColorView.setColorSelected(item.isSelected());
            mColorView.setShowOutLine(true);
            // If the item has material id then set material
            if(item.getMaterial() != 0){
                int drawableId = PenMaterialMap.get(item.getMaterial());
                mColorView.setDrawable(drawableId);
            }
            // If a sticker item has a single color
            else if(item.getColor() != 0){
                mColorView.setColor(item.getColor());
            }
            // If a sticker item has a color list
            else{
                mColorView.setColorList(item.getColorList());
            }
            // This is separate from setColorSelected above. Both are set so the view's selected
            // state and its color selection agree.
            mColorView.setSelected(item.isSelected());
            // accessibility
            mColorView.setContentDescription(item.getName());
        }
    }
}
