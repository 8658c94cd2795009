/*
 * Models one truck entry from a staff API response as an immutable data class, and every property
 * has a default so a value can be built when any key is missing.
 */
package com.dalvotra.app.data.api

/**
 * Nullable properties default to null, while the five flags default to false and zones to an empty
 * list.
 */
data class StaffTruckDto(
    val plate: String? = null,
    val wh: String? = null,
    val state: String? = null,
    val km_to_ulc: Int? = null,
    val days: Double? = null,
    val age_min: Int? = null,
    val ulc_since: String? = null,
    val lat: Double? = null,
    val lon: Double? = null,
    val country: String? = null,
    val driver: StaffDriverDto? = null,
    val nosig: String? = null,
    val stage: String? = null,
    val late: Boolean = false,
    val long_still: Boolean = false,
    val sleep_h: Int? = null,
    val norm_days: Double? = null,
    val moving: Boolean = false,
    val speed: Int? = null,
    val still_h: Double? = null,
    val still_day_h: Double? = null,
    val still_gap_h: Double? = null,
    val zones: List<String> = emptyList(),
    val service: String? = null,
    val service_basis: String? = null,
    val pending: Boolean = false,
    val mixed: Boolean = false,
    val city: String? = null,
    val from_wh: String? = null,
)
