package com.dalvotra.app.data.api

// Checkpoint reported for a ride at the given position.
data class CheckpointRequest(
    val ride_id: Int,
    val checkpoint_type: String,
    val location_name: String,
    val latitude: Double,
    val longitude: Double,
    val notes: String? = null,
)
