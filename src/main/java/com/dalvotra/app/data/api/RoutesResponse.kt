/*
 * Wraps a list of routes; success defaults to true, routes to empty.
 */
package com.dalvotra.app.data.api

data class RoutesResponse(
    val success: Boolean = true,
    val routes: List<RouteDto> = emptyList(),
)
