package com.dalvotra.app.ui.delivery

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.dalvotra.app.data.api.DeliveryRouteDto
import com.dalvotra.app.data.api.DeliveryStopDto
import com.dalvotra.app.domain.DeliveryRepository
import kotlinx.coroutines.Deferred

suspend fun awaitSaveAndSelectNextB(saved: Deferred<Boolean>, route: DeliveryRouteDto, stop: DeliveryStopDto, mark: DeliveryRepository.Local, saving: MutableState<Boolean>, mode: MutableState<String?>, local: State<Map<Int, DeliveryRepository.Local>>, selected: MutableState<Int?>) {
    val ok = saved.await()
    // Both flags reset before the outcome is checked, so a failed save also unlocks the screen.
    saving.value = false
    mode.value = null
    // The mark is added to a copy of local so nextOpen already sees this stop with its new mark. A
    // failed save clears the selection.
    selected.value = if (ok) route.stops.nextOpen(local.value + (stop.id to mark), stop.id) else null
}
