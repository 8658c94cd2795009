/*
 * Board counts default to zero, and the slots and off_route lists to empty.
 */
package com.dalvotra.app.data.api

data class StaffRouteBoardDto(
    val loaded: Int = 0,
    val empty: Int = 0,
    val unknown: Int = 0,
    val on_road: Int = 0,
    val slots: List<StaffRouteSlotDto> = emptyList(),
    val off_route: List<StaffRouteTruckDto> = emptyList(),
)
