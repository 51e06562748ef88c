/*
 * Lists the sort options from the scene_list_sort string array and gives the option at
 * selectedPosition the select background. A tap on an option's text stores its position, sends an
 * analytics event, reports the position to the registered SortItemClickListener, then rebinds
 * every row so the highlight moves. The starting highlight comes from the position given to the
 * constructor.
 */
package com.samsung.android.spacear.scene.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.samsung.android.spacear.R;
import com.samsung.android.spacear.common.logging.SamsungAnalyticsLogUtil;

import java.util.Arrays;
import java.util.List;

public class SceneListSortAdapter extends RecyclerView.Adapter<SceneListSortAdapter.SortViewHolder> {

    private List<String> mSortTypeList;
    private Context mContext;
    /**
     * Highlighted position; it is not range-checked, so a value outside the list highlights
     * nothing.
     */
    private int selectedPosition;
    private SortItemClickListener mSortItemClickListener;

    /**
     * Receives the tapped position. It must be set through setSortItemClickListener before any
     * tap, since onClick calls it without a null check.
     */
    public interface SortItemClickListener {
        void onSortItemClicked(int position);
    }

    public SceneListSortAdapter(Context mContext, int previousPosition) {
        this.mContext = mContext;
        this.selectedPosition = previousPosition;
        mSortTypeList = Arrays.asList(this.mContext.getResources().getStringArray(R.array.scene_list_sort));
    }

    @Override
    public int getItemCount() {
        return mSortTypeList.size();
    }

    @Override
    public long getItemId(int position) {
        // Uses the label's hash as the id; RecyclerView reads it only when stable ids are enabled,
        // and two equal labels would share an id.
        return mSortTypeList.get(position).hashCode();
    }

    @Override
    public void onBindViewHolder(SortViewHolder sceneListQuickViewHolder, final int position) {
        sceneListQuickViewHolder.mTextView.setText(mSortTypeList.get(position));
        if (selectedPosition == position) {
            sceneListQuickViewHolder.mSortView.setBackground(mContext.getDrawable(R.drawable.rounded_sort_text_item_select));
        } else {
            sceneListQuickViewHolder.mSortView.setBackground(mContext.getDrawable(R.drawable.rounded_sort_text_item));
        }

        // The listener sits on the text view, so only taps that reach the text change the
        // selection.
        sceneListQuickViewHolder.mTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedPosition = position;
                // Positions 0, 1 and 2 send values 1, 2 and 3; any later position sends no event.
                if (selectedPosition == 0) {
                    SamsungAnalyticsLogUtil.sendSALog("0007", 1L);
                } else if (selectedPosition == 1) {
                    SamsungAnalyticsLogUtil.sendSALog("0007", 2L);
                } else if (selectedPosition == 2) {
                    SamsungAnalyticsLogUtil.sendSALog("0007", 3L);
                }
                // The listener is told before the rebind. The captured position stays valid
                // because the list never changes after construction.
                mSortItemClickListener.onSortItemClicked(position);
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public SortViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.scene_sort_layout, viewGroup, false);
        return new SortViewHolder(view);
    }

    public class SortViewHolder extends RecyclerView.ViewHolder {
        ConstraintLayout mSortView;
        TextView mTextView;

        public SortViewHolder(View view) {
            super(view);
            mSortView = view.findViewById(R.id.sort_item_view);
            mTextView = view.findViewById(R.id.sort_item);
        }
    }

    public void setSortItemClickListener(SortItemClickListener listener) {
        mSortItemClickListener = listener;
    }
}
