/*
 * Plays a video path in a VideoView as a looping preview drawn above other surfaces, where each
 * tap toggles between pause and play. The paused flag tracks that toggle, and stopView ends
 * playback.
 */
package com.samsung.android.spacear.common.scene;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.VideoView;

public class VideoThumbnail implements SceneThumbnail {
    private VideoView view;
    /**
     * Starts false, so the first tap pauses.
     */
    private boolean paused;
    private Context context;

    public VideoThumbnail(View view, Context context) {
        if (view instanceof VideoView) {
            this.view = (VideoView) view;
        }
        this.context = context;
    }

    @Override
    public void displayThumbnail(String path) {
        Uri uri = Uri.parse(path);
        view.setVideoURI(uri);
        view.setZOrderOnTop(true);
        view.requestFocus();
        view.start();
        view.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Restarting on completion makes the preview loop endlessly.
                view.start();
            }
        });
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (paused) {
                    view.start();
                    paused = false;
                } else {
                    view.pause();
                    paused = true;
                }
            }
        });
    }

    @Override
    public void stopView() {
        // A view that was not a VideoView leaves this null, so there is nothing to stop.
        if (view != null) {
            view.stopPlayback();
        }
    }
}
