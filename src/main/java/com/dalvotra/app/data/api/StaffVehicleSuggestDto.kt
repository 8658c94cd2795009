/*
 * Holds a vehicle's id and plate, with nullable ownership, last trip time and tracker IMEI.
 */
package com.dalvotra.app.data.api

data class StaffVehicleSuggestDto(
    val id: Long = 0L,
    val plate: String = "",
    val ownership: String? = null,
    val last_trip_at: String? = null,
    val tracker_imei: String? = null
)
