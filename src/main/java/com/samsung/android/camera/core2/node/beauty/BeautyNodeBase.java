/*
 * Declares the contract every beauty node fulfils on top of Node2: a reconfigure step taking a
 * BeautyInitParam, get/set pairs for each beauty level, flag and property, and queries saying
 * whether preview or picture beauty is needed. The base holds no state; each subtype decides where
 * the values live. Results flow back through the nested NodeCallback, which carries preview
 * processing results, errors, software-detected faces and relight transform data.
 */
package com.samsung.android.camera.core2.node.beauty;

import android.graphics.Point;
import android.hardware.camera2.params.Face;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.container.RelightTransformData;
import com.samsung.android.camera.core2.node.Node2;
import com.samsung.android.camera.core2.util.CLog;

import java.util.Locale;

/**
 * Base of the beauty nodes: preview beauty in place and picture beauty, with the levels and
 * properties each implementation keeps.
 */
public abstract class BeautyNodeBase extends Node2 {

    /**
     * Forwards id, tag and native-node flag unchanged to Node2; subtypes pick these, e.g. the
     * dummy node passes -1 and false.
     */
    protected BeautyNodeBase(int id, CLog.Tag nodeTag, boolean hasNativeNode) {
        super(id, nodeTag, hasNativeNode);
    }

    /**
     * Lets an existing node take a new preview size, capability and video mode without being
     * rebuilt.
     */
    public abstract void reconfigure(BeautyInitParam beautyInitParam);

    public abstract int getBeautyFaceRetouchLevel();

    public abstract void setBeautyFaceRetouchLevel(int level);

    public abstract int getDeviceOrientation();

    public abstract void setDeviceOrientation(int deviceOrientation);

    public abstract int getEyeEnlargementLevel();

    public abstract void setEyeEnlargementLevel(int level);

    public abstract int getFaceColorLevel();

    public abstract void setFaceColorLevel(int level);

    public abstract int getSmartBeautyLevel();

    public abstract void setSmartBeautyLevel(int level);

    public abstract boolean getSmartBeautyEnable();

    public abstract void setSmartBeautyEnable(boolean enable);

    public abstract boolean getBeautyBypass();

    public abstract void setBeautyBypass(boolean enable);

    public abstract boolean getBeautyEffectIgnore();

    public abstract void setBeautyEffectIgnore(boolean enable);

    public abstract boolean getFaceDetectionEnable();

    public abstract void setFaceDetectionEnable(boolean enable);

    public abstract boolean getBeautyStrEnable();

    public abstract void setBeautyStrEnable(boolean beautyStrEnable);

    public abstract int getIsoProperty();

    public abstract void setIsoProperty(int isoProperty);

    public abstract boolean getPreviewBeautyEnable();

    public abstract void setPreviewBeautyEnable(boolean enable);

    /**
     * A Point rather than a number, so implementations may return null, as the dummy node does.
     */
    public abstract Point getRelightDirection();

    public abstract void setRelightDirection(Point direction);

    public abstract boolean getRelightEnabled();

    public abstract void setRelightEnabled(boolean enable);

    public abstract int getRelightLevel();

    public abstract void setRelightLevel(int level);

    public abstract int getProlightingType();

    public abstract void setProlightingType(int prolightingType);

    public abstract boolean getLLSProperty();

    public abstract void setLLSProperty(boolean LLSMode);

    public abstract int getSkinBrightLevel();

    public abstract void setSkinBrightLevel(int skinBrightness);

    public abstract int getBeautySmoothnessLevel();

    public abstract void setBeautySmoothnessLevel(int skinSoftness);

    public abstract int getSlimFaceLevel();

    public abstract void setSlimFaceLevel(int slimFace);

    public abstract boolean getSaveAsFlipProperty();

    public abstract void setSaveAsFlipProperty(boolean enabled);

    public abstract int getSelfieToneMode();

    public abstract void setSelfieToneMode(int selfieToneMode);

    /**
     * Queried separately from needPreviewBeauty, so an implementation may want one path and not
     * the other.
     */
    public abstract boolean needPictureBeauty();

    public abstract boolean needPreviewBeauty();

    public abstract boolean isBeautyLevelApplied();

    public abstract void setReshapeEyeLevel(int level);

    public abstract int getReshapeEyeLevel();

    public abstract void setReshapeCheekLevel(int level);

    public abstract int getReshapeCheekLevel();

    public abstract void setReshapeNoseLevel(int level);

    public abstract int getReshapeNoseLevel();

    public abstract void setReshapeLipLevel(int level);

    public abstract int getReshapeLipLevel();

    public abstract void setReshapeChinLevel(int level);

    public abstract int getReshapeChinLevel();

    public abstract void setReshapeAutoSupport(int autoSupport);

    public abstract int getReshapeAutoSupport();

    /**
     * Public mutable fields, so holders may change them after construction; shootingMode has no
     * constructor argument.
     */
    public static class BeautyInitParam {
        public Size previewSize;
        public CamCapability camCapability;
        public boolean videoMode;
        public int shootingMode;

        /**
         * Delegates with videoMode false; shootingMode stays at the int default 0 unless assigned
         * afterwards.
         */
        public BeautyInitParam(Size previewSize, CamCapability camCapability) {
            this(previewSize, camCapability, false);
        }

        public BeautyInitParam(Size previewSize, CamCapability camCapability, boolean videoMode) {
            this.previewSize = previewSize;
            this.camCapability = camCapability;
            this.videoMode = videoMode;
        }

        @Override
        public String toString() {
            // Prints the capability as its identity hash in hex rather than its contents, e.g.
            // identity hash 255 prints as ff, which tells instances apart cheaply; Locale.UK keeps
            // the number formatting the same on every device locale.
            return String.format(Locale.UK, "%s - previewSize %s, camCapability(%s), videoMode %b, shootingMode %d",
                    getClass().getSimpleName(), previewSize, Integer.toHexString(System.identityHashCode(camCapability)),
                    videoMode, shootingMode);
        }
    }

    /**
     * Implemented by the node's owner to receive results; data in onPreviewProcessResult is an
     * untyped Object whose meaning is left to the implementation and its listener.
     */
    public interface NodeCallback {
        void onPreviewProcessResult(int result, Object data);

        void onError();

        void onSwFaceDetection(Face[] faces);

        void onRelightData(RelightTransformData[] relightTransformData);
    }
}
