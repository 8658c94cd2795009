package com.dalvotra.app.domain

import com.dalvotra.app.data.api.DeliveryRouteEnvelope

/** Снимок состояния маршрута: конверт [env], локальные отметки [local],
 *  отклонённые [rejected] и [finish].
 */
data class DeliverySnapshot(
    val env: DeliveryRouteEnvelope?,
    val local: Map<Int, DeliveryRepository.Local>,
    val rejected: Map<Int, String>,
    val finish: DeliveryRepository.Finish,
)
