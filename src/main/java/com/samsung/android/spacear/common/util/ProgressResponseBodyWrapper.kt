/*
 * Wraps an OkHttp response body so downloads report progress, delegating length, type and close.
 * Each source call wraps the delegate's source in a buffered CountingSource, which sums the bytes
 * every read returns and calls the listener with the total length and that running sum.
 */
package com.samsung.android.spacear.common.util

import okhttp3.MediaType
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.Source
import okio.buffer

class ProgressResponseBodyWrapper(
    private val delegate: ResponseBody,
    private val progressListener: (total: Long, current: Long) -> Unit
) : ResponseBody() {

    private inner class CountingSource(delegate: Source) : ForwardingSource(delegate) {
        private var bytesReadSum = 0L

        override fun read(sink: Buffer, byteCount: Long): Long {
            val read = super.read(sink, byteCount)
            // read returns -1 at end of stream, so only positive counts are added and reported.
            if (read > 0) {
                bytesReadSum += read
                progressListener(contentLength(), bytesReadSum)
            }
            return read
        }
    }

    override fun close() {
        delegate.close()
    }

    override fun contentLength(): Long = delegate.contentLength()

    override fun contentType(): MediaType? = delegate.contentType()

    override fun source(): BufferedSource {
        return CountingSource(delegate.source()).buffer()
    }
}
