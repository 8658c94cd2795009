package com.dalvotra.app.data.api

/**
 * Holds one position as lat and lon doubles, with an optional at string kept unparsed.
 */
data class TruckPositionDto(
    val lat: Double,
    val lon: Double,
    val at: String? = null
)
