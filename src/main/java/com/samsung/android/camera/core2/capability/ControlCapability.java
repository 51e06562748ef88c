/*
 * Exposes the control-related capabilities of one logical camera, reading vendor keys through
 * SemCameraCharacteristics.get and standard keys through CameraCharacteristics.get, with
 * per-physical-camera lookup only for the exposure compensation step. Each getter reads its key on
 * the first call and stores the result in a field, where a null field means the key has not been
 * read yet. Most array getters turn an absent key into an empty array, list getters into an empty
 * list and boolean getters into false, so callers can iterate without null checks. Some values are
 * derived from other getters, such as the maximum burst rate, live HDR availability and the
 * compensation step reciprocal.
 */
package com.samsung.android.camera.core2.capability;

import android.hardware.camera2.CameraCharacteristics;
import android.util.Range;
import android.util.Rational;

import com.samsung.android.camera.core2.CamCapabilityContainer;
import com.samsung.android.camera.core2.local.vendorkey.SemCameraCharacteristics;
import com.samsung.android.camera.core2.local.vendorkey.SemCameraMetadata;
import com.samsung.android.camera.core2.util.ArrayUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Once a getter stores a non-null value it never reads the characteristics again. A getter whose
 * lookup can yield null (the range getters, the compensation range and step, and the max region
 * counts) leaves its field null, so it repeats the lookup on every call until a value appears.
 */
public class ControlCapability {
    private final CameraCharacteristics mCameraCharacteristics;
    /**
     * Consulted only by the id overload of getControlAeCompensationStep, so it must be non-null
     * whenever that overload is called with a non-null id.
     */
    private Map<String, CameraCharacteristics> mPhysicalCameraCharacteristicsMap;

    public ControlCapability(CameraCharacteristics characteristics, Map<String, CameraCharacteristics> physicalCameraCharacteristicsMap) {
        mCameraCharacteristics = characteristics;
        mPhysicalCameraCharacteristicsMap = physicalCameraCharacteristicsMap;
    }

    ////////////////////////////
    // SEC
    ////////////////////////////

    private int[] mSamsungControlAvailableBurstShotFps = null;
    /**
     * Returns the cached array itself rather than a copy, so a caller that changes its contents
     * also changes what later calls and getSamsungControlMaxBurstShotFps see.
     */
    public int[] getSamsungControlAvailableBurstShotFps() {
        if (mSamsungControlAvailableBurstShotFps == null) {
            mSamsungControlAvailableBurstShotFps = Optional.ofNullable(SemCameraCharacteristics.get(mCameraCharacteristics,
                    SemCameraCharacteristics.CONTROL_AVAILABLE_BURST_SHOT_FPS)).orElse(new int[0]);
        }
        return mSamsungControlAvailableBurstShotFps;
    }

    private int[] mSamsungControlAvailableCallbackStreamFps = null;
    /**
     * getSamsungControlAvailableSMPreviewCallbackStreamFps reads the first entry of this cached
     * array.
     */
    public int[] getSamsungControlAvailableCallbackStreamFps() {
        if (mSamsungControlAvailableCallbackStreamFps == null) {
            mSamsungControlAvailableCallbackStreamFps = Optional.ofNullable(SemCameraCharacteristics.get(mCameraCharacteristics,
                    SemCameraCharacteristics.CONTROL_AVAILABLE_CALLBACK_STREAM_FPS)).orElse(new int[0]);
        }
        return mSamsungControlAvailableCallbackStreamFps;
    }


    private Range<Integer> mSamsungControlColorTemperatureRange = null;
    /**
     * Whatever convertIntArrayToRange returns is cached, and if that is null the field stays null,
     * so the vendor key is read again on the next call.
     */
    public Range<Integer> getSamsungControlColorTemperatureRange() {
        if (mSamsungControlColorTemperatureRange == null) {
            mSamsungControlColorTemperatureRange = ArrayUtils.convertIntArrayToRange(SemCameraCharacteristics.get(mCameraCharacteristics,
                    SemCameraCharacteristics.CONTROL_COLOR_TEMPERATURE_RANGE));
        }
        return mSamsungControlColorTemperatureRange;
    }

    private List<Range<Integer>> mSamsungControlEffectAeAvailableTargetFpsRanges = null;
    public List<Range<Integer>> getSamsungControlEffectAeAvailableTargetFpsRanges() {
        if (mSamsungControlEffectAeAvailableTargetFpsRanges == null) {
            mSamsungControlEffectAeAvailableTargetFpsRanges = ArrayUtils.convertIntArrayToRangeList(SemCameraCharacteristics.get(mCameraCharacteristics,
                    SemCameraCharacteristics.CONTROL_EFFECT_AE_AVAILABLE_TARGET_FPS_RANGES));
            // Replacing null with the shared empty list makes the field non-null, so a camera
            // without this key is looked up only once and callers get an empty list rather than
            // null.
            if (mSamsungControlEffectAeAvailableTargetFpsRanges == null) {
                mSamsungControlEffectAeAvailableTargetFpsRanges = Collections.emptyList();
            }
        }
        return mSamsungControlEffectAeAvailableTargetFpsRanges;
    }

    private int[] mSamsungControlHandGestureAvailableTypes = null;
    public int[] getSamsungControlHandGestureAvailableTypes() {
        if (mSamsungControlHandGestureAvailableTypes == null) {
            mSamsungControlHandGestureAvailableTypes = Optional.ofNullable(SemCameraCharacteristics.get(mCameraCharacteristics,
                    SemCameraCharacteristics.CONTROL_HAND_GESTURE_AVAILABLE_TYPES)).orElse(new int[0]);
        }
        return mSamsungControlHandGestureAvailableTypes;
    }

    private int[] mSamsungControlLensDistortionCorrectionAvailableModes = null;
    public int[] getSamsungControlLensDistortionCorrectionAvailableModes() {
        if (mSamsungControlLensDistortionCorrectionAvailableModes == null) {
            mSamsungControlLensDistortionCorrectionAvailableModes = Optional.ofNullable(SemCameraCharacteristics.get(mCameraCharacteristics,
                    SemCameraCharacteristics.CONTROL_LENS_DISTORTION_CORRECTION_AVAILABLE_MODES)).orElse(new int[0]);
        }
        return mSamsungControlLensDistortionCorrectionAvailableModes;
    }

    private Boolean mSamsungControlLiveHdrAvailable = null;
    /**
     * The result is true when the live HDR mode list holds at least one of ON, AUTO, AUTO_3P or
     * AUTO_3P_VIDEO. With the key absent the list is empty, so every contains check fails and the
     * result is false. Any exception during the lookup or checks is also cached as false, so a
     * failing read is not retried.
     */
    public Boolean getSamsungControlLiveHdrAvailable() {
        if (mSamsungControlLiveHdrAvailable == null) {
            try {
                int[] livehdrAvailableModes = getSamsungControlLiveHdrAvailableModes();
                mSamsungControlLiveHdrAvailable =
                        ArrayUtils.contains(livehdrAvailableModes, SemCameraMetadata.CONTROL_LIVE_HDR_MODE_ON)
                        || ArrayUtils.contains(livehdrAvailableModes, SemCameraMetadata.CONTROL_LIVE_HDR_MODE_AUTO)
                        || ArrayUtils.contains(livehdrAvailableModes, SemCameraMetadata.CONTROL_LIVE_HDR_MODE_AUTO_3P)
                        || ArrayUtils.contains(livehdrAvailableModes, SemCameraMetadata.CONTROL_LIVE_HDR_MODE_AUTO_3P_VIDEO)
                ;
            } catch (Exception e) {
                mSamsungControlLiveHdrAvailable = false;
            }
        }
        return mSamsungControlLiveHdrAvailable;
    }

    private int[] mSamsungControlLiveHdrAvailableModes = null;
    public int[] getSamsungControlLiveHdrAvailableModes() {
        if (mSamsungControlLiveHdrAvailableModes == null) {
            mSamsungControlLiveHdrAvailableModes = Optional.ofNullable(SemCameraCharacteristics.get(mCameraCharacteristics,
                    SemCameraCharacteristics.CONTROL_LIVE_HDR_AVAILABLE_MODES)).orElse(new int[0]);
        }
        return mSamsungControlLiveHdrAvailableModes;
    }

    private float[] mSamsungControlLlHdrEvCompensationList = null;
    public float[] getSamsungControlLlHdrEvCompensationList() {
        // Built on every call but stored only on the first call with the key absent, so such a
        // camera always gets {0, 0, 0, -3} back.
        final float defaultEvCompList[] = { 0.0f, 0.0f, 0.0f, -3.0f };

        if (mSamsungControlLlHdrEvCompensationList == null) {
            mSamsungControlLlHdrEvCompensationList = Optional.ofNullable(SemCameraCharacteristics.get(mCameraCharacteristics,
                    SemCameraCharacteristics.CONTROL_LL_HDR_EV_COMPENSATION_LIST)).orElse(defaultEvCompList);
        }
        return mSamsungControlLlHdrEvCompensationList;
    }

    private int[] mSamsungControlMeteringAvailableModes = null;
    public int[] getSamsungControlMeteringAvailableModes() {
        if (mSamsungControlMeteringAvailableModes == null) {
            mSamsungControlMeteringAvailableModes = Optional.ofNullable(SemCameraCharacteristics.get(mCameraCharacteristics,
                    SemCameraCharacteristics.CONTROL_METERING_AVAILABLE_MODES)).orElse(new int[0]);
        }
        return mSamsungControlMeteringAvailableModes;
    }

    private Integer mSamsungControlMaxBurstShotFps = null;
    /**
     * Boxed Integer so that null can mean not yet computed while 0 stays a valid result.
     */
    public int getSamsungControlMaxBurstShotFps() {
        if (mSamsungControlMaxBurstShotFps == null) {
            int[] burstFps = getSamsungControlAvailableBurstShotFps();
            // The length check lets getAsInt run only on a non-empty stream; for example {10, 30,
            // 15} caches 30, while an empty array caches 0.
            if (burstFps.length > 0) {
                mSamsungControlMaxBurstShotFps = Arrays.stream(burstFps).max().getAsInt();
            } else {
                mSamsungControlMaxBurstShotFps = 0;
            }
        }
        return mSamsungControlMaxBurstShotFps.intValue();
    }

    private float[] mSamsungControlMfHdrEvCompensationList = null;
    public float[] getSamsungControlMfHdrEvCompensationList() {
        // Used only when the vendor key is absent; the list then comes back as {0, -2, 1}.
        final float defaultEvCompList[] = { 0.0f, -2.0f, 1.0f };

        if (mSamsungControlMfHdrEvCompensationList == null) {
            mSamsungControlMfHdrEvCompensationList = Optional.ofNullable(SemCameraCharacteristics.get(mCameraCharacteristics,
                    SemCameraCharacteristics.CONTROL_MF_HDR_EV_COMPENSATION_LIST)).orElse(defaultEvCompList);
        }
        return mSamsungControlMfHdrEvCompensationList;
    }

    private int[] mSamsungControlMultiAfAvailableModes = null;
    public int[] getSamsungControlMultiAfAvailableModes() {
        if (mSamsungControlMultiAfAvailableModes == null) {
            mSamsungControlMultiAfAvailableModes = Optional.ofNullable(SemCameraCharacteristics.get(mCameraCharacteristics,
                    SemCameraCharacteristics.CONTROL_MULTI_AF_AVAILABLE_MODES)).orElse(new int[0]);
        }
        return mSamsungControlMultiAfAvailableModes;
    }

    /**
     * Not cached itself but cheap, since it relies on the cached callback fps array; {60, 120}
     * yields 60, and an empty array yields null rather than 0.
     */
    public Integer getSamsungControlAvailableSMPreviewCallbackStreamFps() {
        int[] availableFps = getSamsungControlAvailableCallbackStreamFps();
        return (availableFps.length > 0) ? availableFps[0] : null;
    }

    private Boolean mSamsungControlPafAvailable = null;
    /**
     * An absent key is cached as false, so callers can unbox the result without a null check.
     */
    public Boolean getSamsungControlPafAvailable() {
        if (mSamsungControlPafAvailable == null) {
            mSamsungControlPafAvailable = Optional.ofNullable(SemCameraCharacteristics.get(mCameraCharacteristics,
                    SemCameraCharacteristics.CONTROL_PAF_AVAILABLE)).orElse(false);
        }
        return mSamsungControlPafAvailable;
    }

    private List<CamCapabilityContainer.SpecialFunctionsFpsRanges> mSamsungControlSpecialFunctionsAvailableFpsRanges = null;
    /**
     * The raw int array is decoded by SpecialFunctionsFpsRanges.unMarshal and wrapped read-only,
     * so callers cannot change the cached list.
     */
    public List<CamCapabilityContainer.SpecialFunctionsFpsRanges> getSamsungControlSpecialFunctionsAvailableFpsRanges() {
        if (mSamsungControlSpecialFunctionsAvailableFpsRanges == null) {
            int[] specialFunctionsAvailableFpsRanges = SemCameraCharacteristics.get(mCameraCharacteristics,
                    SemCameraCharacteristics.CONTROL_SPECIAL_FUNCTIONS_AVAILABLE_FPS_RANGES);
            if (specialFunctionsAvailableFpsRanges != null) {
                mSamsungControlSpecialFunctionsAvailableFpsRanges = Collections.unmodifiableList(CamCapabilityContainer.SpecialFunctionsFpsRanges.unMarshal(specialFunctionsAvailableFpsRanges));
            } else {
                mSamsungControlSpecialFunctionsAvailableFpsRanges = Collections.emptyList();
            }
        }
        return mSamsungControlSpecialFunctionsAvailableFpsRanges;
    }

    private List<CamCapabilityContainer.SsmCapability> mSamsungControlSsmRecordableImageCount = null;
    public List<CamCapabilityContainer.SsmCapability> getSamsungControlSsmRecordableImageCount() {
        if (mSamsungControlSsmRecordableImageCount == null) {
            int[] recordableImageMaxInfo = SemCameraCharacteristics.get(mCameraCharacteristics,
                    SemCameraCharacteristics.CONTROL_SSM_RECORDABLE_IMAGE_COUNT);
            if (recordableImageMaxInfo != null) {
                List<CamCapabilityContainer.SsmCapability> ssmCapabilities = CamCapabilityContainer.SsmCapability.unMarshal(recordableImageMaxInfo);
                // The list is sorted in place by SsmCapability's natural ordering before the
                // read-only wrapper is added, so unMarshal must return a modifiable list; callers
                // get entries in that order.
                Collections.sort(ssmCapabilities);
                mSamsungControlSsmRecordableImageCount = Collections.unmodifiableList(ssmCapabilities);
            } else {
                mSamsungControlSsmRecordableImageCount = Collections.emptyList();
            }
        }
        return mSamsungControlSsmRecordableImageCount;
    }

    private Range<Integer> mSamsungControlWbLevelRange = null;
    /**
     * Same pattern as the color temperature range: a null conversion result is not cached and the
     * key is read again on the next call.
     */
    public Range<Integer> getSamsungControlWbLevelRange() {
        if (mSamsungControlWbLevelRange == null) {
            mSamsungControlWbLevelRange = ArrayUtils.convertIntArrayToRange(SemCameraCharacteristics.get(mCameraCharacteristics,
                    SemCameraCharacteristics.CONTROL_WB_LEVEL_RANGE));
        }
        return mSamsungControlWbLevelRange;
    }

    /////////////////////////////////
    // AOSP
    /////////////////////////////////

    private int[] mControlAeAvailableAntibandingModes = null;
    /**
     * An absent key yields an empty array, which is cached so the lookup is not repeated.
     */
    public int[] getControlAeAvailableAntibandingModes() {
        if (mControlAeAvailableAntibandingModes == null) {
            mControlAeAvailableAntibandingModes = Optional.ofNullable(mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_ANTIBANDING_MODES)).orElse(new int[0]);
        }
        return mControlAeAvailableAntibandingModes;
    }

    private List<Range<Integer>> mControlAeAvailableTargetFpsRanges = null;
    public List<Range<Integer>> getControlAeAvailableTargetFpsRanges() {
        if (mControlAeAvailableTargetFpsRanges == null) {
            // Arrays.asList gives a fixed-size list backed by the sorted array, so callers can
            // read it but cannot add or remove entries.
            mControlAeAvailableTargetFpsRanges = Arrays.asList(ArrayUtils.sortIntegerRangeArray(mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES), 0));
        }
        return mControlAeAvailableTargetFpsRanges;
    }

    private Range<Integer> mControlAeCompensationRange = null;
    public Range<Integer> getControlAeCompensationRange() {
        if (mControlAeCompensationRange == null) {
            // The standard key is copied as is with no default, so null is returned, and looked up
            // again later, when the camera does not report it.
            mControlAeCompensationRange = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        }
        return mControlAeCompensationRange;
    }

    private Rational mControlAeCompensationStep = null;
    public Rational getControlAeCompensationStep() {
        if (mControlAeCompensationStep == null) {
            mControlAeCompensationStep = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
        }
        return mControlAeCompensationStep;
    }

    /**
     * Reads the step of the physical camera with the given id. A null id or an id not in the map
     * falls back to the logical camera's cached step. The physical value is read fresh on each
     * call and is not cached.
     */
    public Rational getControlAeCompensationStep(String id) {
        CameraCharacteristics physicalCameraCharacteristics = null;
        if (id != null) physicalCameraCharacteristics = mPhysicalCameraCharacteristicsMap.get(id);
        if (physicalCameraCharacteristics != null) {
            return physicalCameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
        } else {
            return getControlAeCompensationStep();
        }
    }

    /**
     * Integer.MIN_VALUE marks not yet computed, because 0 is a legitimate stored result for a
     * camera with no compensation step.
     */
    private int mControlAeCompensationStepReciprocal = 0x80000000;
    public int getControlAeCompensationStepReciprocal() {
        if (0x80000000 == mControlAeCompensationStepReciprocal) {
            Rational step = getControlAeCompensationStep();
            if (step != null) {
                // Integer division of denominator by numerator: a step of 1/3 gives 3 and 1/2
                // gives 2, while 2/3 truncates to 1.
                mControlAeCompensationStepReciprocal = step.getDenominator() / step.getNumerator();
            } else {
                // Caching 0 for a missing step moves the field off the sentinel, so the lookup is
                // not repeated.
                mControlAeCompensationStepReciprocal = 0;
            }
        }
        return mControlAeCompensationStepReciprocal;
    }

    private Boolean mControlAeLockAvailable = null;
    /**
     * Missing lock support is treated as unavailable and cached as false.
     */
    public Boolean getControlAeLockAvailable() {
        if (mControlAeLockAvailable == null) {
            mControlAeLockAvailable = Optional.ofNullable(mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE)).orElse(false);
        }
        return mControlAeLockAvailable;
    }

    private int[] mControlAvailableModes = null;
    /**
     * Like the other standard array getters, an absent key becomes an empty cached array.
     */
    public int[] getControlAvailableModes() {
        if (mControlAvailableModes == null) {
            mControlAvailableModes = Optional.ofNullable(mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_MODES)).orElse(new int[0]);
        }
        return mControlAvailableModes;
    }

    private int[] mControlAvailableSceneModes = null;
    public int[] getControlAvailableSceneModes() {
        if (mControlAvailableSceneModes == null) {
            mControlAvailableSceneModes = Optional.ofNullable(mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES)).orElse(new int[0]);
        }
        return mControlAvailableSceneModes;
    }

    private int[] mControlAvailableVideoStabilizationModes = null;
    public int[] getControlAvailableVideoStabilizationModes() {
        if (mControlAvailableVideoStabilizationModes == null) {
            mControlAvailableVideoStabilizationModes = Optional.ofNullable(mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES)).orElse(new int[0]);
        }
        return mControlAvailableVideoStabilizationModes;
    }

    private Boolean mControlAwbLockAvailable = null;
    public Boolean getControlAwbLockAvailable() {
        if (mControlAwbLockAvailable == null) {
            mControlAwbLockAvailable = Optional.ofNullable(mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AWB_LOCK_AVAILABLE)).orElse(false);
        }
        return mControlAwbLockAvailable;
    }

    private Integer mControlMaxRegionsAe = null;
    /**
     * The standard value is cached as read, so a camera that omits the key returns null on every
     * call; the AF and AWB region getters below behave the same way.
     */
    public Integer getControlMaxRegionsAe() {
        if (mControlMaxRegionsAe == null) {
            mControlMaxRegionsAe = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE);
        }
        return mControlMaxRegionsAe;
    }

    private Integer mControlMaxRegionsAf = null;
    public Integer getControlMaxRegionsAf() {
        if (mControlMaxRegionsAf == null) {
            mControlMaxRegionsAf = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
        }
        return mControlMaxRegionsAf;
    }

    private Integer mControlMaxRegionsAwb = null;
    public Integer getControlMaxRegionsAwb() {
        if (mControlMaxRegionsAwb == null) {
            mControlMaxRegionsAwb = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AWB);
        }
        return mControlMaxRegionsAwb;
    }

    private int[] mControlAeAvailableModes = null;
    public int[] getControlAeAvailableModes() {
        if (mControlAeAvailableModes == null) {
            // The vendor key takes priority; the standard key is read only when the vendor key
            // returns null, and an empty array is cached when both are absent. The AF, effects and
            // AWB mode getters below follow the same order.
            mControlAeAvailableModes = SemCameraCharacteristics.get(mCameraCharacteristics, SemCameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
            if (mControlAeAvailableModes == null) {
                mControlAeAvailableModes = Optional.ofNullable(mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES)).orElse(new int[0]);
            }
        }
        return mControlAeAvailableModes;
    }

    private int[] mControlAfAvailableModes = null;
    public int[] getControlAfAvailableModes() {
        if (mControlAfAvailableModes == null) {
            // A vendor list that is present but empty is still kept and cached, so the standard
            // key is not consulted in that case.
            mControlAfAvailableModes = SemCameraCharacteristics.get(mCameraCharacteristics, SemCameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
            if (mControlAfAvailableModes == null) {
                mControlAfAvailableModes = Optional.ofNullable(mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES)).orElse(new int[0]);
            }
        }
        return mControlAfAvailableModes;
    }

    private int[] mControlAvailableEffects = null;
    public int[] getControlAvailableEffects() {
        if (mControlAvailableEffects == null) {
            // Effects use the same vendor-first order, so a camera reporting both keys exposes
            // only the vendor list.
            mControlAvailableEffects = SemCameraCharacteristics.get(mCameraCharacteristics, SemCameraCharacteristics.CONTROL_AVAILABLE_EFFECTS);
            if (mControlAvailableEffects == null) {
                mControlAvailableEffects = Optional.ofNullable(mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_EFFECTS)).orElse(new int[0]);
            }
        }
        return mControlAvailableEffects;
    }

    private int[] mControlAwbAvailableModes = null;
    public int[] getControlAwbAvailableModes() {
        if (mControlAwbAvailableModes == null) {
            // White balance modes use the same vendor-first order; the standard list appears only
            // when the vendor key is missing.
            mControlAwbAvailableModes = SemCameraCharacteristics.get(mCameraCharacteristics, SemCameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES);
            if (mControlAwbAvailableModes == null) {
                mControlAwbAvailableModes = Optional.ofNullable(mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES)).orElse(new int[0]);
            }
        }
        return mControlAwbAvailableModes;
    }

}
