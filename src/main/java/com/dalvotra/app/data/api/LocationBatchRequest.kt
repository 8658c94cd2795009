/*
 * Groups locations under a device id; battery fields default null.
 */
package com.dalvotra.app.data.api

data class LocationBatchRequest(
    val device_id: String,
    val locations: List<LocationDto>,
    val battery_level: Int? = null,
    val battery_charging: Boolean? = null
)
