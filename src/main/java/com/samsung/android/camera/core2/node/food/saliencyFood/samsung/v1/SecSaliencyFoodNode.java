/*
 * Runs saliency-based food detection on background preview frames using a single worker thread.
 * processBackgroundPreview copies a frame into a reused direct buffer and submits a task that
 * passes that buffer and its stride info to the native process command.
 * needProcessBackgroundPreview reports false while the last submitted task is unfinished. Regions
 * come back through a native callback registered at initialization, which checks each one and
 * forwards it to the node callback. Deinitialization waits for the outstanding task before
 * releasing the buffer, and release shuts the worker down before the base release.
 */
package com.samsung.android.camera.core2.node.food.saliencyFood.samsung.v1;

import android.graphics.Point;
import android.graphics.Rect;
import android.util.Size;

import androidx.annotation.NonNull;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.node.food.FoodNodeBase;
import com.samsung.android.camera.core2.node.food.saliencyFood.SaliencyFoodNodeBase;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ExecutorServiceEx;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;

import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * A node class of Samsung saliency food.
 */
public class SecSaliencyFoodNode extends SaliencyFoodNodeBase {
    /** The constant SEC_SALIENCY_FOOD_V1_TAG. */
    private static final CLog.Tag SEC_SALIENCY_FOOD_V1_TAG =
            new CLog.Tag("V1/" + SecSaliencyFoodNode.class.getSimpleName());

    /** The constant NATIVE_COMMAND_PROCESS. */
    private static final Command<Void> NATIVE_COMMAND_PROCESS = new Command<Void>(101,
            /*yuvSrc*/ DirectBuffer.class, /*strideInfo*/ ImageInfo.StrideInfo.class) {};

    /** The single thread executor service for Food Task. */
    private final ExecutorServiceEx mSaliencyFoodThreadPool
            = new ExecutorServiceEx(Executors.newSingleThreadExecutor());

    /** The future task. */
    private Future<?> mFoodTaskFuture;
    /** The Preview buffer. */
    private DirectBuffer mPreviewBuffer;

    /**
     * Native callback that delivers the checked food result region to {@link #mNodeCallback}.
     */
    private final NativeCallback mSaliencyFoodDataNativeCallback = new NativeCallback<int[], Point, Void>(1) {
        @Override
        public void onPostEventFromNative(int[] foodResultBuffer, Point profileSize, Void nothing) {
            // The base check receives the raw native result and the profile size point, and yields
            // null when the region is rejected.
            int[] saliencyFoodResultBuffer = checkFoodResultRegion(foodResultBuffer, profileSize);
            // Report the region only if it passed the check
            if (saliencyFoodResultBuffer != null) {
                mNodeCallback.onFoodResultRegion(saliencyFoodResultBuffer);
            }
        }
    };

    /**
     * {@link NodeCallback} for {@link FoodNodeBase.NodeCallback#onFoodResultRegion(int[])}.
     */
    private NodeCallback mNodeCallback;

    /**
     * Instantiates a new Sec saliency food node.
     *
     * @param previewSize the preview size
     * @param callback the callback
     */
    public SecSaliencyFoodNode(@NonNull Size previewSize, @NonNull FoodNodeBase.NodeCallback callback) {
        // The order matches the depth node: base constructor first, then null checks, then region
        // factors from the preview size.
        super(1900100, SEC_SALIENCY_FOOD_V1_TAG, true);

        ConditionChecker.checkNotNull(previewSize, "previewSize");
        ConditionChecker.checkNotNull(callback, "callback");

        mNodeCallback = callback;
        mPreviewSize = previewSize;
        initFoodResultRegionFactors(previewSize);
    }

    @Override
    public boolean needProcessBackgroundPreview() {
        // This method is not synchronized, so the field is read once into a local; the null check
        // and the isDone test then see the same future even if processBackgroundPreview replaces
        // it.
        Future<?> foodTaskFuture = mFoodTaskFuture;
        // The result is true only when the base agrees and no submitted task is still pending or
        // running, which keeps at most one task outstanding for callers that heed it.
        return (super.needProcessBackgroundPreview() && (foodTaskFuture == null || foodTaskFuture.isDone()));
    }

    @Override
    public synchronized ImageBuffer processBackgroundPreview(@NonNull ImageBuffer preview, @NonNull ExtraBundle extra) {
        try {
            ImageInfo PreviewImageInfo = preview.getImageInfo();

            // The current buffer is passed in and the returned one replaces it, sized from this
            // frame's image info and the preview size.
            mPreviewBuffer = ImageUtils.allocateDirectBuffer(mPreviewBuffer, PreviewImageInfo, mPreviewSize);
            preview.get(mPreviewBuffer);

            // Do Saliency food processing
            mFoodTaskFuture = mSaliencyFoodThreadPool
                    .submit(new SecSaliencyFoodProcessTask(mPreviewBuffer, PreviewImageInfo.getStrideInfo()));

            // The frame is returned at once while the native work continues on the worker thread.
            // The task reads mPreviewBuffer itself, not a copy, so the buffer must not be
            // overwritten or released before the future finishes.
            return preview;
        } catch (Exception e) {
            CLog.w(SEC_SALIENCY_FOOD_V1_TAG, "processBackgroundPreview is failed : " + e);
            // Failures are logged as warnings, and null is returned in place of the frame.
            return null;
        }
    }

    @Override
    protected int getRegionShape(int[] foodRegionBuffer) {
        // Unlike the depth node, the shape code is the last element, index 4.
        return foodRegionBuffer[4];
    }

    @Override
    protected Rect createFoodRegion(int[] foodRegionBuffer) {
        // Indices 0 to 3 are left, top, right and bottom in order; {5, 15, 105, 215, s} gives a
        // rect 100 wide and 200 tall.
        return new Rect(
                foodRegionBuffer[0],
                foodRegionBuffer[1],
                foodRegionBuffer[2],
                foodRegionBuffer[3]);
    }

    @Override
    public void release() {
        // The worker thread is shut down here, ahead of the base release, with the timeout value
        // passed through to the executor helper.
        mSaliencyFoodThreadPool.shutdownSafely(SEC_SALIENCY_FOOD_V1_TAG, 3L);

        super.release();
    }

    @Override
    protected synchronized void onInitialized(Map<Command<?>, Object[]> initArguments) {
        // The callback is registered before the init command; only the preview size goes to native
        // init.
        setNativeCallback(mSaliencyFoodDataNativeCallback);
        nativeCall(NATIVE_COMMAND_INIT, mPreviewSize);
        super.onInitialized(initArguments);
    }

    @Override
    protected synchronized void onDeinitialized() {
        // Wait for a pending or running task so the preview buffer is not released under it.
        if (mFoodTaskFuture != null) {
            try {
                // Blocking here also holds this object's lock, so the synchronized
                // processBackgroundPreview cannot submit a new task during the wait.
                mFoodTaskFuture.get();
            } catch (InterruptedException e) {
                // Restoring the interrupt flag lets callers further up still see the interrupt
                // after it is logged.
                Thread.currentThread().interrupt();
                CLog.w(SEC_SALIENCY_FOOD_V1_TAG, "onDeinitialized: waiting for food task is interrupted : " + e);
            } catch (Exception e) {
                // Other failures, such as the task having thrown or been cancelled, are only
                // logged so that cleanup still proceeds.
                CLog.w(SEC_SALIENCY_FOOD_V1_TAG, "onDeinitialized: food task is failed : " + e);
            }
        }
        // The future is cleared even after an error, so needProcessBackgroundPreview no longer
        // sees a pending task once the node is reinitialized.
        mFoodTaskFuture = null;
        if (mPreviewBuffer != null) {
            mPreviewBuffer.release();
            mPreviewBuffer = null;
        }
    }

    /**
     * Creates the food process task.
     */
    class SecSaliencyFoodProcessTask implements Runnable {
        /**
         * The buffer and stride are captured at submit time; the buffer is the node's shared
         * mPreviewBuffer, not a private copy.
         */
        private final DirectBuffer previewBuffer;
        private final ImageInfo.StrideInfo strideInfo;

        /**
         * Instantiates a new Sec Saliency food process task.
         *
         * @param previewBuffer the preview buffer
         * @param strideInfo the stride information
         */
        SecSaliencyFoodProcessTask(@NonNull DirectBuffer previewBuffer, @NonNull ImageInfo.StrideInfo strideInfo) {
            this.previewBuffer = previewBuffer;
            this.strideInfo = strideInfo;
        }

        @Override
        public void run() {
            try {
                CLog.v(SEC_SALIENCY_FOOD_V1_TAG, "SecSaliencyFoodProcessTask: PreviewSize(%s), StrideInfo(%s)",
                        mPreviewSize.toString(), strideInfo.toString());
                // The process command returns nothing; any detected region arrives later through
                // mSaliencyFoodDataNativeCallback.
                nativeCall(NATIVE_COMMAND_PROCESS, previewBuffer, strideInfo);
            } catch (InvalidOperationException e) {
                CLog.w(SEC_SALIENCY_FOOD_V1_TAG, "SecSaliencyFoodProcessTask is failed : " + e);
            }
        }
    }
}
