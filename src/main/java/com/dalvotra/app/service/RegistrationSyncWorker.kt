package com.dalvotra.app.service

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.dalvotra.app.domain.Repository

/**
 * Отправка анкеты ([Repository.submitRegistration]). Повтор только для Retry: отказ сервера и
 * пропавшее фото записаны в анкету, их водитель исправляет сам.
 */
class RegistrationSyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result =
        if (Repository(applicationContext).submitRegistration() is Repository.Submit.Retry) Result.retry()
        else Result.success()

    companion object {
        private const val TAG = "registration_sync"

        fun submitNow(context: Context) = enqueueNow(context, "registration_submit", TAG, RegistrationSyncWorker::class.java)

        fun cancelAll(context: Context) = cancelTagged(context, TAG)
    }
}
