/*
 * Vector helpers for contour points: squared distance between points, unit direction from one
 * point to another, and a stroke length summed from squared segment distances.
 */
package com.zentetra.vig.research.doodle.contourprocessor;

import java.util.ArrayList;

import javax.vecmath.Vector3f;

public class Utils {
    private final static String TAG = Utils.class.getSimpleName();

    /**
     * Returns the squared Euclidean distance without a square root; e.g. (0,0,0) to (3,4,0) gives
     * 25. Comparisons between these values keep the same order as true distances.
     */
    public static float getDistance(Vector3f p1, Vector3f p2) {
        return ((p1.x - p2.x)*(p1.x - p2.x)) + ((p1.y - p2.y)*(p1.y - p2.y)) +  ((p1.z - p2.z)*(p1.z - p2.z));
    }

    public static Vector3f getRay(final Vector3f p1, final Vector3f p2){

        Vector3f ray = new Vector3f(p2.x - p1.x,
                p2.y - p1.y,
                p2.z - p1.z);
        ray.normalize();
        return ray;
    }

    /**
     * Returns zero for fewer than two points.
     */
    public static float getContourLength(final ArrayList<Vector3f> contourPoints){
        float length = 0f;
        for(int i=1; i<contourPoints.size(); i++){
            length += getDistance(contourPoints.get(i-1) , contourPoints.get(i));
        }
        return length;
    }
}
