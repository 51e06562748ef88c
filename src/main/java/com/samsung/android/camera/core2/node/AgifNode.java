/*
 * Builds an animated GIF from a burst of pictures. Each picture passed to processPicture is
 * resized to packed NV21 and stored by capture index. It is then queued on a single-thread
 * executor, which converts it to RGB, rotates it and adds it to the encoder. A state machine gates
 * the flow. prepareTakePicture, accepted only in IDLE, creates a fresh encoder and resets the
 * count. The first processed frame configures the encoder from the picture's JPEG orientation.
 * stopPicture waits for the last queued frame and then finishes the file at the result Uri. The
 * callback gets per-frame progress, a thumbnail scaled from the first frame, and the completion
 * Uri with the oriented size.
 */
package com.samsung.android.camera.core2.node;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.net.Uri;
import android.renderscript.RenderScript;
import android.util.Size;

import com.quramsoft.agifEncoder.QuramAGIFEncoder;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.ExecutorServiceEx;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class AgifNode extends Node {

    private static final CLog.Tag AGIF_TAG = new CLog.Tag(AgifNode.class.getSimpleName());

    /**
     * Holds resized NV21 frames keyed by capture index until the worker encodes them. It is
     * concurrent because the worker thread removes entries while the capture thread adds them. It
     * is cleared on prepare and after the file is finished.
     */
    private final Map<Integer, byte[]> mJpegDataHashMap = new ConcurrentHashMap<>();
    private final Size mAgifResultSize;
    private final NodeCallback mNodeCallback;
    /**
     * Frames arriving once this many have been stored are passed through without being encoded or
     * counted.
     */
    private final int mMaxCaptureCount;
    QuramAGIFEncoder mEncoder;
    /**
     * A single thread means frames reach addFrameTP in capture order, and that the last future
     * finishing implies every earlier one has finished.
     */
    private ExecutorServiceEx mAgifThreadPool = new ExecutorServiceEx(Executors.newSingleThreadExecutor());
    private Uri mResultUri;
    private int mCaptureCount;
    private int mLastOrientation;
    private int mResultWidth;
    private int mResultHeight;
    private int mPlaySpeed;
    private RenderScript mRenderScript;
    private final Context mContext;
    /**
     * Written by the worker for frame 0 and read by makeAgif on the caller's thread, hence
     * volatile.
     */
    private volatile Bitmap mLatestAgifBitmap;
    /**
     * stopPicture waits only on this future; on the single-thread executor that is enough to cover
     * all queued frames.
     */
    private volatile Future<Boolean> mLastFuture;
    private volatile Size mThumbnailSize;
    private STATE mState = STATE.IDLE;

    public AgifNode(Size agifImageSize, int maxCaptureCount, NodeCallback callback, Context context) {
        super(250, AGIF_TAG, false);

        ConditionChecker.checkNotNull(agifImageSize, "agifImageSize");
        ConditionChecker.checkNotNull(callback, "callback");
        ConditionChecker.checkNotNull(context, "context");

        mAgifResultSize = agifImageSize;
        mNodeCallback = callback;
        mMaxCaptureCount = maxCaptureCount;
        // Stays null until the first frame's capture result supplies a thumbnail size.
        mThumbnailSize = null;
        mContext = context;
    }

    /**
     * Only resets the state. Frames already queued still run, the encoder is not finished, and
     * later pictures pass through untouched.
     */
    public synchronized void cancelPicture() {
        CLog.v(AGIF_TAG, "cancelPicture");
        mState = STATE.IDLE;
    }

    public synchronized int getCurrentCaptureCount() {
        return mCaptureCount;
    }

    public synchronized boolean isCapturing() {
        CLog.v(AGIF_TAG, "isCapturing");
        return mState == STATE.CAPTURING;
    }

    public synchronized boolean prepareTakePicture(Uri resultUri, int playerSpeed) {
        CLog.i(AGIF_TAG, "prepareTakePicture");
        // Refuses to start while a capture is prepared or running, so an active encoder is never
        // replaced mid-burst.
        if (!mState.check(STATE.IDLE)) {
            return false;
        }

        ConditionChecker.checkNotNull(resultUri, "resultUri");
        mEncoder = new QuramAGIFEncoder();
        mResultUri = resultUri;

        mJpegDataHashMap.clear();

        mState = STATE.CAPTURE_PREPARED;
        mCaptureCount = 0;
        mPlaySpeed = playerSpeed;
        // Created once and reused across bursts until release destroys it.
        if(mRenderScript == null) {
            mRenderScript = RenderScript.create(mContext);
        }

        return true;
    }

    @Override
    public synchronized ImageBuffer processPicture(ImageBuffer inputBuffer, ExtraBundle extra) {
        CLog.i(AGIF_TAG, "processPicture E");

        // In IDLE the input is returned unchanged. In CAPTURE_PREPARED or CAPTURING the frame is
        // processed.
        if (mState.check(STATE.IDLE)) {
            CLog.e(AGIF_TAG, "processPicture skip - invalid state : " + mState.name());
            return inputBuffer;
        }

        ImageInfo getImageInfo = inputBuffer.getImageInfo();
        TotalCaptureResult captureResult = getImageInfo.getCaptureResult();
        Rect activeRect = SemCaptureResult.get(captureResult, SemCaptureResult.SCALER_VALID_IMAGE_REGION);
        // A missing or invalid region is replaced by the full picture bounds. For example, a
        // 1920x1080 input gives (0,0,1920,1080). The region is used only for logging here.
        if (ImageUtils.isInvalidRect(activeRect)) {
            CLog.i(AGIF_TAG, "processPicture: Valid Image Region is null or invalid. so, it made by input picture size.");
            activeRect = new Rect(0, 0, getImageInfo.getSize().getWidth(),
                    getImageInfo.getSize().getHeight());
        }

        CLog.i(AGIF_TAG, "processPicture: Picture Size=%s, StrideInfo=%s, Valid Image Region=%s",
                getImageInfo.getSize(), getImageInfo.getStrideInfo(), activeRect);

        // Runs for the first stored frame. A missing orientation defaults to 0, and the thumbnail
        // size is taken from this result. If a resize fails, the count stays 0 and the next frame
        // repeats this setup.
        if (mCaptureCount == 0) {
            Integer jpegOrientationKeyValue = SemCaptureResult.get(captureResult, CaptureResult.JPEG_ORIENTATION);

            if (jpegOrientationKeyValue == null) {
                jpegOrientationKeyValue = 0;
                CLog.e(AGIF_TAG, "JPEG_ORIENTATION is null");
            }

            prepareAgifEncoder(jpegOrientationKeyValue);
            mThumbnailSize = SemCaptureResult.get(captureResult, CaptureResult.JPEG_THUMBNAIL_SIZE);
        }

        // With a maximum of 20, indices 0..19 are encoded, progress reports 1..20, and any later
        // frames are ignored.
        if (mCaptureCount < mMaxCaptureCount) {

            Size imageSize = getImageInfo.getSize();
            if (imageSize == null) {
                CLog.e(AGIF_TAG, "processPicture X: failed because imageSize is null");
                return inputBuffer;
            }

            ImageInfo.StrideInfo strideInfo = getImageInfo.getStrideInfo();
            // The rented buffer is returned on both the failure and success paths before leaving
            // this block.
            ByteBuffer inputData = inputBuffer.rentByteBuffer();

            // A fresh heap buffer per frame, so its backing array can be stored in the map after
            // the input buffer is returned.
            ByteBuffer resultBufferNV21 = ByteBuffer
                                            .allocate(ImageUtils.getNV21BufferSize(mAgifResultSize));

            boolean resultOfResize = ImageUtils.quramResizeNV21ToPackedNV21(inputData, resultBufferNV21
                    , imageSize.getWidth(), imageSize.getHeight(), strideInfo
                            .getRowStride(), strideInfo.getHeightSlice(), mAgifResultSize.getWidth(), mAgifResultSize.getHeight());
            
            if (!resultOfResize) {
                CLog.e(AGIF_TAG, "processPicture X: failed to process quramResizeNV21");
                inputBuffer.returnByteBuffer(inputData);
                return inputBuffer;
            }

            inputBuffer.returnByteBuffer(inputData);

            // The frame must be in the map before processAgif, which looks it up by index when the
            // task is created.
            mJpegDataHashMap.put(mCaptureCount, resultBufferNV21.array());
            processAgif(mCaptureCount, mLastOrientation);
            // CAPTURING is entered only after a frame is actually queued, so stopPicture after a
            // prepare with no successful frame writes nothing.
            mState = STATE.CAPTURING;
            mCaptureCount++;
            mNodeCallback.onProgress(mCaptureCount);
        }

        CLog.i(AGIF_TAG, "processPicture X");
        return inputBuffer;
    }

    @Override
    public void release() {
        CLog.v(AGIF_TAG, "release");
        // The worker is shut down before RenderScript is destroyed, because queued tasks convert
        // frames with mRenderScript.
        mAgifThreadPool.shutdownSafely(AGIF_TAG, 3L);
        if(mRenderScript != null) {
            mRenderScript.destroy();
            mRenderScript = null;
        }
        super.release();
    }

    public synchronized void stopPicture() {
        // Outside CAPTURING it just returns to IDLE and writes no file.
        if (!mState.check(STATE.CAPTURING)) {
            CLog.e(AGIF_TAG, "agif is not capturing : " + mState.name());
            mState = STATE.IDLE;
            return;
        }

        // The state is reset before waiting, so new pictures arriving during the wait pass through
        // unencoded.
        mState = STATE.IDLE;

        try {
            // Waits up to 3 seconds for the last frame. A timeout, interruption or task failure is
            // caught and logged, and no file is finished.
            if (mLastFuture.get(3, TimeUnit.SECONDS)) {
                makeAgif();
            }
        } catch (Exception e) {
            CLog.e(AGIF_TAG, "agif task future error");
        }
    }

    private void makeAgif() {
        CLog.i(AGIF_TAG, "makeAgif E");
        // The completion callback depends on this result, but the thumbnail is sent even if
        // finishing fails.
        boolean finished = mEncoder.finishURI(mContext, mResultUri);
        if (!finished) {
            CLog.e(AGIF_TAG, "QURAM : finish error");
        }

        Size thumbnailSize = mThumbnailSize;
        Bitmap capturedBitmap = mLatestAgifBitmap;
        if (thumbnailSize != null) {
            ByteArrayOutputStream thumbnailBos = new ByteArrayOutputStream();
            // The thumbnail comes from frame 0's unrotated bitmap at the node's configured size,
            // scaled to the capture result's thumbnail size.
            Bitmap thumbnailBitmap = Bitmap.createScaledBitmap(capturedBitmap, thumbnailSize.getWidth(),
                    thumbnailSize.getHeight(), true);
            thumbnailBitmap.compress(Bitmap.CompressFormat.JPEG, 98, thumbnailBos);
            // The buffer is rewound after the put so the receiver reads the JPEG from position 0.
            ByteBuffer allocateDirect = ByteBuffer.allocateDirect(thumbnailBos.size());
            allocateDirect.put(thumbnailBos.toByteArray());
            allocateDirect.rewind();
            mNodeCallback.onThumbnail(allocateDirect, thumbnailSize);
        } else {
            CLog.e(AGIF_TAG, "thumbnailSize is null");
        }

        Uri resultUri = mResultUri;
        if (resultUri != null && finished) {
            // Reports the oriented size. For example, a 320x240 configuration at 90 degrees gives
            // 240x320.
            mNodeCallback.onComplete(resultUri, new Size(mResultWidth, mResultHeight));
        }

        mJpegDataHashMap.clear();
        CLog.i(AGIF_TAG, "makeAgif X");
    }

    // This function is only called once at the first take picture.
    private void prepareAgifEncoder(int lastOrientation) {
        mLastOrientation = lastOrientation;

        // At 0 or 180 degrees the configured width and height are kept. Any other orientation
        // swaps them: 320x240 at 90 becomes 240x320.
        if (mLastOrientation == 0 || mLastOrientation == 180) {
            mResultWidth = mAgifResultSize.getWidth();
            mResultHeight = mAgifResultSize.getHeight();
        } else {
            mResultWidth = mAgifResultSize.getHeight();
            mResultHeight = mAgifResultSize.getWidth();
        }

        mEncoder.setMaxTaskTP(3);
        // The frame delay comes from the play speed given to prepareTakePicture. Global and frame
        // size are both the oriented result size.
        mEncoder.setDelay(mPlaySpeed);
        mEncoder.setDispose(0);
        mEncoder.setPosition(0, 0);
        mEncoder.setRepeat(0);
        mEncoder.setGlobalSize(mResultWidth, mResultHeight);
        mEncoder.setSize(mResultWidth, mResultHeight);
        mEncoder.setTransparent(-1);
        mEncoder.setWriteFunc(2);
        mEncoder.setDither(1);
        CLog.i(AGIF_TAG, "prepareAgifEncoder: mAgifImageSize is " + mAgifResultSize + ", resultUri :" + mResultUri);

        // A start failure is only logged, and frames are still queued to the encoder.
        if (!mEncoder.startByteArray()) {
            CLog.e(AGIF_TAG, "QURAM : start error");
        }
    }

    private void processAgif(final int captureCount, final int jpegOrientationKeyValue) {
        // These values are captured when the frame is queued, so the task uses the encoder and
        // sizes of its own burst even if a later prepareTakePicture replaces mEncoder.
        final QuramAGIFEncoder encoder = mEncoder;
        final byte[] frameData = mJpegDataHashMap.get(captureCount);
        final int resultWidth = mResultWidth;
        final int resultHeight = mResultHeight;
        Callable<Boolean> processTask = new Callable<Boolean>() {

            @Override
            public Boolean call() {
                CLog.i(AGIF_TAG, "processAgif E " + captureCount);
                // Conversion uses the configured size, because the NV21 data was resized to it.
                // Rotation then produces the oriented result dimensions.
                Bitmap bitmap = ImageUtils.convertYuvToRGB(mRenderScript
                        , frameData, mAgifResultSize.getWidth()
                        , mAgifResultSize.getHeight());
                // the first frame is kept for the thumbnail
                if (captureCount == 0) {
                    mLatestAgifBitmap = bitmap;
                }
                Bitmap resultBitmap = ImageUtils.rotateBitmap(bitmap, resultWidth, resultHeight, jpegOrientationKeyValue);

                if (!encoder.addFrameTP(resultBitmap)) {
                    CLog.e(AGIF_TAG, "QURAM : addFrame error");
                }

                // The two-argument remove deletes the entry only if it still maps to this frame's
                // array, so an entry stored again under the same index after a clear is left
                // alone.
                mJpegDataHashMap.remove(captureCount, frameData);
                CLog.i(AGIF_TAG, "processAgif X " + captureCount);
                // Always true, so in stopPicture only a timeout or exception prevents makeAgif.
                return true;
            }
        };

        mLastFuture = mAgifThreadPool.submit(processTask);
    }


    /**
     * Implemented by the owner of the node to receive progress, the thumbnail and the finished
     * GIF.
     */
    public interface NodeCallback {
        void onComplete(Uri result, Size pictureSize);

        void onProgress(int progress);

        void onThumbnail(ByteBuffer bb, Size imageSize);
    }

    /**
     * Guarded by the node's monitor through the synchronized methods. check is plain identity
     * comparison.
     */
    private enum STATE {
        IDLE, CAPTURE_PREPARED, CAPTURING;

        public boolean check(STATE state) {
            return this == state;
        }
    }
}
