/*
 * Wraps a day's loading rows together with a success flag.
 */
package com.dalvotra.app.data.api

/**
 * rows is non-null and defaults to an empty list.
 */
data class StaffLoadingsDto(
    val success: Boolean       = false,
    val day: String?           = null,
    val rows: List<StaffLoadingDto> = emptyList(),
)
