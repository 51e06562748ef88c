/*
 * Declares the read-only view of one processing request carrying data of type Data_T. Sequence
 * groups related requests, shares ExtraBundle values between them and builds the next normal or
 * error request. Usage and ProcessType classify a request.
 */
package com.samsung.android.camera.core2.processor;

import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;

public interface ProcessRequest<Data_T> {

    enum Usage {
        /**
         * PostProcessRequest treats ERROR usage as invalid and turns such requests into error
         * requests holding no data.
         */
        DRAFT_IMAGE, RESOURCE_IMAGE, ERROR, DISCARDED_ERROR
    }

    enum ProcessType {
        /**
         * getTypeId returns 0 for immediate processing and 1 for post processing.
         */
        IMMEDIATE_PROCESS(0), POST_PROCESS(1);

        private final int typeId;

        ProcessType(int typeId) {
            this.typeId = typeId;
        }

        public int getTypeId() {
            return typeId;
        }
    }

    ProcessType getProcessType();

    int getMode();

    int getExtraInfo();

    int getResultFormat();

    Usage getUsage();

    Integer getError();

    String getErrorReason();

    String toString();

    Data_T getData();

    ExtraBundle getExtraBundle();

    CamCapability getCamCapability();

    int getSequenceId();

    int getTotalProcessCount();

    int getCurrentProcessCount();

    void discardErrorUsage();

    interface Sequence<Data_T> {
        <T> T get(ExtraBundle.Key<T> key);

        <T> void set(ExtraBundle.Key<T> key, T val);

        void remove(ExtraBundle.Key key);

        /**
         * Builds the next request of this sequence from the given usage, data and capability;
         * errorRequest builds one carrying an error code and reason instead.
         */
        ProcessRequest<Data_T> nextRequest(Usage usage, Data_T data, CamCapability camCapability);

        ProcessRequest<Data_T> errorRequest(int errorCode, String errorReason);

        boolean isDone();

        int getId();

        int getTotalSequenceCount();

        int getCurrentSequenceCount();

        ProcessType getProcessType();

        int getMode();

        int getExtraInfo();

        int getResultFormat();

        boolean isError();

        int getError();

        String getErrorReason();

        int getTotalProcessCount();

        int getCurrentProcessCount();

        Size getResultSize();

        boolean needDepth();

        boolean isInvalid();

    }
}
