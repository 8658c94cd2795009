package com.dalvotra.app.domain

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * Upload progress, for one kind at a time. The meter counts landed files
 * plus the byte share of the file in flight, so it moves while a large
 * file is still going.
 */
data class Upload(
    val kind: Kind,
    /** Files already landed. */
    val done: Int,
    /** Files in the queue. */
    val total: Int,
    /** Bytes on the current file. */
    val bytesSent: Long = 0,
    /** -1 while the size is unknown. */
    val bytesTotal: Long = -1,
) {
    /** Whole upload: landed files plus the share of the one in flight. The
     *  share is dropped on purpose while the size is unknown — better to
     *  hold still than to make it up. */
    val fraction: Float
        get() = when {
            // Guards the division below when the queue is empty.
            total <= 0 -> 0f
            else -> {
                // A bytesTotal of 0 is treated like -1. For example, done 2, total 4 and half the
                // current file gives (2 + 0.5) / 4 = 0.625.
                val cur = if (bytesTotal > 0) (bytesSent.toFloat() / bytesTotal).coerceIn(0f, 1f) else 0f
                ((done + cur) / total).coerceIn(0f, 1f)
            }
        }

    /** Which file the numbers are about, for «фото 3 из 6». Clamped to the
     *  file being sent, and never past the last. */
    val current: Int get() = (done + 1).coerceIn(1, total.coerceAtLeast(1))

    enum class Kind { REGISTRATION, TRIP_PHOTOS }
}
