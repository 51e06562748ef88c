/*
 * Shows media file paths as center-cropped thumbnails, each labelled with its upper-cased file
 * extension. Pressing a row shrinks its thumbnail. Releasing moves the selected index to that row
 * and rebinds the old and new rows. Binding resets the press scale and, for the selected row only,
 * passes its position and path to the ImportMediaClickListener, so the callback is driven by
 * rebinding rather than by the touch itself. The list given to the constructor is kept and
 * refilled in place by updateMediaList.
 */
package com.samsung.android.spacear.camera.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestOptions;
import com.samsung.android.spacear.R;
import com.samsung.android.spacear.camera.ui.listener.ImportMediaClickListener;

import java.util.List;

public class ImportMediaAdapter extends RecyclerView.Adapter<ImportMediaAdapter.EffectListViewHolder> {

    private ImportMediaClickListener mMediaItemClickListener;

    private List<String> mMediaItemList;
    /**
     * -1 means nothing is selected, so no bind reports a selection until a row is tapped.
     */
    private int mSelectedPosition = -1;
    private Context mContext;

    public ImportMediaAdapter(Context context, List<String> mediaList) {
        mContext = context;
        mMediaItemList = mediaList;
    }

    @Override
    public EffectListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ImportMediaAdapter.EffectListViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.import_media_item_card_layout, parent, false));
    }

    @Override
    public int getItemCount() {
        return mMediaItemList.size();
    }

    @Override
    public long getItemId(int position) {
        // Hash of the path string, so duplicate paths share an id.
        return mMediaItemList.get(position).hashCode();
    }

    @Override
    public void onBindViewHolder(EffectListViewHolder holder, int position) {

        setMediaItem(holder, mMediaItemList.get(position));

        // A recycled view can still carry the 0.9 press scale, so each bind restores full size.
        holder.mImportThumbnail.setScaleX(1.0f);
        holder.mImportThumbnail.setScaleY(1.0f);

        if (mSelectedPosition == position) {
            // Fires on every bind of the selected row, including rebinds caused by
            // notifyDataSetChanged.
            mMediaItemClickListener.onMediaItemClicked(position, mMediaItemList.get(position));
        }
    }

    public void resetSelection() {
        mSelectedPosition = -1;
        notifyDataSetChanged();
    }

    public void setMediaItem(EffectListViewHolder holder, String mediaItem) {

        Glide.with(mContext)
                .load(mediaItem)
                .apply(new RequestOptions()
                        .transforms(new CenterCrop())
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC))
                .into(holder.mImportThumbnail);

        // For "/dcim/clip.mp4" the dot split gives ["/dcim/clip", "mp4"] and the label reads
        // "MP4". A path with no dot becomes its own label.
        if (mediaItem.length() > 0) {
            // The file extension is shown as the media type label
            String[] tmp = mediaItem.split("\\.");
            // A string made only of dots splits into an empty array, because trailing empty parts
            // are dropped.
            if (tmp.length <= 0) return;
            String mediaType = tmp[tmp.length - 1].toUpperCase();
            holder.mMediaType.setText(mediaType);
            holder.mMediaType.setVisibility(View.VISIBLE);
        }
    }

    class EffectListViewHolder extends RecyclerView.ViewHolder {
        ImageView mImportThumbnail;
        TextView mMediaType;

        public EffectListViewHolder(View v) {
            super(v);
            mImportThumbnail = v.findViewById(R.id.import_media_item);
            mMediaType = v.findViewById(R.id.import_media_type);
            v.setOnTouchListener((view, motionEvent) -> {
                // Taken when the event arrives, so it matches the row the view currently shows.
                int position = getLayoutPosition();
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mImportThumbnail.setScaleX(0.9f);
                        mImportThumbnail.setScaleY(0.9f);
                        break;
                    case MotionEvent.ACTION_UP:
                        // The old row is rebound without the selection. The new row is then
                        // rebound and, being selected, triggers the listener.
                        notifyItemChanged(mSelectedPosition);
                        mSelectedPosition = position;
                        notifyItemChanged(mSelectedPosition);

                        break;
                    case MotionEvent.ACTION_CANCEL:
                        mImportThumbnail.setScaleX(1.0f);
                        mImportThumbnail.setScaleY(1.0f);
                        break;
                }
                // Consuming the down event keeps the up and cancel events coming to this listener.
                return true;
            });
        }
    }

    public void setMediaItemClickListener(ImportMediaClickListener importMediaItemClickListener) {
        mMediaItemClickListener = importMediaItemClickListener;
    }

    public void updateMediaList(List<String> mediaList) {
        if (mMediaItemList != null) {
            mMediaItemList.clear();
            // Clears and refills the same list object that was given to the constructor.
            mMediaItemList.addAll(mediaList);

            notifyDataSetChanged();
        }
    }

}
