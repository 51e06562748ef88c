/*
 * Wraps the characteristics of one camera, read once from CameraManager, and answers capability
 * queries about it. The constructor reads the camera's characteristics and, for a logical
 * multi-camera, the characteristics of each physical camera. It then builds seven helper objects,
 * five of which share that physical map, and finally may read an extra dual-calibration blob from
 * a second camera. Most getters hand the query straight to one of these helpers. The
 * logical-multi-camera flag, the capability list and the sensor names are computed here and cached
 * the first time they are asked for. The stream-type overloads choose full or crop variants only
 * when a sensor-crop or dynamic-FOV feature flag is set, and otherwise fall back to the default
 * query.
 */
package com.samsung.android.camera.core2;

import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.BlackLevelPattern;
import android.hardware.camera2.params.ColorSpaceTransform;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.util.SizeF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.samsung.android.camera.core2.capability.Capability;
import com.samsung.android.camera.core2.capability.ControlCapability;
import com.samsung.android.camera.core2.capability.DepthCapability;
import com.samsung.android.camera.core2.capability.DumpUtils;
import com.samsung.android.camera.core2.capability.FeatureCapability;
import com.samsung.android.camera.core2.capability.LensCapability;
import com.samsung.android.camera.core2.capability.ScalerCapability;
import com.samsung.android.camera.core2.capability.SensorCapability;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.local.vendorkey.SemCameraCharacteristics;
import com.samsung.android.camera.core2.local.vendorkey.SemCameraMetadata;
import com.samsung.android.camera.core2.util.ArrayUtils;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.sec.android.app.TraceWrapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CamCapability implements PublicMetadata {
    /**
     * The tag carries the camera id, so log lines from several CamCapability instances can be told
     * apart.
     */
    private final CLog.Tag TAG;

    private final String mCameraId;
    /**
     * Assigned once in the constructor. Every lazy getter below reads from it, so none of them may
     * run before that assignment.
     */
    private final CameraCharacteristics mCameraCharacteristics;
    private final Set<String> mPhysicalCameraIds;
    /**
     * Filled only inside the constructor, and only when the camera reports the logical
     * multi-camera capability; otherwise it stays empty. The same map instance is passed to the
     * five helpers that take it, so they all see the same entries.
     */
    private Map<String, CameraCharacteristics> mPhysicalCameraCharacteristicsMap = new ConcurrentHashMap<>();

    /**
     * Stays null unless the constructor's dual-zoom branch runs and both the lookup and the
     * vendor-key read succeed.
     */
    private byte[] mSamsung23LogicalMultiCameraDualCalibration = null;
    /**
     * The four fields here are lazy caches where null means "not computed yet". Once a value is
     * stored it is never reset, so later calls return the same object.
     */
    private Boolean mCapabilityLogicalMultiCamera = null;
    private String[] mSamsungSensorInfoSensorName = null;
    private Map<String, String> mSamsungSensorInfoSensorNameMap = null;
    private int[] mRequestAvailableCapabilities = null;

    /**
     * The seven helpers are assigned once in the constructor, after the physical map is complete,
     * and every delegating getter reads them.
     */
    private Capability mCapability;
    private FeatureCapability mFeatureCapability;
    private ControlCapability mControlCapability;
    private ScalerCapability mScalerCapability;
    private SensorCapability mSensorCapability;
    private LensCapability mLensCapability;
    private DepthCapability mDepthCapability;

    /**
     * Builds everything up front. A CameraAccessException or SecurityException from any
     * characteristics lookup, logical or physical, aborts construction and surfaces as
     * CamAccessException.
     */
    public CamCapability(@NonNull CameraManager manager, @NonNull String cameraId) throws CamAccessException {
        // The trace section is closed in the finally block, so it ends even when a lookup throws.
        // The optional calibration lookup further down falls outside the section.
        TraceWrapper.traceBegin("CreateCamCapability");
        TAG = new CLog.Tag(CamCapability.class.getSimpleName() + "-" + cameraId);
        CLog.i(TAG, "[CAMFWKPI] CamCapability E - " + cameraId);

        // The tag above is built before these checks. String concatenation turns a null id into
        // text, so the first exception for a null id comes from here.
        ConditionChecker.checkNotNull(manager, "cameraManager");
        ConditionChecker.checkNotNull(cameraId, "cameraId");

        mCameraId = cameraId;

        try {
            //camera characteristics
            mCameraCharacteristics = manager.getCameraCharacteristics(mCameraId);
            CLog.i(TAG, "CamCapability - getCameraCharacteristics is done");

            mPhysicalCameraIds = mCameraCharacteristics.getPhysicalCameraIds();
            // This has to come after mCameraCharacteristics is assigned, because the flag is
            // computed from its capability list. The call also fills the flag cache that later
            // calls reuse.
            if(getCapabilityLogicalMultiCamera()) {
                for (String physicalCameraId : mPhysicalCameraIds) {
                    // Each physical id is fetched with its own lookup. If any one of them throws,
                    // the whole constructor fails through the catch blocks below and no partial
                    // object is returned.
                    mPhysicalCameraCharacteristicsMap.put(physicalCameraId, manager.getCameraCharacteristics(physicalCameraId));
                }
            }

            // The helpers are created only after the physical map is filled, so the five that
            // receive the map see every physical entry from the start.
            mCapability = new Capability(mCameraCharacteristics);
            mFeatureCapability = new FeatureCapability(mCameraCharacteristics);
            mControlCapability = new ControlCapability(mCameraCharacteristics, mPhysicalCameraCharacteristicsMap);
            mScalerCapability = new ScalerCapability(mCameraCharacteristics, mPhysicalCameraCharacteristicsMap);
            mSensorCapability = new SensorCapability(mCameraCharacteristics, mPhysicalCameraCharacteristicsMap);
            mLensCapability = new LensCapability(mCameraCharacteristics, mPhysicalCameraCharacteristicsMap);
            mDepthCapability = new DepthCapability(mCameraCharacteristics, mPhysicalCameraCharacteristicsMap);

        } catch (CameraAccessException e) {
            // Both platform exceptions are wrapped in the same type, so callers handle a single
            // checked exception.
            throw new CamAccessException(e);
        } catch (SecurityException e) {
            throw new CamAccessException(e);
        } finally {
            TraceWrapper.traceEnd();
        }

        // This must run after mFeatureCapability exists, because the two feature checks read it.
        // The block runs only for a logical multi-camera that reports dual zoom and does not
        // report bokeh. Any other combination leaves the 23 calibration null.
        if (getCapabilityLogicalMultiCamera() && getSamsungFeatureDualZoomAvailable() && !getSamsungFeatureBokehAvailable()) {
            try {
                // Any exception here is swallowed, whether from the lookup or from the vendor-key
                // read. The object is still built, and only
                // mSamsung23LogicalMultiCameraDualCalibration stays null.
                CameraCharacteristics chars23 = manager.getCameraCharacteristics("23");
                mSamsung23LogicalMultiCameraDualCalibration = SemCameraCharacteristics.get(chars23, SemCameraCharacteristics.LOGICAL_MULTI_CAMERA_DUAL_CALIBRATION);
            } catch (Exception e) {
                // calibration of camera "23" is optional
            }

            if (mSamsung23LogicalMultiCameraDualCalibration != null) {
                // Only the blob's length is logged, not its contents.
                CLog.i(TAG, "23LogicalMultiCal %s %d", mCameraId, mSamsung23LogicalMultiCameraDualCalibration.length);
            }
        }

        CLog.i(TAG, "[CAMFWKPI] CamCapability X - " + cameraId);
    }

    /**
     * A static form, so the dump can be produced from any id and characteristics pair without an
     * instance.
     */
    private static void dumpCameraCharacteristics(int cameraID, @NonNull CameraCharacteristics cc) {
        DumpUtils.dumpCameraCharacteristics(cameraID, cc);
    }

    public void dumpCameraCharacteristics() {
        // Integer.parseInt requires a decimal camera id. A non-numeric id throws
        // NumberFormatException here instead of dumping.
        dumpCameraCharacteristics(Integer.parseInt(mCameraId), mCameraCharacteristics);
    }

    @Nullable
    public List<String> getAvailableSamsungSessionKeyNames() {
        return mCapability.getAvailableSamsungSessionKeyNames();
    }

    @NonNull
    public String getCameraId() {
        // Logs at verbose level on every call, so this is a poor choice inside tight loops when
        // verbose logging is on.
        CLog.v(TAG, "getCameraId : " + mCameraId);
        return mCameraId;
    }

    @NonNull
    public Boolean getCapabilityLogicalMultiCamera() {
        if (mCapabilityLogicalMultiCamera == null) {
            // The flag is true only if the list holds the logical multi-camera constant. For
            // example, a list {0, 11} gives true, while a missing key becomes an empty array and
            // gives false.
            mCapabilityLogicalMultiCamera = ArrayUtils.contains(getRequestAvailableCapabilities(), CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA);
        }
        return mCapabilityLogicalMultiCamera;
    }

    @NonNull
    public int[] getControlAeAvailableAntibandingModes() {
        return mControlCapability.getControlAeAvailableAntibandingModes();
    }

    @NonNull
    public List<Range<Integer>> getControlAeAvailableTargetFpsRanges() {
        return mControlCapability.getControlAeAvailableTargetFpsRanges();
    }

    @NonNull
    public Range<Integer> getControlAeCompensationRange() {
        return mControlCapability.getControlAeCompensationRange();
    }

    @NonNull
    public Rational getControlAeCompensationStep() {
        return mControlCapability.getControlAeCompensationStep();
    }

    @NonNull
    public Rational getControlAeCompensationStep(@NonNull String deviceId) {
        return mControlCapability.getControlAeCompensationStep(deviceId);
    }

    @NonNull
    public int getControlAeCompensationStepReciprocal() {
        return mControlCapability.getControlAeCompensationStepReciprocal();
    }

    @NonNull
    public Boolean getControlAeLockAvailable() {
        return mControlCapability.getControlAeLockAvailable();
    }

    @NonNull
    public int[] getControlAvailableModes() {
        return mControlCapability.getControlAvailableModes();
    }

    @NonNull
    public int[] getControlAvailableSceneModes() {
        return mControlCapability.getControlAvailableSceneModes();
    }

    @NonNull
    public int[] getControlAvailableVideoStabilizationModes() {
        return mControlCapability.getControlAvailableVideoStabilizationModes();
    }

    @NonNull
    public Boolean getControlAwbLockAvailable() {
        return mControlCapability.getControlAwbLockAvailable();
    }

    @NonNull
    public Integer getControlMaxRegionsAe() {
        return mControlCapability.getControlMaxRegionsAe();
    }

    @NonNull
    public Integer getControlMaxRegionsAf() {
        return mControlCapability.getControlMaxRegionsAf();
    }

    @NonNull
    public Integer getControlMaxRegionsAwb() {
        return mControlCapability.getControlMaxRegionsAwb();
    }

    @NonNull
    public Boolean getDepthDepthIsExclusive() {
        return mDepthCapability.getDepthDepthIsExclusive();
    }

    @NonNull
    public Boolean getFlashInfoAvailable() {
        return mCapability.getFlashInfoAvailable();
    }

    @NonNull
    public Integer getInfoSupportedHardwareLevel() {
        return mCapability.getInfoSupportedHardwareLevel();
    }

    @NonNull
    public Integer getLensFacing() {
        return mLensCapability.getLensFacing();
    }

    @NonNull
    public float[] getLensInfoAvailableApertures() {
        return mLensCapability.getLensInfoAvailableApertures();
    }

    @NonNull
    public float[] getLensInfoAvailableApertures(@NonNull String deviceId) {
        return mLensCapability.getLensInfoAvailableApertures(deviceId);
    }

    @NonNull
    public float[] getLensInfoAvailableFocalLengths() {
        return mLensCapability.getLensInfoAvailableFocalLengths();
    }

    @NonNull
    public int[] getLensInfoAvailableOpticalStabilization() {
        return mLensCapability.getLensInfoAvailableOpticalStabilization();
    }

    @NonNull
    public Float getLensInfoMinimumFocusDistance() {
        return mLensCapability.getLensInfoMinimumFocusDistance();
    }

    @NonNull
    public Boolean getLensInfoVariableLensApertureAvailable() {
        return mLensCapability.getLensInfoVariableLensApertureAvailable();
    }

    public float[] getLensPoseRotation() {
        return mLensCapability.getLensPoseRotation();
    }

    public float[] getLensPoseTranslation() {
        return mLensCapability.getLensPoseTranslation();
    }

    @NonNull
    public int[] getNoiseReductionAvailableNoiseReductionModes() {
        return mCapability.getNoiseReductionAvailableNoiseReductionModes();
    }

    @NonNull
    public Set<String> getPhysicalCameraIds() {
        // Returns the set read from the logical characteristics in the constructor. The same set
        // is returned on every call, whether or not the physical map was filled.
        CLog.v(TAG, "getPhysicalCameraIds : " + mPhysicalCameraIds);
        return mPhysicalCameraIds;
    }

    @NonNull
    public Integer getReprocessMaxCaptureStall() {
        return mCapability.getReprocessMaxCaptureStall();
    }

    @NonNull
    public List<Size> getRawPictureSizes() {
        return mCapability.getRawPictureSizes();
    }

    @NonNull
    public int[] getRawSensorInfo() {
        return mCapability.getRawSensorInfo();
    }

    /**
     * The list is read from the logical characteristics on the first call and cached in
     * mRequestAvailableCapabilities.
     */
    @NonNull
    public int[] getRequestAvailableCapabilities() {
        if (mRequestAvailableCapabilities == null) {
            // A missing key is replaced with an empty array, so callers never get null. The cached
            // array itself is returned each time, so a caller that writes into it changes what
            // every later caller sees.
            mRequestAvailableCapabilities = Optional.ofNullable(mCameraCharacteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)).orElseGet(() -> new int[0]);
        }
        return mRequestAvailableCapabilities;
    }

    @NonNull
    public Integer getRequestMaxNumInputStreams() {
        return mCapability.getRequestMaxNumInputStreams();
    }

    @NonNull
    public Integer getRequestMaxNumOutputProc() {
        return mCapability.getRequestMaxNumOutputProc();
    }

    @NonNull
    public Integer getRequestMaxNumOutputProcStalling() {
        return mCapability.getRequestMaxNumOutputProcStalling();
    }

    @NonNull
    public Integer getRequestMaxNumOutputRaw() {
        return mCapability.getRequestMaxNumOutputRaw();
    }

    @NonNull
    public Boolean getRequestPartialResultAvailable() {
        return mCapability.getRequestPartialResultAvailable();
    }

    @NonNull
    public Integer getRequestPartialResultCount() {
        return mCapability.getRequestPartialResultCount();
    }

    @NonNull
    public Byte getRequestPipelineMaxDepth() {
        return mCapability.getRequestPipelineMaxDepth();
    }

    @NonNull
    public int[] getControlAeAvailableModes() {
        return mControlCapability.getControlAeAvailableModes();
    }

    @NonNull
    public int[] getControlAfAvailableModes() {
        return mControlCapability.getControlAfAvailableModes();
    }

    @NonNull
    public int[] getSamsungControlAvailableBurstShotFps() {
        return mControlCapability.getSamsungControlAvailableBurstShotFps();
    }

    @NonNull
    public int[] getSamsungControlAvailableCallbackStreamFps() {
        return mControlCapability.getSamsungControlAvailableCallbackStreamFps();
    }

    @NonNull
    public int getSamsungControlMaxBurstShotFps() {
        return mControlCapability.getSamsungControlMaxBurstShotFps();
    }

    /**
     * Unlike its neighbours, this returns a single boxed Integer rather than an array of rates.
     */
    @NonNull
    public Integer getSamsungControlAvailableSMPreviewCallbackStreamFps() {
        return mControlCapability.getSamsungControlAvailableSMPreviewCallbackStreamFps();
    }

    @NonNull
    public int[] getControlAvailableEffects() {
        return mControlCapability.getControlAvailableEffects();
    }

    @NonNull
    public int[] getControlAwbAvailableModes() {
        return mControlCapability.getControlAwbAvailableModes();
    }

    @NonNull
    public Range<Integer> getSamsungControlColorTemperatureRange() {
        return mControlCapability.getSamsungControlColorTemperatureRange();
    }

    @NonNull
    public List<Range<Integer>> getSamsungControlEffectAeAvailableTargetFpsRanges() {
        return mControlCapability.getSamsungControlEffectAeAvailableTargetFpsRanges();
    }

    @NonNull
    public int[] getSamsungControlHandGestureAvailableTypes() {
        return mControlCapability.getSamsungControlHandGestureAvailableTypes();
    }

    @NonNull
    public int[] getSamsungControlLensDistortionCorrectionAvailableModes() {
        return mControlCapability.getSamsungControlLensDistortionCorrectionAvailableModes();
    }

    @NonNull
    public Boolean getSamsungControlLiveHdrAvailable() {
        return mControlCapability.getSamsungControlLiveHdrAvailable();
    }

    @NonNull
    public int[] getSamsungControlLiveHdrAvailableModes() {
        return mControlCapability.getSamsungControlLiveHdrAvailableModes();
    }

    @NonNull
    public float[] getSamsungControlLlHdrEvCompensationList() {
        return mControlCapability.getSamsungControlLlHdrEvCompensationList();
    }

    @NonNull
    public int[] getSamsungControlMeteringAvailableModes() {
        return mControlCapability.getSamsungControlMeteringAvailableModes();
    }

    @NonNull
    public float[] getSamsungControlMfHdrEvCompensationList() {
        return mControlCapability.getSamsungControlMfHdrEvCompensationList();
    }

    @NonNull
    public int[] getSamsungControlMultiAfAvailableModes() {
        return mControlCapability.getSamsungControlMultiAfAvailableModes();
    }

    @NonNull
    public Boolean getSamsungControlPafAvailable() {
        return mControlCapability.getSamsungControlPafAvailable();
    }

    @NonNull
    public List<CamCapabilityContainer.SpecialFunctionsFpsRanges> getSamsungControlSpecialFunctionsAvailableFpsRanges() {
        return mControlCapability.getSamsungControlSpecialFunctionsAvailableFpsRanges();
    }

    @NonNull
    public List<CamCapabilityContainer.SsmCapability> getSamsungControlSsmRecordableImageCount() {
        return mControlCapability.getSamsungControlSsmRecordableImageCount();
    }

    @NonNull
    public Range<Integer> getSamsungControlWbLevelRange() {
        return mControlCapability.getSamsungControlWbLevelRange();
    }

    /**
     * The format argument is passed through unchanged. The overload below also passes a device id
     * for a per-device answer.
     */
    @NonNull
    public List<Size> getSamsungDepthAvailableDepthSizes(int format) {
        return mDepthCapability.getSamsungDepthAvailableDepthSizes(format);
    }

    @NonNull
    public List<Size> getSamsungDepthAvailableDepthSizes(@NonNull String deviceId, int format) {
        return mDepthCapability.getSamsungDepthAvailableDepthSizes(deviceId, format);
    }

    /**
     * The per-device calibration overload sits next to a no-argument form that asks the depth
     * helper without naming a device.
     */
    @NonNull
    public byte[] getSamsungDepthCalibration(@NonNull String deviceId) {
        return mDepthCapability.getSamsungDepthCalibration(deviceId);
    }

    @NonNull
    public byte[] getSamsungDepthCalibration() {
        return mDepthCapability.getSamsungDepthCalibration();
    }

    @NonNull
    public Boolean getSamsungFeatureAePriorityModeAvailable() {
        return mFeatureCapability.getSamsungFeatureAePriorityModeAvailable();
    }

    @NonNull
    public Boolean getSamsungFeatureBeautyFaceAvailable() {
        return mFeatureCapability.getSamsungFeatureBeautyFaceAvailable();
    }

    /**
     * Carries no nullability annotation, unlike its neighbours, so callers should not assume a
     * non-null Boolean.
     */
    public Boolean getSamsungFeatureBodyBeautyAvailable() {
        return mFeatureCapability.getSamsungFeatureBodyBeautyAvailable();
    }

    @NonNull
    public Boolean getSamsungFeatureBokehAvailable() {
        return mFeatureCapability.getSamsungFeatureBokehAvailable();
    }

    @NonNull
    public Boolean getSamsungFeatureBokehNightAvailable() {
        return mFeatureCapability.getSamsungFeatureBokehNightAvailable();
    }

    @NonNull
    public Boolean getSamsungFeatureBokehRelightAvailable() {
        return mFeatureCapability.getSamsungFeatureBokehRelightAvailable();
    }

    @NonNull
    public Boolean getSamsungFeatureBokehSpecialEffectAvailable() {
        return mFeatureCapability.getSamsungFeatureBokehSpecialEffectAvailable();
    }

    @NonNull
    public Boolean getSamsungFeatureDualZoomAvailable() {
        return mFeatureCapability.getSamsungFeatureDualZoomAvailable();
    }

    @NonNull
    public Boolean getSamsungFeatureDynamicFovAvailable() {
        return mFeatureCapability.getSamsungFeatureDynamicFovAvailable();
    }

    @NonNull
    public Boolean getSamsungFeatureDynamicShotDeviceInfoAvailable() {
        return mFeatureCapability.getSamsungFeatureDynamicShotDeviceInfoAvailable();
    }

    @NonNull
    public Boolean getSamsungFeatureDynamicShotInfoAvailable() {
        return mFeatureCapability.getSamsungFeatureDynamicShotInfoAvailable();
    }

    @NonNull
    public Boolean getSamsungFeatureEventFinderAvailable() {
        return mFeatureCapability.getSamsungFeatureEventFinderAvailable();
    }

    @NonNull
    public Boolean getSamsungFeatureFoldable() {
        return mFeatureCapability.getSamsungFeatureFoldable();
    }

    @Nullable
    public Boolean getSamsungFeatureFrcSsmAvailable() {
        return mFeatureCapability.getSamsungFeatureFrcSsmAvailable();
    }

    @NonNull
    public Boolean getSamsungFeatureHandGestureAvailable() {
        return mFeatureCapability.getSamsungFeatureHandGestureAvailable();
    }

    @NonNull
    public Boolean getSamsungFeatureHDR10RecordingAvailable() {
        return mFeatureCapability.getSamsungFeatureHDR10RecordingAvailable();
    }

    @NonNull
    public Boolean getSamsungFeatureLensSuggestionAvailable() {
        return mFeatureCapability.getSamsungFeatureLensSuggestionAvailable();
    }

    @NonNull
    public Boolean getSamsungFeatureMaxRawSizeOnly() {
        return mFeatureCapability.getSamsungFeatureMaxRawSizeOnly();
    }

    @NonNull
    public Boolean getSamsungFeatureNeedRecordPreAlloc() {
        return mFeatureCapability.getSamsungFeatureNeedRecordPreAlloc();
    }

    /**
     * Another nullable flag. Check it for null before using it in a boolean expression.
     */
    @Nullable
    public Boolean getSamsungFeatureNoFirstSetParam() {
        return mFeatureCapability.getSamsungFeatureNoFirstSetParam();
    }

    @NonNull
    public Boolean getSamsungFeatureNoPreviewVideoSnap() {
        return mFeatureCapability.getSamsungFeatureNoPreviewVideoSnap();
    }

    @NonNull
    public Boolean getSamsungFeaturePersonalPreset() {
        return mFeatureCapability.getSamsungFeaturePersonalPreset();
    }

    @NonNull
    public Boolean getSamsungFeaturePhotoPreviewVdis() {
        return mFeatureCapability.getSamsungFeaturePhotoPreviewVdis();
    }

    @NonNull
    public Boolean getSamsungFeatureRawSuperResolutionAvailable() {
        return mFeatureCapability.getSamsungFeatureRawSuperResolutionAvailable();
    }

    @NonNull
    public Boolean getSamsungFeatureSceneDetectInHal() {
        return mFeatureCapability.getSamsungFeatureSceneDetectInHal();
    }

    @NonNull
    public Boolean getSamsungFeatureSecondPictureConfigAvailable() {
        return mFeatureCapability.getSamsungFeatureSecondPictureConfigAvailable();
    }

    /**
     * Together with the dynamic-FOV flag below, this decides whether the stream-type overloads of
     * the picture-size, preview-size and active-array queries look at full or crop variants at
     * all.
     */
    @NonNull
    public Boolean getSamsungFeatureSensorCropAvailable() {
        return mFeatureCapability.getSamsungFeatureSensorCropAvailable();
    }

    @NonNull
    public Boolean getSamsungFeatureShutterNotificationAvailable() {
        return mFeatureCapability.getSamsungFeatureShutterNotificationAvailable();
    }

    @NonNull
    public Boolean getSamsungFeatureShutterNotiTimestampAvailable() {
        return mFeatureCapability.getSamsungFeatureShutterNotiTimestampAvailable();
    }

    /**
     * Nullable like the other flags marked this way, so check before unboxing.
     */
    @Nullable
    public Boolean getSamsungFeatureSingleCamSupportMultiRawStream() {
        return mFeatureCapability.getSamsungFeatureSingleCamSupportMultiRawStream();
    }

    @NonNull
    public Boolean getSamsungFeatureSmoothZoomAvailable() {
        return mFeatureCapability.getSamsungFeatureSmoothZoomAvailable();
    }

    @NonNull
    public Boolean getSamsungFeatureStillCaptureAnalysisAvailable() {
        return mFeatureCapability.getSamsungFeatureStillCaptureAnalysisAvailable();
    }

    @NonNull
    public Boolean getSamsungFeatureStpSupportYuvCaptureOnly() {
        return mFeatureCapability.getSamsungFeatureStpSupportYuvCaptureOnly();
    }

    @NonNull
    public Boolean getSamsungFeatureSubPreviewCbAvailable() {
        return mFeatureCapability.getSamsungFeatureSubPreviewCbAvailable();
    }

    @NonNull
    public Boolean getSamsungFeatureSubPreviewCbUseRequestSampling() {
        return mFeatureCapability.getSamsungFeatureSubPreviewCbUseRequestSampling();
    }

    @NonNull
    public Boolean getSamsungFeatureSuperNightPPPAvailable() {
        return mFeatureCapability.getSamsungFeatureSuperNightPPPAvailable();
    }

    @NonNull
    public Boolean getSamsungFeatureSuperNightShotAvailable() {
        return mFeatureCapability.getSamsungFeatureSuperNightShotAvailable();
    }

    @NonNull
    public Boolean getSamsungFeatureSuperSlowMotionAvailable() {
        return mFeatureCapability.getSamsungFeatureSuperSlowMotionAvailable();
    }

    @NonNull
    public Boolean getSamsungFeatureSuperSlowMotionGmcAvailable() {
        return mFeatureCapability.getSamsungFeatureSuperSlowMotionGmcAvailable();
    }

    @NonNull
    public Boolean getSamsungFeatureSuperSlowMotionNeedSyncCancelInAutoMode() {
        return mFeatureCapability.getSamsungFeatureSuperSlowMotionNeedSyncCancelInAutoMode();
    }

    @NonNull
    public Boolean getSamsungFeatureSupportLiteNightInAutoMode() {
        return mFeatureCapability.getSamsungFeatureSupportLiteNightInAutoMode();
    }

    @NonNull
    public Boolean getSamsungFeatureSupportLiteNightInSelfieMode() {
        return mFeatureCapability.getSamsungFeatureSupportLiteNightInSelfieMode();
    }

    @NonNull
    public Boolean getSamsungFeatureSwSuperVideoStabilizationAvailable() {
        return mFeatureCapability.getSamsungFeatureSwSuperVideoStabilizationAvailable();
    }

    @NonNull
    public Boolean getSamsungFeatureSystemTransientZoomingAvailable() {
        return mFeatureCapability.getSamsungFeatureSystemTransientZoomingAvailable();
    }

    @NonNull
    public Boolean getSamsungFeatureThirdPictureConfigAvailable() {
        return mFeatureCapability.getSamsungFeatureThirdPictureConfigAvailable();
    }

    @NonNull
    public Boolean getSamsungFeatureUdcAvailable() {
        return mFeatureCapability.getSamsungFeatureUdcAvailable();
    }

    /**
     * Nullable, so callers must check for null before unboxing.
     */
    @Nullable
    public Boolean getSamsungFeatureValidImageRegionPriority() {
        return mFeatureCapability.getSamsungFeatureValidImageRegionPriority();
    }

    @NonNull
    public Boolean getSamsungFeatureVideoBeautyFaceAvailable() {
        return mFeatureCapability.getSamsungFeatureVideoBeautyFaceAvailable();
    }

    @NonNull
    public Boolean getSamsungFeatureVideoBeautySnapNotSupport() {
        return mFeatureCapability.getSamsungFeatureVideoBeautySnapNotSupport();
    }

    @NonNull
    public Boolean getSamsungFeatureVideoBokehAvailable() {
        return mFeatureCapability.getSamsungFeatureVideoBokehAvailable();
    }

    @NonNull
    public Boolean getSamsungFeatureVideoPreviewCb() {
        return mFeatureCapability.getSamsungFeatureVideoPreviewCb();
    }

    @NonNull
    public Boolean getSamsungFeatureZoomLockAvailable() {
        return mFeatureCapability.getSamsungFeatureZoomLockAvailable();
    }

    @NonNull
    public Boolean getSamsungFeature3aExtraInfoAvailable() {
        return mFeatureCapability.getSamsungFeature3aExtraInfoAvailable();
    }

    @NonNull
    public List<Size> getJpegAvailableThumbnailSizes() {
        return mCapability.getJpegAvailableThumbnailSizes();
    }

    @NonNull
    public int[] getSamsungLensInfoAvailableOpticalStabilizationOperationModes() {
        return mLensCapability.getSamsungLensInfoAvailableOpticalStabilizationOperationModes();
    }

    /**
     * Returns a container type from CamCapabilityContainer built by the lens helper rather than a
     * raw characteristics value.
     */
    @NonNull
    public CamCapabilityContainer.FocusLensInfo getLensInfoFocusLensInfo() {
        return mLensCapability.getLensInfoFocusLensInfo();
    }

    /**
     * The ratio is passed through to the lens helper unchanged. This class does no conversion or
     * range check on it.
     */
    public float getSamsungLensInfoHorizontalViewAngle(float ratio) {
        return mLensCapability.getSamsungLensInfoHorizontalViewAngle(ratio);
    }

    public float getSamsungLensInfoVerticalViewAngle(float ratio) {
        return mLensCapability.getSamsungLensInfoVerticalViewAngle(ratio);
    }

    public float getSamsungLensInfoFoV() {
        return mLensCapability.getSamsungLensInfoFoV();
    }

    /**
     * Per-device field of view. The id goes to the lens helper, which holds the physical
     * characteristics map.
     */
    public float getSamsungLensInfoFoV(@NonNull String deviceId) {
        return mLensCapability.getSamsungLensInfoFoV(deviceId);
    }

    /**
     * This calibration comes from the general capability helper's reading of this camera's own
     * characteristics. The 23 variant below is the separate blob fetched in the constructor.
     */
    @Nullable
    public byte[] getSamsungLogicalMultiCameraDualCalibration() {
        return mCapability.getSamsungLogicalMultiCameraDualCalibration();
    }

    @Nullable
    public byte[] getSamsung23LogicalMultiCameraDualCalibration() {
        return mSamsung23LogicalMultiCameraDualCalibration;
    }

    /**
     * Nullable, so a caller must handle null before using the id as a key into the physical set.
     */
    @Nullable
    public String getSamsungLogicalMultiCameraMainPhysicalId() {
        return mCapability.getSamsungLogicalMultiCameraMainPhysicalId();
    }

    @NonNull
    public List<CamCapabilityContainer.HighSpeedVideoStreamConfig> getSamsungScalerAvailableHighSpeedVideoConfigurations() {
        return mScalerCapability.getSamsungScalerAvailableHighSpeedVideoConfigurations();
    }

    @NonNull
    public Float getScalerAvailableMaxDigitalZoom() {
        return mScalerCapability.getScalerAvailableMaxDigitalZoom();
    }

    @NonNull
    public float[] getSamsungScalerAvailableMaxDigitalZoomList() {
        return mScalerCapability.getSamsungScalerAvailableMaxDigitalZoomList();
    }

    @NonNull
    public Float getSamsungScalerAvailableMinDigitalZoom() {
        return mScalerCapability.getSamsungScalerAvailableMinDigitalZoom();
    }

    @NonNull
    public float[] getSamsungScalerAvailableMinDigitalZoomList() {
        return mScalerCapability.getSamsungScalerAvailableMinDigitalZoomList();
    }

    /**
     * These four private size getters are used only by the two stream-type overloads below, each
     * as one branch of the full or crop choice.
     */
    private List<Size> getSamsungScalerAvailableCropJpegPictureSizes() {
        return mScalerCapability.getSamsungScalerAvailableCropJpegPictureSizes();
    }

    private List<Size> getSamsungScalerAvailableCropPreviewSizes() {
        return mScalerCapability.getSamsungScalerAvailableCropPreviewSizes();
    }

    private List<Size> getSamsungScalerAvailableFullJpegPictureSizes() {
        return mScalerCapability.getSamsungScalerAvailableFullJpegPictureSizes();
    }

    private List<Size> getSamsungScalerAvailableFullPreviewSizes() {
        return mScalerCapability.getSamsungScalerAvailableFullPreviewSizes();
    }

    // streamType 0 selects the full sizes, 1 the crop sizes
    @NonNull
    public List<Size> getSamsungScalerAvailableJpegPictureSizes(@Nullable Integer streamType) {
        List<Size> availableJpegPictureSizes = null;

        // Full or crop lists are considered only when the sensor-crop or dynamic-FOV feature is
        // reported. Otherwise the stream type is ignored and the default list is returned.
        if (getSamsungFeatureSensorCropAvailable() || getSamsungFeatureDynamicFovAvailable()) {
            // Objects.equals compares the boxed values, so a null streamType matches neither
            // constant instead of throwing on unboxing.
            if (Objects.equals(streamType, Integer.valueOf(SemCameraMetadata.SENSOR_STREAM_TYPE_FULL))) {
                availableJpegPictureSizes = getSamsungScalerAvailableFullJpegPictureSizes();
            } else if (Objects.equals(streamType, Integer.valueOf(SemCameraMetadata.SENSOR_STREAM_TYPE_CROP))) {
                availableJpegPictureSizes = getSamsungScalerAvailableCropJpegPictureSizes();
            }
        }

        // Both a null and an empty variant list fall back to the default list. For example, with
        // sensor crop available and streamType set to the crop value, an empty crop list still
        // returns the default JPEG sizes.
        return (availableJpegPictureSizes == null || availableJpegPictureSizes.isEmpty()) ? getSamsungScalerAvailableJpegPictureSizes() : availableJpegPictureSizes;
    }

    @NonNull
    public List<Size> getSamsungScalerAvailableJpegPictureSizes() {
        return mScalerCapability.getSamsungScalerAvailableJpegPictureSizes();
    }

    @NonNull
    public List<Size> getSamsungScalerAvailablePreviewSizes(@Nullable Integer streamType) {
        List<Size> availablePreviewSizes = null;

        // Follows the same choice as the JPEG overload above. With neither feature flag set, or
        // with a stream type matching neither constant, the default preview list is used.
        if (getSamsungFeatureSensorCropAvailable() || getSamsungFeatureDynamicFovAvailable()) {
            if (Objects.equals(streamType, Integer.valueOf(SemCameraMetadata.SENSOR_STREAM_TYPE_FULL))) {
                availablePreviewSizes = getSamsungScalerAvailableFullPreviewSizes();
            } else if (Objects.equals(streamType, Integer.valueOf(SemCameraMetadata.SENSOR_STREAM_TYPE_CROP))) {
                availablePreviewSizes = getSamsungScalerAvailableCropPreviewSizes();
            }
        }
        // Falls back on null or empty, so a crop list with no entries never reaches the caller.
        return (availablePreviewSizes == null || availablePreviewSizes.isEmpty()) ? getSamsungScalerAvailablePreviewSizes() : availablePreviewSizes;
    }

    @NonNull
    public List<Size> getSamsungScalerAvailableSubJpegPictureSizes() {
        return mScalerCapability.getSamsungScalerAvailableSubJpegPictureSizes();
    }

    @NonNull
    public List<Size> getSamsungScalerAvailablePreviewSizes() {
        return mScalerCapability.getSamsungScalerAvailablePreviewSizes();
    }

    @NonNull
    public List<CamCapabilityContainer.RawStreamConfig> getSamsungScalerAvailableSuperNightRawStreamConfigs() {
        return mScalerCapability.getSamsungScalerAvailableSuperNightRawStreamConfigs();
    }

    @NonNull
    public List<CamCapabilityContainer.RawStreamConfig> getSamsungScalerAvailableSuperResolutionRawStreamConfigs() {
        return mScalerCapability.getSamsungScalerAvailableSuperResolutionRawStreamConfigs();
    }

    @NonNull
    public List<CamCapabilityContainer.RawStreamConfig> getSamsungScalerAvailableUdcRawStreamConfigs() {
        return mScalerCapability.getSamsungScalerAvailableUdcRawStreamConfigs();
    }

    @NonNull
    public List<Size> getSamsungScalerAvailableTetraFirstJpegPictureSizes(@NonNull String physicalId, @Nullable Integer streamType) {
        return mScalerCapability.getSamsungScalerAvailableTetraFirstJpegPictureSizes(physicalId, streamType);
    }

    @NonNull
    public List<Size> getSamsungScalerAvailableThumbnailSizes() {
        return mScalerCapability.getSamsungScalerAvailableThumbnailSizes();
    }

    @NonNull
    public List<CamCapabilityContainer.VideoStreamConfig> getSamsungScalerAvailableVideoConfigurations() {
        return mScalerCapability.getSamsungScalerAvailableVideoConfigurations();
    }

    @NonNull
    public List<CamCapabilityContainer.VideoStreamConfig> getSamsungScalerAvailableVideoBeautyConfigurations() {
        return mScalerCapability.getSamsungScalerAvailableVideoBeautyConfigurations();
    }

    /**
     * Nullable, so callers must handle a null array before iterating over the modes.
     */
    @Nullable
    public int[] getSamsungScalerFlipAvailableModes() {
        return mScalerCapability.getSamsungScalerFlipAvailableModes();
    }

    @NonNull
    public Float getSamsungScalerZoomMapRatio() {
        return mScalerCapability.getSamsungScalerZoomMapRatio();
    }

    @NonNull
    public BlackLevelPattern getSamsungSensorBlackLevelPattern() {
        return mSensorCapability.getSamsungSensorBlackLevelPattern();
    }

    /**
     * Private cache behind the non-logical branch of the per-device lookup below.
     */
    @NonNull
    private String[] getSamsungSensorInfoSensorName() {
        if (mSamsungSensorInfoSensorName == null) {
            // A missing vendor key becomes an empty array, so the caller's length check is enough
            // and no null check is needed.
            mSamsungSensorInfoSensorName = Optional.ofNullable(SemCameraCharacteristics.get(mCameraCharacteristics, SemCameraCharacteristics.SENSOR_INFO_SENSOR_NAME)).orElseGet(() -> new String[0]);
        }
        return mSamsungSensorInfoSensorName;
    }

    @Nullable
    private Rect getSamsungSensorInfoCropActiveArraySize() {
        return mSensorCapability.getSamsungSensorInfoCropActiveArraySize();
    }

    @Nullable
    private Rect getSamsungSensorInfoFullActiveArraySize() {
        return mSensorCapability.getSamsungSensorInfoFullActiveArraySize();
    }

    /**
     * Builds a map from device id to sensor name on the first call and answers every later call
     * from it, whatever id is passed.
     */
    @Nullable
    public String getSamsungSensorInfoSensorName(@NonNull String deviceId) {
        if (mSamsungSensorInfoSensorNameMap == null) {
            Map<String, String> sensorNameMap = new HashMap<>();

            // A logical camera is keyed only by its physical ids, so asking with the logical id
            // itself returns null. A non-logical camera is keyed only by its own id.
            if (getCapabilityLogicalMultiCamera()) {
                for (String physicalId : mPhysicalCameraIds) {
                    // The physical map has an entry for every physical id whenever this branch
                    // runs, because the constructor filled it under the same logical-camera
                    // condition.
                    String[] sensorName = SemCameraCharacteristics.get(mPhysicalCameraCharacteristicsMap.get(physicalId), SemCameraCharacteristics.SENSOR_INFO_SENSOR_NAME);
                    // A missing or empty name array leaves that id out of the map. Only the first
                    // name in each array is kept.
                    if (sensorName != null && sensorName.length > 0) {
                        sensorNameMap.put(physicalId, sensorName[0]);
                    }
                }
            } else {
                String[] sensorName = getSamsungSensorInfoSensorName();
                if (sensorName.length > 0) {
                    sensorNameMap.put(mCameraId, sensorName[0]);
                }
            }
            // The cache is set only after the map is complete, so a half-built map is never stored
            // in the field.
            mSamsungSensorInfoSensorNameMap = sensorNameMap;
        }
        // An id that was never added gives null. For example, id "2" on a non-logical camera with
        // id "0" returns null.
        return mSamsungSensorInfoSensorNameMap.get(deviceId);
    }

    @NonNull
    public List<Size> getScalerAvailableHighResolutionOutputSizes(int format) {
        return mScalerCapability.getScalerAvailableHighResolutionOutputSizes(format);
    }

    @NonNull
    public List<Range<Integer>> getScalerAvailableHighSpeedVideoFpsRanges() {
        return mScalerCapability.getScalerAvailableHighSpeedVideoFpsRanges();
    }

    /**
     * The size is passed through unchanged. The helper decides what an unsupported size yields.
     */
    @NonNull
    public List<Range<Integer>> getScalerAvailableHighSpeedVideoFpsRangesFor(@NonNull Size size) {
        return mScalerCapability.getScalerAvailableHighSpeedVideoFpsRangesFor(size);
    }

    @NonNull
    public List<Size> getScalerAvailableHighSpeedVideoSizes() {
        return mScalerCapability.getScalerAvailableHighSpeedVideoSizes();
    }

    /**
     * The inverse of the query above: it takes an fps range and returns the sizes that the scaler
     * helper lists for it.
     */
    @NonNull
    public List<Size> getScalerAvailableHighSpeedVideoSizesFor(@NonNull Range<Integer> range) {
        return mScalerCapability.getScalerAvailableHighSpeedVideoSizesFor(range);
    }

    @NonNull
    public int[] getScalerAvailableInputFormats() {
        return mScalerCapability.getScalerAvailableInputFormats();
    }

    @NonNull
    public Size[] getScalerAvailableInputSizes(int format) {
        return mScalerCapability.getScalerAvailableInputSizes(format);
    }

    @NonNull
    public int[] getScalerAvailableOutputFormats() {
        return mScalerCapability.getScalerAvailableOutputFormats();
    }

    @NonNull
    public List<Size> getScalerAvailableOutputSizes(int format) {
        return mScalerCapability.getScalerAvailableOutputSizes(format);
    }

    /**
     * Class-based overload: the class token is passed to the scaler helper in place of a format
     * constant.
     */
    @NonNull
    public <T> List<Size> getScalerAvailableOutputSizes(Class<T> klass) {
        return mScalerCapability.getScalerAvailableOutputSizes(klass);
    }

    @NonNull
    public Integer getScalerCroppingType() {
        return mScalerCapability.getScalerCroppingType();
    }

    @NonNull
    public BlackLevelPattern getSensorBlackLevelPattern() {
        return mSensorCapability.getSensorBlackLevelPattern();
    }

    @NonNull
    public ColorSpaceTransform getSensorCalibrationTransform1() {
        return mSensorCapability.getSensorCalibrationTransform1();
    }

    @NonNull
    public ColorSpaceTransform getSensorCalibrationTransform2() {
        return mSensorCapability.getSensorCalibrationTransform2();
    }

    @NonNull
    public ColorSpaceTransform getSensorColorTransform1() {
        return mSensorCapability.getSensorColorTransform1();
    }

    @NonNull
    public ColorSpaceTransform getSensorColorTransform2() {
        return mSensorCapability.getSensorColorTransform2();
    }

    @NonNull
    public ColorSpaceTransform getSensorForwardMatrix1() {
        return mSensorCapability.getSensorForwardMatrix1();
    }

    @NonNull
    public ColorSpaceTransform getSensorForwardMatrix2() {
        return mSensorCapability.getSensorForwardMatrix2();
    }

    @NonNull
    public Rect getSensorInfoActiveArraySize() {
        return mSensorCapability.getSensorInfoActiveArraySize();
    }

    /**
     * Same full or crop choice as the size overloads, applied to the active array rectangle. The
     * two private getters used here are nullable.
     */
    @NonNull
    public Rect getSensorInfoActiveArraySize(@Nullable Integer streamType) {
        Rect size = null;

        if (getSamsungFeatureSensorCropAvailable() || getSamsungFeatureDynamicFovAvailable()) {
            if (Objects.equals(streamType, Integer.valueOf(SemCameraMetadata.SENSOR_STREAM_TYPE_FULL))) {
                size = getSamsungSensorInfoFullActiveArraySize();
            } else if (Objects.equals(streamType, Integer.valueOf(SemCameraMetadata.SENSOR_STREAM_TYPE_CROP))) {
                size = getSamsungSensorInfoCropActiveArraySize();
            }
        }
        // Only null triggers the fallback. A returned rectangle is used as is, even if it is
        // empty, since there is no emptiness check for Rect.
        return (size == null) ? getSensorInfoActiveArraySize() : size;
    }

    @NonNull
    public Integer getSensorInfoColorFilterArrangement() {
        return mSensorCapability.getSensorInfoColorFilterArrangement();
    }

    @NonNull
    public Integer getSensorInfoColorFilterArrangement(@NonNull String deviceId) {
        return mSensorCapability.getSensorInfoColorFilterArrangement(deviceId);
    }

    /**
     * There are two exposure ranges: this one from the vendor data and the standard one below.
     * Both come from the sensor helper and may differ.
     */
    @NonNull
    public Range<Long> getSamsungSensorInfoExposureTimeRange() {
        return mSensorCapability.getSamsungSensorInfoExposureTimeRange();
    }

    @NonNull
    public Range<Long> getSensorInfoExposureTimeRange() {
        return mSensorCapability.getSensorInfoExposureTimeRange();
    }

    @NonNull
    public Long getSensorInfoMaxFrameDuration() {
        return mSensorCapability.getSensorInfoMaxFrameDuration();
    }

    @NonNull
    public SizeF getSensorInfoPhysicalSize() {
        return mLensCapability.getSensorInfoPhysicalSize();
    }

    @NonNull
    public Integer getSamsungSensorInfoPhysicalType() {
        return mSensorCapability.getSamsungSensorInfoPhysicalType();
    }

    @NonNull
    public Size getSensorInfoPixelArraySize() {
        return mSensorCapability.getSensorInfoPixelArraySize();
    }

    @NonNull
    public Range<Integer> getSamsungSensorInfoSensitivityRange() {
        return mSensorCapability.getSamsungSensorInfoSensitivityRange();
    }

    @NonNull
    public Integer getSensorInfoWhiteLevel() {
        return mSensorCapability.getSensorInfoWhiteLevel();
    }

    /**
     * This vendor white level sits beside the standard one above. Callers pick which source they
     * want.
     */
    @NonNull
    public Integer getSamsungSensorInfoWhiteLevel() {
        return mSensorCapability.getSamsungSensorInfoWhiteLevel();
    }

    @NonNull
    public Integer getSensorOrientation() {
        return mSensorCapability.getSensorOrientation();
    }

    @NonNull
    public Integer getSensorReferenceIlluminant1() {
        return mSensorCapability.getSensorReferenceIlluminant1();
    }

    /**
     * The second illuminant is returned as Byte while the first is an Integer. Callers comparing
     * the two must widen this one first.
     */
    @NonNull
    public Byte getSensorReferenceIlluminant2() {
        return mSensorCapability.getSensorReferenceIlluminant2();
    }

    @NonNull
    public int[] getStatisticsInfoAvailableFaceDetectModes() {
        return mSensorCapability.getStatisticsInfoAvailableFaceDetectModes();
    }

    /**
     * Like the face-detect modes above, the face count comes from the sensor helper, which was
     * built with the same physical map.
     */
    @NonNull
    public Integer getStatisticsInfoMaxFaceCount() {
        return mSensorCapability.getStatisticsInfoMaxFaceCount();
    }
}
