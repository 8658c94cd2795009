/*
 * Pairs a success flag, false unless set, with an optional tracker record.
 */
package com.dalvotra.app.data.api

data class StaffUlugchatUnbindDto(
    val success: Boolean = false,
    val tracker: StaffUlugchatTrackerDto? = null
)
