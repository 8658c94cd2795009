/*
 * Holds a set of per-feature boolean flags for staff features, with no logic of its own.
 */
package com.dalvotra.app.data.api

/**
 * Every flag defaults to false except bind and unbind, which default to true, so a default-built
 * instance allows only those two.
 */
data class StaffCanDto(
    val trackers: Boolean = false,
    val power: Boolean = false,
    val power_any: Boolean = false,
    val notifications: Boolean = false,
    val dashboard: Boolean = false,
    val route_board: Boolean = false,
    val mono: Boolean = false,
    val mono_only: Boolean = false,
    val chat: Boolean = false,
    val driver_chat: Boolean = false,
    val bind: Boolean = true,
    val unbind: Boolean = true,
)
