package com.dalvotra.app.domain

import java.util.UUID

/**
 * Builds the ordered queue-action batch for one POD capture:
 *
 *  - `dlv_start` only when the route is still `sent`;
 *  - each captured photo → a `dlv_proof` upload, then the signature → another `dlv_proof`
 *    (`kind=signature`);
 *  - finally the `dlv_deliver` / `dlv_fail` call.
 *
 * Proof IDs come from the injected [newId], default [UUID.randomUUID].
 */
object DeliveryBatch {
    private fun uuid(): String = UUID.randomUUID().toString()

    /** Explicit start. */
    fun start(routeId: Int): DeliveryAction =
        DeliveryAction("dlv_start", mapOf("route" to routeId))

    /** Finish an in-progress run. */
    fun finish(routeId: Int): List<DeliveryAction> =
        listOf(DeliveryAction("dlv_finish", mapOf("route" to routeId)))

    /** A single `dlv_point` for the given route and order. */
    fun point(routeId: Int, orderId: Int): List<DeliveryAction> =
        listOf(DeliveryAction("dlv_point", mapOf("route" to routeId, "order" to orderId)))

    /**
     * Only the exact, case-sensitive status "sent" adds a start. Any other value, including an
     * empty one, adds nothing.
     */
    private fun startIfNeeded(routeId: Int, routeStatus: String): List<DeliveryAction> =
        if (routeStatus == "sent") listOf(start(routeId)) else emptyList()

    /**
     * The generated ID travels in the payload as "client", and purpose tells delivery proofs from
     * failure proofs.
     */
    private fun proof(
        routeId: Int,
        orderId: Int,
        file: String,
        kind: String,
        id: String,
        purpose: String,
    ) = DeliveryAction(
        action = "dlv_proof",
        payload = mapOf("route" to routeId, "order" to orderId, "client" to id, "purpose" to purpose),
        file = file,
        kind = kind,
    )

    /** POD capture for a delivered stop. `newId` supplies one ID per proof. */
    fun deliver(
        routeId: Int,
        routeStatus: String,
        orderId: Int,
        pieces: Int,
        recipient: String,
        note: String,
        photos: List<String>,
        signature: String?,
        newId: () -> String = ::uuid,
    ): List<DeliveryAction> = buildList {
        // The start action, when needed, comes first, so every proof and the final call follow it
        // within the same batch.
        addAll(startIfNeeded(routeId, routeStatus))
        // Photos keep their list order, and each calls newId once. An empty list adds no proofs.
        for (p in photos) add(proof(routeId, orderId, p, "photo", newId(), "delivery"))
        // The signature always follows the photos. When it is null, no proof and no extra ID are
        // produced.
        if (signature != null) add(proof(routeId, orderId, signature, "signature", newId(), "delivery"))
        add(
            DeliveryAction(
                action = "dlv_deliver",
                payload = mapOf(
                    "route" to routeId,
                    "order" to orderId,
                    "pieces" to pieces,
                    "recipient" to recipient.ifBlank { null },
                    "note" to note.ifBlank { null },
                ),
            )
        )
    }

    /** POD capture for a failed stop, with one optional failure photo. */
    fun fail(
        routeId: Int,
        routeStatus: String,
        orderId: Int,
        reason: String,
        note: String,
        photo: String?,
        newId: () -> String = ::uuid,
    ): List<DeliveryAction> = buildList {
        addAll(startIfNeeded(routeId, routeStatus))
        // A failure batch holds at most one proof, tagged with purpose "failure".
        if (photo != null) add(proof(routeId, orderId, photo, "photo", newId(), "failure"))
        add(
            DeliveryAction(
                action = "dlv_fail",
                payload = mapOf(
                    "route" to routeId,
                    "order" to orderId,
                    "reason" to reason,
                    "note" to note.ifBlank { null },
                ),
            )
        )
    }
}
