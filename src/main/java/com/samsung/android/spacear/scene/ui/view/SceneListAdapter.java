/*
 * Backs a RecyclerView of scene cards with two lists: a shown list that is changed in place, and a
 * full copy that text filtering searches. Both setFilter and updateItems go through the Filter.
 * Its publishResults refills the shown list, calls the filter listener, refreshes the host
 * activity's title and, in delete mode, the delete view. Delete mode is adapter state that
 * binding, taps and long presses all read, while selection is a flag on each SceneItem. The
 * context must be a SceneListActivity, and both listeners must be set before filtering or
 * select-all runs, because those paths call them directly.
 */
package com.samsung.android.spacear.scene.ui.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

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
import com.samsung.android.spacear.scene.ui.interfaces.SceneItemClickListener;
import com.samsung.android.spacear.scene.util.SceneFiles;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SceneListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    private final static String TAG = "SceneListAdapter";
    private Context mContext;
    /**
     * The list the RecyclerView shows. It is the same list object the constructor received, so
     * clearing and refilling it in publishResults and updateItems also changes the caller's list.
     */
    private List<SceneItem> mSceneItemList;
    /**
     * Unfiltered snapshot searched by performFiltering. It is copied at construction and replaced
     * in updateItems, so filtering the shown list never shrinks it.
     */
    private List<SceneItem> mSceneItemListFull;

    private SceneItemClickListener mSceneItemClickListener;
    private OnFilterSceneListener mListener;
    
    /**
     * Last text passed to setFilter, which updateItems applies again after new data arrives; null
     * means no filter is re-run.
     */
    private String mFilterText;
    
    /**
     * Read by bindSelectButton, onClick and publishResults to decide between selecting scenes and
     * opening them.
     */
    private boolean mDeleteMode = false;
    private int mSortType = 0;

    public SceneListAdapter(Context context, List<SceneItem> scenes) {
        mContext = context;
        mSceneItemList = scenes;
        mSceneItemListFull = new ArrayList<SceneItem> (scenes);
    }
    @Override
    public Filter getFilter() {
        return sceneFilter;
    }

    /**
     * The text is stored even when it is null, but filtering only runs for non-null text; an empty
     * string runs it and restores the full list. Filter.filter works asynchronously, so the shown
     * list changes later, in publishResults.
     */
    public void setFilter(String filterText) {
        mFilterText = filterText;
        if (filterText != null) {
            sceneFilter.filter(filterText);
        }
    }

    private Filter sceneFilter = new Filter(){

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Runs on the Filter's worker thread and builds a new list, so the shown list is only
            // touched in publishResults on the UI thread.
            List<SceneItem> filteredSceneList = new ArrayList<>();
            if(constraint == null || constraint.length() == 0) {
                filteredSceneList.addAll(mSceneItemListFull);
            } else {
                // Case-insensitive substring match: the query " Park " becomes "park" and matches
                // a scene named "Central PARK".
                String filterPattern = constraint.toString().toLowerCase().trim();
                for (SceneItem sceneItem : mSceneItemListFull) {
                    if (sceneItem.getSceneName().toLowerCase().contains(filterPattern)) {
                        filteredSceneList.add(sceneItem);
                    }
                }
            }
            FilterResults results = new FilterResults();
            results.values = filteredSceneList;
            return results;
        }

            @Override
        protected void publishResults(CharSequence charSequence, FilterResults results) {
            // The shown list is refilled in place, so the list object returned by
            // getUpdateSceneList stays current.
            mSceneItemList.clear();
            mSceneItemList.addAll((List)results.values);
            // mListener is called without a check, so setFilterCallbackListener must be called
            // before the first filter pass.
            mListener.filterSceneCallBack();
            notifyDataSetChanged();
            // The adapter's context is cast to SceneListActivity so its title is refreshed after
            // every filter pass.
            SceneListActivity sceneListActivity = (SceneListActivity) mContext;
            sceneListActivity.setActionBarTitle();
            // The delete view's visibility is recomputed only while delete mode is on.
            if (mDeleteMode) {
                mSceneItemClickListener.handleDeleteViewVisibility();
            }
        }
    };
    @Override
    public int getItemCount() {
        return mSceneItemList.size();
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the scene ID's hashCode widened to long, for use when stable ids are
        // enabled.
        return mSceneItemList.get(position).getSceneID().hashCode();
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is the scene type, although onCreateViewHolder inflates the same layout
        // for every type.
        return mSceneItemList.get(position).getSceneType();
    }

    /**
     * Returns null only when there is no list. Otherwise it returns a new, possibly empty list of
     * the selected items among those currently shown, so scenes hidden by the filter are left out.
     */
    public List<SceneItem> getSelectedScene() {
        if (mSceneItemList == null) {
            return null;
        }
        List<SceneItem> selectedScene = new ArrayList <SceneItem>();
        for (SceneItem sceneItem : mSceneItemList) {
            if (sceneItem.isSelected()) {
                selectedScene.add(sceneItem);
            }
        }
        return selectedScene;
    }

    /**
     * Returns the live shown list, not a copy, so callers see later filter and update changes.
     */
    public List<SceneItem> getUpdateSceneList() {
        return mSceneItemList;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        SceneItem sceneItem = mSceneItemList.get(i);
        if (viewHolder instanceof SceneItemView) {
            SceneItemView sceneItemView = (SceneItemView)viewHolder;
            // The thumbnail is reloaded only when the card has no drawable or when its tag (path
            // plus file modification time) differs. If the file is rewritten, its new date changes
            // the tag and the card reloads; otherwise a rebound card keeps its image.
            String path = SceneFiles.thumbnailImageFilePath(mContext, sceneItem.getSceneID());

            File file = new File(path);
            Date date = new Date(file.lastModified());
            String tag = path + " " + date;
            if (sceneItemView.mSceneVideoThumbnail.getDrawable() == null ||
                    !sceneItemView.mSceneName.getTag().equals(tag)) {
                // Disk and memory caching are turned off, so Glide reads the file on every load;
                // the tag check above limits loads to new or changed files.
                Glide.with(mContext).load(path)
                        .apply(new RequestOptions().transforms(new CenterCrop(), new RoundedCorners(mContext.getResources().getDimensionPixelSize(R.dimen.scene_item_card_radius)))
                                .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)
                                .dontAnimate())
                        .into(sceneItemView.mSceneVideoThumbnail);
                sceneItemView.mSceneName.setTag(tag);
                sceneItemView.mSceneDownloadButton.setVisibility(sceneItem.getSceneType() == SceneItem.DOWNLOADED_SCENE ? View.VISIBLE : View.GONE);
            }

            sceneItemView.mAddress.setText(sceneItem.getAddress());
            // A positive remaining-day count shows the days, address and anchor image. Zero or
            // less hides them; the address icon becomes INVISIBLE and keeps its space, while the
            // others become GONE.
            long remainDays = sceneItem.getRemainingDays();
            if (remainDays > 0) {
                sceneItemView.mExpiryDays.setText(remainDays + "");
                sceneItemView.mSceneAddressIcon.setVisibility(View.VISIBLE);
                sceneItemView.mAddress.setVisibility(View.VISIBLE);
                sceneItemView.mExpiryDays.setVisibility(View.VISIBLE);
                sceneItemView.mSceneAnchorImage.setVisibility(View.VISIBLE);
            } else {
                sceneItemView.mSceneAddressIcon.setVisibility(View.INVISIBLE);
                sceneItemView.mAddress.setVisibility(View.GONE);
                sceneItemView.mExpiryDays.setVisibility(View.GONE);
                sceneItemView.mSceneAnchorImage.setVisibility(View.GONE);
            }

            sceneItemView.mSceneName.setText(sceneItem.getSceneName());
            // Compared against the literal "new", so getNewScene must not return null.
            if (sceneItem.getNewScene().equals("new")) {
                sceneItemView.mNewScene.setVisibility(View.VISIBLE);
            } else {
                sceneItemView.mNewScene.setVisibility(View.GONE);
            }
            sceneItemView.bindSelectButton(sceneItem.isSelected(), sceneItem.getSceneType());
            // Downloaded scenes show the download button and size, and all other types hide both.
            // Setting both branches clears whatever a recycled view showed before.
            if (sceneItem.getSceneType() == SceneItem.DOWNLOADED_SCENE) {
                sceneItemView.mSceneDownloadButton.setVisibility(View.VISIBLE);
                sceneItemView.mSceneSize.setText(sceneItem.getSceneSize());
                sceneItemView.mSceneSize.setVisibility(View.VISIBLE);
            } else {
                sceneItemView.mSceneDownloadButton.setVisibility(View.GONE);
                sceneItemView.mSceneSize.setVisibility(View.GONE);
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView attaches the item view itself.
        View view = LayoutInflater.from(viewGroup.getContext()).
                inflate(R.layout.scene_item_accepted_layout, viewGroup, false);
      return new SceneItemView(view);
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
    }

    /**
     * Works as a toggle over the shown list and returns the new selection state; preload scenes
     * are never changed.
     */
    public boolean selectAllScene() {
        if (mSceneItemList == null) {
            return false;
        }
        List<SceneItem> selectedScene = getSelectedScene();
        int sharedCnt = 0;
        for (SceneItem sceneItem : mSceneItemList) {
            if (sceneItem.getSceneType() == SceneItem.PRELOAD_SCENE) {
                sharedCnt++;
            }
        }
        // Type 1 scenes can't be selected, so "all selected" means all other scenes are selected
        boolean newSelectValue = selectedScene == null || (selectedScene.size() != (mSceneItemList.size() - sharedCnt));
        for (SceneItem sceneItem : mSceneItemList) {
            if (sceneItem.getSceneType() != SceneItem.PRELOAD_SCENE) {
                sceneItem.setSeleted(newSelectValue);
            }
        }
        notifyDataSetChanged();
        // mSceneItemClickListener must be set before this runs.
        mSceneItemClickListener.handleDeleteViewVisibility();
        return newSelectValue;
    }

    /**
     * Entering delete mode tells the click listener. Leaving it clears every shown scene's
     * selection instead, without telling the listener. Both cases rebind all cards so the select
     * markers appear or disappear.
     */
    public void setDeleteMode(boolean value) {
        mDeleteMode = value;
        if (value) {
            mSceneItemClickListener.setDeleteMode(true);
        } else {
            setSceneUnselected();
        }
        notifyDataSetChanged();
    }

    public void setFilterCallbackListener (OnFilterSceneListener listener) {
        mListener = listener;
    }

    /**
     * Clears only items in the shown list. Scenes hidden by a filter keep their flags, and because
     * both lists hold the same SceneItem objects, they come back still selected when the filter is
     * cleared.
     */
    public void setSceneUnselected() {
        if (mSceneItemList == null) {
            return;
        }
        for (SceneItem sceneItem : mSceneItemList) {
            sceneItem.setSeleted(false);
        }
    }

    void setSceneItemClickListener(SceneItemClickListener sceneItemClickListener) {
        mSceneItemClickListener = sceneItemClickListener;
    }

    /**
     * Does nothing if the shown list is null. Otherwise it refills the shown list in place and
     * rebuilds the full copy. A stored filter is then applied again and later overwrites the shown
     * list asynchronously. The title refresh is posted with runOnUiThread.
     */
    void updateItems(List<SceneItem> sceneItemList) {
        if (mSceneItemList == null) {
            return;
        }

        mSceneItemList.clear();
        mSceneItemList.addAll(sceneItemList);
        // A fresh copy, so filtering searches the new data rather than the old snapshot.
        mSceneItemListFull = new ArrayList<> (sceneItemList);

        if (mFilterText != null) {
            setFilter(mFilterText);
        }
        ((SceneListActivity)mContext).getActivity().runOnUiThread(() -> {
            ((SceneListActivity)mContext).setActionBarTitle();
        });

    }

    /**
     * Holds one card's views. Taps on the thumbnail, long presses on it and taps on the download
     * button resolve the holder's current adapter position and act on that item in the shown list.
     */
    private class SceneItemView extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        ImageView mSceneVideoThumbnail;
        TextView mAddress;
        TextView mSceneName;
        ImageView mSceneDownloadButton;
        ImageView mNewScene;
        ImageView mSelectItem;
        ImageView mSceneAddressIcon;
        TextView mExpiryDays;
        TextView mSceneSize;
        ImageView mSceneAnchorImage;

        SceneItemView(View view) {
            super(view);
            mSceneVideoThumbnail = view.findViewById(R.id.scene_video_thumbnail);
            mAddress = view.findViewById(R.id.scene_address);
            mSceneName = view.findViewById(R.id.scene_name);
            mSceneDownloadButton = view.findViewById(R.id.scene_download);
            mNewScene = view.findViewById(R.id.new_scene);
            mSelectItem = view.findViewById(R.id.select_item);
            mSceneAddressIcon = view.findViewById(R.id.scene_address_icon);
            mExpiryDays = view.findViewById(R.id.expiry_days);
            mSceneSize = view.findViewById(R.id.scene_size);
            mSceneAnchorImage = view.findViewById(R.id.scene_anchor_image);

            mSceneVideoThumbnail.setOnClickListener(this);
            mSceneVideoThumbnail.setOnLongClickListener(this);
            mSceneDownloadButton.setOnClickListener(this);
        }

        /**
         * The select marker is shown only in delete mode and never for preload scenes. Otherwise
         * it is INVISIBLE, which keeps its space in the layout.
         */
        public void bindSelectButton(boolean isItemSelected, int sceneType) {
            if (mDeleteMode && sceneType != SceneItem.PRELOAD_SCENE) {
                mSelectItem.setVisibility(View.VISIBLE);
                if (isItemSelected) {
                    mSelectItem.setImageResource(R.drawable.delete_select);
                } else {
                    mSelectItem.setImageResource(R.drawable.delete_default);
                }
            } else {
                mSelectItem.setVisibility(View.INVISIBLE);
            }
        }
        @Override
        public void onClick(View view) {
            if (mSceneItemClickListener == null) {
                return;
            }

            // NO_POSITION is returned when the item was removed or the data changed before the
            // next layout pass; the tap is ignored in that case.
            int adapterPosition = getAdapterPosition();
            if (adapterPosition == RecyclerView.NO_POSITION) {
                return;
            }

            int viewId = view.getId();
            switch(viewId) {
                case R.id.scene_video_thumbnail :
                    // In delete mode a tap toggles the item's selection and updates the marker
                    // directly, without rebinding. Preload scenes ignore the tap.
                    if (mDeleteMode) {
                        if (mSceneItemList.get(adapterPosition).getSceneType() == SceneItem.PRELOAD_SCENE) {
                            return;
                        }
                        if (mSceneItemList.get(adapterPosition).isSelected()) {
                            mSelectItem.setImageResource(R.drawable.delete_default);
                            mSceneItemList.get(adapterPosition).setSeleted(false);
                        } else {
                            mSelectItem.setImageResource(R.drawable.delete_select);
                            mSceneItemList.get(adapterPosition).setSeleted(true);
                        }
                        mSceneItemClickListener.handleDeleteViewVisibility();
                    } else {
                        // Outside delete mode a tap opens the scene and hides the "new" badge on
                        // this card only. The thumbnail is decoded on this thread, and
                        // BitmapFactory.decodeFile passes null if the file can't be decoded.
                        mNewScene.setVisibility(View.INVISIBLE);
                        SceneItem sceneItem = mSceneItemList.get(adapterPosition);
                        String thumbnailImagePath = SceneFiles.thumbnailImageFilePath(mContext, sceneItem.getSceneID());
                        mSceneItemClickListener.onSceneItemClicked(sceneItem, mSceneVideoThumbnail, BitmapFactory.decodeFile(thumbnailImagePath));
                    }
                    break;
                case R.id.scene_download :
                    // Hides the "new" badge and passes the current item to the download handler.
                    mNewScene.setVisibility(View.INVISIBLE);
                    mSceneItemClickListener.onSceneDownloadClicked(mSceneItemList.get(adapterPosition));
                    break;
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (mSceneItemClickListener == null) {
                // Returns true on every path, so the long press is always consumed and no tap
                // follows it.
                return true;
            }
            int adapterPosition = getAdapterPosition();
            if (adapterPosition == RecyclerView.NO_POSITION) {
                return true;
            }

            int viewId = v.getId();

            // Long press on a type 0 scene selects it and enters delete mode
            if (viewId ==  R.id.scene_video_thumbnail) {
                // Other scene types are ignored. setDeleteMode(true) rebinds all cards, so the
                // item just selected shows its marker.
                if (mSceneItemList.get(adapterPosition).getSceneType() == SceneItem.LOCAL_SCENE) {
                    mSceneItemList.get(adapterPosition).setSeleted(true);
                    setDeleteMode(true);
                    mSceneItemClickListener.handleDeleteViewVisibility();
                }
            }
            return true;
        }
    }

    /**
     * Implemented by the host and called after each filter pass refills the shown list, before the
     * adapter notifies its views.
     */
    public interface OnFilterSceneListener {
        void filterSceneCallBack();
    }
}
