/*
 * Lists the tabs from the scene_list_tab string array, drawing the tab at selectedPosition with
 * dark text and a visible underline and the others with the options colour. While mActiveTab is
 * false, every tab is drawn at half alpha and taps are ignored; setTabActive switches this state
 * and rebinds all rows. An active tap moves the selection, rebinds, and then reports the new
 * position to the TabItemClickListener.
 */
package com.samsung.android.spacear.scene.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.samsung.android.spacear.R;

import java.util.Arrays;
import java.util.List;

public class SceneListTabAdapter extends RecyclerView.Adapter<SceneListTabAdapter.TabViewHolder> {

    private List<String> mSortTabList;
    private Context mContext;
    /** Tab can be in active, or non active (disabled) mode*/
    private boolean mActiveTab = false;
    /**
     * Selected tab position, first taken from the constructor argument and not range-checked.
     */
    private int selectedPosition;
    private TabItemClickListener mTabItemClickListener;

    /**
     * Must be registered before the tabs are made active, since an active tap calls it without a
     * null check.
     */
    public interface TabItemClickListener {
         void onTabItemClicked(int position);
    }

    public SceneListTabAdapter(Context mContext, int previousPosition) {
        this.mContext = mContext;
        this.selectedPosition = previousPosition;
        mSortTabList = Arrays.asList(this.mContext.getResources().getStringArray(R.array.scene_list_tab));
    }

    @Override
    public int getItemCount() {
        return mSortTabList.size();
    }

    @Override
    public long getItemId(int position) {
        // Uses the label's hash as the id, which matters only when stable ids are enabled; equal
        // labels would share an id.
        return mSortTabList.get(position).hashCode();
    }

    @Override
    public void onBindViewHolder(TabViewHolder sceneListTabViewHolder, final int position) {
        sceneListTabViewHolder.mTextView.setText(mSortTabList.get(position));
        if (selectedPosition == position) {
            sceneListTabViewHolder.mTextView.setTextColor(mContext.getResources().getColor(R.color.default_text_black_color));
            sceneListTabViewHolder.mUnderline.setVisibility(View.VISIBLE);

        } else {
            sceneListTabViewHolder.mTextView.setTextColor(mContext.getResources().getColor(R.color.scene_list_options_color_text));
            // INVISIBLE rather than GONE keeps the underline's space, so the row layout does not
            // shift when the selection moves.
            sceneListTabViewHolder.mUnderline.setVisibility(View.INVISIBLE);
        }
        // Alpha is set again on every bind, so the rebind from setTabActive updates each row: 1.0
        // when active, 0.5 when not.
        float alpha = mActiveTab ? 1.0f : 0.5f;
        sceneListTabViewHolder.mSortView.setAlpha(alpha);
        // The whole row takes the tap; when inactive the tap is swallowed and the selection stays
        // unchanged.
        sceneListTabViewHolder.mSortView.setOnClickListener(view -> {
            if (mActiveTab) {
                selectedPosition = position;
                notifyDataSetChanged();
                // Unlike the sort adapter, this one requests the rebind before calling the
                // listener.
                mTabItemClickListener.onTabItemClicked(selectedPosition);
            }
        });
    }

    @Override
    public TabViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.scene_list_tab_layout, viewGroup, false);
        return new TabViewHolder(view);
    }

    public class TabViewHolder extends RecyclerView.ViewHolder {
        ConstraintLayout mSortView;
        TextView mTextView;
        ImageView mUnderline;

        public TabViewHolder(View view) {
            super(view);
            mSortView = view.findViewById(R.id.scene_item_view);
            mTextView = view.findViewById(R.id.scene_tab_item);
            mUnderline = view.findViewById(R.id.underline_view);
        }
    }

    /**
     * The rebind is needed for the alpha; the click check reads the field at tap time.
     */
    public void setTabActive(boolean active) {
        mActiveTab = active;
        notifyDataSetChanged();
    }

    public void setTabItemClickListener(TabItemClickListener listener) {
        mTabItemClickListener = listener;
    }
}
