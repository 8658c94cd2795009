package com.dalvotra.app.domain

/**
 * ACCESS_REVOKED returns false, so no final location is captured.
 */
object TrackingStop {
    /**
     * Whether a stop should capture one last location before shutting
     * tracking down: only when the ride finished.
     */
    fun capturesLastPoint(reason: StopReason) = reason == StopReason.RIDE_FINISHED
}
