/*
 * Delivery-proof reply: a success flag, an optional proof and upload, and error text and code.
 */
package com.dalvotra.app.data.api

data class DeliveryProofEnvelope(
    val success: Boolean = false,
    val proof: StopMediaDto? = null,
    val upload: StopMediaUploadDto? = null,
    val error: String? = null,
    val code: String? = null,
)
