/*
 * Reads depth values for the logical camera given at construction and, by camera id, for physical
 * cameras taken from the supplied map. Logical-camera values are fetched on first use and kept in
 * fields. Depth size lists are kept in a concurrent map keyed by format. Physical-camera lookups
 * run again on every call. Depth stream sizes come from a vendor integer array that is decoded
 * into stream configurations, filtered by format, deduplicated and passed through
 * ArrayUtils.sortSizeList.
 */
package com.samsung.android.camera.core2.capability;

import android.hardware.camera2.CameraCharacteristics;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapabilityContainer;
import com.samsung.android.camera.core2.local.vendorkey.SemCameraCharacteristics;
import com.samsung.android.camera.core2.util.ArrayUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DepthCapability {
    /**
     * Cache of unmodifiable size lists keyed by image format. A format with no vendor
     * configurations maps to an empty list, so its lookup is not repeated.
     */
    private final Map<Integer, List<Size>> mSamsungDepthAvailableDepthSizes = new ConcurrentHashMap<>();
    private final CameraCharacteristics mCameraCharacteristics;
    private Map<String, CameraCharacteristics> mPhysicalCameraCharacteristicsMap;
    /**
     * Filled by getDepthDepthIsExclusive on its first call; null means not read yet.
     */
    private Boolean mDepthDepthIsExclusive = null;
    /**
     * Stays null while the vendor calibration key is absent, so getSamsungDepthCalibration()
     * repeats the lookup on each call until a value is found.
     */
    private byte[] mSamsungDepthCalibration = null;

    public DepthCapability(CameraCharacteristics cameraCharacteristics, Map<String, CameraCharacteristics> physicalCameraCharacteristicsMap) {
        mCameraCharacteristics = cameraCharacteristics;
        mPhysicalCameraCharacteristicsMap = physicalCameraCharacteristicsMap;
    }

    public Boolean getDepthDepthIsExclusive() {
        if (mDepthDepthIsExclusive == null) {
            // An absent key is treated as FALSE, so the cached value is never null after the first
            // call.
            mDepthDepthIsExclusive = Optional.ofNullable(
                    mCameraCharacteristics.get(CameraCharacteristics.DEPTH_DEPTH_IS_EXCLUSIVE)
            ).orElse(Boolean.FALSE);
        }
        return mDepthDepthIsExclusive;
    }

    public List<Size> getSamsungDepthAvailableDepthSizes(int format) {

        List<Size> sizeList = mSamsungDepthAvailableDepthSizes.get(format);

        if (sizeList == null) {
            int[] streamConfigs = SemCameraCharacteristics.get(
                    mCameraCharacteristics, SemCameraCharacteristics.DEPTH_AVAILABLE_DEPTH_STREAM_CONFIGURATIONS);
            if (streamConfigs != null) {
                List<CamCapabilityContainer.StreamConfig> streamConfigList = CamCapabilityContainer.StreamConfig.unMarshal(streamConfigs, true);
                // A size listed in several configurations of the requested format is kept only
                // once.
                Set<Size> sizeSet = new HashSet<>();
                for (CamCapabilityContainer.StreamConfig streamConfig : streamConfigList) {
                    if (streamConfig.getFormat() == format) {
                        sizeSet.add(streamConfig.getSize());
                    }
                }

                // Wrapped as unmodifiable because the same cached list is handed to every caller.
                sizeList = Collections.unmodifiableList(ArrayUtils.sortSizeList(new ArrayList<>(sizeSet), 0));
            } else {
                sizeList = Collections.emptyList();
            }
            mSamsungDepthAvailableDepthSizes.put(format, sizeList);
        }

        return sizeList;
    }

    /**
     * Applies the same filtering as the single-argument overload, but to a physical camera's
     * characteristics and without caching. A null or unknown id yields an empty list.
     */
    public List<Size> getSamsungDepthAvailableDepthSizes(String depthCameraId, int format) {
        CameraCharacteristics depthCameraCharacteristics = (depthCameraId != null) ?
                mPhysicalCameraCharacteristicsMap.get(depthCameraId) : null;
        if (depthCameraCharacteristics == null) {
            return Collections.emptyList();
        }

        List<Size> sizeList;
        int[] streamConfigs = SemCameraCharacteristics.get(
                depthCameraCharacteristics, SemCameraCharacteristics.DEPTH_AVAILABLE_DEPTH_STREAM_CONFIGURATIONS);
        if (streamConfigs != null) {
            List<CamCapabilityContainer.StreamConfig> streamConfigList = CamCapabilityContainer.StreamConfig.unMarshal(streamConfigs, true);
            Set<Size> sizeSet = new HashSet<>();
            for (CamCapabilityContainer.StreamConfig streamConfig : streamConfigList) {
                if (streamConfig.getFormat() == format) {
                    sizeSet.add(streamConfig.getSize());
                }
            }

            sizeList = Collections.unmodifiableList(ArrayUtils.sortSizeList(new ArrayList<>(sizeSet), 0));
        } else {
            sizeList = Collections.emptyList();
        }

        return sizeList;
    }

    /**
     * Not cached. Returns null for a null or unknown id, and also when the physical camera lacks
     * the calibration key.
     */
    public byte[] getSamsungDepthCalibration(String depthCameraId) {
        CameraCharacteristics depthCameraCharacteristics = (depthCameraId != null) ?
                mPhysicalCameraCharacteristicsMap.get(depthCameraId) : null;
        if (depthCameraCharacteristics == null) {
            return null;
        }

        return SemCameraCharacteristics.get(depthCameraCharacteristics, SemCameraCharacteristics.DEPTH_CALIBRATION);
    }

    public byte[] getSamsungDepthCalibration() {
        if (mSamsungDepthCalibration == null) {
            mSamsungDepthCalibration = SemCameraCharacteristics.get(mCameraCharacteristics, SemCameraCharacteristics.DEPTH_CALIBRATION);
        }
        return mSamsungDepthCalibration;
    }
}
