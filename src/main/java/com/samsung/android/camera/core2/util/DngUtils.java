/*
 * Builds the metadata needed to write a DNG raw file by combining per-frame values from a
 * TotalCaptureResult with fixed sensor values held in a CamCapability.
 * getDngMetadataFromCaptureResult creates an empty DngMetadata, sets the image and crop size from
 * the picture size, then runs every setter registered in SET_DNG_METADATA_EXECUTOR_MAP against the
 * same object. Each setter reads one or two keys, converts them into the integer or rational
 * layout DNG tags use, and returns false when a required value is missing or invalid, which makes
 * the whole build return null. The setters share only the DngMetadata instance and the
 * DNG_ORIENTATION table, and none reads a field another writes, so their order does not matter.
 */
package com.samsung.android.camera.core2.util;

import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.BlackLevelPattern;
import android.hardware.camera2.params.ColorSpaceTransform;
import android.os.SystemClock;
import android.util.Pair;
import android.util.Rational;
import android.util.Size;
import android.util.SparseIntArray;

import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

public class DngUtils {
    private static final CLog.Tag TAG = new CLog.Tag(DngUtils.class.getSimpleName());
    /**
     * Maps JPEG rotation in degrees to TIFF/EXIF orientation codes: 0 to 1 (normal), 90 to 6, 180
     * to 3, 270 to 8. A lookup of any other key returns SparseIntArray's default of 0.
     */
    private static final SparseIntArray DNG_ORIENTATION = new SparseIntArray();
    static {
        DNG_ORIENTATION.append(0, 1);
        DNG_ORIENTATION.append(90, 6);
        DNG_ORIENTATION.append(180, 3);
        DNG_ORIENTATION.append(270, 8);
    }
    /**
     * A ColorSpaceTransform is a 3x3 matrix of rationals, and copyElements writes each as a
     * numerator and denominator pair, so 9 elements times 2 gives 18 ints.
     */
    private static final int COLOR_SPACE_SIZE = 18;

    /**
     * A false return aborts the whole build, and getDngMetadataFromCaptureResult then returns
     * null.
     */
    @FunctionalInterface
    private interface SetDngMetadataExecutor {
        boolean execute(TotalCaptureResult result, CamCapability cap, DngMetadata metadata);
    }

    /**
     * HashMap iteration order is unspecified, so each setter must stay independent of the others.
     * The keys serve only as labels; the "latitude" entry also fills longitude.
     */
    private static final Map<String, SetDngMetadataExecutor> SET_DNG_METADATA_EXECUTOR_MAP
            = new HashMap<String, SetDngMetadataExecutor>() {{
        put("orientation", (result, cap, metadata) -> setJpegOrientation(result, metadata));
        put("captureTime", (result, cap, metadata) -> setCaptureTime(result, metadata));
        put("blackLevel", (result, cap, metadata) -> setBlackLevelRepeat(cap, metadata));
        put("whiteLevel", (result, cap, metadata) -> setWhiteLevel(cap, metadata));
        put("colorMatrix", (result, cap, metadata) -> setColorMatrix(cap, metadata));
        put("colorCalibration", (result, cap, metadata) -> setColorCalibration(cap, metadata));
        put("neutralColorPoint", (result, cap, metadata) -> setNeutralColorPoint(result, metadata));
        put("illuminati", (result, cap, metadata) -> setIlluminati(cap, metadata));
        put("forwardTransform", (result, cap, metadata) -> setForwardTransform(cap, metadata));
        put("noiseProfile", (result, cap, metadata) -> setNoiseProfile(result, cap, metadata));
        put("exposureTime", (result, cap, metadata) -> setExposureTime(result, metadata));
        put("colorFilterArrangement", (result, cap, metadata)
                -> setColorFilterArrangement(cap, metadata));
        put("fNumber", (result, cap, metadata) -> setFnumber(result, metadata));
        put("iso", (result, cap, metadata) -> setSensorSensitivity(result, metadata));
        put("focalLength", (result, cap, metadata) -> setFocalLength(result, metadata));
        put("latitude", (result, cap, metadata) -> setLatitude(result, metadata));
    }};

    /**
     * Holds sensor characteristics that stay the same across captures. Any field may be null here;
     * the matching setter rejects null and fails the build. The second reference illuminant is a
     * Byte while the first is an Integer, and both are widened to int when copied into
     * DngMetadata.
     */
    public static class CamCapability {
        private BlackLevelPattern blackLevelPattern;
        private Integer whiteLevel;
        private ColorSpaceTransform colorTransform1;
        private ColorSpaceTransform colorTransform2;
        private ColorSpaceTransform calibrationTransform1;
        private ColorSpaceTransform calibrationTransform2;
        private Integer referenceIlluminant1;
        private Byte referenceIlluminant2;
        private ColorSpaceTransform forwardMatrix1;
        private ColorSpaceTransform forwardMatrix2;
        private Integer colorFilterArrangement;

        public CamCapability(BlackLevelPattern blackLevelPattern, Integer whiteLevel,
                     ColorSpaceTransform colorTransform1, ColorSpaceTransform colorTransform2,
                     ColorSpaceTransform calibrationTransform1, ColorSpaceTransform calibrationTransform2,
                     Integer referenceIlluminant1, Byte referenceIlluminant2,
                     ColorSpaceTransform forwardMatrix1, ColorSpaceTransform forwardMatrix2,
                     Integer colorFilterArrangement) {
            this.blackLevelPattern = blackLevelPattern;
            this.whiteLevel = whiteLevel;
            this.colorTransform1 = colorTransform1;
            this.colorTransform2 = colorTransform2;
            this.calibrationTransform1 = calibrationTransform1;
            this.calibrationTransform2 = calibrationTransform2;
            this.referenceIlluminant1 = referenceIlluminant1;
            this.referenceIlluminant2 = referenceIlluminant2;
            this.forwardMatrix1 = forwardMatrix1;
            this.forwardMatrix2 = forwardMatrix2;
            this.colorFilterArrangement = colorFilterArrangement;
        }
        public BlackLevelPattern getBlackLevelPattern() { return blackLevelPattern; }
        public ColorSpaceTransform getCalibrationTransform1() { return calibrationTransform1; }
        public ColorSpaceTransform getCalibrationTransform2() { return calibrationTransform2; }
        public Integer getColorFilterArrangement() { return colorFilterArrangement; }
        public ColorSpaceTransform getColorTransform1() { return colorTransform1; }
        public ColorSpaceTransform getColorTransform2() { return colorTransform2; }
        public ColorSpaceTransform getForwardMatrix1() { return forwardMatrix1; }
        public ColorSpaceTransform getForwardMatrix2() { return forwardMatrix2; }
        public Integer getReferenceIlluminant1() { return referenceIlluminant1; }
        public Byte getReferenceIlluminant2() { return referenceIlluminant2; }
        public Integer getWhiteLevel() { return whiteLevel; }
    }

    /**
     * Plain holder of DNG tag values. Scalars start at Integer.MIN_VALUE and arrays at null until
     * a setter fills them. The thumbnail fields and date_time are public, so code outside this
     * class can set them directly.
     */
    public static class DngMetadata {
        private int image_width = 0;
        private int image_height = 0;

        public int thumbnail_image_width = 0;
        public int thumbnail_image_height = 0;
        public int thumbnail_size = 0;
        public int thumbnail_jpeg_width = 0;
        public int thumbnail_jpeg_height = 0;

        /**
         * Starts at code 1, the normal orientation, until setJpegOrientation overwrites it.
         */
        private int orientation = DNG_ORIENTATION.get(0);
        public String date_time;

        /**
         * Four black level offsets, one per position of the 2x2 colour filter pattern.
         */
        private int[] black_level_repeat;
        private int[] crop_size;
        private int white_level = Integer.MIN_VALUE;

        private int[] color_matrix1;
        private int[] color_matrix2;
        private int[] camera_calibration1;
        private int[] camera_calibration2;
        /**
         * Flattened numerator and denominator pairs, one pair per colour channel of the neutral
         * point.
         */
        private int[] as_shot_neutral;
        private int calibration_illuminant1 = Integer.MIN_VALUE;
        private int calibration_illuminant2 = Integer.MIN_VALUE;

        private int[] forward_matrix1;
        private int[] forward_matrix2;
        /**
         * Six values laid out as a scale and offset pair for each of the R, G and B planes in that
         * order.
         */
        private double[] noise_profile;

        /**
         * Exposure as a numerator and denominator pair of seconds.
         */
        private int[] exposureTime;
        private int cfa_pattern = Integer.MIN_VALUE;
        /**
         * fnumber and focal_length hold the real value times 100, as ints.
         */
        private int fnumber = Integer.MIN_VALUE;
        private int iso = Integer.MIN_VALUE;
        private int focal_length = Integer.MIN_VALUE;

        /**
         * Both stay 0 when the capture result carries no GPS location.
         */
        private double latitude = 0;
        private double longitude = 0;

        /**
         * Array arguments are stored as given, without copying, so the caller must not change them
         * afterwards.
         */
        public DngMetadata (int _image_width, int _image_height, int _orientation,
                            String _date_time, int[] _black_level_repeat, int _white_level,
                            int[] _crop_size, int[] _color_matrix1, int[] _color_matrix2,
                            int[] _camera_calibration1, int[] _camera_calibration2,
                            int[] _as_shot_neutral, int _calibration_illuminant1,
                            int _calibration_illuminant2, int[] _forward_matrix1,
                            int[] _forward_matrix2, double[] _noise_profile, int[] _exposureTime,
                            int _cfa_pattern, int _fnumber, int _iso, int _focal_length,
                            int _thumbnail_image_width, int _thumbnail_image_height,
                            int _thumbnail_size, int _thumbnail_jpeg_width,
                            int _thumbnail_jpeg_height, double _latitude, double _longitude) {
            image_width = _image_width;
            image_height = _image_height;
            orientation = _orientation;
            date_time = _date_time;
            black_level_repeat = _black_level_repeat;
            white_level = _white_level;
            crop_size = _crop_size;
            color_matrix1 = _color_matrix1;
            color_matrix2 = _color_matrix2;
            camera_calibration1 = _camera_calibration1;
            camera_calibration2 = _camera_calibration2;
            as_shot_neutral = _as_shot_neutral;
            calibration_illuminant1 = _calibration_illuminant1;
            calibration_illuminant2 = _calibration_illuminant2;
            forward_matrix1 = _forward_matrix1;
            forward_matrix2 = _forward_matrix2;
            noise_profile = _noise_profile;
            exposureTime = _exposureTime;
            cfa_pattern = _cfa_pattern;
            fnumber = _fnumber;
            iso = _iso;
            focal_length = _focal_length;
            thumbnail_image_width = _thumbnail_image_width;
            thumbnail_image_height = _thumbnail_image_height;
            thumbnail_size = _thumbnail_size;
            thumbnail_jpeg_width = _thumbnail_jpeg_width;
            thumbnail_jpeg_height = _thumbnail_jpeg_height;
            latitude = _latitude;
            longitude = _longitude;
        }

        /**
         * Used by getDngMetadataFromCaptureResult, which then fills fields one at a time through
         * the setters.
         */
        public DngMetadata () {
        }
    }

    /**
     * Returns a fully filled DngMetadata, or null as soon as any setter reports failure; the
     * partly filled object is then thrown away. The crop size is the full picture size, so no
     * cropping is described. pictureSize and cap are dereferenced with no null check, so both must
     * be non-null.
     */
    public static DngMetadata getDngMetadataFromCaptureResult(TotalCaptureResult captureResult,
            CamCapability cap, Size pictureSize) {
        CLog.d(TAG, "getDngMetadataFromCaptureResult");
        DngMetadata metadata = new DngMetadata();

        metadata.image_width = pictureSize.getWidth();
        metadata.image_height = pictureSize.getHeight();

        metadata.crop_size = new int[]{pictureSize.getWidth(), pictureSize.getHeight()};

        for (Map.Entry<String, SetDngMetadataExecutor> entry : SET_DNG_METADATA_EXECUTOR_MAP.entrySet()) {
            if (!entry.getValue().execute(captureResult, cap, metadata)) {
                return null;
            }
        }
        return metadata;
    }

    /**
     * A missing JPEG_ORIENTATION and any angle outside the table both store 0, not the default
     * code 1.
     */
    private static boolean setJpegOrientation(TotalCaptureResult captureResult, DngMetadata metadata) {
        Integer orientation = SemCaptureResult.get(captureResult, CaptureResult.JPEG_ORIENTATION);
        metadata.orientation = (orientation != null) ? DNG_ORIENTATION.get(orientation) : 0;
        return true;
    }

    /**
     * Treats SENSOR_TIMESTAMP as nanoseconds since boot. Subtracting elapsed realtime from the
     * wall clock estimates the wall-clock time at boot. Example: a timestamp of 5,000,000,000 ns
     * is 5,000 ms, so the capture time becomes boot time plus 5 seconds.
     */
    private static boolean setCaptureTime(TotalCaptureResult captureResult, DngMetadata metadata) {
        Long captureTime = SemCaptureResult.get(captureResult, CaptureResult.SENSOR_TIMESTAMP);
        if (captureTime == null) {
            CLog.e(TAG, "SENSOR_TIMESTAMP is null");
            return false;
        }

        long bootTime = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        // Uses the colon-separated date layout of EXIF and DNG DateTime tags. Locale.UK keeps the
        // digits ASCII, and the default time zone applies.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.UK);
        metadata.date_time = simpleDateFormat.format(
                new Date((bootTime + (captureTime / 1000000))));
        return true;
    }

    private static boolean setBlackLevelRepeat(CamCapability cap, DngMetadata metadata) {
        BlackLevelPattern blackLevelPattern = cap.getBlackLevelPattern();
        if (blackLevelPattern == null) {
            CLog.e(TAG, "SENSOR_BLACK_LEVEL_PATTERN is null");
            return false;
        }
        // copyTo writes exactly four offsets, which matches the array size.
        metadata.black_level_repeat = new int[4];
        blackLevelPattern.copyTo(metadata.black_level_repeat, 0);
        return true;
    }

    private static boolean setWhiteLevel(CamCapability cap, DngMetadata metadata) {
        Integer whiteLevel = cap.getWhiteLevel();
        if (whiteLevel == null) {
            CLog.e(TAG, "SENSOR_INFO_WHITE_LEVEL is null");
            return false;
        }
        metadata.white_level = whiteLevel;
        return true;
    }

    /**
     * Both matrices are required. If only the second is missing, color_matrix1 is already filled,
     * but the build still fails.
     */
    private static boolean setColorMatrix(CamCapability cap, DngMetadata metadata) {
        ColorSpaceTransform colorTransform1 = cap.getColorTransform1();
        if (colorTransform1 == null) {
            CLog.e(TAG, "SENSOR_COLOR_TRANSFORM1 is null");
            return false;
        }
        // Filled as 18 ints: nine numerator and denominator pairs in the element order
        // copyElements uses.
        metadata.color_matrix1 = new int[COLOR_SPACE_SIZE];
        colorTransform1.copyElements(metadata.color_matrix1, 0);

        ColorSpaceTransform colorTransform2 = cap.getColorTransform2();
        if (colorTransform2 == null) {
            CLog.e(TAG, "SENSOR_COLOR_TRANSFORM2 is null");
            return false;
        }
        metadata.color_matrix2 = new int[COLOR_SPACE_SIZE];
        colorTransform2.copyElements(metadata.color_matrix2, 0);
        return true;
    }

    /**
     * Follows the same pattern as setColorMatrix for the two calibration transforms: either one
     * missing fails the build.
     */
    private static boolean setColorCalibration(CamCapability cap, DngMetadata metadata) {
        ColorSpaceTransform calibrationTransform1 = cap.getCalibrationTransform1();
        if (calibrationTransform1 == null) {
            CLog.e(TAG, "SENSOR_CALIBRATION_TRANSFORM1 is null");
            return false;
        }

        metadata.camera_calibration1 = new int[COLOR_SPACE_SIZE];
        calibrationTransform1.copyElements(metadata.camera_calibration1, 0);

        ColorSpaceTransform calibrationTransform2 = cap.getCalibrationTransform2();
        if (calibrationTransform2 == null) {
            CLog.e(TAG, "SENSOR_CALIBRATION_TRANSFORM2 is null");
            return false;
        }

        metadata.camera_calibration2 = new int[COLOR_SPACE_SIZE];
        calibrationTransform2.copyElements(metadata.camera_calibration2, 0);
        return true;
    }

    /**
     * Flattens each Rational into numerator then denominator. Example: three rationals (a/b, c/d,
     * e/f) become [a, b, c, d, e, f].
     */
    private static boolean setNeutralColorPoint(TotalCaptureResult captureResult, DngMetadata metadata) {
        Rational[] neutral_color_points = SemCaptureResult.get(captureResult, CaptureResult.SENSOR_NEUTRAL_COLOR_POINT);
        if (neutral_color_points == null) {
            CLog.e(TAG, "SENSOR_NEUTRAL_COLOR_POINT is null");
            return false;
        }

        metadata.as_shot_neutral = new int[neutral_color_points.length * 2];
        for (int i = 0; i < neutral_color_points.length; i++) {
            metadata.as_shot_neutral[i * 2] = neutral_color_points[i].getNumerator();
            metadata.as_shot_neutral[i * 2 + 1] = neutral_color_points[i].getDenominator();
        }
        return true;
    }

    /**
     * Both reference illuminants are required. The Byte value is widened to int when it is
     * assigned to calibration_illuminant2.
     */
    private static boolean setIlluminati(CamCapability cap, DngMetadata metadata) {
        Integer referenceIlluminant1 = cap.getReferenceIlluminant1();
        if (referenceIlluminant1 == null) {
            CLog.e(TAG, "SENSOR_REFERENCE_ILLUMINANT1 is null");
            return false;
        }
        metadata.calibration_illuminant1 = referenceIlluminant1;

        Byte referenceIlluminant2 = cap.getReferenceIlluminant2();
        if (referenceIlluminant2 == null) {
            CLog.e(TAG, "SENSOR_REFERENCE_ILLUMINANT2 is null");
            return false;
        }
        metadata.calibration_illuminant2 = referenceIlluminant2;
        return true;
    }

    /**
     * Forward matrices use the same 18-int layout and the same all-or-nothing check as the colour
     * matrices.
     */
    private static boolean setForwardTransform(CamCapability cap, DngMetadata metadata) {
        ColorSpaceTransform forwardMatrix1 = cap.getForwardMatrix1();
        if (forwardMatrix1 == null) {
            CLog.e(TAG, "SENSOR_FORWARD_MATRIX1 is null");
            return false;
        }
        metadata.forward_matrix1 = new int[COLOR_SPACE_SIZE];
        forwardMatrix1.copyElements(metadata.forward_matrix1, 0);

        ColorSpaceTransform forwardMatrix2 = cap.getForwardMatrix2();
        if (forwardMatrix2 == null) {
            CLog.e(TAG, "SENSOR_FORWARD_MATRIX2 is null");
            return false;
        }
        metadata.forward_matrix2 = new int[COLOR_SPACE_SIZE];
        forwardMatrix2.copyElements(metadata.forward_matrix2, 0);
        return true;
    }

    /**
     * Needs both the per-channel noise profile from the result and the CFA layout from the
     * capability. The CFA tells which colour plane each of the four sensor channels belongs to.
     */
    private static boolean setNoiseProfile(TotalCaptureResult captureResult,
            CamCapability cap, DngMetadata metadata) {
        Pair<Double, Double>[] noiseProfile =
                SemCaptureResult.get(captureResult, CaptureResult.SENSOR_NOISE_PROFILE);
        Integer colorFilterArrangement = cap.getColorFilterArrangement();
        if (noiseProfile == null || colorFilterArrangement == null) {
            CLog.e(TAG, "SENSOR_NOISE_PROFILE or SENSOR_INFO_COLOR_FILTER_ARRANGEMENT is null");
            return false;
        }

        // Sized 6 because generateNoiseProfile writes one scale and offset pair for each of three
        // planes.
        metadata.noise_profile = new double[6];
        final int SENSOR_ARRANGMENT_SIZE = 4;
        final int COLOR_PLANE_SIZE = 3;

        // Returns null for any arrangement other than the four Bayer layouts, and that fails the
        // build.
        byte[] colorfilterArrangement = convertCFA(colorFilterArrangement);
        if (colorfilterArrangement == null) {
            CLog.e(TAG, "Can not get CFA");
            return false;
        }

        generateNoiseProfile(noiseProfile, colorfilterArrangement,
                SENSOR_ARRANGMENT_SIZE, COLOR_PLANE_SIZE, metadata.noise_profile);
        return true;
    }

    /**
     * Stores exposure as nanoseconds over 1,000,000,000, which is exact while the nanosecond count
     * fits in an int.
     */
    private static boolean setExposureTime(TotalCaptureResult captureResult, DngMetadata metadata) {
        Long exposureTime = SemCaptureResult.get(captureResult, CaptureResult.SENSOR_EXPOSURE_TIME);
        if (exposureTime == null) {
            CLog.e(TAG, "SENSOR_EXPOSURE_TIME is null");
            return false;
        }

        int denominator = 1000000000;

        // Halves the numerator and denominator together until the numerator fits in an int, which
        // keeps their ratio close. Example: 3,000,000,000 ns becomes 1,500,000,000 / 500,000,000,
        // which is still 3 s.
        while (exposureTime > Integer.MAX_VALUE) {
            exposureTime = exposureTime >> 1;
            denominator >>= 1;
            // Stops with a failure if repeated halving drives the denominator to zero, so no zero
            // denominator is ever stored.
            if (denominator == 0) {
                CLog.e(TAG, "Should be unreachable");
                return false;
            }
        }
        metadata.exposureTime = new int[2];
        metadata.exposureTime[0] = exposureTime.intValue();
        metadata.exposureTime[1] = denominator;
        return true;
    }

    private static boolean setColorFilterArrangement(CamCapability cap, DngMetadata metadata) {
        Integer colorFilterArrangement = cap.getColorFilterArrangement();
        // Negative values are rejected as well as null. The accepted value is stored as the raw
        // Camera2 enum value, not converted.
        if (colorFilterArrangement == null || colorFilterArrangement < 0) {
            CLog.e(TAG, "getColorFilterArrangement is null");
            return false;
        }
        metadata.cfa_pattern = colorFilterArrangement;
        return true;
    }

    private static boolean setFnumber(TotalCaptureResult captureResult, DngMetadata metadata) {
        Float aperture = SemCaptureResult.get(captureResult, CaptureResult.LENS_APERTURE);
        // !(aperture > 0) also rejects NaN, along with zero and negative values.
        if (aperture == null || !(aperture > 0)) {
            CLog.e(TAG, "LENS_APERTURE is null");
            return false;
        }

        final int MULTIPLY_VALUE = 100;
        // Stores the aperture times 100, and intValue drops any fraction, so f/1.8 is meant to
        // become 180.
        metadata.fnumber = CalculationUtils.multiply(aperture, MULTIPLY_VALUE).intValue();
        return true;
    }

    private static boolean setSensorSensitivity(TotalCaptureResult captureResult, DngMetadata metadata) {
        Integer iso = SemCaptureResult.get(captureResult, CaptureResult.SENSOR_SENSITIVITY);
        // Zero and negative sensitivities fail the build just as a missing one does.
        if (iso == null || iso <= 0) {
            CLog.e(TAG, "SENSOR_SENSITIVITY is null");
            return false;
        }
        metadata.iso = iso;
        return true;
    }

    private static boolean setFocalLength(TotalCaptureResult captureResult, DngMetadata metadata) {
        Float focalLength = SemCaptureResult.get(captureResult, CaptureResult.LENS_FOCAL_LENGTH);
        if (focalLength == null || !(focalLength > 0)) {
            CLog.e(TAG, "LENS_FOCAL_LENGTH is null");
            return false;
        }
        final int MULTIPLY_VALUE = 100;
        // Same times-100 scaling as fnumber, so a 4.3 mm lens is meant to store 430.
        metadata.focal_length = CalculationUtils.multiply(focalLength, MULTIPLY_VALUE).intValue();
        return true;
    }

    /**
     * GPS is optional: with no JPEG_GPS_LOCATION both coordinates stay 0, and this setter never
     * fails the build.
     */
    private static boolean setLatitude(TotalCaptureResult captureResult, DngMetadata metadata) {
        Optional.ofNullable(SemCaptureResult.get(captureResult, CaptureResult.JPEG_GPS_LOCATION))
                .ifPresent((location) -> {
                    metadata.latitude = location.getLatitude();
                    metadata.longitude = location.getLongitude();
                });
        return true;
    }

    /**
     * Reduces the per-channel noise pairs to one pair per colour plane. For each plane it scans
     * the channels whose CFA entry names that plane and keeps the pair with the largest first
     * coefficient. perChannelNoiseProfile and cfa must each have at least numChannels entries, and
     * noiseProfile at least 2 * numPlanes.
     */
    private static void generateNoiseProfile(Pair<Double, Double>[] perChannelNoiseProfile,
            byte[] cfa, int numChannels, int numPlanes, double[] noiseProfile) {
        // Plane indices 0, 1 and 2 use the same R, G, B numbering as convertCFA.
        byte[] colorPlanes = new byte[]{0, 1, 2};

        for (int p = 0; p < numPlanes; ++p) {
            noiseProfile[p * 2] = 0;
            noiseProfile[p * 2 + 1] = 0;
            boolean hasChannel = false;
            // Example with RGGB, where cfa is {0,1,1,2}: plane 1 (green) looks at channels 1 and 2
            // and keeps whichever has the larger first coefficient.
            for (int c = 0; c < numChannels; ++c) {
                if (cfa[c] == colorPlanes[p]) {
                    // Since the slot starts at 0, a channel is taken only if its first coefficient
                    // is positive.
                    if (perChannelNoiseProfile[c].first > noiseProfile[p * 2]) {
                        hasChannel = true;
                        noiseProfile[p * 2] = perChannelNoiseProfile[c].first;
                        noiseProfile[p * 2 + 1] = perChannelNoiseProfile[c].second;
                    }
                }
            }
            // Leaves the plane's pair at 0,0 and only logs; the caller still treats the noise
            // profile as set.
            if (!hasChannel) {
                CLog.e(TAG, "No valid NoiseProfile coefficients for color plane");
            }
        }
    }

    /**
     * Translates a Camera2 Bayer arrangement into four plane indices (0 red, 1 green, 2 blue), one
     * per position of the 2x2 pattern in the order the constant's name lists them.
     */
    private static byte[] convertCFA(int colorFilterArrangement) {
        byte[] cfa = new byte[4];
        switch (colorFilterArrangement) {
            case CameraMetadata.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_RGGB:
                cfa[0] = 0; // R
                cfa[1] = 1; // G
                cfa[2] = 1; // G
                cfa[3] = 2; // B
                break;
            case CameraMetadata.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_GRBG:
                cfa[0] = 1; // G
                cfa[1] = 0; // R
                cfa[2] = 2; // B
                cfa[3] = 1; // G
                break;
            case CameraMetadata.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_GBRG:
                cfa[0] = 1; // G
                cfa[1] = 2; // B
                cfa[2] = 0; // R
                cfa[3] = 1; // G
                break;
            case CameraMetadata.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_BGGR:
                cfa[0] = 2; // B
                cfa[1] = 1; // G
                cfa[2] = 1; // G
                cfa[3] = 0; // R
                break;
            // Any other arrangement value yields null, which setNoiseProfile turns into a failed
            // build.
            default:
                return null; // Should not get here
        }
        return cfa;
    }
}
