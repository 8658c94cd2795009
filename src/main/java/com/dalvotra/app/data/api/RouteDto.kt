/*
 * Holds one route between two named points; coordinates may be null, and loaded defaults to true.
 */
package com.dalvotra.app.data.api

data class RouteDto(
    val id: Int,
    val name: String,
    val origin_name: String,
    val origin_lat: Double? = null,
    val origin_lon: Double? = null,
    val destination_name: String,
    val dest_lat: Double? = null,
    val dest_lon: Double? = null,
    val loaded: Boolean = true,
)
