/*
 * Feeds preview frames together with depth maps to a native food-region routine. Preview and depth
 * frames arrive through separate synchronized methods, and each copies its frame into a direct
 * buffer that is allocated once and then reused. Whichever method finds the other stream's buffer
 * holding data (position above zero) runs the native process command with both buffers and their
 * strides, then rewinds both. Results come back through a native callback, registered during
 * initialization, which checks each region and forwards it to the node callback. Deinitialization
 * releases both buffers.
 */
package com.samsung.android.camera.core2.node.food.depthFood.samsung.v1;

import android.graphics.Point;
import android.graphics.Rect;
import android.media.Image;
import android.util.Size;

import androidx.annotation.NonNull;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.node.food.FoodNodeBase;
import com.samsung.android.camera.core2.node.food.depthFood.DepthFoodNodeBase;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;

import java.util.Map;

/**
 * A node class of Samsung depth food.
 */
public class SecDepthFoodNode extends DepthFoodNodeBase {
    /** The constant SEC_DEPTHFOOD_V1_TAG. */
    private static final CLog.Tag SEC_DEPTHFOOD_V1_TAG = new CLog.Tag("V1/" + SecDepthFoodNode.class.getSimpleName());

    /** The constant NATIVE_COMMAND_PROCESS. */
    private static final Command<Void> NATIVE_COMMAND_PROCESS = new Command<Void>(101,
            /*yuvSrc*/ DirectBuffer.class, /*depth*/ DirectBuffer.class, /*param*/ DepthFoodParam.class) {};

    /** The Preview buffer. */
    private DirectBuffer mPreviewBuffer;
    /** Stride info of the preview buffer. */
    private ImageInfo.StrideInfo mPreviewStrideInfo;

    /** The Depth buffer. */
    private DirectBuffer mDepthBuffer;
    /** Stride info of the depth buffer. */
    private ImageInfo.StrideInfo mDepthStrideInfo;

    /**
     * {@link NodeCallback} for {@link FoodNodeBase.NodeCallback#onFoodResultRegion(int[])}.
     */
    private FoodNodeBase.NodeCallback mNodeCallback;

    /** The depth map size. */
    private final Size mDepthSize;

    /**
     * Instantiates a new Sec depth food node.
     *
     * @param previewSize the preview size
     * @param blurMapSize the depth map size
     * @param nodeCallback the node callback
     */
    public SecDepthFoodNode(@NonNull Size previewSize, @NonNull Size blurMapSize,
            @NonNull FoodNodeBase.NodeCallback nodeCallback) {
        // Null checks can only run after the base constructor, since the super call must come
        // first.
        super(2000100, SEC_DEPTHFOOD_V1_TAG, /*run in background*/true);

        ConditionChecker.checkNotNull(previewSize, "previewSize");
        ConditionChecker.checkNotNull(blurMapSize, "depthSize");
        ConditionChecker.checkNotNull(nodeCallback, "callback");

        mNodeCallback = nodeCallback;
        mPreviewSize = previewSize;
        mDepthSize = blurMapSize;
        // Region factors depend only on the preview size; the depth size is used just for the
        // native init command and the depth buffer size.
        initFoodResultRegionFactors(previewSize);
    }

    @Override
    public synchronized ImageBuffer processDepthMap(@NonNull ImageBuffer depthMap, @NonNull ExtraBundle extra) {
        try {
            // Stride info is refreshed on every frame, but the buffer is sized once from the first
            // frame's stride, and later frames reuse that allocation.
            mDepthStrideInfo = depthMap.getImageInfo().getStrideInfo();

            if (mDepthBuffer == null) {
                mDepthBuffer = DirectBuffer.allocate(ImageUtils.getNV21BufferSize(mDepthSize, mDepthStrideInfo));
            }

            // Rewinding before the copy makes each frame overwrite the buffer from its start
            // rather than follow the previous data.
            mDepthBuffer.rewind();
            depthMap.get(mDepthBuffer);

            // A preview buffer still at position zero has nothing waiting, so the depth map is
            // only stored and the native call is left to the next preview.
            if (mPreviewBuffer != null && mPreviewBuffer.position() > 0) {
                DepthFoodParam param = new DepthFoodParam(mPreviewStrideInfo, mDepthStrideInfo);
                nativeCall(NATIVE_COMMAND_PROCESS, mPreviewBuffer, mDepthBuffer, param);
                // Rewinding both after the call marks the pair as consumed, so the next native
                // call waits for a fresh copy from the other stream.
                mPreviewBuffer.rewind();
                mDepthBuffer.rewind();
            }

            return depthMap;
        } catch (Exception e) {
            CLog.e(SEC_DEPTHFOOD_V1_TAG, "processDepthMap fail - " + e);
            // Failures are logged, and null is returned in place of the frame.
            return null;
        }
    }

    @Override
    public synchronized Image processPreview(@NonNull Image preview, @NonNull ExtraBundle extra) {
        try {
            // This is the same pairing as processDepthMap with the roles swapped: the preview is
            // stored, and the native call runs only if a depth map is waiting.
            mPreviewStrideInfo = new ImageInfo.StrideInfo(preview);

            if (mPreviewBuffer == null) {
                mPreviewBuffer = DirectBuffer
                        .allocate(ImageUtils.getNV21BufferSize(mPreviewSize, mPreviewStrideInfo));
            }

            mPreviewBuffer.rewind();
            mPreviewBuffer.put(preview);

            if (mDepthBuffer != null && mDepthBuffer.position() > 0) {
                DepthFoodParam param = new DepthFoodParam(mPreviewStrideInfo, mDepthStrideInfo);
                nativeCall(NATIVE_COMMAND_PROCESS, mPreviewBuffer, mDepthBuffer, param);
                mPreviewBuffer.rewind();
                mDepthBuffer.rewind();
            }

            return preview;
        } catch (Exception e) {
            CLog.e(SEC_DEPTHFOOD_V1_TAG, "processPreview fail - " + e);
            return null;
        }
    }

    @Override
    protected int getRegionShape(int[] foodRegionBuffer) {
        // The shape code is the first element, index 0.
        return foodRegionBuffer[0];
    }

    @Override
    protected Rect createFoodRegion(int[] foodRegionBuffer) {
        // The native order is top, left, bottom, right; {s, 10, 20, 110, 220} gives left 20, top
        // 10, right 220, bottom 110.
        return new Rect(foodRegionBuffer[2], foodRegionBuffer[1],
                foodRegionBuffer[4], foodRegionBuffer[3]);
    }

    @Override
    protected synchronized void onInitialized(Map<Command<?>, Object[]> initArguments) {
        // The callback is set before the init command so it is already in place for native events;
        // base initialization runs last.
        setNativeCallback(mDepthFoodDataNativeCallback);
        nativeCall(NATIVE_COMMAND_INIT, mPreviewSize, mDepthSize);
        super.onInitialized(initArguments);
    }

    @Override
    protected synchronized void onDeinitialized() {
        // Nulling the buffers after release makes the next frames after reinitialization allocate
        // them again.
        if (mPreviewBuffer != null) {
            mPreviewBuffer.release();
            mPreviewBuffer = null;
        }

        if (mDepthBuffer != null) {
            mDepthBuffer.release();
            mDepthBuffer = null;
        }
    }

    /**
     * Native callback that delivers the checked food result region to {@link #mNodeCallback}.
     */
    private final NativeCallback mDepthFoodDataNativeCallback = new NativeCallback<int[], Point, Void>(1) {
        @Override
        public void onPostEventFromNative(int[] depthFoodResultBuffer, Point profileSize, Void nothing) {
            // A null from the check means the region was rejected, so nothing is reported.
            int[] foodResultBuffer = checkFoodResultRegion(depthFoodResultBuffer, profileSize);

            if (foodResultBuffer != null) {
                mNodeCallback.onFoodResultRegion(foodResultBuffer);
            }
        }
    };

}
