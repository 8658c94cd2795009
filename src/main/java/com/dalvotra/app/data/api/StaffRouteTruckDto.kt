/*
 * Holds one truck's position, speed, course, destination distances and driver as plain data.
 */
package com.dalvotra.app.data.api

/**
 * Every field has a default, so a no-argument instance is valid: absent values stay null, and
 * moving and stale are false.
 */
data class StaffRouteTruckDto(
    val plate: String? = null,
    val load: String? = null,
    val zone: String? = null,
    val km_ulc: Int? = null,
    val dest: String? = null,
    val km_dest: Int? = null,
    val off_km: Int? = null,
    val moving: Boolean = false,
    val speed: Int? = null,
    val age_min: Int? = null,
    val stale: Boolean = false,
    val toward: String? = null,
    val lat: Double? = null,
    val lon: Double? = null,
    val country: String? = null,
    val driver: StaffDriverDto? = null,
    val source: String? = null,
    val course: Int? = null,
    val program: String? = null
)
