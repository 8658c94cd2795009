/*
 * Describes one delivery route: date, status, plate and model, depot position and its stops.
 */
package com.dalvotra.app.data.api

/**
 * Only id is required; status defaults to "sent" and stops to an empty list.
 */
data class DeliveryRouteDto(
    val id: Int,
    val route_date: String? = null,
    val status: String = "sent",
    val planned_km: Double? = null,
    val start_min: Int? = null,
    val end_min: Int? = null,
    val plate: String? = null,
    val model: String? = null,
    val depot_name: String? = null,
    val depot_lat: Double? = null,
    val depot_lon: Double? = null,
    val stops: List<DeliveryStopDto> = emptyList(),
)
