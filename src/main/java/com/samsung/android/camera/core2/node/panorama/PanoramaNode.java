/*
 * Drives a native panorama library from a camera preview stream. Each preview frame is queued and
 * handled on a worker pool: while idle it becomes a scaled RGBA live preview, and while capturing
 * it goes through frame selection, image adding and UI strip updates. One reentrant lock guards
 * the lifecycle state, the per-capture counters and the buffers, and it is shared by the public
 * control methods, the preview task and the stop task. Calls must follow the State transition
 * table: initialize, then start, then stop or cancel. Stop runs on the pool and blocks on a
 * condition until the library's result callback signals it, and every result reaches the caller
 * through the node callback.
 */
package com.samsung.android.camera.core2.node.panorama;

import android.graphics.ImageFormat;
import android.graphics.Point;
import android.media.Image;
import android.util.Size;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.node.NativeNode;
import com.samsung.android.camera.core2.util.BufferDeque;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.CalculationUtils;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ExecutorServiceEx;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;
import com.samsung.android.camera.core2.util.StringUtils;
import com.samsung.android.panorama.AddImage;
import com.samsung.android.panorama.CaptureParam;
import com.samsung.android.panorama.InitParam;
import com.samsung.android.panorama.Interface;
import com.samsung.android.panorama.PanoCallbackInterface;
import com.samsung.android.panorama.ResultParam;
import com.samsung.android.panorama.SelectFrames;
import com.samsung.android.panorama.UpdateUIImage;
import com.sec.android.app.TraceWrapper;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class PanoramaNode extends PanoramaNodeBase {
    private static final CLog.Tag SEC_PANORAMA_TAG = new CLog.Tag(PanoramaNode.class.getSimpleName());
    private static final boolean DEBUG = false;

    /**
     * At most this many preview tasks may be pending or running at once. When the limit is
     * reached, processPreview passes the frame through without queueing it.
     */
    private static final int MAX_CONCURRENT_PREVIEW_TASK = 2;
    /**
     * A run of trace-direction errors longer than this ends the capture with ERROR_TRACING. The
     * counter resets only on return codes at or below the error base, so warnings do not reset it.
     */
    private static final int MAX_ERROR_COUNT = 75;
    /**
     * How many frames with an unknown sweep direction are tolerated before ERROR_NO_DIRECTION is
     * reported. These frames are counted only while no direction has been detected yet.
     */
    private static final int MAX_NO_DIRECTION_COUNT = 100;

    private final PanoramaInitParam mInitParam;
    private final NodeCallback mNodeCallback;

    /**
     * Guards mState, the capture counters and the buffers. The control methods, both pool tasks,
     * onInitialized and onDeinitialized all hold it, so a control call waits for any frame or
     * stitch in progress.
     */
    private final ReentrantLock mLock = new ReentrantLock();

    /**
     * The stop task waits on this condition after the library's stop call succeeds, and
     * signalToStitchCondition wakes it from the result callback.
     */
    private final ReentrantLock mStitchLock = new ReentrantLock();
    private final Condition mStitchCondition = mStitchLock.newCondition();

    /**
     * Runs the preview task and the stop task. It is shut down in release, after which no more
     * work is queued.
     */
    private final ExecutorServiceEx mPanoramaThreadPool =
            new ExecutorServiceEx(Executors.newCachedThreadPool());
    /**
     * Futures of the submitted preview tasks. Finished ones are pruned before each new submit to
     * enforce MAX_CONCURRENT_PREVIEW_TASK.
     */
    private final List<Future<?>> mPreviewTaskFutures = Collections.synchronizedList(new ArrayList<>());

    /**
     * Hands preview frames from processPreview to the preview task. It is replaced on every
     * initialization and closed and set to null on deinitialization.
     */
    private BufferDeque mBufferDeque;

    /**
     * Filled for every live preview frame. It is sized for the scaled preview in RGBA plus the
     * marker bytes.
     */
    private DirectBuffer mScaledLivePreviewRgbaBuffer;
    private Size mScaledPreviewSize;

    /**
     * Length along the sweep axis of the UI image last posted. It is 0 until the first post of a
     * capture, and postUIImage uses it to work out the new strip.
     */
    private int mPreUIImageSize;
    /**
     * Half of the scaled preview in each dimension. It is the smallest strip postUIImage sends
     * after the first one.
     */
    private Size mMinUIUpdateSize;
    /**
     * Full panorama extent in scaled pixels along each axis. It is passed as the length limit to
     * the partial RGBA conversion.
     */
    private Size mMaxUISize;
    /**
     * NV21 buffer the library's updateUIImage writes into. It is sized for the larger of the
     * horizontal and vertical panorama strips.
     */
    private DirectBuffer mUIImageBuffer;
    private DirectBuffer mUIImageRgbaBuffer;

    /**
     * Holds the packed NV21 thumbnail made from the first added frame. The stop task posts it.
     */
    private DirectBuffer mThumbnailBuffer;

    /**
     * Successful addImage calls in this capture. A value of 1 saves the thumbnail and 2 posts the
     * direction; above 1, rect updates are posted, and from 2 on, UI images are posted.
     */
    private int mAddCnt;
    /**
     * PanoramaNodeMeta direction value, set once per capture by detectPanoramaFrameDirection and
     * used by postUIImage to choose the sweep axis.
     */
    private int mDirection;

    private int mErrTraceCnt;
    private int mNoDirectionCnt;

    /**
     * Counts selected frames and is compared against mMaxFrameCnt, which is copied from the init
     * parameters at each startCapture.
     */
    private int mFrameCnt;
    private int mMaxFrameCnt;

    /**
     * Set without the lock. It takes effect at the next startCapture, where it feeds the image
     * orientation sent to the library.
     */
    private int mDeviceOrientation;

    /**
     * Native library handle, created in onInitialized. The state checks keep the methods that use
     * it from running in NONE.
     */
    private Interface mPanoramaInterface;

    private PanoramaNode.State mState = PanoramaNode.State.NONE;

    /**
     * Lifecycle of the node. NONE comes before init and after deinit, INITIALIZED is idle with
     * live preview, CAPTURE feeds frames to the library, WAIT_CAPTURE means the capture ended
     * itself and awaits stop or cancel, and STOP means stitching. Every change is validated
     * through checkTransitState before it is applied.
     */
    private enum State {
        NONE,

        INITIALIZED,
        CAPTURE,
        WAIT_CAPTURE,
        STOP;

        /**
         * Throws unless the current state is one of the arguments. With no arguments it always
         * throws.
         */
        public void checkStateIn(State... states) {
            boolean result = false;
            for (State state : states) {
                if (this == state) {
                    result = true;
                    break;
                }
            }
            if (!result) {
                throw new InvalidOperationException(String.format(Locale.UK,
                        "checkStateIn fail - current state %s isn't one of %s",
                        name(), StringUtils.deepToString(states)));
            }
        }

        /**
         * Throws if the current state matches any argument. With no arguments it never throws.
         */
        public void checkStateNot(State... states) {
            for (State state : states) {
                if (this == state) {
                    throw new InvalidOperationException(String.format(Locale.UK,
                            "checkStateNot fail - current state %s is one of %s",
                            name(), StringUtils.deepToString(states)));
                }
            }
        }

        /**
         * Looks up the allowed targets of the current state. For example, CAPTURE lists only
         * INITIALIZED, STOP and WAIT_CAPTURE, so a second startCapture during capture throws here.
         */
        public void checkTransitState(State nextState) {
            if (!Rule.POSSIBLE_NEXT_STATES.get(this).contains(nextState)) {
                throw new InvalidOperationException(String.format(Locale.UK,
                        "checkTransitState fail - invalid state %s -> %s", name(), nextState.name()));
            }
        }

        /**
         * Transition table, built once in the static block. The switch covers all five states, so
         * every state gets a non-null list.
         */
        private static class Rule {
            private static final EnumMap<State, List<State>> POSSIBLE_NEXT_STATES;

            static {
                POSSIBLE_NEXT_STATES = new EnumMap<>(State.class);
                for (State state : State.values()) {
                    List<State> nextStates = null;
                    switch (state) {
                        case NONE:
                        case STOP:
                            // NONE and STOP can only move to INITIALIZED. For STOP that happens
                            // when the stop task finishes or a cancel arrives.
                            nextStates = Collections.singletonList(State.INITIALIZED);
                            break;
                        case INITIALIZED:
                            // INITIALIZED may move to itself, which allows re-initialization and a
                            // cancel while idle.
                            nextStates = Collections.unmodifiableList(Arrays.asList(
                                            State.INITIALIZED, State.CAPTURE, State.NONE));
                            break;
                        case CAPTURE:
                            nextStates = Collections.unmodifiableList(Arrays.asList(
                                            State.INITIALIZED, State.STOP, State.WAIT_CAPTURE));
                            break;
                        case WAIT_CAPTURE:
                            nextStates = Collections.unmodifiableList(Arrays.asList(
                                            State.INITIALIZED, State.STOP));
                            break;
                    }
                    POSSIBLE_NEXT_STATES.put(state, nextStates);
                }
            }
        }
    }

    /**
     * Only validates and stores its arguments. The native library is not created until
     * onInitialized.
     */
    public PanoramaNode(PanoramaInitParam initParam, NodeCallback callback) {
        super(1290100, SEC_PANORAMA_TAG, DEBUG);
        CLog.i(SEC_PANORAMA_TAG, "PanoramaNode - %s, %s", initParam, callback);

        ConditionChecker.checkNotNull(initParam, "panoramaInitParam");
        ConditionChecker.checkNotNull(callback, "callback");

        mInitParam = initParam;
        mNodeCallback = callback;
    }

    @Override
    public void setDeviceOrientation(int deviceOrientation) {
        CLog.i(SEC_PANORAMA_TAG, "setDeviceOrientation - " + deviceOrientation);
        mDeviceOrientation = deviceOrientation;
    }

    @Override
    public int getDeviceOrientation() {
        return mDeviceOrientation;
    }

    /**
     * Motion stitching is not supported: the setter ignores its argument, the getter reports
     * false, and startCapture always passes false to the library.
     */
    @Override
    public void setMotionStitchingEnable(boolean motionStitchingEnable) {
        return;
    }

    @Override
    public boolean getMotionStitchingEnable() {
        return false;
    }

    /**
     * Allowed only from INITIALIZED. Under the lock it starts capture in the library and, only if
     * that succeeds, resets all per-capture counters and enters CAPTURE. A library failure throws
     * and leaves the state and counters untouched.
     */
    @Override
    public void startCapture() {
        CLog.i(SEC_PANORAMA_TAG, "startCapture");

        TraceWrapper.traceBegin("PanoramaNode-startCapture");

        mLock.lock();
        try {
            mState.checkTransitState(PanoramaNode.State.CAPTURE);

            // Combines the stored device orientation with lens facing and sensor orientation into
            // the orientation the library stitches with.
            int imageOrientation = ImageUtils.getImageOrientation(mDeviceOrientation,
                    mInitParam.lensFacing, mInitParam.cameraOrientation);
            CaptureParam panoramaCaptureParam = new CaptureParam(imageOrientation, 0, false);
            CLog.v(SEC_PANORAMA_TAG, "startCapture - panoramaCaptureParam deviceOrientation %d " +
                            "motionPanoramaEnabled %b", panoramaCaptureParam.deviceOrientation,
                    panoramaCaptureParam.isMotionPanorama);
            int retVal = mPanoramaInterface.capture(panoramaCaptureParam);
            if (retVal != PANORAMA_INTERFACE_ERR_NONE) {
                throw new InvalidOperationException(String.format(Locale.UK,
                        "startCapture - PanoramaInterface.capture fail(%d)", retVal));
            }

            mErrTraceCnt = 0;
            mNoDirectionCnt = 0;
            mFrameCnt = 0;
            mMaxFrameCnt = mInitParam.maxFrameCount;
            mAddCnt = 0;
            mDirection = PanoramaNodeMeta.DIRECTION_UNKNOWN;
            mPreUIImageSize = 0;

            // Drops frames queued while idle so that live-preview frames are not fed to frame
            // selection.
            mBufferDeque.clear();

            mState = PanoramaNode.State.CAPTURE;
        } finally {
            mLock.unlock();
        }

        TraceWrapper.traceEnd();
    }

    /**
     * Allowed only from CAPTURE or WAIT_CAPTURE. The state becomes STOP while the lock is still
     * held, so the stop task, which must take the same lock, always sees STOP unless a cancel came
     * first. If the pool rejects the task, this throws and the state is unchanged.
     */
    @Override
    public void stopCapture() {
        CLog.i(SEC_PANORAMA_TAG, "stopCapture");

        mLock.lock();
        try {
            mState.checkTransitState(PanoramaNode.State.STOP);

            try {
                mPanoramaThreadPool.submit(mStopTask);
            } catch (RejectedExecutionException e) {
                throw new InvalidOperationException("stopCapture fail - " + e);
            }
            mState = PanoramaNode.State.STOP;
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Every state lists INITIALIZED as a next state, so the transition check passes from any
     * state. Because the stop task holds the lock while stitching, a cancel during STOP waits
     * until stitching ends. The state changes only if the library cancel succeeds.
     */
    @Override
    public void cancelCapture() {
        CLog.i(SEC_PANORAMA_TAG, "cancelCapture");

        TraceWrapper.traceBegin("PanoramaNode-cancelCapture");

        mLock.lock();
        try {
            mState.checkTransitState(PanoramaNode.State.INITIALIZED);

            int retVal = mPanoramaInterface.cancel();
            if (retVal != PANORAMA_INTERFACE_ERR_NONE) {
                throw new InvalidOperationException(String.format(Locale.UK,
                        "cancelCapture - PanoramaInterface.cancel fail(%d)", retVal));
            }
            mState = PanoramaNode.State.INITIALIZED;
        } finally {
            mLock.unlock();
        }

        TraceWrapper.traceEnd();
    }

    /**
     * Needs the library to exist, so NONE is rejected. The value comes straight from the library.
     */
    @Override
    public float getHorizontalViewAngleFactor() {
        CLog.v(SEC_PANORAMA_TAG, "getHorizontalViewAngleFactor");

        mLock.lock();
        try {
            mState.checkStateNot(PanoramaNode.State.NONE);
            return mPanoramaInterface.getHorizontalViewAngleFactor();
        } finally {
            mLock.unlock();
        }
    }

    @Override
    public float getVerticalViewAngleFactor() {
        CLog.v(SEC_PANORAMA_TAG, "getVerticalViewAngleFactor");

        mLock.lock();
        try {
            mState.checkStateNot(PanoramaNode.State.NONE);
            return mPanoramaInterface.getVerticalViewAngleFactor();
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Shuts the pool down first, so no preview or stop task is queued after the base release.
     */
    @Override
    public void release() {
        CLog.i(SEC_PANORAMA_TAG, "release");
        mPanoramaThreadPool.shutdownSafely(SEC_PANORAMA_TAG, 3L);
        super.release();
    }

    /**
     * Cancels an active capture first so the state becomes INITIALIZED, the only state allowed to
     * move to NONE. cancelCapture re-locks the reentrant lock from this same thread. Any
     * exception, including a failed transition check when already in NONE, is caught and logged,
     * and the cleanup after it is skipped.
     */
    @Override
    protected void onDeinitialized() {
        CLog.i(SEC_PANORAMA_TAG, "onDeinitialized");

        mLock.lock();
        try {
            switch (mState) {
                case CAPTURE:
                case STOP:
                case WAIT_CAPTURE:
                    cancelCapture();
                    break;
            }
            mState.checkTransitState(PanoramaNode.State.NONE);

            // A deinit failure is only logged, so the deque and futures are still released.
            int retVal = mPanoramaInterface.deinit();
            if (retVal != PANORAMA_INTERFACE_ERR_NONE) {
                CLog.e(SEC_PANORAMA_TAG, "onDeinitialized - PanoramaInterface.deinit fail(%d)", retVal);
            }

            if (mBufferDeque != null) {
                mBufferDeque.close();
                mBufferDeque = null;
            }

            mPreviewTaskFutures.clear();
            mState = PanoramaNode.State.NONE;
        } catch (Exception e) {
            CLog.e(SEC_PANORAMA_TAG, "onDeinitialized fail - " + e);
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Allowed from NONE, STOP and INITIALIZED. A re-init from INITIALIZED deinits the old library
     * before a new one is created. It then derives every working size from the init parameters.
     * With a 1920x1080 preview and scale rate 4, the scaled preview is 480x270 and the minimum UI
     * update is 240x136, because 135 rounds up to a multiple of 4. super.onInitialized runs only
     * if no exception was thrown.
     */
    @Override
    protected void onInitialized(Map<NativeNode.Command<?>, Object[]> notProcessedParams) {
        CLog.i(SEC_PANORAMA_TAG, "onInitialized");

        mLock.lock();
        try {
            mState.checkTransitState(PanoramaNode.State.INITIALIZED);

            if (mState == PanoramaNode.State.INITIALIZED && mPanoramaInterface != null) {
                int deinitRetVal = mPanoramaInterface.deinit();
                if (deinitRetVal != PANORAMA_INTERFACE_ERR_NONE) {
                    CLog.e(SEC_PANORAMA_TAG, "onInitialized - PanoramaInterface.deinit fail(%d)", deinitRetVal);
                }
            }
            mPanoramaInterface = new Interface(mPanoramaInterfaceCallback, mInitParam.context);

            InitParam param = new InitParam(
                    mInitParam.maxFrameCount,
                    mInitParam.maxHorizontalRate,
                    mInitParam.maxVerticalRate,
                    mInitParam.previewSize.getWidth(),
                    mInitParam.previewSize.getHeight(),
                    mInitParam.cameraOrientation,
                    mInitParam.scaleRate,
                    mInitParam.scaleRate,
                    mInitParam.verticalViewAngle,
                    mInitParam.horizontalViewAngle
            );
            // A failed library init throws before any buffer is allocated, and the state stays as
            // it was.
            int retval = mPanoramaInterface.init(param);
            if (retval != PANORAMA_INTERFACE_ERR_NONE) {
                throw new InvalidOperationException(String.format(Locale.UK,
                        "onInitialized - initialization for panorama library fail(%d)", retval));
            }

            // Preview dimensions divided by the scale rate and aligned down to even values.
            mScaledPreviewSize = new Size(
                    CalculationUtils.alignDown(mInitParam.previewSize.getWidth() / mInitParam.scaleRate, 2),
                    CalculationUtils.alignDown(mInitParam.previewSize.getHeight() / mInitParam.scaleRate, 2)
            );
            int bufferByteSize = ImageUtils.getBufferSize(mScaledPreviewSize, ImageFormat.FLEX_RGBA_8888, null)
                    + ImageUtils.getRGBAMakerSize();
            mScaledLivePreviewRgbaBuffer = DirectBuffer.allocate(bufferByteSize);
            mMinUIUpdateSize = new Size(
                    CalculationUtils.alignUp(mScaledPreviewSize.getWidth() / 2, 4),
                    CalculationUtils.alignUp(mScaledPreviewSize.getHeight() / 2, 4)
            );
            // Panorama extent along each axis: the preview size times the maximum rate, divided by
            // the scale rate.
            mMaxUISize = new Size(
                    CalculationUtils.alignDown((mInitParam.previewSize.getWidth() * mInitParam.maxHorizontalRate) / mInitParam.scaleRate, 2),
                    CalculationUtils.alignDown((mInitParam.previewSize.getHeight() * mInitParam.maxVerticalRate) / mInitParam.scaleRate, 2)
            );
            mThumbnailBuffer = DirectBuffer.allocate(ImageUtils.getNV21BufferSize(mInitParam.thumbnailSize));

            // A horizontal sweep grows only in width and a vertical sweep only in height. The UI
            // buffers are sized for whichever of these two strips has the larger area, so they fit
            // either direction.
            Size horizontalUISize = new Size(mMaxUISize.getWidth(),
                    CalculationUtils.alignDown(mInitParam.previewSize.getHeight() / mInitParam.scaleRate, 2));
            Size verticalUISize = new Size(
                    CalculationUtils.alignDown(mInitParam.previewSize.getWidth() / mInitParam.scaleRate, 2),
                    mMaxUISize.getHeight());
            if (horizontalUISize.getWidth() * horizontalUISize.getHeight() >
                    verticalUISize.getWidth() * verticalUISize.getHeight()) {
                mUIImageBuffer = DirectBuffer.allocate(ImageUtils.getNV21BufferSize(horizontalUISize));
                mUIImageRgbaBuffer = DirectBuffer.allocate(ImageUtils.getBufferSize(
                        horizontalUISize, ImageFormat.FLEX_RGBA_8888, null) + ImageUtils.getRGBAMakerSize());
            } else {
                mUIImageBuffer = DirectBuffer.allocate(ImageUtils.getNV21BufferSize(verticalUISize));
                mUIImageRgbaBuffer = DirectBuffer.allocate(ImageUtils.getBufferSize(
                        verticalUISize, ImageFormat.FLEX_RGBA_8888, null) + ImageUtils.getRGBAMakerSize());
            }

            // Closes the previous deque before replacing it. The new deque has 3 slots, each sized
            // for a padded NV21 frame at full preview size.
            if (mBufferDeque != null) {
                mBufferDeque.close();
            }
            mBufferDeque = new BufferDeque(3,
                    ImageUtils.getPaddedNV21BufferSize(mInitParam.previewSize));

            mState = PanoramaNode.State.INITIALIZED;
        } finally {
            mLock.unlock();
        }
        super.onInitialized(notProcessedParams);
    }

    /**
     * Called on the preview path. It never takes mLock: it reads mState directly, queues the frame
     * and submits a task, and always returns the input image unchanged. A frame is not queued if
     * the pool is shut down, two tasks are already outstanding, or the state is not INITIALIZED or
     * CAPTURE.
     */
    @Override
    protected Image processPreview(Image previewImage, ExtraBundle previewExtra) {
        switch (mState) {
            case INITIALIZED:
            case CAPTURE:
                if (!mPanoramaThreadPool.isShutdown() && checkPreviewTaskFuture()) {
                    // Read once into a local because onDeinitialized can set the field to null
                    // between the check and the use.
                    BufferDeque bufferDeque = mBufferDeque;
                    if (bufferDeque != null) {
                        bufferDeque.addLastBuffer(previewImage, null);
                        try {
                            // A rejected submit is ignored, leaving the frame in the deque.
                            mPreviewTaskFutures.add(mPanoramaThreadPool.submit(mPanoramaPreviewTask));
                        } catch (RejectedExecutionException e) {
                            // Ignore
                        }
                    }
                }
                break;
        }

        return previewImage;
    }

    /**
     * Prunes finished futures first, so only live tasks count against the limit of two.
     */
    private boolean checkPreviewTaskFuture() {
        mPreviewTaskFutures.removeIf(Future::isDone);
        return mPreviewTaskFutures.size() < MAX_CONCURRENT_PREVIEW_TASK;
    }

    /**
     * Rechecks the state under the lock, since it may have changed after the task was submitted.
     * It takes the last buffer from the deque and clears the rest. In INITIALIZED it posts a live
     * preview; in CAPTURE it runs panoramaCapture, and a false result moves to WAIT_CAPTURE.
     * Exceptions are logged and never propagate to the pool.
     */
    private final Runnable mPanoramaPreviewTask = () -> {
        mLock.lock();

        try {
            switch (mState) {
                case CAPTURE:
                case INITIALIZED:
                    try {
                        BufferDeque.BufferSlot bufferSlot = mBufferDeque.removeLastBufferAndClear();
                        ImageBuffer previewImage = bufferSlot.getBuffer();

                        if (previewImage != null) {
                            if (mState == PanoramaNode.State.INITIALIZED) {
                                postLivePreview(previewImage);
                            } else if (!panoramaCapture(previewImage)) {
                                // In WAIT_CAPTURE processPreview stops queueing frames until
                                // stopCapture or cancelCapture moves the state on.
                                mState = PanoramaNode.State.WAIT_CAPTURE;
                            }

                            mBufferDeque.releaseBuffer(bufferSlot);
                        }
                    } catch (Exception e) {
                        CLog.w(SEC_PANORAMA_TAG, "PanoramaPreviewTask fail - " + e);
                    }
                    break;
            }
        } finally {
            mLock.unlock();
        }
    };

    /**
     * Resizes the full-size NV21 frame to the scaled RGBA size with bilinear filtering, using the
     * frame's row stride and height slice. The caller ignores the return value.
     */
    private boolean postLivePreview(ImageBuffer previewImage) {
        ImageInfo.StrideInfo stride = previewImage.getImageInfo().getStrideInfo();
        if (!ImageUtils.quramResizeNV21ToRGBA(previewImage, mScaledLivePreviewRgbaBuffer,
                mInitParam.previewSize.getWidth(),
                mInitParam.previewSize.getHeight(),
                stride.getRowStride(),
                stride.getHeightSlice(),
                mScaledPreviewSize.getWidth(),
                mScaledPreviewSize.getHeight(),
                true, ImageUtils.QuramResizeType.BILINEAR)) {
            CLog.e(SEC_PANORAMA_TAG, "postLivePreview fail - quramResizeNV21ToRGBA fail");
            return false;
        }

        // Copies the whole buffer, marker bytes included, into a new array each time. The receiver
        // can keep the array while the direct buffer is refilled by the next frame.
        byte[] livePreviewBytes = new byte[mScaledLivePreviewRgbaBuffer.capacity()];
        mScaledLivePreviewRgbaBuffer.rewind();
        mScaledLivePreviewRgbaBuffer.get(livePreviewBytes);

        mNodeCallback.onPanoramaLivePreviewData(livePreviewBytes);

        return true;
    }

    /**
     * Feeds one frame through selection and adding. It returns false to end feeding, which the
     * caller turns into WAIT_CAPTURE, and true to continue. The order of steps matters: errors and
     * direction are checked before any count changes, the frame limit is checked before addImage,
     * and the thumbnail and UI image depend on the add count.
     */
    private boolean panoramaCapture(ImageBuffer previewImage) {
        // Get input buffer
        ByteBuffer inputBuffer = previewImage.rentByteBuffer(); 
        inputBuffer.rewind();
        ImageInfo.StrideInfo stride = previewImage.getImageInfo().getStrideInfo();
        SelectFrames selectFrames = new SelectFrames(inputBuffer,
                stride.getRowStride(), stride.getHeightSlice());

        // Call selectFrames
        int retVal = mPanoramaInterface.selectFrames(selectFrames);
        // Returned right after selectFrames, before any early return, so no exit path keeps the
        // rented buffer.
        previewImage.returnByteBuffer(inputBuffer);
        CLog.i(SEC_PANORAMA_TAG, "PanoramaInterface.selectFrames(%d) outputOffset.x %d, " +
                        "outputOffset.y %d, selected %d, direction %d", retVal, selectFrames.point_x,
                selectFrames.point_y, selectFrames.select, selectFrames.direction);

        // Error handling
        if (isPanoramaCaptureErrorDetected(retVal)) return false;

        // Detect direction
        if (!detectPanoramaFrameDirection(selectFrames)) {
            return false;
        }

        // Post rect
        if (mAddCnt > 1) {
            // The offset is posted from the second added frame on, including for frames the
            // library did not select.
            mNodeCallback.onPanoramaRectChanged(new Point(selectFrames.point_x, selectFrames.point_y));
        }

        // An unselected frame does not count toward the frame limit, and capture goes on.
        if (selectFrames.select == 0) {
            CLog.w(SEC_PANORAMA_TAG, "processCapture - preview is not selected, skip addImage");
            return true;
        }

        // Max frame count check
        mFrameCnt++;
        // The check uses one less than the maximum. With a maximum of 10, the 9th selected frame
        // triggers the error before its addImage, so at most 8 frames are added.
        if (mFrameCnt >= (mMaxFrameCnt - 1)) {
            CLog.e(SEC_PANORAMA_TAG, "processCapture - max frame count is reached");
            mNodeCallback.onPanoramaError(PanoramaNodeMeta.ERROR_REACHED_MAX_FRAME_COUNT);
            return false;
        }

        // Call addImage
        AddImage addImage = new AddImage();
        retVal = mPanoramaInterface.addImage(addImage);
        // An addImage failure is only a warning: the add count is not raised and capture
        // continues.
        if (retVal != PANORAMA_INTERFACE_ERR_NONE) {
            CLog.w(SEC_PANORAMA_TAG, "processCapture - PanoramaInterface.addImage fail(%d)", retVal);
            return true;
        }

        // Add count
        mAddCnt++;
        CLog.i(SEC_PANORAMA_TAG, "processCapture - addCount %d", mAddCnt);
        // Capture ends only when progress is above 95; exactly 95 continues. The ending frame
        // skips the thumbnail and UI update below.
        if (addImage.stitchProgress > 95) {
            CLog.w(SEC_PANORAMA_TAG, "processCapture - stitchProgress is reached 95%%");
            mNodeCallback.onPanoramaNotify(PanoramaNodeMeta.NOTIFY_CAPTURED_MAX_FRAMES);
            return false;
        } else {
            mNodeCallback.onPanoramaNotify(PanoramaNodeMeta.NOTIFY_CAPTURED);
        }

        // The direction is always known by the second add, because detectPanoramaFrameDirection
        // has already run for this frame.
        if (mAddCnt == 1) {
            // First addImage success
            if (!saveThumbnail(previewImage)) {
                CLog.e(SEC_PANORAMA_TAG, "processCapture - saveThumbnail fail");
                mNodeCallback.onPanoramaError(PanoramaNodeMeta.ERROR_UNKNOWN);
                return false;
            }
        } else if (mAddCnt == 2) {
            // Second addImage success
            CLog.i(SEC_PANORAMA_TAG, "processCapture - post Direction(%d)", mDirection);
            mNodeCallback.onPanoramaDirectionChanged(mDirection);
        }

        // The library renders the current panorama into the rented buffer. It is posted only from
        // the second add on, and the buffer is returned whether or not the update succeeded.
        ByteBuffer buffer = mUIImageBuffer.rentByteBuffer();
        buffer.rewind();
        UpdateUIImage updateUIImage = new UpdateUIImage(buffer);
        retVal = mPanoramaInterface.updateUIImage(updateUIImage);
        if (retVal != PANORAMA_INTERFACE_ERR_NONE) {
            CLog.e(SEC_PANORAMA_TAG, "processCapture - PanoramaInterface.updateUIImage fail(%d)", retVal);
        } else if (mAddCnt >= 2) {
            postUIImage(updateUIImage);
        }
        mUIImageBuffer.returnByteBuffer(buffer);

        return true;
    }

    /**
     * Returns true only for fatal cases, after reporting the error. Codes above 0x8000 are warning
     * bit flags, checked one by one, and capture continues. For example, 0x8081 logs move slope
     * and trace little quick and sends NOTIFY_MOVE_SLOWLY. Codes between 0x7000 and 0x8000 are
     * errors matched exactly. Codes at or below 0x7000, success included, reset the trace-error
     * counter.
     */
    private boolean isPanoramaCaptureErrorDetected(int errCode) {
        if (errCode > PANORAMA_INTERFACE_WARN_BASE) {
            if ((errCode & PANORAMA_INTERFACE_WARN_SHAKE_TOO_BIG) > PANORAMA_INTERFACE_WARN_BASE) {
                CLog.w(SEC_PANORAMA_TAG, "processCapture - [lib warning] shake too big!");
            }
            if ((errCode & PANORAMA_INTERFACE_WARN_MOVE_SLOPE) > PANORAMA_INTERFACE_WARN_BASE) {
                CLog.w(SEC_PANORAMA_TAG, "processCapture - [lib warning] move slope!");
            }
            if ((errCode & PANORAMA_INTERFACE_WARN_TRACE_LITTLE_QUICK) > PANORAMA_INTERFACE_WARN_BASE) {
                CLog.w(SEC_PANORAMA_TAG, "processCapture - [lib warning] trace little quick!");
                mNodeCallback.onPanoramaNotify(PanoramaNodeMeta.NOTIFY_MOVE_SLOWLY);
            }

            return false;
        } else if (errCode > PANORAMA_INTERFACE_ERR_BASE) {
            // Handle [lib error]
            if (errCode == PANORAMA_INTERFACE_ERR_TRACE_DIRECTION) {
                CLog.w(SEC_PANORAMA_TAG, "processCapture - [lib warning] trace direction fail!");
                // Only the 76th trace-direction error in a row ends the capture, since the count
                // must exceed 75. Earlier ones let the frame continue.
                mErrTraceCnt++;
                if (mErrTraceCnt > MAX_ERROR_COUNT) {
                    CLog.e(SEC_PANORAMA_TAG, "processCapture - max error count is reached");
                    mNodeCallback.onPanoramaError(PanoramaNodeMeta.ERROR_TRACING);
                    return true;
                }
            } else if (errCode == PANORAMA_INTERFACE_ERR_TRACE_DIRECTION_BACK) {
                CLog.e(SEC_PANORAMA_TAG, "processCapture - [lib error] trace direction back fail!");
                mNodeCallback.onPanoramaError(PanoramaNodeMeta.ERROR_TRACING);
                return true;
            } else if (errCode == PANORAMA_INTERFACE_ERR_TRACE_LESS_FEATURE) {
                CLog.e(SEC_PANORAMA_TAG, "processCapture - [lib error] trace no feature");
                mNodeCallback.onPanoramaError(PanoramaNodeMeta.ERROR_TRACING);
                return true;
            }
        } else {
            mErrTraceCnt = 0;
        }
        return false;
    }

    /**
     * Runs only while no direction has been decided, so the first detected direction stays fixed
     * for the whole capture. While the direction is still unknown it returns true, so the frame is
     * processed further. It returns false with an error on the 101st unknown frame in a row or on
     * a code it does not recognise.
     */
    private boolean detectPanoramaFrameDirection(SelectFrames selectFrames) {
        if (mDirection == PANORAMA_INTERFACE_DIRECTION_UNKNOWN) {
            boolean detected = false;
            // Maps the library direction to the callback direction value
            switch (selectFrames.direction) {
                case PANORAMA_INTERFACE_DIRECTION_LEFT2RIGHT:
                    mDirection = PanoramaNodeMeta.DIRECTION_RIGHT;
                    detected = true;
                    break;
                case PANORAMA_INTERFACE_DIRECTION_RIGHT2LEFT:
                    mDirection = PanoramaNodeMeta.DIRECTION_LEFT;
                    detected = true;
                    break;
                case PANORAMA_INTERFACE_DIRECTION_TOP2BOTTOM:
                    mDirection = PanoramaNodeMeta.DIRECTION_DOWN;
                    detected = true;
                    break;
                case PANORAMA_INTERFACE_DIRECTION_BOTTOM2TOP:
                    mDirection = PanoramaNodeMeta.DIRECTION_UP;
                    detected = true;
                    break;
                case PANORAMA_INTERFACE_DIRECTION_UNKNOWN:
                    mNoDirectionCnt++;
                    if (mNoDirectionCnt > MAX_NO_DIRECTION_COUNT) {
                        CLog.e(SEC_PANORAMA_TAG, "processCapture - max unknown direction count is reached");
                        mNodeCallback.onPanoramaError(PanoramaNodeMeta.ERROR_NO_DIRECTION);
                        return false;
                    }
                    break;
                default:
                    CLog.e(SEC_PANORAMA_TAG, "processCapture - unknown lib direction(%d) is detected",
                            selectFrames.direction);
                    mNodeCallback.onPanoramaError(PanoramaNodeMeta.ERROR_UNKNOWN);
                    return false;
            }

            if (detected) {
                CLog.i(SEC_PANORAMA_TAG, "processCapture - direction(%d) is detected", selectFrames.direction);
                mNoDirectionCnt = 0;
            }
        }

        return true;
    }

    /**
     * Shrinks the full-size frame into packed NV21 at the thumbnail size. The buffer keeps the
     * result until the stop task posts it.
     */
    private boolean saveThumbnail(ImageBuffer previewImage) {
        CLog.v(SEC_PANORAMA_TAG, "saveThumbnail");

        // Resize for thumbnail
        ImageInfo.StrideInfo stride = previewImage.getImageInfo().getStrideInfo();
        if (!ImageUtils.quramResizeNV21ToPackedNV21(previewImage, mThumbnailBuffer,
                mInitParam.previewSize.getWidth(),
                mInitParam.previewSize.getHeight(),
                stride.getRowStride(),
                stride.getHeightSlice(),
                mInitParam.thumbnailSize.getWidth(),
                mInitParam.thumbnailSize.getHeight())) {
            CLog.e(SEC_PANORAMA_TAG, "saveThumbnail - quramResizeNV21ToPackedNV21 fail");
            return false;
        }

        return true;
    }

    private void postThumbnail() {
        CLog.v(SEC_PANORAMA_TAG, "postThumbnail");

        // Passes the shared direct buffer itself, not a copy. The first add of a later capture
        // overwrites it.
        mNodeCallback.onPanoramaThumbnailData(mThumbnailBuffer, mInitParam.thumbnailSize);
    }

    /**
     * Posts only the part of the panorama that grew along the sweep axis; the other axis always
     * uses the full UI size. With a minimum width of 240 and a previous width of 600, a new width
     * of 900 sends a 300-pixel strip, while a new width of 700 sends 240, the minimum. The first
     * post of a capture sends the whole width. mPreUIImageSize advances before the conversion
     * runs.
     */
    private boolean postUIImage(UpdateUIImage updateUIImage) {
        int partialWidth = updateUIImage.UIWidth;
        int partialHeight = updateUIImage.UIHeight;
        int maxUILength = 0;
        int preUIImageLength = 0;

        // Callback direction values: 1 and 2 are horizontal, 4 and 8 are vertical
        switch (mDirection) {
            case PanoramaNodeMeta.DIRECTION_RIGHT:
            case PanoramaNodeMeta.DIRECTION_LEFT:
                if (mPreUIImageSize > 0) {
                    partialWidth = updateUIImage.UIWidth - mPreUIImageSize;
                    if (partialWidth < 0) {
                        CLog.e(SEC_PANORAMA_TAG,
                                "postUIImage - width(%d) is lower than preUIImageSize(%d)(may be Lib bug)",
                                updateUIImage.UIWidth, mPreUIImageSize);
                        return false;
                    }

                    if (partialWidth > mMinUIUpdateSize.getWidth()) {
                        // Strips wider than the minimum are widened to a multiple of 4.
                        partialWidth = CalculationUtils.alignUp(partialWidth, 4);
                    } else if (updateUIImage.UIWidth < mMinUIUpdateSize.getWidth()) {
                        CLog.e(SEC_PANORAMA_TAG, "postUIImage - width(%d) is lower than minUIUpdateSize(%d)",
                                updateUIImage.UIWidth, mMinUIUpdateSize.getWidth());
                        return false;
                    } else {
                        partialWidth = mMinUIUpdateSize.getWidth();
                    }
                }

                preUIImageLength = updateUIImage.UIWidth;
                maxUILength = mMaxUISize.getWidth();
                break;
            case PanoramaNodeMeta.DIRECTION_UP:
            case PanoramaNodeMeta.DIRECTION_DOWN:
                if (mPreUIImageSize > 0) {
                    partialHeight = updateUIImage.UIHeight - mPreUIImageSize;
                    if (partialHeight < 0) {
                        CLog.e(SEC_PANORAMA_TAG,
                                "postUIImage - height(%d) is lower than preUIImageSize(%d)(may be Lib bug)",
                                updateUIImage.UIHeight, mPreUIImageSize);
                        return false;
                    }

                    if (partialHeight > mMinUIUpdateSize.getHeight()) {
                        partialHeight = CalculationUtils.alignUp(partialHeight, 4);
                    } else if (updateUIImage.UIHeight < mMinUIUpdateSize.getHeight()) {
                        CLog.e(SEC_PANORAMA_TAG, "postUIImage - height(%d) is lower than minUIUpdateSize(%d)",
                                updateUIImage.UIHeight, mMinUIUpdateSize.getHeight());
                        return false;
                    } else {
                        partialHeight = mMinUIUpdateSize.getHeight();
                    }
                }

                preUIImageLength = updateUIImage.UIHeight;
                maxUILength = mMaxUISize.getHeight();
                break;
            default:
                CLog.e(SEC_PANORAMA_TAG, "postUIImage - direction(%d) is unknown", mDirection);
                return false;
        }

        mPreUIImageSize = preUIImageLength;

        CLog.i(SEC_PANORAMA_TAG, "postUIImage - uiImageWidth %d, uiImageHeight %d, partialWidth %d, partialHeight %d",
                updateUIImage.UIWidth, updateUIImage.UIHeight, partialWidth, partialHeight);

        // Converts the partial region of the NV21 panorama into the RGBA buffer in the sweep
        // direction, bounded by the maximum panorama length.
        if (!ImageUtils.convertPackedNV21ToRGBA_Partial(mUIImageBuffer, mUIImageRgbaBuffer,
                    mDirection, updateUIImage.UIWidth, updateUIImage.UIHeight,
                    partialWidth, partialHeight, true, 0, maxUILength)) {
            CLog.e(SEC_PANORAMA_TAG, "postUIImage - convertPackedNV21ToRGBA_Partial fail");
            return false;
        }

        // Sized for the strip plus the marker bytes only, so just the leading part of the RGBA
        // buffer is copied out.
        byte[] uiImageBytes = new byte[ImageUtils.getBufferSize(partialWidth, partialHeight,
                ImageFormat.FLEX_RGBA_8888, null) + ImageUtils.getRGBAMakerSize()];
        mUIImageRgbaBuffer.rewind();
        mUIImageRgbaBuffer.get(uiImageBytes);

        mNodeCallback.onPanoramaUIImageData(uiImageBytes);

        return true;
    }

    /**
     * Acts only in STOP; if a cancel ran first, the state is already INITIALIZED and stitching is
     * skipped. It posts the thumbnail, asks the library to stop, then waits without timeout or
     * interruption until onResult signals. mLock is held for the whole wait, so every locked call
     * waits for stitching to end.
     */
    private final Runnable mStopTask = new Runnable() {
        @Override
        public void run() {
            mLock.lock();
            try {
                switch (mState) {
                    case STOP:
                        TraceWrapper.traceBegin("PanoramaNode-stopTask");

                        // The stitch lock is held across the stop call. A result delivered on
                        // another thread cannot signal until the await has released this lock, so
                        // the signal cannot be lost.
                        mStitchLock.lock();
                        try {
                            postThumbnail();

                            int retVal = mPanoramaInterface.stop();
                            if (retVal != PANORAMA_INTERFACE_ERR_NONE) {
                                CLog.e(SEC_PANORAMA_TAG, "stopTask - PanoramaInterface.stop fail(%d)", retVal);
                                mNodeCallback.onPanoramaError(PanoramaNodeMeta.ERROR_STITCHING);
                            } else {
                                mStitchCondition.awaitUninterruptibly();
                            }
                        } finally {
                            mStitchLock.unlock();
                        }

                        // Drops any frames left over from the capture before live preview resumes
                        // in INITIALIZED.
                        mBufferDeque.clear();

                        mState = PanoramaNode.State.INITIALIZED;

                        TraceWrapper.traceEnd();
                        break;
                    default:
                        CLog.w(SEC_PANORAMA_TAG, "stopTask - state %s, skip stitch work", mState.name());
                        break;
                }
            } finally {
                mLock.unlock();
            }
        }
    };

    /**
     * Library return codes. Success is 0, errors sit just above 0x7000 and are compared exactly,
     * and warnings sit above 0x8000 and are tested as bit flags in isPanoramaCaptureErrorDetected.
     */
    private static final int PANORAMA_INTERFACE_ERR_NONE = 0;
    private static final int PANORAMA_INTERFACE_ERR_BASE = 0x7000;
    private static final int PANORAMA_INTERFACE_ERR_TRACE_DIRECTION = PANORAMA_INTERFACE_ERR_BASE + 1;
    private static final int PANORAMA_INTERFACE_ERR_TRACE_DIRECTION_BACK =
            PANORAMA_INTERFACE_ERR_BASE + 17;
    private static final int PANORAMA_INTERFACE_ERR_TRACE_LESS_FEATURE =
            PANORAMA_INTERFACE_ERR_BASE + 3;

    private static final int PANORAMA_INTERFACE_WARN_BASE = 0x8000;
    private static final int PANORAMA_INTERFACE_WARN_MOVE_SLOPE =
            PANORAMA_INTERFACE_WARN_BASE + 1;
    private static final int PANORAMA_INTERFACE_WARN_SHAKE_TOO_BIG =
            PANORAMA_INTERFACE_WARN_BASE + 32;
    private static final int PANORAMA_INTERFACE_WARN_TRACE_LITTLE_QUICK =
            PANORAMA_INTERFACE_WARN_BASE + 128;

    /**
     * Direction codes reported by selectFrames. detectPanoramaFrameDirection maps them to
     * PanoramaNodeMeta values.
     */
    private static final int PANORAMA_INTERFACE_DIRECTION_UNKNOWN = 0;
    private static final int PANORAMA_INTERFACE_DIRECTION_LEFT2RIGHT = 1;
    private static final int PANORAMA_INTERFACE_DIRECTION_RIGHT2LEFT = 2;

    private static final int PANORAMA_INTERFACE_DIRECTION_TOP2BOTTOM = 3;
    private static final int PANORAMA_INTERFACE_DIRECTION_BOTTOM2TOP = 4;

    /**
     * Handed to the library in onInitialized. onResult checks the result, builds the capture
     * result and signals the stop task on every return path, so a waiting stop task is released
     * whether stitching produced an image or not.
     */
    private final PanoCallbackInterface mPanoramaInterfaceCallback = new PanoCallbackInterface() {
        @Override
        public void onResult(ResultParam resultParam) {
            // An empty JPEG buffer or a size below 1 is reported as a stitching error.
            if (resultParam.panoramaJPEG.capacity() < 1 || resultParam.panoramaJPEGSize < 1) {
                CLog.e(SEC_PANORAMA_TAG, "onResult - panoramaJPEG capacity(%d) or panoramaJPEGSize(%d) is less than 1",
                        resultParam.panoramaJPEG.capacity(), resultParam.panoramaJPEGSize);
                mNodeCallback.onPanoramaError(PanoramaNodeMeta.ERROR_STITCHING);

                signalToStitchCondition();

                return;
            }
            if (resultParam.width < 1 || resultParam.height < 1) {
                CLog.e(SEC_PANORAMA_TAG, "onResult - result width(%d) or height(%d) is less than 1", resultParam.width, resultParam.height);
                mNodeCallback.onPanoramaError(PanoramaNodeMeta.ERROR_STITCHING);

                signalToStitchCondition();

                return;
            }

            CLog.i(SEC_PANORAMA_TAG, "onResult - jpeg buffer %s buffer size %d width %d height %d orientation %d " +
                            "croppedWidth %d croppedHeight %d fullPanoWidth %d", resultParam.panoramaJPEG, resultParam.panoramaJPEGSize,
                    resultParam.width, resultParam.height, resultParam.orientation, resultParam.croppedWidth,
                    resultParam.croppedHeight, resultParam.fullPanoWidth);

            // Wraps only the first panoramaJPEGSize bytes of the library's buffer.
            DirectBuffer directBuffer = DirectBuffer.wrap(resultParam.panoramaJPEG, 0,
                    resultParam.panoramaJPEGSize, false);
            Size outputSize = new Size(resultParam.width, resultParam.height);

            Size pano360Size;
            // At 90 or 270 degrees the cropped dimensions are swapped: cropped 8000x2000 at 90
            // gives a 360 size of 2000x8000. The output size is passed as reported.
            boolean rotated = resultParam.orientation == 90 || resultParam.orientation == 270;
            if (rotated) {
                pano360Size = new Size(resultParam.croppedHeight, resultParam.croppedWidth);
            } else {
                pano360Size = new Size(resultParam.croppedWidth, resultParam.croppedHeight);
            }

            mNodeCallback.onPanoramaCaptureResult(new PanoramaCaptureResult(directBuffer,
                    outputSize, pano360Size, resultParam.fullPanoWidth, resultParam.orientation,
                    rotated, null));

            signalToStitchCondition();
        }

        @Override
        public void onProgress(int progress) {
            CLog.i(SEC_PANORAMA_TAG, "onProgress - %d", progress);
            mNodeCallback.onPanoramaProgressStitching(progress);
        }
    };

    /**
     * Condition.signal must be called with its lock held. It wakes the one waiting stop task; a
     * signal sent while no task is waiting has no effect.
     */
    private void signalToStitchCondition() {
        mStitchLock.lock();
        try {
            mStitchCondition.signal();
        } finally {
            mStitchLock.unlock();
        }
    }
}
