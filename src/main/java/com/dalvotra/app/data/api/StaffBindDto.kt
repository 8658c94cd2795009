package com.dalvotra.app.data.api

/** Bind result with creation flags. */
data class StaffBindDto(
    val success: Boolean = false,
    val tracker: StaffTrackerDto? = null,
    val plate: String? = null,
    val vehicle_created: Boolean = false,
    val tracker_created: Boolean = false,
    val trip_created: Boolean = false,
    val extra: Boolean = false,
)
