/*
 * Logs a readable dump of one camera's capability data in three sections: the standard
 * CameraCharacteristics keys, the sizes and formats from its StreamConfigurationMap, and vendor
 * keys read through SemCameraCharacteristics. A single static method does all the work in a fixed
 * order. It writes a warning-level banner before each section and then one info-level line per key
 * in the form "NAME : value". Nothing is returned or stored, and calls share no state, so the dump
 * can be run for any camera whenever its characteristics object is at hand. Array values go
 * through Arrays.toString or Arrays.deepToString, vendor blobs are decoded by
 * CamCapabilityContainer helpers before printing, and binary calibration tables are reduced to
 * their byte count.
 */
package com.samsung.android.camera.core2.capability;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.view.SurfaceHolder;

import com.samsung.android.camera.core2.CamCapabilityContainer;
import com.samsung.android.camera.core2.local.vendorkey.SemCameraCharacteristics;
import com.samsung.android.camera.core2.util.ArrayUtils;
import com.samsung.android.camera.core2.util.CLog;

import java.util.Arrays;

/**
 * Holds only a static method and declares no fields, so there is nothing to construct or set up
 * before calling it.
 */
public class DumpUtils {
    /**
     * samsungCameraId only labels the dump. Nothing here reads it from cameraCharacteristics or
     * checks it against them, so the printed CameraID is exactly what the caller passes, and every
     * other line describes whatever characteristics object came in.
     */
    public static void dumpCameraCharacteristics(int samsungCameraId, CameraCharacteristics cameraCharacteristics) {
        // A new tag is built on every call, so every line of one dump, the error lines included,
        // carries the same "Dump" tag and nothing is cached between calls.
        CLog.Tag tag = new CLog.Tag("Dump");

        // This check has to come first because every later line dereferences
        // cameraCharacteristics. Without it, the get call that follows would throw a
        // NullPointerException instead of logging one error and returning.
        if (cameraCharacteristics == null) {
            CLog.e(tag, "dumpCameraCharacteristics is failed, cameraCharacteristics is null");
            return;
        }

        // The map is fetched before any output even though only section 2 uses it, so a missing
        // map is found before a banner or value has been written.
        StreamConfigurationMap streamConfigurationMap = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        // A missing map ends the whole dump, including sections 1 and 3, which do not need it. The
        // log then holds only this error line, with no banner and no key values.
        if (streamConfigurationMap == null) {
            CLog.e(tag, "dumpCameraCharacteristics is failed, streamConfigurationMap is null");
            return;
        }

        // Banners are written at warning level and values at info level. The three numbered
        // headers mark where the standard keys, the stream map and the vendor keys begin in the
        // log.
        CLog.w(tag, "********** Dump CameraCharacteristics **********");
        CLog.w(tag, "< 1. Android CameraCharacteristics >");

        // The id is printed exactly as passed in, so 0 gives "CameraID : 0".
        CLog.i(tag, "CameraID : " + samsungCameraId);
        // getPhysicalCameraIds returns a Set, so concatenation prints the set's toString. A
        // logical camera built from physical cameras 2 and 3 gives "[2, 3]", and a camera that is
        // not a logical multi-camera gives "[]".
        CLog.i(tag, "PhysicalID : " + cameraCharacteristics.getPhysicalCameraIds());
        // The value returned by SemCameraCharacteristics.getAvailableSessionKeys is concatenated
        // directly, so that object's own toString decides how the line looks.
        CLog.i(tag, "Samsung Session Keys " + SemCameraCharacteristics.getAvailableSessionKeys(cameraCharacteristics));
        // Keys that return primitive arrays go through Arrays.toString. When a key is absent, get
        // returns null, and Arrays.toString prints that as "null", so an unsupported key yields a
        // "null" line and no exception. For example, modes {0, 1, 2} print as "[0, 1, 2]".
        CLog.i(tag, "COLOR_CORRECTION_AVAILABLE_ABERRATION_MODES : " + Arrays.toString(cameraCharacteristics.get(CameraCharacteristics.COLOR_CORRECTION_AVAILABLE_ABERRATION_MODES)));
        CLog.i(tag, "CONTROL_AE_AVAILABLE_ANTIBANDING_MODES : " + Arrays.toString(cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_ANTIBANDING_MODES)));
        CLog.i(tag, "CONTROL_AE_AVAILABLE_MODES : " + Arrays.toString(cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES)));
        // This key returns an array of Range objects, printed with deepToString. Each Range prints
        // as "[lower, upper]", so the ranges 15..30 and 30..30 become "[[15, 30], [30, 30]]". For
        // a flat object array this gives the same text Arrays.toString would give.
        CLog.i(tag, "CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES : " + Arrays.deepToString(cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)));
        // Non-array values are concatenated straight into the string, so an absent key prints
        // "null" and a Rational step of one third prints as "1/3".
        CLog.i(tag, "CONTROL_AE_COMPENSATION_RANGE : " + cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE));
        CLog.i(tag, "CONTROL_AE_COMPENSATION_STEP : " + cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP));
        CLog.i(tag, "CONTROL_AE_LOCK_AVAILABLE : " + cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE));
        CLog.i(tag, "CONTROL_AF_AVAILABLE_MODES : " + Arrays.toString(cameraCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES)));
        CLog.i(tag, "CONTROL_AVAILABLE_EFFECTS : " + Arrays.toString(cameraCharacteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_EFFECTS)));
        CLog.i(tag, "CONTROL_AVAILABLE_MODES : " + Arrays.toString(cameraCharacteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_MODES)));
        CLog.i(tag, "CONTROL_AVAILABLE_SCENE_MODES : " + Arrays.toString(cameraCharacteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES)));
        CLog.i(tag, "CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES : " + Arrays.toString(cameraCharacteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES)));
        CLog.i(tag, "CONTROL_AWB_AVAILABLE_MODES : " + Arrays.toString(cameraCharacteristics.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES)));
        CLog.i(tag, "CONTROL_AWB_LOCK_AVAILABLE : " + cameraCharacteristics.get(CameraCharacteristics.CONTROL_AWB_LOCK_AVAILABLE));
        CLog.i(tag, "CONTROL_MAX_REGIONS_AE : " + cameraCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE));
        CLog.i(tag, "CONTROL_MAX_REGIONS_AF : " + cameraCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF));
        CLog.i(tag, "CONTROL_MAX_REGIONS_AWB : " + cameraCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AWB));
        CLog.i(tag, "CONTROL_POST_RAW_SENSITIVITY_BOOST_RANGE : " + cameraCharacteristics.get(CameraCharacteristics.CONTROL_POST_RAW_SENSITIVITY_BOOST_RANGE));
        CLog.i(tag, "DEPTH_DEPTH_IS_EXCLUSIVE : " + cameraCharacteristics.get(CameraCharacteristics.DEPTH_DEPTH_IS_EXCLUSIVE));
        CLog.i(tag, "EDGE_AVAILABLE_EDGE_MODES : " + Arrays.toString(cameraCharacteristics.get(CameraCharacteristics.EDGE_AVAILABLE_EDGE_MODES)));
        CLog.i(tag, "FLASH_INFO_AVAILABLE : " + cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE));
        CLog.i(tag, "HOT_PIXEL_AVAILABLE_HOT_PIXEL_MODES : " + Arrays.toString(cameraCharacteristics.get(CameraCharacteristics.HOT_PIXEL_AVAILABLE_HOT_PIXEL_MODES)));
        // Enumerated keys like this one print the raw integer constant, not its name, so reading
        // the log means matching the number against the CameraMetadata constants.
        CLog.i(tag, "INFO_SUPPORTED_HARDWARE_LEVEL : " + cameraCharacteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL));
        CLog.i(tag, "INFO_VERSION : " + cameraCharacteristics.get(CameraCharacteristics.INFO_VERSION));
        // Size elements print as "WIDTHxHEIGHT", so a list holding 0x0 and 160x120 appears as
        // "[0x0, 160x120]".
        CLog.i(tag, "JPEG_AVAILABLE_THUMBNAIL_SIZES : " + Arrays.deepToString(cameraCharacteristics.get(CameraCharacteristics.JPEG_AVAILABLE_THUMBNAIL_SIZES)));
        CLog.i(tag, "LENS_FACING : " + cameraCharacteristics.get(CameraCharacteristics.LENS_FACING));
        CLog.i(tag, "LENS_INFO_AVAILABLE_APERTURES : " + Arrays.toString(cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES)));
        CLog.i(tag, "LENS_INFO_AVAILABLE_FILTER_DENSITIES : " + Arrays.toString(cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FILTER_DENSITIES)));
        CLog.i(tag, "LENS_INFO_AVAILABLE_FOCAL_LENGTHS : " + Arrays.toString(cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)));
        CLog.i(tag, "LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION : " + Arrays.toString(cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION)));
        CLog.i(tag, "LENS_INFO_FOCUS_DISTANCE_CALIBRATION : " + cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_FOCUS_DISTANCE_CALIBRATION));
        CLog.i(tag, "LENS_INFO_HYPERFOCAL_DISTANCE : " + cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_HYPERFOCAL_DISTANCE));
        CLog.i(tag, "LENS_INFO_MINIMUM_FOCUS_DISTANCE : " + cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE));
        // Float arrays print each element in Java's default float text, so a value of one appears
        // as "1.0". A missing key prints "null".
        CLog.i(tag, "LENS_INTRINSIC_CALIBRATION : " + Arrays.toString(cameraCharacteristics.get(CameraCharacteristics.LENS_INTRINSIC_CALIBRATION)));
        CLog.i(tag, "LENS_POSE_REFERENCE : " + cameraCharacteristics.get(CameraCharacteristics.LENS_POSE_REFERENCE));
        CLog.i(tag, "LENS_POSE_ROTATION : " + Arrays.toString(cameraCharacteristics.get(CameraCharacteristics.LENS_POSE_ROTATION)));
        CLog.i(tag, "LENS_POSE_TRANSLATION : " + Arrays.toString(cameraCharacteristics.get(CameraCharacteristics.LENS_POSE_TRANSLATION)));
        CLog.i(tag, "LOGICAL_MULTI_CAMERA_SENSOR_SYNC_TYPE : " + cameraCharacteristics.get(CameraCharacteristics.LOGICAL_MULTI_CAMERA_SENSOR_SYNC_TYPE));
        CLog.i(tag, "NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES : " + Arrays.toString(cameraCharacteristics.get(CameraCharacteristics.NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES)));
        CLog.i(tag, "REPROCESS_MAX_CAPTURE_STALL : " + cameraCharacteristics.get(CameraCharacteristics.REPROCESS_MAX_CAPTURE_STALL));
        CLog.i(tag, "REQUEST_AVAILABLE_CAPABILITIES : " + Arrays.toString(cameraCharacteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)));
        CLog.i(tag, "REQUEST_MAX_NUM_INPUT_STREAMS : " + cameraCharacteristics.get(CameraCharacteristics.REQUEST_MAX_NUM_INPUT_STREAMS));
        CLog.i(tag, "REQUEST_MAX_NUM_OUTPUT_PROC : " + cameraCharacteristics.get(CameraCharacteristics.REQUEST_MAX_NUM_OUTPUT_PROC));
        CLog.i(tag, "REQUEST_MAX_NUM_OUTPUT_PROC_STALLING : " + cameraCharacteristics.get(CameraCharacteristics.REQUEST_MAX_NUM_OUTPUT_PROC_STALLING));
        CLog.i(tag, "REQUEST_MAX_NUM_OUTPUT_RAW : " + cameraCharacteristics.get(CameraCharacteristics.REQUEST_MAX_NUM_OUTPUT_RAW));
        CLog.i(tag, "REQUEST_PARTIAL_RESULT_COUNT : " + cameraCharacteristics.get(CameraCharacteristics.REQUEST_PARTIAL_RESULT_COUNT));
        CLog.i(tag, "REQUEST_PIPELINE_MAX_DEPTH : " + cameraCharacteristics.get(CameraCharacteristics.REQUEST_PIPELINE_MAX_DEPTH));
        CLog.i(tag, "SCALER_AVAILABLE_MAX_DIGITAL_ZOOM : " + cameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM));
        CLog.i(tag, "SCALER_CROPPING_TYPE : " + cameraCharacteristics.get(CameraCharacteristics.SCALER_CROPPING_TYPE));
        CLog.i(tag, "SENSOR_AVAILABLE_TEST_PATTERN_MODES : " + Arrays.toString(cameraCharacteristics.get(CameraCharacteristics.SENSOR_AVAILABLE_TEST_PATTERN_MODES)));
        // From here, wrapper objects such as the black-level pattern and the colour transforms are
        // concatenated directly, so each line uses that class's own toString and not Arrays
        // formatting.
        CLog.i(tag, "SENSOR_BLACK_LEVEL_PATTERN : " + cameraCharacteristics.get(CameraCharacteristics.SENSOR_BLACK_LEVEL_PATTERN));
        CLog.i(tag, "SENSOR_CALIBRATION_TRANSFORM1 : " + cameraCharacteristics.get(CameraCharacteristics.SENSOR_CALIBRATION_TRANSFORM1));
        CLog.i(tag, "SENSOR_CALIBRATION_TRANSFORM2 : " + cameraCharacteristics.get(CameraCharacteristics.SENSOR_CALIBRATION_TRANSFORM2));
        CLog.i(tag, "SENSOR_COLOR_TRANSFORM1 : " + cameraCharacteristics.get(CameraCharacteristics.SENSOR_COLOR_TRANSFORM1));
        CLog.i(tag, "SENSOR_COLOR_TRANSFORM2 : " + cameraCharacteristics.get(CameraCharacteristics.SENSOR_COLOR_TRANSFORM2));
        CLog.i(tag, "SENSOR_FORWARD_MATRIX1 : " + cameraCharacteristics.get(CameraCharacteristics.SENSOR_FORWARD_MATRIX1));
        CLog.i(tag, "SENSOR_FORWARD_MATRIX2 : " + cameraCharacteristics.get(CameraCharacteristics.SENSOR_FORWARD_MATRIX2));
        CLog.i(tag, "SENSOR_INFO_ACTIVE_ARRAY_SIZE : " + cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE));
        CLog.i(tag, "SENSOR_INFO_COLOR_FILTER_ARRANGEMENT : " + cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT));
        CLog.i(tag, "SENSOR_INFO_EXPOSURE_TIME_RANGE : " + cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE));
        CLog.i(tag, "SENSOR_INFO_LENS_SHADING_APPLIED : " + cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_LENS_SHADING_APPLIED));
        CLog.i(tag, "SENSOR_INFO_MAX_FRAME_DURATION : " + cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_MAX_FRAME_DURATION));
        CLog.i(tag, "SENSOR_INFO_PHYSICAL_SIZE : " + cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE));
        CLog.i(tag, "SENSOR_INFO_PIXEL_ARRAY_SIZE : " + cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE));
        CLog.i(tag, "SENSOR_INFO_PRE_CORRECTION_ACTIVE_ARRAY_SIZE : " + cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PRE_CORRECTION_ACTIVE_ARRAY_SIZE));
        CLog.i(tag, "SENSOR_INFO_SENSITIVITY_RANGE : " + cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE));
        CLog.i(tag, "SENSOR_INFO_TIMESTAMP_SOURCE : " + cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE));
        CLog.i(tag, "SENSOR_INFO_WHITE_LEVEL : " + cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_WHITE_LEVEL));
        CLog.i(tag, "SENSOR_MAX_ANALOG_SENSITIVITY : " + cameraCharacteristics.get(CameraCharacteristics.SENSOR_MAX_ANALOG_SENSITIVITY));
        // This is an array of Rect objects passed to Arrays.toString. For object arrays that calls
        // each element's toString, so every region appears in Rect's own text form inside one
        // bracketed list.
        CLog.i(tag, "SENSOR_OPTICAL_BLACK_REGIONS : " + Arrays.toString(cameraCharacteristics.get(CameraCharacteristics.SENSOR_OPTICAL_BLACK_REGIONS)));
        // A plain integer, so an orientation of 90 prints as "SENSOR_ORIENTATION : 90".
        CLog.i(tag, "SENSOR_ORIENTATION : " + cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION));
        CLog.i(tag, "SENSOR_REFERENCE_ILLUMINANT1 : " + cameraCharacteristics.get(CameraCharacteristics.SENSOR_REFERENCE_ILLUMINANT1));
        CLog.i(tag, "SENSOR_REFERENCE_ILLUMINANT2 : " + cameraCharacteristics.get(CameraCharacteristics.SENSOR_REFERENCE_ILLUMINANT2));
        CLog.i(tag, "SHADING_AVAILABLE_MODES : " + Arrays.toString(cameraCharacteristics.get(CameraCharacteristics.SHADING_AVAILABLE_MODES)));
        CLog.i(tag, "STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES : " + Arrays.toString(cameraCharacteristics.get(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES)));
        CLog.i(tag, "STATISTICS_INFO_AVAILABLE_HOT_PIXEL_MAP_MODES : " + Arrays.toString(cameraCharacteristics.get(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_HOT_PIXEL_MAP_MODES)));
        CLog.i(tag, "STATISTICS_INFO_AVAILABLE_LENS_SHADING_MAP_MODES : " + Arrays.toString(cameraCharacteristics.get(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_LENS_SHADING_MAP_MODES)));
        CLog.i(tag, "STATISTICS_INFO_AVAILABLE_OIS_DATA_MODES : " + Arrays.toString(cameraCharacteristics.get(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_OIS_DATA_MODES)));
        CLog.i(tag, "STATISTICS_INFO_MAX_FACE_COUNT : " + cameraCharacteristics.get(CameraCharacteristics.STATISTICS_INFO_MAX_FACE_COUNT));
        CLog.i(tag, "SYNC_MAX_LATENCY : " + cameraCharacteristics.get(CameraCharacteristics.SYNC_MAX_LATENCY));
        CLog.i(tag, "TONEMAP_AVAILABLE_TONE_MAP_MODES : " + Arrays.toString(cameraCharacteristics.get(CameraCharacteristics.TONEMAP_AVAILABLE_TONE_MAP_MODES)));
        CLog.i(tag, "TONEMAP_MAX_CURVE_POINTS : " + cameraCharacteristics.get(CameraCharacteristics.TONEMAP_MAX_CURVE_POINTS));

        // Section 2 uses the map that was null-checked at the top, so none of the calls below can
        // run on a null map.
        CLog.w(tag, "< 2. Android StreamConfigurationMap >");
        // High-resolution sizes are queried separately for JPEG and YUV_420_888. If any of these
        // calls returns null, deepToString prints "null" instead of throwing.
        CLog.i(tag, "getHighResolutionOutputSizes(JPEG) : " + Arrays.deepToString(streamConfigurationMap.getHighResolutionOutputSizes(ImageFormat.JPEG)));
        CLog.i(tag, "getHighResolutionOutputSizes(YUV_420_888) : " + Arrays.deepToString(streamConfigurationMap.getHighResolutionOutputSizes(ImageFormat.YUV_420_888)));
        CLog.i(tag, "getHighSpeedVideoFpsRanges : " + Arrays.deepToString(streamConfigurationMap.getHighSpeedVideoFpsRanges()));
        CLog.i(tag, "getHighSpeedVideoSizes : " + Arrays.deepToString(streamConfigurationMap.getHighSpeedVideoSizes()));
        // Formats are printed as their integer codes, so ImageFormat.JPEG appears as 256 and
        // ImageFormat.YUV_420_888 as 35.
        CLog.i(tag, "getInputFormats : " + Arrays.toString(streamConfigurationMap.getInputFormats()));
        CLog.i(tag, "getOutputFormats : " + Arrays.toString(streamConfigurationMap.getOutputFormats()));
        CLog.i(tag, "getOutputSizes(JPEG) : " + Arrays.deepToString(streamConfigurationMap.getOutputSizes(ImageFormat.JPEG)));
        CLog.i(tag, "getOutputSizes(YUV_420_888) : " + Arrays.deepToString(streamConfigurationMap.getOutputSizes(ImageFormat.YUV_420_888)));
        // This overload queries by surface class instead of by format code and returns the sizes
        // that a SurfaceHolder-backed output can take.
        CLog.i(tag, "getOutputSizes(SurfaceHolder.class) : " + Arrays.deepToString(streamConfigurationMap.getOutputSizes(SurfaceHolder.class)));

        // In section 3, each vendor key is read by passing the same characteristics object and a
        // key constant to SemCameraCharacteristics.get. As in section 1, the printing style then
        // depends on whether the value is an array, a range, a decoded blob or a single value.
        CLog.w(tag, "< 3. Samsung Vendor CameraCharacteristics >");
        CLog.i(tag, "SAMSUNG CONTROL_AE_AVAILABLE_MODES : " + Arrays.toString(SemCameraCharacteristics.get(cameraCharacteristics, SemCameraCharacteristics.CONTROL_AE_AVAILABLE_MODES)));
        CLog.i(tag, "SAMSUNG CONTROL_AF_AVAILABLE_MODES : " + Arrays.toString(SemCameraCharacteristics.get(cameraCharacteristics, SemCameraCharacteristics.CONTROL_AF_AVAILABLE_MODES)));
        CLog.i(tag, "SAMSUNG CONTROL_AVAILABLE_BURST_SHOT_FPS : " + Arrays.toString(SemCameraCharacteristics.get(cameraCharacteristics, SemCameraCharacteristics.CONTROL_AVAILABLE_BURST_SHOT_FPS)));
        CLog.i(tag, "SAMSUNG CONTROL_AVAILABLE_EFFECTS : " + Arrays.toString(SemCameraCharacteristics.get(cameraCharacteristics, SemCameraCharacteristics.CONTROL_AVAILABLE_EFFECTS)));
        // The vendor int array goes to ArrayUtils.convertIntArrayToRange, and the returned object
        // is concatenated, unlike the plain Arrays.toString lines around it. The same helper
        // handles the colour temperature, WB level and sensitivity keys further down.
        CLog.i(tag, "SAMSUNG CONTROL_AVAILABLE_FACE_LOCK_FPS_RANGE : " + ArrayUtils.convertIntArrayToRange(SemCameraCharacteristics.get(cameraCharacteristics, SemCameraCharacteristics.CONTROL_AVAILABLE_FACE_LOCK_FPS_RANGE)));
        // Kept in a local variable, not written inline, because the same array has to be sorted
        // before it is printed.
        final int[] availableFeatures = SemCameraCharacteristics.get(cameraCharacteristics, SemCameraCharacteristics.CONTROL_AVAILABLE_FEATURES);
        // When the device has no CONTROL_AVAILABLE_FEATURES value, the sort is skipped and "null"
        // is printed, like other absent keys. Otherwise Arrays.sort reorders the returned array in
        // place so the log lists features in ascending order, e.g. [7, 2, 5] is printed as [2, 5, 7].
        if (availableFeatures != null) {
            Arrays.sort(availableFeatures);
        }
        CLog.i(tag, "SAMSUNG CONTROL_AVAILABLE_FEATURES : " + Arrays.toString(availableFeatures));
        // After the sort, the remaining keys go back to being read and printed within a single
        // statement.
        CLog.i(tag, "SAMSUNG CONTROL_AWB_AVAILABLE_MODES : " + Arrays.toString(SemCameraCharacteristics.get(cameraCharacteristics, SemCameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES)));
        CLog.i(tag, "SAMSUNG CONTROL_COLOR_TEMPERATURE_RANGE : " + ArrayUtils.convertIntArrayToRange(SemCameraCharacteristics.get(cameraCharacteristics, SemCameraCharacteristics.CONTROL_COLOR_TEMPERATURE_RANGE)));
        // This key uses convertIntArrayToRangeList instead of convertIntArrayToRange, so its int
        // array is printed as a list of ranges and not as a single one.
        CLog.i(tag, "SAMSUNG CONTROL_EFFECT_AE_AVAILABLE_TARGET_FPS_RANGES : " + ArrayUtils.convertIntArrayToRangeList(SemCameraCharacteristics.get(cameraCharacteristics, SemCameraCharacteristics.CONTROL_EFFECT_AE_AVAILABLE_TARGET_FPS_RANGES)));
        CLog.i(tag, "SAMSUNG CONTROL_HAND_GESTURE_AVAILABLE_TYPES : " + Arrays.toString(SemCameraCharacteristics.get(cameraCharacteristics, SemCameraCharacteristics.CONTROL_HAND_GESTURE_AVAILABLE_TYPES)));
        CLog.i(tag, "SAMSUNG CONTROL_LENS_DISTORTION_CORRECTION_AVAILABLE_MODES : " + Arrays.toString(SemCameraCharacteristics.get(cameraCharacteristics, SemCameraCharacteristics.CONTROL_LENS_DISTORTION_CORRECTION_AVAILABLE_MODES)));
        CLog.i(tag, "SAMSUNG CONTROL_LIVE_HDR_AVAILABLE_MODES : " + Arrays.toString(SemCameraCharacteristics.get(cameraCharacteristics, SemCameraCharacteristics.CONTROL_LIVE_HDR_AVAILABLE_MODES)));
        CLog.i(tag, "SAMSUNG CONTROL_LL_HDR_EV_COMPENSATION_LIST : " + Arrays.toString(SemCameraCharacteristics.get(cameraCharacteristics, SemCameraCharacteristics.CONTROL_LL_HDR_EV_COMPENSATION_LIST)));
        CLog.i(tag, "SAMSUNG CONTROL_METERING_AVAILABLE_MODES : " + Arrays.toString(SemCameraCharacteristics.get(cameraCharacteristics, SemCameraCharacteristics.CONTROL_METERING_AVAILABLE_MODES)));
        CLog.i(tag, "SAMSUNG CONTROL_MF_HDR_EV_COMPENSATION_LIST : " + Arrays.toString(SemCameraCharacteristics.get(cameraCharacteristics, SemCameraCharacteristics.CONTROL_MF_HDR_EV_COMPENSATION_LIST)));
        CLog.i(tag, "SAMSUNG CONTROL_MULTI_AF_AVAILABLE_MODES : " + Arrays.toString(SemCameraCharacteristics.get(cameraCharacteristics, SemCameraCharacteristics.CONTROL_MULTI_AF_AVAILABLE_MODES)));
        // A single value concatenated directly, so a missing key prints "null" and a present one
        // prints through its own toString.
        CLog.i(tag, "SAMSUNG CONTROL_PAF_AVAILABLE : " + SemCameraCharacteristics.get(cameraCharacteristics, SemCameraCharacteristics.CONTROL_PAF_AVAILABLE));
        CLog.i(tag, "SAMSUNG CONTROL_PET_DETECTOR_VERSION_INFO : " + Arrays.toString(SemCameraCharacteristics.get(cameraCharacteristics, SemCameraCharacteristics.CONTROL_PET_DETECTOR_VERSION_INFO)));
        // The vendor value is decoded by CamCapabilityContainer.SsmCapability.unMarshal, toArray
        // turns the result into an array, and Arrays.toString then prints each element's toString
        // inside one bracketed list.
        CLog.i(tag, "SAMSUNG CONTROL_SSM_RECORDABLE_IMAGE_COUNT : " + Arrays.toString(CamCapabilityContainer.SsmCapability.unMarshal(SemCameraCharacteristics.get(cameraCharacteristics, SemCameraCharacteristics.CONTROL_SSM_RECORDABLE_IMAGE_COUNT)).toArray()));
        CLog.i(tag, "SAMSUNG CONTROL_WB_LEVEL_RANGE : " + ArrayUtils.convertIntArrayToRange(SemCameraCharacteristics.get(cameraCharacteristics, SemCameraCharacteristics.CONTROL_WB_LEVEL_RANGE)));
        // Of all the StreamConfig.unMarshal calls, only this one passes true; every
        // stream-configuration key below passes false. That flag is the only difference between
        // decoding the depth entries and decoding the others.
        CLog.i(tag, "SAMSUNG DEPTH_AVAILABLE_DEPTH_STREAM_CONFIGURATIONS : " +
                 Arrays.toString(CamCapabilityContainer.StreamConfig.unMarshal(SemCameraCharacteristics.get(cameraCharacteristics, SemCameraCharacteristics.DEPTH_AVAILABLE_DEPTH_STREAM_CONFIGURATIONS), true).toArray()));
        // Calibration tables are byte arrays. Only their length is logged, never their contents,
        // so a 2048-byte table appears as "length - 2048".
        byte[] depthLut = SemCameraCharacteristics.get(cameraCharacteristics, SemCameraCharacteristics.DEPTH_CALIBRATION);
        // The explicit null test is needed because calling length on an absent key's null array
        // would throw. With the test, a missing table prints "null" like the other absent keys.
        CLog.i(tag, "SAMSUNG DEPTH_CALIBRATION : " + (depthLut == null ? "null" : ("length - " + depthLut.length)));
        CLog.i(tag, "SAMSUNG JPEG_AVAILABLE_THUMBNAIL_SIZES : " + Arrays.deepToString(SemCameraCharacteristics.get(cameraCharacteristics, SemCameraCharacteristics.JPEG_AVAILABLE_THUMBNAIL_SIZES)));
        CLog.i(tag, "SAMSUNG LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION_OPERATION_MODES : " + Arrays.toString(SemCameraCharacteristics.get(cameraCharacteristics, SemCameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION_OPERATION_MODES)));
        CLog.i(tag, "SAMSUNG LENS_INFO_HORIZONTAL_VIEW_ANGLES : " + Arrays.toString(SemCameraCharacteristics.get(cameraCharacteristics, SemCameraCharacteristics.LENS_INFO_HORIZONTAL_VIEW_ANGLES)));
        // Same length-only pattern as the depth table. The null test keeps a camera without this
        // table from throwing at lut.length.
        byte[] lut = SemCameraCharacteristics.get(cameraCharacteristics, SemCameraCharacteristics.LOGICAL_MULTI_CAMERA_DUAL_CALIBRATION);
        CLog.i(tag, "SAMSUNG LOGICAL_MULTI_CAMERA_DUAL_CALIBRATION : " + (lut == null ? "null" : ("length - " + lut.length)));
        CLog.i(tag, "SAMSUNG LOGICAL_MULTI_CAMERA_MAIN_PHYSICAL_ID : " + SemCameraCharacteristics.get(cameraCharacteristics, SemCameraCharacteristics.LOGICAL_MULTI_CAMERA_MAIN_PHYSICAL_ID));
        // The crop, full, tetra, sub, plain picture, preview and thumbnail configuration keys all
        // go through StreamConfig.unMarshal with false. Each prints its decoded entries through
        // toArray and Arrays.toString.
        CLog.i(tag, "SAMSUNG SCALER_AVAILABLE_CROP_PICTURE_STREAM_CONFIGURATIONS : " +
                 Arrays.toString(CamCapabilityContainer.StreamConfig.unMarshal(SemCameraCharacteristics.get(cameraCharacteristics, SemCameraCharacteristics.SCALER_AVAILABLE_CROP_PICTURE_STREAM_CONFIGURATIONS), false).toArray()));
        CLog.i(tag, "SAMSUNG SCALER_AVAILABLE_CROP_PREVIEW_STREAM_CONFIGURATIONS : " +
                 Arrays.toString(CamCapabilityContainer.StreamConfig.unMarshal(SemCameraCharacteristics.get(cameraCharacteristics, SemCameraCharacteristics.SCALER_AVAILABLE_CROP_PREVIEW_STREAM_CONFIGURATIONS), false).toArray()));
        CLog.i(tag, "SAMSUNG SCALER_AVAILABLE_CROP_TETRA_PICTURE_STREAM_CONFIGURATIONS : " +
                 Arrays.toString(CamCapabilityContainer.StreamConfig.unMarshal(SemCameraCharacteristics.get(cameraCharacteristics, SemCameraCharacteristics.SCALER_AVAILABLE_CROP_TETRA_PICTURE_STREAM_CONFIGURATIONS), false).toArray()));
        CLog.i(tag, "SAMSUNG SCALER_AVAILABLE_FULL_PICTURE_STREAM_CONFIGURATIONS : " +
                 Arrays.toString(CamCapabilityContainer.StreamConfig.unMarshal(SemCameraCharacteristics.get(cameraCharacteristics, SemCameraCharacteristics.SCALER_AVAILABLE_FULL_PICTURE_STREAM_CONFIGURATIONS), false).toArray()));
        CLog.i(tag, "SAMSUNG SCALER_AVAILABLE_FULL_PREVIEW_STREAM_CONFIGURATIONS : " +
                 Arrays.toString(CamCapabilityContainer.StreamConfig.unMarshal(SemCameraCharacteristics.get(cameraCharacteristics, SemCameraCharacteristics.SCALER_AVAILABLE_FULL_PREVIEW_STREAM_CONFIGURATIONS), false).toArray()));
        CLog.i(tag, "SAMSUNG SCALER_AVAILABLE_FULL_TETRA_PICTURE_STREAM_CONFIGURATIONS : " +
                 Arrays.toString(CamCapabilityContainer.StreamConfig.unMarshal(SemCameraCharacteristics.get(cameraCharacteristics, SemCameraCharacteristics.SCALER_AVAILABLE_FULL_TETRA_PICTURE_STREAM_CONFIGURATIONS), false).toArray()));
        // High-speed video configurations use their own decoder,
        // HighSpeedVideoStreamConfig.unMarshal, instead of StreamConfig, and take no boolean flag.
        CLog.i(tag, "SAMSUNG SCALER_AVAILABLE_HIGH_SPEED_VIDEO_CONFIGURATIONS : " +
                 Arrays.toString(CamCapabilityContainer.HighSpeedVideoStreamConfig.unMarshal(SemCameraCharacteristics.get(cameraCharacteristics, SemCameraCharacteristics.SCALER_AVAILABLE_HIGH_SPEED_VIDEO_CONFIGURATIONS)).toArray()));
        // The vendor max zoom is printed separately from the standard
        // SCALER_AVAILABLE_MAX_DIGITAL_ZOOM in section 1. Each line reads only its own key.
        CLog.i(tag, "SAMSUNG SCALER_AVAILABLE_MAX_DIGITAL_ZOOM : " + SemCameraCharacteristics.get(cameraCharacteristics, SemCameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM));
        // The zoom lists are arrays printed with Arrays.toString, while the min and max values
        // next to them are concatenated as single values.
        CLog.i(tag, "SAMSUNG SCALER_AVAILABLE_MAX_DIGITAL_ZOOM_LIST : " + Arrays.toString(SemCameraCharacteristics.get(cameraCharacteristics, SemCameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM_LIST)));
        CLog.i(tag, "SAMSUNG SCALER_AVAILABLE_MIN_DIGITAL_ZOOM : " + SemCameraCharacteristics.get(cameraCharacteristics, SemCameraCharacteristics.SCALER_AVAILABLE_MIN_DIGITAL_ZOOM));
        CLog.i(tag, "SAMSUNG SCALER_AVAILABLE_MIN_DIGITAL_ZOOM_LIST : " + Arrays.toString(SemCameraCharacteristics.get(cameraCharacteristics, SemCameraCharacteristics.SCALER_AVAILABLE_MIN_DIGITAL_ZOOM_LIST)));
        CLog.i(tag, "SAMSUNG SCALER_AVAILABLE_PICTURE_STREAM_CONFIGURATIONS : " +
                 Arrays.toString(CamCapabilityContainer.StreamConfig.unMarshal(SemCameraCharacteristics.get(cameraCharacteristics, SemCameraCharacteristics.SCALER_AVAILABLE_PICTURE_STREAM_CONFIGURATIONS), false).toArray()));
        CLog.i(tag, "SAMSUNG SCALER_AVAILABLE_SUB_PICTURE_STREAM_CONFIGURATIONS : " +
                 Arrays.toString(CamCapabilityContainer.StreamConfig.unMarshal(SemCameraCharacteristics.get(cameraCharacteristics, SemCameraCharacteristics.SCALER_AVAILABLE_SUB_PICTURE_STREAM_CONFIGURATIONS), false).toArray()));
        CLog.i(tag, "SAMSUNG SCALER_AVAILABLE_PREVIEW_STREAM_CONFIGURATIONS : " +
                 Arrays.toString(CamCapabilityContainer.StreamConfig.unMarshal(SemCameraCharacteristics.get(cameraCharacteristics, SemCameraCharacteristics.SCALER_AVAILABLE_PREVIEW_STREAM_CONFIGURATIONS), false).toArray()));
        // The super night, super resolution and UDC raw configuration keys are decoded by
        // RawStreamConfig.unMarshal, which takes no boolean flag, unlike StreamConfig.
        CLog.i(tag, "SAMSUNG SCALER_AVAILABLE_SUPER_NIGHT_RAW_STREAM_CONFIGURATIONS : " +
                 Arrays.toString(CamCapabilityContainer.RawStreamConfig.unMarshal(SemCameraCharacteristics.get(cameraCharacteristics, SemCameraCharacteristics.SCALER_AVAILABLE_SUPER_NIGHT_RAW_STREAM_CONFIGURATIONS)).toArray()));
        CLog.i(tag, "SAMSUNG SCALER_AVAILABLE_SUPER_RESOLUTION_RAW_STREAM_CONFIGURATIONS : " +
                 Arrays.toString(CamCapabilityContainer.RawStreamConfig.unMarshal(SemCameraCharacteristics.get(cameraCharacteristics, SemCameraCharacteristics.SCALER_AVAILABLE_SUPER_RESOLUTION_RAW_STREAM_CONFIGURATIONS)).toArray()));
        CLog.i(tag, "SAMSUNG SCALER_AVAILABLE_UDC_RAW_STREAM_CONFIGURATIONS : " +
                 Arrays.toString(CamCapabilityContainer.RawStreamConfig.unMarshal(SemCameraCharacteristics.get(cameraCharacteristics, SemCameraCharacteristics.SCALER_AVAILABLE_UDC_RAW_STREAM_CONFIGURATIONS)).toArray()));
        CLog.i(tag, "SAMSUNG SCALER_AVAILABLE_TETRA_PICTURE_STREAM_CONFIGURATIONS : " +
                 Arrays.toString(CamCapabilityContainer.StreamConfig.unMarshal(SemCameraCharacteristics.get(cameraCharacteristics, SemCameraCharacteristics.SCALER_AVAILABLE_TETRA_PICTURE_STREAM_CONFIGURATIONS), false).toArray()));
        CLog.i(tag, "SAMSUNG SCALER_AVAILABLE_THUMBNAIL_STREAM_CONFIGURATIONS : " +
                 Arrays.toString(CamCapabilityContainer.StreamConfig.unMarshal(SemCameraCharacteristics.get(cameraCharacteristics, SemCameraCharacteristics.SCALER_AVAILABLE_THUMBNAIL_STREAM_CONFIGURATIONS), false).toArray()));
        // The video and video beauty configuration keys share VideoStreamConfig.unMarshal and are
        // printed the same way as the other decoded lists.
        CLog.i(tag, "SAMSUNG SCALER_AVAILABLE_VIDEO_CONFIGURATIONS : " +
                 Arrays.toString(CamCapabilityContainer.VideoStreamConfig.unMarshal(SemCameraCharacteristics.get(cameraCharacteristics, SemCameraCharacteristics.SCALER_AVAILABLE_VIDEO_CONFIGURATIONS)).toArray()));
        CLog.i(tag, "SAMSUNG SCALER_AVAILABLE_VIDEO_BEAUTY_CONFIGURATIONS : " +
                 Arrays.toString(CamCapabilityContainer.VideoStreamConfig.unMarshal(SemCameraCharacteristics.get(cameraCharacteristics, SemCameraCharacteristics.SCALER_AVAILABLE_VIDEO_BEAUTY_CONFIGURATIONS)).toArray()));
        CLog.i(tag, "SAMSUNG SCALER_FLIP_AVAILABLE_MODES : " + Arrays.toString(SemCameraCharacteristics.get(cameraCharacteristics, SemCameraCharacteristics.SCALER_FLIP_AVAILABLE_MODES)));
        CLog.i(tag, "SAMSUNG SCALER_ZOOM_MAP_RATIO : " + SemCameraCharacteristics.get(cameraCharacteristics, SemCameraCharacteristics.SCALER_ZOOM_MAP_RATIO));
        // Several vendor keys from here on share a name with standard keys dumped in section 1,
        // such as the black level pattern, exposure range, sensitivity range and white level. Each
        // line reads only the vendor key.
        CLog.i(tag, "SAMSUNG SENSOR_BLACK_LEVEL_PATTERN : " + SemCameraCharacteristics.get(cameraCharacteristics, SemCameraCharacteristics.SENSOR_BLACK_LEVEL_PATTERN));
        CLog.i(tag, "SAMSUNG SENSOR_INFO_PHYSICAL_TYPE : " + SemCameraCharacteristics.get(cameraCharacteristics, SemCameraCharacteristics.SENSOR_INFO_PHYSICAL_TYPE));
        CLog.i(tag, "SAMSUNG SENSOR_INFO_CROP_ACTIVE_ARRAY_SIZE : " + SemCameraCharacteristics.get(cameraCharacteristics, SemCameraCharacteristics.SENSOR_INFO_CROP_ACTIVE_ARRAY_SIZE));
        // This is the one range key passed to convertLongArrayToRange and not to the int variant
        // used for the other vendor ranges.
        CLog.i(tag, "SAMSUNG SENSOR_INFO_EXPOSURE_TIME_RANGE : " + ArrayUtils.convertLongArrayToRange(SemCameraCharacteristics.get(cameraCharacteristics, SemCameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE)));
        CLog.i(tag, "SAMSUNG SENSOR_INFO_FULL_ACTIVE_ARRAY_SIZE : " + SemCameraCharacteristics.get(cameraCharacteristics, SemCameraCharacteristics.SENSOR_INFO_FULL_ACTIVE_ARRAY_SIZE));
        // A third length-only byte table. It is null-checked like the depth and dual calibration
        // tables, so an absent key prints "null".
        byte[] intrinsicCalibrationLut = SemCameraCharacteristics.get(cameraCharacteristics, SemCameraCharacteristics.SENSOR_INFO_INTRINSIC_CALIBRATION);
        CLog.i(tag, "SAMSUNG SENSOR_INFO_INTRINSIC_CALIBRATION : " + (intrinsicCalibrationLut == null ? "null" : ("length - " + intrinsicCalibrationLut.length)));
        CLog.i(tag, "SAMSUNG SENSOR_INFO_SENSITIVITY_RANGE : " + ArrayUtils.convertIntArrayToRange(SemCameraCharacteristics.get(cameraCharacteristics, SemCameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE)));
        // Printed element by element with Arrays.toString, so the log shows the array's individual
        // values in brackets and not a joined piece of text.
        CLog.i(tag, "SAMSUNG SENSOR_INFO_SENSOR_NAME : " + Arrays.toString(SemCameraCharacteristics.get(cameraCharacteristics, SemCameraCharacteristics.SENSOR_INFO_SENSOR_NAME)));
        // This is the last value logged. No closing banner follows, so the dump ends with this
        // line.
        CLog.i(tag, "SAMSUNG SENSOR_INFO_WHITE_LEVEL : " + SemCameraCharacteristics.get(cameraCharacteristics, SemCameraCharacteristics.SENSOR_INFO_WHITE_LEVEL));
    }
}
