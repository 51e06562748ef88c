/*
 * Paints an 80 by 40 bitmap red on the left, blue on the right and with a thin green stripe inside
 * the red half, then asks DominantColour.detectDominantColourSegmented for a 2 by 2 grid. It
 * checks that the grid has that shape. It then checks that in every row the first channel wins in
 * the left cell and the third channel wins in the right cell.
 */
package com.example.dominantcolor;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The native graphics mode makes Bitmap and Canvas draw real pixels, so the colours the detector
 * reads are the ones painted below.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class)
public class DominantColourTest {

    @Test
    public void bitmapGivesTheColourOfEachCell() {
        // Left half red, right half blue, with a thin green stripe in the left half that must not win
        Bitmap bitmap = Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(Color.rgb(200, 20, 20));
        canvas.drawRect(0, 0, 40, 40, paint);
        paint.setColor(Color.rgb(20, 20, 200));
        canvas.drawRect(40, 0, 80, 40, paint);
        paint.setColor(Color.rgb(20, 200, 20));
        // The stripe covers columns 10 to 13, which is 4 of the 40 columns of each left cell, so
        // red still covers 36 of them.
        canvas.drawRect(10, 0, 14, 40, paint);

        // As ARProcessorImpl asks for its ambient colour grid
        int[][][] grid = DominantColour.detectDominantColourSegmented(bitmap, 2, 2, 10, 0.1f, 0.0f);

        assertEquals(2, grid.length);
        assertEquals(2, grid[0].length);
        for (int row = 0; row < 2; row++) {
            // grid[row][col][channel]: the left column must read more of the first channel than
            // the third or second, and the right column more of the third than the first.
            assertEquals(grid[row][0][0] > grid[row][0][2], true);
            assertEquals(grid[row][0][0] > grid[row][0][1], true);
            assertEquals(grid[row][1][2] > grid[row][1][0], true);
        }
    }
}
