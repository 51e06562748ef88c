/*
 * Shows pen types as buttons and acts as both model and view of PenTypeAdapterContract. Each cell
 * stacks a highlighted and a plain ImageButton and shows one of them depending on the PenItem's
 * selected flag, animating the one that appears. notifyItem sets that flag and rebinds the row,
 * which replays the animation. A click on either button hands the bound PenItem to the
 * PenItemClickListener. getSelectedPosition returns the first selected item's index and falls back
 * to 0.
 */
package com.samsung.android.spacear.camera.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.PathInterpolator;
import android.widget.ImageButton;

import androidx.recyclerview.widget.RecyclerView;

import com.samsung.android.spacear.R;
import com.samsung.android.spacear.camera.contract.PenTypeAdapterContract;
import com.samsung.android.spacear.camera.plugin.PenItem;
import com.samsung.android.spacear.camera.ui.listener.PenItemClickListener;

import java.util.ArrayList;

public class PenTypeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements PenTypeAdapterContract.Model, PenTypeAdapterContract.View {

    private static final String TAG = "PenTypeAdapter";
    private ArrayList<PenItem> mItems = new ArrayList<>();
    private Context mContext;
    private PenItemClickListener onItemClickListener;

    public PenTypeAdapter(Context context) {
        mContext = context;
    }

    @Override
    public void addItems(ArrayList<PenItem> items) {
        // Stores the caller's list itself, so clearItem empties it too. Callers follow this with
        // notifyAdapter, since nothing is notified here.
        this.mItems = items;
    }

    @Override
    public void clearItem() {
        if (mItems != null) {
            mItems.clear();
        }
    }

    @Override
    public PenItem getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public int getItemCount() {
        return mItems != null ? mItems.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // The item's type becomes the view type, although onCreateViewHolder inflates the same
        // layout for every type.
        return mItems.get(position).getType();
    }

    @Override
    public int getPosition(PenItem item) {
        return mItems.indexOf(item);
    }

    @Override
    public int getSelectedPosition() {
        if (mItems != null) {
            for (PenItem penItem : mItems) {
                if(penItem.isSelected()) {
                    return mItems.indexOf(penItem);
                }
            }
        }
        // Also returned when no item is selected or the list is null.
        return 0;
    }

    @Override
    public void notifyAdapter() {
        notifyDataSetChanged();
    }

    @Override
    public void notifyItem(int position, boolean isSelect) {
        // Only this position's flag changes; unselecting the old position takes a second call.
        mItems.get(position).setSelected(isSelect);
        notifyItemChanged(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof PenTypeViewHolder) {
            PenTypeViewHolder penTypeViewHolder = (PenTypeViewHolder) holder;
            PenItem item = getItem(position);
            penTypeViewHolder.onBind(item);
        }
    }

    @Override
    public PenTypeViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.pen_type_item, viewGroup, false);
        PenTypeViewHolder penTypeViewHolder = new PenTypeViewHolder(v);
        return penTypeViewHolder;
    }

    @Override
    public void setOnClickListener(PenItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    private class PenTypeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        PenItem mItem;
        private ImageButton mSelectedButton;
        private ImageButton mUnselectedButton;

        PenTypeViewHolder(View itemView) {
            super(itemView);
            // Both buttons share one click handler, so tapping whichever one is visible reports
            // the same item.
            mSelectedButton = (ImageButton) itemView.findViewById(R.id.pen_type_item_selected);
            mSelectedButton.setOnClickListener(this);
            mUnselectedButton = (ImageButton) itemView.findViewById(R.id.pen_type_item_unselected);
            mUnselectedButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Passes the item stored by the last onBind. The listener has to be set before any
            // click.
            onItemClickListener.onPenItemClick(mItem);
        }

        void onBind(PenItem item) {
            mItem = item;
            mSelectedButton.setImageResource(item.getSelectedPenImage());
            mUnselectedButton.setImageResource(item.getUnSelectedPenImage());
            // The highlighted button is always in the selected state and the plain one never is,
            // so each keeps its own drawable state and only visibility decides which is seen.
            mSelectedButton.setSelected(true);
            mSelectedButton.setContentDescription(item.getPenName());
            mSelectedButton.semSetHoverPopupType(0);
            // The pen name becomes both the content description and the tooltip on both buttons,
            // since either one may be the visible one.
            mSelectedButton.setTooltipText(item.getPenName());
            mUnselectedButton.setSelected(false);
            mUnselectedButton.setContentDescription(item.getPenName());
            mUnselectedButton.semSetHoverPopupType(0);
            mUnselectedButton.setTooltipText(item.getPenName());
            // Runs on every bind, so a row scrolled back into view replays its entry animation as
            // well.
            setSelectedViewVisibility(item.isSelected());
        }

        void setSelectedViewVisibility(boolean isSelect) {
            if (isSelect) {
                // Selected: the highlighted button fades from 0.45 to full alpha while growing
                // from 0.86 to 1.0 scale over 300 ms. The plain button becomes INVISIBLE, which
                // keeps its layout space.
                mSelectedButton.setVisibility(View.VISIBLE);
                mSelectedButton.setAlpha(0.45f);
                mSelectedButton.setScaleX(0.86f);
                mSelectedButton.setScaleY(0.86f);
                // The easing follows a cubic Bézier curve with control points (0.4, 0) and (0.2,
                // 1); the same curve is used for the unselected case.
                mSelectedButton.animate().scaleX(1.0f).scaleY(1.0f).alpha(1.0f).setDuration(300L).setInterpolator(new PathInterpolator(0.4f, 0f, 0.2f, 1.0f));
                mUnselectedButton.setVisibility(View.INVISIBLE);
            } else {
                // Unselected: the highlighted button is hidden while the plain one fades in from
                // 0.45 alpha and shrinks from 1.1 to 1.0 scale over 300 ms.
                mSelectedButton.setVisibility(View.INVISIBLE);
                mUnselectedButton.setVisibility(View.VISIBLE);
                mUnselectedButton.setAlpha(0.45f);
                mUnselectedButton.setScaleX(1.1f);
                mUnselectedButton.setScaleY(1.1f);
                mUnselectedButton.animate().scaleX(1.0f).scaleY(1.0f).alpha(1.0f).setDuration(300L).setInterpolator(new PathInterpolator(0.4f, 0f, 0.2f, 1.0f));
            }
        }
    }
}
