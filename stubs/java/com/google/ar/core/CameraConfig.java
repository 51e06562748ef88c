/* Stand-in for ARCore's CameraConfig (com.google.ar.core is not served): one camera, CPU image size and GPU texture size. */
package com.google.ar.core;

import android.util.Size;

public class CameraConfig {
    public enum TargetFps { TARGET_FPS_30, TARGET_FPS_60 }
    public enum DepthSensorUsage { REQUIRE_AND_USE, DO_NOT_USE }

    private final String cameraId;
    private final Size imageSize;
    private final Size textureSize;

    CameraConfig(String cameraId, Size imageSize, Size textureSize) {
        this.cameraId = cameraId;
        this.imageSize = imageSize;
        this.textureSize = textureSize;
    }

    public String getCameraId() {
        return cameraId;
    }

    public Size getImageSize() {
        return imageSize;
    }

    public Size getTextureSize() {
        return textureSize;
    }
}
