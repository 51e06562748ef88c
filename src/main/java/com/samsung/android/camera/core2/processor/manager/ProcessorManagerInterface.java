/*
 * Contract for a processor manager. Callers register listeners for immediate results,
 * post-processing events and post-processor status, and set up the immediate and post-processing
 * stages. They then submit ProcessRequests and steer the post-processing stage with pause, resume
 * and motion-photo preparation.
 */
package com.samsung.android.camera.core2.processor.manager;

import android.content.Context;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.processor.ProcessCallback;
import com.samsung.android.camera.core2.processor.ProcessRequest;
import com.samsung.android.camera.core2.processor.ProcessResult;
import com.samsung.android.camera.core2.processor.ProcessorStatusCallback;
import com.samsung.android.camera.core2.util.ImageBuffer;

public interface ProcessorManagerInterface {
    /**
     * Callbacks invoked while the PostProcessor works.
     */
    interface PostProcessCallback extends ProcessCallback {
    }

    /**
     * Listener for immediate results. Unlike ProcessCallback, it has no draft-saved or collection
     * events, and completion carries only the result, with no file.
     */
    interface ImmediateProcessCallback {
        void onProcessError(int sequenceId);

        void onProcessProgress(ProcessResult<ImageBuffer> processResult, int percentage);

        void onProcessCompleted(ProcessResult<ImageBuffer> processResult);
    }

    /**
     * Adds no methods to ProcessorStatusCallback; it gives the status listener its own type for
     * setPPPStatusCallback.
     */
    interface PPPStatusCallback extends ProcessorStatusCallback {
    }

    void setPostProcessCallback(PostProcessCallback callback);

    void setPPPStatusCallback(ProcessorManagerInterface.PPPStatusCallback callback);

    void setImmediateProcessCallback(ImmediateProcessCallback callback);

    void initializePPP(Context context);

    void deinitializePPP();

    boolean isPPPInitialized();

    void initialize(CamCapability camBundleInfo, Context context);

    void deinitialize();


    /**
     * Implementations dispatch on the request's process type.
     */
    void process(ProcessRequest<ImageBuffer> processRequest);

    int getNumberOfPostProcessorSequenceStacked();

    void pausePPP();

    void resumePPP();

    void prepareMotionPhotoPPP(final int mode, final long mpVideoUid, final int outputOrientation);
}
