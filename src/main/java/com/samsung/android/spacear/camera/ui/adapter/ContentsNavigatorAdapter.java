/*
 * Feeds a horizontal RecyclerView strip of ContentsNavigatorItem entries whose view type comes
 * from each item's resource type. Types 1 and 2 get an emoji holder showing the item's thumbnail,
 * and every other type gets a create button. The owner keeps two pieces of state in step through
 * setters: the rotation applied to emoji views and the snapped position that decides what a click
 * on the create button does. Clicks go out through a NavigatorEventListener.
 */
package com.samsung.android.spacear.camera.ui.adapter;

import android.animation.AnimatorSet;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.samsung.android.spacear.R;
import com.samsung.android.spacear.camera.plugin.ContentsNavigatorContent.ContentsNavigatorItem;
import com.samsung.android.spacear.camera.ui.listener.NavigatorEventListener;
import com.samsung.android.spacear.camera.util.AnimationUtil;

import java.util.ArrayList;

public class ContentsNavigatorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = ContentsNavigatorAdapter.class.getSimpleName();
    private Context mContext;

    private ArrayList<ContentsNavigatorItem> mContentsNavigatorItems;
    private NavigatorEventListener mNavigatorEventListener;

    private AnimatorSet mContentItemAnimatorSet;
    private int mSnappedPosition = 0;
    private int mRotateDegree = 0;
    /**
     * Ratio of the inner emoji width to the full item width; for example 80 / 100 gives 0.8.
     */
    private final float mFocusedScaleSize;

    public ContentsNavigatorAdapter(Context context, ArrayList<ContentsNavigatorItem> items) {
        mContext = context;
        mContentsNavigatorItems = items;
        mFocusedScaleSize =  context.getResources().getDimension(R.dimen.emoji_item_width_inner) /
                context.getResources().getDimension(R.dimen.emoji_item_width);
    }

    @Override
    public int getItemCount() {
        return mContentsNavigatorItems.size();
    }

    // The hash code of the package name is added to the item id when a package name is set
    @Override
    public long getItemId(int position) {
        ContentsNavigatorItem item = mContentsNavigatorItems.get(position);
        if(item == null) {
            return 0;
        }
        else if(item.getContentsNavigatorPackageName() == null) {
            return item.getContentsNavigatorId();
        }
        return item.getContentsNavigatorId() + item.getContentsNavigatorPackageName().hashCode();
    }

    @Override
    public int getItemViewType(int position) {
        // The resource type doubles as the view type, so onCreateViewHolder and onBindViewHolder
        // both branch on the same value.
        return mContentsNavigatorItems.get(position).getContentsNavigatorResType();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof EmojiItemViewHolder) {
            int viewType = getItemViewType(position);
            if(viewType == 1 || viewType == 2) {
                ((EmojiItemViewHolder) holder).mContentsThumbnail.setImageBitmap(
                        mContentsNavigatorItems.get(position).getContentsNavigatorThumbnail()
                );

                ((EmojiItemViewHolder) holder).mContentsThumbnail.setClipToOutline(true);
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if(viewType == 1) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.contents_navigator_my_emoji_item, parent, false);
            return new EmojiItemViewHolder(view);
        }
        else if(viewType == 2) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.contents_navigator_character_emoji_item, parent, false);
            return new EmojiItemViewHolder(view);
        }
        else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.contents_navigator_create_item, parent, false);
            return new CreateItemViewHolder(view);
        }
    }

    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        if(holder instanceof EmojiItemViewHolder) {
            ((EmojiItemViewHolder) holder).itemView.setRotation(mRotateDegree);
        }
    }

    /**
     * Sets the itemClickListener for this adapter.
     *
     * @param listener one implementation of {@link NavigatorEventListener}
     */
    public void setNavigatorEventListener(NavigatorEventListener listener) {
        mNavigatorEventListener = listener;
    }

    /**
     * Only stores the degree for views attached later. Views already on screen need
     * startRotateAnimation.
     */
    public void setRotateDegree(int degree) {
        mRotateDegree = degree;
    }

    public void setSnappedPosition(int currentPosition) {
        mSnappedPosition = currentPosition;
    }

    /**
     * Animates one existing holder to the given degree. Create holders are left unrotated.
     */
    public void startRotateAnimation(int degree, RecyclerView.ViewHolder holder) {
        if(holder instanceof EmojiItemViewHolder) {
            EmojiItemViewHolder emojiViewHolder = ((EmojiItemViewHolder) holder);
            AnimationUtil.rotationAnimation(emojiViewHolder.itemView, degree);
        }
    }

    private class EmojiItemViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        final ImageView mContentsThumbnail;

        @Override
        public void onClick(View v) {
            if (mNavigatorEventListener != null) {
                mNavigatorEventListener.onNavigatorItemSelected(getAdapterPosition());
            }
        }

        EmojiItemViewHolder(View itemView) {
            super(itemView);
            mContentsThumbnail = itemView.findViewById(R.id.ar_emoji_thumbnail);
            itemView.setOnClickListener(this);
        }
    }

    private class CreateItemViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener {
        final ImageView mCreateImageView;
        @Override
        public void onClick(View v) {
            if (mNavigatorEventListener != null) {
                if(getAdapterPosition() == mSnappedPosition) {
                    mNavigatorEventListener.onCreateMyEmojiItemSelected();
                }
                else {
                    mNavigatorEventListener.onNavigatorItemSelected(getAdapterPosition());
                }
            }
        }

        CreateItemViewHolder(View itemView) {
            super(itemView);
            mCreateImageView = itemView.findViewById(R.id.ar_emoji_create);
            itemView.setOnClickListener(this);
        }
    }
}
