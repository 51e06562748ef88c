/*
 * Holds the output setup for one capture session: preview and recording surfaces, image callback
 * configs for preview, pictures, thumbnail and depth, three maps of request builders, a camera
 * parameter object and a session state callback. Callers create the nested Builder, whose
 * constructor checks the required pieces and throws CamDeviceException if they fail. They then
 * chain the optional setters and call build(). The private constructor replaces each unset
 * optional collector with one holding only null entries, so those collectors can be read without a
 * null check, though their entries may still be null. checkValidSurfaceConfig and
 * checkValidImageCbConfig decide which entries count as configured, and dump logs only the entries
 * that pass.
 */
package com.samsung.android.camera.core2.container;

import android.hardware.camera2.CaptureRequest;
import android.util.Pair;
import android.util.Size;
import android.view.Surface;

import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.local.parameter.SemCameraParameter;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.ImageUtils;
import com.samsung.android.camera.core2.util.NativeUtils;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public class SessionConfig {
    // Session configs
    public final SurfaceConfigCollector surfaceConfigCollector;
    /**
     * Never null after construction, because the constructor substitutes an all-null collector
     * when the builder left it unset; the same holds for the three picture collectors and the
     * depth collector.
     */
    public final PreviewCbConfigCollector previewCbConfigCollector;
    public final PicCbConfigCollector firstPicCbConfigCollector;
    public final PicCbConfigCollector secondPicCbConfigCollector;
    public final PicCbConfigCollector thirdPicCbConfigCollector;
    /**
     * Unlike the collectors, this has no default and stays null when the builder never set it.
     */
    public final ImageCbConfig thumbnailCbConfig;
    public final DepthCbConfigCollector depthCbConfigCollector;
    public final BuilderConfig builderConfig;
    public final SemCameraParameter cameraParameter;
    public final CamDevice.SessionStateCallback callback;

    // Surface Configs
    public static class SurfaceConfigCollector {
        /**
         * The Builder constructor reads this without a null check, so a null value here makes the
         * Builder fail with ILLEGAL_ARGUMENT.
         */
        private final PreviewSurfaceConfig mainPreviewSurfaceConfig;

        private final SurfaceConfig firstRecordSurfaceConfig;
        private final SurfaceConfig secondRecordSurfaceConfig;
        private final PreviewExtraSurfaceConfig previewExtraSurfaceConfig;

        public SurfaceConfigCollector(
                PreviewSurfaceConfig mainPreviewSurfaceConfig,
                SurfaceConfig firstRecordSurfaceConfig,
                SurfaceConfig secondRecordSurfaceConfig,
                PreviewExtraSurfaceConfig previewExtraSurfaceConfig) {
            this.mainPreviewSurfaceConfig = mainPreviewSurfaceConfig;
            this.firstRecordSurfaceConfig = firstRecordSurfaceConfig;
            this.secondRecordSurfaceConfig = secondRecordSurfaceConfig;
            this.previewExtraSurfaceConfig = previewExtraSurfaceConfig;
        }

        public PreviewSurfaceConfig getMainPreviewSurfaceConfig() {
            return mainPreviewSurfaceConfig;
        }

        public SurfaceConfig getFirstRecordSurfaceConfig() {
            return firstRecordSurfaceConfig;
        }

        public SurfaceConfig getSecondRecordSurfaceConfig() {
            return secondRecordSurfaceConfig;
        }

        public PreviewExtraSurfaceConfig getPreviewExtraSurfaceConfig() {
            return previewExtraSurfaceConfig;
        }
    }

    public static class PreviewCbConfigCollector {
        private final ImageCbConfig mainPreviewCbConfig;
        private final ImageCbConfig subPreviewCbConfig;

        public PreviewCbConfigCollector(
                ImageCbConfig mainPreviewCbConfig,
                ImageCbConfig subPreviewCbConfig) {
            this.mainPreviewCbConfig = mainPreviewCbConfig;
            this.subPreviewCbConfig = subPreviewCbConfig;
        }

        public ImageCbConfig getMainPreviewCbConfig() {
            return mainPreviewCbConfig;
        }

        public ImageCbConfig getSubPreviewCbConfig() {
            return subPreviewCbConfig;
        }
    }

    public static class PicCbConfigCollector {
        private final ImageCbConfig compPicCbConfig;
        private final ImageCbConfig unCompPicCbConfig;
        private final ImageCbConfig rawPicCbConfig;

        public PicCbConfigCollector(
                ImageCbConfig compPicCbConfig,
                ImageCbConfig unCompPicCbConfig,
                ImageCbConfig rawPicCbConfig) {
            this.compPicCbConfig = compPicCbConfig;
            this.unCompPicCbConfig = unCompPicCbConfig;
            this.rawPicCbConfig = rawPicCbConfig;
        }

        /**
         * Maps the requested format to one of the three slots. It returns null both for a slot
         * that was never given and for any value outside the three cases, which is also logged as
         * an error; a null picFormat throws NullPointerException from the switch itself.
         */
        public ImageCbConfig getPicCbConfig(PictureDataInfo.PicFormat picFormat) {
            ImageCbConfig retConfig;

            switch (picFormat) {
                case COMP:
                    retConfig = compPicCbConfig;
                    break;
                case UN_COMP:
                    retConfig = unCompPicCbConfig;
                    break;
                case RAW:
                    retConfig = rawPicCbConfig;
                    break;
                default:
                    retConfig = null;
                    CLog.e(TAG, "getPicCbConfig - picFormat is not valid");
                    break;
            }

            return retConfig;
        }
    }

    public static class DepthCbConfigCollector {
        private final ImageCbConfig previewDepthCbConfig;
        private final ImageCbConfig pictureDepthCbConfig;

        public DepthCbConfigCollector(
                ImageCbConfig previewDepthCbConfig,
                ImageCbConfig pictureDepthCbConfig) {
            this.previewDepthCbConfig = previewDepthCbConfig;
            this.pictureDepthCbConfig = pictureDepthCbConfig;
        }

        public ImageCbConfig getPreviewDepthCbConfig() {
            return previewDepthCbConfig;
        }

        public ImageCbConfig getPictureDepthCbConfig() {
            return pictureDepthCbConfig;
        }
    }

    public static class DefaultStreamConfig {
        /**
         * Boxed so it can be null; String.format prints "null" for a null %d argument rather than
         * failing.
         */
        protected final Integer mStreamOption;
        protected final String mPhysicalId;

        public DefaultStreamConfig(Integer streamOption, String physicalId) {
            mStreamOption = streamOption;
            mPhysicalId = physicalId;
        }

        public Integer getStreamOption() {
            return mStreamOption;
        }

        public String getPhysicalId() {
            return mPhysicalId;
        }

        @Override
        public String toString() {
            // A fixed locale keeps the number formatting the same on every device regardless of
            // its default locale.
            return String.format(Locale.UK, "streamOption: %d, physicalId: %s", mStreamOption, mPhysicalId);
        }
    }

    public static class ImageCbConfig extends DefaultStreamConfig {
        private final Integer mImageFormat;
        private final Size mImageSize;

        public ImageCbConfig(Integer imageFormat, Size imageSize, Integer streamOption) {
            // Leaves the physical id null.
            this(imageFormat, imageSize, streamOption, null);
        }

        public ImageCbConfig(Integer imageFormat, Size imageSize, Integer streamOption, String physicalId) {
            super(streamOption, physicalId);
            mImageFormat = imageFormat;
            mImageSize = imageSize;
        }

        public Integer getImageFormat() {
            return mImageFormat;
        }

        public Size getImageSize() {
            return mImageSize;
        }

        @Override
        public String toString() {
            // The format is rendered through ImageUtils.toImageFormatString instead of as a raw
            // integer.
            return String.format(Locale.UK, "%s, format: %s, size: %s",
                    super.toString(), ImageUtils.toImageFormatString(mImageFormat), mImageSize);
        }
    }

    public static class SurfaceConfig extends DefaultStreamConfig {
        protected final Surface mSurface;

        public SurfaceConfig(Surface surface, Integer streamOption) {
            // Surface configs carry no physical id, so it is always null for this type and its
            // subclasses.
            super(streamOption, null);
            mSurface = surface;
        }

        public Surface getSurface() {
            return mSurface;
        }

        @Override
        public String toString() {
            return String.format(Locale.UK, "%s, surface: %s", super.toString(), mSurface);
        }
    }

    public static class PreviewExtraSurfaceConfig extends SurfaceConfig {
        /**
         * Boxed and may be null; the %b conversion in toString prints "false" for null.
         */
        private final Boolean mUseSharing;

        public PreviewExtraSurfaceConfig(Surface surface, Integer streamOption, Boolean useSharing) {
            super(surface, streamOption);
            mUseSharing = useSharing;
        }

        public Boolean getUseSharing() {
            return mUseSharing;
        }

        @Override
        public String toString() {
            return String.format(Locale.UK, "%s, useSharing: %b", super.toString(), mUseSharing);
        }
    }

    public static class PreviewSurfaceConfig extends SurfaceConfig {
        /**
         * The declared size that the Builder constructor compares against the size the surface
         * itself reports.
         */
        private final Size mSurfaceSize;
        private final Class<?> mSurfaceSource;

        public PreviewSurfaceConfig(Surface surface, Integer streamOption, Size size, Class<?> surfaceSource) {
            super(surface, streamOption);
            mSurfaceSize = size;
            mSurfaceSource = surfaceSource;
        }

        public Size getSurfaceSize() {
            return mSurfaceSize;
        }

        public Class<?> getSurfaceSource() {
            return mSurfaceSource;
        }

        @Override
        public String toString() {
            return String.format(Locale.UK, "%s, size: %s, source: %s", super.toString(), mSurfaceSize, mSurfaceSource);
        }
    }

    // Builder Configs
    public static class BuilderConfig {
        /**
         * Each map is keyed by a pair of a String and a Set of Strings. The maps are stored as
         * passed, so later changes made by the caller through its own reference are seen here.
         */
        private final Map<Pair<String, Set<String>>, CaptureRequest.Builder> previewRequestBuilderMap;
        private final Map<Pair<String, Set<String>>, CaptureRequest.Builder> pictureRequestBuilderMap;
        private final Map<Pair<String, Set<String>>, CaptureRequest.Builder> recordRequestBuilderMap;

        public BuilderConfig(
                Map<Pair<String, Set<String>>, CaptureRequest.Builder> mainPreviewRequestBuilderMap,
                Map<Pair<String, Set<String>>, CaptureRequest.Builder> pictureRequestBuilderMap,
                Map<Pair<String, Set<String>>, CaptureRequest.Builder> recordRequestBuilderMap) {
            // The constructor parameter named mainPreviewRequestBuilderMap is stored as the
            // general preview map returned by getPreviewRequestBuilderMap.
            this.previewRequestBuilderMap = mainPreviewRequestBuilderMap;
            this.pictureRequestBuilderMap = pictureRequestBuilderMap;
            this.recordRequestBuilderMap = recordRequestBuilderMap;
        }

        public Map<Pair<String, Set<String>>, CaptureRequest.Builder> getPreviewRequestBuilderMap() {
            return previewRequestBuilderMap;
        }

        public Map<Pair<String, Set<String>>, CaptureRequest.Builder> getPictureRequestBuilderMap() {
            return pictureRequestBuilderMap;
        }

        public Map<Pair<String, Set<String>>, CaptureRequest.Builder> getRecordRequestBuilderMap() {
            return recordRequestBuilderMap;
        }
    }

    private static final CLog.Tag TAG = new CLog.Tag(SessionConfig.class.getSimpleName());

    private SessionConfig(Builder builder) {
        surfaceConfigCollector = builder.surfaceConfigCollector;
        // orElse evaluates its argument eagerly, so a default collector is allocated on every
        // build even when the builder supplied one.
        previewCbConfigCollector = Optional.ofNullable(builder.previewCbConfigCollector).orElse(new PreviewCbConfigCollector(null, null));
        firstPicCbConfigCollector = Optional.ofNullable(builder.firstPicCbConfigCollector).orElse(new PicCbConfigCollector(null, null, null));
        secondPicCbConfigCollector = Optional.ofNullable(builder.secondPicCbConfigCollector).orElse(new PicCbConfigCollector(null, null, null));
        thirdPicCbConfigCollector = Optional.ofNullable(builder.thirdPicCbConfigCollector).orElse(new PicCbConfigCollector(null, null, null));
        // May remain null; the dump path tolerates this because checkValidImageCbConfig returns
        // false for null.
        thumbnailCbConfig = builder.thumbnailCbConfig;
        depthCbConfigCollector = Optional.ofNullable(builder.depthCbConfigCollector).orElse(new DepthCbConfigCollector(null, null));
        builderConfig = builder.builderConfig;
        cameraParameter = builder.cameraParameter;
        callback = builder.callback;
    }

    /**
     * True only when both the config and its surface are non-null; the stream option is not
     * examined.
     */
    public static boolean checkValidSurfaceConfig(SurfaceConfig surfaceConfig) {
        boolean ret = false;

        if (surfaceConfig != null) {
            if (surfaceConfig.getSurface() != null) {
                ret = true;
            }
        }

        return ret;
    }

    public static boolean checkValidImageCbConfig(ImageCbConfig imageCbConfig) {
        boolean ret = false;

        if (imageCbConfig != null) {
            // A config counts as valid when its format is not the Integer 0 and it has a size. For
            // example, format 0 with size 640x480 is invalid, while a null format with a size is
            // valid because Objects.equals(0, null) is false.
            if (!Objects.equals(0, imageCbConfig.getImageFormat()) &&
                    (imageCbConfig.getImageSize() != null)) {
                ret = true;
            }
        }

        return ret;
    }

    /**
     * Relies on surfaceConfigCollector and builderConfig being non-null, which the Builder
     * constructor enforces; the collectors read below are non-null because of the constructor
     * defaults.
     */
    static void dumpSessionConfig(SessionConfig sessionConfig) {
        SurfaceConfigCollector surfaceConfigs = sessionConfig.surfaceConfigCollector;
        // The main preview entry is logged directly, without the validity filter or a surface size
        // query, so it appears even when its surface is null.
        CLog.i(TAG, "dumpSessionConfig - mainPreviewSurfaceConfig : %s", surfaceConfigs.mainPreviewSurfaceConfig);
        printSessionConfig("firstRecordSurfaceConfig", surfaceConfigs.firstRecordSurfaceConfig);
        printSessionConfig("secondRecordSurfaceConfig", surfaceConfigs.secondRecordSurfaceConfig);
        printSessionConfig("previewExtraSurfaceConfig", surfaceConfigs.previewExtraSurfaceConfig);

        PreviewCbConfigCollector previewCbConfigs = sessionConfig.previewCbConfigCollector;
        printSessionConfig("mainPreviewCbConfig", previewCbConfigs.mainPreviewCbConfig);
        printSessionConfig("subPreviewCbConfig", previewCbConfigs.subPreviewCbConfig);

        PicCbConfigCollector firstPicCbConfigs = sessionConfig.firstPicCbConfigCollector;
        printSessionConfig("first compPicCbConfig", firstPicCbConfigs.compPicCbConfig);
        printSessionConfig("first unCompPicCbConfig", firstPicCbConfigs.unCompPicCbConfig);
        printSessionConfig("first rawPicCbConfig", firstPicCbConfigs.rawPicCbConfig);

        PicCbConfigCollector secondPicCbConfigs = sessionConfig.secondPicCbConfigCollector;
        printSessionConfig("second compPicCbConfig", secondPicCbConfigs.compPicCbConfig);
        printSessionConfig("second unCompPicCbConfig", secondPicCbConfigs.unCompPicCbConfig);
        printSessionConfig("second rawPicCbConfig", secondPicCbConfigs.rawPicCbConfig);

        PicCbConfigCollector thirdPicCbConfigs = sessionConfig.thirdPicCbConfigCollector;
        printSessionConfig("third compPicCbConfig", thirdPicCbConfigs.compPicCbConfig);
        printSessionConfig("third unCompPicCbConfig", thirdPicCbConfigs.unCompPicCbConfig);
        printSessionConfig("third rawPicCbConfig", thirdPicCbConfigs.rawPicCbConfig);

        printSessionConfig("thumbnailCbConfig", sessionConfig.thumbnailCbConfig);

        DepthCbConfigCollector depthCbConfigs = sessionConfig.depthCbConfigCollector;
        printSessionConfig("previewDepthCbConfig", depthCbConfigs.previewDepthCbConfig);
        printSessionConfig("pictureDepthCbConfig", depthCbConfigs.pictureDepthCbConfig);

        // The maps and the remaining objects are printed through their own toString.
        CLog.i(TAG, "dumpSessionConfig - previewRequestBuilderMap " + sessionConfig.builderConfig.previewRequestBuilderMap);
        CLog.i(TAG, "dumpSessionConfig - pictureRequestBuilderMap " + sessionConfig.builderConfig.pictureRequestBuilderMap);
        CLog.i(TAG, "dumpSessionConfig - recordRequestBuilderMap " + sessionConfig.builderConfig.recordRequestBuilderMap);
        CLog.i(TAG, "dumpSessionConfig - cameraParameter " + sessionConfig.cameraParameter);
        CLog.i(TAG, "dumpSessionConfig - sessionStateCallback " + sessionConfig.callback);
    }

    /**
     * Overload chosen for SurfaceConfig and its subclasses. It asks NativeUtils for the surface's
     * actual size, and if the buffer queue has been abandoned it logs "size unknown" instead of
     * letting the exception escape the dump.
     */
    private static void printSessionConfig(String title, SurfaceConfig sessionConfig) {
        if (!checkValidSurfaceConfig(sessionConfig)) {
            return;
        }

        try {
            CLog.i(TAG, "dumpSessionConfig - %s : %s size %s", title, sessionConfig, NativeUtils.getSurfaceSize(sessionConfig.getSurface()));
        } catch (NativeUtils.BufferQueueAbandonedException e) {
            CLog.i(TAG, "dumpSessionConfig - %s : %s size unknown", title, sessionConfig);
        }
    }

    /**
     * Overload chosen for ImageCbConfig. No native size query is made here, only the stored fields
     * are printed, and invalid or null entries are skipped silently.
     */
    private static void printSessionConfig(String title, ImageCbConfig sessionConfig) {
        if (!checkValidImageCbConfig(sessionConfig)) {
            return;
        }
        CLog.i(TAG, "dumpSessionConfig - %s : %s", title, sessionConfig);
    }

    public void dump() {
        dumpSessionConfig(this);
    }

    /**
     * Holds the four required parts as final fields set once by the validating constructor. The
     * optional collectors start null and may be set in any order before build().
     */
    public static class Builder {
        private final SurfaceConfigCollector surfaceConfigCollector;

        private PreviewCbConfigCollector previewCbConfigCollector;
        private PicCbConfigCollector firstPicCbConfigCollector;
        private PicCbConfigCollector secondPicCbConfigCollector;
        private PicCbConfigCollector thirdPicCbConfigCollector;
        private ImageCbConfig thumbnailCbConfig;
        private DepthCbConfigCollector depthCbConfigCollector;

        private final BuilderConfig builderConfig;
        private final SemCameraParameter cameraParameter;
        private final CamDevice.SessionStateCallback callback;

        public Builder(SurfaceConfigCollector surfaceConfigCollector,
                BuilderConfig builderConfig,
                SemCameraParameter cameraParameter,
                CamDevice.SessionStateCallback callback) throws CamDeviceException {
            // Any failure inside this block is rethrown as CamDeviceException with type
            // ILLEGAL_ARGUMENT and the original exception's text. That covers a failed not-null
            // check, a NullPointerException from a null main preview config, a native size query
            // failure, or the mismatch thrown below.
            try {
                // throw exception if argument is invalid.
                ConditionChecker.checkNotNull(surfaceConfigCollector, "surfaceConfigCollector");
                ConditionChecker.checkNotNull(builderConfig, "builderConfig");
                ConditionChecker.checkNotNull(cameraParameter, "cameraParameter");
                ConditionChecker.checkNotNull(callback, "callback");

                // if surface config is valid, check whether surface size is equal to previewSurfaceSize or not.
                PreviewSurfaceConfig mainPreviewSurfaceConfig = surfaceConfigCollector.getMainPreviewSurfaceConfig();
                Surface mainPreviewSurface = mainPreviewSurfaceConfig.getSurface();
                Size previewSurfaceSize = mainPreviewSurfaceConfig.getSurfaceSize();
                // The size comparison is skipped when either the surface or the declared size is
                // null. For example, a declared size of 1920x1080 for a surface that reports
                // 1440x1080 fails the equals check and throws.
                if (mainPreviewSurface != null && previewSurfaceSize != null) {
                    if (!Objects.equals(NativeUtils.getSurfaceSize(mainPreviewSurface), previewSurfaceSize)) {
                        throw new CamDeviceException(CamDeviceException.Type.ILLEGAL_ARGUMENT);
                    }
                }
            } catch (Exception e) {
                CLog.e(TAG, "SessionConfig's Builder Constructor is failed : " + e.toString());
                throw new CamDeviceException(CamDeviceException.Type.ILLEGAL_ARGUMENT, e.toString());
            }

            // Fields are assigned only after every check passes, so a constructed Builder always
            // holds validated required parts.
            this.surfaceConfigCollector = surfaceConfigCollector;
            this.builderConfig = builderConfig;
            this.cameraParameter = cameraParameter;
            this.callback = callback;
        }

        /**
         * Passing null is allowed and makes build() fall back to an all-null collector; the same
         * applies to the other collector setters, but not to the thumbnail setter.
         */
        public Builder setPreviewCbConfigs(PreviewCbConfigCollector previewCbConfigCollector) {
            this.previewCbConfigCollector = previewCbConfigCollector;
            return this;
        }

        public Builder setFirstPicCbConfigs(PicCbConfigCollector firstPicCbConfigCollector) {
            this.firstPicCbConfigCollector = firstPicCbConfigCollector;
            return this;
        }

        public Builder setSecondPicCbConfigs(PicCbConfigCollector secondPicCbConfigCollector) {
            this.secondPicCbConfigCollector = secondPicCbConfigCollector;
            return this;
        }

        public Builder setThirdPicCbConfigs(PicCbConfigCollector thirdPicCbConfigCollector) {
            this.thirdPicCbConfigCollector = thirdPicCbConfigCollector;
            return this;
        }

        public Builder setDepthCbConfigs(DepthCbConfigCollector depthCbConfigCollector) {
            this.depthCbConfigCollector = depthCbConfigCollector;
            return this;
        }

        public Builder setThumbnailCbConfig(ImageCbConfig thumbnailCbConfig) {
            this.thumbnailCbConfig = thumbnailCbConfig;
            return this;
        }

        /**
         * Each call creates a new SessionConfig that shares the builder's component objects rather
         * than copying them.
         */
        public SessionConfig build() {
            return new SessionConfig(this);
        }
    }
}
