package com.dalvotra.app.service

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.dalvotra.app.domain.TripRepository

/** Отправка очереди рейса по порядку ([TripRepository.flush]); остановка — повтор позже. */
class TripSyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result =
        if (TripRepository(applicationContext).flush()) Result.success() else Result.retry()

    companion object {
        private const val TAG = "trip_sync"

        fun syncNow(context: Context) = enqueueNow(context, "trip_sync_now", TAG, TripSyncWorker::class.java)

        fun cancelAll(context: Context) = cancelTagged(context, TAG)
    }
}
