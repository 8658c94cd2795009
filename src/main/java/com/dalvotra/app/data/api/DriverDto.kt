/*
 * Holds one driver record: required id and status, every other field nullable and defaulting to
 * null.
 */
package com.dalvotra.app.data.api

data class DriverDto(
    val id: Int,
    val status: String,
    val surname: String? = null,
    val given_names: String? = null,
    val rejection_reason: String? = null,
    val status_reason: String? = null,
    val assigned_plate: String? = null,
    val line: String? = null,
    val delete_requested_at: String? = null
)
