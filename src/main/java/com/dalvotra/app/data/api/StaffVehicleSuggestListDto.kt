/*
 * Wraps a success flag with a vehicle list that defaults to empty rather than null.
 */
package com.dalvotra.app.data.api

data class StaffVehicleSuggestListDto(
    val success: Boolean = false,
    val vehicles: List<StaffVehicleSuggestDto> = emptyList()
)
