/*
 * Holds four values reported for a capture: a processing mode, a DS condition word, extra info and
 * a 64-bit device info, with getters, setters and a reset to the starting values. The nested
 * DynamicShotMode enum maps numeric mode codes to readable names. toString ties the two together:
 * it hands the condition word to PublicMetadata.getDsMode and prints the enum name that results
 * beside the raw fields in hex. The fields are plain mutable primitives, so a caller can refill
 * one instance with reset and the setters.
 */
package com.samsung.android.camera.core2.container;

import com.samsung.android.camera.core2.PublicMetadata;

import java.util.Locale;
import java.util.Objects;

public class DynamicShotInfo {

    /**
     * enumeration of DS(Dynamic shot) mode
     */
    public enum DynamicShotMode {
        /**
         * The codes are all distinct, so the lookup in getDsModeName matches at most one constant.
         * The hex literals are ordinary ints; for example, HIFI_PICK is 10 and
         * SUPER_NIGHT_HANDHELD is 80.
         */
        SINGLE(0x00),
        HIFI_PICK(0x0A),
        HIFI_MERGE_DEBLUR(0x0B),
        HIFI_MERGE_OIS(0x0C),
        HIFI_MERGE_SR(0x0D),
        HIFI_MERGE_ZSL(0x0E),
        HIFI_MERGE_FLASH(0x0F),
        MFHDR_MERGE_LZT(0x14),
        MFHDR_MERGE_REMOSAIC(0x15),
        MFHDR_MERGE_QOISM3_LOIST(0x16),
        MFHDR_MERGE_QOISM4(0x17),
        MFHDR_MERGE_QOISM5(0x18),
        MFHDR_MERGE_QOISM6(0x19),
        MFHDR_MERGE_QOISM7(0x1A),
        MFHDR_MERGE_QZM5(0x1C),
        MFHDR_MERGE_QZM7(0x1D),
        LLHDR_MERGE_LZT(0x1E),
        LLHDR_MERGE_QOISM3_LOIST(0x1F),
        LLHDR_MERGE_QOISM4(0x20),
        LLHDR_MERGE_QOISM5(0x21),
        LLHDR_MERGE_QOISM6(0x22),
        LLHDR_MERGE_QOISM7(0x23),
        LLHDR_MERGE_QZM5(0x25),
        LLHDR_MERGE_QZM7(0x26),
        LLHDR_MERGE_LDEBLURVEHDR_QZM(0x27),
        DUAL_BOKEH_LLS(0x28),
        DUAL_BOKEH_HDR(0x29),
        DUAL_BOKEH_LLHDR(0x2A),
        DUAL_BOKEH_SR(0x2B),
        DUAL_BOKEH_SR_HDR(0x2C),
        DUAL_BOKEH_NIGHT(0x2D),
        LLHDR_MERGE_LDEBLURVENR(0x3C),
        MF_SR_MERGE(0x46),
        MF_SR_MERGE_HDR(0x47),
        MF_SR_MERGE_REMOSAIC(0x4B),
        SUPER_NIGHT_HANDHELD(0x50),
        SUPER_NIGHT_TRIPOD(0x51),
        SUPER_NIGHT_TRIPOD_LE(0x52),
        SUPER_NIGHT_EXTREME_DARK(0x53),
        SUPER_NIGHT_HANDHELD_MAX(0x54),
        SUPER_NIGHT_TRIPOD_MAX(0x55),
        SUPER_NIGHT_EXTREME_DARK_MAX(0x56),
        HIGHRES_MERGE(0x5A),
        HIGHRES_LLHDR_MERGE(0x5B),
        LITE_MERGE (0x64),
        LITE_LLHDR_MERGE (0x65),
        AIF_MERGE(0x6E),
        SIE_MERGE(0x78),
        SIE_LLHDR_MERGE(0x79),
        SIE_MFHDR_MERGE(0x7A),
        MF_UW_SR_MERGE(0x82),
        UDC_RAW_MERGE(0x8C),
        UDC_RAW_HDR_MERGE(0x8D),
        UDC_SAQE(0x8E),
        UDC_SAQE_QMLT(0x8F),
        SS_HDR_MERGE(0x96),
        RAW_SR_MERGE(0xA0),
        GALAXY_RAW(0xAA);

        /**
         * Numeric code of the constant, set once by the constructor and read only by
         * getDsModeName.
         */
        private int dsMode;

        DynamicShotMode(int dsMode) {
            this.dsMode = dsMode;
        }

        /**
         * DynamicShot mode value(int) to name
         *
         * @param out_ds_mode mode value
         */
        public static String getDsModeName(int out_ds_mode) {
            // Linear scan in declaration order; the first constant whose code equals the argument
            // wins, e.g. 0x50, which is 80, returns "SUPER_NIGHT_HANDHELD".
            for (DynamicShotMode dsModeName : DynamicShotMode.values()) {
                // Objects.equals boxes the int argument and compares it by value with the Integer
                // from convertHexToDecimal.
                if (Objects.equals(out_ds_mode, convertHexToDecimal(dsModeName.dsMode))) {
                    return dsModeName.name();
                }
            }
            // An unmatched code yields a message string rather than null or an exception, so
            // toString can embed the result directly; 3 gives "Can't find dsMode's name about 3".
            return String.format(Locale.UK, "Can't find dsMode's name about %d", out_ds_mode);
        }

        /**
         * String.valueOf writes the int in decimal with no prefix or leading zeros, and
         * Integer.decode reads such text as decimal, so the value comes back unchanged: 10 becomes
         * "10" and then 10 again, and negatives round-trip the same way.
         */
        private static Integer convertHexToDecimal(int out_ds_mode) {
            return Integer.decode(String.valueOf(out_ds_mode));
        }
    }

    private int mProcessingMode;
    private int mDsCondition;
    private int mDsExtraInfo;
    private long mDsDeviceInfo;

    /**
     * Starts with processing mode 0 and the MIN_VALUE of each other field's type, the same state
     * that reset restores.
     */
    public DynamicShotInfo() {
        mProcessingMode = 0;
        mDsCondition = Integer.MIN_VALUE;
        mDsExtraInfo = Integer.MIN_VALUE;
        mDsDeviceInfo = Long.MIN_VALUE;
    }

    public DynamicShotInfo(int processingMode, int dsCondition, int dsExtraInfo, long dsDeviceInfo) {
        mProcessingMode = processingMode;
        mDsCondition = dsCondition;
        mDsExtraInfo = dsExtraInfo;
        mDsDeviceInfo = dsDeviceInfo;
    }

    /**
     * Must stay in step with the no-argument constructor so that a reused instance matches a new
     * one.
     */
    public void reset() {
        mProcessingMode = 0;
        mDsCondition = Integer.MIN_VALUE;
        mDsExtraInfo = Integer.MIN_VALUE;
        mDsDeviceInfo = Long.MIN_VALUE;
    }

    @Override
    public String toString() {
        // Locale.UK fixes the number formatting. %X prints the raw bits, so untouched fields show
        // as 0x80000000 and 0x8000000000000000. The mode name is decoded from mDsCondition, not
        // read from a stored field.
        return String.format(Locale.UK,
                "processingMode = 0x%X, dsCondition = 0x%X, dsMode = %s, dsExtraInfo = 0x%X, dsDeviceInfo = 0x%X",
                mProcessingMode,
                mDsCondition, DynamicShotMode.getDsModeName(PublicMetadata.getDsMode(mDsCondition)), mDsExtraInfo,
                mDsDeviceInfo);
    }

    public int getProcessingMode() {
        return mProcessingMode;
    }

    public int getDsCondition() {
        return mDsCondition;
    }

    public int getDsExtraInfo() {
        return mDsExtraInfo;
    }

    public long getDsDeviceInfo() {
        return mDsDeviceInfo;
    }

    public void setProcessingMode(int processingMode) {
        mProcessingMode = processingMode;
    }

    public void setDsCondition(int dsCondition) {
        mDsCondition = dsCondition;
    }

    public void setDsExtraInfo(int dsExtraInfo) {
        mDsExtraInfo = dsExtraInfo;
    }

    public void setDsDeviceInfo(long dsDeviceInfo) {
        mDsDeviceInfo = dsDeviceInfo;
    }
}
