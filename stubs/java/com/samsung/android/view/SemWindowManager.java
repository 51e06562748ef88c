/* Stand-in: the Samsung framework's window manager extension. Capturing system keys (power, home,
   recents, back) is a system privilege that no app has here: every request is refused. */
package com.samsung.android.view;

import android.content.ComponentName;

public class SemWindowManager {
    private static final SemWindowManager INSTANCE = new SemWindowManager();

    public static SemWindowManager getInstance() {
        return INSTANCE;
    }

    public boolean requestSystemKeyEvent(int keyCode, ComponentName componentName, boolean request) {
        return false;
    }
}
