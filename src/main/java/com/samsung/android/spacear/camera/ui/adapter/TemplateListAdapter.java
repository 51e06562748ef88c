/*
 * Lists the fonts offered by a TextStylesAdapter in the text editor screen, drawing each row's
 * name in its own typeface. Each row also gets a tooltip and content description carrying the font
 * name. One row at a time can be marked selected, which sets that row's selected state and
 * switches its text color. The selection changes only through setSelected; a tap merely reports
 * the tapped position to the TypefaceSelectListener given to the constructor.
 */
package com.samsung.android.spacear.camera.ui.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.samsung.android.spacear.R;

/**
 * Adapter implementation used for Template List display in Text Editor screen.
 */

public class TemplateListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = TextStylesAdapter.class.getName();

    private Context mContext;
    /**
     * Supplies the row count, font names and typefaces, each looked up by row position.
     */
    private TextStylesAdapter mTextStyleAdapter;
    /**
     * A value of -1 means no row is selected.
     */
    private int mSelectedPosition = -1;
    private TypefaceSelectListener mTypefaceSelectListener;

    public TemplateListAdapter(Context context, TextStylesAdapter adapter, TypefaceSelectListener listener) {
        mContext = context;
        mTextStyleAdapter = adapter;
        mTypefaceSelectListener = listener;
    }

    @Override
    public int getItemCount() {
        return mTextStyleAdapter.getCount();
    }

    public int getSelected() {
        return mSelectedPosition;
    }

    /**
     * Does nothing when the position is already selected. Otherwise it rebinds both the old and
     * the new row so that only one appears selected; for example, moving from row 1 to row 3
     * notifies rows 1 and 3.
     */
    public void setSelected (int position) {
        if (position != mSelectedPosition) {
            Log.d(TAG, "setSelected, position: " + position);
            int previousSelected = mSelectedPosition;
            mSelectedPosition = position;
            notifyItemChanged(previousSelected);
            notifyItemChanged(mSelectedPosition);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // onCreateViewHolder only ever creates TemplateListViewHolder, so this check passes for
        // every holder from this adapter.
        if (holder instanceof TemplateListViewHolder) {
            TemplateListViewHolder templateListViewHolder = (TemplateListViewHolder) holder;
            templateListViewHolder.templateListStyleItem.setTooltipText(mTextStyleAdapter.getFontName(position));
            templateListViewHolder.templateListStyleItem.setContentDescription(mTextStyleAdapter.getFontName(position));
            templateListViewHolder.templateListStyleItemTextView.setTypeface(mTextStyleAdapter.getTypeface(position));
            // Both the selected state and the text color are set on every bind, so a recycled row
            // drops any earlier selection styling.
            templateListViewHolder.templateListStyleItem.setSelected(position == mSelectedPosition);
            templateListViewHolder.templateListStyleItemTextView.setTextColor(mContext.getResources().
                    getColor((position == mSelectedPosition) ?
                            R.color.text_editor_font_list_item_selected_text_color : R.color.text_editor_font_list_item_normal_text_color,
                            null));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.text_editor_font_list_item, parent, false);
        return new TemplateListViewHolder(itemView);
    }

    private class TemplateListViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ConstraintLayout templateListStyleItem;
        TextView templateListStyleItemTextView;

        public TemplateListViewHolder(View itemView) {
            super(itemView);
            templateListStyleItem = itemView.findViewById(R.id.text_editor_template_list_style_name_item);
            templateListStyleItemTextView = itemView.findViewById(R.id.text_editor_template_list_style_name_text_view);
            // Only the row's ConstraintLayout gets the click listener.
            templateListStyleItem.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The tap does not change mSelectedPosition, and taps are ignored when no listener was
            // given.
            if (mTypefaceSelectListener != null) {
                mTypefaceSelectListener.onTypefaceSelected(getAdapterPosition());
            }
        }
    }

    public interface TypefaceSelectListener {
        void onTypefaceSelected (int position);
    }
}
