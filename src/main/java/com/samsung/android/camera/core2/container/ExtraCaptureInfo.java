/*
 * Mutable holder of public per-capture values (scalars, arrays, two strings and a Rect) with no
 * logic besides a diagnostic toString. Callers write fields directly, and arrays and the Rect are
 * kept as whatever references were assigned. Most fields start at Java defaults, zero or null,
 * except the three that have initializers.
 */
package com.samsung.android.camera.core2.container;

import android.graphics.Rect;

import java.util.Arrays;

public class ExtraCaptureInfo {
    public int hdrMode;

    public int[] iso;
    public int brightnessValue;
    public long exposureTime;
    public float exposureCompensation;
    public long[] shutterSpeed;
    /**
     * Starts at 1 rather than 0, so an instance whose zoom was never set still reports 1.
     */
    public float zoomRatio = 1f;

    public int sensorGyroState;
    public int jpegOrientation;
    public String cameraId;
    public String sensorName;
    public int faceToneWeight;
    /**
     * Starts at -1, not 0; readers see -1 until a value is assigned.
     */
    public long sceneDetectionInfo = -1;
    /**
     * Also starts at -1 instead of 0.
     */
    public float noiseIndex = -1f;


    public float[] blackLevel;
    public int sensorGain;
    public int drcGain;
    public float[] awbGain;
    public double[] ccm;
    public int rowStride;
    public int heightSlice;
    public int[] rawSensorInfo;
    public int[] lensShadingMapInfo;
    public float[] lensShadingMap;
    public int captureType;
    public int processType;
    public int ev;
    public float lensFocusDistance;
    public Rect cropRegion;
    public int cameraType;

    @Override
    public String toString() {
        // Builds three lines joined by \n, each prefixed with the runtime class's simple name, so
        // a subclass prints its own name. Arrays.toString and string concatenation render null
        // arrays, strings and cropRegion as "null" instead of throwing. lensShadingMap is printed
        // in full however long it is.
        return getClass().getSimpleName()
                + ": hdrMode=" + hdrMode
                + ", iso=" + Arrays.toString(iso)
                + ", brightnessValue=" + brightnessValue
                + ", exposureTime=" + exposureTime
                + ", exposureCompensation=" + exposureCompensation
                + ", shutterSpeed=" + Arrays.toString(shutterSpeed) + "\n"
                + getClass().getSimpleName()
                + ": zoomRatio=" + zoomRatio
                + ", sensorGyroState=" + sensorGyroState
                + ", jpegOrientation=" + jpegOrientation
                + ", cameraId='" + cameraId
                + "', sensorName='" + sensorName
                + "', faceToneWeight=" + faceToneWeight
                + ", sceneDetectionInfo=" + sceneDetectionInfo
                + ", noiseIndex=" + noiseIndex + "\n"
                + getClass().getSimpleName()
                + ": blackLevel=" + Arrays.toString(blackLevel)
                + ", sensorGain=" + sensorGain
                + ", drcGain=" + drcGain
                + ", awbGain=" + Arrays.toString(awbGain)
                + ", ccm=" + Arrays.toString(ccm)
                + ", rowStride=" + rowStride
                + ", heightSlice=" + heightSlice
                + ", rawSensorInfo=" + Arrays.toString(rawSensorInfo)
                + ", lensShadingMapInfo=" + Arrays.toString(lensShadingMapInfo)
                + ", lensShadingMap=" + Arrays.toString(lensShadingMap)
                + ", captureType=" + captureType
                + ", processType=" + processType
                + ", ev=" + ev
                + ", lensFocusDistance=" + lensFocusDistance
                + ", cropRegion=" + cropRegion
                + ", cameraType=" + cameraType;
    }
}
