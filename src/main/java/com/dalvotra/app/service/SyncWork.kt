package com.dalvotra.app.service

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

/** Фоновые отправки ждут сети; без неё WorkManager их просто не запускает. */
internal val online: Constraints =
    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

/**
 * Одна срочная отправка под именем [name]: новый вызов заменяет ждущую (или отложенную после
 * неудачи), так что «отправить сейчас» не ждёт чужой паузы. Метка [tag] нужна для cancelAll.
 */
internal fun enqueueNow(context: Context, name: String, tag: String, worker: Class<out ListenableWorker>) {
    WorkManager.getInstance(context).enqueueUniqueWork(
        name,
        ExistingWorkPolicy.REPLACE,
        OneTimeWorkRequest.Builder(worker).setConstraints(online).addTag(tag).build(),
    )
}

internal fun cancelTagged(context: Context, tag: String) {
    WorkManager.getInstance(context).cancelAllWorkByTag(tag)
}
