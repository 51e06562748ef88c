/*
 * Shows one GIF in a list, loading it from local storage or asking a listener to download it
 * first. setGif stores the URL, local path, id and vendor type, then calls setupForGif. If the
 * file exists, the GIF is loaded into the image view with Glide and the vendor logo is shown.
 * Otherwise a progress bar is shown and the listener downloads the file, passing this view as the
 * callback. When onGifStickersDownloaded reports the matching path and the file now exists, setup
 * runs again on the view's queue and the listener is told the GIF's id.
 */
package com.samsung.android.spacear.camera.plugin;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.samsung.android.spacear.R;
import com.samsung.android.spacear.camera.interfaces.GifEventListener;
import com.samsung.android.spacear.common.Constants;

import java.io.File;

public class GifItem extends ConstraintLayout implements GifEventListener.GifDownloadCallback {
    private static final String TAG = "GifItem";
    /**
     * -1 means no id has been set; the listener is only notified of a download once a real id is
     * assigned.
     */
    private int mGifId = -1;
    private String mGifUrl;
    private String mGifPath;
    private Constants.GifType mGifType;
    private ImageView mImageView;
    private ImageView mGifVendorView;
    private GifEventListener mGifEventListener;
    private ProgressBar mProgressBar;
    private ConstraintLayout mGifFocused;

    /**
     * Skips inflation and leaves the child views and listener unset, so setGif, setGifSelected and
     * download handling need the two-argument constructor.
     */
    public GifItem(Context context) {
        super(context);
    }

    public GifItem(Context context, GifEventListener gifEventListener) {
        super(context);
        mGifEventListener = gifEventListener;
        // Inflates the layout into this view, which must happen before the child views can be
        // looked up below.
        inflate(getContext(), R.layout.gif_item, this);

        mImageView = findViewById(R.id.gif_image);
        mGifVendorView = findViewById(R.id.gif_vendor);
        mProgressBar = findViewById(R.id.sticker_menu_item_progress_bar);
        mGifFocused = findViewById(R.id.gif_list_item_id);
    }

    public void onGifStickersDownloaded(String gifPath) {
        Log.d(TAG, "onGifStickersDownloaded, gifPath = " + gifPath);
        // Comparing paths ignores callbacks for a different GIF, for example one this view showed
        // before being reassigned, and the existence check skips a download that produced no file.
        if (mGifPath != null && mGifPath.equals(gifPath) && isGifExists()) {
                // Posting to the image view's queue runs the visibility and Glide updates on the
                // UI thread.
                mImageView.post(this::setupForGif);
                if (mGifId != -1 && mGifEventListener != null) {
                    mGifEventListener.onGifDownloaded(mGifId);
                }
        }
    }

    /**
     * Set Gif url and path
     */
    public void setGif(String gifUrl, String gifFullPath, int gifId, Constants.GifType gifType) {
        mGifUrl = gifUrl;
        mGifPath = gifFullPath;
        mGifId = gifId;
        mGifType = gifType;
        setupForGif();
    }

    /**
     * Set whether current gif is selected
     * @param selected whether current gif is selected
     */
    public void setGifSelected(boolean selected) {
        // A selected item gets the highlight background and shrinks to 88% of its size;
        // deselecting restores full scale and no background.
        mGifFocused.setBackground(selected ? getResources().getDrawable(R.drawable.giphy_selected_item) : null);
        mGifFocused.setScaleX(selected ? 0.88f : 1.0f);
        mGifFocused.setScaleY(selected ? 0.88f : 1.0f);
    }

    /**
     * return the Gif exists or not in local storage
     */
    private boolean isGifExists() {
        // No path yet counts as not downloaded, so setupForGif starts a download.
        if (mGifPath == null) {
            return false;
        } else {
            return new File(mGifPath).exists();
        }
    }

    /**
     * prepare gif if it is needed download
     * if the gif exists, draw it,
     * other wise, download it
     */
    private void setupForGif() {
        if (isGifExists()) {
            // Set visibility
            mProgressBar.setVisibility(View.INVISIBLE);
            mImageView.setVisibility(View.VISIBLE);
            // Any type other than GIPHY, including null, shows the other vendor's logo.
            mGifVendorView.setImageResource(mGifType == Constants.GifType.GIPHY
                    ? R.drawable.giphy_logo
                    : R.drawable.tenor_logo);
            mGifVendorView.setVisibility(View.VISIBLE);

            // Load the stored gif into the image view
            Log.d(TAG, "Gif exists. Apply from storage");
            Glide.with(getContext().getApplicationContext()).asGif()
                    .load(new File(mGifPath))
                    .into(mImageView);
        } else {
            // Start downloading
            Log.d(TAG, "Gif does not exist. Download...");
            mProgressBar.setVisibility(View.VISIBLE);
            mImageView.setVisibility(View.INVISIBLE);
            mGifVendorView.setVisibility(View.INVISIBLE);
            // Passing this as the callback is what leads back to onGifStickersDownloaded once the
            // file is written.
            mGifEventListener.downloadGifSticker(mGifUrl, mGifPath, this);
        }
    }
}
