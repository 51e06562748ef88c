/*
 * Drives a native SmartScan engine through numbered commands. onInitialized starts the engine,
 * reads a frame-skip count and registers a native callback. Background preview frames go to native
 * detection, and each native result is rescaled and forwarded to the NodeCallback. setCorners
 * stores normalized corners and decides whether text was detected, which gates processPicture.
 * That method runs the native picture command over the corners and, on a positive result, resizes
 * the picture to the packed output dimensions. onDeinitialized releases the engine and resets all
 * scan state.
 */
package com.samsung.android.camera.core2.node.smartScan.samsung;

import android.util.Size;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.node.NativeNode;
import com.samsung.android.camera.core2.node.smartScan.SmartScanNodeBase;
import com.samsung.android.camera.core2.util.BufferInfo;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.FileUtils;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * SmartScan SRCB Node Base
 */
public abstract class SrcbSmartScanNodeBase extends SmartScanNodeBase {
    /**
     * Each command pairs a native id with its argument types; RUN_PICTURE returns a packed size
     * and GET_SKIP_COUNT a frame count.
     */
    private static final NativeNode.Command<Boolean> NATIVE_COMMAND_INIT =
            new NativeNode.Command<Boolean>(1) {
            };
    private static final NativeNode.Command<Boolean> NATIVE_COMMAND_RUN_PREVIEW =
            new NativeNode.Command<Boolean>(2,
                    BufferInfo.class) {
            };
    private static final NativeNode.Command<Integer> NATIVE_COMMAND_RUN_PICTURE =
            new NativeNode.Command<Integer>(3,
                    BufferInfo.class,
                    BufferInfo.class,
                    float[].class) {
            };
    private static final NativeNode.Command<Void> NATIVE_COMMAND_RELEASE =
            new NativeNode.Command<Void>(4) {
            };

    private static final NativeNode.Command<Integer> NATIVE_COMMAND_GET_SKIP_COUNT =
            new NativeNode.Command<Integer>(5) {
    };

    /**
     * Length of every corner array exchanged with native code and with the callback.
     */
    private static final int NUMBER_OF_CORNER = 8;

    private final Size mPreviewSize;
    private final NodeCallback mNodeCallback;
    /**
     * Corners in 0..1 form as written by setCorners, replaced with a zeroed array on deinitialize.
     */
    private float[] mScanCorners = new float[NUMBER_OF_CORNER];
    private boolean mIsTextDetected = false;
    private boolean mIsInitialized;
    private boolean mIsPreviewScanEnabled = true;

    /**
     * Frames still to skip after a failed preview run, counted down by needProcessTask.
     */
    private int mCurrentSkipCount = 0;
    /**
     * Skip length read from the native engine at init, or 0 when it returns null.
     */
    private int mProcessSkipCount = 0;

    /**
     * SRCB SmartScan Node Base Constructor
     */
    public SrcbSmartScanNodeBase(int nodeId, CLog.Tag tag, Size previewSize, NodeCallback nodeCallback) {
        super(nodeId, tag, true, previewSize);
        ConditionChecker.checkNotNull(tag, "nodeTag");
        ConditionChecker.checkNotNull(previewSize, "previewSize");
        ConditionChecker.checkNotNull(nodeCallback, "callback");
        mPreviewSize = previewSize;
        mNodeCallback = nodeCallback;
        mIsInitialized = false;
    }

    @Override
    public float[] getCorners() {
        // Returns the live field rather than a copy, so callers see later setCorners writes until
        // deinitialize swaps the array.
        return !mIsTextDetected ? null : mScanCorners;
    }

    @Override
    public void setCorners(float[] corner) {
        mIsTextDetected = false;
        // Only the first corner.length entries are written: a longer array throws
        // ArrayIndexOutOfBoundsException, and a shorter one leaves the remaining entries
        // unchanged.
        int count = corner.length;
        for (int i = 0; i < count; i++) {
            // Maps -1000..1000 into 0..1, for example -1000 to 0, 0 to 0.5 and 1000 to 1; any
            // strictly positive input marks text as detected.
            mScanCorners[i] = (corner[i] + 1000.0f) / 2000.0f;
            if (corner[i] > 0.0f) {
                mIsTextDetected = true;
            }
        }
    }

    @Override
    public boolean isTextDetected() {
        return mIsTextDetected;
    }

    @Override
    public void enablePreviewScan(boolean enable) {
        if (mIsPreviewScanEnabled != enable) {
            mIsPreviewScanEnabled = enable;
            CLog.i(getNodeTag(), "enablePreviewScan : " + mIsPreviewScanEnabled);
        }
    }

    @Override
    public boolean needProcessBackgroundPreview() {
        // Preview frames are processed only after a successful native init and while scanning is
        // enabled.
        return super.needProcessBackgroundPreview() && mIsInitialized && mIsPreviewScanEnabled;
    }

    @Override
    protected boolean needProcessTask() {
        // Example: with a skip count of 3, a failed run makes the next three calls return false
        // and the fourth return true.
        if (mCurrentSkipCount <= 0) {
            return true;
        }

        mCurrentSkipCount--;
        return false;
    }

    @Override
    protected void processBackgroundPreviewInternal(DirectBuffer previewBuffer, ImageInfo previewInfo, ExtraBundle extraBundle) {
        try {
            ImageInfo.StrideInfo strideInfo = previewInfo.getStrideInfo();
            // Uses the preview size fixed at construction, not previewInfo's size, together with
            // previewInfo's stride.
            BufferInfo previewBufferInfo = new BufferInfo(previewBuffer, mPreviewSize, strideInfo);

            CLog.v(getNodeTag(), "processBackgroundPreviewInternal - PreviewSize(%s), BufferInfo(%s)", mPreviewSize.toString(), previewBufferInfo);
            if (!nativeCall(NATIVE_COMMAND_RUN_PREVIEW, previewBufferInfo)) {
                // skip the next frames after a failed run
                mCurrentSkipCount = mProcessSkipCount;
            }
        } catch (InvalidOperationException e) {
            // Exceptions are only logged; they do not start the skip countdown.
            CLog.e(getNodeTag(), "processBackgroundPreviewInternal fail - " + e);
        }
    }

    @Override
    public boolean needProcessPicture() {
        // Also requires text detected by the latest setCorners call and not yet consumed by a
        // picture run.
        return super.needProcessPicture() && mIsInitialized && isTextDetected();
    }

    @Override
    public synchronized ImageBuffer processPicture(ImageBuffer picture, ExtraBundle extraBundle) {
        CLog.i(getNodeTag(), "processPicture E - picture %s", picture);

        final ImageInfo imageInfo = picture.getImageInfo();
        final BufferInfo inputBufferInfo = new BufferInfo(picture, imageInfo.getSize(), imageInfo.getStrideInfo());
        // Input and output descriptors both describe the same picture buffer.
        final BufferInfo outputBufferInfo = new BufferInfo(picture, imageInfo.getSize(), imageInfo.getStrideInfo());

        try {
            Integer resultScanWidthHeight = nativeCall(NATIVE_COMMAND_RUN_PICTURE, inputBufferInfo, outputBufferInfo, mScanCorners);

            if (resultScanWidthHeight > 0) {
                // Width sits in the upper 16 bits and height in the lower 16, so 0x07800438 gives
                // 1920x1080.
                Size resultScanSize = new Size((resultScanWidthHeight >> 16) & 0xFFFF, resultScanWidthHeight & 0xFFFF);
                imageInfo.setSize(resultScanSize);
                // Stride is rebuilt from the new size alone, and the same ImageInfo object is set
                // back on the picture.
                imageInfo.setStrideInfo(new ImageInfo.StrideInfo(resultScanSize));
                picture.setImageInfo(imageInfo);

                if (FileUtils.isDumpCaptureImageEnabled()) {
                    FileUtils.dumpToFile(picture,
                            String.format(Locale.UK, "SmartScan_Output_%dx%d.nv21", resultScanSize.getWidth(), resultScanSize.getHeight()));
                }
            }
        } catch (InvalidOperationException e) {
            CLog.e(getNodeTag(), "processPicture fail - " + e);
        } finally {
            // Cleared on success, failure or a zero result, so a new setCorners call is needed
            // before needProcessPicture is true again.
            mIsTextDetected = false;
        }

        CLog.i(getNodeTag(), "processPicture X");
        return picture;
    }

    @Override
    protected synchronized void onDeinitialized() {
        // Release the native engine first, then let the base class tear down before local state is
        // reset.
        nativeCall(NATIVE_COMMAND_RELEASE);
        super.onDeinitialized();
        mIsInitialized = false;
        mProcessSkipCount = 0;
        mCurrentSkipCount = 0;

        // A fresh zeroed array, so arrays handed out earlier by getCorners stop receiving updates.
        mScanCorners = new float[NUMBER_OF_CORNER];
        mIsTextDetected = false;
    }

    @Override
    protected synchronized void onInitialized(Map<NativeNode.Command<?>, Object[]> commands) {
        mIsInitialized = nativeCall(NATIVE_COMMAND_INIT);
        // A null count falls back to 0, which means no frames are skipped after failures.
        mProcessSkipCount = Optional.ofNullable(nativeCall(NATIVE_COMMAND_GET_SKIP_COUNT)).orElse(0);
        mCurrentSkipCount = 0;
        CLog.i(getNodeTag(), "onInitialized - ProcessSkipCount : " + mProcessSkipCount);
        // Registered here so preview detection results reach mNodeCallback.
        setNativeCallback(mSmartScanDataNativeCallback);
        mIsTextDetected = false;

        // Local state is prepared before the base class completes initialization.
        super.onInitialized(commands);
    }

    private final NativeNode.NativeCallback mSmartScanDataNativeCallback
            = new NativeNode.NativeCallback<Boolean, float[], Void>(100) {
        @Override
        public void onPostEventFromNative(Boolean isTextRegionDetected, float[] textRegion, Void carry) {
            // A new array for each event, so the receiver can keep it without later events
            // overwriting it.
            float[] scanRegion = new float[NUMBER_OF_CORNER];

            for (int i = 0; i < NUMBER_OF_CORNER; i++) {
                // Inverse of setCorners: 0.25 becomes -500 and 0.75 becomes 500; textRegion must
                // hold at least eight values.
                scanRegion[i] = textRegion[i] * 2000.0f - 1000.0f;
            }

            mNodeCallback.onSmartScanResult(isTextRegionDetected, scanRegion);
        }
    };
}
