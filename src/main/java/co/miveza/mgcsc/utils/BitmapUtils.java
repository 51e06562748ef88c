/*
 * Static bitmap helpers: scale a bitmap to cover a box, rotate it with an optional mirror, and
 * crop a rotated window. cropBitmap uses getRotatedBoundsSize to find how much to enlarge the
 * turned content.
 */
package co.miveza.mgcsc.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.Size;

import co.miveza.mgcsc.entities.CropWindow;

public class BitmapUtils {
    //按比例缩放, 使图片覆盖整个目标区域.
    public static Bitmap scaleToFit(Bitmap bitmap, int boundWidth, int boundHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        double widthRatio = boundWidth * 1.0 / width;
        double heightRatio = boundHeight * 1.0 / height;

        // Scales by the larger ratio. For example, 100x50 into 200x200 gives ratios 2 and 4, so
        // width becomes 100*200/50 = 400 and the result is 400x200.
        if (widthRatio > heightRatio) {
            boundHeight = height * boundWidth / width;
        } else {
            boundWidth = width * boundHeight / height;
        }
        bitmap = Bitmap.createScaledBitmap(bitmap, boundWidth, boundHeight, true);
        return bitmap;
    }

    private static double fmod(double a, double b) {
        if (b == 0) {
            return -1.0;
        }
        // The cast truncates toward zero, so the remainder keeps the sign of a: fmod(-0.5, PI) is
        // -0.5. A zero divisor gives -1.
        int n = (int) (a / b);
        a -= n * b;
        return a;
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, int rotateDegree, boolean flip, boolean recycle) {
        Bitmap result = bitmap;
        if (bitmap != null) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            Matrix matrix = new Matrix();
            if (flip) {
                matrix.postScale(1, -1);
                // A vertical flip followed by a 180 degree turn is a left-right mirror.
                rotateDegree += 180;
                rotateDegree %= 360;
            }
            matrix.postRotate(rotateDegree, width / 2, height / 2);
            final Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
            // createBitmap can return the source itself, which must then stay alive.
            if (recycle && rotatedBitmap != bitmap) {
                bitmap.recycle();
            }
            result = rotatedBitmap;
        }
        return result;
    }

    public static Bitmap cropBitmap(Bitmap bitmap, CropWindow cropWindow) {
        int width = cropWindow.right - cropWindow.left;
        int height = cropWindow.bottom - cropWindow.top;
        Bitmap rotated = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(rotated);
        Matrix matrix = new Matrix();
        float angleDegree = (float) (cropWindow.angle * 180 / Math.PI);
        Size boundSize = getRotatedBoundsSize(width, height, cropWindow.angle);
        // A 100x100 crop at PI/4 gets a 70x70 bound, so a ratio of 100/70 = 1.43 fills the output.
        float boundRatio = Math.max((float) width / boundSize.getWidth(), (float) height / boundSize.getHeight());
        // Matrix steps apply in post order: shift the window to the origin, rotate about the
        // output center, then scale about that center.
        matrix.postTranslate(-cropWindow.left, -cropWindow.top);
        matrix.postRotate(angleDegree, width / 2, height / 2);
        matrix.postScale(boundRatio, boundRatio, width / 2, height / 2);
        canvas.drawBitmap(bitmap, matrix, null);
        return rotated;
    }

    public static Size getRotatedBoundsSize(int width, int height, double angle) {
        // Odd quadrants reflect to PI minus angle, and the fmod pair folds alpha into [0, PI);
        // 2PI/3 is quadrant 1 and gives PI/3.
        final int angleIndex = (int) Math.floor(angle / (Math.PI / 2)) & 3;
        double alpha = (angleIndex & 1) != 0 ? Math.PI - angle : angle;
        alpha = fmod(alpha, Math.PI);
        alpha = fmod(alpha + Math.PI, Math.PI);

        final double cos_alpha = Math.cos(alpha);
        final double sin_alpha = Math.sin(alpha);

        final double w = width * cos_alpha + height * sin_alpha;
        final double h = width * sin_alpha + height * cos_alpha;

        double theta = width < height ? Math.atan2(w, w) : Math.atan2(h, h);

        double boundWidth = width < height ? height : width;

        double height_ = boundWidth * cos_alpha * sin_alpha;
        final double amplitude = height_ / Math.sin(Math.PI - alpha - theta) * Math.cos(theta);

        double deltaW = Math.tan(theta) * amplitude * 2;
        double deltaH = amplitude * 2 * 1;
        // With positive w and h, theta is PI/4. For 100x100 at PI/4, w = 141.4 and amplitude = 50
        // * 0.707 = 35.4, so both sides shrink by 70.7 to 70.
        int wi = (int) (w - deltaW);
        int hi = (int) (h - deltaH);
        return new Size(wi, hi);
    }
}
