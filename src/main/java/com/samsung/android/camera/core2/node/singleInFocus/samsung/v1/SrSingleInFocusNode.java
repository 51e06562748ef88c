/*
 * Runs a native single-in-focus pass on a captured picture only when the extra bundle's
 * process-fail info equals 1, and otherwise returns the picture untouched. Each run initializes
 * the native side and copies the picture into a cached direct buffer. The native command then
 * works on that copy, using the picture's size and stride. Any failure is logged and the original
 * picture comes back, so processing continues. deinitialize releases the cached buffer.
 */
package com.samsung.android.camera.core2.node.singleInFocus.samsung.v1;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.node.NativeNode;
import com.samsung.android.camera.core2.node.singleInFocus.samsung.SingleInFocusNodeBase;
import com.samsung.android.camera.core2.util.BufferInfo;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;

import java.util.Map;
import java.util.Optional;

/**
 * SrSingleInFocusNode
 * NativeNode 동작 정상 땐 결과 반환
 * NativeNode 동작 실패 시 exception 발생시키고 원본 반환
 */
public class SrSingleInFocusNode extends SingleInFocusNodeBase {
    private static final CLog.Tag SR_SIF_V1_TAG = new CLog.Tag("V1/" + SrSingleInFocusNode.class.getSimpleName());

    private static final NativeNode.Command<Boolean> NATIVE_COMMAND_INIT =
            new NativeNode.Command<Boolean>(100) {};
    private static final NativeNode.Command<Boolean> NATIVE_COMMAND_PROCESS_SIF =
            new NativeNode.Command<Boolean>(101,
                    DirectBuffer.class,
                    BufferInfo.class) {
            };

    /**
     * Cached working copy, reused across calls and reallocated only when the incoming picture's
     * capacity differs.
     */
    private DirectBuffer mResult;

    public SrSingleInFocusNode() {
        super(3500100, SR_SIF_V1_TAG, true);
    }

    @Override
    public ImageBuffer processPicture(ImageBuffer picture, ExtraBundle extraBundle) {
        Integer errorInfo = extraBundle.get(ExtraBundle.PROCESS_FAIL_INFO);
        // A missing value counts the same as any value other than 1 and skips processing.
        if (errorInfo == null || !errorInfo.equals(1)) {
            CLog.i(SR_SIF_V1_TAG, "processPicture - skip");
            return picture;
        }
        CLog.i(SR_SIF_V1_TAG, "processPicture E");

        ImageInfo imageInfo = picture.getImageInfo();
        try {
            if (!nativeCall(NATIVE_COMMAND_INIT)) {
                throw new InvalidOperationException("processPicture - init failed");
            }

            // input, output BufferInfos are same
            BufferInfo inputBufferInfo = new BufferInfo(picture, imageInfo.getSize(), imageInfo.getStrideInfo());

            // Example: a 4000-byte picture after a 3000-byte one releases the old buffer and
            // allocates 4000 bytes, while an equal capacity keeps the existing buffer.
            if (mResult == null || mResult.capacity() != picture.capacity()) {
                Optional.ofNullable(mResult).ifPresent(DirectBuffer::release);
                mResult = DirectBuffer.allocate(picture.capacity());
            }
            picture.get(mResult);
            // Reset the position after the copy so the native call starts reading at offset zero.
            mResult.rewind();

            // The BufferInfo was built from the original picture, whose size and stride also
            // describe the copy.
            if (!nativeCall(NATIVE_COMMAND_PROCESS_SIF, mResult, inputBufferInfo)) {
                throw new InvalidOperationException("processPicture - processSif failed");
            }

            mResult.rewind();
            CLog.i(SR_SIF_V1_TAG, "processPicture X");
            return ImageBuffer.wrap(mResult, imageInfo);
        } catch (Exception e) {
            // Any exception, including the init and processing failures thrown above, falls back
            // to the unmodified input.
            CLog.w(SR_SIF_V1_TAG, "processPicture X - fail, but continue process : " + e);
            return picture;
        }
    }

    @Override
    protected void onInitialized(Map<NativeNode.Command<?>, Object[]> commands) {
        super.onInitialized(commands);
    }

    @Override
    public void deinitialize() {
        // Releasing the cached buffer forces the next picture to allocate a new one.
        Optional.ofNullable(mResult).ifPresent(DirectBuffer::release);
        mResult = null;
        super.deinitialize();
    }
}
