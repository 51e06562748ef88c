/*
 * Base for food-detection nodes: it turns native region results into a bounded region around the
 * food and keeps a user-chosen seed point. initFoodResultRegionFactors derives minimum, maximum
 * and default region sizes from the preview's longer side. checkFoodResultRegion uses those sizes,
 * with shape and rectangle decoding supplied by subclasses, to pull a result's center back into
 * the preview and its size into range. setSeedPoint stores the point and forwards it to native
 * code, and getDefaultFoodResultRegion builds a square of the default size around it. Every region
 * uses one five-int layout: shape, left, top, right, bottom.
 */
package com.samsung.android.camera.core2.node.food;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.Size;

import com.samsung.android.camera.core2.node.NativeNode;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.util.CLog;

public abstract class FoodNodeBase extends Node {
    /**
     * Native engine init taking two Size values; subclasses issue it.
     */
    protected static final NativeNode.Command<Void> NATIVE_COMMAND_INIT =
            new NativeNode.Command<Void>(100, Size.class, Size.class) {};
    /**
     * Sends the seed point, truncated to integer pixels, from setSeedPoint.
     */
    protected static final NativeNode.Command<Void> NATIVE_COMMAND_FOCUS_POINT =
            new NativeNode.Command<Void>(102, Point.class) {};

    /**
     * Subclasses must set this before checkFoodResultRegion runs, because that method reads its
     * width and height.
     */
    protected Size mPreviewSize;

    /**
     * Size factors from initFoodResultRegionFactors. Until it runs they are all 0, so the default
     * region collapses to a point.
     */
    private int mDefaultFoodResultRegionSize = 0;

    private int mMinFoodResultRegionSize = 0;
    private int mMaxFoodResultRegionSize = 0;
    private int mMinDefaultFoodResultRegionSize = 0;
    private int mMaxDefaultFoodResultRegionSize = 0;

    private PointF mSeedPoint;

    protected FoodNodeBase(int nodeId, CLog.Tag nodeTag, boolean hasNativeNode) {
        super(nodeId, nodeTag, hasNativeNode);
    }

    /**
     * Example for 1920x1080: the longer side, 1920, gives min 384, max 1920 and default 768. The
     * min default is then 614 (768*0.8=614.4) and the max default 921 (768*1.2=921.6), all
     * truncated. A square preview takes the height branch.
     */
    protected void initFoodResultRegionFactors(Size previewSize) {
        int previewWidth = previewSize.getWidth();
        int previewHeight = previewSize.getHeight();

        if (previewWidth > previewHeight) {
            mMinFoodResultRegionSize = (int) (previewWidth * 0.2f);
            mMaxFoodResultRegionSize = previewWidth;
            mDefaultFoodResultRegionSize = (int) (previewWidth * 0.4f);
        } else {
            mMinFoodResultRegionSize = (int) (previewHeight * 0.2f);
            mMaxFoodResultRegionSize = previewHeight;
            mDefaultFoodResultRegionSize = (int) (previewHeight * 0.4f);
        }

        mMinDefaultFoodResultRegionSize = (int) (mDefaultFoodResultRegionSize * 0.8f);
        mMaxDefaultFoodResultRegionSize = (int) (mDefaultFoodResultRegionSize * 1.2f);
    }

    protected int[] checkFoodResultRegion(int[] foodResultRegion, Point seedPoint) {
        if (foodResultRegion == null) {
            CLog.e(getNodeTag(), "checkFoodResultRegion fail - foodResultRegion is null");
            return null;
        }

        if (foodResultRegion.length < 5) {
            CLog.e(getNodeTag(), "checkFoodResultRegion fail - foodResultRegion length(%d) is less than 5",
                    foodResultRegion.length);
            return null;

        }

        if (seedPoint == null) {
            CLog.e(getNodeTag(), "checkFoodResultRegion fail - seedPoint is null");
            return null;
        }

        int previewWidth = mPreviewSize.getWidth();
        int previewHeight = mPreviewSize.getHeight();

        // Subclasses decode the native array into a shape code and a Rect. Only the Rect's center
        // and size are used below.
        int regionShape = getRegionShape(foodResultRegion);
        Rect convertedRegion = createFoodRegion(foodResultRegion);
        int regionWidth = convertedRegion.width();
        int regionHeight = convertedRegion.height();

        int regionCenterX = (convertedRegion.left + convertedRegion.right) / 2;
        int regionCenterY = (convertedRegion.bottom + convertedRegion.top) / 2;

        // The x-coordinate of the object center is out of the preview
        if (regionCenterX <= 0) {
            if (seedPoint.x > 0) {
                regionCenterX = seedPoint.x;
            } else {
                regionCenterX = previewWidth / 2;
            }
            CLog.w(getNodeTag(),
                    "checkFoodResultRegion - regionCenterX <= 0, change to " + regionCenterX);
        } else if (regionCenterX >= previewWidth) {
            regionCenterX = previewWidth - 1;
            CLog.w(getNodeTag(),
                    "checkFoodResultRegion - regionCenterX >= previewWidth, change to " + regionCenterX);
        }

        // The y-coordinate of the object center is out of the preview
        if (regionCenterY <= 0) {
            if (seedPoint.y > 0) {
                regionCenterY = seedPoint.y;
            } else {
                regionCenterY = previewHeight / 2;
            }
            CLog.w(getNodeTag(),
                    "checkFoodResultRegion - regionCenterY <= 0, change to " + regionCenterY);
        } else if (regionCenterY >= previewHeight) {
            regionCenterY = previewHeight - 1;
            CLog.w(getNodeTag(),
                    "checkFoodResultRegion - regionCenterY >= previewHeight, change to " + regionCenterY);
        }

        // The width, height of object greater than max size
        if (Math.max(regionWidth, regionHeight) > mMaxFoodResultRegionSize) {
            regionWidth = mMaxDefaultFoodResultRegionSize;
            regionHeight = mMaxDefaultFoodResultRegionSize;
            CLog.w(getNodeTag(),
                    "checkFoodResultRegion - maxSize between regionWidth and regionHeight is greater" +
                            " than max size, change to regionWidth %d, regionHeight %d",
                    regionWidth, regionWidth);
            // The width, height of object less than min size
        } else if (Math.min(regionWidth, regionHeight) < mMinFoodResultRegionSize) {
            regionWidth = mMinDefaultFoodResultRegionSize;
            regionHeight = mMinDefaultFoodResultRegionSize;
            CLog.w(getNodeTag(),
                    "checkFoodResultRegion - minSize between regionWidth and regionHeight is less than " +
                            "min size, change to regionWidth %d, regionHeight %d",
                    regionWidth, regionWidth);
        }

        // Rebuild the region around its center
        convertedRegion.left = regionCenterX - (regionWidth / 2);
        convertedRegion.right = convertedRegion.left + regionWidth;
        convertedRegion.top = regionCenterY - (regionHeight / 2);
        convertedRegion.bottom = convertedRegion.top + regionHeight;

        CLog.i(getNodeTag(),
                "checkFoodResultRegion - converted rect : " +
                        "left %d, top %d, right %d, bottom %d",
                convertedRegion.left, convertedRegion.top, convertedRegion.right,
                convertedRegion.bottom);

        // Output follows the NodeCallback layout, with the subclass's shape code first.
        return new int[] {
                regionShape,
                convertedRegion.left,
                convertedRegion.top,
                convertedRegion.right,
                convertedRegion.bottom
        };
    }

    protected abstract int getRegionShape(int[] nativeFoodResultRegion);
    protected abstract Rect createFoodRegion(int[] nativeFoodResultRegion);

    /**
     * Returns null until a seed point is set. Otherwise it returns shape 0 and a square of the
     * default size around the seed; default 768 and seed (500.7, 300.2) give {0, 116, -84, 884,
     * 684}.
     */
    synchronized public int[] getDefaultFoodResultRegion() {
        if (mSeedPoint == null) {
            CLog.w(getNodeTag(), "getDefaultFoodResultRegion fail - seed point is null");
            return null;
        }

        int regionHalf = mDefaultFoodResultRegionSize / 2;
        int centerX = (int) mSeedPoint.x;
        int centerY = (int) mSeedPoint.y;

        return new int[] {0,
                centerX - regionHalf,
                centerY - regionHalf,
                centerX + regionHalf,
                centerY + regionHalf};
    }

    public interface NodeCallback {
        // Arguments for recognition result
        //    - first : Code of the detected shape
        //    - second : Left position of object
        //    - third : Top position of object
        //    - fourth : Right position of object
        //    - fifth : Bottom position of object
        void onFoodResultRegion(int[] foodResultRegion);
    }

    synchronized public PointF getSeedPoint() {
        return mSeedPoint;
    }

    /**
     * Stores the point as given and sends its truncated integer coordinates to native code. It is
     * synchronized with getSeedPoint and getDefaultFoodResultRegion, so readers never see a
     * half-finished update.
     */
    synchronized public void setSeedPoint(PointF seedPoint) {
        CLog.v(getNodeTag(), "setSeedPoint - %s", seedPoint);
        mSeedPoint = seedPoint;

        tryNativeCall(NATIVE_COMMAND_FOCUS_POINT,
                new Point((int) seedPoint.x, (int) seedPoint.y));
    }
}
