/*
 * Declares the common contract for panorama nodes: a callback interface for thumbnails, UI and
 * live preview images, the final capture result, direction and rect changes, notify and error
 * codes and stitching progress. Subclasses supply capture control (start, stop, cancel), device
 * orientation and the motion stitching switch. Holder classes carry initialization values, the
 * capture result and per-capture settings. Both view angle factors default to 0.
 */
package com.samsung.android.camera.core2.node.panorama;

import android.content.Context;
import android.graphics.Point;
import android.util.Size;

import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.DirectBuffer;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

public abstract class PanoramaNodeBase extends Node {
    /**
     * Passes all three values straight to Node.
     */
    protected PanoramaNodeBase(int nodeId, CLog.Tag logTag, boolean isNativeSupported) {
        super(nodeId, logTag, isNativeSupported);
    }

    /**
     * Direction, notify and error values are plain ints; PanoramaNodeMeta in the same package
     * defines constants with matching names.
     */
    public interface NodeCallback {
        void onPanoramaThumbnailData(DirectBuffer imageBuffer, Size imageSize);
        void onPanoramaUIImageData(byte[] imageBytes);
        void onPanoramaLivePreviewData(byte[] imageBytes);
        void onPanoramaCaptureResult(PanoramaCaptureResult result);
        void onPanoramaDirectionChanged(int direction);
        void onPanoramaRectChanged(Point rect);
        void onPanoramaNotify(int notifyCode);
        void onPanoramaError(int errorCode);
        void onPanoramaProgressStitching(int progress);
    }

    /**
     * Both factors return 0f unless a subclass overrides them.
     */
    public float getHorizontalViewAngleFactor() {
        return 0f;
    }

    public float getVerticalViewAngleFactor() {
        return 0f;
    }

    public abstract void startCapture();

    public abstract void stopCapture();

    public abstract void cancelCapture();

    public abstract int getDeviceOrientation();

    public abstract void setDeviceOrientation(int degrees);

    public abstract void setMotionStitchingEnable(boolean enableMotionStitching);

    public abstract boolean getMotionStitchingEnable();

    /**
     * Mutable and unvalidated. The no-argument constructor leaves every field at 0, 0f or null for
     * filling field by field, and cacheDir and context are never set by either constructor.
     */
    public static class PanoramaInitParam {
        public int maxHorizontalRate;
        public int maxVerticalRate;
        public int scaleRate;
        public int cameraOrientation;
        public int lensFacing;
        public int maxFrameCount;
        public float verticalViewAngle;
        public float horizontalViewAngle;
        public Size previewSize;
        public Size thumbnailSize;
        public File cacheDir;
        public Context context;

        public PanoramaInitParam() {
        }

        public PanoramaInitParam(int maxHorizontalRate, int maxVerticalRate, int scaleRate, int cameraOrientation,
                                 int lensFacing, int maxFrameCount, float verticalViewAngle, float horizontalViewAngle,
                                 Size previewSize, Size thumbnailSize) {
            this.maxHorizontalRate = maxHorizontalRate;
            this.maxVerticalRate = maxVerticalRate;
            this.scaleRate = scaleRate;
            this.cameraOrientation = cameraOrientation;
            this.lensFacing = lensFacing;
            this.maxFrameCount = maxFrameCount;
            this.verticalViewAngle = verticalViewAngle;
            this.horizontalViewAngle = horizontalViewAngle;
            this.previewSize = previewSize;
            this.thumbnailSize = thumbnailSize;
        }

        @Override
        public String toString() {
            // Locale.UK keeps the %f decimal separator the same whatever the device locale;
            // context is left out of the output.
            return String.format(Locale.UK, "%s - maxHorizontalRate %d, maxVerticalRate %d, scaleRate %d, " +
                            "cameraOrientation %d, lensFacing %d, maxFrameCount %d, verticalViewAngle %f, " +
                            "horizontalViewAngle %f, previewSize %s, thumbnailSize %s, cacheDir %s",
                    this.getClass().getSimpleName(), maxHorizontalRate, maxVerticalRate, scaleRate,
                    cameraOrientation, lensFacing, maxFrameCount, verticalViewAngle, horizontalViewAngle,
                    previewSize, thumbnailSize, cacheDir);
        }
    }

    /**
     * Every field is final except tempMp4, which stays null until it is assigned after
     * construction.
     */
    public static class PanoramaCaptureResult {
        public final DirectBuffer jpegData;
        public final Size jpegSize;
        public final Size croppedSize;
        public final int jpegOrientation;
        public final int fullSize;
        public final boolean isVertical;
        public final byte[] sefInfo;
        public File tempMp4;

        /**
         * fullSize comes before jpegOrientation here, unlike the field order; both are int, so
         * swapped arguments still compile.
         */
        public PanoramaCaptureResult(DirectBuffer jpegData, Size jpegSize, Size croppedSize,
                                     int fullSize, int jpegOrientation, boolean isVertical, byte[] sefInfo) {
            this.jpegData = jpegData;
            this.jpegSize = jpegSize;
            this.croppedSize = croppedSize;
            this.fullSize = fullSize;
            this.jpegOrientation = jpegOrientation;
            this.isVertical = isVertical;
            this.sefInfo = sefInfo;
        }

        @Override
        public String toString() {
            // Arrays.toString prints the sefInfo bytes, or "null" when the array is null.
            return String.format(Locale.UK, "%s - jpegData %s, jpegSize %s, croppedSize %s, fullSize %d, jpegOrientation %d, isVertical %b, sefInfo %s, tempMp4 %s",
                    this.getClass().getSimpleName(), jpegData, jpegSize, croppedSize, fullSize, jpegOrientation, isVertical, Arrays.toString(sefInfo), tempMp4);
        }
    }

    /**
     * Protected, so it is visible only to subclasses and this package; its private fields are read
     * here only by toString.
     */
    protected static class PanoramaCaptureParam {
        private boolean enableMotionMode;
        private int cameraOrientation;
        private String tempMp4FilePath;

        public PanoramaCaptureParam(int cameraOrientation, boolean enableMotionMode, String tempMp4FilePath) {
            this.cameraOrientation = cameraOrientation;
            this.enableMotionMode = enableMotionMode;
            this.tempMp4FilePath = tempMp4FilePath;
        }

        @Override
        public String toString() {
            return String.format(Locale.UK, "%s - cameraOrientation %d, enableMotionMode %b, tempMp4FilePath %s",
                    this.getClass().getSimpleName(), cameraOrientation, enableMotionMode, tempMp4FilePath);
        }
    }
}
