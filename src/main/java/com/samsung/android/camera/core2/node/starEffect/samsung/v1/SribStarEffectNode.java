/*
 * Runs a native star-effect engine on preview frames and on captured pictures. Preview frames take
 * the zoom ratio from the latest result stored by onPreviewCaptureResult and send the preview size
 * to native once per initialization. They then run the effect and hand the returned star count to
 * NodeCallback on a single-thread executor. A picture runs the effect only when the dynamic-shot
 * extra info in its own capture result asks for it, and the capture size is set first on every
 * such run. onInitialized starts the native library before the base init, onDeinitialized releases
 * both engines, and release stops the executor before the base release.
 */
package com.samsung.android.camera.core2.node.starEffect.samsung.v1;

import android.hardware.camera2.CaptureResult;
import android.media.Image;
import android.util.Size;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.NativeNode;
import com.samsung.android.camera.core2.node.starEffect.StarEffectNodeBase;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ExecutorServiceEx;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.NativeUtils;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Executors;

public class SribStarEffectNode extends StarEffectNodeBase {

    private static final CLog.Tag SRIB_STAREFFECT_V1_TAG = new CLog.Tag("V1/" + SribStarEffectNode.class.getSimpleName());

    /**
     * Set by the first preview frame after each initialization, so the preview size reaches native
     * only once; onInitialized clears it.
     */
    private boolean mPreviewSizeChecked;
    /**
     * Written by onPreviewCaptureResult and read by processPreview, only for its zoom ratio.
     */
    private CaptureResult mLatestCaptureResult;
    /**
     * A single thread, so light-detection callbacks run off the preview path in the order they
     * were submitted.
     */
    private final ExecutorServiceEx mStarEffectThreadPool;
    private NodeCallback mNodeCallback;
    /**
     * Changed only through setDetectedLightNum and reset to 0 on init and deinit; the star counts
     * from processing are not stored here.
     */
    private int mDetectedLightNum = 0;

    /**
     * Native command ids 1 to 7 with their argument types; INIT returns whether the library
     * started, and the two RUN commands return a star count.
     */
    private static final NativeNode.Command<Boolean> NATIVE_COMMAND_INIT =
            new NativeNode.Command<Boolean>(1) {};
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_PREVIEW_SIZE =
            new NativeNode.Command<Void>(2, Size.class, ImageInfo.StrideInfo.class) {};
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_CAPTURE_SIZE =
            new NativeNode.Command<Void>(3, Size.class, ImageInfo.StrideInfo.class) {};
    private static final NativeNode.Command<Integer> NATIVE_COMMAND_RUN_PREVIEW_STAR_EFFECT =
            new NativeNode.Command<Integer>(4, Long.class, Integer.class) {};
    private static final NativeNode.Command<Integer> NATIVE_COMMAND_RUN_CAPTURE_STAR_EFFECT =
            new NativeNode.Command<Integer>(5, DirectBuffer.class, DirectBuffer.class, Integer.class) {};
    private static final NativeNode.Command<Void> NATIVE_COMMAND_RELEASE_PREVIEW_ENGINE =
            new NativeNode.Command<Void>(6) {};
    private static final NativeNode.Command<Void> NATIVE_COMMAND_RELEASE_CAPTURE_ENGINE =
            new NativeNode.Command<Void>(7) {};

    private static final int STAR_EFFECT_NODE_ID = 2200100;

    /**
     * previewSize must be non-null but is not stored; the preview size actually used is read from
     * the first frame.
     */
    public SribStarEffectNode(Size previewSize, NodeCallback nodeCb) {
        super(STAR_EFFECT_NODE_ID, SRIB_STAREFFECT_V1_TAG, true);

        ConditionChecker.checkNotNull(previewSize, "previewSize");

        mStarEffectThreadPool = new ExecutorServiceEx(Executors.newSingleThreadExecutor());
        mNodeCallback = nodeCb;

    }

    @Override
    public void onPreviewCaptureResult(CaptureResult result) {
        mLatestCaptureResult = result;
    }

    @Override
    public ImageBuffer processPicture(ImageBuffer imageBuffer, ExtraBundle extraBundle) {
        CLog.Tag tag = SRIB_STAREFFECT_V1_TAG;
        CLog.i(tag, "processPicture E");

        int numOfStar = 0;
        try {

            ImageInfo.StrideInfo strideInfo = imageBuffer.getImageInfo().getStrideInfo();

            // Missing dynamic-shot extra info is treated as 0 before PublicMetadata decides
            // whether a star effect is needed.
            Integer dsExtraInfo = SemCaptureResult.get(imageBuffer.getImageInfo().getCaptureResult(),
                    SemCaptureResult.CONTROL_DYNAMIC_SHOT_EXTRA_INFO);
            Optional<Integer> dsExtraInfoWrapper = Optional.ofNullable(dsExtraInfo);

            boolean needStarEffect = false;
            int dsExtraInfoNonNullValue = dsExtraInfoWrapper.orElse(0);
            needStarEffect = PublicMetadata.getDsExtraInfoNeedStarEffect(dsExtraInfoNonNullValue);

            // Keeps 1 when no effect is needed; it only reaches native inside the branch below.
            int needStarEffectCmdArgValue = 1;
            if (needStarEffect) {
                int zoomRatio = 10;
                Float zoomRatioFloat = SemCaptureResult.get(imageBuffer.getImageInfo().getCaptureResult(), SemCaptureResult.SCALER_ZOOM_RATIO);
                if (zoomRatioFloat == null) {
                    zoomRatioFloat = 1F;
                }

                // Zoom ratio times 10, truncated to int: 2.5x gives 25, and a missing ratio gives
                // 1 times 10, which is 10.
                needStarEffectCmdArgValue = (int) (zoomRatioFloat * zoomRatio);

                // Unlike preview, the capture size and stride are sent before every run, through
                // nativeCall2.
                nativeCall2(NATIVE_COMMAND_SET_CAPTURE_SIZE, imageBuffer.getImageInfo().getSize(), strideInfo);

                // Passes the main buffer, the extra multi-picture image from the bundle and the
                // scaled zoom; the returned count is only logged.
                numOfStar = nativeCall2(NATIVE_COMMAND_RUN_CAPTURE_STAR_EFFECT, imageBuffer,
                        extraBundle.get(ExtraBundle.MULTI_PICTURE_DATA_EXTRA_IMAGE),
                        needStarEffectCmdArgValue);
            }

            CLog.i(tag, "processPicture: number of star = " + numOfStar);
        } catch (InvalidOperationException e) {
            CLog.e(SRIB_STAREFFECT_V1_TAG, "processPicture fail - " + e);
            // A native failure drops the picture by returning null instead of the buffer.
            return null;
        }
        CLog.i(tag, "processPicture X");
        return imageBuffer;
    }

    @Override
    public Image processPreview(Image image, ExtraBundle extraBundle) {

        try {
            int zoomRatio = 10;
            Float zoomRatioFloat = SemCaptureResult.get(mLatestCaptureResult, SemCaptureResult.SCALER_ZOOM_RATIO);
            if (zoomRatioFloat == null) {
                zoomRatioFloat = 1F;
            }

            // Size and stride come from the first frame after initialization; later frames reuse
            // what native already holds.
            if (!mPreviewSizeChecked) {
                mPreviewSizeChecked = true;
                Size size = new Size(image.getWidth(), image.getHeight());
                ImageInfo.StrideInfo strideInfo = new ImageInfo.StrideInfo(image);
                nativeCall(NATIVE_COMMAND_SET_PREVIEW_SIZE, size, strideInfo);
            }

            // Same scaling as for pictures: for example, 1.5x zoom becomes 15.
            int needStarEffectCmdArgValue = (int) (zoomRatioFloat * zoomRatio);
            // Hands native the image's native context rather than its pixel planes.
            int numOfStar = nativeCall(NATIVE_COMMAND_RUN_PREVIEW_STAR_EFFECT,
                    NativeUtils.getNativeContext(image),
                    needStarEffectCmdArgValue);

            // numOfStar is effectively final, so the lambda can carry it to the executor thread
            // and the preview frame returns without waiting for the callback.
            mStarEffectThreadPool.submit(() -> {
                mNodeCallback.onLightDetected(numOfStar);
            });

        } catch (InvalidOperationException e) {
            CLog.e(SRIB_STAREFFECT_V1_TAG, "processPreview fail - " + e);
            return null;
        }
        return image;
    }

    @Override
    public void release() {
        // Shuts the executor down with 3 as its timeout argument, so queued callbacks get a chance
        // to finish before the base release.
        mStarEffectThreadPool.shutdownSafely(SRIB_STAREFFECT_V1_TAG, 3L);
        super.release();
    }

    @Override
    protected synchronized void onDeinitialized() {

        // The preview engine is released through nativeCall and the capture engine through
        // nativeCall2, matching the calls each one used while running.
        nativeCall(NATIVE_COMMAND_RELEASE_PREVIEW_ENGINE);
        nativeCall2(NATIVE_COMMAND_RELEASE_CAPTURE_ENGINE);

        mDetectedLightNum = 0;

    }

    @Override
    protected synchronized void onInitialized(Map<NativeNode.Command<?>, Object[]> nativeCommandParamList) {
        // Reset before native init, so a re-initialized node sends the preview size again on its
        // next frame.
        mPreviewSizeChecked = false;
        mDetectedLightNum = 0;

        // The base initialization with the command parameter map runs only if native init returns
        // true; otherwise InvalidOperationException is thrown.
        if (!nativeCall(NATIVE_COMMAND_INIT)) {
            throw new InvalidOperationException("onInitialized fail - init lib fail");
        }

        super.onInitialized(nativeCommandParamList);
    }

    @Override
    public void setDetectedLightNum(int detectedLightNum) {
        mDetectedLightNum = detectedLightNum;
    }

    @Override
    public int getDetectedLightNum() {
        return mDetectedLightNum;
    }

}
