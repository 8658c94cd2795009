/*
 * Pairs success and more flags with a tracker list that defaults to empty.
 */
package com.dalvotra.app.data.api

data class StaffTrackersDto(
    val success: Boolean = false,
    val more: Boolean = false,
    val trackers: List<StaffTrackerDto> = emptyList(),
)
