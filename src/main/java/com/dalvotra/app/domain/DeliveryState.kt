/*
 * Pure transitions of a delivery snapshot. onSent folds in the outcome of one sent action: a null
 * refusal means accepted, otherwise the refusal text is the reason. onNotQueued marks actions that
 * never reached the queue as refused with a shared message. Per-order progress is kept in local
 * and refusal reasons in rejected, both keyed by order id. Both functions return copies and never
 * modify the snapshot passed in.
 */
package com.dalvotra.app.domain

/**
 * Чистые функции перехода состояния маршрута доставки.
 */
internal object DeliveryState {

    /** Применяет результат отправки действия к снимку. */
    fun onSent(
        s: DeliverySnapshot,
        action: String,
        orderId: Int?,
        refusal: String?,
    ): DeliverySnapshot {
        return when (action) {
            "dlv_finish" -> if (refusal == null) {
                // An accepted finish drops the route but keeps the rest of env, and clears both
                // per-order maps.
                DeliverySnapshot(s.env?.copy(route = null), emptyMap(), emptyMap(), DeliveryRepository.Finish())
            } else {
                s.copy(finish = DeliveryRepository.Finish(false, refusal))
            }

            "dlv_fail", "dlv_deliver" -> {
                if (orderId == null) {
                    s
                } else {
                    // A null entry means there is no pending local progress, so the route stays
                    // untouched.
                    val local = s.local[orderId]
                    if (refusal == null) {
                        // Принято: локальный прогресс переносится в стоп маршрута.
                        val env = if (local == null) {
                            s.env
                        } else {
                            s.env?.copy(
                                route = s.env.route?.copy(stops = s.env.route.stops.map { st ->
                                    if (st.id == orderId) {
                                        st.copy(status = local.status,
                                            pieces_delivered = local.piecesDelivered,
                                            fail_reason = local.failReason)
                                    } else st
                                })
                            )
                        }
                        // Acceptance also removes any earlier refusal, so a retry that succeeds
                        // clears the stale reason.
                        s.copy(env = env, local = s.local - orderId, rejected = s.rejected - orderId)
                    } else {
                        // Отказано: локальный прогресс сбрасывается, причина отказа запоминается.
                        s.copy(local = s.local - orderId, rejected = s.rejected + (orderId to refusal))
                    }
                }
            }

            "dlv_proof" ->
                if (orderId == null || refusal == null) s else
                    s.copy(rejected = s.rejected + (orderId to refusal))

            else -> s
        }
    }

    /** Действия, которые не удалось поставить в очередь: запоминаем причину отказа. */
    fun onNotQueued(s: DeliverySnapshot, actions: List<DeliveryAction>, message: String): DeliverySnapshot {
        var next = s
        for (a in actions) {
            // A non-numeric or missing order gives null, and fail or deliver actions are then
            // skipped; a payload value of 12.0 becomes 12.
            val orderId = (a.payload["order"] as? Number)?.toInt()
            // Every action gets the same message, and a later finish overwrites an earlier one.
            next = when (a.action) {
                "dlv_finish" ->
                    next.copy(finish = DeliveryRepository.Finish(false, message))

                "dlv_fail", "dlv_deliver" -> if (orderId == null) next else
                    next.copy(local = next.local - orderId,
                        rejected = next.rejected + (orderId to message))

                else -> next
            }
        }
        return next
    }
}
