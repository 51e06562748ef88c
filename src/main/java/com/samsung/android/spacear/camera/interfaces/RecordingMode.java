/*
 * A minimal recording-mode contract: start, stop and cancel, plus a query for snapshot
 * availability.
 */
package com.samsung.android.spacear.camera.interfaces;

public interface RecordingMode {
    void stopRecording();

    void startRecording();

    boolean isSnapShotAvailable();

    void cancelRecording();
}
