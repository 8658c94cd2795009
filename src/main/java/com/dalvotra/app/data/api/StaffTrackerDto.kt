/*
 * Describes one tracker as a data class in which every field has a default, so missing values
 * become zero, an empty string, false, null, or a crew size of one.
 */
package com.dalvotra.app.data.api

data class StaffTrackerDto(
    val id: Long = 0L,
    val imei: String = "",
    val sn: String = "",
    val provider: String? = null,
    val warehouse: String? = null,
    val vehicle_id: Long? = null,
    val plate: String? = null,
    val state: String? = null,
    val power: Int? = null,
    val last_com_at: String? = null,
    val position_at: String? = null,
    val in_trip: Boolean = false,
    val crew_size: Int = 1,
    val power_cmd: String? = null,
    val power_cmd_at: String? = null,
    val can_off: Boolean = false,
    val linked_by: StaffLinkedByDto? = null,
)
