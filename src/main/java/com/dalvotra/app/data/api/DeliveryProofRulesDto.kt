/*
 * Photo and signature rules for delivery proof; by default one to five photos are required.
 */
package com.dalvotra.app.data.api

data class DeliveryProofRulesDto(
    val photo_required: Boolean = true,
    val min_photos: Int = 1,
    val max_photos: Int = 5,
    val signature: String = "optional",
    val storage: Boolean = true,
)
