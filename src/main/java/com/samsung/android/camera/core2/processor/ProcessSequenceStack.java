/*
 * Queues processing requests by sequence id and drains one sequence at a time. add files each
 * request under its sequence, creating the sequence the first time its id appears. poll takes
 * elements in arrival order from the current sequence; when no sequence is current, it makes the
 * most recently created one current, so newer sequences are served before older ones. A sequence
 * stops being current only when it is complete or forced complete. Every method of the stack
 * synchronizes on it.
 */
package com.samsung.android.camera.core2.processor;

import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.util.CLog;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

public class ProcessSequenceStack<E extends ProcessRequestImpl> {
    private static final CLog.Tag TAG = new CLog.Tag(ProcessSequenceStack.class.getSimpleName());

    private Sequence<E> mCurrentSequence;
    private final Map<Integer,Sequence<E>> mSequenceStackMap = new LinkedHashMap<>();

    /* package */ synchronized void add(E e) {
        // The first element of a sequence fixes its total count, and totals on later elements with
        // the same id are ignored. Adding beyond that total throws InvalidOperationException.
        Sequence<E> sequence = mSequenceStackMap.get(e.getSequenceId());
        if (sequence == null) {
            sequence = new Sequence<>(e.getSequenceId(), e.getTotalProcessCount());
            mSequenceStackMap.put(e.getSequenceId(), sequence);
        }
        sequence.add(e);
        CLog.i(TAG, "PostProcessThread add - element(sequenceId %d, add/total count %d/%d)", sequence.mSequenceId, sequence.mAddCount, sequence.mTotalProcessCount);
    }

    /* package */ synchronized void setForcedCurrentSequenceComplete() {
        if (mCurrentSequence != null) {
            mSequenceStackMap.remove(mCurrentSequence.mSequenceId);
            mCurrentSequence = null;
        }
    }

    /* package */ synchronized E poll() {
        if (mCurrentSequence == null) {
            if (mSequenceStackMap.isEmpty()) {
                return null;
            } else {
                // LinkedHashMap keeps creation order, so the last value is the newest sequence.
                mCurrentSequence = (Sequence<E>) mSequenceStackMap.values().toArray()[mSequenceStackMap.size() - 1];
            }
        }

        E e = mCurrentSequence.poll();
        CLog.i(TAG, "PostProcessThread poll - element(sequenceId %d, add %d, poll %d, total %d)", mCurrentSequence.mSequenceId, mCurrentSequence.mAddCount, mCurrentSequence.mPollCount, mCurrentSequence.mTotalProcessCount);
        // A current sequence that is empty but not complete stays current. With a total of 3 and 2
        // elements polled, poll returns null and other sequences wait until the third element
        // arrives.
        if (mCurrentSequence.isComplete()) {
            mSequenceStackMap.remove(mCurrentSequence.mSequenceId);
            mCurrentSequence = null;
        }

        return e;
    }

    /* package */ synchronized Sequence<E> get(int index) {
        if (mSequenceStackMap.isEmpty()) {
            return null;
        } else {
            // The index follows creation order; an index outside 0 to size minus 1 throws
            // ArrayIndexOutOfBoundsException.
            return (Sequence<E>) mSequenceStackMap.values().toArray()[index];
        }
    }

    /* package */ synchronized boolean isEmpty() {
        return mSequenceStackMap.isEmpty();
    }

    /* package */ synchronized int size() {
        // Counts queued elements across all sequences, not the sequences themselves;
        // lengthOfSequences counts those.
        int size = 0;
        for (Sequence<E> sequence : mSequenceStackMap.values()) {
            size += sequence.size();
        }
        return size;
    }

    /* package */ synchronized int lengthOfSequences() {
        return mSequenceStackMap.values().size();
    }

    public static class Sequence<E extends ProcessRequestImpl> extends LinkedList<E> {
        private final int mSequenceId;
        private final int mTotalProcessCount;
        private int mAddCount;
        private int mPollCount;

        private Sequence(int sequenceId, int totalProcessCount) {
            mSequenceId = sequenceId;
            mTotalProcessCount = totalProcessCount;
        }

        @Override
        public boolean add(E e) {
            if (mAddCount >= mTotalProcessCount) {
                throw new InvalidOperationException(
                        String.format(Locale.UK, "element(sequenceId %d) can't be added over Sequence's totalProcessCount(%d)",
                                e.getSequenceId(), mTotalProcessCount)
                );
            }
            mAddCount++;
            return super.add(e);
        }

        @Override
        public E poll() {
            E e = super.poll();
            if (e != null) {
                mPollCount++;
            }
            return e;
        }

        private boolean isComplete() {
            // Complete only when every expected element has been both added and polled and nothing
            // is still queued.
            return (mAddCount >= mTotalProcessCount && mPollCount >= mTotalProcessCount) && isEmpty();
        }
    }
}
