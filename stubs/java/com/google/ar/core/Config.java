/* Stand-in for ARCore's Config (com.google.ar.core is not served): the session settings the app chooses. */
package com.google.ar.core;

/**
 * Holds only focus, cloud anchor, light estimation and depth modes; ARCore's Config also has plane
 * finding, update mode and more.
 */
public class Config {
    public enum FocusMode { FIXED, AUTO }
    public enum CloudAnchorMode { DISABLED, ENABLED }
    public enum LightEstimationMode { DISABLED, AMBIENT_INTENSITY, ENVIRONMENTAL_HDR }
    public enum DepthMode { DISABLED, AUTOMATIC, RAW_DEPTH_ONLY }

    FocusMode focusMode = FocusMode.FIXED;
    CloudAnchorMode cloudAnchorMode = CloudAnchorMode.DISABLED;
    LightEstimationMode lightEstimationMode = LightEstimationMode.AMBIENT_INTENSITY;
    DepthMode depthMode = DepthMode.DISABLED;

    Config copy() {
        Config c = new Config();
        c.focusMode = focusMode;
        c.cloudAnchorMode = cloudAnchorMode;
        c.lightEstimationMode = lightEstimationMode;
        c.depthMode = depthMode;
        return c;
    }

    public Config setFocusMode(FocusMode mode) {
        focusMode = mode;
        return this;
    }

    public Config setCloudAnchorMode(CloudAnchorMode mode) {
        cloudAnchorMode = mode;
        return this;
    }

    public Config setLightEstimationMode(LightEstimationMode mode) {
        lightEstimationMode = mode;
        return this;
    }

    public Config setDepthMode(DepthMode mode) {
        depthMode = mode;
        return this;
    }
}
