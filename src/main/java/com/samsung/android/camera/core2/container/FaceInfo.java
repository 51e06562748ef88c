/*
 * Decodes a flat int array of face data into bounding rectangles and landmark points, held in
 * arrays of MAX_FACE_NUM slots. The first int is the face count; each face then takes 4 ints for
 * the Rect (left, top, right, bottom) and LD_POINT_NUM x,y pairs, 74 ints per face.
 */
package com.samsung.android.camera.core2.container;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.Arrays;

/**
 * It contains the detected face information.
 *
 */
public class FaceInfo {
    public static final int MAX_FACE_NUM = 3;
    public static final int LD_POINT_NUM = 35;

    public int faceNum;
    public Rect[] faceBounds;
    public Point[][] ldPoints;

    public FaceInfo(int[] faceInfoArray) {
        faceBounds = new Rect[MAX_FACE_NUM];
        ldPoints = new Point[MAX_FACE_NUM][LD_POINT_NUM];
        // Null or empty input leaves faceNum 0, the faceBounds entries null and the ldPoints rows
        // holding only null Points.
        if (faceInfoArray == null || faceInfoArray.length == 0) {
            return;
        }
        int offset = 0;
        // The input must hold 1 + 74 × faceNum ints; faceNum 2 reads indexes 0 to 148.
        faceNum = faceInfoArray[offset++];
        for (int faceBoundNum = 0; faceBoundNum < faceNum; faceBoundNum++) {
            Rect rect = new Rect(faceInfoArray[offset++], faceInfoArray[offset++], faceInfoArray[offset++], faceInfoArray[offset++]);
            Point[] points = new Point[LD_POINT_NUM];
            for (int point = 0; point < LD_POINT_NUM; point++) {
                points[point] = new Point(faceInfoArray[offset++], faceInfoArray[offset++]);
            }
            faceBounds[faceBoundNum] = rect;
            ldPoints[faceBoundNum] = points;
        }
    }

    @Override
    public String toString() {
        return "FaceInfo{"
                + "faceNum=" + faceNum
                + ", faceBounds=" + Arrays.toString(faceBounds)
                + ", ldPoints=" + Arrays.toString(ldPoints)
                + '}';
    }
}
