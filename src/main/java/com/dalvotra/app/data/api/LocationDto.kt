package com.dalvotra.app.data.api

/**
 * accuracy may be absent and is kept as null. client_id is the point's id on the device, so a
 * point sent twice is counted once.
 */
data class LocationDto(
    val latitude: Double,
    val longitude: Double,
    val accuracy: Float?,
    val timestamp: Long,
    val client_id: String
)
