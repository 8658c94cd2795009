/*
 * Groups three required non-null strings describing the start of a ride.
 */
package com.dalvotra.app.data.api

data class StartRideRequest(
    val device_id: String,
    val driver_name: String,
    val start_location: String,
)
