/*
 * Draws and edits a resizable selection rectangle for the object picker, marked by four corner
 * bitmaps in cornerPoints. The ids are 0 top-left, 1 top-right, 2 bottom-right and 3 bottom-left,
 * each equal to its list index. The constructors call init, which centres a minimum-size square on
 * the screen. onTouchEvent either drags one grabbed corner and realigns two others to keep the
 * shape rectangular, or shifts all four corners together while they stay inside the view.
 * initializeObjectPickerView must be called before the first touch, because onTouchEvent asks that
 * view whether input is enabled and reports when interaction starts and stops.
 */
package com.samsung.android.spacear.camera.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.samsung.android.spacear.R;
import com.samsung.android.spacear.common.util.Util;

import java.util.ArrayList;

public class PickerScannerView extends View {

    /**
     * Indexed by corner id. get(id) in getXY and onTouchEvent relies on index and id being equal.
     */
    private ArrayList<ScannerCorner> cornerPoints;
    /**
     * Set to transparent in onDraw, so the rectangle it draws is not seen and only the bitmaps
     * show.
     */
    private Paint paint;
    /**
     * A Canvas made in init, separate from the one passed to onDraw.
     */
    private Canvas canvas;
    /**
     * 1 after corner 0 or 2 is grabbed, 2 (the start value) after corner 1 or 3. It chooses which
     * corner pair is realigned during a corner drag and which diagonal onDraw uses.
     */
    private int groupId = 2;
    /**
     * Id of the corner grabbed on ACTION_DOWN, or -1 when the touch began away from every corner.
     * In the -1 case ACTION_MOVE moves the whole rectangle.
     */
    private int conrnerId = 0;

    /**
     * Last touch position applied during a whole-rectangle drag. Each axis is advanced only when
     * that axis moved.
     */
    private Point startMovePoint;
    /**
     * Starting corner positions built by setScannerPosition. onDraw uses them as the rectangle's
     * coordinates.
     */
    private Point  point1;
    private Point  point2;
    private Point  point3;
    private Point  point4;

    private Context mContext;
    private ObjectPickerView mObjectPickerView;

    public PickerScannerView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public PickerScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        init();
    }

    public PickerScannerView(Context context, AttributeSet attrs,
                             int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;
        init();
    }

    /*
    This method return corner positions for scanner corners
     */
    public int[] cornerPositions(){
        int minimumWidth = (int) getContext().getResources()
                .getDimension(R.dimen.object_picker_scanner_min_width);
        int phoneWidth = Util.getScreenWidthPixels(getContext());
        int phoneHeight = Util.getScreenHeightPixels(getContext());
        int conrnerWidth = (int) getContext().getResources().getDimension(R.dimen.object_picker_corner_width);
        int cornerHeight = (int) getContext().getResources().getDimension(R.dimen.object_picker_corner_height);

        int x = (phoneWidth - minimumWidth - conrnerWidth)/2;
        int y = (phoneHeight - minimumWidth - cornerHeight)/2;

        int[] result = new int[3];
        result[0] = x; result[1] = y; result[2] = minimumWidth;
        return  result;
    }

    /*
    Get current rectangle
    Height
     */
    public float getRectHandlerHeight(){
        return Math.abs(cornerPoints.get(0).getY() - cornerPoints.get(3).getY())
                + cornerPoints.get(3).getHeightOfBall();
    }

    /*
    Get current rectangle Width.
     */
    public float getRectHandlerWidth(){
        // Runs from the left of corner 0's bitmap to the right of corner 1's bitmap.
        return Math.abs(cornerPoints.get(0).getX() - cornerPoints.get(1).getX())
                + cornerPoints.get(1).getWidthOfBall();
    }

    /*
    Get current rectangle handler X point
     */
    public float getRectHandlerX(){
        return cornerPoints.get(0).getX();
    }

    /*
    Get current rectangle handler Y point
     */
    public float getRectHandlerY(){
        return cornerPoints.get(0).getY();
    }

    /*
    Get new x,y for new rectangle handler position
     */
    public int[] getXY(int mId, int x, int y){
        int[] result = {-1,-1};
        int minimumWidth = (int) getContext().getResources()
                .getDimension(R.dimen.object_picker_scanner_min_width);
        ScannerCorner corner = cornerPoints.get(mId);
        switch (mId){
        case 0:
            // For the left and top corners, size is measured from the new coordinate to the far
            // edge of the opposite bitmap. For the right and bottom corners, it is measured from
            // the opposite bitmap's own x or y.
            if(cornerPoints.get(1).getX() + corner.getWidthOfBall() - x < minimumWidth)
                x = -1;
            if (cornerPoints.get(3).getY() + corner.getHeightOfBall() - y < minimumWidth)
                y = -1;
            result[0] = x; result[1] = y;
            break;
        case 1:
            if(x - cornerPoints.get(0).getX() < minimumWidth)
                x = -1;
            if(cornerPoints.get(2).getY() + corner.getHeightOfBall() - y < minimumWidth)
                y = -1;
            result[0] = x; result[1] = y;
            break;

        case 2:
            if(x - cornerPoints.get(3).getX() < minimumWidth)
                x = -1;
            if(y - cornerPoints.get(1).getY() < minimumWidth)
                y = -1;
            result[0] = x; result[1] = y;
            break;
        case 3:
            if(cornerPoints.get(2).getX() + corner.getWidthOfBall() - x < minimumWidth)
                x = -1;
            if(y - cornerPoints.get(0).getY() < minimumWidth)
                y = -1;
            result[0] = x; result[1] = y;
            break;
        default:
            break;
        }
        return result;
    }

    public void initializeObjectPickerView(ObjectPickerView objectPickerView) {
        mObjectPickerView = objectPickerView;
    }

    /*
    moveX and moveY
    check if new x, y dont pass screen edges
    @moveX movement on X axis
    @moveY movement on Y axis
     */
    public boolean isSafeToMoveX(int moveX){
        for(ScannerCorner scannerCorner : cornerPoints){
            if(scannerCorner.getX() + moveX < 0
                    || scannerCorner.getX() + scannerCorner.getWidthOfBall() + moveX > getWidth() ) {
                return false;
            }
        }
        return true;
    }

    public boolean isSafeToMoveY(int moveY){
        for(ScannerCorner scannerCorner : cornerPoints){
            if(scannerCorner.getY() + moveY < 0
                    || scannerCorner.getY() + scannerCorner.getHeightOfBall() + moveY > getHeight() ) {
                return false;
            }
        }
        return true;
    }

    /*
    check if new x is in screen

     */
    public boolean isSafeX(int x, int ballWidth){
        // The touch point is treated as the bitmap's centre, so half the size must fit on each
        // side. Strict comparisons reject a bitmap that would exactly touch an edge.
        ballWidth = ballWidth/2;
        return x - ballWidth > 0 && x + ballWidth < getWidth();
    }

    public boolean isSafeY(int y, int ballHeight){
        ballHeight = ballHeight/2;
        return y - ballHeight > 0 && y + ballHeight < getHeight();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // While the scanner is disabled, every touch is consumed and nothing moves.
        if(!mObjectPickerView.isScannerEnabled())
            return true;

        int mAction = event.getAction();
        int x = (int)event.getX();
        int y = (int) event.getY();
        if(mAction == MotionEvent.ACTION_DOWN){
            mObjectPickerView.isUserInteractionOn(true);
            // Reset on each press, so a press that hits no corner leads to a whole-rectangle drag.
            conrnerId = -1;
            startMovePoint = new Point(x,y);
            //Detects if a user touched one of the points
            for(ScannerCorner scannerCorner : cornerPoints){
                // Hit test against the bitmap's bottom-right point, with a radius of one bitmap
                // width. Example: a corner at (100,100) sized 60 gives (160,160). A touch at
                // (130,140) is sqrt(900 + 400) ≈ 36 away, which is under 60, so it hits.
                int mX = scannerCorner.getX() + scannerCorner.getWidthOfBall();
                int mY = scannerCorner.getY() + scannerCorner.getHeightOfBall();
                boolean isTouched = Math.sqrt((mX - x) * (mX - x) + (mY - y) * (mY - y)) < scannerCorner.getWidthOfBall();
                if(isTouched){
                    conrnerId = scannerCorner.getID();
                    if(conrnerId == 1 || conrnerId == 3){
                        groupId = 2;
                        canvas.drawRect(point1.x,
                                point3.y,
                                point3.x,
                                point1.y, paint);
                    } else {
                        groupId = 1;
                        canvas.drawRect(point2.x,
                                point4.y,
                                point4.x,
                                point2.y, paint);
                    }
                    invalidate();
                    // Stops at the first hit, so on overlap the corner with the lower index wins.
                    break;
                }
                invalidate();
            }

            }else if (mAction == MotionEvent.ACTION_MOVE){
            mObjectPickerView.isUserInteractionOn(true);

            if (conrnerId > -1) {
                int[] mXY = getXY(conrnerId, x, y);
                boolean isSafeX = isSafeX(x, cornerPoints.get(conrnerId).getWidthOfBall());
                if(!isSafeX)
                    mXY[0] = -1;
                boolean isSafeY = isSafeY(y, cornerPoints.get(conrnerId).getHeightOfBall());
                if(!isSafeY)
                    mXY[1] = -1;

                // A coordinate is applied only when positive, so a -1 from getXY or the edge
                // checks leaves that axis alone. The bitmap is placed so the finger sits at its
                // centre.
                if (mXY[0] > 0)
                    cornerPoints.get(conrnerId).setX(x - cornerPoints.get(conrnerId).getWidthOfBall() / 2);
                if (mXY[1] > 0)
                    cornerPoints.get(conrnerId).setY(y - cornerPoints.get(conrnerId).getHeightOfBall() / 2);

                // After dragging corner 0 or 2, corners 1 and 3 are rebuilt from them. After
                // dragging 1 or 3, corners 0 and 2 are rebuilt. This keeps the four corners
                // axis-aligned.
                if(groupId == 1) {
                    cornerPoints.get(1).setX(cornerPoints.get(2).getX());
                    cornerPoints.get(1).setY(cornerPoints.get(0).getY());
                    cornerPoints.get(3).setX(cornerPoints.get(0).getX());
                    cornerPoints.get(3).setY(cornerPoints.get(2).getY());
                    canvas.drawRect(point1.x,
                            point3.y,
                            point3.x,
                            point1.y, paint);
                } else {
                    cornerPoints.get(0).setX(cornerPoints.get(3).getX());
                    cornerPoints.get(0).setY(cornerPoints.get(1).getY());
                    cornerPoints.get(2).setX(cornerPoints.get(1).getX());
                    cornerPoints.get(2).setY(cornerPoints.get(3).getY());
                    canvas.drawRect(point2.x,
                            point4.y,
                            point4.x,
                            point2.y, paint); }
                invalidate();
            } else {
                if(startMovePoint != null){
                    // Measured from the last applied point. A blocked axis does not advance
                    // startMovePoint, so its offset keeps growing until the move fits.
                    int moveX = x - startMovePoint.x;
                    int moveY = y - startMovePoint.y;

                    if(isSafeToMoveX(moveX)){
                        startMovePoint.x = x;
                        cornerPoints.get(0).addX(moveX);
                        cornerPoints.get(1).addX(moveX);
                        cornerPoints.get(2).addX(moveX);
                        cornerPoints.get(3).addX(moveX);
                    }

                    if(isSafeToMoveY(moveY)) {
                        startMovePoint.y = y;
                        cornerPoints.get(0).addY(moveY);
                        cornerPoints.get(1).addY(moveY);
                        cornerPoints.get(2).addY(moveY);
                        cornerPoints.get(3).addY(moveY);
                    }
                    if(groupId == 1) {
                        canvas.drawRect(point1.x,
                                point3.y,
                                point3.x,
                                point1.y, paint);
                    }else{
                        canvas.drawRect(point2.x,
                                point4.y,
                                point4.x,
                                point2.y, paint);
                    }
                    invalidate();
                }
            }
        }else if(mAction == MotionEvent.ACTION_UP){
            // Tells the picker that interaction has ended.
            mObjectPickerView.isUserInteractionOn(false);
        }
        // Always returns true, so this view keeps receiving the rest of each gesture.
        invalidate();
        return true;
    }

    //Sets the initial positions of the scanner points
    public void setScannerPosition(){
        int initCornerSquareSize[] = cornerPositions();
        point1 = new Point();
        point1.x = initCornerSquareSize[0];
        point1.y = initCornerSquareSize[1];

        point2 = new Point();
        point2.x = initCornerSquareSize[0] + initCornerSquareSize[2];
        point2.y = initCornerSquareSize[1];

        point3 = new Point();
        point3.x = initCornerSquareSize[0] + initCornerSquareSize[2];
        point3.y = initCornerSquareSize[1] + initCornerSquareSize[2];

        point4 = new Point();
        point4.x = initCornerSquareSize[0];
        point4.y = initCornerSquareSize[1] + initCornerSquareSize[2];

        cornerPoints = new ArrayList<>();
        cornerPoints.add(0, new ScannerCorner(mContext, R.drawable.ic_corner1, R.drawable.ic_corner1_active, point1, 0));
        cornerPoints.add(1, new ScannerCorner(mContext, R.drawable.ic_corner2, R.drawable.ic_corner2_active, point2, 1));
        cornerPoints.add(2, new ScannerCorner(mContext, R.drawable.ic_corner3, R.drawable.ic_corner3_active, point3, 2));
        cornerPoints.add(3, new ScannerCorner(mContext, R.drawable.ic_corner4, R.drawable.ic_corner4_active, point4, 3));
    }

    //Switches the corners to their active images and shows the view
    public void startScanAnimation(){
        for(ScannerCorner scannerCorner : cornerPoints)
            scannerCorner.setImage(true);
        setVisibility(VISIBLE);
    }

    //Switches the corners back to their normal images
    public void stopScanAnimation(){
        for(ScannerCorner scannerCorner : cornerPoints)
            scannerCorner.setImage(false);
    }

    //Draws the scanner rectangle and the corner bitmaps
    @Override
    protected void onDraw(Canvas canvas) {
        paint.setAntiAlias(true);
        paint.setColor(Color.TRANSPARENT);
        // Picks the diagonal by groupId. Each edge is shifted by half a corner width so the
        // rectangle runs through the bitmap centres.
        if(groupId == 1) {
            canvas.drawRect(point1.x + cornerPoints.get(0).getWidthOfBall()/2,
                    point3.y + cornerPoints.get(2).getWidthOfBall()/2,
                    point3.x + cornerPoints.get(2).getWidthOfBall()/2,
                    point1.y + cornerPoints.get(0).getWidthOfBall()/2, paint);
        }
        else
            canvas.drawRect(point2.x + cornerPoints.get(1).getWidthOfBall()/2,
                    point4.y+ cornerPoints.get(3).getWidthOfBall()/2,
                    point4.x + cornerPoints.get(3).getWidthOfBall()/2,
                    point2.y + cornerPoints.get(1).getWidthOfBall()/2, paint);
        // Each bitmap is drawn with its top-left at the corner's x and y, using a new default
        // Paint.
        for(ScannerCorner startupPoint : cornerPoints) {
            canvas.drawBitmap(startupPoint.getBitmap(),
                    startupPoint.getX(),
                    startupPoint.getY(),
                    new Paint());
        }
    }

    private void init() {
        paint = new Paint();
        setFocusable(true);
        canvas = new Canvas();
        // Runs from every constructor, so cornerPoints exists before the first draw or touch.
        setScannerPosition();
    }
}
