package com.dalvotra.app.data.api

/**
 * Only success is required; error carries the server's reason for a refusal.
 */
data class PhonesEnvelope(
    val success: Boolean,
    val error: String? = null,
)
