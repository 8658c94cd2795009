/*
 * Pairs a success flag with one tracker, which stays null when absent.
 */
package com.dalvotra.app.data.api

data class StaffTrackerEnvelope(
    val success: Boolean = false,
    val tracker: StaffTrackerDto? = null,
)
