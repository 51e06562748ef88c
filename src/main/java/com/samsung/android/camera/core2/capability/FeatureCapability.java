/*
 * Answers, for one camera, whether each of a fixed set of vendor feature codes appears in an
 * integer array read from that camera's CameraCharacteristics. Every feature getter goes through
 * getSamsungControlAvailableFeatures, which reads the array and keeps it, so the characteristics
 * are queried again only while no read has completed. Each getter then keeps its own Boolean
 * answer, where null means not yet computed, so later calls return the stored value without
 * scanning the array. No call order is required: any getter can run first, and whichever runs
 * first loads the shared array.
 */
package com.samsung.android.camera.core2.capability;

import android.hardware.camera2.CameraCharacteristics;

import com.samsung.android.camera.core2.local.vendorkey.SemCameraCharacteristics;
import com.samsung.android.camera.core2.local.vendorkey.SemCameraMetadata;
import com.samsung.android.camera.core2.util.ArrayUtils;

import java.util.Optional;

/**
 * Holds lazily filled answers tied to the one CameraCharacteristics passed at construction;
 * nothing resets a stored answer, so different characteristics need a new instance.
 */
public class FeatureCapability {
    /**
     * Source of the feature list; only getSamsungControlAvailableFeatures reads it, and not before
     * the first getter call.
     */
    private final CameraCharacteristics mCameraCharacteristics;

    /**
     * Cached feature code list; null until the first lookup completes, then never null again
     * because a missing value is replaced by an empty array.
     */
    private int[] mSamsungControlAvailableFeatures = null;
    /**
     * Per-feature answer caches: null means the matching getter has not run yet, and after it runs
     * the field holds true or false for the rest of this object's life, including a false stored
     * after a failed check.
     */
    private Boolean mSamsungFeatureAePriorityModeAvailable = null;
    private Boolean mSamsungFeatureBeautyFaceAvailable = null;
    private Boolean mSamsungFeatureBodyBeautyAvailable = null;
    private Boolean mSamsungFeatureBokehAvailable = null;
    private Boolean mSamsungFeatureBokehRelightAvailable = null;
    private Boolean mSamsungFeatureBokehSpecialEffectAvailable = null;
    private Boolean mSamsungFeatureBokehNightAvailable = null;
    private Boolean mSamsungFeatureDualZoomAvailable = null;
    private Boolean mSamsungFeatureDynamicFovAvailable = null;
    private Boolean mSamsungFeatureDynamicShotDeviceInfoAvailable = null;
    private Boolean mSamsungFeatureDynamicShotInfoAvailable = null;
    private Boolean mSamsungFeatureEventFinderAvailable = null;
    private Boolean mSamsungFeatureFoldable = null;
    private Boolean mSamsungFeatureFrcSsmAvailable = null;
    private Boolean mSamsungFeatureHandGestureAvailable = null;
    private Boolean mSamsungFeatureHDR10RecordingAvailable = null;
    private Boolean mSamsungFeatureLensSuggestionAvailable = null;
    private Boolean mSamsungFeatureNoFirstSetParam = null;
    private Boolean mSamsungFeatureMaxRawSizeOnly = null;
    private Boolean mSamsungFeatureNeedRecordPreAlloc = null;
    private Boolean mSamsungFeatureNoPreviewVideoSnap = null;
    private Boolean mSamsungFeaturePersonalPreset = null;
    private Boolean mSamsungFeaturePhotoPreviewVdis = null;
    private Boolean mSamsungFeatureRawSuperResolutionAvailable = null;
    private Boolean mSamsungFeatureSceneDetectInHal = null;
    private Boolean mSamsungFeatureSecondPictureConfigAvailable = null;
    private Boolean mSamsungFeatureSensorCropAvailable = null;
    private Boolean mSamsungFeatureShutterNotificationAvailable = null;
    private Boolean mSamsungFeatureShutterNotiTimestampAvailable = null;
    private Boolean mSamsungFeatureSingleCamSupportMultiRawStream = null;
    private Boolean mSamsungFeatureSmoothZoomAvailable = null;
    private Boolean mSamsungFeatureStillCaptureAnalysisAvailable = null;
    private Boolean mSamsungFeatureStpSupportYuvCaptureOnly = null;
    private Boolean mSamsungFeatureSubPreviewCbAvailable = null;
    private Boolean mSamsungFeatureSubPreviewCbUseRequestSampling = null;
    private Boolean mSamsungFeatureSuperNightPPPAvailable = null;
    private Boolean mSamsungFeatureSuperNightShotAvailable = null;
    private Boolean mSamsungFeatureSuperSlowMotionAvailable = null;
    private Boolean mSamsungFeatureSuperSlowMotionGmcAvailable = null;
    private Boolean mSamsungFeatureSuperSlowMotionNeedSyncCancelInAutoMode = null;
    private Boolean mSamsungFeatureSupportLiteNightInAutoMode = null;
    private Boolean mSamsungFeatureSupportLiteNightInSelfieMode = null;
    private Boolean mSamsungFeatureSwSuperVideoStabilization = null;
    private Boolean mSamsungFeatureSystemTransientZoomingAvailable = null;
    private Boolean mSamsungFeatureThirdPictureConfigAvailable = null;
    private Boolean mSamsungFeatureUdcAvailable = null;
    private Boolean mSamsungFeatureValidImageRegionPriority = null;
    private Boolean mSamsungFeatureVideoBeautyFaceAvailable = null;
    private Boolean mSamsungFeatureVideoBokehAvailable = null;
    private Boolean mSamsungFeatureVideoFunctionNeedYuvSnap = null;
    private Boolean mSamsungFeatureVideoPreviewCb = null;
    private Boolean mSamsungFeatureZoomLockAvailable = null;
    private Boolean mSamsungFeature3aExtraInfoAvailable = null;

    /**
     * Only stores the reference; no metadata is read here, so any failure in reading the feature
     * list surfaces later, from a getter.
     */
    public FeatureCapability(CameraCharacteristics cameraCharacteristics) {
        mCameraCharacteristics = cameraCharacteristics;
    }

    /**
     * Returns the stored array itself to every caller and to every feature getter; writing into it
     * would change answers not yet cached, while answers already cached stay as they were.
     */
    public int[] getSamsungControlAvailableFeatures() {
        // Testing the field for null means a lookup that throws leaves it null, so the next call
        // tries the lookup again.
        if (mSamsungControlAvailableFeatures == null) {
            // A null result from the vendor key lookup becomes a zero-length array, so every later
            // membership test has an array to scan, and with no codes listed none of the feature
            // tests can find a match.
            mSamsungControlAvailableFeatures = Optional.ofNullable(SemCameraCharacteristics.get(mCameraCharacteristics,
                    SemCameraCharacteristics.CONTROL_AVAILABLE_FEATURES))
                    .orElse(new int[0]);
        }
        // After the first completed lookup this is the same instance on every call.
        return mSamsungControlAvailableFeatures;
    }

    /**
     * Answers whether the feature list holds
     * SemCameraMetadata.CONTROL_AVAILABLE_FEATURE_AE_PRIORITY_MODE; each feature getter below
     * follows this same lazy pattern with its own field and code.
     */
    public Boolean getSamsungFeatureAePriorityModeAvailable() {
        // The null test on the boxed field is what makes the answer computed once; a primitive
        // boolean could not tell false apart from not yet computed.
        if (mSamsungFeatureAePriorityModeAvailable == null) {
            try {
                // Calling getSamsungControlAvailableFeatures here, rather than reading the array
                // field, makes sure the list is loaded first whichever getter happens to run
                // first.
                mSamsungFeatureAePriorityModeAvailable = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(), SemCameraMetadata.CONTROL_AVAILABLE_FEATURE_AE_PRIORITY_MODE);
            } catch (Exception e) {
                // Any exception, including one thrown while loading the feature list, becomes a
                // cached false; this answer is not retried, even if a later call from another
                // getter loads the shared list.
                mSamsungFeatureAePriorityModeAvailable = false;
            }
        }
        // Never returns null: both the try and the catch branch assign the field before this line.
        return mSamsungFeatureAePriorityModeAvailable;
    }

    /**
     * Tests the list for CONTROL_AVAILABLE_FEATURE_BEAUTY_FACE; it shares only the loaded array
     * with the other getters, so its answer does not depend on which getters ran before it.
     */
    public Boolean getSamsungFeatureBeautyFaceAvailable() {
        if (mSamsungFeatureBeautyFaceAvailable == null) {
            try {
                mSamsungFeatureBeautyFaceAvailable = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(), SemCameraMetadata.CONTROL_AVAILABLE_FEATURE_BEAUTY_FACE);
            } catch (Exception e) {
                mSamsungFeatureBeautyFaceAvailable = false;
            }
        }
        return mSamsungFeatureBeautyFaceAvailable;
    }

    /**
     * Answer comes from CONTROL_AVAILABLE_FEATURE_BODY_BEAUTY alone and is independent of the
     * beauty face answer, though both scan the same array.
     */
    public Boolean getSamsungFeatureBodyBeautyAvailable() {
        if (mSamsungFeatureBodyBeautyAvailable == null) {
            try {
                mSamsungFeatureBodyBeautyAvailable = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(), SemCameraMetadata.CONTROL_AVAILABLE_FEATURE_BODY_BEAUTY);
            } catch (Exception e) {
                mSamsungFeatureBodyBeautyAvailable = false;
            }
        }
        return mSamsungFeatureBodyBeautyAvailable;
    }

    /**
     * Tests CONTROL_AVAILABLE_FEATURE_BOKEH; the night, relight and special effect getters below
     * test their own codes and do not consult this answer, so any of them can be true while this
     * one is false.
     */
    public Boolean getSamsungFeatureBokehAvailable() {
        if (mSamsungFeatureBokehAvailable == null) {
            try {
                mSamsungFeatureBokehAvailable = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(), SemCameraMetadata.CONTROL_AVAILABLE_FEATURE_BOKEH);
            } catch (Exception e) {
                mSamsungFeatureBokehAvailable = false;
            }
        }
        return mSamsungFeatureBokehAvailable;
    }

    /**
     * Answers from CONTROL_AVAILABLE_FEATURE_BOKEH_NIGHT only; a failed check caches false here
     * without touching the other bokeh fields.
     */
    public Boolean getSamsungFeatureBokehNightAvailable() {
        if (mSamsungFeatureBokehNightAvailable == null) {
            try {
                mSamsungFeatureBokehNightAvailable = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(), SemCameraMetadata.CONTROL_AVAILABLE_FEATURE_BOKEH_NIGHT);
            } catch (Exception e) {
                mSamsungFeatureBokehNightAvailable = false;
            }
        }
        return mSamsungFeatureBokehNightAvailable;
    }

    /**
     * Tests CONTROL_AVAILABLE_FEATURE_BOKEH_RELIGHT; second and later calls return the stored
     * Boolean without reading the array.
     */
    public Boolean getSamsungFeatureBokehRelightAvailable() {
        if (mSamsungFeatureBokehRelightAvailable == null) {
            try {
                mSamsungFeatureBokehRelightAvailable = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(), SemCameraMetadata.CONTROL_AVAILABLE_FEATURE_BOKEH_RELIGHT);
            } catch (Exception e) {
                mSamsungFeatureBokehRelightAvailable = false;
            }
        }
        return mSamsungFeatureBokehRelightAvailable;
    }

    /**
     * Tests CONTROL_AVAILABLE_FEATURE_BOKEH_SPECIAL_EFFECT and caches the result in its own field.
     */
    public Boolean getSamsungFeatureBokehSpecialEffectAvailable() {
        if (mSamsungFeatureBokehSpecialEffectAvailable == null) {
            try {
                mSamsungFeatureBokehSpecialEffectAvailable = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(), SemCameraMetadata.CONTROL_AVAILABLE_FEATURE_BOKEH_SPECIAL_EFFECT);
            } catch (Exception e) {
                mSamsungFeatureBokehSpecialEffectAvailable = false;
            }
        }
        return mSamsungFeatureBokehSpecialEffectAvailable;
    }

    /**
     * Tests CONTROL_AVAILABLE_FEATURE_DUAL_ZOOM; the smooth zoom, transient zooming and zoom lock
     * getters compute their answers separately from this one.
     */
    public Boolean getSamsungFeatureDualZoomAvailable() {
        if (mSamsungFeatureDualZoomAvailable == null) {
            try {
                mSamsungFeatureDualZoomAvailable = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(), SemCameraMetadata.CONTROL_AVAILABLE_FEATURE_DUAL_ZOOM);
            } catch (Exception e) {
                mSamsungFeatureDualZoomAvailable = false;
            }
        }
        return mSamsungFeatureDualZoomAvailable;
    }

    /**
     * Tests CONTROL_AVAILABLE_FEATURE_DYNAMIC_FOV against the shared list.
     */
    public Boolean getSamsungFeatureDynamicFovAvailable() {
        if (mSamsungFeatureDynamicFovAvailable == null) {
            try {
                mSamsungFeatureDynamicFovAvailable = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(), SemCameraMetadata.CONTROL_AVAILABLE_FEATURE_DYNAMIC_FOV);
            } catch (Exception e) {
                mSamsungFeatureDynamicFovAvailable = false;
            }
        }
        return mSamsungFeatureDynamicFovAvailable;
    }

    /**
     * Tests CONTROL_AVAILABLE_FEATURE_DYNAMIC_SHOT_DEVICE_INFO; this getter and the dynamic shot
     * info getter below test different codes and keep separate fields.
     */
    public Boolean getSamsungFeatureDynamicShotDeviceInfoAvailable() {
        if (mSamsungFeatureDynamicShotDeviceInfoAvailable == null) {
            try {
                mSamsungFeatureDynamicShotDeviceInfoAvailable = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(), SemCameraMetadata.CONTROL_AVAILABLE_FEATURE_DYNAMIC_SHOT_DEVICE_INFO);
            } catch (Exception e) {
                mSamsungFeatureDynamicShotDeviceInfoAvailable = false;
            }
        }
        return mSamsungFeatureDynamicShotDeviceInfoAvailable;
    }

    /**
     * Tests CONTROL_AVAILABLE_FEATURE_DYNAMIC_SHOT_INFO.
     */
    public Boolean getSamsungFeatureDynamicShotInfoAvailable() {
        if (mSamsungFeatureDynamicShotInfoAvailable == null) {
            try {
                mSamsungFeatureDynamicShotInfoAvailable = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(), SemCameraMetadata.CONTROL_AVAILABLE_FEATURE_DYNAMIC_SHOT_INFO);
            } catch (Exception e) {
                mSamsungFeatureDynamicShotInfoAvailable = false;
            }
        }
        return mSamsungFeatureDynamicShotInfoAvailable;
    }

    /**
     * Tests CONTROL_AVAILABLE_FEATURE_EVENT_FINDER; like each getter here it returns a boxed
     * Boolean that is non-null once the method has run, so callers can unbox the result without a
     * null check.
     */
    public Boolean getSamsungFeatureEventFinderAvailable() {
        if (mSamsungFeatureEventFinderAvailable == null) {
            try {
                mSamsungFeatureEventFinderAvailable = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(), SemCameraMetadata.CONTROL_AVAILABLE_FEATURE_EVENT_FINDER);
            } catch (Exception e) {
                mSamsungFeatureEventFinderAvailable = false;
            }
        }
        return mSamsungFeatureEventFinderAvailable;
    }

    /**
     * Reports whether CONTROL_AVAILABLE_FEATURE_FOLDABLE is listed in this camera's
     * characteristics at the first call; the answer stays fixed afterwards.
     */
    public Boolean getSamsungFeatureFoldable() {
        if (mSamsungFeatureFoldable == null) {
            try {
                mSamsungFeatureFoldable = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(), SemCameraMetadata.CONTROL_AVAILABLE_FEATURE_FOLDABLE);
            } catch (Exception e) {
                mSamsungFeatureFoldable = false;
            }
        }
        return mSamsungFeatureFoldable;
    }

    /**
     * Tests CONTROL_AVAILABLE_FEATURE_FRC_SSM; it is separate from the super slow motion getters
     * further down, which test their own codes.
     */
    public Boolean getSamsungFeatureFrcSsmAvailable() {
        if (mSamsungFeatureFrcSsmAvailable == null) {
            try {
                mSamsungFeatureFrcSsmAvailable = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(), SemCameraMetadata.CONTROL_AVAILABLE_FEATURE_FRC_SSM);
            } catch (Exception e) {
                mSamsungFeatureFrcSsmAvailable = false;
            }
        }
        return mSamsungFeatureFrcSsmAvailable;
    }

    /**
     * Tests CONTROL_AVAILABLE_FEATURE_HAND_GESTURE.
     */
    public Boolean getSamsungFeatureHandGestureAvailable() {
        if (mSamsungFeatureHandGestureAvailable == null) {
            try {
                mSamsungFeatureHandGestureAvailable = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(), SemCameraMetadata.CONTROL_AVAILABLE_FEATURE_HAND_GESTURE);
            } catch (Exception e) {
                mSamsungFeatureHandGestureAvailable = false;
            }
        }
        return mSamsungFeatureHandGestureAvailable;
    }

    /**
     * Tests CONTROL_AVAILABLE_FEATURE_HDR10_RECORDING for this camera only; an instance built from
     * another camera's characteristics has its own list and may answer differently.
     */
    public Boolean getSamsungFeatureHDR10RecordingAvailable() {
        if (mSamsungFeatureHDR10RecordingAvailable == null) {
            try {
                mSamsungFeatureHDR10RecordingAvailable = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(), SemCameraMetadata.CONTROL_AVAILABLE_FEATURE_HDR10_RECORDING);
            } catch (Exception e) {
                mSamsungFeatureHDR10RecordingAvailable = false;
            }
        }
        return mSamsungFeatureHDR10RecordingAvailable;
    }

    /**
     * Tests CONTROL_AVAILABLE_FEATURE_LENS_SUGGESTION.
     */
    public Boolean getSamsungFeatureLensSuggestionAvailable() {
        if (mSamsungFeatureLensSuggestionAvailable == null) {
            try {
                mSamsungFeatureLensSuggestionAvailable = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(), SemCameraMetadata.CONTROL_AVAILABLE_FEATURE_LENS_SUGGESTION);
            } catch (Exception e) {
                mSamsungFeatureLensSuggestionAvailable = false;
            }
        }
        return mSamsungFeatureLensSuggestionAvailable;
    }

    /**
     * True only when CONTROL_AVAILABLE_FEATURE_MAX_RAW_SIZE_ONLY is in the list; absence, an empty
     * list or a failed check all yield false.
     */
    public Boolean getSamsungFeatureMaxRawSizeOnly() {
        if (mSamsungFeatureMaxRawSizeOnly == null) {
            try {
                mSamsungFeatureMaxRawSizeOnly = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(), SemCameraMetadata.CONTROL_AVAILABLE_FEATURE_MAX_RAW_SIZE_ONLY);
            } catch (Exception e) {
                mSamsungFeatureMaxRawSizeOnly = false;
            }
        }
        return mSamsungFeatureMaxRawSizeOnly;
    }

    /**
     * Tests CONTROL_AVAILABLE_FEATURE_NEED_RECORD_PRE_ALLOC with the same cache and false fallback
     * as the getters above.
     */
    public Boolean getSamsungFeatureNeedRecordPreAlloc() {
        if (mSamsungFeatureNeedRecordPreAlloc == null) {
            try {
                mSamsungFeatureNeedRecordPreAlloc = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(), SemCameraMetadata.CONTROL_AVAILABLE_FEATURE_NEED_RECORD_PRE_ALLOC);
            } catch (Exception e) {
                mSamsungFeatureNeedRecordPreAlloc = false;
            }
        }
        return mSamsungFeatureNeedRecordPreAlloc;
    }

    /**
     * True only when CONTROL_AVAILABLE_FEATURE_NO_FIRST_SET_PARAM is listed; because failures map
     * to false, a failed lookup reads the same as the code being absent.
     */
    public Boolean getSamsungFeatureNoFirstSetParam() {
        if (mSamsungFeatureNoFirstSetParam == null) {
            try {
                mSamsungFeatureNoFirstSetParam = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(), SemCameraMetadata.CONTROL_AVAILABLE_FEATURE_NO_FIRST_SET_PARAM);
            } catch (Exception e) {
                mSamsungFeatureNoFirstSetParam = false;
            }
        }
        return mSamsungFeatureNoFirstSetParam;
    }

    /**
     * Tests CONTROL_AVAILABLE_FEATURE_NO_PREVIEW_VIDEO_SNAP.
     */
    public Boolean getSamsungFeatureNoPreviewVideoSnap() {
        if (mSamsungFeatureNoPreviewVideoSnap == null) {
            try {
                mSamsungFeatureNoPreviewVideoSnap = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(), SemCameraMetadata.CONTROL_AVAILABLE_FEATURE_NO_PREVIEW_VIDEO_SNAP);
            } catch (Exception e) {
                mSamsungFeatureNoPreviewVideoSnap = false;
            }
        }
        return mSamsungFeatureNoPreviewVideoSnap;
    }

    /**
     * Tests CONTROL_AVAILABLE_FEATURE_PERSONAL_PRESET.
     */
    public Boolean getSamsungFeaturePersonalPreset() {
        if (mSamsungFeaturePersonalPreset == null) {
            try {
                mSamsungFeaturePersonalPreset = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(), SemCameraMetadata.CONTROL_AVAILABLE_FEATURE_PERSONAL_PRESET);
            } catch (Exception e) {
                mSamsungFeaturePersonalPreset = false;
            }
        }
        return mSamsungFeaturePersonalPreset;
    }

    /**
     * Tests CONTROL_AVAILABLE_FEATURE_PHOTO_PREVIEW_VDIS.
     */
    public Boolean getSamsungFeaturePhotoPreviewVdis() {
        if (mSamsungFeaturePhotoPreviewVdis == null) {
            try {
                mSamsungFeaturePhotoPreviewVdis = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(), SemCameraMetadata.CONTROL_AVAILABLE_FEATURE_PHOTO_PREVIEW_VDIS);
            } catch (Exception e) {
                mSamsungFeaturePhotoPreviewVdis = false;
            }
        }
        return mSamsungFeaturePhotoPreviewVdis;
    }

    /**
     * Tests CONTROL_AVAILABLE_FEATURE_RAW_SUPER_RESOLUTION; it does not consult the max raw size
     * only or multi raw stream answers.
     */
    public Boolean getSamsungFeatureRawSuperResolutionAvailable() {
        if (mSamsungFeatureRawSuperResolutionAvailable == null) {
            try {
                mSamsungFeatureRawSuperResolutionAvailable = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(), SemCameraMetadata.CONTROL_AVAILABLE_FEATURE_RAW_SUPER_RESOLUTION);
            } catch (Exception e) {
                mSamsungFeatureRawSuperResolutionAvailable = false;
            }
        }
        return mSamsungFeatureRawSuperResolutionAvailable;
    }

    /**
     * Tests CONTROL_AVAILABLE_FEATURE_SCENE_DETECT_IN_HAL.
     */
    public Boolean getSamsungFeatureSceneDetectInHal() {
        if (mSamsungFeatureSceneDetectInHal == null) {
            try {
                mSamsungFeatureSceneDetectInHal = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(), SemCameraMetadata.CONTROL_AVAILABLE_FEATURE_SCENE_DETECT_IN_HAL);
            } catch (Exception e) {
                mSamsungFeatureSceneDetectInHal = false;
            }
        }
        return mSamsungFeatureSceneDetectInHal;
    }

    /**
     * Tests CONTROL_AVAILABLE_FEATURE_SECOND_PICTURE_CONFIG; the third picture config getter
     * further down checks a literal code instead of a named constant.
     */
    public Boolean getSamsungFeatureSecondPictureConfigAvailable() {
        if (mSamsungFeatureSecondPictureConfigAvailable == null) {
            try {
                mSamsungFeatureSecondPictureConfigAvailable = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(), SemCameraMetadata.CONTROL_AVAILABLE_FEATURE_SECOND_PICTURE_CONFIG);
            } catch (Exception e) {
                mSamsungFeatureSecondPictureConfigAvailable = false;
            }
        }
        return mSamsungFeatureSecondPictureConfigAvailable;
    }

    /**
     * Tests CONTROL_AVAILABLE_FEATURE_SENSOR_CROP.
     */
    public Boolean getSamsungFeatureSensorCropAvailable() {
        if (mSamsungFeatureSensorCropAvailable == null) {
            try {
                mSamsungFeatureSensorCropAvailable = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(), SemCameraMetadata.CONTROL_AVAILABLE_FEATURE_SENSOR_CROP);
            } catch (Exception e) {
                mSamsungFeatureSensorCropAvailable = false;
            }
        }
        return mSamsungFeatureSensorCropAvailable;
    }

    /**
     * Tests CONTROL_AVAILABLE_FEATURE_SHUTTER_NOTIFICATION; the timestamp getter below checks a
     * separate code, so either can be listed without the other.
     */
    public Boolean getSamsungFeatureShutterNotificationAvailable() {
        if (mSamsungFeatureShutterNotificationAvailable == null) {
            try {
                mSamsungFeatureShutterNotificationAvailable = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(), SemCameraMetadata.CONTROL_AVAILABLE_FEATURE_SHUTTER_NOTIFICATION);
            } catch (Exception e) {
                mSamsungFeatureShutterNotificationAvailable = false;
            }
        }
        return mSamsungFeatureShutterNotificationAvailable;
    }

    /**
     * Tests CONTROL_AVAILABLE_FEATURE_SHUTTER_NOTI_TIMESTAMP.
     */
    public Boolean getSamsungFeatureShutterNotiTimestampAvailable() {
        if (mSamsungFeatureShutterNotiTimestampAvailable == null) {
            try {
                mSamsungFeatureShutterNotiTimestampAvailable = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(), SemCameraMetadata.CONTROL_AVAILABLE_FEATURE_SHUTTER_NOTI_TIMESTAMP);

            } catch (Exception e) {
                mSamsungFeatureShutterNotiTimestampAvailable = false;
            }
        }
        return mSamsungFeatureShutterNotiTimestampAvailable;
    }

    /**
     * Tests CONTROL_AVAILABLE_FEATURE_SINGLE_CAM_SUPPORT_MULTI_RAW_STREAM.
     */
    public Boolean getSamsungFeatureSingleCamSupportMultiRawStream() {
        if (mSamsungFeatureSingleCamSupportMultiRawStream == null) {
            try {
                mSamsungFeatureSingleCamSupportMultiRawStream = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(), SemCameraMetadata.CONTROL_AVAILABLE_FEATURE_SINGLE_CAM_SUPPORT_MULTI_RAW_STREAM);

            } catch (Exception e) {
                mSamsungFeatureSingleCamSupportMultiRawStream = false;
            }
        }
        return mSamsungFeatureSingleCamSupportMultiRawStream;
    }

    /**
     * Tests CONTROL_AVAILABLE_FEATURE_SMOOTH_ZOOM, independent of the dual zoom answer.
     */
    public Boolean getSamsungFeatureSmoothZoomAvailable() {
        if (mSamsungFeatureSmoothZoomAvailable == null) {
            try {
                mSamsungFeatureSmoothZoomAvailable = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(), SemCameraMetadata.CONTROL_AVAILABLE_FEATURE_SMOOTH_ZOOM);
            } catch (Exception e) {
                mSamsungFeatureSmoothZoomAvailable = false;
            }
        }
        return mSamsungFeatureSmoothZoomAvailable;
    }

    /**
     * Compares against the literal code 60 instead of a SemCameraMetadata constant, so the answer
     * follows whatever the device lists under that exact number; for example a list of {12, 60}
     * gives true and {12} gives false.
     */
    public Boolean getSamsungFeatureStillCaptureAnalysisAvailable() {
        if (mSamsungFeatureStillCaptureAnalysisAvailable == null) {
            try {
                mSamsungFeatureStillCaptureAnalysisAvailable = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(),
                        60);
            } catch (Exception e) {
                mSamsungFeatureStillCaptureAnalysisAvailable = false;
            }
        }
        return mSamsungFeatureStillCaptureAnalysisAvailable;
    }

    /**
     * Tests CONTROL_AVAILABLE_FEATURE_STP_SUPPORT_YUV_CAPTURE_ONLY.
     */
    public Boolean getSamsungFeatureStpSupportYuvCaptureOnly() {
        if (mSamsungFeatureStpSupportYuvCaptureOnly == null) {
            try {
                mSamsungFeatureStpSupportYuvCaptureOnly = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(), SemCameraMetadata.CONTROL_AVAILABLE_FEATURE_STP_SUPPORT_YUV_CAPTURE_ONLY);
            } catch (Exception e) {
                mSamsungFeatureStpSupportYuvCaptureOnly = false;
            }
        }
        return mSamsungFeatureStpSupportYuvCaptureOnly;
    }

    /**
     * Tests CONTROL_AVAILABLE_FEATURE_SUB_PREVIEW_CB; the request sampling getter below does not
     * require this code to be present, as each checks only its own.
     */
    public Boolean getSamsungFeatureSubPreviewCbAvailable() {
        if (mSamsungFeatureSubPreviewCbAvailable == null) {
            try {
                mSamsungFeatureSubPreviewCbAvailable = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(), SemCameraMetadata.CONTROL_AVAILABLE_FEATURE_SUB_PREVIEW_CB);
            } catch (Exception e) {
                mSamsungFeatureSubPreviewCbAvailable = false;
            }
        }
        return mSamsungFeatureSubPreviewCbAvailable;
    }

    /**
     * Tests CONTROL_AVAILABLE_FEATURE_SUB_PREVIEW_CB_USE_REQUEST_SAMPLING.
     */
    public Boolean getSamsungFeatureSubPreviewCbUseRequestSampling() {
        if (mSamsungFeatureSubPreviewCbUseRequestSampling == null) {
            try {
                mSamsungFeatureSubPreviewCbUseRequestSampling = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(), SemCameraMetadata.CONTROL_AVAILABLE_FEATURE_SUB_PREVIEW_CB_USE_REQUEST_SAMPLING);
            } catch (Exception e) {
                mSamsungFeatureSubPreviewCbUseRequestSampling = false;
            }
        }
        return mSamsungFeatureSubPreviewCbUseRequestSampling;
    }

    /**
     * Tests CONTROL_AVAILABLE_FEATURE_SUPER_NIGHT_PPP, independent of the super night shot answer
     * next.
     */
    public Boolean getSamsungFeatureSuperNightPPPAvailable() {
        if (mSamsungFeatureSuperNightPPPAvailable == null) {
            try {
                mSamsungFeatureSuperNightPPPAvailable = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(), SemCameraMetadata.CONTROL_AVAILABLE_FEATURE_SUPER_NIGHT_PPP);
            } catch (Exception e) {
                mSamsungFeatureSuperNightPPPAvailable = false;
            }
        }
        return mSamsungFeatureSuperNightPPPAvailable;
    }

    /**
     * Tests CONTROL_AVAILABLE_FEATURE_SUPER_NIGHT_SHOT.
     */
    public Boolean getSamsungFeatureSuperNightShotAvailable() {
        if (mSamsungFeatureSuperNightShotAvailable == null) {
            try {
                mSamsungFeatureSuperNightShotAvailable = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(), SemCameraMetadata.CONTROL_AVAILABLE_FEATURE_SUPER_NIGHT_SHOT);
            } catch (Exception e) {
                mSamsungFeatureSuperNightShotAvailable = false;
            }
        }
        return mSamsungFeatureSuperNightShotAvailable;
    }

    /**
     * Uses the constant CONTROL_AVAILABLE_FEATURE_SSM for its check.
     */
    public Boolean getSamsungFeatureSuperSlowMotionAvailable() {
        if (mSamsungFeatureSuperSlowMotionAvailable == null) {
            try {
                mSamsungFeatureSuperSlowMotionAvailable = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(), SemCameraMetadata.CONTROL_AVAILABLE_FEATURE_SSM);
            } catch (Exception e) {
                mSamsungFeatureSuperSlowMotionAvailable = false;
            }
        }
        return mSamsungFeatureSuperSlowMotionAvailable;
    }

    /**
     * Tests CONTROL_AVAILABLE_FEATURE_SSM_GMC only; it can answer true while the super slow motion
     * getter answers false, since neither looks at the other.
     */
    public Boolean getSamsungFeatureSuperSlowMotionGmcAvailable() {
        if (mSamsungFeatureSuperSlowMotionGmcAvailable == null) {
            try {
                mSamsungFeatureSuperSlowMotionGmcAvailable = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(), SemCameraMetadata.CONTROL_AVAILABLE_FEATURE_SSM_GMC);
            } catch (Exception e) {
                mSamsungFeatureSuperSlowMotionGmcAvailable = false;
            }
        }
        return mSamsungFeatureSuperSlowMotionGmcAvailable;
    }

    /**
     * Tests the literal code 37 rather than a named constant; with a list of {37}, this returns
     * and caches true while the super slow motion getters above are unaffected.
     */
    public Boolean getSamsungFeatureSuperSlowMotionNeedSyncCancelInAutoMode() {
        if (mSamsungFeatureSuperSlowMotionNeedSyncCancelInAutoMode == null) {
            try {
                mSamsungFeatureSuperSlowMotionNeedSyncCancelInAutoMode = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(),
                        37);
            } catch (Exception e) {
                mSamsungFeatureSuperSlowMotionNeedSyncCancelInAutoMode = false;
            }
        }
        return mSamsungFeatureSuperSlowMotionNeedSyncCancelInAutoMode;
    }

    /**
     * Tests CONTROL_AVAILABLE_FEATURE_SUPPORT_LITE_NIGHT_IN_AUTO_MODE; the selfie mode getter
     * below checks a different code.
     */
    public Boolean getSamsungFeatureSupportLiteNightInAutoMode() {
        if (mSamsungFeatureSupportLiteNightInAutoMode == null) {
            try {
                mSamsungFeatureSupportLiteNightInAutoMode = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(), SemCameraMetadata.CONTROL_AVAILABLE_FEATURE_SUPPORT_LITE_NIGHT_IN_AUTO_MODE);
            } catch (Exception e) {
                mSamsungFeatureSupportLiteNightInAutoMode = false;
            }
        }
        return mSamsungFeatureSupportLiteNightInAutoMode;
    }

    /**
     * Tests CONTROL_AVAILABLE_FEATURE_SUPPORT_LITE_NIGHT_IN_SELFIE_MODE.
     */
    public Boolean getSamsungFeatureSupportLiteNightInSelfieMode() {
        if (mSamsungFeatureSupportLiteNightInSelfieMode == null) {
            try {
                mSamsungFeatureSupportLiteNightInSelfieMode = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(), SemCameraMetadata.CONTROL_AVAILABLE_FEATURE_SUPPORT_LITE_NIGHT_IN_SELFIE_MODE);
            } catch (Exception e) {
                mSamsungFeatureSupportLiteNightInSelfieMode = false;
            }
        }
        return mSamsungFeatureSupportLiteNightInSelfieMode;
    }

    /**
     * The method name ends in Available but its cache is mSamsungFeatureSwSuperVideoStabilization,
     * a field used only here.
     */
    public Boolean getSamsungFeatureSwSuperVideoStabilizationAvailable() {
        if (mSamsungFeatureSwSuperVideoStabilization == null) {
            try {
                mSamsungFeatureSwSuperVideoStabilization = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(), SemCameraMetadata.CONTROL_AVAILABLE_FEATURE_SW_SUPER_VIDEO_STABILIZATION);
            } catch (Exception e) {
                mSamsungFeatureSwSuperVideoStabilization = false;
            }
        }
        return mSamsungFeatureSwSuperVideoStabilization;
    }

    /**
     * Tests CONTROL_AVAILABLE_FEATURE_SYSTEM_TRANSIENT_ZOOMING.
     */
    public Boolean getSamsungFeatureSystemTransientZoomingAvailable() {
        if (mSamsungFeatureSystemTransientZoomingAvailable == null) {
            try {
                mSamsungFeatureSystemTransientZoomingAvailable = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(), SemCameraMetadata.CONTROL_AVAILABLE_FEATURE_SYSTEM_TRANSIENT_ZOOMING);
            } catch (Exception e) {
                mSamsungFeatureSystemTransientZoomingAvailable = false;
            }
        }
        return mSamsungFeatureSystemTransientZoomingAvailable;
    }

    /**
     * Tests the literal code 55 rather than a named constant; for a list of {55} it returns true,
     * and the second picture config answer is computed on its own.
     */
    public Boolean getSamsungFeatureThirdPictureConfigAvailable() {
        if (mSamsungFeatureThirdPictureConfigAvailable == null) {
            try {
                mSamsungFeatureThirdPictureConfigAvailable = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(),
                        55);
            } catch (Exception e) {
                mSamsungFeatureThirdPictureConfigAvailable = false;
            }
        }
        return mSamsungFeatureThirdPictureConfigAvailable;
    }

    /**
     * Tests CONTROL_AVAILABLE_FEATURE_UDC.
     */
    public Boolean getSamsungFeatureUdcAvailable() {
        if (mSamsungFeatureUdcAvailable == null) {
            try {
                mSamsungFeatureUdcAvailable = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(), SemCameraMetadata.CONTROL_AVAILABLE_FEATURE_UDC);
            } catch (Exception e) {
                mSamsungFeatureUdcAvailable = false;
            }
        }
        return mSamsungFeatureUdcAvailable;
    }

    /**
     * Tests CONTROL_AVAILABLE_FEATURE_VALID_IMAGE_REGION_PRIORITY.
     */
    public Boolean getSamsungFeatureValidImageRegionPriority() {
        if (mSamsungFeatureValidImageRegionPriority == null) {
            try {
                mSamsungFeatureValidImageRegionPriority = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(), SemCameraMetadata.CONTROL_AVAILABLE_FEATURE_VALID_IMAGE_REGION_PRIORITY);
            } catch (Exception e) {
                mSamsungFeatureValidImageRegionPriority = false;
            }
        }
        return mSamsungFeatureValidImageRegionPriority;
    }

    /**
     * Tests the literal code 6; this check is separate from the beauty face getter's named
     * constant, so the two answers can differ.
     */
    public Boolean getSamsungFeatureVideoBeautyFaceAvailable() {
        if (mSamsungFeatureVideoBeautyFaceAvailable == null) {
            try {
                mSamsungFeatureVideoBeautyFaceAvailable = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(),
                        6);
            } catch (Exception e) {
                mSamsungFeatureVideoBeautyFaceAvailable = false;
            }
        }
        return mSamsungFeatureVideoBeautyFaceAvailable;
    }

    /**
     * Tests the literal code 18 and caches the answer in mSamsungFeatureVideoFunctionNeedYuvSnap,
     * which only this method reads or writes.
     */
    public Boolean getSamsungFeatureVideoBeautySnapNotSupport() {
        if (mSamsungFeatureVideoFunctionNeedYuvSnap == null) {
            try {
                mSamsungFeatureVideoFunctionNeedYuvSnap = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(),
                        18);
            } catch (Exception e) {
                mSamsungFeatureVideoFunctionNeedYuvSnap = false;
            }
        }
        return mSamsungFeatureVideoFunctionNeedYuvSnap;
    }

    /**
     * Tests the literal code 17; a list of {17} gives true, while the still bokeh getter above
     * answers from its own named constant.
     */
    public Boolean getSamsungFeatureVideoBokehAvailable() {
        if (mSamsungFeatureVideoBokehAvailable == null) {
            try {
                mSamsungFeatureVideoBokehAvailable = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(),
                        17);
            } catch (Exception e) {
                mSamsungFeatureVideoBokehAvailable = false;
            }
        }
        return mSamsungFeatureVideoBokehAvailable;
    }

    /**
     * Tests the literal code 21 with the same cache and false fallback as the named-constant
     * getters.
     */
    public Boolean getSamsungFeatureVideoPreviewCb() {
        if (mSamsungFeatureVideoPreviewCb == null) {
            try {
                mSamsungFeatureVideoPreviewCb = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(),
                        21);
            } catch (Exception e) {
                mSamsungFeatureVideoPreviewCb = false;
            }
        }
        return mSamsungFeatureVideoPreviewCb;
    }

    /**
     * Tests the literal code 43; for a list of {12, 43} this returns true, with no effect on the
     * dual zoom or smooth zoom answers.
     */
    public Boolean getSamsungFeatureZoomLockAvailable() {
        if (mSamsungFeatureZoomLockAvailable == null) {
            try {
                mSamsungFeatureZoomLockAvailable = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(),
                        43);
            } catch (Exception e) {
                mSamsungFeatureZoomLockAvailable = false;
            }
        }
        return mSamsungFeatureZoomLockAvailable;
    }

    /**
     * Tests the literal code 30. For a list of {17, 43}, getSamsungFeatureVideoBokehAvailable and
     * getSamsungFeatureZoomLockAvailable return true and this getter returns false, each caching
     * its own answer.
     */
    public Boolean getSamsungFeature3aExtraInfoAvailable() {
        if (mSamsungFeature3aExtraInfoAvailable == null) {
            try {
                mSamsungFeature3aExtraInfoAvailable = ArrayUtils.contains(
                        getSamsungControlAvailableFeatures(),
                        30);
            } catch (Exception e) {
                mSamsungFeature3aExtraInfoAvailable = false;
            }
        }
        return mSamsungFeature3aExtraInfoAvailable;
    }
}
