/*
 * Holds loaded, empty and unknown counts for one zone.
 */
package com.dalvotra.app.data.api

/**
 * Defaults to a blank zone with all counts zero.
 */
data class StaffRouteZoneDto(
    val zone: String = "",
    val loaded: Int = 0,
    val empty: Int = 0,
    val unknown: Int = 0
)
