package com.samsung.android.camera.core2.processor;

/**
 * Status of a processor: active while it has requests to process, ready when it has none.
 */
public interface ProcessorStatusCallback {
    void onProcessorActive();

    void onProcessorReady();
}
