/*
 * Reply wrapper pairing a success flag with an optional ride and optional error text.
 */
package com.dalvotra.app.data.api

data class RideEnvelope(
    val success: Boolean,
    val ride: RideResponse? = null,
    val error: String? = null
)
