/*
 * Reports camera hardware capabilities: digital zoom bounds, sensor active array and orientation,
 * effect preview and recording frame-rate ranges, supported JPEG, preview and thumbnail sizes, a
 * recording time limit per size and frame rate, and feature flags for focus, face detection, live
 * HDR and sensor crop.
 */
package com.samsung.android.spacear.camera.interfaces;

import android.graphics.Rect;
import android.util.Range;
import android.util.Size;

import java.util.List;

public interface Capability {
    void dumpCapability();

    float getScalerAvailableMaxDigitalZoom();

    float getScalerAvailableMinDigitalZoom();

    Rect getSensorInfoActiveArraySize();

    int getSensorOrientation();

    int getRecordingTimeLimit(Size videoSize, int fps);

    Range<Integer> getAvailableEffectPreviewFpsRange();

    Range<Integer> getAvailableEffectRecordingFpsRange();

    List<Size> getAvailableJpegPictureSizes();

    List<Size> getAvailablePreviewSizes();

    List<Size> getAvailableThumbnailSizes();

    boolean isAfSupported();

    boolean isCafSupported();

    boolean isFaceDetectionFullModeSupported();

    boolean isFaceDetectionSupported();

    boolean isLiveHdrSupported();

    boolean isSensorCropSupported();

    boolean isPhaseAfSupported();
}
