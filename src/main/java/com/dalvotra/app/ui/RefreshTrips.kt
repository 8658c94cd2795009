package com.dalvotra.app.ui

import android.content.Context
import com.dalvotra.app.domain.TripRepository
import com.dalvotra.app.service.LocationSyncWorker
import com.dalvotra.app.service.TripSyncWorker

/**
 * Must run inside a coroutine, because refresh suspends.
 */
private suspend fun refreshTrips(context: Context) {
    TripRepository(context).refresh()
}

/**
 * After the phone is bound again, both sync lines start over under the new token: the trip is read
 * again, then the location points and the trip outbox are sent.
 */
internal object RebindResync {
    suspend fun invalidate(context: Context) = refreshTrips(context)

    fun kick(context: Context) {
        LocationSyncWorker.syncNow(context)
        TripSyncWorker.syncNow(context)
    }
}
