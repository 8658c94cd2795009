/*
 * Groups warehouse rows, route board, hired totals and own section.
 */
package com.dalvotra.app.data.api

/**
 * Lists default to empty, and every other field defaults to null.
 */
data class StaffDashboardBody(
    val to_ulc: List<StaffWarehouseRowDto> = emptyList(),
    val route_board: StaffRouteBoardDto? = null,
    val to_ulc_mono: List<StaffWarehouseRowDto> = emptyList(),
    val hired_mono_total: Int? = null,
    val hired_all_total: Int? = null,
    val own: StaffOwnDto? = null,
)
