/*
 * Wraps a delivery route response with a success flag, the route, failure reasons and proof rules,
 * all defaulted.
 */
package com.dalvotra.app.data.api

data class DeliveryRouteEnvelope(
    val success: Boolean = false,
    val route: DeliveryRouteDto? = null,
    val fail_reasons: List<DeliveryReasonDto>? = null,
    val proof: DeliveryProofRulesDto? = null,
)
