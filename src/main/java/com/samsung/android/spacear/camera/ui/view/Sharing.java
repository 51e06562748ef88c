/*
 * Shows the sharing screen: a background frame returned by getGoogleMapLayout, a list button
 * forwarded to the presenter, and a row of overlapping circular participant avatars built by
 * setParticipants. Showing and hiding change the visibility of this layout itself, and rotation is
 * ignored.
 */
package com.samsung.android.spacear.camera.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.samsung.android.spacear.R;
import com.samsung.android.spacear.camera.contract.SharingContract;
import com.samsung.android.spacear.camera.util.ImageUtils;

import java.util.List;

public class Sharing extends ConstraintLayout implements SharingContract.View, View.OnClickListener {
    private FrameLayout mGoogleMapBackLayout;
    private TextView mGoTogetherListButton;
    private FrameLayout mBuddyImageLayout;
    private SharingContract.Presenter mPresenter;

    public Sharing(Context context) {
        super(context);
        initView(context);
    }

    public Sharing(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    @Override
    public FrameLayout getGoogleMapLayout() {
        return mGoogleMapBackLayout;
    }

    @Override
    public void hideView() {
        setVisibility(INVISIBLE);
    }

    @Override
    public void onClick(View view) {
        // Only the list button registers this listener in initView; any other id is ignored.
        switch (view.getId()) {
            case R.id.sharing_go_together_list_button:
                mPresenter.onGoTogetherListButtonClicked();
                break;
            default:
                break;
        }
    }

    @Override
    public void rotateView(float orientation) {

    }

    @Override
    public void setParticipants(List<Uri> participants) {
        // Each call appends avatars without removing earlier ones. Index i sets the left margin to
        // i times the overlap dimension, so with a 20px overlap the third avatar starts 40px in
        // and covers part of the second.
        for (int i = 0; i < participants.size(); i++) {
            Uri imageUri = participants.get(i);
            int thumbnailSize = (int) getContext().getResources().getDimension(R.dimen.buddy_list_thumbnail_size);
            ImageView imageView = new ImageView(getContext());
            // A null Uri gets the placeholder profile image. Otherwise the bitmap is loaded,
            // centre-cropped and scaled to a square of the thumbnail size, then drawn as a circle.
            if (imageUri != null) {
                Bitmap sourceBitmap = ImageUtils.getBitmapFromUri(getContext(), imageUri);
                Bitmap imageThumbnail = ThumbnailUtils.extractThumbnail(sourceBitmap, thumbnailSize, thumbnailSize);
                imageView.setImageDrawable(ImageUtils.getCircledBitmapDrawable(getContext().getResources(),
                        imageThumbnail));
            } else {
                imageView.setImageResource(R.drawable.ic_profile_none);
            }

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.leftMargin = (int) getContext().getResources()
                    .getDimension(R.dimen.scene_item_member_image_overlapped) * i;
            // Width and height replace WRAP_CONTENT with the thumbnail size, so every avatar,
            // placeholder included, has the same square bounds.
            layoutParams.width = thumbnailSize;
            layoutParams.height = thumbnailSize;

            imageView.setLayoutParams(layoutParams);

            mBuddyImageLayout.addView(imageView);
        }
    }

    @Override
    public void setPresenter(SharingContract.Presenter presenter) {
        mPresenter = presenter;
    }

    @Override
    public void showView() {
        setVisibility(VISIBLE);
    }

    private void initView(Context context) {
        View rootView = inflate(context, R.layout.sharing, this);

        mGoogleMapBackLayout = (FrameLayout) rootView.findViewById(R.id.sharing_google_map_background);
        mGoTogetherListButton = (TextView) rootView.findViewById(R.id.sharing_go_together_list_button);
        mGoTogetherListButton.setOnClickListener(this);
        // The avatar container is a frame, so the avatars stack at the same origin and only their
        // growing left margins spread them out.
        mBuddyImageLayout = (FrameLayout) rootView.findViewById(R.id.sharing_buddy_image_layout);
    }
}
