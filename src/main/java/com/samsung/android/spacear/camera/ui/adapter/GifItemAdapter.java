/*
 * Shows GIF stickers from PlugInGifStickerStorage content items in a RecyclerView, where each
 * row's item view is itself a GifItem. setData fills the list without notifying, so the caller has
 * to trigger a refresh afterwards. Touching a row highlights it while pressed. On release, the
 * sticker id goes to the GifEventListener, but only when the GIF file exists at the item's path.
 */
package com.samsung.android.spacear.camera.ui.adapter;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.samsung.android.spacear.camera.interfaces.GifEventListener;
import com.samsung.android.spacear.camera.plugin.GifItem;
import com.samsung.android.spacear.camera.plugin.PlugInGifStickerStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GifItemAdapter extends RecyclerView.Adapter<GifItemAdapter.GifItemViewHolder> {
    private static final String TAG = GifItemAdapter.class.getSimpleName();

    /**
     * The adapter owns this list. setData replaces its contents, not the reference, so later
     * changes to the caller's list are not seen here.
     */
    private final List<PlugInGifStickerStorage.GifContentItem> mData = new ArrayList<>();
    private Context mContext;
    private RecyclerView mRecyclerView;
    private GifEventListener mGifEventListener;
    private int mSelectedPosition = -1;

    public GifItemAdapter(Context context) {
        mContext = context;
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @Override
    public long getItemId(int position) {
        // The sticker id doubles as the RecyclerView item id.
        return mData.get(position).getGifStickerId();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
    }

    @Override
    public void onBindViewHolder(GifItemViewHolder holder, int position) {
        PlugInGifStickerStorage.GifContentItem item = mData.get(position);
        holder.mGifItem.setGif(item.getGifUrl(), item.getGifPath(), item.getGifStickerId(),
                item.getGifType());
    }

    @Override
    public GifItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The listener is handed to each GifItem only when it is created, so setGifEventListener
        // has to run before views are first created for them to receive it.
        return new GifItemViewHolder(new GifItem(parent.getContext(), mGifEventListener));
    }

    public void resetSelection() {
        mSelectedPosition = -1;
        notifyDataSetChanged();
    }

    public void setData(List<PlugInGifStickerStorage.GifContentItem> data) {
        mData.clear();
        // No change notification is sent here.
        mData.addAll(data);
    }

    public void setGifEventListener(GifEventListener gifEventListener) {
        mGifEventListener = gifEventListener;
    }

    public class GifItemViewHolder extends RecyclerView.ViewHolder {
        private final GifItem mGifItem;

        GifItemViewHolder(View v) {
            super(v);
            mGifItem = (GifItem) v;
            mGifItem.setOnTouchListener((view, motionEvent) -> {
                // Looked up on each touch, so it follows whichever row the view is bound to now.
                int position = getLayoutPosition();
                File file = new File(mData.get(position).getGifPath());
                if (!file.exists()) {
                    Log.w(TAG, "Gif file does not exist. ignore click");
                    // Returning false leaves the gesture unconsumed, so the row is neither
                    // highlighted nor reported while its file is missing.
                    return false;
                }

                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mGifItem.setGifSelected(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        mGifItem.setGifSelected(false);
                        int id = mData.get(position).getGifStickerId();
                        // Read at release time, so the most recently set listener is the one
                        // called.
                        mGifEventListener.onGifClick(id);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        mGifItem.setGifSelected(false);
                        break;
                }

                // Consuming ACTION_DOWN is what lets this listener receive the matching ACTION_UP
                // or ACTION_CANCEL.
                return true;
            });
        }
    }
}
