/*
 * Models one multi-picture processing job as a Sequence that hands out ProcessRequestImpl steps.
 * The Sequence constructor works out from the dynamic shot condition and extra info how many
 * inputs and steps the job needs. It seeds an ExtraBundle with those counts, the result size, the
 * process type and the maker private keys. Callers then call nextRequest once per step until
 * isDone, or call errorRequest once to fail the job. Both methods are synchronized on the Sequence
 * and return null once it is done or failed, and each request keeps the counters as they stood
 * when it was made.
 */
package com.samsung.android.camera.core2.processor;

import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.MakerPrivateKey;
import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.container.DynamicShotInfo;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;

import java.io.File;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A single step of a Sequence. Everything except the usage is fixed at construction, and requests
 * are built by Sequence.nextRequest and Sequence.errorRequest through the protected constructor.
 */
public class ProcessRequestImpl<Data_T> implements ProcessRequest<Data_T> {
    protected final ProcessRequest.ProcessType mProcessType;
    protected final int mMode;
    protected final int mExtraInfo;
    protected final int mResultFormat;

    /**
     * Left non-final so that discardErrorUsage can change ERROR to DISCARDED_ERROR after the
     * request has been handed out.
     */
    protected ProcessRequest.Usage mUsage;
    /**
     * Boxed so that ordinary requests can carry null; only errorRequest fills this and
     * mErrorReason.
     */
    protected final Integer mError;
    protected final String mErrorReason;

    protected final Data_T mData;
    protected final ExtraBundle mBundle;
    protected final CamCapability mCamCapability;
    protected final int mSequenceId;
    /**
     * These hold the Sequence counters at the moment this request was made; for example, the
     * second RESOURCE_IMAGE step of a three-input job holds 2 and 3. ProcessorBase ends its
     * running sequence once current reaches total.
     */
    protected final int mCurrentProcessCount;
    protected final int mTotalProcessCount;

    protected ProcessRequestImpl(ProcessRequest.ProcessType processType,
                              int mode,
                              int extraInfo,
                              int resultFormat,
                              ProcessRequest.Usage usage,
                              Integer error, String errorReason,
                              Data_T data,
                              ExtraBundle bundle,
                              CamCapability camCapability,
                              int sequenceId,
                              int currentProcessCount, int totalProcessCount) {
        mProcessType = processType;
        mMode = mode;
        mExtraInfo = extraInfo;
        mResultFormat = resultFormat;

        mUsage = usage;
        mError = error;
        mErrorReason = errorReason;

        mData = data;
        mBundle = bundle;
        mCamCapability = camCapability;
        mSequenceId = sequenceId;
        mCurrentProcessCount = currentProcessCount;
        mTotalProcessCount = totalProcessCount;
    }

    @Override
    public void discardErrorUsage() {
        // Only an ERROR request changes. Any other usage, including one already DISCARDED_ERROR,
        // is left as is, so repeated calls are harmless.
        if (ProcessRequest.Usage.ERROR == mUsage) {
            mUsage = ProcessRequest.Usage.DISCARDED_ERROR;
        }
    }

    @Override
    public int getSequenceId() { return mSequenceId; }

    @Override
    public ProcessRequest.ProcessType getProcessType() {
        return mProcessType;
    }

    @Override
    public ProcessRequest.Usage getUsage() {
        return mUsage;
    }

    @Override
    public Integer getError() {
        return mError;
    }

    @Override
    public String getErrorReason() {
        return mErrorReason;
    }

    @Override
    public Data_T getData() {
        return mData;
    }

    @Override
    public int getMode() {
        return mMode;
    }

    @Override
    public int getExtraInfo() {
        return mExtraInfo;
    }

    @Override
    public int getResultFormat() {
        return mResultFormat;
    }

    @Override
    public int getTotalProcessCount() {
        return mTotalProcessCount;
    }

    @Override
    public int getCurrentProcessCount() {
        return mCurrentProcessCount;
    }

    @Override
    public ExtraBundle getExtraBundle() {
        return mBundle;
    }

    @Override
    public CamCapability getCamCapability() {
        return mCamCapability;
    }

    @Override
    public String toString() {
        // The fixed Locale.UK gives the same text on every device. Mode and extraInfo print in
        // hex, so a mode of 18 shows as 0x12; the data and the bundle are not printed.
        return String.format(Locale.UK, "%s - sequenceId %d, mode 0x%X, extraInfo 0x%X, resultFormat %d, current/totalProcessCount %d/%d, processType %s, usage %s, errorReason %s",
                getClass().getSimpleName(),
                mSequenceId,
                mMode,
                mExtraInfo,
                mResultFormat,
                mCurrentProcessCount,
                mTotalProcessCount,
                mProcessType,
                mUsage,
                mErrorReason
        );
    }


    /**
     * Builds the requests of one job and tracks its progress. mCurrentSequenceCount counts every
     * request handed out, error ones included, while mCurrentProcessCount counts only
     * RESOURCE_IMAGE requests; isDone compares the former with mTotalSequenceCount.
     */
    public static final class Sequence<Data_T> implements ProcessRequest.Sequence<Data_T> {
        private static final CLog.Tag TAG = new CLog.Tag(Sequence.class.getSimpleName());

        /**
         * Shared by all sequences in the process. getAndIncrement gives each new Sequence a
         * distinct id starting at 0, even when sequences are built on several threads at once.
         */
        private static final AtomicInteger sSequenceId = new AtomicInteger(0);

        private final ProcessRequest.ProcessType mProcessType;
        private final int mMode;
        private final int mExtraInfo;
        private final int mResultFormat;
        private final Size mResultSize;
        private final int mTotalProcessCount;
        private final int mTotalYuvProcessCount;
        private final int mTotalSequenceCount;
        private final ExtraBundle mExtraBundle;
        private final int mId;
        /**
         * A copy of the caller's map, so later changes to that map are not seen here. A null map,
         * or a null key or value in it, throws NullPointerException in the constructor.
         */
        private final ConcurrentHashMap<MakerPrivateKey<?>, Object> mMakerPrivateKeys;
        private final boolean mNeedDepth;

        /**
         * Mutable progress and error state, read and written only inside synchronized methods.
         */
        private int mCurrentProcessCount;
        private int mCurrentSequenceCount;
        private int mError;
        private String mErrorReason;
        private boolean mIsErrorSequence;

        public Sequence(int resultFormat,
                        Size resultSize,
                        File postModeFile,
                        DynamicShotInfo dynamicShotInfo,
                        Map<MakerPrivateKey<?>, Object> makerPrivateKeys,
                        boolean needDepth) {

            ConditionChecker.checkNotNull(dynamicShotInfo, "dynamicShotInfo");
            // Any non-null postModeFile selects post-processing. That also stores the file in the
            // bundle and adds one step to mTotalSequenceCount.
            mProcessType = (postModeFile != null) ? ProcessType.POST_PROCESS : ProcessType.IMMEDIATE_PROCESS;
            mMode = PublicMetadata.getDsMode(dynamicShotInfo.getDsCondition());
            mExtraInfo = dynamicShotInfo.getDsExtraInfo();
            mResultFormat = resultFormat;
            mResultSize = resultSize;

            // A mode of 0 leaves inputCount at 0 without reading the main picture count.
            int inputCount = 0;
            if (mMode != 0) {
                inputCount = PublicMetadata.getDsPicMainCount(dynamicShotInfo.getDsCondition());
            }
            // Dual bokeh night counts main plus sub pictures as inputs, and sub pictures plus one
            // as YUV inputs; main 3 and sub 2 give 5 and 3.
            if (PublicMetadata.isDualBokehNightDsMode(mMode)) {
                mTotalProcessCount = PublicMetadata.getDsPicMainCount(dynamicShotInfo.getDsCondition()) +
                        PublicMetadata.getDsPicSubCount(dynamicShotInfo.getDsCondition());
                mTotalYuvProcessCount = PublicMetadata.getDsPicSubCount(dynamicShotInfo.getDsCondition()) + 1;
            } else if (PublicMetadata.getDsExtraInfoNeedDualBokeh(mExtraInfo)) {
                mTotalProcessCount = inputCount + (inputCount > 0 ? 1 : 2);
                mTotalYuvProcessCount = inputCount + (inputCount > 0 ? 1 : 2);
            } else if (inputCount == 0 && PublicMetadata.getDsExtraInfoProcessingMode(mExtraInfo) != 0) {
                mTotalProcessCount = 1;
                mTotalYuvProcessCount = 0;
            } else {
                mTotalProcessCount = inputCount;
                mTotalYuvProcessCount = 0;
            }

            // For example, 5 inputs give 6 sequence steps when post-processing and 5 otherwise. A
            // total of 0 makes the sequence done at once, so nextRequest and errorRequest return
            // null from the start.
            mTotalSequenceCount = mTotalProcessCount + ((mProcessType == ProcessType.POST_PROCESS) ? 1 : 0);
            // This bundle is the base for every request: nextRequest obtains each request's bundle
            // from it, and errorRequest hands it over directly.
            mExtraBundle = ExtraBundle.obtain();
            mId = sSequenceId.getAndIncrement();
            mMakerPrivateKeys = new ConcurrentHashMap<>(makerPrivateKeys);
            mExtraBundle.put(ExtraBundle.CONTROL_MAKER_PRIVATE_KEYS, mMakerPrivateKeys);
            if (postModeFile != null) {
                mExtraBundle.put(ExtraBundle.MULTI_PICTURE_DATA_RESULT_FILE, postModeFile);
            }
            mExtraBundle.put(ExtraBundle.MULTI_PICTURE_INFO_MAX_INPUT_COUNT, mTotalProcessCount);
            mExtraBundle.put(ExtraBundle.MULTI_PICTURE_INFO_MAX_YUV_INPUT_COUNT, mTotalYuvProcessCount);
            mExtraBundle.put(ExtraBundle.INFO_RESULT_CAPTURE_SIZE, resultSize);
            mExtraBundle.put(ExtraBundle.PROCESSOR_INFO_PROCESS_TYPE, mProcessType.getTypeId());
            mNeedDepth = needDepth;
        }

        @Override
        public synchronized <T> void set(ExtraBundle.Key<T> key, T value) {
            mExtraBundle.put(key, value);
        }

        @Override
        public synchronized <T> T get(ExtraBundle.Key<T> key) {
            return mExtraBundle.get(key);
        }

        @Override
        public int getId() {
            return mId;
        }

        @Override
        public int getExtraInfo() {
            return mExtraInfo;
        }

        @Override
        public int getMode() {
            return mMode;
        }

        @Override
        public int getResultFormat() {
            return mResultFormat;
        }

        @Override
        public Size getResultSize() {
            return mResultSize;
        }

        @Override
        public boolean needDepth() {
            return mNeedDepth;
        }

        @Override
        public ProcessRequest.ProcessType getProcessType() {
            return mProcessType;
        }

        @Override
        public synchronized int getCurrentProcessCount() {
            return mCurrentProcessCount;
        }

        @Override
        public int getTotalProcessCount() {
            return mTotalProcessCount;
        }

        @Override
        public synchronized int getCurrentSequenceCount() {
            return mCurrentSequenceCount;
        }

        @Override
        public int getTotalSequenceCount() {
            return mTotalSequenceCount;
        }

        @Override
        public synchronized void remove(ExtraBundle.Key key) {
            mExtraBundle.remove(key);
        }

        @Override
        public synchronized boolean isDone() {
            // Uses >=, so a total of 0 counts as done before any request is made.
            return mCurrentSequenceCount >= mTotalSequenceCount;
        }

        @Override
        public synchronized boolean isError() {
            return mIsErrorSequence;
        }

        @Override
        public synchronized boolean isInvalid() {
            // True once the sequence can issue no more requests: finished or failed.
            return isDone() || isError();
        }

        @Override
        public synchronized int getError() {
            return mError;
        }

        @Override
        public synchronized String getErrorReason() {
            return mErrorReason;
        }

        /**
         * Returns null without counting once the sequence has failed or is done. Otherwise every
         * call advances the sequence count, and only a RESOURCE_IMAGE usage advances the process
         * count. For an immediate job of 3 inputs, three RESOURCE_IMAGE calls yield process counts
         * 1, 2 and 3, and a fourth call returns null.
         */
        @Override
        public synchronized ProcessRequest<Data_T> nextRequest(ProcessRequest.Usage usage,
                                                            Data_T data, CamCapability camCapability) {
            if (isError()) {
                CLog.e(TAG, "can't get nextRequest, sequence got error");
                return null;
            }
            if (isDone()) {
                CLog.e(TAG, "can't get nextRequest, already sequence is done");
                return null;
            }

            mCurrentSequenceCount++;
            if (usage == ProcessRequest.Usage.RESOURCE_IMAGE) {
                mCurrentProcessCount++;
            }
            // The capability is put on the bundle returned by ExtraBundle.obtain(mExtraBundle),
            // not on mExtraBundle directly.
            ExtraBundle extraBundle = ExtraBundle.obtain(mExtraBundle)
                    .put(ExtraBundle.INFO_CAMCAPABILITY, camCapability);

            CLog.i(TAG, "nextRequest - sequenceId %d, usage %s, currentProcessCount %d, totalProcessCount %d, currentSequenceCount %d, totalSequenceCount %d",
                    mId, usage, mCurrentProcessCount, mTotalProcessCount, mCurrentSequenceCount, mTotalSequenceCount);

            // A null error and reason mark a normal request, and the counts passed are the ones
            // just updated.
            return new ProcessRequestImpl<>(mProcessType,
                    mMode,
                    mExtraInfo,
                    mResultFormat,
                    usage,
                    null,
                    null,
                    data,
                    extraBundle,
                    camCapability,
                    mId,
                    mCurrentProcessCount, mTotalProcessCount);
        }

        /**
         * Fails the sequence once. It returns null if the sequence already failed or is done;
         * otherwise it records the error, counts one sequence step but no process step, and
         * returns an ERROR request. After this, nextRequest and further errorRequest calls return
         * null.
         */
        @Override
        public synchronized ProcessRequest<Data_T> errorRequest(int error, String reason) {
            if (isError() || isDone()) {
                return null;
            }

            mIsErrorSequence = true;
            mError = error;
            mErrorReason = reason;

            mCurrentSequenceCount++;
            CLog.e(TAG, "errorRequest - sequenceId %d, usage %s, currentSequenceCount %d, totalSequenceCount %d, errorReason %s",
                    mId, ProcessRequest.Usage.ERROR, mCurrentSequenceCount, mTotalSequenceCount, mErrorReason);

            // Unlike nextRequest, the error request carries mExtraBundle itself, with no data and
            // no capability.
            return new ProcessRequestImpl<>(mProcessType,
                    mMode,
                    mExtraInfo,
                    mResultFormat,
                    ProcessRequest.Usage.ERROR,
                    error,
                    reason,
                    null,
                    mExtraBundle,
                    null,
                    mId,
                    mCurrentProcessCount,
                    mTotalProcessCount);
        }

        @Override
        public String toString() {
            // Uses the same fixed-locale format as the request's toString, with the sequence
            // totals and error state added.
            return String.format(Locale.UK, "%s - id %d, mode 0x%X, extraInfo 0x%X, resultFormat %d, resultSize %s, totalProcessCount %d, totalYuvProcessCount %d, totalSequenceCount %d, processType %s, needDepth %b, isErrorSequence %b, error %d, errorReason %s",
                    getClass().getSimpleName(),
                    mId,
                    mMode,
                    mExtraInfo,
                    mResultFormat,
                    mResultSize,
                    mTotalProcessCount,
                    mTotalYuvProcessCount,
                    mTotalSequenceCount,
                    mProcessType,
                    mNeedDepth,
                    mIsErrorSequence,
                    mError,
                    mErrorReason
            );
        }
    }
}
