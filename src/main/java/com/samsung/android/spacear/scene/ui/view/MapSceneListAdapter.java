/*
 * A RecyclerView adapter that shows one rounded, centre-cropped thumbnail per SceneItem, loaded
 * with Glide from a file path built from the scene ID. Disk and memory caching are switched off,
 * so each bind reads the file again. A tap is forwarded only after a non-null listener has been
 * set with setSceneItemClickListener. The item then goes to the hosting SceneListActivity rather
 * than to the listener, so the context must be that activity.
 */
package com.samsung.android.spacear.scene.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.samsung.android.spacear.R;
import com.samsung.android.spacear.scene.SceneListActivity;
import com.samsung.android.spacear.scene.data.SceneItem;
import com.samsung.android.spacear.scene.ui.interfaces.MapSceneItemClickListener;
import com.samsung.android.spacear.scene.util.SceneFiles;

import java.util.List;

public class MapSceneListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context mContext;
    /**
     * Held by reference, not copied; updateItems changes this same list in place.
     */
    private List<SceneItem> mSceneItemList;
    private MapSceneItemClickListener mSceneItemClickListener;

    public MapSceneListAdapter(Context context, List<SceneItem> items) {
        mContext = context;
        mSceneItemList = items;
    }

    private class MapSceneItemView extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView mMapSceneThumbnail;

        public MapSceneItemView(View v) {
            super(v);
            mMapSceneThumbnail = v.findViewById(R.id.map_scene_item);
            mMapSceneThumbnail.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // With no listener set, taps are ignored.
            if (mSceneItemClickListener == null) {
                return;
            }

            switch (view.getId()) {
                case R.id.map_scene_item:
                    ((SceneListActivity)mContext).onMapSceneItemTap(mSceneItemList.get(getAdapterPosition()));
                    break;
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the view itself.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.map_scene_item_card_layout, viewGroup, false);
        return new MapSceneItemView(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        SceneItem sceneItem = mSceneItemList.get(position);
        String imgPath = SceneFiles.thumbnailImageFilePath(mContext, sceneItem.getSceneID());

        // CenterCrop runs before RoundedCorners so the corners are cut on the cropped image;
        // skipping both caches makes each bind reread the file from disk.
        Glide.with(mContext).load(imgPath).apply(new RequestOptions()
                .transforms(new CenterCrop(), new RoundedCorners(mContext.getResources()
                        .getDimensionPixelSize(R.dimen.map_recycler_card_radius)))
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)).into(((MapSceneItemView)holder).mMapSceneThumbnail);
    }

    @Override
    public int getItemCount() {
        return mSceneItemList.size();
    }

    public long getItemId(int position) {
        SceneItem sceneItem = mSceneItemList.get(position);
        // The same scene ID string always yields the same id, though different IDs can share a
        // hash.
        return sceneItem.getSceneID().hashCode();
    }

    public int getItemViewType(int position) {
        SceneItem sceneItem = mSceneItemList.get(position);
        // The view type equals the scene type, but onCreateViewHolder ignores it, so all types use
        // the same card layout.
        return sceneItem.getSceneType();
    }

    void setSceneItemClickListener(MapSceneItemClickListener l) {
        this.mSceneItemClickListener = l;
    }

    /**
     * Empties the held list and copies data into it; nothing happens when the list is null, and no
     * notify call is made here, so the caller has to refresh the RecyclerView.
     */
    void updateItems(List<SceneItem> data) {
        if (mSceneItemList != null) {
            mSceneItemList.clear();
            mSceneItemList.addAll(data);
        }
    }
}
