package com.samsung.android.camera.core2;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.OutputConfiguration;
import android.util.Pair;
import android.view.Surface;

import com.samsung.android.camera.core2.container.PictureDataInfo;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureRequest;
import com.samsung.android.camera.core2.util.BlockingImageReader;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

/**
 * This class is responsible for holding the {@link CaptureRequest} options and adding of targets
 * required for capture session operation.
 */
public class CamDeviceRequestOptions {

    /** Tag for debugging help **/
    private static final CLog.Tag TAG = new CLog.Tag(CamDeviceRequestOptions.class.getSimpleName());

    /** Options for configuring the {@link CaptureRequest} **/
    private final Map<CaptureRequest.Key, Object> mOptions;

    /** Boolean to indicate if preview is requested **/
    private final boolean mIsPreviewRequested;

    /** Set of requested streams for picture **/
    private final Set<PictureRequestType> mRequestedPictureSet;

    /** Boolean to indicate if thumbnail is requested **/
    private final boolean mIsThumbnailRequested;

    /** Boolean to indicate if picture DEPTH is requested **/
    private final boolean mIsPicDepthRequested;

    /**
     * <p> Constructs a {@link CamDeviceRequestOptions} instance
     *
     * @param options   define {@link CaptureRequest} options
     * @param isPreviewRequested  define {@link CaptureRequest} preview stream
     * @param requestedPictureSet  define {@link CaptureRequest} picture stream
     * @param isThumbnailRequested  define {@link CaptureRequest} thumbnail stream
     * @param isPicDepthRequested  define {@link CaptureRequest} picture DEPTH stream
     */
    private CamDeviceRequestOptions(Map<CaptureRequest.Key, Object> options,
            boolean isPreviewRequested,
            Set<PictureRequestType> requestedPictureSet,
            boolean isThumbnailRequested,
            boolean isPicDepthRequested) {
        // Update request options
        this.mOptions = options;
        // Update request targets
        this.mIsPreviewRequested = isPreviewRequested;
        // The map and set arrive as unmodifiable copies from Builder.build(), so this instance
        // does not change after construction.
        this.mRequestedPictureSet = requestedPictureSet;
        this.mIsThumbnailRequested = isThumbnailRequested;
        this.mIsPicDepthRequested = isPicDepthRequested;
    }

    /**
     * <p> Create a {@link CamDeviceRequestOptions} builder to build {@link CaptureRequest} options.
     *
     * @return {@link Builder} builder to build {@link CamDeviceRequestOptions}
     */
    public static Builder createRequestOptions() {
        return new Builder();
    }

    /**
     * <p> Submits the {@link CaptureRequest} options to the Builder
     *
     * The old options are kept in the map and returned. We would need the old options stored in
     * the map to reincorporate them back into the Builder.
     *
     * @param builder to hold the options to be submitted
     * @return {@link Map} oldOptions buffer holding backup of the options that have been updated
     */
    public Map<CaptureRequest.Key, Object> submitOptions(
            Pair<CaptureRequest.Builder, Set<String>> builder) {
        // LinkedHashMap keeps the backup in the same order the options are applied, so replaying
        // it restores keys in that order.
        Map<CaptureRequest.Key, Object> oldOptions = new LinkedHashMap<>();
        mOptions.entrySet().forEach(elem -> {
            // The old value is read before the set, so the backup holds the value in force before
            // this call. Each key of mOptions is visited once, so no key is backed up twice.
            Object oldValue = SemCaptureRequest.get(builder.first, elem.getKey());
            CLog.v(TAG, "backup oldOption"
                    + " key : " + elem.getKey() + " value : " + oldValue);
            oldOptions.put(elem.getKey(), oldValue);
            // builder.second carries the physical ids that addTarget returned, and is passed along
            // with every key.
            SemCaptureRequest.set(builder.first, builder.second, elem.getKey(), elem.getValue());
        });
        return oldOptions;
    }

    /*
     * Converts the options and targets to a form that can be printed.
     *
     * @return {@link String} to describe the stat of the options buffer
     */
    @Override
    public String toString() {
        StringBuilder flatOptions = new StringBuilder();
        if (mOptions.isEmpty()) {
            flatOptions.append("empty");
        } else {
            mOptions.entrySet().forEach(
                    elem -> {
                        // Only the last dot-separated segment of the key name is printed. For
                        // example, "android.control.aeMode" becomes "aeMode".
                        String[] tmpKey = elem.getKey().getName().split("\\.");
                        flatOptions.append(String.format(Locale.UK, "(%s : %s%s), ",
                                tmpKey[tmpKey.length - 1],
                                StringUtils.deepToString(
                                        elem.getValue()), toHexSuffix(elem.getValue())));
                    });
            // Drops the trailing ", " left by the last entry. This branch runs only with at least
            // one entry, so those two characters exist.
            flatOptions.delete(flatOptions.length() - 2, flatOptions.length());
        }

        // Convert the targets to a form that can be printed
        if (mIsPreviewRequested) flatOptions.append(", PREV");
        // Picture types print in enum declaration order because the set is a TreeSet of the enum.
        // With no options, preview, FIRST_COMP and a thumbnail, the output is "empty, PREV,
        // FIRST_COMP, THUMB".
        mRequestedPictureSet.forEach(type -> flatOptions.append(String.format(Locale.UK,
                ", %s", type)));
        if (mIsThumbnailRequested) flatOptions.append(", THUMB");
        if (mIsPicDepthRequested) flatOptions.append(", PIC_DEPTH");
        return flatOptions.toString();
    }

    /**
     * <p> Add the surfaces requested by this {@link CamDeviceRequestOptions} as targets of the
     * {@link CaptureRequest.Builder} matching the camera id and the physical ids of those surfaces </p>
     *
     * @param cameraId {@link String} Camera ID of camera apply for the session
     * @param previewSurface {@link Surface} preview surface
     * @param picImageReaderMap {@link Map} map holding all the picture readers
     * @return {@link Pair} the builder holding the targets and the physical ids used, or null ids
     * if none were found
     */
    public Pair<CaptureRequest.Builder, Set<String>> addTarget(
            Map<Pair<String, Set<String>>, CaptureRequest.Builder> builders,
            String cameraId, List<Pair<OutputConfiguration, String>> outputConfigurations,
            Surface previewSurface, Map<PictureRequestType, BlockingImageReader> picImageReaderMap,
            BlockingImageReader thumbImageReader, BlockingImageReader picImageReaderDepth)
            throws CamDeviceException {
        // Surfaces are gathered first and added to a builder only after one is found. A failure in
        // any step therefore leaves every builder without new targets.
        List<Surface> surfaces = new ArrayList<>();
        // NumComparator ordering plus duplicate removal make the lookup key independent of the
        // order and number of surfaces that share a physical id.
        TreeSet<String> physicalIds = new TreeSet<>(new StringUtils.NumComparator());

        // Add preview surface
        if (mIsPreviewRequested) {
            // A null preview surface is skipped without error, even when preview is requested.
            Optional.ofNullable(previewSurface).ifPresent(surface -> {
                surfaces.add(surface);
                Optional.ofNullable(getPhysicalId(outputConfigurations, surface))
                        .ifPresent(physicalIds::add);
            });
        }
        // Add picture surfaces
        try {
            // A picture type with no reader in the map is skipped. Any exception while reading the
            // map or a surface is reported as NO_PICTURE_IMAGE_READER.
            mRequestedPictureSet.forEach(pictureType ->
                    Optional.ofNullable(picImageReaderMap.get(pictureType)).ifPresent(imageReader -> {
                        surfaces.add(imageReader.getSurface());
                        Optional.ofNullable(getPhysicalId(outputConfigurations,
                                imageReader.getSurface())).ifPresent(physicalIds::add);
                    }));
        } catch (Exception e) {
            throw new CamDeviceException(CamDeviceException.Type.NO_PICTURE_IMAGE_READER);
        }
        // Add thumbnail surface
        try {
            if (mIsThumbnailRequested) {
                // If thumbImageReader is null, this throws NullPointerException, which the catch
                // turns into NO_THUMBNAIL_IMAGE_READER.
                surfaces.add(thumbImageReader.getSurface());
                Optional.ofNullable(getPhysicalId(outputConfigurations,
                        thumbImageReader.getSurface())).ifPresent(physicalIds::add);
            }
        } catch (Exception e) {
            throw new CamDeviceException(CamDeviceException.Type.NO_THUMBNAIL_IMAGE_READER);
        }

        // Add picture DEPTH surface
        try {
            if (mIsPicDepthRequested) {
                // A null picImageReaderDepth is reported the same way, as NO_PICTURE_DEPTH_READER.
                surfaces.add(picImageReaderDepth.getSurface());
                Optional.ofNullable(getPhysicalId(outputConfigurations,
                        picImageReaderDepth.getSurface())).ifPresent(physicalIds::add);
            }
        } catch (Exception e) {
            throw new CamDeviceException(CamDeviceException.Type.NO_PICTURE_DEPTH_READER);
        }

        // An empty id set is passed as null, so surfaces without a physical id are looked up under
        // (cameraId, null).
        CaptureRequest.Builder previewRequestBuilder = SemCaptureRequest.findBuilder(builders,
                new Pair<>(cameraId, physicalIds.isEmpty() ? null : physicalIds));

        // No builder matches this camera and id combination. No target has been added anywhere
        // yet.
        if (previewRequestBuilder == null) {
            throw new CamDeviceException(CamDeviceException.Type.NO_REQUEST_BUILDER);
        }

        for (Surface surface : surfaces) {
            previewRequestBuilder.addTarget(surface);
        }

        // The same null-or-ids value is returned, so the caller can hand this pair straight to
        // submitOptions.
        return new Pair<>(previewRequestBuilder, physicalIds.isEmpty() ? null : physicalIds);
    }

    /**
     * <p> Remove targets used by this {@link CamDeviceRequestOptions} instance from the target's apply
     * for {@link CaptureRequest.Builder} </p>
     *
     * @param previewRequestBuilder {@link CaptureRequest.Builder} apply holding the targets.
     * @param previewSurface {@link Surface} Preview surface Surface
     * @param picImageReaderMap {@link Map} key-value mapping of pictures types request and
     * the {@link BlockingImageReader} for the type
     */
    public void removeTarget(CaptureRequest.Builder previewRequestBuilder,
            Surface previewSurface, Map<PictureRequestType, BlockingImageReader> picImageReaderMap,
            BlockingImageReader thumbImageReader, BlockingImageReader picImageReaderDepth)
            throws CamDeviceException {
        // Check off preview surface
        if (mIsPreviewRequested && previewSurface != null) {
            // This uses the same surface choice as addTarget, but removes from the builder passed
            // in instead of looking one up. A null preview surface is skipped.
            previewRequestBuilder.removeTarget(previewSurface);
        }
        // Check off picture surface
        try {
            // Targets removed before a failing step stay removed, because the exception does not
            // put them back.
            mRequestedPictureSet.forEach(pictureType ->
                    Optional.ofNullable(picImageReaderMap.get(pictureType)).ifPresent(imageReader -> {
                        previewRequestBuilder.removeTarget(imageReader.getSurface());
                    }));
        } catch (Exception e) {
            throw new CamDeviceException(CamDeviceException.Type.NO_PICTURE_IMAGE_READER);
        }
        // Check off thumbnail surface
        try {
            if (mIsThumbnailRequested) {
                previewRequestBuilder.removeTarget(thumbImageReader.getSurface());
            }
        } catch (Exception e) {
            throw new CamDeviceException(CamDeviceException.Type.NO_THUMBNAIL_IMAGE_READER);
        }
        // Check off picture DEPTH surface
        try {
            if (mIsPicDepthRequested) {
                previewRequestBuilder.removeTarget(picImageReaderDepth.getSurface());
            }
        } catch (Exception e) {
            throw new CamDeviceException(CamDeviceException.Type.NO_PICTURE_DEPTH_READER);
        }
    }

    /** @return the number of targets requested */
    public int getRequestedTargetCnt() {
        // Preview is not counted. For example, FIRST_COMP and FIRST_RAW plus a thumbnail give 2 +
        // 1 = 3.
        int cnt = getRequestedPictureTargetCnt();
        if (mIsThumbnailRequested) cnt++;
        if (mIsPicDepthRequested) cnt++;
        return cnt;
    }

    /** @return the number of picture targets requested */
    public int getRequestedPictureTargetCnt() {
        return mRequestedPictureSet.size();
    }

    /** @return True if thumbnail is requested to be streamed */
    public boolean isThumbnailRequested() {
        return mIsThumbnailRequested;
    }

    /** @return True if the requested picture type is taken by this request */
    public boolean isPicTypeRequested(PictureRequestType pictureRequestType) {
        return mRequestedPictureSet.contains(pictureRequestType);
    }

    /** @return True if picture DEPTH is requested to be streamed */
    public boolean isPicDepthRequested() {
        return mIsPicDepthRequested;
    }

    /** @return True if preview is requested to be streamed */
    public boolean isPreviewRequested() {
        return mIsPreviewRequested;
    }

    /** @return hex form of an integral value in brackets, or an empty string otherwise */
    private static String toHexSuffix(Object value) {
        if (value == null || value instanceof Integer || value instanceof Long
                || value instanceof Short || value instanceof Byte) {
            return String.format(Locale.UK, "[0x%X]", value);
        }
        return "";
    }

    /** @return physical id of corresponded surface */
    private static String getPhysicalId(
            List<Pair<OutputConfiguration, String>> outputConfigurations, Surface surface) {
        // The first configuration whose surface equals the given one wins. The result is null when
        // none matches, and also when the matching pair's id is null.
        return outputConfigurations.stream().filter(pair -> Objects.equals(pair.first.getSurface(),
                surface)).findFirst().map(pair -> pair.second).orElse(null);
    }

    /**
     * <p>Enum to define different types of picture request</p>
     */
    public enum PictureRequestType {
        /**
         * Each type/format pair appears exactly once, so getPictureRequestType finds at most one
         * match. Declaration order also fixes the order in which requested picture surfaces are
         * added as targets.
         */
        FIRST_COMP(PictureDataInfo.PicType.FIRST, PictureDataInfo.PicFormat.COMP),
        FIRST_UN_COMP(PictureDataInfo.PicType.FIRST, PictureDataInfo.PicFormat.UN_COMP),
        FIRST_RAW(PictureDataInfo.PicType.FIRST, PictureDataInfo.PicFormat.RAW),
        SECOND_COMP(PictureDataInfo.PicType.SECOND, PictureDataInfo.PicFormat.COMP),
        SECOND_UN_COMP(PictureDataInfo.PicType.SECOND, PictureDataInfo.PicFormat.UN_COMP),
        SECOND_RAW(PictureDataInfo.PicType.SECOND, PictureDataInfo.PicFormat.RAW),
        THIRD_COMP(PictureDataInfo.PicType.THIRD, PictureDataInfo.PicFormat.COMP),
        THIRD_UN_COMP(PictureDataInfo.PicType.THIRD, PictureDataInfo.PicFormat.UN_COMP),
        THIRD_RAW(PictureDataInfo.PicType.THIRD, PictureDataInfo.PicFormat.RAW);

        private PictureDataInfo.PicType picType;
        private PictureDataInfo.PicFormat picFormat;
        PictureRequestType(PictureDataInfo.PicType picType,
                PictureDataInfo.PicFormat picFormat) {
            this.picType = picType;
            this.picFormat = picFormat;
        }

        public PictureDataInfo.PicType getPicType() {
            return picType;
        }

        public PictureDataInfo.PicFormat getPicFormat() {
            return picFormat;
        }

        static PictureRequestType getPictureRequestType(PictureDataInfo.PicType picType,
                PictureDataInfo.PicFormat picFormat) {
            // Returns null for a pair not listed above; setPictureRequestOption logs that case and
            // ignores it.
            return Arrays.stream(PictureRequestType.values())
                    .filter(type -> type.picType == picType && type.picFormat == picFormat)
                    .findAny().orElse(null);
        }
    }

    /**
     * <p>Builder for {@link CamDeviceRequestOptions}</p>
     *
     * A builder is used to created a {@link CamDeviceRequestOptions} instance because it will make
     * defining the {@link CaptureRequest} options and targets easier and cleaner.
     */
    public static class Builder {

        /** Options for configuring the {@link CaptureRequest} **/
        private final Map<CaptureRequest.Key, Object> mOptions;

        /** Boolean to indicate if preview is requested **/
        private boolean mIsPreviewRequested;

        /** Set of requested streams for picture **/
        private Set<PictureRequestType> mRequestedPictureSet;

        /** Boolean to indicate if thumbnail is requested **/
        private boolean mIsThumbnailRequested;

        /** Boolean to indicate if picture DEPTH is requested **/
        private boolean mIsPicDepthRequested;

        /** Constructs a {@link Builder} */
        private Builder() {
            mOptions = new LinkedHashMap<>();
            mIsPreviewRequested = false;
            mRequestedPictureSet = new TreeSet<>();
            mIsThumbnailRequested = false;
            mIsPicDepthRequested = false;
        }

        /** Build method to create the {@link CamDeviceRequestOptions} instance */
        public synchronized CamDeviceRequestOptions build() {
            // Copies are taken under the builder lock and wrapped unmodifiable, so built options
            // stay the same when this builder is later changed or cleared.
            return new CamDeviceRequestOptions(
                    Collections.unmodifiableMap(new LinkedHashMap<>(mOptions)),
                    mIsPreviewRequested,
                    Collections.unmodifiableSet(new TreeSet<>(mRequestedPictureSet)),
                    mIsThumbnailRequested,
                    mIsPicDepthRequested);
        }

        /** Clears all locally defined options and streams */
        public synchronized void clear() {
            mOptions.clear();
            // clearStreamOption alone keeps the key/value options, while clear drops both options
            // and streams.
            clearStreamOption();
        }

        /** Clears all locally defined streams */
        public synchronized void clearStreamOption() {
            mIsPreviewRequested = false;
            mRequestedPictureSet.clear();
            mIsThumbnailRequested = false;
            mIsPicDepthRequested = false;
        }

        /** <p> Put a key value pair into the {@link CaptureRequest} options map.
         *
         * If an option has already been defined for the specified key, then the value for that key
         * is replaced with the new one. Otherwise the key value pair is inserted.
         *
         * @param key {@link CaptureRequest.Key} to put into the options map
         * @param value {@link Object} value to keyed with the key
         */
        public synchronized <T> void put(CaptureRequest.Key<T> key, T value) {
            // Replacing a value keeps the key's original position in the LinkedHashMap, so
            // submitOptions applies keys in first-put order.
            mOptions.put(key, value);
        }

        /** <p> Remove a key value pair from the {@link CaptureRequest} options map.
         *
         * Removes the key-value mapping stored for the specified key and returns the value.
         * or null if there was no mapping
         *
         * @param key {@link CaptureRequest.Key} to remove from the options map
         * @return {@link Object} value originally keyed by the key
         */
        @SuppressWarnings("unchecked")
        public synchronized <T> T remove(CaptureRequest.Key<T> key) {
            // The cast matches because put only stores a T under a Key<T>. The result is null when
            // the key was absent.
            return (T) mOptions.remove(key);
        }

        /** Set the {@link PictureRequestType} streams required for the {@link CamDeviceRequestOptions}
         *
         * Sets the {@link PictureRequestType} to be requested in the {@link CaptureRequest}
         *
         * @param pictureRequestType the specific {@link PictureRequestType}
         * @param enable flag to indicate to enable or disable the picture request type
         */
        public void setPicture(PictureRequestType pictureRequestType,
                boolean enable) {
            if (enable) {
                // Set semantics apply: enabling a type twice keeps one entry, and disabling an
                // absent type does nothing.
                mRequestedPictureSet.add(pictureRequestType);
            } else {
                mRequestedPictureSet.remove(pictureRequestType);
            }
        }

        /** Set the thumbnail stream required for the {@link CamDeviceRequestOptions}
         *
         * Sets the thumbnail to be requested in the {@link CaptureRequest}
         *
         * @param isThumbnailRequested indicates if the thumbnail is requested in the
         * {@link CaptureRequest}
         */
        public void setThumbnail(boolean isThumbnailRequested) {
            this.mIsThumbnailRequested = isThumbnailRequested;
        }

        /** Set the picture DEPTH stream required for the {@link CamDeviceRequestOptions}
         *
         * Sets the picture DEPTH to be requested in the {@link CaptureRequest}
         *
         * @param isPicDepthRequested indicates if the picture DEPTH is requested in the
         * {@link CaptureRequest}
         */
        public void setPicDepth(boolean isPicDepthRequested) {
            this.mIsPicDepthRequested = isPicDepthRequested;
        }

        /** Set the preview stream required for the {@link CamDeviceRequestOptions}
         *
         * Sets the preview stream to be requested in the {@link CaptureRequest}
         *
         * @param isPreviewRequested indicate to enable or disable the preview request type
         */
        public void setPreview(boolean isPreviewRequested) {
            this.mIsPreviewRequested = isPreviewRequested;
        }

        /** Set the  picture request option
         *
         * Enables or disables the corresponding picture into the {@link CaptureRequest}
         *
         * @param picType the picture type
         * @param picFormat the picture format (compressed, uncompressed or raw)
         */
        public void setPictureRequestOption(PictureDataInfo.PicType picType,
                PictureDataInfo.PicFormat picFormat, boolean enable) {
            PictureRequestType pictureRequestType =
                    PictureRequestType.getPictureRequestType(picType, picFormat);
            // An unlisted combination is logged and ignored instead of thrown, and the requested
            // set stays as it was.
            if (pictureRequestType == null) {
                CLog.e(TAG, "No pictureRequestType for picType: %s, picFormat: %s", picType,
                        picFormat);
                return;
            }
            setPicture(pictureRequestType, enable);
        }
    }
}
