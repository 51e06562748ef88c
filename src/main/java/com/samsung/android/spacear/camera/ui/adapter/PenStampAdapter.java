/*
 * Shows pen stamps as image cells and serves as both the model and the view side of
 * PenStampAdapterContract, so a presenter can load items, query them and refresh rows through one
 * object. The selected flag lives on each StampItem. notifyItem changes it and rebinds that row,
 * and onBind shows it through the cell's selected state. Clicks go straight to the
 * StampItemClickListener with the bound item, leaving any selection change to whoever handles the
 * click.
 */
package com.samsung.android.spacear.camera.ui.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.samsung.android.spacear.R;
import com.samsung.android.spacear.camera.contract.PenStampAdapterContract;
import com.samsung.android.spacear.camera.plugin.StampItem;
import com.samsung.android.spacear.camera.ui.listener.StampItemClickListener;

import java.util.ArrayList;

public class PenStampAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements PenStampAdapterContract.Model, PenStampAdapterContract.View {
    private static final String TAG = PenStampAdapter.class.getSimpleName();

    /**
     * addItems replaces this reference with the caller's list, so clearItem then empties the
     * caller's list too.
     */
    private ArrayList<StampItem> mItems = new ArrayList<>();
    private Context mContext;
    private StampItemClickListener onItemClickListener;

    public PenStampAdapter(Context context) {
        mContext = context;
    }

    @Override
    public void addItems(ArrayList<StampItem> items) {
        // No notification is sent here; notifyAdapter has to follow for the rows to appear.
        mItems = items;
    }

    @Override
    public void clearItem() {
        if (mItems != null)
            mItems.clear();
    }

    @Override
    public StampItem getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public int getItemCount() {
        return mItems != null ? mItems.size() : 0;
    }

    @Override
    public int getPosition(StampItem item) {
        // indexOf compares with equals and returns -1 for an absent item.
        return mItems.indexOf(item);
    }

    @Override
    public int getSelectedPosition() {
        // Returns the first selected item's index, or 0 when none is selected or the list is null,
        // so a result of 0 does not tell "none" apart from the first item.
        if (mItems != null) {
            for (StampItem stampItem : mItems) {
                if(stampItem.isSelected()) {
                    return mItems.indexOf(stampItem);
                }
            }
        }
        return 0;
    }

    @Override
    public void notifyAdapter() {
        notifyDataSetChanged();
    }

    @Override
    public void notifyItem(int position, boolean isSelect) {
        // Only this item's flag changes; clearing the previous selection takes a separate call.
        mItems.get(position).setSelected(isSelect);
        notifyItemChanged(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof PenStampViewHolder) {
            PenStampViewHolder penStampViewHolder = (PenStampViewHolder) holder;
            StampItem item = getItem(position);
            penStampViewHolder.onBind(item);
        }
    }

    @Override
    public PenStampViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.pen_stamp_item, viewGroup, false);
        PenStampViewHolder penStampViewHolder = new PenStampViewHolder(v);
        return penStampViewHolder;
    }

    @Override
    public void setOnClickListener(StampItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    private class PenStampViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private StampItem mItem;
        private RelativeLayout mBackgroundView;
        private ImageView mStampView;

        PenStampViewHolder(View itemView) {
            super(itemView);
            mBackgroundView = (RelativeLayout) itemView.findViewById(R.id.pen_stamp_view_layout);
            mBackgroundView.setOnClickListener(this);
            mStampView = (ImageView) itemView.findViewById(R.id.stamp_image);
        }

        @Override
        public void onClick(View view) {
            // Passes the item stored by the last onBind. The listener has to be set before any
            // click.
            onItemClickListener.onStampClick(mItem);
        }

        void onBind(StampItem item) {
            Log.d(TAG, "onBind Name : " + item.getStampName() + ", selected : "+ item.isSelected());
            mItem = item;
            mStampView.setImageResource(item.getResourceId());
            // Selection is shown through the background view's selected state, not by swapping
            // images.
            mBackgroundView.setSelected(item.isSelected());
            mBackgroundView.setContentDescription(item.getStampName());
        }
    }
}
