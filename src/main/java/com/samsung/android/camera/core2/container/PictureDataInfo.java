package com.samsung.android.camera.core2.container;

import android.hardware.camera2.CaptureResult;
import android.util.Size;

public class PictureDataInfo {

    /**
     * Bit flag within the processed option bitmask; test it with (getProcessedOption() &
     * PROCESSED_OPTION_ULTRA_WIDE_DISTORTION) != 0.
     */
    public static final int PROCESSED_OPTION_ULTRA_WIDE_DISTORTION = 1 << 0;

    public enum PicFormat {
        COMP,
        UN_COMP,
        RAW
    }

    public enum PicType {
        UNDEFINED,
        FIRST,
        SECOND,
        THIRD,
    }

    /** Detailed {@link CaptureResult} of the captured image */
    private final CaptureResult mResult;
    /** Format of the captured image. ex) YUV_420_888, JPEG, RAW16, etc. */
    private final int mFormat;
    /** Size of the captured image. */
    private final Size mSize;
    /** Information of image optional processing. */
    private int mProcessedOption;
    /** Picture type. ex) UNDEFINED, FIRST, SECOND, THIRD */
    private final PicType mPicType;

    /**
     * The shorter constructors default to processed option 0, meaning no flag set, and
     * PicType.UNDEFINED.
     */
    public PictureDataInfo(int format, Size size, CaptureResult result) {
        this(format, size, result, 0, PicType.UNDEFINED);
    }

    public PictureDataInfo(int format, Size size, CaptureResult result, int processedOption) {
        this(format, size, result, processedOption, PicType.UNDEFINED);
    }

    public PictureDataInfo(int format, Size size, CaptureResult result, int processedOption, PicType picType) {
        mFormat = format;
        mSize = size;
        mResult = result;
        mProcessedOption = processedOption;
        mPicType = picType;
    }

    public CaptureResult getCaptureResult() {
        return mResult;
    }

    public int getImageFormat() {
        return mFormat;
    }

    public PicType getPicType() { return mPicType; }

    public Size getSize() {
        return mSize;
    }

    public int getProcessedOption() {
        return mProcessedOption;
    }

    /**
     * Replaces the whole bitmask; to add one flag, OR it with the current value. Processed option
     * is the only field that can change after construction.
     */
    public void setProcessedOption(int value) {
        mProcessedOption = value;
    }
}
