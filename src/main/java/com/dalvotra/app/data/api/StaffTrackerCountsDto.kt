/*
 * Holds tracker counts by category, each defaulting to zero when absent.
 */
package com.dalvotra.app.data.api

data class StaffTrackerCountsDto(
    val total: Int = 0,
    val free: Int = 0,
    val bound: Int = 0,
    val low_battery: Int = 0,
    val silent: Int = 0,
)
