/*
 * Describes one slot; id, kind and name default to empty strings, counts to zero, lists to empty.
 */
package com.dalvotra.app.data.api

data class StaffRouteSlotDto(
    val id: String = "",
    val kind: String = "",
    val name: String = "",
    val loaded: Int = 0,
    val empty: Int = 0,
    val unknown: Int = 0,
    val zones: List<StaffRouteZoneDto> = emptyList(),
    val trucks: List<StaffRouteTruckDto> = emptyList(),
)
