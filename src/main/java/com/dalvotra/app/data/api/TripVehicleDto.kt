package com.dalvotra.app.data.api

/**
 * Holds a vehicle's id and plate, with model optional and null by default.
 */
data class TripVehicleDto(
    val id: Int,
    val plate: String,
    val model: String? = null
)
