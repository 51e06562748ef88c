/*
 * Parses flat int arrays of camera capability metadata into small value records, one nested type
 * per layout, plus a pair of lens positions. Each list parser steps through the array by its fixed
 * record length and builds one record per step. A null array, or one whose length is not an exact
 * multiple of that length, yields an empty list rather than a partial one. The comparable records
 * order themselves by pixel area: ascending for SsmCapability, descending for the stream
 * configurations. Their equals and hashCode use every stored field.
 */
package com.samsung.android.camera.core2;

import android.util.Range;
import android.util.Size;

import com.samsung.android.camera.core2.util.ImageUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Holds no state itself; it only groups the nested static record types and their parsers.
 */
public class CamCapabilityContainer {

    /**
     * One entry of four ints, in the order mode, max coverage, fps lower bound, fps upper bound.
     * The constructor is private, so only unMarshal creates entries. There is no equals or
     * hashCode override, so entries compare by identity.
     */
    public static class SpecialFunctionsFpsRanges {
        /**
         * Both marker annotations have no members and SOURCE retention, so the compiler discards
         * them and nothing checks them at run time.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface SpecialFunctionsMode {}

        @Retention(RetentionPolicy.SOURCE)
        public @interface SpecialFunctionsMaxCoverage {}

        private static final int SPECIAL_FUNCTIONS_FPS_RANGES_LENGTH = 4;

        private final int mMode;
        private final int mMaxCoverage;
        private final Range<Integer> mFps;

        private SpecialFunctionsFpsRanges(int mode, int maxCoverage, Range<Integer> fps) {
            mMode = mode;
            mMaxCoverage = maxCoverage;
            mFps = fps;
        }

        public int getMode() {
            return mMode;
        }

        public int getMaxCoverage() {
            return mMaxCoverage;
        }

        public Range<Integer> getFps() {
            return mFps;
        }

        /**
         * Builds one entry per four ints; for example {1, 2, 30, 60, 3, 4, 60, 120} gives two
         * entries with fps [30, 60] and [60, 120]. android.util.Range throws
         * IllegalArgumentException when a third value exceeds the fourth, which aborts the whole
         * parse rather than skipping that entry.
         */
        public static List<CamCapabilityContainer.SpecialFunctionsFpsRanges> unMarshal(int[] metas) {
            List<CamCapabilityContainer.SpecialFunctionsFpsRanges> list = new ArrayList<>();
            // A length is never negative, so the remainder test passes only on zero, which also
            // keeps i + 3 in bounds. A null array, an empty one or a length such as 7 returns an
            // empty list.
            if (metas != null && metas.length % SPECIAL_FUNCTIONS_FPS_RANGES_LENGTH <= 0) {
                for (int i = 0; i < metas.length; i += SPECIAL_FUNCTIONS_FPS_RANGES_LENGTH) {
                    list.add(new CamCapabilityContainer.SpecialFunctionsFpsRanges(
                            metas[i], metas[i + 1], new Range<>(metas[i + 2], metas[i + 3])));
                }
            }
            return list;
        }
    }

    /**
     * Size paired with an image count; it is the only record here that sorts smallest area first.
     */
    public static class SsmCapability implements Comparable<SsmCapability> {
        /**
         * The SSM_CAPABILITY META format is as following.
         * {@code
         * Size.getWidth,
         * Size.getHeight,
         * ImageCount,
         * }
         */
        public static final int SSM_CAPABILITY_LENGTH = 3;

        private final Size size;
        private final int imageCount;

        public SsmCapability(Size size, int imageCount) {
            this.size = size;
            this.imageCount = imageCount;
        }

        public Size getSize() {
            return size;
        }

        public int getImageCount() {
            return imageCount;
        }

        /**
         * Reads width, height, image count triples: {1280, 720, 480, 1920, 1080, 240} gives two
         * entries, while null or a length not divisible by three gives an empty list.
         */
        public static List<CamCapabilityContainer.SsmCapability> unMarshal(int[] metas) {
            List<CamCapabilityContainer.SsmCapability> list = new ArrayList<>();
            if (metas != null && metas.length % SSM_CAPABILITY_LENGTH <= 0) {
                for (int i = 0; i < metas.length; i += SSM_CAPABILITY_LENGTH) {
                    list.add(new CamCapabilityContainer.SsmCapability(
                            new Size(metas[i],
                                     metas[i + 1]),
                            metas[i + 2]));
                }
            }
            return list;
        }

        /**
         * Returns the sign of this area minus the other's: 1280x720 (921600) against 1920x1080
         * (2073600) gives -1, so smaller sizes sort first. Image count is ignored, so entries of
         * equal area compare as 0 even when equals returns false.
         */
        @Override
        public int compareTo(CamCapabilityContainer.SsmCapability o) {
            return Integer.signum(this.size.getWidth() * this.size.getHeight()
                                              - o.size.getWidth() * o.size.getHeight());
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }

            if (obj instanceof CamCapabilityContainer.SsmCapability) {

                CamCapabilityContainer.SsmCapability objSsmCapability =
                        (CamCapabilityContainer.SsmCapability) obj;

                // Both size and image count must match; hashCode hashes the same two fields, so
                // equal entries hash alike.
                if (this.size.equals(objSsmCapability.size)
                        && this.imageCount == objSsmCapability.imageCount) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public int hashCode() {
            return Objects.hash(size, imageCount);
        }

        @Override
        public String toString() {
            return "size = " + size
                    + ", imageCount = " + imageCount;
        }
    }


    /**
     * One stream entry of format, size and direction; sorts largest area first.
     */
    public static class StreamConfig implements Comparable<StreamConfig> {

        /**
         * The STREAM_CONFIG META format is as following.
         * {@code
         * Format
         * Size.getWidth,
         * Size.getHeight,
         * Direction(1 => Input stream, 0 => Output stream),
         * }
         */
        public static final int STREAM_CONFIG_LENGTH = 4;

        private final int format;
        private final Size size;

        //Input stream or Output stream
        private final boolean isInput;

        public StreamConfig(int format, Size size, boolean isInput) {
            this.format = format;
            this.size = size;
            this.isInput = isInput;
        }

        public int getFormat() {
            return format;
        }

        public Size getSize() {
            return size;
        }

        public boolean isInput() {
            return isInput;
        }

        /**
         * Reads four ints per entry: format, width, height, direction. The first passes through
         * ImageUtils.toImageFormat with isDepth, so the stored format is the converted value, not
         * the array value. The same array parsed with a different isDepth can therefore give
         * different formats. Direction counts as input only when strictly positive; 0 or a
         * negative value means output.
         */
        public static List<CamCapabilityContainer.StreamConfig> unMarshal(
                int[] metas, boolean isDepth) {
            List<CamCapabilityContainer.StreamConfig> list = new ArrayList<>();
            // Length 0 passes and returns an empty list. A length of 6 fails and also returns an
            // empty list, even though one full record is present.
            if (metas != null && metas.length % STREAM_CONFIG_LENGTH <= 0) {
                for (int i = 0; i < metas.length; i += STREAM_CONFIG_LENGTH) {
                    list.add(new CamCapabilityContainer.StreamConfig(
                            ImageUtils.toImageFormat(metas[i], isDepth),
                            new Size(metas[i + 1],
                                     metas[i + 2]),
                            metas[i + 3] > 0));
                }
            }
            return list;
        }

        /**
         * Sign of the other's area minus this one's, so larger sizes sort first: this 1280x720
         * against other 1920x1080 gives 1. Format and direction play no part, so equal areas
         * compare as 0.
         */
        @Override
        public int compareTo(CamCapabilityContainer.StreamConfig o) {
            return Integer.signum(o.size.getWidth() * o.size.getHeight()
                    - this.size.getWidth() * this.size.getHeight());
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }

            if (obj instanceof CamCapabilityContainer.StreamConfig) {

                CamCapabilityContainer.StreamConfig objStreamConfig =
                        (CamCapabilityContainer.StreamConfig) obj;

                // All three fields must match, and hashCode uses the same three, keeping the
                // equals and hashCode contract.
                if (this.format == objStreamConfig.format
                        && this.size.equals(objStreamConfig.size)
                        && this.isInput == objStreamConfig.isInput) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public int hashCode() {
            return Objects.hash(format, size, isInput);
        }

        @Override
        public String toString() {
            // Format is printed through ImageUtils.toImageFormatString rather than as the raw int.
            return "format = " + ImageUtils.toImageFormatString(format)
                    + ", size = " + size
                    + ", isInput = " + isInput;
        }
    }

    /**
     * Video stream entry of size, fps range, VDIS ratio and time limit; sorts largest area first.
     */
    public static class VideoStreamConfig implements Comparable<VideoStreamConfig> {

        /**
         * The VIDEO_STREAM_CONFIG META format is as following.
         * {@code
         * Size.getWidth,
         * Size.getHeight,
         * Fps.getLower,
         * Fps.getUpper,
         * VDIS ratio,
         * TimeLimit
         * }
         */
        public static final int VIDEO_STREAM_CONFIG_LENGTH = 6;

        private final Size size;
        private final Range<Integer> fps;
        private final int vdisRatio;
        private final int timeLimit;

        public VideoStreamConfig(Size size, Range<Integer> fps, int vdisRatio,
                                 int timeLimit) {
            this.size = size;
            this.fps = fps;
            this.vdisRatio = vdisRatio;
            this.timeLimit = timeLimit;
        }

        public Size getSize() {
            return size;
        }

        public Range<Integer> getFps() {
            return fps;
        }

        public int getVdisRatio() {
            return vdisRatio;
        }

        public int getTimeLimit() {
            return timeLimit;
        }

        /**
         * Six ints per entry, in the order given in the format comment above. Range throws
         * IllegalArgumentException when the fps lower bound exceeds the upper, and a length not
         * divisible by six yields an empty list.
         */
        public static List<CamCapabilityContainer.VideoStreamConfig> unMarshal(int[] metas) {
            List<CamCapabilityContainer.VideoStreamConfig> list = new ArrayList<>();
            if (metas != null && metas.length % VIDEO_STREAM_CONFIG_LENGTH <= 0) {
                for (int i = 0; i < metas.length; i += VIDEO_STREAM_CONFIG_LENGTH) {
                    list.add(new CamCapabilityContainer.VideoStreamConfig(
                            new Size(metas[i],
                                     metas[i + 1]),
                            new Range<>(metas[i + 2],
                                        metas[i + 3]),
                            metas[i + 4],
                            metas[i + 5]));
                }
            }
            return list;
        }

        /**
         * Only area decides the order, so 1920x1080 at [30, 30] and at [60, 60] compare as 0
         * although equals returns false for them.
         */
        @Override
        public int compareTo(CamCapabilityContainer.VideoStreamConfig o) {
            return Integer.signum(o.size.getWidth() * o.size.getHeight()
                    - this.size.getWidth() * this.size.getHeight());
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }

            if (obj instanceof CamCapabilityContainer.VideoStreamConfig) {

                CamCapabilityContainer.VideoStreamConfig videoStreamConfig =
                        (CamCapabilityContainer.VideoStreamConfig) obj;

                // Range equality compares both bounds, so [30, 30] and [30, 60] make two entries
                // unequal even when every other field is the same.
                if (this.size.equals(videoStreamConfig.size)
                        && this.fps.equals(videoStreamConfig.fps)
                        && this.vdisRatio == videoStreamConfig.vdisRatio
                        && this.timeLimit == videoStreamConfig.timeLimit) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public int hashCode() {
            return Objects.hash(size, fps, vdisRatio, timeLimit);
        }

        @Override
        public String toString() {
            return "size = " + size
                    + ", fps = " + fps
                    + ", vdisRatio = " + vdisRatio
                    + ", timeLimit = " + timeLimit;
        }
    }

    /**
     * Like VideoStreamConfig without a VDIS ratio: size, fps range and time limit, sorting largest
     * area first.
     */
    public static class HighSpeedVideoStreamConfig implements Comparable<HighSpeedVideoStreamConfig> {

        /**
         * The HIGH_SPEED_VIDEO_STREAM_CONFIG META format is as following.
         * {@code
         * Size.getWidth,
         * Size.getHeight,
         * Fps.getLower,
         * Fps.getUpper,
         * TimeLimit
         * }
         */
        public static final int HIGH_SPEED_VIDEO_STREAM_CONFIG_LENGTH = 5;

        private final Size size;
        private final Range<Integer> fps;
        private final int timeLimit;

        public HighSpeedVideoStreamConfig(Size size, Range<Integer> fps, int timeLimit) {
            this.size = size;
            this.fps = fps;
            this.timeLimit = timeLimit;
        }

        public Size getSize() {
            return size;
        }

        public Range<Integer> getFps() {
            return fps;
        }

        public int getTimeLimit() {
            return timeLimit;
        }

        /**
         * Five ints per entry: width, height, fps lower, fps upper, time limit. A length such as
         * 10 gives two entries, and 12 gives none.
         */
        public static List<CamCapabilityContainer.HighSpeedVideoStreamConfig> unMarshal(int[] metas) {
            List<CamCapabilityContainer.HighSpeedVideoStreamConfig> list = new ArrayList<>();
            if (metas != null && metas.length % HIGH_SPEED_VIDEO_STREAM_CONFIG_LENGTH <= 0) {
                for (int i = 0; i < metas.length; i += HIGH_SPEED_VIDEO_STREAM_CONFIG_LENGTH) {
                    list.add(new CamCapabilityContainer.HighSpeedVideoStreamConfig(
                            new Size(metas[i],
                                     metas[i + 1]),
                                     new Range<>(metas[i + 2],
                                     metas[i + 3]),
                            metas[i + 4]));
                }
            }
            return list;
        }

        @Override
        public int compareTo(CamCapabilityContainer.HighSpeedVideoStreamConfig o) {
            // Same largest-first order by area; fps and time limit are ignored.
            return Integer.signum(o.size.getWidth() * o.size.getHeight()
                    - this.size.getWidth() * this.size.getHeight());
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }

            if (obj instanceof CamCapabilityContainer.HighSpeedVideoStreamConfig) {

                CamCapabilityContainer.HighSpeedVideoStreamConfig videoStreamConfig =
                        (CamCapabilityContainer.HighSpeedVideoStreamConfig) obj;

                if (this.size.equals(videoStreamConfig.size)
                        && this.fps.equals(videoStreamConfig.fps)
                        && this.timeLimit == videoStreamConfig.timeLimit) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public int hashCode() {
            return Objects.hash(size, fps, timeLimit);
        }

        @Override
        public String toString() {
            return "size = " + size
                    + ", fps = " + fps
                    + ", timeLimit = " + timeLimit;
        }
    }

    /**
     * Device id paired with a raw size; unMarshal keeps entries of the same size next to each
     * other.
     */
    public static class RawStreamConfig implements Comparable<RawStreamConfig> {
        /**
         * The SN_RAW_STREAM_CONFIG META format is as following.
         * {@code
         * Device ID,
         * Size.getWidth,
         * Size.getHeight,
         * two further entries, unused here
         * }
         */
        public static final int SN_RAW_STREAM_CONFIG_LENGTH = 5;

        private final int deviceId;
        private final Size size;

        public RawStreamConfig(int deviceId, Size size) {
            this.deviceId = deviceId;
            this.size = size;
        }

        public int getDeviceId() {
            return deviceId;
        }

        public Size getSize() {
            return size;
        }

        /**
         * Reads device id, width and height from each five-int record and skips the last two ints.
         * Entries are inserted rather than appended so that equal sizes stay grouped.
         */
        public static List<CamCapabilityContainer.RawStreamConfig> unMarshal(int[] metas) {
            List<CamCapabilityContainer.RawStreamConfig> list = new ArrayList<>();
            if (metas != null && metas.length % SN_RAW_STREAM_CONFIG_LENGTH <= 0) {
                for (int i = 0; i < metas.length; i += SN_RAW_STREAM_CONFIG_LENGTH) {

                    // count is taken before inserting, so the scan below covers only entries
                    // already placed.
                    int count = list.size();
                    int index = count;
                    Size size = new Size(metas[i + 1 ],
                            metas[i + 2]);

                    // Insert right after the last entry with the same size
                    for (int j = 0; j < count; j++) {
                        // With no match, index stays at count and the entry is appended. Example:
                        // sizes A, B, A with device ids 0, 1, 2 give [0], then [0, 1], then a
                        // match at position 0, so index 1 and [0, 2, 1]. Each record scans the
                        // whole list, so n records cost on the order of n squared comparisons.
                        if (Objects.equals(size, list.get(j).getSize())) {
                            index = j + 1;
                        }
                    }
                    list.add(index, new CamCapabilityContainer.RawStreamConfig(
                            metas[i],
                            size));
                }
            }
            return list;
        }

        /**
         * Largest area first; device id is ignored, so entries of the same size compare as 0.
         */
        @Override
        public int compareTo(CamCapabilityContainer.RawStreamConfig o) {
            return Integer.signum(o.size.getWidth() * o.size.getHeight()
                    - this.size.getWidth() * this.size.getHeight());
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }

            if (obj instanceof CamCapabilityContainer.RawStreamConfig) {

                CamCapabilityContainer.RawStreamConfig rawStreamConfig =
                        (CamCapabilityContainer.RawStreamConfig) obj;

                // Device id and size must both match; hashCode combines the same two.
                if (this.deviceId == rawStreamConfig.deviceId
                        && this.size.equals(rawStreamConfig.size)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public int hashCode() {
            return Objects.hash(deviceId, size.hashCode());
        }

        @Override
        public String toString() {
            return "deviceId = " + deviceId
                    + ", size = " + size;
        }
    }

    /**
     * Minimum and maximum lens positions as nullable Integers. The fields are package-private and
     * not final, so code in this package can change them.
     */
    public static class FocusLensInfo {
        Integer minLensPos;
        Integer maxLensPos;

        public FocusLensInfo(Integer minLensPos, Integer maxLensPos) {
            this.minLensPos = minLensPos;
            this.maxLensPos = maxLensPos;
        }

        public Integer getMinLensPos() {
            return minLensPos;
        }

        public Integer getMaxLensPos() {
            return maxLensPos;
        }

        /**
         * Null or fewer than two values makes both getters return null. Otherwise the first two
         * values are used and any extras ignored; for example {100, 900, 5} gives min 100 and max
         * 900.
         */
        public static CamCapabilityContainer.FocusLensInfo unMarshal(int[] focusInfo) {
            if (focusInfo == null || focusInfo.length < 2) {
                return new CamCapabilityContainer.FocusLensInfo(null, null);
            } else {
                return new CamCapabilityContainer.FocusLensInfo(focusInfo[0], focusInfo[1]);
            }
        }
    }
}
