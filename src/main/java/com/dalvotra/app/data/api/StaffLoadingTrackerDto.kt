/*
 * Describes the tracker linked to a loading, nested under StaffLoadingDto.tracker.
 */
package com.dalvotra.app.data.api

/**
 * Every property has a default, so no argument is required.
 */
data class StaffLoadingTrackerDto(
    val id: Long          = 0,
    val imei: String      = "",
    val match: String?    = null,
    val linked_at: String? = null,
    val by_name: String?  = null,
)
