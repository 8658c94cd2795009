package com.dalvotra.app.data.api

/**
 * Wraps a trip reply: success defaults to false, and trip, noop and error default to null.
 */
data class TripEnvelope(
    val success: Boolean = false,
    val trip: TripDto? = null,
    val noop: Boolean? = null,
    val error: String? = null
)
