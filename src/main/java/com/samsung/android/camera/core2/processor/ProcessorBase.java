/*
 * Runs processing requests through node chains taken from a NodeController, allowing only one
 * sequence at a time. The first process call claims its request's sequence id, and calls with any
 * other id throw until endSequence clears it. That happens after a request whose current count
 * reaches its total, or when the node chain throws. The sequence id stays in the request bundle
 * only while the chain runs, and all sequence state is changed under the processor's lock.
 */
package com.samsung.android.camera.core2.processor;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.node.NodeChain;
import com.samsung.android.camera.core2.processor.nodeContoller.NodeController;

import java.util.Locale;

public class ProcessorBase {
    /**
     * Marks that no sequence is running.
     */
    protected static final int EMPTY_SEQUENCE_ID = -1;

    protected final NodeController mNodeController;
    private int mCurrentSequenceId = EMPTY_SEQUENCE_ID;

    protected ProcessorBase(NodeController nodeController) {
        mNodeController = nodeController;
    }

    private static void putProcessSequenceId(ExtraBundle extraBundle, int sequenceId) {
        if (extraBundle != null) {
            extraBundle.put(ExtraBundle.MULTI_PICTURE_INFO_SEQUENCE_ID, sequenceId);
        }
    }

    private static void removeProcessSequenceId(ExtraBundle extraBundle) {
        if (extraBundle != null) {
            extraBundle.remove(ExtraBundle.MULTI_PICTURE_INFO_SEQUENCE_ID);
        }
    }

    protected synchronized <InputData_T, OutputData_T, ReturnData_T> ProcessResult<ReturnData_T> process(NodeChain.Key<InputData_T, OutputData_T> key,
                                                                                                         ProcessRequest<InputData_T> processRequest,
                                                                                                         Class<ReturnData_T> returnDataClass) {
        int sequenceId = processRequest.getSequenceId();
        // Requests of the running sequence pass, while a different id during a running sequence is
        // rejected before any node chain is looked up.
        if (mCurrentSequenceId == EMPTY_SEQUENCE_ID) {
            mCurrentSequenceId = sequenceId;
        } else if (mCurrentSequenceId != sequenceId) {
            throw new InvalidOperationException(
                    String.format(Locale.UK, "already current sequence(id %d) is running, new sequence(id %d) can't be started", mCurrentSequenceId, sequenceId)
            );
        }

        NodeChain nodeChain = mNodeController.getNodeChain(key);
        if (nodeChain == null) {
            throw new InvalidOperationException(
                    String.format(Locale.UK, "process of key(id %d) is not supported in this processor", key.getId())
            );
        }

        ExtraBundle extraBundle = processRequest.getExtraBundle();
        // A request without a bundle gets a fresh one, which is passed to the chain and returned
        // in the result.
        if (extraBundle == null) {
            extraBundle = ExtraBundle.obtain();
        }

        // The id is visible to the nodes only during processFull. If processFull throws, the id is
        // removed and the sequence is ended.
        putProcessSequenceId(extraBundle, sequenceId);
        ReturnData_T returnData;
        try {
            returnData = (ReturnData_T) nodeChain.processFull(returnDataClass, processRequest.getData(), extraBundle);
        } catch (RuntimeException | Error e) {
            endSequence();
            throw e;
        } finally {
            removeProcessSequenceId(extraBundle);
        }

        int currentProcessCount = processRequest.getCurrentProcessCount();
        int totalProcessCount = processRequest.getTotalProcessCount();
        ProcessResult<ReturnData_T> processResult = new ProcessResult<>(key, returnData, extraBundle,
                sequenceId,
                currentProcessCount,
                totalProcessCount);

        // The last step ends the sequence: current 3 of total 3 ends it, and a total of 0 ends it
        // on the first request.
        if (currentProcessCount >= totalProcessCount) {
            endSequence();
        }
        return processResult;
    }

    protected synchronized int getCurrentSequenceId() {
        return mCurrentSequenceId;
    }

    protected synchronized void endSequence() {
        mCurrentSequenceId = EMPTY_SEQUENCE_ID;
    }

    /**
     * Releases the controller's node chains and leaves the current sequence id untouched.
     */
    public void releaseNodeChain() {
        mNodeController.release();
    }
}
