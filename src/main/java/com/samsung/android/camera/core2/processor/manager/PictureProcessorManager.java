/*
 * Singleton that sends capture processing requests either to an ImmediateProcessor, guarded by a
 * ReentrantLock, or to a PostProcessor, guarded by a separate monitor. It passes each processor's
 * events on to listener callbacks that the caller sets. When the first step of an immediate
 * sequence arrives, any pending delayed resume of the PostProcessor is cancelled or awaited, and
 * the PostProcessor is paused. After the last step, a resume is scheduled 1.5 seconds later and
 * its future is kept so that a later pause can cancel it. initialize blocks until deinitialize has
 * released the previous ImmediateProcessor, and each wait is bounded to seven seconds.
 */
package com.samsung.android.camera.core2.processor.manager;

import android.content.Context;
import android.net.Uri;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.processor.ImmediateProcessor;
import com.samsung.android.camera.core2.processor.PostProcessor;
import com.samsung.android.camera.core2.processor.ProcessCallback;
import com.samsung.android.camera.core2.processor.ProcessRequest;
import com.samsung.android.camera.core2.processor.ProcessResult;
import com.samsung.android.camera.core2.processor.ProcessorStatusCallback;
import com.samsung.android.camera.core2.processor.nodeContoller.NodeController;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.CalculationUtils;
import com.samsung.android.camera.core2.util.ImageBuffer;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class PictureProcessorManager implements ProcessorManagerInterface {
    private static final CLog.Tag TAG = new CLog.Tag(PictureProcessorManager.class.getSimpleName());
    private ImmediateProcessor mImmediateProcessor;
    private PostProcessor mPostProcessor;
    private ProcessorManagerInterface.PostProcessCallback mPostProcessCallback;
    private ProcessorManagerInterface.ImmediateProcessCallback mImmediateProcessCallback;
    private ProcessorManagerInterface.PPPStatusCallback mPPPStatusCallback;
    private ScheduledFuture mPostProcessorResumeFuture;
    private boolean mIsPPPInitialized;
    /**
     * Number of seconds initialize waits for a signal from deinitialize before giving up with
     * InvalidOperationException; it is paired with TimeUnit.SECONDS at the await call.
     */
    private final long MAX_WAITING_TIME_FOR_RELEASING_IMMEDIATE_PROCESSOR = 7L;

    /**
     * Guards mImmediateProcessor and is held by initialize, deinitialize and the immediate branch
     * of process, so the node chain can't be released while a request is running.
     */
    private final ReentrantLock mImmediateProcessorLock = new ReentrantLock();
    /**
     * Signalled by deinitialize so that an initialize blocked on a still-set mImmediateProcessor
     * wakes and checks the field again.
     */
    private final Condition mImmediateProcessorReleaseCond = mImmediateProcessorLock.newCondition();
    /**
     * Guards mPostProcessorResumeFuture, which is written at the end of an immediate sequence and
     * read by the first step of the next sequence and by pausePPP.
     */
    private final Object mPostProcessorResumeFutureLock = new Object();
    /**
     * Held while mPostProcessor is replaced or deinitialized, while the isPPPInitialized flag
     * changes, and while process pauses or schedules a resume.
     */
    private final Object mPostProcessorLock = new Object();

    /**
     * Passes every PostProcessor event to whichever PostProcessCallback is set when the event
     * fires. Each method reads the field once into a local, so a concurrent set to null between
     * the check and the call can't cause a NullPointerException. Events that arrive with no
     * callback set are only logged.
     */
    private final ProcessCallback mPostProcessorCallback = new ProcessCallback() {
        @Override
        public void onProcessError(int sequenceId) {
            ProcessorManagerInterface.PostProcessCallback postProcessCallback = mPostProcessCallback;

            if (postProcessCallback != null) {
                postProcessCallback.onProcessError(sequenceId);
            } else {
                CLog.w(TAG, "can't invoke onProcessError : postProcessCallback is null");
            }
        }

        @Override
        public void onDraftPictureSaved(int sequenceId, Uri uri, File file) {
            ProcessorManagerInterface.PostProcessCallback postProcessCallback = mPostProcessCallback;

            if (postProcessCallback != null) {
                postProcessCallback.onDraftPictureSaved(sequenceId, uri, file);
            } else {
                CLog.w(TAG, "can't invoke onDraftPictureSaved : postProcessCallback is null");
            }
        }

        @Override
        public void onRequestCollectionCompleted(int sequenceId) {
            ProcessorManagerInterface.PostProcessCallback postProcessCallback = mPostProcessCallback;

            if (postProcessCallback != null) {
                postProcessCallback.onRequestCollectionCompleted(sequenceId);
            } else {
                CLog.w(TAG, "can't invoke onRequestCollectionCompleted : postProcessCallback is null");
            }
        }

        @Override
        public void onRequestCollectionStopped(int sequenceId) {
            ProcessorManagerInterface.PostProcessCallback postProcessCallback = mPostProcessCallback;

            if (postProcessCallback != null) {
                postProcessCallback.onRequestCollectionStopped(sequenceId);
            } else {
                CLog.w(TAG, "can't invoke onRequestCollectionStopped : postProcessCallback is null");
            }
        }

        @Override
        public void onProcessProgress(ProcessResult<ImageBuffer> processResult, int percentageComplete) {
            ProcessorManagerInterface.PostProcessCallback postProcessCallback = mPostProcessCallback;

            if (postProcessCallback != null) {
                postProcessCallback.onProcessProgress(processResult, percentageComplete);
            } else {
                CLog.w(TAG, "can't invoke onProcessProgress : postProcessCallback is null");
            }
        }

        @Override
        public void onProcessCompleted(ProcessResult<ImageBuffer> processResult, File file) {
            ProcessorManagerInterface.PostProcessCallback postProcessCallback = mPostProcessCallback;

            if (postProcessCallback != null) {
                postProcessCallback.onProcessCompleted(processResult, file);
            } else {
                CLog.w(TAG, "can't invoke onProcessCompleted : postProcessCallback is null");
            }
        }
    };

    /**
     * Same forwarding pattern for processor state changes, sent to the PPPStatusCallback. After
     * deinitializePPP clears that callback, these events are only logged.
     */
    private final ProcessorStatusCallback mProcessorStatusCallback = new ProcessorStatusCallback() {
        @Override
        public void onProcessorActive() {
            ProcessorManagerInterface.PPPStatusCallback pppStatusCallback = mPPPStatusCallback;
            if (pppStatusCallback != null) {
                pppStatusCallback.onProcessorActive();
            } else {
                CLog.w(TAG, "can't invoke onProcessorActive : pppStatusCallback is null");
            }
        }

        @Override
        public void onProcessorReady() {
            ProcessorManagerInterface.PPPStatusCallback pppStatusCallback = mPPPStatusCallback;
            if (pppStatusCallback != null) {
                pppStatusCallback.onProcessorReady();
            } else {
                CLog.w(TAG, "can't invoke onProcessorReady : pppStatusCallback is null");
            }
        }
    };

    /**
     * Private so that the only instance is the one LazyHolder creates.
     */
    private PictureProcessorManager() {
        CLog.i(TAG, "PictureProcessorManager");
    }

    /**
     * Initialization-on-demand holder: the JVM builds INSTANCE on first access from getInstance,
     * and class initialization ensures it is constructed exactly once, even across threads.
     */
    private static class LazyHolder {
        private static final PictureProcessorManager INSTANCE = new PictureProcessorManager();
    }

    public static ProcessorManagerInterface getInstance() {
        return LazyHolder.INSTANCE;
    }

    /**
     * Keeps the existing PostProcessor when tryRecycle returns true; otherwise it drops that
     * processor and builds a new one from context. Both forwarders are attached either way, so a
     * recycled instance also reports through this manager.
     */
    @Override
    public void initializePPP(Context context) {
        synchronized (mPostProcessorLock) {
            CLog.i(TAG, "initializePPP");
            if (mPostProcessor != null && !mPostProcessor.tryRecycle()) {
                mPostProcessor = null;
            }

            if (mPostProcessor == null) {
                mPostProcessor = new PostProcessor(context);
            }

            mPostProcessor.setProcessorCallback(mPostProcessorCallback);
            mPostProcessor.setProcessorStatusCallback(mProcessorStatusCallback);
            mIsPPPInitialized = true;
        }
    }

    /**
     * Asks the PostProcessor to deinitialize but keeps the object, so a later initializePPP can
     * try to recycle it. Clearing both listeners means any event still emitted afterwards is only
     * logged.
     */
    @Override
    public void deinitializePPP() {
        synchronized (mPostProcessorLock) {
            CLog.i(TAG, "deinitializePPP");
            if (mPostProcessor != null) {
                mPostProcessor.tryDeinitialize();
            }

            setPostProcessCallback(null);
            setPPPStatusCallback(null);
            mIsPPPInitialized = false;
        }
    }

    @Override
    public boolean isPPPInitialized() {
        // Read under the same monitor that initializePPP and deinitializePPP use to write the
        // flag.
        synchronized (mPostProcessorLock) {
            return mIsPPPInitialized;
        }
    }

    @Override
    public void initialize(CamCapability camCapability, Context context) {
        mImmediateProcessorLock.lock();
        try {
            // Loops rather than waiting once, so a wakeup that leaves the field set causes another
            // wait. await returns false only on timeout, so if the previous processor is never
            // deinitialized, this throws after seven seconds instead of replacing a processor that
            // is still in use.
            while (mImmediateProcessor != null) {
                if (!mImmediateProcessorReleaseCond.await(MAX_WAITING_TIME_FOR_RELEASING_IMMEDIATE_PROCESSOR, TimeUnit.SECONDS)) {
                    throw new InvalidOperationException(
                            String.format(Locale.UK,
                                    "Releasing immediateProcessor can't be done by %d sec",
                                    MAX_WAITING_TIME_FOR_RELEASING_IMMEDIATE_PROCESSOR));
                }
            }

            CLog.i(TAG, "initialize E");
            mImmediateProcessor = new ImmediateProcessor(camCapability, context);
            CLog.i(TAG, "initialize X");
        } catch (InterruptedException e) {
            // An interrupt while waiting becomes the unchecked InvalidOperationException, and no
            // new processor is created.
            throw new InvalidOperationException("Got unexpected interrupt during wait for releasing immediateProcessor", e);
        } finally {
            mImmediateProcessorLock.unlock();
        }
    }

    @Override
    public void deinitialize() {
        mImmediateProcessorLock.lock();

        try {
            CLog.i(TAG, "deinitialize E");
            if (mImmediateProcessor != null) {
                mImmediateProcessor.releaseNodeChain();
                mImmediateProcessor = null;
            }

            // Signals even when nothing was released. This wakes one waiter in initialize, which
            // then checks the field again.
            mImmediateProcessorReleaseCond.signal();
            CLog.i(TAG, "deinitialize X");
        } finally {
            mImmediateProcessorLock.unlock();
        }
    }

    @Override
    public void prepareMotionPhotoPPP(final int mode, final long mpVideoUid, final int outputOrientation) {
        // Does nothing before the first initializePPP, because no PostProcessor exists yet.
        if (mPostProcessor != null) {
            mPostProcessor.prepareMotionPhotoPPP(mode, mpVideoUid, outputOrientation);
        }
    }

    /**
     * @param processRequest request to process image capture.
     */
    @Override
    public void process(ProcessRequest<ImageBuffer> processRequest) {
        CLog.i(TAG, "process - %s", processRequest);

        switch (processRequest.getProcessType()) {
            case IMMEDIATE_PROCESS:

                // Immediate requests with ERROR usage are dropped without any callback, unless the
                // mode supports merging an incomplete sequence.
                if (ProcessRequest.Usage.ERROR == processRequest.getUsage() &&
                        !NodeController.isSupportIncompleteMerge(processRequest.getMode())) {
                    return;
                }

                // On the first step of a sequence (count 1), the PostProcessor is paused before
                // immediate work starts. A pending delayed resume is cancelled first, or, if it
                // can't be cancelled, awaited, so that resume can't land after the pause.
                if (processRequest.getCurrentProcessCount() == 1) {
                    synchronized (mPostProcessorResumeFutureLock) {
                        if ((mPostProcessorResumeFuture != null) &&
                                !mPostProcessorResumeFuture.isDone() &&
                                !mPostProcessorResumeFuture.cancel(false)) {
                            try {
                                mPostProcessorResumeFuture.get();
                            } catch (InterruptedException | ExecutionException e) {
                                ProcessorManagerInterface.ImmediateProcessCallback imnediateProcessCallback = mImmediateProcessCallback;
                                if (imnediateProcessCallback != null) {
                                    imnediateProcessCallback.onProcessError(processRequest.getSequenceId());
                                } else {
                                    CLog.w(TAG, "can't invoke onProcessError : immediateProcessCallback is null");
                                }
                                CLog.e(TAG, "process is failed - postProcessorResumeFuture can't be canceled : " + e);
                            }
                        }
                    }

                    synchronized (mPostProcessorLock) {
                        if (mPostProcessor != null) {
                            mPostProcessor.pause();
                        }
                    }
                }

                // Held across the processor call and the callbacks, so deinitialize can't release
                // the node chain in the middle of a request.
                mImmediateProcessorLock.lock();

                try {
                    if (mImmediateProcessor != null) {
                        // A request whose current count the processor rejects is dropped with no
                        // callback. The return skips the resume scheduling below, and the finally
                        // still unlocks.
                        if (mImmediateProcessor.isInvalidSequence(processRequest.getCurrentProcessCount())) {
                            CLog.w(TAG, "process is failed - invalid sequence id : " + processRequest.getSequenceId());
                            return;
                        }

                        ProcessResult<ImageBuffer> imageBufferProcessResult = mImmediateProcessor.process(processRequest);

                        ProcessorManagerInterface.ImmediateProcessCallback imnediateProcessCallback = mImmediateProcessCallback;

                        if (imnediateProcessCallback != null) {
                            // Progress uses the result's current and total counts, not the
                            // request's. For example, step 2 of 4 reports
                            // CalculationUtils.percentage(2, 4).
                            imnediateProcessCallback.onProcessProgress(imageBufferProcessResult,
                                    CalculationUtils.percentage(imageBufferProcessResult.getCurrentProcessCount(),
                                            imageBufferProcessResult.getTotalProcessCount()));

                            // Completion fires only for a result that is not partial; partial
                            // results get a progress call only.
                            if (!imageBufferProcessResult.isPartialResult()) {
                                imnediateProcessCallback.onProcessCompleted(imageBufferProcessResult);
                            }
                        } else {
                            CLog.w(TAG, "can't invoke onProcessProgress or onProcessCompleted : immediateProcessCallback is null");
                        }
                    }
                } catch (IllegalArgumentException | InvalidOperationException e) {
                    // The processor resets the failed sequence before the error is reported. No
                    // resume is lost, because the last-step check below still runs after a caught
                    // exception.
                    mImmediateProcessor.resetErrorSequence(processRequest);
                    ProcessorManagerInterface.ImmediateProcessCallback imnediateProcessCallback = mImmediateProcessCallback;
                    if (imnediateProcessCallback != null) {
                        imnediateProcessCallback.onProcessError(processRequest.getSequenceId());
                    } else {
                        CLog.w(TAG, "can't invoke onProcessError : immediateProcessCallback is null");
                    }
                    CLog.e(TAG, "process is failed - process for ImmediateProcessor is failed : " + e);
                } finally {
                    mImmediateProcessorLock.unlock();
                }
                // Runs when the request's current count equals its total, including after a caught
                // failure on that step. For example, a three-frame capture pauses the
                // PostProcessor at count 1 and schedules the resume at count 3.
                if (processRequest.getCurrentProcessCount() == processRequest.getTotalProcessCount()) {
                    ScheduledFuture postProcessorResumeFuture = null;
                    synchronized (mPostProcessorLock) {
                        if (mPostProcessor != null) {
                            // resume PostProcessor after a delay
                            postProcessorResumeFuture = mPostProcessor.resumeAfter(1500L);
                        }
                    }
                    // Published separately from the block above, so the two monitors are never
                    // nested here. If no PostProcessor exists, null is stored, which replaces any
                    // older future.
                    synchronized (mPostProcessorResumeFutureLock) {
                        mPostProcessorResumeFuture = postProcessorResumeFuture;
                    }
                }
                break;

            case POST_PROCESS:
                // Requires initializePPP to have run first; with no PostProcessor, this call
                // throws NullPointerException.
                mPostProcessor.process(processRequest);
                break;
            default:
                throw new IllegalArgumentException(
                        String.format(Locale.UK,
                                "processRequest has unsupported process type(%s)",
                                processRequest.getProcessType()));
        }
    }

    @Override
    public int getNumberOfPostProcessorSequenceStacked() {
        // Returns 0 before the first initializePPP has created a PostProcessor.
        return (mPostProcessor != null) ? mPostProcessor.getNumberOfSequenceStacked() : 0;
    }

    @Override
    public void setPostProcessCallback(ProcessorManagerInterface.PostProcessCallback callback) {
        // Plain field writes without a lock. The forwarders and the immediate branch read the
        // field once per event.
        mPostProcessCallback = callback;
    }

    @Override
    public void setPPPStatusCallback(ProcessorManagerInterface.PPPStatusCallback callback) {
        mPPPStatusCallback = callback;
    }

    @Override
    public void setImmediateProcessCallback(ProcessorManagerInterface.ImmediateProcessCallback callback) {
        mImmediateProcessCallback = callback;
    }


    @Override
    public void pausePPP() {
        CLog.i(TAG, "pausePPP E");

        if (mPostProcessor != null) {
            synchronized (mPostProcessorResumeFutureLock) {
                // Same cancel-or-await step as in process. Here, though, a resume that can't be
                // cancelled and then fails while awaited throws InvalidOperationException instead
                // of reporting through a callback.
                if ((mPostProcessorResumeFuture != null) &&
                        !mPostProcessorResumeFuture.isDone() &&
                        !mPostProcessorResumeFuture.cancel(false)) {
                    try {
                        mPostProcessorResumeFuture.get();
                    } catch (InterruptedException | ExecutionException e) {
                        throw new InvalidOperationException("process fail - postProcessorResumeFuture can't be canceled", e);
                    }
                }
            }
            // Runs after any scheduled resume has been cancelled or has finished, so that resume
            // can't undo this pause.
            mPostProcessor.pause();
        } else {
            CLog.e(TAG, "pausePPP - PostProcessor is null");
        }

        CLog.i(TAG, "pausePPP X");
    }

    @Override
    public void resumePPP() {
        CLog.i(TAG, "resumePPP E");

        if (mPostProcessor != null) {
            // Resumes right away without touching mPostProcessorResumeFuture.
            mPostProcessor.resume();
        } else {
            CLog.e(TAG, "resumePPP - PostProcessor is null");
        }

        CLog.i(TAG, "resumePPP X");
    }

    /**
     * Empty body, so nothing is released when the object is collected.
     */
    @Override
    protected void finalize() {
    }

}
