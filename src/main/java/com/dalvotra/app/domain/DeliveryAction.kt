package com.dalvotra.app.domain

/**
 * One queued action: the named call with its payload, plus an optional file part
 * ([file] with its [kind]) when proof is attached.
 */
data class DeliveryAction(
    val action: String,
    val payload: Map<String, Any?>,
    val file: String? = null,
    val kind: String? = null,
)
