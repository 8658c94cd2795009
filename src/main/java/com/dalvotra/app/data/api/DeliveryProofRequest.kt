package com.dalvotra.app.data.api

/** Body do pedido de upload. Campos no formato que o servidor espera. */
data class DeliveryProofRequest(
    val kind: String,
    val size: Long,
    val client_id: String? = null,
    val purpose: String? = null,
    val route_id: Int? = null,
)
