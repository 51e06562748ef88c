/*
 * Builds a string of key=value; pairs of vendor camera parameters and hands it to a CameraDevice
 * through PdkUtil. createBuilder returns a builder pre-seeded with defaults for every declared
 * key. Callers overwrite entries through the typed Key constants with setParameter, and build
 * turns the map into a string snapshot whose field order follows the order the keys were first
 * inserted.
 */
package com.samsung.android.camera.core2.local.parameter;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.util.Pair;

import com.samsung.android.camera.core2.local.internal.PdkUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * SamsungCamera Parameter is used to configure extra functionality over the AOSP
 */

public class SemCameraParameter {
    public static final String OPERATION_MODE_NONE = "none";
    public static final String OPERATION_MODE_AR_CORE = "arcore";
    public static final String OPERATION_MODE_SMART_STAY = "smartstay";
    @Deprecated
    public static final String OPERATION_MODE_CROSS_APP = "crossapp";
    @Deprecated
    public static final String OPERATION_MODE_DRAMTEST = "dramtest";

    public static final String RECORDING_DR_MODE_SDR = "sdr";
    public static final String RECORDING_DR_MODE_HDR10 = "hdr10";
    public static final String RECORDING_DR_MODE_3HDR = "3hdr";

    private String mParameters;

    private SemCameraParameter(String params) {
        mParameters = params;
    }

    public static Builder createBuilder() {
        return createDefaultBuilder();
    }

    /**
     * Only the null checks throw here; whether the device accepts the string is not reported,
     * because PdkUtil logs its failures instead of throwing.
     */
    public static void applyToCameraDevice(CameraDevice cameraDevice, SemCameraParameter semCameraParameter)
            throws IllegalAccessException, CameraAccessException {
        if (cameraDevice == null) {
            throw new IllegalArgumentException("device must not be null");
        }

        if (semCameraParameter == null) {
            throw new IllegalArgumentException("parameters must not be null");
        }

        PdkUtil.setSamsungParameter(cameraDevice, semCameraParameter.toString());
    }

    /**
     * Same checks as the overload above, but the raw string is passed through without parsing, so
     * the caller supplies the key=value; format.
     */
    public static void applyToCameraDevice(CameraDevice cameraDevice, String semCameraParameter)
            throws IllegalAccessException, CameraAccessException {
        if (cameraDevice == null) {
            throw new IllegalArgumentException("device must not be null");
        }

        if (semCameraParameter == null) {
            throw new IllegalArgumentException("parameters must not be null");
        }

        PdkUtil.setSamsungParameter(cameraDevice, semCameraParameter);
    }

    /**
     * Seeding fixes the output order; with no changes, build yields
     * "first-entrance=false;samsungcamera=false;factorytest=false;shootingmode=0;recording-fps=0;sw-vdis=false;video-beautyface=false;vtmode=0;operation_mode=none;ssm_shot_mode=0;recording_dr_mode=sdr;sw-super_vdis=false;stream_type=0;".
     */
    private static Builder createDefaultBuilder() {
        Builder builder = new Builder();
        builder.setParameter(INFO_FIRST_ENTRANCE, false);
        builder.setParameter(INFO_SAMSUNG_CAMERA, false);
        builder.setParameter(INFO_FACTORY_TEST, false);

        builder.setParameter(CONTROL_SHOOTING_MODE, 0);
        builder.setParameter(CONTROL_RECORDING_MAX_FPS, 0);
        builder.setParameter(CONTROL_SW_VDIS, false);
        builder.setParameter(CONTROL_VIDEO_BEAUTY_FACE, false);
        // Seeded as null so the key holds its place in the order but is left out of the built
        // string until a Pair is set.
        builder.setParameter(CONTROL_DEVICE_SWITCHING, null);
        builder.setParameter(CONTROL_VT_MODE, 0);
        builder.setParameter(CONTROL_OPERATION_MODE, OPERATION_MODE_NONE);
        builder.setParameter(CONTROL_SSM_SHOT_MODE, 0);
        builder.setParameter(CONTROL_RECORDING_DR_MODE, RECORDING_DR_MODE_SDR);
        builder.setParameter(CONTROL_SW_SUPER_VDIS, false);

        builder.setParameter(SENSOR_STREAM_TYPE, SENSOR_STREAM_TYPE_NORMAL);

        return builder;
    }

    /**
     * Gets samsung camera parameter to string including user set parameters.
     *
     * @return samsung camera parameter
     */
    @Override
    public String toString() {
        return mParameters;
    }

    /**
     * The constructor is private, so only the static constants below exist; Key does not override
     * equals or hashCode, so the builder's map matches keys by identity, which these single
     * instances satisfy.
     */
    public static class Key<T> {
        private String mKey;

        private Key(String key) {
            mKey = key;
        }

        public String getKey() {
            return mKey;
        }
    }

    public static class Builder {
        /**
         * LinkedHashMap keeps first-insertion order; setting an existing key again replaces its
         * value but keeps its position.
         */
        private final Map<Key<?>, Object> mParametersMap = new LinkedHashMap<>();

        private Builder() {
        }

        /**
         * Synchronized like the accessors, so a build never sees the map changed halfway through
         * by another thread using this builder.
         */
        public synchronized SemCameraParameter build() {
            StringBuilder paramStringBuilder = new StringBuilder();

            for (Map.Entry<Key<?>, Object> keyValue : mParametersMap.entrySet()) {
                // Null values are skipped, so setting a key to null drops it from the output.
                if (keyValue.getValue() == null) {
                    continue;
                }
                // A Pair becomes two comma-separated parts, e.g. Pair("a","b") under
                // device-switching gives "device-switching=a,b;"; a null part prints as "null".
                if (keyValue.getValue() instanceof Pair) {
                    paramStringBuilder.append(String.format("%s=%s,%s;", keyValue.getKey().getKey(),
                            ((Pair<?, ?>)keyValue.getValue()).first,
                            ((Pair<?, ?>)keyValue.getValue()).second));
                } else {
                    // Other values use their string form, e.g. Boolean false under sw-vdis gives
                    // "sw-vdis=false;".
                    paramStringBuilder.append(String.format("%s=%s;", keyValue.getKey().getKey(),
                            Objects.toString(keyValue.getValue())));
                }
            }

            return new SemCameraParameter(paramStringBuilder.toString());
        }

        public synchronized <T> T getParameter(Key<T> key) {
            // Returns null both for a key never set and for one set to null; the cast is unchecked
            // but matches the type that setParameter accepted for that key.
            return (T) mParametersMap.get(key);
        }

        public synchronized <T> void setParameter(Key<T> key, T value) {
            mParametersMap.put(key, value);
        }
    }

    /**
     * Source retention means this annotation is dropped at compile time and has no runtime effect.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface OperationMode {
    }

    /**
     * Samsung Camera Info Parameter
     */
    public static final Key<Boolean> INFO_FIRST_ENTRANCE = new Key<>("first-entrance");
    public static final Key<Boolean> INFO_SAMSUNG_CAMERA = new Key<>("samsungcamera");
    public static final Key<Boolean> INFO_FACTORY_TEST = new Key<>("factorytest");

    /**
     * Samsung Camera Control Parameter
     */
    public static final Key<Integer> CONTROL_SHOOTING_MODE = new Key<>("shootingmode");
    public static final Key<Integer> CONTROL_RECORDING_MAX_FPS = new Key<>("recording-fps");
    public static final Key<Boolean> CONTROL_SW_VDIS = new Key<>("sw-vdis");
    public static final Key<Boolean> CONTROL_VIDEO_BEAUTY_FACE = new Key<>("video-beautyface");
    public static final Key<Pair<String, String>> CONTROL_DEVICE_SWITCHING = new Key<>("device-switching");
    public static final Key<Integer> CONTROL_VT_MODE = new Key<>("vtmode");
    public static final Key<String> CONTROL_OPERATION_MODE = new Key<>("operation_mode");

    public static final Integer SSM_SHOT_MODE_MULTI = 1;
    public static final Integer SSM_SHOT_MODE_SINGLE = 2;
    public static final Integer SSM_SHOT_MODE_MULTI_FRC = 3;
    public static final Integer SSM_SHOT_MODE_SINGLE_FRC = 4;

    public static final Key<Integer> CONTROL_SSM_SHOT_MODE = new Key<>("ssm_shot_mode");
    public static final Key<String> CONTROL_RECORDING_DR_MODE = new Key<>("recording_dr_mode");
    public static final Key<Boolean> CONTROL_SW_SUPER_VDIS = new Key<>("sw-super_vdis");

    /**
     * Samsung Sensor stream_type Parameter
     */
    public static final Integer SENSOR_STREAM_TYPE_NORMAL = 0;
    /**
     * Holds the same value, 1, as SSM_SHOT_MODE_MULTI, since it is initialized from that constant.
     */
    public static final Integer SENSOR_STREAM_TYPE_CROP = SSM_SHOT_MODE_MULTI;
    public static final Key<Integer> SENSOR_STREAM_TYPE = new Key<>("stream_type");
}
