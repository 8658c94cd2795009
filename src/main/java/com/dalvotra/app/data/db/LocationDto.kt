package com.dalvotra.app.data.db

/**
 * accuracy may be absent and is kept as null.
 */
data class LocationDto(
    val latitude: Double,
    val longitude: Double,
    val accuracy: Float?,
    val timestamp: Long
)
