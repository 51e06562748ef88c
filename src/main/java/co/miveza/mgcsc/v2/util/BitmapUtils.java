/*
 * Scales, rotates and crops bitmaps, and maps a Rect through right-angle turns. cropRotated
 * combines the pieces: it gets a size from rotatedBoundsSize, which folds the angle with
 * remainder, and uses that size to enlarge the turned content so it fills the crop window.
 */
package co.miveza.mgcsc.v2.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.Size;

import co.miveza.mgcsc.entities.CropWindow;

public class BitmapUtils {
    /** Truncated-division remainder; returns -1 when the modulo is zero. */
    private static double remainder(double angle, double modulo) {
        if (modulo == 0) {
            return -1;
        }
        return (angle - ((int)(angle / modulo)) * modulo);
    }

    /** Scale a bitmap, preserving aspect ratio, so that it covers the target bounds. */
    public static Bitmap scaleToFit(Bitmap source, int maxWidth, int maxHeight) {
        int width = source.getWidth();
        int height = source.getHeight();

        int targetWidth;
        int targetHeight;
        // The larger ratio wins, so one side equals its maximum and the other is at least its
        // maximum. Example: 400x300 into 200x200 gives 0.5 against 0.667, so height becomes 200
        // and width becomes 400*200/300 = 266 by integer division.
        if (maxWidth * 1.0 / width > maxHeight * 1.0 / height) {
            targetWidth = maxWidth;
            targetHeight = height * maxWidth / width;
        } else {
            targetHeight = maxHeight;
            targetWidth = width * maxHeight / height;
        }

        return Bitmap.createScaledBitmap(source, targetWidth, targetHeight, true);
    }

    /** Rotate a bitmap by angle (degrees) with optional vertical flip and recycling. */
    public static Bitmap rotate(Bitmap bitmap, int angle, boolean flipVertical, boolean recycle) {
        if (bitmap == null) {
            return null;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        Matrix matrix = new Matrix();
        if (flipVertical) {
            matrix.postScale(1, -1);
            // Flipping with (1, -1) and then turning an extra 180 degrees is, in net, a left-right
            // mirror followed by the requested angle. The modulo keeps the value below 360 for
            // non-negative input, so 270 becomes 90.
            angle += 180;
            angle %= 360;
        }
        matrix.postRotate(angle, width / 2, height / 2);
        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        // createBitmap can return the source object itself, so recycling is skipped then to avoid
        // handing back a recycled bitmap.
        if (recycle && rotatedBitmap != bitmap) {
            bitmap.recycle();
        }
        return rotatedBitmap;
    }

    /** Crop and straighten a rotated window region into a new bitmap. */
    public static Bitmap cropRotated(Bitmap bitmap, CropWindow cropWindow) {
        int cropWidth = cropWindow.right - cropWindow.left;
        int cropHeight = cropWindow.bottom - cropWindow.top;

        Bitmap cropped = Bitmap.createBitmap(cropWidth, cropHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(cropped);
        Matrix mat = new Matrix();

        float angleDegrees = (float)(cropWindow.angle * 180.0 / Math.PI);
        Size bounds = rotatedBoundsSize(cropWidth, cropHeight, cropWindow.angle);
        // The matrix steps run in order: move the window origin to 0,0, turn about the window
        // centre, then enlarge by boxScale so the turned content covers the window. Pixels the
        // source does not reach stay transparent.
        float boxScale = Math.max((float)cropWidth / bounds.getWidth(), (float)cropHeight / bounds.getHeight());
        mat.postTranslate(-cropWindow.left, -cropWindow.top);
        mat.postRotate(angleDegrees, cropWidth / 2, cropHeight / 2);
        mat.postScale(boxScale, boxScale, cropWidth / 2, cropHeight / 2);
        canvas.drawBitmap(bitmap, mat, null);

        return cropped;
    }

    /** Rotate a rect inside a width x height area by 90/180/270 degrees. */
    public static Rect rotateRect(Rect rect, int width, int height, int angle) {
        switch (angle) {
            case 90:
                // At 90, a point (x, y) goes to (height - y, x). With width 100 and height 50,
                // rect (10,5,30,15) becomes (35,10,45,30). Any other angle, 0 included, returns
                // the same Rect instance.
                return new Rect(height - rect.bottom, rect.left, height - rect.top, rect.right);
            case 180:
                return new Rect(width - rect.right, height - rect.bottom, width - rect.left, height - rect.top);
            case 270:
                return new Rect(rect.top, width - rect.right, rect.bottom, width - rect.left);
            default:
                return rect;
        }
    }

    /** Compute the size used to scale a width x height box rotated by the given angle (radians). */
    public static Size rotatedBoundsSize(int wi, int hi, double rad) {
        // Fold the angle into [0, PI)
        double pi = Math.PI;
        int quadrant = (int)Math.floor(rad / (pi / 2)) & 3;
        double sign_alternate = (quadrant & 1) != 0 ? pi - rad : rad;
        // Example: with rad 0, quadrant is 0 and alpha = remainder(PI, PI) = 0, so d_min is 0 and
        // the result is (wi, hi) unchanged.
        double alpha = remainder(remainder(sign_alternate, pi) + pi, pi);

        double b_w = wi;
        double b_h = hi;
        double p_min = Math.cos(alpha) * b_w + Math.sin(alpha) * b_h;
        double q_min = Math.sin(alpha) * b_w + Math.cos(alpha) * b_h;

        // atan2 of two equal positive values is PI/4, so tan(beta_min) is 1 in that case.
        double beta_min = wi < hi ? Math.atan2(p_min, p_min) : Math.atan2(q_min, q_min);
        double d_min = (wi < hi ? hi : wi) * Math.cos(alpha) * Math.sin(alpha)
                / Math.sin(pi - alpha - beta_min)
                * Math.cos(beta_min);

        return new Size((int)(p_min - Math.tan(beta_min) * d_min * 2), (int)(q_min - d_min * 2));
    }
}
