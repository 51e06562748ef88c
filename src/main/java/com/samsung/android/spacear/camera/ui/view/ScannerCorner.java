/*
 * Holds one draggable corner handle of a scan rectangle. It keeps two decoded bitmaps, one normal
 * and one active, and moves a Point it shares with its caller in place, so anything holding the
 * same Point sees each move.
 */
package com.samsung.android.spacear.camera.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

/**
 * A draggable corner of the picker's scan rectangle. It moves the point it was given, so the
 * scanner's rectangle follows it.
 */
public class ScannerCorner {
    private final Bitmap mBitmap;
    private final Bitmap mActiveBitmap;
    private final Point mPoint;
    private final int mId;
    private boolean mActive;

    public ScannerCorner(Context context, int resourceId, int activeResourceId, Point point, int id) {
        // Both images are decoded once here, not on each draw.
        mBitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
        mActiveBitmap = BitmapFactory.decodeResource(context.getResources(), activeResourceId);
        mPoint = point;
        mId = id;
    }

    public int getX() {
        return mPoint.x;
    }

    public int getY() {
        return mPoint.y;
    }

    public void setX(int x) {
        mPoint.x = x;
    }

    public void setY(int y) {
        mPoint.y = y;
    }

    /**
     * The add methods apply a drag delta; for example, x = 100 followed by addX(-15) leaves x = 85
     * in the shared Point.
     */
    public void addX(int x) {
        mPoint.x += x;
    }

    public void addY(int y) {
        mPoint.y += y;
    }

    /**
     * The handle size always comes from the normal bitmap, whichever image is currently shown.
     */
    public int getWidthOfBall() {
        return mBitmap.getWidth();
    }

    public int getHeightOfBall() {
        return mBitmap.getHeight();
    }

    public Bitmap getBitmap() {
        // The flag set by setImage picks which bitmap is drawn.
        return mActive ? mActiveBitmap : mBitmap;
    }

    public int getID() {
        return mId;
    }

    public void setImage(boolean active) {
        mActive = active;
    }
}
