/*
 * Shows a bundled intro video as the first-run screen, then opens SceneListActivity. One button
 * serves as Skip during playback and Replay after completion, its tag holding the string resource
 * it currently shows; the Start button appears when the video ends. Leaving through Skip or Start
 * stores the onboarding preference as false before launching the list screen. Pause saves the
 * video position for onRestart, and onStart installs window flags and an insets listener that
 * records display cutout rectangles.
 */
package com.samsung.android.spacear.scene;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.samsung.android.camera.feature.Feature;
import com.samsung.android.spacear.R;
import com.samsung.android.spacear.common.SharedPreferencesHelper;
import com.samsung.android.spacear.common.util.Util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class OnboardingActivity extends Activity
        implements View.OnClickListener, View.OnApplyWindowInsetsListener {
    private static final String TAG = "OnboardingActivity";

    private VideoView mOnboardingVideo;
    private TextView mStartButton;
    private TextView mSkipReplay;
    /**
     * Playback position in milliseconds, saved in onPause and restored in onRestart.
     */
    private int mVideoOnPause;
    /**
     * Cutout rectangles from the latest insets, or null when the display reports no cutout.
     */
    private List<Rect> mBoundingRects;

    @Override
    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        Log.i(TAG, "onApplyWindowInsets");

        DisplayCutout dc = insets.getDisplayCutout();
        if (dc != null) {
            mBoundingRects = dc.getBoundingRects();
            for (Rect r : mBoundingRects) {
                Log.d(TAG, "Bound rect : " + r);
            }
        } else {
            mBoundingRects = null;
        }
        applyCutoutDisplayLayout();
        // Insets are returned unchanged so normal dispatch continues.
        return insets;
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.skip_replay_button) {
            // The tag is set to a string resource id in onCreate, on completion and on replay, so
            // this unboxing relies on one of those having run.
            int id = (Integer) v.getTag();
            if (id == R.string.onboarding_video_skip) {
                Log.d(TAG, "skip video clicked");
                mOnboardingVideo.stopPlayback();
                launchMainActivity();
            } else if (id == R.string.onboarding_video_replay) {
                Log.d(TAG, "replay video clicked");
                mStartButton.setVisibility(View.INVISIBLE);
                // Tag and text are switched together so the next tap is read as Skip again.
                mSkipReplay.setTag(R.string.onboarding_video_skip);
                mSkipReplay.setText(R.string.onboarding_video_skip);
                // After completion, the player's start begins playback again from the beginning.
                mOnboardingVideo.start();
            }
        } else if (viewId == R.id.onboarding_start_button) {
            launchMainActivity();
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (Feature.SUPPORT_FLEXIBLE_DISPLAY) {
            Log.d(TAG, "onConfigurationChanged - Display size changed");
            // Skipped while finishing, so an activity already closing does not start another.
            if (!this.isFinishing()) {
                // The stored flag means "onboarding still needed", as SceneListActivity reads it.
                boolean isWatched = !SharedPreferencesHelper.
                        loadPreferences(this, "pref_onboarding_video_watched", true);
                if (isWatched) {
                    Log.d(TAG, "launch main activity");
                    launchMainActivity();
                } else {
                    Log.d(TAG, "onConfigurationChanged - Restart App");
                    // Finishing and starting the same intent recreates the screen for the new
                    // display size; the zero transition animations hide the swap.
                    finish();
                    startActivity(getIntent());
                    overridePendingTransition(0, 0);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved before pausing so onRestart can seek back here; onRestart runs only after the
        // activity was stopped, not after a pause alone.
        mVideoOnPause = mOnboardingVideo.getCurrentPosition();
        if (mOnboardingVideo.isPlaying()) {
            mOnboardingVideo.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedinstanceState) {
        super.onCreate(savedinstanceState);

        setContentView(R.layout.onboarding_main);
        mSkipReplay = findViewById(R.id.skip_replay_button);
        mSkipReplay.setTag(R.string.onboarding_video_skip);
        mSkipReplay.setOnClickListener(this);

        mOnboardingVideo = findViewById(R.id.onboarding_video_view);
        mStartButton = findViewById(R.id.onboarding_start_button);
        mStartButton.setVisibility(View.INVISIBLE);
        mStartButton.setOnClickListener(this);

        // Reads the video's own dimensions; parseInt throws if the resource lacks width or height
        // metadata.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(this, Uri.parse("android.resource://" +
                this.getPackageName() + "/" + 
                R.raw.hgc_intro));

        float videoWidth = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        float videoHeight = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        try {
            retriever.release();
        } catch (java.io.IOException e) {
            Log.e(TAG, "release : " + e.getMessage());
        }

        float screenWidth = Util.getScreenWidthPixels(this);
        float screenHeight = Util.getScreenHeightPixels(this);

        // Width is scaled to the screen width and height to the screen height independently, so
        // aspect ratio is kept only when the shapes match. Example: a 1080x1920 video on a
        // 1440x3120 screen gives scale 1.333, width 1440 and height 1920 * 1.625 = 3120.
        float scale = screenWidth / videoWidth;
        ConstraintLayout.LayoutParams rlp = (ConstraintLayout.LayoutParams) mOnboardingVideo.getLayoutParams();
        rlp.width = (int) (videoWidth * scale);
        rlp.height = (int) (videoHeight * (screenHeight / videoHeight));

        mOnboardingVideo.setVideoURI(Uri.parse("android.resource://" +
                this.getPackageName() + "/" + 
                R.raw.hgc_intro));
        // Playback starts immediately; the completion listener then turns Skip into Replay and
        // reveals Start.
        mOnboardingVideo.start();
        mOnboardingVideo.setOnCompletionListener(mp -> {
            Log.d(TAG, "onboarding video play completed");
            mSkipReplay.setTag(R.string.onboarding_video_replay);
            mSkipReplay.setText(R.string.onboarding_video_replay);
            mStartButton.setVisibility(View.VISIBLE);
        });
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (mOnboardingVideo != null) {
            // Resumes where onPause left off instead of from the start.
            mOnboardingVideo.seekTo(mVideoOnPause);
            mOnboardingVideo.start();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.v(TAG, "onStart");
        // Run in onStart so the insets listener is installed each time the activity becomes
        // visible.
        setupWindowAttributes();
    }

    private void applyCutoutDisplayLayout() {
        // Notch height is the bottom of the first cutout, or 0 when there is none or the notch is hidden
        int notchHeight = (mBoundingRects != null && mBoundingRects.size() > 0
                && !Util.isHideNotchEnabled(this)) ? mBoundingRects.get(0).bottom : 0;

        Log.d(TAG, "applyCutoutDisplayLayout : cutout height = " + notchHeight);
    }

    /**
     * Saving false records that onboarding no longer needs to run.
     */
    private void launchMainActivity() {
        SharedPreferencesHelper.savePreferences(getApplicationContext(),
                "pref_onboarding_video_watched", false);
        Intent intent = new Intent();
        intent.setClassName(getApplicationContext(), "com.samsung.android.spacear.scene.SceneListActivity");
        // CLEAR_TOP removes activities above an existing SceneListActivity in the task, and finish
        // below removes this screen so Back does not return to it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private void setupWindowAttributes() {
        final Window window = getWindow();
        // OR-ing keeps the existing system UI flags while letting the layout extend under the
        // navigation bar.
        window.getDecorView().setSystemUiVisibility(window.getDecorView().getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);

        // Registering here makes onApplyWindowInsets record cutouts on the next insets dispatch.
        window.getDecorView().setOnApplyWindowInsetsListener(this);

        WindowManager.LayoutParams windowAttrs = window.getAttributes();
        windowAttrs.rotationAnimation = WindowManager.LayoutParams.ROTATION_ANIMATION_SEAMLESS;
        window.setAttributes(windowAttrs);
        // A null background stops the window from drawing its own background behind the content.
        window.setBackgroundDrawable(null);

        // Disable preview screenshots
        try {
            // The method is looked up by name at run time, and each lookup or call failure is only
            // logged, so the activity carries on.
            Class activityClass = AppCompatActivity.class;
            Method method = activityClass.getMethod("setDisablePreviewScreenshots",
                    new Class[]{boolean.class});
            method.invoke(this, true);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "setupWindowAttributes - No such method : " + e.getMessage());
        } catch (InvocationTargetException e) {
            Log.e(TAG, "setupWindowAttributes - Invocation target : " + e.getMessage());
        } catch (IllegalAccessException e) {
            Log.e(TAG, "setupWindowAttributes - Illegal access : " + e.getMessage());
        }
    }
}
