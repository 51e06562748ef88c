/*
 * Shows the fixed list of text effects from TextEffectsItems.ITEMS in a RecyclerView for the text
 * placing screen. Each row gets a Glide-loaded thumbnail, an optional indicator drawable, and a
 * label that is visible only for the entry whose id is -1. The selected position is stored by
 * callers through setSelectedEffectPosition and is read only when filtering clicks. A tap on a row
 * or its label passes the adapter position to the TextEffectsItemClickListener unless that row is
 * already selected.
 */
package com.samsung.android.spacear.camera.ui.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.samsung.android.spacear.R;
import com.samsung.android.spacear.camera.plugin.text.TextEffectsItems;

import java.util.List;

/*
* Adapter implementation used for Effects List display in text placing screen.
*/
public class TextEffectsAdapter extends RecyclerView.Adapter<TextEffectsAdapter.EffectListViewHolder> {

    private static final String TAG = EffectListAdapter.class.getSimpleName();

    private Context mContext;
    private List<TextEffectsItems.TextEffectsItemData> mItems;
    private TextEffectsItemClickListener mListener;
    /**
     * A value of -1 means nothing is selected, so a tap on any row is forwarded.
     */
    private int mSelectedPosition = -1;

    public TextEffectsAdapter(Context context) {
        mContext = context;
        mItems = TextEffectsItems.ITEMS;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public long getItemId(int position) {
        // Stable ids are the effect ids from the item data, not the row indices.
        return mItems.get(position).getTextEffectId();
    }

    public int getSelectedEffectPosition() {
        return mSelectedPosition;
    }

    public void setSelectedEffectPosition(int position) {
        // This only stores the value: no row is rebound, and the bind code does not read it.
        mSelectedPosition = position;
    }

    @Override
    public void onBindViewHolder(EffectListViewHolder holder, int position) {
        // The entry with id -1 keeps its text label visible. The others hide it with INVISIBLE,
        // which keeps the label's layout space.
        if (mItems.get(position).getTextEffectId() == -1)
            holder.effectTextView.setVisibility(View.VISIBLE);
        else
            holder.effectTextView.setVisibility(View.INVISIBLE);

        Glide.with(mContext)
                .load(mItems.get(position).getTextEffectBackgroundId())
                .into(holder.effectThumbnail);

        int indicatorImageResourceId = mItems.get(position).getTextEffectIndicator();
        // An indicator value of -1 sets a null drawable, so a recycled holder does not show the
        // previous row's indicator.
        holder.effectIndicator.setImageDrawable
                (indicatorImageResourceId != -1 ?
                        mContext.getDrawable(indicatorImageResourceId) : null);
    }

    @Override
    public EffectListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.text_effects_list_item, parent, false);
        return new EffectListViewHolder(itemView);
    }

    public void setItemClickListener(TextEffectsItemClickListener listener) {
        mListener = listener;
    }

    class EffectListViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView effectThumbnail;
        ImageView effectIndicator;
        TextView effectTextView;

        public EffectListViewHolder(View itemView) {
            super(itemView);

            effectThumbnail = itemView.findViewById(R.id.thumbnail_image_view);
            effectIndicator = itemView.findViewById(R.id.placing_screen_effect_list_item_indicator_image_view);
            effectTextView = itemView.findViewById(R.id.placing_screen_effect_list_item_text_view);
            // The label and the whole row share this onClick, so a tap on either one selects the
            // row.
            effectTextView.setOnClickListener(this);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            Log.d(TAG, "onClick on text effect list item");
            // A tap on the current selection is ignored, as is any tap made before a listener is
            // set.
            if (mSelectedPosition != position && mListener != null) {
                mListener.onTextItemSelected(position);
            }
        }
    }

    public interface TextEffectsItemClickListener {
        void onTextItemSelected(int position);
    }
}
