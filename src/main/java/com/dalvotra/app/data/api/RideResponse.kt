/*
 * Ride record in snake_case; only start_time and end_time may be null.
 */
package com.dalvotra.app.data.api

data class RideResponse(
    val id: Int,
    val device_id: String,
    val driver_name: String,
    val start_time: String?,
    val end_time: String?,
    val start_location: String,
    val end_location: String,
    val status: String
)
