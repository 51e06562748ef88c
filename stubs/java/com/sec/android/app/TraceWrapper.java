/* Stand-in: the Samsung framework's trace wrapper, a thin layer over android.os.Trace. */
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
        Trace.beginAsyncSection(methodName, cookie);
    }

    public static void asyncTraceEnd(String methodName, int cookie) {
        Trace.endAsyncSection(methodName, cookie);
    }
}
