/*
 * Lists twenty effect rows labeled "Effect 1" to "Effect 20" with single selection. The selected
 * index lives in the adapter, and a click rebinds only the old and new rows so exactly one shows
 * as selected.
 */
package com.samsung.android.spacear.camera.ui.adapter;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.samsung.android.spacear.R;

public class EffectListAdapter extends RecyclerView.Adapter<EffectListAdapter.EffectListViewHolder> {
    private static final String TAG = EffectListAdapter.class.getSimpleName();

    /**
     * -1 means no row is selected, since no position matches it at bind time.
     */
    private int mSelectedPosition = -1;

    @NonNull
    @Override
    public EffectListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.text_effects_list_item, parent, false);
        return new EffectListViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull EffectListViewHolder holder, int position) {
        holder.itemView.setSelected(mSelectedPosition == position);
        // Labels are 1-based, so position 0 shows "Effect 1".
        holder.effectTextView.setText("Effect " + (position + 1));
    }

    @Override
    public int getItemCount() {
        return 20;
    }

    class EffectListViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView effectTextView;

        public EffectListViewHolder(@NonNull View itemView) {
            super(itemView);
            effectTextView = itemView.findViewById(R.id.placing_screen_effect_list_item_text_view);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            Log.d(TAG, "onClick on effect list item");
            // Clicking the row that is already selected does nothing. Otherwise the old row is
            // rebound before the index moves and the new row after, so one clears and the other
            // highlights.
            if (mSelectedPosition != getAdapterPosition()) {
                notifyItemChanged(mSelectedPosition);
                mSelectedPosition = getAdapterPosition();
                notifyItemChanged(mSelectedPosition);
            }
        }
    }

}
