/*
 * Success and saved_count are required; other counts default to zero.
 */
package com.dalvotra.app.data.api

data class LocationBatchResponse(
    val success: Boolean,
    val saved_count: Int,
    val duplicate_count: Int = 0,
    val rejected_count: Int = 0,
    val ride_id: Int? = null
)
