/*
 * Popup for choosing pen stroke thickness with a seek bar, showing the value as text and as a
 * preview circle. showView sets the value, resets all tints to white and fades the popup in over
 * 100 ms. While the seek bar is dragged, the layout switches to a bare preview mode: background,
 * title and thumb are hidden, the pen drawer is notified and the preview circle grows with the
 * progress. On release, the original look is restored and the listener receives the final
 * thickness, so callers learn of the change only once per drag.
 */
package com.samsung.android.spacear.camera.ui.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.samsung.android.spacear.R;
import com.samsung.android.spacear.camera.ui.adapter.ColorAdapter;
import com.samsung.android.spacear.common.logging.SamsungAnalyticsLogUtil;
import com.samsung.android.view.animation.SineInOut33;

public class ColorStrokePopup extends RelativeLayout {

    private static final String TAG = ColorStrokePopup.class.getSimpleName();
    private LinearLayout mPopupLayout;
    private RelativeLayout mStrokePopupLayout;
    private ImageView mStrokeSizeView;
    private TextView mStrokeSizeTextView;

    private TextView mStrokeSizeTextViewUpdate;
    private TextView mThicknessText;
    private SeekBar mStrokeSeekBar;
    private ColorAdapter mColorAdapter;
    private RecyclerView mColorRecyclerView;
    /**
     * Current thickness, set by showView and by every progress change; its value is passed to the
     * listener on release.
     */
    private int thicknessValue = 10;
    /**
     * Chooses the preview circle's pixel range: front camera 10 to 210, otherwise 16 to 566.
     */
    private boolean mIsFront = false;
    private ColorStrokePopupEventListener mColorStrokePopupEventListener = null;
    /**
     * Kept so the thumb tint can be restored after a drag makes it transparent.
     */
    private ColorStateList mColorStateList;
    /**
     * Original progress drawable and popup background, saved in initView and put back when a drag
     * ends.
     */
    private Drawable mSeekbarDrawable;
    private Drawable mPopupBackground;
    private PenDrawer mPenDrawer;

    public interface ColorStrokePopupEventListener {

        void onStrokeSizeChanged(int strokeSize);
    }


    public ColorStrokePopup(Context context) {
        this(context, null);
    }

    public ColorStrokePopup(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ColorAdapter getColorAdapter() {
        return mColorAdapter;
    }

    public void hideView() {
        setVisibility(INVISIBLE);
    }

    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    public void rotateView(float degrees) {
    }

    public void scrollToPosition(int position) {
    }

    public void setCameraFacing(boolean isFront) {
        mIsFront = isFront;
    }

    public void setEventListener(ColorStrokePopupEventListener listener) {
        mColorStrokePopupEventListener = listener;
    }

    public void setPenDrawer(PenDrawer penDrawer) {
        mPenDrawer = penDrawer;
    }

    /**
     * Applies one color to the seek bar's thumb, progress and preview circle, and stores it for
     * restoring the thumb tint later.
     */
    public void setupForColorChange(int color) {
        Log.d(TAG, "onColorChanged, color: " + color);
        mColorStateList = ColorStateList.valueOf(color);
        mStrokeSeekBar.setThumbTintList(mColorStateList);
        mStrokeSeekBar.setProgressTintList(mColorStateList);
        mStrokeSizeView.setBackgroundTintList(mColorStateList);
    }

    public void showView(int strokeSize) {
        thicknessValue = strokeSize;
        mStrokeSizeTextView.setText(String.valueOf(strokeSize));
        // A progress value that differs from the current one makes the SeekBar call
        // onProgressChanged, which also updates the text and preview.
        mStrokeSeekBar.setProgress(thicknessValue);
        // Every opening resets tints to white, whatever color was set before.
        setupForColorChange(Color.WHITE);
        setVisibility(VISIBLE);

        AlphaAnimation animation = new AlphaAnimation(0f, 1f);
        animation.setDuration(100);
        animation.setInterpolator(new SineInOut33());
        startAnimation(animation);
    }

    private void initView(Context context) {
        final View mainView = inflate(context, R.layout.pen_color_stroke_popup_layout, this);
        mPopupLayout = mainView.findViewById(R.id.pen_color_stroke_popup_layout);
        mPopupBackground = mPopupLayout.getBackground();
        // Returning true consumes all touches on the popup, so they do not reach views behind it.
        mPopupLayout.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        mStrokePopupLayout = mainView.findViewById(R.id.stroke_hidden_popup_layout);
        // The enlarged preview stays hidden until a drag starts.
        mStrokePopupLayout.setVisibility(INVISIBLE);
        mStrokeSizeView = mainView.findViewById(R.id.stroke_circle_size);

        mStrokeSizeTextView = mainView.findViewById(R.id.seek_bar_progress_txt);
        mStrokeSizeTextViewUpdate = mainView.findViewById(R.id.seek_bar_progress_txt_update);

        mThicknessText = mainView.findViewById(R.id.thickness_title);

        mStrokeSeekBar = mainView.findViewById(R.id.stroke_seek);
        mSeekbarDrawable = mStrokeSeekBar.getProgressDrawable();
        mColorAdapter = new ColorAdapter(getContext());

        mStrokeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Sends an analytics event for every progress change, whether from the user or
                // from showView, since fromUser is not checked.
                SamsungAnalyticsLogUtil.sendSALog("0045");
                mStrokeSizeTextView.setText(String.valueOf(progress));
                mStrokeSizeTextViewUpdate.setText(String.valueOf(progress));
                thicknessValue = progress;
                // Preview size follows progress as a fraction of the maximum; with a maximum of
                // 100, progress 25 gives 0.25.
                setLineSettingShape((float) progress / (float) seekBar.getMax());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Sizes the preview before it becomes visible, so it does not first show a stale
                // size.
                setLineSettingShape((float) seekBar.getProgress() / (float) seekBar.getMax());
                mStrokePopupLayout.setVisibility(VISIBLE);
                onSeekBarTouchLayoutChange(true);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.d(TAG, "onStopTrackingTouch : " + seekBar.getProgress() + ", "
                        + "thicknessValue : " + thicknessValue);
                mStrokePopupLayout.setVisibility(INVISIBLE);
                onSeekBarTouchLayoutChange(false);
                if (mColorStrokePopupEventListener != null) {
                    // The listener is told only when the drag ends, not on each intermediate
                    // value.
                    mColorStrokePopupEventListener.onStrokeSizeChanged(thicknessValue);
                }
            }
        });
    }

    /**
     * Switches between drag mode (true) and normal mode (false), always as a matched pair of calls
     * from the seek bar listener. mPenDrawer is called without a null check, so setPenDrawer must
     * run before the first drag.
     */
    private void onSeekBarTouchLayoutChange(boolean enter) {
        if (enter) {
            mPopupLayout.setBackground(null);
            mThicknessText.setVisibility(INVISIBLE);
            mPenDrawer.onStrokeChange(true);
            mStrokeSeekBar.setThumbTintList(ColorStateList.valueOf(Color.TRANSPARENT));
            // During a drag, the normal progress drawable is swapped for a filled one; the saved
            // drawable is restored when the drag ends.
            mStrokeSeekBar.setProgressDrawable(
                    getResources().getDrawable(R.drawable.backgroundfill));
            mStrokeSizeTextView.setVisibility(INVISIBLE);
            mStrokeSizeTextViewUpdate.setVisibility(VISIBLE);
        } else {
            mPopupLayout.setBackground(mPopupBackground);
            mThicknessText.setVisibility(VISIBLE);
            mPenDrawer.onStrokeChange(false);
            mStrokeSeekBar.setThumbTintList(mColorStateList);
            mStrokeSeekBar.setProgressDrawable(mSeekbarDrawable);
            mStrokeSizeTextView.setVisibility(VISIBLE);
            mStrokeSizeTextViewUpdate.setVisibility(INVISIBLE);
        }
    }

    private void setLineSettingShape(float ratio) {
        // Both gradient colors are white, so the inner circle has one solid color.
        int[] colorsRec = new int[]{Color.WHITE, Color.WHITE};
        LayerDrawable layerDrawable = (LayerDrawable) getContext().getDrawable(
                R.drawable.stroke_circle_drawable);
        if (layerDrawable != null) {
            final GradientDrawable gradientDrawable1 = (GradientDrawable) layerDrawable
                    .findDrawableByLayerId(R.id.oval_shape_01);
            final GradientDrawable gradientDrawable2 = (GradientDrawable) layerDrawable
                    .findDrawableByLayerId(R.id.oval_shape_02);
            gradientDrawable2.setColors(colorsRec);
            gradientDrawable2.setOrientation(GradientDrawable.Orientation.TL_BR);

            int initMinSize;
            int range;
            int newSize;

            // Inner diameter is the minimum plus range times ratio. For example, with ratio 0.5
            // the front camera gives round(10 + 100) = 110 and the rear camera gives round(16 +
            // 275) = 291.
            if (mIsFront) {
                initMinSize = 10;
                range = 200;
                newSize = Math.round(initMinSize + range * ratio);
            } else {
                initMinSize = 16;
                range = 550;
                newSize = Math.round(initMinSize + range * ratio);
            }

            // The outer circle always shows the largest size, 210 or 566 pixels, so the inner
            // circle's share of it shows how thick the stroke is.
            int initSize = initMinSize + range;

            Log.d(TAG, "setLineSettingShape size: " + ratio + ", total : "
                    + initSize + ", " + newSize);
            gradientDrawable1.setSize(initSize, initSize);
            gradientDrawable2.setSize(newSize, newSize);
            mStrokeSizeView.setBackground(layerDrawable);
        }
    }
}
