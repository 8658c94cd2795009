/*
 * Pairs a success flag, false by default, with an optional stop and error text.
 */
package com.dalvotra.app.data.api

data class StopEnvelope(
    val success: Boolean = false,
    val stop: StopDto? = null,
    val error: String? = null,
)
