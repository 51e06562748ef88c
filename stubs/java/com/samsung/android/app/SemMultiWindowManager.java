/* Stand-in: the Samsung framework's multi-window manager. This machine shows one full-screen window:
   the mode is 0 (no split screen, no pop-up). */
package com.samsung.android.app;

public class SemMultiWindowManager {
    public int getMode() {
        return 0;
    }
}
