package com.zentetra.vig.research.doodle.contourprocessor;

/**
 * Holds an ARGB_8888 image as one int per pixel, row by row. The array is stored as passed, not
 * copied.
 */
public class CustomImage {
    public int[] data;
    public int width;
    public int height;

    public CustomImage(int[] data, int width, int height) {
        this.data = data;
        this.width = width;
        this.height = height;
    }
}
