/*
 * Turns a user's 3D stroke into a smoothed, closed 2D contour in screen coordinates.
 * getProcessedPoints runs a fixed order of steps: reject strokes whose ends are not close enough,
 * project every point to screen pixels with the stored view and projection matrices, trim the
 * stroke ends to the closest pair, add a closing point, let native code remove holes, then pad the
 * result and fit a B-spline. Each step replaces mPoints, so the order matters: trimming and
 * closing work on projected points whose z is 0. An empty list is returned when the stroke is not
 * closed or native extraction gives null.
 */
package com.zentetra.vig.research.doodle.contourprocessor;

import android.opengl.Matrix;
import android.util.Log;

import com.zentetra.vig.research.doodle.contourprocessor.jni.ContourExtractor;

import java.util.ArrayList;

import javax.vecmath.Vector3f;

public class UserContourProcessor {
    private static final String TAG = UserContourProcessor.class.getSimpleName();
    private ArrayList<Vector3f> mPoints;
    private float[] mViewMtx;
    private float[] mProjMtx;
    private float mScreenWidth;
    private float mScreenHeight;
    /**
     * Fraction of the stroke's summed length that the gap between its first and last point must
     * stay under for the stroke to count as closed.
     */
    private final float CLOSED_CONTOUR_THRESHOLD = 0.5f;

    public UserContourProcessor(final ArrayList<Vector3f> points, final float[] viewMtx, final float[] projMtx,
                                final float screenWidth, final float screenHeight) {
        // Copies the list and clones both matrices, so later changes by the caller do not alter
        // this processor's input.
        mPoints = new ArrayList<>(points);
        mViewMtx = viewMtx.clone();
        mProjMtx = projMtx.clone();
        mScreenWidth = screenWidth;
        mScreenHeight = screenHeight;
    }

    public ArrayList<Vector3f> getProcessedPoints() {
        if (!isClosedContour()) {
            return new ArrayList<>();
        }

        projectStrokeToPlane();
        pruneStartEndPoints();
        connectEndPoints();
        // The native call returns a flat array whose first element is the point count;
        // getContourPoints decodes it.
        float[] contourData = ContourExtractor.removeHolesInContour(mPoints);
        if (contourData == null) {
            return new ArrayList<>();
        }
        mPoints = getContourPoints(contourData);
        // The degree is chosen from the hole-free contour before the ten padding points are added.
        int degree = getSplineDegree();
        Vector3f first =  mPoints.get(0);
        // Add dummy points at the beginning for the spline to fit with right shape
        for (int i=0; i<5; i++){
            // Each insertion reuses the same Vector3f object; five copies at each end add ten
            // points in total.
            mPoints.add(0,first);
        }
        // Add dummy points at the end for the spline to fit with right shape
        for (int i=0; i<5; i++){
            mPoints.add(mPoints.get(mPoints.size()-1));
        }

        BSplineFit bSplineFit = new BSplineFit(mPoints, degree);
        return bSplineFit.getRefinedPoints();
    }

    private int getSplineDegree() {
        // The degree grows with the point count: 9 points give 4, 15 give 8, 25 give 10, and 30 or
        // more give 15.
        if (mPoints.size() < 10){
            return 4;
        } else if (mPoints.size()<20) {
            return 8;
        } else if (mPoints.size() < 30) {
            return 10;
        } else  {
            return 15;
        }
    }
    /**
     * Appends a point 0.01 away from the start on each axis, on the side facing the end, so the
     * contour closes back on its start; z stays 0. Example: start (100, 50) and end (90, 60) give
     * (99.99, 50.01).
     */
    private void connectEndPoints() {
        if (mPoints.size() < 3) {
            return;
        }
        Vector3f start = mPoints.get(0);
        Vector3f end = mPoints.get(mPoints.size() - 1);
        Vector3f addedPoint = new Vector3f();

        if (end.x < start.x) {
            addedPoint.x = start.x - 0.01f;
        } else {
            addedPoint.x = start.x + 0.01f;
        }

        if (end.y < start.y) {
            addedPoint.y = start.y - 0.01f;
        } else {
            addedPoint.y = start.y + 0.01f;
        }
        mPoints.add(addedPoint);
    }

    private float[] calculateWorld2CameraMatrix() {
        float[] modelMtx = new float[mViewMtx.length];
        Matrix.setIdentityM(modelMtx, 0);
        float[] flipZY = new float[16];
        float[] flipZYModelMtx = new float[16];
        float[] viewModelMtx = new float[16];
        float[] viewProjMtx = new float[16];
        Matrix.setIdentityM(flipZY, 0);
        flipZY[0] = 1;
        flipZY[5] = 1;
        flipZY[10] = 1;
        // android.opengl.Matrix uses column-major arrays and multiplyMM(result, lhs, rhs), so the
        // final matrix is projection × view × model × flipZY, applied to a point from right to
        // left.
        Matrix.multiplyMM(flipZYModelMtx, 0, modelMtx, 0, flipZY, 0);
        Matrix.multiplyMM(viewModelMtx, 0, mViewMtx, 0, flipZYModelMtx, 0);
        Matrix.multiplyMM(viewProjMtx, 0, mProjMtx, 0, viewModelMtx, 0);
        return viewProjMtx;
    }

    private void projectStrokeToPlane() {
        float[] world2Camera = calculateWorld2CameraMatrix();
        ArrayList<Vector3f> newPoints = new ArrayList<>();
        for (Vector3f point : mPoints) {
            Log.d(TAG, "point = " + point);
            float[] pt3 = world2Screen(new float[]{point.x, point.y, point.z}, world2Camera);
            Vector3f newPoint = new Vector3f(pt3[0], pt3[1], 0);
            newPoints.add(newPoint);
        }
        mPoints = new ArrayList<>(newPoints);
    }

    private float[] world2Screen(final float[] localPos, final float[] world2Camera) {
        float[] localPos4D = {localPos[0], localPos[1], localPos[2], 1};
        float[] screenPos4D = new float[4];
        float[] screenPos3D = {0, 0};


        Matrix.multiplyMV(screenPos4D, 0, world2Camera, 0, localPos4D, 0);

        // Dividing by w turns clip coordinates into normalized device coordinates, which lie in
        // [-1, 1] for visible points.
        screenPos4D[0] /= screenPos4D[3];
        screenPos4D[1] /= screenPos4D[3];
        // Calculate Screen position.
        screenPos3D[0] = mScreenWidth * ((screenPos4D[0] + 1) / 2);
        screenPos3D[1] = mScreenHeight * ((screenPos4D[1] + 1) / 2);

        return screenPos3D;
    }


    private boolean endsDiverging(ArrayList<Vector3f> newContourPoints) {
        Vector3f fromStart = Utils.getRay(newContourPoints.get(1), newContourPoints.get(0));
        Vector3f fromEnd = Utils.getRay(newContourPoints.get(newContourPoints.size() - 2),
                newContourPoints.get(newContourPoints.size() - 1));


        float distanceStartEnd = Utils.getDistance(newContourPoints.get(0), newContourPoints.get(newContourPoints.size() - 1));

        // Add direction to each end points.
        fromStart.scaleAdd(0.01f, newContourPoints.get(0));
        fromEnd.scaleAdd(0.01f, newContourPoints.get(newContourPoints.size() - 1));

        // Find the distance between the new end points. If the extended ends are farther apart
        // than the original end points, the ends are diverging.
        float distance = Utils.getDistance(fromStart, fromEnd);

        if (distance > distanceStartEnd) {
            return true;
        }

        return false;
    }


    private void pruneEnds() {
        if (mPoints.size() < 4) {
            return;
        }

        while (mPoints.size() > 3 && endsDiverging(mPoints)) {
            if (Utils.getDistance(mPoints.get(0), mPoints.get(mPoints.size() - 2)) >
                    Utils.getDistance(mPoints.get(1), mPoints.get(mPoints.size() - 1))) {
                mPoints.remove(mPoints.size() - 1);
            } else {
                mPoints.remove(0);
            }
        }
    }

    /**
     * Requires at least three points, then compares the squared end-to-end gap with half the
     * summed squared segment lengths. Example: (0,0,0), (1,0,0), (1,1,0), (0,1,0) give length 3
     * and gap 1, and 1 < 1.5, so the stroke counts as closed.
     */
    private boolean isClosedContour() {
        if (mPoints.size() < 3) return false;
        float contourLength = Utils.getContourLength(mPoints);
        return (Utils.getDistance(mPoints.get(0), mPoints.get(mPoints.size() - 1)) < (contourLength * CLOSED_CONTOUR_THRESHOLD));
    }

    /**
     * This prunes the front and back parts of the drawn stroke. This
     * is done to remove strike out kind of gesture. The pruning iterates through
     * 20% of the beginning and of the end of the stroke and selects the pair
     * of points that are closest to each other
     */
    private void pruneStartEndPoints() {

        // For five to nine points the window is 1, which tests only the original ends and keeps
        // every point.
        if (mPoints.size() < 4) {
            return;
        }

        int min_negin = 0;
        int min_end = mPoints.size();
        int size = mPoints.size();
        //20% of the points
        int searchWindowSize = (int) (mPoints.size() * 0.2f);
        float minDistance = Float.MAX_VALUE;

        //search
        for (int begin_index = 0; begin_index < searchWindowSize; begin_index++) {
            for (int end_index = 0; end_index < searchWindowSize; end_index++) {
                float distance = Utils.getDistance(mPoints.get(begin_index),
                        mPoints.get(size - 1 - end_index));

                // With <=, a later pair at equal distance replaces an earlier one, which favors
                // pairs deeper into the stroke.
                if (distance <= minDistance) {
                    min_negin = begin_index;
                    // min_end is an exclusive bound one past the chosen end point. Example: 10
                    // points give a window of 2; if point 1 and point 8 (end_index 1) are closest,
                    // min_end is 9 and points 1 through 8 are kept.
                    min_end = mPoints.size() - end_index;
                    minDistance = distance;
                }
            }
        }

        ArrayList<Vector3f> prunedPoints = new ArrayList<>();
        for (int i = min_negin; i < min_end; i++) {
            prunedPoints.add(mPoints.get(i));
        }
        mPoints = new ArrayList<>(prunedPoints);
    }

    private ArrayList<Vector3f> getContourPoints(float[] arr) {
        ArrayList<Vector3f> data = new ArrayList<>();
        // The layout is [count, x0, y0, z0, x1, y1, z1, ...]; e.g. {2, 1, 2, 0, 3, 4, 0} gives
        // (1,2,0) and (3,4,0). The array must hold at least 1 + 3*count floats.
        int nSize = (int) arr[0];
        int idx = 1;
        int i = 0;

        while (i < nSize) {
            data.add(new Vector3f(arr[idx++], arr[idx++], arr[idx++]));
            i++;
        }
        return data;
    }
}
