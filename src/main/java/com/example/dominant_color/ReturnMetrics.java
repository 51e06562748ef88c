/*
 * Carries a histogram's highest bin count and the red, green and blue bin indices that reach it.
 */
package com.example.dominant_color;

class ReturnMetrics {
    /**
     * Zero for an all-empty histogram, with every index left at zero.
     */
    public int mMaxValue;
    public int[] mMax_i;
    public int[] mMax_j;
    public int[] mMax_k;

    public ReturnMetrics(int maxValue, int[] max_i,int[] max_j,int[] max_k)
    {
        mMaxValue = maxValue;
        mMax_i = max_i;
        mMax_j = max_j;
        mMax_k = max_k;
    }
}
