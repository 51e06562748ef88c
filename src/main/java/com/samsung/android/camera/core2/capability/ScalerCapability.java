/*
 * Reads the scaler capabilities of one camera from vendor keys (through SemCameraCharacteristics)
 * and from the standard StreamConfigurationMap. It converts them into sorted size lists,
 * frame-rate ranges and stream configurations. Most getters compute their value on the first call
 * and keep it in a field, or per format in a ConcurrentHashMap, then return that same object
 * afterward. The picture and preview getters share one path: unMarshal the int array, keep one
 * image format, drop duplicate sizes, sort, and wrap the list read-only. Only the tetra picture
 * getter reads a physical camera's characteristics on each call and falls back key by key to the
 * logical camera's JPEG list.
 */
package com.samsung.android.camera.core2.capability;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Range;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapabilityContainer;
import com.samsung.android.camera.core2.local.vendorkey.SemCameraCharacteristics;
import com.samsung.android.camera.core2.local.vendorkey.SemCameraMetadata;
import com.samsung.android.camera.core2.util.ArrayUtils;
import com.samsung.android.camera.core2.util.CLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds only the characteristics given at construction plus the caches its getters fill. No cache
 * entry is ever cleared, so each value reflects the characteristics as they were at its first
 * read.
 */
public class ScalerCapability {

    /**
     * Used for the verbose traces of the tetra picture getter and for the error logs of the
     * high-speed ...For lookups.
     */
    private final static CLog.Tag TAG = new CLog.Tag(ScalerCapability.class.getSimpleName());

    private final CameraCharacteristics mCameraCharacteristics;
    /**
     * Fetched once in the constructor. Every StreamConfigurationMap-based getter below
     * dereferences it directly, so the characteristics must carry SCALER_STREAM_CONFIGURATION_MAP.
     */
    private final StreamConfigurationMap mStreamConfigurationMap;

    /**
     * Per-format cache keyed by the requested format code. A format the platform reports nothing
     * for is stored as an empty list, so it is looked up only once.
     */
    private final Map<Integer, List<Size>> mScalerAvailableHighResolutionOutputSizes = new ConcurrentHashMap<>();
    /**
     * Values are arrays returned to callers as they are, so all callers of one format share a
     * single array and must treat it as read-only.
     */
    private final Map<Integer, Size[]> mScalerAvailableInputSizes = new ConcurrentHashMap<>();
    /**
     * Integer format keys and Class keys share this map. An Integer never equals a Class, so the
     * two getScalerAvailableOutputSizes overloads cannot overwrite each other's entries:
     * ImageFormat.JPEG is stored under its boxed int, and a surface class is stored under the
     * Class itself.
     */
    private final Map<Object, List<Size>> mScalerAvailableOutputSizes = new ConcurrentHashMap<>();
    /**
     * In each lazy field below, null means not yet read. A getter whose source still yields null
     * stores null again, so its key is read again on the next call.
     */
    private List<Size> mSamsungScalerAvailableCropJpegPictureSizes = null;
    private List<Size> mSamsungScalerAvailableCropPreviewSizes = null;
    private List<Size> mSamsungScalerAvailableFullJpegPictureSizes = null;
    private List<Size> mSamsungScalerAvailableFullPreviewSizes = null;
    private List<CamCapabilityContainer.HighSpeedVideoStreamConfig> mSamsungScalerAvailableHighSpeedVideoConfigurations = null;
    private List<Size> mSamsungScalerAvailableJpegPictureSizes = null;
    private List<Size> mSamsungScalerAvailableSubJpegPictureSizes = null;
    private Float mScalerAvailableMaxDigitalZoom = null;
    private float[] mSamsungScalerAvailableMaxDigitalZoomList = null;
    private Float mSamsungScalerAvailableMinDigitalZoom = null;
    private float[] mSamsungScalerAvailableMinDigitalZoomList = null;
    private List<Size> mSamsungScalerAvailablePreviewSizes = null;
    private List<CamCapabilityContainer.RawStreamConfig> mSamsungScalerAvailableSuperNightRawStreamConfigs = null;
    private List<CamCapabilityContainer.RawStreamConfig> mSamsungScalerAvailableSuperResolutionRawStreamConfigs = null;
    private List<CamCapabilityContainer.RawStreamConfig> mSamsungScalerAvailableUdcRawStreamConfigs = null;
    private List<Size> mSamsungScalerAvailableThumbnailSizes = null;
    private List<CamCapabilityContainer.VideoStreamConfig> mSamsungScalerAvailableVideoBeautyConfigurations = null;
    private List<CamCapabilityContainer.VideoStreamConfig> mSamsungScalerAvailableVideoConfigurations = null;
    private int[] mSamsungScalerFlipAvailableModes = null;
    private List<Range<Integer>> mScalerAvailableHighSpeedVideoFpsRanges = null;
    private List<Size> mScalerAvailableHighSpeedVideoSizes = null;
    private int[] mScalerAvailableInputFormats = null;
    private int[] mScalerAvailableOutputFormats = null;
    private Integer mScalerCroppingType = null;
    private Float mScalerZoomMapRatio = null;
    /**
     * Maps physical camera ids to their characteristics. Only the tetra picture getter reads it,
     * and the reference is kept exactly as passed in.
     */
    private Map<String, CameraCharacteristics> mPhysicalCameraCharacteristicsMap;

    /**
     * Only the stream configuration map is fetched eagerly; every other value waits until its
     * getter is first called.
     */
    public ScalerCapability(CameraCharacteristics cameraCharacteristics, Map<String, CameraCharacteristics> physicalCameraCharacteristicsMap) {
        mCameraCharacteristics = cameraCharacteristics;
        mStreamConfigurationMap = mCameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        mPhysicalCameraCharacteristicsMap = physicalCameraCharacteristicsMap;
    }

    /**
     * The list is sorted with HighSpeedVideoStreamConfig's natural ordering before being wrapped,
     * so unMarshal must return a modifiable list. A missing key caches an immutable empty list, so
     * the key is never read again.
     */
    public List<CamCapabilityContainer.HighSpeedVideoStreamConfig> getSamsungScalerAvailableHighSpeedVideoConfigurations() {
        if (mSamsungScalerAvailableHighSpeedVideoConfigurations == null) {

            int[] array = SemCameraCharacteristics.get(
                    mCameraCharacteristics, SemCameraCharacteristics.SCALER_AVAILABLE_HIGH_SPEED_VIDEO_CONFIGURATIONS);

            if (array != null) {
                List<CamCapabilityContainer.HighSpeedVideoStreamConfig> list = CamCapabilityContainer.HighSpeedVideoStreamConfig.unMarshal(array);
                Collections.sort(list);

                mSamsungScalerAvailableHighSpeedVideoConfigurations = Collections.unmodifiableList(list);

            } else {
                mSamsungScalerAvailableHighSpeedVideoConfigurations = Collections.emptyList();
            }
        }
        return mSamsungScalerAvailableHighSpeedVideoConfigurations;
    }

    /**
     * Prefers the vendor max-zoom key and falls back to the standard
     * SCALER_AVAILABLE_MAX_DIGITAL_ZOOM only when the vendor value is null. If both are null, the
     * method returns null and tries both keys again on the next call.
     */
    public Float getScalerAvailableMaxDigitalZoom() {
        if (mScalerAvailableMaxDigitalZoom == null) {
            mScalerAvailableMaxDigitalZoom = SemCameraCharacteristics.get(mCameraCharacteristics, SemCameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);

            if (mScalerAvailableMaxDigitalZoom == null) {
                mScalerAvailableMaxDigitalZoom = mCameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
            }
        }
        return mScalerAvailableMaxDigitalZoom;
    }

    /**
     * A missing key becomes an empty array, so after the first call the field is never null and
     * the key is not read again. The cached array itself goes to every caller.
     */
    public float[] getSamsungScalerAvailableMaxDigitalZoomList() {
        if (mSamsungScalerAvailableMaxDigitalZoomList == null) {
            mSamsungScalerAvailableMaxDigitalZoomList = Optional.ofNullable(SemCameraCharacteristics.get(mCameraCharacteristics,
                    SemCameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM_LIST)).orElse(new float[0]);
        }
        return mSamsungScalerAvailableMaxDigitalZoomList;
    }

    /**
     * A missing key yields 1.0f, so this getter never returns null and reads the key at most once.
     */
    public Float getSamsungScalerAvailableMinDigitalZoom() {
        if (mSamsungScalerAvailableMinDigitalZoom == null) {
            mSamsungScalerAvailableMinDigitalZoom = Optional.ofNullable(SemCameraCharacteristics.get(mCameraCharacteristics,
                    SemCameraCharacteristics.SCALER_AVAILABLE_MIN_DIGITAL_ZOOM)).orElse(1.0f);
        }
        return mSamsungScalerAvailableMinDigitalZoom;
    }

    /**
     * Same rule as the max zoom list: an empty array when the key is absent, cached and shared.
     */
    public float[] getSamsungScalerAvailableMinDigitalZoomList() {
        if (mSamsungScalerAvailableMinDigitalZoomList == null) {
            mSamsungScalerAvailableMinDigitalZoomList = Optional.ofNullable(SemCameraCharacteristics.get(mCameraCharacteristics,
                    SemCameraCharacteristics.SCALER_AVAILABLE_MIN_DIGITAL_ZOOM_LIST)).orElse(new float[0]);
        }
        return mSamsungScalerAvailableMinDigitalZoomList;
    }

    /**
     * Keeps only the JPEG entries of the crop picture configuration. For example, entries
     * 4000x3000 JPEG, 4000x3000 JPEG and 1920x1080 in another format give a one-element list
     * holding 4000x3000.
     */
    public List<Size> getSamsungScalerAvailableCropJpegPictureSizes() {
        if (mSamsungScalerAvailableCropJpegPictureSizes == null) {
            int[] array = SemCameraCharacteristics.get(mCameraCharacteristics,
                    SemCameraCharacteristics.SCALER_AVAILABLE_CROP_PICTURE_STREAM_CONFIGURATIONS);

            if (array != null) {

                List<CamCapabilityContainer.StreamConfig> streamConfigs = CamCapabilityContainer.StreamConfig.unMarshal(array, false);
                Set<Size> picture = new HashSet<>();
                // The switch has a single case, so every format other than JPEG is skipped. Adding
                // a case here would widen the set of formats that contribute sizes.
                for (CamCapabilityContainer.StreamConfig config : streamConfigs) {
                    switch (config.getFormat()) {
                        case ImageFormat.JPEG:
                            picture.add(config.getSize());
                            break;
                    }
                }
                // The HashSet has no defined order, so the sort after copying is what makes the
                // returned order repeatable from run to run.
                List<Size> pictureList = new ArrayList<>(picture);
                pictureList = ArrayUtils.sortSizeList(pictureList, 0);

                mSamsungScalerAvailableCropJpegPictureSizes = Collections.unmodifiableList(pictureList);

            } else {
                mSamsungScalerAvailableCropJpegPictureSizes = Collections.emptyList();
            }
        }
        return mSamsungScalerAvailableCropJpegPictureSizes;
    }

    /**
     * Same decode path as the crop picture sizes, but it keeps ImageFormat.PRIVATE entries instead
     * of JPEG.
     */
    public List<Size> getSamsungScalerAvailableCropPreviewSizes() {
        if (mSamsungScalerAvailableCropPreviewSizes == null) {
            int[] array = SemCameraCharacteristics.get(mCameraCharacteristics,
                    SemCameraCharacteristics.SCALER_AVAILABLE_CROP_PREVIEW_STREAM_CONFIGURATIONS);

            if (array != null) {

                List<CamCapabilityContainer.StreamConfig> streamConfigs = CamCapabilityContainer.StreamConfig.unMarshal(array, false);
                Set<Size> preview = new HashSet<>();
                for (CamCapabilityContainer.StreamConfig config : streamConfigs) {
                    // Only PRIVATE entries pass; a JPEG entry of the same size is ignored here.
                    switch (config.getFormat()) {
                        case ImageFormat.PRIVATE:
                            preview.add(config.getSize());
                            break;
                    }
                }
                List<Size> previewList = new ArrayList<>(preview);
                previewList = ArrayUtils.sortSizeList(previewList, 0);

                mSamsungScalerAvailableCropPreviewSizes = Collections.unmodifiableList(previewList);

            } else {
                mSamsungScalerAvailableCropPreviewSizes = Collections.emptyList();
            }
        }
        return mSamsungScalerAvailableCropPreviewSizes;
    }

    /**
     * Same JPEG filter, deduplication and sort, applied to the full picture configuration key.
     */
    public List<Size> getSamsungScalerAvailableFullJpegPictureSizes() {
        if (mSamsungScalerAvailableFullJpegPictureSizes == null) {
            int[] array = SemCameraCharacteristics.get(mCameraCharacteristics,
                    SemCameraCharacteristics.SCALER_AVAILABLE_FULL_PICTURE_STREAM_CONFIGURATIONS);

            if (array != null) {

                List<CamCapabilityContainer.StreamConfig> streamConfigs = CamCapabilityContainer.StreamConfig.unMarshal(array, false);
                Set<Size> picture = new HashSet<>();
                for (CamCapabilityContainer.StreamConfig config : streamConfigs) {
                    switch (config.getFormat()) {
                        case ImageFormat.JPEG:
                            picture.add(config.getSize());
                            break;
                    }
                }
                List<Size> pictureList = new ArrayList<>(picture);
                pictureList = ArrayUtils.sortSizeList(pictureList, 0);

                mSamsungScalerAvailableFullJpegPictureSizes = Collections.unmodifiableList(pictureList);

            } else {
                mSamsungScalerAvailableFullJpegPictureSizes = Collections.emptyList();
            }
        }
        return mSamsungScalerAvailableFullJpegPictureSizes;
    }

    /**
     * PRIVATE-format counterpart of the full picture sizes, read from the full preview
     * configuration key.
     */
    public List<Size> getSamsungScalerAvailableFullPreviewSizes() {
        if (mSamsungScalerAvailableFullPreviewSizes == null) {
            int[] array = SemCameraCharacteristics.get(mCameraCharacteristics,
                    SemCameraCharacteristics.SCALER_AVAILABLE_FULL_PREVIEW_STREAM_CONFIGURATIONS);

            if (array != null) {

                List<CamCapabilityContainer.StreamConfig> streamConfigs = CamCapabilityContainer.StreamConfig.unMarshal(array, false);
                Set<Size> preview = new HashSet<>();
                for (CamCapabilityContainer.StreamConfig config : streamConfigs) {
                    switch (config.getFormat()) {
                        case ImageFormat.PRIVATE:
                            preview.add(config.getSize());
                            break;
                    }
                }
                List<Size> previewList = new ArrayList<>(preview);
                previewList = ArrayUtils.sortSizeList(previewList, 0);

                mSamsungScalerAvailableFullPreviewSizes = Collections.unmodifiableList(previewList);

            } else {
                mSamsungScalerAvailableFullPreviewSizes = Collections.emptyList();
            }
        }
        return mSamsungScalerAvailableFullPreviewSizes;
    }

    /**
     * This list is also the last fallback of the tetra picture getter. If it is empty, that getter
     * returns an empty list as well.
     */
    public List<Size> getSamsungScalerAvailableJpegPictureSizes() {
        if (mSamsungScalerAvailableJpegPictureSizes == null) {
            int[] array = SemCameraCharacteristics.get(mCameraCharacteristics,
                    SemCameraCharacteristics.SCALER_AVAILABLE_PICTURE_STREAM_CONFIGURATIONS);

            if (array != null) {

                List<CamCapabilityContainer.StreamConfig> streamConfigs = CamCapabilityContainer.StreamConfig.unMarshal(array, false);
                Set<Size> picture = new HashSet<>();
                for (CamCapabilityContainer.StreamConfig config : streamConfigs) {
                    switch (config.getFormat()) {
                        case ImageFormat.JPEG:
                            picture.add(config.getSize());
                            break;
                    }
                }
                List<Size> pictureList = new ArrayList<>(picture);
                pictureList = ArrayUtils.sortSizeList(pictureList, 0);

                mSamsungScalerAvailableJpegPictureSizes = Collections.unmodifiableList(pictureList);

            } else {
                mSamsungScalerAvailableJpegPictureSizes = Collections.emptyList();
            }
        }
        return mSamsungScalerAvailableJpegPictureSizes;
    }

    /**
     * Keeps PRIVATE entries of the general preview configuration, with the same deduplication and
     * sort as the other preview getters.
     */
    public List<Size> getSamsungScalerAvailablePreviewSizes() {
        if (mSamsungScalerAvailablePreviewSizes == null) {
            int[] array = SemCameraCharacteristics.get(mCameraCharacteristics,
                    SemCameraCharacteristics.SCALER_AVAILABLE_PREVIEW_STREAM_CONFIGURATIONS);

            if (array != null) {

                List<CamCapabilityContainer.StreamConfig> streamConfigs = CamCapabilityContainer.StreamConfig.unMarshal(array, false);
                Set<Size> preview = new HashSet<>();
                for (CamCapabilityContainer.StreamConfig config : streamConfigs) {
                    switch (config.getFormat()) {
                        case ImageFormat.PRIVATE:
                            preview.add(config.getSize());
                            break;
                    }
                }
                List<Size> previewList = new ArrayList<>(preview);
                previewList = ArrayUtils.sortSizeList(previewList, 0);

                mSamsungScalerAvailablePreviewSizes = Collections.unmodifiableList(previewList);

            } else {
                mSamsungScalerAvailablePreviewSizes = Collections.emptyList();
            }
        }
        return mSamsungScalerAvailablePreviewSizes;
    }

    /**
     * Raw configurations are returned exactly as unMarshal builds them: not sorted and not wrapped
     * read-only, unlike the picture and video lists. Only a missing key gives an immutable empty
     * list.
     */
    public List<CamCapabilityContainer.RawStreamConfig> getSamsungScalerAvailableSuperNightRawStreamConfigs() {
        if (mSamsungScalerAvailableSuperNightRawStreamConfigs == null) {
            int[] array = SemCameraCharacteristics.get(mCameraCharacteristics,
                    SemCameraCharacteristics.SCALER_AVAILABLE_SUPER_NIGHT_RAW_STREAM_CONFIGURATIONS);

            if (array != null) {
                mSamsungScalerAvailableSuperNightRawStreamConfigs = CamCapabilityContainer.RawStreamConfig.unMarshal(array);
            } else {
                mSamsungScalerAvailableSuperNightRawStreamConfigs = Collections.emptyList();
            }
        }
        return mSamsungScalerAvailableSuperNightRawStreamConfigs;
    }

    /**
     * Identical pattern to the super night getter, reading the super resolution raw key.
     */
    public List<CamCapabilityContainer.RawStreamConfig> getSamsungScalerAvailableSuperResolutionRawStreamConfigs() {
        if (mSamsungScalerAvailableSuperResolutionRawStreamConfigs == null) {
            int[] array = SemCameraCharacteristics.get(mCameraCharacteristics,
                    SemCameraCharacteristics.SCALER_AVAILABLE_SUPER_RESOLUTION_RAW_STREAM_CONFIGURATIONS);

            if (array != null) {
                mSamsungScalerAvailableSuperResolutionRawStreamConfigs = CamCapabilityContainer.RawStreamConfig.unMarshal(array);
            } else {
                mSamsungScalerAvailableSuperResolutionRawStreamConfigs = Collections.emptyList();
            }
        }
        return mSamsungScalerAvailableSuperResolutionRawStreamConfigs;
    }

    /**
     * Identical pattern to the super night getter, reading the UDC raw key.
     */
    public List<CamCapabilityContainer.RawStreamConfig> getSamsungScalerAvailableUdcRawStreamConfigs() {
        if (mSamsungScalerAvailableUdcRawStreamConfigs == null) {
            int[] array = SemCameraCharacteristics.get(mCameraCharacteristics,
                    SemCameraCharacteristics.SCALER_AVAILABLE_UDC_RAW_STREAM_CONFIGURATIONS);

            if (array != null) {
                mSamsungScalerAvailableUdcRawStreamConfigs = CamCapabilityContainer.RawStreamConfig.unMarshal(array);
            } else {
                mSamsungScalerAvailableUdcRawStreamConfigs = Collections.emptyList();
            }
        }
        return mSamsungScalerAvailableUdcRawStreamConfigs;
    }

    /**
     * Not cached: every call re-reads the physical camera's keys and logs. With the sensor-crop
     * feature and streamType FULL, keys are tried in this order: full tetra, full picture, generic
     * tetra, generic picture, then the logical camera's JPEG list. CROP uses the crop keys in
     * place of the full ones. Without the feature, or with any other streamType, the first two
     * steps are skipped.
     */
    public List<Size> getSamsungScalerAvailableTetraFirstJpegPictureSizes(final String physicalCameraId, final Integer streamType) {

        CLog.v(TAG, "getSamsungScalerAvailableTetraFirstJpegPictureSizes -  physicalCameraId : " + physicalCameraId + ", streamType : " + streamType);

        // An id missing from the map gives null here, and that null is passed unchanged to the key
        // lookups below.
        CameraCharacteristics physicalCamCharacteristics = mPhysicalCameraCharacteristicsMap.get(physicalCameraId);

        int[] configArray = null;
        // A missing feature list becomes an empty array, so the contains check below is false and
        // the full and crop branches are skipped.
        int[] availableFeatures = Optional.ofNullable(SemCameraCharacteristics.get(physicalCamCharacteristics,
                SemCameraCharacteristics.CONTROL_AVAILABLE_FEATURES)).orElse(new int[0]);
        // feature 15 enables the full/crop tetra picture configurations below
        if (ArrayUtils.contains(availableFeatures, SemCameraMetadata.CONTROL_AVAILABLE_FEATURE_SENSOR_CROP)) {
            // Objects.equals lets streamType be null. A null value matches neither constant, so
            // control drops to the generic tetra keys.
            if (Objects.equals(streamType, SemCameraMetadata.SENSOR_STREAM_TYPE_FULL)) {
                configArray = SemCameraCharacteristics.get(physicalCamCharacteristics,
                        SemCameraCharacteristics.SCALER_AVAILABLE_FULL_TETRA_PICTURE_STREAM_CONFIGURATIONS);
                if (configArray == null) {
                    configArray = SemCameraCharacteristics.get(physicalCamCharacteristics,
                            SemCameraCharacteristics.SCALER_AVAILABLE_FULL_PICTURE_STREAM_CONFIGURATIONS);

                    // The logged count divides the int array length by four, so an array of 12
                    // ints is reported as 3 entries; a null array logs 0.
                    CLog.v(TAG, "Getting pictureStreamConfiguration from SCALER_AVAILABLE_FULL_PICTURE_STREAM_CONFIGURATIONS with list size = " + (configArray == null ? 0 : configArray.length / 4));
                } else {
                    CLog.v(TAG, "Getting pictureStreamConfiguration from SCALER_AVAILABLE_FULL_TETRA_PICTURE_STREAM_CONFIGURATIONS with list size = " + configArray.length / 4);
                }
            } else if (Objects.equals(streamType, SemCameraMetadata.SENSOR_STREAM_TYPE_CROP)) {
                // Crop branch: tries the crop tetra key first, then the plain crop picture key.
                configArray = SemCameraCharacteristics.get(physicalCamCharacteristics,
                        SemCameraCharacteristics.SCALER_AVAILABLE_CROP_TETRA_PICTURE_STREAM_CONFIGURATIONS);

                if (configArray == null) {
                    configArray = SemCameraCharacteristics.get(physicalCamCharacteristics,
                            SemCameraCharacteristics.SCALER_AVAILABLE_CROP_PICTURE_STREAM_CONFIGURATIONS);

                    CLog.v(TAG, "Getting pictureStreamConfiguration from SCALER_AVAILABLE_CROP_PICTURE_STREAM_CONFIGURATIONS with list size = " + (configArray == null ? 0 : configArray.length / 4));
                } else {
                    CLog.v(TAG, "Getting pictureStreamConfiguration from SCALER_AVAILABLE_CROP_TETRA_PICTURE_STREAM_CONFIGURATIONS with list size = " + configArray.length / 4);
                }
            }
        }

        // Reached when the feature is absent, when streamType is neither full nor crop, or when
        // both keys of the chosen branch were absent.
        if (configArray == null) {
            configArray = SemCameraCharacteristics.get(physicalCamCharacteristics,
                    SemCameraCharacteristics.SCALER_AVAILABLE_TETRA_PICTURE_STREAM_CONFIGURATIONS);

            if (configArray == null) {
                configArray = SemCameraCharacteristics.get(physicalCamCharacteristics,
                        SemCameraCharacteristics.SCALER_AVAILABLE_PICTURE_STREAM_CONFIGURATIONS);

                CLog.v(TAG, "Getting pictureStreamConfiguration from SCALER_AVAILABLE_PICTURE_STREAM_CONFIGURATIONS with list size = " + (configArray == null ? 0 : configArray.length / 4));
            } else {
                CLog.v(TAG, "Getting pictureStreamConfiguration from SCALER_AVAILABLE_TETRA_PICTURE_STREAM_CONFIGURATIONS with list size = " + configArray.length / 4);
            }
        }

        List<Size> selectedSizes = null;
        // Whichever array was found goes through the same JPEG filter, deduplication and sort as
        // the other picture getters.
        if (configArray != null) {
            List<CamCapabilityContainer.StreamConfig> streamConfigs = CamCapabilityContainer.StreamConfig.unMarshal(configArray, false);
            Set<Size> preview = new HashSet<>();
            for (CamCapabilityContainer.StreamConfig config : streamConfigs) {
                switch (config.getFormat()) {
                    case ImageFormat.JPEG:
                        preview.add(config.getSize());
                        break;
                }
            }
            List<Size> previewList = new ArrayList<>(preview);
            previewList = ArrayUtils.sortSizeList(previewList, 0);

            selectedSizes = Collections.unmodifiableList(previewList);
        }


        // An array that exists but holds no JPEG entries also counts as empty and triggers the
        // fallback. That fallback reads the logical camera's characteristics, not the physical
        // camera's.
        if (selectedSizes == null || selectedSizes.isEmpty()) {
            selectedSizes = getSamsungScalerAvailableJpegPictureSizes();
            CLog.v(TAG, "Getting pictureStreamConfiguration from SamsungScalerAvailableJpegPictureSizes with list size = " + selectedSizes.size());
        }

        // Logs every selected size at verbose level on each call.
        for (Size size : selectedSizes) {
            CLog.v(TAG, "selectedSizes - physicalCameraId : " + physicalCameraId + ", size : " + size);
        }

        return selectedSizes;
    }

    /**
     * Same JPEG path, applied to the sub picture configuration key.
     */
    public List<Size> getSamsungScalerAvailableSubJpegPictureSizes() {
        if (mSamsungScalerAvailableSubJpegPictureSizes == null) {
            int[] array = SemCameraCharacteristics.get(mCameraCharacteristics,
                    SemCameraCharacteristics.SCALER_AVAILABLE_SUB_PICTURE_STREAM_CONFIGURATIONS);

            if (array != null) {

                List<CamCapabilityContainer.StreamConfig> streamConfigs = CamCapabilityContainer.StreamConfig.unMarshal(array, false);
                Set<Size> picture = new HashSet<>();
                for (CamCapabilityContainer.StreamConfig config : streamConfigs) {
                    switch (config.getFormat()) {
                        case ImageFormat.JPEG:
                            picture.add(config.getSize());
                            break;
                    }
                }
                List<Size> pictureList = new ArrayList<>(picture);
                pictureList = ArrayUtils.sortSizeList(pictureList, 0);

                mSamsungScalerAvailableSubJpegPictureSizes = Collections.unmodifiableList(pictureList);

            } else {
                mSamsungScalerAvailableSubJpegPictureSizes = Collections.emptyList();
            }
        }
        return mSamsungScalerAvailableSubJpegPictureSizes;
    }


    /**
     * Keeps YUV_420_888 entries of the thumbnail configuration, with the same deduplication and
     * sort.
     */
    public List<Size> getSamsungScalerAvailableThumbnailSizes() {
        if (mSamsungScalerAvailableThumbnailSizes == null) {
            int[] array = SemCameraCharacteristics.get(mCameraCharacteristics,
                    SemCameraCharacteristics.SCALER_AVAILABLE_THUMBNAIL_STREAM_CONFIGURATIONS);
            if (array != null) {

                List<CamCapabilityContainer.StreamConfig> streamConfigs = CamCapabilityContainer.StreamConfig.unMarshal(array, false);
                Set<Size> preview = new HashSet<>();
                for (CamCapabilityContainer.StreamConfig config : streamConfigs) {
                    switch (config.getFormat()) {
                        case ImageFormat.YUV_420_888:
                            preview.add(config.getSize());
                            break;
                    }
                }
                List<Size> previewList = new ArrayList<>(preview);
                previewList = ArrayUtils.sortSizeList(previewList, 0);

                mSamsungScalerAvailableThumbnailSizes = Collections.unmodifiableList(previewList);

            } else {
                mSamsungScalerAvailableThumbnailSizes = Collections.emptyList();
            }
        }
        return mSamsungScalerAvailableThumbnailSizes;
    }

    /**
     * Sorted by VideoStreamConfig's natural ordering before wrapping, so unMarshal must return a
     * modifiable list. The beauty configurations below follow the same path with their own key.
     */
    public List<CamCapabilityContainer.VideoStreamConfig> getSamsungScalerAvailableVideoConfigurations() {
        if (mSamsungScalerAvailableVideoConfigurations == null) {
            int[] array = SemCameraCharacteristics.get(mCameraCharacteristics,
                    SemCameraCharacteristics.SCALER_AVAILABLE_VIDEO_CONFIGURATIONS);

            if (array != null) {
                List<CamCapabilityContainer.VideoStreamConfig> list = CamCapabilityContainer.VideoStreamConfig.unMarshal(array);
                Collections.sort(list);

                mSamsungScalerAvailableVideoConfigurations = Collections.unmodifiableList(list);

            } else {
                mSamsungScalerAvailableVideoConfigurations = Collections.emptyList();
            }
        }
        return mSamsungScalerAvailableVideoConfigurations;
    }

    /**
     * Same sort-then-wrap pattern as the video configurations, cached separately.
     */
    public List<CamCapabilityContainer.VideoStreamConfig> getSamsungScalerAvailableVideoBeautyConfigurations() {
        if (mSamsungScalerAvailableVideoBeautyConfigurations == null) {
            int[] array = SemCameraCharacteristics.get(mCameraCharacteristics,
                    SemCameraCharacteristics.SCALER_AVAILABLE_VIDEO_BEAUTY_CONFIGURATIONS);

            if (array != null) {
                List<CamCapabilityContainer.VideoStreamConfig> list = CamCapabilityContainer.VideoStreamConfig.unMarshal(array);
                Collections.sort(list);

                mSamsungScalerAvailableVideoBeautyConfigurations = Collections.unmodifiableList(list);

            } else {
                mSamsungScalerAvailableVideoBeautyConfigurations = Collections.emptyList();
            }
        }
        return mSamsungScalerAvailableVideoBeautyConfigurations;
    }

    /**
     * A missing key becomes an empty array, which is cached and shared by all callers.
     */
    public int[] getSamsungScalerFlipAvailableModes() {
        if (mSamsungScalerFlipAvailableModes == null) {
            mSamsungScalerFlipAvailableModes = Optional.ofNullable(SemCameraCharacteristics.get(mCameraCharacteristics,
                    SemCameraCharacteristics.SCALER_FLIP_AVAILABLE_MODES)).orElse(new int[0]);
        }
        return mSamsungScalerFlipAvailableModes;
    }

    /**
     * No default: a missing key leaves the field null, so the key is read again on every call and
     * callers must handle a null result.
     */
    public Float getSamsungScalerZoomMapRatio() {
        if (mScalerZoomMapRatio == null) {
            mScalerZoomMapRatio = SemCameraCharacteristics.get(mCameraCharacteristics,
                    SemCameraCharacteristics.SCALER_ZOOM_MAP_RATIO);
        }
        return mScalerZoomMapRatio;
    }

    /**
     * The sorted array is wrapped with Arrays.asList, so the cached list is fixed-size and shared
     * by all callers of that format. A null platform result is cached as an immutable empty list.
     */
    public List<Size> getScalerAvailableHighResolutionOutputSizes(int format) {
        List<Size> sizes = mScalerAvailableHighResolutionOutputSizes.get(format);
        if (sizes == null) {
            Size[] sizeArray = mStreamConfigurationMap.getHighResolutionOutputSizes(format);

            if (sizeArray != null) {
                sizes = Arrays.asList(ArrayUtils.sortSizeArray(sizeArray, 0));
            } else {
                sizes = Collections.emptyList();
            }

            // Storing the empty list as well keeps repeated queries for an unsupported format from
            // reaching the platform map again.
            mScalerAvailableHighResolutionOutputSizes.put(format, sizes);
        }
        return sizes;
    }

    /**
     * Cached once. The list wraps the sorted array, so it cannot grow or shrink.
     */
    public List<Range<Integer>> getScalerAvailableHighSpeedVideoFpsRanges() {
        if (mScalerAvailableHighSpeedVideoFpsRanges == null) {
            mScalerAvailableHighSpeedVideoFpsRanges = Arrays.asList(ArrayUtils.sortIntegerRangeArray(
                    mStreamConfigurationMap.getHighSpeedVideoFpsRanges(), 0));
        }
        return mScalerAvailableHighSpeedVideoFpsRanges;
    }

    /**
     * Not cached. The platform throws IllegalArgumentException for a size it does not list for
     * high-speed video; that exception is logged and turned into an immutable empty list.
     */
    public List<Range<Integer>> getScalerAvailableHighSpeedVideoFpsRangesFor(Size size) {
        try {

            return Arrays.asList(ArrayUtils.sortIntegerRangeArray(
                    mStreamConfigurationMap.getHighSpeedVideoFpsRangesFor(size), 0));

        } catch (IllegalArgumentException e) {
            CLog.e(TAG, "getScalerAvailableHighSpeedVideoFpsRangesFor is fail - " + e);
            return Collections.emptyList();
        }
    }

    public List<Size> getScalerAvailableHighSpeedVideoSizes() {
        if (mScalerAvailableHighSpeedVideoSizes == null) {
            mScalerAvailableHighSpeedVideoSizes = Arrays.asList(ArrayUtils.sortSizeArray(mStreamConfigurationMap.getHighSpeedVideoSizes(), 0));
        }
        return mScalerAvailableHighSpeedVideoSizes;
    }

    /**
     * Same shape as the per-size variant, keyed by an fps range. The failure case returns a new
     * modifiable ArrayList instead of Collections.emptyList.
     */
    public List<Size> getScalerAvailableHighSpeedVideoSizesFor(Range<Integer> fpsRange) {
        try {

            return Arrays.asList(ArrayUtils.sortSizeArray(mStreamConfigurationMap.getHighSpeedVideoSizesFor(fpsRange), 0));

        } catch (IllegalArgumentException e) {
            CLog.e(TAG, "getScalerAvailableHighSpeedVideoSizesFor is fail - " + e);
            return new ArrayList<>();
        }
    }

    /**
     * The platform's array is cached and given to every caller without copying.
     */
    public int[] getScalerAvailableInputFormats() {
        if (mScalerAvailableInputFormats == null) {
            mScalerAvailableInputFormats = mStreamConfigurationMap.getInputFormats();
        }
        return mScalerAvailableInputFormats;
    }

    /**
     * A null result becomes an empty array stored for that format, so an unsupported input format
     * is also queried only once.
     */
    public Size[] getScalerAvailableInputSizes(int format) {
        Size[] sizes = mScalerAvailableInputSizes.get(format);
        if (sizes == null) {
            sizes = Optional.ofNullable(mStreamConfigurationMap.getInputSizes(format)).orElse(new Size[0]);
            mScalerAvailableInputSizes.put(format, sizes);
        }
        return sizes;
    }

    public int[] getScalerAvailableOutputFormats() {
        if (mScalerAvailableOutputFormats == null) {
            mScalerAvailableOutputFormats = mStreamConfigurationMap.getOutputFormats();
        }
        return mScalerAvailableOutputFormats;
    }

    /**
     * The int format is boxed to Integer for the shared map, which keeps it apart from the
     * Class-keyed entries of the overload below.
     */
    public List<Size> getScalerAvailableOutputSizes(int format) {
        List<Size> sizes = mScalerAvailableOutputSizes.get(format);
        if (sizes == null) {
            Size[] sizesArray = mStreamConfigurationMap.getOutputSizes(format);

            if (sizesArray != null) {
                sizes = Arrays.asList(ArrayUtils.sortSizeArray(sizesArray, 0));
            } else {
                sizes = Collections.emptyList();
            }

            mScalerAvailableOutputSizes.put(format, sizes);
        }
        return sizes;
    }

    /**
     * Keyed by the Class object itself. An unsupported class is cached as an empty list, just as
     * an unsupported format is.
     */
    public <T> List<Size> getScalerAvailableOutputSizes(Class<T> klass) {
        List<Size> sizes = mScalerAvailableOutputSizes.get(klass);
        if (sizes == null) {
            Size[] sizeArray = mStreamConfigurationMap.getOutputSizes(klass);

            if (sizeArray != null) {
                sizes = Arrays.asList(ArrayUtils.sortSizeArray(sizeArray, 0));
            } else {
                sizes = Collections.emptyList();
            }

            mScalerAvailableOutputSizes.put(klass, sizes);
        }
        return sizes;
    }

    /**
     * Reads only the standard key. If that key is absent, null is returned and not remembered, so
     * the next call reads the key again.
     */
    public Integer getScalerCroppingType() {
        if (mScalerCroppingType == null) {
            mScalerCroppingType = mCameraCharacteristics.get(CameraCharacteristics.SCALER_CROPPING_TYPE);
        }
        return mScalerCroppingType;
    }

}
