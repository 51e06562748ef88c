/*
 * Converts between the source image and a fixed 400 by 400 model grid. transform sets the region
 * of interest to the whole image and resizes the bitmap into a normalised channel-first tensor. It
 * also rescales click coordinates into the grid and records the input size. inverseTransform and
 * _transform_clicks read that stored size and ROI, so transform must run first.
 */
package com.android.srib.is;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import java.lang.reflect.Array;
import java.util.Arrays;

public class ZoomTransform {
    private static final String TAG = "ZoomTransform";
    private int input_width;
    private int input_height;
    protected boolean image_changed;
    protected int target_size = 400;
    /**
     * Holds {ymin, ymax, xmin, xmax} as inclusive bounds in input pixels.
     */
    int _object_roi[];
    float _input_image[][][][];
    float _roi_image[][][][];
    float _prev_probs[][][][];


    public void inverseTransform(float[][][][] probs, Context mContext) {
        // Scales the ROI bounds from input pixels to the 400 grid. For a full-image ROI on an
        // 800-high image, {0, 799} gives ymin 0 and ymax (800*400)/800-1 = 399.
        final int roi_ymin = (_object_roi[0]*400) / input_height;
        final int roi_ymax = ((_object_roi[1] + 1)*400) / input_height - 1;
        final int roi_xmin = (_object_roi[2]*400) / input_width;
        final int roi_xmax = ((_object_roi[3] + 1)*400) / input_width - 1;
        float[][] pred_mask = (float[][]) Array.newInstance(float.class, 400, 400);
        for (int y = 0; y < 400; y++) {
            for (int x = 0 ; x < 400; x++) {
                // Pixels outside the ROI keep the 0 they had when the array was created.
                if (y >= roi_ymin && y <= roi_ymax && x >= roi_xmin && x <= roi_xmax) {
                    // Map y, x into the ROI's local coordinates
                    final int roi_y = (y - roi_ymin) * 400 / (roi_ymax - roi_ymin + 1);
                    final int roi_x = (x - roi_xmin) * 400 / (roi_xmax - roi_xmin + 1);
                    pred_mask[y][x] = probs[0][roi_y][roi_x][0];
                }
            }
        }

        // Copying back only after the full pass matters because probs is both read and written;
        // writing in place would let later samples read values already overwritten.
        for (int y = 0; y < 400; y++) {
            for (int x = 0 ; x < 400; x++) {
                probs[0][y][x][0] = pred_mask[y][x];
            }
        }
    }


    /**
     * Returns {roi tensor, clicks array} as Object[], so callers must cast each element. Only the
     * first click list, clicks[0], is carried into the result.
     */
    public static Object[] transform(ZoomTransform mZoomTransform, Bitmap input_image, Click[][] clicks, Context mContext) {
        mZoomTransform.image_changed = false;
        Click[] clicks_list = clicks[0];

        final int input_height = input_image.getHeight();
        final int input_width = input_image.getWidth();
        mZoomTransform.input_width = input_width;
        mZoomTransform.input_height = input_height;
        Log.i("zoomdebug", "self._prev_probs :: "+(mZoomTransform._prev_probs != null));
        // On getting click , update _object_roi to full image
        mZoomTransform._object_roi =  new int[] {0, mZoomTransform.input_height - 1, 0, mZoomTransform.input_width - 1 };
        Log.i("zoomdebug", "_object_roi ::: "+Arrays.toString(mZoomTransform._object_roi));
        // update _roi_image to full image ROI
        mZoomTransform._roi_image = get_roi_image_nd(input_image, mZoomTransform._object_roi,
                mZoomTransform.target_size, mContext);

        // Recompute clicks
        clicks = new Click[][] { _transform_clicks(mZoomTransform, clicks_list)};

        return new Object[]{mZoomTransform._roi_image, clicks};
    }

    protected static float[][][][] get_roi_image_nd(Bitmap mInputBitmap, final int[] roi, final int target_size, Context mContext) {
        // Resize input bitmap to target size
        Bitmap resized_bitmap = Bitmap.createScaledBitmap(mInputBitmap, target_size, target_size, true);

        int[] resized_pixels = new int[target_size * target_size];
        // getPixels fills row-major ARGB ints, so index i*target_size+j is row i, column j.
        resized_bitmap.getPixels(resized_pixels, 0, target_size, 0, 0, target_size, target_size);

        // Transpose the resized_pixels to roi_image (channel-first layout)
        float[][][][] roi_image = (float[][][][]) Array.newInstance(float.class, 1, 3, target_size, target_size);

        // normalize resized_pixels and save it to roi_image
        for (int i = 0; i < target_size; i++) {
            for (int j = 0; j < target_size; j++) {
                int resized_pixel = resized_pixels[i*target_size + j];

                float r = Color.red(resized_pixel) / 255.0f;
                float g = Color.green(resized_pixel) / 255.0f;
                float b = Color.blue(resized_pixel) / 255.0f;

                // Applies a per-channel mean and standard-deviation normalisation; for example,
                // red 255 becomes (1-0.485)/0.229 ≈ 2.249.
                roi_image[0][0][i][j] = (r - 0.485f) / 0.229f;
                roi_image[0][1][i][j] = (g - 0.456f) / 0.224f;
                roi_image[0][2][i][j] = (b - 0.406f) / 0.225f;
            }
        }
        return roi_image;
    }


    /**
     * Treats coords[0] as the row, scaled by height, and coords[1] as the column, scaled by width.
     * For example, a click at (300, 200) on an image 600 high and 400 wide becomes (200, 200).
     * Each new click also gets its array index.
     */
    public static Click[] _transform_clicks(ZoomTransform mZoomTransform, Click[] clicks_list) {
        int new_n = clicks_list.length;
        Click[] new_clicks = new Click[new_n];
        for (int i = 0; i < new_n; i++) {
            new_clicks[i] = new Click(new float[]{
                    (clicks_list[i].coords[0] * 400.0f) / mZoomTransform.input_height,
                    (clicks_list[i].coords[1] * 400.0f) / mZoomTransform.input_width},
                    clicks_list[i].is_positive, i);
        }
        return new_clicks;
    }
}
