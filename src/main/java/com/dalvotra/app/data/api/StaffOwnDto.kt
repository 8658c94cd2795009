/*
 * Combines the nullable per-program grouping, an optional total and other_mono, which is empty by
 * default.
 */
package com.dalvotra.app.data.api

data class StaffOwnDto(
    val from_ulc_by_program: StaffOwnByProgramDto? = null,
    val to_ulc_empty_total: Int? = null,
    val other_mono: List<StaffOwnTruckDto> = emptyList(),
)
