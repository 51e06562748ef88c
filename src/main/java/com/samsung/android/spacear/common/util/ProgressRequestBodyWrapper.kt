/*
 * Wraps an OkHttp request body so uploads report progress, delegating length, type and flags
 * unchanged. writeTo sends the delegate's output through a buffered CountingSink, which forwards
 * each chunk, then adds its size and calls the listener with the total length and bytes sent so
 * far.
 */
package com.samsung.android.spacear.common.util

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.Sink
import okio.buffer

class ProgressRequestBodyWrapper(private val delegate: RequestBody,
                                 private val progressListener: (total: Long, current: Long) -> Unit) : RequestBody() {

    private inner class CountingSink(delegate: Sink) : ForwardingSink(delegate) {
        private var bytesSent = 0L

        override fun write(source: Buffer, byteCount: Long) {
            super.write(source, byteCount)
            bytesSent += byteCount
            progressListener(contentLength(), bytesSent)
        }
    }

    override fun contentLength(): Long = delegate.contentLength()

    override fun contentType(): MediaType? = delegate.contentType()

    override fun isDuplex(): Boolean = delegate.isDuplex()

    override fun isOneShot(): Boolean = delegate.isOneShot()

    override fun writeTo(sink: BufferedSink) {
        // Each writeTo builds a new counter, so writing the body again restarts the count at zero.
        val bufferedSink = CountingSink(sink).buffer()
        delegate.writeTo(bufferedSink)
        // Flushing pushes buffered bytes through CountingSink, so the last callback reports the
        // full count.
        bufferedSink.flush()
    }
}
