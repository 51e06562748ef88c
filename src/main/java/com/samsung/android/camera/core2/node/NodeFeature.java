/*
 * Builds, once during class initialization, the lookup tables that map each abstract node base
 * class to the node classes the framework should use for it. Field initializers fill a fixed
 * base-to-dummy map, a base-to-default map and a base-to-target map holding the jpeg entry. The
 * static block then parses the comma-separated vendor library string from FloatingFeatureUtils.
 * For each recognized feature and version it adds base-to-target entries, version records keyed by
 * the chosen concrete class, incomplete-merge flags and two public boolean switches. Every table
 * is written only during that initialization and is read afterwards through the five static
 * getters, which return null, or false for the merge query, for classes they do not hold.
 */
package com.samsung.android.camera.core2.node;

import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.FloatingFeatureUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds only static state and static methods. The nested TargetNodeClasses and NodeVersionInfo are
 * the value types stored in its tables, and nothing in the shown code creates a NodeFeature
 * instance.
 */
public class NodeFeature {

    /**
     * Fully qualified class names, grouped per feature as one or more concrete implementations, an
     * abstract base and, for most groups, a dummy class. They become Class objects only through
     * Class.forName below, so a name that does not match a loadable class still compiles and fails
     * only at class initialization, where the exception is caught and logged.
     */
    private static final String SRIB_SCENE_DETECION_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.sceneDetection.samsung.v1.SribSceneDetectionNode";
    private static final String SCENE_DETECION_BASE_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.sceneDetection.SceneDetectionNodeBase";
    private static final String SCENE_DETECION_DUMMY_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.sceneDetection.SceneDetectionDummyNode";

    /**
     * Two concrete classes share one base. Which one is mapped depends only on the major version
     * parsed from the feature string, v1 or v2.
     */
    private static final String SEC_V1_EVENT_DETECTION_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.eventDetection.samsung.v1.SecEventDetectionNode";
    private static final String SEC_V2_EVENT_DETECTION_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.eventDetection.samsung.v2.SecEventDetectionNode";
    private static final String EVENT_DETECION_BASE_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.eventDetection.EventDetectionNodeBase";
    private static final String EVENT_DETECION_DUMMY_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.eventDetection.EventDetectionDummyNode";


    /**
     * The saliency and depth groups are both driven by a single feature key, food, whose one
     * matching version maps both base classes at once.
     */
    private static final String SEC_V1_SALIENCY_FOOD_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.food.saliencyFood.samsung.v1.SecSaliencyFoodNode";
    private static final String SALIENCY_FOOD_BASE_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.food.saliencyFood.SaliencyFoodNodeBase";
    private static final String SALIENCY_FOOD_DUMMY_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.food.saliencyFood.SaliencyFoodDummyNode";

    private static final String SEC_V1_DEPTH_FOOD_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.food.depthFood.samsung.v1.SecDepthFoodNode";
    private static final String DEPTH_FOOD_BASE_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.food.depthFood.DepthFoodNodeBase";
    private static final String DEPTH_FOOD_DUMMY_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.food.depthFood.DepthFoodDummyNode";

    private static final String SEC_V1_INTELLIGENT_GUIDE_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.intelligentGuide.samsung.v1.SecIntelligentGuideNode";
    private static final String INTELLIGENT_GUIDE_BASE_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.intelligentGuide.IntelligentGuideNodeBase";
    private static final String INTELLIGENT_GUIDE_DUMMY_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.intelligentGuide.IntelligentGuideDummyNode";

    private static final String SRIB_V1_STAR_EFFECT_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.starEffect.samsung.v1.SribStarEffectNode";
    private static final String STAR_EFFECT_BASE_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.starEffect.StarEffectNodeBase";
    private static final String STAR_EFFECT_DUMMY_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.starEffect.StarEffectDummyNode";

    private static final String SEC_V1_SINGLE_BOKEH_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.singleBokeh.samsung.v1.SecSingleBokehNode";
    private static final String SEC_V2_SINGLE_BOKEH_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.singleBokeh.samsung.v2.SecSingleBokehNode";
    private static final String SINGLE_BOKEH_BASE_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.singleBokeh.SingleBokehNodeBase";
    private static final String SINGLE_BOKEH_DUMMY_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.singleBokeh.SingleBokehDummyNode";

    private static final String ARC_V2_SUPER_RESOLUTION_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.superResolution.arcsoft.v2.ArcSuperResolutionNode";
    /**
     * Public, so code outside this class can read it, as it can
     * UW_SUPER_RESOLUTION_BASE_NODE_CLASS_NAME and SUPER_NIGHT_BASE_NODE_CLASS_NAME; every other
     * name here is private.
     */
    public static final String SUPER_RESOLUTION_BASE_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.superResolution.SuperResolutionNodeBase";
    private static final String SUPER_RESOLUTION_DUMMY_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.superResolution.SuperResolutionDummyNode";

    private static final String ARC_V1_UW_SUPER_RESOLUTION_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.uwSuperResolution.arcsoft.v1.ArcUwSuperResolutionNode";
    public static final String UW_SUPER_RESOLUTION_BASE_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.uwSuperResolution.UwSuperResolutionNodeBase";
    private static final String UW_SUPER_RESOLUTION_DUMMY_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.uwSuperResolution.UwSuperResolutionDummyNode";

    private static final String ARC_V1_SUPER_RESOLUTION_RAW_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.superResolutionRaw.arcsoft.v1.ArcSuperResolutionRawNode";
    private static final String SUPER_RESOLUTION_RAW_BASE_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.superResolutionRaw.SuperResolutionRawNodeBase";
    private static final String SUPER_RESOLUTION_RAW_DUMMY_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.superResolutionRaw.SuperResolutionRawDummyNode";

    /**
     * As with event detection, v1 and v2 are separate classes under one base, chosen by the parsed
     * major version.
     */
    private static final String ARC_V2_HIGH_RES_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.highRes.arcsoft.v2.ArcHighResNode";
    private static final String ARC_V1_HIGH_RES_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.highRes.arcsoft.v1.ArcHighResNode";
    private static final String HIGH_RES_BASE_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.highRes.HighResNodeBase";
    private static final String HIGH_RES_DUMMY_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.highRes.HighResDummyNode";

    private static final String DUAL_BOKEH_BASE_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.dualBokeh.DualBokehNodeBase";
    private static final String DUAL_BOKEH_DUMMY_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.dualBokeh.DualBokehDummyNode";
    private static final String SEC_V1_DUAL_BOKEH_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.dualBokeh.samsung.v1.SecDualBokehNode";

    private static final String SEC_V1_LOCAL_TM_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.localtm.samsung.v1.SecLocaltmNode";
    private static final String LOCAL_TM_BASE_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.localtm.LocaltmNodeBase";
    private static final String LOCAL_TM_DUMMY_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.localtm.LocaltmDummyNode";

    private static final String SMART_SCAN_DUMMY_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.smartScan.SmartScanDummyNode";
    private static final String SRCB_V2_SMART_SCAN_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.smartScan.samsung.v2.SrcbSmartScanNode";
    private static final String SMART_SCAN_BASE_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.smartScan.SmartScanNodeBase";

    private static final String BEAUTY_DUMMY_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.beauty.BeautyDummyNode";
    private static final String SEC_V4_BEAUTY_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.beauty.samsung.v4.SecBeautyNode";
    private static final String BEAUTY_BASE_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.beauty.BeautyNodeBase";

    private static final String ARC_V1_FACE_ALIGNMENT_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.faceAlignment.arcsoft.v1.ArcFaceAlignmentNode";
    private static final String FACE_ALIGNMENT_BASE_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.faceAlignment.FaceAlignmentNodeBase";
    private static final String FACE_ALIGNMENT_DUMMY_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.faceAlignment.FaceAlignmentDummyNode";

    private static final String ARC_V1_FACE_RECOGNITION_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.faceRecognition.arcsoft.v1.ArcFaceRecognitionNode";
    private static final String FACE_RECOGNITION_BASE_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.faceRecognition.FaceRecognitionNodeBase";
    private static final String FACE_RECOGNITION_DUMMY_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.faceRecognition.FaceRecognitionDummyNode";

    private static final String ARC_V1_FACE_LANDMARK_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.faceLandmark.arcsoft.v1.ArcFaceLandmarkNode";
    private static final String ARC_V2_FACE_LANDMARK_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.faceLandmark.arcsoft.v2.ArcFaceLandmarkNode";
    private static final String FACE_LANDMARK_BASE_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.faceLandmark.FaceLandmarkNodeBase";
    private static final String FACE_LANDMARK_DUMMY_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.faceLandmark.FaceLandmarkDummyNode";

    private static final String ARC_V1_FACE_RESTORATION_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.faceRestoration.arcsoft.v1.ArcFaceRestorationNode";
    private static final String FACE_RESTORATION_BASE_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.faceRestoration.FaceRestorationNodeBase";
    private static final String FACE_RESTORATION_DUMMY_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.faceRestoration.FaceRestorationDummyNode";

    private static final String CONT_DETECTOR_BASE_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.contentsDetector.ContDetectorNodeBase";
    private static final String CONT_DETECTOR_DUMMY_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.contentsDetector.ContDetectorDummyNode";
    private static final String SEC_V1_CONT_DETECTOR_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.contentsDetector.samsung.v1.SecContDetectorNode";

    public static final String SUPER_NIGHT_BASE_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.superNight.SuperNightNodeBase";
    private static final String SUPER_NIGHT_DUMMY_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.superNight.SuperNightDummyNode";
    private static final String ARC_V3_SUPER_NIGHT_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.superNight.arcsoft.v3.ArcSuperNightNode";
    private static final String MPI_V2_SUPER_NIGHT_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.superNight.mpi.v2.MpiSuperNightNode";

    /**
     * The jpeg group has no dummy and no feature key. Its base is mapped once, in the initial
     * target map, with the external class as primary and the basic class as alternative.
     */
    private static final String JPEG_BASE_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.jpeg.JpegNodeBase";
    private static final String EXTERNAL_JPEG_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.jpeg.ExternalJpegNode";
    private static final String BASIC_JPEG_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.jpeg.BasicJpegNode";

    /**
     * Panorama has one implementation and is registered in the default-class map, not the target
     * map, so getTargetNodeClasses returns null for its base.
     */
    private static final String PANORAMA_BASE_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.panorama.PanoramaNodeBase";
    private static final String PANORAMA_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.panorama.PanoramaNode";

    /**
     * Human segmentation has no dummy name, and its base has no entry in the dummy map, so
     * getDummyNodeClass returns null for it.
     */
    private static final String HUMAN_SEGMENTATION_BASE_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.humanSegmentation.HumanSegmentationNodeBase";
    private static final String SEC_V1_HUMAN_SEGMENTATION_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.humanSegmentation.samsung.v1.SecHumanSegmentationNode";
    private static final String SEC_V2_HUMAN_SEGMENTATION_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.humanSegmentation.samsung.v2.SecHumanSegmentationNode";

    private static final String HUMAN_TRACKING_BASE_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.humanTracking.HumanTrackingNodeBase";
    private static final String HUMAN_TRACKING_DUMMY_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.humanTracking.HumanTrackingDummyNode";
    private static final String ARC_V2_HUMAN_TRACKING_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.humanTracking.arcsoft.v2.ArcHumanTrackingNode";
    private static final String ARC_V3_HUMAN_TRACKING_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.humanTracking.arcsoft.v3.ArcHumanTrackingNode";

    private static final String FACIAL_ATTRIBUTE_DUMMY_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.facialAttribute.FacialAttributeDummyNode";
    private static final String FACIAL_ATTRIBUTE_BASE_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.facialAttribute.FacialAttributeNodeBase";
    private static final String SEC_FACIAL_ATTRIBUTE_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.facialAttribute.samsung.v1.FacialAttributeNode";

    private static final String SR_DEBLUR_DUMMY_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.srDeblur.SrDeblurDummyNode";
    private static final String SEC_V1_SR_DEBLUR_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.srDeblur.samsung.v1.SecSrDeblurNode";
    private static final String SR_DEBLUR_BASE_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.srDeblur.SrDeblurNodeBase";

    private static final String HIFILLS_DUMMY_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.hifills.HifiLlsDummyNode";
    private static final String MPI_V1_HIFILLS_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.hifills.mpi.v1.MpiHifiLlsNode";
    private static final String HIFILLS_BASE_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.hifills.HifiLlsNodeBase";

    private static final String UDC_DUMMY_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.udc.samsung.SecUdcDummyNode";
    private static final String SEC_V1_UDC_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.udc.samsung.v1.SecUdcNode";
    private static final String UDC_BASE_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.udc.samsung.SecUdcNodeBase";

    private static final String ULTRA_LENS_DISTORTION_DUMMY_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.ultraLensDistortion.UltraLensDistortionDummyNode";
    private static final String SEC_V1_ULTRA_LENS_DISTORTION_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.ultraLensDistortion.samsung.v1.UltraLensDistortionNode";
    private static final String ULTRA_LENS_DISTORTION_BASE_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.ultraLensDistortion.UltraLensDistortionNodeBase";

    /**
     * Five concrete classes share this base, and the version in the feature string selects exactly
     * one of them. If the key appears twice, the later valid entry replaces the earlier one
     * through putAll.
     */
    private static final String MFHDR_DUMMY_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.mfhdr.MfHdrDummyNode";
    private static final String ARC_V4_MFHDR_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.mfhdr.arcsoft.v4.ArcMfHdrNode";
    private static final String ARC_V3_MFHDR_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.mfhdr.arcsoft.v3.ArcMfHdrNode";
    private static final String ARC_V2_MFHDR_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.mfhdr.arcsoft.v2.ArcMfHdrNode";
    private static final String ARC_V1_MFHDR_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.mfhdr.arcsoft.v1.ArcMfHdrNode";
    private static final String MPI_V1_MFHDR_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.mfhdr.mpi.v1.MpiMfHdrNode";
    private static final String MFHDR_BASE_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.mfhdr.MfHdrNodeBase";

    private static final String LLHDR_DUMMY_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.llhdr.LlHdrDummyNode";
    private static final String ARC_V4_LLHDR_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.llhdr.arcsoft.v4.ArcLlHdrNode";
    private static final String ARC_V3_LLHDR_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.llhdr.arcsoft.v3.ArcLlHdrNode";
    private static final String ARC_V2_LLHDR_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.llhdr.arcsoft.v2.ArcLlHdrNode";
    private static final String ARC_V1_LLHDR_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.llhdr.arcsoft.v1.ArcLlHdrNode";
    private static final String MPI_V1_LLHDR_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.llhdr.mpi.v1.MpiLlHdrNode";
    private static final String LLHDR_BASE_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.llhdr.LlHdrNodeBase";

    private static final String SSHDR_DUMMY_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.sshdr.SsHdrDummyNode";
    private static final String ARC_V1_SSHDR_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.sshdr.arcsoft.v1.ArcSsHdrNode";
    private static final String SSHDR_BASE_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.sshdr.SsHdrNodeBase";

    private static final String ALL_IN_FOCUS_DUMMY_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.allInFocus.arcsoft.AllInFocusDummyNode";
    private static final String ARC_V1_ALL_IN_FOCUS_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.allInFocus.arcsoft.v1.ArcAllInFocusNode";
    private static final String ALL_IN_FOCUS_BASE_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.allInFocus.arcsoft.AllInFocusNodeBase";

    private static final String SINGLE_IN_FOCUS_DUMMY_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.singleInFocus.samsung.SingleInFocusDummyNode";
    private static final String SR_V1_SINGLE_IN_FOCUS_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.singleInFocus.samsung.v1.SrSingleInFocusNode";
    private static final String SINGLE_IN_FOCUS_BASE_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.singleInFocus.samsung.SingleInFocusNodeBase";

    private static final String SIE_DUMMY_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.socialImgEnhance.SocialImgEnhanceDummyNode";
    private static final String SIE_BASE_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.socialImgEnhance.SocialImgEnhanceNodeBase";
    private static final String ARC_V1_SIE_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.socialImgEnhance.arcsoft.v1.ArcSocialImgEnhanceNode";

    /**
     * Declared before the maps because their initializers log through it on failure. Static fields
     * initialize in textual order, so if it were declared later it would still be null when those
     * catch blocks run.
     */
    private static final CLog.Tag TAG = new CLog.Tag(NodeFeature.class.getSimpleName());

    /**
     * Public, mutable switches that the static block may set to true. Their false initializers sit
     * above the static block, and static initialization runs top to bottom, so the block's
     * assignments land last. If these declarations moved below the block, their initializers would
     * reset the flags to false.
     */
    public static boolean ENABLE_SELFIE_CORRECTION = false;
    /**
     * Set only for one specific version of the swuwdc key, unlike ENABLE_SELFIE_CORRECTION, which
     * is set for any version of its key.
     */
    public static boolean ENABLE_UWDC_ARC = false;

    /**
     * Maps a base class to its concrete classes. An anonymous HashMap subclass puts the jpeg entry
     * in its instance initializer, and the static block later adds one entry per recognized
     * feature. Later putAll calls replace an existing key, so a base named by several entries
     * keeps the class from the last valid one.
     */
    private static final Map<Class, TargetNodeClasses> BASE_TARGET_NODE_CLASS_MAP = new HashMap<Class, TargetNodeClasses>() {{
        try {
            // The only entry with a non-null alternative. Class.forName resolves both names here,
            // and if either fails the map starts empty.
            put(Class.forName(JPEG_BASE_NODE_CLASS_NAME),
                    new TargetNodeClasses(Class.forName(EXTERNAL_JPEG_NODE_CLASS_NAME),
                            Class.forName(BASIC_JPEG_NODE_CLASS_NAME)));
        } catch (Exception e) {
            // Class.forName throws the checked ClassNotFoundException, which has to be handled
            // here. Catching Exception also absorbs runtime failures, so an unloadable class only
            // leaves this entry out instead of stopping NodeFeature from loading.
            CLog.e(TAG, "Fail to map BASE/TARGET NODE CLASS - %s", e);
        }
    }};

    /**
     * Base classes whose selected implementation was flagged for incomplete merge. Only the static
     * block adds entries, always with true, so membership alone carries the meaning, and
     * isSupportIncompleteMerge treats absence as false.
     */
    private static final Map<Class, Boolean> SUPPORT_INCOMPLETE_MERGE_NODE_MAP = new HashMap<>();

    /**
     * Keyed by the concrete primary class chosen from the feature string, not by the base class.
     * The jpeg classes from the initial target map get no record, because they do not come from a
     * parsed entry.
     */
    private static final Map<Class, NodeVersionInfo> NODE_VERSION_INFO_MAP = new HashMap<>();

    /**
     * Bases that have a single implementation to use directly. Panorama is the only entry, and a
     * load failure leaves the map empty and logs the exception.
     */
    private static final Map<Class, Class> BASE_DEFAULT_NODE_CLASS_MAP = new HashMap<Class, Class>() {{
        try {
            put(Class.forName(PANORAMA_BASE_NODE_CLASS_NAME),
                    Class.forName(PANORAMA_NODE_CLASS_NAME));
        } catch (Exception e) {
            CLog.e(TAG, "Fail to map BASE/DEFAULT NODE CLASS - %s", e);
        }
    }};

    /**
     * Maps each base to its dummy class, for every feature group that defines a dummy name. All
     * puts share one try, so the first Class.forName that throws skips every put after it. Bases
     * listed after that point then get null from getDummyNodeClass.
     */
    private static final Map<Class, Class> BASE_DUMMY_NODE_CLASS_MAP = new HashMap<Class, Class>() {{
        try {
            put(Class.forName(BEAUTY_BASE_NODE_CLASS_NAME),
                    Class.forName(BEAUTY_DUMMY_NODE_CLASS_NAME));
            put(Class.forName(HUMAN_TRACKING_BASE_NODE_CLASS_NAME),
                    Class.forName(HUMAN_TRACKING_DUMMY_NODE_CLASS_NAME));
            put(Class.forName(FACIAL_ATTRIBUTE_BASE_NODE_CLASS_NAME),
                    Class.forName(FACIAL_ATTRIBUTE_DUMMY_NODE_CLASS_NAME));
            put(Class.forName(FACE_ALIGNMENT_BASE_NODE_CLASS_NAME),
                    Class.forName(FACE_ALIGNMENT_DUMMY_NODE_CLASS_NAME));
            put(Class.forName(FACE_LANDMARK_BASE_NODE_CLASS_NAME),
                    Class.forName(FACE_LANDMARK_DUMMY_NODE_CLASS_NAME));
            put(Class.forName(FACE_RECOGNITION_BASE_NODE_CLASS_NAME),
                    Class.forName(FACE_RECOGNITION_DUMMY_NODE_CLASS_NAME));
            put(Class.forName(FACE_RESTORATION_BASE_NODE_CLASS_NAME),
                    Class.forName(FACE_RESTORATION_DUMMY_NODE_CLASS_NAME));
            put(Class.forName(MFHDR_BASE_NODE_CLASS_NAME),
                    Class.forName(MFHDR_DUMMY_NODE_CLASS_NAME));
            put(Class.forName(LLHDR_BASE_NODE_CLASS_NAME),
                    Class.forName(LLHDR_DUMMY_NODE_CLASS_NAME));
            put(Class.forName(HIFILLS_BASE_NODE_CLASS_NAME),
                    Class.forName(HIFILLS_DUMMY_NODE_CLASS_NAME));
            put(Class.forName(SCENE_DETECION_BASE_NODE_CLASS_NAME),
                    Class.forName(SCENE_DETECION_DUMMY_NODE_CLASS_NAME));
            put(Class.forName(EVENT_DETECION_BASE_NODE_CLASS_NAME),
                    Class.forName(EVENT_DETECION_DUMMY_NODE_CLASS_NAME));
            put(Class.forName(SALIENCY_FOOD_BASE_NODE_CLASS_NAME),
                    Class.forName(SALIENCY_FOOD_DUMMY_NODE_CLASS_NAME));
            put(Class.forName(DEPTH_FOOD_BASE_NODE_CLASS_NAME),
                    Class.forName(DEPTH_FOOD_DUMMY_NODE_CLASS_NAME));
            put(Class.forName(INTELLIGENT_GUIDE_BASE_NODE_CLASS_NAME),
                    Class.forName(INTELLIGENT_GUIDE_DUMMY_NODE_CLASS_NAME));
            put(Class.forName(SINGLE_BOKEH_BASE_NODE_CLASS_NAME),
                    Class.forName(SINGLE_BOKEH_DUMMY_NODE_CLASS_NAME));
            put(Class.forName(DUAL_BOKEH_BASE_NODE_CLASS_NAME),
                    Class.forName(DUAL_BOKEH_DUMMY_NODE_CLASS_NAME));
            put(Class.forName(STAR_EFFECT_BASE_NODE_CLASS_NAME),
                    Class.forName(STAR_EFFECT_DUMMY_NODE_CLASS_NAME));
            put(Class.forName(LOCAL_TM_BASE_NODE_CLASS_NAME),
                    Class.forName(LOCAL_TM_DUMMY_NODE_CLASS_NAME));
            put(Class.forName(SMART_SCAN_BASE_NODE_CLASS_NAME),
                    Class.forName(SMART_SCAN_DUMMY_NODE_CLASS_NAME));
            put(Class.forName(ULTRA_LENS_DISTORTION_BASE_NODE_CLASS_NAME),
                    Class.forName(ULTRA_LENS_DISTORTION_DUMMY_NODE_CLASS_NAME));
            put(Class.forName(SUPER_NIGHT_BASE_NODE_CLASS_NAME),
                    Class.forName(SUPER_NIGHT_DUMMY_NODE_CLASS_NAME));
            put(Class.forName(SUPER_RESOLUTION_BASE_NODE_CLASS_NAME),
                    Class.forName(SUPER_RESOLUTION_DUMMY_NODE_CLASS_NAME));
            put(Class.forName(UW_SUPER_RESOLUTION_BASE_NODE_CLASS_NAME),
                    Class.forName(UW_SUPER_RESOLUTION_DUMMY_NODE_CLASS_NAME));
            put(Class.forName(SUPER_RESOLUTION_RAW_BASE_NODE_CLASS_NAME),
                    Class.forName(SUPER_RESOLUTION_RAW_DUMMY_NODE_CLASS_NAME));
            put(Class.forName(HIGH_RES_BASE_NODE_CLASS_NAME),
                    Class.forName(HIGH_RES_DUMMY_NODE_CLASS_NAME));
            put(Class.forName(SIE_BASE_NODE_CLASS_NAME),
                    Class.forName(SIE_DUMMY_NODE_CLASS_NAME));
            put(Class.forName(SR_DEBLUR_BASE_NODE_CLASS_NAME),
                    Class.forName(SR_DEBLUR_DUMMY_NODE_CLASS_NAME));
            put(Class.forName(CONT_DETECTOR_BASE_NODE_CLASS_NAME),
                    Class.forName(CONT_DETECTOR_DUMMY_NODE_CLASS_NAME));
            put(Class.forName(ALL_IN_FOCUS_BASE_NODE_CLASS_NAME),
                    Class.forName(ALL_IN_FOCUS_DUMMY_NODE_CLASS_NAME));
            put(Class.forName(SINGLE_IN_FOCUS_BASE_NODE_CLASS_NAME),
                    Class.forName(SINGLE_IN_FOCUS_DUMMY_NODE_CLASS_NAME));
            put(Class.forName(SSHDR_BASE_NODE_CLASS_NAME),
                    Class.forName(SSHDR_DUMMY_NODE_CLASS_NAME));
            put(Class.forName(UDC_BASE_NODE_CLASS_NAME),
                    Class.forName(UDC_DUMMY_NODE_CLASS_NAME));
        } catch (Exception e) {
            CLog.e(TAG, "Fail to map BASE/DUMMY NODE CLASS - %s", e);
        }
    }};

    static {
        // Entries look like <feature>.<vendor>.<prefix><major>[_<minor>]
        Pattern pattern = Pattern.compile("(\\S+)\\.(\\S+)\\.(\\D+)(\\d+)(?:_(\\d+))?");
        // One Matcher is created for the first entry and reset for each later one. Worked example:
        // face_landmark.vnd.v2_1 gives group 1 face_landmark, group 2 vnd, group 3 v, group 4 2
        // and group 5 1. Group 1 is greedy and may contain dots, so in a.b.vnd.v1 the key becomes
        // a.b. The \S groups reject whitespace, so a space after a comma makes that entry fail.
        Matcher matcher = null;

        // The value is split on commas and each piece is parsed on its own, so one malformed entry
        // loses only itself and the following entries are still processed.
        for (String featureSet : FloatingFeatureUtils.getFeatureString("SEC_FLOATING_FEATURE_CAMERA_CONFIG_VENDOR_LIB_INFO")
                .split(",")) {
            // The Matcher is created lazily on the first pass. After that, reset(featureSet)
            // rebinds it to the new input and clears the previous match state, which is needed
            // before the groups are read again.
            if (matcher == null) {
                matcher = pattern.matcher(featureSet);
            } else {
                matcher.reset(featureSet);
            }

            // matches() must consume the whole entry, unlike find(). Trailing text after the
            // version digits, as in vnd.v1a, therefore makes the entry invalid and routes it to
            // the else branch.
            if (matcher.matches()) {
                // Each entry has its own try. A Class.forName failure, or a digit run too long for
                // int in parseInt, is logged and the loop moves on to the next entry.
                try {
                    String featureKey = matcher.group(1);
                    String vendor = matcher.group(2);
                    // Group 3 is the non-digit prefix before the major number, such as v. It is
                    // used only inside versionString, and NodeVersionInfo stores just the vendor
                    // and the two numbers.
                    String version = matcher.group(3);
                    int majorVersion = Integer.parseInt(matcher.group(4));
                    // The _<n> part is optional. When group 5 did not participate in the match it
                    // is null, and the minor version becomes 0.
                    int minorVersion = (matcher.group(5) != null) ? Integer.parseInt(matcher.group(5)) : 0;
                    // Rebuilds a canonical version string from the parsed numbers, so leading
                    // zeros disappear: vnd.v02 becomes vnd.v2 and matches a v2 label. The fixed
                    // Locale.UK makes %d render plain digits whatever the device locale is.
                    String versionString = String.format(Locale.UK, "%s.%s%d", vendor, version, majorVersion);
                    // A minor of 0 is dropped, so v1_0 and v1 both become v1 and reach the same
                    // case label. v1_1 keeps its suffix and only matches switches that list it,
                    // such as single bokeh, dual bokeh and localtm.
                    if (minorVersion > 0) {
                        versionString += ("_" + minorVersion);
                    }

                    CLog.i(TAG, "NODE_VERSION_INFO [%s] %s", featureKey, versionString);

                    // Mappings are collected in a local map and copied into
                    // BASE_TARGET_NODE_CLASS_MAP only after the switch finishes. If a
                    // Class.forName inside a case throws, the copy is skipped and nothing from
                    // this entry reaches the shared map. The incomplete-merge puts follow the
                    // target put in their case, so they are skipped as well.
                    Map<Class, TargetNodeClasses> targetMap = new HashMap<>();

                    // Built for every matched entry but stored only for classes the switch
                    // actually adds. Keys that only set a flag, or whose version matches no label,
                    // leave no record.
                    NodeVersionInfo versionInfo = new NodeVersionInfo(vendor, majorVersion, minorVersion);
                    // The outer switch is on the feature key and the inner switch on the canonical
                    // version string. A known key with an unsupported version falls out of the
                    // inner switch silently with an empty targetMap, while an unknown key reaches
                    // default and is logged.
                    switch (featureKey) {
                        case "super_night":
                            switch (versionString) {
                                case "mpi.v2":
                                    targetMap.put(Class.forName(SUPER_NIGHT_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(MPI_V2_SUPER_NIGHT_NODE_CLASS_NAME), null));
                                    // Only this version marks the night base for incomplete merge.
                                    // The other version maps a different class and does not touch
                                    // SUPPORT_INCOMPLETE_MERGE_NODE_MAP.
                                    SUPPORT_INCOMPLETE_MERGE_NODE_MAP.put(Class.forName(SUPER_NIGHT_BASE_NODE_CLASS_NAME), true);
                                    break;
                                case "arcsoft.v3":
                                    targetMap.put(Class.forName(SUPER_NIGHT_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(ARC_V3_SUPER_NIGHT_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;
                        case "single_bokeh":
                            switch (versionString) {
                                // v1 and v1_1 load the same class, but the minor number still goes
                                // into that class's NodeVersionInfo. The class can tell the two
                                // apart through getNodeVersionInfo.
                                case "samsung.v1":
                                case "samsung.v1_1":
                                    targetMap.put(Class.forName(SINGLE_BOKEH_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(SEC_V1_SINGLE_BOKEH_NODE_CLASS_NAME), null));
                                    break;
                                case "samsung.v2":
                                    targetMap.put(Class.forName(SINGLE_BOKEH_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(SEC_V2_SINGLE_BOKEH_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;
                        case "dual_bokeh":
                            switch (versionString) {
                                case "samsung.v1":
                                case "samsung.v1_1":
                                    targetMap.put(Class.forName(DUAL_BOKEH_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(SEC_V1_DUAL_BOKEH_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;
                        case "scene_detection":
                            switch (versionString) {
                                case "samsung.v1":
                                    targetMap.put(Class.forName(SCENE_DETECION_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(SRIB_SCENE_DETECION_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;
                        case "event_detection":
                            switch (versionString) {
                                case "samsung.v1":
                                    targetMap.put(Class.forName(EVENT_DETECION_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(SEC_V1_EVENT_DETECTION_NODE_CLASS_NAME), null));
                                    break;
                                case "samsung.v2":
                                    targetMap.put(Class.forName(EVENT_DETECION_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(SEC_V2_EVENT_DETECTION_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;
                        case "food":
                            switch (versionString) {
                                // One entry maps two base classes. Both implementations then
                                // receive the same NodeVersionInfo object in the loop after the
                                // switch.
                                case "samsung.v1":
                                    targetMap.put(Class.forName(SALIENCY_FOOD_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(SEC_V1_SALIENCY_FOOD_NODE_CLASS_NAME), null));
                                    targetMap.put(Class.forName(DEPTH_FOOD_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(SEC_V1_DEPTH_FOOD_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;
                        case "intelligent_guide":
                            switch (versionString) {
                                case "samsung.v1":
                                    targetMap.put(Class.forName(INTELLIGENT_GUIDE_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(SEC_V1_INTELLIGENT_GUIDE_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;
                        case "star_effect":
                            switch (versionString) {
                                case "samsung.v1":
                                    targetMap.put(Class.forName(STAR_EFFECT_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(SRIB_V1_STAR_EFFECT_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;
                        case "localtm":
                            switch (versionString) {
                                case "samsung.v1":
                                case "samsung.v1_1":
                                    targetMap.put(Class.forName(LOCAL_TM_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(SEC_V1_LOCAL_TM_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;
                        case "smart_scan":
                            switch (versionString) {
                                case "samsung.v2":
                                    targetMap.put(Class.forName(SMART_SCAN_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(SRCB_V2_SMART_SCAN_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;
                        case "swldc":
                            switch (versionString) {
                                case "samsung.v1":
                                    targetMap.put(Class.forName(ULTRA_LENS_DISTORTION_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(SEC_V1_ULTRA_LENS_DISTORTION_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;
                        case "super_resolution":
                            switch (versionString) {
                                case "arcsoft.v2":
                                case "arcsoft.v2_1":
                                    targetMap.put(Class.forName(SUPER_RESOLUTION_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(ARC_V2_SUPER_RESOLUTION_NODE_CLASS_NAME), null));
                                    // Both v2 and v2_1 map the same implementation and flag the
                                    // base for incomplete merge. The flag map is never cleared in
                                    // this block, so once set it stays true.
                                    SUPPORT_INCOMPLETE_MERGE_NODE_MAP.put(Class.forName(SUPER_RESOLUTION_BASE_NODE_CLASS_NAME), true);
                                    break;
                            }
                            break;
                        case "uw_super_resolution":
                            switch (versionString) {
                                case "arcsoft.v1":
                                    targetMap.put(Class.forName(UW_SUPER_RESOLUTION_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(ARC_V1_UW_SUPER_RESOLUTION_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;
                        case "super_resolution_raw":
                            switch (versionString) {
                                case "arcsoft.v1":
                                    targetMap.put(Class.forName(SUPER_RESOLUTION_RAW_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(ARC_V1_SUPER_RESOLUTION_RAW_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;
                        case "high_res":
                            switch (versionString) {
                                case "arcsoft.v1":
                                    targetMap.put(Class.forName(HIGH_RES_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(ARC_V1_HIGH_RES_NODE_CLASS_NAME), null));
                                    break;
                                case "arcsoft.v2":
                                    targetMap.put(Class.forName(HIGH_RES_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(ARC_V2_HIGH_RES_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;
                        case "mfhdr":
                            switch (versionString) {
                                case "mpi.v1":
                                    targetMap.put(Class.forName(MFHDR_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(MPI_V1_MFHDR_NODE_CLASS_NAME), null));
                                    break;
                                case "arcsoft.v1":
                                    targetMap.put(Class.forName(MFHDR_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(ARC_V1_MFHDR_NODE_CLASS_NAME), null));
                                    break;
                                case "arcsoft.v2":
                                    targetMap.put(Class.forName(MFHDR_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(ARC_V2_MFHDR_NODE_CLASS_NAME), null));
                                    break;
                                case "arcsoft.v3":
                                    targetMap.put(Class.forName(MFHDR_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(ARC_V3_MFHDR_NODE_CLASS_NAME), null));
                                    break;
                                case "arcsoft.v4":
                                    targetMap.put(Class.forName(MFHDR_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(ARC_V4_MFHDR_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;
                        case "llhdr":
                            switch (versionString) {
                                case "mpi.v1":
                                    targetMap.put(Class.forName(LLHDR_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(MPI_V1_LLHDR_NODE_CLASS_NAME), null));
                                    break;
                                case "arcsoft.v1":
                                    targetMap.put(Class.forName(LLHDR_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(ARC_V1_LLHDR_NODE_CLASS_NAME), null));
                                    break;
                                case "arcsoft.v2":
                                    targetMap.put(Class.forName(LLHDR_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(ARC_V2_LLHDR_NODE_CLASS_NAME), null));
                                    break;
                                case "arcsoft.v3":
                                    targetMap.put(Class.forName(LLHDR_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(ARC_V3_LLHDR_NODE_CLASS_NAME), null));
                                    break;
                                case "arcsoft.v4":
                                    targetMap.put(Class.forName(LLHDR_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(ARC_V4_LLHDR_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;
                        case "sshdr":
                            // A single-version check written as an if, with the same effect as an
                            // inner switch. Any other version leaves targetMap empty and is not
                            // logged.
                            if ("arcsoft.v1".equals(versionString)) {
                                targetMap.put(Class.forName(SSHDR_BASE_NODE_CLASS_NAME),
                                        new TargetNodeClasses(Class.forName(ARC_V1_SSHDR_NODE_CLASS_NAME), null));
                            }
                            break;
                        case "hifills":
                            switch (versionString) {
                                case "mpi.v1":
                                    targetMap.put(Class.forName(HIFILLS_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(MPI_V1_HIFILLS_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;
                        case "face_alignment":
                            switch (versionString) {
                                case "arcsoft.v1":
                                // Three spellings of the first major version, plain, _1 and _2,
                                // all load the one v1 class. A _3 entry would match no label and
                                // be dropped silently.
                                case "arcsoft.v1_1":
                                case "arcsoft.v1_2":
                                    targetMap.put(Class.forName(FACE_ALIGNMENT_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(ARC_V1_FACE_ALIGNMENT_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;
                        case "face_landmark":
                            switch (versionString) {
                                case "arcsoft.v1":
                                    targetMap.put(Class.forName(FACE_LANDMARK_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(ARC_V1_FACE_LANDMARK_NODE_CLASS_NAME), null));
                                    break;
                                case "arcsoft.v2":
                                case "arcsoft.v2_1":
                                    targetMap.put(Class.forName(FACE_LANDMARK_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(ARC_V2_FACE_LANDMARK_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;
                        case "face_recognition":
                            switch (versionString) {
                                case "arcsoft.v1":
                                    targetMap.put(Class.forName(FACE_RECOGNITION_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(ARC_V1_FACE_RECOGNITION_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;
                        case "facial_restoration":
                            switch (versionString) {
                                case "arcsoft.v1":
                                    targetMap.put(Class.forName(FACE_RESTORATION_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(ARC_V1_FACE_RESTORATION_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;
                        case "facial_attribute":
                            switch (versionString) {
                                case "samsung.v1":
                                    targetMap.put(Class.forName(FACIAL_ATTRIBUTE_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(SEC_FACIAL_ATTRIBUTE_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;
                        // Four keys share one branch and one base class. When several appear, each
                        // later valid entry replaces the base's target through putAll. Each entry
                        // still adds a version record for its own class, so two different tracking
                        // classes can both have records while only the last is mapped.
                        case "human_tracking":
                        case "human_tracking_body":
                        case "human_tracking_hand":
                        case "human_tracking_face":
                            switch (versionString) {
                                case "arcsoft.v2":
                                case "arcsoft.v2_1":
                                    targetMap.put(Class.forName(HUMAN_TRACKING_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(ARC_V2_HUMAN_TRACKING_NODE_CLASS_NAME), null));
                                    break;
                                case "arcsoft.v3":
                                    targetMap.put(Class.forName(HUMAN_TRACKING_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(ARC_V3_HUMAN_TRACKING_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;
                        // The string switch compares keys exactly and case-sensitively, so this
                        // key must appear in the feature string as srDeblur, unlike the snake_case
                        // keys around it.
                        case "srDeblur":
                            switch (versionString) {
                                case "samsung.v1":
                                    targetMap.put(Class.forName(SR_DEBLUR_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(SEC_V1_SR_DEBLUR_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;
                        case "cont_detector":
                            switch (versionString) {
                                case "samsung.v1":
                                    targetMap.put(Class.forName(CONT_DETECTOR_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(SEC_V1_CONT_DETECTOR_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;
                        case "all_in_focus":
                            switch (versionString) {
                                case "arcsoft.v1":
                                    targetMap.put(Class.forName(ALL_IN_FOCUS_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(ARC_V1_ALL_IN_FOCUS_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;
                        case "single_in_focus":
                            switch (versionString) {
                                case "samsung.v1":
                                    targetMap.put(Class.forName(SINGLE_IN_FOCUS_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(SR_V1_SINGLE_IN_FOCUS_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;
                        case "image_enhance":
                            switch (versionString) {
                                case "arcsoft.v1":
                                    targetMap.put(Class.forName(SIE_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(ARC_V1_SIE_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;
                        case "udc_restoration":
                            switch (versionString) {
                                case "samsung.v1":
                                    targetMap.put(Class.forName(UDC_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(SEC_V1_UDC_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;
                        case "beauty":
                            switch (versionString) {
                                case "samsung.v4":
                                    targetMap.put(Class.forName(BEAUTY_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(SEC_V4_BEAUTY_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;
                        case "selfie_correction":
                            // Set for any version of this key, and no map entry is added. Nothing
                            // in this block resets it, so a single matching entry anywhere in the
                            // list is enough.
                            ENABLE_SELFIE_CORRECTION = true;
                            break;
                        case "swuwdc":
                            switch (versionString) {
                                case "arcsoft.v1":
                                    // Only this one version turns on ENABLE_UWDC_ARC. Other
                                    // versions of swuwdc leave the flag false and are not logged.
                                    ENABLE_UWDC_ARC = true;
                                    break;
                            }
                            break;
                        case "human_segmentation":
                            switch (versionString) {
                                // The two versions map different classes under the same base. As
                                // noted at its class names, this base has no dummy-map entry.
                                case "samsung.v1":
                                    targetMap.put(Class.forName(HUMAN_SEGMENTATION_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(SEC_V1_HUMAN_SEGMENTATION_NODE_CLASS_NAME), null));
                                    break;
                                case "samsung.v2":
                                    targetMap.put(Class.forName(HUMAN_SEGMENTATION_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(SEC_V2_HUMAN_SEGMENTATION_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;
                        default:
                            // Only unknown feature keys are logged here. The entry has already
                            // matched the pattern, so the message shows the key and the rebuilt
                            // version string rather than the raw text.
                            CLog.e(TAG, "Fail to map BASE/TARGET NODE CLASS - can't find class for [%s] %s", featureKey, versionString);
                            break;
                    }
                    // putAll overwrites any earlier mapping for the same base, including the jpeg
                    // entry or mappings from earlier entries in this loop. An empty targetMap
                    // changes nothing.
                    BASE_TARGET_NODE_CLASS_MAP.putAll(targetMap);

                    // Version records go under each primary class. The alternative is null for
                    // every entry the switch builds, and entries mapping nothing skip this loop.
                    for (TargetNodeClasses target : targetMap.values()) {
                        NODE_VERSION_INFO_MAP.put(target.primary, versionInfo);
                    }
                } catch (Exception e) {
                    // Catches ClassNotFoundException from Class.forName and NumberFormatException
                    // from parseInt. The entry is dropped, the exception is logged, and parsing
                    // continues with the next comma-separated piece.
                    CLog.e(TAG, "Fail to map BASE/TARGET NODE CLASS - %s", e);
                }
            } else {
                // Entries that do not fit the pattern are logged with their raw text and skipped.
                // Examples are x.v1, which has only one dot, and x.vnd.v, which has no digits
                // after the prefix.
                CLog.e(TAG, "Fail to map BASE/TARGET NODE CLASS - invalid feature: %s", featureSet);
            }
        }
    }

    /**
     * Returns the class registered for a base with a single implementation, or null. Only the
     * panorama base is registered, and only if both its names loaded.
     */
    public static Class getDefaultNodeClass(Class nodeClass) {
        return BASE_DEFAULT_NODE_CLASS_MAP.get(nodeClass);
    }

    /**
     * Returns the dummy for a base, or null when the base has no dummy entry or the shared try in
     * the dummy map stopped before reaching it.
     */
    public static Class getDummyNodeClass(Class nodeClass) {
        return BASE_DUMMY_NODE_CLASS_MAP.get(nodeClass);
    }

    /**
     * Expects a concrete class such as TargetNodeClasses.primary. Passing a base class returns
     * null, because records are keyed by implementation, not by base.
     */
    public static NodeVersionInfo getNodeVersionInfo(Class nodeClass) {
        return NODE_VERSION_INFO_MAP.get(nodeClass);
    }

    /**
     * Returns null when neither the initial jpeg entry nor any parsed feature entry mapped this
     * base. Otherwise it returns the pair from the last valid entry for it.
     */
    public static TargetNodeClasses getTargetNodeClasses(Class baseNodeClass) {
        return BASE_TARGET_NODE_CLASS_MAP.get(baseNodeClass);
    }

    /**
     * Returns false for any base that was never flagged. That includes null input, because HashMap
     * accepts a null key in getOrDefault and, with no such key stored, returns the default.
     */
    public static boolean isSupportIncompleteMerge(Class baseNodeClass) {
        return SUPPORT_INCOMPLETE_MERGE_NODE_MAP.getOrDefault(baseNodeClass, false);
    }

    /**
     * Pair of node classes for one base. primary is the class the feature string or the jpeg entry
     * selected, and alternative is non-null only in the jpeg entry. Both fields are final and set
     * once.
     */
    public static class TargetNodeClasses {
        public final Class primary;
        public final Class alternative;

        /**
         * Performs no null checks. Every feature entry passes null for alternative, and primary
         * comes from Class.forName, which throws rather than returning null.
         */
        public TargetNodeClasses(Class primary, Class alternative) {
            this.primary = primary;
            this.alternative = alternative;
        }
    }

    /**
     * Parsed version of the library behind one concrete node: the vendor token and the major and
     * minor numbers, with minor 0 when the entry had no _<n> suffix. The letter prefix before the
     * major number is not stored. One instance may be shared by several classes when an entry maps
     * more than one base.
     */
    public static class NodeVersionInfo {
        public final String vendor;
        public final int majorVersion;
        public final int minorVersion;

        public NodeVersionInfo(String vendor, int majorVersion, int minorVersion) {
            this.vendor = vendor;
            this.majorVersion = majorVersion;
            this.minorVersion = minorVersion;
        }
    }
}
