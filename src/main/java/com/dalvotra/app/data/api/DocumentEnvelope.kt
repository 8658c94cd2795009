/*
 * Response wrapper with a success flag, an optional document and an optional error message.
 */
package com.dalvotra.app.data.api

data class DocumentEnvelope(
    val success: Boolean,
    val document: DocumentDto? = null,
    val error: String? = null,
)
