/*
 * Drives a fixed, ordered list of named steps through start and end, one step at a time, and tells
 * an optional callback when each step starts and completes. startSequence accepts only the step
 * right after the current one, and only once the current one has ended. The first step needs the
 * index of -1 set by construction or by clearSequence. A step given conditions ends only after
 * endSequence has been called once for each of them, while endSequence(sequence) ends it at once.
 * Ending the last step resets everything, as does clearSequence at any time.
 */
package com.samsung.android.camera.core2.util;

import com.samsung.android.camera.core2.exception.InvalidOperationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class Sequencer {
    private static final CLog.Tag TAG = new CLog.Tag(Sequencer.class.getSimpleName());

    /**
     * Conditions registered per step by addCondition; clearSequence leaves them in place, so they
     * apply again in every later round.
     */
    private final Map<String, List<String>> mConditionListMap = new HashMap<>();
    /**
     * Working copies of the conditions for started steps; endSequence removes from these, so
     * mConditionListMap keeps the full set for the next start.
     */
    private final Map<String, List<String>> mCurrentConditionListMap = new HashMap<>();
    /**
     * Optional payload per step from startSequence(String, Object), removed when that step ends or
     * on clearSequence.
     */
    private final Map<String, Object> mSequenceData = new HashMap<>();
    private final String mName;
    private final List<String> mSequenceList;
    private SequenceCallback mSequenceCallback;
    /**
     * Position of the latest started step in mSequenceList, or -1 before the first one;
     * mCurrentSequenceStarted tells whether that step is still running or has ended.
     */
    private int mCurrentSequenceIndex = -1;
    private boolean mCurrentSequenceStarted;

    public Sequencer(String name, String... sequences) {
        ConditionChecker.checkNotEmpty(name, "name");
        ConditionChecker.checkArrayLengthNotZero(sequences, "sequences");

        mName = name;
        mSequenceList = Arrays.asList(sequences);
    }

    public synchronized void addCondition(String sequence, String... conditions) {
        if (!mSequenceList.contains(sequence)) {
            throw new IllegalArgumentException(
                    String.format(Locale.UK, "%s addSubSequence fail - sequence %s is not contained sequence list", mName, sequence));
        }
        // Replaces any earlier conditions for this step; they are copied only at the step's next
        // startSequence, so a step already running is unaffected.
        mConditionListMap.put(sequence, Arrays.asList(conditions));
    }

    public synchronized void clearSequence() {
        // Only a step still running gets a completion callback here; when reached from endSequence
        // the flag is already false, so the last step is not reported twice.
        if (mCurrentSequenceStarted && mCurrentSequenceIndex >= 0 && mSequenceCallback != null) {
            mSequenceCallback.onSequenceComplete(mSequenceList.get(mCurrentSequenceIndex));
        }
        mCurrentSequenceIndex = -1;
        mCurrentSequenceStarted = false;
        mCurrentConditionListMap.clear();
        mSequenceData.clear();
    }

    public synchronized void endSequence(String sequence, String condition) {
        final int index = mSequenceList.indexOf(sequence);
        if (index < 0) {
            throw new IllegalArgumentException(
                    String.format(Locale.UK, "%s endSequence fail - sequence %s is not contained sequence list", mName, sequence));
        }
        if (mCurrentSequenceIndex != index) {
            throw new IllegalArgumentException(
                    String.format(Locale.UK, "%s endSequence fail - sequence %s is not current sequence %s", mName, sequence, mCurrentSequenceIndex > -1 ?
                            mSequenceList.get(mCurrentSequenceIndex) : "NONE"));
        }

        List<String> conditionList = mConditionListMap.get(sequence);
        List<String> currentConditionList = mCurrentConditionListMap.get(sequence);
        // A step with no conditions added always fails here, since no working copy exists. A
        // condition already removed still passes if it is registered, so a repeated call reaches
        // the duplicate warning below instead of throwing.
        if (currentConditionList == null || (!currentConditionList.contains(condition)
                && (conditionList == null || !conditionList.contains(condition)))) {
            throw new IllegalArgumentException(
                    String.format(Locale.UK, "%s endSequence fail - condition %s is not contained condition list for sequence %s", mName, condition,
                            sequence));
        }

        if (!mCurrentSequenceStarted) {
            throw new InvalidOperationException(
                    String.format(Locale.UK, "%s endSequence fail - sequence %s is not started or ended, it must be started", mName, sequence));
        }

        // Example with conditions "a" and "b": ending "a" leaves ["b"]; ending "a" again before
        // "b" only logs; ending "b" empties the list and completes the step.
        if (!currentConditionList.remove(condition)) {
            CLog.w(TAG, "%s endSequence - duplicated call for sequence %s and condition %s, ignore", mName, sequence, condition);
            return;
        }
        if (currentConditionList.isEmpty()) {
            mCurrentSequenceStarted = false;
            mSequenceData.remove(sequence);
            CLog.i(TAG, "%s endSequence - sequence %s, condition %s", mName, sequence, condition);
            if (mSequenceCallback != null) {
                mSequenceCallback.onSequenceComplete(sequence);
            }
            // sequence is finished
            if (index == mSequenceList.size() - 1) {
                // Clearing sets the index back to -1, so the next startSequence must name the
                // first step again.
                clearSequence();
            }
        }
    }

    public synchronized void endSequence(String sequence) {
        final int index = mSequenceList.indexOf(sequence);
        if (index < 0) {
            throw new IllegalArgumentException(
                    String.format(Locale.UK, "%s endSequence fail - sequence %s is not contained sequence list", mName, sequence));
        }
        if (mCurrentSequenceIndex != index) {
            throw new IllegalArgumentException(
                    String.format(Locale.UK, "%s endSequence fail - sequence %s is not current sequence %s", mName, sequence, mCurrentSequenceIndex > -1 ?
                            mSequenceList.get(mCurrentSequenceIndex) : "NONE"));
        }

        if (!mCurrentSequenceStarted) {
            throw new InvalidOperationException(
                    String.format(Locale.UK, "%s endSequence fail - sequence %s is not started or ended, it must be started", mName, sequence));
        }
        // Ends the step at once, whatever conditions are still pending in its working copy.
        mCurrentSequenceStarted = false;
        mSequenceData.remove(sequence);
        CLog.i(TAG, "%s endSequence - sequence %s", mName, sequence);
        if (mSequenceCallback != null) {
            mSequenceCallback.onSequenceComplete(sequence);
        }
        // sequence is finished
        if (index == mSequenceList.size() - 1) {
            clearSequence();
        }
    }

    public synchronized Object getSequenceData(String sequence) {
        final int index = mSequenceList.indexOf(sequence);
        if (index < 0) {
            CLog.e(TAG, "%s getSequenceData fail - sequence %s is not contained sequence list", mName, sequence);
            return null;
        }
        if (mCurrentSequenceIndex != index) {
            CLog.e(TAG, "%s getSequenceData fail - sequence %s is not current sequence %s", mName, sequence, mCurrentSequenceIndex > -1 ?
                    mSequenceList.get(mCurrentSequenceIndex) : "NONE");
            return null;
        }

        if (!mCurrentSequenceStarted) {
            CLog.e(TAG, "%s getSequenceData fail - sequence %s is not started or ended, it must be started", mName, sequence);
            return null;
        }

        return mSequenceData.get(sequence);
    }

    public synchronized boolean isValidSequence(String sequence) {
        try {
            // With the index at -1, get throws, and the catch turns that into false.
            return Objects.equals(mSequenceList.get(mCurrentSequenceIndex), sequence) && mCurrentSequenceStarted;
        } catch (IndexOutOfBoundsException e) {
            return false;
        }
    }

    public synchronized boolean isValidSequence(String sequence, String condition) {
        List<String> currentConditionList = mCurrentConditionListMap.get(sequence);
        // True only while the step runs and this condition has not yet been removed by
        // endSequence.
        return isValidSequence(sequence) && currentConditionList != null && currentConditionList.contains(condition);
    }

    public synchronized void setSequenceCallback(SequenceCallback callback) {
        mSequenceCallback = callback;
    }

    public synchronized void startSequence(String sequence) {
        final int index = mSequenceList.indexOf(sequence);
        if (index < 0) {
            throw new IllegalArgumentException(
                    String.format(Locale.UK, "%s startSequence fail - sequence %s is not contained sequence list", mName, sequence));
        }

        // Example with steps A, B, C: starting A needs index -1, starting B needs A's index 0, and
        // after C ends the index is back to -1.
        if (mCurrentSequenceIndex != (index - 1)) {
            throw new IllegalArgumentException(
                    String.format(Locale.UK, "%s startSequence fail - sequence %s is not next of current sequence %s", mName, sequence, mCurrentSequenceIndex > -1 ?
                            mSequenceList.get(mCurrentSequenceIndex) : "NONE"));
        }
        if (mCurrentSequenceStarted) {
            throw new InvalidOperationException(
                    String.format(Locale.UK, "%s startSequence fail - current sequence %s already started, it must be ended", mName, mSequenceList.get
                            (mCurrentSequenceIndex)));
        }
        mCurrentSequenceIndex = index;
        mCurrentSequenceStarted = true;

        List<String> conditionList = mConditionListMap.get(sequence);
        if (conditionList != null) {
            // Copied into a growable list because the stored one is fixed-size and endSequence
            // removes from it; a fresh copy on each start restores every condition.
            mCurrentConditionListMap.put(sequence, new ArrayList<>(conditionList));
        }
        CLog.i(TAG, "%s startSequence - sequence %s", mName, sequence);
        if (mSequenceCallback != null) {
            mSequenceCallback.onSequenceStarted(sequence);
        }
    }

    public synchronized void startSequence(String sequence, Object data) {
        startSequence(sequence);
        // Stored only after startSequence has fired onSequenceStarted, so getSequenceData called
        // from that callback still returns null for this step.
        mSequenceData.put(sequence, data);
    }

    /**
     * Both methods run synchronously on the thread calling start, end or clear, with the
     * Sequencer's lock held; a reentrant call back into the same Sequencer on that thread is
     * allowed.
     */
    public interface SequenceCallback {
        void onSequenceComplete(String sequence);

        void onSequenceStarted(String sequence);
    }
}
