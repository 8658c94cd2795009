/*
 * Describes the current trip, driver, vehicle and zones, with a default for every field.
 */
package com.dalvotra.app.data.api

/**
 * With no arguments: success true, capture interval 15, zone lock false, all else null.
 */
data class CurrentTripResponse(
    val success: Boolean = true,
    val driver_status: String? = null,
    val vehicle: TripVehicleDto? = null,
    val trip: TripDto? = null,
    val capture_interval_min: Int = 15,
    val zone_lock: Boolean = false,
    val zones: List<ZoneDto>? = null,
    val phone_tracking: Boolean? = null,
    val phone_tracking_reason: String? = null,
    val tracker_power: Int? = null,
    val truck_position: TruckPositionDto? = null,
    val stop_media: StopMediaLimitsDto? = null,
    val dispatcher: DispatcherDto? = null,
)
