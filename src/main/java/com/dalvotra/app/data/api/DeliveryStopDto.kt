/*
 * Holds one delivery stop. Only id is required, and every other field has a default, so a stop
 * with missing fields still builds.
 */
package com.dalvotra.app.data.api

/**
 * A null field means no value was given. Weight and volume default to zero and pieces to one, so a
 * stop with no cargo data counts as a single weightless piece.
 */
data class DeliveryStopDto(
    val id: Int,
    val seq: Int? = null,
    val eta_min: Int? = null,
    val number: String? = null,
    val client_name: String = "",
    val client_phone: String? = null,
    val address: String = "",
    val city: String? = null,
    val landmark: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val geo_source: String? = null,
    val weight_kg: Double = 0.0,
    val volume_m3: Double = 0.0,
    val pieces: Int = 1,
    val pack: String? = null,
    val win_from: Int = 480,
    val win_to: Int = 1200,
    val status: String = "assigned",
    val pieces_delivered: Int? = null,
    val fail_reason: String? = null,
    val note: String? = null,
    val proofs: Int = 0,
)
