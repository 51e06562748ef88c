package com.samsung.android.camera.core2.processor;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.node.NodeChain;

/**
 * Result of one processed request of a sequence: the data the node chain returned, its extras,
 * and the request's place (current of total) in its sequence.
 */
public class ProcessResult<T> {
    private final NodeChain.Key<?, ?> mKey;
    private final T mData;
    private final ExtraBundle mExtraBundle;
    private final int mSequenceId;
    private final int mCurrentProcessCount;
    private final int mTotalProcessCount;

    public ProcessResult(NodeChain.Key<?, ?> key, T data, ExtraBundle extraBundle, int sequenceId,
                         int currentProcessCount, int totalProcessCount) {
        mKey = key;
        mData = data;
        mExtraBundle = extraBundle;
        mSequenceId = sequenceId;
        mCurrentProcessCount = currentProcessCount;
        mTotalProcessCount = totalProcessCount;
    }

    public T getData() {
        return mData;
    }

    public ExtraBundle getExtraBundle() {
        return mExtraBundle;
    }

    public int getSequenceId() {
        return mSequenceId;
    }

    public int getCurrentProcessCount() {
        return mCurrentProcessCount;
    }

    public int getTotalProcessCount() {
        return mTotalProcessCount;
    }

    /**
     * @return true until the last request of the sequence has been processed
     */
    public boolean isPartialResult() {
        return mCurrentProcessCount < mTotalProcessCount;
    }
}
