package com.dalvotra.app.service

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.dalvotra.app.domain.Repository
import java.util.concurrent.TimeUnit

/** Выгрузка накопленных точек пачками ([Repository.syncLocations]); неудача — повтор позже. */
class LocationSyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result =
        if (Repository(applicationContext).syncLocations()) Result.success() else Result.retry()

    companion object {
        private const val TAG = "location_sync"
        private const val PERIODIC = "location_sync_periodic"

        /** Раз в 15 минут (меньше WorkManager не даёт); повторный вызов расписание не сбивает. */
        fun schedulePeriodicSync(context: Context) {
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                PERIODIC,
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequestBuilder<LocationSyncWorker>(15, TimeUnit.MINUTES)
                    .setConstraints(online).addTag(TAG).build(),
            )
        }

        fun syncNow(context: Context) = enqueueNow(context, "location_sync_now", TAG, LocationSyncWorker::class.java)

        fun cancelAll(context: Context) = cancelTagged(context, TAG)
    }
}
