/*
 * Holds the settings used to set up a camera device: the main preview surface with its size and
 * source class, two recorder surfaces, an extra preview surface, five callback image-size configs,
 * a usage type, a picture encode format and a nested Parameters object. Fields are filled either
 * by the full constructor or by setters, and none of them are validated. equals and hashCode cover
 * every field. Parameters does not override equals, so two configurations match only when they
 * share the same Parameters instance or both have none. Parameters copies each typed setting into
 * a concurrent map keyed by CaptureRequest keys, and getSessionKeys hands that map out live.
 */
package com.samsung.android.camera.core2.container;

import android.graphics.ImageFormat;
import android.hardware.camera2.CaptureRequest;
import android.util.Size;
import android.view.Surface;

import com.samsung.android.camera.core2.local.vendorkey.SemCaptureRequest;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class DeviceConfiguration {
    /**
     * Values for deviceUsageType; the field starts at SINGLE unless the full constructor sets it.
     */
    public static final int DEVICE_USAGE_TYPE_SINGLE = 0;
    public static final int DEVICE_USAGE_TYPE_MULTI = 1;
    /**
     * Values for pictureEncodeFormat; HEIF uses -1 while JPEG reuses the ImageFormat constant, and
     * JPEG is the default.
     */
    public static final int PICTURE_ENCODE_FORMAT_HEIF = -1;
    public static final int PICTURE_ENCODE_FORMAT_JPEG = ImageFormat.JPEG;

    /**
     * Source-only marker annotations with no value list attached, so they document which ints a
     * parameter expects but are dropped at compile time and enforce nothing.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface DeviceUsageType {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface PictureEncodeFormat {
    }

    /**
     * Main preview surface data, its size and a Class recorded as its source; all three take part
     * in isSameSurface.
     */
    private SurfaceData mainPreviewSurfaceData;
    private Size mainPreviewSurfaceSize;
    private Class<?> mainPreviewSurfaceSource;

    private Surface firstRecorderSurface;
    private Surface secondRecorderSurface;
    private Surface previewExtraSurface;

    /**
     * Two preview and three picture callback size configs, compared together by isSameConfig.
     */
    private PreviewCbImgSizeConfig mainPreviewCbImgSizeConfig;
    private PreviewCbImgSizeConfig subPreviewCbImgSizeConfig;
    private PicCbImgSizeConfig firstPicCbImgSizeConfig;
    private PicCbImgSizeConfig secondPicCbImgSizeConfig;
    private PicCbImgSizeConfig thirdPicCbImgSizeConfig;

    private int deviceUsageType = DEVICE_USAGE_TYPE_SINGLE;
    private int pictureEncodeFormat = PICTURE_ENCODE_FORMAT_JPEG;

    /**
     * Compared by reference in equals, because Parameters keeps Object's equals.
     */
    private Parameters parameters;

    /**
     * Leaves every reference field null, usage type SINGLE and encode format JPEG.
     */
    public DeviceConfiguration() {
    }

    /**
     * Stores each argument as given with no null or range checks; parameters is kept by reference,
     * so later setter calls on that object change this configuration too.
     */
    public DeviceConfiguration(SurfaceData mainPreviewSurfaceData, Size mainPreviewSurfaceSize, Class<?> mainPreviewSurfaceSource, Surface firstRecorderSurface, Surface secondRecorderSurface, Surface previewExtraSurface, @DeviceUsageType int deviceUsageType, @PictureEncodeFormat int pictureEncodeFormat, PreviewCbImgSizeConfig mainPreviewCbImgSizeConfig, PreviewCbImgSizeConfig subPreviewCbImgSizeConfig, PicCbImgSizeConfig firstPicCbImgSizeConfig, PicCbImgSizeConfig secondPicCbImgSizeConfig, PicCbImgSizeConfig thirdPicCbImgSizeConfig, Parameters parameters) {
        this.mainPreviewSurfaceData = mainPreviewSurfaceData;
        this.mainPreviewSurfaceSize = mainPreviewSurfaceSize;
        this.mainPreviewSurfaceSource = mainPreviewSurfaceSource;
        this.firstRecorderSurface = firstRecorderSurface;
        this.secondRecorderSurface = secondRecorderSurface;
        this.previewExtraSurface = previewExtraSurface;
        this.deviceUsageType = deviceUsageType;
        this.pictureEncodeFormat = pictureEncodeFormat;
        this.mainPreviewCbImgSizeConfig = mainPreviewCbImgSizeConfig;
        this.subPreviewCbImgSizeConfig = subPreviewCbImgSizeConfig;
        this.firstPicCbImgSizeConfig = firstPicCbImgSizeConfig;
        this.secondPicCbImgSizeConfig = secondPicCbImgSizeConfig;
        this.thirdPicCbImgSizeConfig = thirdPicCbImgSizeConfig;
        this.parameters = parameters;
    }

    /**
     * Null-tolerant comparison of the six surface-related fields; Objects.equals counts two nulls
     * as equal.
     */
    private boolean isSameSurface(DeviceConfiguration obj) {
        return Objects.equals(this.mainPreviewSurfaceData, obj.mainPreviewSurfaceData)
                && Objects.equals(this.mainPreviewSurfaceSize, obj.mainPreviewSurfaceSize)
                && Objects.equals(this.mainPreviewSurfaceSource, obj.mainPreviewSurfaceSource)
                && Objects.equals(this.firstRecorderSurface, obj.firstRecorderSurface)
                && Objects.equals(this.secondRecorderSurface, obj.secondRecorderSurface)
                && Objects.equals(this.previewExtraSurface, obj.previewExtraSurface);
    }

    /**
     * Same null-tolerant comparison for the five callback size configs.
     */
    private boolean isSameConfig(DeviceConfiguration obj) {
        return Objects.equals(this.mainPreviewCbImgSizeConfig, obj.mainPreviewCbImgSizeConfig)
                && Objects.equals(this.subPreviewCbImgSizeConfig, obj.subPreviewCbImgSizeConfig)
                && Objects.equals(this.firstPicCbImgSizeConfig, obj.firstPicCbImgSizeConfig)
                && Objects.equals(this.secondPicCbImgSizeConfig, obj.secondPicCbImgSizeConfig)
                && Objects.equals(this.thirdPicCbImgSizeConfig, obj.thirdPicCbImgSizeConfig);
    }

    @Override
    public boolean equals(Object obj) {
        // Identity shortcut before the field-by-field comparison.
        if (this == obj) {
            return true;
        }
        // The two int fields are boxed by Objects.equals below and compared by value.
        if (obj instanceof DeviceConfiguration) {
            DeviceConfiguration other = (DeviceConfiguration) obj;
            // Parameters is compared by reference, so two configurations built with separate
            // Parameters holding identical settings are unequal.
            return isSameSurface(other)
                    && isSameConfig(other)
                    && Objects.equals(this.deviceUsageType, other.deviceUsageType)
                    && Objects.equals(this.pictureEncodeFormat, other.pictureEncodeFormat)
                    && Objects.equals(this.parameters, other.parameters);
        }
        return false;
    }

    /**
     * Returns the shared object itself, or null when none was set.
     */
    public Parameters getParameters() {
        return parameters;
    }

    public void setParameters(Parameters parameters) {
        this.parameters = parameters;
    }

    public int getDeviceUsageType() {
        return deviceUsageType;
    }

    public void setDeviceUsageType(@DeviceUsageType int deviceUsageType) {
        this.deviceUsageType = deviceUsageType;
    }

    public int getPictureEncodeFormat() {
        return pictureEncodeFormat;
    }

    public void setPictureEncodeFormat(@PictureEncodeFormat int pictureEncodeFormat) {
        this.pictureEncodeFormat = pictureEncodeFormat;
    }

    public PreviewCbImgSizeConfig getMainPreviewCbImgSizeConfig() {
        return mainPreviewCbImgSizeConfig;
    }

    public void setMainPreviewCbImgSizeConfig(PreviewCbImgSizeConfig mainPreviewCbImgSizeConfig) {
        this.mainPreviewCbImgSizeConfig = mainPreviewCbImgSizeConfig;
    }

    public PreviewCbImgSizeConfig getSubPreviewCbImgSizeConfig() {
        return this.subPreviewCbImgSizeConfig;
    }

    public void setSubPreviewCbImgSizeConfig(PreviewCbImgSizeConfig subPreviewCbImgSizeConfig) {
        this.subPreviewCbImgSizeConfig = subPreviewCbImgSizeConfig;
    }

    public PicCbImgSizeConfig getFirstPicCbImgSizeConfig() {
        return this.firstPicCbImgSizeConfig;
    }

    public void setFirstPicCbImgSizeConfig(PicCbImgSizeConfig firstPicCbImgSizeConfig) {
        this.firstPicCbImgSizeConfig = firstPicCbImgSizeConfig;
    }

    public PicCbImgSizeConfig getSecondPicCbImgSizeConfig() {
        return this.secondPicCbImgSizeConfig;
    }

    public void setSecondPicCbImgSizeConfig(PicCbImgSizeConfig secondPicCbImgSizeConfig) {
        this.secondPicCbImgSizeConfig = secondPicCbImgSizeConfig;
    }

    public PicCbImgSizeConfig getThirdPicCbImgSizeConfig() {
        return this.thirdPicCbImgSizeConfig;
    }

    public void setThirdPicCbImgSizeConfig(PicCbImgSizeConfig thirdPicCbImgSizeConfig) {
        this.thirdPicCbImgSizeConfig = thirdPicCbImgSizeConfig;
    }

    public SurfaceData getMainPreviewSurfaceData() {
        return mainPreviewSurfaceData;
    }

    public void setMainPreviewSurfaceData(SurfaceData mainPreviewSurfaceData) {
        this.mainPreviewSurfaceData = mainPreviewSurfaceData;
    }

    /**
     * Returns null instead of throwing when no SurfaceData is set.
     */
    public Surface getMainPreviewSurface() {
        return (mainPreviewSurfaceData != null) ? mainPreviewSurfaceData.getSurface() : null;
    }

    /**
     * Falls back to 0 when no SurfaceData is set, so 0 also stands for absent data.
     */
    public int getMainPreviewSurfaceUsageType() {
        return (mainPreviewSurfaceData != null) ? mainPreviewSurfaceData.getSurfaceUsageType() : 0;
    }

    public Size getMainPreviewSurfaceSize() {
        return mainPreviewSurfaceSize;
    }

    public void setMainPreviewSurfaceSize(Size mainPreviewSurfaceSize) {
        this.mainPreviewSurfaceSize = mainPreviewSurfaceSize;
    }

    public Class<?> getMainPreviewSurfaceSource() {
        return mainPreviewSurfaceSource;
    }

    public void setMainPreviewSurfaceSource(Class<?> mainPreviewSurfaceSource) {
        this.mainPreviewSurfaceSource = mainPreviewSurfaceSource;
    }

    public void setFirstRecorderSurface(Surface firstRecorderSurface) {
        this.firstRecorderSurface = firstRecorderSurface;
    }

    public Surface getFirstRecorderSurface() {
        return firstRecorderSurface;
    }

    public void setSecondRecorderSurface(Surface secondRecorderSurface) {
        this.secondRecorderSurface = secondRecorderSurface;
    }

    public Surface getSecondRecorderSurface() {
        return secondRecorderSurface;
    }

    public Surface getPreviewExtraSurface() {
        return this.previewExtraSurface;
    }

    public void setPreviewExtraSurface(Surface previewExtraSurface) {
        this.previewExtraSurface = previewExtraSurface;
    }

    /**
     * Hashes the same fourteen fields that equals compares, so equal objects hash equally;
     * parameters contributes its identity hash.
     */
    @Override
    public int hashCode() {
        return Objects.hash(mainPreviewSurfaceData, mainPreviewSurfaceSize, mainPreviewSurfaceSource,
                firstRecorderSurface, secondRecorderSurface, previewExtraSurface,
                mainPreviewCbImgSizeConfig, subPreviewCbImgSizeConfig, firstPicCbImgSizeConfig,
                secondPicCbImgSizeConfig, thirdPicCbImgSizeConfig, deviceUsageType,
                pictureEncodeFormat, parameters);
    }

    /**
     * Builds a comma-separated summary that skips null fields; Locale.UK fixes number formatting
     * whatever the device locale is.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        Optional.ofNullable(mainPreviewSurfaceData).ifPresent(surfaceData ->
                builder.append(String.format(Locale.UK, "mainPreviewSurfaceData = %s", surfaceData)));
        Optional.ofNullable(mainPreviewSurfaceSize).ifPresent(size ->
                builder.append(String.format(Locale.UK, ", mainPreviewSurfaceSize = %s", size)));
        Optional.ofNullable(mainPreviewSurfaceSource).ifPresent(source ->
                builder.append(String.format(Locale.UK, ", mainPreviewSurfaceSource = %s", source)));
        Optional.ofNullable(firstRecorderSurface).ifPresent(surface ->
                builder.append(String.format(Locale.UK, ", firstRecorderSurface = %s", surface)));
        Optional.ofNullable(secondRecorderSurface).ifPresent(surface ->
                builder.append(String.format(Locale.UK, ", secondRecorderSurface = %s", surface)));
        Optional.ofNullable(previewExtraSurface).ifPresent(surface ->
                builder.append(String.format(Locale.UK, ", previewExtraSurface = %s", surface)));
        // Printed every time, because an int field can't be null.
        builder.append(String.format(Locale.UK, ", pictureEncodeFormat = %d", pictureEncodeFormat));
        Optional.ofNullable(mainPreviewCbImgSizeConfig).ifPresent(size ->
                builder.append(String.format(Locale.UK, ", mainPreviewCbImgSizeConfig = %s", size)));
        Optional.ofNullable(subPreviewCbImgSizeConfig).ifPresent(size ->
                builder.append(String.format(Locale.UK, ", subPreviewCbImgSizeConfig = %s", size)));
        Optional.ofNullable(firstPicCbImgSizeConfig).ifPresent(size ->
                builder.append(String.format(Locale.UK, ", firstPicCbImgSizeConfig = %s", size)));
        Optional.ofNullable(secondPicCbImgSizeConfig).ifPresent(size ->
                builder.append(String.format(Locale.UK, ", secondPicCbImgSizeConfig = %s", size)));
        Optional.ofNullable(thirdPicCbImgSizeConfig).ifPresent(size ->
                builder.append(String.format(Locale.UK, ", thirdPicCbImgSizeConfig = %s", size)));
        // Prints only the identity hash in hex, not the settings, which fits the reference-based
        // comparison in equals.
        Optional.ofNullable(parameters).ifPresent(param ->
                builder.append(String.format(Locale.UK, ", parameters = %s", Integer.toHexString(System.identityHashCode(param)))));
        return builder.toString();
    }

    /**
     * Each setter stores the typed value in its field and also puts it into sessionKeys under a
     * vendor CaptureRequest key, so the getters and the map stay in step. Enum settings reach the
     * map as their int codes, not as enum objects.
     */
    public static class Parameters {
        /**
         * Each constant carries the int code that setSsmShotMode writes to the map.
         */
        public enum SsmShotMode {
            MODE_UNKNOWN(0),
            MODE_MULTI(1),
            MODE_SINGLE(2),
            MODE_MULTI_FRC(3),
            MODE_SINGLE_FRC(4);

            int value;

            SsmShotMode(int _value) {
                value = _value;
            }

            public int getValue() {
                return value;
            }
        }

        /**
         * The codes are bit flags: HORIZONTAL_VERTICAL (0x03) is HORIZONTAL (0x01) | VERTICAL
         * (0x02), and the physical flips use bits 0x04 and 0x08.
         */
        public enum SensorFlipMode {
            FLIP_MODE_NONE(0x00),
            FLIP_MODE_HORIZONTAL(0x01),
            FLIP_MODE_VERTICAL(0x02),
            FLIP_MODE_HORIZONTAL_VERTICAL(0x03),
            FLIP_MODE_PHYSICAL_HORIZONTAL(0x04),
            FLIP_MODE_PHYSICAL_VERTICAL(0x08);

            int value;

            SensorFlipMode(int _value) {
                value = _value;
            }

            public int getValue() {
                return value;
            }
        }

        /**
         * TYPE_FULL (0) is the default written by the constructor.
         */
        public enum StreamType {
            TYPE_FULL(0),
            TYPE_CROP(1);

            int value;

            StreamType(int _value) {
                value = _value;
            }

            public int getValue() {
                return value;
            }
        }

        /**
         * MODE_SDR (0) is the default written by the constructor.
         */
        public enum RecordingDrMode {
            MODE_SDR(0),
            MODE_HDR10(1),
            MODE_3HDR(2);

            int value;

            RecordingDrMode(int _value) {
                value = _value;
            }

            public int getValue() {
                return value;
            }
        }

        public enum CameraClient {
            CAMERA_CLIENT_SAMSUNG_DEFAULT(0),
            CAMERA_CLIENT_SAMSUNG_SDK(2),
            CAMERA_CLIENT_CAMERA_X(3),
            CAMERA_CLIENT_SAMSUNG_VIP_SDK(4),
            CAMERA_CLIENT_SAMSUNG_ATTACH(5);

            int value;

            CameraClient(int _value) {
                value = _value;
            }

            public int getValue() {
                return value;
            }
        }

        /**
         * ConcurrentHashMap allows concurrent reads and writes but rejects null values, so passing
         * null to any setter throws NullPointerException; in the enum setters the getValue() call
         * on null throws first.
         */
        private final Map<CaptureRequest.Key<?>, Object> sessionKeys = new ConcurrentHashMap<>();
        /**
         * Null until set; unlike most settings, these two have no map entry until their setter
         * runs.
         */
        private SensorFlipMode sensorFlipMode = null;
        private CameraClient cameraClient = null;

        /**
         * Boxed types so a setting can be absent; minFps and recordingExtraMode stay null and out
         * of the map until set.
         */
        private Integer maxFps;
        private Integer minFps;
        private Boolean swSuperVdis;
        private Boolean videoBeautyFace;

        private SsmShotMode ssmShotMode;

        private Byte swVdis;
        private Integer recordingExtraMode;

        private RecordingDrMode recordingDrMode;
        private StreamType streamType;

        /**
         * Seeds seven map entries: max fps 0, software stabilization 0x00, super stabilization and
         * beauty face false, SDR, unknown SSM mode and full stream. Each assignment inside put
         * also sets the field, so getters and map agree from the start.
         */
        public Parameters() {
            sessionKeys.put(SemCaptureRequest.CONTROL_RECORDING_MAX_FPS, maxFps = 0);
            sessionKeys.put(SemCaptureRequest.CONTROL_SW_VIDEO_STABILIZATION, swVdis = 0x00);
            sessionKeys.put(SemCaptureRequest.CONTROL_SW_SUPER_VIDEO_STABILIZATION, swSuperVdis = false);
            sessionKeys.put(SemCaptureRequest.CONTROL_VIDEO_BEAUTY_FACE, videoBeautyFace = false);

            sessionKeys.put(SemCaptureRequest.CONTROL_RECORDING_DR_MODE, (recordingDrMode = RecordingDrMode.MODE_SDR).getValue());

            sessionKeys.put(SemCaptureRequest.CONTROL_SSM_SHOT_MODE, (ssmShotMode = SsmShotMode.MODE_UNKNOWN).getValue());

            sessionKeys.put(SemCaptureRequest.SENSOR_STREAM_TYPE, (streamType = StreamType.TYPE_FULL).getValue());
        }

        /**
         * Returns the live map, not a copy, so callers see later setter changes and can write to
         * it directly.
         */
        public Map<CaptureRequest.Key<?>, Object> getSessionKeys() {
            return this.sessionKeys;
        }

        public RecordingDrMode getRecordingDrMode() {
            return recordingDrMode;
        }

        public void setRecordingDrMode(RecordingDrMode recordingDrMode) {
            // The assignment inside the parentheses runs before getValue(), so the field is
            // updated and its int code reaches the map; for example, MODE_HDR10 stores 1.
            sessionKeys.put(SemCaptureRequest.CONTROL_RECORDING_DR_MODE, (this.recordingDrMode = recordingDrMode).getValue());
        }


        public Integer getRecordingExtraMode() {
            return recordingExtraMode;
        }

        public void setRecordingExtraMode(Integer recordingExtraMode) {
            // Unlike the enum settings, the boxed Integer goes into the map unchanged; this key is
            // absent until the first call.
            sessionKeys.put(SemCaptureRequest.CONTROL_RECORDING_EXTRA_MODE, this.recordingExtraMode = recordingExtraMode);
        }

        public SensorFlipMode getSensorFlipMode() {
            return sensorFlipMode;
        }

        public void setSensorFlipMode(SensorFlipMode sensorFlipMode) {
            // Adds the flip-mode entry that the constructor doesn't seed; for example,
            // FLIP_MODE_PHYSICAL_VERTICAL stores 8.
            sessionKeys.put(SemCaptureRequest.SENSOR_SENSOR_FLIP_MODE, (this.sensorFlipMode = sensorFlipMode).getValue());
        }

        public SsmShotMode getSsmShotMode() {
            return ssmShotMode;
        }

        public void setSsmShotMode(SsmShotMode ssmShotMode) {
            // Overwrites the MODE_UNKNOWN (0) entry seeded by the constructor; for example,
            // MODE_SINGLE_FRC stores 4.
            sessionKeys.put(SemCaptureRequest.CONTROL_SSM_SHOT_MODE, (this.ssmShotMode = ssmShotMode).getValue());
        }

        public StreamType getStreamType() {
            return streamType;
        }

        public void setStreamType(StreamType streamType) {
            // Replaces the TYPE_FULL default; TYPE_CROP stores 1.
            sessionKeys.put(SemCaptureRequest.SENSOR_STREAM_TYPE, (this.streamType = streamType).getValue());
        }

        public Integer getMaxFps() {
            return maxFps;
        }

        public void setMaxFps(Integer maxFps) {
            // Replaces the constructor's default of 0.
            sessionKeys.put(SemCaptureRequest.CONTROL_RECORDING_MAX_FPS, this.maxFps = maxFps);
        }

        public Integer getMinFps() {
            return minFps;
        }

        public void setMinFps(Integer minFps) {
            // minFps has no default entry, so CONTROL_RECORDING_MIN_FPS is missing from the map
            // until this runs.
            sessionKeys.put(SemCaptureRequest.CONTROL_RECORDING_MIN_FPS, this.minFps = minFps);
        }

        public Byte getSwVdis() {
            return swVdis;
        }

        public void setSwVdis(Byte swVdis) {
            // Stores the Byte as is; the constructor's default is 0x00.
            sessionKeys.put(SemCaptureRequest.CONTROL_SW_VIDEO_STABILIZATION, this.swVdis = swVdis);
        }

        public Boolean getSwSuperVdis() {
            return swSuperVdis;
        }

        public void setSwSuperVdis(Boolean swSuperVdis) {
            // Replaces the false default seeded by the constructor.
            sessionKeys.put(SemCaptureRequest.CONTROL_SW_SUPER_VIDEO_STABILIZATION, this.swSuperVdis = swSuperVdis);
        }

        public Boolean getVideoBeautyFace() {
            return videoBeautyFace;
        }

        public void setVideoBeautyFace(Boolean videoBeautyFace) {
            // Replaces the false default seeded by the constructor.
            sessionKeys.put(SemCaptureRequest.CONTROL_VIDEO_BEAUTY_FACE, this.videoBeautyFace = videoBeautyFace);
        }

        public CameraClient getCameraClient() {
            return this.cameraClient;
        }

        public void setCameraClient(CameraClient cameraClient) {
            // CameraClient codes skip 1, so CAMERA_CLIENT_CAMERA_X stores 3; like flip mode, this
            // key is absent until set.
            sessionKeys.put(SemCaptureRequest.CONTROL_CAMERA_CLIENT, (this.cameraClient = cameraClient).getValue());
        }
    }


}
