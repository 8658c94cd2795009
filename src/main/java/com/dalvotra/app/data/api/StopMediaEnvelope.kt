/*
 * Carries a success flag, false by default, plus optional media, upload details, error text and
 * code.
 */
package com.dalvotra.app.data.api

data class StopMediaEnvelope(
    val success: Boolean = false,
    val media: StopMediaDto? = null,
    val upload: StopMediaUploadDto? = null,
    val error: String? = null,
    val code: String? = null,
)
