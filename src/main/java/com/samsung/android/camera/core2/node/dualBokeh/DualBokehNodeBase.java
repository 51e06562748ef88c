/*
 * Counts the YUV pictures fed into a multi-frame node and decides when enough have arrived, while
 * declaring the bokeh settings each implementation must keep. updateInputCount first lets
 * MultiFrameNodeBase read its counts from the ExtraBundle, then takes the YUV limit from the same
 * bundle when present. isMaxInputCount is answered by comparing the current count from the base
 * class against that limit, so the multi-frame machinery sees completion by the YUV rule.
 */
package com.samsung.android.camera.core2.node.dualBokeh;

import android.content.Context;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.node.MultiFrameNodeBase;
import com.samsung.android.camera.core2.util.CLog;

import java.util.Locale;
import java.util.Map;

/**
 * Base of the dual-camera bokeh nodes: the main and sub YUV pictures of one capture are counted
 * like any multi-frame input, up to MULTI_PICTURE_INFO_MAX_YUV_INPUT_COUNT.
 */
public abstract class DualBokehNodeBase extends MultiFrameNodeBase {
    /**
     * Starts at 1 so that, before any bundle supplies a limit, the first counted input already
     * reaches the maximum.
     */
    private int mMaxYuvInputCount = 1;

    protected DualBokehNodeBase(int id, CLog.Tag nodeTag, boolean hasNativeNode) {
        super(id, nodeTag, hasNativeNode);
    }

    @Override
    protected void updateInputCount(ExtraBundle extraBundle) {
        // Runs the base update first so its own input counts are refreshed before the YUV limit is
        // read.
        super.updateInputCount(extraBundle);
        // A null bundle, or one lacking the key, leaves the previous limit in place rather than
        // resetting it to 1.
        if (extraBundle != null) {
            Integer maxYuvInputCount = extraBundle.get(ExtraBundle.MULTI_PICTURE_INFO_MAX_YUV_INPUT_COUNT);
            if (maxYuvInputCount != null) {
                mMaxYuvInputCount = maxYuvInputCount;
            }
        }
    }

    @Override
    public boolean isMaxInputCount() {
        // Replaces the base rule with the YUV rule, so completion is decided only by
        // getCurrentCount against mMaxYuvInputCount.
        return isMaxYuvInputCount();
    }

    public int getCurrentYuvCount() {
        return getCurrentCount();
    }

    public int getMaxYuvInputCount() {
        return mMaxYuvInputCount;
    }

    public boolean isMaxYuvInputCount() {
        // Uses >= so an overshoot still counts as complete; e.g. limit 2: count 1 gives false,
        // count 2 or 3 gives true.
        return getCurrentYuvCount() >= mMaxYuvInputCount;
    }

    public abstract int getDeviceOrientation();

    public abstract void setDeviceOrientation(int deviceOrientation);

    public abstract int getSkinSoftenLevel();

    public abstract void setSkinSoftenLevel(int skinSoftenLevel);

    public abstract int getFaceColorLevel();

    public abstract void setFaceColorLevel(int faceColorLevel);

    public abstract int getBokehBlurLevel();

    public abstract void setBokehBlurLevel(int bokehBlurLevel);

    public abstract int getBokehRelightLevel();

    public abstract void setBokehRelightLevel(int bokehRelightLevel);

    public abstract int getBokehEffectType();

    public abstract void setBokehEffectType(int bokehEffectType);

    public abstract int getBokehEffectLevel();

    public abstract void setBokehEffectLevel(int bokehEffectLevel);

    public abstract void setBokehState(int state);

    public abstract void setFlipMode(int flipMode);

    public abstract void setCameraId(int cameraId);

    public abstract void setPreviewResultMeta(byte[] meta);

    public static class DualBokehInitParam {
        public int maxInputCount;
        public CamCapability camCapability;
        public Context context;

        public DualBokehInitParam(int maxInputCount, CamCapability camCapability, Context context) {
            this.maxInputCount = maxInputCount;
            this.camCapability = camCapability;
            this.context = context;
        }

        @Override
        public String toString() {
            // The capability prints as its identity hash in hex, identifying the instance without
            // dumping its contents; the context is not printed.
            return String.format(Locale.UK, "%s - maxInputCount %d, camCapability(%s)", getClass().getSimpleName(),
                    maxInputCount, Integer.toHexString(System.identityHashCode(camCapability)));
        }
    }

    /**
     * onProgress passes the bundle of the capture being processed along with the progress value,
     * and onSefData delivers a map from integer keys to byte payloads.
     */
    public interface NodeCallback {
        void onProgress(ExtraBundle extraBundle, int progress);

        void onSefData(Map<Integer, byte[]> sefData);

        void onError(int errorCode);
    }
}
