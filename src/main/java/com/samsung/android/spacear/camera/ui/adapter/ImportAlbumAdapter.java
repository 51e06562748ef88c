/*
 * Lists media albums as cards, each showing the album's first media path as a rounded,
 * center-cropped thumbnail with the album name. Albums come from a map of album name to media
 * paths. The adapter keeps the map and a key list in the map's iteration order, and positions
 * index that key list. One album is marked selected, starting at position 0. Each time the
 * selected row is bound, the ImportAlbumClickListener receives its name, so the listener must be
 * set before the first bind.
 */
package com.samsung.android.spacear.camera.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.samsung.android.spacear.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ImportAlbumAdapter extends RecyclerView.Adapter<ImportAlbumAdapter.AlbumViewHolder> {

    private ImportAlbumClickListener mMediaAlbumClickListener;

    /**
     * Holds the caller's map by reference; updateMediaList clears and refills that same map.
     */
    private Map<String, ArrayList<String>> mAlbumImportMap = new HashMap<>();
    private List<String> mAlbumList;
    /**
     * Defaults to 0, so the first album is selected and reported on the first layout.
     */
    private int mSelectedPosition = 0;
    private Context mContext;

    public interface ImportAlbumClickListener {
        void onAlbumItemClicked(String albumName);
    }

    public ImportAlbumAdapter(Context context, Map<String, ArrayList<String>> mediaList) {
        mContext = context;
        mAlbumImportMap = mediaList;
        mAlbumList = mediaList.keySet().stream().collect(Collectors.toList());
    }

    @Override
    public AlbumViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ImportAlbumAdapter.AlbumViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.import_media_album_card_layout, parent, false));
    }

    @Override
    public int getItemCount() {
        return mAlbumList.size();
    }

    @Override
    public long getItemId(int position) {
        // Hash of the album's path list, so albums with equal lists get equal ids.
        return mAlbumImportMap.get(mAlbumList.get(position)).hashCode();
    }

    @Override
    public void onBindViewHolder(AlbumViewHolder holder, int position) {
        String currentAlbum = mAlbumList.get(position);

        // The album's first media item serves as its thumbnail
        setMediaItem(holder, mAlbumImportMap.get(currentAlbum).get(0), currentAlbum);

        // Binding the selected row reports it, so the callback fires again on every rebind of that
        // row, for example after resetSelection or a click.
        if (position == mSelectedPosition) {
            mMediaAlbumClickListener.onAlbumItemClicked(mAlbumList.get(position));
            holder.mAlbumThumbnail.setBackground(mContext.getDrawable(R.drawable.album_background_focused));
        } else {
            holder.mAlbumThumbnail.setBackground(null);
            // A view can take on a background drawable's padding, so recycled rows have their
            // padding reset along with the background.
            holder.mAlbumThumbnail.setPadding(0, 0, 0, 0);
        }

        holder.mAlbumThumbnail.setOnClickListener(v -> {
            final int prevPos = mSelectedPosition;
            // position is the one captured at bind time. Notifying both the previous and the new
            // row rebinds them, which moves the highlight and reports the new album. Clicking the
            // already selected row rebinds it twice.
            mSelectedPosition = position;

            notifyItemChanged(position);
            notifyItemChanged(prevPos);
        });
    }

    public void resetSelection() {
        mSelectedPosition = 0;
        notifyDataSetChanged();
    }


    public void setMediaItem(AlbumViewHolder holder, String mediaItem, String currentAlbum) {

        // Each card needs its album to hold at least one path, since the thumbnail comes from
        // index 0.
        Glide.with(mContext)
                .load(mediaItem)
                .apply(new RequestOptions()
                    .transforms(new CenterCrop(), new RoundedCorners(mContext.getResources().getDimensionPixelSize(R.dimen.resolve_card_radius)))
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC))
                .into(holder.mAlbumThumbnail);

        holder.mAlbumName.setText(currentAlbum);
    }

    class AlbumViewHolder extends RecyclerView.ViewHolder {
        ImageView mAlbumThumbnail;
        TextView mAlbumName;

        public AlbumViewHolder(View v) {
            super(v);
            mAlbumThumbnail = v.findViewById(R.id.import_album_item);
            mAlbumName = v.findViewById(R.id.album_name);

        }
    }

    public void setMediaItemClickListener(ImportAlbumClickListener importMediaClickListener) {
        mMediaAlbumClickListener = importMediaClickListener;
    }


    public void updateMediaList(Map<String, ArrayList<String>> mediaList) {
        if (mAlbumImportMap != null) {
            mAlbumImportMap.clear();
            mAlbumImportMap.putAll(mediaList);


            // The key order is rebuilt from the new map while mSelectedPosition stays unchanged,
            // so it now refers to whichever album sits at that index.
            mAlbumList = mediaList.keySet().stream().collect(Collectors.toList());
            notifyDataSetChanged();
        }
    }

}
