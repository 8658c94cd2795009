/*
 * One truck's record, used by both StaffOwnByProgramDto and StaffOwnDto; only stale, moving and
 * zones have non-null defaults.
 */
package com.dalvotra.app.data.api

/**
 * lat and lon are separately nullable, so either can be missing on its own.
 */
data class StaffOwnTruckDto(
    val plate: String? = null,
    val age_min: Int? = null,
    val stale: Boolean = false,
    val moving: Boolean = false,
    val speed: Int? = null,
    val load: String? = null,
    val zones: List<String> = emptyList(),
    val dest: String? = null,
    val km_dest: Int? = null,
    val program: String? = null,
    val mono_leg: Int? = null,
    val mono_from: String? = null,
    val mono_to: String? = null,
    val lat: Double? = null,
    val lon: Double? = null,
)
