package com.dalvotra.app.domain

import com.dalvotra.app.data.api.RouteDto
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** Pure helpers for ordering route lists. */
object RouteOrder {
    /** Haversine distance in km between two (lat, lon) points. */
    fun haversineKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val r = 6371.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2).let { it * it } +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
            sin(dLon / 2).let { it * it }
        // 6371 is the mean Earth radius, so the result is in km.
        return 2 * r * asin(sqrt(a))
    }

    /**
     * Sort routes ascending by distance from [here] to each route's origin.
     * Routes with a null origin keep their relative order at the bottom.
     * Returns the list unchanged when [here] == null.
     */
    fun nearestFirst(
        routes: List<RouteDto>,
        here: Pair<Double, Double>?,
    ): List<RouteDto> {
        // The same list instance comes back, unsorted.
        if (here == null) return routes
        return routes.sortedBy { r ->
            val lat = r.origin_lat
            val lon = r.origin_lon
            // MAX_VALUE pushes these routes last; sortedBy is stable, so their order holds.
            if (lat == null || lon == null) Double.MAX_VALUE
            else haversineKm(here.first, here.second, lat, lon)
        }
    }

    /**
     * Empty routes first, then loaded. Within each group, sort
     * nearest-first when [here] is available.
     */
    fun emptyFirst(routes: List<RouteDto>, here: Pair<Double, Double>?): List<RouteDto> {
        val sorted = nearestFirst(routes, here)
        // sortedBy is stable, so the nearest-first order survives within each loaded value.
        return sorted.sortedBy { it.loaded }
    }
}
