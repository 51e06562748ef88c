/*
 * Draws a round palette button: a white rounded base, either diagonal color stripes or a bitmap
 * composited onto that base, a white selection outline whose opacity animates, and an optional
 * dark outline. The setters (setColor, setColorList, setDrawable) switch mMode and store the
 * content; onDraw reads it on each frame. setColorSelected decides the outline's stroke width and
 * fades its alpha.
 */
package com.samsung.android.spacear.camera.ui.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.widget.ImageButton;

import androidx.core.content.ContextCompat;

import com.samsung.android.spacear.R;
import com.samsung.android.spacear.camera.util.ImageUtils;
import com.samsung.android.view.animation.SineInOut60;

/**
 * circle color button
 */
public class MultiColorView extends ImageButton {

    private enum Mode {
        color,
        bitmap
    }

    private final Paint outLinePaint;
    private final Paint outLineBlackPaint;
    private final Paint colorAreaPaint;
    private final Paint colorPaint;
    private Mode mMode;
    private int[] colorList;
    private float innerSize;
    private float innerLineSize;
    private float unselectedSize;
    private float selectedSize;
    private float outLineSize;
    private boolean isShowOutLine = false;
    private Bitmap bitmap;
    private boolean isSelected;

    {
        // The instance initializer runs after the ImageButton constructor, so resources and
        // context are already available here.
        colorAreaPaint = new Paint();
        colorAreaPaint.setAntiAlias(true);
        colorAreaPaint.setColor(Color.WHITE);

        colorPaint = new Paint();
        colorPaint.setAntiAlias(true);
        colorPaint.setFilterBitmap(true);
        colorPaint.setDither(true);
        // SRC_ATOP keeps color only where the white base is already drawn, which clips stripes and
        // bitmaps to the base shape.
        colorPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));

        innerSize = getResources().getDimension(R.dimen.color_palette_item_size);
        unselectedSize = getResources().getDimension(R.dimen.multi_color_inner_line_width_non_selected);
        selectedSize = getResources().getDimension(R.dimen.multi_color_inner_line_width_selected);
        outLineSize = getResources().getDimension(R.dimen.multi_color_inner_line_width_selected_black);

        outLinePaint = new Paint();
        outLinePaint.setAntiAlias(true);
        outLinePaint.setColor(Color.WHITE);
        outLinePaint.setStyle(Paint.Style.STROKE);
        // innerLineSize is still 0 at this point; onDraw sets the real width on every frame.
        outLinePaint.setStrokeWidth(innerLineSize);

        outLineBlackPaint = new Paint();
        outLineBlackPaint.setAntiAlias(true);
        outLineBlackPaint.setColor(ContextCompat.getColor(getContext(), R.color.multi_color_outline_dark_stroke));
        outLineBlackPaint.setStyle(Paint.Style.STROKE);
        outLineBlackPaint.setStrokeWidth(outLineSize);

        // A software layer gives the view its own pixel buffer, so SRC_ATOP composites against
        // this view's drawing.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }


    public MultiColorView(Context context) {
        this(context, null);
    }

    public MultiColorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MultiColorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    public int getColorAlpha() {
        return colorPaint.getAlpha();
    }

    public void setColorAlpha(int alpha) {
        colorPaint.setAlpha(alpha);
    }

    public void setColorAlpha(float alpha) {
        // Maps a 0–1 fraction to 0–255, e.g. 0.5 becomes round(127.5) = 128.
        setColorAlpha(Math.round(alpha * 255));
    }


    public int[] getColorList() {
        return colorList;
    }

    public void setColorList(int[] colorList) {
        mMode = Mode.color;
        this.colorList = colorList;
    }

    public void setColor(int color) {
        mMode = Mode.color;
        // Reuses an existing array and overwrites only index 0, so {red, green} followed by
        // setColor(blue) becomes {blue, green}.
        if (colorList == null) {
            colorList = new int[1];
        }
        colorList[0] = color;
    }

    public void setColorSelected(boolean isSelected) {
        this.isSelected = isSelected;
        // Fades the white outline's alpha from 0 to 255 when selecting, or the reverse, over 133
        // ms; the stroke width changes at once in onDraw.
        ValueAnimator anim = ValueAnimator.ofInt(isSelected ? 0 : 255, isSelected ? 255 : 0);
        anim.setDuration(133);
        anim.setInterpolator(new SineInOut60());
        anim.addUpdateListener(valueAnimator -> {
            int currentValue = (int) valueAnimator.getAnimatedValue();
            outLinePaint.setAlpha(currentValue);
            invalidate();
        });
        anim.start();
    }

    public void setDrawable(int id) {
        mMode = Mode.bitmap;
        // Scales the bitmap to a square of ceil(innerSize) pixels so it covers the inner area,
        // e.g. 40.5 becomes 41.
        int size = (int) Math.ceil(innerSize);
        bitmap = Bitmap.createScaledBitmap(ImageUtils.getBitmap(getContext(), id), size, size, false);
    }

    public void setShowOutLine(boolean isOutLine) {
        this.isShowOutLine = isOutLine;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float width = getWidth();
        float height = getHeight();
        float cx = width / 2;
        float cy = height / 2;
        float innerLeft = cx - innerSize / 2;
        float innerTop = cy - innerSize / 2;
        float strokeWidth;

        if (isSelected) {
            strokeWidth = selectedSize;
            innerLineSize = strokeWidth;
        } else {
            strokeWidth = unselectedSize;
            innerLineSize = strokeWidth;
        }
        outLinePaint.setStrokeWidth(strokeWidth);

        // inner area
        canvas.drawRoundRect(innerLeft, innerTop, innerLeft + innerSize, innerTop + innerSize, cy, cy, colorAreaPaint);
        canvas.save();

        // inner color
        if (mMode == Mode.color && colorList != null && colorList.length > 0) {
            // The canvas is turned −45° so the stripes run diagonally; for a square view, size
            // equals the height. With two colors on a 100 px view, pieceSize is 50 and each stripe
            // is 100 tall, so the next stripe paints over the lower half of the one before it.
            float distance = (float) Math.sqrt(2);
            float size = height + (width - height) / distance;
            float pieceSize = size / colorList.length;

            canvas.rotate(-45, cy, cy);
            for (int aColorList : colorList) {
                colorPaint.setColor(aColorList);
                canvas.drawRect(0, 0, size, 2 * pieceSize, colorPaint);
                canvas.translate(0, pieceSize);
            }
        } else if (mMode == Mode.bitmap) {
            canvas.drawBitmap(bitmap, innerLeft, innerTop, colorPaint);
        }

        // Undoes the rotation and translations so the outlines are drawn upright.
        canvas.restore();

        // white outline
        canvas.drawRoundRect(innerLeft + innerLineSize / 2, innerTop + innerLineSize / 2,
                innerLeft + innerLineSize / 2 + innerSize - innerLineSize,
                innerTop + innerLineSize / 2 + innerSize - innerLineSize, cy,
                cy, outLinePaint);

        // black outline
        if (isShowOutLine) {
            canvas.drawRoundRect(innerLeft + outLineSize / 2, innerTop + outLineSize / 2,
                    innerLeft + outLineSize / 2 + innerSize - outLineSize,
                    innerTop + outLineSize / 2 + innerSize - outLineSize, cy, cy,
                    outLineBlackPaint);
        }
    }
}
