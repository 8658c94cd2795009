/*
 * Wraps an upload body to report progress. Content type and length pass straight through from the
 * delegate, and writeTo routes the delegate's bytes through a sink that calls onProgress after
 * each write with the running total.
 */
package com.dalvotra.app.data.api

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.buffer

/**
 * Sends [delegate] unchanged and reports the bytes written so far, with the total, to [onProgress].
 */
class CountingRequestBody(
    private val delegate: RequestBody,
    private val onProgress: (sent: Long, total: Long) -> Unit,
) : RequestBody() {

    override fun contentType(): MediaType? = delegate.contentType()

    override fun contentLength(): Long = delegate.contentLength()

    override fun writeTo(sink: BufferedSink) {
        // total is -1 when the delegate cannot tell its length.
        val total = contentLength()
        var sent = 0L
        val counting = object : ForwardingSink(sink) {
            override fun write(source: Buffer, byteCount: Long) {
                super.write(source, byteCount)
                sent += byteCount
                onProgress(sent, total)
            }
        }.buffer()
        delegate.writeTo(counting)
        // Bytes still held in the counting buffer reach sink only on this flush, and so does the
        // last onProgress call.
        counting.flush()
    }
}
