/*
 * Truck lists for cargo, mono and wait, each empty by default.
 */
package com.dalvotra.app.data.api

data class StaffOwnByProgramDto(
    val cargo: List<StaffOwnTruckDto> = emptyList(),
    val mono: List<StaffOwnTruckDto> = emptyList(),
    val wait: List<StaffOwnTruckDto> = emptyList(),
)
