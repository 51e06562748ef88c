/*
 * Loads an image from a path into an ImageView as a center-cropped thumbnail with rounded corners,
 * bypassing Glide's disk and memory caches so each call reads the path again. When the image is
 * ready and the context is a SceneLaunchActivity, it resumes that activity's postponed enter
 * transition, so the entering animation waits for the picture. stopView has no work, since nothing
 * plays.
 */
package com.samsung.android.spacear.common.scene;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.samsung.android.spacear.R;
import com.samsung.android.spacear.scene.SceneLaunchActivity;

public class ImageThumbnail implements SceneThumbnail {
    private ImageView view;
    private Context context;

    public ImageThumbnail(View view, Context context) {
        if (view instanceof ImageView) {
            // Any other kind of view leaves this field null.
            this.view = (ImageView) view;
        }
        this.context = context;
    }

    private Context getContext() {
        return context;
    }

    @Override
    public void displayThumbnail(String path) {
        Glide.with(getContext())
                .load(path)
                .apply(new RequestOptions().transforms(new CenterCrop(),
                        new RoundedCorners(getContext().getResources()
                                .getDimensionPixelSize(R.dimen.scene_radius)))
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true))
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(final GlideException e, final Object model,
                            final Target<Drawable> target, final boolean isFirstResource) {

                        // Returning false lets Glide run its default failure handling on the
                        // target.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(final Drawable resource, final Object model,
                            final Target<Drawable> target, final DataSource dataSource,
                            final boolean isFirstResource) {
                        if (ImageThumbnail.this.context instanceof SceneLaunchActivity) {
                            ((SceneLaunchActivity) ImageThumbnail.this.context).startPostponedEnterTransition();
                        }
                        // False keeps Glide's default step of setting the drawable into the target
                        // view after the transition is resumed.
                        return false;
                    }
                })
                .into(view);
    }

    @Override
    public void stopView() {
        // An image thumbnail has nothing to stop
    }
}
