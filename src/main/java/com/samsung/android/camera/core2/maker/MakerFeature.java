/*
 * Fixed numeric limits, shared as interface constants, for high-speed preview and recording, AGIF
 * bursts, and record buffer pre-allocation.
 */
package com.samsung.android.camera.core2.maker;

public interface MakerFeature {
    /** high speed camera  **/
    int HIGH_SPEED_PREVIEW_FPS = 60;
    int HIGH_SPEED_MIN_RECORDING_FPS = 120;

    /** AGIF  **/
    int AGIF_BURST_PICTURE_MAX_COUNT = 30;
    int AGIF_IMAGE_WIDTH = 640;

    /** Buffer Pre-Allocation **/
    int RECORD_PRE_ALLOC_BUFFER_WIDTH = 7000;
    int RECORD_PRE_ALLOC_LATCH_WAIT_TIMEOUT_S = 5;
}
