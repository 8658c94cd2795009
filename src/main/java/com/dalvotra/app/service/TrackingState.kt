/*
 * Holds the latest tracking status in memory only, so it is lost with the process; every field is
 * volatile so a write on one thread is seen by readers on others, and reset sets all eight back to
 * null.
 */
package com.dalvotra.app.service

object TrackingState {
    @Volatile var trackingStartedAt: Long? = null
    @Volatile var lastFixLat: Double? = null
    @Volatile var lastFixLon: Double? = null
    @Volatile var lastFixAccuracy: Float? = null
    @Volatile var lastFixTime: Long? = null
    /** Откуда пришла последняя координата. */
    @Volatile var lastFixSource: String? = null
    @Volatile var lastCaptureAt: Long? = null
    @Volatile var lastCaptureResult: String? = null

    fun reset() {
        trackingStartedAt = null
        lastFixLat = null
        lastFixLon = null
        lastFixAccuracy = null
        lastFixTime = null
        lastFixSource = null
        lastCaptureAt = null
        lastCaptureResult = null
    }
}
