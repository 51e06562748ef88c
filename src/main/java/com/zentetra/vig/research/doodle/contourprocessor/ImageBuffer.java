/*
 * Plain holder for a raw pixel byte array, its row and column counts, and a color format tag whose
 * integer code is exposed through getVal.
 */
package com.zentetra.vig.research.doodle.contourprocessor;

public class ImageBuffer {
    public byte[] buffer;
    public int rows;
    public int cols;
    public ImageBuffer.ColorFormat imgColorFormat;

    public ImageBuffer(byte[] b, int rows, int cols, ImageBuffer.ColorFormat imgColorFormat) {
        this.buffer = b;
        this.rows = rows;
        this.cols = cols;
        this.imgColorFormat = imgColorFormat;
    }

    /**
     * Each format carries a fixed integer code: ARGB8888 is 0, RGB888 is 1, YUVNV21 is 2.
     */
    public static enum ColorFormat {
        ARGB8888(0),
        RGB888(1),
        YUVNV21(2);

        public final int colorFormat;

        private ColorFormat(int colorFormat) {
            this.colorFormat = colorFormat;
        }

        public int getVal() {
            return this.colorFormat;
        }
    }
}
