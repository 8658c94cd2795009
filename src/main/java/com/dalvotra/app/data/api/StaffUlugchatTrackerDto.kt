/*
 * Describes one tracker by id, IMEI and tail5, with nullable plate, vehicle id, since time,
 * warehouse fields and dest_kind.
 */
package com.dalvotra.app.data.api

data class StaffUlugchatTrackerDto(
    val id: Long = 0L,
    val imei: String = "",
    val tail5: String = "",
    val plate: String? = null,
    val vehicle_id: Long? = null,
    val since: String? = null,
    val warehouse_id: Int? = null,
    val warehouse: String? = null,
    val dest_kind: String? = null
)
