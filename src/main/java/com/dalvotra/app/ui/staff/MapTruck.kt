package com.dalvotra.app.ui.staff

import com.dalvotra.app.data.api.StaffDriverDto
import com.dalvotra.app.domain.TruckMap

/** A vehicle shown on the map. */
data class MapTruck(
    val plate: String,
    val lat: Double?,
    val lon: Double?,
    val country: String?,
    val load: String?,
    val note: String,
    val driver: StaffDriverDto?,
    val compass: Boolean = false,
    /** Heading, or null when there is none. */
    val course: Int? = null,
    val stale: Boolean = false,
) {
    /**
     * Both coordinates are needed; a truck with only one counts as having no point.
     */
    val hasPoint get() = lat != null && lon != null

    /**
     * Each driver phone goes in with its own country. With no driver the list is empty, and the
     * truck's country is still passed.
     */
    fun phones(): List<TruckMap.Phone> = TruckMap.phones(
        driver?.phones?.map { it.country to it.phone } ?: emptyList(), country)
}
