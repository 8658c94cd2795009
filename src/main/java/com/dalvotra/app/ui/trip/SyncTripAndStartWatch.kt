package com.dalvotra.app.ui.trip

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.dalvotra.app.data.api.CurrentTripResponse
import com.dalvotra.app.domain.TripRepository
import com.dalvotra.app.service.DispatcherWatch
import com.dalvotra.app.service.TripSyncWorker

private suspend fun syncTripAndStartWatch(
    repo: TripRepository,
    list: List<Pair<String, String>>,
    override: Boolean,
    context: Context,
    cur: CurrentTripResponse,
    screenFix: State<ScreenFix>,
    rejection: MutableState<String?>,
) {
    val point = tripPanelActionPoint(cur, context, screenFix)
    // A null point reports both coordinates as null.
    repo.reportLoading(list, point?.first, point?.second, override)
    // Reached only if the report returns; a throw keeps the old rejection and skips sync and
    // watch.
    rejection.value = null
    TripSyncWorker.syncNow(context)
    DispatcherWatch.startIfNeeded(context)
}
