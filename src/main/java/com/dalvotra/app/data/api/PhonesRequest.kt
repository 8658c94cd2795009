package com.dalvotra.app.data.api

/**
 * Coordinates are nullable, so the phones can be sent without a location.
 */
data class PhonesRequest(
    val phones: List<PhoneDto>,
    val occurred_at: String,
    val latitude: Double? = null,
    val longitude: Double? = null,
)
