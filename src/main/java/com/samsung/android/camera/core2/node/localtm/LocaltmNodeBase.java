/*
 * Declares an abstract Node subclass that the other class shown here extends. It adds a
 * reconfigure hook that does nothing by default, an error callback interface, and
 * LocaltmInitParam, a mutable holder of per-picture values. Callers fill the holder's public
 * fields and pass it on as one object.
 */
package com.samsung.android.camera.core2.node.localtm;

import android.hardware.camera2.params.Face;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.util.CLog;

public abstract class LocaltmNodeBase extends Node {
    protected LocaltmNodeBase(int nodeId, CLog.Tag nodeTag, boolean isNativeNodeSupported) {
        super(nodeId, nodeTag, isNativeNodeSupported);
    }

    /**
     * The default body ignores the capability. SecLocaltmNode overrides it to replace the
     * capability it falls back on.
     */
    public void reconfigure(CamCapability capability) {}

    public interface NodeCallback {
        void onError(int errorCode);
    }

    public static class LocaltmInitParam {
        public Face[] faces = null;
        public float zoomRatio = 1.0f;
        /**
         * Stays -1 unless set. In SecLocaltmNode it changes only when the scene detection array
         * has more than one element.
         */
        public long sceneIndex = -1;
        public float gain;
        public float drcRatio;
        public int runType;
        public String cameraType;
        public int ev;
        public int[] specialSceneAe;
        public int personalPresetIndex = 0;
        public int[] personalizeParams;
        public int colorTemperature;
        public int cameraPhysicalType;
        public int shootingMode;

        /**
         * Leaves the defaults in place: faces null, zoomRatio 1.0, sceneIndex -1 and
         * personalPresetIndex 0. Every other field takes Java's zero or null, so
         * cameraPhysicalType starts at 0, not -1.
         */
        public LocaltmInitParam() {
        }

        /**
         * The arrays are stored by reference, not copied, so later changes by the caller to faces,
         * specialSceneAe or personalizeParams show through this object.
         */
        public LocaltmInitParam(Face[] faces, float zoomRatio, long sceneIndex, float gain, float drcRatio, int runType,
                                String cameraType, int ev, int[] specialSceneAe, int personalPresetIndex,
                                int[] personalizeParams, int colorTemperature, int cameraPhysicalType,
                                int shootingMode) {

            this.faces = faces;
            this.zoomRatio = zoomRatio;
            this.sceneIndex = sceneIndex;
            this.gain = gain;
            this.drcRatio = drcRatio;
            this.runType = runType;
            this.cameraType = cameraType;
            this.ev = ev;
            this.specialSceneAe = specialSceneAe;
            this.personalPresetIndex = personalPresetIndex;
            this.personalizeParams = personalizeParams;
            this.colorTemperature = colorTemperature;
            this.cameraPhysicalType = cameraPhysicalType;
            this.shootingMode = shootingMode;
        }
    }
}
