package com.samsung.android.camera.core2.node.palm;

/**
 * Mode values accepted by DmcPalmNode.setMode; any other value makes it throw.
 */
public class PalmNodeMeta {
    /** Palm detection is off. Do not perform palm detection. **/
    public static final int MODE_OFF = 0;
    /** Palm detection is idle. **/
    public static final int MODE_IDLE = 1;
    /** Palm detection is actively running. **/
    public static final int MODE_ACTIVE = 2;
}
