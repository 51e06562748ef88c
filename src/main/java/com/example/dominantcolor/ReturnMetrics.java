/*
 * Carries computeMetrics's result: the top bin count plus parallel red, green and blue bin-index
 * arrays.
 */
package com.example.dominantcolor;

class ReturnMetrics {
    public int mMaxValue;
    public int[] mMax_i;
    public int[] mMax_j;
    public int[] mMax_k;
    public ReturnMetrics(int _mMaxValue, int[] _mMax_i, int[] _mMax_j, int[] _mMax_k) {
        mMaxValue = _mMaxValue;
        mMax_i = _mMax_i;
        mMax_j = _mMax_j;
        mMax_k = _mMax_k;
    }
}
