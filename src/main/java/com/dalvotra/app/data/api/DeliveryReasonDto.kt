/*
 * Pairs a delivery reason code with its label text.
 */
package com.dalvotra.app.data.api

data class DeliveryReasonDto(
    val code: String,
    val label: String,
)
