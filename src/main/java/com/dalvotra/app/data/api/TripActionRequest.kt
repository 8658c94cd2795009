/*
 * Trip action payload in which every field is optional and defaults to null.
 */
package com.dalvotra.app.data.api

data class TripActionRequest(
    val occurred_at: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val route_id: Int? = null,
    val destination_text: String? = null,
    val zone_override: Boolean? = null,
    val client: ClientMeta? = null
)
