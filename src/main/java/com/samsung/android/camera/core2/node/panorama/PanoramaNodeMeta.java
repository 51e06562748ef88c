/*
 * Integer codes for panorama direction, notify and error events. The groups reuse the same
 * numbers, so a value must be read against its group.
 */
package com.samsung.android.camera.core2.node.panorama;

public class PanoramaNodeMeta {
    // direction
    public static final int DIRECTION_UNKNOWN = 0;
    /**
     * Each direction is a single bit (1, 2, 4, 8), so directions can be combined with a bitwise OR
     * and tested with AND.
     */
    public static final int DIRECTION_RIGHT = 1;
    public static final int DIRECTION_LEFT = 1 << 1;
    public static final int DIRECTION_UP = 1 << 2;
    public static final int DIRECTION_DOWN = 1 << 3;

    // notify code
    public static final int NOTIFY_CAPTURED = 0;
    public static final int NOTIFY_CAPTURED_MAX_FRAMES = 1;
    public static final int NOTIFY_MOVE_SLOWLY = 2;

    // error code
    public static final int ERROR_STITCHING = 0;
    public static final int ERROR_NO_DIRECTION = 1;
    public static final int ERROR_TRACING = 2;
    public static final int ERROR_REACHED_MAX_FRAME_COUNT = 3;
    public static final int ERROR_NOT_ENOUGH_STORAGE = 4;

    /**
     * -1 lies outside the 0 to 4 range of the other error codes.
     */
    public static final int ERROR_UNKNOWN = -1;
}
