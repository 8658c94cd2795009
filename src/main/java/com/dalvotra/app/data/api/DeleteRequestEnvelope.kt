/*
 * Pairs a success flag with an optional delete-request timestamp string.
 */
package com.dalvotra.app.data.api

data class DeleteRequestEnvelope(
    val success: Boolean = false,
    val delete_requested_at: String? = null,
)
