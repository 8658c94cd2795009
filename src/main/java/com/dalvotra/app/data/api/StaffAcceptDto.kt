/*
 * Groups result rows, an optional warehouse and a count; success defaults to false.
 */
package com.dalvotra.app.data.api

data class StaffAcceptDto(
    val success: Boolean = false,
    val warehouse: StaffWarehouseDto? = null,
    val results: List<StaffAcceptRowDto> = emptyList(),
    val accepted: Int = 0,
)
