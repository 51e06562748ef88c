/*
 * Stand-in for Samsung's TraceWrapper (systrace helper of the Samsung framework), which no
 * registry serves: hands each call to android.os.Trace.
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
        Trace.beginAsyncSection(methodName, cookie);
    }

    public static void asyncTraceEnd(String methodName, int cookie) {
        Trace.endAsyncSection(methodName, cookie);
    }
}
