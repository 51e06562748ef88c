package com.samsung.android.spacear.camera;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.ViewGroup;

/**
 * The camera preview surface. The engine draws into it as a SurfaceView; the activity places it
 * at the preview rectangle that fits the chosen ratio.
 */
public class PreviewFrameLayout extends SurfaceView {
    private final Rect mPreviewRect = new Rect();

    public PreviewFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPreviewLayout(int x, int y, int width, int height) {
        mPreviewRect.set(x, y, x + width, y + height);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getLayoutParams();
        params.leftMargin = x;
        params.topMargin = y;
        params.width = width;
        params.height = height;
        setLayoutParams(params);
    }

    public Rect getPreviewRect() {
        return new Rect(mPreviewRect);
    }
}
