/*
 * Holds optional fields describing one delivery action, all null by default.
 */
package com.dalvotra.app.data.api

/**
 * Callers set only the fields they need.
 */
data class DeliveryActionRequest(
    val occurred_at: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val pieces_delivered: Int? = null,
    val recipient_name: String? = null,
    val note: String? = null,
    val reason: String? = null,
    val route_id: Int? = null,
)
