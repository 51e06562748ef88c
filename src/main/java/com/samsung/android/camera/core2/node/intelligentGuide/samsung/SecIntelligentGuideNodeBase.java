/*
 * Runs camera frames through a set of pluggable analysis units on one background thread and
 * reports a single guide event from what they find. Preview frames and still captures are copied
 * into a ProcessTask and submitted to a single-thread executor. Preview frames are throttled by a
 * 150 ms timer, and the submitting methods wait until the previous task of the same kind is done.
 * Each task holds mIntelligenceLock while it normalises a still image to packed NV21 at preview
 * size and feeds every unit. It then picks the event with the lowest second value from
 * mUnitEventList and clears the per-pass result state.
 */
package com.samsung.android.camera.core2.node.intelligentGuide.samsung;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.Face;
import android.util.Pair;
import android.util.Size;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.container.FaceInfo;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.NativeNode;
import com.samsung.android.camera.core2.node.intelligentGuide.IntelligentGuideNodeBase;
import com.samsung.android.camera.core2.util.BufferInfo;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ExecutorServiceEx;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;
import com.samsung.android.camera.core2.util.TimeChecker;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class SecIntelligentGuideNodeBase extends IntelligentGuideNodeBase {

    /** Native node commands */
    protected static final NativeNode.Command<Void> NATIVE_COMMAND_INIT
            = new NativeNode.Command<Void>(1) {
    };
    protected static final NativeNode.Command<Void> NATIVE_COMMAND_RELEASE
            = new NativeNode.Command<Void>(2) {
    };
    protected static final NativeNode.Command<Boolean> NATIVE_COMMAND_GET_FACE_LANDMARK
            = new NativeNode.Command<Boolean>(3, BufferInfo.class, Integer.class) {
    };
    protected static final NativeNode.Command<Boolean> NATIVE_COMMAND_CHECK_BLURRED_FACE
            = new NativeNode.Command<Boolean>(4, BufferInfo.class, Rect[].class) {
    };
    protected static final NativeNode.Command<DirectBuffer> NATIVE_COMMAND_DECODE_JPEG
            = new NativeNode.Command<DirectBuffer>(5, DirectBuffer.class, Size.class, Integer.class) {
    };
    protected static final NativeNode.Command<DirectBuffer> NATIVE_COMMAND_SET_IMAGE_ORIENTATION
            = new NativeNode.Command<DirectBuffer>(6, Integer.class) {
    };
    protected static final NativeNode.Command<Boolean> NATIVE_COMMAND_CHECK_BLINK
            = new NativeNode.Command<Boolean>(7, BufferInfo.class, float[].class) {
    };

    /** Intelligence Constants */
    protected static final int IMAGE_TYPE_PREVIEW = 1;
    protected static final int IMAGE_TYPE_STILL = 2;

    /**
     * Rankings for front-lens guides; the back-lens set below ranks the same guides in a different
     * order. A smaller value sorts first in Ascending.
     */
    protected static final int FRONT_PRIORITY_DEVICE_SHAKEN = 1;
    protected static final int FRONT_PRIORITY_LENS_DIRT = 2;
    protected static final int FRONT_PRIORITY_CLOSED_EYES = 3;
    protected static final int FRONT_PRIORITY_BACK_LIGHT = 4;
    protected static final int FRONT_PRIORITY_BLURRED_FACE = 5;

    protected static final int BACK_PRIORITY_DEVICE_SHAKEN = 1;
    protected static final int BACK_PRIORITY_BLURRED_FACE = 2;
    protected static final int BACK_PRIORITY_LENS_DIRT = 3;
    protected static final int BACK_PRIORITY_CLOSED_EYES = 4;
    protected static final int BACK_PRIORITY_BACK_LIGHT = 5;

    /**
     * Larger than every front and back ranking, so an entry carrying it sorts after all of them.
     */
    protected static final int PRIORITY_NONE = 99;

    protected static final int EVENT_NONE = 0;
    protected static final int EVENT_PREVIEW = 1;
    protected static final int EVENT_PICTURE = 2;

    /**
     * A face detection stays valid for this long after it was last seen, so short gaps in
     * detection do not drop face processing.
     */
    private static final long CHECK_FD_INTERVAL_TIME_MILLIS = 1000;
    /**
     * Minimum spacing between preview tasks; the timer is restarted when each preview task begins
     * running.
     */
    private static final long DEFAULT_INTERVAL_TIME_MILLIS = 150;

    /**
     * Written by setLatestRepeatingCaptureResult and read on the preview path to decide whether a
     * face is present.
     */
    protected CaptureResult mLatestRepeatingCaptureResult;

    /**
     * Single-thread executor, so preview and picture tasks run one at a time in submission order.
     */
    private final ExecutorServiceEx mIntelligentGuideThreadPool;
    /**
     * Held for a whole ProcessTask pass so that mUnits, mResultMap and mUnitEventList are not
     * changed mid-pass by other code that takes the same lock.
     */
    protected final Object mIntelligenceLock;

    protected Context mContext;

    protected TimeChecker mTimeChecker;
    /**
     * Stays null until the first face is seen; after that it measures time since the last
     * detection.
     */
    private TimeChecker mFDValidDuration;

    /**
     * Futures of the last submitted tasks; a done or null future lets the next task of that kind
     * be submitted.
     */
    private Future<?> mPreviewFuture;
    private Future<?> mPictureFuture;

    protected List<Unit> mUnits;
    /**
     * Keyed by unit id, holding each unit's result and priority from the current pass only;
     * cleared at the end of every pass.
     */
    protected SparseArray<Pair<Object, Integer>> mResultMap;
    /**
     * Cleared at the start of each pass; after the units run it is sorted by the second element,
     * and the first element of the smallest entry is reported.
     */
    protected List<Pair<Integer, Integer>> mUnitEventList;

    /**
     * Holds Integer.MIN_VALUE until setDeviceOrientation is first called.
     */
    protected int mDeviceOrientation;

    protected final Size mPreviewSize;
    protected final NodeCallback mNodeCallback;
    protected final int mSensorOrientation;

    protected int mLensFacing;

    /**
     * Inner class, so each unit writes into the enclosing node's mResultMap. The start and update
     * methods are final and guard a started flag; subclasses implement the on* hooks.
     */
    public abstract class UnitBase implements Unit {

        protected static final int UNIT_DEVICE_SHAKEN = 1;
        protected static final int UNIT_LENS_DIRT = 2;
        protected static final int UNIT_CLOSED_EYES = 3;
        protected static final int UNIT_BLURRED_FACE = 4;
        protected static final int UNIT_BACK_LIGHT = 5;
        protected static final int UNIT_FACE_LD_DETECTOR = 100;

        private AtomicBoolean mStarted = new AtomicBoolean(false);

        protected int mId;
        protected int mPriority;
        protected UnitCallback mUnitCallback;

        protected UnitBase(int id, int priority, UnitCallback callback) {
            mId = id;
            mPriority = priority;
            mUnitCallback = callback;
        }

        protected UnitBase(int id, int priority) {
            this(id, priority, null);
        }

        @Override
        public int getId() {
            return mId;
        }

        @Override
        public int getPriority() {
            return mPriority;
        }

        @Override
        public final void start() {
            // getAndSet makes the check and the flag change one atomic step, so two concurrent
            // start calls cannot both reach onStart.
            if (mStarted.getAndSet(true)) {
                throw new IllegalStateException(String.format(Locale.getDefault(), "Unit(%d) already started.", getId()));
            }
            onStart();
        }

        @Override
        public final void stop() {
            // A stop on a unit that is not started throws instead of calling onStop.
            if (!mStarted.getAndSet(false)) {
                throw new IllegalStateException(String.format(Locale.getDefault(), "Unit(%d) already stopped.", getId()));
            }
            onStop();
        }

        @Override
        public final void update(ImageBuffer imageData, int width, int height, int imageType, CaptureResult captureResult) {
            // Frames arriving while the unit is stopped are dropped silently.
            if (mStarted.get()) {
                onEvent(imageData, width, height, imageType, captureResult);
            }
        }

        protected final boolean isStarted() {
            return mStarted.get();
        }

        /**
         * Stores the result under this unit's id, replacing any earlier result from the same id in
         * this pass. It then notifies the callback, if one was given, on the calling thread.
         */
        protected final <T> void updateResult(T result) {
            /** Set result */
            if (mResultMap != null) {
                mResultMap.put(getId(), new Pair<>(result, getPriority()));
            }

            /** Trigger result callback */
            if (mUnitCallback != null) {
                mUnitCallback.onUnitResult(this);
            }
        }

        protected abstract void onStart();
        protected abstract void onEvent(ImageBuffer imageData, int width, int height, int imageType, CaptureResult captureResult);
        protected abstract void onStop();
    }

    /**
     * Face data extended with named eye landmark indices 6 to 13 and an image orientation that
     * defaults to 0.
     */
    public static class IntelligentGuideFaceInfo extends FaceInfo {

        public static final int POINT_LEFT_OF_LEFT_EYE = 6;
        public static final int POINT_TOP_OF_LEFT_EYE = 7;
        public static final int POINT_RIGHT_OF_LEFT_EYE = 8;
        public static final int POINT_BOTTOM_OF_LEFT_EYE = 9;
        public static final int POINT_LEFT_OF_RIGHT_EYE = 10;
        public static final int POINT_TOP_OF_RIGHT_EYE = 11;
        public static final int POINT_RIGHT_OF_RIGHT_EYE = 12;
        public static final int POINT_BOTTOM_OF_RIGHT_EYE = 13;

        public int imageOrientation=0;

        public IntelligentGuideFaceInfo(int[] faceData) {
            super(faceData);
        }
    }

    /**
     * Both initParam and callback are checked for null before any state is built. previewSize,
     * lensFacing, sensorOrientation and context are copied from initParam.
     */
    public SecIntelligentGuideNodeBase(int id, @NonNull CLog.Tag tag
            , @NonNull IntelligentGuideInitParam initParam, @NonNull NodeCallback callback, boolean nativeEnabled) {
        super(id, tag, nativeEnabled);
        ConditionChecker.checkNotNull(initParam, "initParam");
        ConditionChecker.checkNotNull(callback, "callback");

        mIntelligentGuideThreadPool = new ExecutorServiceEx(Executors.newSingleThreadExecutor());
        mIntelligenceLock = new Object();

        mTimeChecker = new TimeChecker(DEFAULT_INTERVAL_TIME_MILLIS, TimeUnit.MILLISECONDS);
        mFDValidDuration = null;

        mPreviewFuture = null;
        mPictureFuture = null;

        mUnits = new ArrayList<>();
        mResultMap = new SparseArray<>();
        mUnitEventList = new ArrayList<>();

        mDeviceOrientation = Integer.MIN_VALUE;

        mPreviewSize = initParam.previewSize;
        mNodeCallback = callback;

        mLensFacing = initParam.lensFacing;
        mSensorOrientation = initParam.sensorOrientation;
        mContext = initParam.context;
    }

    @Override
    public boolean needProcessBackgroundPreview() {
        // Skips the preview when the base class declines, when less than 150 ms have passed since
        // the last preview task started, or when the previous preview task is still running.
        return (super.needProcessBackgroundPreview()
                && mTimeChecker.isElapsed()
                && (mPreviewFuture == null || mPreviewFuture.isDone()));
    }

    @Override
    @Nullable
    public synchronized ImageBuffer processBackgroundPreview(@NonNull ImageBuffer previewImage, @Nullable ExtraBundle bundle) {
        try {
            // When no face is recognised, a task is still submitted but with a null image, so
            // units still run and the throttle timer still restarts.
            if (isFaceDetected(mLatestRepeatingCaptureResult)) {
                mPreviewFuture = mIntelligentGuideThreadPool.submit(new ProcessTask(previewImage, IMAGE_TYPE_PREVIEW, mLatestRepeatingCaptureResult));
            } else {
                mPreviewFuture = mIntelligentGuideThreadPool.submit(new ProcessTask(null, IMAGE_TYPE_PREVIEW, mLatestRepeatingCaptureResult));
            }
            // Returns the caller's buffer unchanged; the task works on its own copy. Any failure
            // while submitting returns null instead.
            return previewImage;

        } catch (Exception e) {
            CLog.e(getNodeTag(), "processBackgroundPreview fail - " + e);
            return null;
        }
    }

    @Override
    public boolean needProcessPicture() {
        // Has no time throttle, unlike the preview path; it only waits for the previous picture
        // task to finish.
        return (super.needProcessPicture() && (mPictureFuture == null || mPictureFuture.isDone()));
    }

    @Override
    public ImageBuffer processPicture(@NonNull ImageBuffer imageBuffer, @Nullable ExtraBundle bundle) {
        ImageInfo imageInfo = imageBuffer.getImageInfo();
        // Uses the still image's own capture result rather than the latest repeating one.
        boolean faceDetected = isFaceDetected(imageInfo.getCaptureResult());

        CLog.i(getNodeTag(), "processPicture E - faceDetected : " + faceDetected);
        if (faceDetected) {
            mPictureFuture = mIntelligentGuideThreadPool.submit(new ProcessTask(imageBuffer, IMAGE_TYPE_STILL, imageInfo.getCaptureResult()));
        } else {
            mPictureFuture = mIntelligentGuideThreadPool.submit(new ProcessTask(null, IMAGE_TYPE_STILL, imageInfo.getCaptureResult()));
        }
        CLog.i(getNodeTag(), "processPicture X");

        return imageBuffer;
    }

    @Override
    public void setDeviceOrientation(int orientation) {
        mDeviceOrientation = orientation;
    }

    @Override
    public void setLatestRepeatingCaptureResult(CaptureResult captureResult) {
        mLatestRepeatingCaptureResult = captureResult;
    }

    @Override
    public void release() {
        // Stops the executor before the base release, so pending tasks are not left running
        // against a released node.
        mIntelligentGuideThreadPool.shutdownSafely(getNodeTag(), 3L);
        super.release();
    }

    @Override
    protected synchronized void onDeinitialized() {
        // Dropping the future lets needProcessBackgroundPreview submit again without checking a
        // task from before deinitialisation.
        mPreviewFuture = null;
    }

    /**
     * Returns true while a face was seen within the last second. With mode OFF or missing it
     * counts as a face. Example: a face at t=0 and none at t=400 ms gives true; with no face
     * since, t=1200 ms gives false. A null result returns false without touching the timer.
     */
    private boolean isFaceDetected(CaptureResult result) {
        boolean isFaceRecognized, isFaceDetected = false;

        if (result == null) {
            return false;
        }
        Integer faceMode = SemCaptureResult.get(result, CaptureResult.STATISTICS_FACE_DETECT_MODE);

        // With face detection off or not reported there is nothing to check, so the frame is
        // treated as containing a face.
        if (faceMode == null || Objects.equals(faceMode, CaptureResult.STATISTICS_FACE_DETECT_MODE_OFF)) {
            isFaceDetected = true;
        } else {
            Face[] faces = SemCaptureResult.get(result, CaptureResult.STATISTICS_FACES);
            if (faces != null && faces.length != 0) {
                isFaceDetected = true;
            }
        }

        if (isFaceDetected) {
            /** renew time if face is detected */
            if (mFDValidDuration == null) {
                mFDValidDuration = new TimeChecker(CHECK_FD_INTERVAL_TIME_MILLIS, TimeUnit.MILLISECONDS);
            } else {
                mFDValidDuration.checkTime();
            }
            isFaceRecognized = true;
        } else {
            if (mFDValidDuration == null || mFDValidDuration.isElapsed()) {
                isFaceRecognized = false;
            } else {
                isFaceRecognized = true;
            }
        }

        return isFaceRecognized;
    }

    /**
     * Holds a private copy of one frame plus its capture result, so the caller may reuse its
     * buffer as soon as submit returns.
     */
    private class ProcessTask implements Runnable {
        private ImageBuffer imageBuffer;
        private ImageInfo.StrideInfo strideInfo;
        private int imageType;
        private CaptureResult captureResult;
        private Ascending mAscending;

        private ProcessTask(@Nullable ImageBuffer imageBuffer, int imageType, CaptureResult captureResult) {
            mAscending = new Ascending();

            // With no image, strideInfo stays null and units receive a null buffer.
            if (imageBuffer == null) {
                this.imageBuffer = null;

            } else {
                // Copies the data into a new buffer with the same image info, then rewinds both so
                // the copy reads from the start and the caller's position is restored.
                this.imageBuffer = ImageBuffer.allocate(imageBuffer.capacity(), imageBuffer.getImageInfo());
                this.strideInfo = imageBuffer.getImageInfo().getStrideInfo();
                this.imageBuffer.put(imageBuffer);
                this.imageBuffer.rewind();
                imageBuffer.rewind();
            }

            this.imageType = imageType;
            this.captureResult = captureResult;
        }

        @Override
        public void run() {
            synchronized (mIntelligenceLock) {
                mUnitEventList.clear();

                int imageType;
                switch (this.imageType) {
                    case IMAGE_TYPE_PREVIEW:
                        // Restarting the throttle timer here makes the 150 ms interval count from
                        // when the task runs, not from when it was submitted.
                        mTimeChecker.checkTime();
                        imageType = IMAGE_TYPE_PREVIEW;
                        break;
                    case IMAGE_TYPE_STILL:
                        imageType = IMAGE_TYPE_STILL;
                        // A still task with no image still runs the units below, with a null
                        // buffer.
                        if (imageBuffer == null) {
                            CLog.i(getNodeTag(), "Still image is null");
                            break;
                        }
                        ImageInfo imageInfo = imageBuffer.getImageInfo();
                        ByteBuffer byteBuffer;
                        DirectBuffer decodedImage;
                        boolean isBufferRented = false;
                        switch (imageInfo.getFormat()) {
                            case ImageFormat.FLEX_RGBA_8888:
                                // RGBA is read into a byte array, converted to YUV, and placed in
                                // a direct buffer sized for NV21 at the full image size. Nothing
                                // is rented on this path, so no DirectBuffer exists to return it
                                // to.
                                byte[] rgbaBuffer = new byte[imageBuffer.capacity()];
                                imageBuffer.get(rgbaBuffer);
                                imageBuffer.rewind();

                                byte[] yuvBuffer = ImageUtils.convertRgbaToYuv(rgbaBuffer,
                                        imageInfo.getSize().getWidth(), imageInfo.getSize().getHeight());

                                byteBuffer = ByteBuffer.allocateDirect(ImageUtils.getNV21BufferSize(imageInfo.getSize()));
                                byteBuffer.put(yuvBuffer);
                                byteBuffer.rewind();
                                isBufferRented = false;
                                decodedImage = null;
                                break;
                            case ImageFormat.JPEG:
                                // The decoded JPEG comes back as a DirectBuffer whose byte buffer
                                // is rented for the resize and handed back afterwards.
                                decodedImage = nativeCall(NATIVE_COMMAND_DECODE_JPEG, imageBuffer, imageInfo.getSize(), imageBuffer.capacity());
                                byteBuffer = decodedImage.rentByteBuffer();
                                isBufferRented = true;
                                break;
                            case ImageFormat.YUV_420_888:
                                // The copied YUV buffer is resized in place, so it serves as both
                                // the source and the owner of the rented view.
                                decodedImage = this.imageBuffer;
                                byteBuffer = this.imageBuffer.rentByteBuffer();
                                isBufferRented = true;
                                break;
                            default:
                                CLog.e(getNodeTag(), "Not supported format(" + imageInfo.getFormat() + ")");
                                // Leaves run before the units are updated; the lock is released as
                                // the synchronized block exits.
                                return;
                        }

                        byteBuffer.rewind();
                        Size size = imageInfo.getSize();
                        CLog.i(getNodeTag(), "ProcessTask - make resize image");
                        // The target is always preview size, so units get the same dimensions for
                        // stills as for preview frames.
                        ByteBuffer resizeBuffer = ByteBuffer.allocateDirect(ImageUtils.getNV21BufferSize(mPreviewSize));
                        boolean isSuccess;

                        // The padded-source resize is used only for YUV with valid stride info
                        // that differs from the image size. Example: a 4000x3000 image with row
                        // stride 4032 takes this path. With stride 4000 and height slice 3000 it
                        // takes the packed path.
                        if ((imageInfo.getFormat() == ImageFormat.YUV_420_888)
                                && (this.strideInfo != null)
                                && (this.strideInfo.getRowStride() > 0)
                                && (this.strideInfo.getHeightSlice() > 0)
                                && ((this.strideInfo.getRowStride() != size.getWidth())
                                || (this.strideInfo.getHeightSlice() != size.getHeight()))) {

                            isSuccess = ImageUtils.quramResizeNV21ToPackedNV21(
                                    byteBuffer,
                                    resizeBuffer,
                                    size.getWidth(),
                                    size.getHeight(),
                                    this.strideInfo.getRowStride(),
                                    this.strideInfo.getHeightSlice(),
                                    mPreviewSize.getWidth(),
                                    mPreviewSize.getHeight());

                        } else {

                            isSuccess = ImageUtils.quramResizePackedNV21(
                                    byteBuffer,
                                    resizeBuffer,
                                    size.getWidth(),
                                    size.getHeight(),
                                    mPreviewSize.getWidth(),
                                    mPreviewSize.getHeight());
                        }

                        // Rented views go back to their owner before that owner is cleared; the
                        // RGBA direct buffer is cleared directly.
                        if (isBufferRented) {
                            decodedImage.returnByteBuffer(byteBuffer);
                            decodedImage.clear();
                        } else {
                            byteBuffer.clear();
                        }

                        if (isSuccess) {
                            /** Substitute image with the resized buffer and set its size and stride info to the preview size */
                            this.imageBuffer.release();
                            // The resize buffer becomes the task's image. The copy's ImageInfo is
                            // changed to preview size with packed stride so units read the new
                            // layout.
                            this.imageBuffer = ImageBuffer.wrap(resizeBuffer, false, imageInfo);
                            this.imageBuffer.rewind();
                            imageInfo.setSize(mPreviewSize);
                            imageInfo.setStrideInfo(new ImageInfo.StrideInfo(mPreviewSize));
                            this.imageBuffer.setImageInfo(imageInfo);

                        } else {
                            /** release temp buffer */
                            resizeBuffer.clear();
                            // On a failed resize the copy is released and units get a null image,
                            // but they are still told this was a still image.
                            this.imageBuffer.release();
                            this.imageBuffer = null;
                            CLog.e(getNodeTag(), "ProcessTask - quramResizeNV21 failed");
                        }
                        break;
                    default:
                        CLog.e(getNodeTag(), "Not supported image type : " + this.imageType);
                        // Image type 0 matches neither known type, so units can tell the frame is
                        // not valid.
                        imageType = 0;
                        break;
                }

                // Every unit is offered the frame; stopped units ignore it inside UnitBase.update.
                for (Unit unit : mUnits) {
                    unit.update(this.imageBuffer, mPreviewSize.getWidth(), mPreviewSize.getHeight(), imageType, this.captureResult);
                }

                if (!mUnitEventList.isEmpty()) {
                    // Sorting by the second element puts the smallest value first, and only that
                    // entry's first element is sent to the callback.
                    Collections.sort(mUnitEventList, mAscending);
                    CLog.i(getNodeTag(), "Intelligent guide event : " + mUnitEventList.get(0).first);
                    mNodeCallback.onEventResult(mUnitEventList.get(0).first);
                }

                // Clearing here means results never carry over into the next pass, and the task's
                // copy is released after the units are done.
                mResultMap.clear();
                if (this.imageBuffer != null) {
                    this.imageBuffer.release();
                    this.imageBuffer = null;
                }
            }
        }
    }

    /**
     * Compares Pairs by their second element as Integer; a non-Integer second throws
     * ClassCastException and a null one throws on unboxing.
     */
    protected static class Ascending implements Comparator<Pair>, Serializable {
        @Override
        public int compare(Pair o1, Pair o2) {
            return Integer.compare((Integer) o1.second, (Integer) o2.second);
        }
    }

    /**
     * Contract the node uses to drive each analysis step; UnitBase supplies the start, stop and
     * update handling.
     */
    public interface Unit {

        int getId();

        int getPriority();

        void start();

        void stop();

        void update(ImageBuffer imageData, int width, int height, int imageType, CaptureResult captureResult);
    }

    /**
     * Receives a unit's notice that it has stored a new result in the node's result map.
     */
    public interface UnitCallback {
        /**
         * This method will be called when {@link UnitBase} completes its work and executes {@link UnitBase#updateResult(Object)}.
         *
         * @param unitBase a {@link UnitBase} instance that calls this callback.
         * @note The thread that calls this callback is not defined, implementer should take care of it.
         */
        void onUnitResult(Unit unitBase);
    }
}
