package com.dalvotra.app.data.api

/**
 * The three lists default to empty, never null, so callers iterate without checks.
 */
data class StaffOwnByProgramDto(
    val cargo: List<com.dalvotra.app.data.api.StaffOwnTruckDto> = emptyList(),
    val mono: List<com.dalvotra.app.data.api.StaffOwnTruckDto> = emptyList(),
    val wait: List<com.dalvotra.app.data.api.StaffOwnTruckDto> = emptyList(),
)
