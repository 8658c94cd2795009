/*
 * Holds a success flag and a tracker list, defaulting to false and empty.
 */
package com.dalvotra.app.data.api

data class StaffUlugchatStandingDto(
    val success: Boolean = false,
    val trackers: List<StaffUlugchatTrackerDto> = emptyList(),
)
