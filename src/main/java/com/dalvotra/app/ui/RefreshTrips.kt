package com.dalvotra.app.ui

import android.content.Context
import com.dalvotra.app.domain.TripRepository

/**
 * Must run inside a coroutine, because refresh suspends.
 */
private suspend fun refreshTrips(context: Context) {
    TripRepository(context).refresh()
}
