/*
 * Smooths a 2D point sequence by fitting a B-spline of a chosen degree (4 by default) to the x and
 * y of the input points. It then resamples the spline at four times the input count; z is ignored
 * on input and left at zero on output. The spline is built once in the constructor, and the
 * samples are computed lazily on the first getRefinedPoints call.
 */
package com.zentetra.vig.research.doodle.contourprocessor;

import java.util.ArrayList;

import javax.vecmath.Vector3f;

import umontreal.ssj.functionfit.BSpline;

public class BSplineFit{

    private static final String TAG = BSplineFit.class.getSimpleName();
    // Spline degree
    private  int mDegree;
    private ArrayList<Vector3f> mInputPoints;
    private ArrayList<Vector3f> mOutputPoints;
    private BSpline mSpline = null;

    public BSplineFit(ArrayList<Vector3f> inputPoints){

        // The list is copied, so later additions or removals in the caller's list do not change
        // the fit.
        this.mInputPoints = new ArrayList<>(inputPoints);
        this.mDegree = 4;
        this.mOutputPoints = new ArrayList<>();
        createSpline();
    }

    public BSplineFit(ArrayList<Vector3f> inputPoints, int degree){

        this.mInputPoints = new ArrayList<>(inputPoints);
        this.mDegree = degree;
        this.mOutputPoints = new ArrayList<>();
        createSpline();
    }

    public ArrayList<Vector3f> getRefinedPoints() {

        // The samples are cached, so later calls return the same list object; when no spline was
        // built, the empty list is returned.
        if(mSpline != null && mOutputPoints.isEmpty()){

            int nSamplePoints = mInputPoints.size() * 4;
            // Parameters run from 1/n to (n-1)/n and exclude both ends: with 5 input points n is
            // 20, giving 19 points at t = 0.05 to 0.95.
            for (int i = 1; i < nSamplePoints; i++) {
                double sT = i / (double) nSamplePoints;
                Vector3f pt = new Vector3f();
                pt.x = (float) mSpline.evalX(sT);
                pt.y = (float) mSpline.evalY(sT);
                mOutputPoints.add(pt);
            }

            return  mOutputPoints;
        }else {
            return mOutputPoints;
        }
    }

    private void createSpline(){

        // With no more points than the degree, no spline is built and getRefinedPoints returns an
        // empty list.
        if(mInputPoints.size() <= mDegree)
            return;

        double[] x = new double[mInputPoints.size()];
        double[] y = new double[mInputPoints.size()];

        int idx = 0;
        for (Vector3f pt : mInputPoints) {
            x[idx] = pt.x;
            y[idx] = pt.y;
            idx++;
        }

        this.mSpline = new BSpline(x, y, mDegree);
    }
}
