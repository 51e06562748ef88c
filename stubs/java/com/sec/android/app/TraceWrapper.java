/*
 * Stand-in for Samsung's TraceWrapper (systrace helper of the Samsung framework), which no
 * registry serves: hands each call to android.os.Trace. A device's trace takes an async section begun again
 * while it runs (Robolectric's throws "Section is already running"); one ended under another name ends nothing.
 */
package com.sec.android.app;

import android.os.Trace;

public class TraceWrapper {
    public static void traceBegin(String sectionName) {
        Trace.beginSection(sectionName);
    }

    public static void traceEnd() {
        Trace.endSection();
    }

    public static void asyncTraceBegin(String methodName, int cookie) {
        try {
            Trace.beginAsyncSection(methodName, cookie);
        } catch (IllegalStateException alreadyRunning) {
            // The section stays open, as on a device
        }
    }

    public static void asyncTraceEnd(String methodName, int cookie) {
        Trace.endAsyncSection(methodName, cookie);
    }
}
