/*
 * Holds the beauty-effect settings that concrete beauty nodes read, as plain protected fields
 * behind getter and setter overrides that store values with no validation or range clamping. The
 * constructor and reconfigure seed the camera context (preview size, lens facing, sensor
 * orientation) from a BeautyInitParam, and only the constructor takes video mode and shooting
 * mode. needPictureBeauty and needPreviewBeauty combine the enable flags with the level checks in
 * isBeautyLevelApplied to decide whether beauty processing should run at all. Subclasses get the
 * callback and all state through the protected fields.
 */
package com.samsung.android.camera.core2.node.beauty.samsung;

import android.graphics.Point;
import android.util.Size;

import com.samsung.android.camera.core2.node.beauty.BeautyNodeBase;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;

/**
 * Samsung Beauty NodeBase class
 */
public abstract class SecBeautyNodeBase extends BeautyNodeBase {

    /**
     * Checked non-null in the constructor and never invoked in this class, so only subclasses use
     * it.
     */
    protected final NodeCallback mNodeCallback;

    /**
     * Changed only through setDeviceOrientation and left at the default 0 until then; neither the
     * constructor nor reconfigure sets it.
     */
    protected int mDeviceOrientation;
    protected int mSensorOrientation;
    protected Size mPreviewSize;
    protected int mLensFacing;
    protected boolean mVideoMode;
    protected int mShootingMode;
    /**
     * Reset to -1 by both the constructor and reconfigure, so a tone mode chosen before a
     * reconfigure does not survive it.
     */
    protected int mSelfieToneMode;
    /**
     * Only stored and returned; it plays no part in needPictureBeauty or needPreviewBeauty.
     */
    protected boolean mBeautyBypass;
    /**
     * When true it suppresses only the level-based part of both need checks; STR, relight and face
     * detection can still request processing.
     */
    protected boolean mBeautyEffectIgnore;
    protected boolean mFaceDetectionEnable;
    protected boolean mPreviewBeautyEnable;
    protected boolean mFrontSaveAsFlipProperty;
    /**
     * Each level counts as applied when positive in isBeautyBasicApplied, except skin brightness,
     * which counts when nonzero.
     */
    protected int mBeautyFaceRetouchLevel;
    protected int mBeautySkinBrightLevel;
    protected int mBeautyEyeEnlargeLevel;
    protected int mBeautyFaceColorLevel;
    protected int mBeautySmoothnessLevel;
    protected int mBeautySlimFaceLevel;
    protected boolean mEnableSmartBeauty;
    protected int mSmartBeautyLevel;
    protected int mIsoProperty;
    protected Point mRelightDirection;
    protected int mRelightLevel;
    protected boolean mRelightEnabled;
    protected int mProLightingType;
    protected boolean mBeautyStrEnable;
    protected byte[] mDebugInfo;
    /**
     * Stored and returned only; isBeautyLevelApplied does not consult it.
     */
    protected int mBeautyReshapeAutoSupport;
    protected int mBeautyReshapeEyeLevel;
    protected int mBeautyReshapeCheekLevel;
    protected int mBeautyReshapeNoseLevel;
    protected int mBeautyReshapeLipLevel;
    protected int mBeautyReshapeChinLevel;

    /**
     * The null checks run after the super call, so the superclass receives subNodeTag before it is
     * checked. The lines below also dereference beautyInitParam.camCapability, which must
     * therefore be non-null.
     */
    public SecBeautyNodeBase(int id, CLog.Tag subNodeTag, BeautyInitParam beautyInitParam,
            NodeCallback callback, boolean hasNativeNode) {
        super(id, subNodeTag, hasNativeNode);

        ConditionChecker.checkNotNull(subNodeTag, "nodeTag");
        ConditionChecker.checkNotNull(beautyInitParam, "beautyInitParam");
        ConditionChecker.checkNotNull(callback, "callback");

        mPreviewSize = beautyInitParam.previewSize;
        mLensFacing = beautyInitParam.camCapability.getLensFacing();
        mVideoMode = beautyInitParam.videoMode;
        mSensorOrientation = beautyInitParam.camCapability.getSensorOrientation();
        mShootingMode = beautyInitParam.shootingMode;
        // The same -1 is set again by reconfigure for both fields.
        mSelfieToneMode = -1;
        mProLightingType = -1;

        mNodeCallback = callback;
    }

    @Override
    public void reconfigure(BeautyInitParam beautyInitParam) {
        mPreviewSize = beautyInitParam.previewSize;
        mLensFacing = beautyInitParam.camCapability.getLensFacing();
        mSensorOrientation = beautyInitParam.camCapability.getSensorOrientation();
        mSelfieToneMode = -1;
        mProLightingType = -1;
    }

    @Override
    public int getBeautyFaceRetouchLevel() {
        return mBeautyFaceRetouchLevel;
    }

    @Override
    public void setBeautyFaceRetouchLevel(int level) {
        mBeautyFaceRetouchLevel = level;
    }

    @Override
    public int getDeviceOrientation() {
        return mDeviceOrientation;
    }

    @Override
    public void setDeviceOrientation(int deviceOrientation) {
        mDeviceOrientation = deviceOrientation;
    }

    @Override
    public int getEyeEnlargementLevel() {
        return mBeautyEyeEnlargeLevel;
    }

    @Override
    public void setEyeEnlargementLevel(int level) {
        mBeautyEyeEnlargeLevel = level;
    }

    @Override
    public int getFaceColorLevel() {
        return mBeautyFaceColorLevel;
    }

    @Override
    public void setFaceColorLevel(int level) {
        mBeautyFaceColorLevel = level;
    }

    @Override
    public int getSmartBeautyLevel() {
        return mSmartBeautyLevel;
    }

    @Override
    public void setSmartBeautyLevel(int level) {
        mSmartBeautyLevel = level;
    }

    @Override
    public boolean getSmartBeautyEnable() {
        return mEnableSmartBeauty;
    }

    @Override
    public void setSmartBeautyEnable(boolean enable) {
        mEnableSmartBeauty = enable;
    }

    @Override
    public boolean getBeautyBypass() {
        return mBeautyBypass;
    }

    @Override
    public void setBeautyBypass(boolean enable) {
        mBeautyBypass = enable;
    }

    @Override
    public boolean getBeautyEffectIgnore() {
        return mBeautyEffectIgnore;
    }

    @Override
    public void setBeautyEffectIgnore(boolean enable) {
        mBeautyEffectIgnore = enable;
    }

    @Override
    public boolean getFaceDetectionEnable() {
        return mFaceDetectionEnable;
    }

    @Override
    public void setFaceDetectionEnable(boolean enable) {
        mFaceDetectionEnable = enable;
    }

    @Override
    public boolean getBeautyStrEnable() {
        return mBeautyStrEnable;
    }

    @Override
    public void setBeautyStrEnable(boolean beautyStrEnable) {
        mBeautyStrEnable = beautyStrEnable;
    }

    @Override
    public int getIsoProperty() {
        return mIsoProperty;
    }

    @Override
    public void setIsoProperty(int isoProperty) {
        mIsoProperty = isoProperty;
    }

    @Override
    public boolean getPreviewBeautyEnable() {
        return mPreviewBeautyEnable;
    }

    @Override
    public void setPreviewBeautyEnable(boolean enable) {
        mPreviewBeautyEnable = enable;
    }

    @Override
    public Point getRelightDirection() {
        return mRelightDirection;
    }

    @Override
    public void setRelightDirection(Point direction) {
        mRelightDirection = direction;
    }

    @Override
    public boolean getRelightEnabled() {
        return mRelightEnabled;
    }

    @Override
    public void setRelightEnabled(boolean enable) {
        mRelightEnabled = enable;
    }

    @Override
    public int getRelightLevel() {
        return mRelightLevel;
    }

    @Override
    public void setRelightLevel(int level) {
        mRelightLevel = level;
    }

    @Override
    public int getProlightingType() {
        return mProLightingType;
    }

    @Override
    public void setProlightingType(int prolightingType) {
        mProLightingType = prolightingType;
    }

    @Override
    public boolean getLLSProperty() {
        return false;
    }

    @Override
    public void setLLSProperty(boolean LLSMode) {

    }

    @Override
    public int getSkinBrightLevel() {
        return mBeautySkinBrightLevel;
    }

    @Override
    public void setSkinBrightLevel(int skinBrightness) {
        mBeautySkinBrightLevel = skinBrightness;
    }

    @Override
    public int getBeautySmoothnessLevel() {
        return mBeautySmoothnessLevel;
    }

    @Override
    public void setBeautySmoothnessLevel(int skinSoftness) {
        mBeautySmoothnessLevel = skinSoftness;
    }

    @Override
    public int getSlimFaceLevel() {
        return mBeautySlimFaceLevel;
    }

    @Override
    public void setSlimFaceLevel(int slimFace) {
        mBeautySlimFaceLevel = slimFace;
    }

    @Override
    public boolean getSaveAsFlipProperty() {
        return mFrontSaveAsFlipProperty;
    }

    @Override
    public void setSaveAsFlipProperty(boolean enabled) {
        mFrontSaveAsFlipProperty = enabled;
    }

    @Override
    public int getSelfieToneMode() {
        return mSelfieToneMode;
    }

    @Override
    public void setSelfieToneMode(int selfieToneMode) {
        mSelfieToneMode = selfieToneMode;
    }

    @Override
    public boolean needPictureBeauty() {
        return (!mBeautyEffectIgnore && isBeautyLevelApplied()) || mBeautyStrEnable;
    }

    @Override
    public boolean needPreviewBeauty() {
        return (mPreviewBeautyEnable && !mBeautyEffectIgnore && isBeautyLevelApplied())
                || mRelightEnabled || mFaceDetectionEnable || mBeautyStrEnable;
    }

    private boolean isBeautyBasicApplied() {
        // Positive values count for every level here except skin brightness, where any nonzero
        // value counts. A skin brightness of -2 therefore marks beauty as applied, but an eye
        // enlargement of -2 does not.
        return (mBeautyEyeEnlargeLevel > 0
                || mBeautyFaceColorLevel > 0
                || mBeautyFaceRetouchLevel > 0
                || mBeautySlimFaceLevel > 0
                || mBeautySmoothnessLevel > 0
                || mSmartBeautyLevel > 0
                || mBeautySkinBrightLevel != 0);
    }

    private boolean isBeautyReshapeApplied() {
        // Cheek and eye need a positive level, while chin, nose and lip count when nonzero, so
        // negative values of those three also mark reshape as applied.
        return (mBeautyReshapeCheekLevel > 0
                || mBeautyReshapeEyeLevel > 0
                || mBeautyReshapeChinLevel != 0
                || mBeautyReshapeNoseLevel != 0
                || mBeautyReshapeLipLevel != 0);
    }

    @Override
    public boolean isBeautyLevelApplied() {
        // True when any basic or reshape level passes its own threshold. Flags such as bypass,
        // ignore and the reshape auto-support value are not part of this check.
        return isBeautyBasicApplied() || isBeautyReshapeApplied();
    }

    @Override
    public void setReshapeEyeLevel(int level) {
        mBeautyReshapeEyeLevel = level;
    }

    @Override
    public int getReshapeEyeLevel() {
        return mBeautyReshapeEyeLevel;
    }

    @Override
    public void setReshapeCheekLevel(int level) {
        mBeautyReshapeCheekLevel = level;
    }

    @Override
    public int getReshapeCheekLevel() {
        return mBeautyReshapeCheekLevel;
    }

    @Override
    public void setReshapeNoseLevel(int level) {
        mBeautyReshapeNoseLevel = level;
    }

    @Override
    public int getReshapeNoseLevel() {
        return mBeautyReshapeNoseLevel;
    }

    @Override
    public void setReshapeLipLevel(int level) {
        mBeautyReshapeLipLevel = level;
    }

    @Override
    public int getReshapeLipLevel() {
        return mBeautyReshapeLipLevel;
    }

    @Override
    public void setReshapeChinLevel(int level) {
        mBeautyReshapeChinLevel = level;
    }

    @Override
    public int getReshapeChinLevel() {
        return mBeautyReshapeChinLevel;
    }

    @Override
    public void setReshapeAutoSupport(int autoSupport) {
        // Stored only, with no effect on the level or need checks in this class.
        mBeautyReshapeAutoSupport = autoSupport;
    }

    @Override
    public int getReshapeAutoSupport() {
        return mBeautyReshapeAutoSupport;
    }
}
